/*
 * Lists the recorded backups next to the doBackup checkbox and lets the user act on one.
 * listBackups fills linearLayoutBackups with one entry per backupsInfo row, each tagged with its
 * backup path. A click stores that path in selectedBackupPath and opens a popup whose items come
 * back to onMenuItemClick. That method looks the row up again by the stored path, so onClick must
 * run first.
 */
package com.garvitra.sqliteeditor;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

/**
 * Shows the doBackup setting and the backups that FilesUpdater recorded in backupsInfo; a
 * backup's popup restores it, deletes it or shows its properties.
 */
class BackupManager implements View.OnClickListener, MenuItem.OnMenuItemClickListener
{
	private LinearLayout linearLayoutBackups;
	/**
	 * Path of the entry that opened the popup; the menu handler depends on it.
	 */
	private String selectedBackupPath;

	void show()
	{
		View view = G.layoutInflater.inflate(R.layout.backup_manager, null);
		CheckBox checkBoxBackup = (CheckBox)view.findViewById(R.id.settingsCheckBoxBackup);
		checkBoxBackup.setChecked(G.prefs.getBoolean("doBackup", true));
		checkBoxBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked)
			{
				G.prefs.edit().putBoolean("doBackup", checked).commit();
			}
		});
		linearLayoutBackups = (LinearLayout)view.findViewById(R.id.settingsLinearLayoutBackupsParent);
		listBackups();
		new CustomDialogBuilder(G.context).setTitle("Backup manager").setView(view).setPositiveButton("okay", null).show();
	}

	private void listBackups()
	{
		// Old entries are cleared first, since this runs again after every delete.
		linearLayoutBackups.removeAllViews();
		Cursor cursor = G.backupsDatabase.rawQuery("select filePath, backupPath from backupsInfo;", null);
		while (cursor.moveToNext())
		{
			TextView textView = (TextView)G.layoutInflater.inflate(R.layout.textview_small, linearLayoutBackups, false);
			String backupPath = cursor.getString(1);
			// The backup's file name is parsed as epoch milliseconds, e.g. 86400000 shows one day
			// after the epoch; a non-numeric name throws NumberFormatException.
			textView.setText(cursor.getString(0) + "\n" + new Date(Long.parseLong(new File(backupPath).getName())));
			textView.setTag(backupPath);
			textView.setOnClickListener(this);
			linearLayoutBackups.addView(textView);
		}
		cursor.close();
	}

	@Override
	public void onClick(View view)
	{
		selectedBackupPath = (String)view.getTag();
		PopupMenu popupMenu = new PopupMenu(G.context, view);
		Menu menu = popupMenu.getMenu();
		menu.add(0, R.id.menuBackupRestore, 0, "Restore").setOnMenuItemClickListener(this);
		menu.add(0, R.id.menuBackupDelete, 1, "Delete").setOnMenuItemClickListener(this);
		menu.add(0, R.id.menuBackupProperties, 2, "Properties").setOnMenuItemClickListener(this);
		popupMenu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Columns are read by position: 0 file path, 2 permission, 3 owner, 4 group, 5
		// last-modified millis stored as text.
		Cursor cursor = G.backupsDatabase.rawQuery("select * from backupsInfo where backupPath=?;", new String[] {selectedBackupPath});
		cursor.moveToFirst();
		String filePath = cursor.getString(0), permission = cursor.getString(2), owner = cursor.getString(3), group = cursor.getString(4);
		long lastModified = Long.parseLong(cursor.getString(5));
		cursor.close();
		File file = new File(filePath), backup = new File(selectedBackupPath);
		switch (item.getItemId())
		{
			case R.id.menuBackupRestore:
			{
				// The backup is in the app's own folder, so a missing one is seen before the root
				// shell's cat would empty the file.
				if (!backup.isFile() || !G.runtimeExecutor.copyFile(backup, file))
				{
					G.showErrorDialog("failed to restore " + filePath);
					break;
				}
				// The file's permission, owner, group and time are set back in root mode only.
				if (G.runtimeExecutor.changeFilePermission(filePath, G.runtimeExecutor.getNumericalPermission(permission.substring(1, 10))))
				{
					// Owner and group follow only a successful mode change; the mode comes from
					// the nine characters after the type character, so "-rw-rw----" passes
					// "rw-rw----".
					G.runtimeExecutor.changeFileOwner(filePath, owner);
					G.runtimeExecutor.changeFileGroup(filePath, group);
					// Puts back the recorded time rather than the time of the copy.
					file.setLastModified(lastModified);
				}
				// An open file's working copy is loaded again, so the next save keeps the restore.
				int index = G.databasePaths.indexOf(file);
				// Index 0 is the main database and is reopened below; an attached one (above 0) is
				// detached, refreshed into its temp copy and reattached; -1 means the file is not
				// open.
				if (index > 0)
				{
					G.filesUpdater.detachDatabase(index);
					G.runtimeExecutor.copyFile(file, G.tempDatabases.get(index));
					G.filesUpdater.reattachDatabase(index);
				}
				// Contents are redrawn only when an open database changed, and for the main one
				// only if reopening worked.
				if (index > 0 || index == 0 && G.filesUpdater.reopenSelectedFileAsDatabase())
				{
					UI.displayDatabaseContents();
				}
				G.toast("restored ", filePath);
				break;
			}
			case R.id.menuBackupDelete:
			{
				// The row is also dropped when the file is already gone, so a vanished backup
				// stops being listed.
				if (G.runtimeExecutor.deleteFile(backup) || !backup.exists())
				{
					G.backupsDatabase.execSQL("delete from backupsInfo where backupPath=?;", new Object[] {selectedBackupPath});
					listBackups();
				}
				break;
			}
			case R.id.menuBackupProperties:
			{
				G.showMessageDialog("Backup properties", String.format("file: %s\nbackup: %s\npermission: %s\nowner: %s\ngroup: %s\nlast modified: %s",
						filePath, selectedBackupPath, permission, owner, group, new Date(lastModified)), null);
				break;
			}
		}
		return true;
	}
}
