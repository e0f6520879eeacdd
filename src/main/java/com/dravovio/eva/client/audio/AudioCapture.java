/*
 * Records mono 16-bit PCM from the microphone, using the voice-communication source at the given
 * sample rate, and attaches an echo canceler to that recording session. The recorder, the echo
 * canceler and the noise-suppression flag are package-private, so a recording thread can start
 * recording, enable the canceler and set the flag itself. stop() halts recording and turns off the
 * canceler and the system noise-suppression parameter if either was on. release() then frees the
 * effect and the recorder. Construction throws RuntimeException if the buffer-size query fails or
 * the recorder does not initialize.
 */
package com.dravovio.eva.client.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.dravovio.eva.client.SipApplication;

public final class AudioCapture {

    public AudioCapture(int sampleRate) {
        // getMinBufferSize reports the size in bytes or a negative error code; a zero result also
        // falls into the else branch and ends in the default throw.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize > 0) {
            // Use double internal buffer to decrease retake count of AudioRecord.read().
            int internalBufferSize = minBufferSize * 2;

            // For a minimum of, say, 640 bytes, the recorder is given 1280.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, internalBufferSize);
            int initState = audioRecord.getState();
            if (initState != AudioRecord.STATE_INITIALIZED) {
                // The half-built recorder is released before throwing, since the caller gets no
                // object through which to release it.
                audioRecord.release();
                throw new RuntimeException(String.format("Error initializing AudioRecord.getState() result = %d", initState));
            }
        } else {
            switch (minBufferSize) {
                case AudioRecord.ERROR: throw new RuntimeException("Generic operation failure in AudioRecord.getMinBufferSize()");
                case AudioRecord.ERROR_BAD_VALUE: throw new RuntimeException("Bad value in AudioRecord.getMinBufferSize()");
                default: throw new RuntimeException(String.format("Unknown error in AudioRecord.getMinBufferSize() result = %d", minBufferSize));
            }
        }

        // Create the echo canceler.
        echoCanceler = new EchoCanceler(audioRecord);
    }

    public final void release() {
        // The SDK check runs first, so the effect class is not touched below Jelly Bean; nulling
        // the field after release makes a second release() skip the effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && echoCanceler.canceler != null) {
            if (echoCanceler.canceler.getEnabled()) {
                echoCanceler.canceler.setEnabled(false);
            }
            echoCanceler.canceler.release();
            echoCanceler.canceler = null;
        }
        audioRecord.release();
    }

    public final void stop() {
        audioRecord.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && echoCanceler.canceler != null && echoCanceler.canceler.getEnabled()) {
            echoCanceler.canceler.setEnabled(false);
        }
        // The recording thread sets this flag only after switching noise suppression on, so the
        // global audio parameter is reset only when this capture turned it on.
        if (noiseSuppression.enabled) {
            noiseSuppression.enabled = false;
            AudioManager am = (AudioManager) SipApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            am.setParameters("noise_suppression=off;");
        }
    }

    final EchoCanceler echoCanceler;

    final NoiseSuppressionState noiseSuppression = new NoiseSuppressionState();

    final AudioRecord audioRecord;
}
