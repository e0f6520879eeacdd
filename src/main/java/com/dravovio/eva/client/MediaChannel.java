/*
 * Base class for one RTP media stream, audio or video; subclasses supply codecs and SDP media
 * selection and react to start, stop and error callbacks. ICE or STUN results set the local
 * RTP/RTCP addresses and ICE attributes, which buildSdp turns into the local media description.
 * applyRemoteSdp then matches a codec between the local and remote descriptions, works out the
 * stream direction and sets up the lazily created RtpSession. writeFrame and write send outgoing
 * data on that session, receivePackets drains incoming packets into packetFilter, and destroy
 * releases the session's handle so a later call can build a new one.
 */
package com.dravovio.eva.client;

import android.text.TextUtils;
import android.util.Log;

import com.dravovio.eva.client.ice.IceCandidate;
import com.dravovio.eva.client.ice.IceCheckList;
import com.dravovio.eva.client.ice.IceCheckList.ProcessingState;
import com.dravovio.eva.client.ice.IceChecks;
import com.dravovio.eva.client.ice.IceChecks.IceRole;
import com.dravovio.eva.client.ice.IceFilters.SelectedPairFilter;
import com.dravovio.eva.client.ice.IceFilters.SelectedIdFilter;
import com.dravovio.eva.client.ice.IceSession;
import com.dravovio.eva.client.ice.IceValidCandidatePair;
import com.dravovio.eva.client.ice.TransportAddress;
import com.dravovio.eva.client.stun.StunResult;

import java.util.ArrayList;
import java.util.Locale;

public abstract class MediaChannel implements FrameSink {
    /**
     * Taken from the runtime subclass, so every log line names the concrete channel.
     */
    protected final String tag = getClass().getSimpleName();
    protected enum MediaType {
        AUDIO, VIDEO
    }
    /**
     * Picks the ICE check list (0 for audio, 1 for video), is passed as an ordinal to RtpSession,
     * and gives the lowercased media name in the m= line.
     */
    final MediaType mediaType;
    /**
     * Set to true only when the chosen ICE check list is Completed. It adds a=nortpproxy to the
     * SDP and makes isRemoteAddressChanged compare against remoteIceRtp.
     */
    private boolean proxyBypass = false;
    private String iceUfrag = null;
    private String icePwd = null;
    /**
     * When set, this address supplies the m= port and the c= line, and it lets buildSdp write the
     * ICE attributes. Both applyIceResult and applyStunResult set it.
     */
    private TransportAddress localRtpAddress = null;
    private TransportAddress localRtcpAddress = null;
    private TransportAddress remoteIceRtp = null;
    private TransportAddress remoteIceRtcp = null;
    private boolean iceMismatch = false;
    /**
     * Rebuilt on each applyIceResult call; each entry becomes one a=candidate line.
     */
    private ArrayList<IceCandidate> iceCandidates = new ArrayList<>();
    /**
     * Filled only when ICE has completed with this side controlling, RTP first and then RTCP, so
     * buildSdp numbers them 1 and 2.
     */
    private ArrayList<TransportAddress> remoteCandidates = new ArrayList<>();
    private RtpSession session;
    RtpEventQueue eventQueue;
    /**
     * currentMode is the direction negotiated by applyRemoteSdp, while mode is the configured
     * direction. Both start out equal.
     */
    Direction currentMode;
    Direction mode;
    PacketFilter packetFilter;
    /**
     * Holds packetFilter between pause and resume.
     */
    private PacketFilter pausedPacketFilter;
    /**
     * While true, write and writeFrame drop everything, and receivePackets releases packets
     * because packetFilter is null.
     */
    boolean paused;

    protected abstract void onError();
    public abstract String getMediaName();
    protected abstract void onStart();
    protected abstract void onSendReady();
    protected abstract void onRecvStop();
    protected abstract void onSendStop();
    protected abstract CodecInfo[] getCodecs();
    protected abstract CodecInfo selectCodec(SdpRtpMap sdpRtpMap);
    protected abstract SdpMedia selectMedia(SdpSession sdpSession);

    protected MediaChannel(Direction mode, MediaType mediaType) {
        this.mode = mode;
        this.currentMode = mode;
        this.mediaType = mediaType;
    }

    private String getLocalRtcpAddress() {
        return this.localRtcpAddress != null ? this.localRtcpAddress.host : null;
    }

    private int getLocalRtcpPort() {
        // Unlike the RTP port there is no fallback to the session's bound port: with no RTCP
        // address this gives 0, which buildSdp reads as having no a=rtcp line to write.
        return (this.currentMode == Direction.INACTIVE || this.localRtcpAddress == null) ? 0 : this.localRtcpAddress.port;
    }

    @Override
    public final void flush() {
        // Resetting lastTimestamp to 0 lets the next writeFrame with any positive timestamp
        // through. For example, after a digit blocked frames up to 1459, a frame stamped 100 is
        // sent.
        if (this.session != null) {
            this.session.lastTimestamp = 0;
        }
    }

    /**
     * With a null ice, the ICE state is cleared. Audio uses check list 0 and video uses list 1; if
     * that list is absent, nothing changes. SelectedCandidates is used here as an RTP/RTCP pair:
     * rtpAddress holds RTP and rtcpAddress holds RTCP.
     */
    public final void applyIceResult(IceSession ice, TransportAddress rtpAddress, TransportAddress rtcpAddress) {
        if (ice != null) {
            IceCheckList checkList = null;
            // Any media type other than these two leaves checkList null, which changes nothing.
            switch (this.mediaType) {
                case AUDIO:
                    if (ice.checkLists.size() > 0) {
                        checkList = ice.checkLists.get(0);
                        break;
                    }
                    break;
                case VIDEO:
                    if (ice.checkLists.size() > 1) {
                        checkList = ice.checkLists.get(1);
                        break;
                    }
                    break;
            }
            if (checkList != null) {
                IceCheckList.SelectedCandidates sel;
                // A Completed list also turns on proxyBypass; any other state turns it off and
                // picks candidates by selected id below.
                if (checkList.state == ProcessingState.Completed) {
                    this.proxyBypass = true;
                    sel = checkList.getSelectedCandidates(true);
                } else {
                    this.proxyBypass = false;
                    sel = checkList.new SelectedCandidates();
                    // Without completion, the selection counts only if candidates for both ids 1
                    // and 2 are found. Otherwise rtpAddress and rtcpAddress are used.
                    IceCandidate rtpCandidate = IceChecks.findFirst(checkList.localCandidates, new SelectedIdFilter(1));
                    if (rtpCandidate != null) {
                        sel.rtpAddress = rtpCandidate.address;
                        IceCandidate rtcpCandidate = IceChecks.findFirst(checkList.localCandidates, new SelectedIdFilter(2));
                        if (rtcpCandidate != null) {
                            sel.rtcpAddress = rtcpCandidate.address;
                        }
                        sel.hasSelection = true;
                        if (rtcpCandidate == null) {
                            sel.hasSelection = false;
                        }
                    }
                }
                Log.i(this.tag, "ICE selected local address is " + sel.rtpAddress);
                // Without a full selection, the addresses passed by the caller are used, even if
                // they are null.
                if (sel.hasSelection) {
                    this.localRtpAddress = sel.rtpAddress;
                    this.localRtcpAddress = sel.rtcpAddress;
                } else {
                    this.localRtpAddress = rtpAddress;
                    this.localRtcpAddress = rtcpAddress;
                }
                // The local ufrag and password are stored for the a=ice-ufrag and a=ice-pwd lines.
                this.iceUfrag = checkList.listener.localUfrag;
                this.icePwd = checkList.listener.localPassword;
                this.iceMismatch = checkList.mismatch;
                // The list is cleared first so repeated calls don't add up. If the state is
                // neither Running nor Completed, it stays empty and no a=candidate lines are
                // written.
                this.iceCandidates.clear();
                if (checkList.state == ProcessingState.Running || checkList.state == ProcessingState.Completed) {
                    // Only components 1 (RTP) and 2 (RTCP) are kept; any other component id is
                    // skipped.
                    for (IceCandidate localCandidate : checkList.localCandidates) {
                        TransportAddress transportAddress;
                        if (localCandidate.componentId == 1) {
                            transportAddress = this.localRtpAddress;
                        } else if (localCandidate.componentId == 2) {
                            transportAddress = this.localRtcpAddress;
                        } else {
                            continue;
                        }
                        // If the address is missing, this check list's selection for the
                        // component is used as a fallback.
                        if (transportAddress == null && ice.checkLists.size() > 0) {
                            IceCheckList.SelectedCandidates cand = checkList.getSelectedCandidates(false);
                            if (cand.hasSelection) {
                                transportAddress = localCandidate.componentId == 1 ? cand.rtpAddress : cand.rtcpAddress;
                            } else {
                                Log.w(this.tag, "If ICE has completed successfully, rtp_addr should be set!");
                            }
                        }
                        if (checkList.state != ProcessingState.Completed || localCandidate.address.equals(transportAddress)) {
                            IceCandidate copy = new IceCandidate(localCandidate);
                            // The base address becomes raddr/rport only when a base exists and is
                            // another candidate. It is set on the copy, not on localCandidate.
                            if (!(localCandidate.base == null || localCandidate.base == localCandidate)) {
                                copy.relatedAddress = localCandidate.base.address;
                            }
                            this.iceCandidates.add(copy);
                        }
                    }
                }
                // Outside this branch, remoteCandidates and remoteIceRtp keep what they held
                // before.
                if (checkList.state == ProcessingState.Completed && ice.role == IceRole.ROLE_CONTROLLING) {
                    this.remoteCandidates.clear();
                    sel = checkList.new SelectedCandidates();
                    // The remote side counts only if valid pairs for both components 1 and 2 are
                    // found. If only RTP is found, hasSelection ends false and nothing is stored.
                    IceValidCandidatePair candidate = IceChecks.findFirst(checkList.validPairs, new SelectedPairFilter(1));
                    if (candidate != null) {
                        sel.rtpAddress = candidate.pair.remote.address;
                        candidate = IceChecks.findFirst(checkList.validPairs, new SelectedPairFilter(2));
                        if (candidate != null) {
                            sel.rtcpAddress = candidate.pair.remote.address;
                        }
                        sel.hasSelection = true;
                        if (candidate == null) {
                            sel.hasSelection = false;
                        }
                    }
                    if (sel.hasSelection) {
                        // New TransportAddress objects are built from the pair's host and port;
                        // RTP is added before RTCP.
                        this.remoteIceRtp = new TransportAddress(sel.rtpAddress.host, sel.rtpAddress.port);
                        this.remoteCandidates.add(this.remoteIceRtp);
                        this.remoteIceRtcp = new TransportAddress(sel.rtcpAddress.host, sel.rtcpAddress.port);
                        this.remoteCandidates.add(this.remoteIceRtcp);
                    }
                }
                return;
            }
            return;
        }
        // With no ICE, getLocalRtpPort falls back to the session's own port, and buildSdp omits
        // the c= line and the ICE attributes.
        this.proxyBypass = false;
        this.localRtpAddress = null;
        this.localRtcpAddress = null;
        this.remoteIceRtp = null;
        this.remoteIceRtcp = null;
        this.iceUfrag = null;
        this.icePwd = null;
        this.iceMismatch = false;
        this.iceCandidates.clear();
        this.remoteCandidates.clear();
    }

    public final void applyStunResult(StunResult stunResult) {
        // A null result leaves every address unchanged. A non-null result replaces both local
        // addresses, including any set by ICE, but leaves the ICE credentials and candidates as
        // they are.
        if (stunResult != null) {
            Log.i(this.tag, "STUN. External address " + this.mediaType.toString() + " RTP : " + stunResult.getRtpCandidate().getAddress() + ":" + stunResult.getRtpCandidate().getPort());
            Log.i(this.tag, "STUN. External address " + this.mediaType.toString() + " RTCP: " + stunResult.getRtcpCandidate().getAddress() + ":" + stunResult.getRtcpCandidate().getPort());
            this.localRtpAddress = new TransportAddress(stunResult.getRtpCandidate().getAddress(), stunResult.getRtpCandidate().getPort());
            this.localRtcpAddress = new TransportAddress(stunResult.getRtcpCandidate().getAddress(), stunResult.getRtcpCandidate().getPort());
        }
    }

    @Override
    public final void write(byte[] buffer, int offset, int length, long timestamp) {
        // Unlike writeFrame, this neither checks nor updates lastTimestamp, and it does not send
        // pending DTMF.
        if (!this.paused && this.session != null) {
            this.session.sendData(buffer, offset, length, timestamp);
        }
    }

    /**
     * Frames with a timestamp not above lastTimestamp are dropped. A pending DTMF digit replaces
     * the frame and blocks 460 timestamp units. For example, a digit sent at 1000 sets 1459, so
     * frames up to 1459 are dropped and 1460 is sent. The length check runs only when the frame
     * itself is sent.
     */
    @Override
    public final void writeFrame(byte[] buffer, int length, long timestamp) {
        if (!this.paused && this.session != null && timestamp > this.session.lastTimestamp) {
            // At most one digit is taken per call, so several queued digits use up successive
            // frames.
            Character eventCode = this.session.pendingDtmf.poll();
            if (eventCode != null) {
                this.session.sendDtmf(this.session.getHandle(), eventCode.charValue(), timestamp);
                this.session.lastTimestamp = (timestamp + 460) - 1;
                return;
            }
            if (length > buffer.length) {
                throw new IllegalArgumentException("The \"length\" is too big");
            }
            this.session.lastTimestamp = timestamp;
            // The frame is always sent from offset 0.
            this.session.send(this.session.getHandle(), buffer, 0, length, timestamp);
        }
    }

    public final boolean isLocalAddressChanged(SipOperation op) {
        SdpMedia media = selectMedia(op.getLocalSession());
        if (media != null && media.getPortNumber() > 0) {
            String addr = media.getAddressText();
            int port = media.getPortNumber();
            if (!(this.localRtpAddress == null || (StringUtils.equalsNullSafe(addr, this.localRtpAddress.host) && port == this.localRtpAddress.port))) {
                Log.i(this.tag, String.format("Local(external) RTP address was changed: %s:%d --> %s", new Object[]{addr, Integer.valueOf(port), this.localRtpAddress.toString()}));
                return true;
            }
        }
        return false;
    }

    public final boolean isRemoteAddressChanged(SipOperation op) {
        SdpMedia media = selectMedia(op.getRemoteSession());
        // This creates and binds the session if none exists yet.
        RtpSession session = getOrCreateSession();
        String address = session.getRemoteHost();
        int port = session.getRemotePortNumber();
        // Before the session has a remote host and port, this reports no change.
        if (address != null && port > 0 && media != null && media.getPortNumber() > 0) {
            String sdpAddr = media.getAddressText();
            int sdpPort = media.getPortNumber();
            // With proxy bypass, the ICE-chosen remote RTP address stands in for the SDP
            // connection address.
            if (this.proxyBypass && this.remoteIceRtp != null) {
                sdpAddr = this.remoteIceRtp.host;
                sdpPort = this.remoteIceRtp.port;
            }
            if (!StringUtils.equalsNullSafe(sdpAddr, address) || sdpPort != port) {
                Log.i(this.tag, String.format("Remote RTP address was changed: %s:%d --> %s:%d", new Object[]{address, Integer.valueOf(port), sdpAddr, Integer.valueOf(sdpPort)}));
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a codec, derives the direction, updates the session's codecs and remote address, and
     * then starts each enabled direction. Any failure, including the exceptions thrown below, ends
     * in onError.
     */
    public final void applyRemoteSdp(SipOperation op) {
        String address;
        boolean isNewAddress;
        try {
            CodecInfo codec;
            SdpMedia localMedia = selectMedia(op.getLocalSession());
            SdpMedia remoteMedia = selectMedia(op.getRemoteSession());
            // If either side lacks the selected media or has port 0, control falls through to
            // onError further down.
            if (localMedia != null && localMedia.getPortNumber() > 0 && remoteMedia != null && remoteMedia.getPortNumber() > 0) {
                CodecInfo codec2;
                SdpRtpMap localMediaMap = localMedia.getRtpMapEntry();
                SdpRtpMap remoteMediaMap = remoteMedia.getRtpMapEntry();
                // Finds the first remote rtpmap entry whose name (ignoring case) and sample rate
                // match any local entry, which becomes localMediaMap: the answer's order wins.
                while (remoteMediaMap != null) {
                    // For example, with remote [PCMU/8000, opus/48000] and local [opus/48000],
                    // PCMU fails against opus. The local list then runs out and restarts, the
                    // remote list moves on to opus, and that pair matches.
                    String codecName = remoteMediaMap.codecName();
                    if (!TextUtils.isEmpty(codecName) && codecName.equalsIgnoreCase(localMediaMap.codecName()) && remoteMediaMap.sampleRateHz() == localMediaMap.sampleRateHz()) {
                        break;
                    }
                    long handle = localMediaMap.getNext(localMediaMap.handle);
                    if (handle != 0) {
                        localMediaMap = new SdpRtpMap(handle);
                        continue;
                    }
                    localMediaMap = localMedia.getRtpMapEntry();
                    handle = remoteMediaMap.getNext(remoteMediaMap.handle);
                    if (handle != 0) {
                        remoteMediaMap = new SdpRtpMap(handle);
                    } else {
                        remoteMediaMap = null;
                    }
                }
                // With no match, remoteMediaMap ends null.
                if (localMediaMap == null || remoteMediaMap == null) {
                    onError();
                    return;
                }
                RtpSession session = getOrCreateSession();
                Direction lastMode = this.currentMode;
                address = remoteMedia.getAddressText();
                Direction newMode = !"0.0.0.0".equals(address) ? Direction.fromValue(localMedia.getMode(localMedia.handle)) : Direction.INACTIVE;
                // A local recvonly or sendonly is kept only if the configured mode allows that
                // direction; any other value is replaced by the configured mode. For example,
                // local sendrecv with mode RECVONLY gives RECVONLY, and local recvonly with mode
                // SENDONLY gives INACTIVE.
                switch (newMode) {
                    case INACTIVE:
                        break;
                    case RECVONLY:
                        if (this.mode == Direction.INACTIVE || this.mode == Direction.SENDONLY) {
                            newMode = Direction.INACTIVE;
                        }
                        break;
                    case SENDONLY:
                        if (this.mode == Direction.INACTIVE || this.mode == Direction.RECVONLY) {
                            newMode = Direction.INACTIVE;
                        }
                        break;
                    default:
                        newMode = this.mode;
                        break;
                }
                this.currentMode = newMode;
                // On a change, each direction the new mode disables is stopped and its cached
                // codec cleared. recvCodec tracks the receive payload and pairs with
                // onRecvStop; sendCodec tracks the send payload and pairs with onSendStop.
                if (this.currentMode != lastMode) {
                    Log.i(this.tag, "Change RTP session mode");
                    switch (this.currentMode) {
                        case INACTIVE:
                            session.recvCodec = null;
                            onRecvStop();
                            session.sendCodec = null;
                            onSendStop();
                            break;
                        case RECVONLY:
                            session.sendCodec = null;
                            onSendStop();
                            break;
                        case SENDONLY:
                            session.recvCodec = null;
                            onRecvStop();
                            break;
                    }
                }
                // If the cached receive codec differs from the matched remote entry in name
                // (ignoring case), clock rate or fmtp, it is cleared and receive is stopped, so
                // the block below sets it up again.
                codec2 = session.recvCodec;
                if (codec2 == null || !codec2.name.equalsIgnoreCase(remoteMediaMap.codecName()) || codec2.clockRate != remoteMediaMap.sampleRateHz() || !StringUtils.equalsNullSafe(codec2.profile, remoteMediaMap.fmtpParams())) {
                    session.recvCodec = null;
                    onRecvStop();
                }
                // The same check for the send codec, against the matched local entry.
                codec = session.sendCodec;
                if (codec == null || !codec.name.equalsIgnoreCase(localMediaMap.codecName()) || codec.clockRate != localMediaMap.sampleRateHz() || !StringUtils.equalsNullSafe(codec.profile, localMediaMap.fmtpParams())) {
                    session.sendCodec = null;
                    onSendStop();
                }
                int port = remoteMedia.getPortNumber();
                isNewAddress = !StringUtils.equalsNullSafe(address, session.getRemoteHost()) || port != session.getRemotePortNumber();
                // codec2 and codec hold the codecs read before any clearing, so a payload number
                // change still resets the session. For example, a receive codec with payload 0 and
                // a remote entry now at 8 triggers a reset.
                if (isNewAddress || ((codec2 != null && codec2.payloadType != remoteMediaMap.payloadTypeNumber()) || (codec != null && codec.payloadType != localMediaMap.payloadTypeNumber()))) {
                    Log.i(this.tag, "Reset RTP session");
                    session.resetSession();
                }
                // The remote address is pushed only when it changed and the stream is not
                // inactive.
                if (isNewAddress && this.currentMode != Direction.INACTIVE) {
                    if (address == null) {
                        throw new IllegalArgumentException("The \"address\" is invalid");
                    }
                    if (port <= 0) {
                        throw new IllegalArgumentException("The \"port number\" is invalid");
                    }
                    if (session.setRemoteAddress(session.getHandle(), address, port)) {
                        session.sendData(new byte[0], 0, 0, 0);
                    } else {
                        throw new RuntimeException("Can not set remote address for RTP session");
                    }
                }
                // The receive payload type is set only when recvCodec is null, which is the first
                // time or just after clearing. onStart is called on every successful pass.
                if (this.currentMode == Direction.RECVONLY || this.currentMode == Direction.SENDRECV) {
                    codec = selectCodec(remoteMediaMap);
                    if (codec != null) {
                        if (session.recvCodec == null) {
                            Log.i(this.tag, String.format("Set recv codec info for name = %s, rate = %d, payload = %d, params = %s", new Object[]{codec.name, Integer.valueOf(codec.clockRate), Integer.valueOf(codec.payloadType), codec.profile}));
                            RtpSession.applyPayloadType(codec);
                            if (session.setRecvPayloadType(session.getHandle(), codec.payloadType)) {
                                session.recvCodec = codec;
                            } else {
                                throw new RuntimeException("Can not set recv payload type for RTP session");
                            }
                        }
                        onStart();
                    } else {
                        onRecvStop();
                        Log.e(this.tag, String.format("Can not get recv codec info for name = %s, rate = %d, payload = %d, params = %s", new Object[]{remoteMediaMap.codecName(), Integer.valueOf(remoteMediaMap.sampleRateHz()), Integer.valueOf(remoteMediaMap.payloadTypeNumber()), remoteMediaMap.fmtpParams()}));
                    }
                }
                // This block ends the method in each of its branches; onSendReady follows a
                // successful codec selection.
                if (this.currentMode == Direction.SENDONLY || this.currentMode == Direction.SENDRECV) {
                    codec2 = selectCodec(localMediaMap);
                    if (codec2 != null) {
                        if (session.sendCodec == null) {
                            Log.i(this.tag, String.format("Set send codec info for name = %s, rate = %d, payload = %d, params = %s", new Object[]{codec2.name, Integer.valueOf(codec2.clockRate), Integer.valueOf(codec2.payloadType), codec2.profile}));
                            RtpSession.applyPayloadType(codec2);
                            if (session.setSendPayloadType(session.getHandle(), codec2.payloadType)) {
                                session.sendCodec = codec2;
                            } else {
                                throw new RuntimeException("Can not set send payload type for RTP session");
                            }
                            Log.i(this.tag, String.format("Set remote address = %s port = %d", new Object[]{address, Integer.valueOf(port)}));
                        }
                        onSendReady();
                        return;
                    }
                    onSendStop();
                    Log.e(this.tag, String.format("Can not get send codec info for name = %s, rate = %d, payload = %d, params = %s", new Object[]{localMediaMap.codecName(), Integer.valueOf(localMediaMap.sampleRateHz()), Integer.valueOf(localMediaMap.payloadTypeNumber()), localMediaMap.fmtpParams()}));
                    return;
                }
                return;
            }
            // Reached when either side's media is missing or has port 0.
            onError();
        } catch (Throwable e) {
            Log.e(this.tag, "Setup failed", e);
            onError();
        }
    }

    public void destroy() {
        if (this.session != null) {
            try {
                // A handle of 0 means there is nothing to destroy; zeroing it prevents a second
                // native destroy on this session object.
                if (this.session.handle != 0) {
                    this.session.destroy(this.session.handle);
                    this.session.handle = 0;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // The finally block clears the fields even if destroy throws, so the next
                // getOrCreateSession builds a fresh session and event queue.
                this.session = null;
                this.eventQueue = null;
            }
        }
    }

    public void pause() {
        // With packetFilter null, receivePackets releases each packet while paused.
        this.pausedPacketFilter = this.packetFilter;
        this.packetFilter = null;
        this.paused = true;
    }

    public void resume() {
        // Restores whatever filter pause saved and empties the saved slot.
        this.packetFilter = this.pausedPacketFilter;
        this.pausedPacketFilter = null;
        this.paused = false;
    }

    public final String getLocalRtpAddress() {
        return this.localRtpAddress != null ? this.localRtpAddress.host : null;
    }

    public final int getLocalRtpPort() {
        // An inactive stream advertises port 0. Otherwise the external address wins, and after
        // that the session's own bound port, which may create the session.
        if (this.currentMode == Direction.INACTIVE) {
            return 0;
        }
        if (this.localRtpAddress != null) {
            return this.localRtpAddress.port;
        }
        return getOrCreateSession().getLocalPort();
    }

    public final RtpSession getOrCreateSession() {
        // The session is created once and bound along with its event queue; only destroy clears
        // it.
        if (this.session == null) {
            this.session = new RtpSession(this.mediaType.ordinal());
            this.session.bindLocalAddress();
            this.eventQueue = this.session.createEventQueue();
        }
        return this.session;
    }

    public final RtpSessionStats getStats() {
        // Null before a session exists or after destroy.
        return this.session != null ? this.session.getStatistics() : null;
    }

    /**
     * Returns an empty string when the configured mode is INACTIVE or there are no codecs. The
     * port, however, follows currentMode, so a stream negotiated as inactive is listed with port
     * 0.
     */
    public final String buildSdp() {
        StringBuilder sdp = new StringBuilder();
        if (this.mode != Direction.INACTIVE) {
            CodecInfo[] codecs = getCodecs();
            if (codecs.length > 0) {
                // For audio on port 4000 with payloads 0 and 8, this builds "m=audio 4000 RTP/AVP
                // 0 8".
                sdp.append(String.format("m=%s %d RTP/AVP", new Object[]{this.mediaType.name().toLowerCase(Locale.US), Integer.valueOf(getLocalRtpPort())}));
                for (CodecInfo c : codecs) {
                    sdp.append(String.format(" %d", new Object[]{Integer.valueOf(c.payloadType)}));
                }
                sdp.append("\r\n");
                if (getLocalRtpAddress() != null) {
                    sdp.append(String.format("c=IN IP4 %s\r\n", new Object[]{getLocalRtpAddress()}));
                }
                // The a=rtcp line is skipped when RTCP sits on the RTP port plus one. With RTP
                // 4000 and RTCP 4001 nothing is written; with RTCP 4005 it writes "a=rtcp:4005",
                // and adds " IN IP4 host" when the hosts differ (ignoring case).
                if (getLocalRtcpAddress() != null && getLocalRtcpPort() != getLocalRtpPort() + 1) {
                    sdp.append(String.format("a=rtcp:%d", new Object[]{Integer.valueOf(getLocalRtcpPort())}));
                    if (getLocalRtpAddress().equalsIgnoreCase(getLocalRtcpAddress())) {
                        sdp.append("\r\n");
                    } else {
                        sdp.append(String.format(" IN IP4 %s\r\n", new Object[]{getLocalRtcpAddress()}));
                    }
                }
                for (CodecInfo c2 : codecs) {
                    sdp.append(String.format("a=rtpmap:%d %s/%d\r\n", new Object[]{Integer.valueOf(c2.payloadType), c2.name, Integer.valueOf(c2.clockRate)}));
                    String profile = c2.profile;
                    // An fmtp line is written only for a non-empty profile.
                    if (profile != null && profile.length() > 0) {
                        sdp.append(String.format("a=fmtp:%d %s\r\n", new Object[]{Integer.valueOf(c2.payloadType), profile}));
                    }
                }
                // sendrecv needs no attribute; other modes give lines such as "a=recvonly".
                if (this.mode != Direction.SENDRECV) {
                    sdp.append(String.format("a=%s\r\n", new Object[]{this.mode.name().toLowerCase(Locale.US)}));
                }
                if (this.proxyBypass) {
                    sdp.append("a=nortpproxy:yes\r\n");
                }
                // A mismatch replaces all other ICE attributes. Otherwise they are written only
                // when a local RTP address is known, and the credentials stay null unless
                // applyIceResult set them.
                if (this.iceMismatch) {
                    sdp.append("a=ice-mismatch\r\n");
                } else if (this.localRtpAddress != null) {
                    if (this.icePwd != null) {
                        sdp.append("a=ice-pwd:" + this.icePwd + "\r\n");
                    }
                    if (this.iceUfrag != null) {
                        sdp.append("a=ice-ufrag:" + this.iceUfrag + "\r\n");
                    }
                    for (IceCandidate c3 : this.iceCandidates) {
                        if (c3.address != null) {
                            sdp.append(String.format("a=candidate:%s %d UDP %d %s %d typ %s", new Object[]{c3.foundation, Integer.valueOf(c3.componentId), Integer.valueOf(c3.priority), c3.address.host, Integer.valueOf(c3.address.port), IceCandidate.getTypeName(c3.type)}));
                        }
                        // A related address adds " raddr host rport port" to the candidate line.
                        if (c3.relatedAddress != null) {
                            sdp.append(String.format(" raddr %s rport %d", new Object[]{c3.relatedAddress.host, Integer.valueOf(c3.relatedAddress.port)}));
                        }
                        sdp.append("\r\n");
                    }
                    int i = 1;
                    String delim = "";
                    if (!this.remoteCandidates.isEmpty()) {
                        sdp.append("a=remote-candidates:");
                        for (TransportAddress remoteCandidate : this.remoteCandidates) {
                            sdp.append(String.format("%s%d %s %d", new Object[]{delim, Integer.valueOf(i), remoteCandidate.host, Integer.valueOf(remoteCandidate.port)}));
                            if (i == 1) {
                                delim = " ";
                            }
                            i++;
                        }
                        sdp.append("\r\n");
                    }
                }
            }
        }
        return sdp.toString();
    }

    public final void receivePackets() {
        if (this.session != null) {
            // One elapsed-time reading is taken for the whole drain.
            long packetTime = this.session.getElapsedTime();
            // The loop runs until receivePacket returns null or the thread is interrupted.
            while (!Thread.currentThread().isInterrupted()) {
                RtpPacket packet = this.session.receivePacket(packetTime);
                if (packet != null) {
                    // Packets the filter does not accept, or every packet when there is no filter,
                    // are released here; accepted packets are not released here.
                    if (this.packetFilter == null || !this.packetFilter.accept(packet)) {
                        packet.release();
                    }
                } else {
                    return;
                }
            }
        }
    }

    public final void resetSession() {
        // Unlike isRemoteAddressChanged, this does nothing when no session exists, rather than
        // creating one.
        if (this.session != null) {
            this.session.resetSession();
        }
    }
}
