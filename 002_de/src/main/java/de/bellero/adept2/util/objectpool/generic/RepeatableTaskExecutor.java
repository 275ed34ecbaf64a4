package de.bellero.adept2.util.objectpool.generic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.bellero.adept2.util.threading.Adept2ThreadFactory;

/**
 * Runs {@link RepeatableTask repeatable tasks} on one daemon thread. The tasks are registered under
 * a key (usually their class) to be started and stopped later.
 */
public class RepeatableTaskExecutor {

	private final ScheduledThreadPoolExecutor executor;

	private final Map<Class<?>, RepeatableTask> tasks = new ConcurrentHashMap<>();

	/**
	 * Creates the executor and its thread.
	 */
	public RepeatableTaskExecutor() {
		// One thread: the runs of all tasks are serialised, so a slow run delays the others.
		this.executor = new ScheduledThreadPoolExecutor(1, new Adept2ThreadFactory("RepeatableTaskExecutor", null));
		// Cancelled runs leave the queue at once instead of waiting there until their delay
		// expires.
		this.executor.setRemoveOnCancelPolicy(true);
	}

	/**
	 * @param key the key of the task
	 * @param task the task
	 */
	public void registerTask(Class<?> key, RepeatableTask task) {
		// Replaces an earlier task under the same key without stopping it; the map rejects null
		// keys and tasks.
		tasks.put(key, task);
	}

	/**
	 * @param key the key of the task
	 * @return the task or <code>null</code>
	 */
	public RepeatableTask getTask(Class<?> key) {
		return tasks.get(key);
	}

	/**
	 * Stops running tasks; runs already scheduled are dropped.
	 */
	public void shutdown() {
		executor.shutdown();
		// By default delayed runs still execute after shutdown(); clearing the queue drops them.
		executor.getQueue().clear();
	}

	/**
	 * @param command the run
	 * @param delay the delay
	 * @param unit the unit of the delay
	 * @return the scheduled run, <code>null</code> if the executor is shut down
	 */
	ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		ScheduledFuture<?> ret = null;
		try {
			ret = executor.schedule(command, delay, unit);
		}
		catch (RejectedExecutionException ree) {
			// shut down: nothing runs any more
		}
		return ret;
	}
}
