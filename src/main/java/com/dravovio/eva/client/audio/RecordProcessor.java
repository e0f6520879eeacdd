/*
 * Runs as a thread that captures microphone audio, encodes it one buffer at a time with the given
 * codec, and hands each encoded frame with a running sample timestamp to a FrameSink. run() opens
 * an AudioCapture at the codec's sample rate, raises thread priority and flushes the sink. It
 * optionally turns on system noise suppression and the echo canceler, then reads and encodes until
 * the thread is interrupted. On exit or error, the capture is stopped and released and the codec
 * closed. Errors are logged and never rethrown.
 */
package com.dravovio.eva.client.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.util.Log;

import com.dravovio.eva.client.FrameSink;
import com.dravovio.eva.client.Preferences;
import com.dravovio.eva.client.SipApplication;
import com.dravovio.eva.sipphone.R;

public final class RecordProcessor extends Thread {

    public RecordProcessor(Codec codec, FrameSink listener) {
        this.codec = codec;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The outer handler also catches failures while releasing the recorder.
        try {
            // If the capture cannot be created, control skips the inner block and lands in the
            // outer catch.
            AudioCapture audioCapture = new AudioCapture(codec.getSampleRate());

            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                int bufSize = codec.getBufferSize();
                short[] buffer = new short[bufSize];
                // Sized at two bytes per sample, the raw PCM size; a 160-sample buffer gets 320
                // bytes.
                byte[] encoded = new byte[buffer.length * 2];
                long timestamp = 0;

                listener.flush();

                // Init noise suppression
                NoiseSuppressionState noiseSuppression = audioCapture.noiseSuppression;
                if (Preferences.getInstance().getBooleanOrDefault(R.string.audio_noise_suppression_key, R.bool.audio_noise_suppression_default_value)) {
                    AudioManager am = (AudioManager)SipApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                    am.setParameters("noise_suppression=auto;");
                    // Recording the switch in the capture's state lets AudioCapture.stop() turn
                    // the parameter off again.
                    noiseSuppression.enabled = true;
                }

                // Init echo cancelling
                EchoCanceler echoCanceler = audioCapture.echoCanceler;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The effect is touched only if it was created and is not already on. A
                    // failing setEnabled is caught, so recording continues without echo
                    // cancelling.
                    if (echoCanceler.canceler != null && !echoCanceler.canceler.getEnabled()) {
                        try {
                            echoCanceler.canceler.setEnabled(true);
                            if (!echoCanceler.canceler.getEnabled()) {
                                Log.w("EchoCanceler", "AcousticEchoCanceler is not enabled");
                            }
                            else {
                                Log.i("EchoCanceler", "AcousticEchoCanceler is enabled successfully");
                            }
                        } catch (Exception e) {
                            Log.e("EchoCanceler", "AcousticEchoCanceler.setEnabled() failed", e);
                        }
                    }
                }

                // Recording starts only after both effects are configured.
                audioCapture.audioRecord.startRecording();

                // Interruption is checked only between buffers, so a blocked read delays stopping
                // until it returns.
                while (!isInterrupted()) {
                    // Read the array.
                    {
                        int readed = buffer.length;
                        int offset = 0;
                        // read() may return fewer samples than asked. For a 160-sample buffer,
                        // results of 100 then 60 fill it in two calls. A zero result loops again
                        // without progress.
                        while (readed > 0) {
                            int result = audioCapture.audioRecord.read(buffer, offset, readed);

                            if (result > 0) {
                                readed -= result;
                                offset += result;
                            } else if (result == AudioRecord.ERROR_INVALID_OPERATION) {
                                throw new RuntimeException("Invalid operation in AudioRecord.read()");
                            } else if (result == AudioRecord.ERROR_BAD_VALUE) {
                                throw new RuntimeException("Bad value in AudioRecord.read()");
                            } else if (result < 0) {
                                throw new RuntimeException(String.format("Unknown error in AudioRecord.read() result = %d", result));
                            }
                        }
                    }

                    // A zero or negative result drops this buffer without advancing the timestamp;
                    // codecs that throw instead end the loop through the catch below.
                    int wrote = codec.encode(buffer, buffer.length, encoded, encoded.length);
                    // Write encoded data into the output stream.
                    if (wrote > 0) {
                        // The timestamp counts samples and is advanced before writing, so with
                        // 160-sample buffers the first frame carries 160 and the second 320.
                        timestamp += bufSize;
                        listener.writeFrame(encoded, wrote, timestamp);
                    }
                }
            } catch (Throwable e) {
                Log.e("RecordProcessor", "Error playing audio", e);
            } finally {
                // stop() runs before release() so the canceler and noise-suppression parameter are
                // turned off while the objects still exist.
                audioCapture.stop();
                audioCapture.release();
                codec.close();
            }
        } catch (Throwable e) {
            Log.e("RecordProcessor", "Error initializing AudioRecorder", e);
        }
    }

    private final Codec codec;

    private final FrameSink listener;
}
