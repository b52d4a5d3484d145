package drarania.connection;

/**
 * Windows only: gives the TUN/TAP adapter time to come up, then restarts the connection.
 */
final class TunWaitThread extends Thread {
	private final ConnectionManager cm;

	TunWaitThread(ConnectionManager cm) {
		this.cm = cm;
	}

	public void run() {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			return;
		}
		cm.sendManagementSignal();
	}
}
