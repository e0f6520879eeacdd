/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central): only the members the app calls.
 * Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.client;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

/** The billing client: no store is reachable, so the purchase list is always empty. */
public class RxBillingImpl implements RxBilling {
    private final com.gen.rxbilling.connection.BillingClientFactory factory;

    public RxBillingImpl(com.gen.rxbilling.connection.BillingClientFactory factory) {
        this.factory = factory;
    }

    @Override
    public Flowable<BillingClient> connect() {
        return factory.createConnection();
    }

    @Override
    public Single<List<Purchase>> getPurchases(String skuType) {
        return Single.just(Collections.emptyList());
    }

    @Override
    public Completable acknowledge(AcknowledgePurchaseParams params) {
        return Completable.error(new IllegalStateException("Billing is not available"));
    }
}
