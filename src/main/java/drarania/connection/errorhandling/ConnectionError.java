package drarania.connection.errorhandling;

public final class ConnectionError {
	private final int code;
	private final String message;

	ConnectionError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	/** The message key in the resource bundle. */
	public String getMessage() {
		return message;
	}
}
