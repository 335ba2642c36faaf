/*
 * Turns column actions on the shown table into ALTER TABLE statements. Rename and delete hand a
 * single statement to confirm. Adding goes through QueuedForm's queue: read and write move one
 * entry between the queue and the name box and type spinner, and saveQueue runs one ADD COLUMN per
 * entry. onLongClick stores the column index in G.currentColumnIndex, which the later rename
 * reads.
 */
package com.garvitra.sqliteeditor;

import android.content.DialogInterface;
import android.database.SQLException;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

/**
 * Renames a column (long press its name), adds queued columns (the add_column view) and deletes a
 * picked column.
 */
class ColumnManager extends QueuedForm implements View.OnLongClickListener, MenuItem.OnMenuItemClickListener, DialogInterface.OnClickListener
{
	/**
	 * Set as G.actionId while the add form shows; the rename item is enabled only while actionId
	 * is -1.
	 */
	private static final int ADD_COLUMNS = 5;
	private EditText editTextName;
	private Spinner spinnerTypes;

	@Override
	public boolean onLongClick(View view)
	{
		// The parent view's id is taken as the column index, so each column's row view must carry
		// its position as its id.
		G.currentColumnIndex = ((View)view.getParent()).getId();
		PopupMenu popupMenu = new PopupMenu(G.context, view);
		// The item's click is handled by G.uiManager, not this class.
		popupMenu.getMenu().add(0, R.id.menuRenameColumn, 0, "Rename column").setEnabled(G.actionId == -1).setOnMenuItemClickListener(G.uiManager);
		popupMenu.show();
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menuSave:
			{
				// The new name is read from the shared G.g3EditText.
				String oldName = G.columnNames.get(G.currentColumnIndex), newName = G.g3EditText.getText().toString();
				confirm("Rename column", String.format("Rename column <b>%s</b> to <b>%s</b>?", oldName, newName), String.format("ALTER TABLE %s RENAME COLUMN %s TO %s",
						table(), DatabaseManager.quoteIdentifier(oldName), DatabaseManager.quoteIdentifier(newName)), new Object[0], null);
				break;
			}
			case R.id.menuAddColumns:
			{
				G.actionId = ADD_COLUMNS;
				View view = show(R.layout.add_column, R.id.addColumnImageViewPrevious, R.id.addColumnTextViewCurrentColumn, R.id.addColumnTextViewColumnQueueCount,
						R.id.addColumnImageViewNext, R.id.addColumnTextViewCancel, R.id.addColumnTextViewAddMore, R.id.addColumnTextViewSave);
				editTextName = (EditText)view.findViewById(R.id.addColumnEditTextName);
				spinnerTypes = (Spinner)view.findViewById(R.id.addColumnSpinnerTypes);
				showPosition();
				break;
			}
			case R.id.menuDeleteColumn:
			{
				new CustomDialogBuilder(G.context).setTitle("Delete column").setItems(G.columnNames.toArray(new String[0]), this).show();
				break;
			}
		}
		return true;
	}

	/** A picked column asks to confirm its deletion. */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String name = G.columnNames.get(which);
		confirm("Delete column", String.format("Delete column <b>%s</b>?", name), String.format("ALTER TABLE %s DROP COLUMN %s", table(),
				DatabaseManager.quoteIdentifier(name)), new Object[0], null);
	}

	@Override
	String[] read()
	{
		// A queued entry is the name and the spinner position as text, e.g. {"age", "2"}.
		return new String[] {editTextName.getText().toString(), String.valueOf(spinnerTypes.getSelectedItemPosition())};
	}

	@Override
	void write(String[] values)
	{
		// A null entry clears the form to an empty name and the first type.
		editTextName.setText(values == null ? null : values[0]);
		spinnerTypes.setSelection(values == null ? 0 : Integer.parseInt(values[1]));
	}

	@Override
	String saveQueue() throws SQLException
	{
		for (String[] values : queue)
		{
			// The type is looked up by stored position, so the spinner's items must be unchanged
			// since the entry was queued.
			G.database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s", table(), DatabaseManager.quoteIdentifier(values[0]),
					spinnerTypes.getItemAtPosition(Integer.parseInt(values[1]))));
		}
		return null;
	}
}
