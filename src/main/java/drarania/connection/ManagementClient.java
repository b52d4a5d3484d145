/*
 * Client for openvpn's management interface on loopback. connect must succeed and setListener must
 * be called before the thread starts, because run writes "state on" and hands each received line
 * to the listener until the socket closes. requestShutdown and sendSignal write commands on the
 * same writer and do nothing before connect. interrupt closes the socket so that the blocked read
 * in run ends.
 */
package drarania.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Talks to openvpn's management socket: turns state reports on, hands each line to the listener
 * and sends signals.
 */
final class ManagementClient extends Thread {
	private static final String[] SIGNALS = { "SIGHUP", "SIGTERM", "SIGUSR2", "SIGUSR1" };
	private final short port;
	private ManagementEventListener listener;
	private Socket socket;
	private PrintWriter out;

	ManagementClient(Process process, short port) {
		super("management");
		setDaemon(true);
		this.port = port;
	}

	void setListener(ManagementEventListener listener) {
		this.listener = listener;
	}

	boolean connect() {
		try {
			socket = new Socket("127.0.0.1", port);
			// Autoflush sends each println to openvpn at once.
			out = new PrintWriter(socket.getOutputStream(), true);
			return true;
		} catch (IOException e) {
			ConnectionManager.log.error("Could not reach the management port " + port, e);
			return false;
		}
	}

	public void run() {
		out.println("state on");
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for (String line; (line = in.readLine()) != null;)
				listener.onLine(line);
		} catch (IOException e) {
			ConnectionManager.log.info("management connection closed: " + e.getMessage());
		}
	}

	void requestShutdown() {
		if (out != null)
			out.println("signal SIGTERM");
	}

	/** 3 is the soft restart, SIGUSR1. */
	void sendSignal(int signal) {
		if (out != null)
			out.println("signal " + SIGNALS[signal]);
	}

	/**
	 * Closing the socket unblocks readLine in run, which a plain thread interrupt would not do.
	 */
	public void interrupt() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		super.interrupt();
	}
}
