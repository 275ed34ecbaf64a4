package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Writes process instances and all their dependent rows (user attributes, plugin data, callback
 * URIs, node data, runtime manager URIs, enquiries, LWP instances) within one transaction taken
 * from the thread transaction manager.
 */
public class SQLHelpWrite {

    protected final Logger logger;

    protected final SQLWriteConstants writeConstants;

    protected final ThreadTxManager txMgr;


    // /////////////////////////////////////
    // insert instances
    // /////////////////////////////////////

    public void insertOrUpdateInstance(ExecutableInstance instance, TemplateStorage templateStorage, boolean storeTemplate) throws DataSourceException {
        // Inserts or updates the instance identified by its log ID. Each dependent table is
        // synchronised in the same way: load the stored keys, update the ones still present,
        // insert the new ones and delete whatever is left over. When the instance tracks its own
        // changes and is already stored, only the changed parts are written. On success the
        // transaction is finished and the tracker's changes are cleared. Any SQLException is
        // turned into a DataSourceException.
        logger.finer("SQLHelpWrite.insertOrUpdateInstance() entry");

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement insertStmt = null;
        PreparedStatement updateStmt = null;
        PreparedStatement deleteStmt = null;
        try {
            // Everything below shares this one transaction. finishTransaction is only reached when
            // no step threw, so a failure partway leaves none of the writes committed by this
            // method.
            con = txMgr.startTransaction(false);
            try {
                // store the template if necessary
                if (storeTemplate) {
                    // Only a modified instance carries its own template that has to be persisted
                    // alongside it. An unmodified instance refers to a template that is already
                    // stored.
                    if (instance.isModified()) {
                        // The mask is the union of all four template kinds. An existing template
                        // of any kind is therefore updated rather than created a second time.
                        Set<UUID> allTemplateIDs = templateStorage.getAllTemplateIDs(
                            TemplateManager.TemplateKind.NORMAL.getMask() | TemplateManager.TemplateKind.EMBEDDED.getMask() | TemplateManager.TemplateKind.INSTANCE_SPECIFIC.getMask()
                                | TemplateManager.TemplateKind.EMBEDDED_MODIFIED.getMask());
                        if (allTemplateIDs.contains(instance.getTemplate().getID())) {
                            // template exists, but has been updated
                            insertOrUpdateTemplate(instance.getTemplate());
                        } else {
                            // new template, needs to be inserted
                            templateStorage.createTemplate(instance.getTemplate(), null);
                        }
                    }
                }

                // Incremental writing is used only when the caller did not ask to store the
                // template and the instance records its own changes. A new instance is still
                // written in full (see below).
                boolean isBufferedInstanceManager = !storeTemplate && instance instanceof ExecutableInstancePropertyTracker;
                // The primary key is the log ID split into its two 64-bit halves. -5 is
                // java.sql.Types.BIGINT, one entry for each half.
                boolean isNewInstance = !entryExists(con, SQLConstants.TABLE_INSTANCE, SQLConstants.COL_INSTANCE_PK, new SQLHelp.ParameterList(new int[] {
                    -5, -5
                }, new Object[] {
                    instance.getLogID().getMostSignificantBits(), instance.getLogID().getLeastSignificantBits()
                }));

                UUID oldInstanceID = null;
                if (!isNewInstance) {
                    // Columns 3 and 4 hold the instance ID stored so far. It is compared with the
                    // current ID at the end of this method to move status and lock rows to a
                    // changed ID.
                    stmt = con.prepareStatement(writeConstants.SQL_INST_FIND);
                    // 2, also potentially detect that there is more than one
                    stmt.setFetchSize(2);

                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    // entryExists above confirmed the row, so the first row is read without
                    // checking the result of next().
                    rs.next();
                    oldInstanceID = new UUID(rs.getLong(3), rs.getLong(4));

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);
                }

                // //////////////////////////////////////////////////////
                // Insert or update basic instance
                // //////////////////////////////////////////////////////
                ExecutableInstancePropertyTracker tracker = null;
                // only an existing instance is written incrementally via its tracker
                if (isBufferedInstanceManager && !isNewInstance) {
                    tracker = (ExecutableInstancePropertyTracker) instance;
                }

                // On the incremental path the basic row is only touched when the name changed. A
                // missing row is an error here, unlike the full update below, which only logs it.
                if (tracker != null
                    && tracker.getChangedProperties().contains(ExecutableInstancePropertyTracker.ExecutableInstanceProperty.INSTANCE_NAME)) {
                    stmt = con.prepareStatement(writeConstants.SQL_INST_NAME_UPDATE);
                    stmt.setString(1, instance.getName());
                    stmt.setLong(2, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(3, instance.getLogID().getLeastSignificantBits());
                    stmt.execute();
                    if (stmt.getUpdateCount() == 0) {
                        String msg = String.format("%s of instance with id %s (logID %s) failed.", isNewInstance ? "Insert" : "Update", instance.getID(), instance.getLogID());
                        throw new DataSourceException(msg);
                    }
                    stmt = txMgr.close(stmt);
                } else if (tracker == null) {
                    // ein komplettes Insert

                    if (isNewInstance) {
                        // insert
                        stmt = con.prepareStatement(writeConstants.SQL_INST_INSERT);
                    } else {
                        // update
                        stmt = con.prepareStatement(writeConstants.SQL_INST_UPDATE);
                    }
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    stmt.setLong(3, instance.getID().getMostSignificantBits());
                    stmt.setLong(4, instance.getID().getLeastSignificantBits());
                    stmt.setLong(5, instance.getInitiatorAgent().getAgentID());
                    stmt.setString(6, instance.getInitiatorAgent().getAgentUserName());
                    stmt.setLong(7, instance.getInitiatorAgent().getOrgPositionID());
                    stmt.setString(8, instance.getInitiatorAgent().getOrgPositionName());
                    // A session ID is optional, so it is written as SQL NULL instead of passing
                    // null to setString.
                    if (null != instance.getInitiatorAgent().getUserSessionID()) {
                        stmt.setString(9, instance.getInitiatorAgent().getUserSessionID());
                    } else {
                        stmt.setNull(9, Types.VARCHAR);
                    }
                    stmt.setBoolean(10, instance.isModified());
                    stmt.setString(11, instance.getName());
                    stmt.setLong(12, instance.getCreationTime());
                    stmt.setLong(13, instance.getSupervisorAgent().getAgentID());
                    stmt.setString(14, instance.getSupervisorAgent().getAgentUserName());
                    stmt.setLong(15, instance.getSupervisorAgent().getOrgPositionID());
                    stmt.setString(16, instance.getSupervisorAgent().getOrgPositionName());

                    // Instances without a base template store NULL in both halves of that UUID.
                    if (instance.getBaseTemplateID() == null) {
                        stmt.setNull(17, Types.BIGINT);
                        stmt.setNull(18, Types.BIGINT);
                    } else {
                        stmt.setLong(17, instance.getBaseTemplateID().getMostSignificantBits());
                        stmt.setLong(18, instance.getBaseTemplateID().getLeastSignificantBits());
                    }

                    stmt.setLong(19, instance.getTemplate().getID().getMostSignificantBits());
                    stmt.setLong(20, instance.getTemplate().getID().getLeastSignificantBits());
                    stmt.setString(21, instance.getLogID().toString());
                    stmt.setString(22, instance.getID().toString());

                    // arguments for the update
                    if (!isNewInstance) {
                        stmt.setLong(23, instance.getLogID().getMostSignificantBits());
                        stmt.setLong(24, instance.getLogID().getLeastSignificantBits());
                    }
                    stmt.execute();
                    // A zero update count is only logged so that the dependent tables are still
                    // written. The tracker path above throws in the same situation.
                    if (stmt.getUpdateCount() == 0) {
                        String msg = String.format("%s of basic instance data with id %s (logID %s)" + "had an update count of 0. Trying to continue.", isNewInstance ? "Insert" : "Update", instance.getID(),
                            instance.getLogID());
                        logger.severe(msg);
                    }
                    stmt = txMgr.close(stmt);
                }

                // load present user attributes
                if (tracker == null || tracker.getChangedProperties().contains(ExecutableInstancePropertyTracker.ExecutableInstanceProperty.USER_ATTRIBUTES)) {
                    stmt = con.prepareStatement(writeConstants.SQL_INST_FIND_UA);
                    stmt.setFetchSize(500);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    // Starts as all stored keys. Every key still present on the instance is
                    // removed from the set, so what remains afterwards exists only in the database
                    // and is deleted.
                    Set<String> userAttributesToDelete = new HashSet<String>();
                    while (rs.next()) {
                        userAttributesToDelete.add(SQLTools.getString(rs, 1));
                    }
                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);

                    insertStmt = con.prepareStatement(writeConstants.SQL_INST_INSERT_UA);
                    updateStmt = con.prepareStatement(writeConstants.SQL_INST_UPDATE_UA);
                    // write, as in, the user attributes are not going to be necessary for later,
                    // we just write them now
                    for (Map.Entry<String, String> ua : instance.getUserAttributes().entrySet()) {
                        // remove() returning false means the key was not stored yet, so it is
                        // inserted; otherwise the stored value is updated. Empty batches are
                        // executed as well, which is harmless.
                        if (!userAttributesToDelete.remove(ua.getKey())) {
                            insertStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                            insertStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                            insertStmt.setString(3, ua.getKey());
                            insertStmt.setString(4, ua.getValue());
                            insertStmt.addBatch();
                        } else {
                            updateStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                            updateStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                            updateStmt.setString(3, ua.getKey());
                            updateStmt.setString(4, ua.getValue());

                            updateStmt.setLong(5, instance.getLogID().getMostSignificantBits());
                            updateStmt.setLong(6, instance.getLogID().getLeastSignificantBits());
                            updateStmt.setString(7, ua.getKey());
                            updateStmt.addBatch();
                        }
                    }
                    insertStmt.executeBatch();
                    insertStmt = txMgr.close(insertStmt);

                    updateStmt.executeBatch();
                    updateStmt = txMgr.close(updateStmt);

                    // Skips preparing the delete statement when every stored attribute is still
                    // present.
                    if (!userAttributesToDelete.isEmpty()) {
                        deleteStmt = con.prepareStatement(writeConstants.SQL_INST_DELETE_UA);

                        for (String ua : userAttributesToDelete) {
                            deleteStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                            deleteStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                            deleteStmt.setString(3, ua);
                            deleteStmt.addBatch();
                        }
                        deleteStmt.executeBatch();
                        deleteStmt = txMgr.close(deleteStmt);
                    }
                } // if

                // //////////////////////////////////////////////////////
                // Insert or update plugin data
                // //////////////////////////////////////////////////////
                if (tracker == null || tracker.getChangedProperties().contains(ExecutableInstancePropertyTracker.ExecutableInstanceProperty.PLUGIN_DATA)) {
                    stmt = con.prepareStatement(writeConstants.SQL_INST_FIND_PLUGINS);
                    stmt.setFetchSize(50);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    // A stored plugin row is identified by the triple (data key, plugin ID,
                    // extension point). Matching relies on Triple equality over all three parts.
                    Set<Triple<String, String, String>> pluginsToDelete = new HashSet<Triple<String, String, String>>();
                    while (rs.next()) {
                        Triple<String, String, String> t = new Triple<String, String, String>(SQLTools.getString(rs, 1), SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));
                        pluginsToDelete.add(t);
                    }

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);

                    insertStmt = con.prepareStatement(writeConstants.SQL_INST_INSERT_PLUGINS);
                    updateStmt = con.prepareStatement(writeConstants.SQL_INST_UPDATE_PLUGINS);

                    // write, as in, the plugin data is not going to be necessary for later,
                    // we just write it now
                    for (Map.Entry<String, Set<String>> pluginExtensionPoint : instance.getSupportedPlugins().entrySet()) {
                        for (String pluginID : pluginExtensionPoint.getValue()) {
                            PluginData data = instance.getPluginData(pluginID);
                            Map<String, String> dataMap;
                            if (data != null) {
                                dataMap = data.getPluginData();
                            } else {
                                // put null entry only
                                dataMap = new HashMap<String, String>();
                                dataMap.put(null, null);
                            }

                            for (Map.Entry<String, String> dataRow : dataMap.entrySet()) {
                                Triple<String, String, String> t = new Triple<String, String, String>(dataRow.getKey(), pluginID, pluginExtensionPoint.getKey());

                                if (!pluginsToDelete.remove(t)) {
                                    // build new entries
                                    insertStmt.setString(1, dataRow.getKey());
                                    insertStmt.setString(2, dataRow.getValue());
                                    insertStmt.setString(3, pluginID);
                                    insertStmt.setString(4, pluginExtensionPoint.getKey());
                                    insertStmt.setLong(5, instance.getLogID().getMostSignificantBits());
                                    insertStmt.setLong(6, instance.getLogID().getLeastSignificantBits());
                                    insertStmt.addBatch();
                                } else {
                                    // Parameters 1–6 are the new values and 7–11 repeat the
                                    // identifying key for the WHERE part.
                                    updateStmt.setString(1, dataRow.getKey());
                                    updateStmt.setString(2, dataRow.getValue());
                                    updateStmt.setString(3, pluginID);
                                    updateStmt.setString(4, pluginExtensionPoint.getKey());
                                    updateStmt.setLong(5, instance.getLogID().getMostSignificantBits());
                                    updateStmt.setLong(6, instance.getLogID().getLeastSignificantBits());
                                    updateStmt.setString(7, dataRow.getKey());
                                    updateStmt.setString(8, pluginID);
                                    updateStmt.setString(9, pluginExtensionPoint.getKey());
                                    updateStmt.setLong(10, instance.getLogID().getMostSignificantBits());
                                    updateStmt.setLong(11, instance.getLogID().getLeastSignificantBits());
                                    updateStmt.addBatch();
                                }
                            }
                        }
                    }
                    insertStmt.executeBatch();
                    insertStmt = txMgr.close(insertStmt);

                    updateStmt.executeBatch();
                    updateStmt = txMgr.close(updateStmt);

                    // delete plugin data, that is not valid anymore
                    if (!pluginsToDelete.isEmpty()) {
                        deleteStmt = con.prepareStatement(writeConstants.SQL_INST_DEL_PLUGINS);
                        for (Triple<String, String, String> pluginToDelete : pluginsToDelete) {
                            deleteStmt.setString(1, pluginToDelete.getFirst());
                            deleteStmt.setString(2, pluginToDelete.getSecond());
                            deleteStmt.setString(3, pluginToDelete.getThird());
                            deleteStmt.setLong(4, instance.getLogID().getMostSignificantBits());
                            deleteStmt.setLong(5, instance.getLogID().getLeastSignificantBits());
                            deleteStmt.addBatch();
                        }
                        deleteStmt.executeBatch();
                        deleteStmt = txMgr.close(deleteStmt);
                    }
                } // if

                // //////////////////////////////////////////////////////
                // Insert or update callback URIs
                // //////////////////////////////////////////////////////
                if (tracker == null || tracker.getChangedProperties().contains(ExecutableInstancePropertyTracker.ExecutableInstanceProperty.INSTANCE_STATE_LISTENER)) {

                    // Collects all stored callback URIs. Matched URIs are removed, so the set ends
                    // up holding the stale ones.
                    Set<String> urisToDelete = new HashSet<String>();
                    stmt = con.prepareStatement(writeConstants.SQL_INST_CALLBACK_URIS_FIND);
                    stmt.setFetchSize(25);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        urisToDelete.add(SQLTools.getString(rs, 1));
                    }

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);

                    // insert the callback URIs
                    URI[] uris = instance.getInstanceStateListener();
                    // With no listener URIs on the instance nothing is inserted, and every stored
                    // URI stays in urisToDelete and is removed below.
                    if (uris != null && uris.length > 0) {
                        stmt = con.prepareStatement(writeConstants.SQL_INST_CALLBACK_URIS_INSERT);
                        for (URI uri : uris) {
                            // URIs already stored are kept, only new ones are inserted
                            boolean insertURI = !urisToDelete.remove(uri.toString());

                            if (insertURI) {
                                stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                stmt.setString(3, uri.toString());
                                stmt.addBatch();
                            }
                        }

                        stmt.executeBatch();
                        stmt = txMgr.close(stmt);
                    }

                    // delete remaining and not used URIs from the database
                    if (!urisToDelete.isEmpty()) {
                        stmt = con.prepareStatement(writeConstants.SQL_INST_CALLBACK_URIS_DELETE);
                        for (String uri : urisToDelete) {
                            stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                            stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                            stmt.setString(3, uri);
                            stmt.addBatch();
                        }
                        stmt.executeBatch();
                        stmt = txMgr.close(stmt);
                    }
                } // if

                // //////////////////////////////////////////////////////
                // Insert or update EBP global instance reference
                // //////////////////////////////////////////////////////
                if (tracker == null) {
                    insertOrUpdateEBPInstanceReference(instance);
                }

                // //////////////////////////////////////////////////////
                // Insert or update node instances
                // //////////////////////////////////////////////////////

                Set<Node> allNodes = instance.getTemplate().getNodes();

                // With a tracker only the changed node rows are fetched. Rows are never inserted
                // or deleted on this path, because the set of nodes is fixed for an instance that
                // is already stored.
                if (tracker != null) {

                    Set<Integer> nodes = tracker.getChangedNodes();
                    if (nodes.size() > 0) {
                        // The IN list is formatted into the SQL text. It consists only of the
                        // integer node IDs joined by commas, for example "3, 7, 12".
                        String query = String.format(writeConstants.SQL_INST_NODE_FIND_IN, StringTools.join(", ", nodes.toArray()));
                        stmt = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                        stmt.setFetchSize(100);
                        stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                        stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                        rs = stmt.executeQuery();

                        while (rs.next()) {
                            int nodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATA_PK[2]);

                            Set<ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty> changedProperties = tracker.getChangedNodeProperties(nodeID);
                            // Nodes reported as changed but without any property information are
                            // left untouched.
                            if (changedProperties != null) {
                                // writeNodeInstanceData reports whether it changed a column. The
                                // row is only written back when something actually changed.
                                if (writeNodeInstanceData(rs, false, instance, nodeID)) {
                                    rs.updateRow();
                                }
                            } // else, empty map (ok) or null, so we have no information acquired at all
                        }

                        rs = txMgr.close(rs);
                        stmt = txMgr.close(stmt);
                    }

                } else {
                    // take all nodes, as we do not have anything else
                    Set<Integer> nodes = new HashSet<Integer>();
                    for (Node node : allNodes) {
                        nodes.add(node.getID());
                    }

                    stmt = con.prepareStatement(writeConstants.SQL_INST_NODE_FIND, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    stmt.setFetchSize(100);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    // check, which node instances exist
                    while (rs.next()) {
                        int nodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATA_PK[2]);

                        // A stored row whose node is no longer part of the template is deleted
                        // through the updatable cursor.
                        boolean nodeStillExists = nodes.remove(nodeID);
                        if (!nodeStillExists) {
                            rs.deleteRow();
                            continue;
                        }

                        // write, as in, the data is not going to be necessary for later,
                        // we just write it now
                        if (writeNodeInstanceData(rs, false, instance, nodeID)) {
                            rs.updateRow();
                        }
                    } // while

                    // if we have new entries, insert them
                    for (int nodeID : nodes) {
                        rs.moveToInsertRow();
                        rs.updateLong(SQLConstants.COL_NODEINSTANCEDATA_PK[0], instance.getLogID().getMostSignificantBits());
                        rs.updateLong(SQLConstants.COL_NODEINSTANCEDATA_PK[1], instance.getLogID().getLeastSignificantBits());
                        rs.updateInt(SQLConstants.COL_NODEINSTANCEDATA_PK[2], nodeID);
                        writeNodeInstanceData(rs, true, instance, nodeID);
                        rs.insertRow();
                    } // for

                    // restore cursor position of ResultSet
                    rs.moveToCurrentRow();

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);
                } // else

                // //////////////////////////////////////////////////////
                // Insert or update runtime manager URIs
                // //////////////////////////////////////////////////////

                if (tracker != null) {

                    // Only nodes whose assigned runtime manager changed are considered on the
                    // incremental path.
                    Set<Integer> nodes = new HashSet<Integer>();
                    for (Node node : allNodes) {
                        Set<ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty> props = tracker.getChangedNodeProperties(node.getID());
                        if (props != null && props.contains(ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty.ASSIGNED_RUNTIME_MANAGER)) {
                            nodes.add(node.getID());
                        }
                    }

                    if (nodes.size() > 0) {

                        String query = String.format(writeConstants.SQL_INST_NODE_RUNTIME_URIS_FIND_IN_NODES, StringTools.join(", ", nodes.toArray()));
                        stmt = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

                        stmt.setFetchSize(25);
                        stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                        stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                        rs = stmt.executeQuery();

                        // A driver may return a read-only result set even though an updatable one
                        // was requested. In that case changes go through the explicit insert and
                        // delete batch statements instead of the cursor.
                        boolean isUpdatable = rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE;

                        boolean more = rs.next();

                        insertStmt = con.prepareStatement(writeConstants.SQL_INST_NODE_RUNTIME_URIS_INSERT);
                        deleteStmt = con.prepareStatement(writeConstants.SQL_INST_NODE_RUNTIME_URIS_DELETE);

                        // The rows are expected ordered by node ID, so all URIs of one node are
                        // consecutive. Each outer pass handles one node group.
                        while (more) {
                            int nodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2]);
                            // Nodes that have stored rows are dropped from the set. Only nodes
                            // without any stored URI remain for the insert loop after the scan.
                            nodes.remove(nodeID); // done

                            // URIs currently assigned to the node. Each stored URI found here is
                            // removed, so the set ends up with the URIs that still have to be
                            // inserted.
                            Set<URI> rtmUris = new HashSet<URI>();
                            URI[] uris = instance.getAssignedRuntimeManager(nodeID);
                            if (uris != null) {
                                for (URI uri : instance.getAssignedRuntimeManager(nodeID)) {
                                    rtmUris.add(uri);
                                }
                            }

                            // remove the URI from the set and mark it to be deleted, if it does not
                            // appear in the linked node
                            int nextNodeID = Integer.MIN_VALUE;
                            // Walks the rows of the current node. It stops when the node ID
                            // changes or the rows run out.
                            while (true) {
                                boolean delete = false;

                                URI uri = URI.create(rs.getString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3]));
                                if (!rtmUris.remove(uri)) {
                                    delete = true;
                                }

                                if (delete) {
                                    if (isUpdatable) {
                                        rs.deleteRow();
                                    } else {
                                        deleteStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                        deleteStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                        deleteStmt.setInt(3, nodeID);
                                        deleteStmt.setString(4, rs.getString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3]));
                                        deleteStmt.addBatch();
                                    }
                                }

                                more = rs.next();
                                if (more) {
                                    nextNodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2]);

                                    // prevent skipping and thus not terminating
                                    if (nextNodeID < nodeID) {
                                        // it is sorted
                                        more = false;
                                    }

                                }

                                if (!(more && nextNodeID == nodeID)) {
                                    break;
                                }
                            }

                            // Inserts the assigned URIs of this node that were not already stored.
                            insertRemainingRTMURIs(instance, rs, insertStmt, isUpdatable, nodeID, rtmUris);

                            // Returns the cursor from a possible insert row before the scan
                            // continues.
                            if (isUpdatable) {
                                rs.moveToCurrentRow();
                            }
                        }

                        // delete remaining URIs
                        deleteStmt.executeBatch();
                        deleteStmt = txMgr.close(deleteStmt);

                        // now insert missing URIs
                        for (int nodeID : nodes) {
                            Set<URI> rtmUris = new HashSet<URI>();
                            URI[] uris = instance.getAssignedRuntimeManager(nodeID);
                            if (uris != null) {
                                for (URI uri : instance.getAssignedRuntimeManager(nodeID)) {
                                    rtmUris.add(uri);
                                }
                            }
                            insertRemainingRTMURIs(instance, rs, insertStmt, isUpdatable, nodeID, rtmUris);
                        }

                        // finally insert all URIs
                        insertStmt.executeBatch();
                        insertStmt = txMgr.close(insertStmt);

                        rs = txMgr.close(rs);
                        stmt = txMgr.close(stmt);
                    } // if

                } else {
                    // no tracker: process the runtime manager URIs of all nodes

                    Set<Integer> nodes = new HashSet<Integer>();
                    for (Node node : allNodes) {
                        nodes.add(node.getID());
                    }

                    stmt = con.prepareStatement(writeConstants.SQL_INST_NODE_RUNTIME_URIS_FIND, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    stmt.setFetchSize(25);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());

                    rs = stmt.executeQuery();

                    boolean isUpdatable = rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE;

                    boolean more = rs.next();

                    insertStmt = con.prepareStatement(writeConstants.SQL_INST_NODE_RUNTIME_URIS_INSERT);
                    deleteStmt = con.prepareStatement(writeConstants.SQL_INST_NODE_RUNTIME_URIS_DELETE);
                    while (more) {
                        int nodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2]);

                        Set<URI> rtmUris = new HashSet<URI>();
                        URI[] uris = instance.getAssignedRuntimeManager(nodeID);
                        if (uris != null) {
                            for (URI uri : instance.getAssignedRuntimeManager(nodeID)) {
                                rtmUris.add(uri);
                            }
                        }

                        // Checked once per node group. Every row of a removed node is then deleted
                        // without comparing its URI.
                        boolean nodeStillExists = nodes.contains(nodeID);

                        int nextNodeID = Integer.MIN_VALUE;

                        while (true) {

                            boolean delete = false;
                            if (!nodeStillExists) {
                                delete = true;
                            } else {
                                URI uri = URI.create(rs.getString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3]));

                                if (!rtmUris.remove(uri)) {
                                    delete = true;
                                }
                            }
                            if (delete) {
                                if (isUpdatable) {
                                    rs.deleteRow();
                                } else {
                                    deleteStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                    deleteStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                    deleteStmt.setInt(3, nodeID);
                                    deleteStmt.setString(4, rs.getString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3]));
                                    deleteStmt.addBatch();
                                }
                            }

                            more = rs.next();
                            if (more) {
                                nextNodeID = rs.getInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2]);

                                if (nextNodeID < nodeID) {
                                    // it is sorted
                                    more = false;
                                }
                            }

                            if (!(more && nextNodeID == nodeID)) {
                                break;
                            }
                        }

                        insertRemainingRTMURIs(instance, rs, insertStmt, isUpdatable, nodeID, rtmUris);

                        if (isUpdatable) {
                            rs.moveToCurrentRow();
                        }

                        // Removed only after the group is processed, so the insert loop below
                        // covers just nodes that had no stored rows.
                        nodes.remove(nodeID);
                    } // while

                    // delete remaining URIs
                    deleteStmt.executeBatch();
                    deleteStmt = txMgr.close(deleteStmt);

                    // now insert missing URIs
                    for (int nodeID : nodes) {
                        URI[] uris = instance.getAssignedRuntimeManager(nodeID);
                        if (uris != null) {
                            for (URI uri : uris) {
                                if (isUpdatable) {
                                    rs.moveToInsertRow();
                                    rs.updateLong(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[0], instance.getLogID().getMostSignificantBits());
                                    rs.updateLong(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[1], instance.getLogID().getLeastSignificantBits());
                                    rs.updateInt(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[2], nodeID);
                                    rs.updateString(SQLConstants.COL_NODEINSTANCEDATARUNTIMEMANAGERURIS_ALL[3], uri.toString());
                                    rs.insertRow();
                                } else {
                                    insertStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                    insertStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                    insertStmt.setInt(3, nodeID);
                                    insertStmt.setString(4, uri.toString());
                                    insertStmt.addBatch();
                                }
                            }

                            if (isUpdatable) {
                                rs.moveToCurrentRow();
                            }
                        }
                    }

                    // finally insert all URIs
                    insertStmt.executeBatch();
                    insertStmt = txMgr.close(insertStmt);

                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);
                }

                // //////////////////////////////////////////////////////
                // Insert or update enquiry data
                // //////////////////////////////////////////////////////
                insertOrUpdateEnquiries(con, instance, tracker);

                // //////////////////////////////////////////////////////
                // Insert or update LWP instances
                // //////////////////////////////////////////////////////
                boolean lwpInstanceUpdateSkip = canSkipUpdateForNodeInstanceProperty(tracker, ExecutableInstancePropertyTracker.ExecutableInstanceNodeProperty.LWP_INSTANCE_ID);

                if (!lwpInstanceUpdateSkip) {
                    // all LWP are stored in a nested map for fast access
                    // structure: Map: nodeID -> (Map: iteration -> (LWP Instance ID)(list index))
                    Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<Integer, Map<Integer, List<UUID>>>();

                    for (Node node : allNodes) {
                        int nodeId = node.getID();
                        int iteration = instance.getNodeIteration(nodeId);

                        Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>();
                        nodeLwpInstIds.put(nodeId, itMap);
                        // Iterations run from 0 up to and including the node's current iteration,
                        // for example 0, 1 and 2 for iteration 2.
                        for (int i = 0; iteration >= i; ++i) {
                            List<UUID> currIter = instance.getNodeLWPInstanceID(nodeId, i);
                            if (null != currIter && 0 < currIter.size()) {
                                itMap.put(i, currIter);
                            } // if
                        } // for
                    } // for

                    stmt = con.prepareStatement(writeConstants.SQL_INST_LWP_FIND, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    stmt.setFetchSize(200);
                    stmt.setLong(1, instance.getLogID().getMostSignificantBits());
                    stmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    boolean isUpdatable = rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE;

                    boolean more = rs.next();

                    insertStmt = con.prepareStatement(writeConstants.SQL_INST_LWP_INSERT);
                    updateStmt = con.prepareStatement(writeConstants.SQL_INST_LWP_UPDATE);
                    deleteStmt = con.prepareStatement(writeConstants.SQL_INST_LWP_DELETE);

                    // loop over all LWP instances in the database
                    while (more) {
                        int nodeID = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[2]);
                        int iteration = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[3]);
                        // Stored rows of one node and iteration are paired by position with the
                        // instance's list. Example: 3 rows and a list of 2 give 2 updates and 1
                        // delete; 2 rows and a list of 3 give 2 updates and 1 insert.
                        int listIndex = 0;

                        // current list of LWP instances by node and iteration
                        List<UUID> currIt = null;
                        if (nodeLwpInstIds.containsKey(nodeID) && nodeLwpInstIds.get(nodeID).containsKey(iteration)) {
                            currIt = nodeLwpInstIds.get(nodeID).get(iteration);
                        } // if

                        int nextNodeID = Integer.MIN_VALUE;
                        int nextIteration = Integer.MIN_VALUE;

                        // loop over all LWP instance of the current iteration/node
                        while (true) {
                            // No list for this node and iteration means none of its stored rows
                            // are still valid.
                            if (null == currIt) {
                                // delete LWP instance
                                if (isUpdatable) {
                                    rs.deleteRow();
                                } else {
                                    deleteStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                    deleteStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                    deleteStmt.setInt(3, nodeID);
                                    deleteStmt.setInt(4, iteration);
                                    deleteStmt.setInt(5, rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[4]));
                                    deleteStmt.addBatch();
                                } // else
                            } else {
                                // more LWP in DB as in ExecutableInstance object
                                if (listIndex >= currIt.size()) {
                                    // delete remaining instance // delete LWP instance
                                    if (isUpdatable) {
                                        rs.deleteRow();
                                    } else {
                                        deleteStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                        deleteStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                        deleteStmt.setInt(3, nodeID);
                                        deleteStmt.setInt(4, iteration);
                                        deleteStmt.setInt(5, rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[4]));
                                        deleteStmt.addBatch();
                                    } // else updatable
                                } else { // more in DB, update this one
                                    if (isUpdatable) {
                                        if (writeLWPInstance(rs, false, instance, nodeID, iteration, listIndex, currIt.get(listIndex))) {
                                            rs.updateRow();
                                        }
                                    } else { // update LWP instance
                                        UUID lwpInstanceID = currIt.get(listIndex);
                                        // Parameters 1–3 are the new list index and LWP ID. The
                                        // rest identify the row by its stored list index from
                                        // column 4.
                                        updateStmt.setInt(1, listIndex);
                                        updateStmt.setLong(2, lwpInstanceID.getMostSignificantBits());
                                        updateStmt.setLong(3, lwpInstanceID.getLeastSignificantBits());
                                        updateStmt.setLong(4, instance.getLogID().getMostSignificantBits());
                                        updateStmt.setLong(5, instance.getLogID().getLeastSignificantBits());
                                        updateStmt.setInt(6, nodeID);
                                        updateStmt.setInt(7, iteration);
                                        updateStmt.setInt(8, rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[4]));
                                        updateStmt.addBatch();
                                    }

                                    // done with current LWP instance in instance object
                                    ++listIndex;
                                } // else more in DB
                            } // else no instance was returned from instance object

                            more = rs.next();
                            if (more) {
                                nextNodeID = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[2]);
                                nextIteration = rs.getInt(SQLConstants.COL_LWPINSTANCE_ALL[3]);

                                // prevent skipping and thus not terminating
                                if (nextNodeID < nodeID) {
                                    // it is sorted
                                    more = false;
                                } // if
                            } // if

                            // has more, but changed node?
                            if (!(more && nextNodeID == nodeID && nextIteration == iteration)) {
                                break;
                            } // if
                        } // while -- loop over all LWP instance of the current iteration/node

                        // insert remaining LWP instances
                        if (null != currIt) {
                            for (; listIndex < currIt.size(); ++listIndex) {
                                if (isUpdatable) {
                                    rs.moveToInsertRow();
                                    rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[0], instance.getLogID().getMostSignificantBits());
                                    rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[1], instance.getLogID().getLeastSignificantBits());
                                    rs.updateInt(SQLConstants.COL_LWPINSTANCE_ALL[2], nodeID);
                                    rs.updateInt(SQLConstants.COL_LWPINSTANCE_ALL[3], iteration);
                                    writeLWPInstance(rs, true, instance, nodeID, iteration, listIndex, currIt.get(listIndex));
                                    rs.insertRow();
                                } else {
                                    UUID lwpInstId = currIt.get(listIndex);
                                    insertStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                    insertStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                    insertStmt.setInt(3, nodeID);
                                    insertStmt.setInt(4, iteration);
                                    insertStmt.setInt(5, listIndex);
                                    insertStmt.setLong(6, lwpInstId.getMostSignificantBits());
                                    insertStmt.setLong(7, lwpInstId.getLeastSignificantBits());
                                    insertStmt.addBatch();
                                }
                            }

                            if (isUpdatable) {
                                rs.moveToCurrentRow();
                            }

                            // remove the iteration from the stored iterations and
                            // potentially remove the node as well
                            Map<Integer, List<UUID>> itMap = nodeLwpInstIds.get(nodeID);
                            itMap.remove(iteration);
                            if (0 >= itMap.size()) {
                                nodeLwpInstIds.remove(nodeID);
                            }
                        } // if
                    } // while -- loop over all LWP instances in the database

                    // finally insert all other LWP instances,
                    // which are not mapped yet to a database entry

                    // update the batches
                    insertStmt.executeBatch();
                    insertStmt = txMgr.close(insertStmt);
                    updateStmt.executeBatch();
                    updateStmt = txMgr.close(updateStmt);
                    deleteStmt.executeBatch();
                    deleteStmt = txMgr.close(deleteStmt);

                    // Prepared again because the previous insert statement was closed after its
                    // batch ran.
                    insertStmt = con.prepareStatement(writeConstants.SQL_INST_LWP_INSERT);

                    // Inserts the node and iteration groups that had no stored rows at all.
                    for (Map.Entry<Integer, Map<Integer, List<UUID>>> nodeEntry : nodeLwpInstIds.entrySet()) {
                        int nodeId = nodeEntry.getKey();

                        for (Map.Entry<Integer, List<UUID>> itEntry : nodeEntry.getValue().entrySet()) {
                            int iteration = itEntry.getKey();

                            List<UUID> currIt = itEntry.getValue();
                            for (int listIndex = 0; listIndex < currIt.size(); ++listIndex) {
                                if (isUpdatable) {
                                    rs.moveToInsertRow();
                                    rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[0], instance.getLogID().getMostSignificantBits());
                                    rs.updateLong(SQLConstants.COL_LWPINSTANCE_ALL[1], instance.getLogID().getLeastSignificantBits());
                                    rs.updateInt(SQLConstants.COL_LWPINSTANCE_ALL[2], nodeId);
                                    rs.updateInt(SQLConstants.COL_LWPINSTANCE_ALL[3], iteration);
                                    writeLWPInstance(rs, true, instance, nodeId, iteration, listIndex, currIt.get(listIndex));
                                    rs.insertRow();
                                } else {
                                    UUID lwpInstanceID = currIt.get(listIndex);
                                    insertStmt.setLong(1, instance.getLogID().getMostSignificantBits());
                                    insertStmt.setLong(2, instance.getLogID().getLeastSignificantBits());
                                    insertStmt.setLong(3, nodeId);
                                    insertStmt.setLong(4, iteration);
                                    insertStmt.setLong(5, listIndex);
                                    insertStmt.setLong(6, lwpInstanceID.getMostSignificantBits());
                                    insertStmt.setLong(7, lwpInstanceID.getLeastSignificantBits());
                                    insertStmt.addBatch();
                                }
                            } // for listIndex

                            if (isUpdatable) {
                                rs.moveToCurrentRow();
                            }
                        } // for iterations
                    } // for nodes

                    insertStmt.executeBatch();
                    insertStmt = txMgr.close(insertStmt);
                    rs = txMgr.close(rs);
                    stmt = txMgr.close(stmt);
                } // if

                // oldInstanceID is only read when the instance already existed, which is the only
                // case in which it was set.
                if (!isNewInstance) {
                    // When the instance ID changed while the log ID stayed the same, the status
                    // and lock rows keyed by the old ID are moved to the new one.
                    if (!oldInstanceID.equals(instance.getID())) {
                        stmt = con.prepareStatement(writeConstants.SQL_INST_STATUS_UPDATE);
                        stmt.setLong(1, instance.getID().getMostSignificantBits());
                        stmt.setLong(2, instance.getID().getLeastSignificantBits());
                        stmt.setLong(3, oldInstanceID.getMostSignificantBits());
                        stmt.setLong(4, oldInstanceID.getLeastSignificantBits());
                        stmt.execute();
                        stmt = txMgr.close(stmt);

                        stmt = con.prepareStatement(writeConstants.SQL_INST_LOCK_UPDATE);
                        stmt.setLong(1, instance.getID().getMostSignificantBits());
                        stmt.setLong(2, instance.getID().getLeastSignificantBits());
                        stmt.setLong(3, oldInstanceID.getMostSignificantBits());
                        stmt.setLong(4, oldInstanceID.getLeastSignificantBits());
                        stmt.execute();
                        stmt = txMgr.close(stmt);
                    }
                }

                // Changes are cleared only after every write succeeded. A failure keeps them
                // recorded for the next attempt.
                if (null != tracker) {
                    tracker.clearChangedProperties();
                }

                txMgr.finishTransaction();
            } finally {
                // Statements that are still open after an exception are closed here. Successful
                // paths set their variables to the result of close.
                txMgr.closeQuietly(insertStmt);
                txMgr.closeQuietly(updateStmt);
                txMgr.closeQuietly(deleteStmt);

                txMgr.closeTransaction(rs, stmt);
            }
        } catch (SQLException e) {
            // Every SQL error, including a failed batch, is reported as a DataSourceException with
            // the original as cause.
            throw new DataSourceException("SQLException", e);
        }

        logger.finer("SQLHelpWrite.insertOrUpdateInstance() exit");
    }

}
