package com.garvitra.sqliteeditor;

import android.view.MenuItem;
import android.view.View;

class TableManager implements View.OnLongClickListener, MenuItem.OnMenuItemClickListener
{
	@Override
	public boolean onLongClick(View view)
	{
		return false;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		return true;
	}
}
