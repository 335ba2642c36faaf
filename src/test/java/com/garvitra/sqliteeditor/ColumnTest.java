/*
 * Tests renaming, adding and deleting columns through the UI under Robolectric; okay confirms the
 * latest dialog. Each test opens a fresh database through RowTest.open and checks the table
 * afterwards with SQL.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ColumnTest
{
	private static void okay()
	{
		App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
	}

	@Test
	public void renameColumnKeepsTheRows()
	{
		RowTest.open("c", "create table c(a, b)", "insert into c values(1, 2)");
		// Child 1 is column b; a long press on its label opens the column menu.
		G.linearLayoutRowParent.getChildAt(1).findViewById(R.id.columnFieldTextViewColumn).performLongClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuRenameColumn, 0);
		G.g3EditText.setText("renamed");
		App.menu(R.id.menuSave);
		okay();
		assertEquals("1|2", RowTest.rows("select a, renamed from c"));
		assertEquals("renamed", ((TextView)G.linearLayoutRowParent.getChildAt(1).findViewById(R.id.columnFieldTextViewColumn)).getText().toString());
	}

	private static void column(AlertDialog dialog, String name, int type)
	{
		((EditText)dialog.findViewById(R.id.addColumnEditTextName)).setText(name);
		((Spinner)dialog.findViewById(R.id.addColumnSpinnerTypes)).setSelection(type);
	}

	@Test
	public void addColumnsQueuesAndAddsEachOrShowsTheError()
	{
		RowTest.open("c", "create table c(a)", "insert into c values(1)");
		App.menu(R.id.menuAdd, R.id.menuAddColumns);
		AlertDialog dialog = App.dialog();
		column(dialog, "n", 1);
		dialog.findViewById(R.id.addColumnTextViewAddMore).performClick();
		column(dialog, "t", 0);
		// Pressing previous stores the nonblank form as a second entry before moving, hence a
		// count of 2 with n shown.
		dialog.findViewById(R.id.addColumnImageViewPrevious).performClick();
		assertEquals("n", ((EditText)dialog.findViewById(R.id.addColumnEditTextName)).getText().toString());
		assertEquals("2", ((TextView)dialog.findViewById(R.id.addColumnTextViewColumnQueueCount)).getText().toString());
		dialog.findViewById(R.id.addColumnTextViewSave).performClick();
		App.idle();
		// Spinner position 1 gave INTEGER and 0 gave TEXT for the two queued columns.
		assertEquals("CREATE TABLE c(a, \"n\" INTEGER, \"t\" TEXT)", RowTest.rows("select sql from sqlite_master where name='c'"));
		App.menu(R.id.menuAdd, R.id.menuAddColumns);
		column(App.dialog(), "a", 0);
		App.dialog().findViewById(R.id.addColumnTextViewSave).performClick();
		// Adding a name the table already has fails, and SQLite's message is shown in a dialog.
		assertTrue(App.message().contains("duplicate column name"));
	}

	@Test
	public void deleteColumnKeepsTheOthersOrShowsTheError()
	{
		RowTest.open("c", "create table c(k integer primary key, a, b)", "insert into c values(1, 'x', 'y')");
		App.menu(R.id.menuDelete, R.id.menuDeleteColumn);
		// Item 1 is column a; deleting it keeps k and b.
		App.dialog().getListView().performItemClick(null, 1, 0);
		okay();
		assertEquals("1|y", RowTest.rows("select * from c"));
		App.menu(R.id.menuDelete, R.id.menuDeleteColumn);
		// Item 0 is the primary key k, which SQLite will not drop; the error is shown and no
		// action stays pending.
		App.dialog().getListView().performItemClick(null, 0, 0);
		okay();
		assertTrue(App.message().contains("PRIMARY KEY"));
		assertEquals(-1, G.actionId);
	}
}
