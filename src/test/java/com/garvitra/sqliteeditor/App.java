/*
 * Starts UI under Robolectric and drives it as a user would, for the tests. Because G keeps static
 * state across tests, start resets it first. until alternates fake-clock idling of the main looper
 * with real sleeps so background work can finish; browser, pick and click walk the FileBrowser
 * activity and hand its result back to UI, and open chains them to load a file.
 */
package com.garvitra.sqliteeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared test helper: starts UI as its launcher does and drives it as a person would. */
class App
{
	static UI ui;

	static UI start()
	{
		return start(new Intent(Intent.ACTION_MAIN));
	}

	static UI start(Intent intent)
	{
		// G's statics outlive a test, so the action id, menu and open database are reset before
		// each new activity.
		G.actionId = -1;
		G.menu = null;
		G.closeDatabaseIfNotNull();
		ui = Robolectric.buildActivity(UI.class, intent).setup().get();
		// The UI counts as ready once its root layout is attached.
		until(() -> G.uiRelativeLayoutParent.getParent() != null);
		return ui;
	}

	/** Lets the main looper and the background tasks run until the condition holds. */
	static void until(BooleanSupplier condition)
	{
		// At most 1000 rounds of 50 ms idling plus 10 ms real sleep; the loop gives up without
		// failing, and the final idle runs even when the condition already held.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			idle();
			sleep(10);
		}
		idle();
	}

	static void idle()
	{
		// Advances the main looper's clock by 50 ms, running the messages due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Opens the menu and taps each item in turn: a submenu, then its entry. */
	static boolean menu(int... ids)
	{
		// Refreshes the items' state before acting; the value returned is that of the last id.
		ui.onPrepareOptionsMenu(G.menu);
		boolean done = false;
		for (int id : ids)
		{
			done = G.menu.performIdentifierAction(id, 0);
			idle();
		}
		return done;
	}

	/** A database file in shared storage, made with the given statements. */
	static File database(String name, String... statements)
	{
		File file = new File(Environment.getExternalStorageDirectory(), name);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String sql : statements)
		{
			db.execSQL(sql);
		}
		db.close();
		return file;
	}

	static ShadowActivity.IntentForResult request;

	/** The FileBrowser that UI has just started for a result. */
	static FileBrowser browser()
	{
		// Needs UI to have just started FileBrowser for a result; the request is kept so click can
		// return the result to it.
		request = shadowOf(ui).getNextStartedActivityForResult();
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, request.intent).setup().get();
		idle();
		return browser;
	}

	static void click(FileBrowser browser, int id)
	{
		browser.findViewById(id).performClick();
		idle();
		if (browser.isFinishing())
		{
			// A finished activity's result is passed back to UI by hand here, because Robolectric
			// does not deliver it on its own.
			shadowOf(ui).receiveResult(request.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
			idle();
		}
	}

	static int indexOf(FileBrowser browser, String name)
	{
		ListView list = (ListView)browser.findViewById(R.id.fileBrowserListViewSubfiles);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView)row.findViewById(R.id.fileTextViewPath)).getText().toString().equals(name))
			{
				return i;
			}
		}
		// -1 means no row shows that name.
		return -1;
	}

	static void pick(FileBrowser browser, String name)
	{
		ListView list = (ListView)browser.findViewById(R.id.fileBrowserListViewSubfiles);
		int index = indexOf(browser, name);
		list.performItemClick(list.getChildAt(index), index, 0);
		idle();
	}

	/** Browses to the file in shared storage and opens it. */
	static void open(File file)
	{
		menu(R.id.menuSearchDatabase, R.id.menuSearchByBrowsing);
		FileBrowser browser = browser();
		pick(browser, file.getName());
		click(browser, R.id.fileBrowserTextViewDone);
	}

	static AlertDialog dialog()
	{
		return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message()
	{
		return ((TextView)dialog().findViewById(android.R.id.message)).getText().toString();
	}

	static String field(int column)
	{
		return ((TextView)G.linearLayoutRowParent.getChildAt(column).findViewById(R.id.columnFieldEditTextField)).getText().toString();
	}
}
