/*
 * Every two seconds, while watching is enabled and the manager is active, compares the network
 * state with the last poll and signals openvpn when it changed and the connection is alive.
 */
package drarania.connection;

import drarania.util.Environment;

/**
 * Soft-restarts a live connection when the machine's network changes.
 */
final class WatcherThread extends Thread {
	private final ConnectionManager cm;

	WatcherThread(ConnectionManager cm, String name) {
		super(name);
		this.cm = cm;
	}

	public void run() {
		String last = Environment.getNetworkState();
		while (cm.watcherEnabled && cm.isActive()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
			String now = Environment.getNetworkState();
			if (!now.equals(last) && cm.isAlive()) {
				ConnectionManager.log.info("Network changed to " + now + ", restarting the connection");
				cm.sendManagementSignal();
			}
			// Updated even while the connection is not alive, so a change seen while down does not
			// trigger a signal later.
			last = now;
		}
	}
}
