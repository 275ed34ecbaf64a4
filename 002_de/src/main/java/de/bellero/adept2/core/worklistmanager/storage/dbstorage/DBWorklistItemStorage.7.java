package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Database-backed worklist item storage; each remove method deletes rows keyed by the item UUID
 * split into two long columns (high and low 64 bits), either executing at once or queuing the
 * statement in the manager's batch.
 */
public class DBWorklistItemStorage implements WorklistItemStorage {

    private final ReentrantReadWriteLock worklistItemsLock;
    protected Set<UUID> itemIDs;
    /**
     * This map contains information describing the groups existing inside the
     * worklist items
     */
    protected final Map<Pair<String, String>, UUID> groupIds;
    protected final Map<UUID, Pair<String, String>> groupDetails;

    protected final WorklistModelFactory wlm;
    protected final ExecutionFactory execFact;
    protected final ThreadTxManager txMgr;
    protected final DBWorklistManagerStorage worklistManagerStorage;

    protected void removeWorklistItemFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException {
        // When batch processing is on, the statement is handed to the manager's batch and must
        // stay open until the batch runs, so the finally block closes it only in the non-batch
        // case.
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_iwli WHERE idH = ? AND idL = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                // close returns null here, so the quiet close in finally sees nothing left to
                // close after a successful execute.
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }


    /**
     * Removes a grouping item, or its whole group when no further item uses that group, and
     * returns the UUID read from columns 3 and 4 of the lookup row; null if no row matches the
     * given id.
     */
    protected UUID removeGroupingItemFromDb(UUID groupingItemId, ExtendedConnection con) throws DataSourceException {
    	
    	boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	UUID groupId = null;
        	UUID ret = null;
        	
        	stmt = con.prepareStatement(SQLConstants.QUERY_GET_GROUP_AND_USAGE);
            stmt.setLong(1, groupingItemId.getMostSignificantBits());
            stmt.setLong(2, groupingItemId.getLeastSignificantBits());
            
        	rs = stmt.executeQuery();
        	
        	// Column 5 holds the usage count of the group; a count of zero or below means this
        	// grouping item is the last user, so the group row itself is deleted instead of only
        	// the grouping item.
        	if (rs.next()) {
        		long count = rs.getLong(5);
        		if (0 >= count)
        			groupId = new UUID(rs.getLong(1), rs.getLong(2));

        		ret = new UUID(rs.getLong(3), rs.getLong(4));
        	}
        	
        	// prepare for reusal
        	rs = txMgr.close(rs);
        	// The lookup statement is closed before being reassigned; otherwise it would leak,
        	// since finally only sees the last statement.
        	stmt = txMgr.close(stmt);
        	
        	// Only one of the two deletes runs: either the group is removed (count zero or below)
        	// or only the grouping item row is removed.
        	if (null != groupId) {
        		stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUP);
        		stmt.setLong(1, groupId.getMostSignificantBits());
        		stmt.setLong(2, groupId.getLeastSignificantBits());        		
        	} else {
        		stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUPING_ITEM);
                stmt.setLong(1, groupingItemId.getMostSignificantBits());
                stmt.setLong(2, groupingItemId.getLeastSignificantBits());
        	}

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }

        	// The returned UUID is taken from the lookup row whether or not the group was deleted.
        	return ret;
        	
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            // In batch mode rs is already null after the close above, and the queued statement
            // must not be closed before the batch runs.
            if (!batchProc) {
                txMgr.closeQuietly(rs, stmt);
            }
        }
    }
    
    
    protected void removeActivityFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_act WHERE idH = ? AND idL = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    protected void removeStateIdsFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_asw WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Deletes the recipient rows in wl_haser before the enquiry rows in wl_enq, the same
     * child-then-parent order used for delegations below.
     */
    protected void removeEnquiryStackFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_haser WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }

            // The first statement is closed (non-batch) or queued (batch) before stmt is
            // reassigned, so the finally block only has to handle the second one.
            stmt = con.prepareStatement("DELETE FROM wl_enq WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Removes all entries of the delegation history in the database.
     *
     * @param worklistItemID The id of the worklist item
     * @param con The SQL-Connection to use
     * @throws DataSourceException If anything with the database went wrong
     */
    protected void removeDelegationHistoryFromDb(UUID worklistItemID, ExtendedConnection con) throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            // Recipient rows in wl_hasdr are removed before the delegations in wl_del that they
            // join to by item id and seqNr.
            stmt = con.prepareStatement("DELETE FROM wl_hasdr WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }

            stmt = con.prepareStatement("DELETE FROM wl_del WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    protected void removeSubstitutionOriginatorsFromDb(UUID worklistItemID, ExtendedConnection con)
            throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    protected void removeIndividualSettingsFromDb(UUID worklistItemID, ExtendedConnection con)
            throws DataSourceException {
        boolean batchProc = worklistManagerStorage.batchProcessing();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("DELETE FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ?");
            stmt.setLong(1, worklistItemID.getMostSignificantBits());
            stmt.setLong(2, worklistItemID.getLeastSignificantBits());

            if (batchProc)
                worklistManagerStorage.addBatch(stmt);
            else {
                stmt.execute();
                stmt = txMgr.close(stmt);
            }
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            if (!batchProc) {
                txMgr.closeQuietly(stmt);
            }
        }
    }

    /**
     * Rebuilds the set of all worklist item IDs from wl_iwli in its own transaction and replaces
     * itemIDs with the result only if every row was read; on failure the previous set stays in
     * place.
     */
    protected void initWorklistItemIdCache() throws DataSourceException {
        // The read lock is held for the whole reload, so the field assignment at the end happens
        // while the lock is held.
        worklistItemsLock.readLock().lock();
        ExtendedConnection con = null;
        try {
            Set<UUID> uuids;
            try {
                con = txMgr.startTransaction(true);
                try {
                    Set<UUID> ret = new HashSet<>();
                    PreparedStatement stmt = null;
                    ResultSet rs = null;
                    try {
                        stmt = con.prepareStatement("SELECT idH, idL FROM wl_iwli");
                        // Rows are fetched 500 at a time so a large table is streamed instead of
                        // loaded in one round trip.
                        stmt.setFetchSize(500);
                        rs = stmt.executeQuery();
                        while (rs.next()) {
                            long msb = rs.getLong("idH");
                            long lsb = rs.getLong("idL");
                            UUID worklistItemID = new UUID(msb, lsb);
                            ret.add(worklistItemID);
                        }

                        rs = txMgr.close(rs);
                        stmt = txMgr.close(stmt);

                    } catch (SQLException ex) {
                        throw new DataSourceException(ex);

                    } finally {
                        txMgr.closeQuietly(rs, stmt);
                    }

                    uuids = ret;

                    // finishTransaction runs only when the query succeeded; closeTransaction in
                    // the enclosing finally always runs, also after an exception.
                    txMgr.finishTransaction();
                } finally {
                    txMgr.closeTransaction();
                }
            } catch (SQLException e) {
                String msg = "Cannot retreive the worklist item IDs. An error during a database access occurred.";
                throw new DataSourceException(msg, e);
            }
            itemIDs = uuids;
        } finally {
            worklistItemsLock.readLock().unlock();
        }
    }

    /**
     * Inits the worklist item cache. Loads all worklist items and all grouping
     * items including their delegation histories, enquiries, states, settings
     * and substitution originators.
     *
     * @param con The connection to use
     * @throws DataSourceException If anything with the database went wrong
     */
    protected void initWorklistItemCache(ExtendedConnection con) throws DataSourceException {
        // All dependent data is loaded into maps keyed by item UUID first, so each item row below
        // needs only map lookups instead of a query per item.
        Map<UUID, List<WorklistItem.Delegation>> allDelegationHistories = getAllDelegationHistoriesFromDb(con);
        Map<UUID, Pair<List<Enquiry>, Enquiry>> allEnquries = getAllEnquriesFromDb(con);
        Map<UUID, UUID[]> allStateWorklistIDs = getAllStateWorklistIDFromDb(con);
        Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> allItemSettings = getAllIndividualSettingsFromDb(con);
        Map<UUID, Map<UUID, Set<QualifiedAgent>>> allSubstitutionOriginators = getAllSubstitutionOriginatorsFromDb(con);

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Two passes over the same loop: first ordinary worklist items joined with their
            // activities, then grouping items; the grouping flag is switched after the first pass.
            String[] sqls = new String[] {        
            		
                    "SELECT WLI.*, A.*, A.serializedUserAttributes AS actserializedUserAttributes FROM wl_iwli WLI " +
                    "JOIN wl_act A ON WLI.idH = A.idH AND WLI.idL = A.idL " +
                    "ORDER BY WLI.idH ASC, WLI.idL ASC",
                       
                    SQLConstants.QUERY_GET_ALL_GROUPING_ITEMS
                    
            };
            
            // the second query yields the grouping items
            boolean grouping = false;        
            
        	for (String sql : sqls) {
        		
        		stmt = con.prepareStatement(sql);
        		stmt.setFetchSize(500);
        		
        		rs = stmt.executeQuery();
        		
                while (rs.next()) {
                    long idh = rs.getLong("idH");
                    long idl = rs.getLong("idL");
                    UUID worklistItemID = new UUID(idh, idl);

                    List<WorklistItem.Delegation> delegationHistory = allDelegationHistories.get(worklistItemID);
                    // Items without rows in the dependent tables get empty collections, so
                    // createWorklistItemFromResultSet never receives null for history, enquiries,
                    // settings or originators; stateWorklistIDs may still be null.
                    if (delegationHistory == null) {
                        delegationHistory = new ArrayList<>();
                    }

                    List<Enquiry> enquiryStack;
                    Enquiry repliedEnquiry;
                    Pair<List<Enquiry>, Enquiry> enquries = allEnquries.get(worklistItemID);
                    if (enquries != null) {
                        enquiryStack = enquries.getFirst();
                        repliedEnquiry = enquries.getSecond();
                    } else {
                        enquiryStack = new ArrayList<>();
                        repliedEnquiry = null;
                    }

                    UUID[] stateWorklistIDs = allStateWorklistIDs.get(worklistItemID);

                    UUID[] worklistIDs;
                    Set<IndividualWorklistItemSettings> individualSettings;
                    Pair<Set<IndividualWorklistItemSettings>, UUID[]> itemSettings = allItemSettings.get(worklistItemID);
                    if (itemSettings != null) {
                        worklistIDs = itemSettings.getSecond();
                        individualSettings = itemSettings.getFirst();
                    } else {
                        worklistIDs = new UUID[0];
                        individualSettings = new HashSet<>();
                    }

                    Map<UUID, Set<QualifiedAgent>> substitutionOriginators = allSubstitutionOriginators.get(worklistItemID);
                    if (substitutionOriginators == null) {
                        substitutionOriginators = new HashMap<>();
                    }
                    
                    // create worklist item
                    UUID worklistId = null;
                    
                    InternalWorklistItem worklistItem = createWorklistItemFromResultSet(rs, worklistItemID, delegationHistory,
                            enquiryStack, repliedEnquiry, stateWorklistIDs, worklistIDs, individualSettings, substitutionOriginators);

                    // Only grouping items carry an ActivityGroupReference and the worklistID
                    // columns; for ordinary items worklistId stays null.
                    if (grouping) {
                    	ActivityGroupReference agr = (ActivityGroupReference) worklistItem.getActivityReference();
                    	UUID groupId = agr.getGroupId();
                    	// Group name and execution context map to the group id and back; items
                    	// without a group id are not registered in either map.
                    	if (null != groupId) {
                     		Pair<String, String> pair = Pair.pair(agr.getGroupName(), agr.getGroupExecutionContext());
                           	groupIds.put(pair, groupId);
                           	groupDetails.put(groupId, pair);
                    	}

                    	worklistId = new UUID(rs.getLong("worklistID_h"), rs.getLong("worklistID_l"));
                    }
                    
                    createWorklistItemCacheEntry(worklistItem, worklistId);
                }

                // close
                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);
                
                // Set after the first query completes, so every row of the second query is treated
                // as a grouping item.
                grouping = true;
            }

        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } catch (URISyntaxException urise) {
            throw new DataSourceException(urise);

        } finally {
            // After a normal finish both fields are null; this only releases the resources after
            // an exception part way through a pass.
            txMgr.closeQuietly(rs, stmt);
        }
    }

    /**
     * @param con The connection to use
     * @return A map with the worklist item id as key and the delegation
     * history, which is an ordered list of delegations. The most recent
     * delegation is at the end (i.e. *not* HEAD).
     * @throws DataSourceException If anything with the database went wrong
     */
    protected Map<UUID, List<WorklistItem.Delegation>> getAllDelegationHistoriesFromDb(ExtendedConnection con)
            throws DataSourceException {
        Map<UUID, List<WorklistItem.Delegation>> res = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The rows come sorted by item and seqNr, one row per recipient, so consecutive rows
            // with equal item id and seqNr form one delegation; the grouping loops below depend on
            // this order.
            String sql = "SELECT * FROM wl_del DEL  JOIN wl_hasdr REC  "
                    + "ON DEL.itemID_h = REC.itemID_h AND DEL.itemID_l = REC.itemID_l AND DEL.seqNr = REC.seqNr "
                    + "ORDER BY DEL.itemID_h ASC, DEL.itemID_l, DEL.seqNr ASC";
            stmt = con.prepareStatement(sql);
            stmt.setFetchSize(500);
            rs = stmt.executeQuery();
            // more always reflects whether the cursor points at a row that has not yet been
            // consumed.
            boolean more = rs.next();
            while (more) {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);

                // Add the delegations of the current item
                List<WorklistItem.Delegation> history = new ArrayList<>();
                UUID newItemID = currentItemID;
                // Each pass reads one delegation; the loop ends once the cursor has moved to
                // another item or past the last row.
                while (true) {
                    // Read one delegation of the current worklist item
                    // (delegations are ordered by seqNr)
                    int seqNr = rs.getInt("seqNr");
                    long delAgentID = rs.getLong("delegatorAgentID");
                    long delOrgPosID = rs.getLong("delegatorOrgPositionID");
                    String delAgentName = rs.getString("delegatorAgentName");
                    String delOrgPosName = rs.getString("delegatorOrgPositionName");
                    String delComment = rs.getString("comment_");
                    Set<QualifiedAgent> recipients = new HashSet<>();
                    int newSeqNr = seqNr;
                    // Collects all recipients of one delegation; after this loop the cursor
                    // already sits on the first row of the next delegation or item, whose values
                    // were read into newItemID and newSeqNr.
                    do {
                        long recAgentID = rs.getLong("agentID");
                        long recOrgPosID = rs.getLong("orgPositionID");
                        String recAgentName = rs.getString("agentName");
                        String recOrgPosName = rs.getString("orgPositionName");
                        QualifiedAgent recipient = QualifiedAgent.create(recAgentID, recAgentName, recOrgPosID,
                                recOrgPosName);
                        recipients.add(recipient);
                        more = rs.next();
                        if (more) {
                            long newIDh = rs.getLong("itemID_h");
                            long newIDl = rs.getLong("itemID_l");
                            newItemID = new UUID(newIDh, newIDl);
                            newSeqNr = rs.getInt("seqNr");
                        }
                    } while (more && seqNr == newSeqNr && currentItemID.equals(newItemID));

                    // Add the delegation
                    QualifiedAgent delQA = QualifiedAgent.create(delAgentID, delAgentName, delOrgPosID, delOrgPosName);
                    history.add(wlm.createDelegation(delQA, recipients, delComment));

                    // Store the history once all delegations of the current item have been read
                    if (!more || !currentItemID.equals(newItemID)) {
                        res.put(currentItemID, history);
                        // exit loop to start with the next item (if any)
                        break;
                    }
                }
            }

            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            txMgr.closeQuietly(rs, stmt);
        }

        return res;
    }

    /**
     * Same cursor-grouping scheme as for delegations; per item it yields the list of unanswered
     * enquiries and, if any, the one answered enquiry.
     */
    protected Map<UUID, Pair<List<Enquiry>, Enquiry>> getAllEnquriesFromDb(ExtendedConnection con)
            throws DataSourceException {
        List<Enquiry> enquiries = new ArrayList<>();
        Enquiry repliedEnquiry = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<UUID, Pair<List<Enquiry>, Enquiry>> res = new HashMap<>();
        try {
            String sql = "SELECT ENQ.*, agentID, orgPositionID, agentName, orgPositionName "
                    + "FROM wl_enq ENQ JOIN wl_haser REC "
                    + "ON ENQ.itemID_h = REC.itemID_h AND ENQ.itemID_l = REC.itemID_l AND ENQ.seqNr = REC.seqNr "
                    + "ORDER BY ENQ.itemID_h ASC, ENQ.itemID_l ASC, ENQ.seqNr ASC";
            stmt = con.prepareStatement(sql);
            stmt.setFetchSize(500);
            rs = stmt.executeQuery();
            boolean more = rs.next();
            while (more) {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);
                // every item gets its own enquiries
                enquiries = new ArrayList<>();
                // Reset per item so an item's replied enquiry is never carried over from the
                // previous item.
                repliedEnquiry = null;

                // Add the enquiries of the current item
                UUID newItemID = currentItemID;
                do {
                    // Read one enquiry of the current item
                    int seqNr = rs.getInt("seqNr");
                    long originatorAgentID = rs.getLong("originatorAgentID");
                    long originatorOrgPosID = rs.getLong("originatorOrgPositionID");
                    String originatorAgentName = rs.getString("originatorAgentName");
                    String originatorOrgPosName = rs.getString("originatorOrgPositionName");
                    String question = rs.getString("question");
                    QualifiedAgent originator = QualifiedAgent.create(originatorAgentID, originatorAgentName,
                            originatorOrgPosID, originatorOrgPosName);
                    boolean hasReply = rs.getBoolean("hasReply");
                    String reply = null;
                    QualifiedAgent replier = null;
                    if (hasReply) {
                        reply = rs.getString("reply");
                        // A stored reply of null is turned into an empty string so an answered
                        // enquiry always has a non-null reply.
                        if (reply == null) {
                            reply = "";
                        }
                        long replierAgentID = rs.getLong("replierAgentID");
                        long replierOrgPosID = rs.getLong("replierOrgPositionID");
                        String replierAgentName = rs.getString("replierAgentName");
                        String replierOrgPosName = rs.getString("replierOrgPositionName");
                        replier = QualifiedAgent.create(replierAgentID, replierAgentName, replierOrgPosID,
                                replierOrgPosName);
                    }
                    Set<QualifiedAgent> recipients = new HashSet<>();
                    int newSeqNr = seqNr;
                    do {
                        long agentID = rs.getLong("agentID");
                        long orgPosID = rs.getLong("orgPositionID");
                        String agentName = rs.getString("agentName");
                        String orgPosName = rs.getString("orgPositionName");
                        QualifiedAgent qa = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
                        recipients.add(qa);
                        more = rs.next();
                        if (more) {
                            long newIDh = rs.getLong("itemID_h");
                            long newIDl = rs.getLong("itemID_l");
                            newItemID = new UUID(newIDh, newIDl);
                            newSeqNr = rs.getInt("seqNr");
                        }
                    } while (more && newSeqNr == seqNr && currentItemID.equals(newItemID));

                    // If several enquiries of an item have a reply, the one with the highest seqNr
                    // wins, since later rows overwrite repliedEnquiry.
                    if (hasReply) {
                        repliedEnquiry = execFact.createEnquiry(originator, recipients, question, reply, replier);
                    } else {
                        enquiries.add(execFact.createEnquiry(originator, recipients, question));
                    }
                    // The map entry is rewritten after each enquiry; the final put for an item
                    // holds the complete list and the last replied enquiry.
                    res.put(currentItemID, new Pair<>(enquiries, repliedEnquiry));
                } while (more && currentItemID.equals(newItemID));
            }

            rs = txMgr.close(rs);
            stmt = txMgr.close(stmt);
        } catch (SQLException ex) {
            throw new DataSourceException(ex);

        } finally {
            txMgr.closeQuietly(rs, stmt);
        }

        return res;
    }

}
