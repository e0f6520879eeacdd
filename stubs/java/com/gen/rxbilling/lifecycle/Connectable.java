/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central): only the members the app calls.
 * Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.lifecycle;

import io.reactivex.Flowable;

/** A billing connection that BillingConnectionManager opens and closes with a lifecycle. */
public interface Connectable<T> {
    Flowable<T> connect();
}
