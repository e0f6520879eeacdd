/*
 * Describes PCMU under the PCMU preference keys. The no-argument form fixes the name, 8000 Hz and
 * RtpPayload.PCMU and sets no profile here. The other form takes name, rate, payload type and
 * profile from the caller. createCodec returns a new PcmuCodec.
 */
package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.RtpPayload;
import com.dravovio.eva.sipphone.R;

public final class PcmuDescriptor extends CodecDescriptor {

    public PcmuDescriptor() {
        super("PCMU", 8000, R.string.pcmu_8000_enabled_key, R.bool.pcmu_8000_enabled_default_value);

        this.payloadType = RtpPayload.PCMU;
    }

    public PcmuDescriptor(String encodingName, int clockRate, int payloadType, String profile) {
        super(encodingName, clockRate, R.string.pcmu_8000_enabled_key, R.bool.pcmu_8000_enabled_default_value);

        this.payloadType = payloadType;
        this.profile  = profile;
    }

    @Override
    public Codec createCodec() {
        return new PcmuCodec();
    }
}
