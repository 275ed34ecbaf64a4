/*
 * Lets callers page through the item updates of an existing WorklistUpdate, fetching them from
 * memory. The constructor copies the update's worklist ID, revisions, maximum priority and user
 * attributes. Its item updates are read twice: once to feed the iterator superclass and once into
 * a separate list. The paging methods wrap checked failures in IllegalStateException, and getAll
 * hands out a new copy of the stored list.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.defaultimplementation.DefaultUserAttributeContainer;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.util.DataSourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A worklist update whose item updates are fetched piecewise from memory.
 */
public class DefaultIncrementalWorklistUpdate extends MemoryBasedCopyingRemoteIterator<WorklistItemUpdate<ClientWorklistItem>>
		implements IncrementalWorklistUpdate
{
	private final UUID worklistID;
	private final WorklistRevision sourceRevision;
	private final long targetRevision;
	private final int maxPriority;
	private final List<WorklistItemUpdate<ClientWorklistItem>> all;
	private final DefaultUserAttributeContainer userAttributes;

	/**
	 * @param update the update to be fetched piecewise
	 */
	public DefaultIncrementalWorklistUpdate(WorklistUpdate update)
	{
		// The item updates go to the iterator superclass for paging; getAll below is answered from
		// the separate copy made a few lines further on.
		super(update.getAll());
		this.worklistID = update.getWorklistID();
		this.sourceRevision = update.getSourceRevision();
		this.targetRevision = update.getTargetRevision();
		this.maxPriority = update.getMaxPriority();
		// A private list of the item updates, kept apart from the iterator so getAll can return
		// the whole set whatever paging has been done.
		this.all = new ArrayList<>(update.getAll());
		this.userAttributes = new DefaultUserAttributeContainer(update.getUserAttributes());
	}

	/**
	 * Synchronized so concurrent callers do not run the iterator at the same time; a
	 * DataConsistencyException becomes an IllegalStateException carrying it as the cause.
	 */
	@Override
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count)
	{
		try
		{
			return super.getNext(count);
		}
		catch (DataConsistencyException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Also wraps a DataSourceException, which this variant can throw.
	 */
	@Override
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count, int start)
	{
		try
		{
			return super.getNext(count, start);
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getPrevious(int count)
	{
		try
		{
			return super.getPrevious(count);
		}
		catch (DataConsistencyException e)
		{
			throw new IllegalStateException(e);
		}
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
	public List<WorklistItemUpdate<ClientWorklistItem>> getAll()
	{
		// A new list on every call, so callers can change what they get without touching the
		// stored updates.
		return new ArrayList<>(all);
	}

	/**
	 * The user attributes were copied into their own container at construction, so setting a value
	 * here does not write back to the source update.
	 */
	@Override
	public Map<String, String> getUserAttributes()
	{
		return userAttributes.getUserAttributes();
	}

	@Override
	public String getUserAttributeValue(String attributeName)
	{
		return userAttributes.getUserAttributeValue(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue)
	{
		userAttributes.setUserAttributeValue(attributeName, attributeValue);
	}
}
