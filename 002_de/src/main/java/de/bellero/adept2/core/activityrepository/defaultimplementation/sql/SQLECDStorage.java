/*
 * Reads and writes ECD rows for the SQL activity repository through the storage's transaction
 * manager. There are three access patterns. List queries open an iterator transaction and hand the
 * open result set to an ECDRefResSetIterator, and the Collection/List variants drain that iterator
 * with getAll and then drop it. Single-row reads open a plain transaction, map the first row with
 * readECD or readECDReference, and call finishTransaction before returning. Writes locate a
 * branch's development row with ecdIdInBranch and then insert or update it through writeECD. Every
 * SQLException, DataSourceException and parse failure reaches the caller wrapped in
 * InternalServiceException.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ECDStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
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
 * Sub-storage for ECDs; the transaction manager, model factory and the column helpers used below
 * (getState, setBranch, setUUID and so on) come from AbstractSQLSubStorage.
 */
class SQLECDStorage extends AbstractSQLSubStorage implements ECDStorage {


	/**
	 * iteratorAliveTime is passed to every ECDRefResSetIterator this class creates.
	 */
	SQLECDStorage(
		SQLActivityRepositoryStorage storage,
		long iteratorAliveTime) {

		super(storage, iteratorAliveTime);
	}

	@Override
	public Collection<ECDReference> getLatestECDs(SessionToken session, boolean productionOnly) {
		// Builds the whole collection by draining the iterator from getLatestECDsIterator, then
		// drops the iterator to release its transaction.
		try {
			RemoteIterator<List<ECDReference>> it = getLatestECDsIterator(session, productionOnly);
			Collection<ECDReference> ret = it.getAll();
			it.drop();
			return ret;
		}
		catch (DataConsistencyException dce) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	@Override
	public RemoteIterator<List<ECDReference>> getLatestECDsIterator(
		SessionToken session,
		boolean productionOnly) {

		// The session is checked before any transaction starts, so a null session never opens a
		// connection.
		ArgChecks.notNull(session, "session");

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		// Stays false until the iterator has been built; while false, the inner finally ends the
		// iterator transaction so a failed prepare or query does not leave it open.
		boolean successful = false;
		try {
			con = getTxManager().startIteratorTransaction(session);

			try {
				String query;
				// productionOnly only picks between two fixed queries; neither takes bind
				// parameters.
				if (productionOnly) {
					query = Queries.ECDQuery.getLatestECDs_prodOnly;
				}
				else {
					query = Queries.ECDQuery.getLatestECDs;
				}

				pstmt = con.prepareStatement(query);
				rs = pstmt.executeQuery();

				// The open result set now belongs to the iterator, which reads the rows later
				// within the iterator's alive time.
				final RemoteIterator<List<ECDReference>> ret = new ECDRefResSetIterator(rs,
					iteratorAliveTime, this);
				successful = true;
				return ret;
			}
			finally {
				if (!successful) {
					con = getTxManager().finishIteratorTransaction(con);
				}
			}
		}
		catch (final SQLException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally {
			// Runs on every exit path, including the successful return after the iterator has
			// taken rs.
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	@Override
	public ECDReference getLatestECDReference(SessionToken session, String ecName) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// Every read method here passes true as the second argument and every write method
			// passes false.
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement(Queries.ECDQuery.getLatestECDReference);
			// Columns are counted up from 1; this query takes ecName in two placeholders.
			int col = 0;
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, ecName);
			rs = pstmt.executeQuery();

			// No matching row throws UnknownEntityException before finishTransaction, so only the
			// closeTransaction in finally runs.
			if (!rs.next()) {
				throw newEntityNotExistingException(ecName);
			}

			// Only the first row is mapped; any further rows are ignored.
			ECDReference result = readECDReference(rs);
			// finishTransaction is reached only on success; closeTransaction in finally runs on
			// every path.
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | XMLFormatException | IOException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally {
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public StorageExecutableComponentDescription getLatestECD(SessionToken session, String ecName) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// Same flow as getLatestECDReference, but the row is mapped into a full description,
			// including its parameter templates.
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement(Queries.ECDQuery.getLatestECD);
			int col = 0;
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, ecName);
			rs = pstmt.executeQuery();

			if (!rs.next()) {
				throw newEntityNotExistingException(ecName);
			}

			StorageExecutableComponentDescription result = readECD(session, rs);
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | DataConsistencyException | XMLFormatException | IOException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally {
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public List<ECDReference> getECDRevisionHistory(SessionToken session, String ecName) {
		try {
			// Drains and drops the iterator in the same way as getLatestECDs, so it returns every
			// revision row in the order the query yields them.
			RemoteIterator<List<ECDReference>> it = getECDRevisionHistoryIterator(session, ecName);
			List<ECDReference> ret = it.getAll();
			it.drop();
			return ret;
		}
		catch (DataConsistencyException dce) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	@Override
	public RemoteIterator<List<ECDReference>> getECDRevisionHistoryIterator(
		SessionToken session,
		String ecName) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		boolean successful = false;
		try {
			con = getTxManager().startIteratorTransaction(session);

			try {
				// Unlike the other iterators, this one fails with UnknownEntityException when the
				// name has no revisions at all, instead of returning an empty iterator.
				pstmt = con.prepareStatement(Queries.ECDQuery.getECDRevisionHistory);
				int col = 0;
				col++;
				pstmt.setString(col, ecName);
				rs = pstmt.executeQuery();

				// Existence check: rs.next() consumes the first row. Example: with revisions 2 and
				// 5, the cursor now stands on 2, and an iterator built on this rs would begin past
				// it.
				if (!rs.next()) {
					throw newEntityNotExistingException(ecName);
				}

				// run the query again so the iterator starts at the first row
				rs = getTxManager().close(rs);
				// Re-executing the same prepared statement yields a fresh cursor before the first
				// row, so the iterator sees every revision.
				rs = pstmt.executeQuery();

				final RemoteIterator<List<ECDReference>> ret = new ECDRefResSetIterator(rs,
					iteratorAliveTime, this);
				successful = true;
				return ret;
			}
			finally {
				if (!successful) {
					con = getTxManager().finishIteratorTransaction(con);
				}
			}
		}
		catch (final SQLException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally {
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	@Override
	public Collection<ECDReference> getECDsOfRevision(SessionToken session, long revisionNo) {
		try {
			RemoteIterator<List<ECDReference>> it = getECDsOfRevisionIterator(session, revisionNo);
			Collection<ECDReference> ret = it.getAll();
			it.drop();
			return ret;
		}
		catch (DataConsistencyException dce) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	@Override
	public RemoteIterator<List<ECDReference>> getECDsOfRevisionIterator(
		SessionToken session,
		long revisionNo) {

		ArgChecks.notNull(session, "session");
		// revisionNo must be 0 or greater; ensureRevisionExists then checks it against the
		// revision storage before any transaction is opened.
		ArgChecks.notNegative(revisionNo, "revisionNo");

		// An unknown revision is rejected here, so a known revision with no ECDs yields an empty
		// iterator rather than an error.
		ensureRevisionExists(session, revisionNo);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		boolean successful = false;
		try {
			con = getTxManager().startIteratorTransaction(session);

			try {
				pstmt = con.prepareStatement(Queries.ECDQuery.getECDsOfRevision);
				int col = 0;
				col++;
				pstmt.setLong(col, revisionNo);
				rs = pstmt.executeQuery();

				rs = pstmt.executeQuery();

				final RemoteIterator<List<ECDReference>> ret = new ECDRefResSetIterator(rs,
					iteratorAliveTime, this);
				successful = true;
				return ret;
			}
			finally {
				if (!successful) {
					con = getTxManager().finishIteratorTransaction(con);
				}
			}
		}
		catch (final SQLException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally {
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	@Override
	public StorageExecutableComponentDescription getECDRevision(
		SessionToken session,
		String ecName,
		long revisionNo) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNegative(revisionNo, "revisionNo");

		// The revision is checked first. A missing ECD in an existing revision then fails below
		// with the revision-specific message.
		ensureRevisionExists(session, revisionNo);

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			ExtendedConnection con = getTxManager().startTransaction(session, true);

			pstmt = con.prepareStatement(Queries.ECDQuery.getECDRevision);
			// Placeholders in order: ecName, ecName, revisionNo, revisionNo.
			int col = 0;
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setLong(col, revisionNo);
			col++;
			pstmt.setLong(col, revisionNo);
			rs = pstmt.executeQuery();

			if (!rs.next()) {
				// The message names both the ECD and the revision number.
				throw newEntityNotExistingException(ecName, revisionNo);
			}

			StorageExecutableComponentDescription result = readECD(session, rs);
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | DataConsistencyException | XMLFormatException | IOException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally {
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public Collection<ECDReference> getDevelopmentECDs(
		SessionToken session,
		long branchNo,
		boolean changedOnly) {

		// Returns every ECD row that getDevelopmentECDsIterator yields for the branch, collected
		// into a Collection.
		try {
			RemoteIterator<List<ECDReference>> it = getDevelopmentECDsIterator(session, branchNo,
				changedOnly);
			Collection<ECDReference> ret = it.getAll();
			it.drop();
			return ret;
		}
		catch (DataConsistencyException dce) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	@Override
	public RemoteIterator<List<ECDReference>> getDevelopmentECDsIterator(
		SessionToken session,
		long branchNo,
		boolean changedOnly) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branchNo, "branchNo");

		// The branch data is loaded outside the iterator transaction; its base revision is needed
		// only for the full (not changed-only) query.
		final Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		boolean successful = false;
		try {
			con = getTxManager().startIteratorTransaction(session);

			try {
				// changedOnly binds just the branch number. The full query is built with the
				// connection's EXCEPT keyword and binds branch, base revision, branch. Example:
				// branch 3 based on revision 10 binds 3, 10, 3.
				if (changedOnly) {

					pstmt = con.prepareStatement(Queries.ECDQuery.getDevelopmentECDs_changedOnly);
					int col = 0;
					col++;
					pstmt.setLong(col, branchNo);
				}
				else {

					// The set-difference keyword is taken from the connection, so the query text
					// is built per connection and not held as a constant.
					String query = Queries.ECDQuery.getDevelopmentECDs(con.getEXCEPTKeyword());

					pstmt = con.prepareStatement(query);
					int col = 0;
					col++;
					pstmt.setLong(col, branchNo);
					col++;
					pstmt.setLong(col, branch.getBaseRevision().getRevision());
					col++;
					pstmt.setLong(col, branchNo);
				}

				rs = pstmt.executeQuery();

				final RemoteIterator<List<ECDReference>> ret = new ECDRefResSetIterator(rs,
					iteratorAliveTime, this);
				successful = true;
				return ret;
			}
			finally {
				if (!successful) {
					con = getTxManager().finishIteratorTransaction(con);
				}
			}
		}
		catch (final SQLException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally {
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	@Override
	public StorageExecutableComponentDescription getDevelopmentECD(
		SessionToken session,
		String ecName,
		long branchNo) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNegative(branchNo, "branchNo");

		// The branch is loaded before the transaction so that its base revision can be bound
		// below.
		final Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			ExtendedConnection con = getTxManager().startTransaction(session, true);

			// Placeholders in order: ecName, ecName, branchNo, base revision, ecName, branchNo.
			pstmt = con.prepareStatement(Queries.ECDQuery.getDevelopmentECD(con.getEXCEPTKeyword()));
			int col = 0;
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setLong(col, branchNo);
			col++;
			pstmt.setLong(col, branch.getBaseRevision().getRevision());
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setLong(col, branchNo);
			rs = pstmt.executeQuery();

			if (!rs.next()) {
				// The development-specific message includes the branch number. Example: name "X"
				// and branch 3 give "...or in branch #3)!".
				throw newEntityNotExistingExceptionDev(ecName, branchNo);
			}

			StorageExecutableComponentDescription result = readECD(session, rs);
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | DataConsistencyException | XMLFormatException | IOException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally {
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public void storeDevelopmentECD(
		SessionToken session,
		StorageExecutableComponentDescription ecd,
		long branchNo) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecd, "ecd");
		// checkName validates the ECD name before the branch is loaded or any transaction starts.
		checkName(ecd.getName());
		ArgChecks.notNegative(branchNo, "branchNo");

		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		PreparedStatement pstmt = null;

		try {
			// Write transaction: the row write and the parameter-template update that follows are
			// both done before finishTransaction.
			ExtendedConnection con = getTxManager().startTransaction(session, false);

			// Returns -1 when the branch has no development row for this name, which selects the
			// insert path.
			long _id = ecdIdInBranch(con, ecd.getName(), branchNo);

			if (_id >= 0) {
				pstmt = con.prepareStatement(Queries.ECDQuery.storeDevelopmentECD_update);
				int col = 0;
				col++;
				// writeECD returns the last placeholder index it filled; the update's row-id
				// placeholder comes right after it. Example: if setUUID fills one column, writeECD
				// ends at 17 and the id is bound at 18.
				col = writeECD(pstmt, col, ecd, _id, branch.getBaseRevision(), branch,
					State.IN_DEVELOPMENT);
				col++;
				pstmt.setLong(col, _id);
			}
			else {
				// A new row id is taken from the "AR_EcdID" sequence only when no development row
				// exists yet, so an update keeps the existing id.
				_id = con.nextID("AR_EcdID");
				pstmt = con.prepareStatement(Queries.ECDQuery.storeDevelopmentECD_insert);
				int col = 0;
				col++;
				// The insert has no trailing id placeholder, so writeECD's return value is not
				// needed here.
				writeECD(pstmt, col, ecd, _id, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
			}
			pstmt.executeUpdate();

			// Parameter templates are keyed by the same _id as the row just written, on both the
			// insert and the update path.
			updateParameterTemplates(session, ecd.getParameterTemplates(),
				Columns.ParameterTemplateColumn._ECD_REF_KEYS, _id);

			getTxManager().finishTransaction(pstmt, session);
		}
		catch (SQLException | IOException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally {
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	@Override
	public void revertDevelopmentECD(SessionToken session, String ecName, long branchNo) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNegative(branchNo, "branchNo");

		PreparedStatement pstmt = null;

		try {
			ExtendedConnection con = getTxManager().startTransaction(session, false);

			// When there is no development row (id -1) nothing runs, and no transaction is
			// finished on this path.
			long _id = ecdIdInBranch(con, ecName, branchNo);

			if (_id >= 0) {
				pstmt = con.prepareStatement(Queries.ECDQuery.revertDevelopmentECD);
				int col = 0;
				col++;
				pstmt.setLong(col, branchNo);
				col++;
				pstmt.setString(col, ecName);
				pstmt.executeUpdate();

				// The transaction is finished before the parameter templates of the reverted id
				// are deleted.
				getTxManager().finishTransaction(pstmt, session);

				deleteParameterTemplates(session, new String[] { "ecdID", }, _id);
			}
		}
		catch (final SQLException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally {
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	@Override
	public void updateDevelopmentECDs(
		SessionToken session,
		long branchNo,
		long newBaseRevisionNo) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branchNo, "branchNo");
		ArgChecks.notNegative(newBaseRevisionNo, "newBaseRevisionNo");

		PreparedStatement pstmt = null;

		try {
			ExtendedConnection con = getTxManager().startTransaction(session, false);

			// Placeholders in order: the new base revision, then the branch number.
			pstmt = con.prepareStatement(Queries.ECDQuery.updateDevelopmentECDs);
			int col = 0;
			col++;
			pstmt.setLong(col, newBaseRevisionNo);
			col++;
			pstmt.setLong(col, branchNo);
			pstmt.executeUpdate();

			getTxManager().finishTransaction(pstmt, session);
		}
		catch (final SQLException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally {
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	@Override
	public void releaseDevelopmentECDs(SessionToken session, long branchNo, long newRevisionNo) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branchNo, "branchNo");
		ArgChecks.notNegative(newRevisionNo, "newRevisionNo");

		PreparedStatement pstmt = null;

		try {
			ExtendedConnection con = getTxManager().startTransaction(session, false);

			// Placeholders in order: the new revision number, then the branch number.
			pstmt = con.prepareStatement(Queries.ECDQuery.releaseDevelopmentECDs);
			int col = 0;
			col++;
			pstmt.setLong(col, newRevisionNo);
			col++;
			pstmt.setLong(col, branchNo);
			pstmt.executeUpdate();

			getTxManager().finishTransaction(pstmt, session);
		}
		catch (final SQLException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally {
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	@Override
	public void outdateECD(SessionToken session, String ecName) {

		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");

		PreparedStatement pstmt = null;

		try {
			ExtendedConnection con = getTxManager().startTransaction(session, false);

			// Only the component name is bound; which rows change is decided entirely by the
			// outdateECD query.
			pstmt = con.prepareStatement(Queries.ECDQuery.outdateECD);
			int col = 0;
			col++;
			pstmt.setString(col, ecName);
			pstmt.executeUpdate();

			getTxManager().finishTransaction(pstmt, session);
		}
		catch (final SQLException ex) {
			final String msg =
				"An error occurred while accessing the database " + "in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally {
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	// *************************************************************************
	// *************************************************************************
	// **** internal methods
	// *************************************************************************

	void ensureECDExists(SessionToken session, String ecName) {
		// Used only for its side effect: the lookup throws UnknownEntityException when the name is
		// missing. The result is discarded.
		getLatestECDReference(session, ecName);
	}

	void ensureECDExists(SessionToken session, String ecName, long branchNo) {
		// Same as above, but a development version in the given branch also counts as existing.
		getDevelopmentECD(session, ecName, branchNo);
	}

	private UnknownEntityException newEntityNotExistingException(String ecName) {

		// The format string is filled with the name through %s.
		String msg = "The Executable Component Description '%s' does not exist " + "(as released or outdated)!";
		msg = String.format(msg, ecName);
		return new UnknownEntityException(msg);
	}

	private UnknownEntityException newEntityNotExistingExceptionDev(String ecName, long branchNo) {

		String msg =
			"The Executable Component Description '%s' does not exist " + "(as released, outdated or in branch #%d)!";
		msg = String.format(msg, ecName, branchNo);
		return new UnknownEntityException(msg);
	}

	private UnknownEntityException newEntityNotExistingException(String ecName, long revisionNo) {

		String msg =
			"The Executable Component Description '%s' does not exist " + "in revision #%d!";
		msg = String.format(msg, ecName, revisionNo);
		return new UnknownEntityException(msg);
	}

	/**
	 * Runs on the caller's connection and transaction, so it opens no transaction of its own.
	 * Returns the first column of the first matching row, or -1 when there is none; any further
	 * rows are ignored.
	 */
	private long ecdIdInBranch(Connection con, String ecName, long branchNo)
		throws SQLException {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = con.prepareStatement(Queries.ECDQuery.ecdIdInBranch);
			pstmt.setString(1, ecName);
			pstmt.setLong(2, branchNo);
			rs = pstmt.executeQuery();

			long result;
			if (rs.next()) {
				result = rs.getLong(1);
			}
			else {
				result = -1;
			}

			// The result set and statement are closed explicitly on success, and the variables are
			// set to what close returns. The closeQuietly in finally releases both if an exception
			// is thrown before this point.
			rs = getTxManager().close(rs);
			pstmt = getTxManager().close(pstmt);

			return result;
		}
		finally {
			getTxManager().closeQuietly(rs, pstmt);
		}
	}

	// *************************************************************************
	// *************************************************************************
	// **** SQL conversions
	// *************************************************************************

	ECDReference readECDReference(ResultSet rs) throws SQLException, XMLFormatException,
																										 IOException {

		// Reads only the summary columns; unlike readECD it needs no session, because it loads no
		// parameter templates. It is package-visible, and the iterators receive this storage.
		String name = rs.getString("name");
		String devDescription = getStringNN(rs, "devDescription");
		long revisionNo = rs.getLong("revision");
		State state = getState(rs);
		UUID iconID = getUUID(rs, "iconID");
		PluginDataContainer pluginData = getPluginData(rs);
		Map<String, String> userAttributes = getUserAttributes(rs);

		return getModelFactory().createECDReference(name, devDescription, revisionNo, state, iconID,
			pluginData, userAttributes);
	}

	private StorageExecutableComponentDescription readECD(SessionToken session, ResultSet rs)
		throws SQLException, DataConsistencyException, XMLFormatException,
						 IOException {

		String name = rs.getString("name");
		String devDescription = getStringNN(rs, "devDescription");
		long revisionNo = rs.getLong("revision");
		State state = getState(rs);
		// The implementation, class-path, class-loader, signature, control-property and
		// configuration columns are decoded by helpers, and these may throw XMLFormatException or
		// IOException.
		String implementationClass = getStringNN(rs, "implementationClass");
		List<String> classPath = getClassPath(rs, "classPath");
		ClassLoaderUsage classLoaderUsage = getClassLoaderUsage(rs, "classLoaderUsage");
		byte[] systemComponentSignature = getSystemComponentSignature(rs, "sysCompSignature");
		String guiContextID = rs.getString("guiContextID");
		ExecutionControlProperties ecp = getECP(rs, "executionControlProperties");
		UUID iconID = getUUID(rs, "iconID");
		String licenceInformation = getStringNN(rs, "licence");
		StorageConfigurationDescription confDesc = getConfigurationDescription(rs,
			"configurationDescription");
		// Parameter templates are loaded with a separate query through the session, keyed by the
		// row's ID_ column rather than by its name.
		Collection<StorageParameterTemplate> paramTemplates = retrieveParameterTemplates(session,
			Columns.ParameterTemplateColumn._ECD_REF_KEYS, rs.getLong("ID_")).values();
		PluginDataContainer pluginData = getPluginData(rs);
		Map<String, String> userAttributes = getUserAttributes(rs);

		return getModelFactory().createStorageExecutableComponentDescription(name, devDescription,
			revisionNo, state, implementationClass, classPath, classLoaderUsage,
			systemComponentSignature, guiContextID, ecp, iconID, licenceInformation, confDesc,
			paramTemplates, pluginData, userAttributes);
	}

	private int writeECD(
		PreparedStatement pstmt,
		int firstColumn,
		StorageExecutableComponentDescription ecd,
		long _id,
		Revision revision,
		Branch branch,
		State state)
		throws SQLException, IOException {

		// col starts one below firstColumn so that each "col++; set" pair fills firstColumn,
		// firstColumn+1, and so on in order. The order must match the placeholders of both the
		// insert and the update query.
		int col = firstColumn - 1;
		col++;
		pstmt.setLong(col, _id);
		col++;
		pstmt.setString(col, ecd.getName());
		col++;
		pstmt.setString(col, ecd.getDeveloperDescription());
		col++;
		// The revision stored is the one passed in; storeDevelopmentECD passes the branch's base
		// revision.
		pstmt.setLong(col, revision.getRevision());
		col++;
		setBranch(pstmt, col, branch);
		col++;
		setState(pstmt, col, state);
		col++;
		pstmt.setString(col, ecd.getImplementationClass());
		col++;
		setClassPath(pstmt, col, ecd.getClassPath());
		col++;
		setClassLoaderUsage(pstmt, col, ecd.getClassLoaderUsage());
		col++;
		// The false argument is passed through to the signature helper unchanged.
		setSystemComponentSignature(pstmt, col, ecd.getSystemComponent(), false);
		col++;
		pstmt.setString(col, ecd.getGUIContextID());
		col++;
		setECP(pstmt, col, ecd.getExecutionControlProperties());
		col++;
		// setUUID's return value replaces col. If it fills more than one placeholder, every later
		// column shifts, and so does the index returned at the end.
		col = setUUID(pstmt, col, ecd.getIconID());
		col++;
		pstmt.setString(col, ecd.getLicenceInformation());
		col++;
		setConfigurationDescription(pstmt, col, ecd.getConfigurationDescription());
		col++;
		setPluginData(pstmt, col, ecd);
		col++;
		setUserAttributes(pstmt, col, ecd.getUserAttributes());

		// The index of the last placeholder filled, which lets storeDevelopmentECD bind the
		// update's id directly after it.
		return col;
	}
}
