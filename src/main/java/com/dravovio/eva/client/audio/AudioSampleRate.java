/*
 * Sample rates in hertz for the three bands that the codec descriptions and AudioEngine match on.
 */
package com.dravovio.eva.client.audio;

public final class AudioSampleRate {
	public static final int NARROWBAND = 8000;
	public static final int WIDEBAND = 16000;
	public static final int ULTRAWIDEBAND = 32000;
	
	private AudioSampleRate() {
	}
}
