package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

public class SQLHelpWrite
{
    protected final Logger                  logger;
    protected final SQLConstants            sqlConstants;
    protected final SQLWriteConstants       writeConstants;
    protected final ThreadTxManager         txMgr;

	/**
	 * Inserts missing enquiries, updates existing ones and deletes current enquiries, if no
	 * longer contained in the given <code>instance</code> object. The participants of each
	 * enquiry are inserted, updated or deleted accordingly; a changed participant is handled
	 * by deleting the old one and inserting the new one.
	 */
	private void insertOrUpdateEnquiries(ExtendedConnection conSQL, ExecutableInstance instance,
	        ExecutableInstancePropertyTracker tracker) throws DataSourceException
	{
		logger.finest("SQLHelpWrite.insertOrUpdateEnquiries() entry");

		// Nothing is read or written when the tracker reports the enquiries of all nodes as
		// unchanged.
		boolean enquiryUpdateSkip = canSkipUpdateForNodeInstanceProperty(tracker,
		        ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty.ENQUIRIES);

		if (enquiryUpdateSkip) {
			return;
		}

		PreparedStatement stmt = null, updEnq = null, selEnqQa = null, insEnqQa = null, updEnqQa = null, delEnqQa = null;
		ResultSet rs = null;
		try {
			// identify existing enquiries to delete
			Map<Integer, Set<Integer>> enquiriesToDelete = new HashMap<Integer, Set<Integer>>();
			// Collect the (node ID, index) keys of all enquiries stored for this instance's log
			// ID; whatever is still left in this map after the loop below no longer exists and
			// gets deleted.
			stmt = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRIES_FIND);
			stmt.setLong(1, instance.getLogID().getMostSignificantBits());
			stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
			rs = stmt.executeQuery();
			while (rs.next()) {
				int nodeID = rs.getInt(SQLConstants.COL_ENQUIRY_PK[2]);
				int index = rs.getInt(SQLConstants.COL_ENQUIRY_PK[3]);
				Set<Integer> indices = enquiriesToDelete.get(nodeID);
				if (indices == null) {
					indices = new HashSet<Integer>();
					enquiriesToDelete.put(nodeID, indices);
				}
				indices.add(index);
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);

			stmt = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRIES_INSERT);
			updEnq = conSQL.prepareStatement(writeConstants.SQL_INST_ENQURIRIES_UPDATE);
			selEnqQa = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRY_QUAS_FIND);
			insEnqQa = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRY_QUAS_INSERT);
			updEnqQa = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRY_QUAS_UPDATE);
			delEnqQa = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRY_QUAS_DELETE);
			// iterate over all nodes and enquiries
			for (Node node : instance.getTemplate().getNodes()) {
				int nodeID = node.getID();
				Set<Integer> enqIndicesToDelete = enquiriesToDelete.get(nodeID);
				// A node without stored enquiries gets an immutable empty set; remove() on it
				// returns false without modifying it, so every enquiry of such a node is inserted.
				if (enqIndicesToDelete == null) {
					enqIndicesToDelete = Collections.<Integer> emptySet();
				}
				List<Enquiry> enquiries = new ArrayList<Enquiry>();
				enquiries.addAll(instance.getCurrentEnquiries(nodeID));
				// The replied enquiry, if any, is appended after the current ones, so it always
				// gets the highest index for its node; only that row stores a reply, all others
				// get a NULL reply.
				int repliedIdx = -1;
				if (instance.getRepliedEnquiry(nodeID) != null) {
					enquiries.add(instance.getRepliedEnquiry(nodeID));
					repliedIdx = enquiries.size() - 1;
				}
				for (int enquiryIndex = 0; enquiryIndex < enquiries.size(); ++enquiryIndex) {
					Enquiry enquiry = enquiries.get(enquiryIndex);
					// Existing rows are keyed by (node, index); removing the index here both picks
					// update over insert and leaves in the set only rows with no in-memory
					// counterpart, which are deleted at the end.
					if (!enqIndicesToDelete.remove(enquiryIndex)) {
						stmt.setLong(1, instance.getLogID().getMostSignificantBits());
						stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
						stmt.setInt(3, nodeID);
						stmt.setInt(4, enquiryIndex);
						stmt.setString(5, enquiry.getQuestion());
						if (repliedIdx == enquiryIndex) {
							stmt.setString(6, enquiry.getReply());
						} else {
							stmt.setNull(6, Types.CLOB);
						}
						stmt.addBatch();
					} else {
						updEnq.setLong(1, instance.getLogID().getMostSignificantBits());
						updEnq.setLong(2, instance.getLogID().getLeastSignificantBits());
						updEnq.setInt(3, nodeID);
						updEnq.setInt(4, enquiryIndex);
						updEnq.setString(5, enquiry.getQuestion());
						if (repliedIdx == enquiryIndex) {
							updEnq.setString(6, enquiry.getReply());
						} else {
							updEnq.setNull(6, Types.CLOB);
						}
						updEnq.setLong(7, instance.getLogID().getMostSignificantBits());
						updEnq.setLong(8, instance.getLogID().getLeastSignificantBits());
						updEnq.setInt(9, nodeID);
						updEnq.setInt(10, enquiryIndex);
						updEnq.addBatch();
					}
					// delete non-existing QAs, insert additional QAs, update the others
					Set<Triple<Long, Long, Integer>> enquiryQAsToDelete = new HashSet<Triple<Long, Long, Integer>>();
					selEnqQa.setLong(1, instance.getLogID().getMostSignificantBits());
					selEnqQa.setLong(2, instance.getLogID().getLeastSignificantBits());
					selEnqQa.setInt(3, nodeID);
					selEnqQa.setInt(4, enquiryIndex);
					rs = selEnqQa.executeQuery();
					while (rs.next()) {
						enquiryQAsToDelete.add(new Triple<Long, Long, Integer>(rs.getLong(1), rs.getLong(2), rs.getInt(3)));
					}
					rs = txMgr.close(rs);

					// participant role codes: 1 originator, 2 recipient, 3 replier
					List<Pair<Integer, QualifiedAgent>> qasToInsert = new ArrayList<Pair<Integer, QualifiedAgent>>();
					qasToInsert.add(new Pair<Integer, QualifiedAgent>(Integer.valueOf(1), enquiry.getOriginator()));
					// Roles are added originator first, then replier, then recipients; if the same
					// agent and org position appear twice under one role, the second entry is also
					// treated as an insert because the first one already removed the stored key.
					if (enquiry.getReplier() != null)
						qasToInsert.add(new Pair<Integer, QualifiedAgent>(Integer.valueOf(3), enquiry.getReplier()));
					for (QualifiedAgent qa : enquiry.getRecipients()) {
						qasToInsert.add(new Pair<Integer, QualifiedAgent>(Integer.valueOf(2), qa));
					}
					for (Pair<Integer, QualifiedAgent> qa : qasToInsert) {
						// A participant matches a stored row only if agent, org position and role
						// are all equal; a changed participant therefore gets a new row and its
						// old key stays in the set to be deleted below.
						boolean insertQA = !enquiryQAsToDelete.remove(new Triple<Long, Long, Integer>(qa.getSecond().getAgentID(), qa
						        .getSecond().getOrgPositionID(), qa.getFirst()));
						if (insertQA) {
							insEnqQa.setLong(1, instance.getLogID().getMostSignificantBits());
							insEnqQa.setLong(2, instance.getLogID().getLeastSignificantBits());
							insEnqQa.setInt(3, nodeID);
							insEnqQa.setInt(4, enquiryIndex);
							insEnqQa.setLong(5, qa.getSecond().getAgentID());
							insEnqQa.setLong(6, qa.getSecond().getOrgPositionID());
							insEnqQa.setInt(7, qa.getFirst());
							insEnqQa.setString(8, qa.getSecond().getAgentUserName());
							insEnqQa.setString(9, qa.getSecond().getOrgPositionName());
							insEnqQa.addBatch();
						} else {
							updEnqQa.setLong(1, instance.getLogID().getMostSignificantBits());
							updEnqQa.setLong(2, instance.getLogID().getLeastSignificantBits());
							updEnqQa.setInt(3, nodeID);
							updEnqQa.setInt(4, enquiryIndex);
							updEnqQa.setLong(5, qa.getSecond().getAgentID());
							updEnqQa.setLong(6, qa.getSecond().getOrgPositionID());
							updEnqQa.setInt(7, qa.getFirst());
							updEnqQa.setString(8, qa.getSecond().getAgentUserName());
							updEnqQa.setString(9, qa.getSecond().getOrgPositionName());
							updEnqQa.setLong(10, instance.getLogID().getMostSignificantBits());
							updEnqQa.setLong(11, instance.getLogID().getLeastSignificantBits());
							updEnqQa.setInt(12, nodeID);
							updEnqQa.setInt(13, enquiryIndex);
							updEnqQa.setLong(14, qa.getSecond().getAgentID());
							updEnqQa.setLong(15, qa.getSecond().getOrgPositionID());
							updEnqQa.setInt(16, qa.getFirst());
							updEnqQa.addBatch();
						}
					}
					// Stored participants that matched none of the current ones are deleted here.
					for (Triple<Long, Long, Integer> qa : enquiryQAsToDelete) {
						delEnqQa.setLong(1, instance.getLogID().getMostSignificantBits());
						delEnqQa.setLong(2, instance.getLogID().getLeastSignificantBits());
						delEnqQa.setInt(3, nodeID);
						delEnqQa.setInt(4, enquiryIndex);
						delEnqQa.setLong(5, qa.getFirst());
						delEnqQa.setLong(6, qa.getSecond());
						delEnqQa.setInt(7, qa.getThird());
						delEnqQa.addBatch();
					}
				}
			}
			// Enquiry inserts and updates run before the participant batches, so participant rows
			// of a new enquiry are written after the enquiry row they refer to.
			stmt.executeBatch();
			stmt = txMgr.close(stmt);
			updEnq.executeBatch();
			updEnq = txMgr.close(updEnq);
			selEnqQa = txMgr.close(selEnqQa);
			insEnqQa.executeBatch();
			insEnqQa = txMgr.close(insEnqQa);
			updEnqQa.executeBatch();
			updEnqQa = txMgr.close(updEnqQa);
			delEnqQa.executeBatch();
			delEnqQa = txMgr.close(delEnqQa);

			// delete non-existing enquiries
			stmt = conSQL.prepareStatement(writeConstants.SQL_INST_ENQUIRY_DELETE);
			// Enquiries are deleted only after all participant batches have run; any participants
			// still stored for these enquiries are left to the delete statement or the database
			// schema.
			for (Map.Entry<Integer, Set<Integer>> indices : enquiriesToDelete.entrySet()) {
				for (int enquiryIndex : indices.getValue()) {
					stmt.setLong(1, instance.getLogID().getMostSignificantBits());
					stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
					stmt.setInt(3, indices.getKey());
					stmt.setInt(4, enquiryIndex);
					stmt.addBatch();
				}
			}
			stmt.executeBatch();
			stmt = txMgr.close(stmt);
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		} finally {
			txMgr.closeQuietly(updEnq);
			txMgr.closeQuietly(selEnqQa);
			txMgr.closeQuietly(insEnqQa);
			txMgr.closeQuietly(updEnqQa);
			txMgr.closeQuietly(delEnqQa);
			txMgr.closeQuietly(rs, stmt);
		}
		logger.finest("SQLHelpWrite.insertOrUpdateEnquiries() exit");
	}

	public void insertOrUpdateInstanceStatus(InstanceStatus instanceStatus) throws DataSourceException
	{
		logger.finer("SQLHelpWrite.insertOrUpdateInstanceStatus() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		try {
			con = txMgr.startTransaction(false);
			try {
				// Insert versus update is decided by a lookup on the instance ID key; the
				// parameters 9 and 10 are bound only for the update statement, which needs the key
				// again in its WHERE clause.
				boolean insert = !entryExists(con, SQLConstants.TABLE_INSTANCE_STATUS, SQLConstants.COL_INSTANCESTATUS_PK,
				        new SQLHelp.ParameterList(new int[] { Types.BIGINT, Types.BIGINT },
				                new Object[] { instanceStatus.getInstanceID().getMostSignificantBits(),
				                        instanceStatus.getInstanceID().getLeastSignificantBits() }));

				if (insert) {
					stmt = con.prepareStatement(writeConstants.SQL_INSTANCE_STATUS_INSERT);
				} else {
					stmt = con.prepareStatement(writeConstants.SQL_INSTANCE_STATUS_UPDATE);
				}

				stmt.setLong(1, instanceStatus.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, instanceStatus.getInstanceID().getLeastSignificantBits());
				stmt.setInt(3, instanceStatus.getMigrationStatus().getCode());
				stmt.setLong(4, instanceStatus.getMigrationStatusDate());
				stmt.setString(5, instanceStatus.getMigrationStatusComment());
				stmt.setInt(6, instanceStatus.getExecutionStatus().getCode());
				stmt.setLong(7, instanceStatus.getExecutionStatusDate());
				stmt.setString(8, instanceStatus.getExecutionStatusComment());

				if (!insert) {
					stmt.setLong(9, instanceStatus.getInstanceID().getMostSignificantBits());
					stmt.setLong(10, instanceStatus.getInstanceID().getLeastSignificantBits());
				}

				stmt.execute();

				// An update count of zero means nothing was written and makes the transaction fail
				// instead of completing silently.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("%s of InstanceStatus of instance %s failed.", insert ? "Insert" : "Update", //$NON-NLS-1$ //$NON-NLS-2$
					        instanceStatus.getInstanceID());
					logger.severe(msg);
					throw new DataSourceException(msg);
				}
				// The transaction is committed only after all checks have passed; closeTransaction
				// in the finally block ends it in every case, including when an exception was
				// thrown.
				txMgr.finishTransaction(stmt);
			} finally {
				txMgr.closeTransaction(stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e); //$NON-NLS-1$
		}
		logger.finer("SQLHelpWrite.insertOrUpdateInstanceStatus() exit");
	}

	public void deleteTemplate(UUID templateID) throws DataSourceException
	{
		logger.finer("SQLHelpWrite.deleteTemplate() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		try {
			con = txMgr.startTransaction(false);
			try {
				// delete data edges, (control) edges, parameters, and template
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_EDGE,
				        SQLConstants.COL_DATAEDGE_PARENT_ID));
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				stmt.execute();
				stmt = txMgr.close(stmt);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_EDGE,
				        SQLConstants.COL_EDGE_PARENT_ID));
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				stmt.execute();
				stmt = txMgr.close(stmt);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_PARAMETER,
				        SQLConstants.COL_PROCESSMODELPARAMETER_TEMPLATE_ID));
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				stmt.execute();
				stmt = txMgr.close(stmt);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE,
				        SQLConstants.COL_TEMPLATE_PK));
				stmt.setLong(1, templateID.getMostSignificantBits());
				stmt.setLong(2, templateID.getLeastSignificantBits());
				stmt.execute();
				// Only the template row is checked; a template without edges or parameters is
				// valid, but a missing template row fails the whole transaction.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("Deletion of template %s failed.", templateID); //$NON-NLS-1$
					logger.severe(msg);
					throw new DataSourceException(msg);
				}

				txMgr.finishTransaction(stmt);
			} finally {
				txMgr.closeTransaction(stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e); //$NON-NLS-1$
		}
		logger.finer("SQLHelpWrite.deleteTemplate() exit");
	}

	public void deleteInstance(UUID instanceID) throws DataSourceException
	{
		logger.finer("SQLHelpWrite.deleteInstance() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = txMgr.startTransaction(false);
			try {
				// obtain Log-ID
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(SQLConstants.TABLE_INSTANCE,
				        SQLConstants.COL_INSTANCE_PK, SQLConstants.COL_INSTANCE_ID));
				// A fetch size of 2 is enough because at most one row is expected for the given
				// ID.
				stmt.setFetchSize(2);
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				rs = stmt.executeQuery();
				// A missing instance is not an error; the transaction is still finished so that it
				// is ended normally.
				if (!rs.next()) {
					// instance does not exist, nothing to delete
					rs = txMgr.close(rs);
					stmt = txMgr.close(stmt);
					txMgr.finishTransaction();
					return;
				}
				UUID instanceLogID = new UUID(rs.getLong(1), rs.getLong(2));
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				// delete instance
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_INSTANCE,
				        SQLConstants.COL_INSTANCE_PK));
				stmt.setLong(1, instanceLogID.getMostSignificantBits());
				stmt.setLong(2, instanceLogID.getLeastSignificantBits());
				stmt.execute();
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("Deletion of instance %s (LogID %s) failed.", instanceID, instanceLogID);
					logger.severe(msg);
					throw new DataSourceException(msg);
				}

				stmt = txMgr.close(stmt);

				// delete InstanceStatus
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(SQLConstants.TABLE_INSTANCE_STATUS,
				        SQLConstants.COL_INSTANCESTATUS_PK));
				// The status row is keyed by the instance ID, not the log ID, and may be absent,
				// so its update count is not checked.
				stmt.setLong(1, instanceID.getMostSignificantBits());
				stmt.setLong(2, instanceID.getLeastSignificantBits());
				stmt.execute();
				// no check of rows updated
				txMgr.finishTransaction(stmt);
			} finally {
				txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e); //$NON-NLS-1$
		}

		logger.finer("SQLHelpWrite.deleteInstance() exit");
	}
}
