/*
 * Handles the result of the inventory query. It checks whether the "mult1" purchase is both owned
 * and verified, stores that in the activity's unlocked flag, and passes the flag to the game
 * thread. It then either loads and resumes ads or pauses and hides the ad view. A disposed billing
 * helper or a failed query returns early and leaves the flag and ads untouched.
 */
package com.obvilix.game;

import android.util.Log;
import android.view.View;

import com.al.obvilix.billing.BillingResult;
import com.al.obvilix.billing.Inventory;
import com.al.obvilix.billing.InventoryListener;
import com.al.obvilix.billing.Purchase;

class InventoryQueryListener implements InventoryListener
{
	final GameActivity activity;
	InventoryQueryListener(GameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onQueryInventoryFinished(BillingResult result, Inventory inv)
	{
		Log.d("Billing", "Query inventory finished.");

		// Have we been disposed of in the meantime? If so, quit.
		if (activity.billingHelper == null)
			return;

		// Is it a failure?
		if (result.isFailure())
		{
			Log.w("Billing", "Failed to query inventory: " + result);
			return;
		}

		Log.d("Billing", "Query inventory was successful.");

		// Do we have the multiplayer upgrade?
		Purchase purchase = inv.getPurchase("mult1");
		// The null check short-circuits, so verifyPurchase is only called when a purchase exists.
		activity.unlocked = (purchase != null && activity
				.verifyPurchase(purchase));
		Log.d("Billing",
				"User is " + (activity.unlocked ? "Multiplay ready" : "Single Player"));
		activity.miniCoreView.getThread().setTrialPlay(activity.unlocked);
		if (!activity.unlocked)
		{
			activity.adView.loadAd(activity.adRequest);
			activity.adView.resume();
		}
		else
		{
			activity.adView.pause();
			activity.adView.setVisibility(View.GONE);
		}
		
		Log.d("Billing", "Initial inventory query finished; enabling main UI.");
	}
}
