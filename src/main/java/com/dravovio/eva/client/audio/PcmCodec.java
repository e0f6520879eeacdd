/*
 * Fixed settings shared by PcmaCodec and PcmuCodec: 8000 Hz, 80-sample frames, 160-sample buffers
 * and nothing to close. Loading the class loads the pcmjni library.
 */
package com.dravovio.eva.client.audio;

/**
 * The base PCM codec wrapper class.
 */
public abstract class PcmCodec implements Codec {

    static {
        System.loadLibrary("pcmjni");
    }

    @Override
    public final int getBufferSize() {
        return 160;
    }

    @Override
    public final int getFrameSize() {
        return 80;
    }

    @Override
    public final int getSampleRate() {
        return 8000;
    }

    @Override
    public final void close() {
    }
}
