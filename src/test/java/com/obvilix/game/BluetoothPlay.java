/*
 * Helps tests play against fake Bluetooth peers on Robolectric's shadowed adapter. A Peer holds
 * the other end of a game socket, collecting what the game writes on a daemon thread and feeding
 * bytes for the game to read. host and joinFakeHost tap through the menus and answer the system's
 * Bluetooth requests until the lobby, screen state 5, is reached. arrives hands a fake player's
 * connection to the host's waiting AcceptThread, and dropConnectionOf interrupts a connection to
 * lose a device.
 */
package com.obvilix.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.al.obvilix.model.NetMessage;
import com.al.obvilix.model.Player;
import com.al.obvilix.settings.AppPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.util.ReflectionHelpers;

/** Plays with fake Bluetooth peers: a fake player in a lobby, or a fake host. */
public abstract class BluetoothPlay extends Play
{
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/** The other end of one of the game's sockets. */
	class Peer
	{
		final BluetoothSocket socket;
		/**
		 * A StringBuffer, because the reader thread appends while the test thread reads.
		 */
		final StringBuffer heard = new StringBuffer();

		Peer(BluetoothSocket socket)
		{
			this.socket = socket;
			// The sink yields the bytes the game writes; the loop stops at the end of the stream.
			InputStream sink = shadowOf(socket).getOutputStreamSink();
			Thread reader = new Thread(() -> {
				byte[] buffer = new byte[8192];
				try
				{
					for (int n; (n = sink.read(buffer)) > 0;)
						heard.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				}
				catch (IOException e)
				{
					// the game closed its end
				}
			});
			// A daemon, so a reader that is still blocked does not keep the test JVM alive.
			reader.setDaemon(true);
			reader.start();
		}

		void send(int type, int command, Object payload, String owner)
		{
			try
			{
				// Bytes written to the feeder are what the game reads; owner serves as both the
				// owner name and the address.
				OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
				feeder.write(new NetMessage(owner, owner, type, command, payload).toBytes());
				feeder.flush();
			}
			catch (IOException e)
			{
				throw new AssertionError(e);
			}
		}

		List<JSONObject> messages(int type, int command)
		{
			List<JSONObject> found = new ArrayList<JSONObject>();
			// heard holds JSON objects back to back with no separator, and the tokener reads them
			// one by one; a negative command matches any command.
			JSONTokener tokener = new JSONTokener(heard.toString());
			try
			{
				while (tokener.more())
				{
					JSONObject message = (JSONObject) tokener.nextValue();
					if (message.getInt("mT") == type && (command < 0 || message.getInt("mCMD") == command))
						found.add(message);
				}
			}
			catch (JSONException e)
			{
				throw new AssertionError(e);
			}
			return found;
		}

		JSONObject hears(int type, int command)
		{
			// Waits for a first match and returns the latest one.
			waitFor(() -> !messages(type, command).isEmpty());
			List<JSONObject> found = messages(type, command);
			return found.get(found.size() - 1);
		}
	}

	int state()
	{
		return AppPreferences.screenState;
	}

	Player player(String address)
	{
		for (Object player : game.getPlayers())
			if (((Player) player).btAddress.equals(address))
				return (Player) player;
		throw new AssertionError("no player " + address);
	}

	/** Answers the system's Bluetooth requests: enable when asked, then discoverable. */
	void answerRequests(String last, int result)
	{
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// An enable request that is not the one asked for is answered OK, and the next request is
		// handled. On the host path, enable is answered if asked, then discoverable with 120.
		if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.getAction()) && !last.equals(request.getAction()))
		{
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
			shadowOf(adapter).setEnabled(true);
			answerRequests(last, result);
			return;
		}
		assertEquals(last, request.getAction());
		shadowOf(activity).receiveResult(request, result, null);
		shadowOf(adapter).setEnabled(true);
	}

	/** Robolectric's devices share one socket, which names no remote device. */
	BluetoothSocket sharedSocket(BluetoothDevice device)
	{
		try
		{
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(activity.appUuid);
			// Setting mDevice makes getRemoteDevice name the device, which GameActivity's address
			// comparisons need.
			ReflectionHelpers.setField(socket, "mDevice", device);
			return socket;
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Multi, host, then new (y 180) or continue (y 300). */
	void host(int newOrContinue)
	{
		tap(400, 300);
		waitFor(() -> state() == 1);
		tap(400, 180);
		waitFor(() -> state() == 2);
		tap(400, newOrContinue);
		answerRequests(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 120);
		waitFor(() -> state() == 5);
	}

	/** A player's device connects to the open lobby and sends its Player. */
	Peer arrives(String address)
	{
		// Waits until the host has an accept thread and fewer than four players.
		waitFor(() -> field(activity, "acceptThread") != null && game.getPlayers().size() < 4);
		Object acceptThread = field(activity, "acceptThread");
		BluetoothServerSocket server = (BluetoothServerSocket) field(acceptThread, "serverSocket");
		int before = game.getPlayers().size();
		Peer peer = new Peer(shadowOf(server).deviceConnected(adapter.getRemoteDevice(address)));
		// The fake player introduces itself with a type 30 Player, its address serving as every
		// name.
		peer.send(30, 0, new Player(address, address, address, true, false), address);
		// An arrival is complete when the player count has grown and acceptNextPlayer has replaced
		// the accept thread.
		waitFor(() -> game.getPlayers().size() == before + 1 && field(activity, "acceptThread") != acceptThread);
		return peer;
	}

	void dropConnectionOf(String address)
	{
		// Interrupting that address's ConnectedThread is how these tests lose a device; they then
		// wait for the game to react.
		for (Object connection : (List<?>) field(activity, "connections"))
			if (((ConnectedThread) connection).getSocket().getRemoteDevice().getAddress().equals(address))
				((ConnectedThread) connection).interrupt();
	}

	/** A player's device in the lobby of a fake host. */
	Peer joinFakeHost()
	{
		BluetoothDevice hostDevice = adapter.getRemoteDevice("BB:00:00:00:00:01");
		shadowOf(adapter).setBondedDevices(Collections.singleton(hostDevice));
		shadowOf(adapter).setEnabled(true);
		// Prepared first, so the join's socket names the host device.
		sharedSocket(hostDevice);
		tap(400, 300);
		waitFor(() -> state() == 1);
		tap(400, 300);
		// Once the dialog shows, the first paired row is the only bonded device, the fake host.
		waitFor(() -> activity.deviceDialog != null && activity.deviceDialog.isShowing());
		((ListView) activity.deviceDialog.findViewById(R.id.pairedDevices)).performItemClick(null, 0, 0);
		waitFor(() -> !((List<?>) field(activity, "connections")).isEmpty());
		Peer host = new Peer(((ConnectedThread) ((List<?>) field(activity, "connections")).get(0)).getSocket());
		// The host answers only after hearing the joiner's own Player, the order in which
		// GameActivity sends.
		host.hears(30, 0);
		host.send(30, 0, new Player("Host", "BB:00:00:00:00:01", "Host", "BB:00:00:00:00:01", true, 0), "BB:00:00:00:00:01");
		// The lobby then holds two players, this device and the host.
		waitFor(() -> state() == 5 && game.getPlayers().size() == 2);
		return host;
	}

	void drag(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, 740, 375);
		touch(MotionEvent.ACTION_UP, x, y);
		settle();
	}

	void freshDeviceForTest()
	{
		try
		{
			// freshDevice throws checked exceptions; wrapping them in AssertionError fails the
			// test instead.
			freshDevice();
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
