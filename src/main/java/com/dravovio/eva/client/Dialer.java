package com.dravovio.eva.client;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The dial-pad tab that the injector fills (see DialerFragment); it also keeps the ringback tone.
 */
public class Dialer extends DialerFragment implements StartStop {

	private ToneGenerator mRingback;
	
	@Override
	public void start() {
        // A second start while a tone is playing does nothing. stop releases the generator, so the
        // next start creates a new one.
        if (mRingback == null) {
            mRingback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
	        mRingback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		}
	}

	@Override
	public void stop() {
		
        if (mRingback != null) {
            mRingback.stopTone();
            mRingback.release();
            mRingback = null;
        }
	}
}
