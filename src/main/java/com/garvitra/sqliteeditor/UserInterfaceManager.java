/*
 * Shows one row of the current table as a list of column fields. displayTableRow loads table info
 * through G.databaseManager; displayCurrentTableRow then moves G.cursor, matches the field views
 * to G.columnNames, fills them and updates the row navigator. Editing any field calls
 * onTextChanged, which switches the menu into save mode handled by G.rowManager. A BLOB cell shows
 * a link whose tag holds its bytes, and Save as starts a file picker whose result reaches
 * saveBlobToSelectedFile.
 */
package com.garvitra.sqliteeditor;

import android.database.sqlite.SQLiteException;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class allows working with various UI components
 */

class UserInterfaceManager implements TextWatcher, View.OnLongClickListener, MenuItem.OnMenuItemClickListener, View.OnClickListener
{
	/**
	 * Holds the value of the BLOB cell whose "Save as" was opened; refreshRowView keeps each cell's
	 * value in its tag. saveBlobToSelectedFile writes this value.
	 */
	private byte[] blob;

	/**
	 * getTableInfo runs first so that the column lists and the cursor belong to the new table.
	 */
	void displayTableRow(int tableIndex, int rowIndex)
	{
		//Load info of selected table
		G.databaseManager.getTableInfo(tableIndex);

		displayCurrentTableRow(rowIndex); //Display table data for selected row
	}

	void displayCurrentTableRow(int rowIndex)
	{
		// moveToPosition returns false for an index outside the cursor or for an empty table, and
		// -1 then means no row; for example, with 5 rows an index of 5 gives -1.
		G.currentRowIndex = G.cursor.moveToPosition(rowIndex)? rowIndex : -1;
		// The number of field views must match the column count before refreshRowView reads
		// children 0 to size - 1.
		prepareColumnAndFieldViews();

		refreshRowView();

		//Ensure enabled navigator buttons are valid for table that has just been loaded
		refreshNavigatorButtons();
	}

	void updateCheckboxIfInSelectionMode()
	{
		if (G.linearLayoutSelector.getParent() != null)
		{
			// The listener is removed while the box is set from code, so G.rowManager does not
			// take that change as a user tap.
			G.checkBoxSelect.setOnCheckedChangeListener(null);
			G.checkBoxSelect.setChecked(G.selections.get(G.currentRowIndex));
			G.checkBoxSelect.setOnCheckedChangeListener(G.rowManager);
		}
	}

	@Override
	public boolean onLongClick(View view)
	{
		// Attached to the database version label; Set version is disabled while any action is
		// pending.
		PopupMenu popupMenu = new PopupMenu(G.context, view);

		MenuItem menuItemSetVersion = popupMenu.getMenu().add(0, R.id.menuSetVersion, 0, "Set version");
		menuItemSetVersion.setEnabled(G.actionId == -1);
		menuItemSetVersion.setOnMenuItemClickListener(this);

		popupMenu.show();
		return true;
	}

	/**
	 * Writes the bytes last taken from a clicked BLOB link into the chosen file. A null file
	 * returns without a message. Any exception, including one from null bytes, is shown in an
	 * error dialog.
	 */
	void saveBlobToSelectedFile(File selectedFile)
	{
		if (selectedFile == null)
		{
			return;
		}

		BufferedOutputStream bufferedOutputStream = null;

		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(selectedFile);
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			bufferedOutputStream.write(blob);
			bufferedOutputStream.flush();
			G.toast("saved blob");
		}
		catch (Exception exc)
		{
			G.showErrorDialog("while saving blob: " + exc.getMessage());
		}
		finally
		{
			// Closing the buffered stream also closes the file stream. If the file stream could
			// not be opened, bufferedOutputStream is still null and nothing is closed.
			try
			{
				if (bufferedOutputStream != null)
				{
					bufferedOutputStream.close();
				}
			}
			catch (IOException exc)
			{
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// actionId 1 marks a column rename, 11 a version change and 16 a BLOB save. Here Save
		// handles only 11; row edits set Save's listener to G.rowManager in onTextChanged.
		switch (item.getItemId())
		{
			case R.id.menuRenameColumn:
			{
				G.actionId = 1;
				G.g3EditText.showAsColumn();
				break;
			}
			case R.id.menuSetVersion:
			{
				G.actionId = 11;
				G.g3EditText.showAsDatabaseVersion();
				break;
			}
			case R.id.menuSave:
			{
				switch (G.actionId)
				{
					case 11:
					{
						String message = "Set database version from <b>%s</b> to <b>%s</b>?";
						// The dialog shows the current and new version in bold, and
						// G.databaseManager handles the confirmation.
						G.showConfirmationDialog("Set Database Version", String.format(message, G.database.getVersion(), G.g3EditText.getText().toString()), G.databaseManager);
						break;
					}
				}
				break;
			}
			case R.id.popupMenuCopyBlob:
			{
				// Request code 16 makes UI.onActivityResult call saveBlobToSelectedFile with the
				// chosen file.
				G.actionId = 16;
				G.activity.startActivityForResult(G.intent, G.actionId);
				break;
			}
		}

		return true; //Menu entry was handled
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// This runs on every keystroke in a field. actionId 0 marks a row edit, which keeps most
		// menu entries disabled until Save or Cancel.
		G.actionId = 0;
		G.menu.findItem(R.id.menuSave).setTitle("Save").setOnMenuItemClickListener(G.rowManager);
		G.toggleCancelSaveMenu(true);
		G.g3EditText.enableViews(false);
	}

	/**
	 * Fills each column field from the current row. When the cursor has a leading row id column,
	 * values are read one column to the right; for example, column 2 is read from cursor column 3.
	 * A column counts as BLOB when its declared type equals BLOB, ignoring case.
	 */
	private void refreshRowView()
	{
		boolean rowActionsEnabled = G.currentRowIndex > -1;
		
		for (int index = 0; index < G.columnNames.size(); index++)
		{
			LinearLayout linearLayoutRow = (LinearLayout)G.linearLayoutRowParent.getChildAt(index);
			TextView textViewColumnName = (TextView)linearLayoutRow.findViewById(R.id.columnFieldTextViewColumn);
			EditText editTextField = (EditText)linearLayoutRow.findViewById(R.id.columnFieldEditTextField);
			TextView textViewBlob = (TextView)linearLayoutRow.findViewById(R.id.columnFieldTextViewField);
			LinearLayout linearLayoutBlob = (LinearLayout)linearLayoutRow.findViewById(R.id.columnFieldLinearLayoutBlob);
			String columnValue = null;
			String errorMessage = null;
			boolean isBlobColumn = false;
			
			//Display column name
			textViewColumnName.setText(G.columnNames.get(index));
			textViewColumnName.setOnLongClickListener(G.columnManager);

			if (G.currentRowIndex > -1)
			{
				if (G.columnTypes.get(index).equalsIgnoreCase("BLOB"))
				{
					isBlobColumn = true;
					
					try
					{
						// The field is overwritten for each BLOB column, so the bytes for a click
						// are taken from the view's tag instead.
						blob = G.cursor.getBlob(G.cursorContainsRowId? index + 1 : index);
					}
					catch (SQLiteException exc)
					{
						blob = null;
						errorMessage = "error retrieving blob: " + exc.getMessage();
					}
					// The tag keeps each cell's bytes, so onClick gets the bytes of the cell that
					// was clicked.
					textViewBlob.setTag(blob);
				}
				else
				{
					columnValue = G.cursor.getString(G.cursorContainsRowId? index + 1 : index);
				}		
			}

			//Display selected row data
			//Avoid previous TextWatcher firing otherwise onTextChanged() will be called!
			editTextField.removeTextChangedListener(this);
			editTextField.setText(columnValue);
			editTextField.addTextChangedListener(this); //Restore listener
			editTextField.setHint(G.columnTypes.get(index));		
			// The field is given at least the height of its column label.
			editTextField.setMinHeight(textViewColumnName.getHeight());
			editTextField.setVisibility(isBlobColumn? View.GONE : View.VISIBLE);
			editTextField.setEnabled(rowActionsEnabled);
			
			textViewBlob.setHint(errorMessage);
			// If reading the BLOB failed, the error appears as a hint with empty text; otherwise
			// an underlined link is shown.
			textViewBlob.setText(errorMessage == null? Html.fromHtml("<u>blob</u>") : null);
			textViewBlob.setOnClickListener(isBlobColumn? this : null);
			
			linearLayoutBlob.setVisibility(isBlobColumn? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Row numbers are shown counting from 1, so an empty table (index -1) shows 0. The length
	 * filter limits typing to the digit count of the row count; with 250 rows it allows 3
	 * characters.
	 */
	private void refreshNavigatorButtons()
	{
		boolean enablePreviousButton = G.currentRowIndex > 0;
		G.imageViewPrevious.setEnabled(enablePreviousButton);
		
		String currentRow = String.valueOf(G.currentRowIndex + 1);
		G.editTextCurrentRow.setHint(currentRow);
		G.editTextCurrentRow.setText(currentRow);

		//Update textViewRowCount and set right length for inputFilters[LengthFilter]
		String rowCount = String.valueOf(G.cursor.getCount());
		G.textViewRowCount.setText(rowCount);
		G.inputFilters[0] = new InputFilter.LengthFilter(G.textViewRowCount.length());

		//Apply updated filter
		G.editTextCurrentRow.setFilters(G.inputFilters);

		//Ensure focus has not been left in the editTextCurrentRow by some other table or else onFocusChange won't fire;
		if (G.editTextCurrentRow.isFocused())
		{
			G.editTextCurrentRow.clearFocus();
		}

		//Regain focus
		G.editTextCurrentRow.requestFocus();

		//Disable editTextCurrentRow if table is empty
		G.editTextCurrentRow.setEnabled(G.currentRowIndex > -1);

		// With 10 rows, index 9 disables next because 9 < 9 is false.
		boolean enableNextButton = G.currentRowIndex < G.cursor.getCount() - 1;
		G.imageViewNext.setEnabled(enableNextButton);

		updateCheckboxIfInSelectionMode();
	}

	/**
	 * Existing views are reused. Missing ones are inflated with the column index as their id, and
	 * extra ones are removed from the end.
	 */
	private void prepareColumnAndFieldViews()
	{
		for (int index = G.linearLayoutRowParent.getChildCount(); index < G.columnNames.size(); index++)
		{
			//Create, set id and add new column
			LinearLayout columnField = (LinearLayout)G.layoutInflater.inflate(R.layout.column_field, null);
			columnField.setId(index);
			G.linearLayoutRowParent.addView(columnField);
		}

		for (int index = G.linearLayoutRowParent.getChildCount() - 1; index >= G.columnNames.size(); index--)
		{
			//Remove extra column
			G.linearLayoutRowParent.removeViewAt(index);
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onClick(View v)
	{
		// Takes the bytes from the clicked view's tag, so Save as writes the cell that was
		// clicked.
		blob = (byte[])v.getTag();
		PopupMenu popupMenu = new PopupMenu(G.context, v);
		popupMenu.getMenu().add(0, R.id.popupMenuCopyBlob, 0, "Save as").setOnMenuItemClickListener(this);
		popupMenu.show();
	}
}
