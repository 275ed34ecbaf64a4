package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.CachingRemoteIterator;
import de.bellero.adept2.util.DataSourceException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An incremental worklist update that caches the item updates fetched so far, so that they can
 * be paged forward and back.
 */
public class CachingIncWorklistUpdate extends CachingRemoteIterator<WorklistItemUpdate<ClientWorklistItem>>
		implements IncrementalWorklistUpdate
{
	/**
	 * Kept so that worklist metadata and user attributes come from the wrapped update itself.
	 */
	private final IncrementalWorklistUpdate update;

	/**
	 * @param update the update to cache
	 */
	public CachingIncWorklistUpdate(IncrementalWorklistUpdate update)
	{
		// The same update is both the source of the cached item updates and the delegate for
		// everything else.
		super(update);
		this.update = update;
	}

	@Override
	public UUID getWorklistID()
	{
		return update.getWorklistID();
	}

	@Override
	public WorklistRevision getSourceRevision()
	{
		return update.getSourceRevision();
	}

	@Override
	public long getTargetRevision()
	{
		return update.getTargetRevision();
	}

	@Override
	public int getMaxPriority()
	{
		return update.getMaxPriority();
	}

	/**
	 * @throws IllegalStateException if the item updates cannot be fetched
	 */
	@Override
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count)
	{
		// Checked fetch failures are rethrown unchecked. The message names the worklist and the
		// cause is kept.
		try
		{
			return super.getNext(count);
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			throw new IllegalStateException(
					String.format("Cannot fetch the item updates of the update of worklist '%s'.", getWorklistID()), e);
		}
	}

	/**
	 * @throws IllegalStateException if the item updates cannot be fetched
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
			throw new IllegalStateException(
					String.format("Cannot fetch the item updates of the update of worklist '%s'.", getWorklistID()), e);
		}
	}

	/**
	 * @throws IllegalStateException if the item updates cannot be fetched
	 */
	@Override
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getPrevious(int count)
	{
		try
		{
			return super.getPrevious(count);
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			throw new IllegalStateException(
					String.format("Cannot fetch the item updates of the update of worklist '%s'.", getWorklistID()), e);
		}
	}

	/**
	 * @throws IllegalStateException if the wrapped update cannot be dropped
	 */
	@Override
	public synchronized void drop()
	{
		// Only DataSourceException is wrapped here, since the superclass drop throws nothing else
		// checked.
		try
		{
			super.drop();
		}
		catch (DataSourceException e)
		{
			throw new IllegalStateException(
					String.format("Cannot drop the update of worklist '%s'.", getWorklistID()), e);
		}
	}

	/**
	 * @throws IllegalStateException if the item updates cannot be fetched
	 */
	@Override
	public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getAll()
	{
		try
		{
			return super.getAll();
		}
		catch (DataSourceException | DataConsistencyException e)
		{
			throw new IllegalStateException(
					String.format("Cannot fetch the item updates of the update of worklist '%s'.", getWorklistID()), e);
		}
	}

	/**
	 * User attributes are read from the wrapped update, so a value set through either object is
	 * seen by both.
	 */
	@Override
	public Map<String, String> getUserAttributes()
	{
		return update.getUserAttributes();
	}

	@Override
	public String getUserAttributeValue(String attributeName)
	{
		return update.getUserAttributeValue(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue)
	{
		update.setUserAttributeValue(attributeName, attributeValue);
	}
}
