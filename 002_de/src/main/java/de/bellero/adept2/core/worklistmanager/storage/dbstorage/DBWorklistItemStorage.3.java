package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.changetracking.ChangeType;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.Adept2EbpRefProperties;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItemProperties;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBWorklistItemStorage implements WorklistItemStorage {
	/** A logger object. */
	protected final Logger							logger;

	/** A lock for the internal data structures */
	private final ReentrantReadWriteLock			worklistItemsLock;

	/** The IDs of the known worklist items. */
	protected Set< UUID >							itemIDs;

	/** Maps each worklist item to its ebp instance */
	protected final Map< UUID, EBPInstanceReference >			ebpInstances;

	/** Used to check, whether an worklist item already exists or not (by ebp) */
	protected final Map< EBPInstanceReference, UUID >			worklistItemIDs;

	/** Holds all loaded InternalWorklistItems */
	protected final Map< UUID, InternalWorklistItem >			worklistItems;

	/** Maps group name and group execution context to the group ID. */
	protected final Map< Pair< String, String >, UUID >		groupIds;

	/** Contains the details of the ActivityGroupReference */
	protected final Map< UUID, Pair< String, String > >		groupDetails;

	/** Contains all worklist items from the same group for each worklist. */
	protected final Map< UUID, Map< UUID, InternalWorklistItem > >	groups;

	/** Holds the worklist items that belong to a group. */
	protected final Map< UUID, Set< InternalWorklistItem > >	groupItems;

	/** A model factory for creating models. */
	protected final WorklistModelFactory							wlm;

	/** A manager of database transactions. */
	protected final ThreadTxManager							txMgr;

	/** The storage of the worklist manager, used for batch processing. */
	protected final DBWorklistManagerStorage		worklistManagerStorage;

	
	protected InternalWorklistItem getInternalWorklistItem(UUID worklistItemID) throws DataSourceException {
		ExtendedConnection con = null;

		// Important optimization!
		InternalWorklistItem item = worklistItems.get(worklistItemID);
		if (item != null) {
			return item;
		}

		try {
			con = this.txMgr.startTransaction(true);
			try {
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					stmt = con.prepareStatement("SELECT WLI.*, A.*, A.serializedUserAttributes AS actserializedUserAttributes FROM wl_iwli WLI LEFT OUTER JOIN wl_act A ON WLI.idH = A.idH AND WLI.idL = A.idL WHERE WLI.idH = ? AND WLI.idL = ?");
					// At most one row is expected per item ID; the fetch size is kept small for
					// that reason.
					stmt.setFetchSize(2);
					stmt.setLong(1, worklistItemID.getMostSignificantBits());
					stmt.setLong(2, worklistItemID.getLeastSignificantBits());
					rs = stmt.executeQuery();

					InternalWorklistItem worklistItem = this.getWorklistItemFromResultSet(worklistItemID, rs, con);

					rs = this.txMgr.close(rs);
					stmt = this.txMgr.close(stmt);

					// Store it back
					item = worklistItem;
				} catch (SQLException ex) {
					throw new DataSourceException(ex);
				} finally {
					txMgr.closeQuietly(rs, stmt);
				}
				this.txMgr.finishTransaction();
			} finally {
				this.txMgr.closeTransaction();
			}

		} catch (SQLException e) {
			String msg = "Cannot retrieve the worklist item. An error in the database occurred.";
			throw new DataSourceException(msg, e);
		}

		// A missing row gives a null item, which is not cached and is passed on to the caller.
		this.createWorklistItemCacheEntry(item, null);

		return item;
	}

	/**
	 * Registers the item in every lookup map; a null item is ignored. The worklist ID is used only
	 * for grouping items and may be null otherwise.
	 */
	protected void createWorklistItemCacheEntry(InternalWorklistItem worklistItem, UUID worklistId) {
		if (worklistItem == null) {
			return;
		}

		UUID itemID = worklistItem.getID();

		if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference) {
			ADEPT2EBPReference ref = (ADEPT2EBPReference) worklistItem
					.getActivityReference();
			this.ebpInstances
					.put(itemID, ref);
			this.worklistItemIDs.put(
					ref,
					itemID);
		} else if (worklistItem.getActivityReference() instanceof TLPInstanceReference) {
			// Map the top-level process instance to an EBP instance reference without node
			TLPInstanceReference tlpIR = (TLPInstanceReference) worklistItem.getActivityReference();

			EBPType type = EBPType.TLPI;
			UUID instanceId = tlpIR.getInstanceID();
			UUID instanceLogId = tlpIR.getInstanceLogId();
			UUID baseTemplateId = tlpIR.getBaseTemplateID();
			// Integer.MIN_VALUE for the node and its iteration marks a reference to the whole
			// top-level instance, keeping it apart from any real node.
			int nodeId = Integer.MIN_VALUE;
			int nodeIteration = Integer.MIN_VALUE;
			URI[] executionManagerUris = tlpIR.getExecutionManagerURIs();

			EBPInstanceReference ref = this.wlm.createEBPInstanceReference(type, instanceId, instanceLogId, baseTemplateId, nodeId, nodeIteration, executionManagerUris);

			this.ebpInstances.put(itemID, ref);
			this.worklistItemIDs.put(ref, itemID);

		} else if (worklistItem.getActivityReference() instanceof ActivityGroupReference) {
			ActivityGroupReference agr = (ActivityGroupReference) worklistItem.getActivityReference();
			Map<UUID, InternalWorklistItem> items = null;

			if (!this.groups.containsKey(agr.getGroupId())) {
				items = new HashMap<UUID, InternalWorklistItem>();
				this.groups.put(
						agr.getGroupId(),
						items);
			} else {
				items = this.groups.get(agr.getGroupId());
			}

			// Only the first grouping item per worklist is kept; a later item for the same group
			// and worklist does not replace it.
			if (!items.containsKey(worklistId)) {
				items.put(
						worklistId,
						worklistItem);
			}

			// Grouping items are marked as touched, so the initial update treats them as seen.
			this.setWorklistItemTouchedDuringInitialUpdate(worklistItem.getID());
		}

		UUID groupId = worklistItem.getGroupId();
		if (null != groupId) {
			Set<InternalWorklistItem> group = null;
			if (this.groupItems.containsKey(groupId)) {
				group = this.groupItems.get(groupId);
			} else {
				group = new HashSet<InternalWorklistItem>();
				this.groupItems.put(groupId, group);
			}
			group.add(worklistItem);
		}

		this.worklistItems.put(itemID, worklistItem);
	}

	protected InternalWorklistItem createNewInternalWorklistItem(SessionToken session, String name, String description, ActivityReference activityReference, UUID iconId, UUID groupId, UUID worklistId, String staffAssignmentRule, WorklistConstants.WorklistItemState state, boolean suppressed, int priority, long complexity, long activationDate, long escalationDate, long dueDate, String escalationHandl, String delgHandl, String distHandl, String processType, String processTemplateVersion, String processTemplateName, String processInstanceName, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext, Map<String, String> userAttributes, EBPInstanceReference ebpInstanceReference, boolean initialUpdate) throws DataSourceException {
		ExtendedConnection con = null;

		try {
			con = this.txMgr.startTransaction(false);
			try {
				// Every insert below is collected in one batch and sent by executeBatch, all
				// within the same transaction.
				this.worklistManagerStorage.registerBatch();
				UUID worklistItemID = this.getNextWorklistItemID();

				// check if there is an old entry
				UUID oldId = this.itemEntryExists(ebpInstanceReference, con);
				InternalWorklistItem worklistItem = this.wlm.createInternalWorklistItem(worklistItemID, name, description, activityReference, iconId, groupId, staffAssignmentRule, state, suppressed, new UUID[0],
						null, new HashSet<IndividualWorklistItemSettings>(), priority, complexity, activationDate, 0L,
						null, escalationDate, dueDate, 0, escalationHandl,
						0, delgHandl, new ArrayList<WorklistItem.Delegation>(),
						null, new ArrayList<Enquiry>(), distHandl, processType,
						processTemplateVersion, processTemplateName, processInstanceName, supportedPlugins, pluginDatas,
						parameterDataContext, userAttributes, null);

				if (null != oldId) {
					InternalWorklistItem inp = this
							.getInternalWorklistItemReadonly(oldId);
					this.removeInternalWorklistItem(
							session,
							inp);
				}

				this.createWorklistItemInDb(worklistItem, con);
				this.createOrUpdateIndividualSettingsInDb(
						true,
						worklistItem,
						null,
						con);

				String actRefType = worklistItem.getActivityReference().getActivityReferenceType();
				// Grouping items store their worklist ID in a grouping table; other items store
				// their activity data instead.
				if (actRefType.equals("de.bellero.ActivityGroupReference")) {
					this.createGroupingItemInDb(
							worklistItem,
							worklistId,
							con);
				} else {
					this.createActivityInDb(worklistItem, con);
				}
				this.createStateWorklistIdsInDb(
						worklistItem,
						con);
				this.createDelegationHistroyInDb(
						worklistItem,
						con);
				this.createEnquiryStackInDb(worklistItem, con);
				this.worklistManagerStorage.executeBatch();
				this.worklistManagerStorage
						.unregisterBatch();

				// The cache is filled only after the batch has run, so a failed insert leaves the
				// cache unchanged.
				this.createWorklistItemCacheEntry(worklistItem, worklistId);

				this.txMgr.finishTransaction();

				return worklistItem;
			} finally {
				this.txMgr.closeTransaction();
			}

		} catch (SQLException e) {
			String msg = "Cannot create new worklist item. An error in the database occurred.";
			throw new DataSourceException(msg, e);
		}
	}

	/**
	 * Draws random IDs until one is not in itemIDs, and gives up after 100 tries. The read lock
	 * only keeps itemIDs stable while it is checked; the ID is not reserved.
	 */
	private UUID getNextWorklistItemID() {
		int count = 0;
		UUID ret = null;

		this.worklistItemsLock.readLock().lock();

		try {
			do {
				if (count < 100) {
					ret = UUIDTools.createRandomUUID();
					count++;
				} else {
					String msg = "Tried to create a new worklist item ID for 100 times but all IDs existed. The last ID was '%s'. Giving up now.";
					msg = String.format(msg, ret);
					throw new RuntimeException(msg);
				}
			} while (this.itemIDs.contains(ret));
		} finally {
			this.worklistItemsLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Returns the ID of the item stored for the instance, node and node iteration of the
	 * reference, or null when none exists or the reference is null.
	 */
	protected UUID itemEntryExists(EBPInstanceReference ebp, ExtendedConnection con) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UUID ret = null;

		if (null == ebp) {
			return ret;
		}

		try {
			stmt = con.prepareStatement(SQLConstants.QUERY_GET_UUIDBYEBP_PK_ONLY);
			stmt.setFetchSize(2);

			stmt.setLong(
					1,
					ebp.getInstanceID().getMostSignificantBits());
			stmt.setLong(
					2,
					ebp.getInstanceID().getLeastSignificantBits());
			stmt.setInt(
					3,
					ebp.getNodeID());
			stmt.setInt(
					4,
					ebp.getNodeIteration());

			rs = stmt.executeQuery();

			// Only the first match is used; any further rows are ignored.
			if (rs.next()) {
				long msb = rs.getLong("idH");
				long lsb = rs.getLong("idL");
				ret = new UUID(
						msb,
						lsb);
			}
		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			this.txMgr.closeQuietly(
					rs,
					stmt);
		}

		return ret;
	}

	protected void updateInternalWorklistItemInDb(InternalWorklistItem item) throws DataSourceException, LockException {
		ExtendedConnection con = null;

		// This attribute is a marker that must be gone before the item is stored; finding it here
		// is treated as a programming error, not a data error.
		if (item.getUserAttributes().containsKey("arflow.WorklistItemChanged")) {
			String msg = "The user attribute '%s' found while updating the worklist item in the storage.";
			msg = String.format(msg, "arflow.WorklistItemChanged");
			throw new IllegalStateException(msg);
		}

		try {
			con = this.txMgr.startTransaction(false);
			try {
				UUID worklistItemID = item.getID();

				Set<ChangedProperty<? extends Serializable>> props;
				InternalWorklistItemProperties tracker;
				if (item instanceof InternalWorklistItemProperties) {
					tracker = (InternalWorklistItemProperties) item;
					// Get the changed properties and reset the list of changed
					// properties.
					props = tracker.getChangedProperties(true);
					if (!props.isEmpty() && logger.isLoggable(Level.FINE)) {
						String msg = String.format("Worklist item %s has changed properties: %s", item.getID(), props);
						logger.fine(msg);
					}
				} else {
					tracker = null;
					props = Collections.emptySet();
				}

				this.worklistManagerStorage.registerBatch();
				// Without change tracking (tracker is null) every dependent table is cleared and
				// rewritten in full; with tracking only the changed parts are touched.
				if (props.contains(InternalWorklistItemProperties.ENQUIRY_STACK) || tracker == null) {
					this.removeEnquiryStackFromDb(worklistItemID, con);
				}

				if (props.contains(InternalWorklistItemProperties.DELEGATION_HISTORY) || tracker == null) {
					this.removeDelegationHistoryFromDb(worklistItemID, con);
				}

				if (props.contains(InternalWorklistItemProperties.AVAILABLE_STATE) || tracker == null) {
					this.removeStateIdsFromDb(worklistItemID, con);
				}
				// The delete batch runs here, before the matching inserts further down, so a
				// re-created row cannot clash with the row it replaces.
				this.worklistManagerStorage.executeBatch();

				if (tracker != null) {
					if (props.contains(InternalWorklistItemProperties.INDIVIDUAL_ITEM_SETTINGS) || props.contains(InternalWorklistItemProperties.WORKLIST) || props.contains(InternalWorklistItemProperties.SUBSTITUTION_ORIGINATORS)) {
						Iterator<ChangedProperty<? extends Serializable>> iterator = props.iterator();
						Set<UUID> changedIndividualSettingsIDs = new HashSet<UUID>();
						Set<UUID> changedSubstitutionOriginatorIDs = new HashSet<UUID>();

						while (iterator.hasNext()) {
							ChangedProperty<? extends Serializable> current = iterator.next();
							if (InternalWorklistItemProperties.INDIVIDUAL_ITEM_SETTINGS.equals(current) || InternalWorklistItemProperties.WORKLIST.equals(current)) {
								Map<UUID, ChangeType> tracked = (Map<UUID, ChangeType>) current.getChangedInnerElements();
								// Every tracked change kind (added, changed, removed) marks the
								// inner element for a rewrite, so a removal is handled by the same
								// update call as an addition.
								for (Map.Entry<UUID, ChangeType> entry : tracked.entrySet()) {
									switch (entry.getValue()) {
									case ADDED:
									case CHANGED:
									case REMOVED:
										changedIndividualSettingsIDs.add(entry.getKey());
										break;
									default:
										break;
									}
								}
							}

							if (InternalWorklistItemProperties.SUBSTITUTION_ORIGINATORS.equals(current)) {
								Map<UUID, ChangeType> tracked = (Map<UUID, ChangeType>) current.getChangedInnerElements();
								for (Map.Entry<UUID, ChangeType> entry : tracked.entrySet()) {
									switch (entry.getValue()) {
									case ADDED:
									case CHANGED:
									case REMOVED:
										changedSubstitutionOriginatorIDs.add(entry.getKey());
										break;
									default:
										break;
									}
								}
							}
						}

						// Execute the update for changed individualSettings
						if (changedIndividualSettingsIDs.size() > 0) {
							this.updateIndividualSettingsInDb(item, changedIndividualSettingsIDs, con);
						}

						if (changedSubstitutionOriginatorIDs.size() > 0) {
							if (!(item.getActivityReference() instanceof TLPInstanceReference)) {
								this.updateSubstitutionOriginatorsInDb(item, changedSubstitutionOriginatorIDs, con);
							}
						}

					}
				} else {
					// Replacement for updating the individualItemSettings 
					this.removeIndividualSettingsFromDb(item.getID(), con);
					this.removeSubstitutionOriginatorsFromDb(item.getID(), con);
					// The removals for settings and substitution originators must reach the
					// database before the same rows are inserted again.
					if (this.worklistManagerStorage.batchProcessing()) {
						this.worklistManagerStorage.executeBatch();
					}
					this.createOrUpdateIndividualSettingsInDb(true, item, null, con);
					this.createOrUpdateSubstitutionOriginatorsInDb(true, item, null, con);
				}

				// Update the worklist item itself if it has changed or changes are not tracked
				if (props.contains(InternalWorklistItemProperties.WORKLIST_ITEM) || tracker == null) {
					this.updateWorklistItemInDb(item, con);
				}

				ActivityReference actRef = item.getActivityReference();
				if (actRef instanceof Adept2EbpRefProperties) {
					// Reading the changed properties with true also resets them, so the runtime
					// manager URIs are written once per change.
					Set<ChangedProperty<? extends Serializable>> actRefProps = ((Adept2EbpRefProperties) actRef).getChangedProperties(true);
					if (actRefProps.contains(Adept2EbpRefProperties.RUNTIME_MANAGER_URIS)) {
						this.updateActivityInDb(item, con);
					}
				} else if (actRef instanceof ADEPT2EBPReference || actRef instanceof TLPInstanceReference || actRef instanceof ActivityGroupReference) {
					// Nothing is to be done here.
				} else {
					this.updateActivityInDb(item, con);
				}
				if (props.contains(InternalWorklistItemProperties.AVAILABLE_STATE) || tracker == null) {
					this.createStateWorklistIdsInDb(item, con);
				}

				if (props.contains(InternalWorklistItemProperties.DELEGATION_HISTORY) || tracker == null) {
					this.createDelegationHistroyInDb(item, con);
				}

				if (props.contains(InternalWorklistItemProperties.ENQUIRY_STACK) || tracker == null) {
					this.createEnquiryStackInDb(item, con);
				}
				this.worklistManagerStorage.executeBatch();
				this.worklistManagerStorage
						.unregisterBatch();

				UUID itemID = item.getID();
				EBPInstanceReference newRef = null;
				EBPInstanceReference oldRef = this.ebpInstances
						.get(itemID);

				if (item.getActivityReference() instanceof ADEPT2EBPReference) {
					newRef = (ADEPT2EBPReference) item.getActivityReference();
				}

				// The old EBP reference is dropped from the reverse map first, because a changed
				// activity reference would otherwise leave a stale key that still points to this
				// item.
				this.worklistItemIDs
						.remove(oldRef);
				this.worklistItems.put(
						itemID,
						item);

				// Only an ADEPT2EBPReference is re-registered; any other reference type loses its
				// ebpInstances entry after an update.
				if (newRef != null) {
					this.worklistItemIDs.put(
							newRef,
							itemID);
					this.ebpInstances.put(
							itemID,
							newRef);
				} else {
					this.ebpInstances.remove(itemID);
				}
				this.txMgr.finishTransaction();
			} finally {
				this.txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			String msg = "Cannot update worklist item. An error in the database occurred.";
			throw new DataSourceException(msg, e);
		}
	}

	/**
	 * Removes the item from every lookup map and from its group set; a group set that becomes
	 * empty is dropped as well.
	 */
	protected void removeInternalWorklistItemFromCache(UUID worklistItemID) {	
		EBPInstanceReference ref = this.ebpInstances.get(worklistItemID);
		this.worklistItemIDs.remove(ref);
		InternalWorklistItem item = this.worklistItems.remove(worklistItemID);
		if (null != item) {
			UUID groupId = item.getGroupId();
			if (null != groupId && this.groupItems.containsKey(
					groupId)) {
				Set<InternalWorklistItem> items = this.groupItems
						.get(groupId);
				items.remove(item);
				if (items.isEmpty()) {
					this.groupItems.remove(groupId);
				}
			}
		}
		this.ebpInstances.remove(worklistItemID);
	}

	/**
	 * Drops the worklist's entry for this group. When no worklist holds the group any longer, all
	 * of the group's names, details and item sets are removed too. The returned set is always
	 * empty.
	 */
	protected Set<UUID> removeInternalGroupingWorklistItemFromCache(InternalWorklistItem item, UUID worklistId) throws DataSourceException {
		Set<UUID> ret = Collections.emptySet();
		
		UUID itemId = item.getID();
		
		this.worklistItems.remove(itemId);
		ActivityGroupReference agr = ((ActivityGroupReference) item.getActivityReference());
		Map<UUID, InternalWorklistItem> items = this.groups.get(agr.getGroupId());
		
		// The group map is expected to exist here; an unknown group ID fails with a
		// NullPointerException.
		items.remove(worklistId);
		if (items.isEmpty()) {
			this.groups.remove(agr.getGroupId());
            Pair<String, String> pair = Pair.pair(agr.getGroupName(), agr.getGroupExecutionContext());
            this.groupDetails.remove(agr.getGroupId());
            this.groupIds.remove(pair);
            this.groupItems.remove(agr.getGroupId());
		}
		
		return ret;
	}
	
	/**
	 * Reads the first row of the result set together with the item's dependent rows, and returns
	 * null when there is no row.
	 */
	protected InternalWorklistItem getWorklistItemFromResultSet(UUID worklistItemID, ResultSet rs, ExtendedConnection con) throws DataSourceException {
		InternalWorklistItem ret;

		try {
			if (!rs.next()) {
				return null;
			}

			List<WorklistItem.Delegation> delegationHistory = this.getDelegationHistoryFromDb(worklistItemID, con);
			Pair<List<Enquiry>, Enquiry> enquries = this.getEnquriesFromDb(worklistItemID, con);
			List<Enquiry> enquiryStack = enquries.getFirst();
			Enquiry repliedEnquiry = enquries.getSecond();

			UUID[] stateWorklistIDs = this.getAvailableStateWorklistIDFromDb(worklistItemID, con);

			// Get the settings
			Pair<Set<IndividualWorklistItemSettings>, UUID[]> itemSettings = this.getIndividualSettingsFromDb(worklistItemID, con);

			// Get the Array of worklistIDs
			UUID[] worklistIDs = itemSettings.getSecond();
			// Get the set of individual item settings
			Set<IndividualWorklistItemSettings> individualSettings = itemSettings.getFirst();

			// Get the substitutionOriginators
			Map<UUID, Set<QualifiedAgent>> substitutionOriginators = this.getSubstitutionOriginatorsFromDb(worklistItemID, con);

			InternalWorklistItem worklistItem = this.createWorklistItemFromResultSet(rs, worklistItemID, delegationHistory, enquiryStack, repliedEnquiry, stateWorklistIDs, worklistIDs, individualSettings, substitutionOriginators);
			ret = worklistItem;

		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		} catch (URISyntaxException urise) {
			throw new DataSourceException(urise);
		}

		return ret;
	}

}
