/*
 * Wraps a native SDP session and hands out its audio and video media sections as SdpMedia, or null
 * when the native side returns handle 0.
 */
package com.dravovio.eva.client;

public class SdpSession {
    public long handle;

    public SdpSession(long handle) {
        this.handle = handle;
    }

    private native long getAudio(long handle);

    public native SdpAttribute[] getAttributes(long handle);
    public native String getConnectionAddress(long handle);
    private native long getVideo(long handle);

    public final SdpMedia getAudioMedia() {
        long handle = this.getAudio(this.handle);
        return handle != 0L ? new SdpMedia(handle) : null;
    }

    public final SdpMedia getVideoMedia() {
        long handle = this.getVideo(this.handle);
        return handle != 0L ? new SdpMedia(handle) : null;
    }
}
