/*
 * Describes PCMU at 8000 Hz, enabled by its own setting, and creates a PcmuCodec for it.
 */
package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.R;

public class PcmuInfo extends AudioCodecInfo {
    public static final String NAME = "PCMU";

    public PcmuInfo() {
        super(NAME, AudioSampleRate.NARROWBAND, R.string.pcmu_8000_enabled_key, R.bool.pcmu_8000_enabled_default_value);
        // Type 0 matches the only payload type AudioEngine.getCodecInfo accepts for PCMU.
        setPayloadType(0);
    }
    
    public PcmuInfo(String mime, int sampleRate, int payloadType, String parameters) {
        super(mime, sampleRate, R.string.pcmu_8000_enabled_key, R.bool.pcmu_8000_enabled_default_value);
        setPayloadType(payloadType);
        // The negotiated format parameters are kept as passed.
        setParams(parameters);
    }

    @Override
    public Codec getCodec() {
        return new PcmuCodec();
    }
}
