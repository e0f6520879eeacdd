package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.RtpPayload;

public final class TelephoneEventDescriptor extends CodecDescriptor {

    public final static TelephoneEventDescriptor INSTANCE = new TelephoneEventDescriptor();

    /**
     * Passes 0 for both preference resource ids, and uses a fixed profile.
     */
    protected TelephoneEventDescriptor() {
        super("telephone-event", 8000, 0, 0);
        // Dynamic payload type for telephone events
        this.payloadType = RtpPayload.TELEPHONE_EVENT;
        this.profile = "0-11";
    }

    @Override
    public Codec createCodec() {
        // Telephone events have no codec
        return null;
    }
}
