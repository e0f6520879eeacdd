/*
 * Plays the default ringtone and a repeating vibration on onFar and stops both on onNear. A
 * non-null ringtone or vibrator field marks that output as active, so repeated onFar calls do not
 * restart it.
 */
package com.dravovio.eva.client;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * Simple inbound call ringer.
 */
public final class Ringer implements ProximityCallback {

    /** Vibration cycle pattern. */
    private static final long[] VIBRATION_PATTERN = new long[]{0, 1000, 1000}; // 1 sec + 1 sec
    /** Vibrator component. */
    private Vibrator vibrator;
    /** Ringtone player component. */
    private Ringtone ringtone;

    /** Host context. */
    private final Context context;
    /** Audio manager component. */
    private final AudioManager audioManager;

    public Ringer(final Context context) {
        this.context = context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onFar() {
        // starts ringtone
        if (this.ringtone == null && audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
            this.ringtone = RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);
            if (this.ringtone != null) {
                this.ringtone.play();
            }
        }
        // starts vibrator
        if (this.vibrator == null) {
            int ringerMode = audioManager.getRingerMode();
            boolean vibrateEnabled = ringerMode == AudioManager.RINGER_MODE_VIBRATE;
            if (!vibrateEnabled && ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                // From Jelly Bean on, normal ringer mode always vibrates, and older versions
                // follow the per-ringer vibrate setting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vibrateEnabled = true;
                } else {
                    vibrateEnabled = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)
                            == AudioManager.VIBRATE_SETTING_ON;
                }
            }
            // start the vibrator
            if (vibrateEnabled) {
                this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (this.vibrator != null) {
                    if (this.vibrator.hasVibrator()) {
                        // Repeat index 1 skips the initial zero delay on later cycles, so it loops
                        // 1 s on and 1 s off until cancelled.
                        this.vibrator.vibrate(VIBRATION_PATTERN, 1);
                    } else {
                        // Clearing the field lets a later onFar check again, and keeps onNear from
                        // cancelling a device that has no vibrator.
                        this.vibrator = null;
                    }
                }
            }
        }
    }

    @Override
    public void onNear() {
        if (this.ringtone != null) {
            this.ringtone.stop();
            this.ringtone = null;
        }
        if (this.vibrator != null) {
            this.vibrator.cancel();
            this.vibrator = null;
        }
    }
}
