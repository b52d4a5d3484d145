package drarania.connection.errorhandling;

/**
 * Knows the openvpn output lines after which openvpn gives up.
 */
public final class ErrorHandlerImpl {
	private static final ErrorHandlerImpl instance = new ErrorHandlerImpl();
	private static final String[][] TABLE = {
			{ "Cannot load inline certificate file", "101", "error.certificate" },
			{ "Cannot load private key file", "102", "error.key" },
			{ "AUTH_FAILED", "103", "error.auth" } };

	public static ErrorHandlerImpl getInstance() {
		return instance;
	}

	/** The error a line reports, or null. */
	public ConnectionError match(String line) {
		for (String[] row : TABLE)
			if (line.contains(row[0]))
				return new ConnectionError(Integer.parseInt(row[1]), row[2]);
		return null;
	}
}
