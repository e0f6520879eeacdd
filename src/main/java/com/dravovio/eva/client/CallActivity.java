/*
 * Drives a single call screen on top of the bound SipService. ServiceActivity delivers the service
 * through setService, which passes it to the onSipServiceReady hook. A subclass then attaches a
 * SipCall through superInitializeActivity or restoreCall, which makes this activity the call's
 * listener, so signals from the SIP thread return through onSignal and either refresh the views or
 * close the screen. onCreate must run first, because attaching a call uses the views, the
 * CallState fragment and the proximity lock that it sets up. Purchases fetched in onStart feed two
 * LiveData gates, whose observers load or hide the ad and recompute the video views.
 */
package com.dravovio.eva.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.gen.rxbilling.lifecycle.BillingConnectionManager;
import com.google.android.gms.ads.AdView;
import com.dravovio.eva.client.video.ReadinessChecker;
import com.dravovio.eva.sipphone.R;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Base of the call screens: binds SipService, shows one SipCall with its controls, shows ads and
 * tracks in-app purchases.
 */
public class CallActivity extends ServiceActivity implements CallSignalListener {
    /**
     * Receives the activity's pause, resume and destroy calls so the banner follows the screen
     * lifecycle; its view is attached in onCreate.
     */
    private final AdBannerController adManager = new AdBannerController();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Observed in onCreate and set from updatePurchases; its value drives updateAdManager.
     */
    public AdFreeGate adFreeGate;
    /**
     * Observed in onCreate and set from updatePurchases; a change only triggers updateVideoState,
     * which reads readinessChecker rather than this value.
     */
    public VideoPurchaseGate videoPurchaseGate;
    private com.gen.rxbilling.client.RxBilling billingClient;
    public IntentFactory storage;
    public RegistrationListener registrationListener;
    public ReadinessChecker readinessChecker;

    /** The call this screen shows; set by superInitializeActivity. */
    SipCall call;
    SurfaceView localView;
    SurfaceView remoteView;
    private CallState callState;
    private ProximityLock proximityLock;
    /**
     * False until notifyCallReady; while it is false the answer panel shows, and the hang-up
     * button and in-call panel stay hidden.
     */
    private boolean callReady;
    /**
     * Set by onChronometerSetBase only when the timer base came from the call's connected time, so
     * updateCallViews stops resetting the timer once that base is known.
     */
    private boolean timerRunning;

    /** REDIRECT from RedirectToPhoneDialog or ContactsChooser: transfers this call (REFER). */
    private final BroadcastReceiver redirectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String target = intent.getStringExtra("TARGET");
            // The transfer goes ahead only for an ACTIVE or HOLD call with a non-empty TARGET; any
            // other broadcast is ignored.
            if (call != null && (call.state == SipCall.State.ACTIVE || call.state == SipCall.State.HOLD)
                    && !TextUtils.isEmpty(target)) {
                call.transfer(target);
            }
        }
    };

    @Override
    protected void setService(SipService service) {
        super.setService(service);
        // The hook only sees a connected service; a disconnect clears the field directly in
        // ServiceActivity without calling this method.
        if (service != null) {
            onSipServiceReady(service);
        }
    }

    /** Called once the bound SipService is available. */
    protected void onSipServiceReady(SipService sipService) {
    }

    /** Attaches the screen to call and shows it. */
    protected void superInitializeActivity(SipCall call) {
        this.call = call;
        // Registering as listener before the views refresh means that every later signal for this
        // call reaches onSignal.
        call.listener = this;
        // Both surfaces come from onCreate, so this must not run before it; the remote view's
        // surface callback later starts the player.
        call.videoStream.setDisplay(remoteView);
        call.videoStream.encoder.setPreview(localView);
        // Attaching a call always marks it as taken, so the answer panel is hidden from here on.
        notifyCallReady();
        updateVideoState();
        updateCallViews();
    }

    /** Reopens the call named by the HANDLE extra (from the call notification). */
    protected void restoreCall() {
        // HANDLE defaults to 0 when the extra is missing; when no call comes back for the handle,
        // the screen closes instead of showing nothing.
        SipCall restored = service.getCall(getIntent().getLongExtra("HANDLE", 0L));
        if (restored != null) {
            superInitializeActivity(restored);
            // The timer base is set after attaching and uses the call's connected time when the
            // call has one.
            onChronometerSetBase();
        } else {
            finish();
        }
    }

    /** The call is taken on this screen: in-call controls replace answer/decline. */
    protected void notifyCallReady() {
        callReady = true;
        // The lock is acquired only when it is not already held, so repeated calls take it once;
        // onDestroy releases it.
        if (proximityLock.wakeLock != null && !proximityLock.wakeLock.isHeld()) {
            proximityLock.wakeLock.acquire();
        }
        updateCallViews();
    }

    protected void onAnswerRequested() {
        // Captured locally so the worker thread answers the call that was current at the click,
        // and the answer runs off the UI thread.
        final SipCall answered = call;
        if (answered != null) {
            new Thread(answered::answer).start();
        }
    }

    /** Starts the call timer from the moment the call was answered (or now). */
    protected void onChronometerSetBase() {
        SipCall current = call;
        // Example: connectedTime 0 gives timerRunning false and a base of now; connectedTime 5000
        // gives timerRunning true and a base of 5000.
        timerRunning = current != null && current.connectedTime != 0;
        callState.setTimer(timerRunning ? current.connectedTime : SystemClock.elapsedRealtime());
    }

    /** Video views are shown only for a video call while video is ready (bought and supported). */
    protected void updateVideoState() {
        // Video needs an attached call whose stream mode is not INACTIVE and a ready checker;
        // startPlayer does nothing while no player exists or the surface is not yet valid, so an
        // early call has no effect.
        boolean video = call != null && call.videoStream.mode != Direction.INACTIVE
                && readinessChecker.isReady();
        remoteView.setVisibility(video ? View.VISIBLE : View.GONE);
        localView.setVisibility(video ? View.VISIBLE : View.GONE);
        if (video) {
            call.videoStream.startPlayer();
        }
    }

    private void updateCallViews() {
        SipCall current = call;
        if (current == null) {
            return;
        }
        // ACTIVE and HOLD both count as in call for the in-call panel, the timer and the voicemail
        // keypad.
        boolean inCall = current.state == SipCall.State.ACTIVE || current.state == SipCall.State.HOLD;
        findViewById(R.id.answer_panel).setVisibility(callReady ? View.GONE : View.VISIBLE);
        findViewById(R.id.hang_up).setVisibility(callReady ? View.VISIBLE : View.GONE);
        // The in-call panel needs both a taken call and an ACTIVE or HOLD state; a taken call in
        // any other state shows only hang-up.
        findViewById(R.id.in_call_panel).setVisibility(callReady && inCall ? View.VISIBLE : View.GONE);
        ((CompoundButton) findViewById(R.id.hold)).setChecked(current.state == SipCall.State.HOLD);
        callState.show(current);
        // If connectedTime is still 0, timerRunning stays false, so each refresh while in call
        // restarts the timer at the current time until a connected time appears.
        if (inCall && !timerRunning) {
            onChronometerSetBase();
        }
        if (current.voiceMail && inCall && callReady) {
            // For a voicemail call the keypad is forced visible; nothing here hides it again, and
            // only the show_keypad toggle does.
            findViewById(R.id.keypad).setVisibility(View.VISIBLE);
        }
    }

    /** Signals of the call arrive on the SIP thread. */
    @Override
    public void onSignal(CallSignal signal) {
        // Signals are handled on the UI thread; an ENDED call closes the screen, and any other
        // state refreshes it.
        runOnUiThread(() -> {
            if (call != null && call.state == SipCall.State.ENDED) {
                finish();
            } else {
                updateCallViews();
            }
        });
    }

    private void setupControls() {
        findViewById(R.id.answer).setOnClickListener(v -> onAnswerRequested());
        // A short press on decline hangs up; a long press sends busy instead.
        findViewById(R.id.decline).setOnClickListener(v -> { if (call != null) call.hangUp(); });
        findViewById(R.id.decline).setOnLongClickListener(v -> { if (call != null) call.busy(); return true; });
        findViewById(R.id.hang_up).setOnClickListener(v -> { if (call != null) call.hangUp(); });
        ((CompoundButton) findViewById(R.id.hold)).setOnCheckedChangeListener((b, on) -> { if (call != null) call.hold(on); });
        ((CompoundButton) findViewById(R.id.speaker)).setOnCheckedChangeListener((b, on) -> { if (call != null) call.setSpeakerphone(on); });
        findViewById(R.id.show_keypad).setOnClickListener(v -> {
            View keypad = findViewById(R.id.keypad);
            keypad.setVisibility(keypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        // Both transfer paths end in a REDIRECT broadcast that redirectReceiver picks up; the long
        // press opens ContactsChooser instead of the dialog.
        findViewById(R.id.transfer).setOnClickListener(v -> new RedirectToPhoneDialog().show(getSupportFragmentManager(), "redirect"));
        findViewById(R.id.transfer).setOnLongClickListener(v -> { startActivity(new Intent(this, ContactsChooser.class)); return true; });
        findViewById(R.id.merge).setOnClickListener(v -> new CallChooserDialog().show(getSupportFragmentManager(), "merge"));
        // The keypad layout must consist of rows of ViewGroups whose children are all TextViews;
        // each key sends the first character of its label as DTMF, so a key labelled 5 sends '5'.
        ViewGroup keypad = findViewById(R.id.keypad);
        for (int row = 0; row < keypad.getChildCount(); row++) {
            ViewGroup keys = (ViewGroup) keypad.getChildAt(row);
            for (int key = 0; key < keys.getChildCount(); key++) {
                final TextView digit = (TextView) keys.getChildAt(key);
                digit.setOnClickListener(v -> { if (call != null) call.sendDtmf(digit.getText().charAt(0)); });
            }
        }
    }

    private void updateAdManager(Boolean adFreeFlag) {
        // A null value matches neither branch and leaves the ad as it is.
        if (Boolean.FALSE.equals(adFreeFlag)) {
            this.adManager.loadAd();
        } else if (Boolean.TRUE.equals(adFreeFlag)) {
            this.adManager.hideAd();
        }
    }

    private static void logPurchaseError(Throwable throwable) {
        Log.e("CallActivity", "Error get purchases.", throwable);
    }

    private void updatePurchases(List purchases) {
        // A null list leaves both gates unchanged. Otherwise each flag is true only if a purchase
        // for that SKU has state 1; an SKU absent from the list sets its gate false, and if one
        // SKU appears twice the later entry wins.
        if (purchases != null) {
            boolean videoPurchased = false;
            boolean adFreePurchased = false;

            for (Object item : purchases) {
                Purchase purchase = (Purchase)item;
                if ("no_ads".equals(purchase.getSku())) {
                    adFreePurchased = purchase.getPurchaseState() == 1;
                } else if ("video".equals(purchase.getSku())) {
                    videoPurchased = purchase.getPurchaseState() == 1;
                }
            }

            this.adFreeGate.setValue(adFreePurchased);
            this.videoPurchaseGate.setValue(videoPurchased);
        }

    }

    private void refreshBilling(Boolean ignored) {
        // The Boolean is not used; video visibility is recomputed from readinessChecker.
        updateVideoState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_activity);
        // The stub is inflated before setAdView because ad_mob_view exists only after inflation.
        ViewStub adMobStub = (ViewStub) findViewById(R.id.ad_mob);
        adMobStub.setLayoutResource(R.layout.ad_mob);
        adMobStub.inflate();
        adManager.setAdView((AdView) findViewById(R.id.ad_mob_view));
        this.billingClient = new com.gen.rxbilling.client.RxBillingImpl(new com.gen.rxbilling.connection.BillingClientFactory(this, new com.gen.rxbilling.connection.RepeatConnectionTransformer<>()));
        // The billing connection is opened and closed by this lifecycle observer; purchases are
        // fetched through it in onStart.
        this.getLifecycle().addObserver(new BillingConnectionManager(this.billingClient));
        this.adFreeGate.observe(this, this::updateAdManager);
        this.videoPurchaseGate.observe(this, this::refreshBilling);
        localView = findViewById(R.id.local_view);
        remoteView = findViewById(R.id.remote_view);
        // callState, the surfaces and proximityLock must be set before any call is attached, since
        // superInitializeActivity and notifyCallReady use them.
        callState = (CallState) getSupportFragmentManager().findFragmentById(R.id.call_state);
        proximityLock = new ProximityLock(this);
        setupControls();
        // Registered here and unregistered in onDestroy, so transfers are accepted for the whole
        // life of the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(redirectReceiver,
                new IntentFilter(Action.REDIRECT));
    }

    @Override
    public void onDestroy() {
        adManager.destroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
        if (call != null) {
            // Cleared so that signals arriving after destruction no longer reach this activity.
            call.listener = null;
        }
        if (proximityLock.wakeLock != null && proximityLock.wakeLock.isHeld()) {
            try {
                // A held lock is released through ProximityLock's reflective method and flag; a
                // failure is only logged, so the rest of teardown still runs.
                ProximityLock.releaseMethod.invoke(proximityLock.wakeLock, ProximityLock.releaseFlag);
            } catch (Exception ex) {
                Log.e("CallActivity", "Proximity lock release failed", ex);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad pauses before the superclass and resumes after it, in mirrored order.
        adManager.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adManager.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added in onStart and cleared by disposables.clear() in onStop, so purchase results reach
        // only a started activity.
        this.disposables.add(this.billingClient.getPurchases("inapp").observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(this::updatePurchases, CallActivity::logPurchaseError));
    }

    @Override
    public void onStop() {
        super.onStop();
        this.disposables.clear();
    }
}
