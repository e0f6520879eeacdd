/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): only the members the app calls.
 * Ads are a service that is not rebuilt here: the banner is an empty view that loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
