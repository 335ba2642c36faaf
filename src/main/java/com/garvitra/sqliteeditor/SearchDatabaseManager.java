/*
 * Lets the user pick an installed app, then searches that app's data directory in a background
 * task for files that G.fileIsValidDatabase accepts, and lists the hits in a dialog.
 * showInstalledApplications fills a dialog through AppsAdapter, and clicking an app passes its
 * data directory to startSearchIn. DatabaseSearcher then walks the tree, using dirs as a stack and
 * collecting paths in databasesPath, while progress updates feed the in-progress dialog. When the
 * task finishes or is cancelled, permissions are restored through G and the result dialog is
 * shown. One click listener serves both the app list and the result list, telling them apart by
 * the list's view id.
 */
package com.garvitra.sqliteeditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class SearchDatabaseManager implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

	private PackageManager packageManager;
	private List<ApplicationInfo> appsList;
	private ListView listViewApps;
	private AlertDialog appsDialog;
	private AlertDialog searchingDialog;
	private TextView tvSearchingDatabaseCount;
	private TextView tvSearchingCurrentFile;
	private int databaseCount;
	private View viewSearchResult;
	private AlertDialog databasesDialog;
	private DatabaseSearcher databaseSearcher;

	/**
	 * Holds the paths found by the latest search; it is cleared only in onPreExecute, so results
	 * outlive the search for hasLastResult and the result list's adapter.
	 */
	private List<String> databasesPath = new ArrayList<String>();
	/**
	 * Stack of directories still to be listed, touched by the worker thread during a search.
	 */
	private List<File> dirs = new ArrayList<File>();

	class AppsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return appsList.size();
		}

		@Override
		public Object getItem(int position) {
			// onItemClick reads appsList by position, so no item object is needed here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout relativeLayout;
			ApplicationInfo applicationInfo;
			ImageView imageViewIcon;
			TextView tvAppName;
			TextView tvPackageName;

			relativeLayout = (RelativeLayout) convertView;
			applicationInfo = appsList.get(position);

			// A recycled row is reused as is; a new one is inflated only when none is offered.
			if (relativeLayout == null) {
				relativeLayout = (RelativeLayout) G.layoutInflater.inflate(
						R.layout.app_details, null);
			}

			imageViewIcon = (ImageView) relativeLayout
					.findViewById(R.id.appDetailsImageViewIcon);
			tvAppName = (TextView) relativeLayout
					.findViewById(R.id.appDetailsTextViewAppName);
			tvPackageName = (TextView) relativeLayout
					.findViewById(R.id.appDetailsTextViewPackageName);

			imageViewIcon.setImageDrawable(applicationInfo
					.loadIcon(packageManager));
			tvAppName.setText(applicationInfo.loadLabel(packageManager));
			tvPackageName.setHint(applicationInfo.packageName);

			return relativeLayout;
		}
	}

	class DatabaseSearcher extends AsyncTask<File, String, Boolean> {

		@Override
		protected Boolean doInBackground(File... files) {
			int lastIndex;
			File dir;

			// Pushing the root and always popping the last entry makes the walk depth-first: from
			// [root], popping root pushes a and b, and b is listed before a.
			dirs.add(files[0]);

			// If the root can be neither read nor made readable, nothing is searched, yet the task
			// still returns true, so onPostExecute shows an empty result.
			if (files[0].canRead()
					|| G.runtimeExecutor.makeFileWorldReadable(files[0], true)) {
				while ((lastIndex = dirs.size() - 1) != -1) {
					if (isCancelled()) {
						break;
					}

					dir = dirs.get(lastIndex);
					// Removing by int index drops the popped entry without searching the list for
					// an equal File.
					dirs.remove(lastIndex);

					analyzeSubfiles(dir);
				}
			} else {
				G.restorePermissions();
			}

			return true;
		}

		@Override
		protected void onCancelled(Boolean result) {
			super.onCancelled(result);

			// After cancel, onCancelled runs instead of onPostExecute, so it repeats the dismiss,
			// display and restore steps and shows the partial results.
			searchingDialog.dismiss();
			displayDatabasesFound();

			G.restorePermissions();
		}

		void analyzeSubfiles(File dir) {
			File[] subfiles;
			File subfile;
			String path;
			boolean madeReadable;

			subfiles = dir.listFiles();
			// A folder that was deleted or can't be listed gives null and is passed over.
			if (subfiles == null) {
				return;
			}

			for (int index = 0; index < subfiles.length; index++) {
				if (isCancelled()) {
					break;
				}

				subfile = subfiles[index];
				path = subfile.getAbsolutePath();
				madeReadable = false;

				// madeReadable becomes true only when this method itself changed the entry's
				// permission, and entries that can't be made readable are skipped without being
				// reported.
				if (!subfile.canRead()) {
					madeReadable = G.runtimeExecutor.makeFileWorldReadable(
							subfile, false);
					if (!madeReadable) {
						continue;
					}
				}

				// The path is published before the type check, so directories and files alike
				// appear as the current file.
				publishProgress(path);

				if (subfile.isDirectory()) {
					dirs.add(subfile);
				} else {
					// Empty files are skipped before the more costly validity check.
					if (subfile.length() > 0
							&& G.fileIsValidDatabase(path)) {
						// a null value tells onProgressUpdate that a database was found
						publishProgress((String) null);
						databasesPath.add(path);
					}

					// directories keep their permission until the search ends so they can still be listed
					if (madeReadable) {
						G.restoreLastPermission();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			G.restorePermissions();
			searchingDialog.dismiss();
			displayDatabasesFound();

			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Each null value counts one database, so two null updates take the count from 0 to 2,
			// while a path only changes the current-file text.
			if (values[0] != null) {
				tvSearchingCurrentFile.setText(values[0]);
			} else {
				databaseCount++;
			}

			tvSearchingDatabaseCount.setText(databaseCount + "");

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			View view;

			// The count and the dialog fields are reset because the same manager runs successive
			// searches.
			databaseCount = 0;

			view = G.layoutInflater.inflate(R.layout.search_in_progress, null);
			tvSearchingDatabaseCount = (TextView) view
					.findViewById(R.id.searchInProgressDatabaseCount);
			tvSearchingCurrentFile = (TextView) view
					.findViewById(R.id.searchInProgressCurrentFile);

			// The Cancel button sends its click to onClick of G.searchDatabaseManager, which
			// cancels the running task.
			searchingDialog = new CustomDialogBuilder(G.context)
					.setCancelable(false)
					.setView(view)
					.setNeutralButton("Cancel", G.searchDatabaseManager)
					.setTitle("Search in progress...").create();
			tvSearchingDatabaseCount.setText(databaseCount + "");
			tvSearchingCurrentFile.setText("");
			searchingDialog.show();

			// Clearing runs on the UI thread before doInBackground starts, so the worker begins
			// with empty lists.
			databasesPath.clear();
			dirs.clear();

			super.onPreExecute();
		}

	}

	final void showInstalledApplications() {
		packageManager = G.context.getPackageManager();
		appsList = packageManager
				.getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES);
		listViewApps = new ListView(G.context);
		listViewApps.setAdapter(new AppsAdapter());
		listViewApps.setOnItemClickListener(this);
		appsDialog = new AlertDialog.Builder(G.context)
				.setTitle("Search by Applications (for rooted devices)")
				.setView(listViewApps).create();
		appsDialog.show();
	}

	void displayDatabasesFound() {
		ListView listViewDatabases;
		TextView tvDatabasesCount;

		viewSearchResult = G.layoutInflater
				.inflate(R.layout.search_result, null);
		listViewDatabases = (ListView) viewSearchResult
				.findViewById(R.id.searchResulListViewDatabases);
		listViewDatabases.setAdapter(new ArrayAdapter<String>(G.context,
				R.layout.textview_small, databasesPath));
		listViewDatabases.setOnItemClickListener(this);

		tvDatabasesCount = (TextView) viewSearchResult
				.findViewById(R.id.searchResultTextViewDatabaseCount);
		tvDatabasesCount.setText(databasesPath.size() + "");

		if (viewSearchResult.getParent() != null) {
			((ViewGroup) viewSearchResult.getParent())
					.removeView(viewSearchResult);
		}

		databasesDialog = new CustomDialogBuilder(G.context).setView(
				viewSearchResult).setTitle("Search Result").create();

		// Closing the result dialog, by a pick or otherwise, resets G.actionId to -1.
		databasesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				G.actionId = -1;
			}
		});
		databasesDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		File databaseFile;
		String dataDir;

		// Result rows are TextViews whose text is a full path, so the clicked view alone gives the
		// file.
		if (parent.getId() == R.id.searchResulListViewDatabases) {
			databaseFile = new File(((TextView) view).getText().toString());

			if (G.actionId == 17) {
				G.databaseManager.askUserForAlias(databaseFile);
			} else {
				UI.openFileAsDatabaseIfValid(databaseFile);
			}

			// Both branches close the result dialog and, if it is open, the app list.
			databasesDialog.dismiss();

			if (appsDialog != null && appsDialog.isShowing()) {
				appsDialog.dismiss();
			}
		} else {
			// Adapter rows map one to one onto appsList, so the position indexes it directly.
			dataDir = appsList.get(position).dataDir;

			if (dataDir != null) {
				startSearchIn(new File(dataDir));
			} else {
				G.toast("no data directory for this app ");
			}
		}
	}

	void startSearchIn(File dir) {
		// A fresh task is built each time because an AsyncTask instance can be executed only once.
		databaseSearcher = new DatabaseSearcher();
		databaseSearcher.execute(dir);
	}

	boolean hasLastResult() {
		// Stays true after a search that found at least one path, until the next search clears the
		// list.
		return databasesPath.size() > 0;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cancel(true) may interrupt the worker; both loops also check isCancelled, so the walk
		// stops early.
		databaseSearcher.cancel(true);
		G.actionId = -1;
	}

}
