package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ServerSideProxyAllow;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A worklist whose items are fetched piecewise. Passed to remote callers by reference as this type (not only as
 * a {@link RemoteIterator}).
 *
 * @param <T> the type of the items
 */
@ServerSideProxyAllow
public interface IncrementalWorklist<T extends WorklistItem> extends RemoteIterator<List<T>>, UserAttributeContainer
{
	public UUID getID();

	public QualifiedAgent getAgent();

	public WorklistRevision getRevision();

	/**
	 * Whether the groups are aggregated; getRespectAggregation tells whether the delivered items
	 * follow that setting.
	 */
	public boolean getAggregateGroups();

	/** @return whether the items are delivered with the groups aggregated */
	public boolean getRespectAggregation();

	/** The items are held in memory: fetching them raises no checked exception. */
	@Override
	public List<T> getNext(int count);

	/**
	 * Declared without a throws clause, like getNext(int), so this form raises no checked
	 * exception either.
	 */
	@Override
	public List<T> getNext(int count, int start);

	@Override
	public List<T> getPrevious(int count);

	/**
	 * Overridden without a throws clause: dropping raises no checked exception.
	 */
	@Override
	public void drop();
}
