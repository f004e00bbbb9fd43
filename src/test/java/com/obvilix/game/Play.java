/*
 * Drives the game as a player would, for Robolectric test classes to extend. freshDevice resets
 * static game state before each test, launch brings the activity and its surface up, and close
 * tears them down afterwards. Input goes straight to the view or activity, and waitFor, settle and
 * dialogSaying then poll until the game thread and the main looper catch up.
 */
package com.obvilix.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.al.obvilix.billing.BillingHelper;
import com.al.obvilix.mini.view.GameThread;
import com.al.obvilix.mini.view.MiniCoreView;
import com.al.obvilix.settings.AppPreferences;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the game as a player does: starts it, touches its view, presses back, waits for its
 * thread and handler.
 */
public abstract class Play
{
	ActivityController<GameActivity> controller;
	GameActivity activity;
	GameThread game;

	@Before
	public void freshDevice() throws Exception
	{
		// statics of the game's own classes outlive one test's application
		Field instance = AppPreferences.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppPreferences.screenState = -1;
		AppPreferences.ftTimeCache = -1;
		AppPreferences.ftStatusCache = -1;
		AppPreferences.ftNextCache = null;
		BillingHelper.forgetPurchases();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
		BluetoothAdapter.getDefaultAdapter().setName("Table");
		// a device has an id, Robolectric's none
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c7e51d04b68");
	}

	/** Create, start and resume, then the surface's callbacks that Robolectric doesn't make. */
	void launch()
	{
		// setup() runs create, start and resume, and the surface is then sized 800 by 480.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		MiniCoreView view = activity.miniCoreView;
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 800, 480);
		game = view.getThread();
		waitFor(() -> AppPreferences.screenState == 0);
	}

	@After
	public void close()
	{
		// Null when the test never launched; a test that closes and relaunches leaves only its
		// newer controller for this.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	void waitFor(BooleanSupplier condition)
	{
		// Polls for up to 20 seconds: each round runs queued main-looper messages, fails once the
		// deadline passes, and sleeps 10 ms so the game thread can move on.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("waited in vain", System.currentTimeMillis() < end);
			SystemClock.sleep(10);
		}
		// A last idle runs whatever was posted just as the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the game thread has handled every queued touch and key. */
	void settle()
	{
		// An empty queue means the last event was taken off, not that it has finished.
		waitFor(() -> ((java.util.Collection<?>) field(game, "eventQueue")).isEmpty());
		// The game thread works under the holder's lock, so taking the lock waits out its current
		// pass before the looper runs what that pass posted.
		synchronized (activity.miniCoreView.getHolder())
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Object field(Object owner, String name)
	{
		try
		{
			// Only the runtime class's own fields are found, not inherited ones, and a failed
			// lookup becomes an AssertionError that fails the test.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	AlertDialog dialogSaying(int message)
	{
		// Only the newest dialog counts: it must be showing, and its message must equal the
		// resource's text in the current locale.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& activity.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the dialog that shows this message. */
	void answer(int message, int button)
	{
		dialogSaying(message).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, int x, int y)
	{
		activity.miniCoreView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void back()
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
