/*
 * Derives per-axis factors from a design size to the actual target size; call setTarget first,
 * since the scales start at 0.
 */
package com.al.obvilix.model;

import android.util.Log;

public class ScreenScale {
	private int originalWidth = 0;
	private int originalHeight = 0;
	public int targetX = 0;
	public int targetY = 0;
	public float scaleX = 0.0F;
	public float scaleY = 0.0F;

	public ScreenScale(int originalWidth, int originalHeight) {
		this.originalWidth = originalWidth;
		this.originalHeight = originalHeight;
	}

	public void setTarget(int width, int height) {
		this.targetX = width;
		this.targetY = height;
		// A zero original size gives Infinity or NaN instead of an exception.
		this.scaleX = ((float) width / this.originalWidth);
		this.scaleY = ((float) height / this.originalHeight);
		Log.d("WorkAreaScale", "original X: " + this.originalWidth + " Y:" + this.originalHeight);
		Log.d("WorkAreaScale", "destinated X: " + width + " Y:" + height);
		Log.d("WorkAreaScale", "WorkAreaScale X: " + this.scaleX + " Y:" + this.scaleY);
	}

	public float getScale() {
		// Picks the smaller factor so uniform scaling fits both axes: 800x480 to 1280x720 gives
		// 1.6 and 1.5, so the result is 1.5.
		return (this.scaleX > this.scaleY ? this.scaleY : this.scaleX);
	}

	public float getScaleX() {
		return this.scaleX;
	}

	public float getScaleY() {
		return this.scaleY;
	}
}
