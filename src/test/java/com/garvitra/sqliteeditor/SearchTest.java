/*
 * Tests the database search over storage folders. files builds a tree under external storage with
 * a subfolder, an empty .db file, a text file named .db and one real database; only the real one
 * may appear in the results. search prepares the options menu, opens Search and starts the chosen
 * kind, keeping the progress dialog. results waits until the result dialog with its list is shown
 * and reads the listed paths. The helpers are also used by other tests.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	private static AlertDialog progress;

	static File files() throws Exception
	{
		new File(Environment.getExternalStorageDirectory(), "deep/er").mkdirs();
		new File(Environment.getExternalStorageDirectory(), "deep/empty.db").createNewFile();
		try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "deep/text.db")))
		{
			writer.write("not a database at all");
		}
		// The real database sits in deep/er, so the search must walk into subfolders to find it.
		return App.database("deep/er/found.db", "create table f(v)");
	}

	private static boolean resultShown()
	{
		// The progress and result dialogs both come through App.dialog. The result dialog is told
		// apart by its list view.
		return App.dialog().isShowing() && App.dialog().findViewById(R.id.searchResulListViewDatabases) != null;
	}

	static List<String> results()
	{
		App.until(SearchTest::resultShown);
		ListView list = (ListView)App.dialog().findViewById(R.id.searchResulListViewDatabases);
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			paths.add((String)list.getAdapter().getItem(i));
		}
		return paths;
	}

	static void pickResult(int position)
	{
		ListView list = (ListView)App.dialog().findViewById(R.id.searchResulListViewDatabases);
		// A row view is built from the adapter and passed along with the click.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		App.idle();
	}

	/** Starts a search from the menu and keeps its progress dialog. */
	private static void search(int item)
	{
		// The menu is prepared first so item visibility is set as on a real open. Then Search is
		// chosen and its submenu item is run.
		App.ui.onPrepareOptionsMenu(G.menu);
		App.ui.onOptionsItemSelected(G.menu.findItem(R.id.menuSearchDatabase));
		G.menu.performIdentifierAction(item, 0);
		progress = App.dialog();
	}

	@Test
	public void internalStorageSearchListsOnlyDatabasesAndOpensOne() throws Exception
	{
		File found = files();
		App.start();
		search(R.id.menuSearchInternalStorage);
		List<String> paths = results();
		assertEquals(List.of(found.getAbsolutePath()), paths);
		// The progress dialog counts one database found and names a file it looked at.
		assertEquals("1", ((TextView)progress.findViewById(R.id.searchInProgressDatabaseCount)).getText().toString());
		assertFalse(((TextView)progress.findViewById(R.id.searchInProgressCurrentFile)).getText().toString().isEmpty());
		pickResult(0);
		assertEquals(found, G.selectedFile);
		// The last result is kept, so reopening it lists the same path without a new search.
		App.menu(R.id.menuSearchDatabase, R.id.menuLastSearchResult);
		assertEquals(List.of(found.getAbsolutePath()), results());
	}

	@Test
	public void externalStorageAndLaunchFolderAreSearched() throws Exception
	{
		File found = files();
		// Launching with a folder URI starts a search of that folder straight away.
		App.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(found.getParentFile())));
		assertEquals(List.of(found.getAbsolutePath()), results());
		App.dialog().dismiss();
		// Pointing external storage at the tree's root makes the menu search cover the same files.
		G.externalStorage = found.getParentFile().getParentFile();
		search(R.id.menuSearchExternalStorage);
		assertEquals(List.of(found.getAbsolutePath()), results());
	}

	@Test
	public void cancelStopsTheSearchAndShowsTheResult() throws Exception
	{
		files();
		App.start();
		search(R.id.menuSearchInternalStorage);
		progress.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Cancel may land before or after the one database is found, so zero or one result is
		// accepted.
		assertTrue(results().size() <= 1);
		assertEquals(-1, G.actionId);
	}

	@Test
	public void liteEditionRefusesSearchHereAndSearchByApplication()
	{
		App.start();
		App.menu(R.id.menuSearchDatabase, R.id.menuSearchByApplication);
		assertEquals("This feature is not available in Lite version", App.message());
		App.menu(R.id.menuSearchDatabase, R.id.menuSearchByBrowsing);
		FileBrowser browser = App.browser();
		browser.findViewById(R.id.fileBrowserTextViewSearch).performClick();
		App.idle();
		assertEquals("This feature is not available in Lite version", App.message());
		// The browser stays open after the refusal.
		assertFalse(browser.isFinishing());
	}
}
