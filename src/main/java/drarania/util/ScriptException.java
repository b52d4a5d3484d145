package drarania.util;

/**
 * A script ended with a non-zero exit code.
 */
public class ScriptException extends Exception {
	public ScriptException(String message) {
		super(message);
	}
}
