package com.obvilix.game;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

class DeviceDiscoveryReceiver extends BroadcastReceiver
{
	final GameActivity activity;
	DeviceDiscoveryReceiver(GameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// Each device is added to the display adapter and to discoveredDevices in the same
				// order, so a clicked position picks the right device.
				BluetoothDevice dev = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// add this device to the dev list
				if (dev != null)
				{
					// add the device to the devdiscoveryadapter as well.
					activity.discoveredDevicesAdapter.add(dev.getName() + " "
							+ dev.getAddress());
					// remember the device for connecting
					activity.discoveredDevices.add(dev);
				}
			}
			else
			{
				// When discovery ends, the rediscover button reappears, but only if the device
				// dialog exists and contains it.
				if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
				{
					// show discovery button
					if (activity.deviceDialog != null)
					{
						Button b = (Button) activity.deviceDialog
								.findViewById(R.id.btDiscoveryBut);
						if (b != null)
							b.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
