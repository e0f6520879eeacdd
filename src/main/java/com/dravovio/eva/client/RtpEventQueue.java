/*
 * Wraps a native RTP event queue handle, obtained from RtpSession.createEventQueue, and turns
 * polled native events into RtpEvent objects.
 */
package com.dravovio.eva.client;

public class RtpEventQueue {
    static {
        System.loadLibrary("ortpjni");
    }

    private long handle;

    public RtpEventQueue(long handle) {
        this.handle = handle;
    }

    private native long getEvent(long handle);

    /**
     * Returns null when the native queue yields handle 0, and throws once the queue handle is 0.
     */
    public final RtpEvent poll() {
        long handle = this.handle;
        if (handle == 0L) {
            throw new RuntimeException("RTP event queue is destroyed");
        } else {
            long eventHandle = this.getEvent(handle);
            return eventHandle != 0L ? new RtpEvent(eventHandle) : null;
        }
    }
}
