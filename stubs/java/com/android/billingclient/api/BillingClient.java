/*
 * Stand-in for the Google Play Billing Library 2.0 (not served by Maven Central): only the members the app
 * calls. Billing is a service that is not rebuilt here; nothing in it ever reports a purchase.
 */
package com.android.billingclient.api;

public abstract class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
    }
}
