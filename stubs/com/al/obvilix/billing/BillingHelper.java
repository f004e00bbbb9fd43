package com.al.obvilix.billing;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app store's in-app billing service, which can't be had here. It answers
 * unpaid: the inventory owns only what a test's own call records, and every purchase flow ends as
 * a failure.
 */
public class BillingHelper {
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	/** For tests only: the store account now owns this purchase. */
	public static void recordPurchase(Purchase purchase) {
		owned.put(purchase.getSku(), purchase);
	}

	/** For tests only: the store account owns nothing again. */
	public static void forgetPurchases() {
		owned.clear();
	}

	public void queryInventory(InventoryListener listener) {
		listener.onQueryInventoryFinished(new BillingResult(0, "Inventory read"),
				new Inventory(new HashMap<String, Purchase>(owned)));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseFinishedListener listener, String payload) throws BillingException {
		listener.onPurchaseFinished(new BillingResult(1, "Billing unavailable, " + sku + " not bought"), null);
	}
}
