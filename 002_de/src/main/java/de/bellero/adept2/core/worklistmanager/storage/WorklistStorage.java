package de.bellero.adept2.core.worklistmanager.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Storage layer for internal representations of Worklist objects.
 *
 * @see InternalWorklist
 */
public interface WorklistStorage
{

	/**
	 * Creates a new InternalWorklist with given qualified agent, creation time and properties.
	 * @param agent the qualified agent
	 * @param creationTime the creation time
	 * @param properties the properties
	 * @return a new InternalWorklist
	 * @throws DataSourceException on persistence problem
	 */
	public abstract InternalWorklist<InternalWorklistItem> createInternalWorklist(QualifiedAgent agent, long creationTime,
			Map<String, String> properties) throws DataSourceException;

	/**
	 * Returns the InternalWorklist with the given worklistID without check if it is locked.
	 * The returned item must NOT be modified!
	 * @param worklistID the id of the InternalWorklist
	 * @return The InternalWorklist with the given ID or <code>null</code>.
	 * @throws DataSourceException if there is an exception storing or retrieving data
	 * @see #updateInternalWorklist(SessionToken, InternalWorklist)
	 * @see #getAndLockInternalWorklist(SessionToken, UUID)
	 */
	public abstract InternalWorklist<InternalWorklistItem> getInternalWorklistReadonly(UUID worklistID) throws DataSourceException;

	/**
	 * Returns the InternalWorklist with the given worklistID in the context of a session.
	 * If the item is locked by another session a LockException is thrown
	 * @param sessionToken a SessionToken specifying the sessions accessing the InternalWorklist
	 * @param worklistID the id of the InternalWorklist
	 * @return The InternalWorklist with the given ID or null.
	 * @throws LockException if the item is locked by another session
	 * @throws DataSourceException if there is an exception storing or retrieving data
	 */
	public abstract InternalWorklist<InternalWorklistItem> getAndLockInternalWorklist(SessionToken sessionToken, UUID worklistID)
	throws DataSourceException, LockException;

	/**
	 * Locks the worklist with the given worklistID and the session identified by the token.
	 * If the item is locked by another session an exception is thrown.
	 * @param sessionToken a SessionToken specifying the sessions accessing the InternalWorklist
	 * @param worklistID the id of the InternalWorklist
	 * @throws LockException if the item is locked by another session or was deleted before by another session
	 */
	public abstract void lockInternalWorklist(SessionToken sessionToken, UUID worklistID) throws LockException;

	/**
	 * Unlocks the worklist with the given worklistID and the session identified by the token.
	 * If the item is locked by another session an exception is thrown.
	 * @param sessionToken a SessionToken specifying the sessions accessing the InternalWorklist
	 * @param worklistID the id of the InternalWorklist
	 * @throws LockException if the item is locked by another session
	 */
	public abstract void unlockInternalWorklist(SessionToken sessionToken, UUID worklistID) throws LockException;

	/**
	 * Retrieves all worklist ids known to the worklist manager.
	 * @return the worklist ids of all known worklists.
	 */
	public abstract UUID[] getInternalWorklists();

	/**
	 * Updates the given worklist in the storage.
	 * A previously stored worklist with the same id will be overwritten.
	 * @param sessionToken - the session that updates the worklist
	 * @param worklist - the new InternalWorklist to store, must not be <code>null</code>!
	 * @throws DataSourceException if there is an exception storing data
	 * @throws LockException if the given worklist was not locked before
	 */
	public abstract void updateInternalWorklist(SessionToken sessionToken, InternalWorklist<InternalWorklistItem> worklist) throws DataSourceException, LockException;

	/**
	 * Removes the worklist with the specified id if it exists.
	 * Does nothing if there is no such item.
	 * @param worklistID the id of the worklist to remove, not <tt>null</tt>
	 * @throws DataSourceException in case an exception occurs during the removal
	 */
	public abstract void removeInternalWorklist(UUID worklistID) throws DataSourceException;

	/**
	 * Retrieves the ID of the worklist of the given qualified agent.
	 * @param qualifiedAgent - the qualified agent to retrieve the worklist for, is never <tt>null</tt>
	 * @return the worklist ID or <tt>null</tt> if the agent has no worklist
	 * @throws DataSourceException in case an exception occurs during retrieval
	 */
	public abstract UUID getWorklistID(QualifiedAgent qualifiedAgent) throws DataSourceException;

	/**
	 * Retrieves the qualified agent for the worklist with the given worklistId.
	 * @param worklistId - the id of the worklist to retrieve the qualified agent for
	 * @return the qualified agent or <tt>null</tt> if no worklist with the worklistId exists
	 * @throws DataSourceException in case an exception occurs during retrieval
	 */
	public abstract QualifiedAgent getAgentForWorklist(UUID worklistId) throws DataSourceException;

	/**
	 * Retrieves all qualified agents for which a WorklistConfiguration is configured.
	 * @return the qualified agents or an empty list, if no worklist configuration exists
	 */
	public abstract Set<QualifiedAgent> getQualifiedAgents();

	/**
	 * Sets the WorklistUpdateConfiguration for the mailing client worklist configuration.
	 * @param worklistID the id of the worklist to set the configuration for
	 * @param worklistConfig the configuration or <code>null</code>
	 * @throws DataSourceException in case an exception occurs during persistence.
	 */
	public abstract void setMailingClientWorklistConfig(UUID worklistID, WorklistUpdateConfiguration worklistConfig) throws DataSourceException;

	/**
	 * Retrieves the MailingClientWorklistConfiguration for the specified worklist.
	 * Will be null if there is none.
	 * @param worklistId
	 * @return the worklist update configuration or <tt>null</tt> if no such exists
	 * @throws DataSourceException in case an exception occurs during retrieval
	 */
	public abstract WorklistUpdateConfiguration getMailingClientWorklistConfig(UUID worklistId) throws DataSourceException;

	/**
	 * Retrieves the configuration for the specified worklist.
	 * Will be null if there is none.
	 * @param worklistId
	 * @return the worklist configuration or <tt>null</tt> if no such exists
	 * @throws DataSourceException in case an exception occurs during retrieval
	 */
	public abstract Map<String, String> getWorklistConfiguration(UUID worklistId) throws DataSourceException;

	/**
	 * Sets the properties of the configuration for the specified worklist.
	 * @param worklistId
	 * @param configuration the configuration to persist.
	 * @throws DataSourceException in case an exception occurs during persistence.
	 */
	public abstract void setWorklistConfiguration(UUID worklistId, Map<String, String> configuration) throws DataSourceException;

}
