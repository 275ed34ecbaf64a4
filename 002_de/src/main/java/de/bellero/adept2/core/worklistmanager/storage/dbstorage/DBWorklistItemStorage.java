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

public class DBWorklistItemStorage implements WorklistItemStorage {
	/** The transaction which can be done on a worklist item. */
	public static final class StorageTransaction {
		/** Counts the nested transactions. */
		private final AtomicInteger transactionCount;
		/** The worklist item updated by this transaction. */
		private InternalWorklistItem worklistItem;

		/** Creates a new worklist item transaction. */
		public StorageTransaction() {
			this.transactionCount = new AtomicInteger(0);
			this.worklistItem = null;
		}

		/** Returns true if the transaction contains changes. */
		public boolean hasChanges() {
			// A transaction counts as changed only once an updated item has been set; a started
			// transaction without a set item reports no changes.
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
			// A return of true means an outer transaction on the same item is still open, so the
			// caller must not flush or drop the transaction yet. Example: two starts give a count
			// of 2, the first decrement yields 1 and returns true, the second yields 0 and returns
			// false.
			int i = transactionCount.decrementAndGet();
			return (i > 0);
		}

		/** Returns the changes to the worklist item. */
		public InternalWorklistItem getWorklistItem() {
			return worklistItem;
		}

		/** Sets the changes to the worklist item. */
		public void setWorklistItemUpdate(InternalWorklistItem worklistItem) {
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
		logger = logService.getClassSpecificJulLogger(this.getClass());

		this.worklistItemsLock = new ReentrantReadWriteLock();
		this.lockTimeout = lockTimeout;

		this.transactions = new HashMap<>();

		this.itemIDs = new HashSet<>();
		this.itemIdsWhileInitialUpdate = new HashSet<>();

		try {
			Logger olmLogger = logService.getClassSpecificJulLogger(OptimisticObjectLockManager.class);
			// Creating the lock manager instantiates lock classes reflectively; a failure there is
			// unrecoverable and ends construction with an internal service exception.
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
			ExtendedConnection con = txMgr.startTransaction(true);
			try {
				try {
					// The URI column type depends on the database system and is read once here,
					// since the final field must be set before the caches are filled.
					this.emUriType = SQLConstants.getEmUriType(con);
				}
				catch (SQLException e) {
					String msg = "Cannot retreive the worklist item IDs. An error occurred during a database access";
					throw new DataSourceException(msg, e);
				}

				// The ID cache is filled before the item cache, inside the same read-only
				// transaction opened above.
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
				// The transaction is closed in every case, also after a failure while filling the
				// caches, where it was never finished.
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

		// The write lock serialises look-up and insert, so two threads cannot create two groups
		// for the same name and context.
		worklistItemsLock.writeLock().lock();
		try {
			// Empty and blank execution contexts are normalised to null, so they map to the same
			// cache key and the same database row as an absent context.
			if (!StringTools.hasValue(groupExecContext)) {
				groupExecContext = null;
			}

			UUID ret = groupIds.get(Pair.pair(groupName, groupExecContext));
			if (null == ret) {

				ExtendedConnection con = null;
				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					con = txMgr.startTransaction(false);
					try {
						// The query text depends on whether the context is null, because an SQL
						// comparison with NULL needs a different form than one with a value;
						// parameter 2 is therefore bound only when a context is given.
						String sql = SQLTools.getPreparedRespNulls(SQLConstants.QUERY_GET_GROUP_BY_NAME,
								"groupExecutionContext", groupExecContext);

						stmt = con.prepareStatement(sql);
						stmt.setString(1, groupName);

						if (null != groupExecContext) {
							stmt.setString(2, groupExecContext);
						}

						rs = stmt.executeQuery();

						if (rs.next()) {
							// A UUID is stored as two long columns, most significant bits first,
							// matching the order in which it is written at the insert below.
							ret = new UUID(rs.getLong(1), rs.getLong(2));
						}

						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);

						// When no row exists, a new random ID is created and stored; the name and
						// context pair is not put into the in-memory group map here.
						if (null == ret) {
							ret = UUIDTools.createRandomUUID();

							stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUP);
							stmt.setLong(1, ret.getMostSignificantBits());
							stmt.setLong(2, ret.getLeastSignificantBits());
							stmt.setString(3, groupName);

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
			groupItem = getInternalGroupingItem(groupId, worklistId);
			if (groupItem != null) {
				// During the initial update, items found again are marked as touched and
				// re-registered as live, so that items not touched afterwards can be told apart.
				if (initialUpdate) {
					setWorklistItemTouchedDuringInitialUpdate(groupItem.getID());
					this.itemIDs.add(groupItem.getID());
				}

				// update item data which might have changed
				groupItem.setTitle(item.getTitle());
				groupItem.setDescription(item.getDescription());
				groupItem.setState(item.getState());
				// The changed flag is exact only for items that track changed properties; all
				// others are reported as changed. A newly created item reports null instead of a
				// flag.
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
					updateInternalWorklistItemInDb(groupItem);
				}
				catch (LockException e) {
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
				ExecutionFactory ef = execFact;
				// Grouping items carry no parameter data, so an entirely empty data context is
				// attached.
				ParameterDataContext pdc = ef.createParameterDataContext(null, null, null, null, null);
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

				// Null marks a newly created item, as opposed to TRUE or FALSE for an updated
				// existing one.
				changed = null;
				if (initialUpdate) {
					// remember item
					setWorklistItemTouchedDuringInitialUpdate(groupItem.getID());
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
		GroupActivityReference ret = null;

		// Cached group details are used when present; otherwise the group is read from the
		// database. A group unknown in both yields null.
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
					// The execution context column may be NULL, in which case the reference
					// carries a null context.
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
		InternalWorklistItem worklistItem;
		Boolean changed;
		// lock the storage to be sure that no two threads create the same
		// item
		worklistItemsLock.writeLock().lock();
		try {
			// Items are matched by their EBP instance reference; a known reference updates the
			// existing item instead of creating a duplicate.
			UUID worklistItemID = getInternalWorklistItemID(ebpInstanceReference);
			if (worklistItemID != null) {
				if (initialUpdate) {
					setWorklistItemTouchedDuringInitialUpdate(worklistItemID);
					this.itemIDs.add(worklistItemID);
				}

				worklistItem = getInternalWorklistItem(worklistItemID);

				// update item data which might have changed
				worklistItem.setTitle(name);
				worklistItem.setDescription(description);
				worklistItem.setState(state);
				// The data context is replaced on each update, unlike grouping items, where only
				// title, description and state are updated.
				worklistItem.setAttachedDataContext(parameterDataContext);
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

	@Override
	public InternalWorklistItem getAndLockInternalWorklistItem(SessionToken session, UUID worklistItemID)
			throws DataSourceException, LockException {
		// The lock is acquired before reading, so the returned item reflects the state once this
		// session owns it; the read itself only takes the read lock.
		lockInternalWorklistItem(session, worklistItemID);
		return getInternalWorklistItemReadonly(worklistItemID);
	}

	@Override
	public InternalWorklistItem getAndLockInternalGroupingItem(SessionToken session, UUID groupId, UUID worklistId)
			throws DataSourceException, LockException {
		// The grouping item is looked up without the item lock first; its ID is then used to lock
		// and re-read it, so a null result means no grouping item exists for this group and
		// worklist.
		InternalWorklistItem ret = getInternalGroupingItem(groupId, worklistId);
		if (null != ret) {
			ret = getAndLockInternalWorklistItem(session, ret.getID());
		}
		return ret;
	}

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

	@Override
	public void lockInternalWorklistItem(SessionToken session, UUID worklistItemID) {
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Session '%s' aquiring lock for worklist item '%s'";
			msg = String.format(msg, session, worklistItemID);
			logger.fine(msg);
		}
		try {
			// Locks are reentrant per session; each call here must be matched by one unlock call,
			// since the lock manager counts nested locks.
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
			// The thread dump goes to standard error directly, independent of the configured
			// logger.
			System.err.println("Possible deadlock in the worklist item storage, dumping all threads.");
			ThreadTools.dumpAllThreads(System.err);
			throw new InvalidServiceStateException(msg, te);
		}
	}

	@Override
	public void unlockInternalWorklistItem(SessionToken session, UUID worklistItemID) throws LockException {
		// The write lock on the caches is taken here so that the lock check and the look-up in the
		// transaction map see a consistent state with transaction starts.
		worklistItemsLock.writeLock().lock();
		try {
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Session '%s' releasing lock for worklist item '%s'";
				msg = String.format(msg, session, worklistItemID);
				logger.fine(msg);
			}

			lockManager.unlockObject(true, session, worklistItemID);

			// Only after the last nested lock of this session is released may the item have no
			// open transaction; a transaction still registered here means its changes would be
			// left without the lock that guards them.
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

	@Override
	public void startTransaction(SessionToken session, UUID worklistItemID) throws LockException {
		worklistItemsLock.writeLock().lock();
		try {
			// A transaction may only be started by a session that already holds the lock on the
			// item, so that nested transactions of one item are never interleaved between
			// sessions.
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

			// The first start for an item creates the transaction; later starts while it is still
			// registered only raise its counter, so nested calls share one transaction.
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
}
