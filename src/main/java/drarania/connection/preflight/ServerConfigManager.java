package drarania.connection.preflight;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import drarania.config.Settings;
import drarania.connection.config.ConnectionConfig;
import drarania.util.Environment;

/**
 * Gets the stored config from the provider's server-config service, saves it in the temp
 * directory under the settings' config file name and returns its connection block.
 */
public final class ServerConfigManager {
	public ConnectionConfig fetchConfig() throws PreflightException {
		String url = Settings.getInstance().getServerConfigUrl();
		try (InputStream in = new URL(url).openStream()) {
			String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			int start = config.indexOf("<connection>");
			int end = config.indexOf("</connection>");
			if (start < 0 || end < start)
				throw new IllegalArgumentException("no connection block in the answer");
			Files.writeString(new File(Environment.getTempDirectory(),
					Settings.getInstance().getConfigFileName()).toPath(), config);
			return new ConnectionConfig(config.substring(start, end) + "</connection>\n");
		} catch (Exception e) {
			throw new PreflightException("server config service " + url + ": " + e.getMessage(), e);
		}
	}
}
