/*
 * Holds a native RTP packet handle, whose getters read straight from native code; release frees it
 * once, and readPayload refuses a freed packet.
 */
package com.dravovio.eva.client;

public class RtpPacket {
    static {
        System.loadLibrary("ortpjni");
    }

    public long handle;

    public RtpPacket(long handle) {
        this.handle = handle;
    }

    private native void destroy(long handle);

    public native int getLength(long handle);
    public native int getMarker(long handle);

    private native byte[] getPayload(long handle);
    public native int getSeqNumber(long handle);
    public native long getTimestamp(long handle);

    /**
     * Zeroing the handle after destroy makes a second release do nothing and makes readPayload
     * throw afterwards.
     */
    public final void release() {
        if (this.handle != 0L) {
            this.destroy(this.handle);
            this.handle = 0L;
        }
    }

    public final byte[] readPayload() {
        this.checkNotDestroyed();
        return this.getPayload(this.handle);
    }

    public final void checkNotDestroyed() {
        if (this.handle == 0L) {
            throw new RuntimeException("The RTP packet is destroyed");
        }
    }
}
