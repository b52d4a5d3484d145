package drarania.connection;

import drarania.connection.preflight.PreflightException;

/**
 * Fetches the server's config and starts openvpn off the caller's thread; once the connection is
 * alive it starts the alive thread.
 */
class ConnectThread extends Thread {
	final ConnectionManager cm;

	ConnectThread(ConnectionManager cm, String name) {
		super(name);
		this.cm = cm;
	}

	public void run() {
		try {
			prepare();
			cm.connect();
		} catch (PreflightException e) {
			ConnectionManager.log.error("Preflight failed", e);
			for (ConnectionListener l : cm.connectionListeners)
				l.onMessage("Could not get the server configuration: " + e.getMessage());
			return;
		}
		if (cm.isAlive())
			cm.startAliveThread();
	}

	void prepare() throws PreflightException {
		cm.prepareConnect();
	}
}
