package com.dravovio.eva.client.audio;

/**
 * The SPEEX codec wrapper class.
 */
public class SpeexCodec implements Codec {

    static {
        System.loadLibrary("speexjni");
    }

    private long nativeHandle;

    private final int sampleRate;

    // Creates and returns the SPEEX encoder and the pointer to it
    private native long createNarrowBand(int quality, boolean vbr);

    // Creates and returns the SPEEX encoder and the pointer to it
    private native long createWideBand(int quality, boolean vbr);

    // Creates and returns the SPEEX encoder and the pointer to it
    private native long createUltrawideBand(int quality, boolean vbr);

    // Destroys the SPEEX encoder
    private native void destroy(long decoder);

    // Decodes the given data and returns the number of samples written to the
    //   output array, or a negative integer if an error occurred.
    //
    //   handle        - the native pointer to the SPEEX encoder/decoder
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
    //   handle        - the native pointer to the SPEEX encoder/decoder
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

    /**
     * close() zeroes the handle. Any later call throws here instead of passing 0 to native code.
     */
    private void checkNotDestroyed() {
        if (nativeHandle == 0)
            throw new RuntimeException("The SPEEX codec is destroyed");
    }

    public SpeexCodec(int sampleRate) {
        long handle;
        // Only 8000, 16000 and 32000 Hz are accepted. They select the narrow, wide and ultra-wide
        // band, all at quality 8 with VBR off.
        switch (sampleRate) {
            case 8000:
                handle = createNarrowBand(8, false);
                break;
            case 16000:
                handle = createWideBand(8, false);
                break;
            case 32000:
                handle = createUltrawideBand(8, false);
                break;
            default:
                throw new IllegalArgumentException("The \"sampleRate\" is invalid");
        }

        // The native create functions return 0 on failure.
        if (handle == 0) {
            throw new RuntimeException("Can not create SPEEX codec");
        }

        // Fields are set only after a handle was obtained, so a failed constructor never leaves a
        // half-built codec.
        nativeHandle = handle;
        this.sampleRate = sampleRate;
    }

    @Override
    public final int decode(byte[] data, int count, short[] out, int outCount) {
        checkNotDestroyed();

        int result = decode(nativeHandle, data, 0, count, out, 0, outCount);

        // Negative native results become exceptions, so this method never returns a negative
        // count, unlike the Codec contract allows.
        if (result == -1)
            throw new RuntimeException("End of speex stream");
        if (result == -2)
            throw new RuntimeException("Speex stream corrupted");
        if (result < 0)
            throw new RuntimeException("Unknown SPEEX decode error");

        return result;
    }

    @Override
    public final int encode(short[] data, int count, byte[] out, int outCount) {
        checkNotDestroyed();

        int result = encode(nativeHandle, data, 0, count, out, 0, outCount);

        // Any negative result throws, so callers only ever see counts of 0 or more.
        if (result < 0)
            throw new RuntimeException("Unknown SPEEX encode error");

        return result;
    }

    @Override
    public final int getSampleRate() {
        return sampleRate;
    }

    @Override
    public final int getBufferSize() {
        // The buffer holds a single frame.
        return getFrameSize() * 1 /*count of frames in the buffer*/;
    }

    @Override
    public final int getFrameSize() {
        checkNotDestroyed();
        return getFrameSize(nativeHandle);
    }

    @Override
    public final void close() {
        // Zeroing the handle makes close idempotent and makes checkNotDestroyed reject later
        // calls.
        if (nativeHandle != 0) {
            destroy(nativeHandle);
            nativeHandle = 0;
        }
    }
}
