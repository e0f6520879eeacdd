/*
 * Stand-in for the Google Play Billing Library 2.0 (not served by Maven Central): only the members the app
 * calls. Billing is a service that is not rebuilt here; nothing in it ever reports a purchase.
 */
package com.android.billingclient.api;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;
    private final String developerPayload;
    private final boolean acknowledged;

    public Purchase(String sku, int purchaseState, String purchaseToken, String developerPayload, boolean acknowledged) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
        this.acknowledged = acknowledged;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
