/*
 * Holds the app's state in static fields that every class reads and writes. These cover the open
 * database and cursor, the shown database, table and row indexes, and the table screen's views.
 * The alias, path and temp-copy lists share positions, so one index names a database in all three.
 * init must run before anything else touches these, since it sets the context, inflates the
 * layouts and creates the managers. The spinners report to onItemSelected, which leads to
 * showTables and showTable. saveChanges is the common end of every edit.
 */
package com.garvitra.sqliteeditor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's shared state and the helpers every class calls. UI.onCreate runs init, which creates
 * the parts and joins them; the spinners' selections come back to this instance.
 */
class G implements AdapterView.OnItemSelectedListener
{
	static final boolean isLiteVersion = true;
	/**
	 * -1 means no action is open; ColumnManager sets 5 while adding columns, and saveChanges puts
	 * -1 back.
	 */
	static int actionId = -1;

	static Context context;
	static Activity activity;
	static SharedPreferences prefs;
	static Handler handler;
	static LayoutInflater layoutInflater;
	static DisplayMetrics displayMetrics;
	static float[] textSizes;
	static int screenSizeCategory, parentHeight;
	static boolean softInputShowing, cursorContainsRowId;
	static Menu menu;
	static Intent intent;

	/**
	 * The g3 files all sit in the backups folder under the app's private files directory.
	 */
	static File g3BackupsDirectory, g3TempDatabaseFile, g3InfoDbFile, g3BackupsInfoDatabase, internalStorage, externalStorage, selectedFile;
	static SQLiteDatabase database, infoDatabase, backupsDatabase;
	static Cursor cursor, infoCursor, backupsCursor;

	static String[] tables = new String[0];
	static String tableSql;
	/**
	 * currentRowIndex starts at -1, before any row is shown.
	 */
	static int currentDatabaseIndex, currentTableIndex, currentRowIndex = -1, currentColumnIndex;
	/**
	 * databaseAliases also backs the databases spinner, so its positions are database indexes.
	 */
	static final List<String> databaseAliases = new ArrayList<String>(), columnNames = new ArrayList<String>(), columnTypes = new ArrayList<String>(), errorLog = new ArrayList<String>();
	static final List<File> databasePaths = new ArrayList<File>(), tempDatabases = new ArrayList<File>();
	static final List<Integer> pKeyColumns = new ArrayList<Integer>();
	/**
	 * Each entry is a path and a permission for changeFilePermission, taken off the end, so the
	 * last saved is restored first.
	 */
	static final List<String[]> permissions = new ArrayList<String[]>();
	static final SparseBooleanArray selections = new SparseBooleanArray();
	static final InputFilter[] inputFilters = new InputFilter[1];

	static RelativeLayout uiRelativeLayoutParent;
	static LinearLayout linearLayoutTable, linearLayoutRowParent, linearLayoutSelector;
	static TextView actionBarTitle, textViewDatabaseVersion, textViewSql, textViewSlash, textViewRowCount;
	static Spinner spinnerDatabases, spinnerTables;
	static ArrayAdapter<String> databasesAdapter, tablesAdapter;
	static EditText editTextSearchBox;
	static CheckBox checkBoxSearchNull, checkBoxSelect;
	static ImageView imageViewSearch, imageViewPrevious, imageViewNext;
	static CustomEditText editTextCurrentRow, g3EditText;

	static RuntimeExecutor runtimeExecutor;
	static UserInterfaceManager uiManager;
	static DatabaseManager databaseManager;
	static RowManager rowManager;
	static ColumnManager columnManager;
	static TableManager tableManager;
	static SearchDatabaseManager searchDatabaseManager;
	static FilesUpdater filesUpdater;
	static ExitManager exitManager;
	static BackupManager backupManager;
	static HelpAndAbout helpAndAboutDialog;

	void init(UI ui)
	{
		context = ui;
		activity = ui;
		prefs = PreferenceManager.getDefaultSharedPreferences(ui);
		handler = new Handler();
		layoutInflater = ui.getLayoutInflater();
		displayMetrics = ui.getResources().getDisplayMetrics();
		// Android's size classes are 1 small, 2 normal, 3 large and 4 xlarge; above 2 the sizes
		// become 18, 21, 24 and 27.
		screenSizeCategory = ui.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float scale = screenSizeCategory > 2 ? 1.5f : 1;
		textSizes = new float[] {12 * scale, 14 * scale, 16 * scale, 18 * scale};

		g3BackupsDirectory = new File(ui.getFilesDir(), "backups");
		g3TempDatabaseFile = new File(g3BackupsDirectory, "g3TempDatabase");
		g3InfoDbFile = new File(g3BackupsDirectory, "info.db");
		g3BackupsInfoDatabase = new File(g3BackupsDirectory, "backupsInfo.db");
		internalStorage = directoryOrNull(Environment.getExternalStorageDirectory());
		String card = System.getenv("SECONDARY_STORAGE");
		// SECONDARY_STORAGE may list several paths separated by ':'; only the first is tried, and
		// a non-directory gives null.
		externalStorage = card == null ? null : directoryOrNull(new File(card.split(":")[0]));
		intent = new Intent(ui, FileBrowser.class);

		uiRelativeLayoutParent = (RelativeLayout)layoutInflater.inflate(R.layout.ui, null);
		linearLayoutTable = (LinearLayout)layoutInflater.inflate(R.layout.table, uiRelativeLayoutParent, false);
		textViewDatabaseVersion = (TextView)linearLayoutTable.findViewById(R.id.tableTextViewDatabaseVersion);
		spinnerDatabases = (Spinner)linearLayoutTable.findViewById(R.id.tableSpinnerDatabases);
		spinnerTables = (Spinner)linearLayoutTable.findViewById(R.id.tableSpinnerTables);
		textViewSql = (TextView)linearLayoutTable.findViewById(R.id.tableTextViewSql);
		// The table's SQL is shown on large screens only.
		textViewSql.setVisibility(screenSizeCategory > 2 ? View.VISIBLE : View.GONE);
		// The row's field views are the children of the scroll view's only child.
		linearLayoutRowParent = (LinearLayout)((ScrollView)linearLayoutTable.findViewById(R.id.tableScrollView)).getChildAt(0);
		editTextSearchBox = (EditText)linearLayoutTable.findViewById(R.id.tableEditTextSearchBox);
		checkBoxSearchNull = (CheckBox)linearLayoutTable.findViewById(R.id.tableCheckboxNull);
		imageViewSearch = (ImageView)linearLayoutTable.findViewById(R.id.tableImageViewSearch);
		imageViewPrevious = (ImageView)linearLayoutTable.findViewById(R.id.tableImageViewPrevious);
		editTextCurrentRow = (CustomEditText)linearLayoutTable.findViewById(R.id.tableEditTextCurrentRow);
		textViewSlash = (TextView)linearLayoutTable.findViewById(R.id.tableTextViewSlash);
		textViewRowCount = (TextView)linearLayoutTable.findViewById(R.id.tableTextViewRowCount);
		imageViewNext = (ImageView)linearLayoutTable.findViewById(R.id.tableImageViewNext);
		linearLayoutSelector = (LinearLayout)layoutInflater.inflate(R.layout.select_mode, null);
		checkBoxSelect = (CheckBox)linearLayoutSelector.findViewById(R.id.selectModeCheckBoxSelect);
		g3EditText = new CustomEditText(ui);

		databasesAdapter = new ArrayAdapter<String>(ui, R.layout.textview_medium, databaseAliases);
		// getCount and getItem read the static tables array, so replacing G.tables and notifying
		// is enough; nothing is added to the adapter itself.
		tablesAdapter = new ArrayAdapter<String>(ui, R.layout.textview_medium)
		{
			@Override
			public int getCount()
			{
				return tables.length;
			}

			@Override
			public String getItem(int position)
			{
				return tables[position];
			}
		};
		spinnerDatabases.setAdapter(databasesAdapter);
		spinnerTables.setAdapter(tablesAdapter);
		spinnerDatabases.setOnItemSelectedListener(this);
		spinnerTables.setOnItemSelectedListener(this);

		runtimeExecutor = new RuntimeExecutor();
		uiManager = new UserInterfaceManager();
		databaseManager = new DatabaseManager();
		rowManager = new RowManager();
		columnManager = new ColumnManager();
		tableManager = new TableManager();
		searchDatabaseManager = new SearchDatabaseManager();
		filesUpdater = new FilesUpdater();
		exitManager = new ExitManager();
		imageViewSearch.setOnClickListener(new FieldSearchManager());
		checkBoxSelect.setOnCheckedChangeListener(rowManager);
	}

	private static File directoryOrNull(File file)
	{
		return file != null && file.isDirectory() ? file : null;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The database spinner reloads the tables; the table spinner shows the picked table from
		// row 0.
		if (parent == spinnerDatabases)
		{
			showTables(position);
		}
		else
		{
			showTable(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Loads the tables of the database at this index and shows the first one. The spinner does not
	 * fire when it already stands at 0, so the table is shown here.
	 */
	static void showTables(int databaseIndex)
	{
		currentDatabaseIndex = databaseIndex;
		databaseManager.getTables();
		tablesAdapter.notifyDataSetChanged();
		spinnerTables.setSelection(0);
		showTable(0);
	}

	static void showTable(int tableIndex)
	{
		uiManager.displayTableRow(tableIndex, 0);
		textViewSql.setText(tableSql);
		// A newly shown table searches from its first field.
		FieldSearchManager.resetSearch();
	}

	/**
	 * Writes the database's file, then leaves the action and shows the table again: the named one
	 * after reloading the tables, or the shown one when tableToShow is null.
	 */
	static void saveChanges(int databaseIndex, final String tableToShow)
	{
		// Everything below runs only once the file is written; on failure the action and its
		// cancel/save menu stay as they were.
		filesUpdater.updateDatabase(databaseIndex, new FilesUpdater.CallBackHandler()
		{
			@Override
			public void onUpdateFinished()
			{
				showSuccess();
				g3EditText.hideIfShowing();
				rowManager.hideSelectorIfShowing();
				toggleCancelSaveMenu(false);
				actionId = -1;
				if (tableToShow == null)
				{
					databaseManager.getTableInfo(currentTableIndex);
					// The row is clamped to the new count, e.g. row 9 of a table now holding 5
					// rows shows row 4, and an empty table gives 0.
					uiManager.displayCurrentTableRow(Math.max(0, Math.min(currentRowIndex, cursor.getCount() - 1)));
					textViewSql.setText(tableSql);
					return;
				}
				databaseManager.getTables();
				tablesAdapter.notifyDataSetChanged();
				// A name not found gives -1, which falls back to the first table.
				int index = Math.max(0, Arrays.asList(tables).indexOf(tableToShow));
				spinnerTables.setSelection(index);
				showTable(index);
			}

			@Override
			public void onUpdateFailed()
			{
			}
		});
	}

	/** The table's name as SQL takes it: the database alias, then the quoted table name. */
	static String qualifiedTable(String alias, String table)
	{
		return alias + "." + DatabaseManager.quoteIdentifier(table);
	}

	static void toast(String... parts)
	{
		// Parts are joined with no separator, so callers add their own spacing, as "restored "
		// does.
		Toast.makeText(context, join(parts), Toast.LENGTH_SHORT).show();
	}

	static void log(String... parts)
	{
		Log.d("sqliteeditor", join(parts));
	}

	private static String join(String[] parts)
	{
		StringBuilder text = new StringBuilder();
		for (String part : parts)
		{
			text.append(part);
		}
		return text.toString();
	}

	static void showErrorDialog(String message)
	{
		new CustomDialogBuilder(context).setTitle("Encountered error").setMessage(message).setNegativeButton("Okay", null).show();
	}

	static void showConfirmationDialog(String title, String message, DialogInterface.OnClickListener listener)
	{
		// The message is parsed as HTML, so callers mark names with <b>.
		new CustomDialogBuilder(context).setTitle(title).setMessage(Html.fromHtml(message)).setNegativeButton("cancel", listener).setPositiveButton("okay", listener).show();
	}

	static void showMessageDialog(String title, CharSequence message, DialogInterface.OnClickListener listener)
	{
		new CustomDialogBuilder(context).setTitle(title).setMessage(message).setPositiveButton("okay", listener).show();
	}

	static void showSuccess()
	{
		toast("saved changes");
	}

	static void showSoftInput()
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard opens for whichever view currently has focus.
		imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
	}

	static void toggleCancelSaveMenu(boolean showCancelSave)
	{
		// The groups swap: during an action cancel and save show, and delete and add hide.
		menu.setGroupVisible(R.id.menuGroupCancelSave, showCancelSave);
		menu.setGroupVisible(R.id.menuGroupDeleteAdd, !showCancelSave);
	}

	static void closeDatabaseIfNotNull()
	{
		if (database != null)
		{
			database.close();
			// Nulled so a second call does nothing.
			database = null;
		}
	}

	static void closeCursorIfNotNull()
	{
		if (cursor != null)
		{
			// The field is not nulled, so G.cursor may still hold the closed cursor.
			cursor.close();
		}
	}

	/**
	 * Runs the statement in a transaction: a schema change made outside one leaves statements
	 * prepared before it, such as a table's SELECT, reading the old columns.
	 */
	static void execSQLInTransaction(String sql, Object[] args)
	{
		database.beginTransaction();
		try
		{
			database.execSQL(sql, args);
			// Without this mark, endTransaction rolls back, so a failing statement applies nothing
			// and its exception still reaches the caller.
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	/**
	 * Opens the main temp copy as G.database; the attached copies are attached again by their
	 * callers. The error handler does nothing, so a file that fails to attach as not a database
	 * is reported by the caller instead of closing this one and deleting its files.
	 */
	static boolean openFirstTempFile()
	{
		// Any earlier handle is closed first, so only one is open.
		closeDatabaseIfNotNull();
		try
		{
			database = SQLiteDatabase.openDatabase(tempDatabases.get(0).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE, new DatabaseErrorHandler()
			{
				@Override
				public void onCorruption(SQLiteDatabase corrupted)
				{
				}
			});
			return true;
		}
		catch (SQLiteException e)
		{
			// Any open failure gives false and leaves database null.
			return false;
		}
	}

	/**
	 * Reads the 16-byte header instead of opening the file: SQLiteDatabase's default error
	 * handler deletes a file that is not a database.
	 */
	static boolean fileIsValidDatabase(String path)
	{
		byte[] header = new byte[16];
		try (FileInputStream in = new FileInputStream(path))
		{
			// A file shorter than 16 bytes fails the read check; the literal's 15 characters plus
			// the zero byte make 16.
			return in.read(header) == 16 && Arrays.equals(header, "SQLite format 3\0".getBytes());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	static void restorePermissions()
	{
		// Empties the list, last entry first.
		while (!permissions.isEmpty())
		{
			restoreLastPermission();
		}
	}

	static void restoreLastPermission()
	{
		String[] permission = permissions.remove(permissions.size() - 1);
		// The entry is removed before the change is tried, so a failed change is not retried.
		runtimeExecutor.changeFilePermission(permission[0], permission[1]);
	}
}
