/*
 * Tracks ICE work for one media stream: the local candidates gathered by STUN binding requests
 * sent from the session's RTP and RTCP sockets, the remote candidates, a priority-ordered set of
 * candidate pairs with a FIFO of triggered checks, and the pairs proven valid. startGathering
 * schedules the binding requests, and checkGatheringTimeout ends gathering for every check list of
 * the same IceSession at once. sendTriggeredCheck and retransmitChecks send connectivity checks.
 * concludeProcessing nominates pairs in the controlling role and moves the list to Completed or
 * Failed. Each state change goes through setProcessingState, which notifies the listener.
 */
package com.dravovio.eva.client.ice;

import android.util.Log;

import com.dravovio.eva.client.RtpEvent;
import com.dravovio.eva.client.RtpSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IceCheckList {
	public enum ProcessingState {
		Running,
		Completed,
		Failed
	}

	public final class SelectedCandidates {
		public boolean hasSelection = false;
		public TransportAddress rtpAddress = null;
		public TransportAddress rtcpAddress = null;
	}

	public IceSession listener;

	// MARK: used by candidate gathering process
	public List<IceCandidate> localCandidates = new ArrayList<>();
	public boolean mismatch = false;
	/**
	 * One IceStunServerCheck per socket, RTP and RTCP, each carrying its own next send time; added
	 * by startGathering and emptied only by reset.
	 */
	List<IceStunServerCheck> gatheringTimers = new ArrayList<>();
	/**
	 * True from a successful startGathering until checkGatheringTimeout ends gathering; while it
	 * is set, another startGathering returns false.
	 */
	boolean gathering = false;
	/**
	 * Once set, startGathering refuses to run again until reset clears it.
	 */
	public boolean gatheringTimedOut = false;

	// MARK: used by connectivity check process
	public RtpSession session;
	String remoteUfrag;
	String remotePassword;
	List<IceCandidate> remoteCandidates = new ArrayList<>();
	List<CandidatePair> pairsToMonitor = new CopyOnWriteArrayList<>();
	List<CandidatePair> losingPairs = new ArrayList<>();
	/**
	 * FIFO without duplicates: addTriggeredCheck appends and sendTriggeredCheck takes the head,
	 * one per call.
	 */
	private List<CandidatePair> triggeredChecks = new ArrayList<>();
	/**
	 * Iterates highest priority first. Ties are split by hashCode so two distinct pairs with equal
	 * priority are both kept, since the set treats a comparison result of 0 as a duplicate.
	 */
	Set<CandidatePair> checkPairs = new ConcurrentSkipListSet<>(new CheckPriorityComparator());
	public List<IceValidCandidatePair> validPairs = new ArrayList<>();
	List<IcePairFoundation> foundations = new ArrayList<>();
	/**
	 * Distinct component ids of the added local candidates; completion, keep-alives and the
	 * nomination check are all judged per id in this list.
	 */
	private List<Integer> localIds = new ArrayList<>();
	private List<Integer> remoteIds = new ArrayList<>();
	List<IceTransaction> pendingTasks = new ArrayList<>();
	public ProcessingState state;
	Date epochTime;
	/**
	 * Replaced with the current time when concludeProcessing completes the list, and set back to 0
	 * by reset.
	 */
	Date completionTime = new Date();

	// MARK: accessible methods
	public IceCheckList(IceSession session) {
		listener = session;
		state = ProcessingState.Running;
		epochTime = new Date(0);
		completionTime.setTime(0);
		foundationCounter = 1;
		mismatch = false;
		gathering = false;
		gatheringTimedOut = false;
		waitingForBetterPair = false;
		gatheringStartTime = new Date(0);
		relayWaitStart.setTime(0);
	}

	/**
	 * Once the given valid pair is nominated, queued and frozen work for its component is dropped
	 * from both the check set and the triggered queue, and checks still in progress for that
	 * component get their retries set to 7.
	 */
	private void updateNominatedChecks(IceValidCandidatePair validCandidatePair) {
		if (validCandidatePair.pair.nominated) {
			removeWaitingPairs(checkPairs, validCandidatePair.pair.local.componentId);
			removeWaitingPairs(triggeredChecks, validCandidatePair.pair.local.componentId);
			for (CandidatePair pair : checkPairs) {
				if ((pair.state == CandidatePair.PairState.InProgress) && (pair.local.componentId == validCandidatePair.pair.local.componentId)) {
					pair.retries = 7;
				}
			}
		}
	}

	/**
	 * Removes through the iterator, which both the skip list set and the ArrayList queue support
	 * while iterating.
	 */
	private static void removeWaitingPairs(Iterable<CandidatePair> pairList, int componentId) {
		Iterator<CandidatePair> iterator = pairList.iterator();
		while (iterator.hasNext()) {
			CandidatePair pair = iterator.next();
			if ((pair.state == CandidatePair.PairState.Waiting ||
					pair.state == CandidatePair.PairState.Frozen) &&
					(pair.local.componentId == componentId)) {
				iterator.remove();
			}
		}
	}

	private void logValidPairs() {
		Log.d("IceCheckList", "Valid list:");
		int index = 1;
		for (IceValidCandidatePair vp : validPairs) {
			Log.d("IceCheckList", String.format("%d %s", index, vp.toString()));
			index++;
		}
	}

	/**
	 * True only if every local component id has a valid pair matched by NominatedFilter; with no
	 * local ids it returns true.
	 */
	private boolean hasValidPairForAllLocal() {
		for (int id : localIds) {
			IceValidCandidatePair vp = IceChecks.findFirst(validPairs, new IceFilters.NominatedFilter(id));
			if (vp == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A pair failed here is also taken out of the triggered queue so it is not sent later.
	 */
	private void failInProgressChecks() {
		for (CandidatePair pair : checkPairs) {
			if (pair.state == CandidatePair.PairState.InProgress) {
				pair.state = CandidatePair.PairState.Failed;
				if (triggeredChecks.contains(pair)) {
					triggeredChecks.remove(pair);
				}
			}
		}
	}

	/**
	 * True when every pair has ended as Failed or Succeeded, including when the set is empty.
	 */
	private boolean allChecksDone() {
		for (CandidatePair pair : checkPairs) {
			if (pair.state != CandidatePair.PairState.Failed && pair.state != CandidatePair.PairState.Succeeded) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns null both when 10 remote candidates are already held and when an equal candidate
	 * exists, and nothing changes in either case. Example: an 11th distinct candidate is refused
	 * and logged.
	 */
	public final IceCandidate addRemoteCandidate(String type, String host, int port, int id, int priority, String foundation, boolean isSelected) {
		if (remoteCandidates.size() >= 10) {
			Log.e("IceCheckList", String.format("Remote candidate list limited to %d candidates", 10));
			return null;
		}
		IceCandidate candidate = new IceCandidate(type, host, port, id);
		// A priority of 0 keeps whatever priority the IceCandidate constructor set.
		if (priority != 0) {
			candidate.priority = priority;
		}
		IceCandidate match = IceChecks.findFirst(remoteCandidates, new IceFilters.CandidateEqualsFilter(candidate));
		if (match != null) {
			return null;
		} else {
			candidate.foundation = foundation;
			candidate.selected = isSelected;
			if (!remoteIds.contains(candidate.componentId)) {
				remoteIds.add(candidate.componentId);
			}
			remoteCandidates.add(candidate);
			return candidate;
		}
	}

	/**
	 * Same limit of 10 and duplicate rule as addRemoteCandidate. The limit is checked first, so a
	 * duplicate that arrives when the list is full is logged as over the limit.
	 */
	public final IceCandidate addLocalCandidate(String type, String host, int port, int id, IceCandidate base) {
		if (localCandidates.size() >= 10) {
			Log.e("IceCheckList", String.format("Local candidate list limited to %d candidates", 10));
			return null;
		}
		IceCandidate candidate = new IceCandidate(type, host, port, id);
		// The base is filled in only when the constructor left it null.
		if (candidate.base == null) {
			candidate.base = base;
		}
		IceCandidate match = IceChecks.findFirst(localCandidates, new IceFilters.CandidateEqualsFilter(candidate));
		if (match != null) {
			return null;
		} else {
			if (!localIds.contains(candidate.componentId)) {
				this.localIds.add(candidate.componentId);
			}

			localCandidates.add(candidate);
			return candidate;
		}
	}

	/**
	 * hasSelection needs a valid pair found with filter 1. With requireRtcp, a pair for filter 2
	 * is also required.
	 */
	public final SelectedCandidates getSelectedCandidates(boolean requireRtcp) {
		SelectedCandidates t = new SelectedCandidates();
		IceValidCandidatePair vp = IceChecks.findFirst(validPairs, new IceFilters.SelectedPairFilter(1));
		if (vp != null) {
			t.rtpAddress = vp.pair.local.address;

			vp = IceChecks.findFirst(validPairs, new IceFilters.SelectedPairFilter(2));
			if (vp != null) {
				t.rtcpAddress = vp.pair.local.address;
			}
			t.hasSelection = true;
			// Example: component 1 selected but not 2 gives rtpAddress set and rtcpAddress null,
			// with hasSelection true, or false when requireRtcp is set.
			if (requireRtcp && vp == null) {
				t.hasSelection = false;
			}
		}
		return t;
	}

	/**
	 * Completes the list once every local component id has a valid pair matched by
	 * SelectedPairFilter. Unlike concludeProcessing, it sends no event and does not call
	 * processFinished.
	 */
	public final void updateCompletion() {
		if (state == ProcessingState.Completed || validPairs.isEmpty()) {
			return;
		}
		boolean ok = true;
		for (int id : localIds) {
			IceValidCandidatePair vp = IceChecks.findFirst(validPairs, new IceFilters.SelectedPairFilter(id));
			if (vp == null) {
				ok = false;
				break;
			}
		}
		if (ok) {
			setProcessingState(ProcessingState.Completed);
		}

	}

	/**
	 * Sends one indication over the pair matched by SelectedPairFilter for each local component
	 * id, skipping ids that have none.
	 */
	final void sendKeepAlives(RtpSession session) {
		for (int id : localIds) {
			IceValidCandidatePair vp = IceChecks.findFirst(validPairs, new IceFilters.SelectedPairFilter(id));
			if (vp != null) {
				Log.v("IceCheckList", "Sending keep alive packets");
				IceChecks.sendIndication(vp.pair, session);
			}
		}
	}

	/**
	 * A candidate matching a local candidate under SameCandidateFilter reuses that candidate's
	 * non-empty foundation; otherwise it gets the counter value as text. Example: after
	 * construction or reset, two unmatched candidates get "1" and then "2".
	 */
	public final void assignFoundation(IceCandidate candidate) {
		IceCandidate match = IceChecks.findFirst(localCandidates, new IceFilters.SameCandidateFilter(candidate));
		if (match != null && match.foundation != null && match.foundation.length() > 0) {
			candidate.foundation = match.foundation;
		} else {
			candidate.foundation = String.format("%d", foundationCounter);
			++foundationCounter;
		}
	}

	/**
	 * Duplicates are found with List.contains, so CandidatePair equality decides them.
	 */
	public final void addTriggeredCheck(CandidatePair pair) {
		if (!triggeredChecks.contains(pair)) {
			triggeredChecks.add(pair);
		}
	}

	/**
	 * Assigning the current value again neither logs nor notifies the listener.
	 */
	public final void setProcessingState(ProcessingState val) {
		if (state != val) {
			Log.v("IceCheckList", "Changed state from " + state.name() + " to " + val.name());
			state = val;
			listener.updateState();
		}
	}

	/**
	 * Returns false with no effect when there is no session, gathering is already running, the
	 * list is Completed or gathering has timed out. A socket whose descriptor is not positive gets
	 * no timer, yet the call still returns true and leaves gathering set.
	 */
	public final boolean startGathering(int streamIndex) {
		if (session == null || gathering || state == ProcessingState.Completed || gatheringTimedOut) {
			return false;
		}
		Date start = new Date();
		gathering = true;
		gatheringStartTime = start;
		Log.v("IceCheckList", "Starting gathering on " + start.toString() + " for " + this);
		int rfd = session.getRtpSocketFd();
		if (rfd > 0) {
			IceStunServerCheck item = new IceStunServerCheck();
			item.socketHandle = rfd;
			item.localPort = session.getLocalPort();
			// For stream 0 the RTP binding request goes out now and the next one is due in
			// 200 ms. Otherwise the first send waits streamIndex*400 ms, e.g. 2 gives 800 ms.
			if (streamIndex == 0) {
				item.nextSendTime = new Date(start.getTime() + 200L);
				item.sendBindingRequest(listener.serverAddress);
			} else {
				item.nextSendTime = new Date(start.getTime() + streamIndex * 2 * 200);
			}
			gatheringTimers.add(item);
		}

		int rcfd = session.getRtcpSocketFd();
		if (rcfd > 0) {
			IceStunServerCheck item = new IceStunServerCheck();
			item.socketHandle = rcfd;
			item.localPort = session.getLocalRtcpPort();
			// RTCP starts streamIndex*80+40 ms later, e.g. 0 gives 40 ms and 2 gives 200 ms.
			item.nextSendTime = new Date(start.getTime() + (streamIndex * 2 * 40) + 40L);
			gatheringTimers.add(item);
		}
		return true;
	}

	/**
	 * Acts on every check list of the listener, not just this one. Example: if gathering started
	 * at t on any list and now is t+2500 ms or later, gathering ends on all lists, all are marked
	 * timed out, and one RtpEvent(10) with data 0 goes through the given session.
	 */
	final boolean checkGatheringTimeout(RtpSession session, Date now) {
		boolean timeout = false;
		for (IceCheckList checklist : listener.checkLists) {
			if (!checklist.gathering) {
				continue;
			}
			if (IceChecks.elapsedMillis(now, checklist.gatheringStartTime) >= 2500) {
				Log.w("IceCheckList", "Gathering timed out on " + now.toString());
				timeout = true;
			}
		}
		if (timeout) {
			for (IceCheckList checklist : listener.checkLists) {
				checklist.gathering = false;
				checklist.gatheringTimedOut = true;
			}
			RtpEvent ev = new RtpEvent(10);
			ev.setData(0);
			session.sendEvent(ev);
		}
		return timeout;
	}

	public final void clearPairFlags() {
		for (IceValidCandidatePair vp : validPairs) {
			vp.selected = false;
		}
	}

	/**
	 * Resends the check for each InProgress pair once the time since its checkedAt reaches that
	 * pair's own timeout.
	 */
	final void retransmitChecks(RtpSession session, Date now) {
		for (CandidatePair pair : checkPairs) {
			if (pair.state == CandidatePair.PairState.InProgress) {
				if (IceChecks.elapsedMillis(now, pair.checkedAt) >= pair.timeout) {
					Log.v("IceCheckList", "Retransmitting connectivity checks");
					IceChecks.performConnectivityCheck(this, pair, session);
				}
			}
		}
	}

	/**
	 * Sends at most one check per call, oldest first; a null entry is dropped and the call returns
	 * false.
	 */
	final boolean sendTriggeredCheck(RtpSession session) {
		if (!triggeredChecks.isEmpty()) {
			Log.v("IceCheckList", "Sending triggered check");
			CandidatePair pair = triggeredChecks.get(0);
			triggeredChecks.remove(0);
			if (pair != null) {
				IceChecks.performConnectivityCheck(this, pair, session);
				return true;
			}
		}
		return false;
	}

	/**
	 * For each foundation pair, the matching pairs in checkPairs are visited highest priority
	 * first. The first match is kept, and a later one replaces it only when its component id is
	 * lower and its priority higher. The kept pair becomes Waiting. Example: matches seen as
	 * component 1 with priority 100, then component 2 with priority 90, keep the first.
	 */
	public final void unfreezePairs() {
		for (IcePairFoundation pf : foundations) {
			CandidatePair prioritized = null;
			// 0 marks that no matching pair has been kept yet.
			int componentId = 0;
			long priority = 0;
			for (CandidatePair pair : checkPairs) {
				if (pair.local.foundation.equals(pf.localFoundation) && pair.remote.foundation.equals(pf.remoteFoundation)) {
					if ((componentId == 0) || (pair.local.componentId < componentId && pair.priority > priority)) {
						componentId = pair.local.componentId;
						priority = pair.priority;
						prioritized = pair;
					}
				}
			}
			if (prioritized != null) {
				prioritized.state = CandidatePair.PairState.Waiting;
			}
		}
	}

	/**
	 * One flag for all components: the first valid pair with a relayed remote candidate starts a
	 * single 1000 ms wait, measured from relayWaitStart.
	 */
	boolean waitingForBetterPair = false;
	Date relayWaitStart = new Date();

	/**
	 * Does nothing unless Running. In the controlling role, a valid pair is marked use-candidate
	 * and queued as a triggered check when its generating pair is not yet marked and its component
	 * has no valid pair passing UseCandidateFilter. Example with a relayed remote: a call at 0 ms
	 * starts the wait, one at 600 ms skips the pair, and one at 1100 ms nominates it.
	 */
	public final void concludeProcessing(RtpSession session) {
		if (state != ProcessingState.Running) {
			return;
		}
		Log.i("IceCheckList", "Concluding processing...");
		if (listener.role == IceChecks.IceRole.ROLE_CONTROLLING) {
			for (IceValidCandidatePair vp : validPairs) {
				if (!vp.generatedFrom.useCandidate) {
					IceValidCandidatePair nominatedPair = IceChecks.findFirst(validPairs, new IceFilters.UseCandidateFilter(vp.generatedFrom.local.componentId));
					if (nominatedPair == null) {
						if (vp.pair.remote.type == IceCandidate.CandidateType.RelayedCandidate) {
							Date now = new Date();
							if (!waitingForBetterPair) {
								Log.i("IceCheckList", "Potential relayed valid pair, wait for a better pair.");
								waitingForBetterPair = true;
								relayWaitStart = now;
								continue;
							} else if (IceChecks.elapsedMillis(now, relayWaitStart) < 1000) {
								continue;
							}
						}
						waitingForBetterPair = false;
						vp.generatedFrom.useCandidate = true;
						addTriggeredCheck(vp.generatedFrom);
					}
				}
			}
		}

		// Covers all valid pairs, including those just nominated above.
		for (IceValidCandidatePair vp : validPairs) {
			updateNominatedChecks(vp);
		}

		// When neither this nor the failure branch applies, the list stays Running and a later
		// call decides again.
		if (hasValidPairForAllLocal()) {
			// Completion also needs losingPairs to be empty. Checks still in progress are then
			// marked Failed.
			if (state != ProcessingState.Completed && losingPairs.size() == 0) {
				setProcessingState(ProcessingState.Completed);
				waitingForBetterPair = false;
				Log.e("IceCheckList", "Finished ICE check list processing successfully!");
				logValidPairs();
				completionTime = new Date();
				failInProgressChecks();

				// Event 8 carries data 1 here and 0 on failure.
				RtpEvent ev = new RtpEvent(8);
				ev.setData(1);
				session.sendEvent(ev);

				listener.processFinished();
			}
		} else if (allChecksDone() && triggeredChecks.isEmpty()) {
			// A queued nominating check (USE-CANDIDATE on a Succeeded pair) is still to come.
			if (state != ProcessingState.Failed) {
				setProcessingState(ProcessingState.Failed);
				Log.e("IceCheckList", "Failed ICE check list processing!");
				logCheckList();
				logValidPairs();

				RtpEvent ev = new RtpEvent(8);
				ev.setData(0);
				session.sendEvent(ev);

				listener.processFinished();
			}
		}
	}

	public final void logCandidates() {
		Log.d("IceCheckList", "Local candidates:");
		if (!localCandidates.isEmpty()) {
			for (IceCandidate candidate : localCandidates) {
				Log.d("IceCheckList", candidate.toString());
			}
		} else {
			Log.d("IceCheckList", "<none>");
		}
		Log.d("IceCheckList", "Remote candidates:");
		if (!remoteCandidates.isEmpty()) {
			for (IceCandidate candidate : remoteCandidates) {
				Log.d("IceCheckList", candidate.toString());
			}
		} else {
			Log.d("IceCheckList", "<none>");
		}
	}

	public final void logCheckList() {
		Log.d("IceCheckList", "Check list [" + this.hashCode() + "]:");
		int index = 1;
		for (CandidatePair cp : checkPairs) {
			Log.d("IceCheckList", String.format("%d %s", index, cp.toString()));
			index++;
		}
	}

	/**
	 * Clears everything learned from the remote side and from checking, but keeps localCandidates,
	 * localIds, session and listener. The dates are reset in place, which relies on the
	 * constructor having created them.
	 */
	public final void reset() {
		gatheringTimers.clear();
		remoteCandidates.clear();
		pairsToMonitor.clear();
		losingPairs.clear();
		triggeredChecks.clear();
		checkPairs.clear();
		validPairs.clear();
		foundations.clear();
		remoteIds.clear();
		pendingTasks.clear();

		remoteUfrag = null;
		remotePassword = null;
		state = ProcessingState.Running;
		epochTime.setTime(0);
		completionTime.setTime(0);
		foundationCounter = 1;
		mismatch = false;
		gathering = false;
		gatheringTimedOut = false;
		waitingForBetterPair = false;
		gatheringStartTime.setTime(0);
		relayWaitStart.setTime(0);
	}

	/**
	 * Acts only when Completed. It clears every selected flag, then marks the first valid pair
	 * matched by NominatedFilter for component 1 and for component 2; other component ids are
	 * never flagged.
	 */
	public final void flagNominatedPairs() {
		if (state != ProcessingState.Completed) {
			return;
		}
		clearPairFlags();
		for (int i = 1; i <= 2; i++) {
			IceValidCandidatePair vp = IceChecks.findFirst(validPairs, new IceFilters.NominatedFilter(i));
			if (vp != null) {
				vp.selected = true;
			}
		}
	}

	// MARK: private data
	private long foundationCounter;
	private Date gatheringStartTime;

	/**
	 * Sorts by descending priority. Example: compare(5, 9) returns 1, so the pair with priority 9
	 * comes first; equal priorities fall back to hashCode order.
	 */
	final class CheckPriorityComparator implements Comparator<CandidatePair> {
		public static int compareByPriority(CandidatePair x, CandidatePair y) {
			if (x.priority == y.priority) {
				return Integer.valueOf(x.hashCode()).compareTo(y.hashCode());
			}
			return (x.priority < y.priority) ? 1 : -1;
		}

		@Override
		public final int compare(CandidatePair x, CandidatePair y) {
			return compareByPriority(x, y);
		}
	}

	/**
	 * Orders valid pairs by their underlying pairs, using the same rule as
	 * CheckPriorityComparator.
	 */
	final class ValidPairComparator implements Comparator<Object> {
		private final CheckPriorityComparator comparator = new CheckPriorityComparator();

		@Override
		public final int compare(Object x, Object y) {
			IceValidCandidatePair valid1 = (IceValidCandidatePair) x;
			IceValidCandidatePair valid2 = (IceValidCandidatePair) y;
			return CheckPriorityComparator.compareByPriority(valid1.pair, valid2.pair);
		}
	}
}
