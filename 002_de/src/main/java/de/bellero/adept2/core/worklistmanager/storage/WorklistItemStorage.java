package de.bellero.adept2.core.worklistmanager.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Storage layer for internal representations of WorklistItem objects.
 * TODO document methods.
 * @see de.bellero.adept2.model.worklistmodel.InternalWorklistItem
 */
public interface WorklistItemStorage
{

	/**
	 * Provides the id of the group identified by the given values, creating the group if it does not exist yet.
	 * @param groupName the first value identifying the group
	 * @param groupDescription the second value identifying the group
	 * @return the id of the group
	 * @throws DataSourceException in the case of a problem with the underlying data source
	 */
	public abstract UUID getOrCreateGroup(String groupName, String groupDescription) throws DataSourceException;

	/**
	 * Provides the ids of all InitialWorklistItem entities. The ids are created by the processengine.
	 * @return A Set containing the UUIDs for each InitialWorklistItem.
	 */
	public abstract Set<UUID> getInitialWorklistItems();

	/**
	 * Retrieves all ids of InternalWorklistItem entities. The ids are created by the worklistmanager.
	 * @return The ids of all known InternalWorklistItems
	 * @throws DataSourceException in the case of a problem with the underlying data source
	 */
	public abstract UUID[] getInternalWorklistItems() throws DataSourceException;

	/**
	 * Returns the InternalWorklistItem with the given itemID without check if it is locked.
	 * The returned item must NOT be modified!
	 * @param itemID the id of the InternalWorklistItem
	 * @return The InternalWorklistItem with the given ID or <code>null</code>.
	 * @throws DataSourceException if there is an exception storing or retrieving data
	 * @see de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage#updateInternalWorklistItem(SessionToken
	 *      sessionToken, InternalWorklistItem)
	 * @see de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage#getAndLockInternalWorklistItem(SessionToken,
	 *      UUID)
	 */
	public abstract InternalWorklistItem getInternalWorklistItemReadonly(UUID itemID) throws DataSourceException;

	/**
	 * Returns the InternalWorklistItem with the given itemID in the context of a session.
	 * If the item is locked by another session a LockException is thrown.
	 * @param sessionToken a SessionToken specifying the sessions accessing the InternalWorklistItem
	 * @param itemID the id of the InternalWorklistItem
	 * @return The InternalWorklistItem with the given ID or <code>null</code>.
	 * @throws DataSourceException if there is an exception storing or retrieving data
	 * @throws LockException if the item is locked by another session
	 */
	public abstract InternalWorklistItem getAndLockInternalWorklistItem(SessionToken sessionToken, UUID itemID)
			throws DataSourceException, LockException;

	/**
	 * Returns the InternalWorklistItem that serves as container for all items that are treated as a group.
	 * If no such item exists null is returned.
	 * If there is a group all items in the container must be locked to make sure that there is no change in the group.
	 * @param worklistId Id of worklist the grouping item belongs to
	 * @param groupKey Key for the group to retrieve the container item for
	 * @return Returns null if there is no such InternalWorklistItem, throws Exception if an item cannot be locked.
	 * @throws LockException if the Item cannot be locked.
	 * @throws DataSourceException in case of problem retrieving data from the data source.
	 */
	public abstract InternalWorklistItem getAndLockInternalGroupingItem(SessionToken sessionToken, UUID worklistId, UUID groupKey)
			throws DataSourceException, LockException;

	/**
	 * All InternalWorklistItems belonging to a group are locked, no other item can join or leave the group.
	 * @param worklistId id of the workist the group is stored in
	 * @param groupId id of the group to retrieve the items for
	 * @return the id of all items belonging to the group
	 * @throws DataSourceException on a persistence problem
	 */
	public abstract List<InternalWorklistItem> getGroupItems(UUID worklistId, UUID groupId)	throws DataSourceException;

	/**
	 * Locks the item with the given itemID and the session identified by the token.
	 * If the item is locked by another session an exception is thrown.
	 * @param sessionToken a SessionToken specifying the sessions accessing the InternalWorklistItem
	 * @param itemID the id of the InternalWorklistItem
	 * @throws LockException if the item is locked by another session
	 */
	public abstract void lockInternalWorklistItem(SessionToken sessionToken, UUID itemID) throws LockException;

	/**
	 * Unlocks the item with the given itemID and the session identified by the token.
	 * If the item is locked by another session an exception is thrown.
	 * @param sessionToken a SessionToken specifying the sessions accessing the InternalWorklistItem
	 * @param itemID the id of the InternalWorklistItem
	 * @throws LockException if the item is locked by another session
	 */
	public abstract void unlockInternalWorklistItem(SessionToken sessionToken, UUID itemID) throws LockException;

	/**
	 * Locks the item with the given itemID and the session identified by the token for a transaction.
	 * If the item is directly locked by another session an exception is thrown.
	 * If only transactionally locked for another session this one will be queued for obtaining the transaction lock.
	 * @param sessionToken specifies the session who starts the transaction on the item
	 * @param itemID id of the worklist item
	 * @throws LockException if item is locked transactionally or permanently.
	 */
	public abstract void startTransaction(SessionToken sessionToken, UUID itemID) throws LockException;

	/**
	 * Unlocks the item with the given itemID and the session identified by the token from transaction.
	 * If the item was not transactionally locked by the session nothing is done.
	 * @param sessionToken specifies the session who ends the transaction on the item
	 * @param itemID the id of the InternalWorklistItem
	 * @throws LockException - if the items lock state conflicts with given session.
	 * @throws DataSourceException - if there is a problem persisting the changed element.
	 */
	public abstract void finishTransaction(SessionToken sessionToken, UUID itemID) throws LockException, DataSourceException;

	/**
	 * Creates a new InternalWorklistItem with the given values.
	 * The new item is optionally persistent created, and is returned in the context of a session (locked).
	 * @param sessionToken a SessionToken specifying the sessions accessing the InternalWorklistItem
	 * @param title of the worklist item
	 * @param description of the worklist item
	 * @param worklistId the id of the worklist the item is added to
	 * @param performer the performer of the worklist item
	 * @param state the worklist item state of the worklist item
	 * @param active the active bit of the worklist item
	 * @param priority of the worklist item
	 * @param creationTime of the worklist item
	 * @param startTime of the worklist item
	 * @param lastModified time of the worklist item
	 * @param rolesByType map of roles for the worklist item
	 * @param pluginData data stored by plugins for the worklist item
	 * @param parameterData data for the worklist item
	 * @param processInstanceReference for the worklist item
	 * @param persistent boolean set to <code>true</code> if the item shall
	 * 			be persisted, <code>false</code> if not
	 * @return a Pair of the new item and the value of the <code>persistent</code> flag.
	 * @throws DataSourceException if there is an exception storing or retrieving data
	 * @see InternalWorklistItem
	 */
	public abstract Pair<InternalWorklistItem, Boolean> createInternalWorklistItem(SessionToken sessionToken,
			String title,
			String description,
			ActivityReference activityReference,
			UUID worklistId,
			UUID groupingId,
			String performer,
			WorklistConstants.WorklistItemState state,
			boolean active,
			int priority,
			long creationTime,
			long startTime,
			long deadline,
			long lastModified,
			String loggableAttributeOne,
			String loggableAttributeTwo,
			String loggableAttributeThree,
			String loggableAttributeFour,
			String loggableAttributeFive,
			String loggableAttributeSix,
			String loggableAttributeSeven,
			Map<String, Set<String>> rolesByType,
			Map<String, PluginData> pluginData,
			ParameterDataContext parameterData,
			Map<String, String> properties,
			EBPInstanceReference processInstanceReference,
			boolean persistent)
					throws DataSourceException;

	/**
	 * Creates a new InternalWorklistItem that represents a group and is standing for the case no real WorklistItem is created
	 * within a worklist.
	 * In some cases a group of tasks creates WorklistItems whose existence depends on the actual data. For this cases a
	 * InternalWorklistItem is created that can be used to access the additional worklist info about the entire group.
	 * @param sessionToken a SessionToken specifying the session the item is created in.
	 * @param parentItem the parent InternalWorklistItem if any. Otherwise, <code>null</code>.
	 * @param worklistId the id of the worklist the item is added to, not <code>null</code>
	 * @param parentWorklistItemId the id of the parent worklist item the new worklist item belongs to,
	 * 			or <code>null</code> if the new worklist item is not part of a group
	 * @param title of the worklist item
	 * @param sourceActivityId the id of the source activity
	 * @param persistent - should the created element be persistent
	 * @return a Pair consisting of the new item and a boolean,
	 * 			which is <code>false</code> if the group was already
	 * 			existing
	 * @throws de.bellero.adept2.util.DataSourceException if there is an exception storing or retrieving data related to the item
	 * @see InternalWorklistItem
	 */
	public abstract Pair<InternalWorklistItem, Boolean> createInternalGroupingItem(SessionToken sessionToken,
			InternalWorklistItem parentItem,
			UUID worklistId,
			UUID parentWorklistItemId,
			String title,
			UUID sourceActivityId,
			boolean persistent)
					throws DataSourceException;

	/**
	 * Gets the id of the InternalWorklistItem for the given instance reference.
	 * @param referenceToTask the instance reference of the task
	 * @return the id of the InternalWorklistItem or <code>null</code>
	 * @throws DataSourceException if there is an exception retrieving data related to the item
	 */
	public abstract UUID getInternalWorklistItemID(EBPInstanceReference referenceToTask) throws DataSourceException;

	/**
	 * Gets the instance reference for the Activity represented by the item with the given itemID.
	 * @param itemID the id of the WorklistItem
	 * @return the instance reference of the WorklistItem with
	 *         the given itemID or <code>null</code>
	 * @throws DataSourceException if there is an exception retrieving data related to the item
	 */
	public abstract EBPInstanceReference getEBPInstanceReference(UUID itemID) throws DataSourceException;

	/**
	 * Updates the given item in the storage.
	 * A previous item stored with the same id will be overwritten.
	 * @param sessionToken - the token of the session requesting the update
	 * 			InternalWorklistItem, must not be <code>null</code>!
	 * @param item - the new InternalWorklistItem to store, must not  be <code>null</code>!
	 * @see #getInternalWorklistItemReadonly(UUID)
	 * @throws DataSourceException exception if there is a problem persisting the changed element.
	 * @throws LockException exception if the element is locked by another session.
	 */
	public abstract void updateInternalWorklistItem(SessionToken sessionToken, InternalWorklistItem item)
			throws DataSourceException, LockException;

	/**
	 * Removes the WorklistItem with the given item from the persistence layer.
	 * The removal will only be processed if the given entity is locked by the given session.
	 * @param sessionToken specifies the session removing the item.
	 * @param item that shall be removed.
	 * @throws DataSourceException if there is a problem accessing the persistence layer.
	 */
	public abstract void removeInternalWorklistItem(SessionToken sessionToken, InternalWorklistItem item)
			throws DataSourceException;
}
