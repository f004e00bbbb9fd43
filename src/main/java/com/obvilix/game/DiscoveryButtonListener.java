package com.obvilix.game;

import android.view.View;

class DiscoveryButtonListener implements View.OnClickListener
{
	final GameActivity activity;
	DiscoveryButtonListener(GameActivity activity)
	{
		this.activity=activity;
	}
	@Override
	public void onClick(View v)
	{
		// rediscover
		if (activity.bluetoothAdapter.isDiscovering())
			activity.bluetoothAdapter.cancelDiscovery();
		// Cleared together so item positions keep matching discoveredDevices, which
		// FoundDeviceClickListener indexes.
		activity.discoveredDevicesAdapter.clear();
		//also clear the list of found devices
		activity.discoveredDevices.clear();
		activity.bluetoothAdapter.startDiscovery();
		// Shown again once discovery finishes.
		v.setVisibility(View.GONE);
	}
};
