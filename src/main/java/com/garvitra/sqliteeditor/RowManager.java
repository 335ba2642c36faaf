package com.garvitra.sqliteeditor;

import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CompoundButton;

class RowManager implements MenuItem.OnMenuItemClickListener, CompoundButton.OnCheckedChangeListener
{
	void hideSelectorIfShowing()
	{
		ViewGroup parent = (ViewGroup)G.linearLayoutSelector.getParent();
		if (parent != null)
		{
			parent.removeView(G.linearLayoutSelector);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
	}
}
