/*
 * Rebuilds H.264 video from RTP packets and feeds whole frames to a VideoPlayer. receive() queues
 * packets for the run() thread, which drains them and sorts each one by NAL type. FU-A fragments
 * are collected and joined, STAP-A units are split, and SPS and PPS are stored. Other units get
 * the NAL prefix and are queued. Queued units are joined into one buffer and played when the
 * timestamp changes, the marker bit is set, or an SEI or STAP-A packet arrives. Nothing plays
 * until both SPS and PPS are known, and a changed SPS or PPS restarts the player and sends them
 * again before the next frame.
 */
package com.dravovio.eva.client.video;

import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import com.dravovio.eva.client.Constants;
import com.dravovio.eva.client.RtpInputInterface;
import com.dravovio.eva.client.RtpPacket;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StreamToVideo extends Thread implements RtpInputInterface {
	private static final String TAG_LOG = StreamToVideo.class.getSimpleName();
	
	private static final int HIDE_DISPLAY_TIMEOUT = 3; // in seconds
	/**
	 * Timestamp of the previous packet, where a change flushes the play queue. It is reset to 0
	 * when pending fragments are dropped, so the next packet counts as a new timestamp.
	 */
	private long mLastTs = 0;	
	/**
	 * FU-A payloads of the frame being rebuilt, in arrival order, each still holding its two FU
	 * header bytes.
	 */
	private ArrayList<byte[]> mFragments = new ArrayList<>(10);
	/**
	 * Units waiting to be joined into one buffer and played under the first item's timestamp.
	 */
	private ArrayDeque<PlayQueueItem> playQueue = new ArrayDeque<>();
	private int mLastFragmentSeqNumber = -1;
	/**
	 * Both sequence counters are -1 until the first packet, and the expected next value wraps from
	 * 65535 to 0.
	 */
	private int lastSeqNumber = -1;
	/**
	 * SPS and PPS with the NAL prefix, compared byte for byte to detect a change.
	 */
	private byte[] mSps;
	private byte[] mPps;
	private long mLastPlayFrame;
	long mStreamStartTime;
	long mRtpStartTime;
	private SurfaceView mDisplay;
	private String mCodecConfig;
	private enum State { START, PLAY, RESTART } 
	/**
	 * START before the first frame, RESTART after an SPS or PPS change, and PLAY once the
	 * parameter sets have been sent to the current player.
	 */
	private State mRestartPlayer = State.START;
	
	/**
	 * A no-argument LinkedBlockingQueue is bounded only by Integer.MAX_VALUE.
	 */
	private BlockingQueue<RtpPacket> mInputQueue = new LinkedBlockingQueue<RtpPacket>();	

	public void setDisplay(SurfaceView value) { this.mDisplay = value; }
	public void SetCodecConfig(String value) { this.mCodecConfig = value; }
	
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		while (!isInterrupted()) {
			RtpPacket pack;
			VideoPlayer player;
			try {
				try {
					// Each outer pass builds a fresh player, so after a non-interrupt exception
					// the loop logs it, stops the player, hides the display and starts over.
					mStreamStartTime = mRtpStartTime = 0;
					player = new VideoPlayer();
					player.setDisplay(mDisplay);
					player.SetCodecConfig(mCodecConfig);
					
					player.start();
					try {
						mLastPlayFrame = SystemClock.elapsedRealtime();
						while (!isInterrupted()) {
							// The 100 ms timeout lets the hide check and the interrupt check run
							// even when no packets arrive.
							pack = mInputQueue.poll(100, TimeUnit.MILLISECONDS);
							if (pack != null) {
								try {
									HandleRtpPacket(pack, player);
								} finally {
									pack.destroy();
								}
							}
							
							// hide surface after 3 seconds without frame playing
							if (SystemClock.elapsedRealtime() - mLastPlayFrame > HIDE_DISPLAY_TIMEOUT * 1000) {
								// Once 3 seconds pass without a played frame, hide is called again
								// on every loop pass until a frame plays.
								Util.Surface.hide(mDisplay);
							}
						}
					} catch (InterruptedException ie) {
						// Catching InterruptedException clears the flag, so it is set again here
						// to end the outer loop instead of restarting the player.
						interrupt();
					} catch (Exception ex) {				
						Log.e(TAG_LOG, "Error processing video stream", ex);
					} finally {
						player.stop();
					}
				} catch (Exception ex) {
					Log.e(TAG_LOG, "Error initializing VideoPlayer", ex);
				}
			} finally {
				Util.Surface.hide(mDisplay);
			}
		}
	}
	
	/**
	 * Works in two passes, first summing lengths and then copying. For example, a 10-byte SPS and
	 * an 8-byte PPS become one 18-byte buffer. An empty queue plays nothing.
	 */
	private void PlayQueue(VideoPlayer player) {
		Log.d(TAG_LOG, String.format("Playing queue. size = %d", playQueue.size()));		
		Iterator<PlayQueueItem> iter = playQueue.iterator();
		int totalLength = 0;
		while (iter.hasNext()) {
			PlayQueueItem item = iter.next();
			totalLength += item.mFrame.length;
		}
		if (totalLength > 0) {
			byte[] frameBuff = new byte[totalLength];
			ByteBuffer bf = ByteBuffer.wrap(frameBuff);
			long ts = 0;
			iter = playQueue.iterator();
			while (iter.hasNext()) {
				PlayQueueItem item = iter.next();
				// The first non-zero item timestamp is used for the whole buffer.
				if (ts == 0) ts = item.mTs;
				bf.put(item.mFrame);
			}
			playQueue.clear();
			player.PlayFrame(ts, frameBuff);
			mLastPlayFrame = SystemClock.elapsedRealtime();
		}
	}
	
	/**
	 * The size is prefix length + 1 header byte + each fragment minus its 2 FU bytes. For example,
	 * fragments of 1000, 1000 and 500 bytes give prefix + 1 + 2494.
	 */
	private void AggregateFragments(long ts, VideoPlayer player) {
		Iterator<byte[]> iter = mFragments.iterator();
		int totalLength = 0;
		while (iter.hasNext()) {
			if (totalLength == 0)
				totalLength = Constants.Video.NAL_PREFIX_LENGTH + 1;
			byte[] buf = iter.next();
			totalLength += buf.length - 2;
		}
		byte[] frameBuff = new byte[totalLength];
		int offset = 0;
		iter = mFragments.iterator();
		boolean start = true;
		while (iter.hasNext()) {
			byte[] buf = iter.next();
			if (start) {				
				start = false;				
				// Rebuilds the NAL header from the NRI bits (0x60) of the FU indicator and the
				// type bits (0x1F) of the FU header.
				byte header = (byte) ((buf[0] & 0x60) | (buf[1] & 0x1F));
				System.arraycopy(Constants.Video.NAL_PREFIX, 0, frameBuff, offset, Constants.Video.NAL_PREFIX_LENGTH);
				offset += Constants.Video.NAL_PREFIX_LENGTH;
				frameBuff[offset] = header;
				offset++;
			}
			System.arraycopy(buf, 2, frameBuff, offset, buf.length - 2);
			offset += buf.length - 2;
		}
		mFragments.clear();
		Log.d(TAG_LOG, String.format("Playing aggregated video frame 0x%X", frameBuff[4])); 
		PutPlayItem(new PlayQueueItem(ts, frameBuff), player);	
	}
	
	private void ProcessFragmentPacket(int seqNumber, long ts, byte[] payload, VideoPlayer player) {
		if (payload.length < 2) return;
		boolean start;
		boolean end;
		// Start bit 0x80 and end bit 0x40 of the FU header.
		start = (payload[1] & 0x80) == 0x80;
		end = (payload[1] & 0x40) == 0x40;
		
		if (start) {
			if (mFragments.size() != 0) {
				Log.w(TAG_LOG, "Receiving FU start packet while previous is not finished.");
				mFragments.clear();
			}
			mFragments.add(payload);
			
		} else {
			if (mFragments.size() == 0) {
				Log.w(TAG_LOG, "Receiving continuation FU packet but no start.");
			} else {
				int nextFragmentSeqNumber;
				if (mLastFragmentSeqNumber == 65535)
					nextFragmentSeqNumber = 0;
				else
					nextFragmentSeqNumber = mLastFragmentSeqNumber + 1;
				// A gap drops the whole frame, and later continuations are logged as having no
				// start until the next start fragment.
				if (mLastFragmentSeqNumber != -1 && seqNumber != nextFragmentSeqNumber) {
					Log.w(TAG_LOG, "Fragments sequence is broken. Ignoring the whole frame.");
					mFragments.clear();
				} else {
					mFragments.add(payload);
				}				
			}
		}
		
		if (end && mFragments.size() != 0) {
			AggregateFragments(ts, player);
		}
		
		// Updated for every FU packet, including dropped ones.
		mLastFragmentSeqNumber = seqNumber;		
	}
	
	/**
	 * Skips the STAP-A header byte, then reads a 16-bit big-endian size and that many bytes for
	 * each unit. Units are handed only to processSpsPps, so only SPS and PPS inside are kept.
	 */
	private void ProcessAggregatedPacket(int seqNumber, long ts, byte[] payload, VideoPlayer player) {
		if (payload.length < 3) return;
		ByteBuffer buf = ByteBuffer.wrap(payload);
		((Buffer) buf).position(1);
		byte[] frame;
		while (buf.remaining() >= 2) {
			// The mask keeps sizes above 32767 from turning negative.
			int naluSize =  buf.getShort() & 0xFFFF;
			if (naluSize == 0 || naluSize > buf.remaining()) {
				Log.w(TAG_LOG, "Invalid STAP-A NAL unit size. Ignoring the rest of the packet.");
				break;
			}
			byte[] nalu = new byte[naluSize];
			buf.get(nalu);
			frame =MakeSingleFrame(nalu);
			Log.d(TAG_LOG, String.format("Process STAP-A video frame 0x%X", frame[4])); 
			processSpsPps(ts, frame, player);
		}
	}
	
	private byte[] MakeSingleFrame(byte[] payload) {
		byte[] frame = new byte[payload.length + 4];
		System.arraycopy(Constants.Video.NAL_PREFIX, 0, frame, 0, 4);
		System.arraycopy(payload, 0, frame, 4, payload.length);
		return frame;
	}
	
	private void HandleRtpPacket(RtpPacket packet, VideoPlayer player) {
		int length = packet.getLength();
		long timestamp = packet.getTimestamp();
		int marker = packet.getMarker();
		int seqNumber = packet.getSeqNumber();
		
		byte[] payload = packet.getPayload();
		if (payload == null || payload.length == 0) {
			Log.w(TAG_LOG, "Received packet with empty payload.");
			return;
		}
		
		// A new timestamp plays the previous frame's queue, unless a fragmented frame is still
		// being rebuilt.
		if (mLastTs != timestamp) {
			mLastTs = timestamp;
			if (mFragments.size() == 0)
				PlayQueue(player);
		}
		
		byte type = (byte) (payload[0] & 0x1F);
		Log.d(TAG_LOG, String.format("Received packet type = %d (0x%02X) length = %d timestamp = %d, seqNumber = %d, marker = %d", (int) type, (int) payload[0], length, timestamp, seqNumber, marker));
		
		int nextSeqNumber;
		if (lastSeqNumber == 65535)
			nextSeqNumber = 0;
		else
			nextSeqNumber = lastSeqNumber + 1;
		// A sequence gap is only logged, and processing continues.
		if (lastSeqNumber != -1 && nextSeqNumber != seqNumber) {
			Log.e(TAG_LOG, String.format("SEQUENCE BROKEN: last = %d cur = %d", lastSeqNumber, seqNumber));
		}
		
		if (type == 28) {	
			// FU-A
			ProcessFragmentPacket(seqNumber, timestamp, payload, player);
		} else if (type == 24) {	
			// STAP-A
			ProcessAggregatedPacket(seqNumber, timestamp, payload, player);
		} else {
			// A plain unit arriving mid-fragment drops the unfinished frame.
			if (mFragments.size() != 0) {
				mLastTs = 0;
				mFragments.clear();
			}
			byte[] frame = MakeSingleFrame(payload);
			if (type == 8) {
				Log.d(TAG_LOG, String.format("Process PPS video frame 0x%X", frame[4])); 
				processSpsPps(timestamp, frame, player);
			} else if (type == 7) {
				Log.d(TAG_LOG, String.format("Process SPS video frame 0x%X", frame[4])); 
				processSpsPps(timestamp, frame, player);
			} else {
				Log.d(TAG_LOG, String.format("Playing single video frame 0x%X", frame[4])); 
				PutPlayItem(new PlayQueueItem(timestamp, frame), player);
			}
		}
		
		// The marker bit, an SEI (type 6) or a STAP-A packet flushes the queue at once.
		if (marker != 0|| type == 6 || type == 24)  {
			PlayQueue(player);
		}
		lastSeqNumber = seqNumber;
	}

	private void processSpsPps(long timestamp, byte[] frame, VideoPlayer player) {
		// Byte 4 is the NAL header that follows the 4-byte prefix added by MakeSingleFrame.
		byte type = (byte) (frame[4] & 0x1F);
		if (type == 8) {
			// The first PPS or SPS only stores the value, and only a different later one sets
			// RESTART.
			if (mPps != null && !Arrays.equals(frame, mPps)) {
				mRestartPlayer = State.RESTART;
			}
			mPps = frame;
		} else if (type == 7) {
			if (mSps != null && !Arrays.equals(frame, mSps)) {
				mRestartPlayer = State.RESTART;
			}
			mSps = frame;
		}
	}

	/**
	 * Items are dropped until both SPS and PPS are known. In START or RESTART, pending units are
	 * discarded, SPS and PPS play as one buffer with the item's timestamp, and then the item plays
	 * alone.
	 */
	private void PutPlayItem(PlayQueueItem item, VideoPlayer player) {
		if (mSps == null || mPps == null)
			return;
		
		if (mRestartPlayer != State.PLAY) {
			if (mRestartPlayer == State.RESTART)
				player.restart();
			playQueue.clear();
			playQueue.offer(new PlayQueueItem(item.mTs, mSps));
			playQueue.offer(new PlayQueueItem(item.mTs, mPps));

			PlayQueue(player);
			mRestartPlayer = State.PLAY;
		}
		playQueue.offer(item);
		PlayQueue(player);
	}

	@Override
	public boolean receive(RtpPacket pack) {
		boolean retval = mInputQueue.offer(pack);
		if (!retval) {
			Log.w(TAG_LOG,  "Not enough space in InputQueue. Packet lost.");
		}
		return retval;
	}
	
	/**
	 * Pairs a frame with its RTP timestamp and keeps the given array itself.
	 */
	class PlayQueueItem  {
		public long mTs;
		public byte[] mFrame;
		
		public PlayQueueItem(long ts,  byte[] frame) {
			mTs = ts;
			mFrame = frame;
		}
	}

}
