/*
 * Receives the helper for the span of a purchase flow.
 */
package com.dravovio.eva.client.billing;

public interface PurchaseHandler {

	void register(PurchaseHelper helper);

	void unregister(PurchaseHelper helper);

}
