package com.garvitra.sqliteeditor;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a table from a queue of columns (the add_table view), deletes and renames the shown table,
 * and shows its info. The tables spinner's long press offers rename and info.
 */
class TableManager extends QueuedForm implements View.OnLongClickListener, MenuItem.OnMenuItemClickListener
{
	private static final int ADD_TABLE = 7;
	/** The check boxes in the order read and write keep them, after the name, type, default value and check expression. */
	private static final int[] checkBoxIds = {R.id.addTableCheckBoxPkey, R.id.addTableCheckBoxAutoInc, R.id.addTableCheckBoxUnique,
			R.id.addTableCheckBoxNotNull, R.id.addTableCheckBoxDefault, R.id.addTableCheckBoxCheck, R.id.addTableCheckBoxCompositePrimaryKey,
			R.id.addTableCheckBoxCompositeUnique1};
	private View view;

	@Override
	public boolean onLongClick(View spinner)
	{
		PopupMenu popupMenu = new PopupMenu(G.context, spinner);
		Menu menu = popupMenu.getMenu();
		// Both items are disabled while another action is in progress, that is whenever G.actionId
		// is not -1.
		menu.add(0, R.id.menuRenameTable, 0, "Rename table").setEnabled(G.actionId == -1).setOnMenuItemClickListener(this);
		menu.add(0, R.id.menuTableInfo, 1, "Table info").setEnabled(G.actionId == -1).setOnMenuItemClickListener(this);
		popupMenu.show();
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		String table = G.tables[G.currentTableIndex];
		switch (item.getItemId())
		{
			case R.id.menuRenameTable:
			{
				// Only shows the name editor; the rename itself runs when Save is chosen, in the
				// menuSave case below.
				G.g3EditText.showAsTable();
				break;
			}
			case R.id.menuSave:
			{
				String newName = G.g3EditText.getText().toString();
				confirm("Rename table", String.format("Rename table <b>%s</b> to <b>%s</b>?", table, newName),
						String.format("ALTER TABLE %s RENAME TO %s", table(), DatabaseManager.quoteIdentifier(newName)), new Object[0], newName);
				break;
			}
			case R.id.menuDeleteTable:
			{
				confirm("Delete table", String.format("Delete table <b>%s</b>?", table), "DROP TABLE " + table(), new Object[0], "");
				break;
			}
			case R.id.menuTableInfo:
			{
				showTableInfo();
				break;
			}
			case R.id.menuAddTable:
			{
				G.actionId = ADD_TABLE;
				view = show(R.layout.add_table, R.id.addTableImageViewPrevious, R.id.addTableTextViewCurrentColumn, R.id.addTableTextViewColumnQueueCount,
						R.id.addTableImageViewNext, R.id.addTableTextViewCancel, R.id.addTableTextViewAddMore, R.id.addTableTextViewSave);
				showPosition();
				break;
			}
		}
		return true;
	}

	private void showTableInfo()
	{
		String alias = G.databaseAliases.get(G.currentDatabaseIndex), table = G.tables[G.currentTableIndex];
		StringBuilder info = new StringBuilder();
		Cursor cursor = G.database.rawQuery(String.format("PRAGMA %s.table_info(%s);", alias, DatabaseManager.quoteIdentifier(table)), null);
		while (cursor.moveToNext())
		{
			info.append(String.format("%s: type %s, not null %s, default %s, primary key %s\n", cursor.getString(1), cursor.getString(2),
					cursor.getInt(3) == 1 ? "yes" : "no", cursor.getString(4), cursor.getInt(5) > 0 ? "yes" : "no"));
		}
		cursor.close();
		// Counted through the qualified name, so a table in an attached database is counted in
		// that database.
		info.append("rows: ").append(DatabaseUtils.longForQuery(G.database, "SELECT count(*) FROM " + table(), null));
		G.showMessageDialog("Table info: " + table, info.toString(), null);
	}

	private EditText editText(int id)
	{
		return (EditText)view.findViewById(id);
	}

	@Override
	String[] read()
	{
		List<String> values = new ArrayList<String>();
		values.add(editText(R.id.addTableEditTextName).getText().toString());
		// The type is kept as the spinner position and turned back into a type name by saveQueue
		// through getItemAtPosition.
		values.add(String.valueOf(((Spinner)view.findViewById(R.id.addTableSpinnerTypes)).getSelectedItemPosition()));
		values.add(editText(R.id.addTableEditTextDefaultValue).getText().toString());
		values.add(editText(R.id.addTableEditTextCheck).getText().toString());
		for (int id : checkBoxIds)
		{
			values.add(String.valueOf(((CheckBox)view.findViewById(id)).isChecked()));
		}
		return values.toArray(new String[0]);
	}

	@Override
	void write(String[] values)
	{
		editText(R.id.addTableEditTextName).setText(values == null ? null : values[0]);
		((Spinner)view.findViewById(R.id.addTableSpinnerTypes)).setSelection(values == null ? 0 : Integer.parseInt(values[1]));
		editText(R.id.addTableEditTextDefaultValue).setText(values == null ? null : values[2]);
		editText(R.id.addTableEditTextCheck).setText(values == null ? null : values[3]);
		for (int i = 0; i < checkBoxIds.length; i++)
		{
			((CheckBox)view.findViewById(checkBoxIds[i])).setChecked(values != null && Boolean.parseBoolean(values[4 + i]));
		}
	}

	/** Creates the table; columns marked for the composite keys go into one PRIMARY KEY(…) and one UNIQUE(…). */
	@Override
	String saveQueue() throws SQLException
	{
		// The table name is read from the dialog at save time and is not part of any queued entry.
		String name = editText(R.id.addTableEditTextTableName).getText().toString();
		Spinner types = (Spinner)view.findViewById(R.id.addTableSpinnerTypes);
		List<String> definitions = new ArrayList<String>(), primaryKey = new ArrayList<String>(), unique = new ArrayList<String>();
		for (String[] values : queue)
		{
			String column = DatabaseManager.quoteIdentifier(values[0]);
			StringBuilder definition = new StringBuilder(column).append(' ').append(types.getItemAtPosition(Integer.parseInt(values[1])));
			// values[4] to values[9] follow checkBoxIds: primary key, autoincrement, unique, not
			// null, default, check; default and check add text only when their box is set.
			definition.append(Boolean.parseBoolean(values[4]) ? " PRIMARY KEY" : "").append(Boolean.parseBoolean(values[5]) ? " AUTOINCREMENT" : "");
			definition.append(Boolean.parseBoolean(values[6]) ? " UNIQUE" : "").append(Boolean.parseBoolean(values[7]) ? " NOT NULL" : "");
			// The default is quoted as an SQL string literal, while the check expression goes in
			// as typed.
			definition.append(Boolean.parseBoolean(values[8]) ? " DEFAULT " + DatabaseUtils.sqlEscapeString(values[2]) : "");
			definition.append(Boolean.parseBoolean(values[9]) ? " CHECK (" + values[3] + ")" : "");
			definitions.add(definition.toString());
			// Example: columns a and b both marked for the composite key add one PRIMARY KEY(a, b)
			// after all column definitions; values[11] builds UNIQUE(…) the same way.
			if (Boolean.parseBoolean(values[10]))
			{
				primaryKey.add(column);
			}
			if (Boolean.parseBoolean(values[11]))
			{
				unique.add(column);
			}
		}
		if (!primaryKey.isEmpty())
		{
			definitions.add("PRIMARY KEY(" + String.join(", ", primaryKey) + ")");
		}
		if (!unique.isEmpty())
		{
			definitions.add("UNIQUE(" + String.join(", ", unique) + ")");
		}
		G.database.execSQL(String.format("CREATE TABLE %s (%s)", G.qualifiedTable(G.databaseAliases.get(G.currentDatabaseIndex), name),
				String.join(", ", definitions)));
		// Returned so the new table is shown once the file is saved.
		return name;
	}
}
