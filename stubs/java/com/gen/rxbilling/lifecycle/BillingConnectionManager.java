/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central): only the members the app calls.
 * Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import io.reactivex.disposables.Disposable;

/** Keeps a billing connection open from ON_START to ON_STOP. */
public class BillingConnectionManager implements LifecycleObserver {
    private final Connectable<?> connectable;
    private Disposable connection;

    public BillingConnectionManager(Connectable<?> connectable) {
        this.connectable = connectable;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void connect() {
        connection = connectable.connect().subscribe(client -> { }, error -> { });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void disconnect() {
        if (connection != null) {
            connection.dispose();
            connection = null;
        }
    }
}
