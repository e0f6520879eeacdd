/*
 * Describes iLBC at 8000 Hz with payload type 113 by default, enabled by its own setting, and
 * creates an IlbcCodec.
 */
package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.R;

public class IlbcInfo extends AudioCodecInfo {
    public static final String NAME = "iLBC";

    public IlbcInfo() {
        super(NAME, AudioSampleRate.NARROWBAND, R.string.ilbc_8000_enabled_key, R.bool.ilbc_8000_enabled_default_value);
        setPayloadType(113);
        setParams("mode=30");
    }

    public IlbcInfo(String mime, int sampleRate, int payloadType, String parameters) {
        super(mime, sampleRate, R.string.ilbc_8000_enabled_key, R.bool.ilbc_8000_enabled_default_value);
        setPayloadType(payloadType);
        // The parameters argument is not stored; format parameters are always mode=30.
        setParams("mode=30");
    }
    
    @Override
    public Codec getCodec() {
        return new IlbcCodec();
    }
}
