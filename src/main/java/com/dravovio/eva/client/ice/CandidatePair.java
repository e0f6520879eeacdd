/*
 * Pairs a local and a remote ICE candidate and tracks the pair's check state, retry settings and
 * nomination flags. The constructor computes a 64-bit pair priority once, from both candidates'
 * priorities and the role copied from the check list's listener.
 */
package com.dravovio.eva.client.ice;

import java.util.Date;

public final class CandidatePair {
	
	public enum PairState {
		Waiting,
		InProgress,
		Succeeded,
		Failed,
		Frozen
	}

	IceCandidate local;
	public IceCandidate remote;
	long priority;
	PairState state;
	int timeout;
	int retries;
	boolean nominated;
	boolean useCandidate;
	boolean triggered;
	private boolean selected;
	Date checkedAt;
	int role;
	
	public CandidatePair(IceCheckList checkList, IceCandidate local, IceCandidate remote) {
		this.local = local;
		this.remote = remote;
		// Every pair starts Frozen, with no nomination or triggered check.
		this.state = PairState.Frozen;
		this.nominated = false;
		this.useCandidate = false;
		this.triggered = false;
		// The pair counts as selected only when both of its candidates are selected.
		if (local.selected && remote.selected) {
			this.selected = true;
		} else {
			this.selected = false;
		}
		this.timeout = 200;
		this.retries = 0;
		// The role is copied once, so later role changes do not reach this pair. Any value other
		// than the two known roles leaves G and D at 0, which gives a priority of 0.
		this.role = checkList.listener.role;
		// Example: a controlling side with local 10 and remote 5 gives G=10 and D=5, so the
		// priority is (5<<32)+(10<<1)+1 = 21474836501.
		long G=0;
		long D=0;
		switch( this.role )
		{
		case IceChecks.IceRole.ROLE_CONTROLLING:
			G = local.priority;
			D = remote.priority;
			break;
		
		case IceChecks.IceRole.ROLE_CONTROLLED:
			G = remote.priority;
			D = local.priority;
			break;

		default:
			break;
		}
		// G is the controlling side's priority, D the controlled side's
		this.priority = ((long)Math.min(G, D) << 32) + (long)(Math.max(G, D) << 1) + (G > D ? 1 : 0);
   }
	
	@Override
	public final String toString()
	{
		 // hashCode is printed in decimal here. The header line ends with the platform line
		 // separator, while the candidate lines end with \n.
		 String text = String.format("%s [%s]: %s state=%s use=%b nominated=%b priority=%d %n",
				"IceCandidatePair", this.hashCode(), 
				(this.selected ? "*" : " "), this.state.name(), this.useCandidate, this.nominated, this.priority);
		 text += " Local : "+this.local.toString()+"\n";
		 text += " Remote: "+this.remote.toString()+"\n";
		 return text;
	}
}
