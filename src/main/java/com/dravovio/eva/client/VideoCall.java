package com.dravovio.eva.client;

import android.app.Activity;
import android.os.Bundle;

import dagger.android.AndroidInjection;

/**
 * Enabled by the app while video is ready: opens the outgoing call screen for the intent's address
 * as a video call.
 */
public class VideoCall extends Activity {
    public IntentFactory intentProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        startActivity(intentProvider.toOutgoingCall(getIntent()).putExtra("VIDEO", true));
        finish();
    }
}
