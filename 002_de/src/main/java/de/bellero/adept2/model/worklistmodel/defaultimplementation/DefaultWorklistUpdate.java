/*
 * Describes a change of one worklist from a source revision to a target revision: the worklist ID,
 * both revisions, a maximum priority and a list of item updates. The map constructor delegates to
 * the collection constructor after toUpdates has turned each map entry into a WorklistItemUpdate.
 * The collection constructor copies the updates into this object's own ArrayList, and getAll
 * returns a read-only view of it.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of {@link WorklistUpdate}.
 */
public class DefaultWorklistUpdate extends SerialisableUserAttributeContainer implements WorklistUpdate
{
	private static final long serialVersionUID = 1L;

	private final UUID worklistID;
	private final WorklistRevision sourceRevision;
	private final long targetRevision;
	private final int maxPriority;
	private final ArrayList<WorklistItemUpdate<ClientWorklistItem>> updates;

	public DefaultWorklistUpdate(UUID worklistID, WorklistRevision sourceRevision, long targetRevision, int maxPriority,
			Collection<WorklistItemUpdate<ClientWorklistItem>> updates, Map<String, String> userAttributes)
	{
		super(userAttributes);
		this.worklistID = worklistID;
		this.sourceRevision = sourceRevision;
		this.targetRevision = targetRevision;
		this.maxPriority = maxPriority;
		// Copying keeps later changes to the caller's collection out of this update; a null
		// collection gives an empty list.
		this.updates = null == updates ? new ArrayList<>() : new ArrayList<>(updates);
	}

	/**
	 * @param itemUpdates the changed items and how they changed
	 */
	public DefaultWorklistUpdate(UUID worklistID, WorklistRevision sourceRevision, long targetRevision, int maxPriority,
			Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates, Map<String, String> userAttributes)
	{
		this(worklistID, sourceRevision, targetRevision, maxPriority, toUpdates(itemUpdates), userAttributes);
	}

	private static List<WorklistItemUpdate<ClientWorklistItem>> toUpdates(
			Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates)
	{
		List<WorklistItemUpdate<ClientWorklistItem>> ret = new ArrayList<>();
		if (null != itemUpdates)
		{
			// The resulting order follows the map's iteration order, so a HashMap gives no fixed
			// order; a map with three entries yields three updates.
			for (Map.Entry<ClientWorklistItem, WorklistItemUpdateType> e : itemUpdates.entrySet())
			{
				ret.add(new WorklistItemUpdate<>(e.getKey(), e.getValue()));
			}
		}
		return ret;
	}

	@Override
	public UUID getWorklistID()
	{
		return worklistID;
	}

	@Override
	public WorklistRevision getSourceRevision()
	{
		return sourceRevision;
	}

	@Override
	public long getTargetRevision()
	{
		return targetRevision;
	}

	@Override
	public int getMaxPriority()
	{
		return maxPriority;
	}

	@Override
	public Collection<WorklistItemUpdate<ClientWorklistItem>> getAll()
	{
		// The view reflects the stored list but rejects add and remove.
		return Collections.unmodifiableList(updates);
	}

	@Override
	public String toString()
	{
		return "WorklistUpdate[" + worklistID + " " + sourceRevision + " -> " + targetRevision + ": " + updates + "]";
	}
}
