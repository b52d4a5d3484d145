package drarania.util.tasks;

import drarania.util.Logger;

/**
 * Records that a connect was asked for.
 */
public class ConnectRequest implements Runnable {
	private final long time = System.currentTimeMillis();

	public void run() {
		Logger.getLogger().info("connect requested at " + new java.util.Date(time));
	}
}
