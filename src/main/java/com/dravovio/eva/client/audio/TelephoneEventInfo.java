/*
 * A single shared description for telephone-event at payload type 101 with parameters 0-11; it has
 * no codec, so getCodec gives null.
 */
package com.dravovio.eva.client.audio;

public class TelephoneEventInfo extends AudioCodecInfo {
	public static final String NAME = "telephone-event";
	public static final TelephoneEventInfo VALUE = new TelephoneEventInfo();
	
	protected TelephoneEventInfo() {
		super(NAME, AudioSampleRate.NARROWBAND, 0, 0);
		setPayloadType(101);
		setParams("0-11");
	}

    @Override
    public Codec getCodec() {
        return null;
    }
}
