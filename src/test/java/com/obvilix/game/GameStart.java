package com.obvilix.game;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import android.graphics.Bitmap;

/**
 * Starts the game in Robolectric, its host here, as Android would, and keeps the first screen
 * that it draws in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart extends Play
{
	@Test
	public void start() throws Exception
	{
		launch();
		Thread.sleep(500);
		CanvasSurfaceShadow surface = Shadow.extract(activity.miniCoreView);
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			surface.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The game's main menu is in target/screen.png");
	}
}
