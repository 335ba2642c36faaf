/*
 * Runs the editor's single activity and the static steps that open and show a database, keeping
 * all state in static fields on G rather than in the activity. onCreate sets up G and the info
 * database; onCreateOptionsMenu stores the menu and then passes the launch intent through
 * onActivityResult. Opening a file copies it into a temp file, checks that it is a database,
 * copies it again to a working file, opens that file and shows its tables. G.actionId holds the
 * pending picker request or edit, and -1 means idle.
 */
package com.garvitra.sqliteeditor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import unnamed.LogCatBroadcaster;

/**
 * continueLoading registers G.context, cast to this listener type, on the root layout, so
 * onLayoutChange can track whether the soft keyboard is showing.
 */
public class UI extends Activity implements View.OnLayoutChangeListener
{	
	/**
	 * Finishes startup in this order: ask for root, set the backup default, prepare the backups
	 * table and the temp file, then show the root layout. If the temp file cannot be created it
	 * returns before setContentView, and the layout is not shown.
	 */
	static void continueLoading()
	{	
		//Request for root access if phone is rooted
		switch (G.runtimeExecutor.requestRootAccess())
		{
			case 0:
			{
				G.toast("Running as root");
				break;
			}
			case 1:
			{
				G.toast("Root access denied. Will run in ordinary user mode");
				break;
			}
			case 2:
			{
				G.toast("Device is not rooted. Will run in ordinary user mode");
				break;
			}
		}
		
		// The default is written only when the key is absent, so a stored false is kept across
		// launches.
		if (!G.prefs.contains("doBackup"))
		{
			//Backup all databases by default
			G.prefs.edit().putBoolean("doBackup", true).commit();
		}
		
		assertBackupsInfoDatabaseExists();
		
		try
		{
			// createNewFile returns false without throwing when the file already exists, so a
			// leftover temp file is reused; only an IOException stops loading.
			G.g3TempDatabaseFile.createNewFile(); 
		}
		catch (IOException e)
		{
			G.toast("failed to create temp file");
			return;
		}
		
		// The listener is added before the layout is attached, so the first layout pass, where
		// oldBottom is 0, records the full height.
		G.uiRelativeLayoutParent.addOnLayoutChangeListener((View.OnLayoutChangeListener)G.context);
		G.activity.setContentView(G.uiRelativeLayoutParent);
	}
	
	static void destroyDelayed(long delay)
	{
		// ProcessKiller runs on G.handler after delay milliseconds.
		G.handler.postDelayed(new ProcessKiller(), delay);
	}
	
	/**
	 * Leaves G.backupsDatabase open for later use; closeResources closes it. Both filePath and
	 * backupPath are unique, so a second row for the same file path breaks the constraint.
	 */
	private static void assertBackupsInfoDatabaseExists()
	{
		G.backupsDatabase = SQLiteDatabase.openOrCreateDatabase(G.g3BackupsInfoDatabase.getAbsolutePath(), null);
		G.backupsCursor = G.backupsDatabase.rawQuery("select * from sqlite_master where name='backupsInfo' and type='table';", null);
		
		if (G.backupsCursor.getCount() == 0)
		{
			StringBuffer query = new StringBuffer();
			query.append("create table backupsInfo(filePath text not null unique, backupPath text not null unique");
			query.append(", filePermission text not null, fileOwner text not null, fileGroup text not null, lastModified text not null);");
			G.backupsDatabase.execSQL(query.toString());
		}
		
		G.backupsCursor.close();
	}
	
	private void assertInfoDbExists()
	{
		// The backups directory is made before the info database is opened.
		if (!G.g3BackupsDirectory.isDirectory())
		{
			G.g3BackupsDirectory.mkdirs();
		}
		
		G.infoDatabase = SQLiteDatabase.openOrCreateDatabase(G.g3InfoDbFile.getAbsolutePath(), null);
		G.infoCursor = G.infoDatabase.rawQuery("select name from sqlite_master where type='table' and name='info'", null);
		
		// The three seed rows are inserted only when the info table is missing, so stored values
		// are never reset on later launches.
		if (G.infoCursor.getCount() == 0)
		{
			G.infoDatabase.execSQL("create table info(id integer primary key, name text not null, value text);");
			G.infoDatabase.execSQL("insert into info(name, value) values('lastUpdateDate', '0');");
			G.infoDatabase.execSQL("insert into info(name, value) values('latestVersionCode', '0');");
			G.infoDatabase.execSQL("insert into info(name, value) values('code', '45');");
		}
		
		G.infoCursor.close();
	}
	
	/**
	 * The null checks cover the case where the backups database was never opened, for example when
	 * the process is killed before continueLoading runs.
	 */
	static void closeResources()
	{
		G.closeDatabaseIfNotNull();
		G.closeCursorIfNotNull();
		
		if (G.backupsCursor != null)
		{
			G.backupsCursor.close();
		}
		
		if (G.backupsDatabase != null)
		{
			G.backupsDatabase.close();
		}
	}
	
	/**
	 * Resets the view to the main database at index 0 and shows its first table. The table layout
	 * and its long-click listeners are added only when the layout has no parent, so a second file
	 * reuses them. Ends by marking the app idle.
	 */
	static void displayDatabaseContents()
	{
		String path = G.selectedFile.getAbsolutePath();
		G.activity.getActionBar().setSubtitle(path);
		G.toggleCancelSaveMenu(false);
		G.currentDatabaseIndex = 0;
		G.spinnerDatabases.setSelection(0);
		G.databasesAdapter.notifyDataSetChanged();
		G.showTables(0);
		G.textViewDatabaseVersion.setText(String.valueOf(G.database.getVersion()));
		
		if (G.linearLayoutTable.getParent() == null)
		{
			if (G.isLiteVersion)
			{
				// In the lite build the table area is laid out above the ad container.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)G.linearLayoutTable.getLayoutParams();
				params.addRule(RelativeLayout.ABOVE, R.id.uiAdViewParent);
			}
			
			G.uiRelativeLayoutParent.addView(G.linearLayoutTable);
			
			G.spinnerTables.setOnLongClickListener(G.tableManager);
			G.textViewDatabaseVersion.setOnLongClickListener(G.uiManager);
		}
		
		G.actionId = -1;
	}
	
	/**
	 * On the last row the next button is disabled, because refreshNavigatorButtons enables it only
	 * while the index is below count - 1.
	 */
	public void nextRow(View view)
	{
		G.uiManager.displayCurrentTableRow(G.currentRowIndex + 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Works only when resultCode is 0 and the intent carries a data URI; the URI path is then
		// used as a plain file path.
		if (resultCode == 0 && intent != null && intent.getData() != null)
		{
			String path = intent.getData().getPath();
			File file = new File(path);
			
			// A directory starts a database search whatever the request code.
			if (file.isDirectory())
			{
				//Begin database search from browsed directory
				G.searchDatabaseManager.startSearchIn(file);
			}
			else
			{
				// The request codes are the actionId values set before each picker starts: 14
				// open, 15 create, 16 save BLOB, 17 attach. The launch intent arrives here with
				// code 0, which matches no case.
				switch (requestCode)
				{
					case 14:
					{
						//Open selected file
						openFileAsDatabaseIfValid(file);
						break;
					}
					case 15:
					{
						//Create database
						SQLiteDatabase.openOrCreateDatabase(file, null).close();
						// The second argument false grants read and write to all users, not just
						// the owner.
						file.setReadable(true, false);
						file.setWritable(true, false);
						openFileAsDatabaseIfValid(file);
						break;
					}
					case 16:
					{
						G.uiManager.saveBlobToSelectedFile(new File(intent.getData().getPath()));
						break;
					}
					case 17:
					{
						G.databaseManager.askUserForAlias(file);
						break;
					}
				}
				
				G.actionId = -1;
			}
		}
		else
		{
			G.actionId = -1;
		}
	}
	
	/**
	 * The chosen file is never opened directly. It is copied through runtimeExecutor into the temp
	 * file and checked there, then copied to a working file that is opened. Each failing step
	 * shows its own message and returns false. On success the database lists are reset so that
	 * this file is the only entry, named main, and the method returns true.
	 */
	final static boolean openFileAsDatabaseIfValid(File file)
	{
		G.actionId = -1;
		
		if (!G.runtimeExecutor.copyFile(file, G.g3TempDatabaseFile))
		{
			G.showErrorDialog("error code 1");
			return false;
		}
		
		if (G.fileIsValidDatabase(G.g3TempDatabaseFile.getAbsolutePath()) == false)
		{
			G.toast("file is not an sqlite database");
			return false;
		}
		
		String path = G.g3BackupsDirectory + File.separator + "g3TempDatabase1";
		File tempFileToOpen = new File(path);
		
		try
		{
			// An IOException here is ignored; the copy below decides whether opening goes on.
			tempFileToOpen.createNewFile();
		}
		catch (IOException e)
		{
		}
		
		// G.tempDatabases is reset to hold only this file before openFirstTempFile runs.
		G.tempDatabases.clear();
		G.tempDatabases.add(tempFileToOpen);
		
		if (!G.runtimeExecutor.copyFile(G.g3TempDatabaseFile, tempFileToOpen))
		{
			G.showErrorDialog("error code 2");
			// The table view is removed so the tables of the previous database are no longer shown
			// after a failure.
			G.uiRelativeLayoutParent.removeView(G.linearLayoutTable);
			return false;
		}
		else if (!G.openFirstTempFile())
		{
			G.showErrorDialog("error code 3");
			G.uiRelativeLayoutParent.removeView(G.linearLayoutTable);
			return false;
		}
		
		//Add database to databases list and set main
		G.databaseAliases.clear();
		G.databaseAliases.add("main");
		G.databasePaths.clear();
		G.databasePaths.add(file);
		
		//Save selected file for later use
		G.selectedFile = file;
		
		//Display database contents
		displayDatabaseContents();
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// Back goes through the exit menu entry, which shows the exit dialog; this needs G.menu,
		// which onCreateOptionsMenu sets.
		MenuItem menuItem = G.menu.findItem(R.id.menuExit);
		onOptionsItemSelected(menuItem);
		return;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// G must be set up before customizeActionBar and assertInfoDbExists, because both read its
		// fields.
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
		
		//Create G class instance and initialize static variables
		new G().init(this);

		if (!G.isLiteVersion)
		{
			customizeActionBar();
		}

		assertInfoDbExists();
		
		// The version check runs only when G reports no action pending.
		if (G.actionId == -1)
		{
			IsLatestVersionChecker versionChecker = new IsLatestVersionChecker();
			versionChecker.execute();
		}
	}
	
	/**
	 * Finds the platform's action bar subtitle view by resource name. It sets the size of both the
	 * subtitle and the title, and clears the subtitle until a file is opened. A repeat limit of -1
	 * makes the marquee loop without end, and setSelected(true) is needed for it to scroll.
	 */
	void customizeActionBar()
	{
		View decorView = getWindow().getDecorView();
		int id = getResources().getIdentifier("action_bar_subtitle", "id", "android");
		TextView textViewSubtitle = (TextView)decorView.findViewById(id);
		G.actionBarTitle.setTextSize(G.textSizes[0]);
		textViewSubtitle.setTextSize(G.textSizes[0]);
		textViewSubtitle.setText(null);
		textViewSubtitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textViewSubtitle.setFocusable(true);
		textViewSubtitle.setMarqueeRepeatLimit(-1);
		textViewSubtitle.setSelected(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//Inflate main menu
		getMenuInflater().inflate(R.menu.menu, menu);
		
		//Set event listeners for menu items not bound to fields
		menu.findItem(R.id.menuDeleteRow).setOnMenuItemClickListener(G.rowManager);
		menu.findItem(R.id.menuDeleteColumn).setOnMenuItemClickListener(G.columnManager);
		menu.findItem(R.id.menuDeleteTable).setOnMenuItemClickListener(G.tableManager);
		menu.findItem(R.id.menuAddRows).setOnMenuItemClickListener(G.rowManager);
		menu.findItem(R.id.menuAddColumns).setOnMenuItemClickListener(G.columnManager);
		menu.findItem(R.id.menuAddTable).setOnMenuItemClickListener(G.tableManager);
		menu.findItem(R.id.menuCopyColumns).setOnMenuItemClickListener(new CopyColumnsManager());
		
		// The table SQL entry is shown only for screen size categories 1 and 2.
		menu.findItem(R.id.menuTableSql).setVisible(G.screenSizeCategory == 1 || G.screenSizeCategory == 2);
		menu.findItem(R.id.menuUpgrade).setVisible(G.isLiteVersion);
		
		G.menu = menu;
		// Runs after G.menu is assigned, because the paths reached from onActivityResult read
		// G.menu.
		onActivityResult(0, 0, UI.this.getIntent());
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// On the first layout pass oldBottom is 0, and the full height is stored as the reference.
		if (oldBottom == 0)
		{
			G.parentHeight = bottom;
		}	
		
		// For example, with a stored height of 1800 and a keyboard that shrinks bottom to 1000,
		// softInputShowing becomes true.
		G.softInputShowing = bottom < G.parentHeight;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// sqlite_sequence is SQLite's internal table, so add and delete entries for rows and
		// columns are disabled while it is selected. When no database is open the flag stays
		// false.
		boolean invalidTable = G.database == null? false : G.tables[G.currentTableIndex].equals("sqlite_sequence");
		
		switch (item.getItemId())
		{
			// These parent entries set the state of their submenu items before the submenu opens.
			case R.id.menuDelete:
			{
				// Delete row is enabled only when the cursor has rows.
				G.menu.findItem(R.id.menuDeleteRow).setEnabled(invalidTable? false : G.cursor.getCount() > 0);
				G.menu.findItem(R.id.menuDeleteColumn).setEnabled(invalidTable? false : true);
				break;
			}
			case R.id.menuAdd:
			{
				G.menu.findItem(R.id.menuAddRows).setEnabled(invalidTable? false : true);
				G.menu.findItem(R.id.menuAddColumns).setEnabled(invalidTable? false : true);
				break;
			}
			case R.id.menuSearchDatabase:
			{
				G.menu.findItem(R.id.menuSearchInternalStorage).setEnabled(G.internalStorage == null? false : true);
				G.menu.findItem(R.id.menuSearchExternalStorage).setEnabled(G.externalStorage == null? false : true);
				G.menu.findItem(R.id.menuLastSearchResult).setEnabled(G.searchDatabaseManager.hasLastResult());
				break;
			}
			case R.id.menuCreate:
			{
				// actionId is set before the picker starts and comes back as the requestCode in
				// onActivityResult; until then onPrepareOptionsMenu keeps most entries disabled.
				G.actionId = 15;
				startActivityForResult(G.intent, G.actionId);
				break;
			}
			case R.id.menuSearchByBrowsing:
			{
				G.actionId = 14;
				startActivityForResult(G.intent, G.actionId);
				break;
			}
			case R.id.menuSearchInternalStorage:
			{
				G.searchDatabaseManager.startSearchIn(G.internalStorage);
				break;
			}
			case R.id.menuSearchExternalStorage:
			{
				G.searchDatabaseManager.startSearchIn(G.externalStorage);
				break;
			}
			case R.id.menuSearchByApplication:
			{
				if (G.isLiteVersion)
				{
					G.showErrorDialog("This feature is not available in Lite version");
					// Returns without calling super.
					return true; //Menu entry was handled
				}
				else
				{
					G.searchDatabaseManager.showInstalledApplications();
				}
				break;
			}
			case R.id.menuLastSearchResult:
			{
				G.searchDatabaseManager.displayDatabasesFound();
				break;
			}
			// Cancel puts the table spinner back if an edit removed it, then reloads the current
			// row from the cursor, which drops any unsaved text.
			case R.id.menuCancel:
			{
				G.toggleCancelSaveMenu(false);
				G.rowManager.hideSelectorIfShowing();
				G.g3EditText.hideIfShowing();
				
				if (G.spinnerTables.getParent() == null)
				{
					LinearLayout linearLayoutSpinnerTablesParent = (LinearLayout)G.linearLayoutTable.getChildAt(0);
					linearLayoutSpinnerTablesParent.addView(G.spinnerTables);
				}
				
				G.spinnerTables.setEnabled(true);
				G.uiManager.displayTableRow(G.currentTableIndex, G.currentRowIndex);
				G.actionId = -1;
				break;
			}
			case R.id.menuCommandPrompt:
			{
				G.databaseManager.showCommandPrompt();
				break;
			}
			case R.id.menuBackupManager:
			{
				if (G.backupManager == null)
				{
					G.backupManager = new BackupManager();
				}

				G.backupManager.show();
				break;
			}
			case R.id.menuTableSql:
			{
				//Show sql used to create table
				G.showMessageDialog("Table sql", G.tableSql, null);
				break;
			}
			case R.id.menuAttachDatabase:
			{
				// Two aliases means main plus one attached database.
				if (G.isLiteVersion && G.databaseAliases.size() >= 2)
				{					
					G.showErrorDialog("Lite version can only attach 1 database");
					return false;
				}
				
				G.actionId = 17;
				startActivityForResult(G.intent, G.actionId);
				break;
			}
			case R.id.menuUpgrade:
			{
				Intent intent;

				try
				{
					// The market scheme is tried first, and the https page is opened when no app
					// handles that scheme.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garvitra.sqliteeditor"));
					startActivity(intent);
				}
				catch (ActivityNotFoundException exc)
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.garvitra.sqliteeditor"));
					startActivity(intent);
				}
				break;
			}
			case R.id.menuHelp:
			{
				if (G.helpAndAboutDialog == null)
				{
					G.helpAndAboutDialog = new HelpAndAbout();
				}
				
				G.helpAndAboutDialog.showHelp();
				break;
			}
			case R.id.menuAbout:
			{
				if (G.helpAndAboutDialog == null)
				{
					G.helpAndAboutDialog = new HelpAndAbout();
				}
				
				G.helpAndAboutDialog.showAbout();
				break;
			}
			case R.id.menuExit:
			{
				G.exitManager.showExitDialog();
				break;
			}
		}
		
		// Handled items still reach super.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Any actionId of 0 or more counts as work in progress. The misc group also needs an open
		// database.
		boolean disableIfWorking = G.actionId > -1;
		
		menu.findItem(R.id.menuSearchDatabase).setEnabled(disableIfWorking == false);
		menu.findItem(R.id.menuCreate).setEnabled(disableIfWorking == false);
		menu.setGroupEnabled(R.id.menuGroupMisc, G.database == null? false : disableIfWorking == false);
		menu.findItem(R.id.menuBackupManager).setEnabled(disableIfWorking == false);
		menu.findItem(R.id.menuHelp).setEnabled(disableIfWorking == false);
		menu.findItem(R.id.menuAbout).setEnabled(disableIfWorking == false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	public void previousRow(View view)
	{
		G.uiManager.displayCurrentTableRow(G.currentRowIndex - 1);
	}
	
	@Override
	protected void onDestroy()
	{
		// Runs before super.onDestroy so permissions are restored while the activity still exists.
		G.restorePermissions(); //If permissions has not been restored, do it now
		super.onDestroy();
	}
	
	/**
	 * Closes the databases first so that nothing is left open when the process ends.
	 */
	static class ProcessKiller implements Runnable
	{	
		@Override
		public void run()
		{
			UI.closeResources();
			android.os.Process.killProcess(android.os.Process.myPid());
			G.activity.finish(); //Not reached once the process has been killed
		}
	}
}
