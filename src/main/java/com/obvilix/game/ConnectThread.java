package com.obvilix.game;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * Client side: connects to a host's RFCOMM service by appUuid, then hands the connected socket to
 * the activity.
 */
class ConnectThread extends Thread
{
	final GameActivity activity;
	private BluetoothSocket socket;
	private BluetoothDevice device;

	public ConnectThread(GameActivity activity,BluetoothDevice device)
	{
		this.activity = activity;
		this.device = device;

		try
		{
			socket = device
					.createRfcommSocketToServiceRecord(activity.appUuid);
		}
		catch (IOException e)
		{
			Log.e("Client",
					"createRfcommSocketToServiceRecord: " + e.getMessage());
		}

		Log.d("BLUETOOTH", "Connect to Server Thread Device:" + device.getName());
	}

	/**
	 * Discovery is cancelled before connecting, because an active scan slows the connection
	 * attempt.
	 */
	public void run()
	{
		// Cancel discovery
		if (activity.bluetoothAdapter.isDiscovering())
			activity.bluetoothAdapter.cancelDiscovery();

		// a socket that could not be created fails like a connection that could not be made
		if (socket == null)
		{
			activity.handler.obtainMessage(150,-1,-1,"").sendToTarget();
			return;
		}
		try
		{

			socket.connect();
		}
		catch (IOException e)
		{
			Log.e("Client", e.getMessage());
			Log.e("Client", "mmSocket.connect() error Unable to connect server");
			// Code 150 makes the UI thread show an error and reset the connection; the socket is
			// then closed here.
			activity.handler.obtainMessage(150,-1,-1,"").sendToTarget();
			//cancel the attempt, and cancel the thread.
			try
			{
				socket.close();
			}
			catch (IOException e1)
			{
				Log.e("Client", e1.getMessage());
			}
			
			return;
		}

		// hand the connected socket over to the activity
		activity.onSocketConnected(socket);
		//clean up. this client thread is no longer needed.
		activity.clientThread = null;
	}

	/** Will cancel an in-progress connection, and close the socket */
	public void cancel()
	{
		try
		{
			if (socket != null)
				socket.close();
			activity.clientThread = null;
		}
		catch (IOException e)
		{
			Log.e("Client", e.getMessage());
		}
	}
}
