/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central), under the class names the app uses: only the
 * members the app calls. Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.d.a;

import android.app.Activity;

/** The activity that would receive the purchase flow's result. */
public class a_2 {
    public final Activity activity;

    public a_2(Activity activity) {
        this.activity = activity;
    }
}
