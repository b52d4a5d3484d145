/*
 * Order matters: ConnectionState picks its start value by ordinal index.
 */
package drarania.connection;

public enum ConnectionStatus {
	DISCONNECTED, IN_PROGRESS, ALIVE, SHOULD_STOP, HANDLED_ON_RESTART, ERROR, SHUTTING_DOWN, RECOVERING
}
