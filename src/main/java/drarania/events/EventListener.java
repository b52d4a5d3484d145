/*
 * Callback the event bus invokes for each published connection event.
 */
package drarania.events;

public interface EventListener {
	void onEvent(ConnectionEvent event);
}
