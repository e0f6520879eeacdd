/*
 * Starts an in-app purchase for one Item unless it is already YES. Billing setup runs first. On
 * success the handler receives the helper and the purchase flow launches. The result either marks
 * the item YES, starts a fresh inventory query, or changes nothing. The helper is disposed once
 * setup fails or the flow ends.
 */
package com.dravovio.eva.client.billing;

import android.app.Activity;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;

public final class PurchaseItem {

	private PurchaseItem() {
		// Suppress default constructor for noninstantiability
	}

	public static void run(final Activity activity,
	                       final PurchaseHandler handler,
	                       final Item item) {

		switch (item.getState()) {
			case NO :
			case UNKNOWN:
				break;
			case YES :
			default :
				// There is nothing to do
				return;
		}

		final PurchaseHelper helper = new PurchaseHelper(activity);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {

				if (result.isSuccess()) {
					handler.register(helper);

					// The helper's hash code serves as this flow's request code.
					helper.launchPurchaseFlow(
							activity,
							item.getSku(),
							helper.hashCode(),
							new IabHelper.OnIabPurchaseFinishedListener() {

								@Override
								public void onIabPurchaseFinished(IabResult result,
								                                  Purchase purchase) {
									// Released before the result is handled, so the handler stops
									// holding the helper once the flow ends.
									handler.unregister(helper);

									switch (result.getResponse()) {
										case IabHelper
											.BILLING_RESPONSE_RESULT_OK :
											if (purchase
												.getSku()
												.equals(item.getSku())) {

												// Only a purchase whose SKU equals this item's SKU
												// marks it YES.
												item.setState(State.YES);
											}

											break;
										// Already owned: state is resynced from the inventory
										// instead of being set here.
										case IabHelper
											.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
											QueryInventory.run(activity);

											break;
										default :
											break;
									}

									helper.dispose();
								}
							});
				} else {
					// Billing setup failed
					helper.dispose();
				}
			}
		});
	}

}
