/*
 * Asks to confirm the exit; okay calls UI.destroyDelayed(300), while cancel also reaches onClick
 * and is ignored.
 */
package com.garvitra.sqliteeditor;

import android.content.DialogInterface;

/**
 * Asks before leaving; okay closes the databases and ends the process shortly after.
 */
class ExitManager implements DialogInterface.OnClickListener
{
	void showExitDialog()
	{
		G.showConfirmationDialog("Exit", "Exit the application?", this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			UI.destroyDelayed(300);
		}
	}
}
