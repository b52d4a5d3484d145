/*
 * Tears the connection down off the caller's thread: disconnect first, then shutdown.
 */
package drarania.connection;

final class AbortThread extends Thread {
	private final ConnectionManager cm;

	AbortThread(ConnectionManager cm, String name) {
		super(name);
		this.cm = cm;
	}

	public void run() {
		cm.disconnect();
		cm.shutdown();
	}
}
