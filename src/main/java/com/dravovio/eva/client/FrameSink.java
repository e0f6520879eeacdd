package com.dravovio.eva.client;

/**
 * Receiver of media frames.
 */
public interface FrameSink {
    /**
     * Writes a frame.
     *
     * @param data the data buffer.
     * @param size the size of the frame.
     * @param timestamp the frame timestamp.
     */
    void writeFrame(byte[] data, int size, long timestamp);

    /**
     * Writes a frame from a part of the array.
     *
     * @param array the input array with frame data.
     * @param offset the offset of frame data in the array.
     * @param length the length of frame data in the array.
     * @param timestamp the frame timestamp.
     */
    void write(byte[] array, int offset, int length, long timestamp);

    /**
     * Flushes the sink.
     */
    void flush();
}
