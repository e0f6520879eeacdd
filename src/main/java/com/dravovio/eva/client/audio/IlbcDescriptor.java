/*
 * Describes iLBC at profile "mode=30" under the iLBC preference keys. The no-argument form fixes
 * the name, the 8000 Hz clock rate and the RtpPayload.ILBC type. The other form takes name, rate
 * and payload type from the caller. createCodec returns a new IlbcCodec.
 */
package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.RtpPayload;
import com.dravovio.eva.sipphone.R;

public final class IlbcDescriptor extends CodecDescriptor {

    public IlbcDescriptor() {
        super("iLBC", 8000, R.string.ilbc_8000_enabled_key, R.bool.ilbc_8000_enabled_default_value);

        this.payloadType = RtpPayload.ILBC;
        this.profile  = "mode=30";
    }

    public IlbcDescriptor(String encodingName, int clockRate, int payloadType) {
        super(encodingName, clockRate, R.string.ilbc_8000_enabled_key, R.bool.ilbc_8000_enabled_default_value);

        this.payloadType = payloadType;
        this.profile  = "mode=30";
    }

    @Override
    public Codec createCodec() {
        return new IlbcCodec();
    }
}
