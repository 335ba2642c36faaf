/*
 * Tests main-menu jobs against real SQLite files: attaching a second database under an alias,
 * setting the user version, running statements in the command prompt, and saving a blob to a file.
 * The version and attach helpers are also called from other tests. attach goes through the file
 * browser and then the alias dialog, in that order. Each check reads the file back over its own
 * read-only connection, so it sees what reached the disk, not what the app shows.
 */
package com.garvitra.sqliteeditor;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest
{
	static int version(File file)
	{
		// The connection is closed at once so this check does not keep a handle on a file the app
		// writes.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		int version = db.getVersion();
		db.close();
		return version;
	}

	static void attach(File file, String alias)
	{
		App.menu(R.id.menuAttachDatabase);
		FileBrowser browser = App.browser();
		// The file is picked in the browser and Done returns it. The alias dialog that then opens
		// takes the name, and its second text view acts as the confirm control.
		App.pick(browser, file.getName());
		App.click(browser, R.id.fileBrowserTextViewDone);
		AlertDialog dialog = App.dialog();
		((EditText)dialog.findViewById(R.id.edittextAlertDialogEditText)).setText(alias);
		dialog.findViewById(R.id.edittextAlertDialogTextView2).performClick();
		App.idle();
	}

	@Test
	public void attachShowsTheAliasTablesAndRows() throws Exception
	{
		File other = App.database("other.db", "create table o(v)", "insert into o values('attached row')");
		RowTest.open("m", "create table m(v)", "insert into m values('main row')");
		File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(text.toPath(), "not a database".getBytes());
		// A plain text file fails to attach. The main database must stay usable, so the edit typed
		// next is still saved to m.
		attach(text, "notes");
		assertTrue(App.message().startsWith("failed to attach database"));
		RowTest.type(0, "saved");
		App.menu(R.id.menuSave);
		assertEquals("saved", RowTest.rows("select * from m"));
		// An alias of digits only is refused with a toast and the dialog stays open, so the test
		// dismisses it by hand.
		attach(other, "12");
		assertEquals("invalid alias", ShadowToast.getTextOfLatestToast());
		App.dialog().dismiss();
		attach(other, "extra");
		// A valid alias is listed after main and becomes the selected database, whose tables
		// include o.
		assertEquals(Arrays.asList("main", "extra"), G.databaseAliases);
		assertEquals("extra", G.spinnerDatabases.getSelectedItem());
		G.spinnerTables.setSelection(Arrays.asList(G.tables).indexOf("o"));
		App.idle();
		assertEquals("attached row", App.field(0));
		// With one database already attached, a second attach is refused in this edition.
		App.menu(R.id.menuAttachDatabase);
		assertEquals("Lite version can only attach 1 database", App.message());
	}

	@Test
	public void setVersionWritesTheFileAfterABackup()
	{
		File file = App.database("versioned.db", "create table v(x)", "insert into v values(1)", "insert into v values(2)");
		App.start();
		App.open(file);
		// Both entries go through the same popup, save, confirm and cancel steps; the file must
		// end at version 7.
		for (String version : new String[] {"", "7"})
		{
			G.textViewDatabaseVersion.performLongClick();
			ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menuSetVersion, 0);
			G.g3EditText.setText(version);
			App.menu(R.id.menuSave);
			App.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			App.idle();
			// Cancel returns to the normal view before the next round.
			App.menu(R.id.menuCancel);
		}
		assertEquals(7, version(file));
		Cursor backups = G.backupsDatabase.rawQuery("select backupPath from backupsInfo where filePath=?", new String[] {file.getPath()});
		assertTrue(backups.moveToFirst());
		// The backup recorded for this path still holds version 0, so it was taken before any
		// version was written.
		assertEquals(0, version(new File(backups.getString(0))));
		backups.close();
		assertEquals("7", G.textViewDatabaseVersion.getText().toString());
		// Once editing ends, the version text view must be back as the second child of its parent.
		assertSame(G.textViewDatabaseVersion, ((LinearLayout)G.linearLayoutTable.findViewById(R.id.tableLinearLayoutDbVersionParent)).getChildAt(1));
		G.spinnerTables.setSelection(Arrays.asList(G.tables).indexOf("v"));
		App.idle();
		// Browsing still works after the change: Next shows the second row's value 2.
		G.imageViewNext.performClick();
		assertEquals("2", App.field(0));
	}

	@Test
	public void commandPromptRunsStatementsAndWritesTheFile()
	{
		File file = App.database("cmd.db", "create table c(x)");
		App.start();
		App.open(file);
		G.spinnerTables.setSelection(Arrays.asList(G.tables).indexOf("c"));
		App.idle();
		App.menu(R.id.menuCommandPrompt);
		AlertDialog prompt = App.dialog();
		EditText box = (EditText)prompt.findViewById(R.id.commandPromptEditTextCommandBox);
		LinearLayout results = (LinearLayout)prompt.findViewById(R.id.commandPromptLinearLayoutResultParent);
		// The three statements are a two-row insert, a select that fails, and an alter that adds a
		// column with a default. Results are listed in execution order, so child 0 holds the
		// insert's Done and child 1 holds the failure.
		box.setText("insert into c values(41), (42)");
		prompt.findViewById(R.id.commandPromptButtonExecute).performClick();
		box.setText("select from nowhere");
		prompt.findViewById(R.id.commandPromptButtonExecute).performClick();
		box.setText("alter table c add column y default 'new'");
		prompt.findViewById(R.id.commandPromptButtonExecute).performClick();
		assertEquals("Done", ((TextView)results.getChildAt(0).findViewById(R.id.commandResultTextViewResult)).getText().toString());
		assertTrue(((TextView)results.getChildAt(1).findViewById(R.id.commandResultTextViewResult)).getText().toString().startsWith("failed:"));
		// The neutral button closes the prompt. After that the file holds both inserted rows.
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		App.idle();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "c"));
		db.close();
		G.spinnerTables.setSelection(Arrays.asList(G.tables).indexOf("c"));
		App.idle();
		// The second row shows 42, and the added column shows its default value, new.
		G.imageViewNext.performClick();
		assertEquals("42", App.field(0));
		assertEquals("new", App.field(1));
	}

	@Test
	public void saveBlobWritesItsBytes() throws Exception
	{
		RowTest.open("two", "create table two(a blob, b blob)", "insert into two values(x'0102', x'03')");
		// Clicking a blob field opens its popup. Copy Blob hands the bytes to the file browser to
		// be saved under the typed name.
		G.linearLayoutRowParent.getChildAt(0).findViewById(R.id.columnFieldTextViewField).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popupMenuCopyBlob, 0);
		FileBrowser browser = App.browser();
		((EditText)browser.findViewById(R.id.fileBrowserEditTextName)).setText("blob.bin");
		App.click(browser, R.id.fileBrowserTextViewDone);
		byte[] bytes = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "blob.bin").toPath());
		// Only column a's bytes, 01 02, are written.
		assertArrayEquals(new byte[] {1, 2}, bytes);
	}
}
