/*
 * Task that starts the connection manager's network watcher when run.
 */
package drarania.connection;

final class ConnectRunnable implements Runnable {
	private final ConnectionManager cm;

	ConnectRunnable(ConnectionManager cm) {
		this.cm = cm;
	}

	public void run() {
		cm.startWatcher();
	}
}
