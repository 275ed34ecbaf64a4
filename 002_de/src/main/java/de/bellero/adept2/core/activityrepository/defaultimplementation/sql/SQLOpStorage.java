/*
 * Stores and reads the operations of executable component descriptions in SQL tables: the latest
 * released or outdated version, the version at a given revision, and the development version held
 * in a branch. Each list method drains its iterator variant through getAll and then drops the
 * iterator. Each iterator variant opens an iterator transaction and hands the live result set to
 * an OpRefResSetIterator, which then owns it. Single-row reads and all writes open a session
 * transaction, call finishTransaction on success and closeTransaction in a finally block. Reads
 * pass true and writes pass false to startTransaction. SQL, XML and IO failures are rethrown as
 * InternalServiceException.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.OpStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * SQL implementation of OpStorage. Transaction handling, column helpers such as getStringNN,
 * setString and getPluginData, and the iteratorAliveTime field come from AbstractSQLSubStorage,
 * since they are used here without qualification.
 */
class SQLOpStorage extends AbstractSQLSubStorage implements OpStorage
{

    /**
     * Creates a substorage for this specific database and with the given
     * service and transaction manager.
     *
     * @param storage
     *            The activity repository service of this operation storage.
     * @param iteratorAliveTime
     *            The time after which unused iterators will be closed.
     */
    SQLOpStorage(SQLActivityRepositoryStorage storage, long iteratorAliveTime)
    {
        // The superclass keeps iteratorAliveTime, and every OpRefResSetIterator built below is
        // given that value.
        super(storage, iteratorAliveTime);
    }

    /**
     * Returns every latest operation reference of the named component in one collection. getAll
     * collects all entries from the iterator variant, so both methods share one query and one row
     * mapping. Checked DataConsistencyException and DataSourceException from the iterator become
     * InternalServiceException.
     */
    @Override
    public Collection<OperationReference> getLatestOperationReferencesOfECD(SessionToken session, String ecName, boolean productionOnly)
    {
        try
        {
            // Argument checks and the component existence check run inside the iterator variant,
            // so a bad argument or unknown component fails before any collection is built.
            RemoteIterator<List<OperationReference>> it = getLatestOperationReferencesOfECDIterator(session, ecName, productionOnly);
            Collection<OperationReference> ret = it.getAll();
            // The collected entries are kept after drop, so the iterator is released as soon as
            // all rows have been read.
            it.drop();
            return ret;
        }
        catch (DataConsistencyException dce)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Opens a cursor over the latest operations of a component and returns it without reading any
     * rows. The iterator transaction stays open until the iterator is dropped or its alive time
     * passes.
     */
    @Override
    public RemoteIterator<List<OperationReference>> getLatestOperationReferencesOfECDIterator(SessionToken session, String ecName,
            boolean productionOnly)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");

        // Check that the given ExecutableComponentDescription exists
        getStorage().getECDStorage().ensureECDExists(session, ecName);

        // These start as null so the finally blocks can pass whatever was actually opened to the
        // transaction manager, including nothing at all when opening the connection fails.
        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        // Becomes true only once the iterator exists. From then on the iterator owns the
        // connection and the cursor, and the inner finally must not finish the transaction.
        boolean successful = false;
        try
        {
            // Start transaction
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                // Select operations
                String query;
                // The two variants differ only in their SQL text. Both bind ecName as their single
                // parameter, so the binding below serves either one.
                if (productionOnly)
                {
                    query = Queries.OpQuery.getLatestOperations_prodOnly;
                }
                else
                {
                    query = Queries.OpQuery.getLatestOperations;
                }
                // Statement and result set are the managed variants from the iterator connection.
                // closeIteratorTransaction in the outer finally receives them whether or not the
                // iterator was built.
                pstmt = con.prepareStatement(query);

                pstmt.setString(1, ecName);

                // Execute the statement
                rs = pstmt.executeQuery();
                // The iterator receives the open result set, the alive time and this storage. Rows
                // are mapped lazily as the caller pages through them.
                RemoteIterator<List<OperationReference>> ret = new OpRefResSetIterator(rs, iteratorAliveTime, this);
                successful = true;
                return ret;
            }
            finally
            {
                // Any failure between opening the connection and building the iterator ends the
                // iterator transaction here, so it is not left open without an owner.
                if (!successful)
                {
                    con = getTxManager().finishIteratorTransaction(con);
                }
            }
        }
        catch (SQLException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            // Close cursor
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Reads the reference of the latest released or outdated version of one operation. An
     * UnknownEntityException is thrown when no row matches.
     */
    @Override
    public OperationReference getLatestOperationReference(SessionToken session, String ecName, String opName)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // Start transaction
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // Select operation
            pstmt = con.prepareStatement(Queries.OpQuery.getLatestOperationReference);
            // The query uses the component and operation names twice, so all four placeholders are
            // filled in order: ecName, opName, ecName, opName.
            int col = 0;
            pstmt.setString(++col, ecName);
            pstmt.setString(++col, opName);
            pstmt.setString(++col, ecName);
            pstmt.setString(++col, opName);

            // Execute the statement
            rs = pstmt.executeQuery();
            // UnknownEntityException is not in the catch list, so it reaches the caller unwrapped.
            // The finally block still closes the statement and result set.
            if (!rs.next())
            {
                // Throw Exception
                throw newEntityNotExistingException(ecName, opName);
            }
            // The row is mapped before finishTransaction. Once the result set is handed to the
            // transaction manager it is not read again.
            OperationReference result = readOperationReference(rs);
            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        }
        catch (SQLException | XMLFormatException | IOException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Works like getLatestOperationReference but maps the row into a full StorageOperation.
     * readOperation also loads parameters and parameter templates in further queries under the
     * same session.
     */
    @Override
    public StorageOperation getLatestOperation(SessionToken session, String ecName, String opName)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // Start transaction
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // Select operation
            pstmt = con.prepareStatement(Queries.OpQuery.getLatestOperation);
            int col = 0;
            pstmt.setString(++col, ecName);
            pstmt.setString(++col, opName);
            pstmt.setString(++col, ecName);
            pstmt.setString(++col, opName);

            // Execute the statement
            rs = pstmt.executeQuery();
            // An empty result means neither a released nor an outdated version exists, and the
            // same message as in the reference lookup is used.
            if (!rs.next())
            {
                // Throw Exception
                throw newEntityNotExistingException(ecName, opName);
            }
            // readOperation can raise DataConsistencyException, which is why this catch list
            // includes it while the reference lookup's list does not.
            StorageOperation result = readOperation(session, rs);
            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        }
        catch (SQLException | DataConsistencyException | XMLFormatException | IOException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Returns every revision of one operation as a list, in the order the history query yields its
     * rows.
     */
    @Override
    public List<OperationReference> getOperationRevisionHistory(SessionToken session, String ecName, String opName)
    {
        try
        {
            RemoteIterator<List<OperationReference>> it = getOperationRevisionHistoryIterator(session, ecName, opName);
            List<OperationReference> ret = it.getAll();
            it.drop();
            return ret;
        }
        catch (DataConsistencyException dce)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Returns a cursor over all revisions of one operation. It fails with UnknownEntityException
     * when the operation has no rows at all, rather than returning an empty iterator.
     */
    @Override
    public RemoteIterator<List<OperationReference>> getOperationRevisionHistoryIterator(SessionToken session, String ecName,
            String opName)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try
        {
            // Start transaction
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                // Query operation revision history
                pstmt = con.prepareStatement(Queries.OpQuery.getOperationRevisionHistory);
                pstmt.setString(1, ecName);
                pstmt.setString(2, opName);

                // Execute the statement
                rs = pstmt.executeQuery();
                // The first execution only tests whether any row exists. Its cursor has already
                // moved past the first row and cannot be handed to the iterator.
                if (!rs.next())
                {
                    // Throw Exception
                    throw newEntityNotExistingException(ecName, opName);
                }
                // The probe cursor is closed and the same prepared statement, with its bound names
                // still set, is executed again. The iterator then starts before the first revision
                // instead of skipping it.
                rs = getTxManager().close(rs);
                rs = pstmt.executeQuery();
                OpRefResSetIterator ret = new OpRefResSetIterator(rs, iteratorAliveTime, this);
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
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            // Close cursor
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    @Override
    public Collection<OperationReference> getOperationsOfECDRevision(SessionToken session, String ecName, long revisionNo)
    {
        try
        {
            RemoteIterator<List<OperationReference>> it = getOperationsOfECDRevisionIterator(session, ecName, revisionNo);
            Collection<OperationReference> ret = it.getAll();
            it.drop();
            return ret;
        }
        catch (DataConsistencyException dce)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Opens a cursor over the operations of one component as they stood at a given revision. The
     * revision and the component are both checked first, so unknown values fail before a
     * connection is taken.
     */
    @Override
    public RemoteIterator<List<OperationReference>> getOperationsOfECDRevisionIterator(SessionToken session, String ecName,
            long revisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNegative(revisionNo, "revisionNo");

        // Check that the given revisionNo exists
        ensureRevisionExists(session, revisionNo);

        // Check that the given ExecutableComponentDescription exists
        getStorage().getECDStorage().ensureECDExists(session, ecName);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try
        {
            // Start transaction
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                // Query the Operations
                pstmt = con.prepareStatement(Queries.OpQuery.getOperationsOfECDRevision);
                // The placeholder order in this query is revision number first, then component
                // name.
                int col = 0;
                pstmt.setLong(++col, revisionNo);
                pstmt.setString(++col, ecName);

                // Execute the statement
                rs = pstmt.executeQuery();
                OpRefResSetIterator ret = new OpRefResSetIterator(rs, iteratorAliveTime, this);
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
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            // Close cursor
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Reads the full operation as it stood at a given revision number. If the revision exists but
     * this operation has no version in it, an UnknownEntityException is thrown that names the
     * revision.
     */
    @Override
    public StorageOperation getOperationRevision(SessionToken session, String ecName, String opName, long revisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNegative(revisionNo, "revisionNo");

        // Check that the given revisionNo exists
        ensureRevisionExists(session, revisionNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // Start transaction
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // Select operation revision
            pstmt = con.prepareStatement(Queries.OpQuery.getOperationRevision);
            // Six placeholders: the name pair twice, then the revision number twice. For example,
            // ecName "A", opName "B" and revision 7 bind A, B, A, B, 7, 7.
            int col = 0;
            pstmt.setString(++col, ecName);
            pstmt.setString(++col, opName);
            pstmt.setString(++col, ecName);
            pstmt.setString(++col, opName);
            pstmt.setLong(++col, revisionNo);
            pstmt.setLong(++col, revisionNo);

            // Execute the statement
            rs = pstmt.executeQuery();
            if (!rs.next())
            {
                // Throw Exception
                throw newEntityNotExistingException(ecName, opName, revisionNo);
            }
            StorageOperation result = readOperation(session, rs);
            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        }
        catch (SQLException | DataConsistencyException | XMLFormatException | IOException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Collects the development operations of a component in a branch. With changedOnly set, only
     * the operations stored in the branch itself are listed.
     */
    @Override
    public Collection<OperationReference> getDevelopmentOperationsOfECD(SessionToken session, String ecName, long branchNo,
            boolean changedOnly)
    {
        try
        {
            RemoteIterator<List<OperationReference>> it = getDevelopmentOperationsOfECDIterator(session, ecName, branchNo, changedOnly);
            Collection<OperationReference> ret = it.getAll();
            it.drop();
            return ret;
        }
        catch (DataConsistencyException dce)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch (DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Opens a cursor over the development view of a component in a branch. The branch is fetched
     * first because the full view needs its base revision number.
     */
    @Override
    public RemoteIterator<List<OperationReference>> getDevelopmentOperationsOfECDIterator(SessionToken session, String ecName,
            long branchNo, boolean changedOnly)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNegative(branchNo, "branchNo");

        // 1st step: Get branch
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        // 2nd step: Check that the given ExecutableComponentDescription exists
        getStorage().getECDStorage().ensureECDExists(session, ecName, branchNo);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try
        {
            // 3rd step: Select corresponding operation revisions
            con = getTxManager().startIteratorTransaction(session);
            try
            {
                // The changed-only query binds branch number then component name. It reads only
                // rows recorded for this branch.
                if (changedOnly)
                {
                    pstmt = con.prepareStatement(Queries.OpQuery.getDevelopmentOperationsOfECD_changedOnly);
                    int col = 0;
                    pstmt.setLong(++col, branchNo);
                    pstmt.setString(++col, ecName);
                }
                else
                {
                    // The full query text is built with the EXCEPT keyword reported by the
                    // connection. It binds six values in a fixed order: ecName, branchNo, ecName,
                    // base revision of the branch, branchNo, ecName.
                    String query = Queries.OpQuery.getDevelopmentOperationsOfECD(con.getEXCEPTKeyword());
                    pstmt = con.prepareStatement(query);
                    int col = 0;
                    pstmt.setString(++col, ecName);
                    pstmt.setLong(++col, branchNo);
                    pstmt.setString(++col, ecName);
                    pstmt.setLong(++col, branch.getBaseRevision().getRevision());
                    pstmt.setLong(++col, branchNo);
                    pstmt.setString(++col, ecName);
                }
                rs = pstmt.executeQuery();
                OpRefResSetIterator ret = new OpRefResSetIterator(rs, iteratorAliveTime, this);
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
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch (DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            // Close cursor
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    /**
     * Loads every operation reference changed in a branch eagerly into a list instead of returning
     * an iterator. It is empty when the branch has no changed operations.
     */
    @Override
    public Collection<OperationReference> getChangedDevelopmentOperations(SessionToken session, long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");

        // Check that the given BranchData exists
        ensureBranchExists(session, branchNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // Start transaction
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // Query the operations
            pstmt = con.prepareStatement(Queries.OpQuery.getChangedDevelopmentOperations);
            int col = 0;
            pstmt.setLong(++col, branchNo);

            // Execute the statement
            rs = pstmt.executeQuery();
            // Each row is mapped as soon as it is read, so the whole result is in memory before
            // the transaction is finished.
            Collection<OperationReference> result = new ArrayList<OperationReference>();
            while (rs.next())
            {
                result.add(readOperationReference(rs));
            }
            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        }
        catch (SQLException | XMLFormatException | IOException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Reads the development version of one operation as seen from a branch. The message of the
     * thrown UnknownEntityException mentions released, outdated and branch versions.
     */
    @Override
    public StorageOperation getDevelopmentOperation(SessionToken session, String ecName, String opName, long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNegative(branchNo, "branchNo");

        // 1st step: Get branch
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            // 2nd step: Start transaction
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // 3rd step: Select operation revision
            pstmt = con.prepareStatement(Queries.OpQuery.getDevelopmentOperation(con.getEXCEPTKeyword()));
            // Nine placeholders in this order: ecName, opName, ecName, opName, branchNo, base
            // revision, ecName, opName, branchNo. Changing the query means keeping this order.
            int col = 0;
            pstmt.setString(++col, ecName);
            pstmt.setString(++col, opName);
            pstmt.setString(++col, ecName);
            pstmt.setString(++col, opName);
            pstmt.setLong(++col, branchNo);
            pstmt.setLong(++col, branch.getBaseRevision().getRevision());
            pstmt.setString(++col, ecName);
            pstmt.setString(++col, opName);
            pstmt.setLong(++col, branchNo);

            // 4th step: Execute the statement
            rs = pstmt.executeQuery();
            if (rs.next())
            {
                StorageOperation result = readOperation(session, rs);
                getTxManager().finishTransaction(rs, pstmt, session);
                return result;
            }
            else
            {
                // Throw Exception
                throw newEntityNotExistingExceptionDev(ecName, opName, branchNo);
            }
        }
        catch (SQLException | DataConsistencyException | XMLFormatException | IOException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Inserts or overwrites the development version of an operation in a branch. Its parameters
     * and parameter templates are then rewritten under the operation's ID_.
     */
    @Override
    public void storeDevelopmentOperation(SessionToken session, StorageOperation op, long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(op, "op");
        // The operation name is validated before any lookup, and the component name is taken from
        // the operation itself rather than passed separately.
        checkName(op.getName());
        ArgChecks.notNegative(branchNo, "branchNo");

        String ecName = op.getExecutableComponentName();

        // 1st step: Get branch
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        // 2nd step: Check that the given ExecutableComponentDescription exists
        getStorage().getECDStorage().ensureECDExists(session, ecName, branchNo);

        PreparedStatement pstmt = null;
        try
        {
            // 3rd step: Start transaction
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // Finally store operation revision
            long _id = opIdInBranch(con, ecName, op.getName(), branchNo);
            if (_id >= 0)
            {
                // Just update existing operation model
                pstmt = con.prepareStatement(Queries.OpQuery.storeDevelopmentOperation_update);
                int col = 0;
                // writeOperation returns the last column it filled, and the row ID_ is bound at
                // the next position as the key of the update. For example, if writeOperation ends
                // at column n, _id goes into column n + 1.
                col = writeOperation(pstmt, ++col, op, _id, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
                pstmt.setLong(++col, _id);
            }
            else
            {
                // Store new operation model
                // Get new ID
                _id = con.nextID("AR_OpID");
                pstmt = con.prepareStatement(Queries.OpQuery.storeDevelopmentOperation_insert);
                int col = 0;
                // The insert statement needs no trailing key, so the returned column index is
                // ignored here.
                writeOperation(pstmt, ++col, op, _id, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
            }

            // The operation row is written before the parameters and templates that reference it
            // by the same _id.
            pstmt.executeUpdate();

            // Store parameters
            updateParameters(session, "opID", _id, op.getParameters(ActivityConstants.AccessType.READ),
                    op.getParameters(ActivityConstants.AccessType.WRITE));
            // Store parameter templates
            updateParameterTemplates(session, op.getParameterTemplates(), Columns.ParameterTemplateColumn._OP_REF_KEYS, _id);
            // The transaction is finished only after the row, parameters and templates have all
            // been written. A failure in any of them leaves only closeTransaction in the finally
            // block.
            getTxManager().finishTransaction(pstmt, session);
        }
        catch (SQLException | IOException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Removes the development version of an operation from a branch together with its parameters
     * and parameter templates. Nothing changes when the branch holds no such version.
     */
    @Override
    public void revertDevelopmentOperation(SessionToken session, String ecName, String opName, long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");
        ArgChecks.notNegative(branchNo, "branchNo");

        PreparedStatement pstmt = null;
        try
        {

            // Start transaction
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // The ID_ is looked up before the revert statement runs so the parameters can still be
            // found by it afterwards.
            long _id = opIdInBranch(con, ecName, opName, branchNo);

            if (_id >= 0)
            {
                // Revert the development operation
                pstmt = con.prepareStatement(Queries.OpQuery.revertDevelopmentOperation);
                int col = 0;
                // Placeholder order for the revert statement: branch number, component name,
                // operation name.
                pstmt.setLong(++col, branchNo);
                pstmt.setString(++col, ecName);
                pstmt.setString(++col, opName);
                pstmt.executeUpdate();
                // The revert statement's transaction is finished before the parameters and
                // parameter templates are deleted by the ID_ captured above.
                getTxManager().finishTransaction(pstmt, session);
                // Remove parameters
                deleteParameters(session, "opID", _id);
                deleteParameterTemplates(session, new String[] { "opID" }, _id);
            }
        }
        catch (SQLException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Sets a new base revision on every development operation row of the branch in a single
     * update. No row is checked for existence, and a branch without rows simply updates nothing.
     */
    @Override
    public void updateDevelopmentOperations(SessionToken session, long branchNo, long newBaseRevisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(newBaseRevisionNo, "newBaseRevisionNo");

        PreparedStatement pstmt = null;
        try
        {
            // Start transaction
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // Finally update operation revisions
            pstmt = con.prepareStatement(Queries.OpQuery.updateDevelopmentOperations);
            int col = 0;
            // The new base revision number is bound first and the branch number second, matching
            // the placeholders of the update.
            pstmt.setLong(++col, newBaseRevisionNo);
            pstmt.setLong(++col, branchNo);
            pstmt.executeUpdate();
            getTxManager().finishTransaction(pstmt, session);
        }
        catch (SQLException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Assigns the given new revision number to the development operation rows of a branch in a
     * single update statement.
     */
    @Override
    public void releaseDevelopmentOperations(SessionToken session, long branchNo, long newRevisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(newRevisionNo, "newRevisionNo");

        PreparedStatement pstmt = null;
        try
        {
            // Start transaction
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // Finally update operation revisions
            pstmt = con.prepareStatement(Queries.OpQuery.releaseDevelopmentOperations);
            int col = 0;
            // The new revision number comes first and the branch number second.
            pstmt.setLong(++col, newRevisionNo);
            pstmt.setLong(++col, branchNo);
            pstmt.executeUpdate();
            getTxManager().finishTransaction(pstmt, session);
        }
        catch (SQLException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Marks an operation, identified by component and operation name, as outdated with one update.
     * No existence check is made first.
     */
    @Override
    public void outdateOperation(SessionToken session, String ecName, String opName)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(opName, "opName");

        PreparedStatement pstmt = null;
        try
        {
            // Start transaction
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // Finally update operation revision
            pstmt = con.prepareStatement(Queries.OpQuery.outdateOperation);
            pstmt.setString(1, ecName);
            pstmt.setString(2, opName);
            pstmt.executeUpdate();
            getTxManager().finishTransaction(pstmt, session);
        }
        catch (SQLException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        finally
        {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Relies on the UnknownEntityException thrown by the lookup when nothing matches. The loaded
     * reference is discarded.
     */
    void ensureOperationExists(SessionToken session, String ecName, String opName)
    {
        // first step: Get operation revision
        getLatestOperationReference(session, ecName, opName);
    }

    /**
     * Checks existence from a branch's point of view by loading the full development operation,
     * including its parameters. An UnknownEntityException signals absence.
     */
    void ensureOperationExists(SessionToken session, String ecName, String opName, long branchNo)
    {
        // first step: Get operation revision
        getDevelopmentOperation(session, ecName, opName, branchNo);
    }

    /**
     * These factories return the exception instead of throwing it, so each call site writes
     * "throw" and the compiler sees that the method ends there.
     */
    private UnknownEntityException newEntityNotExistingException(String ecName, String opName)
    {
        String msg = "The Operation '%s' of Executable Component Description '%s' does not exist (as released or outdated)!";
        msg = String.format(msg, opName, ecName);
        return new UnknownEntityException(msg);
    }

    /**
     * This needs its own name because an overload taking (String, String, long) already exists for
     * revision numbers and would clash.
     */
    private UnknownEntityException newEntityNotExistingExceptionDev(String ecName, String opName, long branchNo)
    {
        String msg = "The Operation '%s' of Executable Component Description '%s' does not exist" +
                " (as released, outdated or in branch #%d)!";
        msg = String.format(msg, opName, ecName, branchNo);
        return new UnknownEntityException(msg);
    }

    /**
     * Used when an operation has no version at a given revision. The revision number is placed in
     * the message.
     */
    private UnknownEntityException newEntityNotExistingException(String ecName, String opName, long revisionNo)
    {
        String msg = "The Operation '%s' of Executable Component Description '%s' does not exist in revison #%d!";
        msg = String.format(msg, opName, ecName, revisionNo);
        return new UnknownEntityException(msg);
    }

    /**
     * Returns the ID_ of the operation's row in the given branch, or -1 when there is none. It
     * runs on the caller's connection, so it takes part in that caller's open transaction.
     */
    private long opIdInBranch(Connection con, String ecName, String opName, long branchNo) throws SQLException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try
        {
            pstmt = con.prepareStatement(Queries.OpQuery.opIdInBranch);
            int col = 0;
            pstmt.setString(++col, ecName);
            pstmt.setString(++col, opName);
            pstmt.setLong(++col, branchNo);
            rs = pstmt.executeQuery();
            long result;
            // Only the first row is read. If several rows matched, their ID_ values beyond the
            // first would be ignored.
            if (rs.next())
            {
                result = rs.getLong(1);
            }
            else
            {
                result = -1;
            }
            // On success the cursor and statement are closed explicitly. The finally block's
            // closeQuietly covers the path where an SQLException escapes.
            rs = getTxManager().close(rs);
            pstmt = getTxManager().close(pstmt);
            return result;
        }
        finally
        {
            getTxManager().closeQuietly(rs, pstmt);
        }
    }

    /**
     * Maps the current row to an OperationReference without moving the cursor. Callers must have
     * called next() first. It is package-private and is handed to the iterators through "this".
     */
    OperationReference readOperationReference(ResultSet rs) throws SQLException, XMLFormatException, IOException
    {
        String ecName = rs.getString("ecName");
        String name = rs.getString("name");
        // Both descriptions are read with getStringNN, whereas readOperation reads devDescription
        // with getString.
        String description = getStringNN(rs, "description");
        String devDescription = getStringNN(rs, "devDescription");
        long revisionNo = rs.getLong("revision");
        State state = getState(rs);
        UUID iconID = getUUID(rs, "iconID");
        PluginDataContainer pluginData = getPluginData(rs);
        Map<String, String> userAttributes = getUserAttributes(rs);

        return getModelFactory().createOperationReference(ecName, name, description, devDescription, revisionNo, state, iconID,
                pluginData, userAttributes);
    }

    /**
     * Maps the current row to a full StorageOperation. It issues further queries for the
     * parameters and parameter templates stored under the row's ID_, so it needs the session as
     * well as the result set.
     */
    private StorageOperation readOperation(SessionToken session, ResultSet rs) throws SQLException, DataConsistencyException,
    XMLFormatException, IOException
    {
        String ecName = rs.getString("ecName");
        String name = rs.getString("name");
        String description = getStringNN(rs, "description");
        String devDescription = getString(rs, "devDescription");
        long revisionNo = rs.getLong("revision");
        State state = getState(rs);
        String implementationClass = getString(rs, "implementationClass");
        List<String> classPath = getClassPath(rs, "classPath");
        ClassLoaderUsage classLoaderUsage = getClassLoaderUsage(rs, "classLoaderUsage");
        byte[] systemComponentSignature = getSystemComponentSignature(rs, "sysCompSignature");
        String guiContextID = getString(rs, "guiContextID");
        ExecutionControlProperties ecp = getECP(rs, "executionControlProperties");
        boolean supportsViewOnly = rs.getBoolean("supportsViewOnly");
        boolean supportsTestExecution = rs.getBoolean("supportsTestExecution");
        UUID iconID = getUUID(rs, "iconID");
        String licenceInformation = getString(rs, "licence");
        StorageConfigurationDescription confDesc = getConfigurationDescription(rs, "configurationDescription");
        StorageActivityConfiguration conf = getActivityConfiguration(rs, "configuration");
        StorageActivityConfiguration testConf = getActivityConfiguration(rs, "testConfiguration");
        ParameterChangePolicy pcp = getParameterChangePolicy(rs, "parameterChangePolicy");

        // The ID_ column is never exposed on the model. It is only the key for loading the
        // parameters and templates that belong to this row.
        long _id = rs.getLong("ID_");

        // The parameters are grouped by access type. READ and WRITE are passed below as two
        // separate collections.
        Map<ActivityConstants.AccessType, Map<String, StorageActivityModelParameter>> parameters = retrieveParameters(session, "opID",
                _id);
        Map<String, StorageParameterTemplate> paramTemplates = retrieveParameterTemplates(session,
                Columns.ParameterTemplateColumn._OP_REF_KEYS, _id);
        String sar = getString(rs, "staffAssignmentRule");
        PluginDataContainer pluginData = getPluginData(rs);
        Map<String, String> userAttributes = getUserAttributes(rs);

        return getModelFactory().createStorageOperation(ecName, name, description, devDescription, revisionNo, state,
                implementationClass, classPath, classLoaderUsage, systemComponentSignature, guiContextID, ecp, supportsViewOnly,
                supportsTestExecution, iconID, licenceInformation, confDesc, conf, testConf, pcp,
                parameters.get(ActivityConstants.AccessType.READ).values(),
                parameters.get(ActivityConstants.AccessType.WRITE).values(), paramTemplates, sar, pluginData, userAttributes);
    }

    /**
     * Binds all columns of an operation row, starting at firstColumn, in the order given by the
     * trailing column comments. The insert and update statements must list their columns in that
     * same order. It returns the index of the last column bound.
     */
    private int writeOperation(PreparedStatement pstmt, int firstColumn, StorageOperation op, long _id, Revision revision,
            Branch branch, State state) throws SQLException, IOException
    {
        // Starts one before firstColumn because every binding below pre-increments the index.
        int col = firstColumn - 1;
        pstmt.setLong(++col, _id); // e.ID_
        pstmt.setString(++col, op.getExecutableComponentName()); // e.ecName
        pstmt.setString(++col, op.getName()); // e.name
        pstmt.setString(++col, op.getDescription()); // e.description
        // For the setString calls, the second boolean is the model's "inherited" flag for that
        // field, so the helper can treat inherited values differently from values set on the
        // operation.
        setString(pstmt, ++col, op.getDeveloperDescription(), op.isDeveloperDescriptionInherited()); // e.devDescription
        pstmt.setLong(++col, revision.getRevision()); // e.revision
        setBranch(pstmt, ++col, branch); // e.branch
        setState(pstmt, ++col, state); // e.state
        setString(pstmt, ++col, op.getImplementationClass(), op.isImplementationClassInherited()); // e.implementationClass
        setClassPath(pstmt, ++col, op.getClassPath()); // e.classPath
        // An inherited class loader usage is written as null rather than as the value the
        // operation currently reports. The execution control properties and the icon ID below
        // follow the same pattern.
        setClassLoaderUsage(pstmt, ++col, op.isClassLoaderUsageInherited() ? null : op.getClassLoaderUsage()); // e.classLoaderUsage
        setSystemComponentSignature(pstmt, ++col, op.getSystemComponent(), op.isSystemComponentInherited()); // e.sysCompSignature
        setString(pstmt, ++col, op.getGUIContextID(), op.isGUIContextIDInherited()); // e.guiContextID
        setECP(pstmt, ++col, op.areExecutionControlPropertiesInterhited() ? null : op.getExecutionControlProperties()); // e.executionControlProperties
        pstmt.setBoolean(++col, op.supportsViewOnly()); // e.supportsViewOnly
        pstmt.setBoolean(++col, op.supportsTestExecution()); // e.supportsTestExecution
        // setUUID returns a column index that replaces col, so every later placeholder is numbered
        // from where that helper stopped.
        col = setUUID(pstmt, ++col, op.isIconIDInherited() ? null : op.getIconID()); // e.iconID
        setString(pstmt, ++col, op.getLicenceInformation(), op.isLicenceInformationInherited()); // e.licence
        setConfigurationDescription(pstmt, ++col, op.getConfigurationDescription()); // e.configurationDescription
        setActivityConfiguration(pstmt, ++col, op.getConfiguration()); // e.configuration
        setActivityConfiguration(pstmt, ++col, op.getTestConfiguration()); // e.testConfiguration
        setParameterChangePolicy(pstmt, ++col, op.getParameterChangePolicy()); // e.parameterChangePolicy
        // The staff assignment rule is always written with the inherited flag false.
        setString(pstmt, ++col, op.getStaffAssignmentRule(), false); // e.staffAssignmentRule
        setPluginData(pstmt, ++col, op);
        setUserAttributes(pstmt, ++col, op.getUserAttributes());
        return col;
    }
}
