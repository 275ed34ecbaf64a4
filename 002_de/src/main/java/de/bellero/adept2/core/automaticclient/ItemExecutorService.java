package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool executing the work items when the automatic client does not use the one-work
 * executor: the waiting items are taken in the order of the given comparator (see
 * {@link WorklistItemPriorityComparator}); tasks that are no item executors come first.
 */
public class ItemExecutorService extends ThreadPoolExecutor
{
	/**
	 * @param poolSize
	 *            the number of threads, at least 1 is used
	 * @param keepAliveTime
	 *            the time idle threads wait for new work before they end
	 * @param unit
	 *            the unit of the time
	 * @param priority
	 *            the priority of the threads
	 * @param stackSize
	 *            the stack size of the threads in KiB, 0 for the default
	 * @param comparator
	 *            orders the waiting items
	 * @param logService
	 *            gives the logger for uncaught exceptions
	 */
	public ItemExecutorService(int poolSize, long keepAliveTime, TimeUnit unit, int priority, long stackSize,
			Comparator<? super WorklistItem> comparator, LogService logService)
	{
		// Core and maximum size are equal, so the pool is fixed. A poolSize of 0 or less gives 1
		// thread. The queue is unbounded, so no extra threads are ever started. A stackSize of 256
		// gives 262,144 bytes, and a negative one gives 0.
		super(Math.max(1, poolSize), Math.max(1, poolSize), keepAliveTime, unit,
				new PriorityBlockingQueue<Runnable>(11, order(comparator)),
				new Adept2ThreadFactory("AutomaticClientExecutorPool", Math.max(0L, stackSize) * 1024L, priority,
						logService.getClassSpecificJulLogger(ItemExecutorService.class)));
		// Lets even core threads end after keepAliveTime. ThreadPoolExecutor then requires
		// keepAliveTime > 0, else it throws IllegalArgumentException.
		allowCoreThreadTimeOut(true);
	}

	/**
	 * @param comparator
	 *            orders the items
	 * @return the order of the tasks in the queue
	 */
	private static Comparator<Runnable> order(final Comparator<? super WorklistItem> comparator)
	{
		// The order applies only to queued tasks; a task reaching an idle slot starts at once.
		// submit wraps tasks in a FutureTask, which is no ItemExecutor, so items must go through
		// execute to be ordered.
		return (a, b) -> {
			boolean aItem = a instanceof ItemExecutor;
			boolean bItem = b instanceof ItemExecutor;
			int ret;
			if (aItem && bItem)
			{
				ret = comparator.compare(((ItemExecutor) a).getWorklistItem(), ((ItemExecutor) b).getWorklistItem());
			}
			else
			{
				// Boolean.compare(false, true) is -1, so non-item tasks sort first. Two non-item
				// tasks compare equal, and PriorityBlockingQueue keeps no FIFO order among them.
				ret = Boolean.compare(aItem, bItem);
			}
			return ret;
		};
	}
}
