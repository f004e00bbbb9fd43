package com.al.obvilix.billing;

/**
 * Stand-in for the billing service's callback for an inventory query.
 */
public interface InventoryListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inv);
}
