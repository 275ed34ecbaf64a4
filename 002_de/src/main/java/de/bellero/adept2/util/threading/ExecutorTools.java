package de.bellero.adept2.util.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import com.google.common.util.concurrent.MoreExecutors;

import de.bellero.adept2.util.LoggerTools;

/**
 * Creates the executors of the platform. The threads are made by an {@link Adept2ThreadFactory}
 * (named after the executor, reporting uncaught exceptions to the given logger) or by a given
 * factory; the <code>daemon</code> flag makes them daemon threads, which do not keep the virtual
 * machine alive.
 */
public final class ExecutorTools {

	/** how long idle threads above the core size are kept, in milliseconds */
	private static final long KEEP_ALIVE = 60_000L;

	/** how long {@link #awaitTermination(ExecutorService)} waits for the tasks to end, in milliseconds */
	private static final long TERMINATION_TIMEOUT = 60_000L;

	private ExecutorTools() {
	}

	/**
	 * Each thread's daemon flag is always set to the given value, overriding whatever the factory
	 * chose, so false also turns off daemon threads made by the factory.
	 */
	private static ThreadFactory daemonFactory(ThreadFactory factory, boolean daemon) {
		return r -> {
			Thread t = factory.newThread(r);
			t.setDaemon(daemon);
			return t;
		};
	}

	/**
	 * The factory's logger is used only when the factory is an Adept2ThreadFactory and its logger
	 * is not null; otherwise LoggerTools.getLogger(cls) is used.
	 */
	private static Logger loggerOf(ThreadFactory factory, Class<?> cls) {
		Logger ret = null;
		if (factory instanceof Adept2ThreadFactory) {
			ret = ((Adept2ThreadFactory) factory).getLogger();
		}
		return null == ret ? LoggerTools.getLogger(cls) : ret;
	}

	/**
	 * Factories other than Adept2ThreadFactory are named by their toString().
	 */
	private static String nameOf(ThreadFactory factory) {
		return factory instanceof Adept2ThreadFactory ? ((Adept2ThreadFactory) factory).getName() : factory.toString();
	}

	/**
	 * @param poolSize the number of threads
	 * @param name the name of the threads
	 * @param logger the logger
	 * @param daemon whether the threads are daemon threads
	 * @return a pool of a fixed number of threads with an unbounded queue
	 */
	public static ExecutorService createExecutor(int poolSize, String name, Logger logger, boolean daemon) {
		// Integer.MAX_VALUE is the highest limit an int allows.
		return createExecutor(poolSize, name, logger, daemon, Integer.MAX_VALUE);
	}

	/**
	 * @param poolSize the number of threads
	 * @param name the name of the threads
	 * @param logger the logger
	 * @param daemon whether the threads are daemon threads
	 * @param queueLimit the number of queued tasks beyond which a warning is logged
	 * @return a pool of a fixed number of threads with an unbounded queue
	 */
	public static ExecutorService createExecutor(int poolSize, String name, Logger logger, boolean daemon, int queueLimit) {
		// The same name and logger go both to the thread factory and to the pool.
		return new AFThreadPoolExecutor(poolSize, daemonFactory(new Adept2ThreadFactory(name, logger), daemon), queueLimit,
				name, logger);
	}

	/**
	 * @param poolSize the number of threads
	 * @param factory creates the threads
	 * @param daemon whether the threads are daemon threads
	 * @return a pool of a fixed number of threads with an unbounded queue
	 */
	public static ExecutorService createExecutor(int poolSize, ThreadFactory factory, boolean daemon) {
		return createExecutor(poolSize, factory, daemon, Integer.MAX_VALUE);
	}

	/**
	 * @param poolSize the number of threads
	 * @param factory creates the threads
	 * @param daemon whether the threads are daemon threads
	 * @param queueLimit the number of queued tasks beyond which a warning is logged
	 * @return a pool of a fixed number of threads with an unbounded queue
	 */
	public static ExecutorService createExecutor(int poolSize, ThreadFactory factory, boolean daemon, int queueLimit) {
		return new AFThreadPoolExecutor(poolSize, daemonFactory(factory, daemon), queueLimit, nameOf(factory),
				loggerOf(factory, AFThreadPoolExecutor.class));
	}

	/**
	 * @param corePoolSize the number of threads kept when idle
	 * @param maxPoolSize the maximum number of threads
	 * @param name the name of the threads
	 * @param logger the logger
	 * @return a pool that starts threads up to the maximum before it queues tasks, and ends threads
	 *         above the core size after a minute without work
	 */
	public static ExecutorService createCachedExecutor(int corePoolSize, int maxPoolSize, String name, Logger logger) {
		return createCachedExecutor(corePoolSize, maxPoolSize, false, new Adept2ThreadFactory(name, logger));
	}

	/**
	 * @param corePoolSize the number of threads kept when idle
	 * @param maxPoolSize the maximum number of threads
	 * @param daemon whether the threads are daemon threads
	 * @param factory creates the threads
	 * @return a pool that starts threads up to the maximum before it queues tasks, and ends threads
	 *         above the core size after a minute without work
	 */
	public static ExecutorService createCachedExecutor(int corePoolSize, int maxPoolSize, boolean daemon, ThreadFactory factory) {
		// Sizes are clamped so the ThreadPoolExecutor constructor never rejects them. For example
		// core 5, max 3 gives max 5, core 5; core -1, max 4 gives max 4, core 0; core 0, max 0
		// gives max 1, core 0.
		int max = Math.max(1, Math.max(corePoolSize, maxPoolSize));
		int core = Math.max(0, Math.min(corePoolSize, max));
		// all threads count as core threads, so the pool grows to the maximum before it queues; the
		// ones above the core size are allowed to time out
		ThreadPoolExecutor ret = new ThreadPoolExecutor(max, max, KEEP_ALIVE, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), daemonFactory(factory, daemon));
		// The clamped core is only compared with max. Below it, allowCoreThreadTimeOut lets every
		// idle thread end after KEEP_ALIVE, and a new task starts a thread again.
		ret.allowCoreThreadTimeOut(core < max);
		return ret;
	}

	/**
	 * @param poolSize the maximum number of tasks run at the same time
	 * @param name the name of the threads
	 * @param logger the logger
	 * @return a pool of at most the given number of threads, which end after a minute without work
	 */
	public static ExecutorService createBoundedExecutor(int poolSize, String name, Logger logger) {
		// A poolSize below 1 makes the ThreadPoolExecutor constructor throw
		// IllegalArgumentException.
		ThreadPoolExecutor ret = new ThreadPoolExecutor(poolSize, poolSize, KEEP_ALIVE, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new Adept2ThreadFactory(name, logger));
		// With core equal to max and an unbounded queue, this lets an idle pool shrink to no
		// threads.
		ret.allowCoreThreadTimeOut(true);
		return ret;
	}

	/**
	 * @return an executor that runs the tasks in the thread that hands them in
	 */
	public static ExecutorService createCurrentExecutor() {
		// Tasks run in the calling thread; shutdown and awaitTermination still apply.
		return MoreExecutors.newDirectExecutorService();
	}

	/**
	 * @param poolSize the number of threads
	 * @param name the name of the threads
	 * @param logger the logger
	 * @param daemon whether the threads are daemon threads
	 * @return a scheduled pool with the given number of threads
	 */
	public static LoggingScheduledThreadPoolExecutor createScheduledExecutor(int poolSize, String name, Logger logger,
			boolean daemon) {
		// A null logger is replaced for the pool only; the thread factory still receives the given
		// logger.
		return new LoggingScheduledThreadPoolExecutor(poolSize, daemonFactory(new Adept2ThreadFactory(name, logger), daemon),
				null == logger ? LoggerTools.getLogger(LoggingScheduledThreadPoolExecutor.class) : logger);
	}

	/**
	 * @param poolSize the number of threads
	 * @param factory creates the threads
	 * @param daemon whether the threads are daemon threads
	 * @return a scheduled pool with the given number of threads
	 */
	public static LoggingScheduledThreadPoolExecutor createScheduledExecutor(int poolSize, ThreadFactory factory, boolean daemon) {
		return new LoggingScheduledThreadPoolExecutor(poolSize, daemonFactory(factory, daemon),
				loggerOf(factory, LoggingScheduledThreadPoolExecutor.class));
	}

	/**
	 * Shuts the executor down if that has not happened yet and waits for its tasks to end, up to a
	 * minute; then the remaining tasks are interrupted. An interruption of the waiting thread ends
	 * the wait and is passed on by the thread's interrupt flag.
	 *
	 * @param executor the executor, may be <code>null</code>
	 * @return whether the executor has terminated
	 */
	public static boolean awaitTermination(ExecutorService executor) {
		// A null executor counts as terminated.
		boolean ret = true;
		if (null != executor) {
			if (!executor.isShutdown()) {
				executor.shutdown();
			}
			try {
				ret = executor.awaitTermination(TERMINATION_TIMEOUT, TimeUnit.MILLISECONDS);
				if (!ret) {
					// After the first minute, shutdownNow interrupts running tasks and drops
					// queued ones. The second wait is 6,000 ms, so the worst case is about 66 s.
					executor.shutdownNow();
					ret = executor.awaitTermination(TERMINATION_TIMEOUT / 10, TimeUnit.MILLISECONDS);
				}
			}
			catch (InterruptedException ie) {
				// The flag is restored for the caller. No shutdownNow happens on this path, so the
				// tasks go on and the result is the current state.
				Thread.currentThread().interrupt();
				ret = executor.isTerminated();
			}
		}
		return ret;
	}
}
