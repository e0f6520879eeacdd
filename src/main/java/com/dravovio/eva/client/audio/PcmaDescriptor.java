/*
 * Describes PCMA under the PCMA preference keys. The no-argument form fixes the name, 8000 Hz and
 * RtpPayload.PCMA and sets no profile here. The other form takes name, rate, payload type and
 * profile from the caller. createCodec returns a new PcmaCodec.
 */
package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.RtpPayload;
import com.dravovio.eva.sipphone.R;

public final class PcmaDescriptor extends CodecDescriptor {

    public PcmaDescriptor() {
        super("PCMA", 8000, R.string.pcma_8000_enabled_key, R.bool.pcma_8000_enabled_default_value);
        this.payloadType = RtpPayload.PCMA;
    }

    public PcmaDescriptor(String encodingName, int clockRate, int payloadType, String profile) {
        super(encodingName, clockRate, R.string.pcma_8000_enabled_key, R.bool.pcma_8000_enabled_default_value);

        this.payloadType = payloadType;
        this.profile  = profile;
    }

    @Override
    public Codec createCodec() {
        return new PcmaCodec();
    }
}
