package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener; a() is its ad-event callback.
 */
public class AdListener {
	public void a() {
	}
}
