package com.al.obvilix.billing;

/**
 * Stand-in for the billing service's callback for a finished purchase flow.
 */
public interface PurchaseFinishedListener {
	void onPurchaseFinished(BillingResult result, Purchase purchase);
}
