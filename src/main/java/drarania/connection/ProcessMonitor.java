package drarania.connection;

/**
 * Waits for the openvpn process to end and reports its exit.
 */
final class ProcessMonitor implements Runnable {
	private final Process process;
	private final ConnectionManager cm;

	ProcessMonitor(Process process, ConnectionManager cm) {
		this.process = process;
		this.cm = cm;
	}

	public void run() {
		try {
			cm.onProcessExit(process, process.waitFor());
		} catch (InterruptedException e) {
			ConnectionManager.log.info("Interrupted waiting for openvpn");
		}
	}
}
