/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): only the members the app calls.
 * Ads are a service that is not rebuilt here: a loaded banner is a plain grey placeholder marked "Ad".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        if (getChildCount() == 0) {
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setTextColor(Color.DKGRAY);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT,
                    (int) (50 * getResources().getDisplayMetrics().density)));
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
