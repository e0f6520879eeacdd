package com.dravovio.eva.client.audio;

/**
 * The native library is loaded by PcmCodec's static initializer. Sizes and the sample rate are
 * inherited from there.
 */
public class PcmuCodec extends PcmCodec {

    // Decodes the given data and returns the number of samples written to the
    //   output array, or a negative integer if an error occurred.
    //
    //   data          - the input encoded data
    //   offset        - the start position in the input array
    //   count         - the count of bytes to read in the input array
    //   out           - the output PCM data array
    //   outOffset     - the start position to write in the output array
    //   outCount      - the max count to write into the output array
    private native int decodePcm(byte[] data,
                                int offset,
                                int count,
                                short[] out,
                                int outOffset,
                                int outCount);

    // Encodes the given data and returns the number of bytes written to the
    //   output array, or a negative integer if an error occurred.
    //
    //   data          - the input PCM data
    //   offset        - the start position in the input array
    //   count         - the count of samples to read in the input array
    //   out           - the output data array
    //   outOffset     - the start position to write in the output array
    //   outCount      - the max count to write into the output array
    private native int encodePcm(short[] data,
                                int offset,
                                int count,
                                byte[] out,
                                int outOffset,
                                int outCount);

    @Override
    public final int decode(byte[] data, int count, short[] out, int outCount) {
        // Always reads from and writes to index 0 of the arrays. Errors come back as negative
        // results, not exceptions.
        return decodePcm(data, 0, count, out, 0, outCount);
    }

    @Override
    public final int encode(short[] data, int count, byte[] out, int outCount) {
        return encodePcm(data, 0, count, out, 0, outCount);
    }
}
