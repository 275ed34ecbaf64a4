package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.IllegalLockStateException;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.OptimisticObjectLockManager;
import de.bellero.adept2.util.threading.ThreadTools;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * This implementation stores the worklists used in the worklist manager into the database when appropriate and works strictly with
 * {@link UUID}
 */
public class DBWorklistStorage implements WorklistStorage {
	/**
	 * The JUL logger used to write log messages
	 */
	protected final Logger logger;

	/**
	 * Lock for the maps
	 */
	private final ReentrantReadWriteLock worklistsLock;
	/**
	 * Synchronise the access to every worklist against write access during worklist manipulation.
	 */
	private final ObjectLockManager<UUID, SessionToken> lockManager;
	/**
	 * The timeout of locking a worklist.
	 */
	private final long lockTimeout;
	/**
	 * Mapping of all UUIDs of all worklists to the service users. Initialized during startup, contains at every time all UUIDs,
	 * but not all worklists themselfes
	 */
	Map<UUID, QualifiedAgent> worklistIDs;
	/**
	 * Knows the ids of all worklists of the users. Initialized during startup contains all ids of all worklists.
	 */
	Map<QualifiedAgent, UUID> agentsWorklist;
	/**
	 * Mapping of all client worklistIDs to the worklists. Cache which gets initialized on the first access. Initially empty and gets
	 * filled with client worklist names for every worklist. But not all clientworklists itself.
	 */
	Map<UUID, Map<Long, ClientWorklist>> clientWorklists;
	/**
	 * the worklist map of the currently loaded internal worklists. When getting access to some worklist, the corresponding worklist
	 * object is cached in this map so to not access the db during an update.<br>
	 * The entry to the map is made first time when the worklist is accessed. This map provides only
	 * <b>local references</b> to the original objects stored in the DB
	 */
	final Map<UUID, InternalWorklist<InternalWorklistItem>> worklists;
	/**
	 * Knows all WorklisttUpdateConfigurations
	 */
	final Map<UUID, WorklistUpdateConfiguration> updateConfigurations;
	/**
	 * Mapping of worklistIDs to their config.
	 */
	final Map<UUID, Map<String, String>> worklistConfigurations;
	/**
	 * The WorklistModelFactory we works with
	 */
	private final WorklistModelFactory worklistModelFactory;
	/**
	 * The FilterFactory we works with
	 */
	private final FilterFactory filterFactory;
	/**
	 * Our own Adept2 XML export
	 */
	private final WorklistModelXMLExport xmlExport;
	/**
	 * Our own Adept2 XML import
	 */
	private final WorklistModelXMLImport xmlImport;
	/**
	 * The transaction manager
	 */
	private final ThreadTxManager txMgr;
	/**
	 * Because of complicated dependencies we store a reference to the worklist manager storage.
	 */
	protected final DBWorklistManagerStorage worklistManagerStorage;

	/**
	 * Constructor of DBWorklistStorage
	 *
	 * @param worklistManagerStorage
	 *            the parent storage
	 * @param wlmFactory
	 *            the current worklistfactory
	 * @param fFactory
	 *            the filterfactory
	 * @param wme
	 *            an own xmlexporter
	 * @param wmi
	 *            an own xmlimporter
	 * @param txMgr
	 *            the current transaction manager
	 * @param lockTimeout
	 *            the timeout during locking worklists.
	 * @param logService
	 *            the LogService of ADEPT2.
	 * @throws DataSourceException
	 */
	public DBWorklistStorage(final DBWorklistManagerStorage worklistManagerStorage, WorklistModelFactory wlmFactory,
	                         final FilterFactory fFactory, final WorklistModelXMLExport wme, final WorklistModelXMLImport wmi,
	                         final ThreadTxManager txMgr, final long lockTimeout, final LogService logService) throws DataSourceException {
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.worklistsLock = new ReentrantReadWriteLock();
		this.lockTimeout = lockTimeout;
		this.worklistIDs = new HashMap<>();
		this.agentsWorklist = new HashMap<>();
		this.clientWorklists = new HashMap<>();
		try {
			final Logger olmLogger = logService.getClassSpecificJulLogger(OptimisticObjectLockManager.class);
			// The lock manager classes are created by reflection. A failure surfaces as
			// InvocationTargetException and is turned into an unchecked service exception.
			this.lockManager = new OptimisticObjectLockManager<>(SessionLock.UpwardSubtreeLockCount.class, SessionLock.class,
			                                                     "worklist manager worklist storage", olmLogger);
		}
		catch (InvocationTargetException ite) {
			String msg =
				"Can not instantiate object lock manager for synchronising storage of worklists. There were problems "
				+ "instantiating the lock count manager and/or the session locks.";
			this.logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}
		this.worklists = Collections.synchronizedMap(new HashMap<>());
		this.updateConfigurations = Collections.synchronizedMap(new HashMap<>());
		this.worklistConfigurations = Collections.synchronizedMap(new HashMap<>());
		this.worklistModelFactory = wlmFactory;
		this.filterFactory = fFactory;
		this.txMgr = txMgr;
		this.xmlExport = wme;
		this.xmlImport = wmi;
		this.worklistManagerStorage = worklistManagerStorage;
		// Runs last, after every field is set, because it uses txMgr and the maps.
		this.initWorklistIdCache();
	}

	/**
	 * Initialize the UUID translation map.
	 *
	 * <p>
	 * The UUID translation map contains for all persistent worklists the corresponding UUIDs. This method reads all data from the
	 * database.
	 * </p>
	 *
	 * @throws DataSourceException
	 */
	protected void initWorklistIdCache() throws DataSourceException {
		// The maps are assigned and filled under the read lock only. This is only sound while the
		// constructor runs and no other thread can see the object.
		this.worklistsLock.readLock().lock();
		try {
			// The field is replaced with the map from the database, while worklistIDs is filled
			// into the existing map. Entries already present in worklistIDs would stay.
			this.agentsWorklist = this.getAgentAndWorklistIdsFromDb();
			for (final Map.Entry<QualifiedAgent, UUID> entry : this.agentsWorklist.entrySet()) {
				this.worklistIDs.put(entry.getValue(), entry.getKey());
			}
		}
		finally {
			this.worklistsLock.readLock().unlock();
		}
	}

	/**
	 * Load all agent and worklist uuids of all worklists that are known.
	 *
	 * @return a map with all agents and the UUIDs of their worklists.
	 * @throws DataSourceException
	 */
	protected Map<QualifiedAgent, UUID> getAgentAndWorklistIdsFromDb() throws DataSourceException {
		ExtendedConnection con = null;
		try {
			con = this.txMgr.startTransaction(true);
			PreparedStatement stmt = null;
			try {
				final Map<QualifiedAgent, UUID> resultMap = new HashMap<>();
				try {
					stmt = con.prepareStatement("SELECT idH, idL, agentID, orgPositionID, agentName, orgPositionName FROM "
					                            + "wl_iwl");
					// The fetch size is only a hint for how many rows per round trip. It does not
					// limit the result.
					stmt.setFetchSize(100);
					final ResultSet rs = stmt.executeQuery();
					while (rs.next()) {
						final long msb = rs.getLong("idH");
						final long lsb = rs.getLong("idL");
						final long agentID = rs.getLong("agentID");
						final long orgPosID = rs.getLong("orgPositionID");
						final String agentName = rs.getString("agentName");
						final String orgPosName = rs.getString("orgPositionName");
						final UUID worklistID = new UUID(msb, lsb);
						final QualifiedAgent worklistAgent = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
						// If two rows have equal agents, the later row overwrites the earlier one,
						// so an agent maps to at most one worklist.
						resultMap.put(worklistAgent, worklistID);
					}
				}
				catch (SQLException ex) {
					throw new DataSourceException(ex);
				}
				finally {
					this.txMgr.closeQuietly(stmt);
				}
				// A read-only transaction is still finished before the result is returned. If the
				// query throws, finishTransaction is skipped and closeTransaction in the finally
				// block ends it.
				this.txMgr.finishTransaction();
				return resultMap;
			}
			finally {
				this.txMgr.closeTransaction();
			}
		}
		catch (SQLException e) {
			final String msg = "Cannot retrieve the qualified agents of the worklists. An error in the database occured.";
			throw new DataSourceException(msg, e);
		}
	}

	// ##############################################################################################################
	// # Creation of Worklists
	// ##############################################################################################################

	/**
	 * Creates an empty InternalWorklist for the given agent with the given revision and stores it in the database. If the agent
	 * already has a worklist, the existing one is returned.
	 *
	 * @param agent
	 *            the qualified agent that represents the internal worklist.
	 * @param revision
	 *            the revision of the worklist.
	 * @param userAttributes
	 *            some user attributes of the worklist. E.g. "Name" etc.
	 * @return the newly created worklist.
	 * @throws DataSourceException
	 */
	@Override
	public InternalWorklist<InternalWorklistItem> createInternalWorklist(final QualifiedAgent agent, final long revision,
	                                                                     final Map<String, String> userAttributes) throws DataSourceException {
		// get a write-lock on the metadata of the worklists for identifying and creating missing worklists.
		this.worklistsLock.writeLock().lock();
		try {
			// check if the worklist already exists
			if (this.agentsWorklist.containsKey(agent)) {
				// get the internal worklist and return it.
				return this.getExistingInternalWorklist(this.agentsWorklist.get(agent));
			}

			// worklist does not exist, create an empty one
			final InternalWorklist<InternalWorklistItem> worklist = this.createNewInternalWorklist(agent, revision, userAttributes);
			this.worklistIDs.put(worklist.getID(), worklist.getAgent());
			this.agentsWorklist.put(worklist.getAgent(), worklist.getID());
			// The client worklist map is stored by reference, not copied, unlike in
			// updateInternalWorklist.
			this.clientWorklists.put(worklist.getID(), worklist.getUpdateableClientWorklists());

			// return the newly created worklist
			return worklist;
		}
		finally {
			this.worklistsLock.writeLock().unlock();
		}
	}

	/**
	 * @param agent the qualified agent that represents the internal worklist.
	 * @param revision the revision of the worklist.
	 * @param userAttributes some user attributes of the worklist. E.g. "Name" etc.
	 * @return a newly created worklist...
	 *
	 * @throws DataSourceException
	 */
	protected InternalWorklist<InternalWorklistItem> createNewInternalWorklist(final QualifiedAgent agent,
	                                                                           final long revision,
	                                                                           final Map<String, String> userAttributes) throws DataSourceException {
		ExtendedConnection con = null;
		try {
			con = this.txMgr.startTransaction(false);
			try {
				// A new worklist starts with next client worklist ID 0, no items, an empty
				// substitution rule and absence dates of -1.
				final UUID worklistID = UUIDTools.createRandomUUID();
				final InternalWorklist<InternalWorklistItem> worklist =
					this.worklistModelFactory.createInternalWorklist(worklistID, 0L, agent, revision,
					                                                 new ArrayList<>(), "", -1, -1, userAttributes);
				this.createWorklistInDb(worklist, con);
				// The worklist is cached before the commit. If finishTransaction fails, the cache
				// holds a worklist that was never stored.
				this.updateWorklistMap(worklist);
				this.txMgr.finishTransaction();
				return worklist;
			}
			finally {
				this.txMgr.closeTransaction();
			}
		}
		catch (final SQLException e) {
			final String msg = "Cannot create the worklist. An error in the database occured.";
			throw new DataSourceException(msg, e);
		}
	}

	/**
	 * @param worklist
	 * @param con
	 * @throws DataSourceException
	 */
	protected void createWorklistInDb(final InternalWorklist<InternalWorklistItem> worklist, final ExtendedConnection con)
	throws DataSourceException {
		PreparedStatement stmt = null;
		try {
			final Map<String, String> attributes = worklist.getUserAttributes();
			Document userAttributes = null;
			// Empty attributes are written as a null blob rather than an empty document.
			if (attributes.size() > 0) {
				userAttributes = this.xmlExport.getDocumentForUserAttributes(attributes);
			}

			stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_INTERNALWORKLIST);
			stmt.setLong(1, worklist.getID().getMostSignificantBits());
			stmt.setLong(2, worklist.getID().getLeastSignificantBits());
			// false is passed so that reading the next client worklist ID does not advance it. The
			// same applies in updateWorklistInDb.
			stmt.setLong(3, worklist.getNextClientWorklistId(false));
			stmt.setLong(4, worklist.getAgent().getAgentID());
			stmt.setLong(5, worklist.getAgent().getOrgPositionID());
			stmt.setString(6, worklist.getAgent().getAgentUserName());
			stmt.setString(7, worklist.getAgent().getOrgPositionName());
			stmt.setLong(8, worklist.getRevision().getUpdateCount());
			stmt.setLong(9, worklist.getAbsenceFromDate());
			stmt.setLong(10, worklist.getAbsenceToDate());
			// Stores the rule and the noSubstitution flag as a pair. A null rule becomes SQL NULL
			// with the flag true, and any other rule is stored with the flag false.
			// getWorklistFromDb reads the pair back in the same way.
			if (null != worklist.getSubstitutionRule()) {
				stmt.setString(11, worklist.getSubstitutionRule());
				stmt.setBoolean(12, false);
			}
			else {
				stmt.setNull(11, Types.LONGVARCHAR);
				stmt.setBoolean(12, true);
			}
			DBStorageTools.setStatementBlobParameter(stmt, 13, userAttributes);
			// The blobs and integer columns not set here start out empty. The worklist
			// configuration and the update configuration are written later by their own setters.
			DBStorageTools.setStatementBlobParameter(stmt, 14, null);
			// NULL update thresholds mark "no update configuration". getUpdateConfigFromDb returns
			// null for this state.
			stmt.setNull(15, Types.INTEGER);
			stmt.setNull(16, Types.INTEGER);
			DBStorageTools.setStatementBlobParameter(stmt, 17, null);
			stmt.execute();
			stmt = this.txMgr.close(stmt);
		}
		catch (SQLException ex) {
			throw new DataSourceException(ex);
		}
		finally {
			this.txMgr.closeQuietly(stmt);
		}
	}

	// ##############################################################################################################
	// # Handling of Worklists
	// ##############################################################################################################

	/**
	 * Retrieves a specific InternalWorklist over the worklistID
	 *
	 * @param worklistID
	 *            the id of the worklist to get
	 * @return the InternalWorklist with the matching worklistID, null if there is no matching
	 * @throws DataSourceException
	 */
	@Override
	public InternalWorklist<InternalWorklistItem> getInternalWorklistReadonly(final UUID worklistID) throws DataSourceException {
		this.worklistsLock.readLock().lock();
		try {
			return this.getExistingInternalWorklist(worklistID);
		}
		finally {
			this.worklistsLock.readLock().unlock();
		}
	}

	/**
	 * Get an existing worklist. If such a worklist is not available, <code>null</code> is returned.
	 *
	 * @param worklistID
	 *            the id of the worklist to get
	 * @return the InternalWorklist with the matching worklistID, null if there is no matching
	 * @throws DataSourceException
	 */
	protected InternalWorklist<InternalWorklistItem> getExistingInternalWorklist(final UUID worklistID) throws DataSourceException {
		ExtendedConnection con = null;

		// check whether the worklist is already loaded
		InternalWorklist<InternalWorklistItem> worklist = this.worklists.get(worklistID);
		if (worklist != null) {
			return worklist;
		}

		// worklist is not in the map of loaded worklists, so try to load the worklist
		try {
			con = this.txMgr.startTransaction(true);
			try {
				worklist = this.getWorklistFromDb(worklistID, con);
				this.txMgr.finishTransaction();
			}
			finally {
				this.txMgr.closeTransaction();
			}
		}
		catch (final SQLException e) {
			final String msg = "Cannot retrieve the worklist. An error in the database occured.";
			throw new DataSourceException(msg, e);
		}

		// return the worklist and add the worklist to the known worklist cache, unless a non-existing worklist was identified
		if (null != worklist) {
			this.updateWorklistMap(worklist);
		}
		return worklist;
	}

	/**
	 * @param id
	 * @param con
	 * @return
	 * @throws DataSourceException
	 */
	protected InternalWorklist<InternalWorklistItem> getWorklistFromDb(final UUID id, final ExtendedConnection con)
	throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InternalWorklist<InternalWorklistItem> worklist = null;
		try {
			stmt = con.prepareStatement("SELECT * FROM wl_iwl WHERE idH = ? AND idL = ?");
			// The lookup is by the full UUID. At most one row is expected, and only the first row
			// is used.
			stmt.setFetchSize(2);
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();
			if (rs.next()) {
				final long uuid_h = rs.getLong("idH");
				final long uuid_l = rs.getLong("idL");
				final long nextClientWorklistId = rs.getLong("nextClientWorklistId");
				final long agentID = rs.getLong("agentID");
				final long orgPosID = rs.getLong("orgPositionID");
				final String agentName = rs.getString("agentName");
				final String orgPosName = rs.getString("orgPositionName");
				final long revision = rs.getLong("revision");
				final long absenceFrom = rs.getLong("absenceFrom");
				final long absenceTo = rs.getLong("absenceTo");
				String substRule = rs.getString("substitutionRule");
				if (rs.wasNull()) {
					// A NULL rule column is split in two by the noSubstitution flag. A set flag
					// gives a null rule, a cleared flag gives an empty rule. This mirrors the
					// writers, which store NULL plus true for a null rule, so null and "" both
					// survive a round trip.
					if (rs.getBoolean("noSubstitution")) {
						substRule = null;
					}
					else {
						substRule = "";
					}
				}

				// The XML import closes the stream. The extra close in the finally block covers an
				// import that fails before closing, and an IOException from a second close is
				// ignored.
				final InputStream stream = rs.getBinaryStream("serializedUserAttributes");
				Map<String, String> userAttributes = new HashMap<>();
				try {
					if (stream != null) {
						userAttributes = this.xmlImport.getStringMapAndClose(stream);
					}
				}
				finally {
					// If the stream is already closed, take that into account by catching the exception.
					try {
						if (stream != null) {
							stream.close();
						}
					}
					catch (IOException e) {
						// intentionally left blank.
					}
				}

				final UUID worklistID = new UUID(uuid_h, uuid_l);
				final QualifiedAgent agent = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
				final List<InternalWorklistItem> worklistItems = new ArrayList<>();
				// Client worklists come from the cache map, not the database. A worklist without
				// an entry starts with a new empty map.
				final Map<Long, ClientWorklist> clientWorklists = this.getClientWorklists(worklistID);
				worklist =
					this.worklistModelFactory.createInternalWorklist(worklistID, nextClientWorklistId, agent, revision, worklistItems,
					                                                 substRule, absenceFrom, absenceTo, userAttributes, clientWorklists);
				// Receive all worklist items that are known for every worklist and add them explicitly to the
				// worklist object
				final WorklistItemStorage itemStorage = this.worklistManagerStorage.getWorklistItemStorage();
				// Suppressed items are left out when a worklist is loaded. Each item is fetched
				// through the item storage, not from this query.
				final Set<UUID> itemIDs = this.getWorklistItemsFromDb(worklistID, con, false);
				for (final UUID itemID : itemIDs) {
					worklist.addWorklistItem(itemStorage.getInternalWorklistItemReadonly(itemID));
				}
			}
		}
		catch (SQLException ex) {
			throw new DataSourceException(ex);
		}
		finally {
			this.txMgr.closeQuietly(rs, stmt);
		}
		return worklist;
	}

	/**
	 * @param worklistID
	 *            ID of internal Worklist
	 * @return the ClientWorklists assigned to this InternalWorklist
	 */
	protected Map<Long, ClientWorklist> getClientWorklists(final UUID worklistID) {
		this.worklistsLock.readLock().lock();
		try {
			Map<Long, ClientWorklist> ret;
			// Takes the read lock re-entrantly when called during a load under the read lock. When
			// called under the write lock, the thread already holds it, and ReentrantReadWriteLock
			// allows a writer to also take the read lock.
			if (this.clientWorklists.containsKey(worklistID)) {
				ret = this.clientWorklists.get(worklistID);
			}
			else {
				ret = new HashMap<>();
			}
			return ret;
		}
		finally {
			this.worklistsLock.readLock().unlock();
		}
	}

	/**
	 * @param worklistID
	 *            ID of worklist of which the worklist id should be retrieved
	 * @param con
	 * @param includeSuppressed
	 *            whether to include suppressed items in the result or not
	 * @return the ids of the worklist items of the specific worklist
	 * @throws DataSourceException
	 */
	protected Set<UUID> getWorklistItemsFromDb(final UUID worklistID, final ExtendedConnection con, final boolean includeSuppressed)
	throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final Set<UUID> worklistItemIDs = new HashSet<>();
		try {
			if (includeSuppressed) {
				stmt =
					con.prepareStatement("SELECT itemID_h, itemID_l FROM wl_iwlis WHERE worklistID_h = ? AND worklistID_l = "
					                     + "?");
			}
			else {
				stmt =
					con.prepareStatement("SELECT itemID_h, itemID_l FROM wl_iwlis ins JOIN wl_iwli wi ON ins.itemID_h = "
					                     + "wi.idH AND ins.itemID_l = wi.idL WHERE worklistID_h = ? AND worklistID_l = ? AND " + "suppressed<> ?");
			}
			stmt.setFetchSize(500);
			stmt.setLong(1, worklistID.getMostSignificantBits());
			stmt.setLong(2, worklistID.getLeastSignificantBits());
			if (!includeSuppressed) {
				stmt.setBoolean(3, true);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final long msb = rs.getLong("itemID_h");
				final long lsb = rs.getLong("itemID_l");
				final UUID itemID = new UUID(msb, lsb);
				worklistItemIDs.add(itemID);
			}
		}
		catch (SQLException ex) {
			throw new DataSourceException(ex);
		}
		finally {
			this.txMgr.closeQuietly(rs, stmt);
		}
		return worklistItemIDs;
	}

	/**
	 * Acquire a lock for the internal worklist and return the internal worklist.
	 *
	 * @param session
	 *            the session of the changing user.
	 * @param worklistID
	 *            the worklistID of the internal worklist.
	 * @return the internal worklist after it was locked.
	 * @throws DataSourceException
	 */
	@Override
	public InternalWorklist<InternalWorklistItem> getAndLockInternalWorklist(final SessionToken session, final UUID worklistID)
	throws DataSourceException {
		// The lock is taken before the read. A thread that waits for the lock therefore sees the
		// state left by the previous holder's update.
		this.lockInternalWorklist(session, worklistID);
		return this.getInternalWorklistReadonly(worklistID);
	}

	/**
	 * Lock an internal worklist against updates. The internal worklist have to be unlocked using the method
	 * {@link #unlockInternalWorklist(SessionToken, UUID)}.
	 *
	 * @param session
	 *            the session of the locking user.
	 * @param worklistID
	 *            the worklistID of the internal worklist.
	 */
	@Override
	public void lockInternalWorklist(final SessionToken session, final UUID worklistID) {
		if (this.logger.isLoggable(Level.FINE)) {
			final String msg = "Session '%s' aquiring lock for worklist '%s'";
			this.logger.fine(String.format(msg, session, worklistID));
		}

		try {
			// true selects the same lock mode that hasLock and unlockObject use. The wait is
			// bounded by lockTimeout.
			this.lockManager.getLockForObject(true, session, worklistID, this.lockTimeout);
		}
		catch (final InterruptedException ie) {
			String msg = "Interrupted while waiting to lock worklist '%s' for session '%s'.";
			msg = String.format(msg, worklistID, session);
			throw new InternalServiceException(msg, ie);
		}
		catch (final TimeoutException te) {
			String msg = "Got a timeout while waiting to lock the internal worklist '%s' for session '%s'. This is "
			             + "possibly a deadlock.";
			msg = String.format(msg, worklistID, session);
			// The thread dump goes to stderr next to the exception, so a suspected deadlock can be
			// examined afterwards.
			System.err.println("Possible deadlock in the worklist storage, dumping all threads.");
			ThreadTools.dumpAllThreads(System.err);
			throw new InvalidServiceStateException(msg, te);
		}
	}

	/**
	 * Unlock an internal worklist that was locked using the method {@link #lockInternalWorklist(SessionToken, UUID)}.
	 *
	 * @param session
	 *            the session of the changing user.
	 * @param worklistID
	 *            the worklistID of the internal worklist.
	 * @throws LockException
	 *             This exception is thrown, when an inconsistent locking state was recognized. This means when the worklist was not
	 *             locked or the locking session holds no lock on that worklist, or the session tries to unlock a non-existing
	 *             worklist.
	 */
	@Override
	public void unlockInternalWorklist(final SessionToken session, final UUID worklistID) throws LockException {
		if (this.logger.isLoggable(Level.FINE)) {
			final String msg = "Session '%s' releasing lock for worklist '%s'";
			this.logger.fine(String.format(msg, session, worklistID));
		}

		// The lock manager reports an inconsistent state, such as a session that holds no lock, as
		// a LockException.
		this.lockManager.unlockObject(true, session, worklistID);
	}

	/**
	 * Signals which IDs of internal Worklists it knows
	 *
	 * @return array of worklistIDs
	 */
	@Override
	public UUID[] getInternalWorklists() {
		this.worklistsLock.readLock().lock();
		try {
			// Returns a snapshot array, so callers can iterate it without holding the lock.
			return this.worklistIDs.keySet().toArray(new UUID[this.worklistIDs.size()]);
		}
		finally {
			this.worklistsLock.readLock().unlock();
		}
	}

	/**
	 * Updates a worklist with new info about the worklist. This especially informs about the worklist and its full attributes (besides
	 * the InternalWorklistItems. For them there is handled by the worklistItemStorage, and its NOT handled here). The calling session
	 * has to hold the lock on the worklist.
	 *
	 * @param session
	 *            the session of the changing user.
	 * @param worklist
	 *            the updated worklist.
	 * @throws DataSourceException
	 * @throws LockException
	 *             This exception is thrown, when an inconsistent locking state was recognized. This means when the worklist was not
	 *             locked or the locking session holds no lock on that worklist.
	 */
	@Override
	public void updateInternalWorklist(final SessionToken session, final InternalWorklist<InternalWorklistItem> worklist)
	throws DataSourceException, LockException {
		// lock the access to know worklists for update, so the WLM is waiting here if another thread is updating the
		// worklist map (e.g. because another worklist
		// is updated at the same point of time).
		this.worklistsLock.writeLock().lock();
		try {
			// check that the current session is locking the worklist
			if (!this.lockManager.hasLock(true, session, worklist.getID())) {
				final String msg = "Session '%s' is not holiding any lock on worklist '%s'!";
				final String errMsg = String.format(msg, session, worklist.getID());
				this.logger.log(Level.SEVERE, errMsg);
				throw new IllegalLockStateException(session, worklist.getID(), InternalWorklist.class.getSimpleName()
					                                                               + "Update");
			}

			ExtendedConnection con = null;
			try {
				con = this.txMgr.startTransaction(false);
				try {
					this.updateWorklistInDb(worklist, con);

					// The cache is updated before the commit. If finishTransaction fails, the
					// cache holds the unsaved state.
					this.updateWorklistMap(worklist);
					this.txMgr.finishTransaction();
				}
				finally {
					this.txMgr.closeTransaction();
				}
			}
			catch (SQLException e) {
				final String msg = "Cannot update the worklist. An error in the database occured.";
				throw new DataSourceException(msg, e);
			}

			// The client worklists are copied, so later changes on the worklist object do not
			// change the cached map. This step is skipped if the database update throws.
			final Map<Long, ClientWorklist> newClientWorklists = new HashMap<>(worklist.getUpdateableClientWorklists());
			this.clientWorklists.put(worklist.getID(), newClientWorklists);
		}
		finally {
			// unlock the access to the worklists map.
			this.worklistsLock.writeLock().unlock();
		}
	}

	/**
	 * @param worklist
	 * @param con
	 * @throws DataSourceException
	 */
	protected void updateWorklistInDb(final InternalWorklist<InternalWorklistItem> worklist, final ExtendedConnection con)
	throws DataSourceException {
		PreparedStatement stmt = null;
		try {
			final Map<String, String> attributes = worklist.getUserAttributes();
			Document userAttributes = null;
			// Same as on insert: empty user attributes become a null blob.
			if (attributes.size() > 0) {
				userAttributes = this.xmlExport.getDocumentForUserAttributes(attributes);
			}

			stmt = con.prepareStatement(SQLConstants.QUERY_UPDATE_WORKLIST);
			stmt.setLong(1, worklist.getNextClientWorklistId(false));
			stmt.setLong(2, worklist.getAbsenceFromDate());
			stmt.setLong(3, worklist.getAbsenceToDate());
			// Same rule/flag pairing as on insert, so a later read can tell a null rule from an
			// empty one.
			if (null != worklist.getSubstitutionRule()) {
				stmt.setString(4, worklist.getSubstitutionRule());
				stmt.setBoolean(5, false);
			}
			else {
				stmt.setNull(4, Types.LONGVARCHAR);
				stmt.setBoolean(5, true);
			}
			DBStorageTools.setStatementBlobParameter(stmt, 6, userAttributes);
			stmt.setLong(7, worklist.getID().getMostSignificantBits());
			stmt.setLong(8, worklist.getID().getLeastSignificantBits());
			stmt.execute();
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
	 * Removes an InternalWorklist from the DataSource.
	 *
	 * @param worklistID
	 *            the id of the worklist to remove
	 * @throws DataSourceException
	 */
	@Override
	public void removeInternalWorklist(final UUID worklistID) throws DataSourceException {
		this.worklistsLock.writeLock().lock();
		ExtendedConnection con = null;
		try {
			try {
				con = this.txMgr.startTransaction(false);
				try {
					// The delete is queued in the manager's batch and executed there. In batch
					// mode removeWorklistFromDb neither executes nor closes the statement.
					this.worklistManagerStorage.registerBatch();
					this.removeWorklistFromDb(worklistID, con);
					this.worklistManagerStorage.executeBatch();
					this.worklistManagerStorage.unregisterBatch();

					// The caches are cleared before the commit. A failed commit leaves the
					// worklist in the database but gone from these caches.
					this.worklists.remove(worklistID);
					this.updateConfigurations.remove(worklistID);
					this.worklistConfigurations.remove(worklistID);
					this.txMgr.finishTransaction();
				}
				finally {
					this.txMgr.closeTransaction();
				}
			}
			catch (SQLException e) {
				final String msg = "Cannot remove the worklist. An error in the database occured.";
				throw new DataSourceException(msg, e);
			}

			// remove the worklist also from the list of known worklists.
			this.worklistIDs.remove(worklistID);
			this.clientWorklists.remove(worklistID);
			// The reverse map has no key for the ID, so its values are scanned. Every agent that
			// points to this worklist is removed.
			for (final Iterator<UUID> iterator = this.agentsWorklist.values().iterator(); iterator.hasNext(); ) {
				if (worklistID.equals(iterator.next())) {
					iterator.remove();
				}
			}
		}
		finally {
			this.worklistsLock.writeLock().unlock();
		}
	}

	/**
	 * @param id
	 * @param con
	 * @throws DataSourceException
	 */
	protected void removeWorklistFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		// The batch mode is read once, so the decision to execute and the decision to close always
		// agree.
		final boolean batchProc = this.worklistManagerStorage.batchProcessing();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("DELETE FROM wl_iwl WHERE idH = ? AND idL = ?");
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			if (batchProc) {
				this.worklistManagerStorage.addBatch(stmt);
			}
			else {
				stmt.execute();
				stmt = this.txMgr.close(stmt);
			}
		}
		catch (SQLException ex) {
			throw new DataSourceException(ex);
		}
		finally {
			// In batch mode the statement is owned by the manager's batch and must not be closed
			// here.
			if (!batchProc) {
				this.txMgr.closeQuietly(stmt);
			}
		}
	}

	/**
	 * Returns the worklistID for an agent
	 *
	 * @param agent
	 *            the agent to check for
	 * @return the UUID to the agent's worklist, null if there is no one
	 */
	@Override
	public UUID getWorklistID(final QualifiedAgent agent) {
		this.worklistsLock.readLock().lock();
		try {
			return this.agentsWorklist.get(agent);
		}
		finally {
			this.worklistsLock.readLock().unlock();
		}
	}

	/**
	 * Returns the agent for the given worklistID
	 *
	 * @param worklistId
	 *            worklistId of the wanted worklist
	 * @return the agent to the worklist
	 */
	@Override
	public QualifiedAgent getAgentForWorklist(final UUID worklistId) {
		this.worklistsLock.readLock().lock();
		try {
			return this.worklistIDs.get(worklistId);
		}
		finally {
			this.worklistsLock.readLock().unlock();
		}
	}

	/**
	 * Returns all QualifiedAgents we know
	 *
	 * @return all QualifiedAgent we know
	 */
	@Override
	public Set<QualifiedAgent> getQualifiedAgents() {
		this.worklistsLock.readLock().lock();
		try {
			// A copy is returned, so the caller does not iterate the live key set outside the
			// lock.
			return new HashSet<>(this.agentsWorklist.keySet());
		}
		finally {
			this.worklistsLock.readLock().unlock();
		}
	}

	// ##############################################################################################################
	// # Update Config
	// ##############################################################################################################

	/**
	 * Sets a new WorklistUpdateConfiguration for a worklist
	 *
	 * @param worklistId
	 *            the id of the worklist
	 * @param config
	 *            the new config, or null if no mailing clientworklist configuration should be used
	 * @throws DataSourceException
	 */
	@Override
	public void setMailingClientWorklistConfig(final UUID worklistId, final WorklistUpdateConfiguration config)
	throws DataSourceException {
		this.worklistsLock.writeLock().lock();
		ExtendedConnection con = null;
		try {
			con = this.txMgr.startTransaction(false);
			try {
				this.worklistManagerStorage.registerBatch();
				// Thresholds are always deleted first, then the update configuration is written or
				// cleared. New thresholds are added only for a non-null configuration, so a null
				// configuration leaves no thresholds behind.
				this.removeThresholdsFromDb(worklistId, con);
				this.updateWorklistUpdateConfigInDb(worklistId, config, con);
				if (config != null) {
					this.createThresholdsInDb(worklistId, config, con);
				}
				this.worklistManagerStorage.executeBatch();
				this.worklistManagerStorage.unregisterBatch();
				// A null configuration is put into the cache as well, which
				// getMailingClientWorklistConfig treats like a missing entry.
				this.updateConfigurations.put(worklistId, config);
				this.txMgr.finishTransaction();
			}
			finally {
				this.txMgr.closeTransaction();
			}
		}
		catch (SQLException e) {
			final String msg = "Cannot store the worklist update configuration. An error in the database occured.";
			throw new DataSourceException(msg, e);
		}
		finally {
			this.worklistsLock.writeLock().unlock();
		}
	}

	/**
	 * @param worklistID
	 * @param updateConfig
	 * @param con
	 * @throws DataSourceException
	 */
	protected void updateWorklistUpdateConfigInDb(final UUID worklistID, final WorklistUpdateConfiguration updateConfig,
	                                              final ExtendedConnection con) throws DataSourceException {
		final boolean batchProc = this.worklistManagerStorage.batchProcessing();
		PreparedStatement stmt = null;
		try {
			if (updateConfig != null) {
				final Document userAttributes =
					this.xmlExport.getDocumentForUserAttributes(updateConfig.getUserAttributes());
				stmt = con.prepareStatement(SQLConstants.QUERY_UPDATE_WORKLISTUPDATECONFIGURATION);
				stmt.setInt(1, updateConfig.getUpdateModeThreshold());
				stmt.setInt(2, updateConfig.getIncrementalUpdateThreshold());
				DBStorageTools.setStatementBlobParameter(stmt, 3, userAttributes);
				stmt.setLong(4, worklistID.getMostSignificantBits());
				stmt.setLong(5, worklistID.getLeastSignificantBits());
			}
			else {
				stmt = con.prepareStatement(SQLConstants.QUERY_CLEAR_WORKLISTUPDATECONFIGURATION);
				stmt.setLong(1, worklistID.getMostSignificantBits());
				stmt.setLong(2, worklistID.getLeastSignificantBits());
			}
			if (batchProc) {
				this.worklistManagerStorage.addBatch(stmt);
			}
			else {
				stmt.execute();
				stmt = this.txMgr.close(stmt);
			}
		}
		catch (SQLException ex) {
			throw new DataSourceException(ex);
		}
		finally {
			if (!batchProc) {
				this.txMgr.closeQuietly(stmt);
			}
		}
	}

	/**
	 * @param worklistID
	 * @param updateConfig
	 * @param con
	 * @throws DataSourceException
	 */
	protected void createThresholdsInDb(final UUID worklistID, final WorklistUpdateConfiguration updateConfig,
	                                    final ExtendedConnection con) throws DataSourceException {
		final boolean batchProc = this.worklistManagerStorage.batchProcessing();
		PreparedStatement stmt = null;
		try {
			if (updateConfig != null) {
				// A single prepared statement is reused for every priority, one row per entry in
				// getUpdateIntervalThresholds.
				stmt = con.prepareStatement("INSERT INTO wl_thres (priority, interval_, idH, idL) VALUES(?, ?, ?, ?)");
				for (final int prio : updateConfig.getUpdateIntervalThresholds()) {
					stmt.setInt(1, prio);
					stmt.setLong(2, updateConfig.getUpdateInterval(prio));
					stmt.setLong(3, worklistID.getMostSignificantBits());
					stmt.setLong(4, worklistID.getLeastSignificantBits());
					// In batch mode the current parameter set is handed to the manager's batch.
					// Otherwise the rows are collected on the statement and run with one
					// executeBatch.
					if (batchProc) {
						this.worklistManagerStorage.addBatch(stmt);
					}
					else {
						stmt.addBatch();
					}
				}
				if (!batchProc) {
					stmt.executeBatch();
					stmt = this.txMgr.close(stmt);
				}
			}
		}
		catch (SQLException ex) {
			throw new DataSourceException(ex);
		}
		finally {
			if (!batchProc) {
				this.txMgr.closeQuietly(stmt);
			}
		}
	}

	/**
	 * @param id
	 * @param con
	 * @throws DataSourceException
	 */
	protected void removeThresholdsFromDb(final UUID id, final ExtendedConnection con)
	throws DataSourceException {
		final boolean batchProc = this.worklistManagerStorage.batchProcessing();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("DELETE FROM wl_thres WHERE idH = ? AND idL = ?");
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			if (batchProc) {
				this.worklistManagerStorage.addBatch(stmt);
			}
			else {
				stmt.execute();
				stmt = this.txMgr.close(stmt);
			}
		}
		catch (SQLException ex) {
			throw new DataSourceException(ex);
		}
		finally {
			if (!batchProc) {
				this.txMgr.closeQuietly(stmt);
			}
		}
	}

	/**
	 * Gets the current WorklistUpdateConfiguration of a worklist. If there is no entry in the map of cached configurations, the DB
	 * is queried
	 *
	 * @param worklistId
	 *            the id of the worklust that should be checked
	 * @return the current workflowupdateconfiguration, or null if there is none.
	 * @throws DataSourceException
	 */
	@Override
	public WorklistUpdateConfiguration getMailingClientWorklistConfig(final UUID worklistId) throws DataSourceException {
		this.worklistsLock.readLock().lock();
		try {
			ExtendedConnection con = null;

			// first check if the config for that worklist is already cached
			WorklistUpdateConfiguration updateConfig = this.updateConfigurations.get(worklistId);
			if (updateConfig != null) {
				return updateConfig;
			}

			// not cached yet, so retrieve the update config from the database
			try {
				con = this.txMgr.startTransaction(true);
				try {
					updateConfig = this.getUpdateConfigFromDb(worklistId, con);
					this.txMgr.finishTransaction();
				}
				finally {
					this.txMgr.closeTransaction();
				}
			}
			catch (SQLException e) {
				final String msg = "Cannot retrieve the worklist update configuration. An error in the database occured.";
				throw new DataSourceException(msg, e);
			}

			// add the retrieved configuration to the map
			this.updateConfigurations.put(worklistId, updateConfig);

			// and return the found configuration
			return updateConfig;
		}
		finally {
			this.worklistsLock.readLock().unlock();
		}
	}

	/**
	 * @param worklistID
	 * @param con
	 * @return
	 * @throws DataSourceException
	 */
	protected WorklistUpdateConfiguration getUpdateConfigFromDb(final UUID worklistID, final ExtendedConnection con)
	throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(SQLConstants.QUERY_GET_WORKLISTUPDATECONFIGURATION);
			stmt.setFetchSize(2);
			stmt.setLong(1, worklistID.getMostSignificantBits());
			stmt.setLong(2, worklistID.getLeastSignificantBits());
			rs = stmt.executeQuery();
			// No row for this worklist means there is no configuration, and the caller gets null.
			if (!rs.next()) {
				return null;
			}
			// The configuration counts as absent as soon as a threshold column is NULL. That is
			// the state the clear statement in updateWorklistUpdateConfigInDb leaves behind, and
			// null is returned for it.
			final int updateThreshold = rs.getInt("updateThreshold");
			if (rs.wasNull()) {
				return null;
			}
			final int incUpdateThreshold = rs.getInt("incUpdateThreshold");
			if (rs.wasNull()) {
				return null;
			}

			final InputStream stream = rs.getBinaryStream("updateUserAttributes");
			final Map<String, String> updateUserAttribues;
			// getBinaryStream returns null for a NULL column, which is why the close in the
			// finally block is guarded.
			try {
				// wasNull refers to the last column read, here updateUserAttributes. A NULL blob
				// means no configuration is stored, so null is returned before any parsing.
				if (rs.wasNull()) {
					return null;
				}
				updateUserAttribues = this.xmlImport.getStringMapAndClose(stream);
			}
			finally {
				// the stream is absent for a null column and may already be closed
				if (stream != null) {
					try {
						stream.close();
					}
					catch (IOException e) {
						// intentionally left blank.
					}
				}
			}

			// Finalize the resultSet before executing the subsequent statement.
			rs = this.txMgr.close(rs);
			stmt = this.txMgr.close(stmt);

			stmt = con.prepareStatement("SELECT * FROM wl_thres WHERE idH = ? AND idL = ?");
			stmt.setFetchSize(500);
			stmt.setLong(1, worklistID.getMostSignificantBits());
			stmt.setLong(2, worklistID.getLeastSignificantBits());
			rs = stmt.executeQuery();
			final Map<Integer, Long> priorityThreshold = new HashMap<Integer, Long>();
			while (rs.next()) {
				final int priority = rs.getInt("priority");
				final long interval = rs.getLong("interval_");
				priorityThreshold.put(priority, interval);
			}
			// Every configuration built from the database gets the same filter, which excludes
			// top-level instances. The filter is not read from any column.
			final Filter filter = WorklistFilters.noTopLevelInstances(this.filterFactory);
			return this.worklistModelFactory.createWorklistConfiguration(updateThreshold, priorityThreshold, incUpdateThreshold,
				                                                      filter, updateUserAttribues);
		}
		catch (SQLException ex) {
			throw new DataSourceException(ex);
		}
		finally {
			this.txMgr.closeQuietly(rs, stmt);
		}
	}

	// ##############################################################################################################
	// # Worklist config
	// ##############################################################################################################

	/**
	 * Retrieves the worklist configuration and returns it. If the configuration is not cached yet, it is read from the database and
	 * kept in the cache.
	 *
	 * @param worklistID
	 *            the UUID of the worklist
	 * @return the worklist configuration if it does already exist, otherwise an empty configuration.
	 * @throws DataSourceException
	 */
	@Override
	public Map<String, String> getWorklistConfiguration(final UUID worklistID) throws DataSourceException {
		this.worklistsLock.readLock().lock();
		try {
			ExtendedConnection con = null;

			// first check if the config for that worklist is already cached
			Map<String, String> config = this.worklistConfigurations.get(worklistID);
			if (null == config) {
				try {
					con = this.txMgr.startTransaction(true);
					try {
						// load the worklist config from the database
						config = this.getWorklistConfigFromDb(worklistID, con);
						this.txMgr.finishTransaction();
					}
					finally {
						this.txMgr.closeTransaction();
					}
				}
				catch (SQLException e) {
					final String msg = "Cannot retrieve the worklist configuration. An error in the database occured.";
					throw new DataSourceException(msg, e);
				}
				// As with the update configurations, the cache is filled while only the read lock
				// is held.
				this.worklistConfigurations.put(worklistID, config);
			}
			return config;
		}
		finally {
			this.worklistsLock.readLock().unlock();
		}
	}

	/**
	 * @param worklistID
	 * @param con
	 * @return
	 * @throws DataSourceException
	 */
	protected Map<String, String> getWorklistConfigFromDb(final UUID worklistID, final ExtendedConnection con)
	throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays empty when no row exists for the worklist, so an unknown worklist yields an empty
		// configuration rather than null.
		Map<String, String> configuration = new HashMap<>();

		try {
			stmt = con.prepareStatement("SELECT serializedWorklistConfig FROM wl_iwl WHERE idH = ? AND idL = ?");
			stmt.setFetchSize(2);
			stmt.setLong(1, worklistID.getMostSignificantBits());
			stmt.setLong(2, worklistID.getLeastSignificantBits());
			rs = stmt.executeQuery();
			if (rs.next()) {
				final InputStream stream = rs.getBinaryStream("serializedWorklistConfig");
				try {
					if (stream != null) {
						configuration = this.xmlImport.getWorklistConfigurationAndClose(stream);
					}
				}
				finally {
					try {
						// A NULL serializedWorklistConfig column gives a null stream,
						// which is not closed.
						if (stream != null) {
							stream.close();
						}
					}
					catch (IOException e) {
						// intentionally left blank.
					}
				}
			}
		}
		catch (SQLException e) {
			throw new DataSourceException(e);
		}
		finally {
			this.txMgr.closeQuietly(rs, stmt);
		}
		return configuration;
	}

	/**
	 * Store the worklist configuration in the map of worklist configurations and write it to the database.
	 *
	 * @param worklistID
	 *            the UUID of the worklist
	 * @param worklistConfiguration
	 *            the worklist configuration (a copy of the data is stored in cache, so changes to the map won't affect it.
	 * @throws DataSourceException
	 */
	@Override
	public void setWorklistConfiguration(final UUID worklistID, final Map<String, String> worklistConfiguration)
	throws DataSourceException {
		this.worklistsLock.writeLock().lock();
		ExtendedConnection con = null;
		// Start a database transaction.
		try {
			con = this.txMgr.startTransaction(false);
			try {
				// Update the database
				PreparedStatement stmt = null;
				try {
					Document worklistConfigurationMap = null;
					// An empty map is stored as a null blob instead of an empty document.
					if (worklistConfiguration.size() > 0) {
						worklistConfigurationMap = this.xmlExport.getDocumentForWorklistConfig(worklistConfiguration);
					}
					stmt =
						con.prepareStatement("UPDATE wl_iwl SET serializedWorklistConfig = ?  WHERE idH = ? AND "
						                     + "idL = ?");
					DBStorageTools.setStatementBlobParameter(stmt, 1, worklistConfigurationMap);
					stmt.setLong(2, worklistID.getMostSignificantBits());
					stmt.setLong(3, worklistID.getLeastSignificantBits());
					stmt.execute();
					stmt = this.txMgr.close(stmt);
				}
				catch (SQLException ex) {
					throw new DataSourceException(ex);
				}
				finally {
					this.txMgr.closeQuietly(stmt);
				}

				// Update the cache
				final Map<String, String> configMap = new HashMap<>(worklistConfiguration);
				this.worklistConfigurations.put(worklistID, configMap);

				this.txMgr.finishTransaction();
			}
			finally {
				this.txMgr.closeTransaction();
			}
		}
		catch (SQLException e) {
			final String msg = "Cannot store the worklist configuration. An error in the database occured.";
			throw new DataSourceException(msg, e);
		}
		finally {
			this.worklistsLock.writeLock().unlock();
		}
	}

	/**
	 * Puts the worklist into the loaded-worklist cache. If a different object was already cached
	 * under the same ID, its updateable client worklists are copied onto the new object, so they
	 * stay registered when the cached instance is replaced. Putting the same instance again does
	 * nothing beyond the put.
	 */
	private void updateWorklistMap(final InternalWorklist<InternalWorklistItem> worklist) {
		// insert the worklist into the map of loaded worklists
		final InternalWorklist<InternalWorklistItem> oldValue = this.worklists.put(worklist.getID(), worklist);

		// The object was already in the map, so the client worklists are lost.
		// Find them and recover them.
		if ((null != oldValue) && (oldValue != worklist)) {
			final Map<Long, ClientWorklist> updateableClientWorklists = oldValue.getUpdateableClientWorklists();
			for (final ClientWorklist clientWorklist : updateableClientWorklists.values()) {
				worklist.addUpdateableClientWorklist(clientWorklist);
			}
			final String msg =
				"The internal worklist with the ID %s for the user %s was replaced by a new object. %s registered "
				+ "client worklists were recovered.";
			// Logged as severe because replacing a cached instance means two objects for one
			// worklist existed, and callers may still hold the old one.
			this.logger.severe(String.format(msg, worklist.getID(), worklist.getAgent(), updateableClientWorklists.size()));
		}
	}
}
