/*
 * Single shared web filter switch, on at start; disableFilters turns it off and logs the resulting
 * state.
 */
package drarania.session.filtering;

import drarania.util.Logger;

/**
 * The program's web filter switch.
 */
public final class FilterManagementImpl implements FilterManager {
	private static final FilterManagementImpl instance = new FilterManagementImpl();
	private boolean enabled = true;

	public static FilterManagementImpl getInstance() {
		return instance;
	}

	public void disableFilters() throws FilterException {
		enabled = false;
		// Logs false, since the flag is set before this line.
		Logger.getLogger().info("Web filter enabled: " + enabled);
	}
}
