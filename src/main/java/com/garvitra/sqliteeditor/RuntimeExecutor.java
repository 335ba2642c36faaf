/*
 * Runs file operations for the editor, first with plain Java file calls and, where those fail,
 * through one long-lived su shell whose input and output streams stay open between calls.
 * requestRootAccess starts that shell, and the root paths write one command line to it and then
 * busy-wait for a sign of completion: a FileObserver event, a file appearing or vanishing, a
 * marker, or any output at all. For chmod, chown, chgrp, cat, mv and mkdir, any output counts as
 * failure, because these commands print nothing when they succeed. consumeRootInput drains
 * leftover text before each command so it is not read as the next reply. The temp buffer and count
 * field are shared by every method, so calls must not overlap.
 */
package com.garvitra.sqliteeditor;

import android.os.FileObserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class RuntimeExecutor {
	
	/**
	 * Set only by requestRootAccess; copyFile, the chmod/chown/chgrp methods and getFileProperties
	 * check it to pick the root path or return false.
	 */
	private boolean hasRootAccess;
	private Process rootProcess;
	private OutputStream rootOutput;
	private InputStream rootInput;
	/**
	 * A single 1000-byte buffer serves every read, both shell replies and file copies, so a reply
	 * longer than 1000 bytes arrives over several reads.
	 */
	private byte[] temp = new byte[1000];
	private int count;
	/**
	 * Written on the observer's thread and polled in spin loops on the caller's thread; volatile
	 * makes the write visible to the polling loop.
	 */
	private volatile boolean eventHappened;
	/**
	 * Fires at most once: the first matching event sets the flag and stops the watch.
	 */
	private final class MFileObserver extends FileObserver {
		
		MFileObserver(String path, int mask) {
			super(path, mask);
		}

		@Override
		public void onEvent(int event, String path) {
			setEventHappened(true);
			stopWatching();
		}
		
	}
	
	// wraps an argument in single quotes so the root shell takes it literally
	private static String quote(String argument) {
		// Example: a'b becomes 'a'\''b', which closes the quote, adds an escaped quote and reopens
		// it.
		return "'" + argument.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Returns 0 when the reply contains the marker that was sent as a command, 1 when it does not,
	 * and 2 when starting or talking to su throws; stderr is merged into the reply.
	 */
	int requestRootAccess() {
		
		try {
			
			String[] commands = new String[] {"su"};
			ProcessBuilder builder = new ProcessBuilder(commands);
			rootProcess = builder.redirectErrorStream(true).start();
			rootOutput = new BufferedOutputStream(rootProcess.getOutputStream());
			rootInput = new BufferedInputStream(rootProcess.getInputStream());
			rootOutput.write("00rootcheck09\n".getBytes());
			rootOutput.flush();
			// There is no timeout, so this waits until su writes something.
			while(rootInput.available() == 0){}
			// count keeps only the length of the last read, so the marker check sees only the
			// final chunk.
			while(rootInput.available() > 0)
				count = rootInput.read(temp);
			String output = new String(Arrays.copyOf(temp, count));
			if (output.contains("00rootcheck09")) {
				hasRootAccess =  true; 
				return 0;
			} else {
				hasRootAccess =  false;
				return 1;
			}
			
		} catch (IOException e) {
			
			hasRootAccess = false;
			
			return 2;
			
		} finally {
			
			// The shell is kept alive only when the check passed, for later commands.
			if(!hasRootAccess && rootProcess != null) rootProcess.destroy();
			//if all is not fine destroy this process
			
		}
		
	}
	
	/**
	 * Drops only bytes already waiting and does not wait for more; read errors are ignored.
	 */
	private void consumeRootInput() {
		try {
			while(rootInput.available() > 0)
				rootInput.read(temp);
		}catch (IOException e) {}
	}
	
	/**
	 * Synchronized and volatile because the observer thread sets the flag while the caller polls it.
	 */
	void setEventHappened(boolean happened) {
		synchronized (this) {
			eventHappened = happened;
		}
	}
	
	/**
	 * Example: "rwxr-x---" gives user 4+2+1=7, group 4+1=5 and other 0, so the result is "750".
	 * Characters past index 8 are ignored.
	 */
	String getNumericalPermission(String alphabeticPermission) {
		
		int user = 0, group = 0, other = 0, equivalentNumber;
		for (int i = 0; i < alphabeticPermission.length(); i++) {
			equivalentNumber = getEquivalentNumber(alphabeticPermission.charAt(i)); 
			switch (i) {
			case 0:
			case 1:
			case 2:
				user += equivalentNumber;
				break;
			case 3:
			case 4:
			case 5:
				group += equivalentNumber;
				break;
			case 6:
			case 7:
			case 8:
				other += equivalentNumber;
				break;
			}
		}
			
		return String.format("%s%s%s", user, group, other);
		
	}
	
	/**
	 * Any other character, including '-', 's' and 't', counts as 0.
	 */
	private int getEquivalentNumber(char permissionValue) {
		
		switch(permissionValue) {
		case 'r': return 4;
		case 'w': return 2;
		case 'x': return 1;
		}
		
		return 0;
		
	}
	
	private boolean makeFileWorldReadable(File file) {
		
		consumeRootInput();
		
		String filePath = file.getAbsolutePath(), permission;
		// Null when ls failed or did not print a listing; nothing is changed then.
		if ((permission = getFilePermission(filePath)) == null)
			return false;
		
		try {
			
			// Adds read for all, and search on directories, then prints a marker once chmod has
			// ended: a file under a folder that denies search stays unreadable after it.
			rootOutput.write(String.format("chmod a+rX %s; echo 00chmodded09\n", quote(filePath)).getBytes());
			rootOutput.flush();
			String output = "";
			// Reads pile up until the marker appears, because chmod's error text may arrive first.
			while (!output.contains("00chmodded09")) {
				while (rootInput.available() == 0) {}
				count = rootInput.read(temp);
				output += new String(Arrays.copyOf(temp, count));
			}
			// Readability is checked from this app's own process, not as root.
			if (file.canRead()) {
				
				// Records the path with its mode from before the chmod, and only on success.
				G.permissions.add(new String[] {filePath, permission});
				
				return true;
				
			} else {
				
				consumeRootInput();
				
			}
	
			
		} catch (IOException e) {
			
			G.log("error in making file readable");
			
		}
		
		G.log("failed to made readable ", filePath);
		
		return false;
		
	}
	
	/**
	 * With parents, it chmods the file and then each folder above it in turn, until the original
	 * file becomes readable or the top is passed.
	 */
	boolean makeFileWorldReadable(File file, boolean withParents) {
		
		File tempFile = file;
		
		if (!hasRootAccess) return false;
		
		if (!withParents) return makeFileWorldReadable(file);
		
		while(!file.canRead()) {
			
			makeFileWorldReadable(tempFile);
			
			// getParentFile returns null above "/", which ends the climb.
			if ((tempFile = tempFile.getParentFile()) == null)
				break;
			
		}
		
		return file.canRead();
		
	}
	
	/**
	 * Returns the ls -ld line split on whitespace; index 0 is the mode string, such as
	 * "-rw-rw----".
	 */
	String[] getFileProperties(String filePath) {
		
		String[] out = null;
		
		if (hasRootAccess) {
			
			String command = String.format("ls -ld %s\n", quote(filePath));
			
			try {
				
				consumeRootInput();
				
				rootOutput.write(command.getBytes());
				rootOutput.flush();
				while(rootInput.available() == 0){}
				count = rootInput.read(temp);
				String output = new String(Arrays.copyOf(temp, count));
				// Accepts only a file, folder or link line, so an error message yields null.
				if ("-dl".contains(String.valueOf(output.charAt(0))))
					out = output.split("\\s+");
				
			} catch (Exception e) {
				
				G.log("error in getting file permission as root: ", e.getMessage());
				
			}
			
		} else {
			
			Process lsProcess = null;
			String[] lsCommand = new String[] {"ls", "-ld", filePath};
			try {
				
				lsProcess = Runtime.getRuntime().exec(lsCommand);
				// Output is read only after ls has exited with status 0.
				if (lsProcess.waitFor() == 0) {
					count = lsProcess.getInputStream().read(temp);
					out = new String(Arrays.copyOf(temp, count)).split("\\s+");
				}
				
			} catch (Exception e) {
				
				G.log("error in getting file permission as user: ", e.getMessage());
				
			}
			
			if (lsProcess != null) lsProcess.destroy();
			
		} return out;
		
	}
	
	private String getFilePermission(String filePath) {
		
		String properties[] = getFileProperties(filePath);
		
		if (properties == null) return null;
		
		// Skips the type character and takes the nine mode letters: "drwxr-x--x" gives
		// "rwxr-x--x", which gives "751".
		return getNumericalPermission(properties[0].substring(1, 10));
		
	}
	
	boolean copyFile(File sourceFile, File destinationFile) {
		
		String source = sourceFile.getAbsolutePath();
		String destination = destinationFile.getAbsolutePath();
		boolean out = false;
		
		// canWrite is false for a destination that does not exist yet, so new files take the root
		// path.
		if (sourceFile.canRead() && destinationFile.canWrite()) {
			
			FileOutputStream fos = null;
			FileInputStream fis = null;
			try {
				
				fos = new FileOutputStream(destinationFile);
				fis = new FileInputStream(sourceFile);
				while (fis.available() > 0) {
					count = fis.read(temp);
					fos.write(temp, 0, count);
				}
				fos.flush();
				out = true;
				
			} catch (Exception e) {
				
				G.log("error in copying file normally: ", e.getMessage());
				
			} try {
				
				if (fis != null) fis.close();
				if (fos != null) fos.close();
				
			} catch (IOException e) {}
			
		} else if(hasRootAccess){
			
			consumeRootInput();
			
			String command = String.format("cat %s > %s\n", quote(source),
				quote(destination));
			
			try {
				
				// A destination that is not there yet can't be watched, so its folder is.
				MFileObserver fileObserver = new MFileObserver(destinationFile.exists() ? destination
						: destinationFile.getParent(), FileObserver.CLOSE_WRITE);
				// The flag is cleared before watching starts, so an earlier event cannot end this
				// wait.
				setEventHappened(false);
				fileObserver.startWatching();
				rootOutput.write(command.getBytes());
				rootOutput.flush();
				
				// Ends when the watched target is closed after writing or when the shell prints
				// something. When the folder is watched, any file closed there ends the wait.
				while (!eventHappened && rootInput.available() == 0) {}
				fileObserver.stopWatching();
				
				// Success means cat printed nothing.
				out = rootInput.available() == 0;
				consumeRootInput();
				
			} catch (IOException e) {}
			
		}
		
		return out;
		
	}
	
	/**
	 * The mode is passed as given, for example "660" or "a+r"; an ATTRIB event on the path shows
	 * that chmod took effect.
	 */
	boolean changeFilePermission(String filePath, String permission) {
		
		if (!hasRootAccess) return false;
		
		String command = String.format("chmod %s %s\n", quote(permission), quote(filePath));
		
		boolean out = false;
		
		consumeRootInput();
		
		try {
			
			MFileObserver fileObserver = new MFileObserver(filePath,
					FileObserver.ATTRIB);
			setEventHappened(false);
			fileObserver.startWatching();
			rootOutput.write(command.getBytes());
			rootOutput.flush();
			
			while (!eventHappened && rootInput.available() == 0) {}
			fileObserver.stopWatching();
			
			out = rootInput.available() == 0;
			consumeRootInput();
			
		} catch (IOException e) {
			
			G.log("error in changing file permission");
			
		}
		
		return out;
		
	}
	
	/**
	 * Works like changeFilePermission, with chgrp in place of chmod.
	 */
	boolean changeFileGroup(String filePath, String groupName) {
		
		if (!hasRootAccess) return false;
		
		String command = String.format("chgrp %s %s\n", quote(groupName), quote(filePath));
		
		boolean out = false;
		
		consumeRootInput();
		
		try {
			
			MFileObserver fileObserver = new MFileObserver(filePath,
					FileObserver.ATTRIB);
			setEventHappened(false);
			fileObserver.startWatching();
			rootOutput.write(command.getBytes());
			rootOutput.flush();
			
			while (!eventHappened && rootInput.available() == 0) {}
			fileObserver.stopWatching();
			
			out = rootInput.available() == 0;
			consumeRootInput();
			
		} catch (IOException e) {
			
			G.log("error in changing file group");
			
		}
		
		return out;
		
	}
	
	/**
	 * Works like changeFilePermission, with chown in place of chmod.
	 */
	boolean changeFileOwner(String filePath, String ownerName) {
		
		if (!hasRootAccess) return false;
		
		String command = String.format("chown %s %s\n", quote(ownerName), quote(filePath));
		
		boolean out = false;
		
		consumeRootInput();
		
		try {
			
			MFileObserver fileObserver = new MFileObserver(filePath,
					FileObserver.ATTRIB);
			setEventHappened(false);
			fileObserver.startWatching();
			rootOutput.write(command.getBytes());
			rootOutput.flush();
			
			while (!eventHappened && rootInput.available() == 0) {}
			fileObserver.stopWatching();
			
			out = rootInput.available() == 0;
			consumeRootInput();
			
		} catch (IOException e) {
			
			G.log("error in changing file owner");
			
		}
		
		return out;
		
	}
	
	boolean deleteFile(File file) {

		// The rm fallback runs only when the plain delete fails.
		boolean deleted = file.delete();
		
		if (!deleted) {
			
			String filePath = file.getAbsolutePath();

			String command = String.format("rm %s\n", quote(filePath));

			consumeRootInput();

			try {

				rootOutput.write(command.getBytes());
				rootOutput.flush();

				while (file.isFile() && rootInput.available() == 0) {
				}

				// The result comes from the file's state, not from the shell's output.
				deleted = !file.isFile();
				consumeRootInput();

			} catch (IOException e) {

				G.log("error in deleting file");

			}

		}
		
		return deleted;
		
	}
	
	boolean deleteDirectory(File file) {
		
		// File.delete removes only empty folders; rm -r also removes their contents.
		boolean deleted = file.delete();
		
		if (!deleted) {
			
			String filePath = file.getAbsolutePath();

			String command = String.format("rm -r %s\n", quote(filePath));

			consumeRootInput();

			try {

				rootOutput.write(command.getBytes());
				rootOutput.flush();

				while (file.isDirectory() && rootInput.available() == 0) {
				}

				deleted = !file.isDirectory();
				consumeRootInput();

			} catch (IOException e) {

				G.log("error in deleting file");

			}

		}
		
		return deleted;
		
	}
	
	boolean createDirectory(File file) {
		
		
		boolean created = false;
		
		try {
			
			// mkdirs also returns false when the folder already exists; mkdir -p then succeeds and
			// prints nothing.
			created = file.mkdirs();
			
			if (!created) {
				
				String dirPath = file.getAbsolutePath();
				
				String command = String.format("mkdir -p %s\n", quote(dirPath));
				
				consumeRootInput();
				
				rootOutput.write(command.getBytes());
				rootOutput.flush();
				
				while (!file.exists() && rootInput.available() == 0) {}
				
				// Success means mkdir printed nothing.
				created = rootInput.available() == 0;
				consumeRootInput();
				
			}
			
		} catch (IOException e) {}
		
		return created;
		
	}
	
	boolean renameFile(File fromFile, File toFile) {
		
		boolean renamed = fromFile.renameTo(toFile);
		
		if (!renamed) {
			
			String fromPath = fromFile.getAbsolutePath(), toPath = toFile.getAbsolutePath();
			
			String command = String.format("mv %s %s\n", quote(fromPath), quote(toPath));
			
			consumeRootInput();
			
			try {
				
				rootOutput.write(command.getBytes());
				rootOutput.flush();
				
				// Waits until the target exists or the shell reports something.
				while (!toFile.exists() && rootInput.available() == 0) {}
				
				renamed = rootInput.available() == 0;
				consumeRootInput();
				
			} catch (IOException e) {}
			
		}
		
		return renamed;
		
	}
	
}
