package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.IllegalLockStateException;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.locking.ObjectLockManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("nls")
public class DBWorklistItemStorage implements WorklistItemStorage {

	/**
	 * Collects nested storage transactions on one worklist item. Only the latest update passed to
	 * setWorklistItemUpdate is kept and written once the outermost transaction finishes.
	 */
	public static final class StorageTransaction {

		private final AtomicInteger transactionCount;
		private InternalWorklistItem worklistItem = null;

		public StorageTransaction() {
			this.transactionCount = new AtomicInteger(0);
		}

		public boolean hasChanges() {
			return worklistItem != null;
		}

		public void incrementTransactionCount() {
			transactionCount.getAndIncrement();
		}

		/**
		 * Returns true while outer transactions remain open, e.g. count 2 becomes 1 and gives
		 * true, and 1 becomes 0 and gives false.
		 */
		public boolean decrementTransactionCount() {
			int i = transactionCount.decrementAndGet();
			return (i > 0);
		}

		public InternalWorklistItem getWorklistItem() {
			return worklistItem;
		}

		public void setWorklistItemUpdate(InternalWorklistItem worklistItem) {
			this.worklistItem = worklistItem;
		}

	}

	protected final Logger logger;

	private final ReentrantReadWriteLock worklistItemsLock;

	private final ObjectLockManager<UUID, SessionToken> lockManager;

	final Map<UUID, StorageTransaction> transactions;

	protected Set<UUID> itemIDs;

	private Set<UUID> itemIdsWhileInitialUpdate;

	protected final Map<UUID, EBPInstanceReference> ebpInstances;

	protected final Map<EBPInstanceReference, UUID> worklistItemIDs;

	protected final Map<UUID, Map<UUID, InternalWorklistItem>> groups;

	protected final Map<UUID, Set<InternalWorklistItem>> groupItems;

	protected final ThreadTxManager txMgr;

	private final WorklistModelXMLImport xmlImport;

	protected final DBWorklistManagerStorage worklistManagerStorage;

	protected final int emUriType;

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

			if (transaction == null) {
				String msg = String.format("No Active Transaction for Worklist Item %s", worklistItemID);
				throw new IllegalArgumentException(msg);
			}

			if (logger.isLoggable(Level.FINEST)) {
				String msg = String.format("Decrease the transaction counter for worklist item %s!", worklistItemID);
				logger.finest(msg);
			}

			// Only the call that brings the nesting counter to zero ends the transaction; nested
			// calls just decrement. A counter that was already zero goes negative and is treated
			// the same as reaching zero.
			if (!transaction.decrementTransactionCount()) {
				transactions.remove(worklistItemID);
				if (logger.isLoggable(Level.FINER)) {
					String msg = String.format("Removed the transaction for worklist item %s!", worklistItemID);
					logger.finer(msg);
				}

				// The item buffered during the transaction is written only now. The entry was
				// removed from the map first, so updateInternalWorklistItem writes to the database
				// instead of buffering again.
				if (transaction.hasChanges()) {
					InternalWorklistItem item = transaction.getWorklistItem();
					// Re-entering updateInternalWorklistItem is possible because the write lock is
					// reentrant and this session still holds the item lock.
					updateInternalWorklistItem(session, item);
				}
			}
		} finally {
			worklistItemsLock.writeLock().unlock();
		}

	}

	@Override
	public UUID getInternalWorklistItemID(EBPInstanceReference ebpInstanceReference) throws DataSourceException {
		worklistItemsLock.readLock().lock();
		try {
			ExtendedConnection con = null;
			// A cache miss falls back to the database. The result of the lookup is not put into
			// the cache and may be null.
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

			UUID uuid = ret;
			return uuid;
		} finally {
			worklistItemsLock.readLock().unlock();
		}

	}

	protected UUID getUuidByEbpFromDb(EBPInstanceReference ebp, ExtendedConnection con) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UUID uuid = null;
		try {
			String emUris = UriTools.getStringFromURIs(ebp.getExecutionManagerURIs(), logger);
			stmt = con.prepareStatement(SQLConstants.getUuidByEbp(con, emUriType, emUris.length()));
			// At most one row is read, so a small fetch size is enough.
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
				// Only ADEPT2 and LWP references implement EBPInstanceReference; a TLP reference
				// or a missing row is reported as a data source error.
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
				// wasNull refers to the last column read, so it must directly follow reading the
				// low half of the log ID.
				boolean logIdNull = rs.wasNull();
				long baseTempalateID_h = rs.getLong("baseTemplateID_h");
				long baseTempalateID_l = rs.getLong("baseTemplateID_l");
				int nodeID = rs.getInt("nodeID");
				int iteration = rs.getInt("iteration");
				String execManUriString = rs.getString("executionManagerURIs");
				URI[] executionManagerURIs = UriTools.getURIsFromString(execManUriString, logger);
				String runtimeManUriString = rs.getString("runtimeManagerURIs");
				URI[] runtimeManagerURIs;
				// Applies to runtimeManagerURIs, read just before; a NULL column gives null URIs,
				// not an empty array.
				if (rs.wasNull()) {
					runtimeManagerURIs = null;
				} else {
					runtimeManagerURIs = UriTools.getURIsFromString(runtimeManUriString, logger);
				}

				// ebpType is decoded from the stored byte and applies only to ADEPT2 references.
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
				// guiContextID is null when the column is NULL. An ADEPT2 reference then only logs
				// a warning.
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

				if (type.equals("de.bellero.ADEPT2ActivityReference")) {
					if (guiContextID == null)
						logger.warning("Retrieved an ADEPT2Activity without a valid GUI context ID");

					activityReference = new ADEPT2ActivityReference(ebpType, instanceID, instLogId, baseTemplateID, nodeID, iteration, executableComponentName, guiContextID, supportViewOnly, executionManagerURIs, runtimeManagerURIs, execControlProps, userAttributes);
				} else if (type.equals("de.bellero.LWPActivityReference"))
					activityReference = new LWPActivityReference(instanceID, instLogId, baseTemplateID, nodeID, iteration, executionManagerURIs, runtimeManagerURIs, execControlProps, userAttributes);
				else if (type.equals("de.bellero.TLPInstanceReference"))
					activityReference = new TLPInstanceReference(instanceID, instLogId, executionManagerURIs, baseTemplateID, null);
			}

			// Closed here on success; the finally block closes them again quietly when an
			// exception occurred.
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

	@Override
	public List<InternalWorklistItem> getGroupItems(UUID groupId, UUID worklistId) throws DataSourceException {
		this.worklistItemsLock.readLock().lock();
		try {
			List<InternalWorklistItem> ret = null;
			Set<InternalWorklistItem> items = groupItems.get(groupId);
			// Returns null instead of an empty list when the group is unknown or empty. With a
			// worklist ID given, the list may still be empty after filtering.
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

			// While a storage transaction is open for the item, the update is only buffered and
			// replaces any earlier buffered one; it reaches the database in finishTransaction.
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

	@Override
	public void removeInternalWorklistItem(SessionToken session, InternalWorklistItem item) throws DataSourceException {
		UUID groupingId = null;
		Set<UUID> groupings;

		this.worklistItemsLock.writeLock().lock();
		try {
			UUID itemId = item.getID();
			// Records the removal so that a caller of getInitialWorklistItems learns about items
			// changed during the initial update.
			setWorklistItemTouchedDuringInitialUpdate(itemId);

			groupings = removeInternalWorklistItemFromDb(item);

			this.itemIDs.remove(itemId);
		} finally {
			worklistItemsLock.writeLock().unlock();
		}

		// Remove the grouping items that have become empty by this removal
		Iterator<UUID> it = groupings.iterator();
		while (it.hasNext()) {
			try {
				groupingId = it.next();

				InternalWorklistItem grouping = getAndLockInternalWorklistItem(session, groupingId);
				try {
					// The recursion ends because grouping items carry no group ID of their own
					// that would empty another group, so the returned set is empty for them.
					removeInternalWorklistItem(session, grouping);
				} finally {
					unlockInternalWorklistItem(session, groupingId);
				}
			} catch (LockException le) {
				String msg = "A lock exception occurred when (un)locking grouping item '%s'. This is removed due to removal of worklist item '%s' the last one of group '%s'.";
				msg = String.format(msg, groupingId, item.getID(), item.getGroupId());
				throw new DataSourceException(msg, le);
			}
		}
	}

	protected Set<UUID> removeInternalWorklistItemFromDb(InternalWorklistItem item) throws DataSourceException {
		Set<UUID> ret = Collections.emptySet();

		ExtendedConnection con = null;
		try {
			con = txMgr.startTransaction(false);
			try {
				UUID itemId = item.getID();
				UUID worklistId = null;

				// Dependent rows are deleted before the worklist item row itself.
				this.removeEnquiryStackFromDb(itemId, con);

				this.removeDelegationHistoryFromDb(itemId, con);

				this.removeStateIdsFromDb(itemId, con);

				String actRefType = item.getActivityReference().getActivityReferenceType();

				// Only grouping items yield a worklist ID; it selects the cache removal path
				// below.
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
						// If the count query returns no row, the size stays at the maximum, so no
						// grouping-item cleanup happens.
						long groupSize = Long.MAX_VALUE;
						if (rs.next())
							groupSize = rs.getLong(1);
						rs = txMgr.close(rs);
						stmt = txMgr.close(stmt);

						// Only when the last member of the group is gone are grouping items
						// collected for removal by the caller.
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

							// The group row itself is deleted only when no grouping items remain.
							// Otherwise it stays until the grouping items are removed, which is
							// done by the recursive removal in the caller.
							if (0 >= ret.size()) {
								stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUP);
								stmt.setLong(1, groupId.getMostSignificantBits());
								stmt.setLong(2, groupId.getLeastSignificantBits());
								if (this.worklistManagerStorage.batchProcessing()) {
									this.worklistManagerStorage.addBatch(stmt);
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

				// Pending batched statements, including the group removal, must run before the
				// cache is changed and the transaction is committed.
				if (this.worklistManagerStorage.batchProcessing()) {
					this.worklistManagerStorage.executeBatch();
				}

				// The cache is updated before commit; a failure in finishTransaction leaves cache
				// and database out of step.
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

	@Override
	public UUID[] getInternalWorklistItems() {
		this.worklistItemsLock.readLock().lock();
		try {
			UUID[] uuids = new UUID[itemIDs.size()];
			uuids = itemIDs.toArray(uuids);
			return uuids;
		} finally {
			this.worklistItemsLock.readLock().unlock();
		}
	}

	@Override
	public Set<UUID> getInitialWorklistItems() {
		// Takes the write lock although it only reads, because it swaps the field; after this call
		// every later touch is ignored, so the set returned here is handed over exactly once.
		this.worklistItemsLock.writeLock().lock();
		try {
			Set<UUID> ret = itemIdsWhileInitialUpdate;
			itemIdsWhileInitialUpdate = Collections.emptySet();
			return ret;
		} finally {
			this.worklistItemsLock.writeLock().unlock();
		}
	}

	/**
	 * Uses identity, not equals: only the shared empty-set instance returned by
	 * Collections.emptySet() counts as "initial update already retrieved". A fresh empty HashSet
	 * still collects IDs, so replacing the marker with a new empty set would silently resume
	 * tracking.
	 */
	protected void setWorklistItemTouchedDuringInitialUpdate(UUID itemId) {
		// The empty set marks that the initial update has already been retrieved
		Set<UUID> es = Collections.emptySet();
		if (es != itemIdsWhileInitialUpdate)
			itemIdsWhileInitialUpdate.add(itemId);
	}

	/**
	 * The cache is checked first; on a miss the item is read from the database and not cached
	 * here. Returns null if no row matches.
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
					UUID itemId = new UUID(rs.getLong(1), rs.getLong(2));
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
}
