/*
 * Writes process-repository metadata into SQL tables: process types, one proxy row per template
 * with its parent link and timestamps, the service URIs deployed for a template, and a
 * per-template lock counter. Most methods open a local transaction through the inherited
 * transaction manager and store each UUID as two long columns (most and least significant bits).
 * They treat zero affected rows as failure and wrap SQLException in DataSourceException.
 * insertTemplateInType gets its foreign key from insertProcessType for a root template and from
 * getProcessTypeId otherwise, so the root of a type must be written before templates that name a
 * parent. The lock methods read the current count and then insert, update or delete in the same
 * transaction.
 */
package de.bellero.adept2.core.processrepository.storage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelpWrite;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLWriteConstants;
import de.bellero.adept2.core.processrepository.abstractimplementation.TemplateStatusWrapper;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Provides methods to write process template meta data into the db.
 */
public class SqlHelpWritePr extends SQLHelpWrite {

    /**
     * Sequence name passed to con.nextID to draw a fresh ProcessTypeID in insertProcessType and
     * insertProcessTypeIfNew.
     */
    protected static final String SEQUENCE_ID = "PR_ProcessTypeId";

    //
    // Stmts Tables
    //

    protected static final String INSERT_PROCESS_TYPE
        = "INSERT INTO PR_ProcessType (ProcessTypeID, Name, TemplateIDHigh, TemplateIDLow) VALUES (?, ?, ?, ?)";

    /**
     * Column 1 is the type ID, which the callers read with getLong(1); only the first matching row
     * is used.
     */
    protected static final String GET_PROCESS_TYPE_BY_NAME
        = "SELECT t.ProcessTypeID, t.Name, t.TemplateIDHigh, t.TemplateIDLow FROM PR_ProcessType t WHERE t.Name = ?";



    /**
     * Both template IDs are split into high and low longs; the parent pair is NULL for a root
     * template, and both times are epoch milliseconds.
     */
    protected static final String INSERT_TEMPLATE_META_DATA
        = "INSERT INTO PR_Proxy (TemplateIDHigh, TemplateIDLow, ProcessTypeID,"
                + "ParentTemplateIDHigh, ParentTemplateIDLow, CreationTime, ModificationTime, InternalVersion) "
                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

    protected static final String UPDATE_MODIFICATION_TIME =
            "UPDATE PR_Proxy SET ModificationTime = ? WHERE TemplateIDHigh = ? AND TemplateIDLow = ?";



    /**
     * A row is keyed by template, SetPosition (index of the array in the set's iteration order)
     * and ArrPosition (index inside that array).
     */
    protected static final String QUERY_DEPLOYED_URI_FOR_TEMPLATE
        = "SELECT d.TemplateIDHigh, d.TemplateIDLow, d.SetPosition, d.ArrPosition, d.URI"
                + " FROM PR_Deployment d"
                + " WHERE d.TemplateIDHigh = ? AND d.TemplateIDLow = ?"
                + " AND d.SetPosition = ? AND d.ArrPosition = ?";

    /**
     * URI is parameter 1 and the key columns 2 to 5, the same order as
     * UPDATE_DEPLOYED_URIS_FOR_TEMPLATE, so insertOrUpdateDeployedUris binds either statement with
     * identical code.
     */
    protected static final String INSERT_DEPLOYED_URIS_FOR_TEMPLATE
        = "INSERT INTO PR_Deployment (URI, TemplateIDHigh, TemplateIDLow, SetPosition, ArrPosition)"
                + " VALUES (?, ?, ?, ?, ?)";

    protected static final String UPDATE_DEPLOYED_URIS_FOR_TEMPLATE
        = "UPDATE PR_Deployment SET URI = ?"
                + " WHERE TemplateIDHigh = ? AND TemplateIDLow = ?"
                + " AND SetPosition = ? AND ArrPosition = ?";

    /**
     * Drops every array at or beyond the given SetPosition, trimming the stored set to the new set
     * size.
     */
    protected static final String DELETE_DEPLOYED_URI_ARRAYS_FOR_TEMPLATE
        = "DELETE FROM PR_Deployment"
                + " WHERE TemplateIDHigh = ? AND TemplateIDLow = ?"
                + " AND SetPosition >= ?";

    /**
     * Trims one stored array to the given length by removing its elements at or beyond that
     * ArrPosition.
     */
    protected static final String DELETE_DEPLOYED_URIS_FOR_TEMPLATE
        = "DELETE FROM PR_Deployment"
                + " WHERE TemplateIDHigh = ? AND TemplateIDLow = ?"
                + " AND SetPosition = ? AND ArrPosition >= ?";



    /**
     * Parameters 1 to 5 line up with UPDATE_LOCK_AGENT, so incTemplateLock binds them once for
     * either statement; 6 and 7 exist only here.
     */
    protected static final String INSERT_LOCK
        = "INSERT INTO PR_Lock (LockCount, TemplateIDHigh, TemplateIDLow,"
                + " LockingAgentID, LockingOrgPosID, LockingAgentName, LockingOrgPosName)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Matches only the row of one agent and org position, unlike UPDATE_LOCK.
     */
    protected static final String UPDATE_LOCK_AGENT
        = "UPDATE PR_Lock SET LockCount = ?"
                + " WHERE TemplateIDHigh = ? AND TemplateIDLow = ?"
                + " AND LockingAgentID = ? AND LockingOrgPosID = ?";

    /**
     * Sets the count on every lock row of the template regardless of agent.
     */
    protected static final String UPDATE_LOCK
        = "UPDATE PR_Lock SET LockCount = ?"
                + " WHERE TemplateIDHigh = ? AND TemplateIDLow = ?";

    /**
     * Removes all lock rows of the template regardless of agent.
     */
    protected static final String DELETE_LOCK
        = "DELETE FROM PR_Lock"
                + " WHERE TemplateIDHigh = ? AND TemplateIDLow = ?";


    /**
     * Creates a new helper.
     *
     * @param cons provides access to IDs of database tables
     * @param particular provides access to table names and column names
     * @param txMgr grants access to local database transactions
     * @param logService grants access to logging
     */
    public SqlHelpWritePr(SQLConstants cons, SQLWriteConstants particular, ThreadTxManager txMgr,
            LogService logService)
    {
        super(cons, particular, txMgr, logService);
    }

    /**
     * Creates the basic meta data for a template in the process type.
     *
     * @param templateId bloody obvious
     * @param parentTemplateId may be {@code null}
     * @param processType bloody obvious
     * @param internalVersion bloody obvious
     * @throws DataSourceException on unexpected capers
     */
    public void insertTemplateInType(UUID templateId, UUID parentTemplateId, String processType, String internalVersion)
            throws DataSourceException
    {
        this.logService.logMethodEntry("SqlHelpWritePr.insertTemplateInType()", null, "method entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try
        {
            con = this.txMgr.startTransaction(false);
            try
            {
                // One timestamp feeds both CreationTime and ModificationTime, so a new row starts
                // with the two equal.
                long now = System.currentTimeMillis();
                // root
                long typeId;
                // A null parent marks a root: a new process type row named processType is created
                // with this template as its root; for a child the type must already exist by name,
                // otherwise getProcessTypeId throws.
                if (null == parentTemplateId)
                {
                    // explicitly insert the root in a process type
                    typeId = insertProcessType(processType, templateId);
                }
                // not-root --> needs to know the process type
                else
                {
                    typeId = getProcessTypeId(processType);
                }

                // insert the meta data
                stmt = con.prepareStatement(INSERT_TEMPLATE_META_DATA);
                // pk1
                stmt.setLong(1, templateId.getMostSignificantBits());
                // pk2
                stmt.setLong(2, templateId.getLeastSignificantBits());
                // foreign key in type table
                stmt.setLong(3, typeId);
                // reference to parent
                if (null != parentTemplateId)
                {
                    // The parent reference is stored as the same high/low pair used for the
                    // template's own key.
                    stmt.setLong(4, parentTemplateId.getMostSignificantBits());
                    stmt.setLong(5, parentTemplateId.getLeastSignificantBits());
                }
                else
                {
                    // Root templates get SQL NULL in both parent columns, typed as BIGINT to match
                    // the long columns.
                    stmt.setNull(4, Types.BIGINT);
                    stmt.setNull(5, Types.BIGINT);
                }
                // creationTime
                stmt.setLong(6, now);
                // modificationTime
                stmt.setLong(7, now);
                // internal version
                stmt.setString(8, internalVersion);
                // An INSERT reporting zero rows is treated as failure; the exception skips
                // finishTransaction while the inner finally still runs closeTransaction.
                int delta = stmt.executeUpdate();
                if (0 == delta)
                {
                    String msg = String.format("Inserting process template '%s' into process type '%s' failed.",
                        templateId, processType);
                    throw new DataSourceException(msg);
                }
                // Reached only after a successful insert; every failure path leaves through the
                // finally blocks without it.
                this.txMgr.finishTransaction(stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(stmt);
            }
        }
        catch (SQLException e)
        {
            // Any JDBC error, including one from the nested type insert or lookup, is rethrown as
            // DataSourceException with the cause kept.
            throw new DataSourceException("SQLException", e);
        }
        finally
        {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Wraps the status and the new build-time state in a TemplateStatusWrapper and delegates to
     * the inherited insertOrUpdateTemplateStatus; no transaction is opened here.
     */
    public void updateTemplateStatus(TemplateStatus status, ProcessConstants.TemplateBuildtimeState newState)
            throws DataSourceException
    {
        this.logService.logMethodEntry("SqlHelpWritePr.updateTemplateStatus()", null, "method entry");
        try
        {
            super.insertOrUpdateTemplateStatus(new TemplateStatusWrapper(status, newState));
        }
        finally
        {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Sets ModificationTime to the current time in milliseconds; because zero updated rows throws,
     * the PR_Proxy row must already exist, as created by insertTemplateInType.
     */
    public void updateTemplateModification(UUID templateId) throws DataSourceException
    {
        this.logService.logMethodEntry("SqlHelpWritePr.updateTemplateModification()", null, "method entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try
        {
            con = this.txMgr.startTransaction(false);
            try
            {
                long now = System.currentTimeMillis();
                stmt = con.prepareStatement(UPDATE_MODIFICATION_TIME);
                stmt.setLong(1, now);
                stmt.setLong(2, templateId.getMostSignificantBits());
                stmt.setLong(3, templateId.getLeastSignificantBits());
                int delta = stmt.executeUpdate();
                if (0 == delta)
                {
                    String msg = String.format("Updating modification time for process template '%s' failed.", templateId);
                    throw new DataSourceException(msg);
                }
                this.txMgr.finishTransaction(stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        finally
        {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Makes the stored URI rows for the template mirror serviceUris: existing positions are
     * updated, new ones inserted, and positions beyond the new sizes deleted. SetPosition follows
     * the set's iteration order, so the stored positions depend on the Set implementation passed
     * in.
     */
    public void insertOrUpdateDeployedUris(UUID templateId, Set<URI[]> serviceUris) throws DataSourceException
    {
        this.logService.logMethodEntry("SqlHelpWritePr.insertOrUpdateDeployedUris()", null, "method entry");
        try
        {
            // first normalize
            if (null == serviceUris)
            {
                // With an empty set the loop below never runs and the array delete uses position
                // 0, which removes every deployment row of the template.
                serviceUris = Collections.emptySet();
            }
            ExtendedConnection con = null;
            PreparedStatement ins = null;
            PreparedStatement upd = null;
            PreparedStatement delArr = null;
            PreparedStatement delUri = null;
            PreparedStatement query = null;
            ResultSet rs = null;
            try
            {
                con = this.txMgr.startTransaction(false);

                try
                {
                    ins = con.prepareStatement(INSERT_DEPLOYED_URIS_FOR_TEMPLATE);

                    try
                    {
                        upd = con.prepareStatement(UPDATE_DEPLOYED_URIS_FOR_TEMPLATE);

                        try
                        {
                            // first fix the array count
                            delArr = con.prepareStatement(DELETE_DEPLOYED_URI_ARRAYS_FOR_TEMPLATE);
                            // The array-level delete is bound once, before the loop, because it
                            // depends only on the set size.
                            delArr.setLong(1, templateId.getMostSignificantBits());
                            delArr.setLong(2, templateId.getLeastSignificantBits());
                            // SetPositions >= arrayCount must be deleted (if we write one new array, everything above
                            // size 1 can be deleted)
                            delArr.setInt(3, serviceUris.size());
                            // Only queued here; the batch is executed after the per-URI deletes.
                            delArr.addBatch();

                            try
                            {
                                delUri = con.prepareStatement(DELETE_DEPLOYED_URIS_FOR_TEMPLATE);

                                try
                                {
                                    // now iterate over the set and check each URI for its existence
                                    query = con.prepareStatement(QUERY_DEPLOYED_URI_FOR_TEMPLATE);
                                    // Uses the inherited fetch size meant for existence checks,
                                    // since only rs.next() is consulted.
                                    query.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                                    // i is the SetPosition; the for header advances it together
                                    // with the iterator.
                                    int i = 0;
                                    for (Iterator<URI[]> iterator = serviceUris.iterator(); iterator.hasNext(); i++)
                                    {
                                        // set pre-fix
                                        delUri.setLong(1, templateId.getMostSignificantBits());
                                        delUri.setLong(2, templateId.getLeastSignificantBits());
                                        // The per-array delete gets its key prefix anew for every
                                        // array, because addBatch at the end of each pass queues
                                        // the current bindings.
                                        delUri.setInt(3, i);

                                        URI[] arr = iterator.next();
                                        // not null value
                                        if (null != arr)
                                        {
                                            // delete the value positions >= arr.length
                                            delUri.setInt(4, arr.length);
                                            // One SELECT per element decides between update and
                                            // insert, so the cost grows with the total number of
                                            // URIs.
                                            for (int j = 0; arr.length > j; j++)
                                            {
                                                query.setLong(1, templateId.getMostSignificantBits());
                                                query.setLong(2, templateId.getLeastSignificantBits());
                                                query.setInt(3, i);
                                                query.setInt(4, j);

                                                rs = query.executeQuery();
                                                PreparedStatement relevant;
                                                if (rs.next())
                                                {
                                                    // A stored row at (i, j) means its URI is
                                                    // overwritten; otherwise a new row is queued.
                                                    relevant = upd;
                                                }
                                                else
                                                {
                                                    relevant = ins;
                                                }
                                                // The result set is closed before the query runs
                                                // again for the next element.
                                                rs = this.txMgr.close(rs);

                                                URI uri = arr[j];
                                                if (null != uri)
                                                {
                                                    relevant.setString(1, uri.toString());
                                                }
                                                else
                                                {
                                                    // A null element is kept as a NULL URI so later
                                                    // elements keep their ArrPosition.
                                                    relevant.setNull(1, Types.VARCHAR);
                                                }
                                                relevant.setLong(2, templateId.getMostSignificantBits());
                                                relevant.setLong(3, templateId.getLeastSignificantBits());
                                                relevant.setInt(4, i);
                                                relevant.setInt(5, j);

                                                // Nothing is written yet; the existence checks only
                                                // see rows stored before this call, and each (i, j)
                                                // is checked once, so the insert batch holds no
                                                // duplicate key.
                                                relevant.addBatch();
                                            }
                                        }
                                        else
                                        {
                                            // delete the whole array
                                            delUri.setInt(4, 0);
                                        }
                                        // For example an array of length 2 at SetPosition 0 queues
                                        // a delete of ArrPosition >= 2 there, removing a third
                                        // element left from an older, longer array.
                                        delUri.addBatch();
                                    }
                                    query = this.txMgr.close(query);
                                }
                                finally
                                {
                                    this.txMgr.closeQuietly(query);
                                }

                                // Batches run in the order trims, array deletes, updates, inserts;
                                // the deletes only hit positions beyond the new sizes, so they
                                // never remove a row the updates or inserts target.
                                delUri.executeBatch();
                                delUri = this.txMgr.close(delUri);
                            }
                            finally
                            {
                                this.txMgr.closeQuietly(delUri);
                            }

                            // For example a set of two arrays deletes every row with SetPosition
                            // >= 2.
                            delArr.executeBatch();
                            delArr = this.txMgr.close(delArr);
                        }
                        finally
                        {
                            this.txMgr.closeQuietly(delArr);
                        }

                        upd.executeBatch();
                        upd = this.txMgr.close(upd);
                    }
                    finally
                    {
                        this.txMgr.closeQuietly(upd);
                    }

                    // Inserts run last, after all other statements of the transaction have been
                    // executed.
                    ins.executeBatch();

                    // Only rs and ins are handed over here because upd, delArr, delUri and query
                    // were closed by their own blocks.
                    this.txMgr.finishTransaction(rs, ins);
                }
                finally
                {
                    this.txMgr.closeTransaction(rs, ins);
                }
            }
            catch (SQLException e)
            {
                throw new DataSourceException("SQLException", e);
            }
        }
        finally
        {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Raises the lock count of one agent and org position on the template and returns the new
     * count. With no row the count starts at 0 and a row with count 1 is inserted; with count 2
     * the row is updated to 3 and 3 is returned.
     */
    public int incTemplateLock(UUID templateId, QualifiedAgent agent) throws DataSourceException
    {
        this.logService.logMethodEntry("SqlHelpWritePr.incTemplateLock()", null, "method entry");
        int ret = 0;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(false);
            try
            {
                // Column 3 of this result is LockCount, read below with getInt(3).
                stmt = con.prepareStatement("SELECT l.TemplateIDHigh, l.TemplateIDLow, l.LockCount, l.LockingAgentID, l.LockingAgentName, l.LockingOrgPosID, l.LockingOrgPosName FROM PR_Lock l WHERE l.TemplateIDHigh = ? AND l.TemplateIDLow = ? AND l.LockingAgentID = ? AND l.LockingOrgPosID = ?");
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, templateId.getMostSignificantBits());
                stmt.setLong(2, templateId.getLeastSignificantBits());
                stmt.setLong(3, agent.getAgentID());
                stmt.setLong(4, agent.getOrgPositionID());
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    // Only the first matching row is read; without a match ret stays 0.
                    ret = rs.getInt(3);
                }
                rs = this.txMgr.close(rs);
                // The query statement is closed before the variable is reused for the write
                // statement.
                stmt = this.txMgr.close(stmt);
                if (0 < ret)
                {
                    // A positive count means a row for this agent exists, so only its count is
                    // changed.
                    stmt = con.prepareStatement(UPDATE_LOCK_AGENT);
                }
                else
                {
                    // Names are bound only for the insert, since UPDATE_LOCK_AGENT has five
                    // parameters and positions 6 and 7 belong to the insert alone.
                    stmt = con.prepareStatement(INSERT_LOCK);
                    stmt.setString(6, agent.getAgentUserName());
                    stmt.setString(7, agent.getOrgPositionName());
                }
                // ret is the sql result, which contains the current count
                // --> increase
                ret++;
                // LockCount
                stmt.setInt(1, ret);
                // pk1
                stmt.setLong(2, templateId.getMostSignificantBits());
                // pk2
                stmt.setLong(3, templateId.getLeastSignificantBits());
                // LockingAgentID
                stmt.setLong(4, agent.getAgentID());
                // LockingOrgPosID
                stmt.setLong(5, agent.getOrgPositionID());
                // Zero affected rows fails the call; the message carries the count that was to be
                // written.
                int delta = stmt.executeUpdate();
                if (0 == delta)
                {
                    String msg = "Increasing lock for template '%s' and agent '%s' to %,d failed.";
                    throw new DataSourceException(String.format(msg, templateId, agent, ret));
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }

            return ret;
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        finally
        {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Lowers the template's lock count without regard to agent and returns the new value. With
     * count 3 the rows become 2 and 2 is returned; with count 1 the lock rows are deleted and 0 is
     * returned; with no row ret becomes -1, the delete affects nothing and a DataSourceException
     * is thrown.
     */
    public int decTemplateLock(UUID templateId) throws DataSourceException
    {
        this.logService.logMethodEntry("SqlHelpWritePr.decTemplateLock()", null, "method entry");
        int ret = 0;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(false);
            try
            {
                // Filters on the template only, so with rows for several agents the count comes
                // from whichever row the database returns first.
                stmt = con.prepareStatement("SELECT l.TemplateIDHigh, l.TemplateIDLow, l.LockCount, l.LockingAgentID, l.LockingAgentName, l.LockingOrgPosID, l.LockingOrgPosName FROM PR_Lock l WHERE l.TemplateIDHigh = ? AND l.TemplateIDLow = ?");
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, templateId.getMostSignificantBits());
                stmt.setLong(2, templateId.getLeastSignificantBits());
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    ret = rs.getInt(3);
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);
                // i is the running parameter index, so the template key lands at positions 2 and 3
                // for UPDATE_LOCK but at 1 and 2 for DELETE_LOCK.
                int i = 0;
                // The pre-decrement both computes the new count and picks the branch: only a
                // result above zero keeps the lock.
                if (0 < --ret)
                {
                    stmt = con.prepareStatement(UPDATE_LOCK);
                    stmt.setInt(++i, ret);
                }
                else
                {
                    // lock no longer needed
                    stmt = con.prepareStatement(DELETE_LOCK);
                }
                stmt.setLong(++i, templateId.getMostSignificantBits());
                stmt.setLong(++i, templateId.getLeastSignificantBits());
                // Both branches share this check, so a missing lock row makes the call throw.
                int delta = stmt.executeUpdate();
                if (0 == delta)
                {
                    String msg = "Decreasing lock for template '%s' to %,d failed.";
                    throw new DataSourceException(String.format(msg, templateId, ret));
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }

            return ret;
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        finally
        {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Returns the ID of the process type with this name, creating it first if no such type exists.
     * Null or empty arguments are rejected by ArgChecks before anything is logged or opened.
     */
    public long insertProcessTypeIfNew(String name, UUID rootTemplate) throws DataSourceException
    {
        ArgChecks.notEmpty(name, "name");
        ArgChecks.notNull(rootTemplate, "rootTemplate");
        this.logService.logMethodEntry("SqlHelpWritePr.insertProcessTypeIfNew()", null, "method entry");
        long ret;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            try
            {
                con = this.txMgr.startTransaction(false);
                try
                {
                    // check for duplicates
                    stmt = con.prepareStatement(GET_PROCESS_TYPE_BY_NAME);
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                    stmt.setString(1, name);
                    rs = stmt.executeQuery();
                    if (rs.next())
                    {
                        // An existing type is returned as is; rootTemplate is not compared with
                        // the stored root in this case.
                        ret = rs.getLong(1);
                    }
                    else
                    {
                        // The lookup's result set and statement are closed before the variables
                        // are reused for the insert.
                        rs = this.txMgr.close(rs);
                        stmt = this.txMgr.close(stmt);
                        // The new ID comes from the sequence named by SEQUENCE_ID.
                        ret = con.nextID(SEQUENCE_ID);
                        stmt = con.prepareStatement(INSERT_PROCESS_TYPE);
                        // typeID
                        stmt.setLong(1, ret);
                        // name
                        stmt.setString(2, name);
                        // root template
                        stmt.setLong(3, rootTemplate.getMostSignificantBits());
                        stmt.setLong(4, rootTemplate.getLeastSignificantBits());
                        int delta = stmt.executeUpdate();
                        if (0 == delta)
                        {
                            String msg = String.format("Creating process type '%s' with root template '%s' failed.",
                                name, rootTemplate);
                            throw new DataSourceException(msg);
                        }
                    }
                    // Both paths end here; on the insert path rs was already closed above.
                    this.txMgr.finishTransaction(rs, stmt);
                }
                finally
                {
                    this.txMgr.closeTransaction(rs, stmt);
                }
            }
            catch (SQLException e)
            {
                throw new DataSourceException("SQLException", e);
            }
            // Logged through the inherited logger in addition to logMethodExit in the finally
            // block.
            this.logger.finer("method exit");
            return ret;
        }
        finally
        {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Creates a process type row with a freshly drawn ID and the given root template and returns
     * that ID. No check for an existing name is made here; insertTemplateInType calls this for
     * every root template.
     */
    protected long insertProcessType(String name, UUID rootTemplate) throws DataSourceException
    {
        ArgChecks.notEmpty(name, "name");
        ArgChecks.notNull(rootTemplate, "rootTemplate");
        this.logService.logMethodEntry("SqlHelpWritePr.insertProcessType()", null, "method entry");
        long ret;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try
        {
            try
            {
                con = this.txMgr.startTransaction(false);
                try
                {
                    // The ID is drawn before the insert, so it is known even though the INSERT
                    // returns only a row count.
                    ret = con.nextID(SEQUENCE_ID);
                    stmt = con.prepareStatement(INSERT_PROCESS_TYPE);
                    // typeID
                    stmt.setLong(1, ret);
                    // name
                    stmt.setString(2, name);
                    // root template
                    stmt.setLong(3, rootTemplate.getMostSignificantBits());
                    stmt.setLong(4, rootTemplate.getLeastSignificantBits());
                    int delta = stmt.executeUpdate();
                    if (0 == delta)
                    {
                        String msg = String.format("Creating process type '%s' with root template '%s' failed.", name,
                            rootTemplate);
                        throw new DataSourceException(msg);
                    }

                    this.txMgr.finishTransaction(stmt);
                }
                finally
                {
                    this.txMgr.closeTransaction(stmt);
                }
            }
            catch (SQLException e)
            {
                throw new DataSourceException("SQLException", e);
            }
            this.logger.finer("method exit");
            return ret;
        }
        finally
        {
            this.logService.logMethodExit("method exit");
        }
    }

    /**
     * Looks up the ID of a process type by name and throws DataSourceException when none exists;
     * it opens its transaction with true, whereas every write method here passes false.
     */
    protected long getProcessTypeId(String name) throws DataSourceException
    {
        this.logService.logMethodEntry("SqlHelpWritePr.getProcessTypeId()", null, "method entry");
        long ret;
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                // check for existence
                stmt = con.prepareStatement(GET_PROCESS_TYPE_BY_NAME);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setString(1, name);
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    ret = rs.getLong(1);
                }
                else
                {
                    // A missing type is an error rather than a sentinel, so callers such as
                    // insertTemplateInType never get an invalid foreign key back.
                    String msg = "Cannot retrieve ID for process type '%s', process type not found.";
                    throw new DataSourceException(String.format(msg, name));
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        finally
        {
            this.logService.logMethodExit("method exit");
        }
        // ret is definitely assigned here because the not-found branch always throws.
        return ret;
    }
}
