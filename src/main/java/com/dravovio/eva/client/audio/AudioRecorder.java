/*
 * Captures mono 16-bit microphone audio for voice calls through an AudioRecord sized at twice the
 * platform minimum. Echo cancellation and noise suppression are attached alongside. The
 * constructor throws if the recorder cannot be set up; then start, read and stop drive capture,
 * and destroy frees it.
 */
package com.dravovio.eva.client.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

public class AudioRecorder {
	private final AudioRecord mRecord;
	private final EchoCanceler mEchoCanceler;
	private final NoiseSuppression mNoiseSuppression = new NoiseSuppression();
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * The recorder buffer is this many times the minimum, e.g. a 640-byte minimum gives 1280
	 * bytes.
	 */
	private static final int BUFFER_MULTIPLIER = 2;
	
	public AudioRecorder(int sampleRate) {
		final int minSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
		// A positive minimum means the rate and format are usable; the negative error codes are
		// mapped to messages below.
		if (minSize > 0) {
			mRecord = new AudioRecord(
					AudioSource.VOICE_COMMUNICATION, /*audioSource*/
					sampleRate, /*sampleRateInHz*/
					CHANNEL_CONFIG, /*channelConfig*/
					AUDIO_FORMAT, /*audioFormat*/
					BUFFER_MULTIPLIER * minSize /*bufferSizeInBytes*/
			);
			final int state = mRecord.getState();
			// The half-built recorder is released before throwing, so its native resources are not
			// held by an object the caller never receives.
			if (state != AudioRecord.STATE_INITIALIZED) {
				mRecord.release();
				throw new RuntimeException(String.format("Error initializing AudioRecord.getState() result = %d", state));
			}
			// Built only on success, against the same recorder so it works on this capture
			// session.
			mEchoCanceler = new EchoCanceler(mRecord);
		} else if (minSize == AudioRecord.ERROR_BAD_VALUE) {
			throw new RuntimeException("Bad value in AudioRecord.getMinBufferSize()");
		} else if (minSize == AudioRecord.ERROR) {
			throw new RuntimeException("Generic operation failure in AudioRecord.getMinBufferSize()");
		} else {
			throw new RuntimeException(String.format("Unknown error in AudioRecord.getMinBufferSize() result = %d", minSize));
		}
	}
	
	/**
	 * The canceler may be null and is checked before every use.
	 */
	public void destroy() {
		if (mEchoCanceler.canceler != null) mEchoCanceler.canceler.release();
		mRecord.release();
	}

	/**
	 * Blocks until exactly length shorts are stored from startPos, calling read again for the
	 * remainder, e.g. 320 asked, 200 then 120 returned. A zero return just loops again; any
	 * negative code throws.
	 */
	public void read(short[] audioData, int startPos, int length) {
		int totalNumber = 0;
		while (totalNumber < length) {
			int numberRead = mRecord.read(audioData, startPos, length - totalNumber);
			if (numberRead > 0) {
				startPos += numberRead;
				totalNumber += numberRead;
			} else {
				if (numberRead == AudioRecord.ERROR_INVALID_OPERATION) {
					throw new RuntimeException("Invalid operation in AudioRecord.read()");
				}
				if (numberRead == AudioRecord.ERROR_BAD_VALUE) {
					throw new RuntimeException("Bad value in AudioRecord.read()");
				}
				if (numberRead < 0) {
					throw new RuntimeException(String.format("Unknown error in AudioRecord.read() result = %d",numberRead));
				}
			}
		}
	}

	/**
	 * Effects are switched on before recording begins, and stop turns them off in reverse order
	 * after recording halts.
	 */
	public void start() {
		mNoiseSuppression.start();
		if (mEchoCanceler.canceler != null) mEchoCanceler.canceler.setEnabled(true);
		mRecord.startRecording();
	}

	public void stop() {
		mRecord.stop();
		if (mEchoCanceler.canceler != null) mEchoCanceler.canceler.setEnabled(false);
		mNoiseSuppression.stop();
	}
}
