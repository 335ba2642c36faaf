/*
 * Writes edited working copies of SQLite databases back over their source files. Before a source
 * is overwritten, it can be backed up and the backup recorded in a backups table. updateDatabase
 * loads one index's alias, paths and temp copy from the shared G lists into fields. The dialog
 * listeners fire later and act on whatever index was loaded last. A failed backup asks the user
 * whether to proceed or cancel. A failed copy offers to reopen the databases. Index zero is the
 * database opened directly; higher indices are attached to it under their aliases.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.text.Html;

import java.io.File;
import java.io.IOException;

final class FilesUpdater {
	/**
	 * Per-save state written by updateDatabase; a later call overwrites what a still-open dialog's
	 * listener will use.
	 */
	private String alias;
	private int index;
	private File file;
	private File tempFile;
	private String filePath;
	
	/**
	 * allCallBackHandler is set only by updateAllDatabases, so the backup listener compares
	 * identity to tell a save-all from a single save.
	 */
	private CallBackHandler callBackHandler, allCallBackHandler;
	interface CallBackHandler{
		void onUpdateFinished();
		void onUpdateFailed();
	}
	
	private DialogInterface.OnClickListener updateFailedListener = new UpdateFailedListener();
	class UpdateFailedListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			//reopen old file
			if(file == G.selectedFile){
				// When the main file failed, every database is reopened from disk; otherwise only
				// this attached one is reattached.
				reopenSelectedFileAsDatabase();
			}else{
				reattachDatabase(index);
			}						
			callBackHandler.onUpdateFailed();
		}
	}

	/**
	 * Both dialogs are built when the object is constructed, so G.context must already be set by
	 * then.
	 */
	private AlertDialog updateFailedDialog = new CustomDialogBuilder(G.context)
			.setTitle("Encountered error")
			.setMessage("Failed to save changes. Click okay to reopen database.")
			.setNeutralButton("okay", updateFailedListener).create();
	
	private DialogInterface.OnClickListener backupFailedListener = new BackupFailedListener();
	
	class BackupFailedListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == AlertDialog.BUTTON_POSITIVE) {
				if(!G.runtimeExecutor.copyFile(tempFile, file)){
					updateFailedDialog.show();
				}else{
					if(index > 0){
						reattachDatabase(index);
					}
					callBackHandler.onUpdateFinished();
					// A save-all goes on with the databases after this one.
					for(int i=index+1; callBackHandler == allCallBackHandler && i<G.databasePaths.size(); i++){
						if(!updateDatabase(i, callBackHandler)){
							break;
						}
					}
				}
			}else{
				// Cancel reopens every database from its source and calls neither callback.
				reopenSelectedFileAsDatabase();
			}
		}
	}
	// warn user the backup has failed and ask for confirmation
	private final AlertDialog backupFailedDialog = new CustomDialogBuilder(G.context)
			.setTitle("Encountered error").setMessage("")
			.setNegativeButton("cancel", backupFailedListener)
			.setPositiveButton("proceed", backupFailedListener).create();


	boolean updateDatabase(int index, CallBackHandler callBackHandler) {
		this.index = index;
		this.callBackHandler = callBackHandler;
		this.alias = G.databaseAliases.get(index);
		file = G.databasePaths.get(index);	
		tempFile = G.tempDatabases.get(index);
		filePath = file.getAbsolutePath();
		// backup db before overwriting it
		if(G.prefs.getBoolean("doBackup", true) && !fileHasBackup()){
			if(!backupFile()){
				// backup process has failed! 
				// warn user and ask for confirmation
				backupFailedDialog.setMessage(Html.fromHtml(String.format(
						"Failed to backup <b>%s</b>. Do you still want to save changes?",
						file.getAbsolutePath())));
				backupFailedDialog.show();
				// cancel update
				return false;
			}
		}
		if(G.runtimeExecutor.copyFile(tempFile, file)) {					
			if(index > 0){
				// reattach
				reattachDatabase(index);
			}
			callBackHandler.onUpdateFinished();
			return true;
		}else{
			updateFailedDialog.show();
		}
		return false;
	}
	
	private boolean fileHasBackup(){
		// Column 1 holds the backup path, matching the second value that backupFile inserts.
		G.backupsCursor = G.backupsDatabase.rawQuery(
				"select * from backupsInfo where filePath=?;", new String[]{filePath});
		boolean hasBackup = G.backupsCursor.moveToFirst();
		File backup = hasBackup ? new File(G.backupsCursor.getString(1)) : null;
		G.backupsCursor.close();
		if(hasBackup){
			// A row whose backup file no longer exists is deleted and reported as no backup, so a
			// fresh one is taken.
			if(!backup.exists()){
				//clean up
				G.backupsDatabase.execSQL(
						"delete from backupsInfo where filePath=?;", new Object[]{filePath});
				return false;
			}
		}
		return hasBackup;
	}
	private boolean backupFile(){
		// The file is named by the current time in milliseconds; if that name already exists, the
		// file is reused and overwritten.
		File backupFile = new File(G.g3BackupsDirectory + File.separator + System.currentTimeMillis());
		try{
			if(!backupFile.isFile()){
				if(!backupFile.createNewFile()){
					G.log("failed to create backup file");
					return false;
				}
			}
		}catch(IOException e){
			G.log("failed to create backup file");
			return false;
		}
		boolean copyFileSuccess = G.runtimeExecutor.copyFile(file, backupFile);
		if(copyFileSuccess){
			// The backup keeps the source's modification time.
			backupFile.setLastModified(file.lastModified());
			String[] fileProperties = G.runtimeExecutor.getFileProperties(filePath);
			if(fileProperties != null) {
				String insertStatement = "insert into backupsInfo "
						+ "values(?, ?, ?, ?, ?, ?);";
				// The row holds the source path, the backup path, property entries 0, 2 and 3, and
				// the source's modification time. If the properties are null or the insert fails,
				// no row is written but true is still returned, so the next save takes another
				// backup.
				Object[] insertArgs = new Object[]{
						file.getAbsolutePath(), backupFile.getAbsolutePath(), 
						fileProperties[0], fileProperties[2], fileProperties[3], 
						String.valueOf(file.lastModified())};
				try{
					G.backupsDatabase.execSQL(insertStatement, insertArgs);
				}catch(SQLException e){
					// insertion into backupsInfo failed
				}
			}
		}
		return copyFileSuccess;
	}
	
	boolean updateAllDatabases(CallBackHandler callBackHandler) {		
		allCallBackHandler = callBackHandler;
		for(int i=0; i<G.databasePaths.size(); i++){
			// Stops at the first database that fails; proceeding past a failed backup goes on.
			if(!updateDatabase(i, callBackHandler)){
				return false;
			}
		}
		return true;
	}
	
	boolean reopenSelectedFileAsDatabase(){
		G.closeDatabaseIfNotNull();				
		// filePath is reset to the main file, so a later backup lookup uses it.
		this.filePath = G.selectedFile.getAbsolutePath();
		//copy to temp
		File tmpFile = G.tempDatabases.get(0);
		boolean copyFileSuccess = G.runtimeExecutor.copyFile(G.selectedFile, tmpFile);
		if(!copyFileSuccess){	
			G.toast("failed to reopen selected file");
			// On failure, the table view is removed and false is returned.
			G.uiRelativeLayoutParent.removeView(G.linearLayoutTable);
		}else{
			if(!G.openFirstTempFile()){
				return false;
			}
			for(int i=1; i<G.tempDatabases.size(); i++){
				tmpFile = G.tempDatabases.get(i);
				// The working copy is taken anew, so a change that was not saved is dropped.
				G.runtimeExecutor.copyFile(G.databasePaths.get(i), tmpFile);
				String attachStatement = String.format("attach database '%s' as %s;", 
						tmpFile.getAbsolutePath(), G.databaseAliases.get(i));
				try{
					G.database.execSQL(attachStatement);
				}catch(SQLiteException e){
					//failed to attach db; drop it from the lists
					G.databaseAliases.remove(i);
					G.tempDatabases.remove(i);
					G.databasePaths.remove(i);
					i--;
				}
			}return true;
		}return false;
	}
	void reattachDatabase(int index){
		// Detaching first frees the alias before it is attached again; a detach that fails because
		// nothing is attached is ignored.
		detachDatabase(index);
		File tmpFile = G.tempDatabases.get(index);
		String attachStatement = String.format("attach database '%s' as %s;", 
				tmpFile.getAbsolutePath(), G.databaseAliases.get(index));
		try{
			G.database.execSQL(attachStatement);
		}catch(SQLiteException e){
			//failed to attach db
		}
	}
	void detachDatabase(int index){
		// The alias is inserted into the SQL text unquoted.
		String detachStatement = String.format("detach database %s;", G.databaseAliases.get(index));
		try{
			G.database.execSQL(detachStatement);
		}catch(SQLiteException e){
			// target db not attached
		}
	}
}
