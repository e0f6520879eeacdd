/*
 * Wraps one native rtpmap entry and reads its codec name, fmtp string, payload type number and
 * sample rate from it.
 */
package com.dravovio.eva.client;

public class SdpRtpMap {
    final long handle;

    public SdpRtpMap(long handle) {
        this.handle = handle;
    }

    private native String getCodecName(long handle);
    private native String getFmtp(long handle);
    private native int getPayloadType(long handle);

    /**
     * Returns the raw native handle, unwrapped, unlike the public readers here.
     */
    native long getNext(long handle);

    private native int getSampleRate(long handle);

    public final String codecName() {
        return this.getCodecName(this.handle);
    }

    public final String fmtpParams() {
        return this.getFmtp(this.handle);
    }

    public final int payloadTypeNumber() {
        return this.getPayloadType(this.handle);
    }

    public final int sampleRateHz() {
        return this.getSampleRate(this.handle);
    }
}
