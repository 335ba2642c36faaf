/*
 * Tests the backup made before each saved change, run under Robolectric with the
 * PollingFileObserver shadow. edit changes the first field and saves; backups opens the backup
 * manager and returns its list; popup taps the first backup and picks an item from its menu. The
 * tests cover turning backups off, listing, properties, restore and delete, and what happens when
 * no backup can be written.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PollingFileObserver.class)
public class BackupTest
{
	private static void edit(String value)
	{
		RowTest.type(0, value);
		App.menu(R.id.menuSave);
	}

	private static LinearLayout backups()
	{
		App.menu(R.id.menuBackupManager);
		return (LinearLayout)App.dialog().findViewById(R.id.settingsLinearLayoutBackupsParent);
	}

	private static void popup(LinearLayout backups, int item)
	{
		backups.getChildAt(0).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		App.idle();
	}

	@Test
	public void settingOffMakesNoBackup()
	{
		RowTest.open("b", "create table b(v)", "insert into b values('old')");
		App.menu(R.id.menuBackupManager);
		CheckBox setting = (CheckBox)App.dialog().findViewById(R.id.settingsCheckBoxBackup);
		assertTrue(setting.isChecked());
		setting.setChecked(false);
		// Unchecking the setting writes doBackup straight to the preferences.
		assertFalse(G.prefs.getBoolean("doBackup", true));
		edit("new");
		assertEquals("new", RowTest.rows("select * from b"));
		assertEquals(0, DatabaseUtils.queryNumEntries(G.backupsDatabase, "backupsInfo"));
	}

	@Test
	public void listPropertiesRestoreAndDelete() throws Exception
	{
		RowTest.open("b", "create table b(v)", "insert into b values('old')", "insert into b values('two')");
		// The mode is set before the edit so the backup records it; the later change to rw-rw-rw-
		// shows that properties report the recorded mode, not the file's current one.
		Files.setPosixFilePermissions(RowTest.file.toPath(), PosixFilePermissions.fromString("rw-------"));
		String owner = Files.getOwner(RowTest.file.toPath()).getName();
		edit("new");
		Files.setPosixFilePermissions(RowTest.file.toPath(), PosixFilePermissions.fromString("rw-rw-rw-"));
		LinearLayout backups = backups();
		assertTrue(((TextView)backups.getChildAt(0)).getText().toString().startsWith(RowTest.file.getPath() + "\n"));
		popup(backups, R.id.menuBackupProperties);
		assertTrue(App.message().contains("permission: -rw-------\nowner: " + owner + "\ngroup: "));
		// Whether the app reports running as root decides which restore path this run takes.
		boolean root = ShadowToast.showedToast("Running as root");
		// As root a deleted file is restored through the shell.
		if (root)
		{
			RowTest.file.delete();
		}
		popup(backups, R.id.menuBackupRestore);
		// Restoring brings back the first row changed by edit; the second row was never touched.
		assertEquals("old,two", RowTest.rows("select * from b"));
		if (root)
		{
			assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(RowTest.file.toPath())));
		}
		G.spinnerTables.setSelection(Arrays.asList(G.tables).indexOf("b"));
		App.idle();
		// Moves to the second row, so the next edit changes "two".
		G.imageViewNext.performClick();
		edit("2");
		assertEquals("old,2", RowTest.rows("select * from b"));
		File[] before = G.g3BackupsDirectory.listFiles((dir, name) -> name.matches("\\d+"));
		// Removing the backup's numbered file makes the next restore fail and leaves the data as
		// it is.
		before[0].delete();
		popup(backups, R.id.menuBackupRestore);
		assertTrue(App.message().startsWith("failed to restore"));
		assertEquals("old,2", RowTest.rows("select * from b"));
		edit("3");
		// The edit after the failed restore writes a new numbered file, and only it is left.
		assertEquals(1, G.g3BackupsDirectory.listFiles((dir, name) -> name.matches("\\d+")).length);
		backups = backups();
		popup(backups, R.id.menuBackupDelete);
		assertEquals(0, backups.getChildCount());
		assertFalse(before[0].exists());
		assertEquals(0, DatabaseUtils.queryNumEntries(G.backupsDatabase, "backupsInfo"));
	}

	@Test
	public void failedBackupAsksToProceedOrCancelReopensTheMainFile() throws Exception
	{
		File attached = App.database("att.db", "create table a(v)", "insert into a values('att')");
		RowTest.open("m", "create table m(v)", "insert into m values('main')");
		File backupsDirectory = G.g3BackupsDirectory, blocker = new File(backupsDirectory, "blocker");
		// A plain file named blocker sits where a directory would have to be, so nothing can be
		// created under it and every backup fails.
		blocker.createNewFile();
		G.g3BackupsDirectory = new File(blocker, "backups");
		edit("proceeded");
		assertTrue(App.message().startsWith("Failed to backup " + RowTest.file.getPath()));
		// The positive button proceeds without a backup.
		App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals("proceeded", RowTest.rows("select * from m"));
		// The real directory is used while attaching, then blocked again so the command prompt's
		// statement also meets failed backups.
		G.g3BackupsDirectory = backupsDirectory;
		MainJobsTest.attach(attached, "att");
		G.g3BackupsDirectory = new File(blocker, "backups");
		// A statement saves every database, each after its own failed backup.
		App.menu(R.id.menuCommandPrompt);
		AlertDialog prompt = App.dialog();
		((EditText)prompt.findViewById(R.id.commandPromptEditTextCommandBox)).setText("insert into att.a values('cmd')");
		prompt.findViewById(R.id.commandPromptButtonExecute).performClick();
		for (int i = 0; i < 2; i++)
		{
			// Two failure dialogs appear, one for the main file and one for att, and each is
			// answered with proceed.
			App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			App.idle();
		}
		G.spinnerTables.setSelection(Arrays.asList(G.tables).indexOf("a"));
		App.idle();
		edit("changed");
		// The negative button cancels, so neither database keeps the "changed" edit.
		App.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertEquals("proceeded", DatabaseUtils.stringForQuery(G.database, "select v from main.m", null));
		assertEquals("att", DatabaseUtils.stringForQuery(G.database, "select v from att.a", null));
		// The next check is made with RowTest.file set to the attached database, where the
		// command's insert must have landed.
		RowTest.file = attached;
		assertEquals("att,cmd", RowTest.rows("select * from a"));
	}
}
