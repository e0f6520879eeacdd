/*
 * Builds audio codec descriptions, either from a negotiated name, rate and payload type or as the
 * local offer list. The offer list's order follows the network generation setting. Only supported
 * entries are kept, and telephone-event is always added at the end.
 */
package com.dravovio.eva.client.audio;

import com.dravovio.eva.client.AudioSettings;

import java.util.List;
import java.util.Vector;

public final class AudioEngine {
	
	private AudioEngine() {
	}
	
	/**
	 * Name matching ignores case; any name, rate or payload type not listed below gives null, so
	 * callers must check the result.
	 */
	public static AudioCodecInfo getCodecInfo(String name, int sampleRate, int payloadType, String parameters) {
		if (SpeexInfo.NAME.equalsIgnoreCase(name)) {
			// Only the three band rates match; a speex entry at any other rate drops to the final
			// null.
			switch (sampleRate) {
			case AudioSampleRate.NARROWBAND:
				return new SpeexInfo.Narrowband(name, sampleRate, payloadType, parameters);
			case AudioSampleRate.WIDEBAND:
				return new SpeexInfo.Wideband(name, sampleRate, payloadType, parameters);
			case AudioSampleRate.ULTRAWIDEBAND:
				return new SpeexInfo.Ultrawideband(name, sampleRate, payloadType, parameters);
			}
		} else if (PcmaInfo.NAME.equalsIgnoreCase(name)) {
			// PCMA is accepted only at 8000 Hz with static payload type 8; PCMU below needs type
			// 0.
			if (sampleRate == AudioSampleRate.NARROWBAND && payloadType == 8)
				return new PcmaInfo(name, sampleRate, payloadType, parameters);
		} else if (PcmuInfo.NAME.equalsIgnoreCase(name)) {
			if (sampleRate == AudioSampleRate.NARROWBAND && payloadType == 0)
				return new PcmuInfo(name, sampleRate, payloadType, parameters);
		} else if (IlbcInfo.NAME.equalsIgnoreCase(name)) {
			// iLBC takes whatever dynamic payload type was negotiated, as long as the rate is 8000
			// Hz.
			if (sampleRate == AudioSampleRate.NARROWBAND)
				return new IlbcInfo(name, sampleRate, payloadType, parameters);
		}
		return null;
	}
	
	public static AudioCodecInfo[] getCodecInfos() {
		List<AudioCodecInfo> input = new Vector<AudioCodecInfo>();
		// Each case lists codecs in preference order: generation 1 leads with narrowband speex and
		// iLBC, 3 with ultrawideband speex. Any other value adds nothing, so the result holds only
		// telephone-event.
		switch (AudioSettings.getNetworkGeneration()) {
		case 1:
			input.add(new SpeexInfo.Narrowband()); // 8000, 110
			input.add(new IlbcInfo()); // 113
			input.add(new SpeexInfo.Wideband()); // 16000, 111
			input.add(new SpeexInfo.Ultrawideband()); // 32000, 112
			input.add(new PcmaInfo()); // 8000, 8
			input.add(new PcmuInfo()); // 8000, 0
			break;
		case 2:
			input.add(new SpeexInfo.Wideband());
			input.add(new SpeexInfo.Ultrawideband());
			input.add(new PcmaInfo());
			input.add(new PcmuInfo());
			input.add(new SpeexInfo.Narrowband());
			input.add(new IlbcInfo());
			break;
		case 3:
			input.add(new SpeexInfo.Ultrawideband());
			input.add(new PcmaInfo());
			input.add(new PcmuInfo());
			input.add(new SpeexInfo.Wideband());
			input.add(new SpeexInfo.Narrowband());
			input.add(new IlbcInfo());
			break;
		}
		// The extra slot is for the telephone-event entry appended after filtering.
		List<AudioCodecInfo> output = new Vector<AudioCodecInfo>(input.size() + 1);
		for (AudioCodecInfo codec : input) {
			if (codec.isSupported()) {
				output.add(codec);
			}
		}
		// Added without the isSupported check, so it is present whatever settings say.
		output.add(TelephoneEventInfo.VALUE);
		return output.toArray(new AudioCodecInfo[output.size()]);
	}
}
