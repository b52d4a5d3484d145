package drarania.connection;

/**
 * Logs the management lines and runs the registered callbacks when openvpn reports CONNECTED.
 */
final class ManagementEventListener {
	private final ConnectionManager cm;

	ManagementEventListener(ConnectionManager cm) {
		this.cm = cm;
	}

	void onLine(String line) {
		ConnectionManager.log.info("management: " + line);
		if (line.startsWith(">STATE:") && line.contains(",CONNECTED,"))
			core.CallbackRegistry.getInstance().fire();
	}
}
