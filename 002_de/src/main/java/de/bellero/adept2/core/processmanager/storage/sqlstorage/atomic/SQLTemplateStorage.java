/*
 * Stores process templates, their statuses and per-template update locks in SQL tables, and lists
 * template IDs by kind. Most public methods follow one pattern: log entry, start a transaction
 * through txMgr, do the work, call finishTransaction on success, call closeTransaction in a
 * finally block, wrap any SQLException in a DataSourceException, and log exit. Reading and writing
 * whole templates and statuses is delegated to helpRead and helpWrite. ID listings, lock counting
 * and base-template lookup build their own statements with SQLHelp.SimpleQueryGenerator or
 * String.format. An optional cache and an instance storage are supplied later through protected
 * setters, not through the constructor.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.UUIDResSetIterator;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Every UUID in the queries here is stored as two long columns, most significant bits first. That
 * is why each key is bound with two setLong calls and rebuilt from getLong(1) and getLong(2).
 */
public class SQLTemplateStorage implements TemplateStorage {

    /**
     * Java logging logger obtained from logService for this class; it records a severe message
     * before most exceptions thrown here.
     */
    private final Logger                  logger;

    private final LogService              logService;

    /**
     * Supplies the table names read from the instance (TABLE_TEMPLATE, TABLE_TEMPLATE_LOCKS,
     * TABLE_SUBPROCESS), while column arrays, fetch sizes and TABLE_INSTANCE are read as static
     * members of SQLConstants; protected so subclasses can reach it.
     */
    protected final SQLConstants          sqlConstants;

    /**
     * On every path, closeTransaction runs in a finally block, while finishTransaction is only
     * reached when the work succeeds. A throw in between therefore closes the transaction without
     * finishing it.
     */
    private final ThreadTxManager         txMgr;

    private final ProcessModelFactory     pmFactory;

    /**
     * Passed unchanged to each UUIDResSetIterator created by getAllTemplateIDsIterator.
     */
    private final long                    iteratorAliveTime;

    /**
     * Optional second TemplateStorage that getAllTemplateReferencesIterator asks for references;
     * null means this storage answers itself.
     */
    private TemplateStorage               cache;
    /**
     * Only ever assigned through setInstanceStorage and only read by removeTemplateData, which
     * passes it to the removal check; it is null until the setter runs.
     */
    private InstanceStorage               instanceStorage;

    private final SQLHelpRead             helpRead;

    private final SQLHelpWrite            helpWrite;

    /**
     * The cache starts as null and the instance storage stays unset, so both must be supplied
     * later through the protected setters if the methods using them are to see a value.
     */
    public SQLTemplateStorage(SQLConstants sqlConstants, ThreadTxManager txMgr, ProcessModelFactory pmFactory,
            SQLHelpRead helpRead, SQLHelpWrite helpWrite, LogService logService, long iteratorAliveTime) {
        this.logger = logService.getClassSpecificJulLogger(this.getClass());
        this.logService = logService;
        this.sqlConstants = sqlConstants;
        this.txMgr = txMgr;
        this.pmFactory = pmFactory;
        this.cache = null;
        this.helpRead = helpRead;
        this.helpWrite = helpWrite;
        this.iteratorAliveTime = iteratorAliveTime;
    }

    protected void setInstanceStorage(InstanceStorage ins) {
        this.instanceStorage = ins;
    }

    /**
     * Passing this storage as its own cache is stored as null, so getAllTemplateReferencesIterator
     * then calls getTemplateReference directly instead of reaching the same object through the
     * cache field.
     */
    protected void setCache(TemplateStorage cache) {
        if (cache != this) {
            this.cache = cache;
        } else {
            this.cache = null;
        }
    }

    @Override
    public void createTemplate(Template t, TemplateStatus ts) throws DataSourceException {
        logService.logMethodEntry("SQLTemplateStorage.createTemplate()", null, "method entry",
                                  t.getID(), null, null, null, null);
        try {
            // Template and status are written inside one transaction, and finishTransaction is
            // only reached when both writes return without throwing.
            txMgr.startTransaction(false);
            try {
                helpWrite.insertOrUpdateTemplate(t);
                // A null status is accepted; then only the template is written.
                if (ts != null) {
                    helpWrite.insertOrUpdateTemplateStatus(ts);
                }
                txMgr.finishTransaction();
            } finally {
                txMgr.closeTransaction();
            }
        } catch (SQLException sqle) {
            throw new DataSourceException(sqle);
        } finally {
            logService.logMethodExit("method exit");
        }
    }

    @Override
    public Set<UUID> getAllTemplateIDs(int kind) throws DataSourceException {
        // A TreeSet keeps the result sorted in UUID order and drops any repeated ID; an empty
        // query result gives an empty set rather than an error.
        Set<UUID> ret = new TreeSet<UUID>();

        PreparedStatement stmt = null;
        ExtendedConnection con = null;
        ResultSet rs = null;

        logService.logMethodEntry("SQLTemplateStorage.getAllTemplateIDs", null, "method entry");
        try {
            con = txMgr.startTransaction(true);
            try {
                // The SQL depends on the kind mask, see getAllTempIDStmt; each query variant
                // returns the high half of the UUID in column 1 and the low half in column 2.
                stmt = con.prepareStatement(getAllTempIDStmt(kind));
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ALL_TEMPLATE_IDS);
                rs = stmt.executeQuery();

                while (rs.next()) {
                    ret.add(new UUID(rs.getLong(1), rs.getLong(2)));
                }

                txMgr.finishTransaction(rs, stmt);
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            String msg = "SQLException";
            this.logger.severe(msg);
            throw new DataSourceException(msg, e);
        } finally {
            logService.logMethodExit("method exit");
        }

        return ret;
    }

    /**
     * Uses the same query as getAllTemplateIDs but does not collect the rows. The result set from
     * an iterator transaction is handed to UUIDResSetIterator together with iteratorAliveTime, and
     * no fetch size is set.
     */
    @Override
    public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(int kind) throws DataSourceException {
        ManagedExtendedConnection con = null;
        ManagedPreparedStatement stmt = null;
        ManagedResultSet rs = null;
        RemoteIterator<List<UUID>> ret;

        logService.logMethodEntry("SQLTemplateStorage.getAllTemplateIDsIterator", null, "method entry");
        try {
            try {
                con = txMgr.startIteratorTransaction();
                stmt = con.prepareStatement(getAllTempIDStmt(kind));
                rs = stmt.executeQuery();

                ret = new UUIDResSetIterator(rs, this.iteratorAliveTime);
            } catch (SQLException e) {
                String msg = "SQLException";
                this.logger.severe(msg);
                throw new DataSourceException(msg, e);
            } finally {
                // closeIteratorTransaction is called on the success path as well as on failure,
                // with whatever result set and statement exist at that point.
                txMgr.closeIteratorTransaction(rs, stmt);
            }
        } finally {
            logService.logMethodExit("method exit");
        }
        return ret;
    }

    /**
     * Builds the SQL text for the ID listings from a bit mask, joining one subquery per selected
     * bit with UNION. Example: kind 33 has bit 0x20 set, 33 & 0xa is 0, and bit 1 is set. This
     * gives a template-table select, then " UNION ", then the subprocess select, then the ORDER BY
     * clause.
     */
    protected String getAllTempIDStmt(int kind) {
        String ret;
        // a mask of 47 or more selects all templates directly from the template table
        if (kind >= 47) {
            ret = SQLHelp.SimpleQueryGenerator.generateOrderedSelect(this.sqlConstants.TABLE_TEMPLATE,
                                                                     SQLConstants.COL_TEMPLATE_PK, new String[]{},
                                                                     SQLConstants.COL_TEMPLATE_PK);
        }
        // Otherwise the IDs are selected from the union of the requested queries
        // without distinguishing the kind, since only the IDs are needed
        else {
            StringBuilder retBuilder = new StringBuilder();

            // Bit 0x20 selects the template table's own keys, limited to rows whose first key
            // column, the high half of the UUID, is zero or positive.
            if ((kind & 0x20) != 0) {
                String query = "SELECT %1$s, %2$s FROM %3$s WHERE %1$s >= 0";
                retBuilder.append(String.format(query, SQLConstants.COL_TEMPLATE_PK[0], SQLConstants.COL_TEMPLATE_PK[1],
                                                this.sqlConstants.TABLE_TEMPLATE));
            }
            // When bits 2 and 8 are both set, one instance-table query covers both. It takes every
            // template ID that differs from its base template ID in either half, whatever the
            // sign. Example: kind 10 gives 10 & 0xa = 10, so this single branch runs instead of
            // the two below.
            if ((kind & 0xa) == 10) {
                // Each branch adds " UNION " only when earlier text exists, so the first selected
                // subquery starts the string with no leading keyword.
                if (retBuilder.length() > 0) {
                    retBuilder.append(" UNION ");
                }
                String query = "SELECT %1$s AS %2$s, %3$s AS %4$s FROM %5$s WHERE %1$s <> %6$s "
                        + "OR %3$s <> %7$s";
                query = String.format(query, SQLConstants.COL_INSTANCE_TEMPLATE_ID[0], "IDHigh",
                                      SQLConstants.COL_INSTANCE_TEMPLATE_ID[1], "IDLow", SQLConstants.TABLE_INSTANCE,
                                      SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0],
                                      SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
                retBuilder.append(query);
            } else {
                // With only one of the two bits set, the same instance query is split by the sign
                // of the base ID's high half. Bit 2 keeps rows where it is zero or positive, and
                // bit 8 keeps rows where it is negative. Example: kind 2 gives 2 & 0xa = 2, so
                // only the first filter is appended.
                if ((kind & 2) != 0) {
                    if (retBuilder.length() > 0) {
                        retBuilder.append(" UNION ");
                    }
                    String query = "SELECT %1$s AS %2$s, %3$s AS %4$s FROM %5$s WHERE (%1$s <> %6$s "
                            + "OR %3$s <> %7$s) AND %6$s >= 0";
                    query = String.format(query, SQLConstants.COL_INSTANCE_TEMPLATE_ID[0], "IDHigh",
                                          SQLConstants.COL_INSTANCE_TEMPLATE_ID[1], "IDLow", SQLConstants.TABLE_INSTANCE,
                                          SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0],
                                          SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
                    retBuilder.append(query);
                }
                if ((kind & 8) != 0) {
                    if (retBuilder.length() > 0) {
                        retBuilder.append(" UNION ");
                    }
                    String query = "SELECT %1$s AS %2$s, %3$s AS %4$s FROM %5$s WHERE (%1$s <> %6$s "
                            + "OR %3$s <> %7$s) AND %6$s < 0";
                    query = String.format(query, SQLConstants.COL_INSTANCE_TEMPLATE_ID[0], "IDHigh",
                                          SQLConstants.COL_INSTANCE_TEMPLATE_ID[1], "IDLow", SQLConstants.TABLE_INSTANCE,
                                          SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[0],
                                          SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID[1]);
                    retBuilder.append(query);
                }
            }

            // Bit 1 adds referenced IDs from the subprocess table whose type column equals
            // SUBPROCESS_TYPE_EMBEDDED. Entries 0 and 1 of COL_SUBPROCESS_REFERENCED_ID_TYPE are
            // the UUID halves and entry 2 is the type column.
            if ((kind & 1) != 0) {
                if (retBuilder.length() > 0) {
                    retBuilder.append(" UNION ");
                }
                String query = "SELECT %1$s AS %2$s, %3$s AS %4$s FROM %5$s WHERE %6$s = %7$s";
                query = String.format(query, SQLConstants.COL_SUBPROCESS_REFERENCED_ID_TYPE[0], "IDHigh",
                                      SQLConstants.COL_SUBPROCESS_REFERENCED_ID_TYPE[1], "IDLow",
                                      this.sqlConstants.TABLE_SUBPROCESS,
                                      SQLConstants.COL_SUBPROCESS_REFERENCED_ID_TYPE[2],
                                      Integer.valueOf(SQLConstants.SUBPROCESS_TYPE_EMBEDDED));
                retBuilder.append(query);
            }

            // The instance and subprocess branches alias their columns to IDHigh and IDLow, the
            // names this ORDER BY uses, so rows come back sorted by high half, then low half.
            retBuilder.append(String.format(" ORDER BY %1$s, %2$s", "IDHigh", "IDLow"));
            ret = retBuilder.toString();
        }
        return ret;
    }

    /**
     * Opens no transaction of its own; the whole lookup is left to helpRead.
     */
    @Override
    public UUID getParentTemplateID(UUID embeddedID) throws DataSourceException {
        logService.logMethodEntry("SQLTemplateStorage.getParentTemplateID()", null, "method entry",
                                  null, null, embeddedID, null, null);
        try {
            return this.helpRead.getParentTemplateID(embeddedID);
        } finally {
            logService.logMethodExit("method exit");
        }
    }

    /**
     * Opens no transaction of its own; helpRead does the read and receives pmFactory with the ID.
     */
    @Override
    public Template getTemplate(UUID id) throws DataSourceException {
        logService.logMethodEntry("SQLTemplateStorage.getTemplate()", null, "method entry", id,
                                  null, null, null, null);
        try {
            return this.helpRead.getTemplate(id, this.pmFactory);
        } finally {
            logService.logMethodExit("method exit");
        }
    }

    @Override
    public TemplateReference getTemplateReference(UUID id, TemplateStatusProvider templateStatusProvider)
            throws DataSourceException {
        logService.logMethodEntry("SQLTemplateStorage.getTemplateReference()", null, "method entry",
                                  id, null, null, null, null);
        try {
            // The status comes from the caller-supplied provider, not from this storage's
            // getTemplateStatus, and is passed to helpRead together with the factory.
            TemplateStatus ts = templateStatusProvider.getTemplateStatus(id);
            return this.helpRead.getTemplateReference(id, ts, this.pmFactory);
        } finally {
            logService.logMethodExit("method exit");
        }
    }

    @Override
    public Set<TemplateReference> getAllTemplateReferences(TemplateStatusProvider tsProvider) throws DataSourceException {
        logService.logMethodEntry("SQLTemplateStorage.getAllTemplateReferences()", null, "method entry");
        try {
            // Reuses the iterator method, copies all its elements into a HashSet and then drops
            // the iterator. If getAll throws a DataConsistencyException, drop is not reached and
            // the exception is rewrapped as a DataSourceException.
            RemoteIterator<List<TemplateReference>> it = getAllTemplateReferencesIterator(tsProvider);
            Set<TemplateReference> ret = new HashSet<TemplateReference>(it.getAll());
            it.drop();
            return ret;
        } catch (DataConsistencyException dce) {
            String msg = String.format("Failed when accessing the template storage iterator for retrieval of all template references.");
            logger.severe(msg);
            throw new DataSourceException(msg, dce);
        } finally {
            logService.logMethodExit("method exit");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(TemplateStatusProvider templateStatusProvider)
            throws DataSourceException {
        logService.logMethodEntry("SQLTemplateStorage.getAllTemplateReferencesIterator()", null,
                                  "method entry");
        try {
            // One transaction spans the ID listing and every reference lookup; getAllTemplateIDs
            // starts and closes its own transaction through the same txMgr inside this one.
            this.txMgr.startTransaction(false);
            try {
                // Only IDs matching the NORMAL kind mask are listed; they arrive sorted, and the
                // ArrayList keeps that order for the iterator.
                Set<UUID> allIDs = getAllTemplateIDs(TemplateManager.TemplateKind.NORMAL.getMask());

                Collection<TemplateReference> ret = new ArrayList<TemplateReference>(allIDs.size());
                for (UUID uuid : allIDs) {
                    TemplateReference ref;
                    // With a cache set, each reference is taken from the cache using the same
                    // status provider; otherwise this storage reads it through helpRead.
                    if (this.cache != null) {
                        ref = this.cache.getTemplateReference(uuid, templateStatusProvider);
                    } else {
                        ref = getTemplateReference(uuid, templateStatusProvider);
                    }
                    ret.add(ref);
                }
                txMgr.finishTransaction();

                // All references are resolved before the iterator is created, so it wraps a
                // finished in-memory collection rather than an open result set, and
                // finishTransaction has already run.
                return new MemoryBasedCopyingRemoteIterator<TemplateReference>(ret);
            } finally {
                txMgr.closeTransaction();
            }
        } catch (SQLException sqle) {
            throw new DataSourceException(sqle);
        } finally {
            logService.logMethodExit("method exit");
        }
    }

    /**
     * Like getTemplate, this opens no transaction of its own and leaves the read to helpRead with
     * the shared factory.
     */
    @Override
    public TemplateStatus getTemplateStatus(UUID templateID, boolean forChanges) throws DataSourceException {
        logService.logMethodEntry("SQLTemplateStorage.getTemplateStatus()", null, "method entry",
                                  templateID, null, null, null, null);
        try {
            return this.helpRead.getTemplateStatus(templateID, this.pmFactory);
        } finally {
            logService.logMethodExit("method exit");
        }
    }

    /**
     * Reads the whole lock table into a map from template ID to the agent holding the lock.
     * Columns 3 to 6 are agent ID, user name, org position ID and org position name, the same
     * layout lockTemplateForUpdates inserts. The lock count is not read, and if two rows shared an
     * ID the later one would replace the earlier in the map.
     */
    @Override
    public Map<UUID, QualifiedAgent> getUpdateLocks() throws DataSourceException {
        logService.logMethodEntry("SQLTemplateStorage.getUpdateLocks", null, "method entry");

        try {
            Map<UUID, QualifiedAgent> res = new HashMap<UUID, QualifiedAgent>();
            ExtendedConnection con = this.txMgr.startTransaction(true);

            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
                                                                                        SQLConstants.COL_TEMPLATELOCKS_ALL,
                                                                                        new String[]{}));
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ALL_TEMPLATE_UPDATE_LOCKS);
                rs = stmt.executeQuery();

                UUID id;
                QualifiedAgent qa;
                while (rs.next()) {
                    id = new UUID(rs.getLong(1), rs.getLong(2));
                    qa = QualifiedAgent.create(rs.getLong(3), rs.getString(4), rs.getLong(5), rs.getString(6));
                    res.put(id, qa);
                }

                this.txMgr.finishTransaction(rs, stmt);
            } finally {
                this.txMgr.closeTransaction(rs, stmt);
            }

            return res;
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        } finally {
            logService.logMethodExit("method exit");
        }
    }

    /**
     * Implements a per-template lock that the same agent may take repeatedly, with the lock count
     * stored in column 7 and returned. Example: if agent ID 5 at position ID 9 already holds count
     * 2, another call with those IDs stores and returns 3. A call with any other agent ID or
     * position ID fails, and user and position names are not compared.
     */
    @Override
    public int lockTemplateForUpdates(UUID id, QualifiedAgent lockingAgent) throws DataSourceException {
        int res;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String msg = "SQLTemplateStorage.lockTemplateForUpdates() for %s";
        logService.logMethodEntry(String.format(msg, lockingAgent), null, "method entry", id, null,
                                  null, null, null);
        try {
            con = this.txMgr.startTransaction(false);
            try {
                // The existence check runs before the lock table is touched. Its
                // IllegalArgumentException is not an SQLException, so it passes the catch below
                // unchanged.
                if (!this.helpRead.templateExists(id)) {
                    msg = String.format("Template %s not found!", id);
                    throw new IllegalArgumentException(msg);
                }

                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
                                                                                        SQLConstants.COL_TEMPLATELOCKS_ALL,
                                                                                        SQLConstants.COL_TEMPLATELOCKS_PK));
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, id.getMostSignificantBits());
                stmt.setLong(2, id.getLeastSignificantBits());
                rs = stmt.executeQuery();

                if (rs.next()) {
                    // there already is a lock; if it belongs to this agent, the counter is increased
                    if (lockingAgent.getAgentID() == rs.getLong(3)
                        && lockingAgent.getOrgPositionID() == rs.getLong(5)) {
                        int newLockCount = rs.getInt(7) + 1;
                        res = newLockCount;

                        // The select's result set and statement are closed before stmt is
                        // reassigned, because the finally block only closes whatever rs and stmt
                        // reference last.
                        txMgr.close(rs);
                        txMgr.close(stmt);

                        stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
                                                                                                SQLConstants.COL_TEMPLATELOCKS_LOCKCOUNT,
                                                                                                SQLConstants.COL_TEMPLATELOCKS_PK));
                        stmt.setInt(1, newLockCount);
                        stmt.setLong(2, id.getMostSignificantBits());
                        stmt.setLong(3, id.getLeastSignificantBits());
                        stmt.execute();

                        // An update count of 0 means no lock row matched the key, which is
                        // reported as a DataSourceException instead of returning the new count.
                        if (stmt.getUpdateCount() == 0) {
                            msg = String.format("Update of LockCount of template %s failed.", id);
                            this.logger.severe(msg);
                            throw new DataSourceException(msg);
                        }
                    } else {
                        msg = String.format("Template %s already locked by someone else!", id);
                        this.logger.severe(msg);
                        throw new DataSourceException(msg);
                    }

                } else {
                    // No lock row exists yet, so a new one is inserted for this agent with count
                    // 1, and 1 is returned.
                    txMgr.close(rs);
                    txMgr.close(stmt);

                    stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
                                                                                            SQLConstants.COL_TEMPLATELOCKS_ALL));
                    stmt.setLong(1, id.getMostSignificantBits());
                    stmt.setLong(2, id.getLeastSignificantBits());
                    stmt.setLong(3, lockingAgent.getAgentID());
                    stmt.setString(4, lockingAgent.getAgentUserName());
                    stmt.setLong(5, lockingAgent.getOrgPositionID());
                    stmt.setString(6, lockingAgent.getOrgPositionName());
                    stmt.setInt(7, 1);
                    res = 1;

                    stmt.execute();

                    if (stmt.getUpdateCount() == 0) {
                        msg = String.format("Insert of LockCount of template %s failed.", id);
                        this.logger.severe(msg);
                        throw new DataSourceException(msg);
                    }
                }

                txMgr.finishTransaction(stmt);
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            // A foreign-key violation recognised by the connection is reported with the same
            // IllegalArgumentException about a missing template as the explicit check above; every
            // other SQLException becomes a DataSourceException.
            if ((con != null) && con.isForeignKeyViolation(e)) {
                msg = "Template %s does not exist!";
                msg = String.format(msg, id);

                throw new IllegalArgumentException(msg, e);
            }

            throw new DataSourceException("SQLException", e);
        } finally {
            logService.logMethodExit("method exit");
        }

        return res;
    }

    /**
     * Decrements the stored lock count and returns the new value. Example: count 1 becomes 0, the
     * row is deleted and 0 is returned; count 3 is updated to 2 and 2 is returned. Unlocking a
     * template with no lock row throws a DataSourceException.
     */
    @Override
    public int unlockTemplateForUpdates(UUID id) throws DataSourceException {
        int res;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        logService.logMethodEntry("SQLTemplateStorage.unlockTemplateForUpdates()", null,
                                  "method entry", id, null, null, null, null);
        try {
            con = this.txMgr.startTransaction(false);
            try {
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
                                                                                        SQLConstants.COL_TEMPLATELOCKS_ALL,
                                                                                        SQLConstants.COL_TEMPLATELOCKS_PK));
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, id.getMostSignificantBits());
                stmt.setLong(2, id.getLeastSignificantBits());
                rs = stmt.executeQuery();

                if (rs.next()) {
                    res = rs.getInt(7) - 1;

                    // the lock has reached zero and can be deleted
                    if (res == 0) {
                        txMgr.close(rs);
                        txMgr.close(stmt);

                        stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
                                                                                                SQLConstants.COL_TEMPLATELOCKS_PK));
                        stmt.setLong(1, id.getMostSignificantBits());
                        stmt.setLong(2, id.getLeastSignificantBits());
                        stmt.execute();

                        if (stmt.getUpdateCount() == 0) {
                            String msg = String.format("Deletion of lock of template %s failed.", id);
                            this.logger.severe(msg);
                            throw new DataSourceException(msg);
                        }

                    } else { // we have to update the lock count
                        txMgr.close(rs);
                        txMgr.close(stmt);

                        stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_TEMPLATE_LOCKS,
                                                                                                SQLConstants.COL_TEMPLATELOCKS_LOCKCOUNT,
                                                                                                SQLConstants.COL_TEMPLATELOCKS_PK));
                        stmt.setInt(1, res);
                        stmt.setLong(2, id.getMostSignificantBits());
                        stmt.setLong(3, id.getLeastSignificantBits());
                        stmt.execute();

                        if (stmt.getUpdateCount() == 0) {
                            String msg = String.format("Update of lock of template %s failed.", id);
                            this.logger.severe(msg);
                            throw new DataSourceException(msg);
                        }
                    }
                } else {
                    String msg = String.format("Template %s not locked!", id);
                    this.logger.severe(msg);
                    throw new DataSourceException(msg);
                }

                // finishTransaction is reached only after the delete or update reported an
                // affected row; every error path above throws first.
                txMgr.finishTransaction(stmt);
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        } finally {
            logService.logMethodExit("method exit");
        }

        return res;
    }

    /**
     * Both IDs are ignored: nothing is read or written, and no transaction or log entry is made.
     */
    @Override
    public void updateEmbeddedTemplateIDs(UUID idForEmbedded, UUID topLeveLTemplateID) throws DataSourceException {
        // nothing to do
    }

    /**
     * Inserts or updates the given {@code TemplateStatus}.
     *
     * @param ts
     *            the status object to be updated
     * @throws DataSourceException
     *             if accessing the data source fails
     */
    @Override
    public void updateTemplateStatus(TemplateStatus ts) throws DataSourceException {
        PreparedStatement stmt = null;
        ExtendedConnection con = null;
        ResultSet rs = null;

        logService.logMethodEntry("SQLTemplateStorage.updateTemplateStatus()", null,
                                  "method entry", ts.getTemplateID(), null, null, null, null);
        try {
            // The template key is looked up in the same transaction as the status write. If no row
            // is found, IllegalArgumentException is thrown, insertOrUpdateTemplateStatus is never
            // called, and the transaction is closed without being finished.
            con = this.txMgr.startTransaction(false);
            try {
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_TEMPLATE,
                                                                                        SQLConstants.COL_TEMPLATE_PK,
                                                                                        SQLConstants.COL_TEMPLATE_PK));
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, ts.getTemplateID().getMostSignificantBits());
                stmt.setLong(2, ts.getTemplateID().getLeastSignificantBits());
                rs = stmt.executeQuery();

                if (!rs.next()) {
                    String msg = String.format("Template %s does not exist!", ts.getTemplateID());
                    this.logger.severe(msg);

                    throw new IllegalArgumentException(msg);
                }

                this.helpWrite.insertOrUpdateTemplateStatus(ts);

                txMgr.finishTransaction(rs, stmt);
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            throw new DataSourceException(e);
        } finally {
            logService.logMethodExit("method exit");
        }
    }

    @Override
    public void removeTemplateData(Template t, QualifiedAgent qa, boolean instanceSpecific)
            throws DataSourceException, DataConsistencyException {
        logService.logMethodEntry("SQLTemplateStorage.removeTemplateData()", null, "method entry",
                                  t.getID(), null, null, null, null);
        try {
            // The removal check, the modified-template check and the delete share one transaction.
            // A throw from either check skips deleteTemplate and finishTransaction.
            this.txMgr.startTransaction(false);
            try {
                // The check receives this storage, the instance storage set through
                // setInstanceStorage and the instanceSpecific flag. Any exception it throws
                // propagates before any data is deleted.
                ProcessManagerStorageTools.checkTemplateRemoval(t, qa, this, instanceStorage,
                                                                instanceSpecific);

                UUID id = t.getID();

                Set<UUID> modified = this.helpRead.getModifiedTemplateIDs(id);
                // A non-null set from getModifiedTemplateIDs is taken to mean modified templates
                // exist, and the first element of its iterator is named in the
                // DataConsistencyException.
                if (modified != null) {
                    String msg = String.format("Cannot remove data of template '%s' since there are modified templates based on it. "
                            + "One of these is '%s'. Aborting removal.", id,
                                               modified.iterator().next());
                    throw new DataConsistencyException(msg);
                }

                this.helpWrite.deleteTemplate(id);

                txMgr.finishTransaction();
            } finally {
                txMgr.closeTransaction();
            }
        } catch (SQLException sqle) {
            throw new DataSourceException(sqle);
        } finally {
            logService.logMethodExit("method exit");
        }
    }

    /**
     * Looks up the instance table row whose template ID columns match the given ID and returns the
     * base template ID from the first matching row. Example: if an instance row holds this
     * template ID with a different base ID, that base ID is returned; if no row matches, the given
     * ID comes back unchanged.
     */
    @Override
    public UUID getBaseTemplateID(UUID id) throws DataSourceException {
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        logService.logMethodEntry("SQLTemplateStorage.getBaseTemplateID()", null, "method entry",
                                  id, null, null, null, null);
        try {
            con = this.txMgr.startTransaction(true);
            UUID res;
            try {
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE,
                                                                                        SQLConstants.COL_INSTANCE_BASE_TEMPLATE_ID,
                                                                                        SQLConstants.COL_INSTANCE_TEMPLATE_ID));
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, id.getMostSignificantBits());
                stmt.setLong(2, id.getLeastSignificantBits());

                rs = stmt.executeQuery();

                if (!rs.next()) {
                    // if the ID is not found, the template is its own base template
                    res = id;
                } else {
                    // The select's first two columns are the base template ID halves, since
                    // COL_INSTANCE_BASE_TEMPLATE_ID is the selected column list.
                    res = new UUID(rs.getLong(1), rs.getLong(2));
                }

                txMgr.finishTransaction(rs, stmt);
            } finally {
                txMgr.closeTransaction(rs, stmt);
            }
            return res;
        } catch (SQLException e) {
            throw new DataSourceException("SQLException", e);
        } finally {
            logService.logMethodExit("method exit");
        }
    }
}
