package de.bellero.adept2.core.resmodelmanager;

import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.Resource;

import java.util.UUID;

/**
 * Changes the resource model within change transactions: resources are added, updated, moved and
 * removed, user defined type values added, updated and removed; the changes take effect when the
 * transaction is committed.
 */
public interface ResModelChangeOperations {

	/**
	 * The returned ID has to be passed to every change and to commit or rollback of the same
	 * transaction.
	 */
	public UUID startChangeTransaction(SessionToken session);

	/**
	 * Only a successful commit makes the changes take effect; AbortTransactionException signals
	 * that the commit did not happen.
	 */
	public void commitChangeTransaction(SessionToken session, UUID transaction) throws AbortTransactionException;

	public void rollbackChangeTransaction(SessionToken session, UUID transaction);

	public Resource addResourceTo(SessionToken session, UUID transaction, Resource res, String parentId);

	public Resource updateResourceAttributes(SessionToken session, UUID transaction, Resource res);

	/**
	 * The resource is selected by ID and placed under the resource with the new parent ID.
	 */
	public Resource moveResource(SessionToken session, UUID transaction, String resId, String newParentId);

	public Resource removeResource(SessionToken session, UUID transaction, String resId);

	public boolean addOrUpdateUdt(SessionToken session, UUID transaction, UDTValue value);

	public boolean removeUdt(SessionToken session, UUID transaction, String udtId);
}
