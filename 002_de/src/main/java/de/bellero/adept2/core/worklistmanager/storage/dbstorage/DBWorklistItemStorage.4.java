package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;

public class DBWorklistItemStorage implements WorklistItemStorage {
	protected final WorklistModelFactory wlm;
	protected final ExecutionFactory execFact;
	protected final ThreadTxManager txMgr;
	private final WorklistModelXMLExport xmlExport;

	/**
	 * Every row for the item contributes its worklist ID, but only rows not flagged isEmpty
	 * contribute settings. The returned set can therefore be smaller than the ID array.
	 */
	protected Pair<Set<IndividualWorklistItemSettings>, UUID[]> getIndividualSettingsFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		final Set<IndividualWorklistItemSettings> settings = new HashSet<IndividualWorklistItemSettings>();
		final List<UUID> worklistIDs = new ArrayList<UUID>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT * FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ?");
			stmt.setFetchSize(25);

			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();
			while (rs.next()) {
				final long msb = rs.getLong("worklistID_h");
				final long lsb = rs.getLong("worklistID_l");
				final UUID worklistID = new UUID(msb, lsb);
				if (!rs.getBoolean("isEmpty")) {
					readIndItemSettings(settings, worklistID, rs);
				}
				worklistIDs.add(worklistID);
			}
			// Resources are closed explicitly and the variables reassigned, so that closeQuietly
			// in the finally block only acts after an exception.
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		return new Pair<Set<IndividualWorklistItemSettings>, UUID[]>(settings, ArrayTools.toArray(worklistIDs, UUID.class));
	}

	/**
	 * Results are collected per item ID, and only the entry for this item is returned. The result
	 * is null when the item has no substitution originators.
	 */
	protected Map<UUID, Set<QualifiedAgent>> getSubstitutionOriginatorsFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		final Map<UUID, Map<UUID, Set<QualifiedAgent>>> substitutionOriginators = new HashMap<UUID, Map<UUID, Set<QualifiedAgent>>>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT * FROM wl_iwlso ORIG JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_ WHERE ITEMS.itemID_h = ? AND ITEMS.itemID_l = ?  ORDER BY worklistID_h ASC, worklistID_l ASC");
			stmt.setFetchSize(25);

			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();

			getSubstitutionOriginatorFromResultSet(rs, substitutionOriginators);

			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		return substitutionOriginators.get(id);
	}

	protected List<WorklistItem.Delegation> getDelegationHistoryFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		final List<WorklistItem.Delegation> history = new ArrayList<WorklistItem.Delegation>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT * FROM wl_del DEL JOIN wl_hasdr REC ON DEL.itemID_h = REC.itemID_h AND DEL.itemID_l = REC.itemID_l AND DEL.seqNr = REC.seqNr WHERE DEL.itemID_h = ? AND DEL.itemID_l = ? ORDER BY DEL.seqNr ASC");
			// The large fetch size lets long delegation histories load in few round trips. The
			// other queries use 25.
			stmt.setFetchSize(20000);
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();
			// Rows arrive sorted by seqNr and each delegation yields one row per recipient, so
			// consecutive rows with the same seqNr are folded into one delegation. The cursor is
			// advanced once here and then only inside the inner loop.
			boolean more = rs.next();
			while (more) {
				final int seqNr = rs.getInt("seqNr");
				final long delAgentID = rs.getLong("delegatorAgentID");
				final long delOrgPosID = rs.getLong("delegatorOrgPositionID");
				final String delAgentName = rs.getString("delegatorAgentName");
				final String delOrgPosName = rs.getString("delegatorOrgPositionName");
				final String delComment = rs.getString("comment_");
				final QualifiedAgent delQA = QualifiedAgent.create(delAgentID, delAgentName, delOrgPosID, delOrgPosName);
				final Set<QualifiedAgent> recipients = new HashSet<QualifiedAgent>();
				int newSeqNr = seqNr;
				while (true) {
					final long recAgentID = rs.getLong("agentID");
					final long recOrgPosID = rs.getLong("orgPositionID");
					final String recAgentName = rs.getString("agentName");
					final String recOrgPosName = rs.getString("orgPositionName");
					final QualifiedAgent recipient = QualifiedAgent.create(recAgentID, recAgentName, recOrgPosID, recOrgPosName);
					recipients.add(recipient);
					// Advancing the cursor here means the outer loop resumes on the first row of
					// the next delegation. Without this, that row would be skipped or read twice.
					more = rs.next();
					if (more) {
						newSeqNr = rs.getInt("seqNr");
					}
					// A change of seqNr or the end of the result set closes the current
					// delegation. For example, rows with seqNr 1, 1, 2 yield two delegations, the
					// first with two recipients.
					if (more && (seqNr == newSeqNr)) {
						continue;
					} else {
						history.add(wlm.createDelegation(delQA, recipients, delComment));
						break;
					}
				}
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		return history;
	}

	/**
	 * Returns the open enquiries in seqNr order, plus the replied enquiry, or null if none was
	 * replied.
	 */
	protected Pair<List<Enquiry>, Enquiry> getEnquriesFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		final List<Enquiry> enquiries = new ArrayList<Enquiry>();
		Enquiry repliedEnquiry = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT ENQ.*, agentID, orgPositionID, agentName, orgPositionName FROM wl_enq ENQ JOIN wl_haser REC ON ENQ.itemID_h = REC.itemID_h AND ENQ.itemID_l = REC.itemID_l AND ENQ.seqNr = REC.seqNr WHERE ENQ.itemID_h = ? AND ENQ.itemID_l = ? ORDER BY ENQ.seqNr ASC");
			stmt.setFetchSize(25);
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();
			boolean more = rs.next();
			while (more) {
				final long originatorAgentID = rs.getLong("originatorAgentID");
				final long originatorOrgPosID = rs.getLong("originatorOrgPositionID");
				final String originatorAgentName = rs.getString("originatorAgentName");
				final String originatorOrgPosName = rs.getString("originatorOrgPositionName");
				final String question = rs.getString("question");
				final int seqNr = rs.getInt("seqNr");
				final QualifiedAgent originator = QualifiedAgent.create(originatorAgentID, originatorAgentName, originatorOrgPosID, originatorOrgPosName);
				final boolean hasReply = rs.getBoolean("hasReply");
				String reply = null;
				QualifiedAgent replier = null;
				if (hasReply) {
					reply = rs.getString("reply");
					// A replied enquiry always carries a non-null reply text, so a null column
					// becomes an empty string.
					if (reply == null) {
						reply = "";
					}
					final long replierAgentID = rs.getLong("replierAgentID");
					final long replierOrgPosID = rs.getLong("replierOrgPositionID");
					final String replierAgentName = rs.getString("replierAgentName");
					final String replierOrgPosName = rs.getString("replierOrgPositionName");
					replier = QualifiedAgent.create(replierAgentID, replierAgentName, replierOrgPosID, replierOrgPosName);
				}
				final Set<QualifiedAgent> recipients = new HashSet<QualifiedAgent>();
				int newSeqNr = seqNr;
				// This loop uses the same grouping as the delegation history: consecutive rows
				// sharing a seqNr are one enquiry with several recipients. The do-while always
				// reads at least the current row.
				do {
					final long agentID = rs.getLong("agentID");
					final long orgPosID = rs.getLong("orgPositionID");
					final String agentName = rs.getString("agentName");
					final String orgPosName = rs.getString("orgPositionName");
					final QualifiedAgent qa = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
					recipients.add(qa);
					more = rs.next();
					if (more) {
						newSeqNr = rs.getInt("seqNr");
					}
				} while (more && (newSeqNr == seqNr));
				// Only one replied enquiry is returned. If several rows have hasReply set, the one
				// with the highest seqNr wins, because rows are ordered ascending.
				if (hasReply) {
					repliedEnquiry = execFact.createEnquiry(originator, recipients, question, reply, replier);
				} else {
					enquiries.add(execFact.createEnquiry(originator, recipients, question));
				}
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		return new Pair<List<Enquiry>, Enquiry>(enquiries, repliedEnquiry);
	}

	/**
	 * Returns null instead of an empty array when no rows exist. Callers must treat null as
	 * meaning there are no available-state worklists.
	 */
	protected UUID[] getAvailableStateWorklistIDFromDb(final UUID id, final ExtendedConnection con) throws DataSourceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final UUID[] availabeStateWorklistIDs;
		try {
			stmt = con.prepareStatement("SELECT idH, idL FROM wl_asw ASW WHERE ASW.itemID_h = ? AND ASW.itemID_l = ?");
			stmt.setFetchSize(500);
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			rs = stmt.executeQuery();
			final List<UUID> worklistIDs = new ArrayList<UUID>();
			while (rs.next()) {
				worklistIDs.add(new UUID(rs.getLong("idH"), rs.getLong("idL")));
			}
			availabeStateWorklistIDs = new UUID[worklistIDs.size()];
			for (int i = 0; i < worklistIDs.size(); i++) {
				availabeStateWorklistIDs[i] = worklistIDs.get(i);
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(rs, stmt);
		}
		if (availabeStateWorklistIDs.length == 0) {
			return null;
		}
		return availabeStateWorklistIDs;
	}

	/**
	 * Inserts the main row of a worklist item. The parameter indices must match the column order
	 * of the INSERT statement exactly, 37 in total.
	 */
	protected void createWorklistItemInDb(final InternalWorklistItem worklistItem, final ExtendedConnection con) throws DataSourceException {
		PreparedStatement stmt = null;
		try {
			final Map<String, String> attributes = worklistItem.getUserAttributes();
			Document userAttributes = null;
			// Empty maps are stored as a null blob rather than as an empty XML document.
			if (attributes.size() > 0) {
				userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
			}

			final Map<String, Set<String>> plugins = worklistItem.getSupportedPlugins();
			Document supportedPlugins = null;
			if (plugins.size() > 0) {
				supportedPlugins = xmlExport.getDocumentForSupportedPlugins(plugins);
			}
			final Map<String, PluginData> pluginDatas = worklistItem.getPluginDatas();
			Document pluginData = null;
			if (pluginDatas.size() > 0) {
				pluginData = xmlExport.getDocumentForPluginDatas(pluginDatas);
			}

			// details of the assigned agent, if any
			long assignedAgentID = 0;
			long assignedOrgPosID = 0;
			String assignedAgentName = null;
			String assignedOrgPosName = null;
			final QualifiedAgent assignedAgent = worklistItem.getAssignedAgent();
			if (assignedAgent != null) {
				assignedAgentID = assignedAgent.getAgentID();
				assignedOrgPosID = assignedAgent.getOrgPositionID();
				assignedAgentName = assignedAgent.getAgentUserName();
				assignedOrgPosName = assignedAgent.getOrgPositionName();
			}

			stmt = con.prepareStatement("INSERT INTO wl_iwli (idH, idL, title, description, iconIDH, iconIDL, groupID_h, groupID_l, processType, processTemplateVersion, processTemplateName, processInstanceName, state, suppressed, priority, complexity, activationDate, assignmentDate, escalationDate, dueDate, assignedAgentID, assignedOrgPositionID, assignedAgentName, assignedOrgPositionName, currentEscalationLevel, currentDelegationLevel, serializedUserAttributes, staffAssignmentRule, escalationHandlingProcedureID, distribHandlingProcedureID, delegationHandlingProcedureID, availableStateDelegationIndex, parameterDataContext, activityType, supportedPlugins, pluginDatas, itemStored) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.setLong(1, worklistItem.getID().getMostSignificantBits());
			stmt.setLong(2, worklistItem.getID().getLeastSignificantBits());
			stmt.setString(3, worklistItem.getTitle());
			stmt.setString(4, worklistItem.getDescription());

			if (worklistItem.getIconID() != null) {
				stmt.setLong(5, worklistItem.getIconID().getMostSignificantBits());
				stmt.setLong(6, worklistItem.getIconID().getLeastSignificantBits());
			} else {
				stmt.setNull(5, Types.BIGINT);
				stmt.setNull(6, Types.BIGINT);
			}

			if (worklistItem.getGroupId() != null) {
				stmt.setLong(7, worklistItem.getGroupId().getMostSignificantBits());
				stmt.setLong(8, worklistItem.getGroupId().getLeastSignificantBits());
			} else {
				stmt.setNull(7, Types.BIGINT);
				stmt.setNull(8, Types.BIGINT);
			}

			stmt.setString(9, worklistItem.getProcessType());
			stmt.setString(10, worklistItem.getProcessTemplateVersion());
			stmt.setString(11, worklistItem.getProcessTemplateName());
			stmt.setString(12, worklistItem.getProcessInstanceName());
			stmt.setString(13, worklistItem.getState().toString());
			stmt.setBoolean(14, worklistItem.isSuppressed());
			stmt.setInt(15, worklistItem.getPriority());
			stmt.setLong(16, worklistItem.getComplexity());
			stmt.setLong(17, worklistItem.getActivationDate());
			stmt.setLong(18, worklistItem.getAssignmentDate());
			stmt.setLong(19, worklistItem.getEscalationDate());
			stmt.setLong(20, worklistItem.getDueDate());
			// When there is no assigned agent, the IDs are stored as SQL NULL instead of the
			// default 0. The names are already null in that case.
			if (assignedAgent == null) {
				stmt.setNull(21, Types.BIGINT);
				stmt.setNull(22, Types.BIGINT);
			} else {
				stmt.setLong(21, assignedAgentID);
				stmt.setLong(22, assignedOrgPosID);
			}
			stmt.setString(23, assignedAgentName);
			stmt.setString(24, assignedOrgPosName);
			stmt.setInt(25, worklistItem.getCurrentEscalationLevel());
			stmt.setInt(26, worklistItem.getCurrentDelegationLevel());
			DBStorageTools.setStatementBlobParameter(stmt, 27, userAttributes);
			stmt.setString(28, worklistItem.getStaffAssignmentRule());
			if (worklistItem.getEscalationHandlingProcedureID() != null) {
				stmt.setString(29, worklistItem.getEscalationHandlingProcedureID());
			} else {
				stmt.setNull(29, Types.LONGVARCHAR);
			}
			if (worklistItem.getDistributionHandlingProcedureID() != null) {
				stmt.setString(30, worklistItem.getDistributionHandlingProcedureID());
			} else {
				stmt.setNull(30, Types.LONGVARCHAR);
			}
			if (worklistItem.getDelegationHandlingProcedureID() != null) {
				stmt.setString(31, worklistItem.getDelegationHandlingProcedureID());
			} else {
				stmt.setNull(31, Types.LONGVARCHAR);
			}
			stmt.setInt(32, worklistItem.getAvailableStateDelegationIndex());
			// The parameter data context is always written as null here.
			DBStorageTools.setStatementBlobParameter(stmt, 33, null);
			stmt.setString(34, worklistItem.getActivityReference().getActivityReferenceType());
			DBStorageTools.setStatementBlobParameter(stmt, 35, supportedPlugins);
			DBStorageTools.setStatementBlobParameter(stmt, 36, pluginData);
			// This records whether available-state worklist IDs exist for the item. Reading them
			// back returns null when no wl_asw rows are found.
			stmt.setBoolean(37, worklistItem.getAvailableStateWorklistIDs() != null);

			stmt.execute();
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(stmt);
		}
	}

	/**
	 * Stores the grouping entry for one worklist. The item's activity reference must be an
	 * ActivityGroupReference, or the cast fails with a ClassCastException. The group ID must not
	 * be null.
	 */
	protected void createGroupingItemInDb(final InternalWorklistItem item, final UUID worklistId, final ExtendedConnection con) throws DataSourceException {
		PreparedStatement stmt = null;
		try {
			// User attributes come from the activity reference, not from the item. The main item
			// insert instead uses the item's own attributes.
			final Map<String, String> attributes = item.getActivityReference().getUserAttributes();
			Document userAttributes = null;
			if (attributes.size() > 0) {
				userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
			}
			stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUPING_ITEM);
			final ActivityGroupReference ref = (ActivityGroupReference) item.getActivityReference();

			// The order of parameters is worklist ID, item ID, then group ID. Each UUID is split
			// into its high and low longs.
			UUID id = worklistId;
			stmt.setLong(1, id.getMostSignificantBits());
			stmt.setLong(2, id.getLeastSignificantBits());
			id = item.getID();
			stmt.setLong(3, id.getMostSignificantBits());
			stmt.setLong(4, id.getLeastSignificantBits());
			id = ref.getGroupId();
			stmt.setLong(5, id.getMostSignificantBits());
			stmt.setLong(6, id.getLeastSignificantBits());
			DBStorageTools.setStatementBlobParameter(stmt, 7, userAttributes);
			stmt.execute();
			stmt = txMgr.close(stmt);
		} catch (final SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			txMgr.closeQuietly(stmt);
		}

	}
}
