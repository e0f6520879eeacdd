/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central): only the members the app calls.
 * Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.flow;

import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.gen.rxbilling.lifecycle.Connectable;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

/** The purchase flow: no store is reachable, so no purchase can start or complete. */
public class RxBillingFlow implements Connectable<Object> {
    private final com.gen.rxbilling.connection.BillingServiceFactory factory;

    public RxBillingFlow(Context context, com.gen.rxbilling.connection.BillingServiceFactory factory) {
        this.factory = factory;
    }

    @Override
    public Flowable<Object> connect() {
        return factory.createConnection();
    }

    public Completable buyItem(BuyItemRequest request, com.gen.rxbilling.flow.delegate.ActivityFlowDelegate delegate) {
        return Completable.error(new IllegalStateException("Billing is not available"));
    }

    public static Single<Purchase> handleActivityResult(Intent data) {
        return Single.error(new IllegalStateException("Billing is not available"));
    }
}
