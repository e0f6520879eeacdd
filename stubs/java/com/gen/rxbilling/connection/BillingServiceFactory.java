/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central): only the members the app calls.
 * Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.connection;

import android.content.Context;

import io.reactivex.Flowable;

/** Connects to the in-app billing service; there is none here, so the connection never yields one. */
public class BillingServiceFactory {
    private final RepeatConnectionTransformer<Object> transformer;

    public BillingServiceFactory(Context context, RepeatConnectionTransformer<Object> transformer) {
        this.transformer = transformer;
    }

    public Flowable<Object> createConnection() {
        return Flowable.<Object>never().compose(transformer);
    }
}
