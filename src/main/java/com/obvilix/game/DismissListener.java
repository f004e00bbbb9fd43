/*
 * Dialog button listener whose only action is to dismiss the dialog it is attached to.
 */
package com.obvilix.game;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener
{
	final GameActivity activity;

	DismissListener(GameActivity activity)
	{
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int id)
	{
		dialog.dismiss();
	}
};
