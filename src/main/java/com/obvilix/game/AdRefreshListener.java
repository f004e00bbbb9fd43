package com.obvilix.game;

import com.google.android.gms.ads.AdListener;

class AdRefreshListener extends AdListener
{
	final GameActivity activity;

	AdRefreshListener(GameActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Each time an ad loads, a layout pass for the ad view is queued on the UI thread.
	 */
	@Override
	public void onAdLoaded()
	{
		super.onAdLoaded();
		activity.runOnUiThread(new LayoutRequestRunnable(this));
	}
}
