package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the in-app billing helper (Google's IabHelper sample code), which talks to the
 * Play Store's billing service. There is no such service here, so setup always ends with
 * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, as on a device without the Play Store: nothing is
 * ever bought or owned.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final IabResult UNAVAILABLE = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(UNAVAILABLE);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(UNAVAILABLE, null);
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(UNAVAILABLE, new Inventory());
	}

	/** No purchase flow is ever started, so no result is ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
