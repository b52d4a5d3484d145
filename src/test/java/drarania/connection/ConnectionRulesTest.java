/*
 * Checks ConnectionManager's private helpers and its exit and abort handling by calling them
 * through reflection on the shared singleton. Config rewriting is tested for each proxy mode,
 * along with shell quoting, the port check and the error matcher. Because every test changes the
 * same instance and the live settings, tearDown puts proxy mode, retry count, the connect request
 * flag and the state back after each one.
 */
package drarania.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import drarania.config.Settings;
import drarania.connection.config.ConnectionConfig;
import drarania.connection.errorhandling.ErrorHandlerImpl;

/** The rules the jobs rest on. */
public class ConnectionRulesTest {
	final ConnectionManager cm = ConnectionManager.getInstance();
	/**
	 * A list shared with ConnectionJobsTest; the exit test clears it and then reads its first
	 * entry.
	 */
	final List<String> told = ConnectionJobsTest.told;

	@After
	public void tearDown() throws Exception {
		// The live Properties object of Settings, so setting a value here changes what the
		// singleton reads.
		Properties p = Loopback.settings();
		p.setProperty("proxy.mode", "none");
		p.setProperty("resolv.retry", "-1");
		cm.setConnectRequested(false);
		cm.state.set(ConnectionStatus.DISCONNECTED);
	}

	/**
	 * The type must match the declared parameter exactly: a short parameter needs short.class, not
	 * Short.class.
	 */
	static Object call(String name, Class<?> type, Object arg) throws Exception {
		Method m = ConnectionManager.class.getDeclaredMethod(name, type);
		m.setAccessible(true);
		return m.invoke(ConnectionManager.getInstance(), arg);
	}

	/**
	 * Writes a temporary config holding one connection block and installs a new block. It then
	 * checks that the input file was deleted and returns the rewritten text.
	 */
	String rewrite() throws Exception {
		File in = File.createTempFile("stored", ".ovpn");
		Files.writeString(in.toPath(), "client\n<connection>\nremote old 1\n</connection>\nverb 3\n");
		Loopback.setField(cm, "connectionConfig", new ConnectionConfig("<connection>\nremote new 2\n</connection>\n"));
		File out = (File) call("writeConfigWithProxy", File.class, in);
		assertFalse(in.exists());
		return Files.readString(out.toPath());
	}

	@Test
	public void rewritesConfigForEachProxyMode() throws Exception {
		String block = "<connection>\nremote new 2\n</connection>\nverb 3\n";
		// The old block is replaced in place, and the lines around it are kept.
		assertEquals("client\nresolv-retry 3\n" + block, rewrite());

		Properties p = Loopback.settings();
		p.setProperty("proxy.mode", "custom");
		p.setProperty("resolv.retry", "5");
		String auth = new File(System.getProperty("java.io.tmpdir"), "drarania/proxy-auth.txt").getAbsolutePath();
		// Custom mode adds an http-proxy line that ends with the quoted path of a credentials
		// file. The next line checks what was written to that file.
		assertEquals("client\nhttp-proxy 127.0.0.1 8889 \"" + auth + "\"\nresolv-retry 5\n" + block, rewrite());
		assertEquals("drarania\nsecret\n", Files.readString(new File(auth).toPath()));

		p.setProperty("proxy.mode", "auto");
		// In auto mode with no proxy host set, no proxy line is written.
		Loopback.setField(cm, "proxyHost", null);
		assertEquals("client\nresolv-retry 5\n" + block, rewrite());
		Loopback.setField(cm, "proxyHost", "127.0.0.1");
		Loopback.setField(cm, "proxyPort", "8888");
		assertEquals("client\nhttp-proxy 127.0.0.1 8888\nresolv-retry 5\n" + block, rewrite());
	}

	@Test
	public void quotesPathsAndFindsFreePorts() throws Exception {
		assertEquals("/opt/my\\ vpn/openvpn", call("quoteForShell", String.class, "/opt/my vpn/openvpn"));
		assertEquals("/usr/sbin/openvpn", call("quoteForShell", String.class, "/usr/sbin/openvpn"));
		// Holding port 19999 open makes isPortFree return false for it.
		try (ServerSocket s = new ServerSocket(19999)) {
			assertEquals(false, call("isPortFree", short.class, (short) s.getLocalPort()));
		}
	}

	@Test
	public void matchesOnlyFatalLines() {
		assertEquals(101, ErrorHandlerImpl.getInstance().match("Cannot load inline certificate file").getCode());
		assertNull(ErrorHandlerImpl.getInstance().match("Options error: --proto tcp is ambiguous"));
	}

	@Test
	public void processExitTakesTheRightBranch() throws Exception {
		// This process has already ended; the call below passes a different process, and the state
		// must stay unchanged.
		Process p = new ProcessBuilder("true").start();
		p.waitFor();
		Loopback.setField(cm, "openVpnProcess", p);
		Loopback.setField(cm, "lastError", null);
		cm.state.set(ConnectionStatus.IN_PROGRESS);
		cm.onProcessExit(new ProcessBuilder("true").start(), 0);
		assertTrue(cm.state.is(ConnectionStatus.IN_PROGRESS));

		told.clear();
		cm.setConnectRequested(false);
		// When the tracked process exits with code 1 and no connect was requested, the error
		// message is reported and the state becomes ERROR.
		cm.onProcessExit(p, 1);
		assertEquals("Unexpected connection error", told.get(0));
		assertTrue(cm.state.is(ConnectionStatus.ERROR));

		// The same exit ends in DISCONNECTED when a connect has been requested.
		Loopback.setField(cm, "openVpnProcess", p);
		cm.state.set(ConnectionStatus.IN_PROGRESS);
		cm.setConnectRequested(true);
		cm.onProcessExit(p, 1);
		assertTrue(cm.state.is(ConnectionStatus.DISCONNECTED));
	}

	@Test
	public void abortActsOnlyOnARunningConnection() throws Exception {
		// In these states abort must leave the state unchanged; the sleep gives any asynchronous
		// change time to appear.
		for (ConnectionStatus s : new ConnectionStatus[] { ConnectionStatus.SHOULD_STOP, ConnectionStatus.ERROR }) {
			cm.state.set(s);
			cm.abortConnection();
			Thread.sleep(300);
			assertTrue(cm.state.is(s));
		}
		cm.state.set(ConnectionStatus.IN_PROGRESS);
		cm.abortConnection();
		Loopback.await(() -> cm.state.is(ConnectionStatus.DISCONNECTED), 5);
	}
}
