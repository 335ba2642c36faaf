/*
 * Tests the in-app file browser activity on Robolectric's external storage. It covers entering and
 * leaving folders, making a folder in create mode, deleting and renaming through the long-press
 * popup, and cancelling. answer fills the shown dialog's folder-name box when given text and
 * presses a button. longPress holds a touch on a row for one second of looper time, then invokes
 * the chosen popup item directly. Every action idles the main looper so the list and dialogs are
 * rebuilt before the next lookup.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest
{
	/**
	 * Files made here by a test appear in the browser's list.
	 */
	private final File storage = Environment.getExternalStorageDirectory();

	private static void answer(String text, int button)
	{
		AlertDialog dialog = App.dialog();
		// A null text means the dialog has no name to fill, as with delete and rename
		// confirmations.
		if (text != null)
		{
			((EditText)dialog.findViewById(R.id.createFolderEditText)).setText(text);
		}
		dialog.getButton(button).performClick();
		App.idle();
	}

	private static void longPress(FileBrowser browser, String name, int order)
	{
		ListView list = (ListView)browser.findViewById(R.id.fileBrowserListViewSubfiles);
		// Requesting a layout and idling lays out the rows, so the named row can be found among
		// the list's children.
		list.requestLayout();
		App.idle();
		View row = list.getChildAt(App.indexOf(browser, name));
		long time = SystemClock.uptimeMillis();
		// The touch lands at x=1, just under the row's top edge. The down and up events share the
		// same down time so they form one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, row.getTop() + 1, 0));
		// Holding for a second goes past the long-press timeout, so the popup menu is open when
		// the touch is released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, row.getTop() + 1, 0));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// order is 1-based: the tests below use 1 to delete and 2 to rename.
		browser.onMenuItemClick(popup.getMenu().getItem(order - 1));
		App.idle();
	}

	@Test
	public void entersFoldersAndGoesBack()
	{
		new File(storage, "outer/inner").mkdirs();
		App.start();
		App.menu(R.id.menuSearchDatabase, R.id.menuSearchByBrowsing);
		FileBrowser browser = App.browser();
		App.pick(browser, "outer");
		assertEquals(0, App.indexOf(browser, "inner"));
		App.pick(browser, "inner");
		browser.findViewById(R.id.fileBrowserLinearLayoutBack).performClick();
		assertEquals(0, App.indexOf(browser, "inner"));
		browser.findViewById(R.id.fileBrowserLinearLayoutBack).performClick();
		assertTrue(App.indexOf(browser, "outer") >= 0);
	}

	@Test
	public void newFolderInCreateModeIsMadeAndEntered()
	{
		App.start();
		App.menu(R.id.menuCreate);
		FileBrowser browser = App.browser();
		assertEquals("New folder", ((TextView)browser.findViewById(R.id.fileBrowserTextViewSearch)).getText().toString());
		browser.findViewById(R.id.fileBrowserTextViewSearch).performClick();
		// In the new-folder dialog the neutral button confirms the name. The browser then moves
		// into the new folder.
		answer("made", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(new File(storage, "made").isDirectory());
		assertTrue(((TextView)browser.findViewById(R.id.fileBrowserTextViewPath)).getText().toString().endsWith("made"));
	}

	@Test
	public void deleteAndRenameFromALongPress() throws Exception
	{
		new File(storage, "old.txt").createNewFile();
		new File(storage, "gone").mkdir();
		new File(storage, "taken.txt").createNewFile();
		App.start();
		App.menu(R.id.menuSearchDatabase, R.id.menuSearchByBrowsing);
		FileBrowser browser = App.browser();
		longPress(browser, "gone", 1);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(storage, "gone").exists());
		longPress(browser, "old.txt", 2);
		// The first answer gives the new name and the second confirms it. Renaming onto an
		// existing file is refused with a toast, and old.txt stays.
		answer("taken.txt", DialogInterface.BUTTON_POSITIVE);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("file already exists", ShadowToast.getTextOfLatestToast());
		longPress(browser, "old.txt", 2);
		answer("new.txt", DialogInterface.BUTTON_POSITIVE);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(storage, "new.txt").exists());
		assertFalse(new File(storage, "old.txt").exists());
		assertTrue(App.indexOf(browser, "new.txt") >= 0);
	}

	@Test
	public void cancelReturnsNothing()
	{
		App.start();
		App.menu(R.id.menuSearchDatabase, R.id.menuSearchByBrowsing);
		FileBrowser browser = App.browser();
		App.click(browser, R.id.fileBrowserTextViewCancel);
		// Cancelling finishes with result code 1 and leaves no pending action and no open
		// database.
		assertEquals(1, shadowOf(browser).getResultCode());
		assertEquals(-1, G.actionId);
		assertNull(G.database);
	}
}
