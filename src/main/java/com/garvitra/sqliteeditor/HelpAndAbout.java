/*
 * Joins the help strings with blank lines into one message dialog, and builds the about message
 * from the lite app name and the disclaimer.
 */
package com.garvitra.sqliteeditor;

/**
 * The help text, from the help_* strings, and the about text with the disclaimer.
 */
class HelpAndAbout
{
	/**
	 * Their order here is the order the help shows.
	 */
	private static final int[] helpIds = {R.string.help_open, R.string.help_create, R.string.help_view_contents,
			R.string.help_rename_column, R.string.help_rename_table, R.string.help_add_row, R.string.help_delete_row,
			R.string.help_add_column, R.string.help_delete_column, R.string.help_add_table, R.string.help_delete_table,
			R.string.help_copy_columns, R.string.help_tip1, R.string.help_tip2};

	void showHelp()
	{
		StringBuilder help = new StringBuilder();
		for (int id : helpIds)
		{
			help.append(G.context.getString(id)).append("\n\n");
		}
		// trim drops the blank lines after the last entry.
		G.showMessageDialog("Help", help.toString().trim(), null);
	}

	void showAbout()
	{
		G.showMessageDialog("About", G.context.getString(R.string.app_name_lite) + "\n\n" + G.context.getString(R.string.disclaimer), null);
	}
}
