/*
 * Plays one received audio stream on its own thread. The receiving thread hands packets in through
 * accept, which puts them on a queue. run takes packets off that queue, decodes each payload with
 * the codec into one reused PCM buffer, and writes the samples to an AudioPlayer's track until the
 * thread is interrupted. On exit it stops and releases the player and closes the codec.
 */
package com.dravovio.eva.client.audio;

import android.util.Log;

import com.dravovio.eva.client.PacketFilter;
import com.dravovio.eva.client.RtpPacket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receive side of an audio stream: decodes the accepted RTP packets with the codec and plays them.
 */
public final class AudioPlaybackThread extends Thread implements PacketFilter {
    private static final String TAG = AudioPlaybackThread.class.getSimpleName();
    /** Decode buffer for up to ten frames per packet. */
    private static final int MAX_FRAMES_PER_PACKET = 10;
    private final Codec codec;
    private final BlockingQueue<RtpPacket> queue = new LinkedBlockingQueue<>();

    public AudioPlaybackThread(Codec codec) {
        this.codec = codec;
    }

    @Override
    public void run() {
        try {
            final AudioPlayer player = new AudioPlayer(codec.getSampleRate());
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                short[] pcm = new short[codec.getFrameSize() * MAX_FRAMES_PER_PACKET];
                player.audioTrack.play();
                while (!isInterrupted()) {
                    // The 100 ms timeout lets the loop recheck the interrupt flag even when no
                    // packets arrive, so interrupt() stops the thread within about that long.
                    RtpPacket packet = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (packet != null) {
                        try {
                            byte[] payload = packet.readPayload();
                            if (payload != null && payload.length > 0) {
                                int count = codec.decode(payload, payload.length, pcm, pcm.length);
                                // Only a positive sample count is written to the track; a result
                                // of zero or below drops this packet's audio and the loop carries
                                // on.
                                if (count > 0) {
                                    player.audioTrack.write(pcm, 0, count);
                                }
                            }
                        } catch (RuntimeException e) {
                            // A RuntimeException from reading or decoding costs only this packet;
                            // the loop keeps running for the next one.
                            Log.w(TAG, "Error decoding stream", e);
                        } finally {
                            // The release sits in finally, so every packet taken from the queue is
                            // released whether it was played, skipped or failed.
                            packet.release();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Sets the interrupt flag again, because the interrupted poll cleared it, and then
                // the finally block tears down the player and codec.
                interrupt();
            } catch (Throwable e) {
                Log.e(TAG, "Error playing audio", e);
            } finally {
                player.stopPlayback();
                player.release();
                codec.close();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error initializing AudioPlayer", e);
        }
    }

    /**
     * Called from the receiving thread. Once accepted, the packet belongs to this thread, which
     * releases it after use.
     */
    @Override
    public boolean accept(RtpPacket packet) {
        // This never blocks. The queue has no capacity bound, so offer fails only if it already
        // holds Integer.MAX_VALUE packets.
        return queue.offer(packet);
    }
}
