package unnamed;

import android.content.Context;

/**
 * Stand-in for the hook of the IDE the app was built in, which sent the app's log to that IDE.
 * The IDE is a host program and is not rebuilt here: start does nothing.
 */
public class LogCatBroadcaster
{
	public static void start(Context context)
	{
	}
}
