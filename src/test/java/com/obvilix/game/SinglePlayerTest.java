/*
 * Robolectric tests of the main menu and the single-player table, driven through Play's input and
 * wait helpers. Each test launches the game, taps screen points or presses back, and waits on
 * screenState, 0 on the menu and 10 at the table, before it reads game-thread fields by
 * reflection. The single-player test follows the balance through chips, bets and a roll, then
 * checks it against the stored preference.
 */
package com.obvilix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.al.obvilix.model.DiceResult;
import com.al.obvilix.model.Player;
import com.al.obvilix.settings.AppPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Start, quit, language, single player, leave. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceShadow.class)
public class SinglePlayerTest extends Play
{

	Player me()
	{
		return (Player) field(game, "localPlayer");
	}

	void drag(int x, int y)
	{
		// Every drag starts at 740,375 and ends with settle, so the chip list and the score are
		// final when the caller checks them.
		touch(MotionEvent.ACTION_DOWN, 740, 375);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		settle();
	}

	@Test
	public void startShowsMainMenuTrialNoticeAndBanner()
	{
		launch();
		assertEquals(3, ((List<?>) field(game, "menuButtons")).size());
		dialogSaying(R.string.free_trial);
		assertEquals(1, activity.gameSettings.getFtStatus());
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		assertTrue(activity.adView.running);
	}

	@Test
	public void backOnMainMenuAsksBeforeQuitting()
	{
		launch();
		// keys other than back are left to the system, such as the volume
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		back();
		// The negative answer keeps the activity; only the positive one finishes it.
		answer(R.string.confirm_quit_game, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		back();
		answer(R.string.confirm_quit_game, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void languageButtonSwitchesStringsAndIsKeptForNextStart()
	{
		launch();
		assertEquals("Yes", activity.getString(R.string.yes));
		tap(750, 30);
		waitFor(() -> activity.gameSettings.getLocale() == 1);
		assertEquals("Sí", activity.getString(R.string.yes));
		assertEquals(0, AppPreferences.screenState);
		// The relaunch must still show Spanish after applyLocale(0), so the language used at start
		// is the one the button stored.
		activity.applyLocale(0);
		close();
		launch();
		assertEquals("Sí", activity.getString(R.string.yes));
	}

	@Test
	public void singlePlayerBetsRollsSettlesAndKeepsTheBalance()
	{
		launch();
		activity.gameSettings.setSinglePref(1000);
		tap(400, 180);
		waitFor(() -> AppPreferences.screenState == 10 && me() != null && me().score == 1000);
		for (int i = 0; i < 5; i++)
			tap(740, 300);
		settle();
		// Five presses of the upper button leave the bet index at 8, and the test expects nine
		// presses of the lower one to leave it at 0.
		assertEquals(8, field(game, "betIndex"));
		for (int i = 0; i < 9; i++)
			tap(740, 450);
		settle();
		assertEquals(0, field(game, "betIndex"));
		tap(740, 300);
		tap(740, 300);
		settle();
		// a chip of 20 dropped beside the cells places nothing, on cell 2 it does
		drag(400, 30);
		assertEquals(0, ((List<?>) field(game, "chips")).size());
		drag(90, 120);
		// A placed chip leaves the score at once: 1000 becomes 980, and the take-back tap restores
		// 1000.
		assertEquals(980, me().score);
		tap(24, 24);
		settle();
		assertEquals(0, ((List<?>) field(game, "chips")).size());
		assertEquals(1000, me().score);
		drag(90, 120);
		// a tap on the chip of the cell below, a 50, takes back that one
		tap(740, 300);
		drag(90, 360);
		tap(24, 264);
		settle();
		// The 20 chip is back on cell 2 and the 50 came and went, so 980 stands before the roll.
		assertEquals(980, me().score);
		tap(740, 165);
		// State 12 lasts while the dice roll, so the result is read then, and the test waits for
		// 10 before checking the payment.
		waitFor(() -> AppPreferences.screenState == 12);
		DiceResult dice = game.getDiceResult();
		waitFor(() -> AppPreferences.screenState == 10);
		int matches = (dice.die1 == 2 ? 1 : 0) + (dice.die2 == 2 ? 1 : 0) + (dice.die3 == 2 ? 1 : 0);
		// A hit returns the 20 stake plus 20 for each matching die: two 2s give 980 + 20 × 3 =
		// 1040, and no 2 leaves 980.
		int balance = 980 + (matches > 0 ? 20 * (matches + 1) : 0);
		assertEquals(balance, me().score);
		assertEquals(balance, activity.gameSettings.getSinglePref());
		back();
		answer(R.string.confirm_leave_gameplay, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> AppPreferences.screenState == 0);
		// The balance was also saved as the single-player preference, so the table is entered
		// again at the same score.
		tap(400, 180);
		waitFor(() -> AppPreferences.screenState == 10 && me() != null && me().score == balance);
	}

	@Test
	public void backAtTableAsksBeforeLeaving()
	{
		launch();
		tap(400, 180);
		waitFor(() -> AppPreferences.screenState == 10);
		back();
		// Declining must keep the table at state 10, and settle lets any event the answer queued
		// finish first.
		answer(R.string.confirm_leave_gameplay, AlertDialog.BUTTON_NEGATIVE);
		settle();
		assertEquals(10, AppPreferences.screenState);
		back();
		answer(R.string.confirm_leave_gameplay, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> AppPreferences.screenState == 0);
	}
}
