/*
 * Billing helper built with the app's public key, passed to IabHelper, and with debug logging off.
 */
package com.dravovio.eva.client.billing;

import android.content.Context;

public class PurchaseHelper
	extends
		com.android.vending.billing.IabHelper {

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	public PurchaseHelper(Context context) {
		super(context, BASE64_PUBLIC_KEY);

		enableDebugLogging(false);
	}
}
