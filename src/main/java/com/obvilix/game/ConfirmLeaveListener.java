/*
 * On confirming the leave prompt, dismisses the dialog, has the game thread restart its menu, then
 * has the activity disconnect all connections.
 */
package com.obvilix.game;

import android.content.DialogInterface;

class ConfirmLeaveListener implements DialogInterface.OnClickListener
{
	final MessageHandler handler;
	ConfirmLeaveListener(MessageHandler handler)
	{
		this.handler=handler;
	}
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.dismiss();
		handler.activity.miniCoreView.getThread().restartMenu();
		handler.activity.disconnectAll();
	}
};
