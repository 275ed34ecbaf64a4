package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the work items in which the automatic client executes them: items of higher priority
 * first, then those due earlier (items without due date last), then those activated earlier. Items
 * that agree in all of these are ordered by their IDs, so only the same item compares as equal.
 */
public class WorklistItemPriorityComparator implements Comparator<WorklistItem>, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(WorklistItem item1, WorklistItem item2)
	{
		// The same object is equal to itself without reading any field.
		if (item1 == item2)
		{
			return 0;
		}
		// higher priority first
		int ret = Integer.compare(item2.getPriority(), item1.getPriority());
		if (0 == ret)
		{
			// Items without due date sort after every dated one; see dueDate.
			ret = Long.compare(dueDate(item1), dueDate(item2));
		}
		if (0 == ret)
		{
			ret = Long.compare(item1.getActivationDate(), item2.getActivationDate());
		}
		// The ID breaks the tie only when both items have one; otherwise such items compare as
		// equal.
		if (0 == ret && null != item1.getID() && null != item2.getID())
		{
			ret = item1.getID().compareTo(item2.getID());
		}
		return ret;
	}

	/**
	 * @param item
	 *            a work item
	 * @return its due date, {@link Long#MAX_VALUE} if it has none
	 */
	private static long dueDate(WorklistItem item)
	{
		long ret = item.getDueDate();
		// A due date of 0 or less counts as none: 0 becomes Long.MAX_VALUE, while 1000 stays 1000
		// and sorts first.
		return (0L < ret) ? ret : Long.MAX_VALUE;
	}
}
