/*
 * Raised when getting the server's configuration before a connect fails.
 */
package drarania.connection.preflight;

public class PreflightException extends Exception {
	public PreflightException(String message, Throwable cause) {
		super(message, cause);
	}
}
