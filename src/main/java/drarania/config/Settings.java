package drarania.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The program's settings, read from drarania.properties in the working directory (or the file
 * named by -Ddrarania.settings); a missing key takes the default written here.
 */
public final class Settings {
	private static final Settings instance = new Settings();
	private final Properties props = new Properties();
	private short managementPort;

	private Settings() {
		try (FileInputStream in = new FileInputStream(System.getProperty("drarania.settings", "drarania.properties"))) {
			props.load(in);
		} catch (IOException e) {
			System.out.println("No settings file, using defaults: " + e.getMessage());
		}
	}

	public static Settings getInstance() {
		return instance;
	}

	private String get(String key, String def) {
		return props.getProperty(key, def).trim();
	}

	private boolean is(String key) {
		return Boolean.parseBoolean(get(key, "false"));
	}

	public boolean isTraceEnabled() {
		return is("trace");
	}

	public String getServerConfigUrl() {
		return get("server.config.url", "http://127.0.0.1:8808/server.ovpn");
	}

	/** none, auto or custom */
	public String getProxyMode() {
		return get("proxy.mode", "none");
	}

	public String getProxyHost() {
		return get("proxy.host", "");
	}

	public String getProxyPort() {
		return get("proxy.port", "");
	}

	/** "file" writes the proxy user and password to a file that openvpn reads. */
	public String getProxyAuthMode() {
		return get("proxy.auth", "none");
	}

	public String getProxyUser() {
		return get("proxy.user", "");
	}

	public String getProxyPassword() {
		return get("proxy.password", "");
	}

	/** -1 means the default */
	public int getResolvRetry() {
		return Integer.parseInt(get("resolv.retry", "-1"));
	}

	public boolean isVerbose() {
		return is("verbose");
	}

	public boolean isVpnOnly() {
		return is("vpn.only");
	}

	/** Directory that holds the openvpn binary; unset means the one on the PATH. */
	public String getOpenVpnPath() {
		return props.getProperty("openvpn.path");
	}

	public String getConfigFileName() {
		return props.getProperty("config.file", "spotfluxm.ovpn.spf");
	}

	public void setConfigFileName(String name) {
		props.setProperty("config.file", name);
	}

	public short getManagementPort() {
		return managementPort;
	}

	public void setManagementPort(short port) {
		managementPort = port;
	}

	public int getVerbosity() {
		return Integer.parseInt(get("verbosity", "3"));
	}

	public boolean isDhcpDisabled() {
		return is("dhcp.disabled");
	}

	/** seconds */
	public int getReconnectDelay() {
		return Integer.parseInt(get("reconnect.delay", "5"));
	}

	public boolean isWatcherEnabled() {
		return Boolean.parseBoolean(get("watcher.enabled", "true"));
	}
}
