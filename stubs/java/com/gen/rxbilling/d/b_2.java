/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central), under the class names the app uses: only the
 * members the app calls. Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.d;

import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.Purchase;
import com.gen.rxbilling.lifecycle.Connectable;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

/** The purchase flow: no store is reachable, so no purchase can start or complete. */
public class b_2 implements Connectable<Object> {
    private final com.gen.rxbilling.b.b_2 factory;

    public b_2(Context context, com.gen.rxbilling.b.b_2 factory) {
        this.factory = factory;
    }

    @Override
    public Flowable<Object> connect() {
        return factory.createConnection();
    }

    public Completable a(a_2 request, com.gen.rxbilling.d.a.a_2 delegate) {
        return Completable.error(new IllegalStateException("Billing is not available"));
    }

    public static Single<Purchase> a(Intent data) {
        return Single.error(new IllegalStateException("Billing is not available"));
    }
}
