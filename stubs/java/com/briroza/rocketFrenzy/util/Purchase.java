package com.briroza.rocketFrenzy.util;

/**
 * Part of the in-app billing stand-in (see IabHelper): a bought item with the payload the game
 * passed to launchPurchaseFlow.
 */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * Takes the SKU and payload directly, while the sample's Purchase parses them from purchase
	 * JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String toString() {
		return "Purchase(sku: " + mSku + ")";
	}
}
