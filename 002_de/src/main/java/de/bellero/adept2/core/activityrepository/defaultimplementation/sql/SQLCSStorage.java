/*
 * Stores and loads configuration sets in SQL tables: released, outdated and per-branch development
 * versions, together with their entries and parameter templates. Each public read either returns
 * one set, or returns a RemoteIterator of references; the collection variants drain that iterator
 * with getAll and then drop it. Writes run in the session's transaction from getTxManager(). Each
 * write finishes that transaction on success and closes it in a finally block. storeDevelopmentCS
 * first writes the set's main row and then calls updateEntries, which replaces all entry rows and
 * parameter templates for that row ID. Reads rebuild the set by calling retrieveEntries on the
 * same session.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.CSStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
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
import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SQLCSStorage extends AbstractSQLSubStorage implements CSStorage {

    /**
     * iteratorAliveTime is passed to the superclass, and every iterator method here passes it on
     * to each CSRefResSetIterator it creates.
     */
    public SQLCSStorage(SQLActivityRepositoryStorage storage, long iteratorAliveTime) {
        super(storage, iteratorAliveTime);
    }

    /**
     * Reads every reference at once through getLatestCSsIterator. DataConsistencyException and
     * DataSourceException from fetching the rows are wrapped in InternalServiceException.
     */
    @Override
    public Collection<CSReference> getLatestCSs(SessionToken session, boolean productionOnly) {
        try {
            // getAll pulls every remaining row into memory. drop then releases the iterator and
            // the transaction it holds; it is not called if getAll throws.
            RemoteIterator<List<CSReference>> it = getLatestCSsIterator(session, productionOnly);
            Collection<CSReference> ret = it.getAll();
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
     * Opens an iterator transaction that outlives this call, because the returned
     * CSRefResSetIterator keeps reading the open result set after the method returns.
     */
    @Override
    public RemoteIterator<List<CSReference>> getLatestCSsIterator(SessionToken session, boolean productionOnly) {
        ArgChecks.notNull(session, "session");

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;

        RemoteIterator<List<CSReference>> ret;
        boolean successful = false;

        try {
            // Iterator transactions are separate from the ordinary
            // startTransaction/finishTransaction pair used by the single-set reads below.
            con = getTxManager().startIteratorTransaction(session);

            try {
                String query;
                // productionOnly only selects which prepared query runs; neither query takes a
                // bound parameter.
                if (productionOnly) {
                    query = Queries.CSQuery.getLatestCSs_prodOnly;
                } else {
                    query = Queries.CSQuery.getLatestCSs;
                }
                pstmt = con.prepareStatement(query);

                rs = pstmt.executeQuery();

                // From here the iterator owns rs. Setting successful right after makes sure the
                // connection is not finished under a live iterator.
                ret = new CSRefResSetIterator(rs, iteratorAliveTime, this);
                successful = true;
            } finally {
                // Only on failure (an SQLException before or during construction) is the iterator
                // transaction finished here; on success the iterator or its drop call is left to
                // end it.
                if (!successful) {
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
            // Runs on both the success and the failure path, after the inner finally block has
            // already run.
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
        return ret;
    }

    /**
     * Returns the newest reference for csName. The query binds the name twice, and only the first
     * result row is used. Entries are loaded as well, because readCSReference(session, rs) needs
     * them to collect the operation names.
     */
    @Override
    public CSReference getLatestCSReference(SessionToken session, String csName) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        int col;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Read methods pass true to startTransaction and write methods pass false. The same
            // session is later reused by retrieveEntries.
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            pstmt = con.prepareStatement(Queries.CSQuery.getLatestCSReference);
            col = 0;
            // The prepared query contains two placeholders for the name, so it is bound at
            // positions 1 and 2.
            col++; pstmt.setString(col, csName);
            col++; pstmt.setString(col, csName);
            rs = pstmt.executeQuery();

            // An empty result means no released or outdated version exists, which is reported as
            // UnknownEntityException with the name in the message.
            if (!rs.next()) {
                throw newEntityNotExistingException(csName);
            }

            // Reading the reference calls retrieveEntries on the same session, which starts and
            // finishes its own transaction step before control comes back here.
            CSReference result = readCSReference(session, rs);

            // finishTransaction runs only when reading succeeded; the closeTransaction in finally
            // runs on every path, including the not-found exception.
            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        } catch (SQLException | XMLFormatException | IOException | DataConsistencyException ex) {
           String msg = "An error occurred while accessing the database in the activity repository!";
           throw new InternalServiceException(msg, ex);
       } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Same lookup pattern as getLatestCSReference, but returns the full set with its entries
     * instead of a reference.
     */
    @Override
    public StorageConfigurationSet getLatestCS(SessionToken session, String csName) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        int col;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            pstmt = con.prepareStatement(Queries.CSQuery.getLatestCS);
            col = 0;

            col++; pstmt.setString(col, csName);
            col++; pstmt.setString(col, csName);
            rs = pstmt.executeQuery();

            if (!rs.next()) {
                throw newEntityNotExistingException(csName);
            }

            // readCS also fills in all entries through retrieveEntries before the set is returned.
            StorageConfigurationSet result = readCS(session, rs);

            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        } catch (SQLException | XMLFormatException | IOException | DataConsistencyException ex) {
           String msg = "An error occurred while accessing the database in the activity repository!";
           throw new InternalServiceException(msg, ex);
       } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Collects the whole revision history into a list through the iterator variant, wrapping
     * iterator fetch errors in InternalServiceException.
     */
    @Override
    public List<CSReference> getCSRevisionHistory(SessionToken session, String csName) {
        try {
            RemoteIterator<List<CSReference>> it = getCSRevisionHistoryIterator(session, csName);
            List<CSReference> ret = it.getAll();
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
     * Returns the revisions of one set as an iterator. An unknown name raises
     * UnknownEntityException instead of returning an empty iterator.
     */
    @Override
    public RemoteIterator<List<CSReference>> getCSRevisionHistoryIterator(SessionToken session, String csName) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;

        RemoteIterator<List<CSReference>> ret;
        boolean successful = false;

        try {
            con = getTxManager().startIteratorTransaction(session);
            try {
                pstmt = con.prepareStatement(Queries.CSQuery.getCSRevisionHistory);
                pstmt.setString(1, csName);
                rs = pstmt.executeQuery();

                // The first execution is only an existence check. Calling next consumes the first
                // row, so the rows cannot be handed over as they are.
                if (!rs.next()) {
                    throw newEntityNotExistingException(csName);
                }

                // Closing and executing the same statement again gives a fresh result set
                // positioned before the first row. The iterator therefore starts at the first
                // revision instead of skipping it.
                rs = getTxManager().close(rs);
                rs = pstmt.executeQuery();

                ret = new CSRefResSetIterator(rs, iteratorAliveTime, this);
                successful = true;
            } finally {
                if (!successful) {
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
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
        return ret;
    }

    /**
     * Collects the references for one revision number into memory through
     * getCSsOfRevisionIterator.
     */
    @Override
    public Collection<CSReference> getCSsOfRevision(SessionToken session, long revisionNo) {
        try {
            RemoteIterator<List<CSReference>> it = getCSsOfRevisionIterator(session, revisionNo);
            Collection<CSReference> ret = it.getAll();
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
     * Lists the sets recorded for one revision. Negative numbers are rejected by ArgChecks before
     * any database access.
     */
    @Override
    public RemoteIterator<List<CSReference>> getCSsOfRevisionIterator(SessionToken session, long revisionNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(revisionNo, "revisionNo");
        int col;
        // Runs before the iterator transaction opens, so an unknown revision fails without leaving
        // a connection in iterator state.
        ensureRevisionExists(session, revisionNo);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;

        RemoteIterator<List<CSReference>> ret;
        boolean successful = false;

        try {
            con = getTxManager().startIteratorTransaction(session);
            try {
                pstmt = con.prepareStatement(Queries.CSQuery.getCSsOfRevision);
                col = 0;

                // The revision number is the query's only parameter.
                col++; pstmt.setLong(col, revisionNo);
                rs = pstmt.executeQuery();

                ret = new CSRefResSetIterator(rs, iteratorAliveTime, this);
                successful = true;
            } finally {
                if (!successful) {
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
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
        return ret;
    }

    /**
     * Loads one set as it was in a given revision. The revision is validated first, and a missing
     * set gets a message that names both the set and the revision.
     */
    @Override
    public StorageConfigurationSet getCSRevision(SessionToken session, String csName, long revisionNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        ArgChecks.notNegative(revisionNo, "revisionNo");
        int col;
        ensureRevisionExists(session, revisionNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            pstmt = con.prepareStatement(Queries.CSQuery.getCSRevision);
            col = 0;

            // The parameter order must match the query's placeholders: name, name, revision,
            // revision. For example, csName "A" and revision 7 bind (1,"A"), (2,"A"), (3,7),
            // (4,7).
            col++; pstmt.setString(col, csName);
            col++; pstmt.setString(col, csName);
            col++; pstmt.setLong(col, revisionNo);
            col++; pstmt.setLong(col, revisionNo);
            rs = pstmt.executeQuery();

            if (!rs.next()) {
                throw newEntityNotExistingException(csName, revisionNo);
            }

            StorageConfigurationSet result = readCS(session, rs);

            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        } catch (SQLException | XMLFormatException | IOException | DataConsistencyException ex) {
           String msg = "An error occurred while accessing the database in the activity repository!";
           throw new InternalServiceException(msg, ex);
       } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Collects the development references of one branch into memory through
     * getDevelopmentCSsIterator.
     */
    @Override
    public Collection<CSReference> getDevelopmentCSs(SessionToken session, long branchNo, boolean changedOnly) {
        try {
            RemoteIterator<List<CSReference>> it = getDevelopmentCSsIterator(session, branchNo, changedOnly);
            Collection<CSReference> ret = it.getAll();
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
     * Lists the sets visible in a branch: only those changed in the branch, or the full view built
     * with the database's EXCEPT keyword.
     */
    @Override
    public RemoteIterator<List<CSReference>> getDevelopmentCSsIterator(SessionToken session, long branchNo,
            boolean changedOnly) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        int col;
        // The branch data is read before the iterator transaction. Only its base revision is used,
        // and only by the full-view query.
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;

        RemoteIterator<List<CSReference>> ret;
        boolean successful = false;

        try {
            con = getTxManager().startIteratorTransaction(session);
            try {
                // The changedOnly query has a single placeholder for the branch number.
                if (changedOnly) {
                    pstmt = con.prepareStatement(Queries.CSQuery.getDevelopmentCSs_changedOnly);
                    col = 0;

                    col++; pstmt.setLong(col, branchNo);
                } else {
                    // The query text is built at run time because the EXCEPT keyword comes from
                    // the connection. It binds branch, base revision and branch again; for branch
                    // 3 based on revision 10 the values are 3, 10, 3.
                    String query = Queries.CSQuery.getDevelopmentCSs(con.getEXCEPTKeyword());
                    pstmt = con.prepareStatement(query);
                    col = 0;

                    col++; pstmt.setLong(col, branchNo);
                    col++; pstmt.setLong(col, branch.getBaseRevision().getRevision());
                    col++; pstmt.setLong(col, branchNo);
                }

                rs = pstmt.executeQuery();

                ret = new CSRefResSetIterator(rs, iteratorAliveTime, this);
                successful = true;
            } finally {
                if (!successful) {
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
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
        return ret;
    }

    /**
     * Resolves one set as seen from a branch. It binds six parameters in the order name, name,
     * branch, base revision, name, branch.
     */
    @Override
    public StorageConfigurationSet getDevelopmentCS(SessionToken session, String csName, long branchNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        ArgChecks.notNegative(branchNo, "branchNo");
        int col;
        // Only the base revision of the fetched branch is used, bound as the fourth parameter.
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            // Built from the connection's EXCEPT keyword, like the full development listing.
            pstmt = con.prepareStatement(Queries.CSQuery.getDevelopmentCS(con.getEXCEPTKeyword()));
            col = 0;

            col++; pstmt.setString(col, csName);
            col++; pstmt.setString(col, csName);
            col++; pstmt.setLong(col, branchNo);
            col++; pstmt.setLong(col, branch.getBaseRevision().getRevision());
            col++; pstmt.setString(col, csName);
            col++; pstmt.setLong(col, branchNo);
            rs = pstmt.executeQuery();

            // An empty result means the set is neither released, outdated nor present in the
            // branch, and the message names the branch number.
            if (!rs.next()) {
                throw newEntityNotExistingExceptionDev(csName, branchNo);
            }

            StorageConfigurationSet result = readCS(session, rs);

            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        } catch (SQLException | XMLFormatException | IOException | DataConsistencyException ex) {
           String msg = "An error occurred while accessing the database in the activity repository!";
           throw new InternalServiceException(msg, ex);
       } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Writes a set into a branch as IN_DEVELOPMENT. If the name already exists in that branch, its
     * row is updated under the same ID; otherwise a new ID is drawn and a row is inserted. The
     * entries are then rewritten under that ID.
     */
    @Override
    public void storeDevelopmentCS(SessionToken session, StorageConfigurationSet cs, long branchNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(cs, "cs");
        // The name is checked before anything else is read from the database.
        checkName(cs.getName());
        ArgChecks.notNegative(branchNo, "branchNo");
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        PreparedStatement pstmt = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // csIdInBranch returns -1 when the name has no row in this branch, which selects the
            // insert path below.
            long _id = csIdInBranch(con, cs.getName(), branchNo);

            if (_id >= 0) {
                pstmt = con.prepareStatement(Queries.CSQuery.storeDevelopmentCS_update);
                int col = 0;
                // writeCS starts binding at column 1 and returns the last column it set, 8; the
                // following increment puts the WHERE ID at column 9. The base revision stored is
                // the branch's, not a new one.
                col++; col = writeCS(pstmt, col, cs, _id, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT); col++; pstmt.setLong(col, _id);
            } else {
                // A new row ID comes from the "AR_CsID" sequence, and it must exist before
                // updateEntries links entries to it. The insert path ignores writeCS's return
                // value because its query has no extra column.
                _id = con.nextID("AR_CsID");
                pstmt = con.prepareStatement(Queries.CSQuery.storeDevelopmentCS_insert);
                int col = 0;
                col++; writeCS(pstmt, col, cs, _id, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
            }

            pstmt.executeUpdate();

            // Runs inside the same session transaction after the main row is written, so the
            // entries always refer to an existing ID.
            updateEntries(session, cs, _id);

            getTxManager().finishTransaction(pstmt, session);
        } catch (SQLException | IOException ex) {
           String msg = "An error occurred while accessing the database in the activity repository!";
           throw new InternalServiceException(msg, ex);
       } finally {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Removes a set's development version from a branch. If the name has no row in that branch,
     * nothing is deleted and no error is raised.
     */
    @Override
    public void revertDevelopmentCS(SessionToken session, String csName, long branchNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");
        ArgChecks.notNegative(branchNo, "branchNo");

        PreparedStatement pstmt = null;

        try {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            long _id = csIdInBranch(con, csName, branchNo);

            if (_id >= 0) {
                pstmt = con.prepareStatement(Queries.CSQuery.revertDevelopmentCS);
                int col = 0;
                // The revert query binds the branch first and then the name, the reverse of
                // csIdInBranch's order.
                col++; pstmt.setLong(col, branchNo);
                col++; pstmt.setString(col, csName);
                pstmt.executeUpdate();

                getTxManager().finishTransaction(pstmt, session);

                // Parameter templates are deleted by the ID found before the row was removed,
                // keyed on the "csID" column. This happens after finishTransaction has already
                // run.
                deleteParameterTemplates(session, new String[] {"csID"}, _id);
            }
        } catch (SQLException ex) {
           String msg = "An error occurred while accessing the database in the activity repository!";
           throw new InternalServiceException(msg, ex);
       } finally {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    /**
     * Moves the development sets of a branch to a new base revision with one UPDATE. It binds the
     * new base revision first and the branch second.
     */
    @Override
    public void updateDevelopmentCSs(SessionToken session, long branchNo, long newBaseRevisionNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(newBaseRevisionNo, "newBaseRevisionNo");

        PreparedStatement pstmt = null;

        try {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.CSQuery.updateDevelopmentCSs);
            int col = 0;
            col++; pstmt.setLong(col, newBaseRevisionNo);
            col++; pstmt.setLong(col, branchNo);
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
     * Turns a branch's development sets into released ones under newRevisionNo with one UPDATE,
     * binding the revision first and the branch second.
     */
    @Override
    public void releaseDevelopmentCSs(SessionToken session, long branchNo, long newRevisionNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(newRevisionNo, "newRevisionNo");

        PreparedStatement pstmt = null;

        try {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.CSQuery.releaseDevelopmentCSs);
            int col = 0;
            col++; pstmt.setLong(col, newRevisionNo);
            col++; pstmt.setLong(col, branchNo);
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
     * Marks a set as outdated by name with a single-parameter UPDATE; no check is made that the
     * name exists.
     */
    @Override
    public void outdateCS(SessionToken session, String csName) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(csName, "csName");

        PreparedStatement pstmt = null;

        try {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.CSQuery.outdateCS);
            pstmt.setString(1, csName);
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
     * @throws UnknownEntityException
     *         if the CS does not exist (as released or outdated)
     */
    void ensureCSExists(SessionToken session, String csName) {
        // The lookup's result is thrown away; only its not-found exception matters. The lookup
        // still loads all entries of the set.
        getLatestCSReference(session, csName);
    }

    /**
     * @throws UnknownEntityException
     *         if the CS does not exist (as released or outdated or in the branch)
     */
    void ensureCSExists(SessionToken session, String csName, long branchNo) {
        // Relies on getDevelopmentCS raising UnknownEntityException; the loaded set, with its
        // entries, is thrown away.
        getDevelopmentCS(session, csName, branchNo);
    }

    /**
     * Builds the exception for a name with no released or outdated version. The name is inserted
     * into the message through String.format.
     */
    private UnknownEntityException newEntityNotExistingException(String csName) {
        String msg = "The Configuration Set '%s' does not exist (as released or outdated)!";
        msg = String.format(msg, csName);

        return new UnknownEntityException(msg);
    }

    /**
     * Branch variant of the not-found exception; the %d placeholder receives the branch number.
     */
    private UnknownEntityException newEntityNotExistingExceptionDev(String csName, long branchNo) {
        String msg = "The Configuration Set '%s' does not exist (as released, outdated or in branch #%d)!";
        msg = String.format(msg, csName, branchNo);

        return new UnknownEntityException(msg);
    }

    /**
     * Revision variant of the not-found exception; the %d placeholder receives the revision
     * number.
     */
    private UnknownEntityException newEntityNotExistingException(String csName, long revisionNo) {
        String msg = "The Configuration Set '%s' does not exist in revision #%d!";
        msg = String.format(msg, csName, revisionNo);

        return new UnknownEntityException(msg);
    }

    /**
     * Looks up the row ID of a name inside one branch on the caller's connection, without touching
     * the transaction itself. The name is bound as parameter 1 and the branch as parameter 2.
     */
    private long csIdInBranch(Connection con, String csName, long branchNo) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = con.prepareStatement(Queries.CSQuery.csIdInBranch);
            pstmt.setString(1, csName);
            pstmt.setLong(2, branchNo);
            rs = pstmt.executeQuery();

            long result;
            // Only the first row's first column is read. The -1 return for no match is what
            // storeDevelopmentCS and revertDevelopmentCS test with >= 0.
            if (rs.next()) {
                result = rs.getLong(1);
            } else {
                result = -1;
            }

            // On success both resources are closed explicitly and reassigned from close's return.
            // closeQuietly in finally then handles any resource still held after an exception.
            rs = getTxManager().close(rs);
            pstmt = getTxManager().close(pstmt);

            return result;
        } finally {
            getTxManager().closeQuietly(rs, pstmt);
        }
    }

    /**
     * Reads a Configuration Set reference without its operation names.
     *
     * @param rs
     *            not null
     * @throws SQLException
     *             on an SQL error
     */
    CSReference readCSReference(ResultSet rs) throws SQLException, XMLFormatException, IOException {
        // Reads only the main row's columns and never queries entries. That is why operationNames
        // stays null in the returned reference.
        String name = rs.getString("name");
        String devDescription = getStringNN(rs, "devDescription");
        long revisionNo = rs.getLong("revision");
        State state = getState(rs);
        PluginDataContainer pluginData = getPluginData(rs);
        Map<String, String> userAttributes = getUserAttributes(rs);
        Map<String, Collection<String>> operationNames = null;

        return getModelFactory().createCSReference(name, devDescription, revisionNo, state,
                operationNames, pluginData, userAttributes);
    }

    /**
     * Retrieves a Storage Configuration Set reference from the database.
     *
     * @param rs
     *            not null
     * @throws SQLException
     *             on an SQL error
     */
    CSReference readCSReference(SessionToken session, ResultSet rs) throws SQLException, XMLFormatException,
            IOException, DataConsistencyException {
        // Builds a temporary full set only so that retrieveEntries can collect its operation
        // names. The set itself is thrown away and only a reference is returned.
        String name = rs.getString("name");
        String devDescription = getStringNN(rs, "devDescription");
        long revisionNo = rs.getLong("revision");
        State state = getState(rs);
        PluginDataContainer pluginData = getPluginData(rs);
        Map<String, String> userAttributes = getUserAttributes(rs);
        StorageConfigurationSet scs = getModelFactory().createStorageConfigurationSet(name,
                devDescription, revisionNo, state, pluginData, userAttributes);

        // ID_ is the row ID that entry rows refer to. It must be read from the current row before
        // retrieveEntries runs its own query.
        retrieveEntries(session, scs, rs.getLong("ID_"));

        // The operation names come from the entries that retrieveEntries registered through
        // addOperation.
        Map<String, Collection<String>> operationNames = scs.getOperationNames();
        return getModelFactory().createCSReference(name, devDescription, revisionNo, state,
                operationNames, pluginData, userAttributes);
    }

    /**
     * Retrieves a Storage Configuration Set from the database.
     *
     * @param rs
     *            not null
     * @throws SQLException
     *             on an SQL error
     */
    private StorageConfigurationSet readCS(SessionToken session, ResultSet rs) throws SQLException,
            XMLFormatException, IOException, DataConsistencyException {
        // Same column reads as readCSReference, but devDescription goes through getString instead
        // of getStringNN. The full set, with its entries, is returned.
        String name = rs.getString("name");
        String devDescription = getString(rs, "devDescription");
        long revisionNo = rs.getLong("revision");
        State state = getState(rs);
        PluginDataContainer pluginData = getPluginData(rs);
        Map<String, String> userAttributes = getUserAttributes(rs);
        StorageConfigurationSet result = getModelFactory().createStorageConfigurationSet(name,
                devDescription, revisionNo, state, pluginData, userAttributes);

        retrieveEntries(session, result, rs.getLong("ID_"));

        return result;
    }

    /**
     * Binds eight consecutive columns starting at firstColumn: ID, name, description, revision,
     * branch, state, plugin data and user attributes. It returns the index of the last one, so for
     * firstColumn 1 it returns 8.
     */
    private int writeCS(PreparedStatement pstmt, int firstColumn, StorageConfigurationSet cs, long _id, Revision revision,
            Branch branch, State state) throws SQLException, IOException {
        int col = firstColumn - 1;
        col++; pstmt.setLong(col, _id);
        col++; pstmt.setString(col, cs.getName());
        col++; pstmt.setString(col, cs.getDeveloperDescription());
        col++; pstmt.setLong(col, revision.getRevision());
        col++; setBranch(pstmt, col, branch);
        col++; setState(pstmt, col, state);
        col++; setPluginData(pstmt, col, cs);
        col++; setUserAttributes(pstmt, col, cs.getUserAttributes());
        return col;
    }

    /**
     * Retrieves the CS entries from the database. Takes the same session as the parent method.
     *
     * If anything goes wrong, the transaction is rolled back. Otherwise it is committed.
     *
     * @param cs
     *            The configuration set to fill
     * @param csID
     *            The ID of the configuration set in the database
     */
    private void retrieveEntries(SessionToken session, StorageConfigurationSet cs, long csID)
            throws SQLException, XMLFormatException, IOException, DataConsistencyException {
        ArgChecks.notNull(session, "session");
        // Uses the caller's session, so this transaction step runs alongside the reading method
        // that called it.
        ExtendedConnection con = getTxManager().startTransaction(session, true);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = con.prepareStatement(Queries.CS_EntryQuery.RETRIEVE_ENTRIES());
            pstmt.setLong(1, csID);
            rs = pstmt.executeQuery();

            // Each entry row belongs to one of three levels, told apart by which of ecName and
            // opName are null.
            while (rs.next()) {
                String ecName = rs.getString("ecName");
                String opName = rs.getString("opName");
                // Both names null is the set's own row. Its parameter templates are looked up with
                // both the reference keys and the null keys.
                if (ecName == null && opName == null) {
                    // configuration set
                    StorageConfigurationDescription confDesc = getConfigurationDescription(rs, "configurationDescription");
                    StorageConfiguration conf = getConfiguration(rs, "configuration");
                    StorageConfiguration testConf = getConfiguration(rs, "testConfiguration");
                    // The templates are keyed by the set ID only; the execution-class and
                    // operation branches below add their names as extra keys.
                    Map<String, StorageParameterTemplate> parameterTemplates = retrieveParameterTemplates(session,
                            Columns.ParameterTemplateColumn._CS_REF_KEYS, Columns.ParameterTemplateColumn._CS_NULL_KEYS, csID);
                    String sar = rs.getString("staffAssignmentRule");

                    cs.setConfigurationDescription(confDesc);
                    cs.setConfiguration(conf);
                    cs.setTestConfiguration(testConf);
                    cs.setParameterTemplates(parameterTemplates);
                    cs.setStaffAssignmentRule(sar);
                } else if (ecName != null && opName == null) {
                    // execution class
                    StorageConfigurationDescription confDesc = getConfigurationDescription(rs, "configurationDescription");
                    StorageConfiguration conf = getConfiguration(rs, "configuration");
                    StorageConfiguration testConf = getConfiguration(rs, "testConfiguration");
                    Map<String, StorageParameterTemplate> parameterTemplates = retrieveParameterTemplates(session,
                            Columns.ParameterTemplateColumn._CS_ECD_REF_KEYS, Columns.ParameterTemplateColumn._CS_ECD_NULL_KEYS,
                            csID, ecName);
                    rs.getString("staffAssignmentRule");

                    cs.setConfigurationDescription(confDesc, ecName);
                    cs.setConfiguration(conf, ecName);
                    cs.setTestConfiguration(testConf, ecName);
                    cs.setParameterTemplates(parameterTemplates, ecName);
                } else if (ecName != null && opName != null) {
                    // operation
                    cs.addOperation(ecName, opName);
                    // The operation is registered with addOperation before its settings are set,
                    // so it appears in getOperationNames. Configurations here are read as activity
                    // configurations rather than plain ones.
                    StorageConfigurationDescription confDesc = getConfigurationDescription(rs, "configurationDescription");
                    StorageActivityConfiguration conf = getActivityConfiguration(rs, "configuration");
                    StorageActivityConfiguration testConf = getActivityConfiguration(rs, "testConfiguration");
                    Map<String, StorageParameterTemplate> parameterTemplates = retrieveParameterTemplates(session,
                            Columns.ParameterTemplateColumn._CS_ECD_OP_REF_KEYS, csID, ecName, opName);
                    String sar = rs.getString("staffAssignmentRule");

                    cs.setConfigurationDescription(confDesc, ecName, opName);
                    cs.setConfiguration(conf, ecName, opName);
                    cs.setTestConfiguration(testConf, ecName, opName);
                    cs.setParameterTemplates(parameterTemplates, ecName, opName);
                    cs.setStaffAssignmentRule(sar, ecName, opName);
                } else {
                    // Only the combination of a null ecName with a non-null opName ends up here.
                    // The row is logged as severe and skipped, and reading continues with the next
                    // row.
                    String msg = "Illegal configuration set entry encountered in database.";
                    getStorage().getLogger().severe(msg);
                }
            }
            // finishTransaction runs only after every row has been processed; an exception skips
            // it and leaves cleanup to the finally block.
            getTxManager().finishTransaction(rs, pstmt, session);
        } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }

    /**
     * Updates the entries of the CS in the database. Takes the same session as the parent method.
     *
     * If anything goes wrong, the transaction is rolled back. Otherwise it is committed.
     *
     * @param cs
     *            The configuration set to store
     * @param csID
     *            The ID of the configuration set in the database
     */
    void updateEntries(SessionToken session, StorageConfigurationSet cs, long csID) throws SQLException, IOException {
        // Replaces all entries of a set: old entry rows and parameter templates are deleted, then
        // one row is inserted for the set, one for each execution class and one for each
        // operation.
        ExtendedConnection con = getTxManager().startTransaction(session, false);

        PreparedStatement pstmt = null;
        try {
            // Deleting first means that repeated saves of the same set ID never leave stale
            // entries or duplicates behind.
            pstmt = con.prepareStatement(Queries.CS_EntryQuery.DELETE_ENTRIES());
            pstmt.setLong(1, csID);
            pstmt.executeUpdate();
            pstmt = getTxManager().close(pstmt);

            pstmt = con.prepareStatement(Queries.CS_EntryQuery.DELETE_ENTRIES_PARAMETERTEMPLATES());
            pstmt.setLong(1, csID);
            pstmt.executeUpdate();
            pstmt = getTxManager().close(pstmt);

            // One insert statement is reused for every row. Parameters keep their values between
            // executions, so each level only rebinds the columns that change.
            pstmt = con.prepareStatement(Queries.CS_EntryQuery.CREATE_ENTRY());
            int col = 0;

            // the configuration set itself
            col++; pstmt.setLong(col, csID);
            col++; pstmt.setNull(col, Types.VARCHAR);
            col++; pstmt.setNull(col, Types.VARCHAR);
            col++; setConfigurationDescription(pstmt, col, cs.getConfigurationDescription());
            col++; setConfiguration(pstmt, col, cs.getConfiguration());
            col++; setConfiguration(pstmt, col, cs.getTestConfiguration());
            col++; pstmt.setString(col, cs.getStaffAssignmentRule());
            // Each entry row gets its own ID from the "AR_CSEntrID" sequence, bound as the eighth
            // column.
            col++; pstmt.setLong(col, con.nextID("AR_CSEntrID"));
            pstmt.executeUpdate();
            // Templates are written after the row that they belong to has been inserted.
            updateParameterTemplates(session, cs.getParameterTemplates(), Columns.ParameterTemplateColumn._CS_REF_KEYS, csID);

            Map<String, Collection<String>> allOpNames = cs.getOperationNames();
            // The map from getOperationNames decides which execution classes and operations are
            // written. Settings whose names are not in this map are never stored.
            for (Map.Entry<String, Collection<String>> ecEntry : allOpNames.entrySet()) {
                // column 1 (csID) keeps its value
                col = 1;

                // execution class
                String ecName = ecEntry.getKey();
                // Rebinding starts at column 2, so column 1 keeps the csID bound above. A null
                // opName marks this as an execution-class row, and its staff assignment rule is
                // stored as null.
                col++; pstmt.setString(col, ecName);
                col++; pstmt.setNull(col, Types.VARCHAR);
                col++; setConfigurationDescription(pstmt, col, cs.getConfigurationDescription(ecName));
                col++; setConfiguration(pstmt, col, cs.getConfiguration(ecName));
                col++; setConfiguration(pstmt, col, cs.getTestConfiguration(ecName));
                col++; pstmt.setNull(col, Types.VARCHAR);
                col++; pstmt.setLong(col, con.nextID("AR_CSEntrID"));
                pstmt.executeUpdate();
                updateParameterTemplates(session, cs.getParameterTemplates(ecName), Columns.ParameterTemplateColumn._CS_ECD_REF_KEYS, csID, ecName);

                // Operation rows start at column 3, so columns 1 and 2 keep the csID and the
                // current ecName from the execution-class row just written.
                for (String opName : ecEntry.getValue()) {
                    // columns 1 and 2 (csID, ecName) keep their values
                    col = 2;

                    // operation
                    col++; pstmt.setString(col, opName);
                    col++; setConfigurationDescription(pstmt, col, cs.getConfigurationDescription(ecName, opName));
                    col++; setActivityConfiguration(pstmt, col, cs.getConfiguration(ecName, opName));
                    col++; setActivityConfiguration(pstmt, col, cs.getTestConfiguration(ecName, opName));
                    // Operation rows bind their own staff assignment rule, which retrieveEntries
                    // reads back for the operation level.
                    col++; pstmt.setString(col, cs.getStaffAssignmentRule(ecName, opName));
                    col++; pstmt.setLong(col, con.nextID("AR_CSEntrID"));
                    pstmt.executeUpdate();
                    updateParameterTemplates(session, cs.getParameterTemplates(ecName, opName), Columns.ParameterTemplateColumn._CS_ECD_OP_REF_KEYS, csID, ecName, opName);
                }
            }
            // Committing the work is left to finishTransaction on the shared session; any
            // exception skips this call and goes straight to closeTransaction.
            getTxManager().finishTransaction(pstmt, session);
        } finally {
            getTxManager().closeTransaction(pstmt, session);
        }
    }
}
