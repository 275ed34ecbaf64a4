package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.executor.ScheduledObjectOneWorkExecutor;

import java.util.Comparator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The executor of the automatic client that executes at most one task per work item at a time (a
 * task for an item replaces the one still waiting for it) and takes the waiting items in the order
 * of the given comparator. Delayed tasks (resumptions) are handed in by a pool of scheduler
 * threads. The statistics of the pool are logged whenever a task is dispatched, unless their level
 * is below the configured minimum.
 */
public class OneWorkItemExecutorService extends ScheduledObjectOneWorkExecutor<WorklistItem>
{
	/** The name of the threads. */
	protected final String name;

	/** The logger. */
	protected final Logger logger;

	/** The minimum level of the logged pool statistics. */
	protected final Level minLogLevelPoolStatistics;

	/**
	 * @param corePoolSize
	 *            the number of threads kept when idle
	 * @param maxPoolSize
	 *            the maximum number of threads
	 * @param allowCoreThreadTimeOut
	 *            whether idle core threads end after a while too
	 * @param schedulerPoolSize
	 *            the number of threads handing in delayed tasks, at least 1 is used
	 * @param priority
	 *            the priority of the threads
	 * @param stackSize
	 *            the stack size of the threads in KiB, 0 for the default
	 * @param comparator
	 *            orders the waiting items
	 * @param name
	 *            the name of the threads
	 * @param logService
	 *            gives the logger
	 * @param minLogLevelPoolStatistics
	 *            the minimum level of the logged pool statistics
	 */
	public OneWorkItemExecutorService(int corePoolSize, int maxPoolSize, boolean allowCoreThreadTimeOut,
			int schedulerPoolSize, int priority, long stackSize, Comparator<? super WorklistItem> comparator, String name,
			LogService logService, Level minLogLevelPoolStatistics)
	{
		// The stack size is given in KiB and passed in bytes: 512 becomes 524,288. A negative
		// value becomes 0.
		super(corePoolSize, maxPoolSize, allowCoreThreadTimeOut, comparator, new Adept2ThreadFactory(name,
				Math.max(0L, stackSize) * 1024L, priority, logService.getClassSpecificJulLogger(OneWorkItemExecutorService.class)));
		this.name = name;
		this.logger = logService.getClassSpecificJulLogger(OneWorkItemExecutorService.class);
		// Without a minimum every level passes the first check, and only the logger's own level
		// decides.
		this.minLogLevelPoolStatistics = (null == minLogLevelPoolStatistics) ? Level.ALL : minLogLevelPoolStatistics;
		ScheduledExecutorService timer = getTimer();
		// The scheduler pool size is applied only when the timer is a ScheduledThreadPoolExecutor;
		// 0 or less becomes 1.
		if (timer instanceof ScheduledThreadPoolExecutor)
		{
			((ScheduledThreadPoolExecutor) timer).setCorePoolSize(Math.max(1, schedulerPoolSize));
		}
	}

	@Override
	protected void dispatch(WorklistItem object)
	{
		super.dispatch(object);
		// all threads busy is worth more attention than a dispatch to an idle thread
		Level level = (executor.getActiveCount() >= executor.getMaximumPoolSize()) ? Level.FINE : Level.FINEST;
		logPoolStatistics(level);
	}

	/**
	 * Logs the statistics of the pool unless the level is below the configured minimum.
	 *
	 * @param level
	 *            the level of the statistics
	 */
	protected void logPoolStatistics(Level level)
	{
		// Both the configured minimum and the logger must allow the level. The check comes first
		// so the message is not formatted for nothing.
		if (level.intValue() >= minLogLevelPoolStatistics.intValue() && logger.isLoggable(level))
		{
			String msg = "Pool '%s': %d of %d threads active (largest %d), %d items waiting, %d tasks completed.";
			logger.log(level, String.format(msg, name, executor.getActiveCount(), executor.getPoolSize(),
					executor.getLargestPoolSize(), executor.getQueue().size(), executor.getCompletedTaskCount()));
		}
	}
}
