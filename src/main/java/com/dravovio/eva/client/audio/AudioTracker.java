/*
 * Plays mono 16-bit samples on the voice-call stream through a streaming AudioTrack with twice the
 * minimum buffer. Setup failures throw from the constructor; start, write, stop and destroy must
 * then be called in that order.
 */
package com.dravovio.eva.client.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioTracker {
	private AudioTrack mTrack;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * The track buffer is this many times the platform minimum size in bytes.
	 */
	private static final int BUFFER_MULTIPLIER = 2;

	public AudioTracker(int sampleRate) {
		// A positive value means the rate and format are usable; negative values are error codes
		// handled below.
		int min = AudioTrack.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
		if (min > 0) {
			mTrack = new AudioTrack(
					AudioManager.STREAM_VOICE_CALL, /*streamType*/
					sampleRate, /*sampleRateInHz*/
					CHANNEL_CONFIG, /*channelConfig*/
					AUDIO_FORMAT, /*audioFormat*/
					BUFFER_MULTIPLIER * min, /*bufferSizeInBytes*/
					AudioTrack.MODE_STREAM /*mode*/);
			final int state = mTrack.getState();
			// The failed track is released before throwing so its native resources are not held.
			if (state != AudioTrack.STATE_INITIALIZED) {
				mTrack.release();
				throw new RuntimeException(String.format("Error initializing AudioTrack.getState() result = %d", state));
			}
		} else if (min == AudioTrack.ERROR_BAD_VALUE) {
			throw new RuntimeException("Bad value in AudioTrack.getMinBufferSize()");
		} else if (min == AudioTrack.ERROR) {
			throw new RuntimeException("Generic operation failure in AudioTrack.getMinBufferSize()");
		} else {
			throw new RuntimeException(String.format("Unknown error in AudioTrack.getMinBufferSize() result = %d", min));
		}
	}

	/**
	 * Blocks until all length shorts from startPos are queued, writing the rest again after a
	 * partial write, e.g. 320 as 256 then 64. Zero retries; negative codes throw.
	 */
	public void write(short[] audioData, int startPos, int length) {
		int totalNumber = 0;
		while (totalNumber < length) {
			final int number = mTrack.write(audioData, startPos, length - totalNumber);
			if (number > 0) {
				startPos += number;
				totalNumber += number;
			} else {
				if (number == AudioTrack.ERROR_INVALID_OPERATION)
					throw new RuntimeException("Invalid operation in AudioTrack.write()");
				if (number == AudioTrack.ERROR_BAD_VALUE)
					throw new RuntimeException("Bad value in AudioTrack.write()");
				if (number < 0)
					throw new RuntimeException(String.format("Unknown error in AudioTrack.write() result = %d",number));
			}
		}
	}

	public void start() {
		mTrack.play();
	}

	public void stop() {
		// Flushing first drops samples still queued, so stopping does not play out stale audio.
		mTrack.flush();
		mTrack.stop();
	}

	public void destroy() {
		mTrack.release();
		// The track is cleared after release, so any later call on this object throws
		// NullPointerException.
		mTrack = null;
	}
}
