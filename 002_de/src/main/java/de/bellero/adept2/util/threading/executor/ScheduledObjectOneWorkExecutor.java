package de.bellero.adept2.util.threading.executor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * An {@link ObjectOneWorkExecutor} whose waiting work is taken in the order of its objects (by a
 * comparator; work without an object comes first) and where work can be handed in after a delay.
 * Work handed in by the <code>...Override</code> methods replaces the object's waiting work.
 *
 * @param <T> the type of the objects
 */
public class ScheduledObjectOneWorkExecutor<T> extends ObjectOneWorkExecutor<T> {

	/** hands delayed work in */
	private final ScheduledThreadPoolExecutor timer;

	/** the pending delayed work */
	private final List<ScheduledFuture<?>> delayed = new ArrayList<>();

	/**
	 * @param corePoolSize the number of threads kept when idle
	 * @param maxPoolSize the maximum number of threads
	 * @param allowCoreThreadTimeOut whether idle core threads end after a minute too
	 * @param priority orders the waiting work by object, the least first
	 * @param threadFactory creates the threads (also the one that hands delayed work in)
	 */
	public ScheduledObjectOneWorkExecutor(int corePoolSize, int maxPoolSize, boolean allowCoreThreadTimeOut,
			Comparator<? super T> priority, ThreadFactory threadFactory) {
		// Overriding is the default here. PriorityBlockingQueue is unbounded and does not keep the
		// order of equal elements, so work of objects that compare equal may run in any order.
		super(true, corePoolSize, maxPoolSize, allowCoreThreadTimeOut, new PriorityBlockingQueue<Runnable>(11, order(priority)),
				threadFactory);
		// The timer has one thread from the same factory. The remove-on-cancel policy takes
		// cancelled delayed work out of its queue at once.
		this.timer = new ScheduledThreadPoolExecutor(1, threadFactory);
		this.timer.setRemoveOnCancelPolicy(true);
	}

	@SuppressWarnings("unchecked")
	private static <T> Comparator<Runnable> order(Comparator<? super T> priority) {
		// Boolean.compare(false, true) is negative, so work without an object sorts before object
		// tasks, and the queue takes the least first.
		return (a, b) -> {
			boolean aObj = a instanceof ObjectOneWorkExecutor.ObjectTask;
			boolean bObj = b instanceof ObjectOneWorkExecutor.ObjectTask;
			int ret;
			if (aObj && bObj) {
				// Every object task in this queue belongs to this executor, so its object has type
				// T.
				ret = priority.compare(((ObjectOneWorkExecutor<T>.ObjectTask) a).object, ((ObjectOneWorkExecutor<T>.ObjectTask) b).object);
			}
			else {
				ret = Boolean.compare(aObj, bObj);
			}
			return ret;
		};
	}

	/**
	 * Runs work for an object, replacing the object's waiting work.
	 *
	 * @param object the object
	 * @param work the work
	 */
	public void executeOverride(T object, Runnable work) {
		submit(object, work, true);
	}

	/**
	 * Hands work for an object in after a delay; then it replaces the object's waiting work.
	 *
	 * @param object the object
	 * @param work the work
	 * @param delay the delay in milliseconds
	 */
	public void scheduleOverride(T object, Runnable work, long delay) {
		synchronized (delayed) {
			// Finished futures are pruned on each call so the list holds only pending delayed
			// work.
			delayed.removeIf(f -> f.isDone());
			delayed.add(timer.schedule(() -> {
				// Checked when the delay ends: after a shutdown, submit would throw
				// RejectedExecutionException.
				if (!isShutdown()) {
					submit(object, work, true);
				}
			}, delay, TimeUnit.MILLISECONDS));
		}
	}

	/**
	 * Drops all waiting and delayed work, then runs the given task.
	 *
	 * @param interruptRunning whether the threads running work for objects are interrupted
	 * @param task the task to run after the flush
	 * @return the future of the task
	 */
	public <V> Future<V> submitAndFlush(boolean interruptRunning, Callable<V> task) {
		// cancel(false) does not interrupt a timer task that is already running; such a task can
		// still hand its work in after the flush.
		synchronized (delayed) {
			for (ScheduledFuture<?> f : delayed) {
				f.cancel(false);
			}
			delayed.clear();
		}
		flush(interruptRunning);
		FutureTask<V> ret = new FutureTask<>(task);
		// The task runs as work without an object, so it sorts before any object task.
		execute(ret);
		return ret;
	}

	/**
	 * @return the executor that hands delayed work in
	 */
	protected ScheduledExecutorService getTimer() {
		return timer;
	}

	@Override
	public void shutdown() {
		// Delayed work that is still pending is dropped even on this orderly shutdown; work
		// already handed in still runs.
		timer.shutdownNow();
		super.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		timer.shutdownNow();
		return super.shutdownNow();
	}
}
