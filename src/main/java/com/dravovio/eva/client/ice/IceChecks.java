/*
 * Runs the connectivity-check side of ICE over STUN for one RTP session. handleIncomingStun parses
 * a received packet and hands it, by STUN class, to the binding request, success response or error
 * response handler, while performConnectivityCheck, sendIndication and sendErrorResponse build and
 * send outgoing messages. All handlers read and change state held by the IceCheckList passed in
 * and its listener session: candidate lists, checkPairs, pairsToMonitor, validPairs, losingPairs,
 * pendingTasks, gatheringTimers, role and tie breaker. A response is tied to its check only by
 * transaction id: performConnectivityCheck records an IceTransaction in pendingTasks on the first
 * send, and the response handlers look that transaction up to find the pair. The event's data
 * value picks the component throughout, 0 for RTP and 1 for RTCP.
 */
package com.dravovio.eva.client.ice;

import android.util.Log;

import com.dravovio.eva.client.RtpEvent;
import com.dravovio.eva.client.RtpSession;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Static helpers only; the shared SecureRandom below feeds both the public random generators and
 * the peer reflexive foundations drawn in handleBindingRequest.
 */
public final class IceChecks {
    private static final String TAG = "Ice";

    /**
     * One SecureRandom instance shared by every static method here, used for foundations, hex
     * strings and non-negative longs.
     */
    private static Random random = new SecureRandom();

    /**
     * Integer role constants stored in the session's role and in CandidatePair.role; the switches
     * in this class do nothing for any other value.
     */
    public static final class IceRole {
        public static final int ROLE_CONTROLLING = 1;
        public static final int ROLE_CONTROLLED = 2;
        private static final int[] ROLES = {ROLE_CONTROLLING, ROLE_CONTROLLED};

        /**
         * Returns a clone so callers cannot change the shared array; setting values()[0] = 5
         * leaves ROLES untouched.
         */
        public static int[] values() {
            return ROLES.clone();
        }

        protected IceRole() {
        }
    }

    /**
     * Formats one random int as exactly eight zero-padded lowercase hex digits; a negative int
     * prints in two's-complement form, so -1 gives ffffffff.
     */
    public static String randomHex8() {
        return String.format("%08x", random.nextInt());
    }

    /**
     * Drops the sign of a random long with Math.abs.
     */
    public static long randomNonNegativeLong() {
        long r = random.nextLong();
        return Math.abs(r);
    }

    /**
     * Concatenates three zero-padded eight-digit hex ints into a 24-character string.
     */
    public static String randomHex24() {
        return String.format("%08x%08x%08x", random.nextInt(), random.nextInt(), random.nextInt());
    }

    /**
     * Maps the event data (0: RTP, 1: RTCP) to a component id.
     * @param ev the RTP event containing the data
     * @return 1 for RTP, 2 for RTCP, or -1 if invalid
     */
    private static int selectComponentId(RtpEvent ev) {
        // -1 is the value callers test for: handleBindingRequest then skips learning a peer
        // reflexive candidate, and handleBindingResponse skips the srflx candidate.
        int componentId = -1;
        switch (ev.getData()) {
            case 0:
                componentId = 1;
                break;
            case 1:
                componentId = 2;
                break;
            default:
                break;
        }

        return componentId;
    }

    /**
     * Selects the local socket (RTP or RTCP) based on event type and data (0: RTP, 1: RTCP).
     * @param rs the RTP session
     * @param ev the RTP event
     * @return the local socket or -1 if invalid
     */
    private static int selectLocalSocket(RtpSession rs, RtpEvent ev) {

        // Only event type 1 yields a socket; other types give -1 even with valid data, and the
        // senders pass that value on unchanged to IceNetwork.sendPacket.
        if (ev.getEventType() != 1) {
            return -1;
        }

        switch (ev.getData()) {
            case 0:
                return rs.getRtpSocketFd();
            case 1:
                return rs.getRtcpSocketFd();
            default:
                return -1;
        }
    }

    /**
     * Validates a binding request by checking for required attributes (MESSAGE-INTEGRITY, USERNAME,
     * FINGERPRINT, PRIORITY, ICE-CONTROLLING/ICE-CONTROLLED).
     * @param rs the RTP session
     * @param ev the RTP event
     * @param stunMsg the STUN message
     * @param peerAddr the peer's address
     * @return 0 if valid, -1 if invalid
     */
    private static int rejectInvalidBindingRequest(RtpSession rs, RtpEvent ev, StunMessage stunMsg, InetSocketAddress peerAddr) {

        // The checks run in the order below and stop at the first missing attribute, so only one
        // reason is reported; any failure is answered with error 400 (class 4, number 0).
        String errMsg = null;

        if (!stunMsg.hasMessageIntegrity(stunMsg.getHandle())) {
            errMsg = "Missing MESSAGE-INTEGRITY attribute";
            Log.w(TAG, "Received binding request missing MESSAGE-INTEGRITY attribute");
        } else if (!stunMsg.hasUserName2()) {
            errMsg = "Missing USERNAME attribute";
            Log.w(TAG, "Received binding request missing USERNAME attribute");
        } else if (!stunMsg.hasFingerprint2()) {
            errMsg = "Missing FINGERPRINT attribute";
            Log.w(TAG, "Received binding request missing FINGERPRINT attribute");
        } else if (!stunMsg.hasPriority(stunMsg.getHandle())) {
            errMsg = "Missing PRIORITY attribute";
            Log.w(TAG, "Received binding request missing PRIORITY attribute");
        } else if (!stunMsg.hasIceControlling2() && !stunMsg.hasIceControlled2()) {
            errMsg = "Missing ICE-CONTROLLING or ICE-CONTROLLED attribute";
            Log.w(TAG, "Received binding request missing ICE-CONTROLLING or ICE-CONTROLLED attribute");
        } else {
            return 0;
        }

        sendErrorResponse(rs, ev, stunMsg, 0, errMsg, peerAddr);
        return -1;
    }

    /**
     * Verifies the USERNAME attribute in a binding request starts with the local ICE username fragment.
     * @param cl the ICE check list
     * @param rs the RTP session
     * @param ev the RTP event
     * @param stunMsg the STUN message
     * @param peerAddr the peer's address
     * @return 0 if valid, -1 if invalid
     */
    private static int checkUsername(IceCheckList cl, RtpSession rs, RtpEvent ev, StunMessage stunMsg, InetSocketAddress peerAddr) {

        // Only the part before the first colon must equal localUfrag: "abcd:wxyz" passes when
        // localUfrag is "abcd", while "wxyz:abcd", "abcd" with no colon, or ":abcd" with the colon
        // at index 0 fail.
        String username = stunMsg.getUserName2();

        int usernameOk;
        boolean match = false;

        if (username != null) {

            final String currentUsername = cl.listener.localUfrag;

            int sepIndex = username.indexOf(":");

            // indexOf must be above 0, so an empty fragment never matches; compareTo makes the
            // test case-sensitive.
            if (sepIndex > 0 && username.substring(0, sepIndex).compareTo(currentUsername) == 0)
                match = true;

            usernameOk = match ? 0 : -1;
        } else {
            usernameOk = -1;
        }

        // A wrong fragment and a missing USERNAME both end here and are answered with 401 (class
        // 4, number 1).
        if (usernameOk == -1) {

            Log.e(TAG, "Wrong USERNAME attribute: " + username);

            sendErrorResponse(rs, ev, stunMsg, 1, "Wrong USERNAME attribute", peerAddr);

            return -1;
        }

        return 0;
    }

    private static int verifyMessageIntegrity(IceCheckList cl, RtpSession rs, RtpEvent ev, StunMessage stunMsg, InetSocketAddress peerAddr) {
        // A mismatch is answered with 401. The key is the local password (RFC 8445 7.2.2).
        if (!stunMsg.checkIntegrity(stunMsg.getHandle(), ev.getHandle(), cl.listener.localPassword)) {
            Log.e(TAG, "Wrong MESSAGE-INTEGRITY in received binding request");
            sendErrorResponse(rs, ev, stunMsg, 1, "Wrong MESSAGE-INTEGRITY attribute", peerAddr);
            // Returning -1 once the 401 has gone out makes handleBindingRequest stop before any
            // success response.
            return -1;
        }

        return 0;
    }

    /**
     * Resolves a role conflict using the tie breakers; either switches the local role
     * or answers with a 487 (Role Conflict) error.
     */
    private static int resolveRoleConflict(IceCheckList cl, RtpSession rs, RtpEvent ev, StunMessage stunMsg, InetSocketAddress peerAddr)
    {
        // When both sides claim the same role, the agent with the larger tie breaker keeps its
        // role and the other switches. Example: local CONTROLLING with tie breaker 5 against a
        // remote ICE-CONTROLLING of 9 gives compareUnsigned(5, 9) < 0, so this agent switches to
        // CONTROLLED; with 9 against 5 it keeps CONTROLLING and answers 487.
        if (cl.listener.role == IceRole.ROLE_CONTROLLING && stunMsg.hasIceControlling2()) {

            Log.w(TAG, "Role conflict, both agents are CONTROLLING " +
                    "(tie breakers: local " + cl.listener.tieBreaker +
                    " vs remote " + stunMsg.getIceControlling2() + ")");

            // Tie breakers are compared as unsigned 64-bit values, and equal values also lead to
            // 487 rather than a switch.
            if (Long.compareUnsigned(cl.listener.tieBreaker, stunMsg.getIceControlling2()) >= 0) {
                sendErrorResponse(rs, ev, stunMsg, 87, "Role Conflict", peerAddr);
                return -1;
            }

            Log.i(TAG, "Switch to the CONTROLLED role");

            cl.listener.role = IceRole.ROLE_CONTROLLED;

        } else if (cl.listener.role == IceRole.ROLE_CONTROLLED && stunMsg.hasIceControlled2()) {

            Log.w(TAG, "Role conflict, both agents are CONTROLLED " +
                    "(tie breakers: local " + cl.listener.tieBreaker +
                    " vs remote " + stunMsg.getIceControlled2() + ")");

            // In the CONTROLLED case the test is reversed: a local tie breaker at least as large
            // as the remote one switches this agent to CONTROLLING, and a smaller one sends 487.
            if (Long.compareUnsigned(cl.listener.tieBreaker, stunMsg.getIceControlled2()) < 0) {
                sendErrorResponse(rs, ev, stunMsg, 87, "Role Conflict", peerAddr);
                return -1;
            }

            Log.i(TAG, "Switch to the CONTROLLING role");

            cl.listener.role = IceRole.ROLE_CONTROLLING;
        }

        // Processing goes on when the request carries the opposite role attribute, when no
        // conflict branch applies, or after a switch above.
        return 0;
    }

    /**
     * Validates a received binding request, learns peer reflexive candidates, schedules
     * triggered checks and sends the binding response.
     */
    private static void handleBindingRequest(IceCheckList cl, RtpSession rs, RtpEvent ev, StunMessage stunMsg, InetSocketAddress peerAddr) {

        // Requests are dropped silently in these states; neither an error nor a success response
        // is sent.
        if (cl.listener.state == IceSession.IceState.Stopped ||
                cl.listener.state == IceSession.IceState.Failed) {

            Log.w(TAG, "ICE session state is " + cl.listener.state.name() + ": ignoring received binding request.");

            return;
        }

        Log.i(TAG, "Handling received binding request...");

        // Each step below sends its own error response before returning -1, so the caller only has
        // to return.
        if (rejectInvalidBindingRequest(rs, ev, stunMsg, peerAddr) < 0) {
            return;
        }

        if (verifyMessageIntegrity(cl, rs, ev, stunMsg, peerAddr) < 0) return;

        if (checkUsername(cl, rs, ev, stunMsg, peerAddr) < 0) return;

        if (resolveRoleConflict(cl, rs, ev, stunMsg, peerAddr) < 0) return;

        IceCandidate remcand_tmp = null;

        // The packet's source IP and port; a peer reflexive candidate is learned from this
        // address, and XOR-MAPPED-ADDRESS reports it back.
        TransportAddress remote_transportAddress = new TransportAddress(peerAddr.getAddress().getHostAddress(), peerAddr.getPort());

        int componentId = selectComponentId(ev);
        // Learning is skipped for unknown event data, but the success response further down is
        // still sent.
        if (componentId != -1) {

            // Remote candidates are matched by transport address only, so a known address never
            // becomes a second candidate.
            IceCandidate remoteCandidate = findFirst(cl.remoteCandidates, new IceFilters.AddressFilter(remote_transportAddress));

            if (remoteCandidate == null) {
                Log.i(TAG, String.format("Learned peer reflexive candidate %s", remote_transportAddress.toString()));

                String foundation;

                List<IceCandidate> remoteCandidates = cl.remoteCandidates;

                // pick a foundation not used by any remote candidate yet
                do {
                    // Random decimal long strings are drawn until one is not the foundation of any
                    // remote candidate; with a 64-bit range the loop normally runs once.
                    foundation = Long.toString(random.nextLong());

                } while (findFirst(remoteCandidates, new IceFilters.FoundationFilter(foundation)) != null);

                // The peer reflexive candidate takes its priority from the request's PRIORITY
                // attribute, cast to int, which keeps the low 32 bits.
                remcand_tmp = cl.addRemoteCandidate("prflx",
                        remote_transportAddress.host,
                        remote_transportAddress.port,
                        componentId,
                        (int) stunMsg.getPriority(stunMsg.getHandle()),
                        foundation,
                        false);
            }
        }

        int localPort = -1;

        int data = ev.getData();

        // RTP uses getLocalPort and RTCP uses getLocalRtcpPort; with other data localPort stays
        // -1, no pair is looked up, and the response is still sent.
        switch (data) {
            case 0:
                localPort = rs.getLocalPort();
                break;
            case 1:
                localPort = rs.getLocalRtcpPort();
                break;
            default:
                Log.e(TAG, String.format("Unknown event data %d received from %s [%s]", data, remote_transportAddress.toString()));
                break;
        }

        CandidatePair pair = null;

        if (localPort != -1) {

            // The local candidate is identified by the address the packet arrived on, plus the
            // port of the matching component.
            InetAddress localIp = ev.getSourceAddress();

            InetSocketAddress localAddress = new InetSocketAddress(localIp, localPort);

            TransportAddress localTransportAddress = new TransportAddress(localAddress.getAddress().getHostAddress(), localAddress.getPort());

            IceCandidate _localCandidate = findFirst(cl.localCandidates, new IceFilters.AddressFilter(localTransportAddress));

            if (_localCandidate == null) {
                Log.e(TAG, String.format("Local candidate %s not found!", localTransportAddress.toString()));
            } else if (remcand_tmp == null && (remcand_tmp = findFirst(cl.remoteCandidates, new IceFilters.AddressFilter(remote_transportAddress))) == null) {
                Log.e(TAG, String.format("Remote candidate %s not found!", remote_transportAddress.toString()));
            } else {

                pair = findFirst(cl.checkPairs,
                        new IceFilters.PairIdentityFilter(_localCandidate, remcand_tmp));

                if (pair == null) {
                    // Pair not yet on the check list: add it and queue a triggered check
                    Log.i(TAG, "Add new candidate pair in the check list");

                    // A pair can already be in pairsToMonitor without being in checkPairs; reusing
                    // it keeps one object per local and remote combination.
                    pair = findFirst(cl.pairsToMonitor,
                            new IceFilters.PairIdentityFilter(_localCandidate, remcand_tmp));

                    if (pair == null) {

                        Log.v(TAG, "Pair was added to the pair list");

                        pair = new CandidatePair(cl, _localCandidate, remcand_tmp);
                        cl.pairsToMonitor.add(pair);
                    }

                    // When add returns false this only logs; the pair is still set to Waiting and
                    // queued.
                    if (!cl.checkPairs.add(pair)) {
                        Log.w("IceCheckList", "Pair already in check list: " + pair.toString());
                    }

                    cl.logCheckList();

                    // New pairs skip Frozen and go straight to Waiting with a triggered check.
                    pair.state = CandidatePair.PairState.Waiting;
                    cl.addTriggeredCheck(pair);
                } else {

                    // For an existing pair, Waiting, Frozen and Failed are queued again as
                    // triggered checks. An InProgress pair only gets the triggered flag, which
                    // performConnectivityCheck reads on its next call to requeue the pair instead
                    // of retransmitting. A Succeeded pair is left as it is.
                    switch (pair.state) {
                        case Waiting:
                        case Frozen:
                        case Failed:
                            pair.state = CandidatePair.PairState.Waiting;
                            cl.addTriggeredCheck(pair);
                            break;

                        case InProgress:
                            pair.triggered = true;
                            break;

                        case Succeeded:
                            break;
                    }
                }
            }
        }

        // The controlled agent nominates the pair when USE-CANDIDATE is set
        if (pair != null && stunMsg.hasUseCandidate(stunMsg.getHandle()) &&
                cl.listener.role == IceRole.ROLE_CONTROLLED) {
            // Only a Succeeded pair is nominated here; Succeeded falls through into the shared
            // break, and the other states leave nominated unchanged.
            switch (pair.state) {
                case Succeeded:
                    pair.nominated = true;
                case Waiting:
                case Frozen:
                case Failed:
                case InProgress:
                    break;
            }
        }

        StunMessage response = new StunMessage();

        try {

            // The success response copies the magic cookie and the transaction id from the
            // request, so the peer can match it to its pending check.
            response.setMagicCookie2(stunMsg.getMagicCookie2());

            TransactionId transactionId = new TransactionId(stunMsg.getTransactionId2());

            response.setTransactionId2(transactionId.bytes);

            // binding success response
            response.setType2(257);

            // The response carries MESSAGE-INTEGRITY keyed with the local password given to
            // encodeWithKey below, plus a FINGERPRINT. It echoes the request's USERNAME and
            // reports the peer's source address in XOR-MAPPED-ADDRESS.
            response.enableMessageIntegrity();
            response.enableFingerprint();
            String user_name = stunMsg.getUserName2();

            response.setUserName(response.getHandle(), user_name);
            // IceNetwork.addressToInt turns the peer IP into the int form that setXorMappedAddress
            // takes.
            int address = IceNetwork.addressToInt(peerAddr.getAddress());
            int port = peerAddr.getPort();
            response.setXorMappedAddress(response.getHandle(), address, port);
            byte[] msg = response.encodeWithKey(cl.listener.localPassword);

            // An empty encoding sends nothing; release in finally runs either way.
            if (msg.length > 0) {
                int fd = selectLocalSocket(rs, ev);
                Log.i(TAG, String.format("Send binding response: %s --> %s [%s]",
                        new InetSocketAddress(ev.getSourceAddress(), selectLocalPort(rs, ev)).toString(),
                        peerAddr.toString(), transactionId.toString()));

                IceNetwork.sendPacket(fd, msg, peerAddr);
            }
        } finally {
            response.release();
        }

        // concludeProcessing runs after every request that passed validation, whether or not a
        // pair was found.
        cl.concludeProcessing(rs);
    }

    /**
     * Handles an error response: fails the matching pair (switching role on 487), or retries
     * a gathering request with the nonce and realm of a 401 from the STUN server.
     */
    private static void handleErrorResponse(IceCheckList cl, RtpSession rs, RtpEvent ev, StunMessage stunMsg, InetSocketAddress peerAddr) {

        Log.i(TAG, "Handling received error response...");

        // The error is first matched to a pending connectivity check by transaction id; only when
        // none matches is it tried as a STUN server reply during gathering.
        TransactionId transactionId = new TransactionId(stunMsg.getTransactionId2());

        IceTransaction txn = findFirst(cl.pendingTasks,
                new IceFilters.KeyMatcher(transactionId));

        if (txn != null) {
            CandidatePair pair = txn.candidatePair;
            // The pair is marked Failed for any error code; only a 487 brings it back below.
            pair.state = CandidatePair.PairState.Failed;
            Log.i(TAG, "Error response, set state to Failed for pair " + pair.toString());

            // 487 Role Conflict
            if (stunMsg.hasErrorCode2() &&
                    stunMsg.getErrorCodeClass2() == 4 &&
                    stunMsg.getErrorCodeNumber2() == 87) {

                // The flip uses the role saved on the pair when its request was sent
                // (performConnectivityCheck sets pair.role), not the current session role.
                // Example: a check sent while CONTROLLING that gets 487 sets the session to
                // CONTROLLED, and the pair is requeued as Waiting so the check is retried under
                // the new role.
                switch (pair.role) {
                    case IceRole.ROLE_CONTROLLING:
                        Log.i(TAG, "Switch to the CONTROLLED role");
                        cl.listener.role = IceRole.ROLE_CONTROLLED;
                        break;
                    case IceRole.ROLE_CONTROLLED:
                        Log.i(TAG, "Switch to the CONTROLLING role");
                        cl.listener.role = IceRole.ROLE_CONTROLLING;
                        break;
                    default:
                        break;
                }
                pair.state = CandidatePair.PairState.Waiting;
                cl.addTriggeredCheck(pair);
            }

            cl.concludeProcessing(rs);
        } else {

            IceStunServerCheck stscheck = null;

            // 401 Unauthorized from the STUN server while gathering
            if (cl.gathering &&
                    peerAddr.equals(cl.listener.serverAddress) &&
                    stunMsg.hasErrorCode2() &&
                    stunMsg.getErrorCodeClass2() == 4 &&
                    stunMsg.getErrorCodeNumber2() == 1) {

                // The gathering check is found by the socket of the component the error arrived
                // on; unknown data leaves -1 as the socket searched for.
                int udpSocket = -1;

                switch (ev.getData()) {
                    case 0:
                        udpSocket = rs.getRtpSocketFd();
                        break;
                    case 1:
                        udpSocket = rs.getRtcpSocketFd();
                        break;
                }

                stscheck = findFirst(cl.gatheringTimers,
                        new IceFilters.SocketFilter(udpSocket));
            }

            if (stscheck != null) {

                IceSession session = cl.listener;

                String nonce = stunMsg.getNonce(stunMsg.getHandle());
                String username = session.username;
                String realm = stunMsg.getRealm(stunMsg.getHandle());
                String label = session.label;

                // The retry needs all four values and a nonce or realm that differs from the
                // stored one, so a server repeating the same challenge gets no new request.
                if (nonce != null && username != null && realm != null && label != null
                        && !(nonce.equals(stscheck.nonce) && realm.equals(stscheck.realm))) {

                    // nextSendTime is set 200 ms after now, and sendBindingRequest is then called
                    // directly with the server address.
                    stscheck.nextSendTime = new Date(new Date().getTime() + 200L);

                    stscheck.nonce = nonce;

                    stscheck.realm = realm;
                    stscheck.password = username;
                    stscheck.localUsername = label;

                    stscheck.sendBindingRequest(session.serverAddress);
                }

            } else {
                Log.i(TAG, "We received an error response concerning an unknown binding request, ignore it...");
            }
        }
    }

    /**
     * Handles a binding response: either a server reflexive candidate from the STUN server
     * while gathering, or the result of a connectivity check.
     */
    private static void handleBindingResponse(IceCheckList cl, RtpSession rs, RtpEvent ev, StunMessage stunMsg, InetSocketAddress peerAddr) {

        // Becomes true only when the response matches a gathering transaction; processing then
        // stops after the gathering step and skips connectivity-check handling.
        boolean has_gathering_transaction_ended = false;

        Log.i(TAG, "Handling received binding response...");

        // While gathering, responses from the STUN server address are first tried as gathering
        // replies.
        if (cl.gathering && peerAddr.equals(cl.listener.serverAddress)) {

            int fd = -1;

            switch (ev.getData()) {
                case 0:
                    fd = rs.getRtpSocketFd();
                    break;
                case 1:
                    fd = rs.getRtcpSocketFd();
                    break;
            }

            IceStunServerCheck stunSc = findFirst(cl.gatheringTimers, new IceFilters.SocketFilter(fd));

            StunTransaction stunTransaction;

            // A gathering transaction is found in two steps: the server check for this socket
            // first, then its transaction with a matching id.
            if (stunSc != null && (stunTransaction =
                    findFirst(stunSc.transactions,
                    new IceFilters.KeyCheckFilter(new TransactionId(stunMsg.getTransactionId2())))) != null) {

                has_gathering_transaction_ended = true;

                int componentId = selectComponentId(ev);

                // XOR-MAPPED-ADDRESS is preferred, and the plain MAPPED-ADDRESS is the fallback.
                InetSocketAddress taddr = stunMsg.getXorMappedAddress2();
                if (taddr == null) {
                    taddr = stunMsg.getMappedAddress(stunMsg.getHandle());
                }

                // The srflx candidate takes the host candidate of the same component as its base.
                // Whenever a mapped address is present, sentAt is set to the event time and the
                // server check is marked completed, even if no host candidate was found.
                if (componentId > 0 && taddr != null) {
                    IceCandidate localCandidate =
                            findFirst(cl.localCandidates,
                                    new IceFilters.HostComponentFilter(componentId));

                    if (localCandidate != null) {
                        cl.addLocalCandidate("srflx",
                                taddr.getAddress().getHostAddress(),
                                taddr.getPort(),
                                componentId,
                                localCandidate);

                        Log.i(TAG, String.format("Add candidate obtained by STUN: %s:srflx", taddr.toString()));
                    }

                    stunTransaction.sentAt = new Date(ev.getTime());
                    stunSc.completed = true;
                }
            }

            // This completion test runs on every response from the server while gathering, whether
            // or not it matched a transaction.
            IceStunServerCheck pendingCheck = findFirst(cl.gatheringTimers,
                    new IceFilters.PendingServerCheckFilter());

            // all STUN server checks have completed
            if (pendingCheck == null) {

                // Once no server check is pending, gathering ends and gatheringTimedOut is set.
                cl.gathering = false;
                cl.gatheringTimedOut = true;

                Log.i(TAG, String.format("Finished candidates gathering for check list %s", cl.toString()));

                cl.logCandidates();

                // The completion event (type 10, data 1) is raised once every list of the session
                // has finished gathering.
                if (cl.listener.isComplete()) {

                    RtpEvent event = new RtpEvent(10);
                    event.setData(1);

                    cl.listener.lastCompletion = new Date(ev.getTime());

                    rs.sendEvent(event);
                }
            }

            // An unmatched response from the server address falls through and is handled as a
            // connectivity-check response.
            if (has_gathering_transaction_ended)
                return;
        }

        // As with requests, responses are ignored once the session is Stopped or Failed.
        if (cl.listener.state == IceSession.IceState.Stopped ||
                cl.listener.state == IceSession.IceState.Failed) {

            Log.w(TAG, "ICE session state is " + cl.listener.state.name() + ": ignoring received binding response.");

            return;
        }

        TransactionId transactionId = new TransactionId(stunMsg.getTransactionId2());

        IceTransaction txn = findFirst(cl.pendingTasks, new IceFilters.KeyMatcher(transactionId));

        if (txn == null) {
            Log.w(TAG, "Received a binding response for an unknown transaction ID: " + transactionId.toString());
            return;
        }

        boolean has_address_check_passed = false;

        CandidatePair pair = txn.candidatePair;

        // selectLocalPort gives -1 for an event type other than 1 or for unknown data. The address
        // check is then skipped, has_address_check_passed stays false, and the method returns
        // without changing the pair.
        int localPort = selectLocalPort(rs, ev);

        if (localPort >= 0) {

            InetSocketAddress remoteAddr = new InetSocketAddress(pair.remote.address.host, pair.remote.address.port);
            InetSocketAddress localAddr = new InetSocketAddress(pair.local.address.host, pair.local.address.port);

            // Only the IP of the pair's local candidate is compared with the address the packet
            // arrived on; the remote side is compared by IP and port.
            InetAddress localIp = ev.getSourceAddress();

            // response must come from the remote address and arrive on the local address of the pair
            if (peerAddr.equals(remoteAddr) && localAddr.getAddress().equals(localIp)) {
                has_address_check_passed = true;
            } else {
                Log.w(TAG, "Non symmetric addresses, set state of pair to Failed: " + pair.toString());
                pair.state = CandidatePair.PairState.Failed;
            }
        }

        if (!has_address_check_passed) {
            return;
        }

        // A missing USERNAME is only logged; a missing FINGERPRINT or XOR-MAPPED-ADDRESS ends
        // processing and leaves the pair in its current state.
        if (!stunMsg.hasUserName2()) {
            Log.w(TAG, "Received binding response missing USERNAME attribute");
        }

        if (!stunMsg.hasFingerprint2()) {
            Log.w(TAG, "Received binding response missing FINGERPRINT attribute");
            return;
        }

        if (!stunMsg.hasXorMappedAddress(stunMsg.getHandle())) {
            Log.w(TAG, "Received binding response missing XOR-MAPPED-ADDRESS attribute");
            return;
        }

        // Saved before markPairSucceeded overwrites the state; the CONTROLLED branch of the
        // nomination switch reads it.
        CandidatePair.PairState stateLast = pair.state;

        // The valid pair is built from two candidates: the local one matching the mapped address,
        // which may be a new peer reflexive one, and the remote candidate of the pair that was
        // checked.
        IceCandidate validLocalCandidate = discoverPeerReflexive(cl, pair, stunMsg);

        CandidatePair validPair = findFirst(cl.checkPairs, new IceFilters.PairIdentityFilter(validLocalCandidate, pair.remote));

        // A newly created valid pair is added to pairsToMonitor only, not to checkPairs.
        if (validPair == null) {
            validPair = new CandidatePair(cl, validLocalCandidate, pair.remote);
            cl.pairsToMonitor.add(validPair);
            Log.i("IceCheckList", "new pair created: " + validPair.toString());
        } else {
            Log.i("IceCheckList", "The candidate pair is already exists: " + validPair.toString());
        }

        IceValidCandidatePair newVp = new IceValidCandidatePair();
        newVp.pair = validPair;
        newVp.generatedFrom = pair;
        newVp.selected = false;

        // Each valid pair entry is added at most once, and the list is sorted again with
        // ValidPairComparator after every insert.
        if (findFirst(cl.validPairs, new IceFilters.PairMatcher(newVp)) == null) {
            cl.validPairs.add(newVp);

            Collections.sort(cl.validPairs, cl.new ValidPairComparator());

            Log.i("IceCheckList", "Added pair to the valid list: " + validPair.toString());

            CandidatePair ncp = findFirst(cl.losingPairs, new IceFilters.PairIdentityFilter(validLocalCandidate, pair.remote));

            // This pair was waiting for nomination. It becomes selected now. The check list
            // completes only once no losing pairs remain.
            if (ncp != null) {
                cl.losingPairs.remove(ncp);
                newVp.selected = true;
                // countLosingPairs on the session listener must report zero before this list is
                // set to Completed and an event of type 11 with data 1 is sent.
                if (cl.listener.countLosingPairs() == 0) {
                    cl.setProcessingState(IceCheckList.ProcessingState.Completed);

                    RtpEvent evFin = new RtpEvent(11);
                    evFin.setData(1);
                    rs.sendEvent(evFin);
                }
            }

        } else {
            Log.i("IceCheckList", "Pair already in the valid list: " + validPair.toString());
        }

        // markPairSucceeded updates the pair that was checked; this differs from validPair when
        // the mapped address belongs to another local candidate.
        markPairSucceeded(cl, pair);

        Log.w(TAG, "updateNominatedFlagOnBindingResponse\nvalidPair: " + validPair.toString() + "\nsucceededPair: " + pair.toString());

        // A CONTROLLING agent nominates when its request carried USE-CANDIDATE; a CONTROLLED agent
        // nominates when the checked pair was InProgress before this response.
        switch (cl.listener.role) {
            case IceRole.ROLE_CONTROLLING:
                if (pair.useCandidate)
                    validPair.nominated = true;
                break;
            case IceRole.ROLE_CONTROLLED:
                if (stateLast == CandidatePair.PairState.InProgress)
                    validPair.nominated = true;
                break;
            default:
                break;
        }

        cl.concludeProcessing(rs);
    }

    /**
     * Returns the RTP local port for data 0 and that port plus one for data 1. Any event type
     * other than 1 gives -1.
     */
    private static int selectLocalPort(RtpSession rs, RtpEvent ev) {

        // Data 1 yields the RTP port plus one, so RTP port 5004 gives 5005.
        if (ev.getEventType() != 1) {
            return -1;
        }

        switch (ev.getData()) {
            case 0:
                return rs.getLocalPort();
            case 1:
                return rs.getLocalPort() + 1;
            default:
                return -1;
        }
    }

    /**
     * Looks up the local candidate for the XOR-MAPPED-ADDRESS of a response and creates a
     * peer reflexive candidate if none is known yet.
     */
    private static IceCandidate discoverPeerReflexive(IceCheckList cl, CandidatePair succeededPair, StunMessage stunMsg) {

        // handleBindingResponse calls this only after hasXorMappedAddress returned true.
        InetSocketAddress xorMappedAddress = stunMsg.getXorMappedAddress2();

        TransportAddress localTransportAddress =
                new TransportAddress(xorMappedAddress.getAddress().getHostAddress(), xorMappedAddress.getPort());

        IceCandidate validLocalCandidate = findFirst(cl.localCandidates, new IceFilters.AddressFilter(localTransportAddress));

        if (validLocalCandidate == null) {

            Log.i(TAG, "Discovered peer reflexive candidate " + localTransportAddress.toString());

            // The new peer reflexive candidate keeps the component of the checked pair's local
            // candidate and takes that candidate as its base; assignFoundation then gives it a
            // foundation.
            validLocalCandidate = cl.addLocalCandidate(
                    "prflx",
                    localTransportAddress.host,
                    localTransportAddress.port,
                    succeededPair.local.componentId,
                    succeededPair.local);

            cl.assignFoundation(validLocalCandidate);
        }

        return validLocalCandidate;
    }

    public static <T> T findFirst(Iterable<T> iterable, IceFilters.Predicate<T> predicate) {

        // Scans in iteration order and returns the first match; it returns null when nothing
        // matches or the iterable is empty.
        Iterator<T> it = iterable.iterator();

        while (it.hasNext()) {
            T item = it.next();
            if (predicate.test(item))
                return item;
        }

        return null;
    }

    /**
     * Sends a binding error response with error class 4 and the given number and reason phrase.
     */
    private static void sendErrorResponse(RtpSession rs, RtpEvent ev, StunMessage stunMsg, int errorCode, String errorPhrase, InetSocketAddress peerAddr) {

        // Error responses carry FINGERPRINT but no MESSAGE-INTEGRITY, hence encodeWithKey(null);
        // the magic cookie and transaction id are copied from the request.
        StunMessage response = new StunMessage();

        try {

            response.setMagicCookie2(stunMsg.getMagicCookie2());

            TransactionId transactionId = new TransactionId(stunMsg.getTransactionId2());

            response.setTransactionId2(transactionId.bytes);

            // binding error response
            response.setType2(273);

            // Class 4 with the given number gives code 400 for 0, 401 for 1 and 487 for 87.
            response.setError(response.getHandle(), 4, errorCode, errorPhrase);

            response.enableFingerprint();

            byte[] encodedResponse = response.encodeWithKey(null);

            if (encodedResponse.length > 0) {

                // The socket and port come from the receiving event, so the error leaves on the
                // socket the request arrived on.
                int localSocket = selectLocalSocket(rs, ev);
                int localPort = selectLocalPort(rs, ev);

                InetAddress localIp = ev.getSourceAddress();

                Log.i(TAG, String.format("Send error response '%s': %s --> %s [%s]",
                        errorPhrase, new InetSocketAddress(localIp, localPort).toString(), peerAddr.toString(), transactionId.toString()));

                IceNetwork.sendPacket(localSocket, encodedResponse, peerAddr);
            }

        } finally {
            response.release();
        }
    }

    public static int elapsedMillis(Date date1, Date date2) {
        // Returns date1 minus date2 in ms, cast to int. A negative difference, where date2 is
        // later, gives Integer.MAX_VALUE: 1000 and 1500 give MAX_VALUE, while 1500 and 1000 give
        // 500.
        int diff = (int) (date1.getTime() - date2.getTime());

        return (diff < 0) ? Integer.MAX_VALUE : diff;
    }

    /**
     * Sends a binding indication (keep alive) for the given pair.
     */
    public static void sendIndication(CandidatePair pair, RtpSession rs) {

        StunMessage ind = new StunMessage();

        try {

            int localPort;

            // localPort holds a socket descriptor here, chosen by component 1 (RTP) or 2 (RTCP);
            // any other component returns without sending, and finally still releases the message.
            switch (pair.local.componentId) {
                case 1:
                    localPort = rs.getRtpSocketFd();
                    break;
                case 2:
                    localPort = rs.getRtcpSocketFd();
                    break;
                default:
                    return;
            }

            InetSocketAddress peerAddr = new InetSocketAddress(pair.remote.address.host, pair.remote.address.port);

            // buildRequest fills the header, then the type is changed to 17 (0x011), whose class
            // bits 0x010 mark an indication.
            ind.buildRequest(null, 1);

            // binding indication
            ind.setType2(17);

            ind.enableFingerprint();

            byte[] encodedResponse = ind.encodeWithKey(null);

            if (encodedResponse.length > 0) {

                Log.i(TAG, String.format("Send indication for pair %s to %s", pair.toString(), peerAddr.toString()));

                IceNetwork.sendPacket(localPort, encodedResponse, peerAddr);
            }

        } finally {
            ind.release();
        }
    }

    /**
     * Marks the pair Succeeded and unfreezes the Frozen pairs with the same foundations.
     */
    private static void markPairSucceeded(IceCheckList cl, CandidatePair pair)
    {
        pair.state = CandidatePair.PairState.Succeeded;

        // Only pairs in checkPairs with both the same local and the same remote foundation move
        // from Frozen to Waiting; the succeeded pair itself is skipped.
        for (final CandidatePair p : cl.checkPairs) {
            if (p != pair &&
                    p.state == CandidatePair.PairState.Frozen &&
                    p.local.foundation.equals(pair.local.foundation) &&
                    p.remote.foundation.equals(pair.remote.foundation)) {
                Log.i(TAG, "Change state from Frozen to Waiting. Pair: " + p.toString());
                p.state = CandidatePair.PairState.Waiting;
            }
        }
    }

    /**
     * Sends (or retransmits) the binding request of a connectivity check for the given pair.
     */
    static void performConnectivityCheck(IceCheckList cl, CandidatePair pair, RtpSession rs) {

        // The first pending transaction for this pair, found by equals, is reused for
        // retransmissions and for logging.
        IceTransaction leftoverTransaction = null;

        for (final IceTransaction t : cl.pendingTasks) {
            if (t.candidatePair.equals(pair)) {
                leftoverTransaction = t;
                break;
            }
        }

        // An InProgress pair means this call is a retransmission or a triggered recheck; any other
        // state starts a new transaction.
        if (pair.state == CandidatePair.PairState.InProgress) {

            if (leftoverTransaction == null) {
                Log.e(TAG, "No transaction found for InProgress pair");
                return;
            }

            // A triggered flag, set by handleBindingRequest while the check was running, turns
            // this call into a requeue. The pair goes back to Waiting as a triggered check unless
            // it carries USE-CANDIDATE, and nothing is sent.
            if (pair.triggered) {

                pair.triggered = false;
                if (!pair.useCandidate) {
                    pair.state = CandidatePair.PairState.Waiting;

                    cl.addTriggeredCheck(pair);
                }
                return;

            } else {
                // Retransmission backoff: timeout starts at 200 after the first send and doubles
                // on each retry (400, 800 and so on). The eighth retry marks the pair Failed
                // without sending, so at most seven retransmissions follow the first request, the
                // last with timeout 25600.
                pair.retries++;
                if (pair.retries > 7) {
                    pair.state = CandidatePair.PairState.Failed;
                    return;
                }

                pair.timeout *= 2;
            }
        }

        pair.checkedAt = new Date();

        CandidatePair candidatePair = pair;

        int localPort;

        switch (candidatePair.local.componentId) {
            case 1:
                localPort = rs.getRtpSocketFd();
                break;
            case 2:
                localPort = rs.getRtcpSocketFd();
                break;
            default:
                return;
        }

        StunMessage msg = new StunMessage();

        try {

            // USERNAME is the remote fragment, a colon, then the local fragment, which is the
            // layout checkUsername expects on the peer; per-list remote credentials win over the
            // session-wide ones when set.
            String username = String.format("%s:%s", (cl.remoteUfrag == null ? cl.listener.remoteUfrag : cl.remoteUfrag), cl.listener.localUfrag);
            String remotePassword = cl.remotePassword == null ? cl.listener.remotePassword : cl.remotePassword;

            msg.buildRequest(username, 1);

            msg.enableMessageIntegrity();

            msg.enableFingerprint();

            InetSocketAddress peerAddr =
                    new InetSocketAddress(candidatePair.remote.address.host, candidatePair.remote.address.port);

            // priority the candidate would have as a peer reflexive candidate
            long peer_reflexive_priority =
                    (long) ((IceCandidate.getTypeCode(IceCandidate.CandidateType.PeerReflexiveCandidate) << 24) & 0xFF000000) |
                            (candidatePair.local.priority & 0x00FFFFFF);

            // The top 8 bits carry the peer reflexive type code and the low 24 bits are copied
            // from the local candidate's priority; type code t with local priority 0x7E0000FF
            // gives (t << 24) | 0x0000FF.
            msg.setPriority(msg.getHandle(), peer_reflexive_priority);

            // USE-CANDIDATE is added only when this agent is CONTROLLING and the pair is flagged
            // for nomination; the role attribute sent carries the session tie breaker.
            if (cl.listener.role == IceRole.ROLE_CONTROLLING && candidatePair.useCandidate) {
                msg.setHasUseCandidate(msg.getHandle(), true);
            }

            switch (cl.listener.role) {
                case IceRole.ROLE_CONTROLLED:
                    msg.setIceControlled(msg.getHandle(), cl.listener.tieBreaker);
                    break;
                case IceRole.ROLE_CONTROLLING:
                    msg.setIceControlling(msg.getHandle(), cl.listener.tieBreaker);
                    break;
                default:
                    break;
            }

            if (candidatePair.state == CandidatePair.PairState.InProgress) {
                // a retransmission reuses the transaction id
                msg.setTransactionId2(leftoverTransaction.transactionId.bytes);
            } else {

                // A first send keeps the transaction id generated for the message and records it
                // with the pair in pendingTasks, so that responses can be matched back.
                byte[] transactionId = msg.getTransactionId2();
                IceTransaction t = new IceTransaction();
                t.candidatePair = pair;
                t.transactionId = new TransactionId(transactionId);
                cl.pendingTasks.add(t);
                leftoverTransaction = t;

                Log.v("IceCheckList", "Transaction created: " + t.transactionId.toString());
            }

            // Integrity is keyed with the remote password, the key the peer checks against its own
            // local password.
            byte[] msgB = msg.encodeWithKey(remotePassword);

            if (msgB != null && msgB.length > 0) {
                Log.i(TAG, pair.state == CandidatePair.PairState.InProgress ?
                        String.format("Retransmit (%d) binding request for %s [%s]  to %s", pair.retries, pair.toString(), leftoverTransaction.toString(), peerAddr.toString()) :
                        String.format("Send binding request for %s pair %s [%s] to %s", pair.state.name(), pair.toString(), leftoverTransaction.toString(), peerAddr.toString()));

                IceNetwork.sendPacket(localPort, msgB, peerAddr);

                // State advances only after a non-empty encoding has been sent: timeout 200 and
                // retries 0 are set, the current role is saved for 487 handling, and the pair
                // becomes InProgress.
                if (pair.state != CandidatePair.PairState.InProgress) {
                    pair.timeout = 200;
                    pair.retries = 0;

                    pair.role = cl.listener.role;

                    pair.state = CandidatePair.PairState.InProgress;
                }
            }

        } finally {
            msg.release();
        }
    }

    /**
     * Parses an incoming STUN packet and dispatches it by message class.
     */
    public static void handleIncomingStun(IceCheckList cl, RtpSession rs, RtpEvent ev)
    {
        StunMessage stunMsg = new StunMessage();

        try {

            // An unparsable packet returns early, and finally still releases the message.
            if (!stunMsg.parseMessage(stunMsg.getHandle(), ev.getHandle())) {
                Log.w(TAG, "Received invalid STUN packet");
                return;
            }

            InetSocketAddress srcAddr = ev.getEventEndpoint(ev.getHandle());

            TransactionId transactionId = new TransactionId(stunMsg.getTransactionId2());

            int localPort;

            int data = ev.getData();

            // localPort is used only to log destAddr; unknown data stops processing before
            // dispatch.
            switch (data) {
                case 0:
                    localPort = rs.getLocalPort();
                    break;
                case 1:
                    localPort = rs.getLocalPort() + 1;
                    break;
                default:
                    Log.e(TAG, String.format("Unknown event data %d received from %s [%s]", data, srcAddr.toString(), transactionId.toString()));
                    return;
            }

            InetAddress localIp = ev.getSourceAddress();

            InetSocketAddress destAddr = new InetSocketAddress(localIp, localPort);

            // class bits of the message type: 0x000 request, 0x010 indication, 0x100 success response, 0x110 error response
            if ((stunMsg.getType2() & 0x110) == 0) {

                Log.i(TAG, String.format("Recv binding request on %s from %s [%s]", destAddr.toString(), srcAddr.toString(), transactionId.toString()));

                // Any request goes to handleBindingRequest; only the class bits are tested, not
                // the method.
                handleBindingRequest(cl, rs, ev, stunMsg, srcAddr);

            } else if ((stunMsg.getType2() & 0x110) == 0x100) {

                // The success type 0x0101 masked with 0x110 gives 0x100, so it is handled here; an
                // error type 0x0111 gives 0x110.
                Log.i(TAG, String.format("Recv binding response on %s from %s [%s]", destAddr.toString(), srcAddr.toString(), transactionId.toString()));

                handleBindingResponse(cl, rs, ev, stunMsg, srcAddr);

            } else if ((stunMsg.getType2() & 0x110) == 0x110) {

                Log.i(TAG, String.format("Recv error response on %s from %s [%s]", destAddr.toString(), srcAddr.toString(), transactionId.toString()));

                handleErrorResponse(cl, rs, ev, stunMsg, srcAddr);

            } else if ((stunMsg.getType2() & 0x110) == 0x010) {

                // Indications, such as the keep-alives sendIndication produces, are only logged.
                Log.i(TAG, String.format("Recv indication on %s from %s [%s]", destAddr.toString(), srcAddr.toString(), transactionId.toString()));

            } else {
                Log.i(TAG, String.format("STUN message type %d not handled (received on %s from %s)", stunMsg.getType2(), destAddr.toString(), srcAddr.toString()));
            }

        } finally {
            stunMsg.release();
        }
    }
}
