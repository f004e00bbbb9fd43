/*
 * Follows the adapter's scan-mode broadcasts and sets the shared vibration flag in AppPreferences.
 * Vibration is on only while the device is connectable and discoverable, and off in every other
 * mode.
 */
package com.obvilix.game;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.al.obvilix.settings.AppPreferences;

class ScanModeReceiver extends BroadcastReceiver
{
	final GameActivity activity;
	ScanModeReceiver(GameActivity activity)
	{
		this.activity=activity;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A broadcast without this extra defaults to SCAN_MODE_NONE, which turns vibration off.
		int mode = intent.getIntExtra(
				BluetoothAdapter.EXTRA_SCAN_MODE,
				BluetoothAdapter.SCAN_MODE_NONE);

		if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
		{
			// if this device is set to discoverable then enable vibrations
			AppPreferences.vibrateOn = true;
		}
		else
		{
			AppPreferences.vibrateOn = false;
		}
	}
}
