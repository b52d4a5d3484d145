package drarania.util;

/**
 * Work that runs once when the program ends: each instance registers itself as a shutdown hook.
 */
public abstract class FinalizerListener extends Thread {
	protected FinalizerListener() {
		Runtime.getRuntime().addShutdownHook(this);
	}
}
