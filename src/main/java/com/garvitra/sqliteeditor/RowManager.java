/*
 * Handles three row actions on the shown table. An edited row is saved by saveEditedRow as one
 * UPDATE; new rows are queued in the QueuedForm dialog with one field per column and inserted by
 * saveQueue; deleting swaps the tables spinner for the select-mode bar, keeps marks in
 * G.selections and on Save asks to delete them in one statement. rowCondition reads the cursor's
 * current row for both UPDATE and DELETE, so the cursor must sit on the row when it is called.
 */
package com.garvitra.sqliteeditor;

import android.database.Cursor;
import android.database.SQLException;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Saves an edited row, adds queued rows (the add_rows view) and deletes the rows marked in select
 * mode (the select_mode view in the tables spinner's place).
 */
class RowManager extends QueuedForm implements MenuItem.OnMenuItemClickListener, CompoundButton.OnCheckedChangeListener
{
	private static final int DELETE_ROWS = 3, ADD_ROWS = 4;
	private LinearLayout rowParent;
	/**
	 * Looked up in G.linearLayoutSelector when the object is built, so that view must exist before
	 * the constructor runs.
	 */
	private final TextView textViewSelectionCount = (TextView)G.linearLayoutSelector.findViewById(R.id.selectModeTextViewSelectionCount);
	private final CompoundButton checkBoxSelectAll = (CompoundButton)G.linearLayoutSelector.findViewById(R.id.selectModeCheckBoxSelectAll);

	RowManager()
	{
		checkBoxSelectAll.setOnCheckedChangeListener(this);
	}

	/** Leaves select mode and puts the tables spinner back in its place. */
	void hideSelectorIfShowing()
	{
		ViewGroup parent = (ViewGroup)G.linearLayoutSelector.getParent();
		// A null parent means the selector is not attached, so select mode is not showing and
		// nothing changes; index 1 is the slot menuDeleteRow took from the spinner.
		if (parent != null)
		{
			parent.removeView(G.linearLayoutSelector);
			parent.addView(G.spinnerTables, 1);
		}
	}

	private static boolean isBlob(int column)
	{
		return G.columnTypes.get(column).equalsIgnoreCase("BLOB");
	}

	/** The condition that finds the cursor's row: its rowid, or its primary key columns. */
	private static String rowCondition(List<Object> args)
	{
		// With a rowid, the cursor's column 0 holds it and one long identifies the row.
		if (G.cursorContainsRowId)
		{
			args.add(G.cursor.getLong(0));
			return "rowid=?";
		}
		StringBuilder condition = new StringBuilder();
		for (int column : G.pKeyColumns)
		{
			condition.append(condition.length() == 0 ? "" : " AND ").append(DatabaseManager.quoteIdentifier(G.columnNames.get(column))).append("=?");
			int type = G.cursor.getType(column);
			// Each key value is bound with the cursor value's own type, so an integer key goes as
			// a long; two key columns give two conditions joined by AND and add two args in the
			// same order.
			args.add(type == Cursor.FIELD_TYPE_INTEGER ? (Object)G.cursor.getLong(column) : type == Cursor.FIELD_TYPE_FLOAT ? (Object)G.cursor.getDouble(column) : G.cursor.getString(column));
		}
		return condition.toString();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menuDeleteRow:
			{
				G.actionId = DELETE_ROWS;
				G.selections.clear();
				updateSelectionCount();
				ViewGroup parent = (ViewGroup)G.spinnerTables.getParent();
				parent.removeView(G.spinnerTables);
				parent.addView(G.linearLayoutSelector, 1);
				G.uiManager.updateCheckboxIfInSelectionMode();
				// From here the Save item calls this listener, where G.actionId picks deletion
				// instead of saving an edited row.
				G.menu.findItem(R.id.menuSave).setTitle("Save").setOnMenuItemClickListener(this);
				G.toggleCancelSaveMenu(true);
				break;
			}
			case R.id.menuAddRows:
			{
				G.actionId = ADD_ROWS;
				View view = show(R.layout.add_rows, R.id.uiAddRowImageViewPrevious, R.id.uiAddRowTextViewCurrentRow, R.id.uiAddRowTextViewRowQueueCount,
						R.id.uiAddRowImageViewNext, R.id.uiAddRowTextViewCancel, R.id.uiAddRowTextViewAddMore, R.id.uiAddRowTextViewSave);
				((TextView)view.findViewById(R.id.uiAddrowTextViewSql)).setText(G.tableSql);
				rowParent = (LinearLayout)view.findViewById(R.id.uiAddrowLinearLayoutRowParent);
				for (int column = 0; column < G.columnNames.size(); column++)
				{
					View field = G.layoutInflater.inflate(R.layout.column_field, rowParent, false);
					((TextView)field.findViewById(R.id.columnFieldTextViewColumn)).setText(G.columnNames.get(column));
					((TextView)field.findViewById(R.id.columnFieldEditTextField)).setHint(G.columnTypes.get(column));
					field.findViewById(R.id.columnFieldLinearLayoutBlob).setVisibility(View.GONE);
					rowParent.addView(field);
				}
				showPosition();
				break;
			}
			case R.id.menuSave:
			{
				if (G.actionId == DELETE_ROWS)
				{
					deleteSelectedRows();
				}
				else
				{
					saveEditedRow();
				}
				break;
			}
		}
		return true;
	}

	private void saveEditedRow()
	{
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(table()).append(" SET ");
		for (int column = 0; column < G.columnNames.size(); column++)
		{
			// A field is written only when its text differs from what the row showed; the others
			// are set to themselves, which keeps their stored values and types.
			String name = DatabaseManager.quoteIdentifier(G.columnNames.get(column));
			String value = ((EditText)G.linearLayoutRowParent.getChildAt(column).findViewById(R.id.columnFieldEditTextField)).getText().toString();
			// The cursor value is read one column later when column 0 holds the rowid; a NULL
			// shows as an empty field, so an empty field over a NULL counts as unchanged, and BLOB
			// columns are never written.
			boolean changed = !isBlob(column) && !value.equals(Objects.toString(G.cursor.getString(G.cursorContainsRowId ? column + 1 : column), ""));
			sql.append(column == 0 ? "" : ", ").append(name).append("=").append(changed ? "?" : name);
			if (changed)
			{
				// Clearing a field stores NULL: a field changed from "abc" to "" binds null.
				args.add(value.isEmpty() ? null : value);
			}
		}
		// The key args are added after the SET args, matching the order of the ? marks in the
		// statement.
		sql.append(" WHERE ").append(rowCondition(args));
		execute(sql.toString(), args.toArray(), null);
	}

	/** Asks to delete the marked rows. */
	private void deleteSelectedRows()
	{
		List<String> conditions = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (int i = 0; i < G.selections.size(); i++)
		{
			// Unchecked rows stay in G.selections as false, so only true values count;
			// moveToPosition places the cursor on the row rowCondition reads.
			if (G.selections.valueAt(i) && G.cursor.moveToPosition(G.selections.keyAt(i)))
			{
				conditions.add("(" + rowCondition(args) + ")");
			}
		}
		// Puts the cursor back on the shown row, which the loop moved away from.
		G.cursor.moveToPosition(G.currentRowIndex);
		confirm("Delete rows", String.format("Delete <b>%d</b> rows?", conditions.size()), "DELETE FROM " + table() + " WHERE "
				+ (conditions.isEmpty() ? "0" : String.join(" OR ", conditions)), args.toArray(), null);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		if (button == checkBoxSelectAll)
		{
			// Every cursor position 0 to count-1 gets the new state, so unchecking Select all
			// stores false for each row rather than removing entries.
			for (int row = 0; row < G.cursor.getCount(); row++)
			{
				G.selections.put(row, checked);
			}
			G.uiManager.updateCheckboxIfInSelectionMode();
		}
		else if (G.currentRowIndex > -1)
		{
			G.selections.put(G.currentRowIndex, checked);
		}
		updateSelectionCount();
	}

	private int countSelections()
	{
		int count = 0;
		for (int i = 0; i < G.selections.size(); i++)
		{
			count += G.selections.valueAt(i) ? 1 : 0;
		}
		return count;
	}

	private void updateSelectionCount()
	{
		textViewSelectionCount.setText(String.valueOf(countSelections()));
	}

	@Override
	String[] read()
	{
		String[] values = new String[rowParent.getChildCount()];
		for (int column = 0; column < values.length; column++)
		{
			values[column] = ((TextView)rowParent.getChildAt(column).findViewById(R.id.columnFieldEditTextField)).getText().toString();
		}
		return values;
	}

	@Override
	void write(String[] values)
	{
		for (int column = 0; column < rowParent.getChildCount(); column++)
		{
			((TextView)rowParent.getChildAt(column).findViewById(R.id.columnFieldEditTextField)).setText(values == null ? null : values[column]);
		}
	}

	@Override
	boolean isBlank(String[] values)
	{
		// A row is blank only when every field is empty: {"", ""} joins to "".
		return String.join("", values).isEmpty();
	}

	/** Inserts each queued row; an empty field is left out, so the column's default applies. */
	@Override
	String saveQueue() throws SQLException
	{
		for (String[] values : queue)
		{
			List<String> columns = new ArrayList<String>(), marks = new ArrayList<String>();
			List<Object> args = new ArrayList<Object>();
			for (int column = 0; column < values.length; column++)
			{
				// Empty fields are left out of the column list; a queued entry cleared to all
				// empty becomes INSERT with DEFAULT VALUES.
				if (!values[column].isEmpty())
				{
					columns.add(DatabaseManager.quoteIdentifier(G.columnNames.get(column)));
					marks.add("?");
					args.add(values[column]);
				}
			}
			G.database.execSQL("INSERT INTO " + table() + (columns.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", columns) + ") VALUES ("
					+ String.join(", ", marks) + ")"), args.toArray());
		}
		return null;
	}
}
