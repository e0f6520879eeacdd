package com.dravovio.eva.client;

/**
 * Packet filter applied to receive packet.
 */
public interface PacketFilter {

    /**
     * Filters the incoming packet.
     */
    boolean accept(RtpPacket packet);
}
