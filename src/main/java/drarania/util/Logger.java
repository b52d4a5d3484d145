package drarania.util;

import drarania.config.Settings;

/**
 * Prints the program's log to the console and keeps a copy for exit reports.
 */
public final class Logger {
	private static final Logger instance = new Logger();
	private static final StringBuffer contents = new StringBuffer();
	private boolean prefixEnabled = true;

	public static Logger getLogger() {
		return instance;
	}

	public synchronized void writeRaw(String text) {
		String line = prefixEnabled ? "[" + Thread.currentThread().getName() + "] " + text : text;
		contents.append(line).append("\n");
		System.out.println(line);
	}

	public void info(String text) {
		writeRaw(text);
	}

	public void error(Object o) {
		writeRaw("ERROR " + o);
	}

	public void error(String text, Throwable t) {
		writeRaw("ERROR " + text + ": " + t);
	}

	public void record(Object o) {
		writeRaw("record: " + o);
	}

	public void setPrefixEnabled(boolean enabled) {
		prefixEnabled = enabled;
	}

	/** Logs the method that called it, when tracing is on. */
	public static void traceCall(Object o) {
		if (Settings.getInstance().isTraceEnabled())
			instance.writeRaw("trace: " + o.getClass().getSimpleName() + "."
					+ Thread.currentThread().getStackTrace()[2].getMethodName());
	}

	public static String getLogContents() {
		return contents.toString();
	}
}
