/*
 * Runs database-level work on G.database: attaching another database file, reading the table list,
 * schema and rows of the current table, setting the version, and a command-prompt dialog that
 * executes typed SQL. Attaching copies the chosen file into the backups directory and attaches the
 * copy, recording alias, source path and temp file in parallel lists in G. Dialog button clicks
 * are dispatched by G.actionId (11 saves the version, 12 runs a command), reset to -1 when each
 * ends. getTableInfo fills G.tableSql and the column lists before getCursor, which reads
 * G.tableSql.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.jsoup.helper.StringUtil;

class DatabaseManager implements View.OnClickListener,DialogInterface.OnClickListener,View.OnLayoutChangeListener {
	private final View view=G.layoutInflater.inflate(R.layout.command_prompt,null);
	private final EditText editTextSql=(EditText)view.findViewById(R.id.commandPromptEditTextCommandBox);
	private final LinearLayout linearLayoutResults=(LinearLayout)view.findViewById(R.id.commandPromptLinearLayoutResultParent);
	/**
	 * Built once and reused; its Done button reaches onClick(DialogInterface, int) as
	 * BUTTON_NEUTRAL and refreshes the views.
	 */
	private AlertDialog commandPrompt=new AlertDialog.Builder(G.context).setView(view).setCancelable(false).setTitle("Command Prompt").setNeutralButton("Done",this).create();
	private File selectedFile;


	/**
	 * Stores the file so the dialog's click listener can copy it later. The alias defaults to the
	 * name up to its first dot, e.g. "shop.backup.db" gives "shop".
	 */
	final void askUserForAlias(File selectedFile) {
		this.selectedFile=selectedFile;
		View view=G.layoutInflater.inflate(R.layout.edittext_alert_dialog,null);
		final EditText editText=(EditText)view.findViewById(R.id.edittextAlertDialogEditText);
		final TextView textViewCancel=(TextView)view.findViewById(R.id.edittextAlertDialogTextView1);
		final TextView textViewAttach=(TextView)view.findViewById(R.id.edittextAlertDialogTextView2);	
		String fileName=selectedFile.getName();
		int dotIndex=fileName.indexOf(".");
		if (dotIndex==-1) {
			editText.setText(selectedFile.getName());
		} else {
			editText.setText(selectedFile.getName().substring(0,dotIndex));
		}
		textViewAttach.setText("attach");
		final AlertDialog dialogAlias=new CustomDialogBuilder(G.context).setView(view).setMessage("Enter alias for this database").create();
		View.OnClickListener onClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view==textViewCancel) {
					G.actionId=-1;
					dialogAlias.dismiss();
				}
				else {
					Editable alias=editText.getText();
					// An all-digit alias such as "123" is refused and the dialog stays open.
					if (StringUtil.isNumeric(alias.toString())) {
						G.toast("invalid alias");
					}
					else {
						// Numbered from the count of temp databases, e.g. with two already held
						// the copy is g3TempDatabase3.
						String dbName="g3TempDatabase"+(G.tempDatabases.size()+1);
						String pathToTempDatabase=G.g3BackupsDirectory+File.separator+dbName;
						File tempDb=new File(pathToTempDatabase);
						String tempDbPath=tempDb.getAbsolutePath();
						try
						{
							// Attach a copy of the selected database; copyFile wants an existing destination
							try {
								// A failed createNewFile is ignored; the copy is still attempted.
								tempDb.createNewFile();
							}
							catch (IOException e) {}
							G.runtimeExecutor.copyFile(G.databaseManager.selectedFile,tempDb);
							// The path is wrapped in single quotes; the alias goes into the
							// statement as typed.
							G.database.execSQL(String.format("attach database '%s' as %s;",tempDbPath,alias));
							dialogAlias.dismiss();
							G.toast("database attached as "+alias);
							// Register the attached database
							G.databaseAliases.add(alias.toString());
							G.databasePaths.add(G.databaseManager.selectedFile);
							G.tempDatabases.add(tempDb);
							// Refresh the database spinner
							G.databasesAdapter.notifyDataSetChanged();
							G.spinnerDatabases.setSelection(G.databaseAliases.size()-1,true);
						}
						catch (SQLiteException e)
						{
							// On failure the temp copy is deleted and none of the lists change.
							G.runtimeExecutor.deleteFile(tempDb);
							G.showErrorDialog("failed to attach database:\n"+e.getMessage());
						}
						G.actionId=-1;
					}	
				}
			}};
		textViewCancel.setOnClickListener(onClickListener);
		textViewAttach.setOnClickListener(onClickListener);
		dialogAlias.show();		
	}


	private final void proceed() {
		// On failure the views are not refreshed, so the version editor stays on screen.
		G.filesUpdater.updateDatabase(0,new FilesUpdater.CallBackHandler() {
			@Override
			public void onUpdateFinished() {
				G.showSuccess();
				refreshViews();
			}
			@Override
			public void onUpdateFailed() {
				// if update failed, refresh views will not be called to keep and show g3EditText
			}			
		});
	}




	final void showCommandPrompt() {
		// Lets onLayoutChange scroll to each result as it is added.
		linearLayoutResults.addOnLayoutChangeListener(this);
		view.findViewById(R.id.commandPromptButtonExecute).setOnClickListener(G.databaseManager);
		commandPrompt.show();	
		commandPrompt.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(25);
	}
	
	
	@Override
	public void onLayoutChange(View view,int left,int top,int right,int bottom,int oldLeft,int oldTop,int oldRight,int oldBottom) {
		// Scrolls the result list's ScrollView to the top of the newest result. With no results
		// getChildAt(-1) yields null, and the resulting NullPointerException is swallowed, as it
		// is when the list has no parent.
		LinearLayout linearLayout=(LinearLayout)view;
		int childIndex=linearLayout.getChildCount()-1;
		View child=linearLayout.getChildAt(childIndex);
		try
		{
			ScrollView scrollView=(ScrollView)view.getParent();
			scrollView.scrollTo(0,(int)child.getY());
		}
		catch(NullPointerException e) {}
	}
	
	
	final void getCursor(String tableName) {		
		// rowid is selected unless the table's SQL contains "without rowid" in all-lower or
		// all-upper case, giving e.g. SELECT rowid, * FROM main."t";.
		G.cursorContainsRowId=!G.tableSql.contains("without rowid")&&!G.tableSql.contains("WITHOUT ROWID");
		String selection=G.cursorContainsRowId?"rowid, *":"*";		
		String sql=String.format("SELECT %s FROM %s.%s;",selection,G.databaseAliases.get(G.currentDatabaseIndex),quoteIdentifier(tableName));
		G.cursor=G.database.rawQuery(sql,null);
	}


	final void getTableInfo(int currentTableIndex) {
		String tableName=G.tables[currentTableIndex];
		// Get sql
		String sql=String.format("SELECT sql FROM %s.sqlite_master WHERE type='table' AND name=?;",G.databaseAliases.get(G.currentDatabaseIndex));
		Cursor cursor=G.database.rawQuery(sql,new String[]{tableName});
		// Expects sqlite_master to hold a row for the table.
		cursor.moveToFirst();
		G.tableSql=cursor.getString(0);
		cursor.close();
		// Getting columnNames:		
		G.closeCursorIfNotNull();
		// get cursor with columnNames as result
		sql=String.format("PRAGMA %s.table_info(%s);",G.databaseAliases.get(G.currentDatabaseIndex),quoteIdentifier(G.tables[currentTableIndex]));
		cursor=G.database.rawQuery(sql,null);
		G.columnNames.clear();
		G.columnTypes.clear();
		G.pKeyColumns.clear();
		for (int i=0;i<cursor.getCount();i++) {
			cursor.moveToPosition(i);
			String columnName=cursor.getString(1);
			G.columnNames.add(columnName);
			G.columnTypes.add(cursor.getString(2));
			if(cursor.getInt(5)>0) {
				// Stores the column's index in table order, not its name.
				G.pKeyColumns.add(i);
			}
		}			
		cursor.close();
		getCursor(tableName);
		G.currentTableIndex=currentTableIndex;
	}


	static String quoteIdentifier(String identifier) {
		// Doubles embedded quotes: my"t becomes "my""t".
		return "\""+identifier.replace("\"","\"\"")+"\"";
	}


	final void getTables() {
		G.closeCursorIfNotNull();				
		String sql="SELECT name FROM %s.sqlite_master WHERE type='table';";
		// Reads names through G.cursor itself, which stays open on this result until the next
		// table load; with no tables G.tables is an empty array.
		G.cursor=G.database.rawQuery(String.format(sql,G.databaseAliases.get(G.currentDatabaseIndex)),null);
		int i=0,count=G.cursor.getCount();
		G.tables=new String[count];	
		while (i<count) {
			G.cursor.moveToPosition(i);
			G.tables[i]=G.cursor.getString(0);					
			i++;
		}			
	}


	@Override
	public void onClick(DialogInterface dialog,int which) {
		if (which==DialogInterface.BUTTON_NEUTRAL) {
			refreshViews();
		}
		else {		
			switch(G.actionId) {
				case 11:
					if (which==DialogInterface.BUTTON_POSITIVE) {
						G.errorLog.clear();					
						try	{
							// A non-numeric entry throws NumberFormatException and is reported
							// like an SQL error.
							G.database.setVersion(Integer.valueOf(G.g3EditText.getText().toString()));
							proceed();
						}
						catch(SQLiteException|NumberFormatException e) {	
							G.actionId=-1;
							G.showErrorDialog(e.getMessage());
						}
					}
					break;
				case 12:
					if (which==DialogInterface.BUTTON_POSITIVE){
						executeCommand();
					}
					else {
						// Any button other than positive cancels the pending command.
						G.actionId=-1;
					}
					break;
			}
		}		
	}


	/**
	 * Rereads the version, restores any swapped label, reloads the table list and shows the first
	 * table with search reset.
	 */
	private final void refreshViews() {
		G.textViewDatabaseVersion.setText(String.valueOf(G.database.getVersion()));
		G.toggleCancelSaveMenu(false);
		G.g3EditText.hideIfShowing();			
		getTables();
		G.tablesAdapter.notifyDataSetChanged();
		G.spinnerTables.setSelection(0,true);
		G.showTable(0);
		FieldSearchManager.resetSearch();
		G.actionId=-1;
	}

	// Called when user clicks execute button
	@Override
	public void onClick(View v) {
		G.actionId=12;
		executeCommand();
	}


	private final void executeCommand() {
		Editable text=editTextSql.getText();
		// Appends a semicolon, e.g. "select 1" becomes "select 1;".
		String sql=String.format("%s;",text);
		int indexAttach=sql.indexOf("attach database ");
		if (indexAttach==-1) {
			indexAttach=sql.indexOf("ATTACH DATABASE ");
		}
		// Blocks a lite-version attach once two or more aliases exist, matching "attach database "
		// in all-lower or all-upper case starting before position 22, e.g. index 0 in "attach
		// database 'x' as y".
		if (indexAttach>-1&&indexAttach<22&&G.isLiteVersion&&G.databaseAliases.size()>=2) {
			G.showErrorDialog("Lite version can only attach 1 database");
		}
		else {
			try	{				
				// Statements Android classifies as DDL (CREATE, DROP, ALTER) run through
				// G.execSQLInTransaction; the rest go straight to execSQL.
				if (DatabaseUtils.getSqlStatementType(sql)==DatabaseUtils.STATEMENT_DDL) {
					G.execSQLInTransaction(sql,new Object[0]);
				}
				else {
					G.database.execSQL(sql);
				}
				// The result line is written only when saving all databases finishes or fails.
				G.filesUpdater.updateAllDatabases(new FilesUpdater.CallBackHandler() {
					@Override
					public void onUpdateFinished() {
						displayResult("Done");	
					}

					@Override
					public void onUpdateFailed() {
						displayResult("Failed to save changes");	
					}
				});
			}
			catch(SQLiteException e) {
				displayResult(String.format("failed:  %s",e.getMessage()));	
			}			
		}
	}


	/**
	 * Adds one row pairing the command text with its outcome, which triggers the scroll in
	 * onLayoutChange.
	 */
	private void displayResult(String result) {
		View resultView=G.layoutInflater.inflate(R.layout.command_result,null);
		((TextView)resultView.findViewById(R.id.commandResultTextViewCommand)).setText(editTextSql.getText());
		((TextView)resultView.findViewById(R.id.commandResultTextViewResult)).setText(result);
		linearLayoutResults.addView(resultView);
		G.actionId=-1;
	}
}
