/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central), under the class names the app uses: only the
 * members the app calls. Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.b;

import android.content.Context;

import com.android.billingclient.api.BillingClient;

import io.reactivex.Flowable;

/** Connects to the billing client; there is none here, so the connection never yields one. */
public class a_2 {
    private final c_2<BillingClient> transformer;

    public a_2(Context context, c_2<BillingClient> transformer) {
        this.transformer = transformer;
    }

    public Flowable<BillingClient> createConnection() {
        return Flowable.<BillingClient>never().compose(transformer);
    }
}
