package com.dravovio.eva.client.video;

import com.dravovio.eva.client.CodecInfo;

/**
 * Abstract video codec info class. Extends CodecInfo by adding some
 * video-specific interface.
 * 
 */
public abstract class VideoCodecInfo extends CodecInfo {
	/**
	 * Arguments pass unchanged to CodecInfo.
	 */
	protected VideoCodecInfo(String codecName, int sampleRate,
			int enabledKey, int defaultKey) {
		super(codecName, sampleRate, enabledKey, defaultKey);
	}

	/**
	 * Asks this codec to setup itself. The 'smart' is a hint for setup
	 * routine and codec-specific.
	 * 
	 * @param smart
	 *            - be smart while doing setup.
	 */
	public abstract void setup(boolean smart);

	public abstract VideoEncoderInterface getEncoder();
}
