package com.dravovio.eva.client.audio;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;

public final class EchoCanceler {

    public EchoCanceler(AudioRecord audioRecord) {
        // Create the echo canceler
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (AcousticEchoCanceler.isAvailable()) {
                canceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());

                // A null effect, or one that is already enabled, is not kept: the latter is
                // released. canceler stays null, and the rest of the code skips echo cancelling.
                if (canceler == null || canceler.getEnabled()) {
                    if (canceler != null)
                        canceler.release();
                    canceler = null;
                    return;
                }

                // AEC is enabled later in RecordProcessor
            } else {
                // On devices without AEC, and below API 16, canceler stays null.
                Log.i(TAG, "AcousticEchoCanceler is not available");
            }
        }
    }

    AcousticEchoCanceler canceler;

    private final static String TAG = "EchoCanceler";
}
