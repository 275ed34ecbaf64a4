package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A worklist of an agent: its work items, possibly aggregated in groups.
 *
 * @param <T> the type of the items
 */
public interface Worklist<T extends WorklistItem> extends UserAttributeContainer, Serializable
{
	public UUID getID();

	public QualifiedAgent getAgent();

	public WorklistRevision getRevision();

	/** @return the item with the ID, or null */
	public T getWorklistItem(UUID itemID);

	/** @return the item that stands for the group, or null */
	public T getGroupingWorklistItem(UUID groupId);

	/** @return the items; the groups aggregated if so set */
	public List<T> getWorklistItems();

	/** @return the items of the group */
	public List<T> getWorklistItemGroup(UUID groupId);

	public boolean getAggregateGroups();

	/**
	 * Changes what getWorklistItems returns: the groups aggregated or not.
	 */
	public void setAggregateGroups(boolean aggregate);

	/** @return all items without aggregation, with the grouping items if wanted */
	public List<T> getWorklistItemsFlat(boolean includeGroupingItems);

	/**
	 * The equality of worklists, for implementations to use in their {@code equals}: two worklists are equal if they
	 * have the same ID (implementations hash the ID only).
	 *
	 * @param worklist
	 *            the worklist whose {@code equals} is called
	 * @param obj
	 *            the object to compare with
	 * @return whether both are worklists with the same ID
	 */
	public static boolean equals(Worklist<?> worklist, Object obj)
	{
		// Two nulls are equal here, before the null check below.
		if (worklist == obj)
			return true;
		// A null worklist is never equal to a non-null object.
		if (null == worklist || !(obj instanceof Worklist))
			return false;
		// Two worklists whose IDs are both null count as equal, since Objects.equals treats two
		// nulls as equal.
		return Objects.equals(worklist.getID(), ((Worklist<?>) obj).getID());
	}
}
