package drarania.connection;

import drarania.events.ConnectionEvent;
import drarania.events.EventListener;

/**
 * Clears the connect request when the attempt ends, then removes itself.
 */
final class FinalizedListener implements EventListener {
	private final ConnectionManager cm;

	FinalizedListener(ConnectionManager cm) {
		this.cm = cm;
	}

	public void onEvent(ConnectionEvent event) {
		String name = event.getName();
		if (name.equals("connected") || name.equals("unconnected") || name.equals("error")) {
			cm.setConnectRequested(false);
			cm.removeEventListener(this);
		}
	}
}
