package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ServerSideProxyAllow;

import java.util.List;

/**
 * A worklist update whose item updates are fetched piecewise. Passed to remote callers by reference as this type
 * (not only as a {@link RemoteIterator}).
 */
@ServerSideProxyAllow
public interface IncrementalWorklistUpdate extends WorklistUpdate, RemoteIterator<List<WorklistItemUpdate<ClientWorklistItem>>>
{
	/** @return all item updates (at once) */
	@Override
	public List<WorklistItemUpdate<ClientWorklistItem>> getAll();

	/** The item updates are fetched without checked exceptions (a failure is unchecked). */
	@Override
	public List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count);

	/**
	 * Also declared without a throws clause, so this form raises no checked exception either.
	 */
	@Override
	public List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count, int start);

	@Override
	public List<WorklistItemUpdate<ClientWorklistItem>> getPrevious(int count);

	/**
	 * Overridden without a throws clause: dropping raises no checked exception.
	 */
	@Override
	public void drop();
}
