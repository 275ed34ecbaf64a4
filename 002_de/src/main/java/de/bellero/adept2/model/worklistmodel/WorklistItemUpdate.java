package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;

import java.io.Serializable;

/**
 * The change of one work item in a worklist update.
 *
 * @param <T> the type of the item
 */
public class WorklistItemUpdate<T extends WorklistItem> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final T worklistItem;
	private final WorklistItemUpdateType updateType;

	public WorklistItemUpdate(T worklistItem, WorklistItemUpdateType updateType)
	{
		// Neither argument is checked; both may be null.
		this.worklistItem = worklistItem;
		this.updateType = updateType;
	}

	/** @return the item (its new state; for removals the removed item) */
	public T getWorklistItem()
	{
		return worklistItem;
	}

	public WorklistItemUpdateType getUpdateType()
	{
		return updateType;
	}

	@Override
	public String toString()
	{
		// A null item prints as 'type:null' instead of throwing.
		return updateType + ":" + (null == worklistItem ? null : worklistItem.getID());
	}
}
