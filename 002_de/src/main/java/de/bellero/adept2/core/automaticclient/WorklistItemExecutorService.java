package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

/**
 * A service that executes the work items submitted to it.
 *
 * @param <T> the type of the items
 */
public interface WorklistItemExecutorService<T extends WorklistItem> extends ADEPT2Service
{
	/**
	 * Submits the item to be started.
	 *
	 * @return whether it was accepted
	 */
	public boolean submit(T item);

	/**
	 * Submits the suspended item to be resumed after the delay (ms).
	 *
	 * @return whether it was accepted
	 */
	public boolean submit(T item, long delay);

	/** Removes all items waiting to be executed. */
	public void removeAll();

	/** @return the item of the activity being executed, or null */
	public T getRunningWorklistItem(EBPInstanceReference activity);
}
