/*
 * Thread that passes each line of a process's standard output to the log's writeRaw until the
 * stream ends. A null process makes it return at once, and a read error ends it quietly.
 */
package drarania.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Logs what is left of the process's output until it ends.
 */
final class OutputDrainer extends Thread {
	private final Process process;

	OutputDrainer(String name, Process process) {
		super(name);
		this.process = process;
	}

	public void run() {
		if (process == null)
			return;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = in.readLine()) != null;)
				ConnectionManager.log.writeRaw(line);
		} catch (IOException e) {
		}
	}
}
