/*
 * Stand-in for RxBilling 2.0 (not served by Maven Central): only the members the app calls.
 * Billing is a service that is not rebuilt here: it answers "not purchased".
 */
package com.gen.rxbilling.flow;

/** A request to buy one item. */
public class BuyItemRequest {
    public final String type;
    public final String id;
    public final int requestCode;

    public BuyItemRequest(String type, String id, int requestCode) {
        this.type = type;
        this.id = id;
        this.requestCode = requestCode;
    }
}
