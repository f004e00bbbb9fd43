package com.obvilix.game;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.al.obvilix.model.NetMessage;
import com.al.obvilix.settings.AppPreferences;

/**
 * Runs each work code (msg.what) on the thread that owns this handler; unknown codes are ignored.
 */
class MessageHandler extends Handler
{
	final GameActivity activity;

	MessageHandler(GameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						activity);
				builder.setMessage(R.string.confirm_leave_gameplay);
				builder.setPositiveButton(R.string.yes,
						new ConfirmLeaveListener(this)).setNegativeButton(
						R.string.no, new CancelLeaveListener(this));

				AlertDialog dialog = builder.create();
				dialog.show();
				break;

			case 2:
				AlertDialog.Builder builder1 = new AlertDialog.Builder(
						activity);
				builder1.setMessage(R.string.confirm_quit_game);
				builder1.setPositiveButton(R.string.yes,
						new ConfirmQuitListener(this)).setNegativeButton(
						R.string.no, new CancelQuitListener(this));

				AlertDialog dg = builder1.create();
				dg.show();
				break;

			case 3:// change language
				// Toggles between 0 and 1: a setting of 1 becomes 0, and any other value becomes
				// 1.
				int lng = 0;
				if (activity.languageSetting != 1)
					lng = 1;

				// Applied before the strings reload below, so the game thread picks up the new
				// locale.
				activity.applyLocale(lng);
				activity.gameSettings.setLocale(activity.languageSetting);
				// now reload the string resources
				activity.miniCoreView.getThread().returnToMainMenu();

				break;
			case 4:
				activity.disconnectAll();
				break;
			case 10:// host game
				// Role flags are set before any Bluetooth request, leaving exactly one of hosting
				// and joining true.
				activity.hosting = true;
				activity.joining = false;
				// host
				if (!activity.bluetoothAdapter.isEnabled())
				{
					// While Bluetooth is off, only the enable request is made; discoverability is
					// not requested in this pass.
					activity.requestBluetoothEnable();
				}
				else
				{
					activity.requestDiscoverable();
				}

				break;
			case 11:// join game
				activity.hosting = false;
				activity.joining = true;
				// join
				if (!activity.bluetoothAdapter.isEnabled())
				{
					activity.requestBluetoothEnable();
				}
				else
				{
					activity.showJoinDialog();
				}
				break;

			case 111:// handle a game message received over the network. msg.obj
						// is a Net Message
				activity.handleGameMessage(msg.arg1, msg.arg2, msg.obj);
				break;
			case 112://reply with the socket
				// obj must be a BluetoothSocket here, or the cast throws ClassCastException.
				activity.sendSocketMessage((BluetoothSocket)msg.obj);
				break;
			case 13:
				// broadcast the game message that this device has sent to all
				// other devices.
				NetMessage xmsg = new NetMessage(
						activity.bluetoothAdapter.getName(),
						activity.bluetoothAdapter.getAddress(), msg.arg1,
						msg.arg2, msg.obj);
				// arg1, arg2 and obj are wrapped with this adapter's own name and address before
				// broadcasting.
				activity.broadcastMessage(xmsg, true);
				break;
			case 20:// restore game data
				activity.restoreGameData();
				break;
			case 21:// save Stage
				activity.saveStage(msg.arg1);
				break;
			case 22:// send stage start
				activity.sendStageStart();
				break;
			case 24:// init score store
				activity.initScoreStore();
				break;
			case 25:// save scores
				activity.saveScores();
				break;
			case 26:// clear scores
				activity.clearScores();
				break;

			case 28:// start multiplayer
				activity.startMultiplayer();
				break;
			case 29:// send stage stop
				activity.sendStageStop();
				break;
			case 30:// remote device disconnected
				// obj must be the BluetoothDevice that dropped, as ConnectedThread posts it with
				// code 30.
				activity.onDeviceDisconnected((BluetoothDevice) msg.obj);
				break;
			case 49:
				// Unlocked users skip this. The trial alert shows only when the trial stage is
				// exactly 0, and negative stages show nothing.
				if (!activity.unlocked)
				{
					// show free trial
					activity.adView.setVisibility(View.VISIBLE);
					activity.adView.resume();//show the ad
					int trialStage = activity.gameSettings.getFtStatus();
					if (trialStage < 1)
					{
						if (trialStage == 0)
						{
							activity.showFreeTrialAlert();
						}
					}
				}
				break;
			case 50:// show multiplayer
				activity.adView.setVisibility(View.GONE);
				activity.adView.pause();
				break;
			case 51:// show trial limit pop up message
				activity.showTrialUpAlert();
				break;

			case 52:// save trial time cache value
				activity.gameSettings.setFtTime(AppPreferences.ftTimeCache);
				break;
			case 150:
				// Code 150 comes from ConnectThread when connect() fails. deviceDialog must be
				// non-null at this point.
				Toast.makeText(activity, R.string.unable_to_connect_device, Toast.LENGTH_LONG).show();
				activity.deviceDialog.dismiss();
				//clean up and reset
				activity.miniCoreView.getThread().resetToHostMenu();
				break;
		}
	}
}
