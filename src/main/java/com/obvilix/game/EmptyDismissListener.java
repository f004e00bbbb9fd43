/*
 * Dismiss listener with an empty body, for dialogs that need no action when they close.
 */
package com.obvilix.game;

import android.content.DialogInterface;

class EmptyDismissListener implements DialogInterface.OnDismissListener
{
	final GameActivity activity;
	EmptyDismissListener(GameActivity activity){this.activity=activity;}
	@Override
	public void onDismiss(DialogInterface dialog)
	{
	}
};
