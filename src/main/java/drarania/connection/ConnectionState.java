package drarania.connection;

/**
 * The connection's current status, shared by the manager and its threads.
 */
final class ConnectionState {
	private volatile ConnectionStatus status;

	ConnectionState(ConnectionManager cm, byte initial) {
		this.status = ConnectionStatus.values()[initial];
	}

	boolean is(ConnectionStatus... any) {
		for (ConnectionStatus s : any)
			if (status == s)
				return true;
		return false;
	}

	void set(ConnectionStatus s) {
		ConnectionManager.log.info("state " + status + " -> " + s);
		status = s;
	}

	public String toString() {
		return status.toString();
	}
}
