/*
 * Walks the fields of G.cursor in row-major order, keeping the last hit in static fields so each
 * click continues after it. showTable calls resetSearch for every new table.
 */
package com.garvitra.sqliteeditor;

import android.database.Cursor;
import android.view.View;

/**
 * Finds the next field of the shown table that holds the search box's text (ignoring case), or
 * that is NULL when the null box is ticked, starting after the last match and wrapping around.
 */
class FieldSearchManager implements View.OnClickListener
{
	/**
	 * lastColumn -1 makes the first step land on field 0.
	 */
	private static int lastRow, lastColumn = -1;

	static void resetSearch()
	{
		lastRow = 0;
		lastColumn = -1;
	}

	@Override
	public void onClick(View view)
	{
		String text = G.editTextSearchBox.getText().toString().toLowerCase();
		boolean searchNull = G.checkBoxSearchNull.isChecked();
		if (text.length() == 0 && !searchNull)
		{
			return;
		}
		int columns = G.columnNames.size(), fields = G.cursor.getCount() * columns;
		// Skips the leading rowid column when the cursor has one.
		int offset = G.cursorContainsRowId ? 1 : 0;
		for (int i = 1; i <= fields; i++)
		{
			// E.g. 4 rows of 3 columns make 12 fields; after a hit at row 3 column 2 (field 11),
			// i=1 gives 12 % 12 = 0, wrapping to row 0 column 0.
			int field = (lastRow * columns + lastColumn + i) % fields, row = field / columns, column = field % columns;
			G.cursor.moveToPosition(row);
			int type = G.cursor.getType(column + offset);
			boolean matches = type == Cursor.FIELD_TYPE_NULL ? searchNull : type != Cursor.FIELD_TYPE_BLOB && text.length() > 0
					&& G.cursor.getString(column + offset).toLowerCase().contains(text);
			if (matches)
			{
				lastRow = row;
				lastColumn = column;
				G.uiManager.displayCurrentTableRow(row);
				G.linearLayoutRowParent.getChildAt(column).findViewById(R.id.columnFieldEditTextField).requestFocus();
				return;
			}
		}
		// The loop left the cursor elsewhere, so it goes back to the shown row.
		G.cursor.moveToPosition(G.currentRowIndex);
		G.toast("no match found");
	}
}
