package com.briroza.rocketFrenzy.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the in-app billing helper and the store behind it, which can't be had here. It
 * answers as the store does for a player who has paid nothing: setup succeeds, the inventory holds
 * nothing bought and a purchase fails as not paid. Only a test's own calls change that: setSetupFails,
 * setPurchasesPaid (a purchase then goes through and stays in the inventory until consumed) and
 * addOwnedPurchase; resetStore puts it back. Answers come at once, on the caller's thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** The store's record of this device's account, shared by every helper. */
	private static final Inventory sAccount = new Inventory();
	private static boolean sSetupFails;
	private static boolean sPurchasesPaid;

	private boolean mDebugLog;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(sSetupFails
				? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")
				: new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Hands over the one shared Inventory object itself, so later purchases and consumes show
		// in it, while the in-app billing sample's IabHelper builds a new Inventory for each query
		// on a background thread.
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), sAccount);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Purchase of " + sku + " (request " + requestCode + ")");
		if (!sPurchasesPaid) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase not paid."), null);
			return;
		}
		Purchase purchase = new Purchase(sku, extraData);
		sAccount.addPurchase(purchase);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, sAccount.erasePurchase(purchase)
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
	}

	/** Purchases finish at once here, so no purchase flow ever waits for an activity result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false, whereas the sample's IabHelper returns true for its own purchase request
		// code and reports the purchase from the result data.
		return false;
	}

	public void dispose() {
	}

	private void logDebug(String message) {
		if (mDebugLog)
			Log.d("IabHelper", message);
	}

	public static void setSetupFails(boolean fails) {
		sSetupFails = fails;
	}

	public static void setPurchasesPaid(boolean paid) {
		sPurchasesPaid = paid;
	}

	public static void addOwnedPurchase(String sku, String developerPayload) {
		sAccount.addPurchase(new Purchase(sku, developerPayload));
	}

	public static void resetStore() {
		sSetupFails = false;
		sPurchasesPaid = false;
		sAccount.clear();
	}
}
