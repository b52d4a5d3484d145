/*
 * Runs the program from a console. main wires the shared connection manager to the settings and to
 * a listener that prints errors and messages. It then reads standard input until end of input or
 * "quit", maps each trimmed word to a connection manager call, and exits the JVM. The static
 * getters hand out the settings and manager singletons, plus a process-wide reconnector, a thread
 * map and an uncaught-exception handler that logs through the logger.
 */
package drarania;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import drarania.config.Settings;
import drarania.connection.ConnectionListener;
import drarania.connection.ConnectionManager;
import drarania.connection.Reconnector;
import drarania.util.Logger;

/**
 * The program's start: reads the commands connect, disconnect, signal, status and quit from
 * standard input.
 */
public final class Drarania {
	private static final Reconnector reconnector = new Reconnector();
	private static final Map<String, Thread> threads = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		ConnectionManager cm = getConnectionManager();
		cm.setConfig(Settings.getInstance());
		cm.addConnectionListener(new ConnectionListener() {
			public void onError(String message, int code, boolean fatal) {
				System.out.println("ERROR " + code + ": " + message);
			}

			public void onMessage(String message) {
				System.out.println("MESSAGE: " + message);
			}
		});
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The loop stops on end of input as well as on quit, and trimming lets " connect " match.
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			switch (line.trim()) {
			case "connect":
				cm.onConnectButtonPressed();
				break;
			case "disconnect":
				cm.abortConnection();
				break;
			case "signal":
				// A NullPointerException from the signal call is reported as there being no
				// management connection yet, and the loop goes on.
				try {
					cm.sendManagementSignal();
				} catch (NullPointerException e) {
					System.out.println("No management connection yet");
				}
				break;
			case "status":
				System.out.println("status: " + (cm.isAlive() ? "ALIVE" : cm.isInProgress() ? "IN_PROGRESS"
						: "not connected") + ", server " + cm.getServerAddress() + ", link " + cm.linkProtocol);
				break;
			default:
				System.out.println("commands: connect, disconnect, signal, status, quit");
			}
		}
		// System.exit runs any registered shutdown hooks, including FinalizerListener instances,
		// before the JVM ends.
		System.exit(0);
	}

	public static Settings getPreferences() {
		return Settings.getInstance();
	}

	public static ConnectionManager getConnectionManager() {
		return ConnectionManager.getInstance();
	}

	public static Reconnector getReconnector() {
		return reconnector;
	}

	public static Map<String, Thread> getThreads() {
		return threads;
	}

	public static Thread.UncaughtExceptionHandler getExceptionHandler() {
		// Each call builds a new handler, which logs the failing thread's name with the throwable.
		return (t, e) -> Logger.getLogger().error("Uncaught in " + t.getName(), e);
	}
}
