package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLHelpWrite {
    protected final Logger logger;
    protected final SQLWriteConstants writeConstants;
    protected final ThreadTxManager txMgr;

    /** Write node instance attributes to a ResultSet. If the row is being inserted into the
     * DB, all fields are written (the return value is meaningless since we can't detect if
     * a field has not been filled yet). Otherwise only changed fields are updated (the
     * return value is true if any fields were updated, false otherwise). */
    private boolean writeNodeInstanceData(ResultSet rs, boolean insert, ExecutableInstance inst, int nodeID) throws SQLException {
        logger.finest("SQLHelpWrite.writeNodeInstanceData() entry");

        boolean changed = false;

        // iteration
        try {
            int iteration = inst.getNodeIteration(nodeID);
            if (insert || rs.getInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[3]) != iteration) {
                rs.updateInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[3], iteration);
                changed = true;
            }
        } catch (IllegalArgumentException iae) {
            // getNodeIteration throws IllegalArgumentException when it has no iteration for this
            // node; the column is then written as null and counted as a change.
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[3]);
            changed = true;
        }

        // execution mode
        ProcessConstants.ExecutionMode em = inst.getExecutionMode(nodeID);
        if (em != null) {
            if (insert || rs.getInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[4]) != em.getCode()) {
                rs.updateInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[4], em.getCode());
                changed = true;
            }
        } else {
            if (inst.getNodeState(nodeID) == ProcessConstants.NodeState.NS_COMPLETED) {
                logger.warning("Setting execution mode to null even though node completed!");
            }
            // A null execution mode is written as SQL NULL on every call. The warning only records
            // the odd case of a completed node without a mode; the write still goes ahead.
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[4]);
            changed = true;
        }

        // state
        try {
            ProcessConstants.NodeState state = inst.getNodeState(nodeID);
            if (insert || rs.getInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[5]) != state.getCode()) {
                rs.updateInt(SQLConstants.COL_NODEINSTANCEDATA_ALL[5], state.getCode());
                changed = true;
            }
        } catch (IllegalArgumentException iae) {
            // A node state that can't be read is stored as NULL, just as a missing iteration is.
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[5]);
            changed = true;
        }

        // performing agent
        QualifiedAgent qa;
        try {
            qa = inst.getPerformingAgent(nodeID);
        } catch (IllegalArgumentException iae) {
            qa = null;
        }
        if (qa != null) {
            if (insert || rs.getLong(SQLConstants.COL_NODEINSTANCEDATA_ALL[6]) != qa.getAgentID()) {
                rs.updateLong(SQLConstants.COL_NODEINSTANCEDATA_ALL[6], qa.getAgentID());
                changed = true;
            }
            if (insert || !StringTools.equal(SQLTools.getString(rs, SQLConstants.COL_NODEINSTANCEDATA_ALL[7]), qa.getAgentUserName())) {
                rs.updateString(SQLConstants.COL_NODEINSTANCEDATA_ALL[7], qa.getAgentUserName());
                // Each agent field is compared separately, so only the columns that differ are
                // written on an update, while an insert writes every one of them.
                changed = true;
            }
            if (insert || rs.getLong(SQLConstants.COL_NODEINSTANCEDATA_ALL[8]) != qa.getOrgPositionID()) {
                rs.updateLong(SQLConstants.COL_NODEINSTANCEDATA_ALL[8], qa.getOrgPositionID());
                changed = true;
            }
            if (insert || !StringTools.equal(SQLTools.getString(rs, SQLConstants.COL_NODEINSTANCEDATA_ALL[9]), qa.getOrgPositionName())) {
                rs.updateString(SQLConstants.COL_NODEINSTANCEDATA_ALL[9], qa.getOrgPositionName());
                changed = true;
            }
            // The extra null argument to SQLTools.getString is the value to read when the column
            // is null; the session ID is compared against that value.
            if (insert || !StringTools.equal(SQLTools.getString(rs, SQLConstants.COL_NODEINSTANCEDATA_ALL[10], null), qa.getUserSessionID())) {
                rs.updateString(SQLConstants.COL_NODEINSTANCEDATA_ALL[10], qa.getUserSessionID());
                changed = true;
            }
        } else {
            if (inst.getNodeState(nodeID) == ProcessConstants.NodeState.NS_COMPLETED) {
                logger.warning("Setting agent to null even though node completed!");
            }
            // With no performing agent, all five agent columns (ID, user name, position ID,
            // position name, session ID) are cleared together. They are never partly filled.
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[6]);
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[7]);
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[8]);
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[9]);
            rs.updateNull(SQLConstants.COL_NODEINSTANCEDATA_ALL[10]);
            // Clearing always counts as a change, even when the columns were already null, so an
            // update is reported whenever the agent is absent.
            changed = true;
        }

        logger.finest("SQLHelpWrite.writeNodeInstanceData() exit");
        return changed;
    }

    // insert the RTMs into the database which do not appear in the given list of skippable URIs
    private void insertRemainingRTMURIs(ExecutableInstance inst, ResultSet rs, PreparedStatement stmt, boolean modifiableRS, int nodeID, Set<URI> runtimeURIs) throws SQLException {
        logger.finest("SQLHelpWrite.insertRemainingRTMURIs() entry");

        for (URI uri : runtimeURIs) {
            if (modifiableRS) {
                // On an updatable ResultSet each URI is inserted as a row straight away. Otherwise
                // it is only added to the batch of stmt, and the caller must call executeBatch.
                rs.moveToInsertRow();
                // The log ID UUID is stored as two BIGINT columns, most significant bits first,
                // then least significant bits.
                rs.updateLong(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[0], inst.getLogID().getMostSignificantBits());
                rs.updateLong(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[1], inst.getLogID().getLeastSignificantBits());
                rs.updateInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2], nodeID);
                rs.updateString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3], uri.toString());
                rs.insertRow();
            } else {
                stmt.setLong(1, inst.getLogID().getMostSignificantBits());
                stmt.setLong(2, inst.getLogID().getLeastSignificantBits());
                stmt.setInt(3, nodeID);
                stmt.setString(4, uri.toString());
                stmt.addBatch();
            }
        }

        logger.finest("SQLHelpWrite.insertRemainingRTMURIs() exit");
    }

    // the update can be skipped if no changed node of the tracker has the given property changed
    private boolean canSkipUpdateForNodeInstanceProperty(ExecutableInstancePropertyTracker tracker,
            ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty prop) {
        logger.finest("SQLHelpWrite.canSkipUpdateForNodeInstanceProperty() entry");

        // A null tracker means no change information, so the update is never skipped.
        boolean skipUpdate = false;
        if (tracker != null) {
            // With a tracker the update is skipped by default. It runs only if at least one
            // changed node lists prop among its changed properties, and the first such node ends
            // the search.
            skipUpdate = true;
            Iterator<?> it = tracker.getChangedNodes().iterator();
            while (it.hasNext()) {
                int nodeID = (Integer) it.next();
                Set<ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty> nodeProperties = tracker.getChangedNodeProperties(nodeID);
                if (nodeProperties != null && nodeProperties.contains(prop)) {
                    skipUpdate = false;
                    break;
                }
            }
        }

        logger.finest("SQLHelpWrite.canSkipUpdateForNodeInstanceProperty() exit");
        return skipUpdate;
    }

    /** LWP instance attributes */
    private boolean writeLWPInstance(ResultSet rs, boolean insert, ExecutableInstance instance, int nodeID, int iteration, int index, UUID processVarID) throws SQLException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("SQLHelpWrite.writeLWPInstance() entry");
        }

        boolean changed = false;

        // index
        if (insert || rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[4]) != index || rs.wasNull()) {
            rs.updateInt(SQLConstants.COL_LWPINSTANCE_ALL[4], index);
            changed = true;
        }

        // Process Variable ID
        if (    insert
                || rs.getLong(SQLConstants.COL_LWPINSTANCE_ALL[5]) != processVarID.getMostSignificantBits()
                || rs.wasNull()) {
            rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[5], processVarID.getMostSignificantBits());
            changed = true;
        }

        if (    insert
                || rs.getLong(SQLConstants.COL_LWPINSTANCE_ALL[6]) != processVarID.getLeastSignificantBits()
                || rs.wasNull()) {
            rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[6], processVarID.getLeastSignificantBits());
            changed = true;
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("SQLHelpWrite.writeLWPInstance() exit");
        }
        return changed;    
    }
    
    /**
     * Writes all relevant parent EBP instance reference data of the provided
     * instance to the database.  
     * @param instance The instance whose parent EBP instance reference is written.
     * @throws DataSourceException If accessing the database fails.
     */
    public void insertOrUpdateEBPInstanceReference(ExecutableInstance instance) throws DataSourceException { 
        logger.finer("SQLHelpWrite.insertOrUpdateEBPInstanceReference() entry");
        
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = txMgr.startTransaction(false);
            try {                         
                
                EBPInstanceReference ref = instance.getParentEBPReference();
                
                // Having no parent reference means any stored reference row is deleted for this
                // log ID, and the transaction is finished at once.
                if (ref == null) {
                    stmt = con.prepareStatement(writeConstants.SQL_INST_PARENT_EBP_DELETE);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    stmt.execute();
                    txMgr.finishTransaction(stmt);
                    return;
                }
                
                // The primary key is the two halves of the log ID, in the order given by the two
                // BIGINT types.
                boolean parentEBPInstanceRefExists = entryExists(con, SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE, SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_PK, 
                                                                 new SQLHelp.ParameterList(new int[]{Types.BIGINT, Types.BIGINT}, 
                                                                                    new Object[]{instance.getLogID().getMostSignificantBits(), instance.getLogID().getLeastSignificantBits()}));
                
                if (parentEBPInstanceRefExists) {
                    stmt = con.prepareStatement(writeConstants.SQL_INST_PARENT_EBP_UPDATE);
                } else {
                    stmt = con.prepareStatement(writeConstants.SQL_INST_PARENT_EBP_INSERT);
                }
                stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                stmt.setInt(3, ref.getType().getCode());
                stmt.setInt(4, ref.getNodeIteration());
                stmt.setInt(5, ref.getNodeID());
                stmt.setLong(6, ref.getInstanceID().getMostSignificantBits());
                stmt.setLong(7, ref.getInstanceID().getLeastSignificantBits());
                // Only the UPDATE statement takes parameters 8 and 9, which are the log ID halves
                // for its WHERE clause. The INSERT uses just parameters 1 to 7.
                if (parentEBPInstanceRefExists) {
                    stmt.setLong(8, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(9, instance.getLogID().getLeastSignificantBits());
                }
                stmt.execute();
                
                // An update count of 0 means no row was written, for example if the row was
                // deleted after the existence check. This is reported as a DataSourceException
                // rather than ignored.
                if (stmt.getUpdateCount() == 0) {
                    String msg = String.format("%s of EBPInstanceReference of Instance %s (LogID %s) failed.", parentEBPInstanceRefExists ? "Update" : "Insert", instance.getID(), instance.getLogID());
                    logger.severe(msg);
                    throw new DataSourceException(msg);
                }
                stmt = txMgr.close(stmt);
                
                
                // write parent EBP instances runtime managers
                Set<String> rtmURIs = new HashSet<>();

                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_RUNTIME_URIS_FIND);
                stmt.setFetchSize(25);
                stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                rs = stmt.executeQuery();

                while (rs.next()) {
                    rtmURIs.add(SQLTools.getString(rs, 1));
                }

                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                // add new runtime manager references if any exist
                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_RUNTIME_URIS_INSERT);
                for (URI uri : ref.getRuntimeManagerURIs()) {                    
                    // remove returns true when the URI was already stored. Only URIs that are not
                    // yet in the database are batched for insert, so duplicates are never added.
                    if (!rtmURIs.remove(uri.toString())) {
                        stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                        stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                        stmt.setString(3, uri.toString());
                        stmt.addBatch();
                    }
                }
                // Executing an empty batch is harmless here; it runs whether or not any new URIs
                // were added.
                stmt.executeBatch();
                stmt = txMgr.close(stmt);

                // delete any runtime manager references that existed in database but not in the object
                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_RUNTIME_URIS_DELETE);
                for (String uri : rtmURIs) {
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    stmt.setString(3, uri);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                

                // write parent EBP instances execution managers
                Set<String> execMgrURIs = new HashSet<>();

                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_EXECMAN_URIS_FIND);
                stmt.setFetchSize(25);
                stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                rs = stmt.executeQuery();

                while (rs.next()) {
                    execMgrURIs.add(SQLTools.getString(rs, 1));
                }

                rs = txMgr.close(rs);
                stmt = txMgr.close(stmt);

                // add new Execution Manager if any exist
                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_EXECMAN_URIS_INSERT);
                for (URI uri : ref.getExecutionManagerURIs()) {
                    
                    if (!execMgrURIs.remove(uri.toString())) {
                        stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                        stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                        stmt.setString(3, uri.toString());
                        stmt.addBatch();
                    }
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);

                // delete any execution manager references that existed in database but not in the object
                stmt = con.prepareStatement(writeConstants.SQL_INST_EBP_INST_REF_EXECMAN_URIS_DELETE);
                for (String uri : execMgrURIs) {
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    stmt.setString(3, uri);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                stmt = txMgr.close(stmt);
                                    
                // finishTransaction completes the transaction. All deletes and inserts above are
                // part of that one transaction.
                txMgr.finishTransaction(stmt);
            } finally {
                // This runs on every exit path, including the early return and any exception, and
                // closes whatever ResultSet and statement are still open.
                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException exc) {
            // SQL failures are wrapped in DataSourceException, the only checked exception this
            // method declares.
            throw new DataSourceException("SQLException", exc);
        }
        logger.finer("SQLHelpWrite.insertOrUpdateEBPInstanceReference() exit");
    }
}
