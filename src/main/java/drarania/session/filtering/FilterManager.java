/*
 * Contract for turning the program's web filters off.
 */
package drarania.session.filtering;

public interface FilterManager {
	void disableFilters() throws FilterException;
}
