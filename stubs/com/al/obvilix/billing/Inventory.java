package com.al.obvilix.billing;

import java.util.Map;

/**
 * Stand-in for the billing service's inventory: the owned purchases by sku.
 */
public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	/** The owned purchase of this sku, or null. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
