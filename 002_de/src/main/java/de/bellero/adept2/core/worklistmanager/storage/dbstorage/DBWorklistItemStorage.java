/*
 * Persists internal worklist items, their grouping items and groups in relational tables, and
 * keeps an in-memory cache of them that is filled completely at construction. Reads go to the
 * cache first and fall back to the database; createWorklistItemCacheEntry enters each loaded item
 * into the ID, EBP-reference and group maps. Writes require the calling session to hold the item's
 * lock from the object lock manager. Between startTransaction and finishTransaction, updates are
 * only recorded, and the last one is written when the nesting count returns to zero. One
 * read-write lock guards all shared maps, and each database step runs in a transaction of the
 * thread transaction manager, with some statements handed to the worklist manager storage in batch
 * mode.
 */
package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.IllegalLockStateException;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.GroupActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItemProperties;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.OptimisticObjectLockManager;
import de.bellero.adept2.util.threading.ThreadTools;
import de.bellero.adept2.util.types.Pair;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.UriTools;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.changetracking.ChangeType;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.Adept2EbpRefProperties;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import org.w3c.dom.Document;
import java.util.Arrays;
import java.util.Collection;

/**
 * Public entry points that change state take the write lock of worklistItemsLock, and pure lookups
 * take its read lock. The protected helpers do not take that lock themselves, except
 * initWorklistItemIdCache and the private getNextWorklistItemID, so each caller decides the
 * locking. Saving an item deletes and re-inserts only the child rows (enquiries, delegations,
 * state worklists, individual settings, substitution originators) whose tracked properties
 * changed. Untracked items are rewritten completely.
 */
public class DBWorklistItemStorage implements WorklistItemStorage {
	/** The transaction which can be done on a worklist item. */
	public static final class StorageTransaction {
		/** Counts the nested transactions. */
		private final AtomicInteger transactionCount;
		/** The worklist item updated by this transaction. */
		private InternalWorklistItem worklistItem;

		/** Creates a new worklist item transaction. */
		public StorageTransaction() {
			// The counter starts at zero. Each startTransaction adds one and each
			// finishTransaction removes one, so it measures how deeply transactions on one item
			// are nested.
			this.transactionCount = new AtomicInteger(0);
			// A null item means nothing was recorded while the transaction was open; hasChanges
			// reports exactly this.
			this.worklistItem = null;
		}

		/** Returns true if the transaction contains changes. */
		public boolean hasChanges() {
			return worklistItem != null;
		}

		/** Increments the transaction count. */
		public void incrementTransactionCount() {
			transactionCount.getAndIncrement();
		}

		/**
		 * Decrements the transaction count.
		 * Returns true if you have to wait for further decrements of the counter, because it is not zero
		 */
		public boolean decrementTransactionCount() {
			// Returns false once the count reaches zero or below, which finishTransaction takes as
			// the signal to drop the transaction and write its item. Example: two starts give 2;
			// the first finish yields 1 and true, the second yields 0 and false.
			int i = transactionCount.decrementAndGet();
			return (i > 0);
		}

		/** Returns the changes to the worklist item. */
		public InternalWorklistItem getWorklistItem() {
			return worklistItem;
		}

		/** Sets the changes to the worklist item. */
		public void setWorklistItemUpdate(InternalWorklistItem worklistItem) {
			// Each call replaces the previously recorded item, so only the last update made within
			// the transaction is written when it ends.
			this.worklistItem = worklistItem;
		}
	}

	/** The logger. */
	protected final Logger logger;

	/** The lock for {@link #worklistItems}. */
	private final ReentrantReadWriteLock worklistItemsLock;

	/** A lock manager for the worklist items. */
	private final ObjectLockManager<UUID, SessionToken> lockManager;

	/** A timeout for locks on worklist items. */
	private final long lockTimeout;

	/** All transactions on worklist items. */
	final Map<UUID, StorageTransaction> transactions;

	/** All live worklist items. */
	protected Set<UUID> itemIDs;
	/** All worklist items which occurren in the database. */
	private Set<UUID> itemIdsWhileInitialUpdate;

	/**
	 * The EBP instances that occurred during the creation of the current session. The mapping is from
	 * worklist item ID to EBP instance identifier.
	 */
	protected final Map<UUID, EBPInstanceReference> ebpInstances;

	/**
	 * The worklist items ids that occurred during the creation of the current session. The mapping is from
	 * EBP instance identifier to worklist item ID.
	 */
	protected final Map<EBPInstanceReference, UUID> worklistItemIDs;

	/**
	 * The worklist items that occurred during the creation of the current session. The mapping is from ID to
	 * worklist item.
	 */
	protected final Map<UUID, InternalWorklistItem> worklistItems;

	/**
	 * Gives access to the group UUID if you have the group name and the execution context (the worklist)
	 * name.
	 */
	protected final Map<Pair<String, String>, UUID> groupIds;

	/**
	 * Gives group name and execution context for the unique group ID.
	 */
	protected final Map<UUID, Pair<String, String>> groupDetails;

	/**
	 * The grouping worklist items. You can have multiple grouping worklist items for a specific group ID.
	 * This is because the activities can have multiple grouping activities for the same group but one in
	 * every worklist. You get a map from group ID to a map of worklist ID and item.
	 */
	protected final Map<UUID, Map<UUID, InternalWorklistItem>> groups;

	/**
	 * Grouping items with the same group id, duplicates since they must have a different worklist.
	 */
	protected final Map<UUID, Set<InternalWorklistItem>> groupItems;

	// TODO remember worklists to save lookup time and speed up uninstall of a
	// worklist

	/** Factory for adding and removing components from the worklist model. */
	protected final WorklistModelFactory wlm;
	/** Factory for creating parameter contexts. */
	protected final ExecutionFactory execFact;
	/** The transaction manager. */
	protected final ThreadTxManager txMgr;

	/** Converter of the worklist item objects to an xml string. */
	private final WorklistModelXMLExport xmlExport;
	/** Converter of an xml string to worklist item objects. */
	private final WorklistModelXMLImport xmlImport;
	/** The storage for the worklist manager data. */
	protected final DBWorklistManagerStorage worklistManagerStorage;
	/** The em_uri datatype within the current dbms. */
	protected final int emUriType;

	/** Creates a storage for worklist items. */
	public DBWorklistItemStorage(DBWorklistManagerStorage worklistManagerStorage, WorklistModelFactory wlmFactory,
			ExecutionFactory execFactory, WorklistModelXMLExport wme, WorklistModelXMLImport wmi,
			ThreadTxManager txMgr, long lockTimeout, LogService logService) throws DataSourceException {
		// Construction loads the whole cache eagerly. It creates the maps and the lock manager,
		// then reads every item ID and every item from the database, so a DataSourceException here
		// leaves no usable storage behind.
		logger = logService.getClassSpecificJulLogger(this.getClass());

		this.worklistItemsLock = new ReentrantReadWriteLock();
		// The timeout is passed unchanged to the lock manager on every lock request made by
		// lockInternalWorklistItem.
		this.lockTimeout = lockTimeout;

		// transactions is keyed by worklist item ID. It is read and changed only while the write
		// lock of worklistItemsLock is held: in start, finish, update and unlock.
		this.transactions = new HashMap<>();

		this.itemIDs = new HashSet<>();
		// Recording of IDs touched during the initial update starts enabled with a mutable set;
		// getInitialWorklistItems ends it by swapping in the shared empty set.
		this.itemIdsWhileInitialUpdate = new HashSet<>();

		try {
			Logger olmLogger = logService.getClassSpecificJulLogger(OptimisticObjectLockManager.class);
			// The manager receives the lock count and lock classes rather than instances. A
			// failure to instantiate them surfaces as InvocationTargetException, which is turned
			// into an InternalServiceException after logging.
			this.lockManager = new OptimisticObjectLockManager<>(SessionLock.UpwardSubtreeLockCount.class,
					SessionLock.class, "worklist manager item storage", olmLogger);
		}
		catch (InvocationTargetException e) {
			String msg = "Can not instantiate object lock manager for synchronising storage of worklist items. "
					+ "There were problems instantiating the lock count manager and/or the session locks.";
			logger.log(Level.SEVERE, msg, e);
			throw new InternalServiceException(msg, e);
		}
		this.wlm = wlmFactory;
		this.ebpInstances = new HashMap<>();
		this.worklistItemIDs = new HashMap<>();
		this.worklistItems = new HashMap<>();
		this.groupIds = new HashMap<>();
		this.groupDetails = new HashMap<>();
		this.groups = new HashMap<>();
		this.groupItems = new HashMap<>();
		this.execFact = execFactory;
		this.txMgr = txMgr;

		this.xmlExport = wme;
		this.xmlImport = wmi;
		this.worklistManagerStorage = worklistManagerStorage;

		// get the uri type
		try {
			// One database transaction covers the URI column type lookup and the cache fill.
			// closeTransaction in the finally block releases it whether or not finishTransaction
			// was reached.
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				try {
					// The column type used for execution manager URIs is read once per storage.
					// Later, getUuidByEbpFromDb passes it to SQLConstants.getUuidByEbp to build
					// its lookup statement.
					this.emUriType = SQLConstants.getEmUriType(con);
				}
				catch (SQLException e) {
					String msg = "Cannot retreive the worklist item IDs. An error occurred during a database access";
					throw new DataSourceException(msg, e);
				}

				// itemIDs is filled from wl_iwli alone. It therefore also lists items that the
				// joined queries of initWorklistItemCache below do not load into the item cache.
				initWorklistItemIdCache();

				try {
					initWorklistItemCache(con);
					txMgr.finishTransaction();
				}
				catch (SQLException e) {
					String msg = "Cannot fill the worklist item cache. An error occurred during a database access.";
					throw new DataSourceException(msg, e);
				}
			}
			finally {
				// Runs in finally so the connection is released even when a DataSourceException
				// leaves the block.
				txMgr.closeTransaction();
			}
		}
		catch (SQLException sqle) {
			String msg = "Cannot start DB transaction for initialising the cache data structures.";
			throw new DataSourceException(msg, sqle);
		}
	}

	// ##############################################################
	//
	// GROUP HANDLING
	//
	// ##############################################################

	@Override
	public UUID getOrCreateGroup(String groupName, String groupExecContext) throws DataSourceException {

		// The write lock is held for the whole lookup-or-insert, so two threads asking for the
		// same name and context cannot both miss and insert two group rows.
		worklistItemsLock.writeLock().lock();
		try {
			// A context without value, as StringTools.hasValue decides, is normalized to null. The
			// cache key and the SQL below then treat it exactly like a missing context.
			if (!StringTools.hasValue(groupExecContext)) {
				groupExecContext = null;
			}

			// groupIds is filled from the grouping items loaded at startup. A miss falls through
			// to the database query.
			UUID ret = groupIds.get(Pair.pair(groupName, groupExecContext));
			if (null == ret) {

				ExtendedConnection con = null;
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					con = txMgr.startTransaction(false);
					try {
						// With a null context, the prepared SQL carries no placeholder for it.
						// That is why parameter 2 is bound only for a non-null context below.
						String sql = SQLTools.getPreparedRespNulls(SQLConstants.QUERY_GET_GROUP_BY_NAME,
								"groupExecutionContext", groupExecContext);

						stmt = con.prepareStatement(sql);
						stmt.setString(1, groupName);

						if (null != groupExecContext) {
							stmt.setString(2, groupExecContext);
						}

						rs = stmt.executeQuery();

						if (rs.next()) {
							// The first two columns hold the most and least significant halves of
							// the stored group UUID.
							ret = new UUID(rs.getLong(1), rs.getLong(2));
						}

						// The query's result set and statement are closed before the insert, so
						// the statement variable can be reused for the INSERT.
						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);

						// No stored group matched, so a random UUID becomes the new group ID. A
						// row with that ID, the name and the context is inserted in the same
						// transaction.
						if (null == ret) {
							ret = UUIDTools.createRandomUUID();

							stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUP);
							stmt.setLong(1, ret.getMostSignificantBits());
							stmt.setLong(2, ret.getLeastSignificantBits());
							stmt.setString(3, groupName);

							// The context was already normalized above, so this only distinguishes
							// a null context, stored as SQL NULL, from a real value.
							if (!StringTools.hasValue(groupExecContext)) {
								stmt.setNull(4, Types.VARCHAR);
							}
							else {
								stmt.setString(4, groupExecContext);
							}

							stmt.executeUpdate();

							stmt = txMgr.close(stmt);
						}

						txMgr.finishTransaction(rs, stmt);
					}
					finally {
						txMgr.closeTransaction(stmt);
					}
				}
				catch (SQLException e) {
					String msg = "Cannot create group with name '%s' and execution context '%s'.";
					msg = String.format(msg, groupName, groupExecContext);
					throw new DataSourceException(msg, e);
				}
			}

			return ret;
		}
		finally {
			worklistItemsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the grouping item for the group in the given worklist, together with a change flag.
	 * For an existing item the flag is TRUE or FALSE depending on whether its tracked properties
	 * changed, or TRUE if it tracks none. The flag is null when a new grouping item had to be
	 * created.
	 */
	@Override
	public Pair<InternalWorklistItem, Boolean> createInternalGroupingItem(SessionToken session,
			InternalWorklistItem item, UUID groupId, UUID parentGroup, String sar, UUID worklistId,
			boolean initialUpdate) throws DataSourceException {
		InternalWorklistItem groupItem;
		Boolean changed;
		// lock the storage to be sure that no two threads create the same
		// item
		worklistItemsLock.writeLock().lock();
		try {
			// The lookup checks the groups cache and then the database, so a grouping item stored
			// earlier but not yet cached is reused instead of being created a second time.
			groupItem = getInternalGroupingItem(groupId, worklistId);
			if (groupItem != null) {
				// During the initial update, every reused grouping item is recorded. It is also
				// added to itemIDs, so it appears among the IDs returned by
				// getInitialWorklistItems and getInternalWorklistItems.
				if (initialUpdate) {
					setWorklistItemTouchedDuringInitialUpdate(groupItem.getID());
					this.itemIDs.add(groupItem.getID());
				}

				// update item data which might have changed
				groupItem.setTitle(item.getTitle());
				groupItem.setDescription(item.getDescription());
				groupItem.setState(item.getState());
				// Changed properties are read with false so the tracking list is not reset.
				// updateInternalWorklistItemInDb reads the same list again with true to decide
				// which tables to rewrite.
				if (groupItem instanceof InternalWorklistItemProperties) {
					Set<ChangedProperty<? extends Serializable>> set = ((InternalWorklistItemProperties) groupItem)
							.getChangedProperties(false);
					changed = !set.isEmpty();
				}
				else {
					changed = Boolean.TRUE;
				}

				// try to update the item in the database
				try {
					// The database helper is called directly, so there is no session lock check
					// and no deferral to an open StorageTransaction on this path.
					updateInternalWorklistItemInDb(groupItem);
				}
				catch (LockException e) {
					// The LockException is only logged. The in-memory grouping item keeps its new
					// title, description and state even though its row was not rewritten.
					String msg = "A LockException occurred, while updating "
							+ "a grouping worklist item during an update from the execution manager. "
							+ "This should not have happend, since we have the lock. "
							+ "The worklist item, the execution manager tells us to update is not updated "
							+ "in the database.";
					logger.log(Level.SEVERE, msg, e);
				}
			}
			else {
				// create a new grouping item
				ActivityReference gar = createGroupActivityReference(groupId);
				// A new grouping item gets a group activity reference built from the group's
				// stored name and context. It also gets an empty parameter data context rather
				// than the member item's data.
				ExecutionFactory ef = execFact;
				ParameterDataContext pdc = ef.createParameterDataContext(null, null, null, null, null);
				// The member's title, state, dates, plugins and attributes are copied. The
				// grouping item itself is placed in parentGroup and has no EBP reference, so
				// itemEntryExists finds no older entry to replace.
				groupItem = createNewInternalWorklistItem(session, item.getTitle(), item.getDescription(), gar,
						item.getIconID(), parentGroup,
						worklistId, sar, item.getState(), item.isSuppressed(), item.getPriority(),
						item.getComplexity(), item.getActivationDate(), item.getEscalationDate(), item.getDueDate(),
						item.getEscalationHandlingProcedureID(), item.getDelegationHandlingProcedureID(),
						item.getDistributionHandlingProcedureID(), item.getProcessType(),
						item.getProcessTemplateVersion(), item.getProcessTemplateName(), item.getProcessInstanceName(),
						item.getSupportedPlugins(), item.getPluginDatas(), pdc, item.getUserAttributes(), // user
																											// attributes
						null, // no ebpIref
						initialUpdate);

				// null tells the caller that the grouping item was newly created rather than
				// updated.
				changed = null;
				if (initialUpdate) {
					// remember item
					setWorklistItemTouchedDuringInitialUpdate(groupItem.getID());
					// Reaching this branch during the initial update means the database held no
					// grouping item for this group and worklist, which is logged at INFO level.
					if (logger.isLoggable(Level.INFO)) {
						String msg = "Could not restore grouping worklist item '%s' for group %s. Not in database!";
						msg = String.format(msg, groupItem, groupId);
						logger.info(msg);
					}
				}

				// put the newly created item into the cache
				this.itemIDs.add(groupItem.getID());
			}
		}
		finally {
			worklistItemsLock.writeLock().unlock();
		}

		return new Pair<>(groupItem, changed);
	}

	/**
	 * Creates a group activity reference for the given group with data from that group.
	 */
	protected GroupActivityReference createGroupActivityReference(UUID groupId) throws DataSourceException {
		// Returns null when the group is neither cached nor stored in the database.
		GroupActivityReference ret = null;

		// groupDetails is filled from the grouping items read at startup. A hit avoids opening a
		// database transaction.
		Pair<String, String> pair = groupDetails.get(groupId);
		if (null != pair) {
			ret = new ActivityGroupReference(groupId, pair.getFirst(), pair.getSecond(), null);
		}

		if (null != ret) {
			return ret;
		}

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = txMgr.startTransaction(false);
			try {

				stmt = con.prepareStatement(SQLConstants.QUERY_GET_GROUP_BY_ID);

				stmt.setLong(1, groupId.getMostSignificantBits());
				stmt.setLong(2, groupId.getLeastSignificantBits());

				rs = stmt.executeQuery();

				if (rs.next()) {
					// Column 3 holds the group name and column 4 the execution context, which
					// SQLTools.getString returns with null as its fallback.
					ret = new ActivityGroupReference(groupId, rs.getString(3), SQLTools.getString(rs, 4, null), null);
				}

				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				txMgr.finishTransaction(stmt);
			}
			finally {
				txMgr.closeTransaction(rs, stmt);
			}
		}
		catch (SQLException e) {
			String msg = "Cannot create group activity reference for group with ID '%s'.";
			msg = String.format(msg, groupId);
			throw new DataSourceException(msg, e);
		}

		return ret;
	}

	// ##############################################################
	//
	// INTERNAL WORKLIST ITEM HANDLING
	//
	// ##############################################################

	@Override
	public Pair<InternalWorklistItem, Boolean> createInternalWorklistItem(SessionToken session, String name,
			String description, ActivityReference actRef, UUID iconId, UUID groupId, String staffAssignmentRule,
			WorklistConstants.WorklistItemState state, boolean suppressed, int priority, long complexity,
			long activationDate, long escalationDate, long dueDate, String escalationHandlingProcedureId,
			String delegationHandlingProcedureId, String distributionHandlingProcedureId, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			ParameterDataContext parameterDataContext, Map<String, String> userAttributes,
			EBPInstanceReference ebpInstanceReference, boolean initialUpdate) throws DataSourceException {
		// Follows the same lookup-or-create pattern as createInternalGroupingItem, keyed by the
		// EBP instance reference instead of group and worklist. An item found through the
		// reference is updated in place; otherwise a new item is inserted and cached.
		InternalWorklistItem worklistItem;
		Boolean changed;
		// lock the storage to be sure that no two threads create the same
		// item
		worklistItemsLock.writeLock().lock();
		try {
			// The reference is resolved from the worklistItemIDs cache first, then from the
			// database by instance, node, iteration, base template and execution manager URIs.
			UUID worklistItemID = getInternalWorklistItemID(ebpInstanceReference);
			if (worklistItemID != null) {
				if (initialUpdate) {
					setWorklistItemTouchedDuringInitialUpdate(worklistItemID);
					this.itemIDs.add(worklistItemID);
				}

				// getInternalWorklistItem also enters an item loaded from the database into all
				// cache maps.
				worklistItem = getInternalWorklistItem(worklistItemID);

				// update item data which might have changed
				worklistItem.setTitle(name);
				worklistItem.setDescription(description);
				worklistItem.setState(state);
				// Unlike the grouping path, the attached data context is replaced too. INSERT and
				// UPDATE both write NULL for that column, so the new context lives only in memory.
				worklistItem.setAttachedDataContext(parameterDataContext);
				// Reading with false keeps the change list intact for the database write below,
				// which resets it.
				if (worklistItem instanceof InternalWorklistItemProperties) {
					Set<ChangedProperty<? extends Serializable>> set = ((InternalWorklistItemProperties) worklistItem)
							.getChangedProperties(false);
					changed = !set.isEmpty();
				}
				else {
					changed = Boolean.TRUE;
				}

				// try to update the item in the database
				try {
					updateInternalWorklistItemInDb(worklistItem);
				}
				catch (LockException e) {
					String msg = "A LockException occurred, while updating "
							+ "a worklist item during an update from the execution manager. "
							+ "This should not have happend, since we have the lock. "
							+ "The worklist item, the execution manager tells us to update is not updated "
							+ "in the database.";
					logger.log(Level.SEVERE, msg, e);
				}
			}
			else {
				// create an internal worklist item
				worklistItem = createNewInternalWorklistItem(session, name, description, actRef, iconId, groupId, null,
						staffAssignmentRule, state, suppressed, priority, complexity, activationDate, escalationDate,
						dueDate, escalationHandlingProcedureId, delegationHandlingProcedureId,
						distributionHandlingProcedureId, processType, processTemplateVersion, processTemplateName,
						processInstanceName, supportedPlugins, pluginDatas, parameterDataContext, userAttributes,
						ebpInstanceReference, initialUpdate);

				// A newly created item reports null as its change flag. Its ID comes from
				// getNextWorklistItemID inside createNewInternalWorklistItem.
				changed = null;
				worklistItemID = worklistItem.getID();

				if (initialUpdate) {
					// remember item
					setWorklistItemTouchedDuringInitialUpdate(worklistItemID);
					if (logger.isLoggable(Level.INFO)) {
						String msg = "Could not restore Worklist Item '%s'. Not in database!";
						msg = String.format(msg, ebpInstanceReference);
						logger.info(msg);
					}
				}

				// put the newly created item into the cache
				this.itemIDs.add(worklistItemID);
			}
		}
		finally {
			worklistItemsLock.writeLock().unlock();
		}

		return new Pair<>(worklistItem, changed);
	}

	/**
	 * The read happens only after the lock is held. The lock stays held when this method returns,
	 * and the caller must release it with unlockInternalWorklistItem.
	 */
	@Override
	public InternalWorklistItem getAndLockInternalWorklistItem(SessionToken session, UUID worklistItemID)
			throws DataSourceException, LockException {
		lockInternalWorklistItem(session, worklistItemID);
		return getInternalWorklistItemReadonly(worklistItemID);
	}

	/**
	 * Finds the grouping item without any lock, then locks it by ID and reads it again through the
	 * cache. Returns null when no grouping item exists for the group and worklist.
	 */
	@Override
	public InternalWorklistItem getAndLockInternalGroupingItem(SessionToken session, UUID groupId, UUID worklistId)
			throws DataSourceException, LockException {
		InternalWorklistItem ret = getInternalGroupingItem(groupId, worklistId);
		if (null != ret) {
			ret = getAndLockInternalWorklistItem(session, ret.getID());
		}
		return ret;
	}

	/**
	 * The returned object is the cached instance itself. The read lock only protects the map
	 * lookup and a possible database load.
	 */
	@Override
	public InternalWorklistItem getInternalWorklistItemReadonly(UUID worklistItemID) throws DataSourceException {
		InternalWorklistItem worklistItem;

		worklistItemsLock.readLock().lock();
		try {
			worklistItem = getInternalWorklistItem(worklistItemID);
		}
		finally {
			worklistItemsLock.readLock().unlock();
		}

		return worklistItem;
	}

	/**
	 * Waits up to lockTimeout for the lock. An interrupt becomes an InternalServiceException; a
	 * timeout prints all thread stacks to standard error and then fails with
	 * InvalidServiceStateException.
	 */
	@Override
	public void lockInternalWorklistItem(SessionToken session, UUID worklistItemID) {
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Session '%s' aquiring lock for worklist item '%s'";
			msg = String.format(msg, session, worklistItemID);
			logger.fine(msg);
		}
		try {
			lockManager.getLockForObject(true, session, worklistItemID, lockTimeout);
		}
		catch (InterruptedException ie) {
			String msg = "Interrupted while waiting to lock worklist item '%s' for session '%s'.";
			msg = String.format(msg, worklistItemID, session);
			throw new InternalServiceException(msg, ie);
		}
		catch (TimeoutException te) {
			String msg = "Got a timeout while waiting to lock the internal worklist item '%s' "
					+ "for session '%s'. This is possibly a deadlock.";
			msg = String.format(msg, worklistItemID, session);
			System.err.println("Possible deadlock in the worklist item storage, dumping all threads.");
			ThreadTools.dumpAllThreads(System.err);
			throw new InvalidServiceStateException(msg, te);
		}
	}

	/**
	 * Holding the write lock makes the release and the open-transaction check a single step with
	 * respect to startTransaction and finishTransaction.
	 */
	@Override
	public void unlockInternalWorklistItem(SessionToken session, UUID worklistItemID) throws LockException {
		worklistItemsLock.writeLock().lock();
		try {
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Session '%s' releasing lock for worklist item '%s'";
				msg = String.format(msg, session, worklistItemID);
				logger.fine(msg);
			}

			lockManager.unlockObject(true, session, worklistItemID);

			// If the session no longer holds the lock but a StorageTransaction is still
			// registered, finishTransaction can no longer run, because it requires the lock. This
			// case is logged with the current stack and trips an assertion when assertions are
			// enabled.
			if (!lockManager.hasLock(true, session, worklistItemID) && this.transactions.containsKey(worklistItemID)) {
				String msg = "Released Lock on worklist item %s but there is still a transaction active!";
				msg = String.format(msg, worklistItemID);
				logger.log(Level.SEVERE, msg, (Object[]) new Throwable().getStackTrace());
				assert false : msg;
			}
		}
		finally {
			worklistItemsLock.writeLock().unlock();
		}
	}

	/**
	 * Opens or nests a storage transaction for the item. The session must already hold the item's
	 * lock, otherwise IllegalLockStateException is thrown and nothing is registered.
	 */
	@Override
	public void startTransaction(SessionToken session, UUID worklistItemID) throws LockException {
		worklistItemsLock.writeLock().lock();
		try {
			if (!lockManager.hasLock(true, session, worklistItemID)) {
				String msg = "Session '%s' is not holiding any lock on worklist Item '%s'!";
				msg = String.format(msg, session, worklistItemID);
				logger.log(Level.SEVERE, msg);
				throw new IllegalLockStateException(session, worklistItemID, "InternalWorklistItemUpdate");
			}

			StorageTransaction transaction = this.transactions.get(worklistItemID);

			if (logger.isLoggable(Level.FINE)) {
				String msg = String.format("Start transaction for worklist item %s.", worklistItemID);
				logger.fine(msg);
			}

			// The first start creates the transaction, and later starts on the same item reuse it.
			// Nesting is therefore counted per item ID, not per session.
			if (transaction == null) {
				transaction = new StorageTransaction();
				this.transactions.put(worklistItemID, transaction);
				if (logger.isLoggable(Level.FINER)) {
					String msg = String.format("Added a transaction for worklist item %s!", worklistItemID);
					logger.finer(msg);
				}
			}

			transaction.incrementTransactionCount();

			if (logger.isLoggable(Level.FINEST)) {
				String msg = String.format("Increased the transaction counter for worklist item %s!", worklistItemID);
				logger.finest(msg);
			}
		}
		finally {
			worklistItemsLock.writeLock().unlock();
		}
	}

	/**
	 * Counterpart of startTransaction: calls must balance, and only the call that brings the count
	 * to zero writes the recorded item to the database.
	 */
	@Override
	public void finishTransaction(SessionToken session, UUID worklistItemID) throws LockException, DataSourceException {
		worklistItemsLock.writeLock().lock();
		try {
			if (!lockManager.hasLock(true, session, worklistItemID)) {
				String message = String.format("Session '%s' is not holiding any lock on worklist Item '%s'!", session, worklistItemID);
				logger.log(Level.SEVERE, message);
				throw new IllegalLockStateException(session, worklistItemID, "InternalWorklistItemUpdate");
			}

			StorageTransaction transaction = transactions.get(worklistItemID);

			if (logger.isLoggable(Level.FINE)) {
				String msg = String.format("Finish transaction for worklist item %s.", worklistItemID);
				logger.fine(msg);
			}

			// Finishing without a matching start is reported as IllegalArgumentException; the
			// count is left untouched.
			if (transaction == null) {
				String msg = String.format("No Active Transaction for Worklist Item %s", worklistItemID);
				throw new IllegalArgumentException(msg);
			}

			if (logger.isLoggable(Level.FINEST)) {
				String msg = String.format("Decrease the transaction counter for worklist item %s!", worklistItemID);
				logger.finest(msg);
			}

			// The transaction is removed before its item is written. updateInternalWorklistItem
			// then finds no open transaction and writes to the database instead of recording the
			// item again.
			if (!transaction.decrementTransactionCount()) {
				transactions.remove(worklistItemID);
				if (logger.isLoggable(Level.FINER)) {
					String msg = String.format("Removed the transaction for worklist item %s!", worklistItemID);
					logger.finer(msg);
				}

				if (transaction.hasChanges()) {
					InternalWorklistItem item = transaction.getWorklistItem();
					// The write lock of ReentrantReadWriteLock is reentrant, so this nested call
					// can acquire it again while it is held here.
					updateInternalWorklistItem(session, item);
				}
			}
		} finally {
			worklistItemsLock.writeLock().unlock();
		}

	}

	/**
	 * Returns null when no item matches, in the cache or in the database. A database hit is
	 * returned without being entered into the cache.
	 */
	@Override
	public UUID getInternalWorklistItemID(EBPInstanceReference ebpInstanceReference) throws DataSourceException {
		worklistItemsLock.readLock().lock();
		try {
			ExtendedConnection con = null;
			UUID ret = worklistItemIDs.get(ebpInstanceReference);
			if (ret == null) {
				try {
					con = txMgr.startTransaction(true);
					try {
						ret = getUuidByEbpFromDb(ebpInstanceReference, con);
						txMgr.finishTransaction();
					} finally {
						txMgr.closeTransaction();
					}
				} catch (SQLException e) {
					String msg = "Cannot retrieve the worklist item. An error in the database occurred.";
					throw new DataSourceException(msg, e);
				}
			}

			return ret;
		} finally {
			worklistItemsLock.readLock().unlock();
		}

	}

	/**
	 * Matches on instance ID, node ID, node iteration, base template ID and the execution manager
	 * URIs joined into one string. The statement text depends on the URI column type and on that
	 * string's length. Only the first row is used, with a fetch size of 2.
	 */
	protected UUID getUuidByEbpFromDb(EBPInstanceReference ebp, ExtendedConnection con) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UUID uuid = null;
		try {
			String emUris = UriTools.getStringFromURIs(ebp.getExecutionManagerURIs(), logger);
			stmt = con.prepareStatement(SQLConstants.getUuidByEbp(con, emUriType, emUris.length()));
			stmt.setFetchSize(2);
			stmt.setLong(1, ebp.getInstanceID().getMostSignificantBits());
			stmt.setLong(2, ebp.getInstanceID().getLeastSignificantBits());
			stmt.setInt(3, ebp.getNodeID());
			stmt.setInt(4, ebp.getNodeIteration());
			stmt.setLong(5, ebp.getBaseTemplateID().getMostSignificantBits());
			stmt.setLong(6, ebp.getBaseTemplateID().getLeastSignificantBits());
			stmt.setString(7, emUris);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long msb = rs.getLong("idH");
				long lsb = rs.getLong("idL");
				uuid = new UUID(msb, lsb);
			}
		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		return uuid;
	}

	/**
	 * Wraps the cache-then-database lookup of getEbpInstanceReference in the read lock.
	 */
	@Override
	public EBPInstanceReference getEBPInstanceReference(UUID worklistItemID) throws DataSourceException {
		worklistItemsLock.readLock().lock();
		EBPInstanceReference ebpInstanceReference;
		try {
			ebpInstanceReference = getEbpInstanceReference(worklistItemID);
		} finally {
			worklistItemsLock.readLock().unlock();
		}
		return ebpInstanceReference;
	}

	/**
	 * Returns the cached reference if present. Otherwise it rebuilds the reference from the wl_act
	 * row; a row that is missing or is neither an ADEPT2 nor an LWP activity reference, for
	 * example a top-level process reference, raises DataSourceException.
	 */
	protected EBPInstanceReference getEbpInstanceReference(UUID worklistItemID) throws DataSourceException {
		ExtendedConnection con = null;
		EBPInstanceReference ref = ebpInstances.get(worklistItemID);
		if (ref != null) {
			return ref;
		}

		try {
			con = txMgr.startTransaction(true);
			try {
				ActivityReference ar = getActivityReferenceFromDb(worklistItemID, con);
				if (ar == null || (!ar.getActivityReferenceType().equals("de.bellero.ADEPT2ActivityReference") && !ar.getActivityReferenceType().equals("de.bellero.LWPActivityReference"))) {
					String msg = "The stored activity reference is not an EBPInstanceReference!";
					throw new DataSourceException(msg);
				}

				ref = (EBPInstanceReference) ar;
				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			String msg = "Cannot retrieve the EBPInstanceReference. An error in the database occurred.";
			throw new DataSourceException(msg, e);
		}

		return ref;
	}

	/**
	 * Reads the activity row joined with the item's activityType column and rebuilds the matching
	 * reference type. It returns null, after a severe log entry, when no row exists or the type is
	 * none of the three known ones.
	 */
	protected ActivityReference getActivityReferenceFromDb(UUID id, ExtendedConnection con) throws DataSourceException {
		ActivityReference activityReference = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con
					.prepareStatement("SELECT wi.activityType, a.* FROM wl_iwli wi JOIN wl_act a ON wi.idH = a.idH AND wi.idL = a.idL WHERE wi.idH = ? AND wi.idL = ?");
			stmt.setFetchSize(2);

			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());

			rs = stmt.executeQuery();

			if (rs.next()) {
				String type = rs.getString("activityType");
				long instanceID_h = rs.getLong("instanceID_h");
				long instanceID_l = rs.getLong("instanceID_l");
				long instLogId_h = rs.getLong("instanceLogId_h");
				long instLogId_l = rs.getLong("instanceLogId_l");
				// wasNull refers to the column read last, so it must follow instanceLogId_l
				// directly. A NULL log ID then stays null instead of becoming a UUID built from
				// the 0 that getLong returns.
				boolean logIdNull = rs.wasNull();
				long baseTempalateID_h = rs.getLong("baseTemplateID_h");
				long baseTempalateID_l = rs.getLong("baseTemplateID_l");
				int nodeID = rs.getInt("nodeID");
				int iteration = rs.getInt("iteration");
				String execManUriString = rs.getString("executionManagerURIs");
				URI[] executionManagerURIs = UriTools.getURIsFromString(execManUriString, logger);
				String runtimeManUriString = rs.getString("runtimeManagerURIs");
				URI[] runtimeManagerURIs;
				// A SQL NULL in runtimeManagerURIs becomes a null array without parsing;
				// createActivityInDb stores a null URI string this way.
				if (rs.wasNull()) {
					runtimeManagerURIs = null;
				} else {
					runtimeManagerURIs = UriTools.getURIsFromString(runtimeManUriString, logger);
				}

				EBPType ebpType = EBPType.valueOf(rs.getByte("ebpType"));
				boolean isSuspensable = rs.getBoolean("isSuspensable");
				boolean isResetable = rs.getBoolean("isResetable");
				boolean isCloseable = rs.getBoolean("isCloseable");

				InputStream stream = rs.getBinaryStream("serializedUserAttributes");
				Map<String, String> userAttributes;
				try {
					userAttributes = xmlImport.getStringMapAndClose(stream);
				} finally {
					try {
						stream.close();
					} catch (IOException ioe) {
						// Nothing to do
					}
				}

				boolean supportViewOnly = rs.getBoolean("supportsViewOnly");
				String executableComponentName = rs.getString("executableComponentName");
				String guiContextID = rs.getString("guiContextID");
				if (rs.wasNull()) {
					guiContextID = null;
				}

				UUID instanceID = new UUID(instanceID_h, instanceID_l);
				UUID instLogId = null;
				if (!logIdNull) {
					instLogId = new UUID(instLogId_h, instLogId_l);
				}
				UUID baseTemplateID = new UUID(baseTempalateID_h, baseTempalateID_l);
				ExecutionControlProperties execControlProps = new ExecutionControlProperties(isSuspensable, isResetable, isCloseable);

				// Only the ADEPT2 type carries a GUI context, view-only support and an executable
				// component name. The TLP reference is built from instance, log ID, URIs and base
				// template alone.
				if (type.equals("de.bellero.ADEPT2ActivityReference")) {
					if (guiContextID == null)
						logger.warning("Retrieved an ADEPT2Activity without a valid GUI context ID");

					activityReference = new ADEPT2ActivityReference(ebpType, instanceID, instLogId, baseTemplateID, nodeID, iteration, executableComponentName, guiContextID, supportViewOnly, executionManagerURIs, runtimeManagerURIs, execControlProps, userAttributes);
				} else if (type.equals("de.bellero.LWPActivityReference"))
					activityReference = new LWPActivityReference(instanceID, instLogId, baseTemplateID, nodeID, iteration, executionManagerURIs, runtimeManagerURIs, execControlProps, userAttributes);
				else if (type.equals("de.bellero.TLPInstanceReference"))
					activityReference = new TLPInstanceReference(instanceID, instLogId, executionManagerURIs, baseTemplateID, null);
			}

			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		} catch (URISyntaxException urise) {
			throw new DataSourceException(urise);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}

		if (activityReference == null)
			logger.severe("The database has stored a worklistitem without a valid activity.");

		return activityReference;
	}

	/**
	 * Returns null when the group has no members in groupItems. Otherwise it returns a list, which
	 * may be empty if no member lists the given worklist. A null worklistId returns all members.
	 */
	@Override
	public List<InternalWorklistItem> getGroupItems(UUID groupId, UUID worklistId) throws DataSourceException {
		this.worklistItemsLock.readLock().lock();
		try {
			List<InternalWorklistItem> ret = null;
			Set<InternalWorklistItem> items = groupItems.get(groupId);
			if (null != items && 0 < items.size()) {
				ret = new ArrayList<>(items.size());
				for (InternalWorklistItem item : items) {
					if (null != worklistId && !ArrayTools.contains(item.getWorklistIds(true), worklistId))
						continue;

					ret.add(item);
				}
			}

			return ret;
		} finally {
			this.worklistItemsLock.readLock().unlock();
		}
	}

	/**
	 * Requires the session's lock on the item. While a StorageTransaction is open for the item, it
	 * is only recorded and written at the final finishTransaction; otherwise it is written at
	 * once.
	 */
	@Override
	public void updateInternalWorklistItem(SessionToken session, InternalWorklistItem item) throws DataSourceException, LockException {

		worklistItemsLock.writeLock().lock();
		try {
			if (!lockManager.hasLock(true, session, item.getID())) {
				String msg = "Session '%s' is not holiding any lock on worklist Item '%s'!";
				msg = String.format(msg, session, item.getID());
				logger.log(Level.SEVERE, msg);
				throw new IllegalLockStateException(session, item.getID(), "InternalWorklistItemUpdate");
			}

			if (transactions.containsKey(item.getID())) {
				StorageTransaction transaction = transactions.get(item.getID());
				transaction.setWorklistItemUpdate(item);
			} else {
				updateInternalWorklistItemInDb(item);
			}

		} finally {
			worklistItemsLock.writeLock().unlock();
		}
	}

	/**
	 * Deletes the item's rows and cache entries under the write lock. Then, with the lock
	 * released, it removes each grouping item that became empty, locking it for this session
	 * first. Removing such an item can cascade further in the same way.
	 */
	@Override
	public void removeInternalWorklistItem(SessionToken session, InternalWorklistItem item) throws DataSourceException {
		UUID groupingId = null;
		Set<UUID> groupings;

		this.worklistItemsLock.writeLock().lock();
		try {
			UUID itemId = item.getID();
			// The removed item also counts as touched, so it appears among the IDs returned by
			// getInitialWorklistItems while that collection is still open.
			setWorklistItemTouchedDuringInitialUpdate(itemId);

			groupings = removeInternalWorklistItemFromDb(item);

			this.itemIDs.remove(itemId);
		} finally {
			worklistItemsLock.writeLock().unlock();
		}

		// Remove the grouping items that have become empty by this removal
		Iterator<UUID> it = groupings.iterator();
		// The cascade runs after the write lock is released, so waiting for a grouping item's lock
		// does not block other storage callers.
		while (it.hasNext()) {
			try {
				groupingId = it.next();

				// getAndLockInternalWorklistItem leaves the lock held; the finally block below
				// releases it.
				InternalWorklistItem grouping = getAndLockInternalWorklistItem(session, groupingId);
				try {
					removeInternalWorklistItem(session, grouping);
				} finally {
					// The lock is released even when removal of the grouping item fails.
					unlockInternalWorklistItem(session, groupingId);
				}
			} catch (LockException le) {
				// A failure to lock or unlock a grouping item aborts the remaining cascade as
				// DataSourceException. Grouping items not yet reached stay in place.
				String msg = "A lock exception occurred when (un)locking grouping item '%s'. This is removed due to removal of worklist item '%s' the last one of group '%s'.";
				msg = String.format(msg, groupingId, item.getID(), item.getGroupId());
				throw new DataSourceException(msg, le);
			}
		}
	}

	/**
	 * Deletes child rows before the item row, in this order: enquiries, delegations, state
	 * worklists, the activity or grouping row, individual settings, substitution originators, and
	 * finally wl_iwli. Returns the IDs of grouping items left without members when this item was
	 * the last of its group, otherwise an empty set.
	 */
	protected Set<UUID> removeInternalWorklistItemFromDb(InternalWorklistItem item) throws DataSourceException {
		// Collections.emptySet is immutable; it is replaced by a HashSet only when the group turns
		// out to be empty.
		Set<UUID> ret = Collections.emptySet();

		ExtendedConnection con = null;
		try {
			con = txMgr.startTransaction(false);
			try {
				UUID itemId = item.getID();
				UUID worklistId = null;

				this.removeEnquiryStackFromDb(itemId, con);

				this.removeDelegationHistoryFromDb(itemId, con);

				this.removeStateIdsFromDb(itemId, con);

				String actRefType = item.getActivityReference().getActivityReferenceType();

				// Grouping items have no wl_act row. Their grouping row yields the worklist ID
				// that later selects the grouping cache cleanup.
				if (actRefType.equals("de.bellero.ActivityGroupReference"))
					worklistId = removeGroupingItemFromDb(itemId, con);
				else
					this.removeActivityFromDb(itemId, con);

				this.removeIndividualSettingsFromDb(itemId, con);

				this.removeSubstitutionOriginatorsFromDb(itemId, con);

				this.removeWorklistItemFromDb(itemId, con);

				UUID groupId = item.getGroupId();
				if (null != groupId) {
					PreparedStatement stmt = null;
					ResultSet rs = null;
					try {
						stmt = con.prepareStatement(SQLConstants.QUERY_GET_GROUP_COUNT);
						stmt.setLong(1, groupId.getMostSignificantBits());
						stmt.setLong(2, groupId.getLeastSignificantBits());
						rs = stmt.executeQuery();
						// With Long.MAX_VALUE as default, a missing count row behaves like a
						// non-empty group and nothing is removed.
						long groupSize = Long.MAX_VALUE;
						if (rs.next())
							groupSize = rs.getLong(1);
						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);

						// A count of zero or less starts the cleanup. First, the grouping items
						// that now have no members are collected, with the group ID bound twice to
						// that query. Only when there are none is the group row itself deleted.
						if (0l >= groupSize) {
							ret = new HashSet<>();
							stmt = con.prepareStatement(SQLConstants.QUERY_GET_EMPTY_GROUPING_ITEMS);
							stmt.setLong(1, groupId.getMostSignificantBits());
							stmt.setLong(2, groupId.getLeastSignificantBits());
							stmt.setLong(3, groupId.getMostSignificantBits());
							stmt.setLong(4, groupId.getLeastSignificantBits());
							rs = stmt.executeQuery();
							while (rs.next())
								ret.add(new UUID(rs.getLong(1), rs.getLong(2)));
							rs = txMgr.close(rs);
							stmt = txMgr.close(stmt);

							if (0 >= ret.size()) {
								stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUP);
								stmt.setLong(1, groupId.getMostSignificantBits());
								stmt.setLong(2, groupId.getLeastSignificantBits());
								// In batch mode the statement is handed to the worklist manager
								// storage, which then owns it. The local reference is cleared so
								// closeQuietly does not close it.
								if (this.worklistManagerStorage.batchProcessing()) {
									this.worklistManagerStorage.addBatch(stmt);
									stmt = null;
								} else {
									stmt.execute();
									stmt = txMgr.close(stmt);
								}
							}
						}
					} finally {
						txMgr.closeQuietly(rs, stmt);
					}
				}

				// Runs the deletes queued in batch mode before the cache is changed and the
				// transaction finishes.
				if (this.worklistManagerStorage.batchProcessing()) {
					this.worklistManagerStorage.executeBatch();
				}

				// worklistId is non-null only for grouping items, so it selects which cache
				// cleanup applies.
				if (null == worklistId)
					removeInternalWorklistItemFromCache(itemId);
				else
					removeInternalGroupingWorklistItemFromCache(item, worklistId);

				txMgr.finishTransaction();
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			String msg = "Cannot remove worklist item. An error in the database occurred.";
			throw new DataSourceException(msg, e);
		}

		return ret;
	}

	/**
	 * Returns a snapshot array taken under the read lock; later changes to itemIDs do not affect
	 * it.
	 */
	@Override
	public UUID[] getInternalWorklistItems() {
		this.worklistItemsLock.readLock().lock();
		try {
			UUID[] uuids = new UUID[itemIDs.size()];
			return itemIDs.toArray(uuids);
		} finally {
			this.worklistItemsLock.readLock().unlock();
		}
	}

	/**
	 * Hands out the IDs recorded since construction exactly once. The set is swapped for the
	 * shared empty set, which also stops further recording in
	 * setWorklistItemTouchedDuringInitialUpdate; a second call returns an empty set.
	 */
	@Override
	public Set<UUID> getInitialWorklistItems() {
		this.worklistItemsLock.writeLock().lock();
		try {
			Set<UUID> ret = itemIdsWhileInitialUpdate;
			itemIdsWhileInitialUpdate = Collections.emptySet();
			return ret;
		} finally {
			this.worklistItemsLock.writeLock().unlock();
		}
	}

	protected void setWorklistItemTouchedDuringInitialUpdate(UUID itemId) {
		// The empty set marks that the initial update has already been retrieved
		Set<UUID> es = Collections.emptySet();
		// Collections.emptySet returns one shared instance, so this identity test detects the swap
		// done by getInitialWorklistItems. Adding to that immutable set would otherwise throw
		// UnsupportedOperationException.
		if (es != itemIdsWhileInitialUpdate)
			itemIdsWhileInitialUpdate.add(itemId);
	}

	/**
	 * Looks up the grouping item of a group in one worklist, from the groups cache first. An item
	 * loaded from the database is returned without being cached.
	 */
	protected InternalWorklistItem getInternalGroupingItem(UUID refGroupId, UUID worklistId) throws DataSourceException {
		InternalWorklistItem ret = null;
		Map<UUID, InternalWorklistItem> items = groups.get(refGroupId);
		if (null != items && items.containsKey(worklistId))
			ret = items.get(worklistId);

		if (null != ret)
			return ret;

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = txMgr.startTransaction(true);
			try {
				stmt = con.prepareStatement(SQLConstants.QUERY_GET_GROUPING_ITEM);
				stmt.setLong(1, refGroupId.getMostSignificantBits());
				stmt.setLong(2, refGroupId.getLeastSignificantBits());
				stmt.setLong(3, worklistId.getMostSignificantBits());
				stmt.setLong(4, worklistId.getLeastSignificantBits());
				rs = stmt.executeQuery();

				if (rs.next()) {
					// The first two columns carry the halves of the grouping item's ID.
					UUID itemId = new UUID(rs.getLong(1), rs.getLong(2));
					rs = txMgr.close(rs);
					// The query runs a second time because getWorklistItemFromResultSet advances
					// the result set itself and must start before the first row.
					rs = stmt.executeQuery();
					ret = getWorklistItemFromResultSet(itemId, rs, con);
				}
				txMgr.finishTransaction(rs, stmt);
			} finally {
				txMgr.closeTransaction();
			}
		} catch (SQLException e) {
			String msg = "Cannot retrieve grouping item for group '%s' and worklist ID '%s.'.";
			msg = String.format(msg, refGroupId, worklistId);
			throw new DataSourceException(msg, e);
		}
		return ret;
	}

	
	/**
	 * Returns null when no row exists for the ID. An item found in the database is added to all
	 * cache maps through createWorklistItemCacheEntry.
	 */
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
					// The outer join keeps items that have no wl_act row. The activity's user
					// attributes are aliased because both tables have a serializedUserAttributes
					// column.
					stmt = con.prepareStatement("SELECT WLI.*, A.*, A.serializedUserAttributes AS actserializedUserAttributes FROM wl_iwli WLI LEFT OUTER JOIN wl_act A ON WLI.idH = A.idH AND WLI.idL = A.idL WHERE WLI.idH = ? AND WLI.idL = ?");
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

		// The worklist ID is only used for grouping items, so null is passed; a null item is
		// ignored by createWorklistItemCacheEntry.
		this.createWorklistItemCacheEntry(item, null);

		return item;
	}

	/**
	 * Enters an item into every cache map that applies: EBP references in both directions,
	 * grouping items under group and worklist, membership under the item's own group, and the item
	 * under its ID. worklistId is only used for grouping items.
	 */
	protected void createWorklistItemCacheEntry(InternalWorklistItem worklistItem, UUID worklistId) {
		if (worklistItem == null) {
			return;
		}

		UUID itemID = worklistItem.getID();

		// ADEPT2EBPReference is an EBPInstanceReference, so it serves directly as the key of
		// worklistItemIDs and as the value of ebpInstances.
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
			// Node and iteration are Integer.MIN_VALUE, the same values createActivityInDb writes
			// for a top-level process reference, so the EBP key built here matches the stored row.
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

			// The first grouping item cached for a group and worklist is kept. A later one with
			// the same pair is not put into groups, but it still goes into worklistItems below.
			if (!items.containsKey(worklistId)) {
				items.put(
						worklistId,
						worklistItem);
			}

			// Grouping items count as touched as soon as they are cached, including those loaded
			// at startup.
			this.setWorklistItemTouchedDuringInitialUpdate(worklistItem.getID());
		}

		// For a grouping item this is its parent group, so groupItems collects the members of a
		// group.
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

	/**
	 * Creates the item under a fresh ID and writes it with all child rows in one transaction,
	 * inside a batch registered with the worklist manager storage. An older item stored for the
	 * same EBP instance, node and iteration is removed first. The new item is cached only after
	 * the batch has run.
	 */
	protected InternalWorklistItem createNewInternalWorklistItem(SessionToken session, String name, String description, ActivityReference activityReference, UUID iconId, UUID groupId, UUID worklistId, String staffAssignmentRule, WorklistConstants.WorklistItemState state, boolean suppressed, int priority, long complexity, long activationDate, long escalationDate, long dueDate, String escalationHandl, String delgHandl, String distHandl, String processType, String processTemplateVersion, String processTemplateName, String processInstanceName, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext, Map<String, String> userAttributes, EBPInstanceReference ebpInstanceReference, boolean initialUpdate) throws DataSourceException {
		ExtendedConnection con = null;

		try {
			con = this.txMgr.startTransaction(false);
			try {
				this.worklistManagerStorage.registerBatch();
				// The ID is drawn while the calling create method holds the write lock. No other
				// thread can add the same ID to itemIDs before that method registers it there.
				UUID worklistItemID = this.getNextWorklistItemID();

				// check if there is an old entry
				UUID oldId = this.itemEntryExists(ebpInstanceReference, con);
				// A new item starts with no worklists, no state worklists, no individual settings,
				// delegations, enquiries or substitution originators, no assigned agent, and zero
				// assignment date and escalation and delegation levels.
				InternalWorklistItem worklistItem = this.wlm.createInternalWorklistItem(worklistItemID, name, description, activityReference, iconId, groupId, staffAssignmentRule, state, suppressed, new UUID[0],
						null, new HashSet<IndividualWorklistItemSettings>(), priority, complexity, activationDate, 0L,
						null, escalationDate, dueDate, 0, escalationHandl,
						0, delgHandl, new ArrayList<WorklistItem.Delegation>(),
						null, new ArrayList<Enquiry>(), distHandl, processType,
						processTemplateVersion, processTemplateName, processInstanceName, supportedPlugins, pluginDatas,
						parameterDataContext, userAttributes, null);

				// The old item is removed through the public removal path. That path takes the
				// write lock again (reentrant for the caller) and may cascade to grouping items
				// that became empty.
				if (null != oldId) {
					InternalWorklistItem inp = this
							.getInternalWorklistItemReadonly(oldId);
					this.removeInternalWorklistItem(
							session,
							inp);
				}

				// The wl_iwli row is written before the rows that refer to the item ID.
				this.createWorklistItemInDb(worklistItem, con);
				this.createOrUpdateIndividualSettingsInDb(
						true,
						worklistItem,
						null,
						con);

				String actRefType = worklistItem.getActivityReference().getActivityReferenceType();
				// Grouping items store a grouping row tied to worklistId; every other item stores
				// a wl_act row.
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
				// The batch runs before unregisterBatch and before the item is cached, so a
				// failing insert leaves no cache entry.
				this.worklistManagerStorage.executeBatch();
				this.worklistManagerStorage
						.unregisterBatch();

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
	 * Draws random UUIDs until one is not in itemIDs, and gives up with RuntimeException after 100
	 * attempts. Taking the read lock is allowed while the caller holds the write lock, because
	 * ReentrantReadWriteLock lets a writer also acquire the read lock.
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
	 * Matches only instance ID, node ID and iteration, unlike getUuidByEbpFromDb. An entry with
	 * another base template or execution manager is therefore also found. Returns null for a null
	 * reference, which is what grouping items pass.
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
			stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);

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

	/**
	 * Writes an item back using its change tracking. For an InternalWorklistItemProperties item,
	 * only the tables of changed properties are rewritten and the change list is reset; any other
	 * item is rewritten completely. The cache maps are updated afterwards.
	 */
	protected void updateInternalWorklistItemInDb(InternalWorklistItem item) throws DataSourceException, LockException {
		ExtendedConnection con = null;

		// The user attribute arflow.WorklistItemChanged must not reach storage. Its presence is
		// rejected with IllegalStateException before any database work.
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

				// Deletes of enquiry, delegation and state worklist rows are queued first, and the
				// batch runs before any re-insert. The old rows are therefore gone when new rows
				// with the same keys are written.
				this.worklistManagerStorage.registerBatch();
				if (props.contains(InternalWorklistItemProperties.ENQUIRY_STACK) || tracker == null) {
					this.removeEnquiryStackFromDb(worklistItemID, con);
				}

				if (props.contains(InternalWorklistItemProperties.DELEGATION_HISTORY) || tracker == null) {
					this.removeDelegationHistoryFromDb(worklistItemID, con);
				}

				if (props.contains(InternalWorklistItemProperties.AVAILABLE_STATE) || tracker == null) {
					this.removeStateIdsFromDb(worklistItemID, con);
				}
				this.worklistManagerStorage.executeBatch();

				if (tracker != null) {
					// Worklist membership is stored as wl_iwlis rows, which is why a change of
					// WORKLIST is handled together with individual settings.
					if (props.contains(InternalWorklistItemProperties.INDIVIDUAL_ITEM_SETTINGS) || props.contains(InternalWorklistItemProperties.WORKLIST) || props.contains(InternalWorklistItemProperties.SUBSTITUTION_ORIGINATORS)) {
						Iterator<ChangedProperty<? extends Serializable>> iterator = props.iterator();
						Set<UUID> changedIndividualSettingsIDs = new HashSet<UUID>();
						Set<UUID> changedSubstitutionOriginatorIDs = new HashSet<UUID>();

						while (iterator.hasNext()) {
							ChangedProperty<? extends Serializable> current = iterator.next();
							if (InternalWorklistItemProperties.INDIVIDUAL_ITEM_SETTINGS.equals(current) || InternalWorklistItemProperties.WORKLIST.equals(current)) {
								// The inner elements map each affected worklist ID to its change
								// type. ADDED, CHANGED and REMOVED all lead to the same diff
								// against the database.
								Map<UUID, ChangeType> tracked = (Map<UUID, ChangeType>) current.getChangedInnerElements();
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
							// Only worklists named by the change tracking are passed on;
							// updateIndividualSettingsInDb then splits them against the database
							// rows.
							this.updateIndividualSettingsInDb(item, changedIndividualSettingsIDs, con);
						}

						if (changedSubstitutionOriginatorIDs.size() > 0) {
							// Substitution originators are not updated for top-level process
							// references.
							if (!(item.getActivityReference() instanceof TLPInstanceReference)) {
								this.updateSubstitutionOriginatorsInDb(item, changedSubstitutionOriginatorIDs, con);
							}
						}

					}
				} else {
					// Replacement for updating the individualItemSettings 
					this.removeIndividualSettingsFromDb(item.getID(), con);
					// Without tracking, settings and substitution rows are deleted and rebuilt for
					// all worklists. In batch mode the batch must run first, so the deletes
					// precede the inserts, which execute directly.
					this.removeSubstitutionOriginatorsFromDb(item.getID(), con);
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
				// Tracked EBP references rewrite the activity row only when their runtime manager
				// URIs changed, and the call resets their change list. Untracked ADEPT2, TLP and
				// group references never rewrite it here; any other type goes to
				// updateActivityInDb.
				if (actRef instanceof Adept2EbpRefProperties) {
					Set<ChangedProperty<? extends Serializable>> actRefProps = ((Adept2EbpRefProperties) actRef).getChangedProperties(true);
					if (actRefProps.contains(Adept2EbpRefProperties.RUNTIME_MANAGER_URIS)) {
						this.updateActivityInDb(item, con);
					}
				} else if (actRef instanceof ADEPT2EBPReference || actRef instanceof TLPInstanceReference || actRef instanceof ActivityGroupReference) {
					// Nothing is to be done here.
				} else {
					this.updateActivityInDb(item, con);
				}
				// Re-inserts the rows deleted at the start, under the same conditions, after the
				// item row update.
				if (props.contains(InternalWorklistItemProperties.AVAILABLE_STATE) || tracker == null) {
					this.createStateWorklistIdsInDb(item, con);
				}

				if (props.contains(InternalWorklistItemProperties.DELEGATION_HISTORY) || tracker == null) {
					this.createDelegationHistroyInDb(item, con);
				}

				if (props.contains(InternalWorklistItemProperties.ENQUIRY_STACK) || tracker == null) {
					this.createEnquiryStackInDb(item, con);
				}
				// Updates queued in batch mode execute here, before the batch is unregistered and
				// before the cache is touched.
				this.worklistManagerStorage.executeBatch();
				this.worklistManagerStorage
						.unregisterBatch();

				// The old EBP mapping is dropped before the new one is added, so a changed
				// reference does not leave a stale entry that points at this item.
				UUID itemID = item.getID();
				EBPInstanceReference newRef = null;
				EBPInstanceReference oldRef = this.ebpInstances
						.get(itemID);

				if (item.getActivityReference() instanceof ADEPT2EBPReference) {
					newRef = (ADEPT2EBPReference) item.getActivityReference();
				}

				this.worklistItemIDs
						.remove(oldRef);
				// The cached instance is replaced by the item that was just written.
				this.worklistItems.put(
						itemID,
						item);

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
	 * Removes a non-grouping item from both EBP maps, from worklistItems and from its group's
	 * member set, and drops that set once it is empty. Removing with a null reference is harmless
	 * because HashMap allows a null key.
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
	 * Removes a grouping item from worklistItems and from the group's per-worklist map. Once no
	 * worklist holds a grouping item for the group, the group's name lookup, details and member
	 * set are dropped as well.
	 */
	protected Set<UUID> removeInternalGroupingWorklistItemFromCache(InternalWorklistItem item, UUID worklistId) throws DataSourceException {
		Set<UUID> ret = Collections.emptySet();
		
		UUID itemId = item.getID();
		
		this.worklistItems.remove(itemId);
		ActivityGroupReference agr = ((ActivityGroupReference) item.getActivityReference());
		Map<UUID, InternalWorklistItem> items = this.groups.get(agr.getGroupId());
		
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
	 * Advances rs to its first row and returns null if there is none. Otherwise it loads the
	 * item's delegations, enquiries, state worklists, settings and substitution originators
	 * through separate statements on the same connection, then builds the item from the current
	 * row.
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

	/**
	 * Each wl_iwlis row makes the item a member of that worklist. A row flagged isEmpty adds the
	 * worklist ID without individual settings. Returns the settings and the worklist IDs in row
	 * order.
	 */
	protected Pair<Set<IndividualWorklistItemSettings>, UUID[]> getIndividualSettingsFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		final Set<IndividualWorklistItemSettings> settings = new HashSet<IndividualWorklistItemSettings>();
		final List<UUID> worklistIDs = new ArrayList<UUID>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT * FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ?");
			stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_IND_ITEM_SETTINGS);

			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();
			while (rs.next()) {
				final long msb = rs.getLong("worklistID_h");
				final long lsb = rs.getLong("worklistID_l");
				final UUID worklistID = new UUID(msb, lsb);
				// Rows flagged isEmpty contribute membership only.
				if (!rs.getBoolean("isEmpty")) {
					readIndItemSettings(settings, worklistID, rs);
				}
				worklistIDs.add(worklistID);
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		return new Pair<Set<IndividualWorklistItemSettings>, UUID[]>(settings, ArrayTools.toArray(worklistIDs, UUID.class));
	}

	/**
	 * Returns the originators of this item keyed by worklist, or null when the item has none.
	 */
	protected Map<UUID, Set<QualifiedAgent>> getSubstitutionOriginatorsFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		final Map<UUID, Map<UUID, Set<QualifiedAgent>>> substitutionOriginators = new HashMap<UUID, Map<UUID, Set<QualifiedAgent>>>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT * FROM wl_iwlso ORIG JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_ WHERE ITEMS.itemID_h = ? AND ITEMS.itemID_l = ?  ORDER BY worklistID_h ASC, worklistID_l ASC");
			stmt.setFetchSize(25);

			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();

			getSubstitutionOriginatorFromResultSet(rs, substitutionOriginators);

			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		return substitutionOriginators.get(id);
	}

	/**
	 * Rows of the join arrive ordered by seqNr, one row per recipient, and consecutive rows with
	 * the same seqNr form one delegation. Example: seqNr 0, 0, 1 gives two delegations, the first
	 * with two recipients.
	 */
	protected List<WorklistItem.Delegation> getDelegationHistoryFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		final List<WorklistItem.Delegation> history = new ArrayList<WorklistItem.Delegation>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT * FROM wl_del DEL JOIN wl_hasdr REC ON DEL.itemID_h = REC.itemID_h AND DEL.itemID_l = REC.itemID_l AND DEL.seqNr = REC.seqNr WHERE DEL.itemID_h = ? AND DEL.itemID_l = ? ORDER BY DEL.seqNr ASC");
			stmt.setFetchSize(20000);
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();
			boolean more = rs.next();
			while (more) {
				final int seqNr = rs.getInt("seqNr");
				final long delAgentID = rs.getLong("delegatorAgentID");
				final long delOrgPosID = rs.getLong("delegatorOrgPositionID");
				final String delAgentName = rs.getString("delegatorAgentName");
				final String delOrgPosName = rs.getString("delegatorOrgPositionName");
				final String delComment = rs.getString("comment_");
				final QualifiedAgent delQA = QualifiedAgent.create(delAgentID, delAgentName, delOrgPosID, delOrgPosName);
				final Set<QualifiedAgent> recipients = new HashSet<QualifiedAgent>();
				int newSeqNr = seqNr;
				// more is advanced inside the recipient loop, so the outer loop resumes on the
				// first row of the next delegation without another call to next.
				while (true) {
					final long recAgentID = rs.getLong("agentID");
					final long recOrgPosID = rs.getLong("orgPositionID");
					final String recAgentName = rs.getString("agentName");
					final String recOrgPosName = rs.getString("orgPositionName");
					final QualifiedAgent recipient = QualifiedAgent.create(recAgentID, recAgentName, recOrgPosID, recOrgPosName);
					recipients.add(recipient);
					more = rs.next();
					if (more) {
						newSeqNr = rs.getInt("seqNr");
					}
					if (more && (seqNr == newSeqNr)) {
						continue;
					} else {
						history.add(wlm.createDelegation(delQA, recipients, delComment));
						break;
					}
				}
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		return history;
	}

	/**
	 * Enquiries are grouped by seqNr like delegations. An enquiry with hasReply becomes the
	 * replied enquiry, the last one read if there are several; all others form the enquiry stack
	 * in seqNr order.
	 */
	protected Pair<List<Enquiry>, Enquiry> getEnquriesFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		final List<Enquiry> enquiries = new ArrayList<Enquiry>();
		Enquiry repliedEnquiry = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT ENQ.*, agentID, orgPositionID, agentName, orgPositionName FROM wl_enq ENQ JOIN wl_haser REC ON ENQ.itemID_h = REC.itemID_h AND ENQ.itemID_l = REC.itemID_l AND ENQ.seqNr = REC.seqNr WHERE ENQ.itemID_h = ? AND ENQ.itemID_l = ? ORDER BY ENQ.seqNr ASC");
			stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_NODE_ENQUIRIES);
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();
			boolean more = rs.next();
			while (more) {
				final long originatorAgentID = rs.getLong("originatorAgentID");
				final long originatorOrgPosID = rs.getLong("originatorOrgPositionID");
				final String originatorAgentName = rs.getString("originatorAgentName");
				final String originatorOrgPosName = rs.getString("originatorOrgPositionName");
				final String question = rs.getString("question");
				final int seqNr = rs.getInt("seqNr");
				final QualifiedAgent originator = QualifiedAgent.create(originatorAgentID, originatorAgentName, originatorOrgPosID, originatorOrgPosName);
				final boolean hasReply = rs.getBoolean("hasReply");
				String reply = null;
				QualifiedAgent replier = null;
				if (hasReply) {
					reply = rs.getString("reply");
					// A replied enquiry with a NULL reply column gets an empty reply string, so
					// hasReply alone decides whether it counts as replied.
					if (reply == null) {
						reply = "";
					}
					final long replierAgentID = rs.getLong("replierAgentID");
					final long replierOrgPosID = rs.getLong("replierOrgPositionID");
					final String replierAgentName = rs.getString("replierAgentName");
					final String replierOrgPosName = rs.getString("replierOrgPositionName");
					replier = QualifiedAgent.create(replierAgentID, replierAgentName, replierOrgPosID, replierOrgPosName);
				}
				final Set<QualifiedAgent> recipients = new HashSet<QualifiedAgent>();
				int newSeqNr = seqNr;
				do {
					final long agentID = rs.getLong("agentID");
					final long orgPosID = rs.getLong("orgPositionID");
					final String agentName = rs.getString("agentName");
					final String orgPosName = rs.getString("orgPositionName");
					final QualifiedAgent qa = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
					recipients.add(qa);
					more = rs.next();
					if (more) {
						newSeqNr = rs.getInt("seqNr");
					}
				} while (more && (newSeqNr == seqNr));
				if (hasReply) {
					repliedEnquiry = execFact.createEnquiry(originator, recipients, question, reply, replier);
				} else {
					enquiries.add(execFact.createEnquiry(originator, recipients, question));
				}
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		return new Pair<List<Enquiry>, Enquiry>(enquiries, repliedEnquiry);
	}

	/**
	 * Returns null rather than an empty array when the item has no state worklist rows. This
	 * matches createStateWorklistIdsInDb, which writes nothing for null.
	 */
	protected UUID[] getAvailableStateWorklistIDFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final UUID[] availabeStateWorklistIDs;
		try {
			stmt = con.prepareStatement("SELECT idH, idL FROM wl_asw ASW WHERE ASW.itemID_h = ? AND ASW.itemID_l = ?");
			stmt.setFetchSize(500);
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();
			final List<UUID> worklistIDs = new ArrayList<UUID>();
			while (rs.next()) {
				worklistIDs.add(new UUID(rs.getLong("idH"), rs.getLong("idL")));
			}
			availabeStateWorklistIDs = new UUID[worklistIDs.size()];
			for (int i = 0; i < worklistIDs.size(); i++) {
				availabeStateWorklistIDs[i] = worklistIDs.get(i);
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		if (availabeStateWorklistIDs.length == 0) {
			return null;
		}
		return availabeStateWorklistIDs;
	}

	/**
	 * Inserts the wl_iwli row. Map-valued fields are serialized to XML documents only when
	 * non-empty, and stored as NULL blobs otherwise.
	 */
	protected void createWorklistItemInDb(final InternalWorklistItem worklistItem, final ExtendedConnection con) throws DataSourceException {
		PreparedStatement stmt = null;
		try {
			final Map<String, String> attributes = worklistItem.getUserAttributes();
			Document userAttributes = null;
			if (attributes.size() > 0) {
				userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
			}

			final Map<String, Set<String>> plugins = worklistItem.getSupportedPlugins();
			Document supportedPlugins = null;
			if (plugins.size() > 0) {
				supportedPlugins = xmlExport.getDocumentForSupportedPlugins(plugins);
			}
			final Map<String, PluginData> pluginDatas = worklistItem.getPluginDatas();
			Document pluginData = null;
			if (pluginDatas.size() > 0) {
				pluginData = xmlExport.getDocumentForPluginDatas(pluginDatas);
			}

			// details of the assigned agent, if any
			long assignedAgentID = 0;
			long assignedOrgPosID = 0;
			String assignedAgentName = null;
			String assignedOrgPosName = null;
			final QualifiedAgent assignedAgent = worklistItem.getAssignedAgent();
			if (assignedAgent != null) {
				assignedAgentID = assignedAgent.getAgentID();
				assignedOrgPosID = assignedAgent.getOrgPositionID();
				assignedAgentName = assignedAgent.getAgentUserName();
				assignedOrgPosName = assignedAgent.getOrgPositionName();
			}

			stmt = con.prepareStatement("INSERT INTO wl_iwli (idH, idL, title, description, iconIDH, iconIDL, groupID_h, groupID_l, processType, processTemplateVersion, processTemplateName, processInstanceName, state, suppressed, priority, complexity, activationDate, assignmentDate, escalationDate, dueDate, assignedAgentID, assignedOrgPositionID, assignedAgentName, assignedOrgPositionName, currentEscalationLevel, currentDelegationLevel, serializedUserAttributes, staffAssignmentRule, escalationHandlingProcedureID, distribHandlingProcedureID, delegationHandlingProcedureID, availableStateDelegationIndex, parameterDataContext, activityType, supportedPlugins, pluginDatas, itemStored) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.setLong(1, worklistItem.getID().getMostSignificantBits());
			stmt.setLong(2, worklistItem.getID().getLeastSignificantBits());
			stmt.setString(3, worklistItem.getTitle());
			stmt.setString(4, worklistItem.getDescription());

			if (worklistItem.getIconID() != null) {
				stmt.setLong(5, worklistItem.getIconID().getMostSignificantBits());
				stmt.setLong(6, worklistItem.getIconID().getLeastSignificantBits());
			} else {
				stmt.setNull(5, Types.BIGINT);
				stmt.setNull(6, Types.BIGINT);
			}

			if (worklistItem.getGroupId() != null) {
				stmt.setLong(7, worklistItem.getGroupId().getMostSignificantBits());
				stmt.setLong(8, worklistItem.getGroupId().getLeastSignificantBits());
			} else {
				stmt.setNull(7, Types.BIGINT);
				stmt.setNull(8, Types.BIGINT);
			}

			stmt.setString(9, worklistItem.getProcessType());
			stmt.setString(10, worklistItem.getProcessTemplateVersion());
			stmt.setString(11, worklistItem.getProcessTemplateName());
			stmt.setString(12, worklistItem.getProcessInstanceName());
			stmt.setString(13, worklistItem.getState().toString());
			stmt.setBoolean(14, worklistItem.isSuppressed());
			stmt.setInt(15, worklistItem.getPriority());
			stmt.setLong(16, worklistItem.getComplexity());
			stmt.setLong(17, worklistItem.getActivationDate());
			stmt.setLong(18, worklistItem.getAssignmentDate());
			stmt.setLong(19, worklistItem.getEscalationDate());
			stmt.setLong(20, worklistItem.getDueDate());
			// Without an assigned agent, agent ID and org position are NULL;
			// createWorklistItemFromResultSet reads a NULL agent ID as no agent.
			if (assignedAgent == null) {
				stmt.setNull(21, Types.BIGINT);
				stmt.setNull(22, Types.BIGINT);
			} else {
				stmt.setLong(21, assignedAgentID);
				stmt.setLong(22, assignedOrgPosID);
			}
			stmt.setString(23, assignedAgentName);
			stmt.setString(24, assignedOrgPosName);
			stmt.setInt(25, worklistItem.getCurrentEscalationLevel());
			stmt.setInt(26, worklistItem.getCurrentDelegationLevel());
			DBStorageTools.setStatementBlobParameter(stmt, 27, userAttributes);
			stmt.setString(28, worklistItem.getStaffAssignmentRule());
			if (worklistItem.getEscalationHandlingProcedureID() != null) {
				stmt.setString(29, worklistItem.getEscalationHandlingProcedureID());
			} else {
				stmt.setNull(29, Types.LONGVARCHAR);
			}
			if (worklistItem.getDistributionHandlingProcedureID() != null) {
				stmt.setString(30, worklistItem.getDistributionHandlingProcedureID());
			} else {
				stmt.setNull(30, Types.LONGVARCHAR);
			}
			if (worklistItem.getDelegationHandlingProcedureID() != null) {
				stmt.setString(31, worklistItem.getDelegationHandlingProcedureID());
			} else {
				stmt.setNull(31, Types.LONGVARCHAR);
			}
			stmt.setInt(32, worklistItem.getAvailableStateDelegationIndex());
			// The parameter data context column is always written as NULL; loading builds an empty
			// context instead.
			DBStorageTools.setStatementBlobParameter(stmt, 33, null);
			stmt.setString(34, worklistItem.getActivityReference().getActivityReferenceType());
			DBStorageTools.setStatementBlobParameter(stmt, 35, supportedPlugins);
			DBStorageTools.setStatementBlobParameter(stmt, 36, pluginData);
			// itemStored records whether the item has available-state worklist IDs.
			stmt.setBoolean(37, worklistItem.getAvailableStateWorklistIDs() != null);

			stmt.execute();
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(stmt);
		}
	}

	/**
	 * Inserts the grouping row that links the worklist, the grouping item and its group, together
	 * with the reference's user attributes; worklistId must be non-null.
	 */
	protected void createGroupingItemInDb(final InternalWorklistItem item, final UUID worklistId, final ExtendedConnection con) throws DataSourceException {
		PreparedStatement stmt = null;
		try {
			final Map<String, String> attributes = item.getActivityReference().getUserAttributes();
			Document userAttributes = null;
			if (attributes.size() > 0) {
				userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
			}
			stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUPING_ITEM);
			final ActivityGroupReference ref = (ActivityGroupReference) item.getActivityReference();

			UUID id = worklistId;
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			id = item.getID();
			stmt.setLong(3, id.getMostSignificantBits());
			stmt.setLong(4, id.getLeastSignificantBits());
			id = ref.getGroupId();
			stmt.setLong(5, id.getMostSignificantBits());
			stmt.setLong(6, id.getLeastSignificantBits());
			DBStorageTools.setStatementBlobParameter(stmt, 7, userAttributes);
			stmt.execute();
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(stmt);
		}

	}

  /**
   * Creates the activity entry for internal worklist item in the database.
   * 
   * @param item
   *          the worklist item that will be created in the database
   * @param con
   *          the connection to the database
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createActivityInDb(InternalWorklistItem item, ExtendedConnection con) throws DataSourceException
  {
    // Builds the wl_act row from the item's activity reference. ADEPT2 and LWP references write
    // their own fields, a top-level process reference writes fixed values, and any other type
    // raises DataSourceException before anything executes.
    PreparedStatement stmt = null;
    try
    {
      // prepare serialized user attributes
      Document userAttributes = null;
      Map< String, String > attributes = item.getActivityReference().getUserAttributes();
      if (attributes.size() > 0)
      {
        userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
      }

      // create the activity reference for the item
      String activityReferenceType = item.getActivityReference().getActivityReferenceType();
      if (activityReferenceType.equals("de.bellero.ActivityGroupReference"))
      {
        stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUPING_ITEM);
      }
      else
      {
        stmt = con.prepareStatement("INSERT INTO wl_act (instanceID_h, instanceID_l, instanceLogId_h, instanceLogId_l, "
                                    + "baseTemplateID_h, baseTemplateID_l, nodeID, iteration, executionManagerURIs, "
                                    + "runtimeManagerURIs, ebpType, isSuspensable, isResetable, isCloseable, "
                                    + "serializedUserAttributes, supportsViewOnly, executableComponentName, "
                                    + "idH, idL, guiContextID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                                    + "?, ?, ?, ?," + " ?, ?, ?, ?, ?, ?)");
      }

      // inject parameters for a concrete activity reference
      if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference")
          || activityReferenceType.equals("de.bellero.LWPActivityReference"))
      {
        // The cast covers both ADEPT2 and LWP references. Only ADEPT2ActivityReference carries
        // view-only support, which otherwise stays false.
        ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();
        boolean viewOnlySupport = false;
        if (reference instanceof ADEPT2ActivityReference)
        {
          viewOnlySupport = ((ADEPT2ActivityReference) reference).supportsViewOnly();
        }
        stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
        stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
        if (reference.getInstanceLogId() != null)
        {
          stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
          stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
        }
        else
        {
          stmt.setNull(3, Types.BIGINT);
          stmt.setNull(4, Types.BIGINT);
        }
        stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
        stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
        stmt.setInt(7, reference.getNodeID());
        stmt.setInt(8, reference.getNodeIteration());
        stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));
        // A null joined URI string is stored as SQL NULL, which getActivityReferenceFromDb reads
        // back as a null array.
        String runtimeManUriString = UriTools.getStringFromURIs(reference.getRuntimeManagerURIs(), logger);
        if (runtimeManUriString == null)
        {
          stmt.setNull(10, Types.VARCHAR);
        }
        else
        {
          stmt.setString(10, runtimeManUriString);
        }
        // The EBP type is stored as its byte code and restored with EBPType.valueOf on loading.
        stmt.setByte(11, reference.getType().getCode());
        stmt.setBoolean(12, reference.getExecutionControlProperties().isSuspensible());
        stmt.setBoolean(13, reference.getExecutionControlProperties().isResettable());
        stmt.setBoolean(14, reference.getExecutionControlProperties().isClosable());
        DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);
        stmt.setBoolean(16, viewOnlySupport);
        if (reference.getExecutableComponentName() != null)
        {
          stmt.setString(17, reference.getExecutableComponentName());
        }
        else
        {
          stmt.setNull(17, Types.VARCHAR);
        }
        stmt.setLong(18, item.getID().getMostSignificantBits());
        stmt.setLong(19, item.getID().getLeastSignificantBits());
        stmt.setString(20, reference.getGUIContextID());
      }
      else if (activityReferenceType.equals("de.bellero.TLPInstanceReference"))
      {
        TLPInstanceReference reference = (TLPInstanceReference) item.getActivityReference();
        stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
        stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
        if (reference.getInstanceLogId() != null)
        {
          stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
          stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
        }
        else
        {
          stmt.setNull(3, Types.BIGINT);
          stmt.setNull(4, Types.BIGINT);
        }
        stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
        stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
        // Node and iteration are written as Integer.MIN_VALUE, the same values
        // createWorklistItemCacheEntry uses for its EBP key of a top-level process reference.
        stmt.setInt(7, Integer.MIN_VALUE);
        stmt.setInt(8, Integer.MIN_VALUE);
        stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));
        stmt.setNull(10, Types.VARCHAR);
        stmt.setByte(11, EBPType.TLPI.getCode());
        stmt.setBoolean(12, false); // non-suspensible
        stmt.setBoolean(13, false); // non-resettable
        stmt.setBoolean(14, false); // non-closable
        DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);
        stmt.setBoolean(16, false); // non-viewOnlySupport
        stmt.setString(17, "TLPI");
        stmt.setLong(18, item.getID().getMostSignificantBits());
        stmt.setLong(19, item.getID().getLeastSignificantBits());
        stmt.setNull(20, Types.VARCHAR);
      }
      else
      {
        String msg = "Invalid data for the database. The storage implementation is not able to store the instance of "
                     + "the ActivityReference of an internal worklist item (ID: %s).";
        msg = String.format(msg, item.getID());
        throw new DataSourceException(msg);
      }

      stmt.execute();

      // and finish the whole thing
      stmt = txMgr.close(stmt);
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
    finally
    {
      txMgr.closeQuietly(stmt);
    }
  }

  /**
   * Creates the entries for the state dependent worklists of the given item in the database. Has no effect, if the
   * available state worklist IDs of the item are <code>null</code>.
   * 
   * @param item
   *          the worklist item, the state dependent worklists belongs to
   * @param con
   *          the connection to the database
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createStateWorklistIdsInDb(InternalWorklistItem item, ExtendedConnection con) throws DataSourceException
  {
    PreparedStatement stmt = null;

    if (item.getAvailableStateWorklistIDs() == null)
    {
      return;
    }

    try
    {
      stmt = con.prepareStatement("INSERT INTO wl_asw (idH, idL, itemID_h, itemID_l) VALUES (?, ?, ?, ?)");

      // add all entries
      for (UUID worklistID : item.getAvailableStateWorklistIDs())
      {
        // All rows go into one JDBC batch that executes at once after the loop.
        stmt.setLong(1, worklistID.getMostSignificantBits());
        stmt.setLong(2, worklistID.getLeastSignificantBits());
        stmt.setLong(3, item.getID().getMostSignificantBits());
        stmt.setLong(4, item.getID().getLeastSignificantBits());
        stmt.addBatch();
      }

      // submit the batch
      stmt.executeBatch();

      // and finish the whole thing
      stmt = txMgr.close(stmt);
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
    finally
    {
      txMgr.closeQuietly(stmt);
    }
  }

  /**
   * Creates the entries for the enquiry stack of the given item in the database. Does nothing, if the enquiry stack
   * is empty.
   * 
   * @param item
   *          the worklist item, the enquiry stack belongs to
   * @param con
   *          the connection to the database
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createEnquiryStackInDb(InternalWorklistItem item, ExtendedConnection con) throws DataSourceException
  {
    if (item.getEnquiryStack().isEmpty())
    {
      return;
    }

    PreparedStatement stmt = null;
    PreparedStatement enqRecStmt = null;
    // seqNr is the enquiry's position in the stack, starting at 0. It links each wl_enq row to its
    // recipient rows in wl_haser and restores the order when loading.
    int seqNr = 0;

    try
    {
      stmt = con.prepareStatement("INSERT INTO wl_enq("
                                  + " originatorAgentID, originatorOrgPositionID, originatorAgentName, originatorOrgPositionName,"
                                  + " question, reply, hasReply, replierAgentID, replierOrgPositionID, replierAgentName, "
                                  + "replierOrgPositionName, seqNr, itemID_h, itemID_l) "
                                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      enqRecStmt = con.prepareStatement("INSERT INTO wl_haser ("
                                        + "itemID_h, itemID_l, seqNr, agentID, orgPositionID, agentName, orgPositionName) "
                                        + "VALUES (?, ?, ?, ?, ?, ?, ?)");

      // loop over all entries
      for (Enquiry enquiry : item.getEnquiryStack())
      {
        stmt.setLong(1, enquiry.getOriginator().getAgentID());
        stmt.setLong(2, enquiry.getOriginator().getOrgPositionID());
        stmt.setString(3, enquiry.getOriginator().getAgentUserName());
        stmt.setString(4, enquiry.getOriginator().getOrgPositionName());
        stmt.setString(5, enquiry.getQuestion());
        // A non-null reply marks the enquiry as replied; otherwise the replier columns hold 0 and
        // NULL.
        if (enquiry.getReply() != null)
        {
          stmt.setString(6, enquiry.getReply());
          stmt.setBoolean(7, true);
          stmt.setLong(8, enquiry.getReplier().getAgentID());
          stmt.setLong(9, enquiry.getReplier().getOrgPositionID());
          stmt.setString(10, enquiry.getReplier().getAgentUserName());
          stmt.setString(11, enquiry.getReplier().getOrgPositionName());
        }
        else
        {
          stmt.setString(6, null);
          stmt.setBoolean(7, false);
          stmt.setLong(8, 0L);
          stmt.setLong(9, 0L);
          stmt.setString(10, null);
          stmt.setString(11, null);
        }
        stmt.setLong(12, seqNr);
        stmt.setLong(13, item.getID().getMostSignificantBits());
        stmt.setLong(14, item.getID().getLeastSignificantBits());
        stmt.addBatch();

        // also need to create all the enquiry recipients
        createEnquiryRecipientInDb(enquiry, seqNr++, item.getID(), enqRecStmt);
      }

      // submit the batch
      stmt.executeBatch();
      // Enquiry rows execute before their recipient rows.
      enqRecStmt.executeBatch();

      // and finish the whole thing
      stmt = txMgr.close(stmt);
      enqRecStmt = txMgr.close(enqRecStmt);
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
    finally
    {
      txMgr.closeQuietly(stmt);
      txMgr.closeQuietly(enqRecStmt);
    }
  }

  /**
   * Adds the entries for the recipients of the given enquiry to the batch of the given statement. Does nothing, if
   * {@code enquiry.getRecipients()} is empty.
   * 
   * @param enquiry
   *          the {@link Enquiry}, the recipients belong to
   * @param seqNr
   *          the sequence number of the enquiry
   * @param itemID
   *          the ID of the {@link InternalWorklistItem}, to which this enquiry belongs
   * @param stmt
   *          the prepared statement (the caller has to prepare it)
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createEnquiryRecipientInDb(Enquiry enquiry, int seqNr, UUID itemID, PreparedStatement stmt)
      throws DataSourceException
  {
    if (enquiry.getRecipients().isEmpty())
    {
      return;
    }

    try
    {
      // loop over all recipients
      for (QualifiedAgent recipient : enquiry.getRecipients())
      {
        stmt.setLong(1, itemID.getMostSignificantBits());
        stmt.setLong(2, itemID.getLeastSignificantBits());
        stmt.setInt(3, seqNr);
        stmt.setLong(4, recipient.getAgentID());
        stmt.setLong(5, recipient.getOrgPositionID());
        stmt.setString(6, recipient.getAgentUserName());
        stmt.setString(7, recipient.getOrgPositionName());
        stmt.addBatch();
      }
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
  }

  /**
   * Creates the entries for the delegation history of the given item in the database. Does nothing, if the
   * delegation history is empty.
   * 
   * @param item
   *          the worklist item, the delegation history belongs to
   * @param con
   *          the connection to the database
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createDelegationHistroyInDb(InternalWorklistItem item, ExtendedConnection con) throws DataSourceException
  {
    if (item.getDelegationHistory().isEmpty())
    {
      return;
    }

    PreparedStatement stmt = null;
    PreparedStatement delgRecStmt = null;
    // Sequence numbers follow list order from 0, matching the ORDER BY seqNr used when histories
    // are read back.
    int seqNr = 0;

    try
    {
      stmt = con.prepareStatement("INSERT INTO wl_del (delegatorAgentID, delegatorOrgPositionID, delegatorAgentName, "
                                  + "delegatorOrgPositionName, comment_, seqNr, itemID_h, itemID_l) "
                                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

      delgRecStmt = con.prepareStatement("INSERT INTO wl_hasdr ("
                                         + "itemID_h, itemID_l, seqNr, agentID, orgPositionID, agentName, orgPositionName) "
                                         + "VALUES (?, ?, ?, ?, ?, ?, ?)");
      for (WorklistItem.Delegation delegation : item.getDelegationHistory())
      {
        stmt.setLong(1, delegation.getDelegator().getAgentID());
        stmt.setLong(2, delegation.getDelegator().getOrgPositionID());
        stmt.setString(3, delegation.getDelegator().getAgentUserName());
        stmt.setString(4, delegation.getDelegator().getOrgPositionName());
        // An empty comment is written as a single space.
        stmt.setString(5, (delegation.getComment().length() == 0) ? " " : delegation.getComment());
        stmt.setInt(6, seqNr);
        stmt.setLong(7, item.getID().getMostSignificantBits());
        stmt.setLong(8, item.getID().getLeastSignificantBits());
        stmt.addBatch();

        // also need to create all the delegations recipients
        createDelegationRecipientInDb(delegation, seqNr++, item.getID(), delgRecStmt);
      }

      // submit the batch
      stmt.executeBatch();
      delgRecStmt.executeBatch();

      // and finish the whole thing
      stmt = txMgr.close(stmt);
      delgRecStmt = txMgr.close(delgRecStmt);
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
    finally
    {
      txMgr.closeQuietly(stmt);
      txMgr.closeQuietly(delgRecStmt);
    }
  }

  /**
   * Adds the entries for the recipients of the given delegation to the batch of the given statement. Does nothing, if
   * {@code delegation.getRecipients()} is empty.
   * 
   * @param delegation
   *          the {@link WorklistItem.Delegation}, the recipients belong to
   * @param seqNr
   *          the sequence number of the delegation
   * @param itemID
   *          the ID of the {@link InternalWorklistItem}, to which this delegation belongs
   * @param stmt
   *          the prepared statement (the caller has to prepare it)
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createDelegationRecipientInDb(WorklistItem.Delegation delegation, int seqNr, UUID itemID,
                                               PreparedStatement stmt)
      throws DataSourceException
  {
    if (delegation.getRecipients().isEmpty())
    {
      return;
    }

    try
    {
      // loop over all recipients and add them to the batch
      for (QualifiedAgent recipient : delegation.getRecipients())
      {
        stmt.setLong(1, itemID.getMostSignificantBits());
        stmt.setLong(2, itemID.getLeastSignificantBits());
        stmt.setInt(3, seqNr);
        stmt.setLong(4, recipient.getAgentID());
        stmt.setLong(5, recipient.getOrgPositionID());
        stmt.setString(6, recipient.getAgentUserName());
        stmt.setString(7, recipient.getOrgPositionName());
        stmt.addBatch();
      }
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
  }

  /**
   * Updates the worklist item in the database. In batch processing mode the update statement is added to the batch
   * of the worklist manager storage instead of being executed directly.
   * 
   * @param worklistItem
   *          the worklist item that will be updated in the database
   * @param con
   *          the connection to the database
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void updateWorklistItemInDb(InternalWorklistItem worklistItem, ExtendedConnection con) throws DataSourceException
  {
    // check, if we want batch processing
    boolean batchProc = worklistManagerStorage.batchProcessing();

    // In batch mode the prepared statement is handed to the worklist manager storage and left open
    // here, because the batch executes it later; the finally block closes it only in direct mode.
    PreparedStatement stmt = null;
    try
    {
      // prepare all relevant data

      // user attributes
      Document userAttributes = null;
      Map< String, String > attributes = worklistItem.getUserAttributes();
      if (attributes.size() > 0)
      {
        userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
      }

      // supported plugins
      Document supportedPlugins = null;
      Map< String, Set< String >> plugins = worklistItem.getSupportedPlugins();
      if (plugins.size() > 0)
      {
        supportedPlugins = xmlExport.getDocumentForSupportedPlugins(plugins);
      }

      // plugin data
      Document pluginData = null;
      Map< String, PluginData > pluginDatas = worklistItem.getPluginDatas();
      if (pluginDatas.size() > 0)
      {
        pluginData = xmlExport.getDocumentForPluginDatas(pluginDatas);
      }

      // in case, the item is assigned, prepare the assignment entry
      long assignedAgentID = 0L;
      long assignedOrgPosID = 0L;
      String assignedAgentName = null;
      String assignedOrgPosName = null;
      QualifiedAgent assignedAgent = worklistItem.getAssignedAgent();
      if (assignedAgent != null)
      {
        assignedAgentID = assignedAgent.getAgentID();
        assignedOrgPosID = assignedAgent.getOrgPositionID();
        assignedAgentName = assignedAgent.getAgentUserName();
        assignedOrgPosName = assignedAgent.getOrgPositionName();
      }

      // create the item entry for the item
      stmt = con.prepareStatement("UPDATE wl_iwli SET title = ?, description = ?, iconIDH = ?, iconIDL = ?, "
                                  + "processType = ?, processTemplateVersion = ?, processTemplateName = ?, processInstanceName = ?, "
                                  + "state = ?, suppressed = ?, priority = ?, complexity = ?, activationDate = ?, "
                                  + "assignmentDate = ?, escalationDate = ?, dueDate = ?, assignedAgentID = ?, "
                                  + "assignedOrgPositionID = ?, assignedAgentName = ?, assignedOrgPositionName = ?, "
                                  + "currentEscalationLevel = ?, currentDelegationLevel = ?, "
                                  + "serializedUserAttributes = ?, staffAssignmentRule = ?, "
                                  + "escalationHandlingProcedureID = ?, distribHandlingProcedureID = ?, "
                                  + "delegationHandlingProcedureID = ?, availableStateDelegationIndex = ?, "
                                  + "parameterDataContext = ?, activityType = ?, supportedPlugins = ?, pluginDatas = ?, "
                                  + "itemStored = ? WHERE idH = ? AND idL = ?");
      stmt.setString(1, worklistItem.getTitle());
      stmt.setString(2, worklistItem.getDescription());
      if (worklistItem.getIconID() != null)
      {
        stmt.setLong(3, worklistItem.getIconID().getMostSignificantBits());
        stmt.setLong(4, worklistItem.getIconID().getLeastSignificantBits());
      }
      else
      {
        stmt.setNull(3, Types.BIGINT);
        stmt.setNull(4, Types.BIGINT);
      }
      stmt.setString(5, worklistItem.getProcessType());
      stmt.setString(6, worklistItem.getProcessTemplateVersion());
      stmt.setString(7, worklistItem.getProcessTemplateName());
      stmt.setString(8, worklistItem.getProcessInstanceName());

      stmt.setString(9, worklistItem.getState().toString());
      stmt.setBoolean(10, worklistItem.isSuppressed());
      stmt.setInt(11, worklistItem.getPriority());
      stmt.setLong(12, worklistItem.getComplexity());
      stmt.setLong(13, worklistItem.getActivationDate());
      stmt.setLong(14, worklistItem.getAssignmentDate());
      stmt.setLong(15, worklistItem.getEscalationDate());
      stmt.setLong(16, worklistItem.getDueDate());
      if (assignedAgent == null)
      {
        stmt.setNull(17, java.sql.Types.BIGINT);
        stmt.setNull(18, java.sql.Types.BIGINT);
      }
      else
      {
        stmt.setLong(17, assignedAgentID);
        stmt.setLong(18, assignedOrgPosID);
      }
      stmt.setString(19, assignedAgentName);
      stmt.setString(20, assignedOrgPosName);
      stmt.setInt(21, worklistItem.getCurrentEscalationLevel());
      stmt.setInt(22, worklistItem.getCurrentDelegationLevel());
      DBStorageTools.setStatementBlobParameter(stmt, 23, userAttributes);
      stmt.setString(24, worklistItem.getStaffAssignmentRule());

      if (worklistItem.getEscalationHandlingProcedureID() != null)
      {
        stmt.setString(25, worklistItem.getEscalationHandlingProcedureID());
      }
      else
      {
        stmt.setNull(25, Types.LONGVARCHAR);
      }

      if (worklistItem.getDistributionHandlingProcedureID() != null)
      {
        stmt.setString(26, worklistItem.getDistributionHandlingProcedureID());
      }
      else
      {
        stmt.setNull(26, Types.LONGVARCHAR);
      }

      if (worklistItem.getDelegationHandlingProcedureID() != null)
      {
        stmt.setString(27, worklistItem.getDelegationHandlingProcedureID());
      }
      else
      {
        stmt.setNull(27, Types.LONGVARCHAR);
      }

      stmt.setInt(28, worklistItem.getAvailableStateDelegationIndex());
      DBStorageTools.setStatementBlobParameter(stmt, 29, null);
      stmt.setString(30, worklistItem.getActivityReference().getActivityReferenceType());
      DBStorageTools.setStatementBlobParameter(stmt, 31, supportedPlugins);
      DBStorageTools.setStatementBlobParameter(stmt, 32, pluginData);
      stmt.setBoolean(33, worklistItem.getAvailableStateWorklistIDs() != null);
      stmt.setLong(34, worklistItem.getID().getMostSignificantBits());
      stmt.setLong(35, worklistItem.getID().getLeastSignificantBits());

      if (batchProc)
      {
        worklistManagerStorage.addBatch(stmt);
      }
      else
      {
        stmt.execute();
        stmt = txMgr.close(stmt);
      }
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
    finally
    {
      if (!batchProc)
      {
        txMgr.closeQuietly(stmt);
      }
    }
  }

  /**
   * Rewrites the wl_act row with the same field mapping as createActivityInDb, queued or executed
   * like the other update helpers. Other reference types raise DataSourceException.
   */
  protected void updateActivityInDb(InternalWorklistItem item, ExtendedConnection con) throws DataSourceException {
    boolean batchProc = this.worklistManagerStorage.batchProcessing();
    PreparedStatement stmt = null;
    try {
      stmt =
          con.prepareStatement("UPDATE wl_act SET "
              + "instanceID_h = ?, instanceID_l = ?, instanceLogId_h = ?, instanceLogId_l = ?, "
              + "baseTemplateID_h = ?, baseTemplateID_l = ?, nodeID = ?, iteration = ?, "
              + "executionManagerURIs = ?, runtimeManagerURIs = ?, ebpType = ?, isSuspensable = ?, "
              + "isResetable = ?, isCloseable = ?, serializedUserAttributes = ?, "
              + "supportsViewOnly = ?, executableComponentName = ?, guiContextID = ? "
              + "WHERE idH = ? AND idL = ?");

      Map<String, String> attributes = item.getActivityReference().getUserAttributes();

      Document userAttributes = null;
      if (attributes.size() > 0)
        userAttributes = xmlExport.getDocumentForUserAttributes(attributes);

      String activityReferenceType = item.getActivityReference().getActivityReferenceType();

      if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference") || activityReferenceType.equals("de.bellero.LWPActivityReference")) {
        ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();

        boolean viewSupportOnly = false;
        if (reference instanceof ADEPT2ActivityReference)
          viewSupportOnly = ((ADEPT2ActivityReference) reference).supportsViewOnly();

        stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
        stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
        if (reference.getInstanceLogId() != null) {
          stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
          stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
        }
        else {
          stmt.setNull(3, Types.BIGINT);
          stmt.setNull(4, Types.BIGINT);
        }
        stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
        stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
        stmt.setInt(7, reference.getNodeID());
        stmt.setInt(8, reference.getNodeIteration());
        stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), this.logger));

        String runtimeManUriString = UriTools.getStringFromURIs(reference.getRuntimeManagerURIs(), this.logger);
        if (runtimeManUriString == null)
          stmt.setNull(10, Types.VARCHAR);
        else
          stmt.setString(10, runtimeManUriString);

        stmt.setByte(11, reference.getType().getCode());
        stmt.setBoolean(12, reference.getExecutionControlProperties().isSuspensible());
        stmt.setBoolean(13, reference.getExecutionControlProperties().isResettable());
        stmt.setBoolean(14, reference.getExecutionControlProperties().isClosable());
        DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);
        stmt.setBoolean(16, viewSupportOnly);

        if (reference.getExecutableComponentName() != null)
          stmt.setString(17, reference.getExecutableComponentName());
        else
          stmt.setNull(17, Types.VARCHAR);

        stmt.setString(18, reference.getGUIContextID());

        stmt.setLong(19, item.getID().getMostSignificantBits());
        stmt.setLong(20, item.getID().getLeastSignificantBits());
      }
      else if (activityReferenceType.equals("de.bellero.TLPInstanceReference")) {
        TLPInstanceReference reference = (TLPInstanceReference) item.getActivityReference();

        stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
        stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
        if (reference.getInstanceLogId() != null) {
          stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
          stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
        }
        else {
          stmt.setNull(3, Types.BIGINT);
          stmt.setNull(4, Types.BIGINT);
        }
        stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
        stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
        stmt.setInt(7, Integer.MIN_VALUE);
        stmt.setInt(8, Integer.MIN_VALUE);
        stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), this.logger));
        stmt.setNull(10, Types.VARCHAR);
        stmt.setInt(11, EBPType.TLPI.getCode());
        stmt.setBoolean(12, false);
        stmt.setBoolean(13, false);
        stmt.setBoolean(14, false);
        DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);
        stmt.setBoolean(16, false);
        stmt.setString(17, "TLPI");
        stmt.setNull(18, Types.VARCHAR);
        stmt.setLong(19, item.getID().getMostSignificantBits());
        stmt.setLong(20, item.getID().getLeastSignificantBits());
      }
      else {
        String msg = "Invalid data for the database. The storage implementation is not able to update the instance of the Activityreference of an internal worklist item (ID: %s).";
        msg = String.format(msg, item.getID());
        throw new DataSourceException(msg);
      }

      if (batchProc)
        this.worklistManagerStorage.addBatch(stmt);
      else {
        stmt.execute();
        stmt = this.txMgr.close(stmt);
      }
    }
    catch (SQLException ex) {
      throw new DataSourceException(ex);
    }
    finally {
      if (!batchProc)
        this.txMgr.closeQuietly(stmt);
    }
  }

  /**
   * Diffs the item's worklists against its wl_iwlsi rows: worklists only in memory are created,
   * those only in the database deleted, and the remaining changed ones updated. Example: memory
   * {A,B}, database {B,C}, changed {A,B,C} gives added {A}, removed {C} and an update for {B}.
   */
  protected void updateSubstitutionOriginatorsInDb(InternalWorklistItem item, Set<UUID> changed, ExtendedConnection con)
      throws DataSourceException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Find out which originator set were added and which were removed in the item
      Set<UUID> currentDB = new HashSet<UUID>();
      Collection<UUID> currentMem = Arrays.asList(item.getWorklistIDs());

      stmt =
          con.prepareStatement("SELECT worklistID_h,worklistID_l FROM wl_iwlsi " +
              "WHERE itemID_h = ? AND itemID_l = ?");
      stmt.setFetchSize(500);
      stmt.setLong(1, item.getID().getMostSignificantBits());
      stmt.setLong(2, item.getID().getLeastSignificantBits());
      rs = stmt.executeQuery();
      while (rs.next())
        currentDB.add(new UUID(rs.getLong(1), rs.getLong(2)));
      rs = this.txMgr.close(rs);
      stmt = this.txMgr.close(stmt);

      Set<UUID> added = new HashSet<UUID>(currentMem);
      added.removeAll(currentDB);
      // changed is the caller's set and is narrowed in place to worklists present on both sides.
      changed.removeAll(added);

      Set<UUID> removed = new HashSet<UUID>(currentDB);
      removed.removeAll(currentMem);
      changed.removeAll(removed);

      // Update the changed entries first
      createOrUpdateSubstitutionOriginatorsInDb(false, item, ArrayTools.toArray(changed, UUID.class), con);

      // Remove entries for worklists the item no longer has
      stmt =
          con.prepareStatement("DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ? AND "
              + "worklistID_h = ? AND worklistID_l=?");
      stmt.setLong(1, item.getID().getMostSignificantBits());
      stmt.setLong(2, item.getID().getLeastSignificantBits());
      for (UUID worklistID : removed) {
        stmt.setLong(3, worklistID.getMostSignificantBits());
        stmt.setLong(4, worklistID.getLeastSignificantBits());
        stmt.addBatch();
      }
      // Rows of removed worklists are deleted between the update of changed worklists and the
      // insert of added ones.
      stmt.executeBatch();
      stmt = this.txMgr.close(stmt);

      // Add any substitution originator that has been added
      createOrUpdateSubstitutionOriginatorsInDb(true, item, ArrayTools.toArray(added, UUID.class), con);
    }
    catch (SQLException ex) {
      throw new DataSourceException(ex);
    }
    finally {
      this.txMgr.closeQuietly(rs, stmt);
    }
  }

  /**
   * With create, each worklist that has originators gets a wl_iwlsi row with an ID from the
   * WL_IwlsiID sequence, plus one wl_iwlso row per originator. Otherwise each worklist's stored
   * originators are diffed with memory, or its wl_iwlsi row is deleted when memory has none. A
   * null worklistIDs means all worklists of the item.
   */
  protected void createOrUpdateSubstitutionOriginatorsInDb(boolean create, InternalWorklistItem item, UUID[] worklistIDs, ExtendedConnection eCon)
      throws DataSourceException {
    PreparedStatement itemStmt = null;
    PreparedStatement insertSoStmt = null;
    PreparedStatement deleteSoStmt = null;
    ResultSet rs = null;
    try {
      if (worklistIDs == null)
        worklistIDs = item.getWorklistIds(true);

      UUID itemID = item.getID();
      long itemID_h = itemID.getMostSignificantBits();
      long itemID_l = itemID.getLeastSignificantBits();

      if (create) {
        itemStmt = eCon.prepareStatement("INSERT INTO wl_iwlsi (ID_, worklistID_h, worklistID_l, itemID_h, itemID_l) VALUES (?, ?, ?, ?, ?)");
        insertSoStmt = eCon.prepareStatement("INSERT INTO wl_iwlso (iwlsiID, absentAgentID, absentOrgPositionID, absentAgentName, absentOrgPositionName) VALUES (?, ?, ?, ?, ?)");
        for (UUID worklistID : worklistIDs) {
          Set<QualifiedAgent> originators = item.getSubstitutionFrom(worklistID);
          // Skip worklists without originators
          if (null == originators || 0 == originators.size())
            continue;
          long worklistID_h = worklistID.getMostSignificantBits();
          long worklistID_l = worklistID.getLeastSignificantBits();

          // The ID is drawn before the batch runs, so the originator rows can reference it in
          // their own batch.
          long nextID = eCon.nextID("WL_IwlsiID");
          itemStmt.setLong(1, nextID);
          itemStmt.setLong(2, worklistID_h);
          itemStmt.setLong(3, worklistID_l);
          itemStmt.setLong(4, itemID_h);
          itemStmt.setLong(5, itemID_l);
          itemStmt.addBatch();

          for (QualifiedAgent qa : originators) {
            insertSoStmt.setLong(1, nextID);
            insertSoStmt.setLong(2, qa.getAgentID());
            insertSoStmt.setLong(3, qa.getOrgPositionID());
            insertSoStmt.setString(4, qa.getAgentUserName());
            insertSoStmt.setString(5, qa.getOrgPositionName());
            insertSoStmt.addBatch();
          }
        }
        // Parent rows execute first; the originator inserts that reference them run in the shared
        // executeBatch after the branch.
        itemStmt.executeBatch();
      }
      else {
        insertSoStmt = eCon.prepareStatement("INSERT INTO wl_iwlso (iwlsiID, absentAgentID, absentOrgPositionID, absentAgentName, absentOrgPositionName) VALUES (?, ?, ?, ?, ?)");
        deleteSoStmt = eCon.prepareStatement("DELETE FROM wl_iwlso WHERE iwlsiID = ? AND absentAgentID = ? AND absentOrgPositionID = ?");

        for (UUID worklistID : worklistIDs) {
          Set<QualifiedAgent> memoryOriginators = item.getSubstitutionFrom(worklistID);
          long worklistID_h = worklistID.getMostSignificantBits();
          long worklistID_l = worklistID.getLeastSignificantBits();

          // if there are originators in memory, we need to add and if necessary delete entries
          if (null != memoryOriginators && 0 < memoryOriginators.size()) {
            // get all original originators from db
            Set<QualifiedAgent> dbOriginators = new HashSet<QualifiedAgent>();
            // For each worklist with originators in memory, the stored originators are read fresh,
            // together with the iwlsiID of their wl_iwlsi row.
            itemStmt =
                eCon
                    .prepareStatement("SELECT * FROM wl_iwlso ORIG JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_ WHERE ITEMS.itemID_h = ? AND ITEMS.itemID_l = ? AND ITEMS.worklistID_h = ? AND ITEMS.worklistID_l = ?");

            itemStmt.setLong(1, itemID_h);
            itemStmt.setLong(2, itemID_l);
            itemStmt.setLong(3, worklistID_h);
            itemStmt.setLong(4, worklistID_l);

            long ID_ = 0;
            rs = itemStmt.executeQuery();
            while (rs.next()) {
              ID_ = rs.getLong("iwlsiID");
              long agentID = rs.getLong("absentAgentID");
              long orgPositionID = rs.getLong("absentOrgPositionID");
              String agentName = rs.getString("absentAgentName");
              String orgPositionName = rs.getString("absentOrgPositionName");
              QualifiedAgent qa = QualifiedAgent.create(agentID, agentName, orgPositionID, orgPositionName);
              dbOriginators.add(qa);
            }
            // now we need to compare the sets and add the new entries to db, and also delete the removed ones
            Set<QualifiedAgent> added = new HashSet<QualifiedAgent>(memoryOriginators);
            added.removeAll(dbOriginators);
            Set<QualifiedAgent> removed = new HashSet<QualifiedAgent>(dbOriginators);
            removed.removeAll(memoryOriginators);
            for (QualifiedAgent qa : added) {
              insertSoStmt.setLong(1, ID_);
              insertSoStmt.setLong(2, qa.getAgentID());
              insertSoStmt.setLong(3, qa.getOrgPositionID());
              insertSoStmt.setString(4, qa.getAgentUserName());
              insertSoStmt.setString(5, qa.getOrgPositionName());
              insertSoStmt.addBatch();
            }
            for (QualifiedAgent qa : removed) {
              deleteSoStmt.setLong(1, ID_);
              deleteSoStmt.setLong(2, qa.getAgentID());
              deleteSoStmt.setLong(3, qa.getOrgPositionID());
              deleteSoStmt.addBatch();
            }
            deleteSoStmt.executeBatch();
          }
          // If not delete entry for worklist id
          else {
            // Memory holds no originators for this worklist, so its wl_iwlsi row is deleted right
            // away.
            itemStmt =
                eCon.prepareStatement("DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ? AND " + "worklistID_h = ? AND worklistID_l=?");
            itemStmt.setLong(1, itemID_h);
            itemStmt.setLong(2, itemID_l);
            itemStmt.setLong(3, worklistID_h);
            itemStmt.setLong(4, worklistID_l);
            itemStmt.execute();
            itemStmt = this.txMgr.close(itemStmt);
          }
        }
        itemStmt = this.txMgr.close(itemStmt);
        rs = this.txMgr.close(rs);
      }

      // In both modes the originator inserts run last, after the parent rows and the deletes.
      insertSoStmt.executeBatch();
      rs = this.txMgr.close(rs);
      itemStmt = this.txMgr.close(itemStmt);
      insertSoStmt = this.txMgr.close(insertSoStmt);
      deleteSoStmt = this.txMgr.close(deleteSoStmt);
    }
    catch (SQLException ex) {
      throw new DataSourceException(ex);
    }
    finally {
      this.txMgr.closeQuietly(rs);
      this.txMgr.closeQuietly(itemStmt);
      this.txMgr.closeQuietly(insertSoStmt);
      this.txMgr.closeQuietly(deleteSoStmt);
    }
  }

  /**
   * Applies the same diff as updateSubstitutionOriginatorsInDb to wl_iwlis rows: changed worklists
   * present on both sides are updated, removed ones deleted and added ones inserted.
   */
  protected void updateIndividualSettingsInDb(InternalWorklistItem item, Set<UUID> changed, ExtendedConnection con)
      throws DataSourceException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Find out which individual worklist settings were added and which were removed in the item
      Set<UUID> currentDB = new HashSet<UUID>();
      Collection<UUID> currentMem = Arrays.asList(item.getWorklistIDs());

      stmt =
          con.prepareStatement("SELECT worklistID_h,worklistID_l FROM wl_iwlis " +
              "WHERE itemID_h = ? AND itemID_l = ?");
      stmt.setFetchSize(500);
      stmt.setLong(1, item.getID().getMostSignificantBits());
      stmt.setLong(2, item.getID().getLeastSignificantBits());
      rs = stmt.executeQuery();
      while (rs.next()) {
        currentDB.add(new UUID(rs.getLong(1), rs.getLong(2)));
      }
      rs = this.txMgr.close(rs);
      stmt = this.txMgr.close(stmt);

      Set<UUID> added = new HashSet<UUID>(currentMem);
      added.removeAll(currentDB);
      changed.removeAll(added);

      Set<UUID> removed = new HashSet<UUID>(currentDB);
      removed.removeAll(currentMem);
      changed.removeAll(removed);

      // Update the changed entries first
      createOrUpdateIndividualSettingsInDb(false, item, ArrayTools.toArray(changed, UUID.class), con);

      // Remove any individual settings which have been removed
      stmt =
          con.prepareStatement("DELETE FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ? AND "
              + "worklistID_h = ? AND worklistID_l=?");
      stmt.setLong(1, item.getID().getMostSignificantBits());
      stmt.setLong(2, item.getID().getLeastSignificantBits());
      for (UUID worklistID : removed) {
        stmt.setLong(3, worklistID.getMostSignificantBits());
        stmt.setLong(4, worklistID.getLeastSignificantBits());
        stmt.addBatch();
      }
      stmt.executeBatch();
      stmt = this.txMgr.close(stmt);

      // Add any individual settings that have been added
      createOrUpdateIndividualSettingsInDb(true, item, ArrayTools.toArray(added, UUID.class), con);
    }
    catch (SQLException ex) {
      throw new DataSourceException(ex);
    }
    finally {
      this.txMgr.closeQuietly(rs, stmt);
    }
  }

  /**
   * INSERT and UPDATE list their columns in the same order and bind the worklist and item IDs last
   * (12 to 15), so one binding loop serves both statements.
   */
  protected void createOrUpdateIndividualSettingsInDb(boolean create, InternalWorklistItem item, UUID[] worklistIDs, ExtendedConnection con)
      throws DataSourceException {
    PreparedStatement stmt = null;
    try {
      if (create)
        stmt =
            con.prepareStatement("INSERT INTO wl_iwlis (isEmpty, title, description, priority, "
                + "dueDate, dueDateEscalationID, resubmissionDate, escalationDate, serializedUserAttributes, "
                + "supportedPlugins, pluginDatas, "
                + "worklistID_h, worklistID_l, itemID_h, itemID_l) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      else
        stmt =
            con.prepareStatement("UPDATE wl_iwlis SET isEmpty=?, title=?, description=?, "
                + "priority=?, dueDate=?, dueDateEscalationID=?, resubmissionDate=?, "
                + "escalationDate=?, serializedUserAttributes=?, "
                + "supportedPlugins=?, pluginDatas=? "
                + "WHERE worklistID_h=? AND worklistID_l=? "
                + "AND itemID_h=? AND itemID_l=?");

      if (worklistIDs == null)
        worklistIDs = item.getWorklistIds(true);

      for (UUID worklistID : worklistIDs) {
        IndividualWorklistItemSettings setting = null;
        Document userAttributes = null;
        Document supportedPlugins = null;
        Document pluginData = null;

        long individualDueDate = 0;
        long individualEscalationDate = 0;
        String individualDueDateEscalationId = null;
        int individualPriority = 0;
        long resubmissionDate = 0;
        // A worklist without individual settings is still written, with isEmpty true and zero or
        // NULL values, because these rows also record worklist membership.
        boolean hasSettings = item.hasIndividualWorklistItemSettings(worklistID);
        if (hasSettings) {
          setting = item.getIndividualWorklistItemSettings(worklistID);
          individualDueDate = setting.getIndividualDueDate();
          individualEscalationDate = setting.getIndividualEscalationDate();
          individualDueDateEscalationId = setting.getIndividualEscalationHandlingProcedureID();
          individualPriority = setting.getIndividualPriority();
          resubmissionDate = setting.getResubmissionDate();

          Map<String, String> attributes = setting.getUserAttributes();
          if (attributes.size() > 0)
            userAttributes = this.xmlExport.getDocumentForUserAttributes(attributes);

          Map<String, Set<String>> plugins = setting.getSupportedPlugins();
          if (plugins.size() > 0)
            supportedPlugins = this.xmlExport.getDocumentForSupportedPlugins(plugins);

          Map<String, PluginData> pluginDatas = setting.getPluginDatas();
          if (pluginDatas.size() > 0)
            pluginData = this.xmlExport.getDocumentForPluginDatas(pluginDatas);
        }

        stmt.setBoolean(1, !hasSettings);
        if (setting != null && setting.getIndividualTitle() != null)
          stmt.setString(2, setting.getIndividualTitle());
        else
          stmt.setNull(2, Types.LONGVARCHAR);
        if (setting != null && setting.getIndividualDescription() != null)
          stmt.setString(3, setting.getIndividualDescription());
        else
          stmt.setNull(3, Types.LONGVARCHAR);
        stmt.setInt(4, individualPriority);
        stmt.setLong(5, individualDueDate);
        if (individualDueDateEscalationId != null)
          stmt.setString(6, individualDueDateEscalationId);
        else
          stmt.setNull(6, Types.LONGVARCHAR);
        stmt.setLong(7, resubmissionDate);
        stmt.setLong(8, individualEscalationDate);
        DBStorageTools.setStatementBlobParameter(stmt, 9, userAttributes);
        DBStorageTools.setStatementBlobParameter(stmt, 10, supportedPlugins);
        DBStorageTools.setStatementBlobParameter(stmt, 11, pluginData);
        stmt.setLong(12, worklistID.getMostSignificantBits());
        stmt.setLong(13, worklistID.getLeastSignificantBits());
        stmt.setLong(14, item.getID().getMostSignificantBits());
        stmt.setLong(15, item.getID().getLeastSignificantBits());
        stmt.addBatch();
      }
      stmt.executeBatch();
      stmt = this.txMgr.close(stmt);
    }
    catch (SQLException ex) {
      throw new DataSourceException(ex);
    }
    finally {
      this.txMgr.closeQuietly(stmt);
    }
  }

    /**
     * Deletes the wl_iwli row, queued in batch mode and executed at once otherwise; in batch mode
     * the statement is left open for the worklist manager storage.
     */
    protected void removeWorklistItemFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_iwli WHERE idH = ? AND idL = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }


    /**
     * Reads the grouping item's group and usage. A usage count of zero or less deletes the group
     * row; otherwise only the grouping row is deleted. Returns the UUID from columns 3 and 4,
     * which the caller treats as the worklist ID, or null when no row exists.
     */
    protected UUID removeGroupingItemFromDb(UUID groupingItemId, ExtendedConnection con) throws DataSourceException {
    	
    	boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	UUID groupId = null;
        	UUID ret = null;
        	
        	stmt = con.prepareStatement(SQLConstants.QUERY_GET_GROUP_AND_USAGE);
            stmt.setLong(1, groupingItemId.getMostSignificantBits());
            stmt.setLong(2, groupingItemId.getLeastSignificantBits());
            
        	rs = stmt.executeQuery();
        	
        	if (rs.next()) {
        		// Column 5 holds the usage count returned by QUERY_GET_GROUP_AND_USAGE.
        		long count = rs.getLong(5);
        		if (0 >= count)
        			groupId = new UUID(rs.getLong(1), rs.getLong(2));

        		ret = new UUID(rs.getLong(3), rs.getLong(4));
        	}
        	
        	// prepare for reusal
        	rs = txMgr.close(rs);
        	stmt = txMgr.close(stmt);
        	
        	if (null != groupId) {
        		stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUP);
        		stmt.setLong(1, groupId.getMostSignificantBits());
        		stmt.setLong(2, groupId.getLeastSignificantBits());        		
        	} else {
        		stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUPING_ITEM);
                stmt.setLong(1, groupingItemId.getMostSignificantBits());
                stmt.setLong(2, groupingItemId.getLeastSignificantBits());
        	}

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }

        	return ret;
        	
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(rs, stmt);
            }
        }
    }
    
    
    /**
     * Deletes the item's wl_act row, with the same batch or direct execution as the other removal
     * helpers.
     */
    protected void removeActivityFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_act WHERE idH = ? AND idL = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Deletes the item's wl_asw rows, the worklists that depend on the item's state.
     */
    protected void removeStateIdsFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_asw WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Recipient rows in wl_haser are deleted before the enquiries in wl_enq, the reverse of
     * insertion order.
     */
    protected void removeEnquiryStackFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_haser WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }

            stmt = con.prepareStatement("DELETE FROM wl_enq WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes all entries of the delegation history in the database.
     *
     * @param worklistItemID The id of the worklist item
     * @param con The SQL-Connection to use
     * @throws DataSourceException If anything with the database went wrong
     */
    protected void removeDelegationHistoryFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException {
        // As with enquiries, the recipient rows of wl_hasdr go before the delegations in wl_del.
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_hasdr WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }

            stmt = con.prepareStatement("DELETE FROM wl_del WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Deletes the item's wl_iwlsi rows, queued or executed like the other removal helpers.
     */
    protected void removeSubstitutionOriginatorsFromDb(UUID worklistItemID, ExtendedConnection con)
            throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Deletes every wl_iwlis row of the item, which also ends its membership in all worklists.
     */
    protected void removeIndividualSettingsFromDb(UUID worklistItemID, ExtendedConnection con)
            throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Replaces itemIDs with the IDs of all rows in wl_iwli, read in a transaction of its own.
     */
    protected void initWorklistItemIdCache() throws DataSourceException {
        worklistItemsLock.readLock().lock();
        ExtendedConnection con = null;
        try {
            Set<UUID> uuids;
            try {
                con = txMgr.startTransaction(true);
                try {
                    Set<UUID> ret = new HashSet<>();
                    PreparedStatement stmt = null;
                    ResultSet rs = null;
                    try {
                        stmt = con.prepareStatement("SELECT idH, idL FROM wl_iwli");
                        stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_WORKLIST_ITEM_CACHE_FILLER);
                        rs = stmt.executeQuery();
                        while (rs.next()) {
                            long msb = rs.getLong("idH");
                            long lsb = rs.getLong("idL");
                            UUID worklistItemID = new UUID(msb, lsb);
                            ret.add(worklistItemID);
                        }

                        rs = txMgr.close(rs);
                        stmt = txMgr.close(stmt);

                    } catch (SQLException ex) {
                        throw new DataSourceException(ex);

                    } finally {
                        txMgr.closeQuietly(rs, stmt);
                    }

                    uuids = ret;

                    txMgr.finishTransaction();
                } finally {
                    txMgr.closeTransaction();
                }
            } catch (SQLException e) {
                String msg = "Cannot retreive the worklist item IDs. An error during a database access occurred.";
                throw new DataSourceException(msg, e);
            }
            itemIDs = uuids;
        } finally {
            worklistItemsLock.readLock().unlock();
        }
    }

    /**
     * Inits the worklist item cache. Loads all worklist items and all grouping
     * items including their delegation histories, enquiries, states, settings
     * and substitution originators.
     *
     * @param con The connection to use
     * @throws DataSourceException If anything with the database went wrong
     */
    protected void initWorklistItemCache(ExtendedConnection con) throws DataSourceException {
        // The child data of all items is loaded first into maps keyed by item ID, so the item
        // queries below need no per-item lookups.
        Map<UUID, List<WorklistItem.Delegation>> allDelegationHistories = getAllDelegationHistoriesFromDb(con);
        Map<UUID, Pair<List<Enquiry>, Enquiry>> allEnquries = getAllEnquriesFromDb(con);
        Map<UUID, UUID[]> allStateWorklistIDs = getAllStateWorklistIDFromDb(con);
        Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> allItemSettings = getAllIndividualSettingsFromDb(con);
        Map<UUID, Map<UUID, Set<QualifiedAgent>>> allSubstitutionOriginators = getAllSubstitutionOriginatorsFromDb(con);

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The first query loads items joined with their wl_act rows, ordered by ID. The second
            // loads the grouping items, whose rows also carry worklist and group columns.
            String[] sqls = new String[] {        
            		
                    "SELECT WLI.*, A.*, A.serializedUserAttributes AS actserializedUserAttributes FROM wl_iwli WLI " +
                    "JOIN wl_act A ON WLI.idH = A.idH AND WLI.idL = A.idL " +
                    "ORDER BY WLI.idH ASC, WLI.idL ASC",
                       
                    SQLConstants.QUERY_GET_ALL_GROUPING_ITEMS
                    
            };
            
            // the second query yields the grouping items
            boolean grouping = false;        
            
        	for (String sql : sqls) {
        		
        		// Each query gets its own statement; the previous one is closed at the end of the
        		// loop body.
        		stmt = con.prepareStatement(sql);
        		stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_WORKLIST_ITEM_CACHE_FILLER);
        		
        		rs = stmt.executeQuery();
        		
                while (rs.next()) {
                    long idh = rs.getLong("idH");
                    long idl = rs.getLong("idL");
                    UUID worklistItemID = new UUID(idh, idl);

                    // Items with no rows in a child table get empty lists, maps or sets. Their
                    // state worklist IDs stay null, which the rest of the class treats as none.
                    List<WorklistItem.Delegation> delegationHistory = allDelegationHistories.get(worklistItemID);
                    if (delegationHistory == null) {
                        delegationHistory = new ArrayList<>();
                    }

                    List<Enquiry> enquiryStack;
                    Enquiry repliedEnquiry;
                    Pair<List<Enquiry>, Enquiry> enquries = allEnquries.get(worklistItemID);
                    if (enquries != null) {
                        enquiryStack = enquries.getFirst();
                        repliedEnquiry = enquries.getSecond();
                    } else {
                        enquiryStack = new ArrayList<>();
                        repliedEnquiry = null;
                    }

                    UUID[] stateWorklistIDs = allStateWorklistIDs.get(worklistItemID);

                    UUID[] worklistIDs;
                    Set<IndividualWorklistItemSettings> individualSettings;
                    Pair<Set<IndividualWorklistItemSettings>, UUID[]> itemSettings = allItemSettings.get(worklistItemID);
                    if (itemSettings != null) {
                        worklistIDs = itemSettings.getSecond();
                        individualSettings = itemSettings.getFirst();
                    } else {
                        worklistIDs = new UUID[0];
                        individualSettings = new HashSet<>();
                    }

                    Map<UUID, Set<QualifiedAgent>> substitutionOriginators = allSubstitutionOriginators.get(worklistItemID);
                    if (substitutionOriginators == null) {
                        substitutionOriginators = new HashMap<>();
                    }
                    
                    // create worklist item
                    UUID worklistId = null;
                    
                    InternalWorklistItem worklistItem = createWorklistItemFromResultSet(rs, worklistItemID, delegationHistory,
                            enquiryStack, repliedEnquiry, stateWorklistIDs, worklistIDs, individualSettings, substitutionOriginators);

                    // For grouping items only, the group's name and context are registered in
                    // groupIds and groupDetails, and the row's worklist ID becomes the key in
                    // groups.
                    if (grouping) {
                    	ActivityGroupReference agr = (ActivityGroupReference) worklistItem.getActivityReference();
                    	UUID groupId = agr.getGroupId();
                    	if (null != groupId) {
                     		Pair<String, String> pair = Pair.pair(agr.getGroupName(), agr.getGroupExecutionContext());
                           	groupIds.put(pair, groupId);
                           	groupDetails.put(groupId, pair);
                    	}

                    	// worklistId stays null for ordinary items, and
                    	// createWorklistItemCacheEntry does not use it for them.
                    	worklistId = new UUID(rs.getLong("worklistID_h"), rs.getLong("worklistID_l"));
                    }
                    
                    createWorklistItemCacheEntry(worklistItem, worklistId);
                }

                // close
                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);
                
                // Switches to grouping mode for the second query.
                grouping = true;
            }

        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } catch (URISyntaxException urise) {
            throw new DataSourceException(urise);

        } finally {
            txMgr.closeQuietly(rs, stmt);
        }
    }

    /**
     * @param con The connection to use
     * @return A map with the worklist item id as key and the delegation
     * history, which is an ordered list of delegations. The most recent
     * delegation is at the end (i.e. *not* HEAD).
     * @throws DataSourceException If anything with the database went wrong
     */
    protected Map<UUID, List<WorklistItem.Delegation>> getAllDelegationHistoriesFromDb(ExtendedConnection con)
            throws DataSourceException {
        // Rows come sorted by item and seqNr, one row per recipient. A run with the same item and
        // seqNr forms one delegation, and a run with the same item forms one history. Example:
        // rows (X,0), (X,0), (X,1), (Y,0) give X two delegations and Y one.
        Map<UUID, List<WorklistItem.Delegation>> res = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM wl_del DEL  JOIN wl_hasdr REC  "
                    + "ON DEL.itemID_h = REC.itemID_h AND DEL.itemID_l = REC.itemID_l AND DEL.seqNr = REC.seqNr "
                    + "ORDER BY DEL.itemID_h ASC, DEL.itemID_l, DEL.seqNr ASC";
            stmt = con.prepareStatement(sql);
            stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_WORKLIST_ITEM_CACHE_FILLER);
            rs = stmt.executeQuery();
            boolean more = rs.next();
            while (more) {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);

                // Add the delegations of the current item
                List<WorklistItem.Delegation> history = new ArrayList<>();
                UUID newItemID = currentItemID;
                while (true) {
                    // Read one delegation of the current worklist item
                    // (delegations are ordered by seqNr)
                    int seqNr = rs.getInt("seqNr");
                    long delAgentID = rs.getLong("delegatorAgentID");
                    long delOrgPosID = rs.getLong("delegatorOrgPositionID");
                    String delAgentName = rs.getString("delegatorAgentName");
                    String delOrgPosName = rs.getString("delegatorOrgPositionName");
                    String delComment = rs.getString("comment_");
                    Set<QualifiedAgent> recipients = new HashSet<>();
                    int newSeqNr = seqNr;
                    // Recipients are gathered until the seqNr or the item changes or the rows run
                    // out.
                    do {
                        long recAgentID = rs.getLong("agentID");
                        long recOrgPosID = rs.getLong("orgPositionID");
                        String recAgentName = rs.getString("agentName");
                        String recOrgPosName = rs.getString("orgPositionName");
                        QualifiedAgent recipient = QualifiedAgent.create(recAgentID, recAgentName, recOrgPosID,
                                recOrgPosName);
                        recipients.add(recipient);
                        more = rs.next();
                        if (more) {
                            long newIDh = rs.getLong("itemID_h");
                            long newIDl = rs.getLong("itemID_l");
                            newItemID = new UUID(newIDh, newIDl);
                            newSeqNr = rs.getInt("seqNr");
                        }
                    } while (more && seqNr == newSeqNr && currentItemID.equals(newItemID));

                    // Add the delegation
                    QualifiedAgent delQA = QualifiedAgent.create(delAgentID, delAgentName, delOrgPosID, delOrgPosName);
                    history.add(wlm.createDelegation(delQA, recipients, delComment));

                    // Store the history once all delegations of the current item have been read
                    if (!more || !currentItemID.equals(newItemID)) {
                        // The loop ends once the next row belongs to another item or there is
                        // none; the outer loop then starts the next item on the row already read.
                        res.put(currentItemID, history);
                        // exit loop to start with the next item (if any)
                        break;
                    }
                }
            }

            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            txMgr.closeQuietly(rs, stmt);
        }

        return res;
    }

    /**
     * Groups the sorted enquiry rows by item and seqNr, like the delegations. For each item, the
     * unreplied enquiries form the stack and the last replied one is kept separately.
     */
    protected Map<UUID, Pair<List<Enquiry>, Enquiry>> getAllEnquriesFromDb(ExtendedConnection con)
            throws DataSourceException {
        List<Enquiry> enquiries = new ArrayList<>();
        Enquiry repliedEnquiry = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<UUID, Pair<List<Enquiry>, Enquiry>> res = new HashMap<>();
        try {
            String sql = "SELECT ENQ.*, agentID, orgPositionID, agentName, orgPositionName "
                    + "FROM wl_enq ENQ JOIN wl_haser REC "
                    + "ON ENQ.itemID_h = REC.itemID_h AND ENQ.itemID_l = REC.itemID_l AND ENQ.seqNr = REC.seqNr "
                    + "ORDER BY ENQ.itemID_h ASC, ENQ.itemID_l ASC, ENQ.seqNr ASC";
            stmt = con.prepareStatement(sql);
            stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_WORKLIST_ITEM_CACHE_FILLER);
            rs = stmt.executeQuery();
            boolean more = rs.next();
            while (more) {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);
                // every item gets its own enquiries
                enquiries = new ArrayList<>();
                repliedEnquiry = null;

                // Add the enquiries of the current item
                UUID newItemID = currentItemID;
                do {
                    // Read one enquiry of the current item
                    int seqNr = rs.getInt("seqNr");
                    long originatorAgentID = rs.getLong("originatorAgentID");
                    long originatorOrgPosID = rs.getLong("originatorOrgPositionID");
                    String originatorAgentName = rs.getString("originatorAgentName");
                    String originatorOrgPosName = rs.getString("originatorOrgPositionName");
                    String question = rs.getString("question");
                    QualifiedAgent originator = QualifiedAgent.create(originatorAgentID, originatorAgentName,
                            originatorOrgPosID, originatorOrgPosName);
                    boolean hasReply = rs.getBoolean("hasReply");
                    String reply = null;
                    QualifiedAgent replier = null;
                    if (hasReply) {
                        reply = rs.getString("reply");
                        if (reply == null) {
                            reply = "";
                        }
                        long replierAgentID = rs.getLong("replierAgentID");
                        long replierOrgPosID = rs.getLong("replierOrgPositionID");
                        String replierAgentName = rs.getString("replierAgentName");
                        String replierOrgPosName = rs.getString("replierOrgPositionName");
                        replier = QualifiedAgent.create(replierAgentID, replierAgentName, replierOrgPosID,
                                replierOrgPosName);
                    }
                    Set<QualifiedAgent> recipients = new HashSet<>();
                    int newSeqNr = seqNr;
                    do {
                        long agentID = rs.getLong("agentID");
                        long orgPosID = rs.getLong("orgPositionID");
                        String agentName = rs.getString("agentName");
                        String orgPosName = rs.getString("orgPositionName");
                        QualifiedAgent qa = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
                        recipients.add(qa);
                        more = rs.next();
                        if (more) {
                            long newIDh = rs.getLong("itemID_h");
                            long newIDl = rs.getLong("itemID_l");
                            newItemID = new UUID(newIDh, newIDl);
                            newSeqNr = rs.getInt("seqNr");
                        }
                    } while (more && newSeqNr == seqNr && currentItemID.equals(newItemID));

                    if (hasReply) {
                        repliedEnquiry = execFact.createEnquiry(originator, recipients, question, reply, replier);
                    } else {
                        enquiries.add(execFact.createEnquiry(originator, recipients, question));
                    }
                    // The pair is stored after every enquiry and the list inside it keeps growing,
                    // so the entry left after an item's last enquiry is complete.
                    res.put(currentItemID, new Pair<>(enquiries, repliedEnquiry));
                } while (more && currentItemID.equals(newItemID));
            }

            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            txMgr.closeQuietly(rs, stmt);
        }

        return res;
    }

    /**
     * Collects each item's state worklist IDs from rows sorted by item, one array per item.
     */
    protected Map<UUID, UUID[]> getAllStateWorklistIDFromDb(ExtendedConnection con) throws DataSourceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<UUID, UUID[]> res = new HashMap<UUID, UUID[]>();

        try {
            stmt = con.prepareStatement("SELECT ASW.itemID_h, ASW.itemID_l,idH, idL FROM wl_asw ASW" + " ORDER BY ASW.itemID_h ASC, ASW.itemID_l ASC");
            stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_WORKLIST_ITEM_CACHE_FILLER);
            rs = stmt.executeQuery();
            boolean more = rs.next();
            while (more) {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);
                UUID newItemID = currentItemID;
                List<UUID> worklistIDs = new ArrayList<UUID>();

                do {
                    worklistIDs.add(new UUID(rs.getLong("idH"), rs.getLong("idL")));
                    more = rs.next();
                    if (more) {
                        long newIDh = rs.getLong("itemID_h");
                        long newIDl = rs.getLong("itemID_l");
                        newItemID = new UUID(newIDh, newIDl);
                    }

                } while (more && currentItemID.equals(newItemID));

                UUID[] availabeStateWorklistIDs = new UUID[worklistIDs.size()];
                for (int i = 0; i < worklistIDs.size(); i++)
                    availabeStateWorklistIDs[i] = worklistIDs.get(i);
                if (availabeStateWorklistIDs.length == 0)
                    availabeStateWorklistIDs = null;
                res.put(currentItemID, availabeStateWorklistIDs);
            }
            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(rs, stmt);
        }
        return res;
    }


    /**
     * Groups individual settings per item in the same way. Each item maps to its settings and the
     * worklist IDs of all its rows, as in getIndividualSettingsFromDb.
     */
    protected Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> getAllIndividualSettingsFromDb(ExtendedConnection con)
            throws DataSourceException {
        Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> res = new HashMap<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement("SELECT * FROM wl_iwlis ORDER BY itemID_h ASC, itemID_l ASC");
            stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_WORKLIST_ITEM_CACHE_FILLER);
            rs = stmt.executeQuery();

            boolean more = rs.next();
            while (more) {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);
                UUID newItemID = currentItemID;
                Set<IndividualWorklistItemSettings> settings = new HashSet<IndividualWorklistItemSettings>();
                List<UUID> worklistIDs = new ArrayList<UUID>();
                do {
                    long msb = rs.getLong("worklistID_h");
                    long lsb = rs.getLong("worklistID_l");
                    UUID worklistID = new UUID(msb, lsb);
                    if (!rs.getBoolean("isEmpty"))
                        readIndItemSettings(settings, worklistID, rs);
                    worklistIDs.add(worklistID);
                    more = rs.next();
                    if (more) {
                        long newIDh = rs.getLong("itemID_h");
                        long newIDl = rs.getLong("itemID_l");
                        newItemID = new UUID(newIDh, newIDl);
                    }
                } while (more && currentItemID.equals(newItemID));

                res.put(currentItemID, new Pair<Set<IndividualWorklistItemSettings>, UUID[]>(settings, ArrayTools.toArray(worklistIDs, UUID.class)));
            }
            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(rs, stmt);
        }
        return res;
    }

    /**
     * Builds one settings object from the current row. Each blob column is deserialized only when
     * it is not SQL NULL, so missing user attributes, plugins or plugin data stay null.
     */
    private // reads only one item setting for one worklist
    void readIndItemSettings(Set<IndividualWorklistItemSettings> settings, UUID worklistID, ResultSet rs) throws SQLException {
        String title = rs.getString("title");
        String description = rs.getString("description");
        int priority = rs.getInt("priority");
        long dueDate = rs.getLong("dueDate");
        String dueDateEscalationID = rs.getString("dueDateEscalationID");
        long resubmissionDate = rs.getLong("resubmissionDate");
        long escalationDate = rs.getLong("escalationDate");

        Map<String, String> userAttributes = null;
        InputStream stream = rs.getBinaryStream("serializedUserAttributes");
        try {
            // wasNull refers to the getBinaryStream call just before.
            if (!rs.wasNull()) {
                userAttributes = xmlImport.getStringMapAndClose(stream);
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException noop) {
            }
        }

        Map<String, Set<String>> supportedPlugins = null;
        stream = rs.getBinaryStream("supportedPlugins");
        try {
            if (!rs.wasNull()) {
                supportedPlugins = xmlImport.getSupportedPluginsAndClose(stream);
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException noop) {
            }
        }

        Map<String, PluginData> pluginDatas = null;
        stream = rs.getBinaryStream("pluginDatas");
        try {
            if (!rs.wasNull()) {
                pluginDatas = xmlImport.getPluginDatasAndClose(stream);
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException noop) {
            }
        }

        IndividualWorklistItemSettings setting = wlm.createIndividualWorklistItemSettings(worklistID, title, description, escalationDate, dueDate, dueDateEscalationID, priority, resubmissionDate, supportedPlugins, pluginDatas, userAttributes);

        settings.add(setting);
    }

    /**
     * Ordering by item and then worklist is required by getSubstitutionOriginatorFromResultSet,
     * which starts a new map or set whenever the item or worklist changes between consecutive
     * rows.
     */
    protected Map<UUID, Map<UUID, Set<QualifiedAgent>>> getAllSubstitutionOriginatorsFromDb(ExtendedConnection con) throws DataSourceException {
        Map<UUID, Map<UUID, Set<QualifiedAgent>>> res = new HashMap<UUID, Map<UUID, Set<QualifiedAgent>>>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement("SELECT * FROM wl_iwlso ORIG"
                    + " JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_"
                    + " ORDER BY itemID_h ASC, itemID_l ASC, worklistID_h ASC, worklistID_l ASC");
            stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_WORKLIST_ITEM_CACHE_FILLER);
            rs = stmt.executeQuery();
            getSubstitutionOriginatorFromResultSet(rs, res);
            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        } finally {
            txMgr.closeQuietly(rs, stmt);
        }

        return res;
    }

    /**
     * Builds the model object from the current row of an item query. Nullable UUID pairs, the
     * assigned agent and the activity reference are restored as null when their columns are NULL.
     */
    private InternalWorklistItem createWorklistItemFromResultSet(
            ResultSet rs,
            UUID worklistItemID,
            List<WorklistItem.Delegation> delegationHistory,
            List<Enquiry> enquiryStack,
            Enquiry repliedEnquiry,
            UUID[] stateWorklistIDs,
            UUID[] worklistIDs,
            Set<IndividualWorklistItemSettings> individualSettings,
            Map<UUID, Set<QualifiedAgent>> substitutionOriginators) throws SQLException, DataSourceException, URISyntaxException {


        String title = rs.getString("title");
        String desc = rs.getString("description");
        // A NULL description becomes an empty string.
        if (desc == null)
            desc = "";

        UUID iconId = null;
        // The icon ID counts as absent if either half is NULL, so wasNull has to be checked
        // straight after each getLong.
        long msb = rs.getLong("iconIDH");
        boolean noId = rs.wasNull();
        long lsb = rs.getLong("iconIDL");
        noId |= rs.wasNull();
        if (!noId) {
            iconId = new UUID(msb, lsb);
        }

        UUID groupId = null;
        final String groupIDHStr = "groupID_h";
        final String groupIDLStr = "groupID_l";
        msb = rs.getLong(groupIDHStr);
        noId = rs.wasNull();
        lsb = rs.getLong(groupIDLStr);
        noId |= rs.wasNull();
        if (!noId) {
            groupId = new UUID(msb, lsb);
        }

        String procType = rs.getString("processType");
        if (rs.wasNull())
            procType = null;
        String procVersion = rs.getString("processTemplateVersion");
        if (rs.wasNull())
            procVersion = null;
        String procTemplate = rs.getString("processTemplateName");
        String procInstance = rs.getString("processInstanceName");

        String state = rs.getString("state");
        boolean suppressed = rs.getBoolean("suppressed");
        int priority = rs.getInt("priority");
        long complexity = rs.getLong("complexity");
        long actDate = rs.getLong("activationDate");
        long assignmentDate = rs.getLong("assignmentDate");
        long escalationDate = rs.getLong("escalationDate");
        long dueDate = rs.getLong("dueDate");
        long agentID = (rs.getLong("assignedAgentID"));
        // A NULL assigned agent ID, as written for an unassigned item, means no agent.
        boolean noAgent = rs.wasNull();
        long orgPosID = rs.getLong("assignedOrgPositionID");
        String agentName = rs.getString("assignedAgentName");
        String orgPosName = rs.getString("assignedOrgPositionName");
        int escLevel = rs.getInt("currentEscalationLevel");
        int delLevel = rs.getInt("currentDelegationLevel");
        InputStream stream = rs.getBinaryStream("serializedUserAttributes");
        Map<String, String> userAttributes;
        try {
            userAttributes = xmlImport.getStringMapAndClose(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException noop) {
            }
        }

        String staffAssignmentRule = rs.getString("staffAssignmentRule");

        String escalationID = rs.getString("escalationHandlingProcedureID");
        String distribID = rs.getString("distribHandlingProcedureID");
        String delegationID = rs.getString("delegationHandlingProcedureID");
        // Parameter data contexts are not stored, so every loaded item gets a fresh empty one.
        ParameterDataContext parameter = execFact.createParameterDataContext(null, null, null, null, null);

        stream = rs.getBinaryStream("supportedPlugins");
        Map<String, Set<String>> supportedPlugins;
        try {
            supportedPlugins = xmlImport.getSupportedPluginsAndClose(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException noop) {
            }
        }

        stream = rs.getBinaryStream("pluginDatas");
        Map<String, PluginData> pluginDatas;
        try {
            pluginDatas = xmlImport.getPluginDatasAndClose(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException noop) {
            }
        }

        QualifiedAgent qa = null;
        if (!noAgent) {
            qa = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
        }

        ActivityReference actRef = null;
        String type = rs.getString("activityType");
        // A NULL activity type leaves the activity reference null.
        if (type != null) {
            stream = rs.getBinaryStream("actserializedUserAttributes");
            Map<String, String> actUserAttributes = xmlImport.getStringMapAndClose(stream);
            // Grouping items take their group from the refgroup and group name columns of the
            // grouping query; other types read the wl_act columns.
            if (!"de.bellero.ActivityGroupReference".equals(type)) {
                long instanceID_h = rs.getLong("instanceID_h");
                long instanceID_l = rs.getLong("instanceID_l");
                long instLogId_h = rs.getLong("instanceLogId_h");
                long instLogId_l = rs.getLong("instanceLogId_l");
                boolean logIdNull = rs.wasNull();
                long baseTempalateID_h = rs.getLong("baseTemplateID_h");
                long baseTempalateID_l = rs.getLong("baseTemplateID_l");

                int nodeID = rs.getInt("nodeID");
                int iteration = rs.getInt("iteration");

                String execManUriString = rs.getString("executionManagerURIs");
                URI[] executionManagerURIs = UriTools.getURIsFromString(execManUriString, logger);

                String runtimeManUriString = rs.getString("runtimeManagerURIs");
                URI[] runtimeManagerURIs = null;
                if (rs.wasNull()) {
                    runtimeManagerURIs = null;
                } else {
                    runtimeManagerURIs = UriTools.getURIsFromString(runtimeManUriString, logger);
                }

                EBPType ebpType = EBPType.valueOf(rs.getByte("ebpType"));
                boolean isSuspensable = rs.getBoolean("isSuspensable");
                boolean isResetable = rs.getBoolean("isResetable");
                boolean isCloseable = rs.getBoolean("isCloseable");
                boolean supportViewOnly = rs.getBoolean("supportsViewOnly");
                String executableComponentName = rs.getString("executableComponentName");
                String guiContextID = rs.getString("guiContextID");

                UUID instanceID = new UUID(instanceID_h, instanceID_l);
                UUID instLogId = null;
                if (!logIdNull) {
                    instLogId = new UUID(instLogId_h, instLogId_l);
                }
                UUID baseTemplateID = new UUID(baseTempalateID_h, baseTempalateID_l);
                ExecutionControlProperties execControlProps = new ExecutionControlProperties(isSuspensable, isResetable, isCloseable);

                if (type.equals("de.bellero.ADEPT2ActivityReference")) {
                    if (null == guiContextID) {
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg = "Retrieved an ADEPT2Activity without a valid GUI context ID";
                            logger.warning(msg);
                        }
                    }
                    actRef = new ADEPT2ActivityReference(ebpType, instanceID, instLogId, baseTemplateID,
                            nodeID, iteration, executableComponentName, guiContextID, supportViewOnly,
                            executionManagerURIs, runtimeManagerURIs, execControlProps, actUserAttributes);
                } else if (type.equals("de.bellero.LWPActivityReference")) {
                    actRef = new LWPActivityReference(instanceID, instLogId, baseTemplateID, nodeID,
                            iteration, executionManagerURIs, runtimeManagerURIs, execControlProps, actUserAttributes);
                } else if (type.equals("de.bellero.TLPInstanceReference")) {
                    actRef = new TLPInstanceReference(instanceID, instLogId, executionManagerURIs, baseTemplateID,
                            null);
                }
            } else {
                long groupId_h = rs.getLong("refgroupID_h");
                long groupId_l = rs.getLong("refgroupID_l");
                String groupName = rs.getString("groupName");
                String groupExecContext = SQLTools.getString(rs, "groupExecutionContext", null);

                UUID refGroupId = new UUID(groupId_h, groupId_l);
                actRef = new ActivityGroupReference(refGroupId, groupName, groupExecContext, actUserAttributes);
            }
        }

        // The stored state string is turned back into the enum by name, so it must match a
        // WorklistItemState constant, or Enum.valueOf throws.
        return wlm.createInternalWorklistItem(worklistItemID, title, desc, actRef, iconId, groupId, staffAssignmentRule, WorklistConstants.WorklistItemState.valueOf(state), suppressed, worklistIDs, stateWorklistIDs, individualSettings, priority, complexity, actDate, assignmentDate, qa, escalationDate, dueDate, escLevel,
                escalationID, delLevel, delegationID, delegationHistory, repliedEnquiry, enquiryStack, distribID, procType, procVersion, procTemplate, procInstance, supportedPlugins, pluginDatas, parameter, userAttributes, substitutionOriginators);
    }

    /**
     * Walks rows sorted by item and worklist and adds them to the given map. A new inner map
     * starts when the item changes, and a new originator set when the worklist changes. Example:
     * rows (X,W1,a), (X,W1,b), (X,W2,c) give X mapped to W1 with {a,b} and W2 with {c}.
     */
    private void getSubstitutionOriginatorFromResultSet(ResultSet rs, Map<UUID, Map<UUID, Set<QualifiedAgent>>> substitutionOriginators) throws SQLException {
        UUID currentItemID = null;
        UUID currentWorklistID = null;
        Map<UUID, Set<QualifiedAgent>> currentItemMap = null;
        Set<QualifiedAgent> currentSubstitutionOriginators = null;

        while (rs.next()) {
            long itemID_h = rs.getLong("itemID_h");
            long itemID_l = rs.getLong("itemID_l");
            long worklistID_h = rs.getLong("worklistID_h");
            long worklistID_l = rs.getLong("worklistID_l");

            UUID newItemID = new UUID(itemID_h, itemID_l);
            UUID newWorklistID = new UUID(worklistID_h, worklistID_l);

            if (currentItemID == null || !currentItemID.equals(newItemID)) {
                currentItemID = newItemID;
                currentItemMap = new HashMap<UUID, Set<QualifiedAgent>>();
                substitutionOriginators.put(currentItemID, currentItemMap);
                // Resetting the worklist forces a new set for the next item, even when its first
                // worklist equals the previous item's last one.
                currentWorklistID = null;
            }
            if (currentWorklistID == null || !currentWorklistID.equals(newWorklistID)) {
                currentWorklistID = newWorklistID;
                currentSubstitutionOriginators = new HashSet<QualifiedAgent>();
                if (currentItemMap != null) {
                    currentItemMap.put(currentWorklistID, currentSubstitutionOriginators);
                }
            }
            Long absentAgentID = rs.getLong("absentAgentID");
            Long absentOrgPositionID = rs.getLong("absentOrgPositionID");
            String absentAgentName = rs.getString("absentAgentName");
            String absentOrgPositionName = rs.getString("absentOrgPositionName");
            QualifiedAgent agent = QualifiedAgent.create(absentAgentID.longValue(), absentAgentName, absentOrgPositionID.longValue(), absentOrgPositionName);

            if (currentSubstitutionOriginators != null)
                currentSubstitutionOriginators.add(agent);
        }
    }
}
