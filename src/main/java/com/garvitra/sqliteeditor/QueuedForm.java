/*
 * Runs a dialog form whose entries are kept as string arrays in a queue and saved together. show
 * inflates the layout, wires its buttons to onClick and empties the queue, after which subclasses
 * call showPosition. Every button except Cancel first calls store, which copies the form into the
 * queue, so stepping with previous or next never loses an edit. Save runs the subclass's saveQueue
 * inside one database transaction and, on success, dismisses the dialog and calls G.saveChanges
 * with the table it names.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A form shown in a dialog whose entries (rows, columns) are queued with Add more, walked with
 * previous and next, dropped with Cancel and all saved at once in one transaction.
 */
abstract class QueuedForm implements View.OnClickListener
{
	/**
	 * Entries in queue order; position may equal its size, meaning the blank slot after the last
	 * entry.
	 */
	final List<String[]> queue = new ArrayList<String[]>();
	private int position;
	private View view;
	private AlertDialog dialog;
	private int previousId, currentId, countId, nextId, cancelId, addMoreId;

	/** The form's values, in the order write takes them. */
	abstract String[] read();

	/** Fills the form, or clears it when values is null. */
	abstract void write(String[] values);

	/** Runs the statements for every queued entry and names the table to show after, or null for the shown one. */
	abstract String saveQueue() throws SQLException;

	/** Asks to confirm, then runs the statement. */
	static void confirm(String title, String message, final String sql, final Object[] args, final String tableToShow)
	{
		// Only the positive button runs the statement; any other button leaves the database
		// untouched.
		G.showConfirmationDialog(title, message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					execute(sql, args, tableToShow);
				}
			}
		});
	}

	/** Runs the statement and writes the file (see G.saveChanges); SQLite's error is shown. */
	static void execute(String sql, Object[] args, String tableToShow)
	{
		try
		{
			// Reached only when the statement did not throw, so a failed statement writes nothing
			// to the file.
			G.execSQLInTransaction(sql, args);
			G.saveChanges(G.currentDatabaseIndex, tableToShow);
		}
		catch (SQLException e)
		{
			G.showErrorDialog(e.getMessage());
		}
	}

	static String table()
	{
		return G.qualifiedTable(G.databaseAliases.get(G.currentDatabaseIndex), G.tables[G.currentTableIndex]);
	}

	boolean isBlank(String[] values)
	{
		return values[0].isEmpty();
	}

	/** Shows the layout; its ids are given in the order previous, current, count, next, cancel, add more, save. */
	View show(int layout, int... ids)
	{
		view = G.layoutInflater.inflate(layout, null);
		previousId = ids[0];
		currentId = ids[1];
		countId = ids[2];
		nextId = ids[3];
		cancelId = ids[4];
		addMoreId = ids[5];
		// ids[1] and ids[2] are text fields only; save (ids[6]) is not stored because onClick
		// handles it as its final else branch.
		for (int i : new int[] {ids[0], ids[3], ids[4], ids[5], ids[6]})
		{
			view.findViewById(i).setOnClickListener(this);
		}
		queue.clear();
		position = 0;
		// Not cancelable, so only Cancel or a successful Save closes the dialog.
		dialog = new CustomDialogBuilder(G.context).setView(view).setCancelable(false).create();
		dialog.show();
		return view;
	}

	void showPosition()
	{
		((TextView)view.findViewById(currentId)).setText(String.valueOf(position + 1));
		((TextView)view.findViewById(countId)).setText(String.valueOf(queue.size()));
		view.findViewById(previousId).setEnabled(position > 0);
		// Next stays enabled on the last entry so it can step to the blank slot: with two queued,
		// position 2 shows 3 of 2 and an empty form.
		view.findViewById(nextId).setEnabled(position < queue.size());
		write(position < queue.size() ? queue.get(position) : null);
	}

	private void store()
	{
		String[] values = read();
		if (position < queue.size())
		{
			queue.set(position, values);
		}
		else if (!isBlank(values))
		{
			queue.add(values);
		}
	}

	@Override
	public void onClick(View clicked)
	{
		int id = clicked.getId();
		if (id == cancelId)
		{
			dialog.dismiss();
			G.actionId = -1;
			return;
		}
		// Runs before every move and before saving, so the entry being edited is in the queue when
		// saveQueue runs.
		store();
		if (id == previousId)
		{
			position--;
		}
		else if (id == nextId || id == addMoreId)
		{
			position = id == nextId ? position + 1 : queue.size();
		}
		else
		{
			String table;
			G.database.beginTransaction();
			try
			{
				table = saveQueue();
				G.database.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				G.showErrorDialog(e.getMessage());
				showPosition();
				return;
			}
			finally
			{
				// When setTransactionSuccessful was skipped by the exception, this ends the
				// transaction rolled back, so no entry of a failed save stays; the dialog and
				// queue remain for another try.
				G.database.endTransaction();
			}
			dialog.dismiss();
			G.saveChanges(G.currentDatabaseIndex, table);
			return;
		}
		showPosition();
	}
}
