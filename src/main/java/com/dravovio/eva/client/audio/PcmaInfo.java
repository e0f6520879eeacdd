/*
 * Describes PCMA at 8000 Hz, enabled by its own setting, and creates a PcmaCodec for it.
 */
package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.R;

public class PcmaInfo extends AudioCodecInfo {
    public static final String NAME = "PCMA";

    public PcmaInfo() {
        super(NAME, AudioSampleRate.NARROWBAND, R.string.pcma_8000_enabled_key, R.bool.pcma_8000_enabled_default_value);
        // Type 8 matches the only payload type AudioEngine.getCodecInfo accepts for PCMA.
        setPayloadType(8);
    }
    
    public PcmaInfo(String mime, int sampleRate, int payloadType, String parameters) {
        super(mime, sampleRate, R.string.pcma_8000_enabled_key, R.bool.pcma_8000_enabled_default_value);
        setPayloadType(payloadType);
        // The negotiated format parameters are kept as passed.
        setParams(parameters);
    }

    @Override
    public Codec getCodec() {
        return new PcmaCodec();
    }
}
