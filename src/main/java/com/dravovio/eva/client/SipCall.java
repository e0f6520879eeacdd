package com.dravovio.eva.client;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

/**
 * One call session: owns the SIP operation of its native handle and the audio/video channels.
 * SipUserAgent passes it the signals of its handle.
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
    volatile State state = State.IDLE;
    boolean voiceMail;
    final AudioManager audioManager;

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
    }

    public void dial() {
    }

    public void startRinging() {
    }

    public void launchCallIntent(Intent intent) {
    }

    public void hold(boolean hold) {
    }

    public void mergeFrom(SipCall other) {
    }

    public void setSpeakerphone(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    @Override
    public void onSignal(CallSignal signal) {
        Log.i("SipCall", signal.format("Event %s/%d %s"));
    }
}
