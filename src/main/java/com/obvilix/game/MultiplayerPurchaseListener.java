/*
 * Purchase-offer dialog button that dismisses the dialog, then starts the "mult1" billing purchase
 * flow with the account payload. Results go to the activity's purchase listener, and a
 * BillingException is only logged.
 */
package com.obvilix.game;

import android.content.DialogInterface;
import android.util.Log;

import com.al.obvilix.billing.BillingException;

class MultiplayerPurchaseListener implements DialogInterface.OnClickListener
{
	final GameActivity activity;
	MultiplayerPurchaseListener(GameActivity activity)
	{
		this.activity=activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		String payload = activity.getAccountPayload();
		try
		{
			activity.billingHelper.launchPurchaseFlow(activity, "mult1", 10001, activity.purchaseListener, payload);
		}
		catch (BillingException e)
		{
			Log.e("GameActivity",e.getMessage());
		}
	}
};
