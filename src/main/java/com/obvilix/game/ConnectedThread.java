package com.obvilix.game;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.al.obvilix.model.NetMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Per-connection reader. Every read is posted to the handler as code 111, and a read failure as
 * code 30.
 */
class ConnectedThread extends Thread
{
	final GameActivity activity;
	final BluetoothSocket socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;

	public BluetoothSocket getSocket()
	{
		return socket;
	}

	public ConnectedThread(GameActivity activity, BluetoothSocket socket)
	{
		this.activity = activity;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		this.socket = socket;
		// Get the input and output streams, using temp objects because
		// member streams are final
		try
		{
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		}
		catch (IOException e)
		{
			Log.e("BLUETOOTH", e.getMessage());
		}

		inputStream = tmpIn;
		outputStream = tmpOut;
	}

	public void run()
	{
		// Reads up to 8192 bytes at a time; bytes is the count actually read and travels with the
		// buffer.
		byte[] buffer = new byte[8192];
		int bytes = 0;
		// Keep listening to the InputStream while connected
		while (true)
		{
			try
			{
				// Read from the InputStream
				bytes = inputStream.read(buffer);
				// wrap the received data in a NetMessage together with the
				// device it originated from.
				NetMessage msg = new NetMessage(socket.getRemoteDevice(), bytes, buffer);
				// transmit the msg object.
				activity.handler.obtainMessage(111, -1, -1, msg).sendToTarget();

			}
			catch (IOException e)
			{
				//the device that has disconnected.
				//report what device disconnected to the main thread
				activity.handler.obtainMessage(30, -1, -1, socket.getRemoteDevice()).sendToTarget();
				Log.e("BLUETOOTH", e.getMessage());
				// Any read error counts as a disconnect and ends this thread.
				break;
			}
		}
	}

	/* Call this from the main activity to send data to the remote device */
	public void write(byte[] bytes)
	{
		try
		{
			// Writes the whole array and flushes; a write failure is only logged.
			outputStream.write(bytes, 0, bytes.length);
			outputStream.flush();

		}
		catch (IOException e)
		{
			Log.e("BLUETOOTH", "write IOException:" + e.getMessage());
		}
	}

	public void cancel()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			Log.e("BLUETOOTH", "ConnectedThread cancel()" + e.getMessage());
		}
	}
}
