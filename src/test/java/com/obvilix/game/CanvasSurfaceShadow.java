package com.obvilix.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the display: the surface's holder hands out a canvas on a bitmap, where Robolectric's
 * own hands out none and the game loop would draw no frame.
 */
@Implements(SurfaceView.class)
public class CanvasSurfaceShadow extends ShadowSurfaceView
{
	final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder()
	{
		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			return new Canvas(screen);
		}
	};

	@Implementation
	protected SurfaceHolder getHolder()
	{
		return holder;
	}
}
