/*
 * Turns platform noise suppression on through AudioManager parameters when the user setting allows
 * it, and back off only if this object turned it on.
 */
package com.dravovio.eva.client.audio;

import android.content.Context;
import android.media.AudioManager;

import com.dravovio.eva.client.Preferences;
import com.dravovio.eva.client.SipApplication;
import com.dravovio.eva.sipphone.R;

public class NoiseSuppression {
    /**
     * Set only when start really enabled suppression, so stop leaves the setting alone otherwise.
     */
    private boolean mStarted;

    public void start() {
        // The preference is read on each start, so a change takes effect on the next recording.
        if (Preferences.getInstance().getBooleanOrDefault(R.string.audio_noise_suppression_key, R.bool.audio_noise_suppression_default_value)) {
            AudioManager am = (AudioManager)SipApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            am.setParameters("noise_suppression=auto");
            mStarted = true;
        }
    }

    public void stop() {
        if (mStarted) {
            // Cleared first so a second stop call does nothing.
            mStarted = false;
            AudioManager am = (AudioManager)SipApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);            
            am.setParameters("noise_suppression=off");
        }
    }
}
