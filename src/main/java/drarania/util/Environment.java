package drarania.util;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Facts about the machine the program runs on.
 */
public final class Environment {
	/** 0 for Windows, 2 for Mac OS, 1 for any other system. */
	public static int getOsType() {
		String os = System.getProperty("os.name").toLowerCase();
		return os.startsWith("windows") ? 0 : os.startsWith("mac") ? 2 : 1;
	}

	public static String getWorkingDirectory() {
		return System.getProperty("user.dir");
	}

	/** The program's own directory under the system temp directory. */
	public static String getTempDirectory() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "drarania");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Lists the interfaces that are up with their addresses; it changes when either changes. */
	public static String getNetworkState() {
		StringBuilder sb = new StringBuilder();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp())
					sb.append(ni.getName()).append(Collections.list(ni.getInetAddresses())).append(" ");
			}
		} catch (SocketException e) {
			sb.append(e.getMessage());
		}
		return sb.toString().trim();
	}

	/** Compares dotted version numbers part by part. */
	public static boolean isVersionAtLeast(String version, String minimum) {
		String[] v = version.split("\\."), m = minimum.split("\\.");
		for (int i = 0; i < m.length; i++) {
			int a = i < v.length ? Integer.parseInt(v[i].replaceAll("\\D.*", "")) : 0;
			int b = Integer.parseInt(m[i]);
			if (a != b)
				return a > b;
		}
		return true;
	}
}
