package com.android.vending.billing;

/** Stand-in (see IabHelper): the owned purchases, always none here. */
public class Inventory {
	public Purchase getPurchase(String sku) {
		return null;
	}
}
