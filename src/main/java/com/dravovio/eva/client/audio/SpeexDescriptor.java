/*
 * Describes Speex in three bands. Each nested subclass fixes its clock rate (8000, 16000 or
 * 32000), its RtpPayload type and its preference keys. The alternate constructors take name, rate,
 * payload type and profile from the caller but keep the band's keys. Because the outer constructor
 * is private, only the nested classes create instances. createCodec builds a SpeexCodec from the
 * stored clock rate.
 */
package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.RtpPayload;
import com.dravovio.eva.sipphone.R;

public class SpeexDescriptor extends CodecDescriptor {

    /**
     * Each band fixes its own clock rate, payload type and preference keys.
     */
    public static final class NarrowBandDescriptor extends SpeexDescriptor {
        public NarrowBandDescriptor() {
            super("speex", 8000, RtpPayload.SPEEX_NB, R.string.speex_8000_enabled_key, R.bool.speex_8000_enabled_default_value);
        }

        public NarrowBandDescriptor(String encodingName, int clockRate, int payloadType, String profile) {
            super(encodingName, clockRate, payloadType, R.string.speex_8000_enabled_key, R.bool.speex_8000_enabled_default_value);
            // The profile is set only by this form; the no-argument form leaves it as CodecInfo
            // leaves it.
            this.profile = profile;
        }
    }

    public static final class WideBandDescriptor extends SpeexDescriptor {
        public WideBandDescriptor() {
            super("speex", 16000, RtpPayload.SPEEX_WB, R.string.speex_16000_enabled_key, R.bool.speex_16000_enabled_default_value);
        }

        public WideBandDescriptor(String encodingName, int clockRate, int payloadType, String profile) {
            super(encodingName, clockRate, payloadType, R.string.speex_16000_enabled_key, R.bool.speex_16000_enabled_default_value);
            this.profile = profile;
        }
    }

    public static final class UltraWideBandDescriptor extends SpeexDescriptor {
        public UltraWideBandDescriptor() {
            super("speex", 32000, RtpPayload.SPEEX_UWB, R.string.speex_32000_enabled_key, R.bool.speex_32000_enabled_default_value);
        }

        public UltraWideBandDescriptor(String encodingName, int clockRate, int payloadType, String profile) {
            super(encodingName, clockRate, payloadType, R.string.speex_32000_enabled_key, R.bool.speex_32000_enabled_default_value);
            this.profile = profile;
        }
    }

    /**
     * The clock rate picks the encoder band: WideBandDescriptor gives 16000 and a wideband
     * encoder. A rate other than 8000, 16000 or 32000, possible through the alternate
     * constructors, makes SpeexCodec throw IllegalArgumentException here.
     */
    public final Codec createCodec() {
        return new SpeexCodec(clockRate);
    }

    private SpeexDescriptor(String encodingName, int clockRate, int payloadType, int resourceIdForEnabled, int resourceIdForDefaultValue) {
        super(encodingName, clockRate, resourceIdForEnabled, resourceIdForDefaultValue);
        // payloadType is set after super, so a value assigned to it in CodecInfo is overwritten.
        this.payloadType = payloadType;
    }
}
