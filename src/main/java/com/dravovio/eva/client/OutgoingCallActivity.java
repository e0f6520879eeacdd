/*
 * Screen for an outgoing call. It restores an existing call when a HANDLE extra is present.
 * Otherwise it creates a call to the intent's data URI through the SIP user agent, turns video off
 * unless the VIDEO extra is true, and dials. Any failure to build the call is logged and closes
 * the activity.
 */
package com.dravovio.eva.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import javax.inject.Inject;

import dagger.android.AndroidInjection;

public class OutgoingCallActivity extends CallActivity {
    @Inject
    public IntentFactory intentFactory;

    @Inject
    public RegistrationListener sipCallManager;

    @Override
    protected void onSipServiceReady(SipService sipService) {
        super.onSipServiceReady(sipService);
        try {
            // A non-zero handle means this launch belongs to an existing call, so no new call is
            // created.
            if (getIntent().getLongExtra("HANDLE", 0L) != 0) {
                restoreCall();
            } else {
                Uri target = getIntent().getData();
                // A missing URI or an empty URI string is rejected before a call is created.
                if (target != null && ! TextUtils.isEmpty(target.toString())) {
                    SipCall sipCall = sipService.userAgent.createCall(target);
                    if (sipCall != null) {
                        // Video is off by default: the video stream is set INACTIVE unless VIDEO
                        // is true.
                        if (! getIntent().getBooleanExtra("VIDEO", false)) {
                            sipCall.videoStream.mode = Direction.INACTIVE;
                        }
                        superInitializeActivity(sipCall);
                        // Relaunches this activity class with the target URI as its data before
                        // dialing starts.
                        sipCall.launchCallIntent(new Intent(null, target, this, getClass()));
                        // Dialing runs on a separate thread, which keeps the main thread free
                        // while it runs.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sipCall.dial();
                            }
                        }).start();
                    } else {
                        Log.e("OutgoingCallActivity", "Can not create new SipCall");
                        finish();
                    }
                } else {
                    Log.e("OutgoingCallActivity", "The target address is empty");
                    finish();
                }
            }
        } catch (Exception error) {
            Log.e("OutgoingCallActivity", "Failed to init call", error);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        AndroidInjection.inject(this);
        super.onCreate(bundle);
        // Sets the timer base right after the base class is created, unlike the incoming screen,
        // which sets it only for answered calls.
        onChronometerSetBase();
    }
}
