/*
 * Starts helper scripts for tests, sending their combined output to target/<script name>.log. It
 * waits for a local config service on port 8808 by polling, and it reads or writes private state
 * through reflection: the Settings properties and ConnectionManager fields.
 */
package drarania.connection;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import drarania.config.Settings;

/** Starts the stand-ins of stubs/ for a test and reaches into the program's settings. */
final class Loopback {
	static Process start(String... command) throws Exception {
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target/" + new File(command[0]).getName() + ".log")).start();
	}

	static boolean serving() {
		try {
			new URL("http://127.0.0.1:8808/server.ovpn").openStream().close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** stubs/start.sh in the given mode, once the last one is gone and its config service answers. */
	static Process server(String mode) throws Exception {
		// Waits until the previous server has stopped answering, so the new one does not clash
		// with it.
		await(() -> !serving(), 10);
		Process p = start("stubs/start.sh", mode);
		await(Loopback::serving, 30);
		Thread.sleep(500);
		return p;
	}

	/**
	 * Checks every 100 ms, up to seconds*10 times (5 seconds gives 50 tries), then asserts once
	 * more, so a timeout fails the test.
	 */
	static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static Properties settings() throws Exception {
		Field f = Settings.class.getDeclaredField("props");
		f.setAccessible(true);
		return (Properties) f.get(Settings.getInstance());
	}

	/**
	 * Always looks the field up on ConnectionManager, whatever the type of target.
	 */
	static Object field(Object target, String name) throws Exception {
		Field f = ConnectionManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void setField(Object target, String name, Object value) throws Exception {
		Field f = ConnectionManager.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
