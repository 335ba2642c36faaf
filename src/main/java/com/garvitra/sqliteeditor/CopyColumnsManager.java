/*
 * Builds one INSERT ... SELECT that copies picked columns between two tables, possibly in
 * different attached databases. Each Side wraps half of the copy_columns view. Picking a database
 * reloads that side's tables; picking a table reloads its SQL and columns and clears the picks;
 * clicks on columns build the ordered pick list. The Copy button is rewired after show, so a
 * failed copy leaves the dialog open. A success saves the destination database and redraws the
 * table.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.SQLException;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the picked columns of a source table into the picked columns of a destination table, in
 * the order picked, for every source row; the two may be in different databases (main and attached).
 */
class CopyColumnsManager implements MenuItem.OnMenuItemClickListener
{
	/**
	 * Rebuilt on every menu click, each bound to its half of a fresh view.
	 */
	private Side source, destination;

	/** One side of the copy_columns view: a database spinner, a tables spinner, the table's SQL and its columns to pick. */
	private static class Side implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener
	{
		final Spinner spinnerDatabases, spinnerTables;
		final TextView textViewSql;
		final ListView listViewColumns;
		/**
		 * tables and columns back the adapters, so they are changed in place and the adapters
		 * notified; picked holds names in click order.
		 */
		final List<String> tables = new ArrayList<String>(), columns = new ArrayList<String>(), picked = new ArrayList<String>();

		Side(View view, int databasesId, int tablesId, int sqlId, int columnsId)
		{
			spinnerDatabases = (Spinner)view.findViewById(databasesId);
			spinnerTables = (Spinner)view.findViewById(tablesId);
			textViewSql = (TextView)view.findViewById(sqlId);
			listViewColumns = (ListView)view.findViewById(columnsId);
			// Shares G.databaseAliases, so a spinner position is a database index as saveChanges
			// expects.
			spinnerDatabases.setAdapter(new ArrayAdapter<String>(G.context, R.layout.textview_small, G.databaseAliases));
			spinnerTables.setAdapter(new ArrayAdapter<String>(G.context, R.layout.textview_small, tables));
			listViewColumns.setAdapter(new ArrayAdapter<String>(G.context, R.layout.textview_small, columns)
			{
				@Override
				public View getView(int position, View convertView, android.view.ViewGroup parent)
				{
					TextView textView = (TextView)super.getView(position, convertView, parent);
					int order = picked.indexOf(columns.get(position));
					// A picked column shows its 1-based order, e.g. the second pick "name" reads
					// "name (2)".
					textView.setText(order < 0 ? columns.get(position) : String.format("%s (%d)", columns.get(position), order + 1));
					return textView;
				}
			});
			// Starts on the database being viewed; tables are loaded directly because the
			// listeners are attached only afterwards.
			spinnerDatabases.setSelection(G.currentDatabaseIndex);
			loadTables();
			spinnerDatabases.setOnItemSelectedListener(this);
			spinnerTables.setOnItemSelectedListener(this);
			listViewColumns.setOnItemClickListener(this);
		}

		String alias()
		{
			return G.databaseAliases.get(spinnerDatabases.getSelectedItemPosition());
		}

		String table()
		{
			return G.qualifiedTable(alias(), tables.get(spinnerTables.getSelectedItemPosition()));
		}

		String pickedColumns()
		{
			List<String> quoted = new ArrayList<String>();
			for (String column : picked)
			{
				quoted.add(DatabaseManager.quoteIdentifier(column));
			}
			// Joined in pick order, so the n-th source column fills the n-th destination column.
			return String.join(", ", quoted);
		}

		private void loadTables()
		{
			tables.clear();
			// The alias is formatted in because a schema name cannot be a bound parameter; each
			// attached database has its own sqlite_master.
			Cursor cursor = G.database.rawQuery(String.format("SELECT name FROM %s.sqlite_master WHERE type='table';", alias()), null);
			while (cursor.moveToNext())
			{
				tables.add(cursor.getString(0));
			}
			cursor.close();
			((ArrayAdapter<?>)spinnerTables.getAdapter()).notifyDataSetChanged();
			// Back to the first table, and its columns load at once, as the spinner may not fire
			// when it already stands at 0.
			spinnerTables.setSelection(0);
			loadColumns();
		}

		private void loadColumns()
		{
			columns.clear();
			picked.clear();
			String table = tables.get(spinnerTables.getSelectedItemPosition());
			Cursor cursor = G.database.rawQuery(String.format("SELECT sql FROM %s.sqlite_master WHERE type='table' AND name=?;", alias()), new String[] {table});
			// The SQL text is null when no row matches.
			textViewSql.setText(cursor.moveToFirst() ? cursor.getString(0) : null);
			cursor.close();
			// table_info returns one row per column in declaration order, with the name in column
			// 1.
			cursor = G.database.rawQuery(String.format("PRAGMA %s.table_info(%s);", alias(), DatabaseManager.quoteIdentifier(table)), null);
			while (cursor.moveToNext())
			{
				columns.add(cursor.getString(1));
			}
			cursor.close();
			((ArrayAdapter<?>)listViewColumns.getAdapter()).notifyDataSetChanged();
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Both spinners share this listener, so the parent tells which one changed.
			if (parent == spinnerDatabases)
			{
				loadTables();
			}
			else
			{
				loadColumns();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}

		/** A click picks the column after those already picked, or drops it. */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Dropping a pick shifts the later ones down, e.g. removing pick 1 of three makes
			// picks 2 and 3 into 1 and 2.
			if (!picked.remove(columns.get(position)))
			{
				picked.add(columns.get(position));
			}
			((ArrayAdapter<?>)listViewColumns.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		View view = G.layoutInflater.inflate(R.layout.copy_columns, null);
		source = new Side(view, R.id.copyColumnsSpinnerSourceDatabase, R.id.copyColumnsSpinnerSourceTables, R.id.copyColumnsTextViewSourceSql, R.id.copyColumnsListViewSource);
		destination = new Side(view, R.id.copyColumnsSpinnerDestDatabase, R.id.copyColumnsSpinnerDestTables, R.id.copyColumnsTextViewDestSql, R.id.copyColumnsListViewDest);
		final AlertDialog dialog = new CustomDialogBuilder(G.context).setTitle("Copy columns").setView(view).setNegativeButton("cancel", null)
				.setPositiveButton("Copy", null).show();
		// Replaces the default handler, which would always dismiss.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				if (copy())
				{
					dialog.dismiss();
				}
			}
		});
		return true;
	}

	private boolean copy()
	{
		// Refused before any SQL runs, e.g. two source columns against three destination columns.
		if (source.picked.isEmpty() || source.picked.size() != destination.picked.size())
		{
			G.showErrorDialog("Pick the same number of source and destination columns");
			return false;
		}
		try
		{
			// One statement copies every source row; if it fails, SQLite applies none of it and
			// the message is shown.
			G.database.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s;", destination.table(), destination.pickedColumns(), source.pickedColumns(), source.table()));
		}
		catch (SQLException e)
		{
			G.showErrorDialog(e.getMessage());
			return false;
		}
		// Saves by the destination's database index; null keeps the shown table.
		G.saveChanges(destination.spinnerDatabases.getSelectedItemPosition(), null);
		return true;
	}
}
