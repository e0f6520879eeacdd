/*
 * Creates a streaming mono 16-bit PCM AudioTrack on the voice-call stream at the given sample
 * rate, with twice the minimum buffer size. It throws RuntimeException if the size query fails or
 * the track does not initialize. audioTrack is package-private so that other code writes samples
 * into it. stopPlayback() flushes and stops the track, and release() frees it and clears the
 * field.
 */
package com.dravovio.eva.client.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public final class AudioPlayer {

    public AudioPlayer(int sampleRate) {
        // Determine a channel configuration
        final int channel =
                AudioFormat.CHANNEL_OUT_MONO;

        // Create the audio track
        final int bufferSize =
                AudioTrack.getMinBufferSize(sampleRate,
                        channel,
                        AudioFormat.ENCODING_PCM_16BIT);
        // Zero, ERROR, ERROR_BAD_VALUE and any other non-positive code all lead to an exception.
        if (bufferSize > 0) {
            // The buffer can be greater than the minimum.
            final int realBufferSize = bufferSize * 2;

            // For a 1000-byte minimum, the track gets 2000 bytes.
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    sampleRate,
                    channel,
                    AudioFormat.ENCODING_PCM_16BIT,
                    realBufferSize,
                    AudioTrack.MODE_STREAM);

            int initState = audioTrack.getState();
            if (initState != AudioTrack.STATE_INITIALIZED) {
                // The track is released before throwing, because no caller will hold it.
                audioTrack.release();
                throw new RuntimeException(String.format("Error initializing AudioTrack.getState() result = %d", initState));
            }
        } else {
            switch (bufferSize) {
                case AudioTrack.ERROR:
                    throw new RuntimeException("Generic operation failure in AudioTrack.getMinBufferSize()");
                case AudioTrack.ERROR_BAD_VALUE:
                    throw new RuntimeException("Bad value in AudioTrack.getMinBufferSize()");
                default:
                    throw new RuntimeException(String.format("Unknown error in AudioTrack.getMinBufferSize() result = %d", bufferSize));
            }
        }
    }

    public final void release() {
        audioTrack.release();
        // Once the field is null, any later call on this player, including a second release(),
        // throws NullPointerException.
        audioTrack = null;
    }

    public final void stopPlayback() {
        audioTrack.flush();
        audioTrack.stop();
    }

    AudioTrack audioTrack;
}
