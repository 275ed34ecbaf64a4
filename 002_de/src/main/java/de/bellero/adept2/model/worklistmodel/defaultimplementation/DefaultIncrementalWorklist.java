/*
 * Presents an in-memory collection of work items as a worklist that callers page through. The
 * paging itself comes from MemoryBasedCopyingRemoteIterator, which receives the items at
 * construction. The worklist ID, agent, revision and aggregation flags are fixed values handed
 * back as given, and the user attributes sit in their own container.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.defaultimplementation.DefaultUserAttributeContainer;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.util.DataSourceException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A worklist whose items are fetched piecewise from memory.
 *
 * @param <T> the type of the items
 */
public class DefaultIncrementalWorklist<T extends WorklistItem> extends MemoryBasedCopyingRemoteIterator<T>
		implements IncrementalWorklist<T>
{
	private final UUID worklistID;
	private final QualifiedAgent agent;
	private final WorklistRevision revision;
	private final boolean aggregateGroups;
	private final boolean respectAggregation;
	private final DefaultUserAttributeContainer userAttributes;

	public DefaultIncrementalWorklist(UUID worklistID, QualifiedAgent agent, Collection<T> items,
			WorklistRevision revision, boolean aggregateGroups, boolean respectAggregation,
			Map<String, String> userAttributes)
	{
		// The items go to the iterator superclass, which serves the paging calls below.
		super(items);
		this.worklistID = worklistID;
		this.agent = agent;
		this.revision = revision;
		this.aggregateGroups = aggregateGroups;
		this.respectAggregation = respectAggregation;
		// The user attributes are wrapped in their own container, which the three user-attribute
		// methods forward to.
		this.userAttributes = new DefaultUserAttributeContainer(userAttributes);
	}

	@Override
	public synchronized List<T> getNext(int count)
	{
		// Checked failures of the superclass iterator are rethrown as an unchecked
		// IllegalStateException with the original as its cause, so callers of the paging methods
		// need not handle them.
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
	 * Like the other paging methods this one is synchronized on the worklist, so concurrent
	 * callers do not run the iterator at the same time; it can also fail with a
	 * DataSourceException, wrapped the same way.
	 */
	@Override
	public synchronized List<T> getNext(int count, int start)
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

	/**
	 * Pages backwards; failures are wrapped as in getNext.
	 */
	@Override
	public synchronized List<T> getPrevious(int count)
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

	/**
	 * The worklist ID, agent, revision and flags are returned exactly as passed to the
	 * constructor.
	 */
	@Override
	public UUID getID()
	{
		return worklistID;
	}

	@Override
	public QualifiedAgent getAgent()
	{
		return agent;
	}

	@Override
	public WorklistRevision getRevision()
	{
		return revision;
	}

	@Override
	public boolean getAggregateGroups()
	{
		return aggregateGroups;
	}

	@Override
	public boolean getRespectAggregation()
	{
		return respectAggregation;
	}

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
