/*
 * Plays whole multiplayer sessions on one emulated device against fake peers. The sessions cover
 * hosting with stored scores, joining through the device dialog after a failed connect, and a
 * round the host relays and rolls. They also cover a round as a joined player settled against the
 * host, and dropped connections both in the lobby and at the table. The local adapter's address
 * here is 00:11:22:33:44:55, and it is the local player in every check.
 */
package com.obvilix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.al.obvilix.model.ChipSprite;
import com.al.obvilix.model.DiceResult;
import com.al.obvilix.model.ScoreBoard;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Host, join, a round, disconnects, with fake peers over Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceShadow.class)
public class MultiplayerTest extends BluetoothPlay
{
	@Test
	public void hostOpensLobbyWithStoredScoresAndStartsTheTable()
	{
		launch();
		// With Bluetooth off, hosting passes through the enable request first.
		shadowOf(adapter).setEnabled(false);
		activity.gameSettings.setMultiPref("[{\"btadd\":\"00:11:22:33:44:55\",\"btname\":\"Table\",\"score\":250},"
				+ "{\"btadd\":\"AA:00:00:00:00:01\",\"btname\":\"Ann\",\"score\":400}]");
		// Continuing keeps stored scores, so the local player's 250 comes back by address.
		host(300);
		assertEquals(250, player("00:11:22:33:44:55").score);
		// The host puts Ann's stored 400 on her, whatever she sent.
		Peer ann = arrives("AA:00:00:00:00:01");
		assertEquals(400, player("AA:00:00:00:00:01").score);
		assertTrue(ann.hears(30, 0).toString().contains("\"pishost\":true"));
		String list = ann.hears(31, 0).optString("jarr");
		assertTrue(list.contains("\"pscore\":250") && list.contains("\"pscore\":400"));
		// The start button opens the table, state 10, and the stage-start message carries the
		// host's dice.
		tap(400, 360);
		waitFor(() -> state() == 10);
		DiceResult dice = game.getDiceResult();
		JSONObject start = ann.hears(40, 3);
		assertEquals(dice.die1 + " " + dice.die2 + " " + dice.die3, start.optInt("d1f") + " " + start.optInt("d2f") + " " + start.optInt("d3f"));
	}

	@Test
	public void joinListsDevicesAndConnectsOrReturnsOnFailure()
	{
		launch();
		shadowOf(adapter).setEnabled(false);
		BluetoothDevice paired = adapter.getRemoteDevice("BB:00:00:00:00:01");
		BluetoothDevice found = adapter.getRemoteDevice("CC:00:00:00:00:02");
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		tap(400, 300);
		waitFor(() -> state() == 1);
		tap(400, 300);
		answerRequests(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK);
		waitFor(() -> activity.deviceDialog != null && activity.deviceDialog.isShowing());
		// A found device fills the discovered list. The end of discovery shows the rediscover
		// button, and clicking it hides the button and empties the list.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		waitFor(() -> activity.discoveredDevicesAdapter.getCount() == 1);
		ListView pairedList = activity.deviceDialog.findViewById(R.id.pairedDevices);
		ListView foundList = activity.deviceDialog.findViewById(R.id.foundDevices);
		assertEquals(1, pairedList.getAdapter().getCount());
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Button rediscover = activity.deviceDialog.findViewById(R.id.btDiscoveryBut);
		waitFor(() -> rediscover.getVisibility() == View.VISIBLE);
		rediscover.performClick();
		assertEquals(View.GONE, rediscover.getVisibility());
		assertEquals(0, activity.discoveredDevicesAdapter.getCount());
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		waitFor(() -> activity.discoveredDevicesAdapter.getCount() == 1);

		// closed, the shared socket fails to connect
		try
		{
			sharedSocket(found).close();
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
		// The failed connect shows the toast, closes the dialog and leaves the device in state 1.
		foundList.performItemClick(null, 0, 0);
		waitFor(() -> activity.getString(R.string.unable_to_connect_device).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.deviceDialog.isShowing());
		assertEquals(1, state());

		// With the shadow reset, a fresh shared socket for the paired device lets the second try
		// connect.
		ShadowBluetoothDevice.reset();
		sharedSocket(paired);
		tap(400, 300);
		waitFor(() -> activity.deviceDialog.isShowing());
		pairedList = activity.deviceDialog.findViewById(R.id.pairedDevices);
		pairedList.performItemClick(null, 0, 0);
		waitFor(() -> !((List<?>) field(activity, "connections")).isEmpty());
		BluetoothSocket socket = ((ConnectedThread) ((List<?>) field(activity, "connections")).get(0)).getSocket();
		Peer host = new Peer(socket);
		JSONObject me = host.hears(30, 0);
		// The host hears the joiner's Player with this device's address and the host flag false.
		assertTrue(me.toString().contains("\"pbtAdd\":\"00:11:22:33:44:55\"") && me.toString().contains("\"pishost\":false"));
		waitFor(() -> state() == 5 && !activity.deviceDialog.isShowing());
		// Going back from the lobby returns to state 1 with every connection gone.
		back();
		waitFor(() -> state() == 1 && ((List<?>) field(activity, "connections")).isEmpty());
	}

	@Test
	public void hostRelaysChipsRollsRemindsAndStoresScores()
	{
		launch();
		host(180);
		Peer ann = arrives("AA:00:00:00:00:01");
		Peer bob = arrives("AA:00:00:00:00:02");
		tap(400, 360);
		waitFor(() -> state() == 10);
		// Ann's 50 chip takes her score to -50 and is relayed to Bob; taking it back restores 0.
		ann.send(20, 6, new ChipSprite("AA:00:00:00:00:01", 50, 2, 0), "AA:00:00:00:00:01");
		waitFor(() -> player("AA:00:00:00:00:01").score == -50);
		bob.hears(20, 6);
		ann.send(20, 7, new ChipSprite("AA:00:00:00:00:01", 50, 2, 0), "AA:00:00:00:00:01");
		waitFor(() -> player("AA:00:00:00:00:01").score == 0);
		bob.hears(20, 7);
		ann.send(20, 6, new ChipSprite("AA:00:00:00:00:01", 50, 2, 0), "AA:00:00:00:00:01");
		waitFor(() -> player("AA:00:00:00:00:01").score == -50);
		// Ann hears none of her own chips back.
		assertTrue(ann.messages(20, -1).isEmpty());
		// These taps send the reminder and then roll; the roll reaches Bob as 40/4 with the host's
		// dice.
		tap(740, 360);
		ann.hears(40, 2);
		tap(740, 450);
		JSONObject roll = bob.hears(40, 4);
		waitFor(() -> state() == 12);
		DiceResult dice = game.getDiceResult();
		assertEquals(dice.die1 + " " + dice.die2 + " " + dice.die3, roll.optInt("d1f") + " " + roll.optInt("d2f") + " " + roll.optInt("d3f"));
		waitFor(() -> state() == 10);
		ScoreBoard stored = new ScoreBoard();
		stored.load(activity.gameSettings.getMultiPref());
		int annScore = player("AA:00:00:00:00:01").score;
		assertEquals(annScore, stored.getScore("AA:00:00:00:00:01"));
		// Bob bet nothing, so the host's stored score is Ann's negated; the three entries are the
		// host, Ann and Bob.
		assertEquals(-annScore, stored.getScore("00:11:22:33:44:55"));
		assertEquals(3, stored.scores.size());
	}

	@Test
	public void playerFollowsTheHostsTableAndSettlesByTheRules()
	{
		launch();
		Peer host = joinFakeHost();
		// The host's stage start opens the table with its dice, 0, 1 and 2.
		host.send(40, 3, new DiceResult(0, 1, 2), "BB:00:00:00:00:01");
		waitFor(() -> state() == 10);
		assertEquals(1, game.getDiceResult().die2);
		// 50 each on face 2, the triple cell and face 5
		drag(90, 120);
		drag(300, 150);
		drag(390, 360);
		// Each drag sends one 20/6 to the host.
		waitFor(() -> host.messages(20, 6).size() == 3);
		host.send(40, 2, null, "BB:00:00:00:00:01");
		waitFor(() -> ((com.al.obvilix.model.Sprite) field(game, "reminderMessage")).isVisible());
		host.send(40, 4, new DiceResult(2, 2, 2), "BB:00:00:00:00:01");
		waitFor(() -> state() == 12);
		waitFor(() -> state() == 10);
		// three dice on face 2 pay 4 times, a triple 30 times on the triple cell, face 5 loses
		assertEquals(-150 + 200 + 1500, player("00:11:22:33:44:55").score);
		// The host's balance is the exact negative, 150 - 200 - 1500 = -1550.
		assertEquals(150 - 200 - 1500, player("BB:00:00:00:00:01").score);
	}

	@Test
	public void droppedPlayersAreStruckThroughAndALostHostEndsTheGame()
	{
		launch();
		host(180);
		arrives("AA:00:00:00:00:01");
		Peer bob = arrives("AA:00:00:00:00:02");
		// In the lobby a dropped player is removed, and Bob's newest list no longer names Ann.
		dropConnectionOf("AA:00:00:00:00:01");
		waitFor(() -> game.getPlayers().size() == 2);
		waitFor(() -> !bob.messages(31, 0).isEmpty() && !bob.messages(31, 0).get(bob.messages(31, 0).size() - 1)
				.optString("jarr").contains("AA:00:00:00:00:01"));
		tap(400, 360);
		waitFor(() -> state() == 10);
		// At the table a dropped player stays listed but inactive.
		dropConnectionOf("AA:00:00:00:00:02");
		waitFor(() -> !player("AA:00:00:00:00:02").active);
		close();

		freshDeviceForTest();
		launch();
		joinFakeHost();
		// A joined device that loses its host ends in state 6 with no connections, and the tap
		// returns to the main menu, state 0.
		dropConnectionOf("BB:00:00:00:00:01");
		waitFor(() -> state() == 6 && ((List<?>) field(activity, "connections")).isEmpty());
		tap(400, 240);
		waitFor(() -> state() == 0);
	}

}
