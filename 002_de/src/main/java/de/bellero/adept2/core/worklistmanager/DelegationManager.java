package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Sub-service of the worklist manager that delegates work items to other agents.
 */
public interface DelegationManager
{
	/** @return the agents the item may be delegated to */
	public Set<QualifiedAgent> getDelegationRecipients(SessionToken session, UUID itemId) throws InternalServiceException;

	/**
	 * The list-wise counterpart of getDelegationRecipients, read through a remote iterator. Unlike
	 * that method, it declares no InternalServiceException.
	 */
	public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(SessionToken session, UUID itemId);

	/** Delegates the item to the responsible agents. */
	public void delegateWorkItem(SessionToken session, UUID itemId, Set<QualifiedAgent> responsibles, String comment)
			throws InvalidWorklistItemStateException;

	/** Gives a delegated item back to the delegating agent. */
	public void delegateBack(SessionToken session, UUID itemId, String reply) throws InvalidWorklistItemStateException;
}
