/*
 * Delivers each published event on the publisher's thread to listeners in the order added; the
 * copy-on-write list lets a listener remove itself during delivery.
 */
package drarania.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each published event to every listener.
 */
public class EventBus {
	private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

	public void publish(ConnectionEvent event) {
		for (EventListener l : listeners)
			l.onEvent(event);
	}

	public void addListener(EventListener l) {
		listeners.add(l);
	}

	public void removeListener(EventListener l) {
		listeners.remove(l);
	}

	public void clearListeners() {
		listeners.clear();
	}
}
