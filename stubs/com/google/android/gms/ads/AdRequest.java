package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request for a banner; it carries nothing.
 */
public class AdRequest {
}
