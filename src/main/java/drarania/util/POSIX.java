/*
 * Calls the C library's getcwd and chdir through JNA, so the process's own working directory can
 * be read and changed.
 */
package drarania.util;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The C library's current directory calls, through JNA.
 */
public final class POSIX {
	interface CLibrary extends Library {
		CLibrary INSTANCE = Native.load("c", CLibrary.class);

		Pointer getcwd(byte[] buf, int size);

		int chdir(String path);
	}

	public static String getcwd() {
		// Native.toString reads this 4096-byte buffer up to its first zero byte.
		byte[] buf = new byte[4096];
		CLibrary.INSTANCE.getcwd(buf, buf.length);
		return Native.toString(buf);
	}

	public static void chdir(String path) {
		CLibrary.INSTANCE.chdir(path);
	}
}
