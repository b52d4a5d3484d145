package drarania.connection.config;

/**
 * The server's connection block, from "<connection>" to "</connection>".
 */
public final class ConnectionConfig {
	private final String block;

	public ConnectionConfig(String block) {
		this.block = block;
	}

	public String toString() {
		return block;
	}
}
