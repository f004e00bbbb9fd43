/*
 * Robolectric tests of the multiplayer gate, its timed free trial, the purchase check and the ad
 * banner, built on BluetoothPlay's helpers. Trial settings go straight into gameSettings, with
 * dates made by day, and the tests then tap the multiplayer button and read screenState, dialogs
 * and stored preferences. Owned purchases come from BillingHelper's recorded inventory, and its
 * purchase flow reports failure.
 */
package com.obvilix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.al.obvilix.billing.BillingHelper;
import com.al.obvilix.billing.Purchase;
import com.al.obvilix.settings.AppPreferences;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The multiplayer gate, its free trial, its purchase, the ad banner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceShadow.class)
public class TrialPurchaseAdsTest extends BluetoothPlay
{
	String day(int fromToday)
	{
		// Today shifted by the given number of days, so 1 is tomorrow and -1 yesterday, written in
		// the settings' own date format.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, fromToday);
		return activity.gameSettings.dateFormat.format(day.getTime());
	}

	@Test
	public void multiOpensWhileTrialTimeIsLeftElseOffersThePurchase()
	{
		launch();
		tap(400, 300);
		waitFor(() -> AppPreferences.screenState == 1);
		back();
		waitFor(() -> AppPreferences.screenState == 0);
		activity.gameSettings.setFtTime(0);
		tap(400, 300);
		dialogSaying(R.string.buy_multiplayer);
		assertEquals(0, AppPreferences.screenState);
	}

	@Test
	public void trialTimeIsSpentAtTheTableEndsTheGameAndComesBackNextDay()
	{
		launch();
		// The refill is due tomorrow and one minute of trial is left, so play starts but the time
		// can run out.
		activity.gameSettings.setFtNext(day(1));
		activity.gameSettings.setFtTime(60 * 1000);
		host(180);
		arrives("AA:00:00:00:00:01");
		tap(400, 360);
		waitFor(() -> AppPreferences.screenState == 10);
		tap(740, 450);
		waitFor(() -> AppPreferences.screenState == 12);
		waitFor(() -> AppPreferences.screenState == 10);
		settle();
		// One round must have spent some but not all of the 60 000 ms and stored the rest.
		int stored = activity.gameSettings.prefs.getInt("fttimepref", 0);
		assertTrue(stored > 0 && stored < 60 * 1000);

		// the game thread counts the time down under the holder's lock
		synchronized (activity.miniCoreView.getHolder())
		{
			AppPreferences.ftTimeCache = 1;
		}
		tap(740, 450);
		answer(R.string.trial_up, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, AppPreferences.screenState);
		// Ending the trial closes every connection, stores the time as spent and sets a next play
		// time.
		assertTrue(((List<?>) field(activity, "connections")).isEmpty());
		assertTrue(activity.gameSettings.prefs.getInt("fttimepref", 1) <= 0);
		assertTrue((long) field(game, "nextPlayMillis") > 0);
		tap(400, 300);
		dialogSaying(R.string.buy_multiplayer);

		// Once the refill date has passed, the gate opens and the trial is refilled to 15 minutes,
		// 900 000 ms.
		activity.gameSettings.setFtNext(day(-1));
		tap(400, 300);
		waitFor(() -> AppPreferences.screenState == 1);
		assertEquals(15 * 60 * 1000, activity.gameSettings.getFtTime());
	}

	@Test
	public void buyingWithTheStandInStaysLockedAndOnlyAVerifiedPurchaseUnlocks()
	{
		launch();
		// Accepting starts a purchase flow that BillingHelper fails, so the game stays locked and
		// the banner stays.
		answer(R.string.free_trial, AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.unlocked);
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		String payload = activity.getAccountPayload();
		close();

		// A recorded purchase unlocks the game only when its payload matches this account's.
		BillingHelper.recordPurchase(new Purchase("mult1", "another account"));
		launch();
		assertFalse(activity.unlocked);
		close();

		BillingHelper.recordPurchase(new Purchase("mult1", payload));
		launch();
		assertTrue(activity.unlocked);
		assertEquals(true, field(game, "trialPlay"));
		assertEquals(View.GONE, activity.adView.getVisibility());
		activity.gameSettings.setFtNext(day(1));
		activity.gameSettings.setFtTime(0);
		tap(400, 300);
		waitFor(() -> AppPreferences.screenState == 1);
	}

	@Test
	public void loadedAdAsksForLayoutAndTableTouchHidesTheBanner()
	{
		launch();
		// Measuring and laying out clear the pending request, so the request seen after loadAd
		// comes from the listener's onAdLoaded.
		activity.adView.measure(0, 0);
		activity.adView.layout(0, 0, 320, 50);
		assertFalse(activity.adView.isLayoutRequested());
		activity.adView.loadAd(activity.adRequest);
		assertTrue(activity.adView.isLayoutRequested());
		tap(400, 180);
		waitFor(() -> AppPreferences.screenState == 10);
		// A touch at the table hides the banner and pauses it.
		tap(400, 30);
		waitFor(() -> activity.adView.getVisibility() == View.GONE);
		assertFalse(activity.adView.running);
	}
}
