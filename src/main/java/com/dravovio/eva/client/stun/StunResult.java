/*
 * Holds the outcome of a STUN test run: RTP and RTCP candidates, a symmetric flag and a test time,
 * each read and written through plain accessors.
 */
package com.dravovio.eva.client.stun;

public class StunResult {
	private StunCandidate mRtcpCandidate;
	private StunCandidate mRtpCandidate;
	private boolean       mSymmetric;
	private int           mTestTime;

	/**
	 * Starts with both candidates null, symmetric false and time zero, so callers must check the
	 * candidates before use.
	 */
	public StunResult()
	{
		mTestTime   = 0;
		mSymmetric  = false;
		mRtpCandidate = null;
		mRtcpCandidate = null;
	}

	public StunCandidate getRtcpCandidate()
	{
		return mRtcpCandidate;
	}

	public StunCandidate getRtpCandidate()
	{
		return mRtpCandidate;
	}

	public boolean getSymmetric()
	{
		return mSymmetric;
	}

	public int getTestTime()
	{
		return mTestTime;
	}

	public void setRtcpCandidate(StunCandidate candidate)
	{
		mRtcpCandidate = candidate;
	}

	public void setRtpCandidate(StunCandidate candidate)
	{
		mRtpCandidate = candidate;
	}

    public void setSymmetric(boolean symmetric)
	{
        mSymmetric = symmetric;
    }

	public void setTestTime(int time)
	{
		mTestTime = time;
	}
}
