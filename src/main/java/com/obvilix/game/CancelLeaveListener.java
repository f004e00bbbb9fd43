/*
 * Closes the leave-gameplay prompt when it is declined by dismissing the dialog and changing
 * nothing else.
 */
package com.obvilix.game;

import android.content.DialogInterface;

class CancelLeaveListener implements DialogInterface.OnClickListener
{
	final MessageHandler handler;
	CancelLeaveListener(MessageHandler handler)
	{
		this.handler=handler;
	}

	public void onClick(DialogInterface dialog, int id)
	{
		// User cancelled the dialog
		dialog.dismiss();
	}
};
