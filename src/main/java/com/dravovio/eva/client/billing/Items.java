/*
 * Static registry of the billing items the app tracks, keyed by SKU. Only no_ads and video are
 * stored, so the android.test SKU constants resolve to no Item. Lookups, snapshots and bulk state
 * changes all use this one map.
 */
package com.dravovio.eva.client.billing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Items {

	// Test items

	public static final String SKU_ANDROID_PURCHASED = "android.test.purchased";
	public static final String SKU_ANDROID_CANCELED = "android.test.canceled";
	public static final String SKU_ANDROID_REFUNDED = "android.test.refunded";
	public static final String SKU_ANDROID_ITEM_UNAVAILABLE = "android.test.item_unavailable";

	public static final String SKU_NO_ADS = "no_ads";

	public static final String SKU_VIDEO = "video";

	private static final Map<String, Item> sItems;

	static {
		sItems = new HashMap<String, Item>();
		sItems.put(SKU_NO_ADS, new Item(SKU_NO_ADS));
		sItems.put(SKU_VIDEO, new Item(SKU_VIDEO));
	};

	// Constructors

	private Items() {
		// Suppress default constructor for noninstantiability
	}

	// Getter methods

	public static Item getItem(String sku) {
		// Returns null for any SKU not put in the static block.
		return sItems.get(sku);
	}

	public static Set<Item> getItems() {
		Set<Map.Entry<String,Item>> entries = sItems.entrySet();

		// A fresh set on each call, so adding to or removing from it leaves the registry
		// unchanged.
		Set<Item> items = new HashSet<Item>(entries.size());
		for (Map.Entry<String, Item> entry : entries) {
			items.add(entry.getValue());
		}

		return items;
	}

	// Other methods

	public static void setState(State value) {
		for (Map.Entry<String,Item> entry : sItems.entrySet()) {
			// Each item's own listeners fire in turn, one item after another.
			entry.getValue().setState(value);
		}
	}
}
