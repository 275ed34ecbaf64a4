package de.bellero.adept2.util.threading;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread pool with a fixed number of threads and an unbounded task queue, which warns when the
 * queue grows beyond a limit: once each time the limit is passed, and again whenever the queue has
 * doubled since the last warning.
 */
public class AFThreadPoolExecutor extends ThreadPoolExecutor {

	private final Logger logger;
	private final String name;
	private volatile int queueLimit;
	private int nextWarning;

	/**
	 * @param poolSize the number of threads
	 * @param threadFactory creates the threads
	 * @param queueLimit the number of queued tasks beyond which a warning is logged
	 * @param name the name of the pool for the warnings
	 * @param logger the logger for the warnings
	 */
	public AFThreadPoolExecutor(int poolSize, ThreadFactory threadFactory, int queueLimit, String name, Logger logger) {
		// Core and maximum size are equal and the queue is unbounded, so the pool never grows and
		// the queue is never full.
		super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
		this.logger = logger;
		this.name = name;
		updateQueueLimit(queueLimit);
	}

	/**
	 * @param queueLimit the new number of queued tasks beyond which a warning is logged
	 */
	public synchronized void updateQueueLimit(int queueLimit) {
		this.queueLimit = queueLimit;
		// Re-arms the warnings at the new limit.
		this.nextWarning = queueLimit;
	}

	@Override
	public void execute(Runnable command) {
		super.execute(command);
		// Read without the lock after queuing, so under concurrent submissions the size is
		// approximate.
		int size = getQueue().size();
		if (size > queueLimit) {
			boolean warn = false;
			synchronized (this) {
				if (size > nextWarning) {
					// The long product keeps the doubling from overflowing int. Example: limit
					// 100; 101 queued warns and sets 202, so the next warning comes at 203 queued.
					nextWarning = (int) Math.min(Integer.MAX_VALUE, 2L * size);
					warn = true;
				}
			}
			if (warn && null != logger) {
				String msg = "The task queue of executor '%s' holds %d tasks (limit %d, %d active threads).";
				logger.log(Level.WARNING, String.format(msg, name, size, queueLimit, getActiveCount()));
			}
		}
		else if (size < queueLimit / 2) {
			synchronized (this) {
				// Re-arms the first warning once the queue falls below half the limit, e.g. under
				// 50 for a limit of 100.
				nextWarning = queueLimit;
			}
		}
	}
}
