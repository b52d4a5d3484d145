package drarania.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs helper scripts and logs their output.
 */
public final class ProcessUtility {
	private static final Logger log = Logger.getLogger();

	/** Starts the command and logs its output and error under the given names. */
	public static void run(String[] cmd, String[] env, String outName, String errName)
			throws IOException {
		Process p = Runtime.getRuntime().exec(cmd, env);
		drain(p.getInputStream(), outName);
		drain(p.getErrorStream(), errName);
	}

	/** Runs the command in dir and waits for it; a non-zero exit throws ScriptException. */
	public static void runInDirectory(String[] cmd, File dir) throws IOException, ScriptException,
			InterruptedException {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		drain(p.getInputStream(), cmd[0]);
		int code = p.waitFor();
		if (code != 0)
			throw new ScriptException(cmd[0] + " exited with " + code);
	}

	private static void drain(InputStream in, String name) {
		new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
				for (String line; (line = r.readLine()) != null;)
					log.info(name + ": " + line);
			} catch (IOException e) {
			}
		}, name).start();
	}
}
