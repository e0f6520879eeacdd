/*
 * Runs a playback thread that takes RTP packets queued by receive, decodes each payload and writes
 * the samples to an AudioTracker. The queue links the network thread calling receive with this
 * thread. Interrupting the thread ends the loop, and the finally block then stops and destroys the
 * tracker and the decoder.
 */
package com.dravovio.eva.client.audio;

import android.util.Log;

import com.dravovio.eva.client.RtpInputInterface;
import com.dravovio.eva.client.RtpPacket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TrackProcessor extends Thread implements RtpInputInterface {
	private static final String TAG_LOG = TrackProcessor.class.getSimpleName();
	private final AudioCodecInterface mDecoder;
	private BlockingQueue<RtpPacket> mInputQueue;
	/**
	 * Room for up to this many decoded frames from one packet in a single decode call.
	 */
	private final int MAX_FRAMES_PER_PACKET = 10;
	
	public TrackProcessor(AudioCodecInterface decoder) {
		mDecoder = decoder;
        // No capacity is given, so the limit is Integer.MAX_VALUE and offer in receive almost
        // never fails.
        mInputQueue = new LinkedBlockingQueue<RtpPacket>();
	}

	@Override
	public void run() {
		try {
			// Built on this thread at the decoder's rate; if it throws, only the outer catch runs.
			final AudioTracker track = new AudioTracker(mDecoder.getSampleRate());
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

				// E.g. a 160-sample frame gives a buffer of 1600 shorts.
				short[] rawData = new short[mDecoder.getFrameSize() * MAX_FRAMES_PER_PACKET];
				RtpPacket packet = null;
				
				track.start();
				
				while(!isInterrupted()) {
                    // The timed poll lets the loop check for interruption at least every 100 ms
                    // while no packets arrive.
                    packet = mInputQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (packet != null) {
                        try {
                            final byte[] encoded = packet.readPayload();
                            if (encoded != null && encoded.length > 0) {
                                try {                               
                                    // A decoding error is logged and only that packet is skipped,
                                    // so one bad payload does not end playback.
                                    final int number = mDecoder.decode(encoded, 0, encoded.length, rawData, 0, rawData.length);
                                    if (number > 0)
                                        track.write(rawData, 0, number);
                                } catch(RuntimeException e) {          
                                    Log.w(TAG_LOG, "Error decoding stream", e);
                                }
                            }
                        } finally {
                            // Each taken packet is released even when decoding or writing throws.
                            packet.release();
                        }
                    }
				}
			} catch(InterruptedException e) {
			    // Restores the interrupt flag that the blocking poll cleared when it threw.
			    interrupt();
			} catch(Throwable e) {
                Log.e(TAG_LOG, "Error playing audio", e);
			} finally {
				// Cleanup runs on every exit after the tracker exists, whether by interrupt or by
				// error.
				track.stop();
				track.destroy();
				mDecoder.destroy();
			}
		} catch(Throwable e) {
            Log.e(TAG_LOG, "Error initializing AudioTracker", e);
		}
	}

	@Override
	public boolean receive(RtpPacket packet) {
        // Returns false and logs when the queue refuses the packet, which is then dropped.
        boolean retval = mInputQueue.offer(packet);
        if (!retval)
            Log.w(TAG_LOG, "Not enough space in InputQueue. Packet lost.");
        return retval;
	}
}
