package com.dravovio.eva.client;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The dial-pad tab that the injector fills (see DialerFragment); it also keeps the ringback tone.
 */
public class Dialer extends DialerFragment implements StartStop {

	private ToneGenerator mDialer;
	
	@Override
	public void start() {
        // A second start while a tone is playing does nothing. stop releases the generator, so the
        // next start creates a new one.
        if (mDialer == null) {
            mDialer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
	        mDialer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		}
	}

	@Override
	public void stop() {
		
        if (mDialer != null) {
            mDialer.stopTone();
            mDialer.release();
            mDialer = null;
        }
	}
}
