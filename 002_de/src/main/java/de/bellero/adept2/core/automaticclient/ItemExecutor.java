package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

/**
 * A scheduled task that executes (starts or resumes) one work item.
 */
public interface ItemExecutor extends Runnable
{
	/**
	 * Invalidates the task so that it does nothing when it runs.
	 *
	 * @return whether it was invalidated before it began to execute the item
	 */
	public boolean invalidate();

	/**
	 * @return the work item the task executes
	 */
	public ClientWorklistItem getWorklistItem();
}
