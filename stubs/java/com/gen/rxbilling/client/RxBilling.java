/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central): only the members the app calls.
 * Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.client;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.gen.rxbilling.lifecycle.Connectable;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

/** The billing client: purchases of a SKU type and their acknowledgement. */
public interface RxBilling extends Connectable<BillingClient> {
    Single<List<Purchase>> getPurchases(String skuType);

    Completable acknowledge(AcknowledgePurchaseParams params);
}
