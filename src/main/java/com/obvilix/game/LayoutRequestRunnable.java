/*
 * Runs on the UI thread after an ad loads and asks the ad view to lay itself out again.
 */
package com.obvilix.game;

class LayoutRequestRunnable implements Runnable
{
	final AdRefreshListener adListener;

	LayoutRequestRunnable(AdRefreshListener adListener)
	{
		this.adListener = adListener;
	}

	@Override
	public void run()
	{
		adListener.activity.adView.requestLayout();
	}
};
