package com.android.vending.billing;

/** Stand-in (see IabHelper): one purchase; none is ever made here. */
public class Purchase {
	private final String mSku;
	private final int mPurchaseState;

	public Purchase(String sku, int purchaseState) {
		mSku = sku;
		mPurchaseState = purchaseState;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}
}
