/*
 * Stand-in for the Google Play Billing Library 2.0 (not served by Maven Central): only the members the app
 * calls. Billing is a service that is not rebuilt here; nothing in it ever reports a purchase.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    private String purchaseToken;
    private String developerPayload;

    private AcknowledgePurchaseParams() {}

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
