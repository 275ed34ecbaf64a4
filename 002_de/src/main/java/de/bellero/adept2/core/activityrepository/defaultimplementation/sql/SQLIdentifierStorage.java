/*
 * Stores and fetches Identifier entities in the activity repository's SQL database, covering
 * revision views, per-branch development copies and state changes. Reads come in pairs: an
 * iterator variant opens an iterator transaction, runs a query from Queries.IdentifierQuery and
 * wraps the open result set in an IdentifierResSetIterator, while a collection variant drains that
 * iterator and drops it. Single-row reads and all writes run in an ordinary transaction from the
 * transaction manager, which is finished only after the work succeeds and closed in finally on
 * every path. Parameters are bound by position with a running column counter, and readIdentifier
 * and writeIdentifier convert between a row and an Identifier. Database, XML and IO failures
 * surface as InternalServiceException, and missing rows as UnknownEntityException.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.IdentifierStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.collection.RemoteIterator;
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
 * Each public method that opens a transaction checks its arguments with ArgChecks first, so a null
 * session or id, or a negative revision or branch number, is rejected before any database work
 * starts.
 */
public class SQLIdentifierStorage extends AbstractSQLSubStorage implements IdentifierStorage
{
    /**
     * Both arguments go straight to the superclass; the iterator methods below pass an inherited
     * iteratorAliveTime to each IdentifierResSetIterator they create.
     */
    public SQLIdentifierStorage(SQLActivityRepositoryStorage storage, long iteratorAliveTime)
    {
        super(storage, iteratorAliveTime);
    }


    /**
     * Drains the iterator variant into one collection with getAll and drops the iterator once
     * every row has been read; its checked exceptions are rewrapped as InternalServiceException
     * with the shared message.
     */
    @Override
    public Collection<Identifier> getLatestIdentifiers(SessionToken session, boolean productionOnly)
    {
        try
        {
            RemoteIterator<List<Identifier>> it = getLatestIdentifiersIterator(session, productionOnly);
            Collection<Identifier> ret = it.getAll();
            it.drop();
            return ret;
        }
        catch(DataConsistencyException dce)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch(DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }


    /**
     * Returns an IdentifierResSetIterator built around the open result set; rows are not read here
     * but through the returned iterator.
     */
    @Override
    public RemoteIterator<List<Identifier>> getLatestIdentifiersIterator(SessionToken session, boolean productionOnly)
    {
        ArgChecks.notNull(session, "session");

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;

        // successful turns true only after the iterator exists, so the inner finally finishes the
        // iterator transaction when anything fails between opening it and building the iterator,
        // and skips that step once the iterator is returned.
        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);

            try
            {
                String query;
                // productionOnly selects the _prodOnly statement; neither variant binds a
                // parameter before it is executed.
                if (productionOnly)
                    query = Queries.IdentifierQuery.getLatestIdentifiers_prodOnly;
                else
                    query = Queries.IdentifierQuery.getLatestIdentifiers;

                pstmt = con.prepareStatement(query);
                rs = pstmt.executeQuery();

                RemoteIterator<List<Identifier>> ret = new IdentifierResSetIterator(rs, iteratorAliveTime, this);

                successful = true;
                return ret;
            }
            finally
            {
                // This inner finally runs before the outer catch blocks, so a failed query has its
                // iterator transaction finished before the SQLException is wrapped.
                if (!successful)
                    con = getTxManager().finishIteratorTransaction(con);
            }
        }
        catch(SQLException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch(DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            // closeIteratorTransaction is called on every exit, the successful return included,
            // while the result set is then held by the returned iterator; rs and pstmt are still
            // null when the failure came before they were assigned.
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }


    /**
     * Fetches the row the latest-identifier query yields for one id; startTransaction gets true
     * here as in every read method of this class, while the write methods pass false.
     */
    @Override
    public Identifier getLatestIdentifier(SessionToken session, UUID id)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            pstmt = con.prepareStatement(Queries.IdentifierQuery.getLatestIdentifier);
            // The query takes the id twice; setUUID's return value becomes the running counter, so
            // the next bind follows whatever positions the previous UUID used. If a UUID fills one
            // position, the binds land on 1 and 2.
            int col = 0;
            col = setUUID(pstmt, ++col, id);
            setUUID(pstmt, ++col, id);

            rs = pstmt.executeQuery();

            // Only the first row is read; no row yields an UnknownEntityException, which none of
            // the catch blocks handle, so it reaches the caller after the finally closes the
            // transaction.
            if (!rs.next())
                throw newEntityNotExistingException(id);

            Identifier result = readIdentifier(rs);

            // finishTransaction is reached only when the row was read; the finally below calls
            // closeTransaction on every path and is the only cleanup when the query or
            // readIdentifier fails.
            getTxManager().finishTransaction(rs, pstmt, session);

            return result;
        }
        catch(SQLException | XMLFormatException | IOException ex)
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
     * Same draining as getLatestIdentifiers but keeps the List the iterator returns, so the order
     * produced by the history query reaches the caller.
     */
    @Override
    public List<Identifier> getIdentifierRevisionHistory(SessionToken session, UUID id)
    {
        try
        {
            RemoteIterator<List<Identifier>> it = getIdentifierRevisionHistoryIterator(session, id);
            List<Identifier> ret = it.getAll();
            it.drop();
            return ret;
        }
        catch(DataConsistencyException dce)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch(DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }


    /**
     * Binds the id as the only query input; unlike the single-row getters, no row for the id
     * raises no exception here.
     */
    @Override
    public RemoteIterator<List<Identifier>> getIdentifierRevisionHistoryIterator(SessionToken session, UUID id)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;

        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);

            try
            {
                pstmt = con.prepareStatement(Queries.IdentifierQuery.getIdentifierRevisionHistory);
                int col = 0;
                setUUID(pstmt, ++col, id);

                rs = pstmt.executeQuery();

                RemoteIterator<List<Identifier>> ret = new IdentifierResSetIterator(rs, iteratorAliveTime, this);

                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                    con = getTxManager().finishIteratorTransaction(con);
            }
        }
        catch(SQLException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch(DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }


    /**
     * Bulk form of getIdentifiersOfRevisionIterator; an unknown revision fails inside that call
     * before an iterator exists.
     */
    @Override
    public Collection<Identifier> getIdentifiersOfRevision(SessionToken session, long revisionNo)
    {
        try
        {
            RemoteIterator<List<Identifier>> it = getIdentifiersOfRevisionIterator(session, revisionNo);
            Collection<Identifier> ret = it.getAll();
            it.drop();
            return ret;
        }
        catch(DataConsistencyException dce)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch(DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }


    @Override
    public RemoteIterator<List<Identifier>> getIdentifiersOfRevisionIterator(SessionToken session, long revisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(revisionNo, "revisionNo");
        // ensureRevisionExists runs before startIteratorTransaction, so an unknown revision number
        // fails with no iterator transaction started; revision 0 passes the notNegative check.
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
                pstmt = con.prepareStatement(Queries.IdentifierQuery.getIdentifiersOfRevision);
                // The revision number is the single parameter.
                pstmt.setLong(1, revisionNo);

                rs = pstmt.executeQuery();

                RemoteIterator<List<Identifier>> ret = new IdentifierResSetIterator(rs, iteratorAliveTime, this);

                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                    con = getTxManager().finishIteratorTransaction(con);
            }
        }
        catch(SQLException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch(DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }


    /**
     * Returns one Identifier as the revision query resolves it for the given revision, after
     * confirming the revision itself exists.
     */
    @Override
    public Identifier getIdentifierRevision(SessionToken session, UUID id, long revisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");
        ArgChecks.notNegative(revisionNo, "revisionNo");
        ensureRevisionExists(session, revisionNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            pstmt = con.prepareStatement(Queries.IdentifierQuery.getIdentifierRevision);
            // Binding order is id, id, revisionNo, revisionNo; with one position per UUID that is
            // positions 1 to 4, and the statement text must expect exactly this order.
            int col = 0;
            col = setUUID(pstmt, ++col, id);
            col = setUUID(pstmt, ++col, id);
            pstmt.setLong(++col, revisionNo);
            pstmt.setLong(++col, revisionNo);

            rs = pstmt.executeQuery();

            // No row means the id has no version visible at that revision; the message names both
            // the id and the revision number.
            if (!rs.next())
                throw newEntityNotExistingException(id, revisionNo);

            Identifier result = readIdentifier(rs);

            getTxManager().finishTransaction(rs, pstmt, session);

            return result;
        }
        catch(SQLException | XMLFormatException | IOException ex)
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
     * Bulk form of getDevelopmentIdentifiersIterator, drained and dropped the same way as the
     * other collection getters.
     */
    @Override
    public Collection<Identifier> getDevelopmentIdentifiers(SessionToken session, long branchNo, boolean changedOnly)
    {
        try
        {
            RemoteIterator<List<Identifier>> it = getDevelopmentIdentifiersIterator(session, branchNo, changedOnly);
            Collection<Identifier> ret = it.getAll();
            it.drop();
            return ret;
        }
        catch(DataConsistencyException dce)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        }
        catch(DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }


    /**
     * Lists identifiers as seen from a development branch; the branch is loaded before the
     * iterator transaction opens because its base revision is a query parameter.
     */
    @Override
    public RemoteIterator<List<Identifier>> getDevelopmentIdentifiersIterator(SessionToken session, long branchNo,
            boolean changedOnly)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;

        boolean successful = false;
        try
        {
            con = getTxManager().startIteratorTransaction(session);

            try
            {
                // changedOnly binds just the branch number; the full view builds its query text
                // around the EXCEPT keyword supplied by the connection rather than a fixed word in
                // the statement.
                if (changedOnly)
                {
                    pstmt = con.prepareStatement(Queries.IdentifierQuery.getDevelopmentIdentifiers_changedOnly);
                    int col = 0;
                    pstmt.setLong(++col, branchNo);
                }
                else
                {
                    String query = Queries.IdentifierQuery.getDevelopmentIdentifiers(con.getEXCEPTKeyword());
                    pstmt = con.prepareStatement(query);
                    int col = 0;
                    // Parameters are branch, base revision, branch; for branch 7 based on revision
                    // 12 they are 7, 12, 7.
                    pstmt.setLong(++col, branchNo);
                    pstmt.setLong(++col, branch.getBaseRevision().getRevision());
                    pstmt.setLong(++col, branchNo);
                }

                rs = pstmt.executeQuery();

                RemoteIterator<List<Identifier>> ret = new IdentifierResSetIterator(rs, iteratorAliveTime, this);

                successful = true;
                return ret;
            }
            finally
            {
                if (!successful)
                    con = getTxManager().finishIteratorTransaction(con);
            }
        }
        catch(SQLException ex)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        }
        catch(DataSourceException dse)
        {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
        finally
        {
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }


    /**
     * Single-row counterpart of the branch view; on no match its error message covers released,
     * outdated and branch-changed identifiers.
     */
    @Override
    public Identifier getDevelopmentIdentifier(SessionToken session, UUID id, long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");
        ArgChecks.notNegative(branchNo, "branchNo");
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            pstmt = con.prepareStatement(Queries.IdentifierQuery.getDevelopmentIdentifier(con.getEXCEPTKeyword()));
            // Six logical parameters in this order: id, id, branch, base revision, id, branch. For
            // id U in branch 7 based on revision 12, with one position per UUID, that is U, U, 7,
            // 12, U, 7 at positions 1 to 6.
            int col = 0;
            col = setUUID(pstmt, ++col, id);
            col = setUUID(pstmt, ++col, id);
            pstmt.setLong(++col, branchNo);
            pstmt.setLong(++col, branch.getBaseRevision().getRevision());
            col = setUUID(pstmt, ++col, id);
            pstmt.setLong(++col, branchNo);

            rs = pstmt.executeQuery();

            if (!rs.next())
                throw throwEntityNotExistingExceptionDev(id, branchNo);

            Identifier result = readIdentifier(rs);

            getTxManager().finishTransaction(rs, pstmt, session);

            return result;
        }
        catch(SQLException | XMLFormatException | IOException ex)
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
     * Saves a development copy of an identifier in a branch: the branch's existing row is updated
     * if one is found, otherwise a new row is inserted with a fresh key. Both paths stamp it with
     * the branch's base revision and State.IN_DEVELOPMENT inside a write transaction.
     */
    @Override
    public void storeDevelopmentIdentifier(SessionToken session, Identifier identifier, long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(identifier, "identifier");
        ArgChecks.notNegative(branchNo, "branchNo");
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        PreparedStatement pstmt = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            int col = 0;
            // The check uses the same connection as the write that follows, so it runs inside the
            // same transaction and sees its earlier changes.
            if (identifierChangedInBranch(con, identifier.getID(), branchNo))
            {
                pstmt = con.prepareStatement(Queries.IdentifierQuery.storeDevelopmentIdentifier_update);
                // writeIdentifier starts at position 1 and returns the last position it bound; the
                // update then places the branch number after it. Seven fields plus a one-position
                // UUID end at 8, so the branch number goes to 9.
                col = col + 1;
                col = writeIdentifier(pstmt, col, identifier, branch.getBaseRevision(), branch,
                        State.IN_DEVELOPMENT);
                col = col + 1;
                pstmt.setLong(col, branchNo);
            }
            else
            {
                pstmt = con.prepareStatement(Queries.IdentifierQuery.storeDevelopmentIdentifier_insert);
                col = col + 1;
                col = writeIdentifier(pstmt, col, identifier, branch.getBaseRevision(), branch,
                        State.IN_DEVELOPMENT);
                col = col + 1;
                // The insert puts a new key from con.nextID for AR_IdID where the update puts the
                // branch number, so the insert statement's last placeholder takes that key.
                pstmt.setLong(col, con.nextID("AR_IdID"));
            }
            pstmt.executeUpdate();

            // Finished only after executeUpdate succeeds; an exception skips this and leaves
            // closeTransaction in the finally as the only cleanup.
            getTxManager().finishTransaction(pstmt, session);
        }
        catch(SQLException | IOException ex)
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
     * Runs the revert statement for one id in one branch, binding the branch number first and the
     * id second; the affected row count is not checked, so an id with no copy in the branch is not
     * reported.
     */
    @Override
    public void revertDevelopmentIdentifier(SessionToken session, UUID id, long branchNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");
        ArgChecks.notNegative(branchNo, "branchNo");

        PreparedStatement pstmt = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.IdentifierQuery.revertDevelopmentIdentifier);
            int col = 0;
            pstmt.setLong(++col, branchNo);
            setUUID(pstmt, ++col, id);

            pstmt.executeUpdate();

            getTxManager().finishTransaction(pstmt, session);
        }
        catch(SQLException ex)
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
     * Binds the new base revision and then the branch number into a single update; the row count
     * is ignored, so a branch with no matching rows is not an error.
     */
    @Override
    public void updateDevelopmentIdentifiers(SessionToken session, long branchNo, long newBaseRevisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(newBaseRevisionNo, "newBaseRevisionNo");

        PreparedStatement pstmt = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.IdentifierQuery.updateDevelopmentIdentifiers);
            int col = 0;
            pstmt.setLong(++col, newBaseRevisionNo);
            pstmt.setLong(++col, branchNo);

            pstmt.executeUpdate();

            getTxManager().finishTransaction(pstmt, session);
        }
        catch(SQLException ex)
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
     * Same shape as updateDevelopmentIdentifiers but binds newRevisionNo; the caller chooses that
     * number and nothing here checks that the revision exists.
     */
    @Override
    public void releaseDevelopmentIdentifiers(SessionToken session, long branchNo, long newRevisionNo)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(newRevisionNo, "newRevisionNo");

        PreparedStatement pstmt = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.IdentifierQuery.releaseDevelopmentIdentifiers);
            int col = 0;
            pstmt.setLong(++col, newRevisionNo);
            pstmt.setLong(++col, branchNo);

            pstmt.executeUpdate();

            getTxManager().finishTransaction(pstmt, session);
        }
        catch(SQLException ex)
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
     * Runs the outdate statement for one id alone, with no branch or revision argument, and
     * ignores the affected row count.
     */
    @Override
    public void outdateIdentifier(SessionToken session, UUID id)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");

        PreparedStatement pstmt = null;

        try
        {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.IdentifierQuery.outdateIdentifier);
            int col = 0;
            setUUID(pstmt, ++col, id);

            pstmt.executeUpdate();

            getTxManager().finishTransaction(pstmt, session);
        }
        catch(SQLException ex)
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
     * Reuses the single-row getter and discards its result, so the only effect is the
     * UnknownEntityException raised when no row is found.
     */
    void ensureIdentifierExists(SessionToken session, UUID id)
    {
        getLatestIdentifier(session, id);
    }


    /**
     * Branch form: the check passes when getDevelopmentIdentifier finds the id for that branch.
     */
    void ensureIdentifierExists(SessionToken session, UUID id, long branchNo)
    {
        getDevelopmentIdentifier(session, id, branchNo);
    }


    /**
     * These factories return the exception instead of throwing it, so callers write throw
     * themselves and the compiler sees the path end.
     */
    private UnknownEntityException newEntityNotExistingException(UUID id)
    {
        String msg = "The Identifier '%s' does not exist!";
        msg = String.format(msg, id);
        return new UnknownEntityException(msg);
    }


    /**
     * Despite its name it only builds the exception, like the two other factories.
     */
    private UnknownEntityException throwEntityNotExistingExceptionDev(UUID id, long branchNo)
    {
        String msg = "The Identifier '%s' does not exist (as released, outdated or in branch #%d)!";
        msg = String.format(msg, id, branchNo);
        return new UnknownEntityException(msg);
    }


    private UnknownEntityException newEntityNotExistingException(UUID id, long revisionNo)
    {
        String msg = "The Identifier '%s' does not exist in revision #%d!";
        msg = String.format(msg, id, revisionNo);
        return new UnknownEntityException(msg);
    }


    /**
     * Reports whether the query's integer result for this id and branch is above zero. It takes
     * the caller's connection instead of starting a transaction so it runs in the caller's write,
     * and its SQLException is wrapped by the caller's catch.
     */
    private boolean identifierChangedInBranch(Connection con, UUID id, long branchNo) throws SQLException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
            pstmt = con.prepareStatement(Queries.IdentifierQuery.identifierChangedInBranch);
            int col = 0;
            // Parameters are the id followed by the branch number.
            col = setUUID(pstmt, ++col, id);
            pstmt.setLong(++col, branchNo);

            rs = pstmt.executeQuery();

            // The return value of next() is ignored and column 1 is read directly as an integer.
            rs.next();

            boolean result = rs.getInt(1) > 0;

            // The references returned by close are stored back before returning, so closeQuietly
            // in the finally acts on the same variables on both the success and the exception
            // path.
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
     * Builds an Identifier from the current row by column name, so any query feeding it must
     * supply id, name, description and revision plus whatever getState, getPluginData and
     * getUserAttributes read. It is package-private, so classes of this package such as
     * IdentifierResSetIterator, which receives this storage, can call it.
     */
    Identifier readIdentifier(ResultSet rs) throws SQLException, XMLFormatException, IOException
    {
        UUID id = getUUID(rs, "id");
        String name = rs.getString("name");
        String description = getStringNN(rs, "description");
        long revisionNo = rs.getLong("revision");
        State state = getState(rs);
        PluginDataContainer pluginData = getPluginData(rs);
        Map<String, String> userAttributes = getUserAttributes(rs);

        return getModelFactory().createIdentifier(id, name, description, revisionNo, state, pluginData, userAttributes);
    }


    /**
     * Binds the fields from firstColumn on in a fixed order: name, description, revision, branch,
     * state, plugin data, user attributes, then the id, and returns the last position setUUID
     * filled. With firstColumn 1, name is at 1, user attributes at 7 and the id from 8; both store
     * statements must list their placeholders in this order.
     */
    private int writeIdentifier(PreparedStatement pstmt, int firstColumn, Identifier identifier, Revision revision,
            Branch branch, State state) throws SQLException, IOException
    {
        // Starting one below firstColumn makes each pre-increment land on the next position, so
        // the first bind uses firstColumn itself.
        int col = firstColumn - 1;
        pstmt.setString(++col, identifier.getName());
        pstmt.setString(++col, identifier.getDescription());
        // The revision comes from the argument, not from the identifier, so
        // storeDevelopmentIdentifier writes the branch's base revision whatever revision the
        // identifier carries.
        pstmt.setLong(++col, revision.getRevision());
        setBranch(pstmt, ++col, branch);
        setState(pstmt, ++col, state);
        setPluginData(pstmt, ++col, identifier);
        setUserAttributes(pstmt, ++col, identifier.getUserAttributes());

        return setUUID(pstmt, ++col, identifier.getID());
    }
}
