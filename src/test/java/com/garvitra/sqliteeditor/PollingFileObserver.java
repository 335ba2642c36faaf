/*
 * A Robolectric shadow for FileObserver. It records the watched path from either constructor. On
 * startWatching it polls the file's unix change time on a daemon thread for about five seconds,
 * then sends one ATTRIB event to the real observer. The event fires whether or not the time
 * changed, and stopWatching does nothing, so every start gives exactly one callback. Only the
 * first file of a list is watched.
 */
package com.garvitra.sqliteeditor;

import android.os.FileObserver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Test shadow: Robolectric's FileObserver never reports ATTRIB, so this one polls the file's change time. */
@Implements(FileObserver.class)
public class PollingFileObserver
{
	@RealObject
	private FileObserver real;
	private String path;

	@Implementation
	protected void __constructor__(String path, int mask)
	{
		this.path = path;
	}

	@Implementation
	protected void __constructor__(List<File> files, int mask)
	{
		this.path = files.get(0).getPath();
	}

	private Object changeTime() throws Exception
	{
		// The unix attribute view must be supported by the file system. A failed read inside the
		// polling thread ends the wait early, and the event still fires.
		return Files.getAttribute(Paths.get(path), "unix:ctime");
	}

	@Implementation
	protected void startWatching() throws Exception
	{
		Object before = changeTime();
		Thread thread = new Thread(() -> {
			try
			{
				// 5000 rounds, each sleeping at least 1 ms, bound the wait at roughly five seconds
				// or more.
				for (int i = 0; i < 5000 && before.equals(changeTime()); i++)
				{
					Thread.sleep(1);
				}
			}
			catch (Exception e)
			{
			}
			// The callback runs on the polling thread, not on the main looper.
			real.onEvent(FileObserver.ATTRIB, path);
		});
		// A daemon thread cannot keep the JVM alive if a poll is still running after the tests
		// end.
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected void stopWatching()
	{
	}
}
