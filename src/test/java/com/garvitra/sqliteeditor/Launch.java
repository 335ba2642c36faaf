/*
 * Starts the app once and prints its title, every shown text in the content view tree, and the
 * visible options-menu titles, for a person reading the output rather than for assertions. print
 * walks the tree depth first, so texts appear in layout order.
 */
package com.garvitra.sqliteeditor;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app for a person (mvn test -Dtest=Launch) and prints what its main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void launch()
	{
		UI ui = App.start();
		System.out.println("== " + ui.getTitle());
		print(ui.getWindow().getDecorView().findViewById(android.R.id.content));
		// Hidden menu items are skipped because they are not on screen.
		Menu menu = G.menu;
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).isVisible())
			{
				System.out.println("[menu] " + menu.getItem(i).getTitle());
			}
		}
	}

	private static void print(View view)
	{
		// isShown also requires every ancestor to be visible, so text inside hidden layouts is
		// left out.
		if (view instanceof TextView && view.isShown())
		{
			System.out.println(((TextView)view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
