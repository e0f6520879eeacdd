package com.dravovio.eva.client.audio;

/**
 * The iLBC codec wrapper class.
 */
public class IlbcCodec implements Codec {

    static {
        // Runs once when the class loads. If the library is missing, the first use of the class
        // fails.
        System.loadLibrary("ilbcjni");
    }

    private long nativeHandle = 0;

    // Creates and returns the iLBC encoder/decoder and the pointer to it
    private native long create(int mode, boolean enhanced);

    // Deletes the iLBC encoder/decoder
    private native void destroy(long decoder);

    // Decodes the given data and returns the number of samples written to the
    //   output array, or a negative integer if an error occurred.
    //
    //   handle        - the native pointer to the iLBC encoder/decoder
    //   data          - the input encoded data
    //   offset        - the start position in the input array
    //   count         - the count of bytes to read in the input array
    //   out           - the output PCM data array
    //   outOffset     - the start position to write in the output array
    //   outCount      - the max count to write into the output array
    private native int decode(long handle,
                              byte[] data,
                              int offset,
                              int count,
                              short[] out,
                              int outOffset,
                              int outCount);

    // Encodes the given data and returns the number of bytes written to the
    //   output array, or a negative integer if an error occurred.
    //
    //   handle        - the native pointer to the iLBC encoder/decoder
    //   data          - the input PCM data
    //   offset        - the start position in the input array
    //   count         - the count of samples to read in the input array
    //   out           - the output data array
    //   outOffset     - the start position to write in the output array
    //   outCount      - the max count to write into the output array
    private native int encode(long handle,
                              short[] data,
                              int offset,
                              int count,
                              byte[] out,
                              int outOffset,
                              int outCount);

    // Returns length of one frame (count of samples)
    private native int getFrameSize(long handle);

    public IlbcCodec() {
        // Mode 30 matches the "mode=30" profile that IlbcDescriptor advertises. Enhancement is
        // off.
        this.nativeHandle = create(30, false);
    }

    @Override
    public final int decode(byte[] data, int count, short[] out, int outCount) {
        // Offsets are always 0, so callers must pass data that starts at index 0.
        return decode(nativeHandle, data, 0, count, out, 0, outCount);
    }

    @Override
    public final int encode(short[] data, int count, byte[] out, int outCount) {
        return encode(nativeHandle, data, 0, count, out, 0, outCount);
    }

    @Override
    public final int getSampleRate() {
        return 8000;
    }

    @Override
    public final int getBufferSize() {
        // The buffer holds exactly one frame.
        return getFrameSize();
    }

    @Override
    public final int getFrameSize() {
        int result = getFrameSize(nativeHandle);
        // When the native side reports 0, fall back to 240 samples. That is 30 ms at 8000 Hz (240
        // / 8000).
        if (result == 0)
            result = 240;
        return result;
    }

    @Override
    public final void close() {
        // A handle of 0 means there is nothing to destroy.
        if (nativeHandle != 0) {
            destroy(nativeHandle);
        }
    }
}
