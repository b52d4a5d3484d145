package drarania.events;

/**
 * A change of the connection: "connected", "unconnected" or "error".
 */
public class ConnectionEvent {
	private final String name;

	public ConnectionEvent(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
