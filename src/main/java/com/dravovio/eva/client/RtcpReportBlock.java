/*
 * Wraps a native RTCP report block handle; every native method takes the handle as an argument.
 */
package com.dravovio.eva.client;

public class RtcpReportBlock {
    long handle;

    public RtcpReportBlock(long handle) {
        this.handle = handle;
    }

    native int getFractionLost(long handle);

    native long getInterarrivalJitter(long handle);

    native int getSsrc(long handle);
}
