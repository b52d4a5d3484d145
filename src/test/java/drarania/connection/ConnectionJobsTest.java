/*
 * Integration tests that drive the shared connection manager against a loopback VPN server and
 * proxies started through Loopback, waiting with Loopback.await for each expected condition. A
 * static listener gathers every error and message into told. setUp adds a listener that records
 * event names and applies per-test setting overrides, and tearDown shuts the manager down and ends
 * any server or proxy. Because the manager is a singleton, its state carries from one test to the
 * next. The last test runs the program itself in a second JVM and types to it over standard input.
 */
package drarania.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import drarania.config.Settings;
import drarania.events.EventBus;
import drarania.util.Environment;
import drarania.util.Logger;

/** The jobs, run against the loopback VPN server of stubs/start.sh. */
public class ConnectionJobsTest {
	static final ConnectionManager cm = ConnectionManager.getInstance();
	static final List<String> told = new CopyOnWriteArrayList<String>();
	static {
		cm.addConnectionListener(new ConnectionListener() {
			public void onError(String message, int code, boolean fatal) {
				told.add(code + ":" + message);
			}

			public void onMessage(String message) {
				told.add(message);
			}
		});
	}
	/**
	 * JUnit makes a new test object per test, so each test reads only its own list, though earlier
	 * tests' listeners stay on the bus.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();
	Process server, proxy;

	@Before
	public void setUp() throws Exception {
		cm.setConfig(Settings.getInstance());
		Properties p = Loopback.settings();
		p.setProperty("proxy.mode", "none");
		p.setProperty("reconnect.delay", "1");
		p.setProperty("server.config.url", "http://127.0.0.1:8808/server.ovpn");
		told.clear();
		((EventBus) Loopback.field(cm, "eventBus")).addListener(e -> events.add(e.getName()));
	}

	@After
	public void tearDown() throws Exception {
		cm.shutdown();
		for (Process p : new Process[] { proxy, server })
			if (p != null) {
				p.destroy();
				p.waitFor();
			}
	}

	/** Alive, and the connect thread has read the output to its end and deleted the config. */
	static boolean up() {
		try {
			return cm.isAlive() && cm.getServerAddress() != null && !((File) Loopback.field(cm, "configFile")).exists();
		} catch (Exception e) {
			return false;
		}
	}

	static int count(String text) {
		// Counts occurrences of a regex: a limit of -1 keeps trailing empty parts, so "aXbX" split
		// on "X" gives three parts and a count of 2; without it the count would be 1.
		return Logger.getLogContents().split(text, -1).length - 1;
	}

	@Test
	public void connectSignalAndDisconnect() throws Exception {
		server = Loopback.server("udp");
		cm.onConnectButtonPressed();
		Loopback.await(ConnectionJobsTest::up, 30);
		assertEquals("UDP", cm.linkProtocol);
		assertEquals("127.0.0.1:11940", cm.getServerAddress());
		assertTrue(events.contains("connected"));
		Loopback.await(() -> cm.watcherThread != null && cm.watcherThread.isAlive(), 5);

		Process first = cm.getProcess();
		// A second connect press while alive must replace the openvpn process, and the old one
		// must have ended.
		cm.onConnectButtonPressed();
		Loopback.await(() -> cm.getProcess() != first && up(), 30);
		assertFalse(first.isAlive());

		// Counting before the signal lets the await wait for a fresh CONNECTED report rather than
		// an old one.
		int connected = count(",CONNECTED,SUCCESS");
		cm.sendManagementSignal();
		Loopback.await(() -> count(",CONNECTED,SUCCESS") > connected, 30);
		assertTrue(Logger.getLogContents().contains("RECONNECTING,SIGUSR1"));

		Process last = cm.getProcess();
		cm.abortConnection();
		Loopback.await(() -> !last.isAlive() && cm.state.is(ConnectionStatus.DISCONNECTED), 15);
		assertTrue(events.contains("unconnected"));
		// A second abort on a stopped connection only logs and returns, so the log must end with
		// that line.
		cm.abortConnection();
		assertTrue(Logger.getLogContents().endsWith("Connection already stopped, aborting abort\n"));
	}

	@Test
	public void recoversAfterDrop() throws Exception {
		server = Loopback.server("udp");
		cm.onConnectButtonPressed();
		Loopback.await(ConnectionJobsTest::up, 30);
		Process first = cm.getProcess();
		// Killing openvpn must move the state to IN_PROGRESS as recovery starts, then back up with
		// a new process.
		first.destroy();
		Loopback.await(() -> cm.state.is(ConnectionStatus.IN_PROGRESS), 10);
		Loopback.await(() -> up() && cm.getProcess() != first, 30);
		assertFalse(cm.isConnectRequested());
		// Exit reports are the exit-*.txt files that ProcessExitEvent writes in the program's temp
		// directory.
		File[] reports = new File(System.getProperty("java.io.tmpdir"), "drarania").listFiles((d, n) -> n.startsWith("exit-"));
		assertTrue(reports.length > 0);
	}

	@Test
	public void connectsThroughProxies() throws Exception {
		server = Loopback.server("tcp");
		Properties p = Loopback.settings();
		proxy = Loopback.start("tinyproxy", "-d", "-c", "stubs/tinyproxy-auth.conf");
		p.setProperty("proxy.mode", "custom");
		cm.onConnectButtonPressed();
		Loopback.await(ConnectionJobsTest::up, 30);
		// The link is TCP because openvpn goes through an HTTP proxy only over TCP.
		assertEquals("TCP", cm.linkProtocol);
		assertEquals("127.0.0.1:8889", cm.getServerAddress());
		assertTrue(Files.readString(new File("target/tinyproxy.log").toPath()).contains("CONNECT 127.0.0.1:11940"));
		cm.shutdown();
		proxy.destroy();
		proxy.waitFor();

		proxy = Loopback.start("tinyproxy", "-d", "-c", "stubs/tinyproxy.conf");
		p.setProperty("proxy.mode", "auto");
		// Auto mode asks Java's default ProxySelector, which reads these properties; finally
		// clears them so that later tests see no proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8888");
		try {
			cm.onConnectButtonPressed();
			Loopback.await(ConnectionJobsTest::up, 30);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals("127.0.0.1:8888", cm.getServerAddress());
		assertTrue(Files.readString(new File("target/tinyproxy.log").toPath()).contains("CONNECT 127.0.0.1:11940"));
	}

	@Test
	public void reportsFatalErrorAndPreflightFailure() throws Exception {
		server = Loopback.server("bad");
		cm.onConnectButtonPressed();
		Loopback.await(() -> !told.isEmpty(), 30);
		assertEquals("101:Connection error 101\nThe server sent a certificate that cannot be loaded.", told.get(0));
		assertTrue(cm.state.is(ConnectionStatus.ERROR));
		server.destroy();
		server.waitFor();
		server = null;

		told.clear();
		Process before = cm.getProcess();
		// With the server stopped, the config fetch fails in preflight before any openvpn starts,
		// so the process stays the one from before.
		cm.onConnectButtonPressed();
		Loopback.await(() -> !told.isEmpty(), 10);
		assertTrue(told.toString(), told.get(0).startsWith("Could not get the server configuration"));
		assertTrue(cm.getProcess() == before);
	}

	/** The program's own start in a second JVM. */
	static Process program(String log, String... options) throws Exception {
		// There are four fixed slots besides the options; for example, one option gives [java,
		// option, -cp, classpath, drarania.Drarania].
		String[] cmd = new String[options.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		System.arraycopy(options, 0, cmd, 1, options.length);
		cmd[options.length + 1] = "-cp";
		cmd[options.length + 2] = System.getProperty("java.class.path");
		cmd[options.length + 3] = "drarania.Drarania";
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(log)).start();
	}

	static boolean logged(File log, String text) {
		try {
			return Files.readString(log.toPath()).contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	static void type(Process p, String command) throws Exception {
		OutputStream in = p.getOutputStream();
		in.write((command + "\n").getBytes());
		in.flush();
	}

	@Test
	public void quitStopsOpenvpnAndSecondInstanceIsLockedOut() throws Exception {
		server = Loopback.server("udp");
		File log = new File("target/program.log");
		Process program = program(log.getPath(), "-Djava.io.tmpdir=target");
		type(program, "connect");
		Loopback.await(() -> logged(log, "Mark connection 'alive'"), 30);
		type(program, "quit");
		program.waitFor();
		Loopback.await(() -> {
			try {
				// pgrep exits with 1 when nothing matches, so this waits until no openvpn with
				// that command line is left.
				return new ProcessBuilder("pgrep", "-f", "openvpn --config sfovpn").start().waitFor() == 1;
			} catch (Exception e) {
				return false;
			}
		}, 5);

		((core.ProcessLock) Loopback.field(null, "processLock")).busy();
		new File(Environment.getTempDirectory(), "drarania.ovpn").delete();
		// Started without the tmpdir option, the second program shares this JVM's temp directory,
		// whose lock was taken above and from which drarania.ovpn was removed; reusing the log
		// path truncates the file.
		Process second = program(log.getPath());
		type(second, "connect");
		Loopback.await(() -> logged(log, "plock is aready held") && logged(log, "Could not modify config file"), 20);
		type(second, "status");
		// The refused connect leaves the second program not connected.
		Loopback.await(() -> logged(log, "status: not connected"), 5);
		type(second, "quit");
		second.waitFor();
	}
}
