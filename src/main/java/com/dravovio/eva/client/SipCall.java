package com.dravovio.eva.client;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dravovio.eva.client.ice.IceCandidate;
import com.dravovio.eva.client.ice.IceCheckList;
import com.dravovio.eva.client.ice.IceChecks;
import com.dravovio.eva.client.ice.IceSession;
import com.dravovio.eva.client.ice.TransportAddress;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One call session: owns the SIP operation of its native handle and the audio/video channels.
 * SipUserAgent passes it the signals of its handle (numbers as in SipEvents). Every media step
 * (SDP, apply, receive loop, hold, destroy) runs on the one media thread.
 */
public final class SipCall implements CallSignalListener {

    public enum CallDirection {
        INCOMING, OUTGOING
    }

    public enum State {
        IDLE, RINGING, CALLING, ACTIVE, HOLD, ENDED
    }

    final SipUserAgent userAgent;
    final SipOperation operation;
    final long handle;
    final CallDirection direction;
    final AudioStream audioStream = new AudioStream(Direction.SENDRECV);
    final VideoChannel videoStream = new VideoChannel(Direction.SENDRECV);
    final ContactLookup contact;
    final AudioManager audioManager;
    volatile State state = State.IDLE;
    boolean voiceMail;
    /** elapsedRealtime when the call was answered, 0 before. */
    long connectedTime;
    /** The call screen; gets every signal after this call has handled it. */
    volatile CallSignalListener listener;

    private final ScheduledExecutorService media = Executors.newSingleThreadScheduledExecutor();
    private final Ringer ringer;
    private final ToneController ringback = new ToneController();
    /** ICE over both streams, made with the first local SDP; localIp is the host candidates' address. */
    IceSession ice;
    private String localIp;
    private final CountDownLatch gathering = new CountDownLatch(1);

    public SipCall(SipUserAgent userAgent, long handle, CallDirection direction) {
        this(userAgent, handle, direction, null);
    }

    public SipCall(SipUserAgent userAgent, long handle, CallDirection direction, String remote) {
        this.userAgent = userAgent;
        this.handle = handle;
        this.direction = direction;
        this.operation = new SipOperation(handle);
        this.contact = new ContactLookup(userAgent.settings, this);
        this.audioManager = (AudioManager) userAgent.context.getSystemService(Context.AUDIO_SERVICE);
        this.ringer = new Ringer(userAgent.context);
        if (direction == CallDirection.OUTGOING) {
            state = State.CALLING;
        }
        if (!userAgent.sipConfig.isReady()) {
            videoStream.mode = Direction.INACTIVE;
        }
        if (remote != null) {
            contact.uri = "sip:" + remote;
            contact.displayName = remote;
        } else {
            contact.uri = operation.getContactAddress();
            contact.displayName = operation.getContactName();
        }
        if (TextUtils.isEmpty(contact.displayName) && contact.uri != null) {
            contact.displayName = contact.getNumber();
        }
        contact.startLookup();
    }

    private <T> T onMedia(Callable<T> task) {
        try {
            return media.submit(task).get();
        } catch (Exception ex) {
            throw new RuntimeException("Media task failed", ex);
        }
    }

    /** The first local SDP waits for candidate gathering (at most ~2.5 s, then ICE gives up on the STUN server). */
    private String buildSdp() {
        if (ice == null) {
            onMedia(this::startIce);
            try {
                gathering.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return onMedia(() -> { applyIce(ice); return audioStream.buildSdp() + videoStream.buildSdp(); });
    }

    /** host[:port] of a setting (STUN port 3478 when absent), resolved: media thread only. */
    private static InetSocketAddress resolve(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return colon < 0 ? new InetSocketAddress(hostPort, 3478)
                : new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    /** Host candidates (the defaults until ICE completes), STUN gathering when a server is set, and the media loop. */
    private Void startIce() throws Exception {
        try (DatagramSocket probe = new DatagramSocket()) {
            // The host address is the local one that reaches the SIP server.
            probe.connect(resolve(Preferences.getInstance().getAccountServer()));
            localIp = probe.getLocalAddress().getHostAddress();
        }
        ice = new IceSession();
        ice.addStreams(audioStream.getOrCreateSession(), videoStream.mode != Direction.INACTIVE ? videoStream.getOrCreateSession() : null);
        for (IceCheckList cl : ice.checkLists) {
            for (int component = 1; component <= 2; component++) {
                IceCandidate host = cl.addLocalCandidate("host", localIp, component == 1 ? cl.session.getLocalPort() : cl.session.getLocalRtcpPort(), component, null);
                cl.assignFoundation(host);
                host.selected = true;
            }
        }
        String stun = Preferences.getInstance().getStunServer();
        if (stun != null) {
            ice.setServerAddress(resolve(stun));
        } else {
            gathering.countDown();
        }
        media.scheduleWithFixedDelay(this::receive, 10, 10, TimeUnit.MILLISECONDS);
        return null;
    }

    /** Hands ICE's candidates and, once done, its selected pair to the streams' SDP; null ICE clears it. */
    private void applyIce(IceSession result) {
        MediaChannel[] channels = {audioStream, videoStream};
        for (int i = 0; i < channels.length; i++) {
            RtpSession s = result != null && i < result.checkLists.size() ? result.checkLists.get(i).session : null;
            channels[i].applyIceResult(result, s != null ? new TransportAddress(localIp, s.getLocalPort()) : null,
                    s != null ? new TransportAddress(localIp, s.getLocalRtcpPort()) : null);
        }
    }

    /** Sends the INVITE with the local SDP offer to the handle's To. Runs on a worker thread (it may block). */
    public void dial() {
        try {
            operation.startCall(null, "application/sdp", buildSdp());
        } catch (Exception ex) {
            // Ends the call and its screen as a hang-up does.
            Log.e("SipCall", "Dial failed", ex);
            hangUp();
        }
    }

    /** A new incoming call: answers 180 and rings. */
    public void startRinging() {
        state = State.RINGING;
        operation.sendRinging();
        ringer.onFar();
    }

    public void answer() {
        if (state == State.IDLE || state == State.RINGING) {
            ringer.onNear();
            try {
                String sdp = buildSdp();
                setActive();
                operation.acceptCall("application/sdp", sdp);
            } catch (Exception ex) {
                // Declined: the call and its screen end as a declined one does.
                Log.e("SipCall", "Answer failed", ex);
                hangUp();
            }
        }
    }

    public void decline() {
        ringer.onNear();
        operation.declineCall();
    }

    public void busy() {
        ringer.onNear();
        operation.markBusy();
    }

    /** Ends the call the way its state needs: decline, cancel or BYE. */
    public void hangUp() {
        switch (state) {
            case IDLE:
            case RINGING:
                if (direction == CallDirection.INCOMING) {
                    decline();
                } else {
                    end();
                }
                break;
            case CALLING:
                operation.cancelCall();
                onSignal(new CallSignal(104));
                break;
            case ACTIVE:
            case HOLD:
                operation.hangUp();
                break;
            default:
                break;
        }
    }

    /** Shows the call notification; the intent gets this call's HANDLE and NAME. */
    public void launchCallIntent(Intent intent) {
        if (intent.getData() == null && contact.uri != null) {
            intent.setData(Uri.parse(contact.uri));
        }
        intent.putExtra("HANDLE", handle).putExtra("NAME", contact.displayName);
        userAgent.registrationListener.showCallNotification(intent);
    }

    public void hold(boolean hold) {
        if (hold && state == State.ACTIVE) {
            state = State.HOLD;
            onMedia(() -> { audioStream.pause(); videoStream.pause(); return null; });
            operation.holdCall();
        } else if (!hold && state == State.HOLD) {
            state = State.ACTIVE;
            onMedia(() -> { audioStream.resume(); videoStream.resume(); return null; });
            operation.resumeCall();
        }
    }

    /** Attended transfer: our peer is asked to call the other call's peer in its place. */
    public void mergeFrom(SipCall other) {
        operation.transfer(other.operation.getReferToHeader());
    }

    /** Blind transfer of this call to target (a number or SIP address). */
    public void transfer(String target) {
        String uri = userAgent.normalizeUri(target);
        if (uri != null) {
            operation.transfer(uri);
        }
    }

    /** RFC 2833 digit while audio is sent (not paused by hold), else SIP INFO. */
    public void sendDtmf(char digit) {
        if (!audioStream.paused && (audioStream.currentMode == Direction.SENDRECV || audioStream.currentMode == Direction.SENDONLY)) {
            onMedia(() -> audioStream.getOrCreateSession().pendingDtmf.offer(digit));
        } else {
            operation.sendInfo(Constants.CONTENT_TYPE_DTMF, String.valueOf(digit));
        }
    }

    public void setSpeakerphone(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    private void setActive() {
        if (connectedTime == 0) {
            connectedTime = SystemClock.elapsedRealtime();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (state != State.HOLD) {
            state = State.ACTIVE;
        }
    }

    /** The media loop: reads RTP of both streams, drains their event queues and runs ICE's checks. */
    private void receive() {
        try {
            audioStream.receivePackets();
            videoStream.receivePackets();
            for (MediaChannel channel : new MediaChannel[]{audioStream, videoStream}) {
                RtpEventQueue queue = channel.eventQueue;
                RtpEvent event;
                while (queue != null && (event = queue.poll()) != null) {
                    if (channel == videoStream && event.getEventType() == 4) {
                        videoStream.sender.onRtpEvent(event);
                    }
                    onIceEvent(channel, event);
                    event.destroy(event.getHandle());
                }
            }
            ice.runChecks();
        } catch (Throwable ex) {
            Log.e("SipCall", "Media loop error", ex);
        }
    }

    private void onIceEvent(MediaChannel channel, RtpEvent event) {
        switch (event.getEventType()) {
            case 1: // STUN packet
                for (IceCheckList cl : ice.checkLists) {
                    if (cl.session == channel.getOrCreateSession()) {
                        IceChecks.handleIncomingStun(cl, cl.session, event);
                    }
                }
                break;
            case 10: // gathering finished: server-reflexive candidates get their foundations
                for (IceCheckList cl : ice.checkLists) {
                    for (IceCandidate c : cl.localCandidates) {
                        if (c.foundation == null) {
                            cl.assignFoundation(c);
                        }
                    }
                }
                gathering.countDown();
                break;
            case 8: // check list done
            case 9: // session done: the controlling side tells the selected pair by re-INVITE
                ice.refreshAll();
                applyIce(ice);
                if (event.getEventType() == 9 && ice.state == IceSession.IceState.Completed && ice.role == IceChecks.IceRole.ROLE_CONTROLLING) {
                    operation.startCall(null, "application/sdp", audioStream.buildSdp() + videoStream.buildSdp());
                }
                break;
            case 12:
                ice.restart();
                break;
            default:
                break;
        }
    }

    /** Applies the latest local and remote SDP to both streams; the first remote SDP starts ICE (offerer controls). */
    private void applySdp() {
        if (state == State.ACTIVE || state == State.HOLD) {
            onMedia(() -> {
                if (operation.handle != 0 && operation.getRemoteSession() != null && operation.getLocalSession() != null) {
                    if (ice.state == IceSession.IceState.Stopped && !ice.checkLists.isEmpty()) {
                        if (ice.processRemoteSdp(operation.getRemoteSession())) {
                            ice.role = direction == CallDirection.OUTGOING ? IceChecks.IceRole.ROLE_CONTROLLING : IceChecks.IceRole.ROLE_CONTROLLED;
                            ice.start();
                        } else {
                            applyIce(null);
                        }
                    }
                    audioStream.applyRemoteSdp(operation);
                    if (videoStream.mode != Direction.INACTIVE) {
                        videoStream.applyRemoteSdp(operation);
                    }
                }
                return null;
            });
        }
    }

    /** Ends the session once: stops tones and media, frees the handle and the notification. */
    synchronized void end() {
        if (state == State.ENDED) {
            return;
        }
        state = State.ENDED;
        ringer.onNear();
        ringback.onNear();
        userAgent.removeSession(handle);
        userAgent.registrationListener.cancelCallNotification(handle);
        onMedia(() -> { audioStream.destroy(); videoStream.destroy(); return null; });
        media.shutdownNow();
        operation.close();
        if (connectedTime != 0) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public void onSignal(CallSignal signal) {
        Log.i("SipCall", signal.format("Event %s/%d %s"));
        switch (signal.type) {
            case 8: // INVITE_RESPONSE
                if (signal.code == 180 || signal.code == 183) {
                    ringback.onFar();
                } else if (signal.code >= 200 && signal.code < 300) {
                    ringback.onNear();
                    setActive();
                    applySdp();
                } else if (signal.code >= 300 && signal.code != 401 && signal.code != 407 && state == State.CALLING) {
                    end();
                }
                break;
            case 1: // ACK_INDICATION
            case 2: // ACTIVE_INDICATION
                if (state != State.ENDED) {
                    setActive();
                }
                // fall through
            case 17: // STATE_INDICATION
                applySdp();
                break;
            case 10: // NOTIFY_INDICATION: REFER progress; a final 2xx sipfrag ends our leg
                String frag = signal.headers.handle != 0 ? signal.headers.getPayload(signal.headers.handle) : null;
                if (frag != null && frag.startsWith("SIP/2.0 2") && (state == State.ACTIVE || state == State.HOLD)) {
                    operation.hangUp();
                }
                break;
            case 3: // BYE_INDICATION
            case 4: // CANCEL_INDICATION
            case 19: // TERMINATE_INDICATION
            case 104: // DIE
                end();
                break;
            default:
                break;
        }
        CallSignalListener screen = listener;
        if (screen != null) {
            screen.onSignal(signal);
        }
    }
}
