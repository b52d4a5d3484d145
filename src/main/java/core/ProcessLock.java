package core;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import drarania.util.Environment;

/**
 * A lock file in the temp directory, held by the running instance of the program.
 */
public final class ProcessLock {
	private final File file = new File(Environment.getTempDirectory(), "drarania.lock");
	private FileLock lock;

	/** Takes the lock on first use; true while another instance holds it. */
	public synchronized boolean busy() {
		if (lock == null) {
			try {
				lock = new RandomAccessFile(file, "rw").getChannel().tryLock();
			} catch (IOException e) {
				return true;
			}
		}
		return lock == null;
	}

	public String getName() {
		return file.getAbsolutePath();
	}
}
