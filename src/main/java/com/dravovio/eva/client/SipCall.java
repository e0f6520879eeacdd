package com.dravovio.eva.client;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.Callable;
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

    private String buildSdp() {
        return onMedia(() -> audioStream.buildSdp() + videoStream.buildSdp());
    }

    /** Sends the INVITE with the local SDP offer. Runs on a worker thread (it may block). */
    public void dial() {
        try {
            String sdp = buildSdp();
            state = State.CALLING;
            operation.startCall(userAgent.normalizeUri(contact.uri), "application/sdp", sdp);
        } catch (Exception ex) {
            Log.e("SipCall", "Dial failed", ex);
            end();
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
            String sdp = buildSdp();
            setActive();
            operation.acceptCall("application/sdp", sdp);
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

    /** RFC 2833 digit while audio is sent, else SIP INFO. */
    public void sendDtmf(char digit) {
        if (audioStream.currentMode == Direction.SENDRECV || audioStream.currentMode == Direction.SENDONLY) {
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
            media.scheduleWithFixedDelay(this::receive, 10, 10, TimeUnit.MILLISECONDS);
        }
        if (state != State.HOLD) {
            state = State.ACTIVE;
        }
    }

    /** The media loop: reads RTP of both streams and drains their event queues. */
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
                    event.destroy(event.getHandle());
                }
            }
        } catch (Throwable ex) {
            Log.e("SipCall", "Media loop error", ex);
        }
    }

    /** Applies the latest local and remote SDP to both streams. */
    private void applySdp() {
        if (state == State.ACTIVE || state == State.HOLD) {
            onMedia(() -> {
                if (operation.handle != 0 && operation.getRemoteSession() != null && operation.getLocalSession() != null) {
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
