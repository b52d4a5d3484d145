package drarania.connection;

/**
 * Brings a dropped connection back after the reconnect delay.
 */
public final class Reconnector {
	public void reconnect() {
		ConnectionManager cm = ConnectionManager.getInstance();
		cm.resetReconnectDelay();
		cm.startRecoveryThread();
	}
}
