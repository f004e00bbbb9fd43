package com.obvilix.game;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

class FoundDeviceClickListener implements AdapterView.OnItemClickListener
{
	final GameActivity activity;
	FoundDeviceClickListener(GameActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position indexes discoveredDevices, which is filled in the same order as the displayed
		// list.
		BluetoothDevice device = activity.discoveredDevices.get(position);
		activity.connectToDevice(device);
	}
};
