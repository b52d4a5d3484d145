/*
 * Shared single daemon thread named "tasks" runs submitted tasks one at a time in order; as a
 * daemon it does not hold the JVM open at exit.
 */
package drarania.util.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background worker that runs submitted tasks in order.
 */
public final class TaskRunner {
	private static final TaskRunner instance = new TaskRunner();
	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "tasks");
		t.setDaemon(true);
		return t;
	});

	public static TaskRunner getInstance() {
		return instance;
	}

	public void submit(Runnable task) {
		worker.submit(task);
	}
}
