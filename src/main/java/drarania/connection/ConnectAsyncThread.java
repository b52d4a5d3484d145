package drarania.connection;

/**
 * The connect thread that restoreConnection starts.
 */
final class ConnectAsyncThread extends ConnectThread {
	ConnectAsyncThread(ConnectionManager cm, String name, boolean recover) {
		super(cm, name);
	}
}
