/*
 * Refreshes the state of every registered Item from the billing inventory. It checks that Google
 * Play services are available and sets up a PurchaseHelper. It then queries the inventory without
 * SKU details and marks each item YES or NO. The helper is disposed once setup fails or the query
 * ends.
 */
package com.dravovio.eva.client.billing;

import android.content.Context;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class QueryInventory {

	private QueryInventory() {
		// Suppress default constructor for noninstantiability
	}

	public static void run(final Context context) {

		int result = GooglePlayServicesUtil
			.isGooglePlayServicesAvailable(context);

		// Without Play services nothing is set up and item states stay as they were.
		if (result == ConnectionResult.SUCCESS) {
			final PurchaseHelper helper = new PurchaseHelper(context);
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(IabResult result) {

					if (result.isSuccess()) {
						// The false argument skips the SKU details query, since only purchases are
						// read.
						helper.queryInventoryAsync(
								false,
								new IabHelper.QueryInventoryFinishedListener() {

									@Override
									public void onQueryInventoryFinished(IabResult result,
									                                     Inventory inv) {

										// On a failed query no item changes state.
										if (result
												.isSuccess()) {
											for (Item item : Items
												.getItems()) {
												Purchase purchase = inv
													.getPurchase(item
														.getSku());

												// A purchase with state 0 gives YES. A missing
												// purchase or any other state gives NO, so every
												// registered item ends YES or NO.
												if (purchase != null
												    && purchase
													.getPurchaseState() == 0) {
													item.setState(State.YES);
												} else {
													item.setState(State.NO);
												}
											}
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

}
