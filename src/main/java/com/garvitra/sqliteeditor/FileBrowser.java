/*
 * An Android activity for browsing the device's directories to choose a database file, a folder to
 * search, or a location and name for a new database. It returns the choice to the caller through
 * setResult: code 0 with a file Uri, or code 1 on cancel. onCreate restores the last directory
 * from preferences and seeds listPaths with it. The path view's first layout then triggers the
 * first listing through showSubfiles. showSubfiles fills listPaths with folders first and files
 * after them, and the adapter, click handlers and dialog listeners all share listPaths,
 * lastDirIndex, selectedFileIndex and selectedFilePath. Long-pressing a row opens delete and
 * rename dialogs, which re-list the parent folder when they succeed. G.actionId selects the mode:
 * 14 and 17 open or attach, while 15 and 16 create.
 */
package com.garvitra.sqliteeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import unnamed.LogCatBroadcaster;

public class FileBrowser extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		View.OnLayoutChangeListener, AdapterView.OnItemLongClickListener, MenuItem.OnMenuItemClickListener {
	/**
	 * Set in onCreate; the nested dialog listeners use it for their toasts and the second rename
	 * dialog.
	 */
	static Context context;
	private EditText etName;
	private TextView textViewPath;
	private ListView listViewSubfiles;
	private LinearLayout linearLayoutBack;
	private TextView textViewCancel, textViewSelectOrCreate, textViewSearchOrNewFolder;
	/**
	 * After each listing, entries from index 0 up to lastDirIndex are directories and the
	 * remaining entries are files. Before the first listing it holds only the start directory.
	 */
	private List<File> listPaths = new ArrayList<File>();
	private String selectedFilePath;
	private static Drawable drawableFile, drawableFolder;
	/**
	 * lastDirIndex is both the number of directories listed and the index of the first file, so
	 * "index < lastDirIndex" is how each handler tells folders from files.
	 */
	private int lastDirIndex, colorGreen = Color.GREEN;
	private Comparator<String> ignoreCaseComparator;
	private InputMethodManager imm;
	private View view;
	private DialogInterface.OnClickListener folderMaker = new FolderMaker(), fileDeleter = new FileDeleter(),
			fileRenamer = new FileRenamer();
	/**
	 * parentHeight is the root view's bottom at its first layout. A selectedFileIndex of -1 means
	 * no row is highlighted; since -1 is below any lastDirIndex, the current directory then counts
	 * as a folder.
	 */
	private int parentHeight, selectedFileIndex = -1;
	private boolean softInputShowing;
	private TextPaint textPaint;
	private BaseAdapter listViewAdapterSubfiles;

	private final void showErrorDialog(final String s) {
		// The dialog is built with an empty message, and the real text is set on the created
		// dialog.
		AlertDialog alertDialog = new CustomDialogBuilder(this).setTitle("Encountered error").setMessage("")
				.setNegativeButton("Okay", null).create();
		alertDialog.setMessage(s);
		alertDialog.show();
	}

	int getResId(String name, String defType) {
		return getApplicationContext().getResources().getIdentifier(name, defType, getPackageName());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, final int index, long id) {
		selectedFileIndex = index;
		// The dialog listeners read listPaths.get(selectedFileIndex), so the long-pressed row must
		// be recorded before the popup opens.
		selectedFilePath = listPaths.get(selectedFileIndex).getAbsolutePath();
		PopupMenu popup = new PopupMenu(this, view);
		Menu menu = popup.getMenu();
		// Both items share id 0; onMenuItemClick tells them apart only by their order, 1 for
		// delete and 2 for rename.
		menu.add(0, 0, 1, "delete").setOnMenuItemClickListener(this);
		menu.add(0, 0, 2, "rename").setOnMenuItemClickListener(this);
		popup.show();
		// Consumed, so the press does not also click the row and enter a folder.
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
			int oldBottom) {
		// oldBottom of 0 marks a view's first layout. For textViewPath, its width is now known, so
		// the path can be measured and truncated. The listener is then removed so later relayouts
		// do not reset the listing. For the root view, the full height is recorded.
		if (oldBottom == 0) {
			if (v == textViewPath) {
				textPaint = textViewPath.getPaint();
				File file = listPaths.get(0);
				selectedFilePath = file.getAbsolutePath();
				G.runtimeExecutor.makeFileWorldReadable(file, true);
				showSubfiles(file);
				textViewPath.removeOnLayoutChangeListener(this);
				return;
			} else
				parentHeight = bottom;
		}
		// The root view shrinks while the soft keyboard is up; for example, parentHeight 1800 and
		// bottom 1100 give true.
		softInputShowing = bottom < parentHeight;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getOrder() == 1)// User clicked on delete
		{
			// The title and message read "Delete folder" for folders, while files get an empty
			// word.
			String fileType = selectedFileIndex < lastDirIndex ? "folder" : "";
			new CustomDialogBuilder(this)
					.setTitle("Delete " + fileType)
					.setMessage(
							Html.fromHtml(String.format("Delete %s <b>%s</b>?", fileType,
									selectedFilePath.substring(selectedFilePath.lastIndexOf(File.separator) + 1))))
					.setNegativeButton("cancel", null).setPositiveButton("delete", fileDeleter).create().show();
		} else// User clicked on rename
		{
			// Every rename starts by asking for its own name.
			((FileRenamer) fileRenamer).phase1 = true;
			// The id lets FileRenamer find this field in the dialog with findViewById.
			EditText et = new EditText(this);
			et.setGravity(Gravity.CENTER);
			et.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.textSizes[3]);
			et.setId(R.id.createFolderEditText);
			new CustomDialogBuilder(this).setTitle("Rename file").setView(et).setMessage("Enter new filename")
					.setNegativeButton("cancel", null).setPositiveButton("rename", fileRenamer).create().show();
		}
		return false;
	}

	private final void hideSoftInput() {
		// toggleSoftInput flips the keyboard's state, so it is only called while the keyboard is
		// showing; otherwise it would open it.
		if (softInputShowing)
			imm.toggleSoftInput(0, 0);
	}

	@Override
	public void onBackPressed() {
		// Back acts exactly like Cancel: it saves the directory, sets result 1 and finishes.
		onClick(textViewCancel);
	}

	/**
	 * If filePath is not a symlink, return filePath, else return the target
	 * file path of the symlink.
	 */
	String getFileLink(String filePath) {
		// Returns null when no properties come back. A first character of 'l' in props[0] is
		// treated as a symlink, with props[7] taken as its target.
		String[] props = G.runtimeExecutor.getFileProperties(filePath);
		if (props == null)
			return null;

		// If file is symlink
		if (props[0].charAt(0) == 'l')
			return props[7];
		else
			return filePath;// If file is not symlink
	}

	@Override
	public void onClick(View v) {
		final File file = new File(selectedFilePath);
		final int selectedIsFolder = selectedFileIndex < lastDirIndex ? 1 : 0;
		if (v == linearLayoutBack) {
			// A selected file lies inside the shown directory, so going back climbs two levels.
			// For example, with /sdcard/db shown and /sdcard/db/a.db selected, the listing moves
			// to /sdcard.
			File parent = selectedIsFolder == 1 ? file.getParentFile() : file.getParentFile().getParentFile();
			// At the filesystem root getParentFile gives null, so the listing stays at the
			// separator.
			if (parent == null)
				parent = new File(File.separator);
			selectedFileIndex = -1;
			this.selectedFilePath = parent.getAbsolutePath();
			showSubfiles(parent);
			// Only the newest entry of G.permissions is passed to changeFilePermission, and it is
			// removed only when that call returns true.
			int n = G.permissions.size() - 1;
			if (n > -1) {
				String permissions[] = G.permissions.get(n);
				if (G.runtimeExecutor.changeFilePermission(permissions[0], permissions[1]))
					G.permissions.remove(n);
			}
		} else {
			hideSoftInput();
			view.removeOnLayoutChangeListener((View.OnLayoutChangeListener) G.activity);
			Intent intent = new Intent();
			// Saved so the next onCreate starts in this directory.
			String lastDirPath = selectedIsFolder == 1 ? file.getAbsolutePath() : file.getParent();
			G.prefs.edit().putString("lastDirPath", lastDirPath).commit();
			switch (v.getId()) {
			case R.id.fileBrowserTextViewCancel:
				setResult(1, intent);
				break;
			case R.id.fileBrowserTextViewDone:
				switch (G.actionId) {
				// open, attach
				case 14:
				case 17:
					// Done with no file chosen shows a toast and returns, leaving the browser
					// open.
					if (selectedIsFolder == 1) {
						String message = G.actionId == 14 ? "open" : "attach";
						G.toast("select database file to ", message);
					} else {
						intent.setData(Uri.fromFile(file));
						setResult(0, intent);
						break;
					}
					return;
				// create new database
				case 15:
				case 16:
					// Joins the shown directory with the typed name; for example, /sdcard and
					// notes.db give /sdcard/notes.db.
					String filePath = file.getAbsolutePath() + File.separator + etName.getText().toString();
					intent.setData(Uri.fromFile(new File(filePath)));
					setResult(0, intent);
					break;
				default:
					break;
				}
				break;
			case R.id.fileBrowserTextViewSearch:
				switch (G.actionId) {
				// open, attach
				case 14:
				case 17:
					if (G.isLiteVersion) {
						showErrorDialog("This feature is not available in Lite version");
						return;
					}
					// Search returns the folder to search: the selected folder, or the parent of a
					// selected file.
					intent.setData(Uri.fromFile(selectedIsFolder == 0 ? file.getParentFile() : file));
					setResult(0, intent);
					break;

				// create new database
				case 15:
				case 16:
					// Open dialog for createFolder
					EditText et = new EditText(this);
					et.setGravity(Gravity.CENTER);
					et.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.textSizes[3]);
					et.setId(R.id.createFolderEditText);
					new CustomDialogBuilder(this).setView(et).setMessage("Enter name of new folder")
							.setTitle("Create folder").setNeutralButton("Create Folder", folderMaker).create().show();
					return;
				}
				break;
			}
			// Only reached on the paths that set a result; the early returns above skip finishing.
			G.restorePermissions();
			G.permissions.clear();
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);

		super.onCreate(savedInstanceState);
		context = this;
		ignoreCaseComparator = new SortIgnoreCase();
		try {
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			view = getLayoutInflater().inflate(R.layout.file_browser, null);
			LinearLayout linearLayoutFileNameParent = (LinearLayout) view
					.findViewById(R.id.fileBrowserLinearLayoutSaveAsParent);
			setContentView(view);
			etName = (EditText) view.findViewById(R.id.fileBrowserEditTextName);
			textViewPath = (TextView) view.findViewById(R.id.fileBrowserTextViewPath);
			listViewSubfiles = (ListView) view.findViewById(R.id.fileBrowserListViewSubfiles);
			linearLayoutBack = (LinearLayout) view.findViewById(R.id.fileBrowserLinearLayoutBack);
			textViewCancel = (TextView) view.findViewById(R.id.fileBrowserTextViewCancel);
			textViewSelectOrCreate = (TextView) view.findViewById(R.id.fileBrowserTextViewDone);
			textViewSearchOrNewFolder = (TextView) view.findViewById(R.id.fileBrowserTextViewSearch);

			textViewPath.addOnLayoutChangeListener(this);
			view.addOnLayoutChangeListener(this);
			// Get folder and file drawables
			drawableFile = getApplicationContext().getResources().getDrawable(getResId("file", "drawable"));
			drawableFolder = getApplicationContext().getResources().getDrawable(getResId("folder", "drawable"));

			File selectedFile;
			selectedFilePath = G.prefs.getString("lastDirPath", null);
			if (selectedFilePath == null)
				selectedFile = Environment.getExternalStorageDirectory();
			else
				selectedFile = new File(selectedFilePath);
			// A saved path that no longer names a directory also falls back to external storage.
			if (!selectedFile.isDirectory())
				selectedFile = Environment.getExternalStorageDirectory();
			listPaths.clear();
			// The first onLayoutChange reads listPaths.get(0) to show this directory.
			listPaths.add(selectedFile);
			selectedFileIndex = 0;
			selectedFilePath = selectedFile.getAbsolutePath();
			listViewAdapterSubfiles = new ListViewAdapterSubfiles();
			listViewSubfiles.setOnItemClickListener(this);
			listViewSubfiles.setOnItemLongClickListener(this);
			listViewSubfiles.setAdapter(listViewAdapterSubfiles);
			linearLayoutBack.setOnClickListener(this);
			textViewCancel.setOnClickListener(this);
			textViewSelectOrCreate.setOnClickListener(this);
			textViewSearchOrNewFolder.setOnClickListener(this);

			switch (G.actionId) {
			// create new database
			case 15:
			case 16:
				textViewSelectOrCreate.setText("Create");
				textViewSearchOrNewFolder.setText("New folder");
				linearLayoutFileNameParent.setVisibility(View.VISIBLE);
				etName.requestFocus();
				// Create mode needs a file name at once, so focus goes to the name field and the
				// keyboard is toggled.
				imm.toggleSoftInput(0, 0);
				break;
			// open, attach
			case 14:
			case 17:
				textViewSelectOrCreate.setText("Select");
				textViewSearchOrNewFolder.setText("Search here");
				break;
			}

			textViewPath.setText(selectedFilePath);
		} catch (Exception e) {
			Toast.makeText(FileBrowser.this, "encountered error, make sure the right resources are in you application",
					Toast.LENGTH_SHORT).show();
			setContentView(null);
		}
	}

	void displayCurrentPathTruncateIfNecessary() {
		// breakText gives how many characters fit the view's width. For a 30-character path where
		// 20 fit, the substring starts at 30-20+5=15, so 15 characters plus four dots (19 in
		// total) are shown.
		int len = textPaint.breakText(selectedFilePath, false, textViewPath.getWidth(), null);
		String truncated = selectedFilePath;
		if (selectedFilePath.length() > len) {
			// Keep the tail of the path that fits, prefixed with dots
			truncated = "...."
					+ truncated.substring(truncated.length() - len + 5, truncated.length());
		}
		textViewPath.setText(truncated);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View v, int index, long l) {
		// Folders are entered in every mode. Files are only highlighted in open and attach modes,
		// and tapping a file in create mode does nothing.
		if (index < lastDirIndex) {
			selectedFileIndex = index;
			File file = listPaths.get(index);
			selectedFilePath = file.getAbsolutePath();
			if (!file.canRead())
				G.runtimeExecutor.makeFileWorldReadable(file, false);
			showSubfiles(file);
		} else if (G.actionId == 14 || G.actionId == 17) {
			selectedFileIndex = index;
			selectedFilePath = listPaths.get(index).getAbsolutePath();
			displayCurrentPathTruncateIfNecessary();
			// Redraws the rows so the new selection turns green.
			listViewAdapterSubfiles.notifyDataSetInvalidated();
		}
	}

	/**
	 * Retrieve subfiles of selectedFile and display them in listViewSubfiles
	 */
	private void showSubfiles(final File selectedFile) {
		displayCurrentPathTruncateIfNecessary();
		// At the root this avoids double separators: "" joined with "/" and a name gives "/name".
		if (selectedFilePath.equals(File.separator))
			selectedFilePath = "";
		// list() gives null for unreadable directories, which then show as empty.
		String[] subfiles = selectedFile.list();
		if (subfiles == null)
			subfiles = new String[] {};
		Arrays.sort(subfiles, ignoreCaseComparator);
		listPaths.clear();
		lastDirIndex = 0;
		for (int i = 0; i < subfiles.length; i++) {
			final String subfilePath = selectedFilePath + File.separator + subfiles[i];
			File subfile = new File(subfilePath);
			if (subfile.isDirectory()) {
				// Inserting folders at lastDirIndex keeps them in sorted order ahead of the files.
				// For example, sorted [a.db, B, c] with B a folder becomes [B, a.db, c] with
				// lastDirIndex 1.
				listPaths.add(lastDirIndex, subfile);
				lastDirIndex++;
			} else
				listPaths.add(subfile);
		}
		selectedFileIndex = -1;
		listViewAdapterSubfiles.notifyDataSetInvalidated();
	}

	/**
	 * custom adapter class to display subfiles in listview
	 */
	class ListViewAdapterSubfiles extends BaseAdapter {

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			try {
				if (convertView == null)
					convertView = G.layoutInflater.inflate(R.layout.file, parent, false);
				ImageView imageViewIcon = (ImageView) convertView.findViewById(R.id.fileImageViewIcon);
				TextView textViewPath = (TextView) convertView.findViewById(R.id.fileTextViewPath);

				Drawable icon = index < lastDirIndex ? drawableFolder : drawableFile;
				imageViewIcon.setImageDrawable(icon);
				textViewPath.setText(listPaths.get(index).getName());
				// Only the row matching selectedFileIndex is green; a value of -1 leaves every row
				// black.
				final int color = index == selectedFileIndex ? colorGreen : Color.BLACK;
				textViewPath.setTextColor(color);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						"encountered error, make sure the right resources are in you application", Toast.LENGTH_SHORT)
						.show();
				setContentView(null);
				return null;
			}
			return convertView;
		}

		@Override
		public Object getItem(int index) {
			// Item lookup goes through listPaths by index in the activity's handlers, so getItem
			// and getItemId go unused there.
			return null;
		}

		@Override
		public int getCount() {
			if (listPaths == null)
				return 0;
			else
				return listPaths.size();
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

	}

	/**
	 * Custom comparator to ignore case when comparing subfile paths during
	 * sorting of subfiles.
	 */
	class SortIgnoreCase implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			// toLowerCase uses the default locale before the natural string comparison.
			return o1.toLowerCase().compareTo(o2.toLowerCase());
		}
	}

	/**
	 * Custom listener class for prompting user to enter new folder name.
	 */
	private class FolderMaker implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			EditText et = (EditText) ((AlertDialog) dialog).findViewById(R.id.createFolderEditText);
			// The new folder goes inside selectedFilePath, which is the shown directory unless a
			// row has been selected. On success the browser moves into the new folder.
			final String newPath = selectedFilePath + File.separator + et.getText().toString();
			final File file = new File(newPath);
			if (file.exists())
				G.toast("file already exists");
			else if (!G.runtimeExecutor.createDirectory(file))
				Toast.makeText(context, "Failed to create new folder", Toast.LENGTH_SHORT).show();
			else {
				selectedFilePath = newPath;
				showSubfiles(new File(newPath));
			}

		}
	}

	private class FileDeleter implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// selectedFileIndex was set by the long press that opened this dialog.
			String fileType = selectedFileIndex < lastDirIndex ? "folder" : "file";
			final File file = listPaths.get(selectedFileIndex);
			// On success the parent folder is re-listed, which also clears the selection.
			if (deleteRecursive(file)) {
				selectedFilePath = file.getParent();
				showSubfiles(file.getParentFile());
				Toast.makeText(context, "Successfully deleted " + fileType, Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(context, "Failed to delete file", Toast.LENGTH_SHORT).show();
		}

		boolean deleteRecursive(File file) {
			if (file.isDirectory()) {
				return G.runtimeExecutor.deleteDirectory(file);
			} else
				return G.runtimeExecutor.deleteFile(file);
		}
	}

	private class FileRenamer implements DialogInterface.OnClickListener {
		/**
		 * The first click reads the name and opens a confirmation that reuses this same listener;
		 * the second click renames. onMenuItemClick resets phase1 so that a cancelled confirmation
		 * does not skip the name step next time.
		 */
		boolean phase1 = true;
		String newName = null;
		File renamedFile = null;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The file is looked up again in each phase from the index saved at the long press.
			final File file = listPaths.get(selectedFileIndex);
			if (phase1) {
				EditText et = (EditText) ((AlertDialog) dialog).findViewById(R.id.createFolderEditText);
				newName = et.getText().toString();
				final String renamedFilePath = file.getParent() + File.separator + newName;
				renamedFile = new File(renamedFilePath);
				new CustomDialogBuilder(context).setTitle("Rename file")
						.setMessage(
								Html.fromHtml(String.format("Rename <b>%s</b> to <b>%s</b>?", file.getName(), newName)))
						.setNegativeButton("cancel", null).setPositiveButton("rename", fileRenamer).create().show();
				phase1 = false;
			} else {
				// Whether the target exists is checked at confirmation time, not when the name is
				// typed.
				if (renamedFile.exists())
					G.toast("file already exists");
				else {
					if (G.runtimeExecutor.renameFile(file, renamedFile)) {
						selectedFilePath = file.getParent();
						showSubfiles(file.getParentFile());
						Toast.makeText(context, "Successfully renamed file", Toast.LENGTH_SHORT).show();
					} else
						Toast.makeText(context, "Failed to rename file", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
