/*
 * Describes speex in three bands, each a nested subclass with its own rate, default payload type
 * and enabling setting. All three build a SpeexCodec at the inherited clockRate. Default
 * constructors set no format parameters; the negotiated ones keep those passed in.
 */
package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.R;

public class SpeexInfo extends AudioCodecInfo {
	public static final String NAME = "speex";
	
	/**
	 * Private, so only the nested band classes below can create instances.
	 */
	private SpeexInfo(String mime, int sampleRate, int payloadType, int isEnabled, int defaultValue) {
		super(mime, sampleRate, isEnabled, defaultValue);
		setPayloadType(payloadType);
	}

	public static class Wideband extends SpeexInfo {
		/**
		 * 16000 Hz offered as dynamic payload type 111.
		 */
		public Wideband() {
			super(NAME, AudioSampleRate.WIDEBAND, 111, R.string.speex_16000_enabled_key, R.bool.speex_16000_enabled_default_value);
		}

		public Wideband(String mime, int sampleRate, int payloadType, String parameters) {
			super(mime, sampleRate, payloadType, R.string.speex_16000_enabled_key, R.bool.speex_16000_enabled_default_value);
			setParams(parameters);
		}
	}

	public static class Ultrawideband extends SpeexInfo {
		/**
		 * 32000 Hz offered as dynamic payload type 112.
		 */
		public Ultrawideband() {
			super(NAME, AudioSampleRate.ULTRAWIDEBAND, 112, R.string.speex_32000_enabled_key, R.bool.speex_32000_enabled_default_value);
		}

		public Ultrawideband(String mime, int sampleRate, int payloadType, String parameters) {
			super(mime, sampleRate, payloadType, R.string.speex_32000_enabled_key, R.bool.speex_32000_enabled_default_value);
			setParams(parameters);
		}
	}

	public static class Narrowband extends SpeexInfo {
		/**
		 * 8000 Hz offered as dynamic payload type 110.
		 */
		public Narrowband() {
			super(NAME, AudioSampleRate.NARROWBAND, 110, R.string.speex_8000_enabled_key, R.bool.speex_8000_enabled_default_value);
		}

		public Narrowband(String mime, int sampleRate, int payloadType, String parameters) {
			super(mime, sampleRate, payloadType, R.string.speex_8000_enabled_key, R.bool.speex_8000_enabled_default_value);
			setParams(parameters);
		}
	}

	@Override
	public Codec getCodec() {
		// One codec class serves every band; the rate passed in selects its mode.
		return new SpeexCodec(clockRate);
	}
}
