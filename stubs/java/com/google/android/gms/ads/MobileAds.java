/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): only the members the app calls.
 * Ads are a service that is not rebuilt here: a loaded banner is a plain grey placeholder marked "Ad".
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() { });
    }
}
