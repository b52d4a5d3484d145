package drarania.config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import drarania.util.Environment;

/**
 * The proxy credentials file that openvpn's http-proxy line names: user, then password.
 */
public final class ProxyConfigFile {
	public static File create() throws IOException {
		File f = new File(Environment.getTempDirectory(), "proxy-auth.txt");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write(Settings.getInstance().getProxyUser() + "\n" + Settings.getInstance().getProxyPassword() + "\n");
		}
		return f;
	}
}
