/*
 * Read-only snapshot of RTP session counters and send and receive bandwidth figures, returned by
 * RtpSession.getStatistics.
 */
package com.dravovio.eva.client;

public class RtpSessionStats {
    /**
     * No Java code assigns these fields after initialization. Their values come from the native
     * getSessionStats that builds the object, and an instance made with new reports zero
     * everywhere.
     */
    private long mBytesRecv = 0L;
    private long mBytesSent = 0L;
    private long mCumPacketLoss = 0L;
    private long mHwRecv = 0L;
    private long mPacketBad = 0L;
    private long mPacketDiscarded = 0L;
    private long mPacketOutOfTime = 0L;
    private long mPacketRecv = 0L;
    private long mPacketSent = 0L;
    private float mRecvBandwidth = 0.0f;
    private float mSendBandwidth = 0.0f;

    public long getBytesRecv() {
        return this.mBytesRecv;
    }

    public long getBytesSent() {
        return this.mBytesSent;
    }

    public long getCumPacketLoss() {
        return this.mCumPacketLoss;
    }

    public long getHwRecv() {
        return this.mHwRecv;
    }

    public long getPacketBad() {
        return this.mPacketBad;
    }

    public long getPacketDiscarded() {
        return this.mPacketDiscarded;
    }

    public long getPacketOutOfTime() {
        return this.mPacketOutOfTime;
    }

    public long getPacketRecv() {
        return this.mPacketRecv;
    }

    public long getPacketSent() {
        return this.mPacketSent;
    }

    public float getRecvBandwidth() {
        return this.mRecvBandwidth;
    }

    public float getSendBandwidth() {
        return this.mSendBandwidth;
    }
}
