/*
 * Adapts the video recorder's bit rate to receiver feedback in RTCP sender reports.
 * process(RtpEvent) walks each compound packet and turns the first report block about our own SSRC
 * into loss percent, jitter in milliseconds and round-trip propagation. These values drive a small
 * state machine. Degradation moves to Probing with a percentage decrease, repeated until
 * mediaImproved. Ten quiet Stable reports start ProbingUp, which raises the rate 5% on every
 * second report until it is capped. start() must come first, and stop() makes process ignore
 * events.
 */
package com.dravovio.eva.client;

import android.util.Log;

public class RtcpVideoController {
	private static final String THIS_CLASS = RtcpVideoController.class.getSimpleName();
	
	private static final int PROBING_UP_INTERVAL = 10;	
	/**
	 * In milliseconds, the unit process converts jitter into before comparing.
	 */
	private static final double BIG_JITTER = 10.0;	
	private static final double UNACCEPTABLE_LOSS = 1.0; // In percent
	/**
	 * Steps are percentages of the current bit rate; suggest returns them negated to lower it.
	 */
	private static final int STEP_NONE = 0;
	private static final int STEP_TINY = 5;
	private static final int STEP_SMALL = 10;
	private static final int STEP_BIG = 20;
	private static final int STEP_MAX = 50;
	private static final double PROPAGATION_SIGNIFICANT_DELAY = 0.2;

	
	private enum State {
		Idle,
		Init,
		Stable,
		Probing,
		ProbingUp,
	}
	
	private static class Statistics {
		public float mLost;
		public float mJitter;
		public float mPropagation;
		public boolean mPropagationDoubled;
	}
	
	private final SipVideo mVideo;
	private State mState = State.Idle;
	/**
	 * Statistics of the last matching report, replaced after each one, so mediaImproved compares
	 * against the report just before.
	 */
	private Statistics mPrevious;
	private int mClockRate;
	private int mProbingUpCount;
	private int mStableCount;
	private int mMaxBitrate;
	private int mMinBitrate;

	public RtcpVideoController(SipVideo video) {
		mVideo = video;
	}

	/**
	 * Scales the rate by step percent, clamps it to the limits and restarts the recorder. It
	 * returns true only when the unclamped value fit: with max 600000, old 580000 and step 5,
	 * 609000 is clamped to 600000 and applied, but false is returned. If the rate already sits at
	 * the limit, newBitrate stays 0 and nothing changes.
	 */
	private boolean applay(int step) {
		boolean applayed = false;
		int oldBitrate = mVideo.getRecorder().getBitRate();
		int newBitrate = 0;
		
		if (step > STEP_NONE) {
			if (oldBitrate < mMaxBitrate) {
				newBitrate = oldBitrate * (100 + step) / 100;
				if (newBitrate > mMaxBitrate) {
					newBitrate = mMaxBitrate;
				} else {
					applayed = true;
				}
			}
		} else if (step < STEP_NONE) {
			if (oldBitrate > mMinBitrate) {
				newBitrate = oldBitrate * (100 + step) / 100;
				if (newBitrate < mMinBitrate) {
					newBitrate = mMinBitrate;
				} else {
					applayed = true;
				}
			}			
		}
		
		if (newBitrate != STEP_NONE) {
			Log.d(THIS_CLASS, String.format("Bitrate changed: old=%d step=%d new=%d",
					oldBitrate, step, newBitrate));			
			
			mVideo.getRecorder().setBitRate(newBitrate);
			mVideo.getRecorder().restart();
		}
		
		return applayed;
	}

	/**
	 * Jitter is divided by this rate, so a report is skipped while it is unknown; a zero result
	 * leaves the cache empty for the next report to retry.
	 */
	private boolean checkClockRate() {
		if (mClockRate == 0) {
			RtpSession session = mVideo.getSession();
			mClockRate = session.getSendClockRate(session.getHandle());
			if (mClockRate <= 0) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Judges by the reason for the last decrease. If the previous loss was at least 1%, loss must
	 * fall. Otherwise, if propagation had doubled, propagation must fall. Otherwise no further
	 * step may be suggested.
	 */
	private boolean mediaImproved(Statistics current) {
		return mPrevious.mLost >= UNACCEPTABLE_LOSS ?
					current.mLost < mPrevious.mLost:
					mPrevious.mPropagationDoubled ?
						current.mPropagation < mPrevious.mPropagation:
						suggest(current) == STEP_NONE;
	}

	public void setMaxBitrate(int maxBitrate)
	{
		mMaxBitrate = maxBitrate;
	}
	
	public void setMinBitrate(int minBitrate)
	{
		mMinBitrate = minBitrate;
	}
	
	public void start() {
		mClockRate = 0;
		mProbingUpCount = 0;
		mStableCount = 0;
		mState = State.Init;
		mPrevious = new Statistics();		
	}

	public void stop() {
		mState = State.Idle;
	}
	
	/**
	 * Loss checks come first. 30% loss with 10 ms jitter gives -30 (capped at -50), doubled
	 * propagation gives -20, loss alone gives -10, and anything else gives 0. Fractions of a
	 * percent are truncated, so 1.5% loss with jitter gives -1.
	 */
	private int suggest(Statistics current) {
		int step;
		
		if (current.mLost >= UNACCEPTABLE_LOSS &&
				current.mJitter >= BIG_JITTER) {
			step = - Math.min((int) current.mLost, STEP_MAX);
			
		} else if (current.mPropagationDoubled) {
			step = - STEP_BIG; 
			
		} else if (current.mLost >= UNACCEPTABLE_LOSS) {
			step = - STEP_SMALL; 
			
		} else {
			step = STEP_NONE; 
			
		}
		
		return step;
	}
	
	public void process(RtpEvent event) {
		if (mState == State.Idle) {
			return;
		}
		
		long packetHandle = event.getPacket(event.getHandle());
		RtcpPacket packet = packetHandle != 0L ? new RtcpPacket(packetHandle) : null;
		if (packet == null) {
			return;
		}
		
		do {
			if (packet.isSenderReport(packet.handle)) {
				RtpSession session = mVideo.getSession();					
				long reportHandle = packet.getSenderReport(packet.handle, 0);
				RtcpReportBlock report = reportHandle != 0L ? new RtcpReportBlock(reportHandle) : null;
				
				if (report != null &&
						report.getSsrc(report.handle) == session.getSsrc(session.getHandle()) &&
							checkClockRate()) {
					Statistics current = new Statistics();
					// Fraction lost is in 1/256 units, so 64 becomes 25%.
					current.mLost = (100.0F * report.getFractionLost(report.handle)) / 256.0F; 					
					// Timestamp units to ms: 900 at a 90000 Hz clock gives 10 ms.
					current.mJitter = (1000.0F * report.getInterarrivalJitter(report.handle)) / mClockRate; 										
					current.mPropagation = session.getRoundTripPropagation(session.getHandle());
					
					// For example, 0.15 then 0.3 counts as doubled, but 0.05 then 0.1 does not,
					// being under the significant delay.
					if (mPrevious.mPropagation > 0.0F &&
							current.mPropagation >= PROPAGATION_SIGNIFICANT_DELAY &&
							current.mPropagation >= 2.0 * mPrevious.mPropagation) {
						current.mPropagationDoubled = true;
					}
					
					process(current);
					
					mPrevious = current;
				}
			}
			
		} while (packet.next(packet.handle));
	}
	
	private void process(Statistics current) {
		switch (mState) {

			case Stable:
				mStableCount++;
				
			case Init:
				{
					int step = suggest(current);
					if (step != STEP_NONE) {
						mState = State.Probing;
						applay(step);
					} else {
						// Only the Stable case, by falling through, increments the count, and
						// Probing and ProbingUp zero it. So from Init an increase waits until a
						// decrease has passed through Probing to Stable.
						if (mStableCount >= PROBING_UP_INTERVAL) {
							mState = State.ProbingUp;
							mProbingUpCount = 0;
							applay(STEP_TINY);
						}
					}
				}
				
				break;
				
			// Keeps lowering by the suggested step on each report until mediaImproved, then rests
			// in Stable without touching the rate.
			case Probing:
				mStableCount = 0;
				
				if (mediaImproved(current)) {
					mState = State.Stable;
					
				} else {
					int step = suggest(current);
					if (step != STEP_NONE) {
						applay(step);					
					}
					
				}
				
				break;
				
			case ProbingUp:
				mStableCount = 0;
				mProbingUpCount++;

				{
					int step = suggest(current);
					if (step != STEP_NONE) {
						applay(step);
						mState = State.Probing;
						break;
					}
				}
				
				// Every second quiet report raises the rate 5% again; once that hits the cap,
				// probing up ends in Init.
				if (mProbingUpCount == 2) {
					if (!applay(STEP_TINY)) {
						mState = State.Init;
					}
					mProbingUpCount = 0;
				}
				
				break;
		
		}
	}
}
