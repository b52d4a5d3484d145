/*
 * Holds one shared, ordered list of callbacks; fire runs each on the calling thread in
 * registration order.
 */
package core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Callbacks that run when openvpn reports the connection up.
 */
public final class CallbackRegistry {
	private static final CallbackRegistry instance = new CallbackRegistry();
	private final List<Runnable> callbacks = new CopyOnWriteArrayList<Runnable>();

	public static CallbackRegistry getInstance() {
		return instance;
	}

	public void register(Runnable callback) {
		callbacks.add(callback);
	}

	public void fire() {
		// Iterates a snapshot of the copy-on-write list, so a callback added during fire runs only
		// on the next call.
		for (Runnable r : callbacks)
			r.run();
	}
}
