/*
 * Thrown when changing the web filter setting fails.
 */
package drarania.session.filtering;

public class FilterException extends Exception {
	public FilterException(String message) {
		super(message);
	}
}
