/*
 * Adds nothing to AlertDialog.Builder; every dialog goes through this one subclass.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The builder every dialog of the app is made with.
 */
class CustomDialogBuilder extends AlertDialog.Builder
{
	CustomDialogBuilder(Context context)
	{
		super(context);
	}
}
