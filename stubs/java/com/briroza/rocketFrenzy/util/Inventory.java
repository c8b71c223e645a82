package com.briroza.rocketFrenzy.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the in-app billing stand-in (see IabHelper): the items bought and not yet consumed, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}

	boolean erasePurchase(Purchase purchase) {
		// Removes only this exact Purchase object, while the sample's erasePurchase removes by
		// SKU.
		return mPurchases.remove(purchase.getSku(), purchase);
	}

	void clear() {
		mPurchases.clear();
	}
}
