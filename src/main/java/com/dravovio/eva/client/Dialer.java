package com.dravovio.eva.client;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class Dialer implements StartStop {

	private ToneGenerator mDialer;
	
	@Override
	public void start() {
        // A second start while a tone is playing does nothing. stop releases the generator, so the
        // next start creates a new one.
        if (mDialer == null) {
            mDialer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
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
