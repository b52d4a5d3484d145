package drarania.connection;

/**
 * Waits for the openvpn process to end and for the thread that started it to read its output,
 * then reports the exit.
 */
final class ProcessMonitor implements Runnable {
	private final Process process;
	private final ConnectionManager cm;
	private final Thread reader = Thread.currentThread();

	ProcessMonitor(Process process, ConnectionManager cm) {
		this.process = process;
		this.cm = cm;
	}

	public void run() {
		try {
			int exitValue = process.waitFor();
			reader.join(3000);
			cm.onProcessExit(process, exitValue);
		} catch (InterruptedException e) {
			ConnectionManager.log.info("Interrupted waiting for openvpn");
		}
	}
}
