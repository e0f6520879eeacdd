/*
 * Plays the ringtone supervisory tone at full volume on the voice-call stream when the proximity
 * callback reports far, and stops it on near. The nullable generator marks whether a tone is
 * playing, so a repeated onFar starts no second tone, and onNear releases it.
 */
package com.dravovio.eva.client;

import android.media.AudioManager;
import android.media.ToneGenerator;

public final class ToneController implements ProximityCallback {
    private ToneGenerator toneGenerator;

    @Override
    public final void onFar() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }
    }

    @Override
    public final void onNear() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
