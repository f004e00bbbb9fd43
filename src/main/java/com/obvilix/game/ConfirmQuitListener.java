/*
 * On confirming the quit prompt, dismisses the dialog and then finishes the activity, which ends
 * the game screen.
 */
package com.obvilix.game;

import android.content.DialogInterface;

class ConfirmQuitListener implements DialogInterface.OnClickListener
{
	final MessageHandler handler;
	ConfirmQuitListener(MessageHandler handler)
	{
		this.handler=handler;
	}
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.dismiss();
		handler.activity.finish();
	}
};
