package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

/**
 * Resumes one suspended work item when the automatic client does not use the one-work executor. It
 * is scheduled for the resume time of the item and pending until then (two resumers of the same item
 * are equal, so an item is pending once); it removes itself from the pending items when it is done.
 * An item that cannot be resumed now is submitted again after a while.
 */
public class ItemResumer implements ItemExecutor
{
	/** The session of the automatic client. */
	protected final SessionToken session;

	/** The work item. */
	protected final ClientWorklistItem item;

	/** The shared data. */
	protected final SharedItemExecutorData data;

	/** The executor service to submit the item to again. */
	protected final WorklistItemExecutorService<ClientWorklistItem> executorService;

	/** Whether the resumer has begun to execute the item. */
	private boolean begun;

	/** Whether the resumer is invalidated. */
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
	public ItemResumer(SessionToken session, ClientWorklistItem item, SharedItemExecutorData data,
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
	 * @return whether the resumer may execute the item (it was not invalidated)
	 */
	protected synchronized boolean begin()
	{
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
				retry = new ItemRunnable(session, item, false, data).executeItem();
			}
		}
		finally
		{
			data.getPendingItems().remove(this);
		}
		if (retry)
		{
			executorService.submit(item, data.getRuntimeManagerPollRate());
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (null == obj || getClass() != obj.getClass())
		{
			return false;
		}
		return item.getID().equals(((ItemResumer) obj).item.getID());
	}

	@Override
	public int hashCode()
	{
		return item.getID().hashCode();
	}

	@Override
	public String toString()
	{
		return "ItemResumer[" + item.getID() + "]";
	}
}
