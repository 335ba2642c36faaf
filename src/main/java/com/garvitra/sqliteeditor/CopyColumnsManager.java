package com.garvitra.sqliteeditor;

import android.view.MenuItem;

class CopyColumnsManager implements MenuItem.OnMenuItemClickListener
{
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		return true;
	}
}
