/*
 * Tests single menu actions on the started activity: the help and about texts, the exit
 * confirmation on back, the upgrade link, and cancelling an unsaved edit. The upgrade test first
 * lets the market URI start without checks. It then turns on Robolectric's activity resolution and
 * registers only a browser for the https page, so the second press has to fall back to that page.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	@Test
	public void helpAndAbout()
	{
		App.start();
		App.menu(R.id.menuHelp);
		assertTrue(App.message().contains(App.ui.getString(R.string.help_copy_columns)));
		App.menu(R.id.menuAbout);
		assertTrue(App.message().contains(App.ui.getString(R.string.disclaimer)));
	}

	@Test
	public void backAsksThenExits()
	{
		App.start();
		App.ui.onBackPressed();
		App.idle();
		App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Advancing the looper by a second lets any delayed exit step run before the process kill
		// is checked.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(App.ui.isFinishing());
	}

	@Test
	public void upgradeOpensTheMarket()
	{
		App.start();
		App.menu(R.id.menuUpgrade);
		assertEquals("market://details?id=com.garvitra.sqliteeditor", shadowOf(App.ui).getNextStartedActivity().getDataString());
		// Without a store app the https page opens.
		String page = "https://play.google.com/store/apps/details?id=com.garvitra.sqliteeditor";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		// With checkActivities on, an intent that nothing resolves cannot start. Only the https
		// page has a handler here, so the market URI fails.
		shadowOf(App.ui.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
		shadowOf(App.ui.getApplication()).checkActivities(true);
		App.menu(R.id.menuUpgrade);
		assertEquals(page, shadowOf(App.ui).getNextStartedActivity().getDataString());
	}

	@Test
	public void cancelDropsAnEdit()
	{
		ViewTableTest.openTable();
		EditText field = (EditText)G.linearLayoutRowParent.getChildAt(0).findViewById(R.id.columnFieldEditTextField);
		field.setText("changed");
		// Typing in a field makes Save visible. Cancel must restore the stored value "one", hide
		// Save and clear the pending action id.
		assertTrue(G.menu.findItem(R.id.menuSave).isVisible());
		App.menu(R.id.menuCancel);
		assertEquals("one", App.field(0));
		assertFalse(G.menu.findItem(R.id.menuSave).isVisible());
		assertEquals(-1, G.actionId);
	}
}
