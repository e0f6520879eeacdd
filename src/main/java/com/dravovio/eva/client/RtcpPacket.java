/*
 * Wraps a native RTCP packet handle; every native method takes the handle as an argument.
 */
package com.dravovio.eva.client;

public class RtcpPacket {
    long handle;

    public RtcpPacket(long handle) {
        this.handle = handle;
    }

    native boolean isSenderReport(long handle);

    native boolean next(long handle);

    native long getSenderReport(long handle, int index);
}
