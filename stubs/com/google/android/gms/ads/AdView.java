package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner, which can't be had here: a plain grey bar that says "Ad".
 * A loaded ad fires the listener's onAdLoaded().
 */
public class AdView extends TextView {
	private AdListener adListener;
	public boolean running;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (adListener != null)
			adListener.onAdLoaded();
	}

	public void resume() {
		running = true;
	}

	public void pause() {
		running = false;
	}
}
