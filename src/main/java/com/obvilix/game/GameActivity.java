/*
 * Runs the game screen and ties the game thread's requests to stored settings, billing, ads and
 * Bluetooth play. Multiplayer first passes startMultiplayer's trial check and then the system's
 * Bluetooth requests in onActivityResult. After that the device either hosts, starting a new
 * AcceptThread for each player while the lobby is open, or joins through a ConnectThread picked in
 * the device dialog. Every connected socket gets a ConnectedThread in connections;
 * handleGameMessage applies received NetMessages to the game thread, and on the host
 * broadcastMessage relays them. Scores keyed by Bluetooth address sit in scoreBoard and are saved
 * as JSON in the multi preference.
 */
package com.obvilix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.al.obvilix.billing.BillingHelper;
import com.al.obvilix.billing.Purchase;
import com.al.obvilix.mini.view.GameThread;
import com.al.obvilix.mini.view.MiniCoreView;
import com.al.obvilix.model.ChipSprite;
import com.al.obvilix.model.DiceResult;
import com.al.obvilix.model.NetMessage;
import com.al.obvilix.model.Player;
import com.al.obvilix.model.ScoreBoard;
import com.al.obvilix.settings.AppPreferences;
import com.al.obvilix.settings.Sha1Hasher;
import com.al.obvilix.settings.SoundManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The game's start: shows the game view and joins it to the stored settings, Bluetooth, the
 * billing service and the ad banner. The game thread asks for work through MessageHandler.
 */
public class GameActivity extends Activity
{
	/**
	 * onActivityResult checks only for REQUEST_DISCOVERABLE; any other result that is not
	 * cancelled falls to the hosting or joining branch.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_DISCOVERABLE = 2;
	// a day's free multiplayer time, as AppPreferences.getFtTime gives it at first
	private static final int TRIAL_TIME = 15 * 60 * 1000;

	/**
	 * Service UUID for the RFCOMM sockets; the tests read this field to create theirs.
	 */
	final UUID appUuid = UUID.fromString("6f3c1a52-4d7e-4b8a-9c21-8e5d0b7a3f19");
	BluetoothAdapter bluetoothAdapter;
	MessageHandler handler;
	MiniCoreView miniCoreView;
	AdView adView;
	AdRequest adRequest;
	BillingHelper billingHelper;
	PurchaseResultListener purchaseListener;
	boolean unlocked = false;
	AppPreferences gameSettings;
	int languageSetting = -1;
	/**
	 * hosting and joining choose the step after the enable request; hosting also makes this device
	 * relay chips, send player lists and fill in stored scores.
	 */
	boolean hosting = false;
	boolean joining = false;
	ConnectThread clientThread;
	Dialog deviceDialog;
	ArrayAdapter<String> discoveredDevicesAdapter;
	// the discovered devices, in the order of discoveredDevicesAdapter
	final List<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();
	List<BluetoothDevice> bondedDevices = new ArrayList<BluetoothDevice>();

	private AcceptThread acceptThread;
	/**
	 * Filled from the accept and connect threads while the UI thread loops over it; copy-on-write
	 * lets those loops run while another thread adds or removes.
	 */
	private final List<ConnectedThread> connections = new CopyOnWriteArrayList<ConnectedThread>();
	private ScoreBoard scoreBoard = new ScoreBoard();
	private Player localPlayer;
	private final ScanModeReceiver scanModeReceiver = new ScanModeReceiver(this);
	private final DeviceDiscoveryReceiver discoveryReceiver = new DeviceDiscoveryReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		gameSettings = AppPreferences.getInstance(this);
		// Below zero means no stored choice; applying it before setContentView makes the layout
		// load its strings in that language.
		if (gameSettings.getLocale() > -1)
			applyLocale(gameSettings.getLocale());
		setContentView(R.layout.game);
		// loads the stored trial time, which the game thread counts down at the table
		gameSettings.getFtTime();
		SoundManager.getInstance().init(this);
		// The handler exists before the view gets it and before startThread, so the game thread
		// has it from the start.
		handler = new MessageHandler(this);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		discoveredDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		miniCoreView = (MiniCoreView) findViewById(R.id.gameView);
		miniCoreView.setHandler(handler);
		miniCoreView.startThread();

		adView = (AdView) findViewById(R.id.adView);
		adView.setAdListener(new AdRefreshListener(this));
		adRequest = new AdRequest();
		purchaseListener = new PurchaseResultListener(this);
		billingHelper = new BillingHelper();
		billingHelper.queryInventory(new InventoryQueryListener(this));

		// Both receivers live as long as the activity and are unregistered in onDestroy; the
		// discovery one also hears when discovery ends.
		registerReceiver(scanModeReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
		IntentFilter discovery = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		discovery.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(discoveryReceiver, discovery);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		miniCoreView.getThread().pauseQueue();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		miniCoreView.getThread().resumeQueue();
	}

	@Override
	protected void onDestroy()
	{
		disconnectAll();
		unregisterReceiver(scanModeReceiver);
		unregisterReceiver(discoveryReceiver);
		miniCoreView.shutdown();
		super.onDestroy();
	}

	/**
	 * The game view takes every key, the back key among them, also while it has no focus.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return miniCoreView.onKeyDown(keyCode, event);
	}

	/**
	 * Language 1 is Spanish, any other English.
	 */
	void applyLocale(int language)
	{
		languageSetting = language;
		Configuration config = getResources().getConfiguration();
		// For example 1 gives es, while 0 or 2 give English.
		config.setLocale(language == 1 ? new Locale("es") : Locale.ENGLISH);
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	void restoreGameData()
	{
		miniCoreView.getThread().setLocalBalance(gameSettings.getSinglePref());
	}

	void saveStage(int balance)
	{
		gameSettings.setSinglePref(balance);
	}

	// Multiplayer is open to unlocked players, and to locked ones while trial time is left.
	void startMultiplayer()
	{
		// A locked player whose trial is reported expired gets a fresh TRIAL_TIME, 15 * 60 * 1000
		// = 900000 ms, before the check below.
		if (!unlocked && gameSettings.isFreeTrialExpired())
			gameSettings.setFtTime(TRIAL_TIME);
		if (unlocked || gameSettings.getFtTime() > 0)
			miniCoreView.getThread().openHostJoin();
		else
			showPurchaseOffer(R.string.buy_multiplayer);
	}

	void showFreeTrialAlert()
	{
		gameSettings.setFtStatus(1);
		showPurchaseOffer(R.string.free_trial);
	}

	void showTrialUpAlert()
	{
		// The game goes back to the menu and every connection closes before the offer shows, so
		// play stops when the time is up.
		gameSettings.setFtTime(AppPreferences.ftTimeCache);
		miniCoreView.getThread().restartMenu();
		disconnectAll();
		showPurchaseOffer(R.string.trial_up);
	}

	private void showPurchaseOffer(int message)
	{
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.buy, new MultiplayerPurchaseListener(this))
				.setNegativeButton(R.string.later, new DismissListener(this)).show();
	}

	String getAccountPayload()
	{
		// The Base64 SHA-1 of this device's ANDROID_ID, fixed per device and without the raw
		// identifier.
		return Sha1Hasher.sha1Base64(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	boolean verifyPurchase(Purchase purchase)
	{
		// A purchase counts only when its developer payload equals this device's hash; another
		// device's hash or a null payload fails.
		return getAccountPayload().equals(purchase.getDeveloperPayload());
	}

	void requestBluetoothEnable()
	{
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}

	void requestDiscoverable()
	{
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), REQUEST_DISCOVERABLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// the discoverable request answers with its duration, a refusal with RESULT_CANCELED
		if (resultCode == RESULT_CANCELED)
			return;
		// On the host path, the enable result with hosting set sends the discoverable request.
		// That request's result is the granted duration, 120 in the tests, not RESULT_OK, and it
		// leads to startHosting. A joining device goes from the enable result to the device
		// dialog.
		if (requestCode == REQUEST_DISCOVERABLE)
			startHosting();
		else if (hosting)
			requestDiscoverable();
		else if (joining)
			showJoinDialog();
	}

	private void startHosting()
	{
		// The last true flags the host, which joined players see as pishost true.
		localPlayer = new Player(bluetoothAdapter.getName(), bluetoothAdapter.getName(),
				bluetoothAdapter.getAddress(), true, true);
		// A returning address gets its stored score back, and an unknown one gets 0.
		localPlayer.score = scoreBoard.getScore(localPlayer.btAddress);
		GameThread game = miniCoreView.getThread();
		game.addPlayer(localPlayer);
		game.showStartButton();
		game.setStatusText(getString(R.string.waiting_for_players));
		acceptNextPlayer();
	}

	private void acceptNextPlayer()
	{
		// A new thread each time; the tests watch this field change to see that a player arrived.
		acceptThread = new AcceptThread(this);
		acceptThread.start();
	}

	void showJoinDialog()
	{
		deviceDialog = new Dialog(this);
		deviceDialog.setTitle(R.string.select_device);
		deviceDialog.setContentView(R.layout.device_list);
		bondedDevices = new ArrayList<BluetoothDevice>(bluetoothAdapter.getBondedDevices());
		ArrayAdapter<String> paired = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (BluetoothDevice device : bondedDevices)
			paired.add(device.getName() + " " + device.getAddress());
		ListView pairedList = (ListView) deviceDialog.findViewById(R.id.pairedDevices);
		pairedList.setAdapter(paired);
		pairedList.setOnItemClickListener(new PairedDeviceClickListener(this));
		// Both are cleared together whenever the dialog opens, keeping adapter row i on device i.
		discoveredDevicesAdapter.clear();
		discoveredDevices.clear();
		ListView foundList = (ListView) deviceDialog.findViewById(R.id.foundDevices);
		foundList.setAdapter(discoveredDevicesAdapter);
		foundList.setOnItemClickListener(new FoundDeviceClickListener(this));
		deviceDialog.findViewById(R.id.btDiscoveryBut).setOnClickListener(new DiscoveryButtonListener(this));
		deviceDialog.setOnDismissListener(new EmptyDismissListener(this));
		deviceDialog.show();
		bluetoothAdapter.startDiscovery();
	}

	void connectToDevice(BluetoothDevice device)
	{
		clientThread = new ConnectThread(this, device);
		clientThread.start();
	}

	/**
	 * Called from the accept and connect threads. The local player goes out (112) before anything
	 * read from the socket is handled.
	 */
	void onSocketConnected(BluetoothSocket socket)
	{
		ConnectedThread connection = new ConnectedThread(this, socket);
		// Listed before message 112 is posted, because sending the local player looks this socket
		// up in connections.
		connections.add(connection);
		handler.obtainMessage(112, socket).sendToTarget();
		connection.start();
	}

	void sendSocketMessage(BluetoothSocket socket)
	{
		// A host built its player in startHosting; a joining device builds its own here, with the
		// host flag false, and shows its lobby.
		if (!hosting)
		{
			// a player that has connected waits in its lobby for the host
			deviceDialog.dismiss();
			localPlayer = new Player(bluetoothAdapter.getName(), bluetoothAdapter.getName(),
					bluetoothAdapter.getAddress(), true, false);
			miniCoreView.getThread().addPlayer(localPlayer);
			miniCoreView.getThread().showStartButton();
		}
		// Written only to the socket that just connected, matched by identity; other players learn
		// of it from the host's list.
		byte[] bytes = ownMessage(30, 0, localPlayer).toBytes();
		for (ConnectedThread connection : connections)
			if (connection.getSocket() == socket)
				connection.write(bytes);
	}

	/**
	 * Wire messages (msgType/command): 20/6 chip placed, 20/7 chip taken back, 30 a Player, 31 the
	 * player list, 40/2 remind, 40/3 stage start with the host's dice, 40/4 roll with the dice.
	 */
	void handleGameMessage(int arg1, int arg2, Object obj)
	{
		NetMessage message = (NetMessage) obj;
		GameThread game = miniCoreView.getThread();
		switch (message.msgType)
		{
			case 20:
				// Other type 20 commands change nothing here, but a host still relays them.
				if (message.command == 6)
					game.placeChip((ChipSprite) message.payload);
				else if (message.command == 7)
					game.removeChip((ChipSprite) message.payload);
				// the host passes a player's chip on to the other players
				if (hosting)
					broadcastMessage(message, false);
				break;
			case 30:
				Player player = (Player) message.payload;
				if (hosting)
				{
					// A host replaces the score a player sent with the stored one for its address;
					// in the tests Ann arrives and gets her stored 400.
					player.score = scoreBoard.getScore(player.btAddress);
					game.addPlayer(player);
					sendPlayerList();
					// the open lobby accepts the next player
					if (AppPreferences.screenState == 5)
						acceptNextPlayer();
				}
				else
					game.addPlayer(player);
				break;
			case 31:
				JSONArray list = (JSONArray) message.payload;
				List<Player> players = new ArrayList<Player>();
				try
				{
					// On a JSONException the players parsed so far are kept, and that partial list
					// still reaches updatePlayers.
					for (int i = 0; i < list.length(); i++)
						players.add(new Player(list.getJSONObject(i)));
				}
				catch (JSONException e)
				{
					Log.e("GameActivity", e.getMessage());
				}
				game.updatePlayers(players);
				break;
			// Command 3 opens betting before setting the host's dice; other 40 commands and
			// unknown types are ignored.
			case 40:
				if (message.command == 2)
					game.showReminder();
				else if (message.command == 3)
				{
					game.startBetting();
					game.setDiceValues((DiceResult) message.payload);
				}
				else if (message.command == 4)
					game.animateDiceTo((DiceResult) message.payload);
				break;
		}
	}

	private void sendPlayerList()
	{
		JSONArray list = new JSONArray();
		for (Object player : miniCoreView.getThread().getPlayers())
			list.put(((Player) player).toJson());
		broadcastMessage(ownMessage(31, 0, list), true);
	}

	/**
	 * Sends to every connection, or, with toAll false, to all but the device the message came from.
	 */
	void broadcastMessage(NetMessage message, boolean toAll)
	{
		byte[] bytes = message.toBytes();
		// A connection is skipped when toAll is false and its remote address equals
		// message.deviceAddress, so a relayed chip from Ann reaches Bob but not Ann.
		for (ConnectedThread connection : connections)
			if (toAll || !connection.getSocket().getRemoteDevice().getAddress().equals(message.deviceAddress))
				connection.write(bytes);
	}

	void sendStageStart()
	{
		// the lobby closes
		stopAccepting();
		// Every player gets the host's own dice, so all tables show the same roll.
		broadcastMessage(ownMessage(40, 3, miniCoreView.getThread().getDiceResult()), true);
	}

	void sendStageStop()
	{
		broadcastMessage(ownMessage(40, 2, null), true);
	}

	private NetMessage ownMessage(int type, int command, Object payload)
	{
		return new NetMessage(bluetoothAdapter.getName(), bluetoothAdapter.getAddress(), type, command, payload);
	}

	void initScoreStore()
	{
		// A new board replaces the old one before loading, so an earlier load's entries do not
		// carry over.
		scoreBoard = new ScoreBoard();
		scoreBoard.load(gameSettings.getMultiPref());
	}

	void clearScores()
	{
		scoreBoard.clear();
		gameSettings.setMultiPref("");
	}

	void saveScores()
	{
		// Merging goes by address, with a later score replacing an earlier one: Ann merged at 100
		// and then at 70 is stored as 70.
		scoreBoard.merge(miniCoreView.getThread().getPlayers());
		gameSettings.setMultiPref(scoreBoard.toJsonString());
	}

	void onDeviceDisconnected(BluetoothDevice device)
	{
		ConnectedThread dropped = null;
		// If several connections match, the last one is kept.
		for (ConnectedThread connection : connections)
			if (connection.getSocket().getRemoteDevice().getAddress().equals(device.getAddress()))
				dropped = connection;
		// a connection that was dropped here already is not reported again
		if (dropped == null)
			return;
		connections.remove(dropped);
		// Removed before cancelling, so later loops no longer write to it.
		dropped.cancel();
		// A true result from removePlayer ends the whole session; otherwise a host sends the
		// remaining players the shorter list.
		if (miniCoreView.getThread().removePlayer(device.getAddress()))
			disconnectAll();
		else if (hosting)
			sendPlayerList();
	}

	void disconnectAll()
	{
		// The list is emptied last, so a later onDeviceDisconnected finds nothing and returns.
		stopAccepting();
		if (clientThread != null)
		{
			clientThread.interrupt();
			clientThread.cancel();
		}
		for (ConnectedThread connection : connections)
		{
			connection.cancel();
			// a read blocked where closing does not wake it ends with the interrupt
			connection.interrupt();
		}
		connections.clear();
	}

	private void stopAccepting()
	{
		// Repeated calls are harmless, and clearing the field lets the next accept start a new
		// thread.
		if (acceptThread != null)
		{
			acceptThread.cancel();
			acceptThread.interrupt();
			acceptThread = null;
		}
	}
}
