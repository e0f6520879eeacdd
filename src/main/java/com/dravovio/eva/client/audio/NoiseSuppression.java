package com.dravovio.eva.client.audio;

import android.content.Context;
import android.media.AudioManager;

import com.dravovio.eva.client.ClientApplication;
import com.dravovio.eva.client.Preferences;

public class NoiseSuppression {
    private boolean mStarted;

    /**
     * Applied only when the preference is on. mStarted makes stop() reset only what start() set.
     */
    public void start() {
        if (Preferences.getPreferences().isNoiseSuppression()) {
            AudioManager am = (AudioManager)ClientApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            am.setParameters("noise_suppression=auto");
            mStarted = true;
        }
    }

    public void stop() {
        if (mStarted) {
            mStarted = false;
            AudioManager am = (AudioManager)ClientApplication.getContext().getSystemService(Context.AUDIO_SERVICE);            
            am.setParameters("noise_suppression=off");
        }
    }
}
