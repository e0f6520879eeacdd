/*
 * Models one pairing of a local and a remote candidate in an ICE check list. It holds the pair's
 * check state, check timing (transmission time, retransmission count, RTO) and nomination flags.
 * The constructor takes the agent role from the check list's session and derives the pair priority
 * once from the two candidate priorities. Setters change fields afterwards but never recompute the
 * priority, so changing the role or a candidate leaves the stored priority as it was.
 */
package com.dravovio.eva.client.ice;

import java.util.Date;

public class IceCandidatePair {

	public enum State {
		Waiting, InProgress, Succeeded, Failed, Frozen
	}

	private IceCandidate mLocal;
	private IceCandidate mRemote;
	private State mState;
	private long mPriority;
	private Date mTransmissionTime;
	private int mRetransmissions;
	private int mRto;
	private Ice.Role mRole;
	private boolean mDefault;
	private boolean mUseCandidate;
	private boolean mNominated;

	private boolean mWaitTransactionTimeout;

	// Constructors

	public IceCandidatePair(IceCheckList checkList,
	                        IceCandidate local,
	                        IceCandidate remote) {

		mLocal = local;
		mRemote = remote;
		// New pairs start Frozen, with no nomination and no use-candidate flag.
		mState = State.Frozen;
		mNominated = false;
		mUseCandidate = false;
		mWaitTransactionTimeout = false;

		// The pair is the default only when both candidates are flagged selected.
		if (mLocal.selected && mRemote.selected) {
			mDefault = true;
		}
		else {
			mDefault = false;
		}

		// Initial RTO value, with the retransmission count starting at zero.
		mRto = 200;

		mRetransmissions = 0;
		mRole = checkList.getSession().getRole();

		computePriority();
	}

	// Private methods

	private void computePriority() {
		long agentPriority = 0; // Priority for the candidate pair from the controlling agent
		long peerPriority = 0; // Priority for the candidate pair from the controlled agent

		// As controller the local candidate supplies the agent priority; as controlled the remote
		// one does. Any other role leaves both at 0, so the priority is 0.
		switch (mRole) {
			case Controlling:
				agentPriority = mLocal.priority;
				peerPriority = mRemote.priority;
				break;
			case Controlled:
				agentPriority = mRemote.priority;
				peerPriority = mLocal.priority;
				break;
			default:
				break;
		}

		// The OR below equals the summed formula while max is below 2^31, because 2*max then fits
		// in the low 32 bits. Example: controlling with local 100 and remote 50 gives min 50 and
		// max 100, so 50<<32 | 200 | 1 = 214748365001.
		long min = Math.min(agentPriority, peerPriority);
		long max = Math.max(agentPriority, peerPriority);

		// priority = 2^32 * MIN + 2 * MAX + (agentPriority > peerPriority ? 1 : 0)
		mPriority = min << 32 | max << 1 | (agentPriority > peerPriority ? 1 : 0);
	}

	// Getter methods

	public IceCandidate getLocal() {
		return mLocal;
	}

	public IceCandidate getRemote() {
		return mRemote;
	}

	public State getState() {
		return mState;
	}

	public long getPriority() {
		return mPriority;
	}

	public Date getTransmissionTime() {
		return mTransmissionTime;
	}

	public int getRto() {
		return mRto;
	}

	public int getRetransmissions() {
		return mRetransmissions;
	}

	public Ice.Role getRole() {
		return mRole;
	}

	public boolean isDefault() {
		return mDefault;
	}

	public boolean isUseCandidate() {
		return mUseCandidate;
	}

	public boolean isNominated() {
		return mNominated;
	}

	public boolean isWaitTransactionTimeout() {
		return mWaitTransactionTimeout;
	}

	// Setter methods

	public void setLocal(IceCandidate local) {
		this.mLocal = local;
	}

	public void setRemote(IceCandidate remote) {
		this.mRemote = remote;
	}

	public void setState(State state) {
		this.mState = state;
	}

	public void setPriority(long priority) {
		this.mPriority = priority;
	}

	public void setTransmissionTime(Date transmissionTime) {
		this.mTransmissionTime = transmissionTime;
	}

	public void setRto(int rto) {
		this.mRto = rto;
	}

	public void setRetransmissions(int retransmissions) {
		this.mRetransmissions = retransmissions;
	}

	public void setRole(Ice.Role role) {
		this.mRole = role;
	}

	public void setDefault(boolean isDefault) {
		this.mDefault = isDefault;
	}

	public void setUseCandidate(boolean useCandidate) {
		this.mUseCandidate = useCandidate;
	}

	public void setNominated(boolean nominated) {
		this.mNominated = nominated;
	}

	public void setWaitTransactionTimeout(boolean waitTransactionTimeout) {
		this.mWaitTransactionTimeout = waitTransactionTimeout;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		// The asterisk marks the default pair, and the hash code tells instances apart in logs.
		str.append(String.format("%s [%s]: %s state=%s use=%b nominated=%b priority=%d %n",
				IceCandidatePair.class.getSimpleName(), hashCode(),
				isDefault() ? "*" : " ",
				getState().name(), isUseCandidate(), isNominated(),
				getPriority()));

		str.append(" Local : " + getLocal().toString() + "\n");
		str.append(" Remote: " + getRemote().toString() + "\n");

		return str.toString();
	}

}
