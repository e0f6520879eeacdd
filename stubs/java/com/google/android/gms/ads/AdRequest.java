/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): only the members the app calls.
 * Ads are a service that is not rebuilt here: a loaded banner is a plain grey placeholder marked "Ad".
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
