package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.RevisionStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ManagedStatement;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UnknownEntityException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * This class is an SQL based implementation of the RevisionStorage Interface
 * provided by the ActivityRepositoryStorage.
 *
 * @see RevisionStorage
 * @see ActivityRepositoryStorage
 *
 */
class SQLRevisionStorage extends AbstractSQLSubStorage implements RevisionStorage {

    /**
     * Creates the revision storage, calls the constructor of <code>AbstractSQLSubStorage</code>
     *
     * @param storage
     *        the SQL activity repository storage this sub storage belongs to
     * @param iteratorAliveTime
     *        time in ms for iterator time-outs
     */
    SQLRevisionStorage(SQLActivityRepositoryStorage storage, long iteratorAliveTime) {
        super(storage, iteratorAliveTime);
    }

    /**
     * Create a new revision with a contained revision comment inside the activity repository.
     * The committed modifications from the agent and comment are represented by the revision
     * details that will be stored inside the revision. Thereby the revision will be the new
     * latest revision inside on the main branch.
     * <p>
     * The activity repository contains a sequential and linear revision history. Every
     * revision must contain revision details, like the date of creation, the agent (user
     * in a role) who has created it and a comment that describes the
     * pending changes. The comment, date and agent are given by this method.
     * </p>
     * The method will return the revision details of the created revision to the caller.
     *
     * @param session
     *        refers to the agent who is logged-in in order to execute the modifications
     * @param timestamp
     *        the commit date that will be set as revision date
     * @param agent
     *        the agent that committed the modifications
     * @param comment
     *        the comment for the revision
     * @return the revision details of the revision created
     * @see #getRevisionData(SessionToken, long)
     */
    @Override
    public Revision createRevision(SessionToken session, long timestamp, QualifiedAgent agent, String comment) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(agent, "agent");
        ArgChecks.notNull(comment, "comment");

        PreparedStatement pstmt = null;

        try {
            // A write transaction (read-only flag false), so the sequence value and the insert
            // commit or roll back together through finishTransaction and closeTransaction.
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // generate revision number
            long revisionNo = con.nextID(Tables.SEQ_REVISION);

            // Placeholder order must match the insert statement: number, timestamp, agent ID, user
            // name, org position ID, org position name, comment. Adding a column means shifting
            // every later index.
            pstmt = con.prepareStatement(Queries.RevisionQuery.createRevision);

            int col = 0;
            pstmt.setLong(++col, revisionNo);
            pstmt.setLong(++col, timestamp);
            pstmt.setLong(++col, agent.getAgentID());
            pstmt.setString(++col, agent.getAgentUserName());
            pstmt.setLong(++col, agent.getOrgPositionID());
            pstmt.setString(++col, agent.getOrgPositionName());
            pstmt.setString(++col, comment);

            pstmt.executeUpdate();

            // Commits only after the update succeeded; on an exception this is skipped and
            // closeTransaction in the finally block cleans up instead.
            getTxManager().finishTransaction(pstmt, session);

            // Built from the arguments rather than re-read from the database, so any value the
            // database changes on insert is not reflected here.
            return new Revision(revisionNo, timestamp, agent, comment);
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            // Runs on every path, including after a successful finish, so closeTransaction has to
            // tolerate an already finished transaction.
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Returns details of the revision.
     *
     * @param session
     *        refers to the agent who is logged-in
     * @param revisionNo
     *        the revision number of the revision
     * @return the revision details of the revision
     * @throws UnknownEntityException
     *         if the revision with the given revision number does not exist
     * @see #createRevision(SessionToken, long, QualifiedAgent, String)
     */
    @Override
    public Revision getRevisionData(SessionToken session, long revisionNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(revisionNo, "revisionNo");

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Read-only transaction; when called from inside a write transaction of the same
            // session (as readBranch does), it joins that session's transaction through the
            // transaction manager.
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            pstmt = con.prepareStatement(Queries.RevisionQuery.retrieveRevisionData);
            pstmt.setLong(1, revisionNo);
            rs = pstmt.executeQuery();

            // An absent row is reported as UnknownEntityException, not wrapped as an internal
            // error, so callers can tell a wrong number from a database failure.
            if (rs.next() == false) {
                String msg = "The revision #%d does not exist!";
                msg = String.format(msg, revisionNo);
                throw new UnknownEntityException(msg);
            }

            Revision result;

            result = readRevision(rs);

            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Returns details of the latest revision.
     *
     * @param session
     *        refers to the agent who is logged-in
     * @return the details of the latest revision
     */
    @Override
    public Revision getLatestRevisionData(SessionToken session) {
        ArgChecks.notNull(session, "session");

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            pstmt = con.prepareStatement(Queries.RevisionQuery.getLatestRevisionData);
            rs = pstmt.executeQuery();

            // At least revision #0 is expected to exist, so an empty result means the stored data
            // is inconsistent rather than a caller error.
            if (rs.next() == false) {
                String msg = "The database contains no revision, not even the predefined revision #0!";
                throw new InternalServiceException(msg, new DataConsistencyException(msg));
            }

            Revision result;

            result = readRevision(rs);
            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Returns details of all branches either directly or indirectly via a remote
     * iterator, thereby the iteration is executed on the caller side with support
     * of the remote iterator and this method is a convenience method that marshals
     * the branches details at once to the caller.
     *
     * @param session
     *        refers to the agent who is logged-in
     * @return the details of the branches without any determined order
     * @see #getAllBranchesIterator(SessionToken)
     */
    @Override
    public Collection<Branch> getAllBranches(SessionToken session) {
        try {
            // The iterator holds an open result set and transaction, so drop() must run to release
            // them. If getAll() throws, drop() is skipped here.
            RemoteIterator<List<Branch>> it = getAllBranchesIterator(session);
            Collection<Branch> ret = it.getAll();
            it.drop();

            return ret;
        } catch (DataConsistencyException dce) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        } catch (DataSourceException dse) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    /**
     * Returns details of all branches either directly or
     * indirectly via a remote iterator.
     *
     * @param session
     *        refers to the agent who is logged-in
     * @return an iterator over all branch details without any determined order
     * @see #getAllBranches(SessionToken)
     * @see BranchResSetIterator
     */
    @Override
    public RemoteIterator<List<Branch>> getAllBranchesIterator(SessionToken session) {
        ArgChecks.notNull(session, "session");

        ManagedExtendedConnection con = null;
        ManagedStatement stmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;

        try {
            // The iterator transaction outlives this method: on success it stays open and is owned
            // by the returned iterator, which must finish it.
            con = getTxManager().startIteratorTransaction(session);
            try {
                stmt = con.createStatement();
                rs = stmt.executeQuery(Queries.BranchQuery.retrieveAllBranches);
                RemoteIterator<List<Branch>> ret = new BranchResSetIterator(rs, iteratorAliveTime, session, this);
                successful = true;
                return ret;
            } finally {
                // Only on failure is the iterator transaction finished here; on success the result
                // set and connection have to stay open for the iterator.
                if (successful == false) {
                    con = getTxManager().finishIteratorTransaction(con);
                }
            }
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } catch (DataSourceException dse) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        } finally {
            // Runs on success as well, so closeIteratorTransaction must leave resources in use by
            // a live iterator intact.
            getTxManager().closeIteratorTransaction(rs, stmt, session);
        }
    }

    /**
     * Create a new branch detail within the identifier registry of the activity repository.
     * The new branch refers to the latest revision (the newest one) that will determine the
     * most recent activity definition of the new branch and is provided to this method as
     * <code>baseRevision</code>.
     * <p>
     * The activity repository allows multiple parallel and not synchronized developments
     * (maintenance and advancement of the definitions over the revision history) of activity
     * definitions, which results in concurrent developed revision sequences, called branches.
     * Thus, each branch must have branch details, like the branch-creation date, the agent
     * who has created it and a comment that describes the created branch. The comment,
     * date and agent are given by this method.
     * </p>
     * The method will return the branch details of the created branch to the caller.
     *
     * @param session
     *        refers to the agent who is logged-in in order to execute the modifications
     * @param creationTime
     *        the branch-creation date that will be set as branch details
     * @param creationAgent
     *        the agent who created the branch
     * @param comment
     *        the comment for the branch
     * @return the branch details of the created branch
     * @see #getBranchData(SessionToken, long)
     */
    @Override
    public Branch createBranch(SessionToken session, long creationTime, QualifiedAgent creationAgent, String comment) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(creationAgent, "creationAgent");
        ArgChecks.notNull(comment, "comment");

        PreparedStatement pstmt = null;

        try {
            // The sequence value, the lookup of the latest revision and the insert share this
            // session's write transaction.
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // generate branch number
            long branchNo = con.nextID(Tables.SEQ_BRANCH);

            // the latest revision becomes the base revision of the new branch
            Revision baseRevision = getLatestRevisionData(session);

            // Creation time and agent are bound twice, once as creation data and once as
            // modification data, so a new branch starts out unmodified. The number and order of
            // placeholders must match the insert statement.
            pstmt = con.prepareStatement(Queries.BranchQuery.createBranch);

            int col = 0;
            pstmt.setLong(++col, branchNo);
            pstmt.setLong(++col, baseRevision.getRevision());
            pstmt.setLong(++col, creationTime);
            pstmt.setLong(++col, creationAgent.getAgentID());
            pstmt.setString(++col, creationAgent.getAgentUserName());
            pstmt.setLong(++col, creationAgent.getOrgPositionID());
            pstmt.setString(++col, creationAgent.getOrgPositionName());
            pstmt.setLong(++col, creationTime);
            pstmt.setLong(++col, creationAgent.getAgentID());
            pstmt.setString(++col, creationAgent.getAgentUserName());
            pstmt.setLong(++col, creationAgent.getOrgPositionID());
            pstmt.setString(++col, creationAgent.getOrgPositionName());
            pstmt.setString(++col, comment);

            pstmt.executeUpdate();

            getTxManager().finishTransaction(pstmt, session);

            // The same values are passed for creation and modification, mirroring the bound
            // parameters.
            return new Branch(branchNo, baseRevision, creationTime, creationAgent, creationTime, creationAgent,
                    comment);
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Returns details of the branch.
     *
     * @param session
     *        refers to the agent who is logged-in
     * @param branchNo
     *        the branch number of the branch
     * @return the branch details of the branch
     * @throws UnknownEntityException
     *         if the branch with the given branch number does not exist
     * @see #createBranch(SessionToken, long, QualifiedAgent, String)
     */
    @Override
    public Branch getBranchData(SessionToken session, long branchNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            pstmt = con.prepareStatement(Queries.BranchQuery.retrieveBranchData);
            pstmt.setLong(1, branchNo);
            rs = pstmt.executeQuery();

            if (rs.next() == false) {
                String msg = "The branch #%d does not exist!";
                msg = String.format(msg, branchNo);
                throw new UnknownEntityException(msg);
            }

            // readBranch fetches the base revision with a nested query while rs is still open, so
            // the connection must allow a second statement during iteration.
            Branch result = readBranch(session, rs);

            getTxManager().finishTransaction(rs, pstmt, session);

            return result;
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Updates the details of the branch inside the activity repository. The update contains a new
     * base revision for the branch that will determine the most recent activity definition of the
     * branch. It is provided to this method via the revision number <code>baseRevisionNo</code>.
     * Beside this branch details, like the last branch-modification date, the agent that has
     * modified it and a comment that describes the modification of the branch will be updated,
     * which are given by <code>modificationTime</code>, <code>modificationAgent</code> and
     * <code>comment</code>. Thereby, there is no restriction to the revisions which can be applied
     * as base revision of the branch.
     *
     * @param session
     *        refers to the agent who is logged-in in order to execute the modifications
     * @param branchNo
     *        the branch number of the branch whose details will be updated
     * @param baseRevisionNo
     *        the revision number of the new base revision of the
     *        branch that will update its details
     * @param modificationTime
     *        the new date to store as last modification date of the branch details
     * @param modificationAgent
     *        the agent to store as last agent that modified the branch details
     * @param comment
     *        the new comment for describing the branch modification
     * @throws UnknownEntityException
     *         if the branch with the given branch number does not exist
     * @see #createBranch(SessionToken, long, QualifiedAgent, String)
     */
    @Override
    public void updateBranchData(SessionToken session,
                                 long branchNo,
                                 long baseRevisionNo,
                                 long modificationTime,
                                 QualifiedAgent modificationAgent,
                                 String comment) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(baseRevisionNo, "baseRevisionNo");
        ArgChecks.notNull(modificationAgent, "modificationAgent");
        ArgChecks.notNull(comment, "comment");

        PreparedStatement pstmt = null;

        try {
            // FIXME: is this necessary, then make a helper method?
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // ensure the branch exists
            getBranchData(session, branchNo);

            // Binding order: base revision, modification time, four agent fields, comment, and
            // finally the branch number for the WHERE clause.
            pstmt = con.prepareStatement(Queries.BranchQuery.updateBranchData);

            int col = 0;
            // baseRevisionNo is only checked to be non-negative; whether that revision exists is
            // not verified here.
            pstmt.setLong(++col, baseRevisionNo);
            pstmt.setLong(++col, modificationTime);
            pstmt.setLong(++col, modificationAgent.getAgentID());
            pstmt.setString(++col, modificationAgent.getAgentUserName());
            pstmt.setLong(++col, modificationAgent.getOrgPositionID());
            pstmt.setString(++col, modificationAgent.getOrgPositionName());
            pstmt.setString(++col, comment);
            pstmt.setLong(++col, branchNo);

            pstmt.executeUpdate();

            getTxManager().finishTransaction(pstmt, session);
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Delete the details of the branch.
     *
     * @param session
     *        refers to the agent who is logged-in in order to execute the modifications
     * @param branchNo
     *        the branch number of the branch whose details will be deleted
     * @throws UnknownEntityException
     *         if the branch with the given branch number does not exist
     */
    @Override
    public void deleteBranch(SessionToken session, long branchNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        PreparedStatement pstmt = null;

        try {
            // FIXME: is this necessary, then make a helper method?
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // ensure the branch exists
            getBranchData(session, branchNo);

            pstmt = con.prepareStatement(Queries.BranchQuery.deleteBranch);

            int col = 0;
            pstmt.setLong(++col, branchNo);

            pstmt.executeUpdate();

            getTxManager().finishTransaction(pstmt, session);
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Extracts a revision from the result set.
     *
     * Expects a result set with the following fields:
     * <ol>
     * <li>revisionNo</li>
     * <li>timestamp_</li>
     * <li>agentID</li>
     * <li>agentUserName</li>
     * <li>agentOrgposID</li>
     * <li>agentOrgposName</li>
     * <li>comment_</li>
     * </ol>
     *
     * @param rs
     *        the result set
     * @return the revision
     * @throws SQLException
     *         if reading from the result set fails
     */
    private Revision readRevision(ResultSet rs) throws SQLException {
        // Columns are read by name, so the query's select order does not matter, but the column
        // names must match exactly.
        long revisionNo = rs.getLong("revisionNo");
        long timestamp = rs.getLong("timestamp_");

        QualifiedAgent agent = QualifiedAgent.create(rs.getLong("agentID"), rs.getString("agentUserName"), rs
                .getLong("agentOrgposID"), rs.getString("agentOrgposName"));

        // getStringNN is used for the comment, so a stored null does not show up as a null
        // comment.
        String comment = getStringNN(rs, "comment_");

        return new Revision(revisionNo, timestamp, agent, comment);
    }

    /**
     * Extracts a branch from the result set.
     *
     * Expects a result set with the following fields:
     * <ol>
     * <li>branchNo</li>
     * <li>baseRevision</li>
     * <li>creationTime</li>
     * <li>creationAgentID</li>
     * <li>creationAgentUserName</li>
     * <li>creationAgentOrgposID</li>
     * <li>creationAgentOrgposName</li>
     * <li>modificationTime</li>
     * <li>modificationAgentID</li>
     * <li>modificationAgentUserName</li>
     * <li>modificationAgentOrgposID</li>
     * <li>modificationAgentOrgposName</li>
     * <li>comment_</li>
     * </ol>
     *
     * @param rs
     *        the result set
     * @param session
     *        the session
     * @return the branch
     * @throws SQLException
     *         if reading from the result set fails
     */
    Branch readBranch(SessionToken session, ResultSet rs) throws SQLException {
        long branchNo = rs.getLong("branchNo");
        long baseRevisionNo = rs.getLong("baseRevision");
        // One extra query per branch to load the full base revision; it throws
        // UnknownEntityException if that revision no longer exists.
        Revision baseRevision = getRevisionData(session, baseRevisionNo);

        long creationTime = rs.getLong("creationTime");

        QualifiedAgent creationAgent = QualifiedAgent.create(rs.getLong("creationAgentID"),
                rs.getString("creationAgentUserName"),
                rs.getLong("creationAgentOrgposID"),
                rs.getString("creationAgentOrgposName"));

        long modificationTime = rs.getLong("modificationTime");

        QualifiedAgent modificationAgent = QualifiedAgent.create(rs.getLong("modificationAgentID"),
                rs.getString("modificationAgentUserName"),
                rs.getLong("modificationAgentOrgposID"),
                rs.getString("modificationAgentOrgposName"));

        String comment = getStringNN(rs, "comment_");

        return new Branch(branchNo,
                baseRevision,
                creationTime,
                creationAgent,
                modificationTime,
                modificationAgent,
                comment);
    }
}
