package com.al.obvilix.billing;

/**
 * Stand-in for the billing service's error.
 */
public class BillingException extends Exception {
	public BillingException(String message) {
		super(message);
	}
}
