/*
 * Persists and reads ATDs in SQL tables for the activity repository, implementing ATDStorage on
 * top of AbstractSQLSubStorage. A single-row read opens a transaction through getTxManager and
 * binds placeholders in the order its Queries.ATDQuery text expects. It maps the first row with
 * readATDReference or readATD, calls finishTransaction, and calls closeTransaction in a finally
 * block. Listing reads come in pairs: the Iterator method opens an iterator transaction and hands
 * the open result set to an ATDRefResSetIterator, and the collection method drains that iterator
 * with getAll and then drops it. Writes store a development copy per branch through writeATD,
 * followed by parameter and parameter-template rows; bulk updates rebase, release or outdate
 * stored rows.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ATDStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The constructor passes the repository storage and the iterator alive time to the superclass.
 * Each listing iterator below is built with the inherited iteratorAliveTime field and with this
 * instance, so the iterator can map rows through the methods here.
 */
class SQLATDStorage
    extends AbstractSQLSubStorage
    implements ATDStorage
{
    SQLATDStorage(SQLActivityRepositoryStorage storage, long iteratorAliveTime)
    {
        super(storage, iteratorAliveTime);
    }

    /**
     * Looks up one ATD by its UUID and maps the first matching row to a reference; the not-found
     * message covers released, outdated and branch rows alike. Like the other single-row readers
     * here, it opens the transaction with true; the writing methods pass false.
     */
    @Override
    public ATDReference getATDReference(SessionToken session, UUID id)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");

        ExtendedConnection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            con = getTxManager().startTransaction(session, true);

            pstmt = con.prepareStatement(Queries.ATDQuery.getATDReference);
            // Placeholder indexes are counted up one step at a time so each bind follows the
            // query's placeholder order. Here the UUID is bound starting at column 1.
            int col = 0;
            col++;
            setUUID(pstmt, col, id);
            rs = pstmt.executeQuery();

            // No row means the UUID is unknown. The thrown UnknownEntityException still passes
            // through the finally block, which calls closeTransaction.
            if (!rs.next())
                throw newEntityNotExistingException(id);

            // Only the first row is read; any further rows in the result set are ignored.
            ATDReference result = readATDReference(rs);

            // After using the result set of a select query 
            // the connection must either be committed 
            // or the result set must be closed.
            getTxManager().finishTransaction(rs, pstmt, session);

            return result;
        }
        catch (SQLException | XMLFormatException | IOException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            // Runs on both the success and the failure path. On success, finishTransaction has
            // already been called with the same result set and statement.
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Eager form of the matching iterator method. getAll collects every batch into one collection
     * and drop then releases the iterator. DataConsistencyException and DataSourceException raised
     * by the iterator are wrapped in InternalServiceException, with the same message used
     * throughout this class.
     */
    @Override
    public Collection<ATDReference> getLatestATDsOfOperation(SessionToken session, String ecName,
                                                             String opName, boolean productionOnly)
    {
        try
        {
            RemoteIterator<List<ATDReference>> it = getLatestATDsOfOperationIterator(session,
                    ecName, opName, productionOnly);
            Collection<ATDReference> ret = it.getAll();
            it.drop();

            return ret;
        }
        catch (DataConsistencyException dce)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Lists the latest ATDs of one operation as a lazily read iterator. The connection comes from
     * startIteratorTransaction and is not finished on the success path, because the returned
     * ATDRefResSetIterator is built on the result set of that connection and reads from it after
     * this method returns.
     */
    @Override
    public RemoteIterator<List<ATDReference>> getLatestATDsOfOperationIterator(SessionToken session,
                                                                               String ecName,
                                                                               String opName,
                                                                               boolean productionOnly)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");

        // The operation's existence is checked through the operation storage before any iterator
        // connection is taken.
        getStorage().getOpStorage().ensureOperationExists(session, ecName, opName);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        // successful turns true only after the iterator object exists. Until then, any exception
        // makes the inner finally pass the connection to finishIteratorTransaction instead of
        // leaving it with an iterator that was never created.
        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                String query;
                // productionOnly only picks between two query texts. Both take the same two
                // placeholders: EC name, then operation name.
                if (productionOnly)
                    query = Queries.ATDQuery.getLatestATDsOfOperation_prodOnly;
                else
                    query = Queries.ATDQuery.getLatestATDsOfOperation;

                pstmt = con.prepareStatement(query);
                int col = 0;
                col++;
                pstmt.setString(col, ecName);
                col++;
                pstmt.setString(col, opName);
                rs = pstmt.executeQuery();

                RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs,
                        iteratorAliveTime, this);
                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                {
                    // Reached only when building the iterator failed; on success the connection
                    // stays with the iterator.
                    con = getTxManager().finishIteratorTransaction(con);
                }
            }
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            // Called on every exit, including after a successful return, with whatever statement
            // and result set had been created by then.
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Same eager pattern as getLatestATDsOfOperation, applied to the ATDs of one configuration
     * set.
     */
    @Override
    public Collection<ATDReference> getLatestATDsOfCS(SessionToken session, String csName,
            boolean productionOnly)
    {
        try
        {
            RemoteIterator<List<ATDReference>> it = getLatestATDsOfCSIterator(session, csName,
                    productionOnly);
            Collection<ATDReference> ret = it.getAll();
            it.drop();

            return ret;
        }
        catch (DataConsistencyException dce)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Works like getLatestATDsOfOperationIterator but checks and binds a single configuration set
     * name instead of the EC and operation names. The set's existence is checked through the CS
     * storage before the iterator transaction is opened.
     */
    @Override
    public RemoteIterator<List<ATDReference>> getLatestATDsOfCSIterator(SessionToken session,
                                                                        String csName,
                                                                        boolean productionOnly)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");

        getStorage().getCSStorage().ensureCSExists(session, csName);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                String query;
                // Both query variants take exactly one placeholder, the configuration set name.
                if (productionOnly)
                    query = Queries.ATDQuery.getLatestATDsOfCS_prodOnly;
                else
                    query = Queries.ATDQuery.getLatestATDsOfCS;

                pstmt = con.prepareStatement(query);
                int col = 0;
                col++;
                pstmt.setString(col, csName);
                rs = pstmt.executeQuery();

                RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs,
                        iteratorAliveTime, this);
                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                {
                    con = getTxManager().finishIteratorTransaction(con);
                }
            }
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Finds the newest ATD with the given EC, operation and ATD name and returns only its
     * reference. The query has six placeholders that take the three names twice, in the order ec,
     * op, atd, ec, op, atd. Any change to the query text must keep this binding order.
     */
    @Override
    public ATDReference getLatestATDReference(SessionToken session, String ecName, String opName,
                                              String atdName)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNull(atdName, "atdName");

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            pstmt = con.prepareStatement(Queries.ATDQuery.getLatestATDReference);
            int col = 0;
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            rs = pstmt.executeQuery();
            // The not-found message here names the three names and speaks of released or outdated
            // templates, not of branches.
            if (!rs.next())
                throw newEntityNotExistingException(ecName, opName, atdName);

            ATDReference result = readATDReference(rs);

            // After using the result set of a select query 
            // the connection must either be committed 
            // or the result set must be closed.
            getTxManager().finishTransaction(rs, pstmt, session);

            return result;
        }
        catch (SQLException | XMLFormatException | IOException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Same lookup and binding as getLatestATDReference, but the row is mapped with readATD.
     * readATD also loads parameters and parameter templates through retrieveParameters and
     * retrieveParameterTemplates, which is why DataConsistencyException is caught here as well.
     */
    @Override
    public StorageActivityTemplateDefinition getLatestATD(SessionToken session, String ecName,
                                                          String opName, String atdName)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNull(atdName, "atdName");

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            pstmt = con.prepareStatement(Queries.ATDQuery.getLatestATD);
            int col = 0;
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            rs = pstmt.executeQuery();

            if (!rs.next())
                throw newEntityNotExistingException(ecName, opName, atdName);

            // readATD is called before finishTransaction, while this row is still readable, and it
            // issues its own parameter lookups with the same session.
            StorageActivityTemplateDefinition result = readATD(session, rs);

            // After using the result set of a select query 
            // the connection must either be committed 
            // or the result set must be closed.
            getTxManager().finishTransaction(rs, pstmt, session);

            return result;
        }
        catch (SQLException | XMLFormatException | IOException | DataConsistencyException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Returns the complete revision history as a List, in the order the iterator yields its rows.
     */
    @Override
    public List<ATDReference> getATDRevisionHistory(SessionToken session, String ecName,
                                                    String opName, String atdName)
    {
        try
        {
            RemoteIterator<List<ATDReference>> it = getATDRevisionHistoryIterator(session, ecName,
                    opName, atdName);
            List<ATDReference> ret = it.getAll();
            it.drop();

            return ret;
        }
        catch (DataConsistencyException dce)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Returns an iterator over every stored revision of one ATD. Unlike the other listing
     * iterators, it first checks existence with the same statement: the query runs, an empty
     * result raises UnknownEntityException, and the statement is then executed again. The rerun
     * makes the iterator start before the first row instead of after it.
     */
    @Override
    public RemoteIterator<List<ATDReference>> getATDRevisionHistoryIterator(SessionToken session,
                                                                            String ecName,
                                                                            String opName,
                                                                            String atdName)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNull(atdName, "atdName");

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                pstmt = con.prepareStatement(Queries.ATDQuery.getATDRevisionHistory);
                int col = 0;
                col++;
                pstmt.setString(col, ecName);
                col++;
                pstmt.setString(col, opName);
                col++;
                pstmt.setString(col, atdName);
                rs = pstmt.executeQuery();
                // Example: with three revisions, this check consumes the first row. Without the
                // rerun, the iterator built on the same result set would see only the remaining
                // two.
                if (!rs.next())
                    throw newEntityNotExistingException(ecName, opName, atdName);
                // The checked result set is closed before the same prepared statement is executed
                // again. The statement reuses its bound parameters, because JDBC keeps parameter
                // values until they are cleared.
                rs = getTxManager().close(rs);
                rs = pstmt.executeQuery();

                RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs,
                        iteratorAliveTime, this);
                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                {
                    con = getTxManager().finishIteratorTransaction(con);
                }
            }
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Eager form of getATDsOfOperationRevisionIterator, with the same exception wrapping as the
     * other collection methods.
     */
    @Override
    public Collection<ATDReference> getATDsOfOperationRevision(SessionToken session, String ecName,
                                                               String opName, long revisionNo)
    {
        try
        {
            RemoteIterator<List<ATDReference>> it = getATDsOfOperationRevisionIterator(session,
                    ecName, opName, revisionNo);
            Collection<ATDReference> ret = it.getAll();
            it.drop();

            return ret;
        }
        catch (DataConsistencyException dce)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Lists the ATDs of one operation as they stood at a given revision. The revision must be
     * non-negative and pass ensureRevisionExists before a connection is opened. The query takes
     * the revision first, then the EC name, then the operation name.
     */
    @Override
    public RemoteIterator<List<ATDReference>> getATDsOfOperationRevisionIterator(SessionToken session,
                                                                                 String ecName,
                                                                                 String opName,
                                                                                 long revisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNegative(revisionNo, "revisionNo");

        ensureRevisionExists(session, revisionNo);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                pstmt = con.prepareStatement(Queries.ATDQuery.getATDsOfOperationRevision);
                int col = 0;
                col++;
                pstmt.setLong(col, revisionNo);
                col++;
                pstmt.setString(col, ecName);
                col++;
                pstmt.setString(col, opName);
                rs = pstmt.executeQuery();

                RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs,
                        iteratorAliveTime, this);
                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                {
                    con = getTxManager().finishIteratorTransaction(con);
                }
            }
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Eager form of getATDsOfCSRevisionIterator, draining and dropping the iterator like the other
     * collection methods.
     */
    @Override
    public Collection<ATDReference> getATDsOfCSRevision(SessionToken session, String csName,
            long revisionNo)
    {
        try
        {
            RemoteIterator<List<ATDReference>> it = getATDsOfCSRevisionIterator(session, csName,
                    revisionNo);
            Collection<ATDReference> ret = it.getAll();
            it.drop();

            return ret;
        }
        catch (DataConsistencyException dce)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Same flow as the operation-revision iterator. The revision is checked first, and the
     * placeholders are the revision number, then the configuration set name.
     */
    @Override
    public RemoteIterator<List<ATDReference>> getATDsOfCSRevisionIterator(SessionToken session,
                                                                          String csName,
                                                                          long revisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        ArgChecks.notNegative(revisionNo, "revisionNo");

        ensureRevisionExists(session, revisionNo);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                pstmt = con.prepareStatement(Queries.ATDQuery.getATDsOfCSRevision);
                int col = 0;
                col++;
                pstmt.setLong(col, revisionNo);
                col++;
                pstmt.setString(col, csName);
                rs = pstmt.executeQuery();

                RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs,
                        iteratorAliveTime, this);
                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                {
                    con = getTxManager().finishIteratorTransaction(con);
                }
            }
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Loads the full ATD at a given revision after ensureRevisionExists. The query has eight
     * placeholders: the three names twice, then revisionNo twice. Example: revision 5 of ATD A in
     * operation O of EC E binds E, O, A, E, O, A, 5, 5. A missing row yields the message that
     * names that revision.
     */
    @Override
    public StorageActivityTemplateDefinition getATDRevision(SessionToken session, String ecName,
            String opName, String atdName, long revisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNull(atdName, "atdName");
        ArgChecks.notNegative(revisionNo, "revisionNo");

        ensureRevisionExists(session, revisionNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            pstmt = con.prepareStatement(Queries.ATDQuery.getATDRevision);
            int col = 0;
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            col++;
            pstmt.setLong(col, revisionNo);
            col++;
            pstmt.setLong(col, revisionNo);
            rs = pstmt.executeQuery();

            if (!rs.next())
                throw newEntityNotExistingException(ecName, opName, atdName, revisionNo);

            StorageActivityTemplateDefinition result = readATD(session, rs);

            // After using the result set of a select query 
            // the connection must either be committed 
            // or the result set must be closed.
            getTxManager().finishTransaction(rs, pstmt, session);

            return result;
        }
        catch (SQLException | XMLFormatException | IOException | DataConsistencyException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Eager form of getDevelopmentATDsOfOperationIterator, passing branchNo and changedOnly
     * through unchanged.
     */
    @Override
    public Collection<ATDReference> getDevelopmentATDsOfOperation(SessionToken session,
                                                                  String ecName, String opName,
            long branchNo, boolean changedOnly)
    {
        try
        {
            RemoteIterator<List<ATDReference>> it = getDevelopmentATDsOfOperationIterator(session,
                    ecName, opName, branchNo, changedOnly);
            Collection<ATDReference> ret = it.getAll();
            it.drop();

            return ret;
        }
        catch (DataConsistencyException dce)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Lists the ATDs of one operation as seen in a development branch. changedOnly selects a query
     * with three placeholders (branch, ec, op). Otherwise the query text is assembled with the
     * connection's EXCEPT keyword and also needs the branch's base revision.
     */
    @Override
    public RemoteIterator<List<ATDReference>> getDevelopmentATDsOfOperationIterator(SessionToken session,
                                                                                    String ecName,
                                                                                    String opName,
                                                                                    long branchNo,
                                                                                    boolean changedOnly)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNegative(branchNo, "branchNo");

        // The branch data is fetched before the connection is opened, and the operation is checked
        // against that branch. The base revision is bound only in the full listing.
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);
        getStorage().getOpStorage().ensureOperationExists(session, ecName, opName, branchNo);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                if (changedOnly)
                {
                    pstmt = con.prepareStatement(Queries.ATDQuery.getDevelopmentATDsOfOperation_changedOnly);
                    int col = 0;
                    col++;
                    pstmt.setLong(col, branchNo);
                    col++;
                    pstmt.setString(col, ecName);
                    col++;
                    pstmt.setString(col, opName);
                }
                else
                {
                    // The full listing's text depends on the connection's EXCEPT keyword, so it is
                    // built on every call. It takes nine placeholders: ec, op, branch, ec, op,
                    // base revision, branch, ec, op. Example: branch 3 based on revision 10 binds
                    // E, O, 3, E, O, 10, 3, E, O.
                    final String query = Queries.ATDQuery.getDevelopmentATDsOfOperation(con.getEXCEPTKeyword());
                    pstmt = con.prepareStatement(query);
                    int col = 0;
                    col++;
                    pstmt.setString(col, ecName);
                    col++;
                    pstmt.setString(col, opName);
                    col++;
                    pstmt.setLong(col, branchNo);
                    col++;
                    pstmt.setString(col, ecName);
                    col++;
                    pstmt.setString(col, opName);
                    col++;
                    pstmt.setLong(col, branch.getBaseRevision().getRevision());
                    col++;
                    pstmt.setLong(col, branchNo);
                    col++;
                    pstmt.setString(col, ecName);
                    col++;
                    pstmt.setString(col, opName);
                }

                rs = pstmt.executeQuery();

                RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs,
                        iteratorAliveTime, this);
                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                {
                    con = getTxManager().finishIteratorTransaction(con);
                }
            }
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Eager form of getDevelopmentATDsOfCSIterator, passing branchNo and changedOnly through
     * unchanged.
     */
    @Override
    public Collection<ATDReference> getDevelopmentATDsOfCS(SessionToken session, String csName,
            long branchNo, boolean changedOnly)
    {
        try
        {
            RemoteIterator<List<ATDReference>> it = getDevelopmentATDsOfCSIterator(session, csName,
                    branchNo, changedOnly);
            Collection<ATDReference> ret = it.getAll();
            it.drop();

            return ret;
        }
        catch (DataConsistencyException dce)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Mirrors the operation version for a configuration set. With changedOnly, it binds the branch
     * and then the CS name. The full listing binds six values: cs, branch, cs, base revision,
     * branch, cs. Example: branch 3 with base revision 10 binds C, 3, C, 10, 3, C.
     */
    @Override
    public RemoteIterator<List<ATDReference>> getDevelopmentATDsOfCSIterator(SessionToken session,
                                                                             String csName,
                                                                             long branchNo,
                                                                             boolean changedOnly)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        ArgChecks.notNegative(branchNo, "branchNo");

        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);
        getStorage().getCSStorage().ensureCSExists(session, csName, branchNo);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                if (changedOnly)
                {
                    pstmt = con.prepareStatement(Queries.ATDQuery.getDevelopmentATDsOfCS_changedOnly);
                    int col = 0;
                    col++;
                    pstmt.setLong(col, branchNo);
                    col++;
                    pstmt.setString(col, csName);
                }
                else
                {
                    final String query = Queries.ATDQuery.getDevelopmentATDsOfCS(con.getEXCEPTKeyword());
                    pstmt = con.prepareStatement(query);
                    int col = 0;
                    col++;
                    pstmt.setString(col, csName);
                    col++;
                    pstmt.setLong(col, branchNo);
                    col++;
                    pstmt.setString(col, csName);
                    col++;
                    pstmt.setLong(col, branch.getBaseRevision().getRevision());
                    col++;
                    pstmt.setLong(col, branchNo);
                    col++;
                    pstmt.setString(col, csName);
                }

                rs = pstmt.executeQuery();

                RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs,
                        iteratorAliveTime, this);
                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                {
                    con = getTxManager().finishIteratorTransaction(con);
                }
            }
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Eager form of getChangedDevelopmentATDsIterator, with the same exception wrapping as the
     * other collection methods.
     */
    @Override
    public Collection<ATDReference> getChangedDevelopmentATDs(SessionToken session, long branchNo)
    {
        try
        {
            RemoteIterator<List<ATDReference>> it = getChangedDevelopmentATDsIterator(session,
                    branchNo);
            Collection<ATDReference> ret = it.getAll();
            it.drop();

            return ret;
        }
        catch (DataConsistencyException dce)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Lists the ATDs changed in one branch after ensureBranchExists. The query takes only the
     * branch number, so the result is not narrowed to any operation or configuration set.
     */
    @Override
    public RemoteIterator<List<ATDReference>> getChangedDevelopmentATDsIterator(SessionToken session,
                                                                                long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");

        ensureBranchExists(session, branchNo);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                pstmt = con.prepareStatement(Queries.ATDQuery.getChangedDevelopmentATDs);
                int col = 0;
                col++;
                pstmt.setLong(col, branchNo);
                rs = pstmt.executeQuery();

                RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs,
                        iteratorAliveTime, this);
                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                {
                    con = getTxManager().finishIteratorTransaction(con);
                }
            }
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Loads the full ATD as seen from a branch. The query has twelve placeholders: ec, op, atd
     * twice, then branch, base revision, the three names again, and branch. Example: ATD A of O in
     * E, in branch 3 with base revision 10, binds E, O, A, E, O, A, 3, 10, E, O, A, 3. Not-found
     * uses the message naming the branch.
     */
    @Override
    public StorageActivityTemplateDefinition getDevelopmentATD(SessionToken session, String ecName,
            String opName, String atdName, long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNull(atdName, "atdName");
        ArgChecks.notNegative(branchNo, "branchNo");

        // getBranchData is called before the transaction starts; its base revision goes into the
        // eighth placeholder.
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // The query text is assembled on each call with the connection's EXCEPT keyword before
            // it is prepared.
            pstmt = con.prepareStatement(Queries.ATDQuery.getDevelopmentATD(con.getEXCEPTKeyword()));
            int col = 0;
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            col++;
            pstmt.setLong(col, branchNo);
            col++;
            pstmt.setLong(col, branch.getBaseRevision().getRevision());
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            col++;
            pstmt.setLong(col, branchNo);
            rs = pstmt.executeQuery();

            if (!rs.next())
                throw newEntityNotExistingExceptionDev(ecName, opName, atdName, branchNo);

            StorageActivityTemplateDefinition result = readATD(session, rs);

            // After using the result set of a select query 
            // the connection must either be committed 
            // or the result set must be closed.
            getTxManager().finishTransaction(rs, pstmt, session);

            return result;
        }
        catch (SQLException | XMLFormatException | IOException | DataConsistencyException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Creates or replaces the development copy of an ATD in a branch. The EC, the operation and,
     * when set, the configuration set are checked against the branch first. The main row is then
     * updated if atdIdInBranch finds one, or inserted with a fresh ID. After that, the READ and
     * WRITE parameters and the parameter templates are written under the same internal ID, all
     * before one finishTransaction.
     */
    @Override
    public void storeDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd,
                                    long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(atd, "atd");
        // checkName validates the ATD's name before the branch or any related entity is looked up.
        checkName(atd.getName());
        ArgChecks.notNegative(branchNo, "branchNo");

        String ecName = atd.getExecutableComponentName();
        String opName = atd.getOperationName();
        String csName = atd.getConfigurationSetName();

        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        getStorage().getOpStorage().ensureOperationExists(session, ecName, opName, branchNo);
        // A null configuration set name is allowed and skips the configuration set check.
        if (csName != null)
            getStorage().getCSStorage().ensureCSExists(session, csName, branchNo);

        PreparedStatement pstmt = null;

        try
        {
            // Opened with false, as in the other writing methods here; all following statements
            // use this connection.
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // _id is the internal numeric row key, distinct from the ATD's UUID. A value of -1
            // from atdIdInBranch means no row exists in this branch, so the insert path is taken.
            long _id = atdIdInBranch(con, ecName, opName, atd.getName(), branchNo);
            //exists in this branch, update
            if (_id >= 0)
            {
                pstmt = con.prepareStatement(Queries.ATDQuery.storeDevelopmentATD_update);
                int col = 0;
                col++;
                // writeATD returns the last column it bound, so the next column is the WHERE
                // placeholder for _id. If each setUUID call fills one column, 28 values are
                // written and _id lands in column 29. The copy is stored with the branch's base
                // revision and state IN_DEVELOPMENT, whatever state the given ATD carries.
                col = writeATD(pstmt, col, atd, _id, branch.getBaseRevision(), branch,
                        State.IN_DEVELOPMENT);
                col++;
                pstmt.setLong(col, _id);
            }
            else
            {
                // A new row takes the next value of AR_AtdID from nextID. The return value of
                // writeATD is not needed here because the insert has no trailing placeholder.
                _id = con.nextID("AR_AtdID");
                pstmt = con.prepareStatement(Queries.ATDQuery.storeDevelopmentATD_insert);
                int col = 0;
                col++;
                writeATD(pstmt, col, atd, _id, branch.getBaseRevision(), branch,
                        State.IN_DEVELOPMENT);
            }
            pstmt.executeUpdate();

            // Parameters are written after the main row, keyed by atdID and _id. readATD reads
            // them back later with the same key and the row's ID_ column.
            updateParameters(session, "atdID", _id,
                    atd.getParameters(ActivityConstants.AccessType.READ),
                    atd.getParameters(ActivityConstants.AccessType.WRITE));

            // Parameter templates are keyed by _ATD_REF_KEYS and the same _id, matching the lookup
            // done in readATD.
            updateParameterTemplates(session, atd.getParameterTemplates(),
                    Columns.ParameterTemplateColumn._ATD_REF_KEYS, _id);

            // Reached only after every write succeeded. On an exception only closeTransaction in
            // the finally block runs.
            getTxManager().finishTransaction(pstmt, session);
        }
        catch (SQLException | IOException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Undoes the development copy of an ATD in a branch. atdIdInBranch is asked first. When it
     * returns -1, nothing is executed and finishTransaction is skipped, leaving only
     * closeTransaction in the finally block.
     */
    @Override
    public void revertDevelopmentATD(SessionToken session, String ecName, String opName,
            String atdName, long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNull(atdName, "atdName");
        ArgChecks.notNegative(branchNo, "branchNo");

        PreparedStatement pstmt = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            long _id = atdIdInBranch(con, ecName, opName, atdName, branchNo);
            if (_id >= 0)
            {
                // The statement binds branch, ec, op and atd, and its update count is not
                // inspected.
                pstmt = con.prepareStatement(Queries.ATDQuery.revertDevelopmentATD);
                int col = 0;
                col++;
                pstmt.setLong(col, branchNo);
                col++;
                pstmt.setString(col, ecName);
                col++;
                pstmt.setString(col, opName);
                col++;
                pstmt.setString(col, atdName);
                pstmt.executeUpdate();
                // pstmt takes whatever close returns, so the finally block receives that value
                // rather than the statement that was just used.
                pstmt = getTxManager().close(pstmt);

                // The ID captured before the statement ran is used to remove the parameter rows
                // and parameter-template rows tied to this copy.
                deleteParameters(session, "atdID", _id);

                deleteParameterTemplates(session, new String[] { "atdID" }, _id);

                getTxManager().finishTransaction(session);
            }
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * One update statement that binds the new base revision and then the branch number. Which rows
     * change is decided by the query text, and the update count is not examined.
     */
    @Override
    public void updateDevelopmentATDs(SessionToken session, long branchNo, long newBaseRevisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(newBaseRevisionNo, "newBaseRevisionNo");

        PreparedStatement pstmt = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.ATDQuery.updateDevelopmentATDs);
            int col = 0;
            col++;
            pstmt.setLong(col, newBaseRevisionNo);
            col++;
            pstmt.setLong(col, branchNo);
            pstmt.executeUpdate();

            getTxManager().finishTransaction(pstmt, session);
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * One update statement that binds the new revision number and then the branch. The update
     * count is not examined, so a branch without development ATDs passes without an error.
     */
    @Override
    public void releaseDevelopmentATDs(SessionToken session, long branchNo, long newRevisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(newRevisionNo, "newRevisionNo");

        PreparedStatement pstmt = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.ATDQuery.releaseDevelopmentATDs);
            int col = 0;
            col++;
            pstmt.setLong(col, newRevisionNo);
            col++;
            pstmt.setLong(col, branchNo);
            pstmt.executeUpdate();

            getTxManager().finishTransaction(pstmt, session);
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Binds the three names into one update statement. A name triple that matches no row raises
     * nothing, because the update count is ignored.
     */
    @Override
    public void outdateATD(SessionToken session, String ecName, String opName, String atdName)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNull(atdName, "atdName");

        PreparedStatement pstmt = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.ATDQuery.outdateATD);
            int col = 0;
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            pstmt.executeUpdate();

            getTxManager().finishTransaction(pstmt, session);
        }
        catch (SQLException ex)
        {
            final String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Existence check by lookup: the reference is loaded and discarded, and an absent ATD surfaces
     * as the UnknownEntityException thrown by getLatestATDReference.
     */
    void ensureATDExists(SessionToken session, String ecName, String opName, String atdName)
    {
        getLatestATDReference(session, ecName, opName, atdName);
    }

    /**
     * Branch variant of the check. It loads the full development ATD, parameters included, only so
     * that getDevelopmentATD throws when the ATD is missing.
     */
    void ensureATDExists(SessionToken session, String ecName, String opName, String atdName,
            long branchNo)
    {
        getDevelopmentATD(session, ecName, opName, atdName, branchNo);
    }

    /**
     * Builds the message for a UUID that matches no row in any state or branch; the UUID is
     * formatted with its toString.
     */
    private UnknownEntityException newEntityNotExistingException(UUID id)
    {
        String msg = "The Activity Template with ID '%s' does not exist (as released, outdated or in any branch)!";
        msg = String.format(msg, id);

        return new UnknownEntityException(msg);
    }

    /**
     * Used by the latest-version lookups. The format arguments go atd, op, ec, which is the
     * reverse of the parameter order.
     */
    private UnknownEntityException newEntityNotExistingException(String ecName, String opName,
                                                                String atdName)
    {
        String msg = "The Activity Template '%s' of Operation '%s' of Executable Component Description '%s' does not exist (as released or outdated)!";
        msg = String.format(msg, atdName, opName, ecName);

        return new UnknownEntityException(msg);
    }

    /**
     * Named differently from the revision variant because both take three Strings and a long, and
     * Java cannot overload methods with identical parameter types. Long.valueOf boxes the number
     * for %d.
     */
    private UnknownEntityException newEntityNotExistingExceptionDev(String ecName, String opName,
                                                                   String atdName, long branchNo)
    {
        String msg = "The Activity Template '%s' of Operation '%s' of Executable Component Description '%s' does not exist (as released, outdated or in branch #%d)!";
        msg = String.format(msg, atdName, opName, ecName,
                                           Long.valueOf(branchNo));

        return new UnknownEntityException(msg);
    }

    /**
     * Revision variant of the not-found message. For example, revision 5 ends the message with
     * "does not exist in revision #5!".
     */
    private UnknownEntityException newEntityNotExistingException(String ecName, String opName,
                                                                String atdName, long revisionNo)
    {
        String msg = "The Activity Template '%s' of Operation '%s' of Executable Component Description '%s' does not exist in revision #%d!";
        msg = String.format(msg, atdName, opName, ecName,
                                           Long.valueOf(revisionNo));

        return new UnknownEntityException(msg);
    }

    /**
     * Returns the internal numeric ID of the ATD's row in the given branch, or -1 when there is
     * none. It runs on the caller's connection without starting a transaction of its own and
     * leaves SQLException to the caller, which wraps it.
     */
    private long atdIdInBranch(Connection con, String ecName, String opName, String atdName,
            long branchNo)
        throws SQLException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            pstmt = con.prepareStatement(Queries.ATDQuery.atdIdInBranch);
            int col = 0;
            col++;
            pstmt.setString(col, ecName);
            col++;
            pstmt.setString(col, opName);
            col++;
            pstmt.setString(col, atdName);
            col++;
            pstmt.setLong(col, branchNo);

            rs = pstmt.executeQuery();

            long result;
            // Only the first column of the first row is read. Callers test the result with >= 0,
            // so -1 marks absence.
            if (rs.next())
                result = rs.getLong(1);
            else
                result = -1L;

            // After using the result set of a select query 
            // the connection must either be committed 
            // or the result set must be closed.
            rs = getTxManager().close(rs);
            // Both handles are closed on the normal path and reassigned, so closeQuietly in the
            // finally block is left for the paths where an exception skipped these closes.
            pstmt = getTxManager().close(pstmt);

            return result;
        }
        finally
        {
            getTxManager().closeQuietly(rs, pstmt);
        }
    }

    /**
     * Maps the current row to an ATDReference by column label, not by position, so any query that
     * feeds it must provide these labels. It reads only the current row and never moves the
     * cursor.
     */
    ATDReference readATDReference(ResultSet rs)
        throws SQLException, XMLFormatException, IOException
    {
        String ecName = rs.getString("ecName");
        String opName = rs.getString("opName");
        String csName = rs.getString("configurationSetName");
        UUID id = getUUID(rs, "id");
        String name = rs.getString("name");
        String description = getStringNN(rs, "description");
        String devDescription = getStringNN(rs, "devDescription");
        long revisionNo = rs.getLong("revision");

        // getLong returns 0 for SQL NULL, so wasNull decides the value. A null branch becomes -1,
        // which keeps it apart from a real branch 0.
        long branchNo = rs.getLong("branch");
        if (rs.wasNull())
            branchNo = -1L;

        State state = getState(rs);

        UUID iconID = getUUID(rs, "iconID");

        PluginDataContainer pluginData = getPluginData(rs);

        Map<String, String> userAttributes = getUserAttributes(rs);

        return getModelFactory().createATDReference(id, ecName, opName, csName, name, description,
                devDescription, revisionNo, branchNo, state, iconID, pluginData, userAttributes);
    }

    /**
     * Maps the current row to a full definition, then loads the READ and WRITE parameters and the
     * parameter templates keyed by the row's internal ID_ column. These lookups take the session
     * and run while the caller's result set is still open.
     */
    private StorageActivityTemplateDefinition readATD(SessionToken session, ResultSet rs)
        throws SQLException, XMLFormatException, IOException, DataConsistencyException
    {
        String ecName = rs.getString("ecName");
        String opName = rs.getString("opName");
        String csName = rs.getString("configurationSetName");
        UUID id = getUUID(rs, "id");
        String name = rs.getString("name");
        String description = getString(rs, "description");
        String developerDescription = getString(rs,
                "devDescription");
        long revisionNo = rs.getLong("revision");
        State state = getState(rs);
        String implementationClass = getString(rs,
                "implementationClass");
        List<String> classPath = getClassPath(rs,
                "classPath");
        ClassLoaderUsage classLoaderUsage = getClassLoaderUsage(rs,
                "classLoaderUsage");
        byte[] systemComponentSignature = getSystemComponentSignature(rs,
                "sysCompSignature");
        String guiContextID = getString(rs, "guiContextID");
        ExecutionControlProperties ecp = getECP(rs, "executionControlProperties");
        Boolean supportsViewOnly = getBoolean(rs,
                "supportsViewOnly");
        Boolean supportsTestExecution = getBoolean(rs,
                "supportsTestExecution");
        UUID iconID = getUUID(rs, "iconID");
        String licenceInformation = getString(rs,
                "licence");

        StorageConfigurationDescription confDesc = getConfigurationDescription(rs,
                "configurationDescription");

        StorageActivityConfiguration conf = getActivityConfiguration(rs,
                "configuration");
        StorageActivityConfiguration testConf = getActivityConfiguration(rs,
                "testConfiguration");

        ParameterChangePolicy pcp = getParameterChangePolicy(rs,
                "parameterChangePolicy");
        // ID_ is the internal key under which storeDevelopmentATD wrote the parameters and
        // templates of this row.
        long _id = rs.getLong("ID_");
        Map<ActivityConstants.AccessType, Map<String, StorageActivityModelParameter>> parameters = retrieveParameters(
                session, "atdID", _id);
        Map<String, StorageParameterTemplate> paramTemplates = retrieveParameterTemplates(session,
                Columns.ParameterTemplateColumn._ATD_REF_KEYS, _id);
        String sar = getString(rs, "staffAssignmentRule");

        PluginDataContainer pluginData = getPluginData(rs);

        Map<String, String> userAttributes = getUserAttributes(rs);

        // The parameter map, keyed by access type, is split into the READ and WRITE arguments of
        // the factory call.
        return getModelFactory().createStorageActivityTemplateDefinition(ecName, opName, csName, id,
                name, description, developerDescription, revisionNo, state, implementationClass,
                classPath, classLoaderUsage, systemComponentSignature, guiContextID, ecp,
                supportsViewOnly, supportsTestExecution, iconID, licenceInformation, confDesc, conf,
                testConf, pcp, parameters.get(ActivityConstants.AccessType.READ),
                parameters.get(ActivityConstants.AccessType.WRITE),
                paramTemplates, sar, pluginData, userAttributes);
    }

    /**
     * Binds one ATD's fields to consecutive placeholders starting at firstColumn and returns the
     * last column used. The order here must match both storeDevelopmentATD_insert and
     * storeDevelopmentATD_update, since both are filled by this method.
     */
    private int writeATD(PreparedStatement pstmt, int firstColumn,
            StorageActivityTemplateDefinition atd, long _id, Revision revision, Branch branch,
            State state)
        throws SQLException, IOException
    {
        // col starts one before firstColumn because each field increments it before binding.
        int col = firstColumn - 1;

        col++;
        pstmt.setLong(col, _id);

        col++;
        pstmt.setString(col, atd.getExecutableComponentName());

        col++;
        pstmt.setString(col, atd.getOperationName());

        col++;
        pstmt.setString(col, atd.getConfigurationSetName());

        col++;
        // setUUID returns the column it ended on, and col continues from there, so later fields
        // stay aligned however many columns a UUID fills.
        col = setUUID(pstmt, col, atd.getID());

        col++;
        pstmt.setString(col, atd.getName());

        col++;
        setString(pstmt, col, atd.getDescription(), atd.isDescriptionInherited());

        col++;
        setString(pstmt, col, atd.getDeveloperDescription(), atd.isDeveloperDescriptionInherited());

        col++;
        // Revision and branch come from the parameters, not from the ATD, so storeDevelopmentATD
        // can stamp the branch's base revision onto the copy.
        pstmt.setLong(col, revision.getRevision());

        col++;
        setBranch(pstmt, col, branch);

        col++;
        // The state is also passed in; the ATD's own state is not consulted.
        setState(pstmt, col, state);

        col++;
        // Several setters receive a value together with its inherited flag. Others, marked by the
        // comments below, get null in place of an inherited value.
        setString(pstmt, col, atd.getImplementationClass(), atd.isImplementationClassInherited());

        col++;
        setClassPath(pstmt, col, atd.getClassPath());

        col++;
        // inherited values are stored as null
        setClassLoaderUsage(pstmt, col,
                atd.isClassLoaderUsageInherited() ? null : atd.getClassLoaderUsage());

        col++;
        setSystemComponentSignature(pstmt, col, atd.getSystemComponent(),
                atd.isSystemComponentInherited());

        col++;
        setString(pstmt, col, atd.getGUIContextID(), atd.isGUIContextIDInherited());

        col++;
        // inherited values are stored as null
        setECP(pstmt, col,
                atd.areExecutionControlPropertiesInherited() ? null : atd
                        .getExecutionControlProperties());

        col++;
        setBoolean(pstmt, col, atd.supportsViewOnly(), atd.isSupportsViewOnlyInherited());

        col++;
        setBoolean(pstmt, col, atd.supportsTestExecution(), atd.isSupportsTestExecutionInherited());

        col++;
        // inherited values are stored as null
        col = setUUID(pstmt, col, atd.isIconIDInherited() ? null : atd.getIconID());

        col++;
        setString(pstmt, col, atd.getLicenceInformation(), atd.isLicenceInformationInherited());

        col++;
        // The configuration description and both configurations are written as given, with neither
        // an inherited flag nor a null substitution.
        setConfigurationDescription(pstmt, col, atd.getConfigurationDescription());

        col++;
        setActivityConfiguration(pstmt, col, atd.getConfiguration());

        col++;
        setActivityConfiguration(pstmt, col, atd.getTestConfiguration());

        col++;
        // inherited values are stored as null
        setParameterChangePolicy(pstmt, col,
                atd.isParameterChangePolicyInherited() ? null : atd.getParameterChangePolicy());

        col++;
        setString(pstmt, col, atd.getStaffAssignmentRule(), atd.isStaffAssignmentRuleInherited());

        col++;
        // setPluginData receives the whole ATD rather than a single value.
        setPluginData(pstmt, col, atd);

        col++;
        setUserAttributes(pstmt, col, atd.getUserAttributes());

        // The returned index is the last column bound; the update path places its WHERE
        // placeholder right after it.
        return col;
    }

}
