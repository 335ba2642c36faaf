/*
 * Tests table jobs on a file made by RowTest.open. It covers building a table in the Add Table
 * dialog, SQLite errors on save, deleting, renaming through the table spinner's long-press popup,
 * and the table info message. column fills one column's name, type position, a quoted default, a
 * check expression and the ticked boxes, then presses Add More to queue it and clear the form. The
 * built SQL is read back from sqlite_master.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class TableTest
{
	private static void okay()
	{
		App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
	}

	/**
	 * type is the spinner position; by the expected SQL, 0 gives TEXT and 1 gives INTEGER.
	 */
	private static void column(AlertDialog dialog, String name, int type, int... checkBoxes)
	{
		((EditText)dialog.findViewById(R.id.addTableEditTextName)).setText(name);
		((Spinner)dialog.findViewById(R.id.addTableSpinnerTypes)).setSelection(type);
		((EditText)dialog.findViewById(R.id.addTableEditTextDefaultValue)).setText("d'v");
		((EditText)dialog.findViewById(R.id.addTableEditTextCheck)).setText("length(" + name + ") < 9");
		for (int id : checkBoxes)
		{
			((CheckBox)dialog.findViewById(id)).setChecked(true);
		}
		dialog.findViewById(R.id.addTableTextViewAddMore).performClick();
	}

	private static AlertDialog addTable(String name)
	{
		App.menu(R.id.menuAdd, R.id.menuAddTable);
		AlertDialog dialog = App.dialog();
		((EditText)dialog.findViewById(R.id.addTableEditTextTableName)).setText(name);
		return dialog;
	}

	@Test
	public void addTableWithColumnOptionsAndCompositeKeys()
	{
		RowTest.open("t", "create table t(v)");
		AlertDialog dialog = addTable("made");
		// a and b tick the composite primary key, and b and c tick composite unique 1. This gives
		// the table-level PRIMARY KEY("a", "b") and UNIQUE("b", "c").
		column(dialog, "a", 0, R.id.addTableCheckBoxNotNull, R.id.addTableCheckBoxDefault, R.id.addTableCheckBoxCompositePrimaryKey);
		column(dialog, "b", 1, R.id.addTableCheckBoxUnique, R.id.addTableCheckBoxCheck, R.id.addTableCheckBoxCompositePrimaryKey,
				R.id.addTableCheckBoxCompositeUnique1);
		column(dialog, "c", 0, R.id.addTableCheckBoxCompositeUnique1);
		// Previous shows the last queued column, c, so Add More queued it. Save then writes all
		// three columns.
		dialog.findViewById(R.id.addTableImageViewPrevious).performClick();
		assertEquals("c", ((EditText)dialog.findViewById(R.id.addTableEditTextName)).getText().toString());
		dialog.findViewById(R.id.addTableTextViewSave).performClick();
		App.idle();
		// b's check is written as typed. c has no default or check because those boxes were left
		// unticked.
		assertEquals("CREATE TABLE \"made\" (\"a\" TEXT NOT NULL DEFAULT 'd''v', \"b\" INTEGER UNIQUE CHECK (length(b) < 9), \"c\" TEXT, "
				+ "PRIMARY KEY(\"a\", \"b\"), UNIQUE(\"b\", \"c\"))", RowTest.rows("select sql from sqlite_master where name='made'"));
		assertEquals("made", G.spinnerTables.getSelectedItem());
	}

	@Test
	public void addTableShowsSQLiteErrors()
	{
		RowTest.open("t", "create table t(v)");
		// Reusing the name t makes SQLite's error appear as the message.
		AlertDialog dialog = addTable("t");
		column(dialog, "a", 0);
		dialog.findViewById(R.id.addTableTextViewSave).performClick();
		assertTrue(App.message().contains("already exists"));
		dialog = addTable("other");
		// AUTOINCREMENT on a TEXT primary key is refused by SQLite, and no table named other is
		// created.
		column(dialog, "a", 0, R.id.addTableCheckBoxPkey, R.id.addTableCheckBoxAutoInc);
		dialog.findViewById(R.id.addTableTextViewSave).performClick();
		assertTrue(App.message().contains("AUTOINCREMENT"));
		assertEquals("", RowTest.rows("select name from sqlite_master where name='other'"));
	}

	@Test
	public void deleteTable()
	{
		RowTest.open("t", "create table t(v)", "create table keep(v)");
		App.menu(R.id.menuDelete, R.id.menuDeleteTable);
		// Delete asks first, and the positive button confirms.
		okay();
		assertEquals("", RowTest.rows("select name from sqlite_master where name='t'"));
		assertFalse(Arrays.asList(G.tables).contains("t"));
	}

	@Test
	public void renameTableFromTheSpinnersLongPress()
	{
		RowTest.open("t", "create table t(v)", "insert into t values(5)");
		G.spinnerTables.performLongClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuRenameTable, 0);
		// Save and then the confirm button apply the name typed in G.g3EditText. Afterwards the
		// spinner is back in its parent with the new name selected.
		G.g3EditText.setText("renamed");
		App.menu(R.id.menuSave);
		okay();
		assertEquals("5", RowTest.rows("select * from renamed"));
		assertEquals("renamed", G.spinnerTables.getSelectedItem());
		assertNotNull(G.spinnerTables.getParent());
	}

	@Test
	public void tableInfo()
	{
		RowTest.open("t", "create table t(k integer primary key, v text not null default 'x')", "insert into t values(1, 'a')");
		G.spinnerTables.performLongClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuTableInfo, 0);
		// The message has one line per column, with type, not null, default and primary key, then
		// the row count.
		assertEquals("k: type INTEGER, not null no, default null, primary key yes\nv: type TEXT, not null yes, default 'x', primary key no\nrows: 1",
				App.message());
	}
}
