/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central), under the class names the app uses: only the
 * members the app calls. Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.b;

import android.content.Context;

import io.reactivex.Flowable;

/** Connects to the in-app billing service; there is none here, so the connection never yields one. */
public class b_2 {
    private final c_2<Object> transformer;

    public b_2(Context context, c_2<Object> transformer) {
        this.transformer = transformer;
    }

    public Flowable<Object> createConnection() {
        return Flowable.<Object>never().compose(transformer);
    }
}
