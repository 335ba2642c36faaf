/*
 * Fetches and compares the version code off the main thread, then reports on it. doInBackground
 * may store a new latest code, then compares the stored latest code with the stored code of this
 * app. onPostExecute always calls UI.continueLoading, so startup waits for this task to end.
 */
package com.garvitra.sqliteeditor;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Once a day reads the latest version code from the update address (the updateAddress setting,
 * by default the update_address string), keeps it in the info table and tells the user when it is
 * above the app's code. Startup goes on whatever the check gave.
 */
class IsLatestVersionChecker extends AsyncTask<Void, Void, Boolean>
{
	@Override
	protected Boolean doInBackground(Void... nothing)
	{
		// Whole days since the epoch, so the fetch runs at most once per UTC day; e.g. 2.5 days in
		// millis gives "2".
		String today = String.valueOf(System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS);
		if (!today.equals(readInfo("lastUpdateDate")))
		{
			try
			{
				String address = G.prefs.getString("updateAddress", G.context.getString(R.string.update_address));
				HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				int latestVersionCode = Integer.parseInt(reader.readLine().trim());
				reader.close();
				// Both values are written only after a good read, so a failed fetch is tried again
				// on the next run that day.
				G.infoDatabase.execSQL("update info set value=? where name='latestVersionCode';", new Object[] {latestVersionCode});
				G.infoDatabase.execSQL("update info set value=? where name='lastUpdateDate';", new Object[] {today});
			}
			catch (Exception e)
			{
				G.log("version check failed: ", String.valueOf(e.getMessage()));
			}
		}
		// Compares stored values, so after a failed fetch the last known code still decides.
		return Integer.parseInt(readInfo("latestVersionCode")) > Integer.parseInt(readInfo("code"));
	}

	private static String readInfo(String name)
	{
		Cursor cursor = G.infoDatabase.rawQuery("select value from info where name=?;", new String[] {name});
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}

	@Override
	protected void onPostExecute(Boolean newerVersion)
	{
		if (newerVersion)
		{
			G.toast("A newer version is available");
		}
		UI.continueLoading();
	}
}
