/*
 * Runs a one-off H.264 encoder probe on a background thread each time the activity resumes. The
 * probe saves to Preferences the first color format for which the encoder yields output, then
 * opens the dialer and finishes. onPause interrupts the probe and onResume starts a fresh one;
 * probeThread and stopRequested tie the two together, so only the latest unstopped probe may
 * launch the dialer.
 */
package com.dravovio.eva.client;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dravovio.eva.client.video.H264Codec;
import com.dravovio.eva.client.video.H264Codec.InterruptTask;
import com.dravovio.eva.client.video.H264Encoder;
import com.dravovio.eva.client.video.Preset;
import com.dravovio.eva.client.video.VideoUtil;
import com.dravovio.eva.sipphone.R;

import java.util.Timer;

import dagger.android.AndroidInjection;

public class SetupActivity extends AppCompatActivity implements Runnable {
    private boolean stopRequested;
    public IntentFactory intentProvider;
    /**
     * volatile so the probe thread sees the null or replacement thread written by onPause and
     * onResume.
     */
    private volatile Thread probeThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.setup_activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        Thread thread = this.probeThread;
        if (thread != null) {
            // The flag is set before the interrupt so the woken probe also skips launching the
            // dialer.
            this.stopRequested = true;
            thread.interrupt();
            this.probeThread = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assigned before start so the new thread's final check finds itself as the current probe.
        this.probeThread = new Thread(this);
        this.stopRequested = false;
        this.probeThread.start();
    }

    @Override
    public void run() {
        // When the H264Codec check fails, nothing is probed and the dialer opens at once, subject
        // to the stop check below.
        if (H264Codec.hasNonAllwinnerEncoder()) {
            H264Codec codec = new H264Codec();
            Thread currentThread = Thread.currentThread();
            Timer timeoutTimer = new Timer();
            // Schedules InterruptTask, given the codec and this thread, to run once after 3000 ms;
            // it is cancelled below when a format finishes without an exception.
            timeoutTimer.schedule(new InterruptTask(codec, currentThread), 3000L);
            H264Encoder encoder = new H264Encoder();
            // Remember the first color format for which the encoder produces output.
            for (int colorFormat : VideoUtil.supportedColorFormats("video/avc")) {
                try {
                    Preset preset = Preset.HIGH;
                    encoder.bitrate = preset.bitrate;
                    encoder.colorFormat = colorFormat;
                    encoder.iFrameInterval = 1;
                    encoder.frameRate = preset.framerate;
                    encoder.height = preset.height;
                    encoder.width = preset.width;
                    encoder.prepare();
                    // One blank NV21 frame of the preset size is fed repeatedly; only whether
                    // output appears is tested.
                    byte[] frame = new byte[VideoUtil.frameSizeBytes(ImageFormat.NV21, preset.width, preset.height)];
                    // Thread.interrupted clears the flag as it reads it, and an interrupt ends
                    // this loop without saving anything.
                    while (!Thread.interrupted()) {
                        encoder.consumeFrame(frame);
                        if (encoder.dequeueOutput() != null) {
                            Preferences.PreferencesEditor editor = Preferences.getInstance().edit();
                            editor.putString(R.string.h264_90000_color_format_key, String.valueOf(colorFormat));
                            editor.apply();
                            break;
                        }
                    }
                } catch (Throwable e) {
                    // This color format does not work; try the next one. The timer keeps running for
                    // the formats left.
                    encoder.stop();
                    continue;
                }
                // Reached after output was saved or the loop was interrupted; in both cases no
                // further formats are tried.
                timeoutTimer.cancel();
                encoder.stop();
                break;
            }
        }
        // A probe that a pause has replaced with a newer one launches nothing.
        if (!this.stopRequested && this.probeThread == Thread.currentThread()) {
            this.startActivity(this.intentProvider.createDialerIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            this.finish();
        }
    }
}
