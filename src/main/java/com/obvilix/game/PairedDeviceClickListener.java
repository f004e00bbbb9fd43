/*
 * Connects to the paired device tapped in a list. The clicked position indexes bondedDevices, so
 * the displayed items must follow that list's order.
 */
package com.obvilix.game;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

class PairedDeviceClickListener implements AdapterView.OnItemClickListener
{
	final GameActivity activity;
	PairedDeviceClickListener(GameActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		BluetoothDevice device = activity.bondedDevices.get(position);
		activity.connectToDevice(device);
	}
};
