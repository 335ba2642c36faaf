/*
 * A Robolectric test of the Copy Columns dialog. It builds source table s, attaches a separate
 * destination database, picks source and destination columns in the dialog's lists, and checks two
 * things: a column count mismatch is refused, and a matched pick writes the values into the
 * destination file. Each helper idles the main looper after a change so that dependent spinners
 * and lists refill before the next lookup.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CopyColumnsTest
{
	/** Selects the spinner's last entry: the table made after android_metadata, or the attached database. */
	private static void selectLast(AlertDialog dialog, int spinnerId)
	{
		Spinner spinner = (Spinner)dialog.findViewById(spinnerId);
		// Without this idle, the next spinner would be read before it is reloaded for the new
		// selection.
		spinner.setSelection(spinner.getCount() - 1);
		App.idle();
	}

	private static void pick(AlertDialog dialog, int listId, int... positions)
	{
		ListView list = (ListView)dialog.findViewById(listId);
		for (int position : positions)
		{
			// Clicks go in the given order, and that order decides how source and destination
			// columns pair up.
			list.performItemClick(null, position, 0);
		}
	}

	@Test
	public void copiesPickedColumnsIntoAnAttachedDatabase()
	{
		File destination = App.database("dest.db", "create table d(x, y, z)");
		RowTest.open("s", "create table s(a, b)", "insert into s values(1, 2)", "insert into s values(3, 4)");
		MainJobsTest.attach(destination, "other");
		// Position 0 selects the main database, so the source tables come from the file holding s.
		G.spinnerDatabases.setSelection(0);
		App.idle();
		App.menu(R.id.menuCopyColumns);
		AlertDialog dialog = App.dialog();
		selectLast(dialog, R.id.copyColumnsSpinnerSourceTables);
		selectLast(dialog, R.id.copyColumnsSpinnerDestDatabase);
		selectLast(dialog, R.id.copyColumnsSpinnerDestTables);
		// Source b is picked before a. With destination x then z, b goes to x and a goes to z, so
		// row (1, 2) lands as 2|null|1 and y stays null.
		pick(dialog, R.id.copyColumnsListViewSource, 1, 0);
		pick(dialog, R.id.copyColumnsListViewDest, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Two source columns against one destination column is refused, and the dialog stays open
		// for another pick.
		assertEquals("Pick the same number of source and destination columns", App.message());
		pick(dialog, R.id.copyColumnsListViewDest, 2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		// rows reads whichever file RowTest.file names, so it is pointed at the destination
		// database.
		RowTest.file = destination;
		assertEquals("2|null|1,4|null|3", RowTest.rows("select * from d"));
	}
}
