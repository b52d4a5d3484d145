package drarania.util;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * The C library's current directory calls, through JNA.
 */
public final class POSIX {
	interface CLibrary extends Library {
		CLibrary INSTANCE = Native.load("c", CLibrary.class);

		String getcwd(byte[] buf, int size);

		int chdir(String path);
	}

	public static String getcwd() {
		return CLibrary.INSTANCE.getcwd(new byte[4096], 4096);
	}

	public static void chdir(String path) {
		CLibrary.INSTANCE.chdir(path);
	}
}
