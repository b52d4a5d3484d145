package drarania.connection;

/**
 * Waits the reconnect delay, then restores the connection.
 */
final class AliveThread extends Thread {
	private final ConnectionManager cm;

	AliveThread(ConnectionManager cm) {
		super("alive");
		this.cm = cm;
	}

	public void run() {
		try {
			Thread.sleep(cm.reconnectDelayMs);
		} catch (InterruptedException e) {
			return;
		}
		cm.restoreConnection();
	}
}
