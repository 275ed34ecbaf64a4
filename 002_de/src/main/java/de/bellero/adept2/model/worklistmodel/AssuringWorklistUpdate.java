package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The update a client worklist passes to its listeners: it starts with the item updates received
 * and records for each item how the client worklist actually changed (added, changed, removed, or
 * not shown: then the item is left out).
 */
public class AssuringWorklistUpdate extends SerialisableUserAttributeContainer implements WorklistUpdate
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the updates map changes after construction. It is guarded by this object's lock.
	 */
	private final UUID worklistID;
	private final long initialisationDate;
	private final int maxPriority;
	private final long sourceRevision;
	private final long targetRevision;
	/** the item updates by item ID, in the order received */
	private final LinkedHashMap<UUID, WorklistItemUpdate<ClientWorklistItem>> updates = new LinkedHashMap<>();

	public AssuringWorklistUpdate(UUID worklistID, long initialisationDate, int maxPriority, long sourceRevision,
			long targetRevision, Collection<WorklistItemUpdate<ClientWorklistItem>> updates,
			Map<String, String> userAttributes)
	{
		super(userAttributes);
		this.worklistID = worklistID;
		this.initialisationDate = initialisationDate;
		this.maxPriority = maxPriority;
		this.sourceRevision = sourceRevision;
		this.targetRevision = targetRevision;
		// A null collection means no updates. For a repeated item ID the last update wins. Every
		// update must carry an item.
		if (null != updates)
		{
			for (WorklistItemUpdate<ClientWorklistItem> u : updates)
			{
				this.updates.put(u.getWorklistItem().getID(), u);
			}
		}
	}

	/** The item was added to (and is shown in) the client worklist. */
	public synchronized void assureWorklistItemAdded(ClientWorklistItem item)
	{
		// put replaces an earlier entry for the same ID but keeps its original position. New IDs
		// go to the end.
		updates.put(item.getID(), new WorklistItemUpdate<>(item, WorklistItemUpdateType.ADDED));
	}

	/** The item was changed in the client worklist. */
	public synchronized void assureWorklistItemChanged(ClientWorklistItem item)
	{
		updates.put(item.getID(), new WorklistItemUpdate<>(item, WorklistItemUpdateType.CHANGED));
	}

	/** The item was removed from the client worklist. */
	public synchronized void assureWorklistItemRemoved(ClientWorklistItem item)
	{
		updates.put(item.getID(), new WorklistItemUpdate<>(item, WorklistItemUpdateType.REMOVED));
	}

	/** The item is not shown by the client worklist: it is left out of the update. */
	public synchronized void assureWorklistItemUnknown(ClientWorklistItem item)
	{
		// This has no effect if the item has no entry.
		updates.remove(item.getID());
	}

	@Override
	public UUID getWorklistID()
	{
		return worklistID;
	}

	@Override
	public WorklistRevision getSourceRevision()
	{
		// Builds a new revision object on each call.
		return new DefaultWorklistRevision(initialisationDate, sourceRevision);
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
	public synchronized Collection<WorklistItemUpdate<ClientWorklistItem>> getAll()
	{
		// A copy, so callers iterate without the lock and do not see later assure calls.
		return new ArrayList<>(updates.values());
	}

	@Override
	public String toString()
	{
		return "AssuringWorklistUpdate[" + worklistID + " " + sourceRevision + " -> " + targetRevision + ": "
				+ updates.values() + "]";
	}
}
