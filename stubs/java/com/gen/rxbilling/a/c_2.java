/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central), under the class names the app uses: only the
 * members the app calls. Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.a;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

/** The billing client: no store is reachable, so the purchase list is always empty. */
public class c_2 implements b_2 {
    private final com.gen.rxbilling.b.a_2 factory;

    public c_2(com.gen.rxbilling.b.a_2 factory) {
        this.factory = factory;
    }

    @Override
    public Flowable<BillingClient> connect() {
        return factory.createConnection();
    }

    @Override
    public Single<List<Purchase>> a(String skuType) {
        return Single.just(Collections.emptyList());
    }

    @Override
    public Completable a(AcknowledgePurchaseParams params) {
        return Completable.error(new IllegalStateException("Billing is not available"));
    }
}
