/*
 * Robolectric tests that open a three-row table t and check the row viewer: the row count, the
 * blob column, previous/next enablement at the ends, jumping to a typed row number, and where the
 * table's CREATE statement shows on normal versus large screens. Each test first calls openTable,
 * which starts the app, opens the database, selects t and calls App.idle before any assertion
 * reads views held in G.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewTableTest
{
	static final String SQL = "CREATE TABLE t(name text, data blob)";

	static void openTable()
	{
		App.start();
		App.open(App.database("view.db", SQL, "insert into t values('one', x'0102')", "insert into t values('two', null)",
				"insert into t values('three', null)"));
		// Picks t by its position in G.tables, so the test does not depend on table order.
		G.spinnerTables.setSelection(Arrays.asList(G.tables).indexOf("t"));
		App.idle();
	}

	private static String rowCount()
	{
		return G.textViewRowCount.getText().toString();
	}

	@Test
	public void fieldsNavigationAndRowCount()
	{
		openTable();
		assertEquals("3", rowCount());
		assertEquals("one", App.field(0));
		View blob = G.linearLayoutRowParent.getChildAt(1).findViewById(R.id.columnFieldLinearLayoutBlob);
		assertEquals(View.VISIBLE, blob.getVisibility());
		assertEquals("blob", ((TextView)blob.findViewById(R.id.columnFieldTextViewField)).getText().toString());
		assertFalse(G.imageViewPrevious.isEnabled());
		G.imageViewNext.performClick();
		assertEquals("two", App.field(0));
		G.imageViewNext.performClick();
		assertFalse(G.imageViewNext.isEnabled());
		// After two clicks the view is on the third row, so one step back lands on "two".
		G.imageViewPrevious.performClick();
		assertEquals("two", App.field(0));
	}

	@Test
	public void goToRowNumber()
	{
		openTable();
		G.editTextCurrentRow.setText("3");
		G.editTextCurrentRow.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("three", App.field(0));
		// Row 9 is past the three rows, so the move is refused with a toast and the shown row
		// stays "three".
		G.editTextCurrentRow.setText("9");
		G.editTextCurrentRow.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("invalid position", ShadowToast.getTextOfLatestToast());
		assertEquals("three", App.field(0));
	}

	@Test
	public void tableSqlFromTheMenuOnANormalScreen()
	{
		openTable();
		assertEquals(View.GONE, G.textViewSql.getVisibility());
		App.menu(R.id.menuTableSql);
		assertEquals(SQL, App.message());
	}

	@Test
	@Config(qualifiers = "large")
	public void tableSqlOnTheTableLayoutOnALargeScreen()
	{
		openTable();
		assertFalse(G.menu.findItem(R.id.menuTableSql).isVisible());
		assertEquals(View.VISIBLE, G.textViewSql.getVisibility());
		assertEquals(SQL, G.textViewSql.getText().toString());
	}
}
