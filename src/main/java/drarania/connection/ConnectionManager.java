/*
 * Runs one openvpn client process for the application and tracks it from launch to exit.
 * prepareConnect must run before startOpenVpn, because it fetches the server's connection block
 * into connectionConfig, which writeConfigWithProxy splices into the config. startOpenVpn detects
 * a proxy, decrypts the stored config into a temp file, adds proxy and resolv-retry directives,
 * picks a free local management port, execs the process and reads its output to drive the shared
 * ConnectionState. Output lines start the ManagementClient, record the server address and link
 * protocol, and call onConnected on success. onProcessExit and shutdown then report an error, hand
 * over to the reconnector, or mark the connection disconnected.
 */
package drarania.connection;

import core.ProcessLock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import drarania.Drarania;
import drarania.config.ProxyConfigFile;
import drarania.config.Settings;
import drarania.events.ConnectionEvent;
import drarania.events.EventBus;
import drarania.events.EventListener;
import drarania.connection.config.ConnectionConfig;
import drarania.connection.errorhandling.ConnectionError;
import drarania.connection.errorhandling.ErrorHandlerImpl;
import drarania.connection.preflight.PreflightException;
import drarania.connection.preflight.ServerConfigManager;
import drarania.session.filtering.FilterException;
import drarania.session.filtering.FilterManager;
import drarania.session.filtering.FilterManagementImpl;
import drarania.util.ConfigDecryptor;
import drarania.util.FinalizerListener;
import drarania.util.Environment;
import drarania.util.Logger;
import drarania.util.POSIX;
import drarania.util.ProcessUtility;
import drarania.util.ScriptException;
import drarania.util.tasks.ConnectRequest;
import drarania.util.tasks.ProcessExitEvent;
import drarania.util.tasks.TaskRunner;
import drarania.util.i18n.Messages;
import drarania.util.proxy.ProxyIdentifier;

/**
 * Singleton: the constructor is private and runs once for the static instance field, so every
 * caller of getInstance shares one process handle, one state and one event bus.
 */
public final class ConnectionManager {
	final static Logger log = Logger.getLogger();
	final static TaskRunner taskRunner = TaskRunner.getInstance();
	/**
	 * This holds the instance of the connection manager.
	 */
	private static ConnectionManager instance = new ConnectionManager();
	/**
	 * While this lock reports busy, prepareConnect returns before it submits a ConnectRequest or
	 * fetches any server configuration.
	 */
	private static ProcessLock processLock = new ProcessLock();
	boolean connectFlag;
	/**
	 * Refreshed from the preferences each time startWatcher creates a watcher thread.
	 */
	boolean watcherEnabled = true;
	/**
	 * Set only by resetReconnectDelay, in milliseconds; a preference of 5 seconds gives 5000.
	 */
	int reconnectDelayMs = 0;
	Lock globalLock = null;
	long startTime = 0L;
	FinalizerListener finalizerListener = null;
	/**
	 * When true, the end of the openvpn output is ignored in startOpenVpn, and onProcessExit does
	 * not treat a drop during IN_PROGRESS as unexpected.
	 */
	private boolean connectRequested = false;

	/**
	 * Copy-on-write, so the loops in onProcessExit iterate over a snapshot and a listener added
	 * during notification causes no ConcurrentModificationException.
	 */
	final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

	/**
	 * This variable holds a reference to the process object of the openvpn
	 * process.
	 */
	private Process openVpnProcess;
	/** Application specific configuration. */
	private Settings settings;
	/**
	 * A list of event listeners that this connection manager should notify
	 * about any events that occur.
	 */
	private EventBus eventBus = new EventBus();
	/** The management client control */
	private ManagementClient managementClient = null;
	/** openvpn config file */
	private File configFile = null;
	/**
	 * Only read through isActive, which returns its negation.
	 */
	private boolean suspended = false;
	/**
	 * Cleared and refilled by detectSystemProxy on each launch; read by writeConfigWithProxy only
	 * in "auto" proxy mode.
	 */
	private String proxyHost = null;
	private String proxyPort = null;
	private static final ErrorHandlerImpl errorHandler = ErrorHandlerImpl
			.getInstance();
	/** Last error received */
	private ConnectionError lastError;

	/**
	 * Holds the last dotted address, with optional port, found on an "Initial packet from" output
	 * line; prepareConnect and shutdown reset it to null.
	 */
	private String serverAddress;
	public String remoteHost;
	/**
	 * Set to "UDP" or "TCP" from the link-local output line; shutdown clears it.
	 */
	public String linkProtocol = null;
	/**
	 * Guards condition; callers must hold it through lock() around awaitCondition and
	 * signalCondition, as the Condition contract requires.
	 */
	private Lock conditionLock = new ReentrantLock();
	/**
	 * Replaced by each createCondition call and set back to null after one signal, so it serves a
	 * single wait/signal round.
	 */
	private Condition condition;
	/**
	 * Status shared by this class and the threads it starts; its value decides which branch
	 * onProcessExit and abortConnection take.
	 */
	final ConnectionState state = new ConnectionState(this, (byte) 0);
	boolean restoring = false;
	private String workingDirectory = null;
	/** The openvpn connection configuration */
	private ConnectionConfig connectionConfig = null;
	/**
	 * Reset to zero on every onConnected call, including duplicate ones.
	 */
	int retryCount = 0;

	/**
	 * Converts the preference from seconds to milliseconds, so a setting of 10 gives 10000, and
	 * resets startTime to zero.
	 */
	public final void resetReconnectDelay() {
		this.startTime = 0L;
		this.reconnectDelayMs = Drarania.getPreferences().getReconnectDelay() * 1000;
	}

	public final boolean isConnectRequested() {
		return connectRequested;
	}

	public final void setConnectRequested(boolean flag) {
		connectRequested = flag;
	}

	public final void addConnectionListener(ConnectionListener listener) {
		log.info("Adding ConnectionListener");
		connectionListeners.add(listener);
	}

	public final void createCondition() {
		condition = conditionLock.newCondition();
	}

	public final void lock() {
		conditionLock.lock();
	}

	/**
	 * Returns at once when no condition exists, for example after signalCondition has already
	 * consumed it, instead of blocking.
	 */
	public final void awaitCondition() throws InterruptedException {
		if (condition != null)
			condition.await();
	}

	/**
	 * Wakes one waiter and then drops the condition, so a later awaitCondition does not block
	 * until createCondition runs again.
	 */
	public final void signalCondition() {
		if (condition != null) {
			condition.signal();
			condition = null;
		}
	}

	public final void unlock() {
		conditionLock.unlock();
	}

	public final String getServerAddress() {
		return serverAddress;
	}

	/**
	 * Create an instance of the connection manager.
	 */
	private ConnectionManager() {
		// Registers a ConnectedCallback and builds the ConnectionCleanup listener, both bound to
		// this instance; the constructor runs only once, so each is created once.
		this.workingDirectory = Environment.getWorkingDirectory();
		this.globalLock = new ReentrantLock();
		core.CallbackRegistry.getInstance().register(new ConnectedCallback(this));
		this.finalizerListener = new ConnectionCleanup(this);
		log.info(new StringBuilder()
				.append("Set application working directory to: ")
				.append(this.workingDirectory).toString());
	}

	/**
	 * Check if a connection attempt is in progress.
	 *
	 * @return True if a connection attempt is in progress, false otherwise.
	 */
	public final synchronized boolean isInProgress() {
		return state.is(ConnectionStatus.IN_PROGRESS);
	}

	/**
	 * Synchronized like isInProgress, but state is also read and written without this monitor
	 * elsewhere in the class.
	 */
	public final synchronized boolean isAlive() {
		return state.is(ConnectionStatus.ALIVE);
	}

	/**
	 * Posts a connection event to the event bus.
	 *
	 * @param conn
	 *            The connection event to post.
	 */
	public final void postEvent(ConnectionEvent conn) {
		this.eventBus.publish(conn);
	}

	public final void removeEventListener(EventListener evtListener) {
		if (Settings.getInstance().isTraceEnabled()) {
			Logger.traceCall(this);
		}
		this.eventBus.removeListener(evtListener);
	}

	/**
	 * Sets the configuration information that will be used.
	 * @param cfg The configuration for the preference data.
	 */
	public final void setConfig(Settings cfg) {
		this.settings = cfg;
	}

	/**
	 * The instance is created eagerly in the static initializer, so this never returns null and
	 * needs no locking.
	 */
	public static ConnectionManager getInstance() {
		return instance;
	}

	/**
	 * Returns true if no process is listening on the given TCP port.
	 */
	private static boolean isPortFree(short port) {
		// Probes the port with a client connection: a successful connect means something is
		// listening. Any IOException, whether a refusal or the 200 ms timeout, is treated as free.
		Socket s = new Socket();
		InetSocketAddress sa = new InetSocketAddress("127.0.0.1", port);
		try {
			s.connect(sa, 200); // if connection succeeds, then socket in use
			return false;
		} catch (IOException ioSocketEx) {
			return true;
		} finally {
			try {
				// Closed in finally so the probe socket is released on both the used and the free
				// outcome.
				s.close(); // we don't recycle sockets
			} catch (IOException ioEx) {
			}
		}
	}

	/**
	 * Checks run in a fixed order: a busy process lock returns before anything is submitted, and a
	 * connection already in progress returns after the ConnectRequest has been queued. A
	 * PreflightException from fetchConfig propagates after the address fields have been cleared.
	 */
	public final void prepareConnect() throws PreflightException {
		Logger.traceCall(this);
		if (processLock.busy()) {
			log.info(new StringBuilder()
					.append("plock is aready held [")
					.append(processLock.getName()).append("]").toString());
			return;
		}
		taskRunner.submit(new ConnectRequest());
		if (this.state.is(ConnectionStatus.IN_PROGRESS)) {
			log.info("Connection already in progress. Ignoring.");
			return;
		}
		// Clearing here keeps a previous server's address from being reported for the new attempt.
		this.serverAddress = null;
		this.remoteHost = null;
		ServerConfigManager manager = new ServerConfigManager();
		this.connectionConfig = manager.fetchConfig();
	}

	public final void connect() {
		startOpenVpn();
	}

	/**
	 * Discovers a HTTP proxy using ProxyIdentifier.
	 *
	 * @throws URISyntaxException
	 */
	private void detectSystemProxy() throws URISyntaxException {
		// Tries each check URL in order and stops at the first one that reveals a proxy. If none
		// does, both fields stay null and "auto" mode writes no http-proxy line.
		log.info("detecting system proxy if any");
		proxyHost = null;
		proxyPort = null;
		for (int i = 0; i < drarania.AppConstants.PROXY_CHECK_URLS.length; i++) {
			log.info(new StringBuilder().append("trying target URL ")
					.append(drarania.AppConstants.PROXY_CHECK_URLS[i]).toString());
			if (ProxyIdentifier.detect(drarania.AppConstants.PROXY_CHECK_URLS[i])) {
				log.info(new StringBuilder().append("ProxyIdentifier: got proxy ")
						.append(ProxyIdentifier.getHost()).append(":")
						.append(ProxyIdentifier.getPort()).toString());
				proxyHost = ProxyIdentifier.getHost();
				proxyPort = String.valueOf(ProxyIdentifier.getPort());
				return;
			}
			log.info(new StringBuilder().append("target URL ")
					.append(drarania.AppConstants.PROXY_CHECK_URLS[i])
					.append(": either no proxy or target is blocked").toString());
		}
	}

	/**
	 * Runs the connect on a new ConnectThread so the caller, such as a UI handler, does not block
	 * while openvpn starts.
	 */
	public final void onConnectButtonPressed() {
		ConnectThread thread = new ConnectThread(this,
				"ConnectButtonPressed");
		thread.start();
	}

	/**
	 * Reaches the event bus through the instance returned by Drarania.getConnectionManager, which
	 * may differ from this one. Only restoreConnection calls it in this class, always with recover
	 * set to false.
	 */
	private void connectAsync(boolean recover) {
		Logger.traceCall(this);
		ConnectionManager connManager = Drarania.getConnectionManager();
		FinalizedListener finalEvent = new FinalizedListener(this);
		log.info("Adding finalized listener to ConnectionManager");

		// Clearing first means the new FinalizedListener becomes the only subscriber; any earlier
		// listener stops receiving events.
		connManager.eventBus.clearListeners();
		if (Settings.getInstance().isTraceEnabled()) {
			Logger.traceCall(connManager);
		}
		connManager.eventBus.addListener(finalEvent);
		ConnectAsyncThread thread = new ConnectAsyncThread(this,
				"conn", recover);
		thread.start();
	}

	/**
	 * A connection that is already DISCONNECTED, SHOULD_STOP or ERROR is left alone; any other
	 * state is stopped on a separate AbortThread.
	 */
	public final void abortConnection() {
		if (this.state.is(ConnectionStatus.DISCONNECTED, ConnectionStatus.SHOULD_STOP, ConnectionStatus.ERROR)) {
			log.info("Connection already stopped, aborting abort");
			return;
		}
		AbortThread abortThread = new AbortThread(this, "AbortConnection");
		abortThread.start();
	}

	/**
	 * Blocks the calling thread from process launch until initialization completes, a known error
	 * line appears, the output ends, or another thread sets SHOULD_STOP or HANDLED_ON_RESTART.
	 */
	public final void startOpenVpn() {
		log.info(new StringBuilder().append("Pre-connection network state:")
				.append(Environment.getNetworkState()).toString());
		// Set before proxy detection and config writing, so isInProgress reports true during setup
		// as well as after launch.
		this.state.set(ConnectionStatus.IN_PROGRESS);
		try {
			this.detectSystemProxy();
		} catch (URISyntaxException e) {
			log.error(e);
		}
		List<String> args = new LinkedList<>();
		String openvpnBinPath = "openvpn";
		String overridePath;
		// An override directory that exists gets "openvpn" appended, with one separator added only
		// when it is missing: both "/opt/vpn/" and "/opt/vpn" become "/opt/vpn/openvpn". Otherwise
		// OS type 0 uses the working directory, and any other type keeps the bare name.
		if ((overridePath = Settings.getInstance().getOpenVpnPath()) != null
				&& new File(overridePath).exists()) {
			if (overridePath.endsWith(System.getProperty("file.separator"))) {
				openvpnBinPath = Settings.getInstance().getOpenVpnPath() + openvpnBinPath;
			} else {
				openvpnBinPath = overridePath
						+ System.getProperty("file.separator")
						+ openvpnBinPath;
			}
		} else if (Environment.getOsType() == 0) {
			openvpnBinPath = this.workingDirectory
					+ System.getProperty("file.separator") + openvpnBinPath;
		}
		String binPath = quoteForShell(openvpnBinPath);
		String cfgPath;
		// Falls back to the default file name when no name is set or the named file is absent from
		// the temp directory, and saves that default back into the settings.
		if ((cfgPath = Settings.getInstance().getConfigFileName()) == null
				|| !new File(Environment.getTempDirectory(), cfgPath)
						.exists()) {
			cfgPath = "spotfluxm.ovpn.spf";
			Settings.getInstance().setConfigFileName(cfgPath);
		}
		File cfgFile = new File(Environment.getTempDirectory(), cfgPath);

		// decrypt the configuration file
		this.configFile = this.decryptConfigFile(cfgFile);
		try {
			// If the temp config cannot be written, this sets ERROR and returns before any process
			// is started.
			this.configFile = this.writeConfigWithProxy(this.configFile);
		} catch (IOException e) {
			log.info(new StringBuilder()
					.append("Could not modify config file as required: ")
					.append(e.getMessage()).toString());
			this.state.set(ConnectionStatus.ERROR);
			return;
		}
		log.info(new StringBuilder().append("Trying configuration: ")
				.append(this.configFile.getAbsolutePath()).toString());
		args.add(binPath);
		args.add("--config");
		// Passes only the file name; the temp config lives in the temp directory, and the process
		// is started after the working directory is changed to it.
		args.add(quoteForShell(this.configFile.getName()));
		// pick a random free management port between 9000 and 20000
		short port;
		do {
			// nextInt(11001) yields 0 to 11000, so ports run from 9000 to 20000 inclusive, well
			// within short range. Each rejected port costs up to one 200 ms probe before the next
			// draw.
			port = (short) (9000 + new Random().nextInt(11001));
		} while (!isPortFree(port));
		// Stored in the settings so that the --management argument and the ManagementClient built
		// later use the same port.
		this.settings.setManagementPort(port);
		args.add("--script-security");
		args.add("2");
		args.add("--verb");
		args.add(new StringBuilder().append(
				this.settings.getVerbosity()).toString());
		args.add("--tmp-dir");
		args.add(Environment.getTempDirectory());

		String prepCmd = null;
		String upCmd = null;
		String downCmd = null;
		// The prepare, up and down scripts are used only when DHCP is disabled, and each one is
		// added only if findScript finds its file.
		if (Settings.getInstance().isDhcpDisabled()) {
			log.info("Will disable DHCP.");
			prepCmd = findScript("prepare");
			upCmd = findScript("up");
			downCmd = findScript("down");
			if (upCmd != null) {
				args.add("--up");
				args.add(upCmd);
			}
			if (downCmd != null) {
				args.add("--down");
				args.add(downCmd);
			}
		} else {
			log.info("Not disabling dhcp");
		}
		args.add("--management");
		args.add("127.0.0.1");
		args.add(new StringBuilder().append(
				this.settings.getManagementPort()).toString());
		// Makes openvpn ask for credentials over the management socket rather than on its console.
		args.add("--management-query-passwords");
		log.info(new StringBuilder().append("OpenVPN executable: ")
				.append(binPath).append(" (")
				.append(Settings.getInstance().getOpenVpnPath()).append(")")
				.toString());
		if (Settings.getInstance().isVerbose()) {
			log.info(new StringBuilder().append("Trying out: ").append(args)
					.toString());
		}

		// Saves the current directory, switches to the temp directory so the relative config
		// name resolves, and switches back once the process and its monitor are started, or when
		// the launch fails.
		String cwd = POSIX.getcwd();
		try {
			log.info(new StringBuilder().append("POSIX.getcwd(): ").append(cwd)
					.toString());
			POSIX.chdir(Environment.getTempDirectory());
			if (prepCmd != null) {
				ProcessUtility.run(new String[] { prepCmd }, null,
						"prep", "prep (ERR)");
			}
			// Clearing the previous run's error keeps onProcessExit from reporting a stale failure
			// for this process.
			this.lastError = null;
			// The field is nulled before destroy, so onProcessExit for the old process fails its
			// identity check and logs that the process was discarded instead of acting on it.
			if (this.openVpnProcess != null) {
				log.info("Found an existing openvpn process, will destroy.");
				Process oldProcess = this.openVpnProcess;
				this.openVpnProcess = null;
				oldProcess.destroy();
			}
			this.openVpnProcess = Runtime.getRuntime().exec(args.toArray(new String[args.size()]));
			// The new process is watched on its own thread named "ovpnmon", apart from the output
			// reading done below.
			ProcessMonitor monitor = new ProcessMonitor(this.openVpnProcess, this);
			Thread thread = new Thread(monitor);
			thread.setName("ovpnmon");
			thread.start();
			log.info(new StringBuilder().append("Reverting back to ").append(cwd)
					.append(" from ").append(POSIX.getcwd())
					.toString());
			POSIX.chdir(cwd);
			this.state.set(ConnectionStatus.IN_PROGRESS);

			if (this.openVpnProcess == null) {
				return;
			}
			InputStreamReader ir = new InputStreamReader(
					this.openVpnProcess.getInputStream());
			BufferedReader reader = new BufferedReader(ir);
			try {
				// The stop states are checked only between lines, so a readLine that is waiting
				// for output delays the exit.
				while (!this.state.is(ConnectionStatus.SHOULD_STOP)
						&& !this.state.is(ConnectionStatus.HANDLED_ON_RESTART)) {
					String line;
					// End of output returns straight away, leaving state and streams as they are.
					if ((line = reader.readLine()) == null) {
						return;
					}
					// Prefixes are switched off so openvpn's lines are logged exactly as printed.
					log.setPrefixEnabled(false);
					log.writeRaw(line);
					log.setPrefixEnabled(true);
					// Only for OS type 0 with an os.version of exactly "6.2": opens the network
					// connections control panel, waits one second, then starts a TunWaitThread.
					if (line.indexOf("Waiting for TUN/TAP interface to come up...") != -1
							&& Environment.getOsType() == 0) {
						if ("6.2".equals(System.getProperty("os.version"))) {
							log.info("TUN/TAP is not available, displaying control panel window and retrying.");
							Runtime.getRuntime().exec(
									"cmd.exe /c start /min c:\\windows\\system32\\control.exe ncpa.cpl",
									null, null);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								log.info("Interrupted waiting for ncpa");
							}
							TunWaitThread tunWait = new TunWaitThread(this);
							tunWait.start();
						}
					}

					// The client uses the port stored in the settings and is started only if its
					// connect call returns true.
					if (line.indexOf("MANAGEMENT: TCP Socket listening") != -1) {
						this.managementClient = new ManagementClient(this.openVpnProcess,
								this.settings.getManagementPort());
						this.managementClient
								.setListener(new ManagementEventListener(
										this));
						if (this.managementClient.connect())
							this.managementClient.start();
					} else if (line.indexOf("Initial packet from ") != -1) {
						// Matches four dotted groups of one to three digits, optionally followed
						// by a colon and up to five digits. The loop keeps the last match on the
						// line.
						String ipv4RegexFull = "\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d{1,5})?";
						Pattern addressPattern = Pattern.compile(ipv4RegexFull);
						Matcher matcher = addressPattern.matcher(line);
						while (matcher.find()) {
							this.serverAddress = matcher.group();
						}
					} else if (line.indexOf("UDPv4 link local") != -1) {
						this.linkProtocol = "UDP";
					} else if (line.indexOf("TCPv4_CLIENT link local") != -1) {
						this.linkProtocol = "TCP";
					} else if (line
							.indexOf("Initialization Sequence Completed") != -1) {
						log.info("ConnectionManager: openvpn reported: Initialization sequence completed successfully.");
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
						}
						this.onConnected();
						this.configFile.delete();
						return;
					} else {
						ConnectionError error;
						// The first line the error handler recognises is kept for onProcessExit to
						// report, and reading ends.
						if ((error = errorHandler.match(line)) != null) {
							this.lastError = error;
							return;
						}
						// These lines also end reading, but no error is recorded.
						if (line.indexOf("Options error") != -1
								|| line.indexOf("Exiting") != -1) {
							return;
						}
					}
				}

				// Reached only when a stop state ends the loop; if a connect was requested, the
				// process and streams are left untouched.
				if (this.connectRequested) {
					log.info("OpenVPN logging ended, but connection recovering, ignore.");
					return;
				}
				// Otherwise the process is destroyed, the streams closed, the state set to
				// DISCONNECTED and an "unconnected" event posted.
				if (this.openVpnProcess != null) {
					this.openVpnProcess.destroy();
				}
				reader.close();
				ir.close();
				this.state.set(ConnectionStatus.DISCONNECTED);
				this.postEvent(new ConnectionEvent("unconnected"));
				return;
			} catch (IOException ex) {
				log.error("Caught IOException in IOStreams.start().", ex);
				return;
			}
		} catch (IOException e) {
			POSIX.chdir(cwd);
			log.error(new StringBuilder()
					.append("openvpn process died: ")
					.append(e.getMessage()).toString(), e);
			Drarania.getExceptionHandler().uncaughtException(Thread.currentThread(),
					e);
			this.state.set(ConnectionStatus.ERROR);
			e.printStackTrace();
		}
	}

	/**
	 * Run the down script.
	 *
	 * @throws InterruptedException
	 */
	public static void runDownScript() throws InterruptedException {
		String downCmd;
		if ((downCmd = findScript("down")) == null) {
			return;
		}
		try {
			ProcessUtility.runInDirectory(new String[] { downCmd },
					new File(Environment.getTempDirectory()));
		} catch (IOException ioEx) {
			log.info(new StringBuilder()
					.append("Error running down script ").append(downCmd)
					.append(" :").append(ioEx.getMessage()).toString());
		} catch (ScriptException scriptEx) {
			log.info(new StringBuilder()
					.append("Error running down script ").append(downCmd)
					.append(" :").append(scriptEx.getMessage()).toString());
		}
	}

	/**
	 * Looks for lib/<os prefix>-<name>.<suffix> under the working directory: "down" on OS type 0
	 * gives win-down.exe, and "up" on OS type 2 from version 10.8 on gives osx-lion-up.sh. It
	 * returns the shell-quoted absolute path, or null when the file does not exist.
	 */
	private static String findScript(String name) {
		String osPrefix = null;
		String suffix = null;
		switch (Environment.getOsType()) {
		case 0: {
			osPrefix = "win";
			suffix = "exe";
			break;
		}
		case 1: {
			break;
		}
		case 2: {
			if (Environment.isVersionAtLeast(System.getProperty("os.version"),
					"10.8")) {
				osPrefix = "osx-lion";
			} else {
				osPrefix = "osx";
			}
			suffix = "sh";
		}
		}
		String filename = osPrefix + "-" + name + "." + suffix;
		String script = Environment.getWorkingDirectory()
				+ System.getProperty("file.separator") + "lib"
				+ System.getProperty("file.separator") + filename;
		File scriptFile = new File(script);
		if (scriptFile.exists())
			return quoteForShell(scriptFile.getAbsolutePath());
		return null;
	}

	/**
	 * Only the first call in a shutdown posts the "unconnected" event. The process itself is not
	 * stopped here.
	 */
	public final void disconnect() {
		if (!this.state.is(ConnectionStatus.SHUTTING_DOWN)) {
			this.state.set(ConnectionStatus.SHUTTING_DOWN);
			this.postEvent(new ConnectionEvent("unconnected"));
		}
	}

	/**
	 * Ignores exits of a process that has been replaced. Otherwise it chooses, in order: report a
	 * recorded error; treat a drop during an unrequested connect as an error; recover an ALIVE
	 * connection; or mark the connection disconnected.
	 */
	public final void onProcessExit(Process process, int exitValue) {
		if (this.openVpnProcess != process) {
			log.info("OpenVPN process exited, but already discarded");
			return;
		}
		// On OS type 0 the down script runs after any exit that did not come from a shutdown.
		if (!this.state.is(ConnectionStatus.SHUTTING_DOWN)
				&& Environment.getOsType() == 0)
			try {
				runDownScript();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		if (this.lastError != null) {
			this.state.set(ConnectionStatus.ERROR);
			for (ConnectionListener listener : this.connectionListeners) {
				// The message joins a localized heading carrying the numeric error code with the
				// localized error text, separated by a newline.
				listener.onError(
						Messages.getInstance().format("error.heading",
								Integer.valueOf(this.lastError.getCode()))
								+ "\n"
								+ Messages.getInstance().get(
										this.lastError.getMessage()),
						this.lastError.getCode(), false);
			}
			return;
		}
		if (!this.connectRequested && this.state.is(ConnectionStatus.IN_PROGRESS)) {
			log.info("Did not expect OpenVPN process to drop. Notify user");
			// shutdown leaves the state DISCONNECTED; ERROR is set right after it so listeners see
			// the failure.
			this.shutdown();
			this.state.set(ConnectionStatus.ERROR);
			this.postEvent(new ConnectionEvent("error"));
			for (ConnectionListener listener : this.connectionListeners) {
				listener.onMessage("Unexpected connection error");
			}
		} else if (this.state.is(ConnectionStatus.ALIVE)) {
			// shutdown, called next, moves the state on to SHUTTING_DOWN and then DISCONNECTED
			// before the reconnector is called.
			this.state.set(ConnectionStatus.RECOVERING);
			shutdown();
			ProcessExitEvent event = new ProcessExitEvent(exitValue,
					instance.serverAddress, instance.remoteHost);
			event.attach("OpenVPNLog", Logger.getLogContents());
			taskRunner.submit(event);
			// Set before the reconnect so that the next run's end of output and process exit are
			// handled as part of a requested connect.
			connectRequested = true;
			Drarania.getReconnector().reconnect();
		} else {
			log.info("OpenVPN exited as expected");
			this.state.set(ConnectionStatus.DISCONNECTED);
		}
	}

	public final Process getProcess() {
		return this.openVpnProcess;
	}

	/**
	 * Takes the config file and adds any lines that need to be customized.
	 * 
	 * @throws IOException
	 *             Propagates the IOException
	 */
	private File writeConfigWithProxy(File cfgFile) throws IOException {
		String line;
		String proxyDirectives = null;
		String lineSeparator = System.getProperty("line.separator");
		String proxyMode;

		// A null or "none" mode writes no proxy line; "auto" uses the detected proxy; "custom"
		// uses the host and port from the settings.
		if ((proxyMode = Settings.getInstance().getProxyMode()) != null
				&& !proxyMode.equals("none")) {
			if (proxyMode.equals("auto")) {
				// use the proxy found by detectSystemProxy, if any
				if (this.proxyHost == null) {
					log.info("auto proxy on, but no usable proxies found. passing by.");
				} else {
					String proxyaddr = this.proxyHost + " "
							+ this.proxyPort;
					log.info(new StringBuilder()
							.append("auto proxy on, found proxy address ")
							.append(proxyaddr).toString());
					proxyDirectives = new StringBuilder().append(
							"http-proxy ").append(proxyaddr)
							.append("\n").toString();
				}
			} else if (proxyMode.equals("custom")) {
				String proxyaddr = new StringBuilder().append("http-proxy ")
						.append(Settings.getInstance().getProxyHost())
						.append(" ")
						.append(Settings.getInstance().getProxyPort())
						.toString();
				// With "file" auth, the quoted path of a generated proxy credentials file is
				// appended, with each backslash doubled. An IOException propagates; other failures
				// are logged and the line is written without the file.
				if (Settings.getInstance().getProxyAuthMode().equals("file")) {
					try {
						File f = ProxyConfigFile.create();
						String s = f.getAbsolutePath();
						s = s.replace("\\", "\\\\");
						proxyaddr = proxyaddr + " \"" + s + "\"";
					} catch (IOException ex) {
						throw ex;
					} catch (Exception exc) {
						log.info(new StringBuilder().append(
								"Could not generate proxy config file: ")
								.append(exc.getMessage()).toString());
					}
				}
				// custom proxy settings
				proxyDirectives = proxyaddr + "\n";
			}
		}
		String resolvRetryDirective;
		// A setting of -1 means a retry value of 3; a setting of 5 gives "resolv-retry 5", placed
		// after any proxy line.
		if (Settings.getInstance().getResolvRetry() == -1) {
			if (proxyDirectives != null)
				resolvRetryDirective = proxyDirectives + "resolv-retry 3"
						+ "\n";
			else
				resolvRetryDirective = "resolv-retry 3" + "\n";
		} else if (proxyDirectives != null)
			resolvRetryDirective = proxyDirectives + "resolv-retry "
					+ Settings.getInstance().getResolvRetry() + "\n";
		else {
			resolvRetryDirective = new StringBuilder().append(
					"resolv-retry ").append(
					Settings.getInstance().getResolvRetry()).append(
					"\n").toString();
		}
		// OS type 0 also gets a "win-sys env" line after the retry directive.
		if (Environment.getOsType() == 0
				&& resolvRetryDirective != null)
			resolvRetryDirective = resolvRetryDirective + "win-sys env"
					+ "\n";
		boolean inSection = false;
		File outputFile = createTempConfigFile();
		BufferedReader br = new BufferedReader(new FileReader(cfgFile));
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
		try {
			while ((line = br.readLine()) != null) {
				// Lines inside the section, including the closing-tag line, are dropped.
				if (inSection) {
					if (line.contains("</connection>")) {
						inSection = false;
					}
				} else if (line.contains("<connection>")) {
					// replace the <connection> section with the server configuration
					if (resolvRetryDirective != null) {
						bw.write(resolvRetryDirective);
						if (!resolvRetryDirective
								.endsWith("\n")) {
							bw.write("\n");
						}
					}
					// Requires connectionConfig to have been set by prepareConnect. If the input has
					// no "<connection>" line, neither the directives nor this block are written.
					bw.write(this.connectionConfig.toString());
					inSection = true;
				} else {
					bw.write(line + "\n");
				}
			}
		} finally {
			br.close();
			bw.close();
		}
		// Deletes the input, which is the decrypted temp copy or, if decryption failed, the stored
		// source file.
		cfgFile.delete();
		if (Settings.getInstance().isVerbose()) {
			StringBuilder contents = new StringBuilder();
			try {
				BufferedReader input = new BufferedReader(new FileReader(
						outputFile));
				try {
					while ((line = input.readLine()) != null) {
						contents.append(line);
						contents.append(lineSeparator);
					}
				} finally {
					input.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return outputFile;
	}

	/**
	 * Creates the temp directory with mkdir, one level only, if it is missing. The name embeds the
	 * current millisecond time, and the file is deleted when the JVM exits.
	 */
	private static File createTempConfigFile() {
		File tmpDir = new File(Environment.getTempDirectory());
		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
		File outputFile = new File(tmpDir, new StringBuilder().append("sfovpn")
				.append(System.currentTimeMillis()).append(".ovpn").toString());
		outputFile.deleteOnExit();
		return outputFile;
	}

	/**
	 * Takes the config file, decrypts it and returns it as a temporary file.
	 * Returns the original file if it does not exist or cannot be decrypted.
	 */
	private File decryptConfigFile(File cfgFile) {
		log.info(new StringBuilder().append("processConfigFile: ")
				.append(cfgFile.getAbsolutePath()).toString());
		File cfgNewFile = createTempConfigFile();
		if (cfgFile.exists())
			try {
				ConfigDecryptor decryptor = new ConfigDecryptor(
						"CONFIG_DECRYPTION_KEY");
				decryptor.decrypt(cfgFile.getAbsolutePath(), cfgNewFile
						.getAbsolutePath());
				cfgNewFile.deleteOnExit();
				return cfgNewFile;
			} catch (Exception ex) {
				log.error(new StringBuilder().append(
						"Problem decrypting openvpn config file, will attempt using original file: ").append(
						ex.getMessage()).toString(), ex);
			}
		return cfgFile;
	}

	/**
	 * On OS types 1 and 2 spaces are escaped with a backslash, and a path without spaces is
	 * unchanged. On any other type a path with spaces is wrapped in double quotes with its
	 * backslashes kept, while a path without spaces has every backslash doubled.
	 */
	private static String quoteForShell(String s) {
		if (s.indexOf(" ") != -1) {
			switch (Environment.getOsType()) {
			case 1:
			case 2:
				s = s.replace(" ", "\\ ");
				break;
			default:
				s = "\"" + s + "\"";
			}
		} else {
			switch (Environment.getOsType()) {
			case 1:
			case 2:
				break;
			default:
				s = s.replace("\\", "\\\\");
			}
		}
		return s;
	}

	/**
	 * Stops the openvpn process and resets the connection state.
	 */
	public final void shutdown() {
		state.set(ConnectionStatus.SHUTTING_DOWN);

		Logger.traceCall(this);
		log.info("ConnectionManager: shutdown ()");
		OutputDrainer drainer = new OutputDrainer("output_drainer",
				this.openVpnProcess);
		drainer.setDaemon(true);
		drainer.start();
		// The stop request, the wait for the drainer and the forced destroy all happen only when a
		// management client exists.
		if (this.managementClient != null) {
			this.managementClient.requestShutdown();
			try {
				drainer.join();
			} catch (InterruptedException ex) {
				log.info("Interrupted waiting for drainer");
				// Restores the interrupt flag so the caller can still see the interruption.
				Thread.currentThread().interrupt();
			}
			if (isProcessAlive()) {
				log.info("ConnectionManager: shutdown (): openvpn daemon is still alive. Doing hard termination.");
				if (this.openVpnProcess != null) {
					this.openVpnProcess.destroy();
					this.openVpnProcess = null;
				}
			}
			this.managementClient.interrupt();
		}
		this.serverAddress = null;
		this.remoteHost = null;
		this.linkProtocol = null;
		state.set(ConnectionStatus.DISCONNECTED);
		this.openVpnProcess = null;
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, which is
	 * the only case that returns true; any exit code or a null process returns false.
	 */
	public final boolean isProcessAlive() {
		if (this.openVpnProcess != null) {
			try {
				this.openVpnProcess.exitValue();
				return false;
			} catch (IllegalThreadStateException ex) {
				return true;
			}
		}
		return false;
	}

	public final void setRestoring() {
		restoring = true;
	}

	public final void clearRestoring() {
		restoring = false;
	}

	public final boolean isRestoring() {
		return restoring;
	}

	public final void suspend() {
		suspended = true;
	}

	public final void resume() {
		suspended = false;
	}

	public final boolean isActive() {
		return !suspended;
	}

	/**
	 * Requires the management client, which exists only after the "MANAGEMENT: TCP Socket
	 * listening" line has been read.
	 */
	public final void sendManagementSignal() {
		this.managementClient.sendSignal(3);
	}

	/**
	 * Both branches mark a connect as requested. OS type 0 reconnects through
	 * onConnectButtonPressed with restoring set for the duration of the call, while other types
	 * set IN_PROGRESS and call connectAsync.
	 */
	public final void restoreConnection() {
		if (Environment.getOsType() == 0) {
			this.restoring = true;
			log.info("Restoring connection...");
			this.connectRequested = true;
			onConnectButtonPressed();
			this.restoring = false;
		} else {
			this.state.set(ConnectionStatus.IN_PROGRESS);
			this.connectRequested = true;
			this.connectAsync(false);
		}
	}

	public final void startRecoveryThread() {
		AliveThread aliveThread = new AliveThread(this);
		aliveThread.start();
	}

	/**
	 * The state becomes ALIVE as soon as the thread starts, without waiting for its runnable to do
	 * anything.
	 */
	public final void startAliveThread() {
		Logger.traceCall(this);
		Thread t = new Thread(new ConnectRunnable(this));
		t.start();
		this.state.set(ConnectionStatus.ALIVE);
	}

	/**
	 * Duplicate calls return after resetting retryCount. The first call marks the connection
	 * ALIVE, posts "connected", and in VPN-only mode disables filtering, logging any failure and
	 * returning.
	 */
	public final void onConnected() {
		log.info("onConnected");
		log.record(this);
		this.retryCount = 0;
		if (isAlive()) {
			log.info("CONNECTED should've been handled already. returning.");
			return;
		}
		this.state.set(ConnectionStatus.ALIVE);
		log.info("ConnectionManager: Mark connection 'alive'.");
		postEvent(new ConnectionEvent("connected"));
		log.info("ConnectionManager: Notify finalizers.");

		if (Settings.getInstance().isVpnOnly()) {
			log.info("Disabling filters for VPN-only mode");
			FilterManager fm = FilterManagementImpl.getInstance();
			try {
				fm.disableFilters();
			} catch (FilterException ex) {
				log.error("Could not disable filters.", ex);
				return;
			}
		} else {
			log.info("VPN + web filter mode");
		}
	}

	/**
	 * At most one watcher is kept, registered under "watcher" in the shared thread map; an
	 * existing entry makes this a no-op. The thread is a daemon so it does not keep the JVM
	 * running.
	 */
	protected final void startWatcher() {
		Map<String, Thread> threads = Drarania.getThreads();
		Thread watcher;
		if ((watcher = threads.get("watcher")) != null) {
			return;
		}
		this.watcherEnabled = Drarania.getPreferences().isWatcherEnabled();
		this.watcherThread = new WatcherThread(this, "watcher");

		watcher = this.watcherThread;
		watcher.setDaemon(true);
		watcher.start();
		Drarania.getThreads().put("watcher", watcher);
		log.info(new StringBuilder().append("created watcher instance ")
				.append(watcher).toString());
	}

	/**
	 * Set by startWatcher to the watcher it creates; it stays null until then.
	 */
	Thread watcherThread = null;
}
