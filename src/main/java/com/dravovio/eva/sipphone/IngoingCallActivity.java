/*
 * Adds an AdMob helper to the client incoming-call screen and ties it to the screen's lifecycle:
 * create and resume run after the superclass step, and pause and destroy run before it, so ads
 * start on a ready base screen and stop before it winds down.
 */
package com.dravovio.eva.sipphone;

import android.os.Bundle;

public class IngoingCallActivity extends com.dravovio.eva.client.IngoingCallActivity {
    private AdMob mAdMob = new AdMob();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdMob.create(this);
    }

    @Override
    public void onDestroy() {
        mAdMob.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mAdMob.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdMob.resume();
    }
}
