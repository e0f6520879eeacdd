/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central): only the members the app calls.
 * Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.connection;

import org.reactivestreams.Publisher;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

/** Connection transformer handed to the factories; the stand-in's connections never fail, so it passes them on. */
public class RepeatConnectionTransformer<T> implements FlowableTransformer<T, T> {
    @Override
    public Publisher<T> apply(Flowable<T> upstream) {
        return upstream;
    }
}
