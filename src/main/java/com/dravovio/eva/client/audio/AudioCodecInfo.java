/*
 * Describes one audio codec for subclasses that supply a settings key and default, set payload
 * type and format parameters through the final setters, and build a Codec.
 */
package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.CodecInfo;

public abstract class AudioCodecInfo extends CodecInfo {
    protected AudioCodecInfo(String mime, int sampleRate, int isEnabled, int defaultValue) {
        super(mime, sampleRate, isEnabled, defaultValue);
    }

    public abstract Codec getCodec();

    protected final void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    protected final void setParams(String params) {
        profile = params;
    }
}
