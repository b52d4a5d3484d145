/*
 * Shutdown hook that takes the openvpn process before the manager's shutdown, then destroys that
 * process if one existed.
 */
package drarania.connection;

import drarania.util.FinalizerListener;

/**
 * Stops openvpn when the program ends.
 */
final class ConnectionCleanup extends FinalizerListener {
	private final ConnectionManager cm;

	ConnectionCleanup(ConnectionManager cm) {
		this.cm = cm;
	}

	public void run() {
		Process p = cm.getProcess();
		cm.shutdown();
		if (p != null)
			p.destroy();
	}
}
