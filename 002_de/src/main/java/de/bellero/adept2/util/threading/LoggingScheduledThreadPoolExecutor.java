package de.bellero.adept2.util.threading;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A scheduled thread pool whose tasks may have their exceptions logged, and whose periodic tasks
 * have the exception that ends them logged. The methods with a <code>logException</code> flag log an
 * exception of the task; with <code>rethrow</code> false, the exception does not reach the
 * task's future (which then completes normally).
 */
public class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

	private final Logger logger;

	/**
	 * @param corePoolSize the number of threads
	 * @param threadFactory creates the threads
	 * @param logger the logger for exceptions of tasks
	 */
	public LoggingScheduledThreadPoolExecutor(int corePoolSize, ThreadFactory threadFactory, Logger logger) {
		super(corePoolSize, threadFactory);
		this.logger = logger;
	}

	/**
	 * Runnable.run throws no checked exceptions, so RuntimeException and Error cover every
	 * failure. Without rethrow the task ends normally, and its future completes normally.
	 */
	private Runnable wrap(Runnable task, boolean logException, boolean rethrow) {
		return () -> {
			try {
				task.run();
			}
			catch (RuntimeException | Error t) {
				if (logException) {
					logger.log(Level.SEVERE, String.format("Task '%s' failed.", task), t);
				}
				if (rethrow) {
					throw t;
				}
			}
		};
	}

	/**
	 * Runs the task; its exception is not passed on.
	 *
	 * @param task the task
	 * @param logException whether an exception of the task is logged
	 */
	public void execute(Runnable task, boolean logException) {
		execute(wrap(task, logException, false));
	}

	/**
	 * @param task the task
	 * @param delay the delay
	 * @param unit the unit of the delay
	 * @param logException whether an exception of the task is logged
	 * @param rethrow whether an exception of the task completes the future exceptionally
	 * @return the future of the task
	 */
	public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit, boolean logException, boolean rethrow) {
		return schedule(wrap(task, logException, rethrow), delay, unit);
	}

	/**
	 * @param task the task
	 * @param result the result of the future when the task succeeds
	 * @param logException whether an exception of the task is logged
	 * @return the future of the task; an exception of the task completes it exceptionally
	 */
	public <T> Future<T> submit(Runnable task, T result, boolean logException) {
		// With rethrow, get() on the returned future throws ExecutionException with the task's
		// exception as cause.
		return submit(wrap(task, logException, true), result);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// The pool passes its own future as r with t null, since the future keeps the exception. A
		// periodic task is done only after it failed or was cancelled, because otherwise it is
		// scheduled again. So get() does not block here.
		if (r instanceof RunnableScheduledFuture && ((RunnableScheduledFuture<?>) r).isPeriodic()
				&& ((RunnableScheduledFuture<?>) r).isDone()) {
			try {
				((RunnableScheduledFuture<?>) r).get();
			}
			catch (ExecutionException ee) {
				logger.log(Level.SEVERE, "A periodic task failed and will not run again.", ee.getCause());
			}
			catch (CancellationException | InterruptedException e) {
				// cancelled: nothing to report
			}
		}
	}
}
