/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central): only the members the app calls.
 * Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.connection;

import android.content.Context;

import com.android.billingclient.api.BillingClient;

import io.reactivex.Flowable;

/** Connects to the billing client; there is none here, so the connection never yields one. */
public class BillingClientFactory {
    private final RepeatConnectionTransformer<BillingClient> transformer;

    public BillingClientFactory(Context context, RepeatConnectionTransformer<BillingClient> transformer) {
        this.transformer = transformer;
    }

    public Flowable<BillingClient> createConnection() {
        return Flowable.<BillingClient>never().compose(transformer);
    }
}
