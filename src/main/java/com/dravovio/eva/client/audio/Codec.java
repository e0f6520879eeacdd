package com.dravovio.eva.client.audio;

/**
 * The base interface for audio codecs.
 */
public interface Codec {

    // Decodes the given data and returns the number of samples written to the
    //   output array, or a negative integer if an error occurred.
    //
    //   data          - the input encoded data
    //   count         - the count of bytes to read in the input array
    //   out           - the output PCM data array
    //   outCount      - the max count to write into the output array
    int decode(byte[] data, int count, short[] out, int outCount);

    // Encodes the given data and returns the number of bytes written to the
    //   output array, or a negative integer if an error occurred.
    //
    //   data          - the input PCM data
    //   count         - the count of samples to read in the input array
    //   out           - the output data array
    //   outCount      - the max count to write into the output array
    int encode(short[] data, int count, byte[] out, int outCount);

    // Returns the sample rate of the codec
    int getSampleRate();

    // Returns the proposed buffer size for encoding/decoding (sum of lengths for several frames).
    int getBufferSize();

    // Returns the required buffer size (length of frame for encoding/decoding).
    int getFrameSize();

    // Closes the codec
    void close();
}
