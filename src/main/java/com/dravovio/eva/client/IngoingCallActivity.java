/*
 * Screen for an incoming call. The call is looked up by the HANDLE extra once the SIP service is
 * ready. A call that is still idle starts ringing, while a call already past ringing is treated as
 * answered. Readiness reaches the base class only after an answer, whether found that way or
 * requested by the user; a missing call cancels its notification and returns to the dialer.
 */
package com.dravovio.eva.client;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import javax.inject.Inject;

import dagger.android.AndroidInjection;

public class IngoingCallActivity extends CallActivity {
    @Inject
    public IntentFactory intentFactory;

    @Inject
    public RegistrationListener sipCallManager;

    /**
     * Gates notifyCallReady so the base class is told the call is ready only after an answer.
     */
    private boolean callAnswered;

    @Override
    protected void onSipServiceReady(SipService sipService) {
        super.onSipServiceReady(sipService);
        try {
            // With no HANDLE extra the lookup uses 0, and a null result takes the not-found branch
            // below.
            long operationHandle = getIntent().getLongExtra("HANDLE", 0L);
            SipCall sipCall = sipService.getCall(operationHandle);
            if (sipCall != null) {
                superInitializeActivity(sipCall);
                switch (sipCall.state) {
                    // A fresh call starts ringing and relaunches this activity class for it.
                    case IDLE:
                        sipCall.startRinging();
                        sipCall.launchCallIntent(new Intent(this, getClass()));
                        break;
                    // Any state other than IDLE or RINGING counts as already answered, so the
                    // timer base is set and readiness is passed on. The default label sits above
                    // RINGING, but RINGING still matches only its own case.
                    default:
                        onChronometerSetBase();
                        callAnswered = true;
                        notifyCallReady();
                        break;
                    case RINGING:
                        break;
                }
            } else {
                // Clears the notification for a handle that has no live call, then brings the
                // dialer to the front.
                sipCallManager.cancelCallNotification(operationHandle);
                Log.e("IngoingCallActivity", "SipCall is not found");
                startActivity(intentFactory.createDialerIntent()
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                );
                finish();
            }
        } catch (Exception error) {
            Log.e("IngoingCallActivity", "Failed to init call", error);
            finish();
        }
    }

    @Override
    protected void notifyCallReady() {
        if (callAnswered) {
            super.notifyCallReady();
        }
    }

    @Override
    protected void onAnswerRequested() {
        // The flag must be set before notifyCallReady, or the override above would drop the
        // notification.
        callAnswered = true;
        notifyCallReady();
        super.onAnswerRequested();
    }

    @Override
    public void onCreate(Bundle bundle) {
        AndroidInjection.inject(this);
        // These window flags let the call screen show over the lock screen and dismiss the
        // keyguard. They are added before super.onCreate sets up the window content.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onCreate(bundle);
    }
}
