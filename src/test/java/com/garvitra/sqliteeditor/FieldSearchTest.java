/*
 * Tests the field search bar over a three-row table s. search types text, sets the null checkbox
 * and clicks the search icon, and the assertions then read the shown row index and which field has
 * focus. Search state carries over between clicks: repeating a text continues from the last match
 * until resetSearch clears it.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FieldSearchTest
{
	private static void search(String text, boolean nulls)
	{
		G.editTextSearchBox.setText(text);
		G.checkBoxSearchNull.setChecked(nulls);
		G.imageViewSearch.performClick();
	}

	private static void open()
	{
		App.start();
		App.open(App.database("search.db", "create table s(a, b)", "insert into s values('Apple', 'x')",
				"insert into s values('pear', null)", "insert into s values('x', 'PINEAPPLE')"));
		G.spinnerTables.setSelection(Arrays.asList(G.tables).indexOf("s"));
		App.idle();
	}

	@Test
	public void findsNextMatchIgnoringCaseAndWrapsAround()
	{
		open();
		// Row 0's "Apple" matches "apple" regardless of case, and its first field takes focus.
		search("apple", false);
		assertEquals(0, G.currentRowIndex);
		assertTrue(G.linearLayoutRowParent.getChildAt(0).findViewById(R.id.columnFieldEditTextField).isFocused());
		// The next match is "PINEAPPLE" in row 2, column b, so the second field is focused. A
		// third search wraps back to row 0.
		search("apple", false);
		assertEquals(2, G.currentRowIndex);
		assertTrue(G.linearLayoutRowParent.getChildAt(1).findViewById(R.id.columnFieldEditTextField).isFocused());
		search("apple", false);
		assertEquals(0, G.currentRowIndex);
	}

	@Test
	public void nullBoxFindsNullFields()
	{
		open();
		// With the null box ticked and no text, the match is row 1, whose b is null.
		search("", true);
		assertEquals(1, G.currentRowIndex);
	}

	@Test
	public void noMatchEmptyBoxAndReset()
	{
		open();
		search("kiwi", false);
		assertEquals("no match found", ShadowToast.getTextOfLatestToast());
		assertEquals(0, G.currentRowIndex);
		G.imageViewNext.performClick();
		// An empty box with nulls off leaves the row where Next put it.
		search("", false);
		assertEquals(1, G.currentRowIndex);
		// "x" is found first in row 0's b, then in row 2's a.
		search("x", false);
		assertEquals(0, G.currentRowIndex);
		search("x", false);
		assertEquals(2, G.currentRowIndex);
		// After the reset the same text starts again from row 0.
		FieldSearchManager.resetSearch();
		search("x", false);
		assertEquals(0, G.currentRowIndex);
	}
}
