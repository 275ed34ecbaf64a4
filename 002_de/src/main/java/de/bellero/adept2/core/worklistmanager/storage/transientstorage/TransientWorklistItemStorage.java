/*
 * Keeps internal worklist items in memory, keyed by UUID, together with side maps from items to
 * EBP instance references and the bookkeeping for activity groups, so everything is lost on
 * restart. Most reads and writes of these maps go through one read-write lock. Editing an item
 * uses a separate per-item session lock from an optimistic lock manager. The expected sequence is
 * lock item, startTransaction, finishTransaction, unlock. Groups come from getOrCreateGroup;
 * createInternalGroupingItem then adds per-worklist grouping items, and removing the last member
 * of a group also removes the group and its grouping items.
 */
package de.bellero.adept2.core.worklistmanager.storage.transientstorage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.IllegalLockStateException;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.Adept2EbpRefProperties;
import de.bellero.adept2.model.worklistmodel.GroupActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItemProperties;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.OptimisticObjectLockManager;
import de.bellero.adept2.util.threading.ThreadTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of WorklistItemStorage using only transient data structures. Upon restart all data is lost.
 */
public class TransientWorklistItemStorage implements WorklistItemStorage
{
	/**
	 * Guards every map and set in this class except where a method reads without it. The
	 * transaction methods also take the write lock so that lock-manager checks and the transaction
	 * map change together.
	 */
	protected final ReentrantReadWriteLock worklistItemsLock;
	/**
	 * Item store keyed by item ID. Callers change the item objects held here directly, which is
	 * why updateInternalWorklistItem writes nothing back.
	 */
	protected final Map<UUID, InternalWorklistItem> worklistItems;
	/**
	 * Item ID to EBP instance reference. Lookup by reference is a linear scan over this map, done
	 * in getInternalWorklistItemID.
	 */
	protected final Map<UUID, EBPInstanceReference> worklistItemsToEBP;
	
	/**
	 * Per-item session locks, keyed by item ID with the session token as owner. These are
	 * independent of worklistItemsLock and may be held across many calls.
	 */
	protected final ObjectLockManager<UUID, SessionToken> lockManager;
	/**
	 * Milliseconds to wait in getLockForObject; TransientWorklistManagerStorage passes 60000, one
	 * minute.
	 */
	protected final long lockTimeout;
	
	/**
	 * IDs of items created or restored with initialUpdate set. The set is emptied each time
	 * getInitialWorklistItems hands it out.
	 */
	private final Set<UUID> itemIdsWhileInitialUpdate;
	/**
	 * At most one StorageTransaction per item ID; the entry exists from the first startTransaction
	 * until the nesting count drops to zero.
	 */
	protected final Map<UUID, StorageTransaction> transactions;
	
	protected final TransientWorklistManagerStorage worklistManagerStorage;
	
	/**
	 * Maps a (group name, execution context) pair to its group ID; groupDetails holds the reverse
	 * mapping, and both are written together.
	 */
	protected final Map<Pair<String, String>, UUID> groupIds;
	protected final Map<UUID, Pair<String, String>> groupDetails;
	/**
	 * Group ID to a map of worklist ID to that worklist's grouping item for the group.
	 */
	protected final Map<UUID, Map<UUID, InternalWorklistItem>> groupingItems;
	/**
	 * Group ID to the items whose getGroupId names that group. When this set empties,
	 * removeInternalWorklistItem drops the whole group.
	 */
	protected final Map<UUID, Set<InternalWorklistItem>> groupItems;
	
	/** logger */
	protected final Logger logger;
	
	public TransientWorklistItemStorage(TransientWorklistManagerStorage worklistManagerStorage, long lockTimeout, LogService logService)
	{
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
		this.worklistItemsLock = new ReentrantReadWriteLock();
		this.worklistItems = new HashMap<UUID, InternalWorklistItem>();
		this.worklistItemsToEBP = new HashMap<UUID, EBPInstanceReference>();
		try
		{
			Logger olmLogger = logService.getClassSpecificJulLogger(OptimisticObjectLockManager.class);
			// Building the lock manager can throw InvocationTargetException while it instantiates
			// the lock count and lock classes. The exception is logged and rethrown unchecked, so
			// a storage is never constructed without a lock manager.
			this.lockManager = new OptimisticObjectLockManager<UUID, SessionToken>(SessionLock.UpwardSubtreeLockCount.class, SessionLock.class, "worklist manager item storage", olmLogger);
		}
		catch (InvocationTargetException ite)
		{
			String msg = "Can not instantiate object lock manager for synchronising storage of worklist items. There were problems instantiating the lock count manager and/or the session locks.";
			this.logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}
		this.lockTimeout = lockTimeout;
		
		this.transactions = new HashMap<UUID, TransientWorklistItemStorage.StorageTransaction>();
		
		this.itemIdsWhileInitialUpdate = new HashSet<UUID>( );
		
		this.worklistManagerStorage = worklistManagerStorage;
		this.groupIds = new HashMap<Pair<String, String>, UUID>();
		this.groupDetails = new HashMap<UUID, Pair<String, String>>();
		this.groupingItems = new HashMap<UUID, Map<UUID, InternalWorklistItem>>();
		this.groupItems = new HashMap<UUID, Set<InternalWorklistItem>>();
	}

	
	/**
	 * Double-checked lookup: a read lock for the common case, then a write lock to create the
	 * group. An empty or missing execution context becomes null, so ("g", "") and ("g", null)
	 * resolve to the same group ID.
	 */
	@Override
	public UUID getOrCreateGroup(String groupName, String groupExecContext) throws DataSourceException
	{
		UUID ret = null;
		if (!StringTools.hasValue(groupExecContext))
			groupExecContext = null;

		Pair<String, String> pair = Pair.pair(groupName, groupExecContext);
		this.worklistItemsLock.readLock().lock();
		try
		{
			if (this.groupIds.containsKey(pair))
				ret = this.groupIds.get(pair);
		}
		finally
		{
			this.worklistItemsLock.readLock().unlock();
		}
		if (null == ret)
		{
			// Recheck under the write lock, because another thread may have created the same pair
			// between releasing the read lock and acquiring the write lock. Without the recheck,
			// two IDs could exist for one pair.
			this.worklistItemsLock.writeLock().lock();
			try
			{
				if (this.groupIds.containsKey(pair))
					ret = this.groupIds.get(pair);
				else
				{
					ret = UUIDTools.createRandomUUID();
					this.groupIds.put(pair, ret);
					this.groupDetails.put(ret, pair);
					// Empty grouping and member containers are registered here because
					// createOrRestoreInternalWorklist only adds to groups whose containers already
					// exist.
					Map<UUID, InternalWorklistItem> groupingMap = new HashMap<UUID, InternalWorklistItem>();
					Set<InternalWorklistItem> groupSet = new HashSet<InternalWorklistItem>();
					this.groupingItems.put(ret, groupingMap);
					this.groupItems.put(ret, groupSet);
				}
			}
			finally
			{
				this.worklistItemsLock.writeLock().unlock();
			}
		}
		return ret;
	}
	
	/**
	 * Builds a new item whose activity reference points at the group and copies the template
	 * item's display and scheduling fields. It returns null when groupId was never created by
	 * getOrCreateGroup. The EBP reference is null, so a fresh ID is always generated and the
	 * Boolean in the pair is null.
	 */
	@Override
	public Pair<InternalWorklistItem, Boolean> createInternalGroupingItem(SessionToken session, InternalWorklistItem item, UUID groupId,
			UUID parentGroup, String sar, UUID worklistId, boolean initialUpdate) throws DataSourceException
	{
		Pair<InternalWorklistItem, Boolean> ret = null;
		ActivityReference gar = createGroupActivityReference( groupId );
		if( null != gar )
		{
			ExecutionFactory ef = this.worklistManagerStorage.getExecutionFactory();
			// All five arguments are null, giving the grouping item a parameter context with
			// nothing set.
			ParameterDataContext pdc = ef.createParameterDataContext(null, null, null, null, null);
			ret = this.createOrRestoreInternalWorklist(item.getTitle(), item.getDescription(), 
					gar, item.getIconID(), parentGroup, sar, worklistId, item.getState(), 
					item.isSuppressed(), item.getPriority(), item.getComplexity(), 
					item.getActivationDate(), item.getEscalationDate(), item.getDueDate(), 
					item.getEscalationHandlingProcedureID(), item.getDelegationHandlingProcedureID(), 
					item.getDistributionHandlingProcedureID(), item.getProcessType(), 
					item.getProcessTemplateVersion(), item.getProcessTemplateName(), 
					item.getProcessInstanceName(), item.getSupportedPlugins(), item.getPluginDatas(), 
					pdc, item.getUserAttributes(), null, initialUpdate);
		}
		return ret;
	}


	/**
	 * Reads groupDetails without taking worklistItemsLock. Returns null for an unknown group ID,
	 * which makes createInternalGroupingItem return null.
	 */
	protected GroupActivityReference createGroupActivityReference( UUID groupId )
	{
		GroupActivityReference ret = null;
		Pair<String, String> pair = this.groupDetails.get( groupId );
		if( null != pair )
		{
			ret = new ActivityGroupReference(groupId, pair.getFirst(), pair.getSecond(), null);
		}
		return ret;
	}
	
	@Override
	public Pair<InternalWorklistItem, Boolean> createInternalWorklistItem(SessionToken session,
			String name, String description, ActivityReference actRef, UUID iconId, UUID groupId,
			String staffAssignmentRule, WorklistConstants.WorklistItemState state, boolean suppressed, int priority,
			long complexity, long activationDate, long escalationDate, long dueDate,
			String escalationHandlingProcedureId, String delegationHandlingProcedureId,
			String distributionHandlingProcedureId, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			ParameterDataContext parameterDataContext, Map<String, String> userAttributes,
			EBPInstanceReference ebpInstanceReference, boolean initialUpdate)
			throws DataSourceException
	{
		// Passes a null worklist ID, so a plain item is never entered into a per-worklist grouping
		// map under a real worklist ID.
		return this.createOrRestoreInternalWorklist(name, description,
				actRef, iconId, groupId, staffAssignmentRule, null, state, suppressed, priority, complexity,
				activationDate, escalationDate, dueDate, escalationHandlingProcedureId, delegationHandlingProcedureId,
				distributionHandlingProcedureId, processType, processTemplateVersion, processTemplateName,
				processInstanceName, supportedPlugins, pluginDatas, parameterDataContext, userAttributes,
				ebpInstanceReference, initialUpdate);
	}
	
	
	/**
	 * When ebpInstanceReference already maps to a stored item, that item is reused as it is, the
	 * passed field values are ignored, and the returned flag equals initialUpdate. Otherwise a new
	 * item with a random ID is created and the flag is null. Either way the item is then
	 * (re)registered in every map under the write lock.
	 */
	protected Pair<InternalWorklistItem, Boolean> createOrRestoreInternalWorklist(String title, String description,
		ActivityReference activityReference, UUID iconId, UUID groupId, String staffAssignmentRule, UUID worklistId, WorklistConstants.WorklistItemState state, boolean suppressed,
		int priority, long complexity, long activationDate, long escalationDate, long dueDate,
		String escalationHandlingProcedureId, String delegationHandlingProcedureId,
		String distributionHandlingProcedureId, String processType, String processTemplateVersion,
		String processTemplateName, String processInstanceName, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, ParameterDataContext parameterDataContext, Map<String, String> userAttributes,
		EBPInstanceReference ebpInstanceReference, boolean initialUpdate)
		throws DataSourceException
	{
		UUID worklistItemID = null;
		// This lookup scans all EBP entries under the read lock, then releases it before the write
		// lock below is taken.
		if(null != ebpInstanceReference)
			worklistItemID = this.getInternalWorklistItemID(ebpInstanceReference);
		
		Boolean changed;
		InternalWorklistItem item;
		if (worklistItemID != null)
		{
			//if restored, the item is flagged as changed depending on the initialUpdate flag
			changed = initialUpdate;
			item = this.getInternalWorklistItemReadonly(worklistItemID);
		}
		else
		{
			worklistItemID = UUIDTools.createRandomUUID();
			changed = null;
			
			WorklistModelFactory wmf = this.worklistManagerStorage.getWorklistModelFactory();
			// New items start with no worklist IDs, empty sets and lists, and zero for several
			// counters and timestamps; only the caller's values are carried over.
			item = wmf.createInternalWorklistItem(worklistItemID, title, description, activityReference, iconId,
					groupId, staffAssignmentRule, state, suppressed, new UUID[0], null, new HashSet<>(), priority,
					complexity, activationDate, 0L, null, escalationDate, dueDate, 0, escalationHandlingProcedureId, 0, delegationHandlingProcedureId,
					new ArrayList<>(), null, new ArrayList<>(),
					distributionHandlingProcedureId, processType, processTemplateVersion, processTemplateName,
					processInstanceName, supportedPlugins, pluginDatas, parameterDataContext, userAttributes, null);
		}
		
		this.worklistItemsLock.writeLock().lock();
		try
		{
			this.worklistItems.put(item.getID(), item);
			if(null != ebpInstanceReference)
				this.worklistItemsToEBP.put(item.getID(), ebpInstanceReference);
			
			ActivityReference actRef = item.getActivityReference();
			// Grouping items are recognised by this type string. They are stored under worklistId
			// in their group's grouping map, replacing any previous grouping item for that
			// worklist. Unknown groups are skipped silently.
			if( "de.bellero.ActivityGroupReference".equals(actRef.getActivityReferenceType()))
			{
				Map<UUID, InternalWorklistItem> groupingMap = this.groupingItems.get(((GroupActivityReference)actRef).getGroupId());
				if( null != groupingMap )
				{
					groupingMap.put(worklistId, item);
				}
			}
			
			// Membership is only recorded when the group's set exists, so items naming an
			// unregistered group ID are stored but never appear in getGroupItems.
			if( null != item.getGroupId() )
			{
				Set<InternalWorklistItem> group = this.groupItems.get(item.getGroupId());
				if( null != group )
				{
					group.add(item);
				}
			}
			// A restored item is added again; since this is a set, duplicates collapse.
			if (initialUpdate)
				this.itemIdsWhileInitialUpdate.add(item.getID());
		}
		finally
		{
			this.worklistItemsLock.writeLock().unlock();
		}
		return new Pair<InternalWorklistItem, Boolean>(item, changed);
	}


	
	/**
	 * The item is locked before it is read. For an unknown ID the lock is still taken and null is
	 * returned, so the caller must still unlock.
	 */
	@Override
	public InternalWorklistItem getAndLockInternalWorklistItem(SessionToken session,
			UUID worklistItemID) throws DataSourceException, LockException
	{
		this.lockInternalWorklistItem(session, worklistItemID);
		return this.getInternalWorklistItemReadonly(worklistItemID);
	}
	
	/**
	 * Returns null without locking when the group has no grouping item for this worklist.
	 * Otherwise it locks by the grouping item's own ID and re-reads the item from the main map.
	 */
	@Override
	public InternalWorklistItem getAndLockInternalGroupingItem(SessionToken session,
			UUID groupId, UUID worklistId)
			throws DataSourceException, LockException
	{
		InternalWorklistItem ret = this.getInternalGroupingItem( groupId, worklistId );
		if( null != ret )
			ret = this.getAndLockInternalWorklistItem(session, ret.getID());
		return ret;
	}

	/**
	 * Reads groupingItems without taking worklistItemsLock; a null worklistId finds an entry
	 * stored under the null key.
	 */
	protected InternalWorklistItem getInternalGroupingItem(UUID groupId, UUID worklistId)
	{
		InternalWorklistItem ret = null;
		Map<UUID, InternalWorklistItem> groupings = this.groupingItems.get(groupId);
		if( null != groupings )
		{
			ret = groupings.get(worklistId);
		}
		return ret;
	}
	
	@Override
	public InternalWorklistItem getInternalWorklistItemReadonly(UUID worklistItemID) throws DataSourceException
	{
		// Only the map read is guarded; the returned item is shared and not copied.
		this.worklistItemsLock.readLock().lock();
		InternalWorklistItem worklistItem;
		try
		{
			worklistItem = this.worklistItems.get(worklistItemID);
		}
		finally
		{
			this.worklistItemsLock.readLock().unlock();
		}
		return worklistItem;
	}

	@Override
	public void lockInternalWorklistItem(SessionToken session, UUID worklistItemID)
	{
		// Waits up to lockTimeout without holding worklistItemsLock, so a blocked waiter does not
		// stall other storage calls.
		logger.fine(String.format("Session '%s' aquiring lock for worklist item '%s'", session, worklistItemID));
		try
		{
			this.lockManager.getLockForObject(true, session, worklistItemID, lockTimeout);
		}
		catch (java.lang.InterruptedException ie)
		{
			String msg = "Interrupted while waiting to lock worklist item '%s' for session '%s'.";
			msg = String.format(msg, worklistItemID, session);
			throw new InternalServiceException(msg, ie);
		}
		catch (java.util.concurrent.TimeoutException te)
		{
			// A timeout is treated as a likely deadlock. All thread stacks are dumped to stderr
			// before InvalidServiceStateException is thrown.
			String msg = "Got a timeout while waiting to lock the internal worklist item '%s' for session '%s'. This is possibly a deadlock.";
			msg = String.format(msg, worklistItemID, session);
			System.err.println("Possible deadlock in the worklist item storage, dumping all threads.");
			ThreadTools.dumpAllThreads(System.err);

			throw new InvalidServiceStateException(msg, te);
		}
	}

	@Override
	public void unlockInternalWorklistItem(SessionToken session, UUID worklistItemID) throws LockException
	{
		this.worklistItemsLock.writeLock().lock();
		try
		{
			logger.fine(String.format("Session '%s' releasing lock for worklist item '%s'", session, worklistItemID));
			
			// Releases this session's lock on the item while holding the write lock, so a
			// concurrent startTransaction cannot slip in between the release and the check below.
			this.lockManager.unlockObject(true, session, worklistItemID);
			
			// If the session holds no lock after the release but a transaction entry still exists,
			// the lock/transaction order was broken. This is logged as severe and, with assertions
			// enabled, fails.
			if (!this.lockManager.hasLock(true, session, worklistItemID) && this.transactions.containsKey(worklistItemID))
			{
				String msg = "Released Lock on worklist item %s but there is still a transaction active!";
				msg = String.format(msg, worklistItemID);
				logger.log(Level.SEVERE, msg);
				assert false : msg;
			}
		}
		finally
		{
			this.worklistItemsLock.writeLock().unlock();
		}
	}

	/**
	 * Starts or increments a transaction. Only one Transaction can be active for a worklist item. 
	 * @param session
	 * @param worklistItemID
	 * @throws LockException
	 */
	@Override
	public void startTransaction(SessionToken session, UUID worklistItemID) throws LockException
	{
		this.worklistItemsLock.writeLock().lock();
		
		try {
			// A transaction may only start while the session holds the item's lock; otherwise
			// IllegalLockStateException is thrown and no entry is created.
			if (!this.lockManager.hasLock(true, session, worklistItemID)) {
				String message = String.format("Session '%s' is not holiding any lock on worklist Item '%s'!", session, worklistItemID);
				logger.log(Level.SEVERE, message);
				throw new IllegalLockStateException(session, worklistItemID, "InternalWorklistItemUpdate");
			}
			
			StorageTransaction transaction = this.transactions.get(worklistItemID);
			
			if (transaction == null)
			{
				transaction = new StorageTransaction();
				transactions.put(worklistItemID, transaction);
			}
			
			// Nested starts share one entry: two calls on the same item give a count of 2, and two
			// finishTransaction calls are then needed to close it.
			transaction.incrementTransactionCount();
		}
		finally
		{
			this.worklistItemsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Decrements the current transaction for a worklist item and in case this is the last transaction, updates the item if it has changes.<br>
	 * The session needs to have an active lock on the internal worklist item.
	 * @param session
	 * @param worklistItemID
	 * @throws DataSourceException
	 * @throws LockException
	 */
	@Override
	public void finishTransaction(SessionToken session, UUID worklistItemID) throws LockException, DataSourceException
	{
		this.worklistItemsLock.writeLock().lock();
		try
		{
			// Same lock precondition as startTransaction; an unlocked finish throws before the
			// count is touched.
			if (!this.lockManager.hasLock(true, session, worklistItemID)) {
				String message = String.format("Session '%s' is not holiding any lock on worklist Item '%s'!", session, worklistItemID);
				logger.log(Level.SEVERE, message);
				throw new IllegalLockStateException(session, worklistItemID, "InternalWorklistItemUpdate");
			}
			StorageTransaction transaction = this.transactions.get(worklistItemID);
			// A finish without a matching start throws IllegalArgumentException, leaving the count
			// unchanged.
			if (transaction == null)
				throw new IllegalArgumentException(String.format("No Active Transaction for Worklist Item %s", worklistItemID));
						
			// With a count of 2, the first finish leaves 1 and keeps the entry. The second finish
			// reaches 0, removes the entry and, if changed() was called on it, runs
			// updateInternalWorklistItem.
			if (!transaction.decrementTransactionCount())
			{	
				this.transactions.remove(worklistItemID);
				
				if (transaction.hasChanges())
				{
					InternalWorklistItem item = getInternalWorklistItemReadonly(worklistItemID);			
					updateInternalWorklistItem(session, item);
				}	
			}
			
			// Runs after every finish, not only the last. If the item has already been removed
			// from the map, the method returns here with any transaction entry already dropped.
			InternalWorklistItem item = getInternalWorklistItemReadonly(worklistItemID);	
			if (item == null)
				return;
			
			// Calls getChangedProperties(true) on the item, and on its activity reference below,
			// whenever they implement these property interfaces; the returned values are
			// discarded.
			if (item instanceof InternalWorklistItemProperties)
			{
				((InternalWorklistItemProperties) item).getChangedProperties(true);
			}
			
			ActivityReference ar = item.getActivityReference();
			if (ar instanceof Adept2EbpRefProperties)
			{
				((Adept2EbpRefProperties) ar).getChangedProperties(true);
			}
		}
		finally
		{
			this.worklistItemsLock.writeLock().unlock();
		}
	}
    
	@Override
	public UUID getInternalWorklistItemID(EBPInstanceReference ebpInstanceReference)
	{
		this.worklistItemsLock.readLock().lock();
		try
		{
			// Returns the first item whose stored reference equals the argument. A null argument
			// never matches, because equals is called on the stored value.
			for (Map.Entry<UUID, EBPInstanceReference> e : this.worklistItemsToEBP.entrySet())
			{
				if (e.getValue().equals(ebpInstanceReference))
				{
					return e.getKey();
				}
			}
		}
		finally
		{
			this.worklistItemsLock.readLock().unlock();
		}
		return null;
	}
	
	@Override
	public EBPInstanceReference getEBPInstanceReference(UUID worklistItemID) throws DataSourceException
	{	
		this.worklistItemsLock.readLock().lock();
		EBPInstanceReference ebpInstanceReference;
		try
		{
			// Null when the item has no EBP reference or is unknown.
			ebpInstanceReference = this.worklistItemsToEBP.get(worklistItemID);
		}
		finally
		{
			this.worklistItemsLock.readLock().unlock();
		}
		return ebpInstanceReference; 
	}
	
	@Override
	public List<InternalWorklistItem> getGroupItems(UUID groupId, UUID worklistId)
	{
		this.worklistItemsLock.readLock().lock();
		try
		{
			List<InternalWorklistItem> ret = null;
			Set<InternalWorklistItem> items = this.groupItems.get(groupId);
			// Returns null, not an empty list, when the group is unknown or has no members. A list
			// can still come back empty if no member belongs to worklistId.
			if (null != items && 0 < items.size())
			{
				ret = new ArrayList<InternalWorklistItem>(items.size());
				for (InternalWorklistItem item : items)
				{
					// A null worklistId returns every member. Otherwise only items whose
					// getWorklistIds(true) contains that ID are returned.
					if (null == worklistId || ArrayTools.contains(item.getWorklistIds(true), worklistId))
					{
						ret.add(item);
					}
				}
			}
			return ret;
		}
		finally
		{
			this.worklistItemsLock.readLock().unlock();
		}
	}
	
	@Override
	public void updateInternalWorklistItem(SessionToken session, InternalWorklistItem item)
			throws DataSourceException, LockException
					{
		// Only enforces that the caller holds the item's lock. The stored object is the same
		// instance callers modify, so there is nothing to copy back.
		if (!this.lockManager.hasLock(true, session, item.getID()))
		{
			String message = String.format("Session '%s' is not holding any lock on worklist Item '%s'!", session, item.getID());
			logger.log(Level.SEVERE, message);
			throw new IllegalLockStateException(session, item.getID(), "InternalWorklistItemUpdate");
		}
		//do nothing, data already in the hashmap
		return;
				}
	
	@Override
	public void removeInternalWorklistItem(SessionToken session, InternalWorklistItem item)
			throws DataSourceException
	{
		this.worklistItemsLock.writeLock().lock();
		try
		{
			// Items whose group ID has no set registered are removed from the item maps only.
			if( null != item.getGroupId() )
			{
				// Removal relies on the item's equals/hashCode matching the instance stored in the
				// set.
				Set<InternalWorklistItem> group = this.groupItems.get(item.getGroupId());
				if( null != group )
					group.remove(item);
				// Once the last member leaves, the group is dropped from all four group maps.
				// groupings is non-null here because getOrCreateGroup always creates both
				// containers together.
				if( null != group && 0 >= group.size() )
				{
					Map<UUID, InternalWorklistItem> groupings = this.groupingItems.remove(item.getGroupId());
					this.groupItems.remove(item.getGroupId());
					Pair<String, String> details = this.groupDetails.remove(item.getGroupId());
					this.groupIds.remove(details);
					for( InternalWorklistItem grouping : groupings.values() )
					{
						// Each grouping item is removed by a recursive call. This re-enters the
						// write lock, which ReentrantReadWriteLock allows for the owning thread.
						this.removeInternalWorklistItem(session, grouping);
					}
				}
			}
			
			UUID itemId = item.getID();
			// Session locks and transaction entries for the removed item are left untouched.
			this.worklistItems.remove(itemId);
			this.worklistItemsToEBP.remove(itemId);
		}
		finally
		{
			this.worklistItemsLock.writeLock().unlock();
		}
	}
	
	@Override
	public UUID[] getInternalWorklistItems()
	{
		this.worklistItemsLock.readLock().lock();
		try
		{
			// Returns a snapshot array, so callers can iterate after the read lock is released.
			return this.worklistItems.keySet().toArray(new UUID[this.worklistItems.size()]);
		}
		finally
		{
			this.worklistItemsLock.readLock().unlock();
		}
	}
	
	/**
	 * only called after initial update
	 */
	@Override
	public Set<UUID> getInitialWorklistItems()
	{
		// Copies and then clears without taking worklistItemsLock. TransientWorklistManagerStorage
		// also calls this to discard the set when an initial update is aborted or checked for
		// inconsistencies.
		Set<UUID> ret = new HashSet<UUID>(this.itemIdsWhileInitialUpdate);
		this.itemIdsWhileInitialUpdate.clear();//clear is safe because we are in initial update, when this method is called
		return ret;
	}
	
	
	/**
	 * Nesting counter plus a change flag for one item. It does no synchronisation itself; this
	 * class only touches it under worklistItemsLock's write lock.
	 */
	public static final class StorageTransaction
	{
		private int transactionCount = 0;
		private boolean changes = false;
		
		public boolean hasChanges() 
		{
			return changes;
		}
		
		/**
		 * Once set, the flag stays true until the transaction entry is discarded on the final
		 * finishTransaction.
		 */
		public void changed()
		{
			changes = true;
		}
		
		public void incrementTransactionCount()
		{
			transactionCount++;
		}
		
		
		/**
		 * 
		 * @return true if there still are running transactions
		 */
		public boolean decrementTransactionCount()
		{
			// Returns true while transactions remain open: a count of 2 becomes 1 and returns
			// true, while 1 becomes 0 and returns false.
			transactionCount--;			
			return transactionCount > 0;
		}
	}
}
