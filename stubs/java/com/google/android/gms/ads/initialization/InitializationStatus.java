/*
 * Stand-in for the Google Mobile Ads SDK (not served by Maven Central): only the members the app calls.
 * Ads are a service that is not rebuilt here: a loaded banner is a plain grey placeholder marked "Ad".
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
