/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central): only the members the app calls.
 * Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.flow.delegate;

import android.app.Activity;

/** The activity that would receive the purchase flow's result. */
public class ActivityFlowDelegate {
    public final Activity activity;

    public ActivityFlowDelegate(Activity activity) {
        this.activity = activity;
    }
}
