package com.dravovio.eva.client.audio;

public final class TelephoneEventDescriptor extends CodecDescriptor {

    public final static TelephoneEventDescriptor INSTANCE = new TelephoneEventDescriptor();

    /**
     * Passes 0 for both preference resource ids, and uses a fixed profile.
     */
    protected TelephoneEventDescriptor() {
        super("telephone-event", 8000, 0, 0);
        // Dynamic payload type for telephone events
        this.payloadType = 101;
        this.profile = "0-11";
    }

    @Override
    public Codec createCodec() {
        // Telephone events have no codec
        return null;
    }
}
