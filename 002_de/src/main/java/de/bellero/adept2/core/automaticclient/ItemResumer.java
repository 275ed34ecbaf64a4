package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

/**
 * Resumes one suspended work item when the automatic client does not use the one-work executor. It
 * is scheduled for the resume time of the item and pending until then (two resumers of the same item
 * are equal, so an item is pending once); it removes itself from the pending items when it is done.
 * An item that cannot be resumed now is submitted again after a while.
 */
public class ItemResumer extends ItemStarter
{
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
		super(session, item, data, executorService);
	}

	/**
	 * Returning false makes ItemRunnable resume the item: it accepts only SUSPENDED items and adds
	 * them to the running items by force.
	 */
	@Override
	protected boolean isStart()
	{
		return false;
	}

	@Override
	protected void submitAgain()
	{
		// Uses the delayed submit of the executor service with the poll rate as delay, not the
		// scheduled executor that starters use.
		executorService.submit(item, data.getRuntimeManagerPollRate());
	}
}
