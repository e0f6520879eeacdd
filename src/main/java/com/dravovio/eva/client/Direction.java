package com.dravovio.eva.client;

/**
 * Stream direction.
 */
public enum Direction {
    /** stream will not send or receive media */
    INACTIVE,
    /** The stream will only receive media. */
    RECVONLY,
    /** The stream will only send media. */
    SENDONLY,
    /** The stream will send and receive media using RTP. */
    SENDRECV;

    /**
     * Returns the direction at the specified position of the {@link Direction}.
     * @param index The specified {@link Direction} position index.
     */
    public static Direction fromValue(int index) {
        // Out-of-range input is clamped: negatives map to INACTIVE and anything above SENDONLY's
        // ordinal maps to SENDRECV.
        if (index <= INACTIVE.ordinal()) {
            return Direction.INACTIVE;
        }
        if (index == RECVONLY.ordinal()) {
            return Direction.RECVONLY;
        }
        if (index == SENDONLY.ordinal()) {
            return Direction.SENDONLY;
        }
        return SENDRECV;
    }
}
