/*
 * Closes the quit prompt when it is declined by dismissing the dialog, so the activity keeps
 * running.
 */
package com.obvilix.game;

import android.content.DialogInterface;

class CancelQuitListener implements DialogInterface.OnClickListener
{
	final MessageHandler handler;
	CancelQuitListener(MessageHandler handler)
	{
		this.handler=handler;
	}
	public void onClick(DialogInterface dialog, int id)
	{
		// User cancelled the dialog
		dialog.dismiss();
	}
};
