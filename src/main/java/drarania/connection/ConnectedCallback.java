/*
 * Runnable that forwards to the connection manager's onConnected when run.
 */
package drarania.connection;

final class ConnectedCallback implements Runnable {
	private final ConnectionManager cm;

	ConnectedCallback(ConnectionManager cm) {
		this.cm = cm;
	}

	public void run() {
		cm.onConnected();
	}
}
