package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Starts one work item when the automatic client does not use the one-work executor. While it waits
 * to run it is pending (two starters of the same item are equal, so an item is pending once); it
 * removes itself from the pending items when it is done. An item that cannot be started now is
 * submitted again after a while.
 */
public class ItemStarter implements ItemExecutor
{
	/** The session of the automatic client. */
	protected final SessionToken session;

	/** The work item. */
	protected final ClientWorklistItem item;

	/** The shared data. */
	protected final SharedItemExecutorData data;

	/** The executor service to submit the item to again. */
	protected final WorklistItemExecutorService<ClientWorklistItem> executorService;

	/** Whether the starter has begun to execute the item. */
	private boolean begun;

	/** Whether the starter is invalidated. */
	private boolean invalid;

	/**
	 * @param session
	 *            the session of the automatic client
	 * @param item
	 *            the work item
	 * @param data
	 *            the shared data
	 * @param executorService
	 *            the executor service to submit the item to again
	 */
	public ItemStarter(SessionToken session, ClientWorklistItem item, SharedItemExecutorData data,
			WorklistItemExecutorService<ClientWorklistItem> executorService)
	{
		this.session = session;
		this.item = item;
		this.data = data;
		this.executorService = executorService;
	}

	@Override
	public ClientWorklistItem getWorklistItem()
	{
		return item;
	}

	@Override
	public synchronized boolean invalidate()
	{
		if (begun)
		{
			return false;
		}
		invalid = true;
		return true;
	}

	/**
	 * @return whether the starter may execute the item (it was not invalidated)
	 */
	protected synchronized boolean begin()
	{
		// Once begun, the starter stays begun; an invalidated starter never begins.
		if (!invalid)
		{
			begun = true;
		}
		return begun;
	}

	@Override
	public void run()
	{
		boolean retry = false;
		try
		{
			if (begin())
			{
				retry = new ItemRunnable(session, item, isStart(), data).executeItem();
			}
		}
		finally
		{
			// Removed even if executeItem throws, so a failed starter does not keep its item
			// pending.
			data.getPendingItems().remove(this);
		}
		// The retry comes after the removal. The retry for this item then does not find an equal
		// starter still pending.
		if (retry)
		{
			submitAgain();
		}
	}

	/**
	 * @return whether the item is started (not resumed)
	 */
	protected boolean isStart()
	{
		return true;
	}

	/**
	 * Submits the item that could not be executed now again after the poll rate of the runtime manager.
	 */
	protected void submitAgain()
	{
		try
		{
			// The delay is in milliseconds. The scheduled task hands the item to the executor
			// service again, which creates a new task.
			data.getScheduledExecutor().schedule(() -> executorService.submit(item), data.getRuntimeManagerPollRate(),
					TimeUnit.MILLISECONDS);
		}
		catch (RejectedExecutionException ree)
		{
			String msg = "The automatic client shuts down; item '%s' is not started again.";
			data.getLogger().log(Level.FINE, String.format(msg, item.getID()), ree);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Equality needs the exact class, so a starter and a resumer of the same item are never
		// equal. Among tasks of one class, equality and the hash depend only on the item ID.
		if (null == obj || getClass() != obj.getClass())
		{
			return false;
		}
		return item.getID().equals(((ItemStarter) obj).item.getID());
	}

	@Override
	public int hashCode()
	{
		return item.getID().hashCode();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + item.getID() + "]";
	}
}
