/*
 * Builds an exit report. The constructor fixes a one-line summary, and attach adds named text
 * sections in insertion order. run writes the summary, then each section under a "--- name"
 * header, to a new timestamped file in the temp directory, and logs either the success or the
 * write error.
 */
package drarania.util.tasks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import drarania.util.Environment;
import drarania.util.Logger;

/**
 * The report of an openvpn exit; running it writes the report, with what is attached, to a file
 * in the temp directory.
 */
public class ProcessExitEvent implements Runnable {
	private final String summary;
	private final Map<String, String> attachments = new LinkedHashMap<String, String>();

	public ProcessExitEvent(int exitValue, String serverAddress, String remoteHost) {
		summary = "openvpn exited with " + exitValue + ", server " + serverAddress
				+ ", remote host " + remoteHost;
	}

	public void attach(String name, String text) {
		// A repeated name replaces the earlier text but keeps that section's original position.
		attachments.put(name, text);
	}

	public void run() {
		File report = new File(Environment.getTempDirectory(), "exit-" + System.currentTimeMillis() + ".txt");
		try (FileWriter w = new FileWriter(report)) {
			w.write(summary + "\n");
			for (Map.Entry<String, String> e : attachments.entrySet())
				w.write("--- " + e.getKey() + "\n" + e.getValue() + "\n");
			Logger.getLogger().info("Recorded exit report " + report + ": " + summary);
		} catch (IOException e) {
			Logger.getLogger().error("Could not record exit report", e);
		}
	}
}
