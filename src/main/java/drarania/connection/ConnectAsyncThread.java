package drarania.connection;

import drarania.connection.preflight.PreflightException;
import drarania.connection.preflight.ServerConfigManager;

/**
 * The connect thread that restoreConnection starts.
 */
final class ConnectAsyncThread extends ConnectThread {
	ConnectAsyncThread(ConnectionManager cm, String name, boolean recover) {
		super(cm, name);
	}

	/**
	 * restoreConnection has already set IN_PROGRESS, so prepareConnect fetches nothing; the stored
	 * config that the launch reads is fetched again here.
	 */
	void prepare() throws PreflightException {
		super.prepare();
		if (cm.isInProgress())
			new ServerConfigManager().fetchConfig();
	}
}
