/*
 * Handles the end of a purchase flow. Early returns are checked in this order: a disposed billing
 * helper, a failed result, then a purchase that fails verifyPurchase. Each leaves the unlocked
 * state as it was. Only a verified "mult1" purchase sets unlocked, tells the game thread and hides
 * the ads.
 */
package com.obvilix.game;

import android.util.Log;
import android.view.View;

import com.al.obvilix.billing.BillingResult;
import com.al.obvilix.billing.Purchase;

class PurchaseResultListener implements

com.al.obvilix.billing.PurchaseFinishedListener
{
	final GameActivity activity;
	PurchaseResultListener(GameActivity activity)
	{
		this.activity = activity;
	}
	/** Callback for when a purchase is finished */
	@Override
	public void onPurchaseFinished(BillingResult result, Purchase purchase)
	{
		Log.d("Billing", "Purchase finished: " + result + ", purchase: "
				+ purchase);

		// if we were disposed of in the meantime, quit.
		if (activity.billingHelper == null)
			return;

		if (result.isFailure())
		{
			Log.e("Billing", "Error purchasing: " + result);

			return;
		}
		if (!activity.verifyPurchase(purchase))
		{
			Log.e("Billing",
					"Error purchasing. Authenticity verification failed.");

			return;
		}

		Log.d("Billing", "Purchase successful.");

		// A verified purchase of any other SKU is logged as successful but changes nothing here.
		if (purchase.getSku().equals("mult1"))
		{
			// bought the multiplayer upgrade!
			Log.d("Billing",
					"PurchaseMultiplayer success, Congratulating user.");

			activity.unlocked = true;
			activity.miniCoreView.getThread().setTrialPlay(activity.unlocked);
			activity.adView.pause();
			activity.adView.setVisibility(View.GONE);

		}
	}
}
