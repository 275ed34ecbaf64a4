/*
 * Reads and writes resource descriptors and their binary data in the activity repository's SQL
 * tables, covering the latest released state, fixed revisions and per-branch development copies.
 * Multi-row reads open an iterator transaction and hand the live result set to a result-set
 * iterator that is given this storage, while the Collection/List variants drain such an iterator
 * with getAll and then drop it. Single-row reads and all writes open a transaction from the shared
 * transaction manager, call finishTransaction only after the work succeeded, and always call
 * closeTransaction in a finally block. Failures of the database or of parsing are rethrown as
 * InternalServiceException, while a missing row becomes UnknownEntityException.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ResourceStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.ResourceDescriptor;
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
 * SQL implementation of ResourceStorage; the transaction manager, model factory and parameter
 * helpers such as setUUID come from AbstractSQLSubStorage.
 */
public class SQLResourceStorage extends AbstractSQLSubStorage implements ResourceStorage {
	/**
	 * The iterator alive time is passed on to every result-set iterator this class creates.
	 */
	public SQLResourceStorage(SQLActivityRepositoryStorage storage, long iteratorAliveTime) {
		super(storage, iteratorAliveTime);
	}

	@Override
	public Collection<ResourceDescriptor> getLatestResources(SessionToken session, boolean productionOnly) {
		try {
			RemoteIterator<List<ResourceDescriptor>> it = getLatestResourcesIterator(session, productionOnly);
			Collection<ResourceDescriptor> ret = it.getAll();
			// The iterator is dropped only after getAll succeeded; if getAll throws, the exception
			// is wrapped and drop is not reached.
			it.drop();
			return ret;
		} catch (DataConsistencyException dce) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dce);
		} catch (DataSourceException dse) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dse);
		}
	}

	@Override
	public RemoteIterator<List<ResourceDescriptor>> getLatestResourcesIterator(SessionToken session, boolean productionOnly) {
		ArgChecks.notNull(session, "session");

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;
		// Set only once the iterator has been built; the inner finally uses it to tell a failed
		// setup from a successful return.
		boolean successful = false;
		try {
			con = getTxManager().startIteratorTransaction(session);
			try {
				String query;
				// productionOnly only picks between two prepared query texts; neither query takes
				// a parameter.
				if (productionOnly)
					query = Queries.ResourceQuery.getLatestResources_prodOnly;
				else
					query = Queries.ResourceQuery.getLatestResources;
				pstmt = con.prepareStatement(query);
				rs = pstmt.executeQuery();
				RemoteIterator<List<ResourceDescriptor>> ret =
						new ResDescResSetIterator(rs, iteratorAliveTime, this);
				successful = true;
				return ret;
			} finally {
				// On any failure before the iterator exists, the iterator transaction is finished
				// here, because no iterator will ever take charge of the connection.
				if (!successful) {
					con = getTxManager().finishIteratorTransaction(con);
				}
			}
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} catch (DataSourceException dse) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dse);
		} finally {
			// Runs on every path, including the successful return of the iterator.
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	@Override
	public ResourceDescriptor getLatestResourceDescriptor(SessionToken session, UUID id) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(id, "id");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// The second argument is true in every read method of this class and false in every
			// write method.
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement(Queries.ResourceQuery.getLatestResource);
			// setUUID returns the last parameter position it filled, so the following ++col moves
			// past it: starting from 0, the first id goes to position 1 and, with one slot per
			// UUID, the second to position 2.
			int col = 0;
			col = setUUID(pstmt, ++col, id);
			// The latest-resource query needs the same id in two places.
			setUUID(pstmt, ++col, id);
			rs = pstmt.executeQuery();

			// Only the first row is read; any further rows are ignored.
			if (!rs.next())
				throw newEntityNotExistingException(id);

			ResourceDescriptor result = readResourceDescriptor(rs);
			// finishTransaction runs only after the descriptor was built, so a parse failure
			// leaves the finishing to the closeTransaction call in the finally block.
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		} catch (SQLException|XMLFormatException|IOException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public byte[] getLatestResource(SessionToken session, UUID id) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(id, "id");

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement(Queries.ResourceQuery.getLatestResource);
			int col = 0;
			col = setUUID(pstmt, ++col, id);
			setUUID(pstmt, ++col, id);
			rs = pstmt.executeQuery();

			if (!rs.next())
				throw newEntityNotExistingException(id);

			byte[] result = readResource(rs);
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public List<ResourceDescriptor> getResourceRevisionHistory(SessionToken session, UUID id) {
		try {
			RemoteIterator<List<ResourceDescriptor>> it = getResourceRevisionHistoryIterator(session, id);
			List<ResourceDescriptor> ret = it.getAll();
			it.drop();
			return ret;
		} catch (DataConsistencyException dce) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dce);
		} catch (DataSourceException dse) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dse);
		}
	}

	@Override
	public RemoteIterator<List<ResourceDescriptor>> getResourceRevisionHistoryIterator(SessionToken session, UUID id) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(id, "id");

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;
		boolean successful = false;
		try {
			con = getTxManager().startIteratorTransaction(session);
			try {
				pstmt = con.prepareStatement(Queries.ResourceQuery.getResourceRevisionHistory);
				int col = 0;
				// The history query takes only the resource id, so the column index returned by
				// setUUID is not needed.
				setUUID(pstmt, ++col, id);
				rs = pstmt.executeQuery();
				RemoteIterator<List<ResourceDescriptor>> ret =
						new ResDescResSetIterator(rs, iteratorAliveTime, this);
				successful = true;
				return ret;
			} finally {
				if (!successful) {
					con = getTxManager().finishIteratorTransaction(con);
				}
			}
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} catch (DataSourceException dse) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dse);
		} finally {
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	@Override
	public Collection<ResourceDescriptor> getResourcesOfRevision(SessionToken session,
			long revisionNo) {
		try {
			RemoteIterator<List<ResourceDescriptor>> it
			= getResourcesOfRevisionIterator(session, revisionNo);
			Collection<ResourceDescriptor> ret = it.getAll();
			it.drop();
			return ret;
		} catch (DataConsistencyException dce) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dce);
		} catch (DataSourceException dse) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dse);
		}
	}

	@Override
	public RemoteIterator<List<ResourceDescriptor>> getResourcesOfRevisionIterator(SessionToken session,
			long revisionNo) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(revisionNo, "revisionNo");

		// Called outside the try block, so whatever it throws passes through unwrapped.
		ensureRevisionExists(session, revisionNo);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;
		boolean successful = false;
		try {
			con = getTxManager().startIteratorTransaction(session);
			try {
				pstmt = con.prepareStatement(Queries.ResourceQuery.getResourcesOfRevision);
				int col = 0;
				pstmt.setLong(++col, revisionNo);
				rs = pstmt.executeQuery();
				RemoteIterator<List<ResourceDescriptor>> ret =
						new ResDescResSetIterator(rs, iteratorAliveTime, this);
				successful = true;
				return ret;
			} finally {
				if (!successful) {
					con = getTxManager().finishIteratorTransaction(con);
				}
			}
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} catch (DataSourceException dse) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dse);
		} finally {
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	@Override
	public ResourceDescriptor getResourceDescriptorRevision(SessionToken session, UUID id,
			long revisionNo) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(id, "id");
		ArgChecks.notNegative(revisionNo, "revisionNo");

		ensureRevisionExists(session, revisionNo);

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement(Queries.ResourceQuery.getResourceRevision);
			// Parameter order for getResourceRevision: id, id, revisionNo, revisionNo; with one
			// slot per UUID that is positions 1 to 4.
			int col = 0;
			col = setUUID(pstmt, ++col, id);
			col = setUUID(pstmt, ++col, id);
			pstmt.setLong(++col, revisionNo);
			pstmt.setLong(++col, revisionNo);
			rs = pstmt.executeQuery();

			// A missing row is reported with the revision-specific message, for example "The
			// Resource '<id>' does not exist in revision #7!" for revision 7.
			if (!rs.next())
				throw newEntityNotExistingException(id, revisionNo);

			ResourceDescriptor result = readResourceDescriptor(rs);
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		} catch (SQLException|XMLFormatException|IOException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public byte[] getResourceRevision(SessionToken session, UUID id, long revisionNo) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(id, "id");
		ArgChecks.notNegative(revisionNo, "revisionNo");

		ensureRevisionExists(session, revisionNo);

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement(Queries.ResourceQuery.getResourceRevision);
			int col = 0;
			col = setUUID(pstmt, ++col, id);
			col = setUUID(pstmt, ++col, id);
			pstmt.setLong(++col, revisionNo);
			pstmt.setLong(++col, revisionNo);
			rs = pstmt.executeQuery();

			if (!rs.next())
				throw newEntityNotExistingException(id, revisionNo);

			byte[] result = readResource(rs);
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public Collection<ChangeableResourceDescriptor> getDevelopmentResources(SessionToken session,
			long branchNo, boolean changedOnly) {
		try {
			RemoteIterator<List<ChangeableResourceDescriptor>> it = getDevelopmentResourcesIterator(session, branchNo, changedOnly);
			Collection<ChangeableResourceDescriptor> ret = it.getAll();
			it.drop();
			return ret;
		} catch (DataConsistencyException dce) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dce);
		} catch (DataSourceException dse) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dse);
		}
	}

	@Override
	public RemoteIterator<List<ChangeableResourceDescriptor>> getDevelopmentResourcesIterator(SessionToken session,
			long branchNo, boolean changedOnly) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branchNo, "branchNo");

		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;
		boolean successful = false;
		try {
			con = getTxManager().startIteratorTransaction(session);
			try {
				// The changed-only query takes just the branch number.
				if (changedOnly) {
					pstmt = con.prepareStatement(Queries.ResourceQuery.getDevelopmentResources_changedOnly);
					int col = 0;
					pstmt.setLong(++col, branchNo);
				} else {
					// The full query is built with the connection's EXCEPT keyword, so the SQL
					// set-difference word fits the database in use.
					String query = Queries.ResourceQuery.getDevelopmentResources(con.getEXCEPTKeyword());
					pstmt = con.prepareStatement(query);
					int col = 0;
					// Binding order for the full query: branchNo, the base revision number of the
					// branch, branchNo again; for branch 3 based on revision 10 the values are 3,
					// 10, 3.
					pstmt.setLong(++col, branchNo);
					pstmt.setLong(++col, branch.getBaseRevision().getRevision());
					pstmt.setLong(++col, branchNo);
				}
				rs = pstmt.executeQuery();
				RemoteIterator<List<ChangeableResourceDescriptor>> ret =
						new ChngResDescResSetIterator(rs, iteratorAliveTime, this);
				successful = true;
				return ret;
			} finally {
				if (!successful) {
					con = getTxManager().finishIteratorTransaction(con);
				}
			}
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} catch (DataSourceException dse) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, dse);
		} finally {
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	@Override
	public ChangeableResourceDescriptor getDevelopmentResourceDescriptor(SessionToken session, UUID id,
			long branchNo) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(id, "id");
		ArgChecks.notNegative(branchNo, "branchNo");

		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			// The query text is built per connection because it embeds the database's EXCEPT
			// keyword.
			pstmt = con.prepareStatement(Queries.ResourceQuery.getDevelopmentResource(con.getEXCEPTKeyword()));
			int col = 0;
			// Six parameters in this order: id, id, branchNo, base revision, id, branchNo; for
			// branch 3 on base revision 10 with one slot per UUID, positions 1 to 6 receive id,
			// id, 3, 10, id, 3.
			col = setUUID(pstmt, ++col, id);
			col = setUUID(pstmt, ++col, id);
			pstmt.setLong(++col, branchNo);
			pstmt.setLong(++col, branch.getBaseRevision().getRevision());
			col = setUUID(pstmt, ++col, id);
			pstmt.setLong(++col, branchNo);
			rs = pstmt.executeQuery();

			if (!rs.next())
				throw newEntityNotExistingExceptionDev(id, branchNo);

			ChangeableResourceDescriptor result = readChangeableResourceDescriptor(rs);
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		} catch (SQLException|XMLFormatException|IOException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public byte[] getDevelopmentResource(SessionToken session, UUID id, long branchNo) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(id, "id");
		ArgChecks.notNegative(branchNo, "branchNo");

		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement(Queries.ResourceQuery.getDevelopmentResource(con.getEXCEPTKeyword()));
			int col = 0;
			col = setUUID(pstmt, ++col, id);
			col = setUUID(pstmt, ++col, id);
			pstmt.setLong(++col, branchNo);
			pstmt.setLong(++col, branch.getBaseRevision().getRevision());
			col = setUUID(pstmt, ++col, id);
			pstmt.setLong(++col, branchNo);
			rs = pstmt.executeQuery();

			if (!rs.next())
				throw newEntityNotExistingExceptionDev(id, branchNo);

			byte[] result = readResource(rs);
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public void storeDevelopmentResourceDescriptor(SessionToken session, ResourceDescriptor descriptor,
			byte[] resource, long branchNo) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(descriptor, "descriptor");
		ArgChecks.notNegative(branchNo, "branchNo");

		// The branch supplies the base revision written with the row, so the descriptor's own
		// revision number is not stored.
		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		PreparedStatement pstmt = null;
		try {
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			// The check runs on the same connection as the write, so it sees earlier changes made
			// in this transaction.
			if (resourceChangedInBranch(con, descriptor.getID(), branchNo)) {
				pstmt = con.prepareStatement(Queries.ResourceQuery.storeDevelopmentResource_update);
				int col = 0;
				// writeResource binds the eight descriptor columns and returns the last position
				// used, so the branch number that selects the row follows directly after the id.
				col = writeResource(pstmt, ++col, descriptor, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
				pstmt.setLong(++col, branchNo);
				pstmt.executeUpdate();
				// pstmt is set to whatever close returns, so the finally block does not work with
				// the statement that was already closed.
				pstmt = getTxManager().close(pstmt);
				// Check, if new data have been supplied:
				if (resource != null) {
					// The data column is updated in a separate statement and only when new bytes
					// were supplied; otherwise the branch row keeps its current data.
					pstmt = con.prepareStatement(Queries.ResourceQuery.storeDevelopmentResource_updateData);
					col = 0;
					pstmt.setBytes(++col, resource);
					setUUID(pstmt, ++col, descriptor.getID());
					pstmt.setLong(++col, branchNo);
					pstmt.executeUpdate();
				}
			} else {
				// First change of this resource in the branch: a new row is inserted, so data are
				// always needed for it.
				pstmt = con.prepareStatement(Queries.ResourceQuery.storeDevelopmentResource_insert);
				// Without supplied bytes, the data of the resource in the branch's base revision
				// are copied into the new row.
				if (resource == null) {
					try {
						resource = getResourceRevision(session, descriptor.getID(),
								branch.getBaseRevision().getRevision());
					} catch (UnknownEntityException ex) {
						// A resource that did not exist in the base revision starts with empty
						// data rather than null.
						resource = new byte[0]; // default
					}
				}
				// Insert binding order: the eight values of writeResource, then the data bytes,
				// then a new row id from the "AR_ResID" sequence, that is positions 1 to 10 if
				// each value takes one slot.
				int col = 0;
				col = writeResource(pstmt, ++col, descriptor, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
				pstmt.setBytes(++col, resource);
				pstmt.setLong(++col, con.nextID("AR_ResID"));
				pstmt.executeUpdate();
			}
			// Reached only after every statement succeeded.
			getTxManager().finishTransaction(pstmt, session);
		} catch (SQLException|IOException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	@Override
	public void revertDevelopmentResource(SessionToken session, UUID id, long branchNo) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(id, "id");
		ArgChecks.notNegative(branchNo, "branchNo");

		PreparedStatement pstmt = null;
		try {
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			pstmt = con.prepareStatement(Queries.ResourceQuery.revertDevelopmentResource);
			int col = 0;
			pstmt.setLong(++col, branchNo);
			setUUID(pstmt, ++col, id);
			// The number of affected rows is not checked, so reverting a resource with no branch
			// changes raises no error.
			pstmt.executeUpdate();
			getTxManager().finishTransaction(pstmt, session);
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	@Override
	public void updateDevelopmentResources(SessionToken session, long branchNo, long newBaseRevisionNo) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branchNo, "branchNo");
		ArgChecks.notNegative(newBaseRevisionNo, "newBaseRevisionNo");

		PreparedStatement pstmt = null;
		try {
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			pstmt = con.prepareStatement(Queries.ResourceQuery.updateDevelopmentResources);
			int col = 0;
			pstmt.setLong(++col, newBaseRevisionNo);
			pstmt.setLong(++col, branchNo);
			pstmt.executeUpdate();
			getTxManager().finishTransaction(pstmt, session);
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	@Override
	public void releaseDevelopmentResources(SessionToken session, long branchNo,
			long newRevisionNo) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branchNo, "branchNo");
		ArgChecks.notNegative(newRevisionNo, "newRevisionNo");

		PreparedStatement pstmt = null;
		try {
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			pstmt = con.prepareStatement(Queries.ResourceQuery.releaseDevelopmentResources);
			int col = 0;
			pstmt.setLong(++col, newRevisionNo);
			pstmt.setLong(++col, branchNo);
			pstmt.executeUpdate();
			getTxManager().finishTransaction(pstmt, session);
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	@Override
	public void outdateResource(SessionToken session, UUID id) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(id, "id");

		PreparedStatement pstmt = null;
		try {
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			pstmt = con.prepareStatement(Queries.ResourceQuery.outdateResource);
			int col = 0;
			setUUID(pstmt, ++col, id);
			pstmt.executeUpdate();
			getTxManager().finishTransaction(pstmt, session);
		} catch (SQLException ex) {
			final String unexpectedError = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(unexpectedError, ex);
		} finally {
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	/**
	 * Existence check that reuses the latest-descriptor lookup, so a missing resource raises
	 * UnknownEntityException and the loaded descriptor is discarded.
	 */
	void ensureResourceExists(SessionToken session, UUID id) {
		getLatestResourceDescriptor(session, id);
	}

	/**
	 * Branch variant: the resource counts as existing if the branch lookup finds a row, otherwise
	 * UnknownEntityException with the branch message is thrown.
	 */
	void ensureResourceExists(SessionToken session, UUID id, long branchNo) {
		getDevelopmentResourceDescriptor(session, id, branchNo);
	}

	/**
	 * Builds, but does not throw, the exception for a resource missing from the latest state;
	 * callers throw it.
	 */
	private UnknownEntityException newEntityNotExistingException(UUID id) {
		String msg = "The Resource '%s' does not exist (as released or outdated)!";
		msg = String.format(msg, id);
		return new UnknownEntityException(msg);
	}

	/**
	 * For id X and branch 3 the message reads "The Resource 'X' does not exist (as released,
	 * outdated or in branch #3)!".
	 */
	private UnknownEntityException newEntityNotExistingExceptionDev(UUID id, long branchNo) {
		String msg = "The Resource '%s' does not exist (as released, outdated or in branch #%d)!";
		msg = String.format(msg, id, branchNo);
		return new UnknownEntityException(msg);
	}

	/**
	 * Same as the single-argument overload of this name, but with the revision number in the
	 * message.
	 */
	private UnknownEntityException newEntityNotExistingException(UUID id, long revisionNo) {
		String msg = "The Resource '%s' does not exist in revision #%d!";
		msg = String.format(msg, id, revisionNo);
		return new UnknownEntityException(msg);
	}

	/**
	 * Returns true when the count query finds at least one row for this id in the branch; it uses
	 * the caller's connection and does not start its own transaction.
	 */
	private boolean resourceChangedInBranch(Connection con, UUID id, long branchNo) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = con.prepareStatement(Queries.ResourceQuery.resourceChangedInBranch);
			int col = 0;
			col = setUUID(pstmt, ++col, id);
			pstmt.setLong(++col, branchNo);
			rs = pstmt.executeQuery();
			// The result of next() is not checked; the count query is expected to return exactly
			// one row.
			rs.next();
			boolean result = rs.getInt(1) > 0;
			// Closing explicitly on the success path and setting both variables to what close
			// returns lets closeQuietly in the finally block handle only what is still open after
			// an exception.
			rs = getTxManager().close(rs);
			pstmt = getTxManager().close(pstmt);
			return result;
		} finally {
			getTxManager().closeQuietly(rs, pstmt);
		}
	}

	/**
	 * Builds an immutable ResourceDescriptor from the current row by column name; it is
	 * package-private, and the iterators created here receive this storage.
	 */
	ResourceDescriptor readResourceDescriptor(ResultSet rs) throws SQLException, XMLFormatException, IOException {
		UUID id = getUUID(rs, "id");
		String name = rs.getString("name");
		// getStringNN is used for the description while name is read with plain getString.
		String description = getStringNN(rs, "description");
		long revisionNo = rs.getLong("revision");
		// State, plugin data and user attributes are decoded by base-class helpers, which can
		// throw XMLFormatException or IOException.
		State state = getState(rs);
		PluginDataContainer pluginData = getPluginData(rs);
		Map<String, String> userAttributes = getUserAttributes(rs);
		return getModelFactory().createResourceDescriptor(
				id, name, description, revisionNo, state, pluginData, userAttributes);
	}

	/**
	 * Reads the same columns as readResourceDescriptor but builds a changeable descriptor through
	 * the model factory.
	 */
	ChangeableResourceDescriptor readChangeableResourceDescriptor(ResultSet rs) throws SQLException, XMLFormatException, IOException {
		UUID id = getUUID(rs, "id");
		String name = rs.getString("name");
		String description = getStringNN(rs, "description");
		long revisionNo = rs.getLong("revision");
		State state = getState(rs);
		PluginDataContainer pluginData = getPluginData(rs);
		Map<String, String> userAttributes = getUserAttributes(rs);
		return getModelFactory().createChangeableResourceDescriptor(
				id, name, description, revisionNo, state, pluginData, userAttributes);
	}

	private byte[] readResource(ResultSet rs) throws SQLException {
		// JDBC getBytes returns null for an SQL NULL data column.
		return rs.getBytes("data");
	}

	/**
	 * Binds the eight descriptor columns starting at firstColumn, in the order shared by the
	 * update and insert statements: name, description, revision, branch, state, plugin data, user
	 * attributes, id.
	 */
	private int writeResource(PreparedStatement pstmt, int firstColumn,
			ResourceDescriptor descriptor, Revision revision, Branch branch, State state) throws SQLException, IOException {
		// Starts one below firstColumn so every bind can use ++col; with firstColumn 1 the name
		// goes to position 1 and, with one slot per UUID, the id to 8.
		int col = firstColumn - 1;
		pstmt.setString(++col, descriptor.getName());
		pstmt.setString(++col, descriptor.getDescription());
		pstmt.setLong(++col, revision.getRevision());
		setBranch(pstmt, ++col, branch);
		setState(pstmt, ++col, state);
		setPluginData(pstmt, ++col, descriptor);
		setUserAttributes(pstmt, ++col, descriptor.getUserAttributes());
		// Returns the last position used, so callers continue with ++col at the next free
		// parameter, for example 9 after starting at 1.
		return setUUID(pstmt, ++col, descriptor.getID());
	}
}
