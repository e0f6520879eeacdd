/*
 * Runs ICE for one call. It keeps one check list per media stream, with audio at index 0 and video
 * at index 1, along with the local and remote credentials and the tie breaker. processRemoteSdp
 * parses the peer's description, restarts when the peer sends a zero address or new credentials,
 * loads the peer's candidates into the matching lists and, if there was no restart, pairs them.
 * setServerAddress starts gathering, start builds the candidate pairs, and runChecks is called
 * repeatedly to send server requests, keep-alives and paced checks. A one-slot pending event is
 * set by addCandidatePairs and processFinished and sent by runChecks.
 */
package com.dravovio.eva.client.ice;

import static com.dravovio.eva.client.ice.IceChecks.findFirst;

import android.util.Log;

import com.dravovio.eva.client.RtpEvent;
import com.dravovio.eva.client.RtpSession;
import com.dravovio.eva.client.SdpSession;
import com.dravovio.eva.client.ice.CandidatePair.PairState;
import com.dravovio.eva.client.ice.IceCandidate.CandidateType;
import com.dravovio.eva.client.ice.IceCheckList.ProcessingState;
import com.dravovio.eva.client.ice.IceMediaStreamDescription.CandidateAttribute;
import com.dravovio.eva.client.ice.IceMediaStreamDescription.RemoteCandidateEntry;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IceSession {
    
    /**
     * Session-wide state. restart sets Stopped and start sets Running. updateState and
     * processFinished derive Completed or Failed from the states of the check lists.
     */
    public static enum IceState {
        Stopped,
        Running,
        Completed,
        Failed
    }

    public String username;
    /**
     * Position matters: processRemoteSdp treats index 0 as audio and index 1 as video. Iterators
     * of a CopyOnWriteArrayList work on a snapshot, so the loops in runChecks do not throw
     * ConcurrentModificationException when lists are added or removed meanwhile.
     */
    public List<IceCheckList> checkLists = new CopyOnWriteArrayList<IceCheckList>();
    public IceState state = IceState.Stopped;
    public int role = IceChecks.IceRole.ROLE_CONTROLLING;
    public InetSocketAddress serverAddress;
    /**
     * Drawn again on every restart, together with the local credentials.
     */
    long tieBreaker = IceChecks.randomNonNegativeLong();
    /**
     * Minimum gap in milliseconds between two check sends for one list in runChecks.
     */
    int checkPacingMillis = 10 * 4;
    String label;
    // seconds
    int keepAliveSeconds = 15;
    /**
     * Upper bound on checkPairs per list. prepareCheckLists drops any pairs beyond it from the
     * end.
     */
    int maxPairs = 100;
    /**
     * Both local credentials are replaced with fresh random values on restart.
     */
    public String localUfrag = IceChecks.randomHex8();
    public String localPassword = IceChecks.randomHex24();
    /**
     * Both stay null until the first parsed SDP. While both are null, processRemoteSdp adopts the
     * peer's values without treating them as a change.
     */
    String remoteUfrag = null;
    String remotePassword = null;
    /**
     * Time after which the pending event may be sent. The epoch value means the time has already
     * passed. restart resets this object in place, while processFinished replaces it.
     */
    Date restartTime = new Date(0);
    /**
     * Only one event can be pending at a time, so a later schedule overwrites scheduledEvent.
     * runChecks clears the flag when it sends the event.
     */
    boolean eventScheduled = false;
    int scheduledEvent;
    /**
     * Both are written in setServerAddress. lastCompletion is set only when every list has already
     * timed out gathering.
     */
    public Date lastAddressChange = new Date(0);
    public Date lastCompletion = new Date(0);

    public IceSession() {
    }

    /**
     * Entry component id 1 matches the stream's RTP address, 2 its
     * RTCP address, and any other value is ignored. This is only called when the same SDP did not
     * trigger a restart.
     */
    private static void addCandidatePairs(final IceMediaStreamDescription streamDesc, final IceCheckList checkList) {
        boolean modified = false;
        // Each entry pairs an address on our side (entry.address and port, looked up among local
        // candidates) with the stream's default address for that component (looked up among remote
        // candidates).
        for (final RemoteCandidateEntry entry : streamDesc.remoteCandidates) {
            final int componentId = entry.componentId;

            final TransportAddress match;
            switch (componentId) {
                case 1: {
                    match = streamDesc.rtpAddress;
                    break;
                }
                case 2: {
                    match = streamDesc.rtcpAddress;
                    break;
                }
                default: {
                    match = null;
                }
            }

            // modified becomes true for every RTP or RTCP entry, even one that is skipped later by
            // continue, so updateCompletion still runs.
            if (match != null) {
                modified = true;
                if (componentId == 1) {
                    checkList.clearPairFlags();
                }

                final TransportAddress rcDescr = new TransportAddress(
                        entry.address,
                        entry.port
                );
                final TransportAddress rcPub = new TransportAddress(
                        match.host,
                        match.port
                );

                boolean createdRelay = false;
                IceCandidate lc = findFirst(
                        checkList.localCandidates,
                        new IceFilters.AddressFilter(
                                rcDescr
                        )

                );
                // A relay local candidate is synthesized only when no local candidate has the
                // entry's address but a remote candidate has the entry's host. Its parent is the
                // first server reflexive remote candidate of the same component.
                if (lc == null) {
                    if (findFirst(checkList.remoteCandidates, new IceFilters.HostFilter(entry.address)) != null) {
                        final IceCandidate parent = findFirst(checkList.remoteCandidates,
                                new IceFilters.TypeIdFilter(
                                        CandidateType.ServerReflexiveCandidate,
                                        componentId
                                )
                        );
                        if (parent != null) {
                            Log.i("IceCheckList", String.format("Add missing local candidate %s:%d:relay", entry.address, entry.port));
                            lc = checkList.addLocalCandidate("relay", entry.address, entry.port, componentId, parent);
                            // The foundation is assigned straight away, because prepareCheckLists
                            // later reads pair.local.foundation.
                            checkList.assignFoundation(lc);
                            createdRelay = true;
                        } else {
                            Log.w("IceCheckList", String.format("Local candidate %s:%d should have been found", entry.address, entry.port));
                            continue;
                        }
                    }
                }

                IceCandidate rc = findFirst(
                        checkList.remoteCandidates,
                        new IceFilters.AddressFilter(
                                rcPub
                        )
                );

                if (rc != null) {
                    // For a synthesized relay the pair is added here. If the lookup below still
                    // finds no matching pair, the entry is skipped rather than adding a second
                    // one.
                    if (createdRelay) {
                        final CandidatePair newPair = new CandidatePair(
                                checkList,
                                lc,
                                rc
                        );
                        checkList.pairsToMonitor.add(newPair);
                    }

                    CandidatePair pair = findFirst(
                            checkList.pairsToMonitor,
                            new IceFilters.PairIdentityFilter(
                                    lc,
                                    rc
                            )
                    );

                    if (pair == null) {
                        if (createdRelay) {
                            continue;
                        }
                        pair = new CandidatePair(
                                checkList,
                                lc,
                                rc
                        );
                        checkList.pairsToMonitor.add(pair);
                    }

                    // If the pair already has a valid entry, it only gets marked as selected.
                    // Otherwise the check pairs toward the same remote candidate decide what
                    // happens.
                    final IceValidCandidatePair alreadyValid = findFirst(
                            checkList.validPairs,
                            new IceFilters.ValidPairFilter(
                                    pair
                            )

                    );
                    if (alreadyValid == null) {
                        boolean foundInProgress = false;
                        boolean failedPairsForcedRestart = false;
                        // Example: check pair states toward this remote of [Failed, Failed]
                        // schedule a restart. [Failed, InProgress] queue the pair as losing.
                        // [Succeeded] do neither.
                        for (final CandidatePair cp : checkList.checkPairs) {
                            if (cp.remote.equals(pair.remote)) {
                                if (cp.state == PairState.InProgress) {
                                    foundInProgress = true;
                                }
                                if (cp.state == PairState.Failed) {
                                    failedPairsForcedRestart = true;
                                }
                            }
                        }

                        if (!(foundInProgress) && failedPairsForcedRestart) {
                            Log.w("IceCheckList", "ICE restart is needed!");
                            final Date newRestartTime = new Date();
                            // The event is due one second from now. runChecks sends it on the
                            // first tick after that.
                            newRestartTime.setTime(newRestartTime.getTime() + (1 * 1000));

                            // These fields are written on the session that the list's listener
                            // points to, which runChecks later reads.
                            checkList.listener.restartTime = newRestartTime;
                            checkList.listener.scheduledEvent = 12;
                            checkList.listener.eventScheduled = true;
                            Log.i("IceCheckList", "Event ORTP_EVENT_ICE_RESTART_NEEDED scheduled for ICE session");
                        } else {
                            if (foundInProgress) {
                                Log.i("IceCheckList", "Added losing pair, wait for InProgress checks to complete");
                                // The contains check keeps losingPairs free of duplicates.
                                if (!(checkList.losingPairs.contains(pair))) {
                                    checkList.losingPairs.add(pair);
                                }
                            }
                        }
                    } else {
                        alreadyValid.selected = true;
                        Log.i("IceCheckList", "Select losing valid pair");
                    }
                } else {
                    Log.w("IceCheckList", String.format("Remote candidate %s:%d should have been found", match.host, match.port));
                }
            }
        }

        // Runs only if at least one entry had component 1 or 2.
        if (modified) {
            checkList.updateCompletion();
        }
    }

    /**
     * A call with the current state changes nothing and logs nothing.
     */
    private void setState(final IceState state) {
        if (this.state != state) {
            Log.v("IceSession", "Changed state from " + this.state.name() + " to " + state.name());
            this.state = state;
        }
    }

    /**
     * Returns on the first matching list. With no lists at all the result is false.
     */
    private boolean hasListInState(final ProcessingState state) {
        boolean result = false;
        for (final IceCheckList checkList : this.checkLists) {
            if (checkList.state == state) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static boolean hasMatchingCandidate(final IceMediaStreamDescription ms, final int componentId, final String addr, final int port) {
        boolean result = true;
        TransportAddress match = null;
        switch (componentId) {
            case 1: {
                match = ms.rtpAddress;
                break;
            }
            case 2: {
                match = ms.rtcpAddress;
                break;
            }
            default: {
                match = null;
            }
        }
        if (match == null || !(match.host.equals(addr)) || match.port != port) {
            result = false;
        }
        return result;
    }

    /**
     * True when either stored value is null or when either one differs from the argument. A null
     * argument against a stored value also counts as a change.
     */
    private boolean credentialsChanged(final String remoteUfrag, final String remotePassword) {
        return (this.remoteUfrag == null || this.remotePassword == null ||
                !(this.remoteUfrag.equals(remoteUfrag)) || !(this.remotePassword.equals(remotePassword)));
    }

    /**
     * The description's candidate attributes are added as remote candidates of this list. hasMatch
     * records whether each one equals the stream's default RTP or RTCP address.
     */
    private static void applyDescription(final IceMediaStreamDescription streamDesc, final IceCheckList checkList) {
        for (final CandidateAttribute candidate : streamDesc.localCandidates) {
            final boolean hasMatch = hasMatchingCandidate(streamDesc, candidate.component, candidate.address, candidate.port);
            final IceCandidate discovered = checkList.addRemoteCandidate(candidate.type, candidate.address, candidate.port, candidate.component, candidate.priority, candidate.foundation, hasMatch);
            if (discovered != null) {
                // The related address is attached only when both its host and a non-zero port are
                // given. A null return from addRemoteCandidate skips this step.
                if (candidate.relatedAddress != null) {
                    if (candidate.relatedPort != 0) {
                        discovered.relatedAddress = new TransportAddress(candidate.relatedAddress, candidate.relatedPort);
                    }
                }
            }
        }
        // The per-list credentials and the mismatch flag are copied even when no candidates were
        // added.
        checkList.remoteUfrag = streamDesc.username;
        checkList.remotePassword = streamDesc.password;
        checkList.mismatch = streamDesc.mismatch;
    }

    /**
     * Builds pairs only when some list is Running. Lists in any other state are left untouched.
     * After building, only the first running list is unfrozen and logged.
     */
    private void prepareCheckLists() {
        final IceCheckList activeList = findFirst(this.checkLists, new IceFilters.RunningFilter());
        if (activeList != null) {
            for (final IceCheckList checkList : this.checkLists) {
                if (checkList.state == ProcessingState.Running) {
                    // Every local candidate is paired with every remote candidate of the same
                    // component. For example, 2 local and 3 remote candidates on component 1 give
                    // 6 pairs. Pairs already in pairsToMonitor are kept.
                    for (final IceCandidate local : checkList.localCandidates) {
                        for (final IceCandidate rc : checkList.remoteCandidates) {
                            if (local.componentId == rc.componentId) {
                                final CandidatePair pair = new CandidatePair(
                                        checkList,
                                        local,
                                        rc
                                );
                                checkList.pairsToMonitor.add(pair);
                            }
                        }
                    }
                    if (checkList.pairsToMonitor.isEmpty()) {
                        Log.w("IceCheckList", "Empty check list (no candidate pairs) detected.");
                    }
                    for (final CandidatePair pair : checkList.pairsToMonitor) {
                        // A server reflexive local candidate is swapped for its base, so the
                        // pair's local side becomes the base candidate.
                        if (pair.local.type == CandidateType.ServerReflexiveCandidate) {
                            pair.local = pair.local.base;
                        }
                    }
                    // Prune pairs outranked by an equivalent pair, rescanning after each removal
                    boolean removed = false;
                    // A pair is removed when the first equivalent pair found has a strictly higher
                    // priority. The break leaves the for-each at once after a removal, and the
                    // scan starts over. Example: equivalent pairs with priorities 100 then 90 lose
                    // the 90 pair, and the next pass removes nothing.
                    do {
                        removed = false;
                        for (final CandidatePair pair : checkList.pairsToMonitor) {
                            final CandidatePair strongest = findFirst(checkList.pairsToMonitor, new IceFilters.PairEqualsFilter(pair));
                            if ((strongest != null) && (strongest.priority > pair.priority)) {
                                checkList.pairsToMonitor.remove(pair);
                                removed = true;
                                break;
                            }
                        }
                    } while (removed);
                    // checkPairs is rebuilt from scratch in pairsToMonitor order, so truncation
                    // below removes the pairs listed last.
                    checkList.checkPairs.clear();
                    for (final CandidatePair pair : checkList.pairsToMonitor) {
                        checkList.checkPairs.add(pair);
                    }

                    // Example: 130 pairs with maxPairs 100 gives 30 removals from the end. With
                    // 100 or fewer pairs the count is zero or below and nothing is removed.
                    final int pairCount = checkList.checkPairs.size() - checkList.listener.maxPairs;

                    if (pairCount > 0) {
                        for (int i = 0; i < pairCount; ++i) {
                            checkList.checkPairs.remove(checkList.checkPairs.size() - 1);
                        }
                    }

                    // Foundations keep one entry per distinct local and remote foundation
                    // combination. Entries from earlier calls are kept.
                    for (final CandidatePair pair : checkList.checkPairs) {
                        final IcePairFoundation foundation = new IcePairFoundation();
                        foundation.localFoundation = pair.local.foundation;
                        foundation.remoteFoundation = pair.remote.foundation;
                        final IcePairFoundation discovered = findFirst(
                                checkList.foundations,
                                new IceFilters.ValueEqualsFilter(foundation)
                        );
                        if (discovered == null) {
                            checkList.foundations.add(foundation);
                        }
                    }
                }
            }
            activeList.unfreezePairs();
            Log.d("IceCheckList", "Candidate pairs foundations:");
            for (final IcePairFoundation ifp : activeList.foundations) {
                Log.d("IceCheckList", ifp.toString());
            }
            Log.d("IceCheckList", "Candidate pairs:");
            int i = 1;
            for (final CandidatePair cp : activeList.pairsToMonitor) {
                Log.d("IceCheckList", String.format("%d %s", i, cp.toString()));
                ++i;
            }
            activeList.logCheckList();
        } else {
            Log.w("IceSession", "No running check lists found.");
        }
    }

    /**
     * Audio is added first, so it lands at index 0 when present. If only video is given, video
     * takes index 0, which processRemoteSdp then treats as audio.
     */
    public final void addStreams(final RtpSession audio, final RtpSession video) {
        if (audio != null) {
            final IceCheckList checkList = new IceCheckList(this);
            checkList.session = audio;
            this.checkLists.add(checkList);
        }
        if (video != null) {
            final IceCheckList checkList = new IceCheckList(this);
            checkList.session = video;
            this.checkLists.add(checkList);
        }
    }

    /**
     * Gathering starts on each list that has not timed out. streamIndex grows only when
     * startGathering returns true, so each list receives the number of lists that started before
     * it.
     */
    public final void setServerAddress(final InetSocketAddress addr) {
        this.serverAddress = addr;
        this.lastAddressChange = new Date();

        boolean allTimedOut = true;
        int streamIndex = 0;
        for (final IceCheckList checkList : this.checkLists) {
            if (!(checkList.gatheringTimedOut)) {
                allTimedOut = false;
                if (checkList.startGathering(streamIndex)) {
                    ++streamIndex;
                }
            }
        }
        // When every list had already timed out, event 10 with data 1 goes out at once on the
        // session of list 0, and lastCompletion is set to this address change.
        if (allTimedOut) {
            final RtpEvent ev = new RtpEvent(10);
            ev.setData(1);
            this.lastCompletion = this.lastAddressChange;
            this.checkLists.get(0).session.sendEvent(ev);
        }
    }

    /**
     * True when every list's gathering timed out, and also when there are no lists.
     */
    public final boolean isComplete() {
        for (final IceCheckList checkList : this.checkLists) {
            if (!(checkList.gatheringTimedOut)) {
                return false;
            }
        }
        return true;
    }

    public final boolean processRemoteSdp(final SdpSession remoteDesc) {
        final IceSessionDescription iceDescr = IceSessionDescription.parseSession(remoteDesc);
        if (iceDescr != null) {
            boolean iceRestarted = false;
            final IceMediaStreamDescription audio = iceDescr.audioStream;
            final IceMediaStreamDescription video = iceDescr.videoStream;
            // A zero connection address restarts ICE before anything else. The else chain allows
            // at most one restart from these address tests.
            if ("0.0.0.0".equals(iceDescr.connectionAddress) || "::0".equals(iceDescr.connectionAddress)) {
                this.restart();
                iceRestarted = true;
            } else {
                // An audio zero address counts only if an audio list exists. A video zero address
                // needs a second list.
                if (((audio != null) && "0.0.0.0".equals(audio.rtpAddress.host)) && (this.checkLists.size() > 0)) {
                    Log.i("IceSession", "Media stream has address 0.0.0.0. Restarting ICE...");
                    this.restart();
                    iceRestarted = true;
                } else {
                    if (((video != null) && "0.0.0.0".equals(video.rtpAddress.host)) && (this.checkLists.size() > 1)) {
                        Log.i("IceSession", "Media stream has address 0.0.0.0. Restarting ICE...");
                        this.restart();
                        iceRestarted = true;
                    }
                }
            }
            // After a restart both remote values are null, so the credentials in this same SDP are
            // adopted directly. A later change restarts ICE, unless this call already did.
            if (this.remoteUfrag == null && this.remotePassword == null) {
                this.remoteUfrag = iceDescr.iceUsername;
                this.remotePassword = iceDescr.icePassword;
            } else {
                if (credentialsChanged(iceDescr.iceUsername, iceDescr.icePassword)) {
                    if (!iceRestarted) {
                        Log.i("IceSession", "ICE Session remote credentials changed. Restarting ICE...");
                        this.restart();
                        iceRestarted = true;
                    }
                    this.remoteUfrag = iceDescr.iceUsername;
                    this.remotePassword = iceDescr.icePassword;
                }
            }
            // Audio always maps to list 0, and the list is created if there is none.
            final IceCheckList matchingAudio;
            if (audio != null) {
                if (this.checkLists.size() > 0) {
                    matchingAudio = this.checkLists.get(0);
                } else {
                    matchingAudio = new IceCheckList(this);
                    this.checkLists.add(matchingAudio);
                }
            } else {
                matchingAudio = null;
            }

            // Video maps to list 1. It is created only when an audio list exists. If the SDP has
            // no video, list 1 is dropped.
            final IceCheckList matchingVideo;
            if (video != null) {
                if (this.checkLists.size() > 1) {
                    matchingVideo = this.checkLists.get(1);
                } else {
                    if (this.checkLists.size() > 0) {
                        matchingVideo = new IceCheckList(this);
                        this.checkLists.add(matchingVideo);
                    } else {
                        matchingVideo = null;
                        Log.e("IceSession", "There is no AUDIO check list. Can not process VIDEO.");
                    }
                }
            } else {
                if (this.checkLists.size() > 1) {
                    this.checkLists.remove(1);
                }

                matchingVideo = null;
            }


            IceCheckList[] checklistArray = new IceCheckList[] {matchingAudio, matchingVideo};
            IceMediaStreamDescription[] streamDescArray = new IceMediaStreamDescription[] {audio, video};

            // Index 0 handles audio and index 1 video. A null list or description skips that
            // stream.
            for (int i = 0; i < 2; ++i) {
                IceCheckList checkList = checklistArray[i];
                IceMediaStreamDescription streamDesc = streamDescArray[i];
                if ((checkList != null) && (streamDesc != null)) {
                    applyDescription(streamDesc, checkList);
                    // After a restart the lists were just reset, so only the candidates are loaded
                    // and no pairs are rebuilt from the entries.
                    if (!iceRestarted) {
                        addCandidatePairs(streamDesc, checkList);
                    }
                    if (checkList.mismatch) {
                        checkList.setProcessingState(ProcessingState.Failed);
                    }
                }
            }
        } else {
            // When the SDP cannot be parsed, all lists are dropped, so the method returns false.
            this.checkLists.clear();
        }
        Log.i("IceSession", this.checkLists.size() + " streams left on ICE session.");
        // True while at least one stream still has a check list.
        return !(this.checkLists.isEmpty());
    }

    /**
     * Nothing changes while any list is Running. Otherwise the state is Failed if any list failed,
     * and Completed if none did or there are no lists.
     */
    public final void updateState() {
        if (!(hasListInState(ProcessingState.Running))) {
            if (hasListInState(ProcessingState.Failed)) {
                this.setState(IceState.Failed);
            } else {
                this.setState(IceState.Completed);
            }
        }
    }

    public final int countLosingPairs() {
        int total = 0;
        for (final IceCheckList checkList : this.checkLists) {
            total += checkList.losingPairs.size();
        }
        return total;
    }

    /**
     * Pairs are built before the state becomes Running, and the pairs of the first running list
     * are unfrozen.
     */
    public final void start() {
        Log.i("IceSession", "Starting connectivity checks...");
        this.prepareCheckLists();
        this.setState(IceState.Running);
    }

    /**
     * The remote credentials are cleared so that the next SDP adopts its values as new, and any
     * pending event is dropped. Each list is then reset.
     */
    public final void restart() {
        Log.i("IceSession", "ICE session restart");
        this.setState(IceState.Stopped);
        this.tieBreaker = IceChecks.randomNonNegativeLong();
        this.localUfrag = IceChecks.randomHex8();
        this.localPassword = IceChecks.randomHex24();
        this.remoteUfrag = null;
        this.remotePassword = null;
        this.restartTime.setTime(0);
        this.eventScheduled = false;
        for (final IceCheckList component : this.checkLists) {
            component.reset();
        }
    }

    /**
     * Once no list is running, the outcome is Completed if no list matches NotCompletedFilter and
     * Failed otherwise. Event 9 is then scheduled one second later. While a list is still running,
     * its pairs are unfrozen instead.
     */
    public final void processFinished() {
        final IceCheckList activeList = findFirst(this.checkLists, new IceFilters.RunningFilter());
        if (activeList == null) {
            final IceCheckList unfinishedList = findFirst(this.checkLists, new IceFilters.NotCompletedFilter());
            this.setState((unfinishedList == null) ? IceState.Completed : IceState.Failed);

            final Date newRestartTime = new Date();
            this.restartTime = new Date(newRestartTime.getTime() + (1 * 1000));
            this.scheduledEvent = 9;
            this.eventScheduled = true;
            Log.i("IceSession", "Event ORTP_EVENT_ICE_SESSION_PROCESSING_FINISHED scheduled for ICE session. Session.State: " + this.state.name());
        } else {
            activeList.unfreezePairs();
        }
    }

    public final boolean isGathering() {
        return findFirst(this.checkLists, new IceFilters.GatheringFilter()) != null;
    }

    public final void refreshAll() {
        for (final IceCheckList checkList : this.checkLists) {
            checkList.flagNominatedPairs();
        }
    }

    /**
     * Meant to be called periodically. synchronized serializes concurrent calls on one session. It
     * does work only while gathering or while the session is not Stopped.
     */
    public final synchronized void runChecks() {
        if (this.isGathering() || (this.state != IceState.Stopped)) {
            for (final IceCheckList checkList : this.checkLists) {
                final RtpSession session = checkList.session;
                if (checkList.listener != null) {
                    final Date checkTime = new Date();
                    // While gathering and not yet timed out, each unfinished server check resends
                    // when nextSendTime has passed. Resends are spaced 200 ms apart and stop once
                    // 7 transactions exist, so at most 7 requests are sent per check.
                    if (checkList.gathering && !checkList.checkGatheringTimeout(session, checkTime)) {
                        for (final IceStunServerCheck stunCheck : checkList.gatheringTimers) {
                            if (!(stunCheck.completed)) {
                                final Date now = new Date();
                                if (now.after(stunCheck.nextSendTime) && stunCheck.transactions.size() < 7) {
                                    stunCheck.nextSendTime = new Date(now.getTime() + 200L);
                                    Log.v("IceCheckList", "Sending STUN server checks");
                                    stunCheck.sendBindingRequest(checkList.listener.serverAddress);
                                }
                            }
                        }
                    }
                    // The flag is cleared before sending, so later lists in this loop that share
                    // the same listener do not send the event again. The data is 1 only when the
                    // session is Completed.
                    if (checkList.listener.eventScheduled && checkTime.after(checkList.listener.restartTime)) {
                        Log.i("IceCheckList", "Scheduled event " + RtpEvent.getEventName(checkList.listener.scheduledEvent) + " sent to RTP session " + session.toString());
                        final RtpEvent ev = new RtpEvent(checkList.listener.scheduledEvent);
                        checkList.listener.eventScheduled = false;
                        ev.setData((checkList.listener.state == IceState.Completed) ? 1 : 0);
                        session.sendEvent(ev);
                    }
                    // Gathering and the pending event above are still handled for a Stopped or
                    // Failed session, but no checks are sent.
                    if ((checkList.listener.state == IceState.Stopped) || (checkList.listener.state == IceState.Failed)) {
                        continue;
                    }
                    switch (checkList.state) {
                        case Completed: {
                            // Keep-alives go out every keepAliveSeconds, which is 15 * 1000 = 15000
                            // ms.
                            if (IceChecks.elapsedMillis(checkTime, checkList.completionTime) >= checkList.listener.keepAliveSeconds * 1000) {
                                checkList.sendKeepAlives(session);
                                // The keep-alive clock restarts at this tick, so the next
                                // keep-alive is due 15 s later.
                                checkList.completionTime = checkTime;
                            }
                            checkList.retransmitChecks(session, checkTime);
                            // A triggered check goes out at most once per checkPacingMillis, which
                            // is 40 ms.
                            if (IceChecks.elapsedMillis(checkTime, checkList.epochTime) >= checkList.listener.checkPacingMillis) {
                                checkList.epochTime = checkTime;
                                checkList.sendTriggeredCheck(session);
                            }
                            continue;
                        }
                        case Running: {

                            // Example: relayWaitStart 1000 ms ago or more ends the wait and
                            // concludes the list. If that completes the session, the rest of this
                            // tick for the list is skipped.
                            if (checkList.waitingForBetterPair && (IceChecks.elapsedMillis(checkTime, checkList.relayWaitStart) >= 1000)) {
                                Log.i("IceCheckList", "Nomination delay timeout, select the potential relayed candidate anyway.");
                                checkList.concludeProcessing(session);
                                if (checkList.listener.state == IceState.Completed) {
                                    continue;
                                }
                            }
                            checkList.retransmitChecks(session, checkTime);
                            // Each tick first tries a triggered check. Only when none was sent
                            // does it pick an ordinary pair: the first Waiting pair, otherwise the
                            // first Frozen one.
                            if (IceChecks.elapsedMillis(checkTime, checkList.epochTime) >= checkList.listener.checkPacingMillis) {
                                checkList.epochTime = checkTime;
                                if (!(checkList.sendTriggeredCheck(session))) {
                                    boolean canStartCheck = false;
                                    final CandidatePair unfrozenPair = findFirst(checkList.checkPairs, new IceFilters.NotFrozenFilter());
                                    // When no pair is unfrozen, including when there are no pairs,
                                    // nothing is sent on this tick.
                                    if (unfrozenPair == null) {
                                        canStartCheck = true;
                                    }
                                    if (!(canStartCheck)) {
                                        CandidatePair cp = findFirst(checkList.checkPairs, new IceFilters.StateFilter(CandidatePair.PairState.Waiting));
                                        if (cp != null) {
                                            Log.v("IceCheckList", "Sending request for Waiting IceCandidatePair");
                                        } else {
                                            cp = findFirst(checkList.checkPairs, new IceFilters.StateFilter(CandidatePair.PairState.Frozen));
                                            if (cp != null) {
                                                Log.v("IceCheckList", "Sending request for Frozen IceCandidatePair");
                                            } else {
                                                // With no Waiting or Frozen pair, processing is
                                                // concluded only when NodeFilter matches no pair.
                                                final CandidatePair wip = findFirst(checkList.checkPairs, new IceFilters.NodeFilter());
                                                if (wip == null) {
                                                    Log.v("IceCheckList", "There is no connectivity check left to be sent and no retransmissions pending.");
                                                    checkList.concludeProcessing(session);
                                                }
                                                continue;
                                            }
                                        }

                                        IceChecks.performConnectivityCheck(checkList, cp, session);
                                    }
                                }
                            }
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
            }
        }
    }
}
