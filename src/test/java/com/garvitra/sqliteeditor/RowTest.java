package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RowTest
{
	static File file;

	/** The user's file's rows, as "a|b" strings. */
	static String rows(String sql)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery(sql, null);
		StringBuilder rows = new StringBuilder();
		while (cursor.moveToNext())
		{
			for (int i = 0; i < cursor.getColumnCount(); i++)
			{
				rows.append(i > 0 ? "|" : rows.length() > 0 ? "," : "").append(cursor.getString(i));
			}
		}
		cursor.close();
		db.close();
		return rows.toString();
	}

	static void open(String table, String... sql)
	{
		file = App.database(table + ".db", sql);
		App.start();
		App.open(file);
		G.spinnerTables.setSelection(Arrays.asList(G.tables).indexOf(table));
		App.idle();
	}

	static void type(int column, String text)
	{
		((EditText)G.linearLayoutRowParent.getChildAt(column).findViewById(R.id.columnFieldEditTextField)).setText(text);
	}

	@Test
	public void editedRowIsSavedByRowidWithNullsAndBlobsKept()
	{
		open("r", "create table r(a, b, c blob, d real, e)", "insert into r values('x', 'y', x'01', 1234567.89, 42)", "insert into r values('p', 'q', null, null, null)");
		type(0, "new");
		type(1, "");
		App.menu(R.id.menuSave);
		assertEquals("new|null|\u0001|1|integer,p|q|null|null|null", rows("select a, b, cast(c as text), d = 1234567.89, typeof(e) from r"));
		assertEquals(-1, G.actionId);
	}

	@Test
	public void editedRowIsFoundByPrimaryKeyWithoutRowid()
	{
		open("w", "create table w(k1, k2, v, primary key(k1, k2)) without rowid", "insert into w values(1, 1, 'a')", "insert into w values(1, 1234567.89, 'b')");
		G.imageViewNext.performClick();
		type(2, "changed");
		App.menu(R.id.menuSave);
		assertEquals("a,changed", rows("select v from w"));
	}

	private static AlertDialog addRows()
	{
		App.menu(R.id.menuAdd, R.id.menuAddRows);
		return App.dialog();
	}

	private static void fill(AlertDialog dialog, String... values)
	{
		for (int i = 0; i < values.length; i++)
		{
			((EditText)((android.view.ViewGroup)dialog.findViewById(R.id.uiAddrowLinearLayoutRowParent)).getChildAt(i).findViewById(R.id.columnFieldEditTextField)).setText(values[i]);
		}
	}

	private static String text(AlertDialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void addRowsQueuesWalksAndInsertsWithDefaults()
	{
		open("t", "create table t(a, b default 'dflt')");
		AlertDialog dialog = addRows();
		assertEquals("CREATE TABLE t(a, b default 'dflt')", text(dialog, R.id.uiAddrowTextViewSql));
		fill(dialog, "1", "");
		dialog.findViewById(R.id.uiAddRowTextViewAddMore).performClick();
		assertEquals("", ((EditText)((android.view.ViewGroup)dialog.findViewById(R.id.uiAddrowLinearLayoutRowParent)).getChildAt(0).findViewById(R.id.columnFieldEditTextField)).getText().toString());
		fill(dialog, "2", "two");
		dialog.findViewById(R.id.uiAddRowImageViewPrevious).performClick();
		assertEquals("1", text(dialog, R.id.uiAddRowTextViewCurrentRow));
		assertEquals("2", text(dialog, R.id.uiAddRowTextViewRowQueueCount));
		dialog.findViewById(R.id.uiAddRowTextViewSave).performClick();
		App.idle();
		assertEquals("1|dflt,2|two", rows("select * from t"));
		assertEquals("2", G.textViewRowCount.getText().toString());
		dialog = addRows();
		fill(dialog, "3", "");
		dialog.findViewById(R.id.uiAddRowTextViewCancel).performClick();
		assertEquals("1|dflt,2|two", rows("select * from t"));
	}

	@Test
	public void refusedRowSavesNothing()
	{
		open("n", "create table n(a not null, b)");
		AlertDialog dialog = addRows();
		fill(dialog, "ok", "");
		dialog.findViewById(R.id.uiAddRowTextViewAddMore).performClick();
		fill(dialog, "", "no a");
		dialog.findViewById(R.id.uiAddRowTextViewSave).performClick();
		App.idle();
		assertTrue(App.message().contains("NOT NULL"));
		assertEquals("2", text(dialog, R.id.uiAddRowTextViewRowQueueCount));
		assertEquals("", rows("select * from n"));
	}

	@Test
	public void deleteMarkedRowsInSelectMode()
	{
		open("d", "create table d(v)", "insert into d values(1)", "insert into d values(2)", "insert into d values(3)");
		App.menu(R.id.menuDelete, R.id.menuDeleteRow);
		assertNull(G.spinnerTables.getParent());
		TextView count = (TextView)G.linearLayoutSelector.findViewById(R.id.selectModeTextViewSelectionCount);
		G.checkBoxSelect.setChecked(true);
		G.imageViewNext.performClick();
		assertFalse(G.checkBoxSelect.isChecked());
		G.imageViewNext.performClick();
		G.checkBoxSelect.setChecked(true);
		assertEquals("2", count.getText().toString());
		App.menu(R.id.menuSave);
		App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals("2", rows("select * from d"));
		assertNotNull(G.spinnerTables.getParent());
	}

	@Test
	public void selectAllAndCancelLeavesSelectMode()
	{
		open("e", "create table e(v)", "insert into e values(1)", "insert into e values(2)");
		App.menu(R.id.menuDelete, R.id.menuDeleteRow);
		((TextView)G.linearLayoutSelector.findViewById(R.id.selectModeCheckBoxSelectAll)).performClick();
		assertEquals("2", ((TextView)G.linearLayoutSelector.findViewById(R.id.selectModeTextViewSelectionCount)).getText().toString());
		assertTrue(G.checkBoxSelect.isChecked());
		App.menu(R.id.menuCancel);
		assertSame(G.spinnerTables, ((android.view.ViewGroup)G.linearLayoutTable.findViewById(R.id.tableLinearLayout1)).getChildAt(1));
		assertEquals("1,2", rows("select * from e"));
	}
}
