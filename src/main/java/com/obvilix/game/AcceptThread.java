package com.obvilix.game;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * Host side: waits on the appUuid service and hands over the first accepted socket.
 */
class AcceptThread extends Thread
{
	final GameActivity activity;
	private final BluetoothServerSocket serverSocket;
	private BluetoothAdapter adapter;
	private boolean running;

	public AcceptThread(GameActivity activity)
	{
		this.activity = activity;
		BluetoothServerSocket tmpServerSocket = null;
		this.running = true;

		// Getting reference to BluetoothAdapter
		adapter = BluetoothAdapter.getDefaultAdapter();

		// use a temporary object that later gets
		// assigned to server socket
		// since this should be a final object
		try
		{
			String serviceName = "Test1";

			tmpServerSocket = adapter.listenUsingRfcommWithServiceRecord(
					serviceName, activity.appUuid);

		}
		catch (IOException e)
		{
			Log.e("Server", e.getMessage());
			// with no server socket, such as with Bluetooth off, there is nothing to accept
			running = false;
		}
		serverSocket = tmpServerSocket;

	}

	public void run()
	{
		BluetoothSocket socket = null;
		while (running)
		{
			Log.d("Server", "BluetoothServer running");
			// Bluetooth Server socket accept() method -
			// return only when connection is accepted
			try
			{
				// Run logic will accept the connection
				socket = serverSocket.accept();
			}
			catch (IOException e)
			{
				Log.e("Server", e.getMessage());
				// An accept error ends the loop, including the one raised when cancel() closes the
				// server socket.
				break;
			}
			// if the connection is accepted
			// client socket is not null
			// we send this socket to the main thread
			// which call on connected method
			if (socket != null)
			{
				activity.onSocketConnected(socket);

				try
				{
					// The server socket is closed after the first connection, so this thread
					// accepts only one client.
					serverSocket.close();
				}
				catch (IOException e)
				{
					Log.e("Server", e.getMessage());
				}
				break;
			}
		}
	}

	/** Will cancel an in-progress connection, and close the socket */
	public void cancel()
	{
		try
		{
			Log.d("Server", "cancelled by device");
			if (serverSocket != null)
				serverSocket.close();
			// running is cleared only if close succeeds.
			running = false;
		}
		catch (IOException e)
		{
			Log.e("Server", e.getMessage());
		}
	}
}
