package de.bellero.adept2.util.threading.executor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs work for objects such that for each object (by equality) at most one work runs and at most
 * one waits at any time: work handed in for an object whose work is still waiting is either dropped
 * (the waiting work will cover it) or, when overriding, replaces the waiting work. Work handed in
 * while the object's work runs waits until that has ended. Work without an object runs like in any
 * thread pool.
 *
 * @param <T> the type of the objects
 */
public class ObjectOneWorkExecutor<T> extends AbstractExecutorService {

	/** how long idle threads above the core size are kept, in milliseconds */
	private static final long KEEP_ALIVE = 60_000L;

	/**
	 * The state of the work of one object.
	 */
	private static class WorkState {
		/** the waiting work, <code>null</code> if none */
		Runnable waiting;
		/** the thread running the object's work, <code>null</code> if none */
		Thread running;
		/** whether a task to run the waiting work is in the pool's queue */
		boolean dispatched;
	}

	/**
	 * The task in the pool's queue that runs the waiting work of an object.
	 */
	protected class ObjectTask implements Runnable {

		/** the object */
		protected final T object;

		ObjectTask(T object) {
			this.object = object;
		}

		@Override
		public void run() {
			runWork(object);
		}
	}

	/** the pool */
	protected final ThreadPoolExecutor executor;

	/** whether work for an object replaces its waiting work by default */
	private final boolean override;

	/** the work states by object */
	private final Map<T, WorkState> states = new HashMap<>();

	/**
	 * @param override whether work handed in by {@link #execute(Object, Runnable)} replaces the
	 *            object's waiting work (else it is dropped)
	 * @param corePoolSize the number of threads kept when idle
	 * @param maxPoolSize the maximum number of threads
	 * @param allowCoreThreadTimeOut whether idle core threads end after a minute too
	 * @param threadFactory creates the threads
	 */
	public ObjectOneWorkExecutor(boolean override, int corePoolSize, int maxPoolSize, boolean allowCoreThreadTimeOut,
			ThreadFactory threadFactory) {
		// With the default queue, which is unbounded, waiting work is taken in the order it was
		// queued.
		this(override, corePoolSize, maxPoolSize, allowCoreThreadTimeOut, new LinkedBlockingQueue<Runnable>(), threadFactory);
	}

	/**
	 * For subclasses that order the queued work.
	 *
	 * @param override whether work handed in by {@link #execute(Object, Runnable)} replaces the
	 *            object's waiting work (else it is dropped)
	 * @param corePoolSize the number of threads kept when idle
	 * @param maxPoolSize the maximum number of threads
	 * @param allowCoreThreadTimeOut whether idle core threads end after a minute too
	 * @param queue the queue of the pool
	 * @param threadFactory creates the threads
	 */
	protected ObjectOneWorkExecutor(boolean override, int corePoolSize, int maxPoolSize, boolean allowCoreThreadTimeOut,
			BlockingQueue<Runnable> queue, ThreadFactory threadFactory) {
		// The size is clamped to at least 1, and the pool always has max threads available. For
		// example corePoolSize 2 and maxPoolSize 8 give a pool of 8.
		int max = Math.max(1, Math.max(corePoolSize, maxPoolSize));
		// with an unbounded queue the pool never grows above its core size, so all threads are core
		// threads; those above the given core size may time out
		this.executor = new ThreadPoolExecutor(max, max, KEEP_ALIVE, TimeUnit.MILLISECONDS, queue, threadFactory);
		// allowCoreThreadTimeOut applies to every thread, not only those above corePoolSize.
		this.executor.allowCoreThreadTimeOut(allowCoreThreadTimeOut || corePoolSize < max);
		this.override = override;
	}

	/**
	 * Runs work that belongs to no object.
	 *
	 * @param work the work
	 * @throws java.util.concurrent.RejectedExecutionException if the executor is shut down
	 */
	@Override
	public void execute(Runnable work) {
		// Work without an object bypasses the work states, so no per-object limit applies.
		executor.execute(work);
	}

	/**
	 * Runs work for an object, unless work for it is waiting already (see the class description).
	 *
	 * @param object the object
	 * @param work the work
	 * @throws java.util.concurrent.RejectedExecutionException if the executor is shut down
	 */
	public void execute(T object, Runnable work) {
		submit(object, work, override);
	}

	/**
	 * @param object the object
	 * @param work the work
	 * @param replace whether the work replaces waiting work of the object (else it is dropped then)
	 * @return whether the work was taken
	 */
	protected boolean submit(T object, Runnable work, boolean replace) {
		// This check runs before the work states are touched.
		if (executor.isShutdown()) {
			throw new java.util.concurrent.RejectedExecutionException("The executor is shut down.");
		}
		boolean ret = true;
		boolean dispatch = false;
		synchronized (states) {
			// Objects are HashMap keys, so equal objects share one state; equals and hashCode must
			// stay stable while work is pending.
			WorkState state = states.computeIfAbsent(object, o -> new WorkState());
			if (null != state.waiting) {
				// Replacing does not queue another task: the task already queued, or the end of
				// the running work, runs the replacement.
				if (replace) {
					state.waiting = work;
				}
				else {
					ret = false;
				}
			}
			else {
				state.waiting = work;
				// A task is queued only when the object has no running work and no queued task.
				// Otherwise the running work's finally block, or the queued task, takes the
				// waiting work.
				if (null == state.running && !state.dispatched) {
					state.dispatched = true;
					dispatch = true;
				}
			}
		}
		// This happens outside the lock, so the pool call does not hold states.
		if (dispatch) {
			dispatch(object);
		}
		return ret;
	}

	/**
	 * Puts a task for the object's waiting work into the pool.
	 *
	 * @param object the object
	 */
	protected void dispatch(T object) {
		executor.execute(new ObjectTask(object));
	}

	/**
	 * Takes the object's waiting work and runs it, then queues a task for any work handed in
	 * meanwhile. At most one thread runs an object's work at a time.
	 */
	private void runWork(T object) {
		Runnable work;
		synchronized (states) {
			WorkState state = states.get(object);
			// A queued task can find nothing waiting after flush or shutdownNow; the state of an
			// idle object is then dropped.
			if (null == state || null == state.waiting) {
				if (null != state) {
					state.dispatched = false;
					if (null == state.running) {
						states.remove(object);
					}
				}
				return;
			}
			work = state.waiting;
			state.waiting = null;
			state.dispatched = false;
			// This is set under the lock, so work handed in from now on only waits.
			state.running = Thread.currentThread();
		}
		try {
			// The work runs outside the lock, so other objects and new submissions are not held
			// up.
			work.run();
		}
		finally {
			// The finally block also runs when the work throws, so the object is never left marked
			// as running. The exception then reaches the pool thread.
			boolean dispatch = false;
			synchronized (states) {
				WorkState state = states.get(object);
				// The state is missing after shutdownNow cleared the states.
				if (null != state) {
					state.running = null;
					if (null != state.waiting) {
						state.dispatched = true;
						dispatch = true;
					}
					else {
						states.remove(object);
					}
				}
			}
			if (dispatch) {
				try {
					dispatch(object);
				}
				catch (java.util.concurrent.RejectedExecutionException ree) {
					// If the pool rejects the task because it is shut down, the waiting work runs
					// in this thread instead. This repeats as long as work keeps waiting.
					runWork(object);
				}
			}
		}
	}

	/**
	 * Drops all waiting work of all objects and optionally interrupts the running work.
	 *
	 * @param interruptRunning whether the threads running work for objects are interrupted
	 */
	protected void flush(boolean interruptRunning) {
		synchronized (states) {
			// Only queued object tasks are removed; work without an object stays queued.
			executor.getQueue().removeIf(r -> r instanceof ObjectOneWorkExecutor.ObjectTask);
			// Every state left after this has a running thread, so s.running is not null in the
			// loop.
			states.values().removeIf(s -> null == s.running);
			for (WorkState s : states.values()) {
				s.waiting = null;
				s.dispatched = false;
				if (interruptRunning) {
					s.running.interrupt();
				}
			}
		}
	}

	/**
	 * Takes no new work; waiting work is still run.
	 */
	@Override
	public void shutdown() {
		executor.shutdown();
	}

	/**
	 * Takes no new work, drops the waiting work and interrupts the running work.
	 *
	 * @return the dropped tasks of the pool
	 */
	@Override
	public List<Runnable> shutdownNow() {
		List<Runnable> ret = executor.shutdownNow();
		synchronized (states) {
			// Running work then finds no state in its finally block and queues nothing more.
			states.clear();
		}
		return ret;
	}

	@Override
	public boolean isShutdown() {
		return executor.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return executor.isTerminated();
	}

	/**
	 * @param timeout the maximum time to wait
	 * @param unit the unit of the time
	 * @return whether all work has ended after a shutdown
	 * @throws InterruptedException if interrupted while waiting
	 */
	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return executor.awaitTermination(timeout, unit);
	}
}
