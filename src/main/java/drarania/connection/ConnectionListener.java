/*
 * Receives connection errors, with a code and fatal flag, and messages.
 */
package drarania.connection;

public interface ConnectionListener {
	void onError(String message, int code, boolean fatal);

	void onMessage(String message);
}
