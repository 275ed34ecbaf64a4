/*
 * Keeps the data values that process-instance nodes exchange in DM_Savepoint rows and in
 * DM_DataValue rows attached to them. A savepoint row is identified by the log ID (split into high
 * and low longs), the node, the iteration and an optional name. createDataContainer loads a node's
 * inputs, outputs and session states into a DbDataContainer, and flushDataContainer writes its
 * unsaved values back per savepoint through insert, update and delete batches. Flushed savepoints
 * get valid = 0; validateWrittenValues checks mandatory outputs and sets valid = 1, and the drop
 * methods delete savepoints still at 0. isNull and the retrieve methods see validated savepoints
 * plus the reader's own node iteration, newest first.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_READ;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.SYSTEM_WRITE;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.WRITE;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.BOOLEAN;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.DATE;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.FLOAT;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.INTEGER;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.STRING;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.USERDEFINED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_COMPLETED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ENQUIRED;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.MandatoryParameterValueNotSetException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultReadableDataContainer;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.LogEntrySet.Cursor;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Relies on inherited members (the data source, the dataManager and logger fields, and the helpers
 * getValueFrom, getType, setParametersForValue, createSavepoint and checkDataElementAndType).
 * Database work reached from the public methods runs between sessionActive and sessionFinished on
 * the caller's session token, either directly or through the overload a method delegates to.
 */
public class DbProcessAwareAccess extends DbDataAccess implements ProcessAwareAccess {

    /**
     * Session-state manager. Every call in this class passes it the connection that is already
     * open in the calling method, so its reads and writes go through that same connection.
     */
    protected final DbSessionStateManager ssm;
    /**
     * Factory used only by getPublicDataContext to build the returned ParameterDataContext.
     */
    protected final ExecutionFactory exFact;

    public DbProcessAwareAccess(DbDataManager dataManager, DbSessionStateManager ssm, ExecutionFactory exFact) {
        super(dataManager);
        this.ssm = ssm;
        this.exFact = exFact;
    }

    /**
     * Non-system variant: builds the container from the READ and WRITE connectors. An
     * IllegalArgumentException raised while building it becomes a null result. Other failures,
     * such as the InternalServiceException for SQL errors, still reach the caller.
     */
    public DataContainer getDataContainer(SessionToken session, Instance instance, int nodeID) {
        super.sessionActive(session);
        try {
            return createDataContainer(instance, nodeID, false);
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Assembles a DbDataContainer for the node's current iteration. It derives
     * name-to-data-element maps for the read and write connectors, then loads non-null input
     * values by log ID and output values written by this node and iteration. Last come each
     * savepoint's session state and the current session state. systemAccess switches both mappings
     * to SYSTEM_READ and SYSTEM_WRITE, which also turns off the by-name fallback in
     * getConnectorMapping. All reads share one connection, which is closed before the container is
     * built.
     */
    private DbDataContainer createDataContainer(Instance instance, int nodeID, boolean systemAccess) {
        UUID instanceID = instance.getID();
        UUID instanceLogId = instance.getLogID();
        // The node's current iteration selects which output values, savepoints and session states
        // are loaded; this method cannot target an older iteration.
        int iteration = instance.getNodeIteration(nodeID);

        // Read side first: the input mapping uses READ, or SYSTEM_READ when systemAccess is set.
        AccessType accessType = systemAccess ? SYSTEM_READ : READ;

        Pair<Map<Integer, Pair<String, AdeptDataType>>, Map<String, AdeptDataType>> paramTypes =
                getParameterMapping(instance, nodeID, accessType);
        Map<Integer, Pair<String, AdeptDataType>> inParamMapping = paramTypes.getFirst();
        Map<String, AdeptDataType> inputTypes = paramTypes.getSecond();
        // Filled only with non-null values. A parameter whose stored value is null is absent from
        // this map, while its type stays in inputTypes.
        Map<String, Serializable> inputValues = new HashMap<String, Serializable>(inParamMapping.size());

        // The same local is reused for the write side, so the second getParameterMapping call
        // builds the output mapping.
        accessType = systemAccess ? SYSTEM_WRITE : WRITE;

        paramTypes = getParameterMapping(instance, nodeID, accessType);
        Map<Integer, Pair<String, AdeptDataType>> outParamMapping = paramTypes.getFirst();
        Map<String, AdeptDataType> outputTypes = paramTypes.getSecond();
        Map<String, Serializable> outputValues = new HashMap<String, Serializable>(outParamMapping.size());

        // Session state per savepoint name, filled in the savepoint loop below.
        Map<String, byte[]> spSessionStates = new HashMap<String, byte[]>();
        // Output values per savepoint name. Every savepoint gets an entry, but all except the last
        // one map to null.
        Map<String, Map<String, Serializable>> spOutParamValues = new HashMap<String, Map<String, Serializable>>(1);
        List<String> savepoints;
        byte[] sessionState;

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only parameters backed by data elements appear as keys in these mappings. A node
            // whose connectors all lead to plain parameters therefore skips both value queries.
            boolean hasParameters = inParamMapping.size() > 0 || outParamMapping.size() > 0;
            // The flag is false when there are parameters, as in the writing methods of this
            // class, and true otherwise, as in pure lookups such as isNull and retrieveValue.
            con = getDataSource().getConnection(!hasParameters);

            // if there are parameters
            if (hasParameters) {
                // retrieve values for input parameters
                if (inParamMapping.size() > 0) {
                    // The SQL helper builds the statement from the input data element IDs. Only
                    // the log ID is bound, so input values are not restricted to any node or
                    // iteration.
                    String sql = DbDataManagerSQLHelper.selectValidValues(inParamMapping.keySet());
                    stmt = con.prepareStatement(sql);
                    // The fetch size is only a JDBC hint for how many rows are pulled per round
                    // trip; it does not limit the result.
                    stmt.setFetchSize(50);

                    stmt.setLong(1, instanceLogId.getMostSignificantBits());
                    stmt.setLong(2, instanceLogId.getLeastSignificantBits());
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        // A row marked isNull_ adds nothing, which leaves that parameter out of
                        // inputValues.
                        if (!rs.getBoolean("isNull_")) {
                            // Finds the parameter name and type by the row's data element ID. The
                            // type tells getValueFrom which value column to decode.
                            Pair<String, AdeptDataType> typePair = inParamMapping.get(rs.getInt("dataElementID"));
                            inputValues.put(typePair.getFirst(), getValueFrom(rs, typePair.getSecond()).getSecond());
                        }
                    }
                    // Closes the input query's result set and statement before stmt and rs are
                    // reassigned for the output query. The finally block can only reach what the
                    // variables hold last.
                    rs = JDBCTools.close(rs);
                    stmt = JDBCTools.close(stmt);
                }

                // retrieve values for output parameters
                if (outParamMapping.size() > 0) {
                    // Output values come only from this node's own savepoints in the current
                    // iteration, bound as parameters 3 and 4 after the two log ID halves.
                    String sql = DbDataManagerSQLHelper.selectValuesNode(outParamMapping.keySet());
                    stmt = con.prepareStatement(sql);
                    stmt.setFetchSize(50);

                    stmt.setLong(1, instanceLogId.getMostSignificantBits());
                    stmt.setLong(2, instanceLogId.getLeastSignificantBits());
                    stmt.setInt(3, nodeID);
                    stmt.setInt(4, iteration);
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        if (!rs.getBoolean("isNull_")) {
                            Pair<String, AdeptDataType> typePair = outParamMapping.get(rs.getInt("dataElementID"));
                            outputValues.put(typePair.getFirst(), getValueFrom(rs, typePair.getSecond()).getSecond());
                        }
                    }
                    rs = JDBCTools.close(rs);
                    stmt = JDBCTools.close(stmt);
                }
            }

            // retrieve savepoint information
            savepoints = ssm.getSavepoints(con, instanceLogId, nodeID, iteration);
            // Walks the savepoint names reported for this node and iteration on the same
            // connection and fetches each one's stored session state.
            for (int i = 0; i < savepoints.size(); i++) {
                String sp = savepoints.get(i);
                byte[] savepointState = ssm.retrieveSessionState(con, sp, instanceLogId, nodeID, iteration);
                spSessionStates.put(sp, savepointState);
                // pass output parameters only on the last savepoint
                if (i >= savepoints.size() - 1) {
                    // Only the final index receives the loaded output values. For savepoints [a,
                    // b, c] the map becomes a→null, b→null, c→outputValues; with no savepoints it
                    // stays empty.
                    spOutParamValues.put(sp, outputValues);
                } else {
                    spOutParamValues.put(sp, null);
                }
            }

            // retrieve current session state (not for savepoints)
            sessionState = ssm.retrieveSessionState(con, null, instanceLogId, nodeID, iteration);

            // Closed on the success path. On an exception, the closeQuietly call in finally
            // handles the connection, statement and result set.
            con = JDBCTools.close(con);
        } catch (SQLException ex) {
            String msg = "Database access failed.";
            logger.log(Level.SEVERE, msg, ex);
            // SQL failures are logged and rethrown unchecked as InternalServiceException, which
            // getDataContainer passes through instead of returning null.
            throw new InternalServiceException(msg, ex);
        } finally {
            JDBCTools.closeQuietly(con, stmt, rs);
        }

        // create data container
        return new DbDataContainer(instanceID, nodeID, iteration,
                inputTypes, inputValues,
                outputTypes, outputValues,
                sessionState, savepoints, spSessionStates, spOutParamValues,
                null);
    }

    /**
     * Returns two maps for one access type. The first maps data element ID to (parameter name,
     * type) and turns value rows into named values; the second maps each connected parameter name
     * to its type. Parameters whose connector leads to no data element appear only in the second
     * map, with their type taken from the node's process model parameter, so no value is loaded
     * for them.
     */
    private Pair<Map<Integer, Pair<String, AdeptDataType>>, Map<String, AdeptDataType>> getParameterMapping(
            Instance instance, int nodeID, AccessType accessType) {
        Map<Integer, Pair<String, AdeptDataType>> paramMapping = new HashMap<Integer, Pair<String, AdeptDataType>>();

        // compute stripped connector mapping
        Map<String, Integer> connMapping = getConnectorMapping(instance, nodeID, accessType);

        // compute parameter mapping
        Map<String, AdeptDataType> paramTypes = new HashMap<String, AdeptDataType>(connMapping.size());
        for (Entry<String, Integer> entry : connMapping.entrySet()) {
            String paramName = entry.getKey();
            int connectorID = entry.getValue();
            // Resolves the data element behind this node's connector; null means the connector is
            // not bound to a data element.
            DataElement dataElement = instance.getTemplate().getDataElement(nodeID, connectorID);
            if (dataElement == null) {
                // if runtime encounters null-DE: must be a parameter
                Node node = instance.getTemplate().getNode(nodeID);
                // Asks for the process model parameter of that name and access type, only to learn
                // its data type.
                Parameter inParam = ProcessModelTools.getProcessModelParameter(paramName, node, accessType);
                paramTypes.put(paramName, inParam.getDataType());
                continue;
            }

            AdeptDataType dataType = dataElement.getDataType();
            // Keyed by data element ID. If two parameter names resolve to the same data element,
            // the later one in iteration order replaces the earlier, and only that name receives
            // the database value.
            paramMapping.put(dataElement.getID(), new Pair<String, AdeptDataType>(paramName, dataType));
            paramTypes.put(paramName, dataType);
        }
        return new Pair<Map<Integer, Pair<String, AdeptDataType>>, Map<String, AdeptDataType>>(paramMapping,
                paramTypes);
    }

    /**
     * Returns the node's parameter-name-to-connector map for the access type. A node without an
     * executable business process and without explicit connectors is mapped through the template
     * instead.
     */
    private Map<String, Integer> getConnectorMapping(Instance instance, int nodeID, AccessType access) {
        Node node = instance.getTemplate().getNode(nodeID);
        // Copied into a new HashMap so that the additions below leave the node's own map
        // untouched.
        Map<String, Integer> connectorMapping = new HashMap<String, Integer>(node.getConnectorMapping(access));

        // Without an executable business process and without connector mapping, use all data elements
        // the node accesses and map them by their names.
        if (node.getExecutableBusinessProcess() == null && connectorMapping.isEmpty()
                && access != AccessType.SYSTEM_READ && access != AccessType.SYSTEM_WRITE) {
            // Not applied for SYSTEM_READ or SYSTEM_WRITE, so system access without explicit
            // connectors yields an empty map. Two data elements with equal names collapse into one
            // entry here, the later one winning.
            int[] ids = instance.getTemplate().getDataElementsForNode(nodeID, access);

            for (int id : ids) {
                DataElement dataElement = instance.getTemplate().getDataElement(id);
                Integer connector = instance.getTemplate().getConnector(nodeID, id, access);

                connectorMapping.put(dataElement.getName(), connector);
            }
        }
        return connectorMapping;
    }

    // modifies all unsaved savepoints
    public void flushSavepoint(SessionToken session, Instance instance, int writingNodeId, int writerIteration,
            DataContainer dataContainer, String savepoint) throws InvalidDataContainerException {
        // Acts only if the named savepoint is among the container's unsaved ones. It then calls
        // flushDataContainer with a null savepoint, which writes every unsaved savepoint of the
        // container, not just this one. A savepoint that is already saved or unknown leads to no
        // database work and no session bracket.
        ArgChecks.notEmpty(savepoint, "savepoint");
        if (dataContainer.getUnsavedSavepoints().contains(savepoint)) {
            // delegate to undetermined savepoint
            flushDataContainer(session, instance, writingNodeId, writerIteration, dataContainer, null);
        }
    }

    // modifies all unsaved savepoints
    public String flushDataContainer(SessionToken session, Instance instance, int writingNodeId, int writerIteration,
            DataContainer dataContainer, String savepoint) throws InvalidDataContainerException {
        // A null savepoint flushes everything unsaved. A non-null name must not be empty and
        // limits the flush to that one savepoint.
        ArgChecks.nullOrNotEmpty(savepoint, "savepoint");

        // The result is the given name. When no name is given, it is the last unsaved savepoint
        // name, which may itself be null, or the container's last savepoint when nothing is
        // unsaved.
        String ret = savepoint;
        // data container not checked for equality of instanceLogIDs
        UUID instanceId = instance.getID();
        UUID instanceLogId = instance.getLogID();

        // The container must belong to this instance, node and iteration. Each mismatch is logged
        // and rejected before any session bracket or connection is opened.
        if (!instanceId.equals(dataContainer.getInstanceID())) {
            String msg = "instance id %s not equal to dc.instanceID %s";
            msg = String.format(msg, instanceId, dataContainer.getInstanceID());
            logger.severe(msg);
            throw new InvalidDataContainerException(dataContainer, instanceId, writingNodeId, writerIteration);
        }

        if (writingNodeId != dataContainer.getNodeID()) {
            String msg = "nodeID %s not equal to dc.nodeID %s";
            msg = String.format(msg, writingNodeId, dataContainer.getNodeID());
            logger.severe(msg);
            throw new InvalidDataContainerException(dataContainer, instanceId, writingNodeId, writerIteration);
        }

        if (writerIteration != dataContainer.getNodeIteration()) {
            String msg = "iteration %s not equal to dc.iteration %s";
            msg = String.format(msg, writerIteration, dataContainer.getNodeIteration());
            logger.severe(msg);
            throw new InvalidDataContainerException(dataContainer, instanceId, writingNodeId, writerIteration);
        }


        // The session bracket starts only after the container checks, so a mismatch throws without
        // a sessionActive call.
        super.sessionActive(session);
        try {
            ExtendedConnection con = null;
            PreparedStatement selSp = null;
            PreparedStatement selImplSp = null;
            PreparedStatement insert = null;
            PreparedStatement update = null;
            PreparedStatement discard = null;
            PreparedStatement checkDe = null;
            PreparedStatement hasWrittenStmt = null;

            List<String> unsavedSps;
            // With no name given, the container's unsaved list drives the flush, and its last
            // entry becomes the return value.
            if (null == savepoint) {
                unsavedSps = dataContainer.getUnsavedSavepoints();
                // there are no unsaved savepoints
                if (0 >= unsavedSps.size()) {
                    // Nothing to write: returns the container's last savepoint without opening a
                    // connection.
                    return dataContainer.getLastSavepoint(session);
                }
                ret = unsavedSps.get(unsavedSps.size() - 1);
            } else {
                // register the given savepoint if it does not exist yet
                if (!dataContainer.getSavepoints(session).contains(savepoint)) {
                    // Registers an unknown name on the container first, so the savepoint is in its
                    // list before values are written under it.
                    dataContainer.setSavepoint(session, savepoint);
                }
                // Only this savepoint is flushed, even if the container has other unsaved ones.
                unsavedSps = Collections.singletonList(savepoint);
            }


            try {
                // All savepoint and value writes of this flush go through this one connection.
                con = getDataSource().getConnection(false);
                // Lookup of a named savepoint, with the rows ordered newest first by createTime.
                selSp = con.prepareStatement("SELECT ID_ FROM DM_Savepoint sp "
                        + "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? "
                        + "AND sp.savepointName = ? "
                        + "ORDER BY sp.createTime DESC");
                // Same lookup for the unnamed savepoint. It uses IS NULL because in SQL an =
                // comparison with a NULL parameter matches no row.
                selImplSp = con.prepareStatement("SELECT ID_ FROM DM_Savepoint sp "
                        + "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? "
                        + "AND sp.savepointName IS NULL "
                        + "ORDER BY sp.createTime DESC");
                // New savepoint rows start with valid = 0. The nine placeholders are bound by
                // createSavepoint.
                insert =
                        con.prepareStatement("INSERT INTO DM_Savepoint"
                                + " (ID_,  instanceID_hi, instanceID_lo,"
                                + " nodeID, iteration, createTime, agent, orgPosition,"
                                + " savepointName, valid) " + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0)");
                // Flushing an existing savepoint again refreshes its time, agent and position and
                // resets valid to 0, so its values need validation again.
                update =
                        con.prepareStatement("UPDATE DM_Savepoint SET "
                                + "createTime = ?, agent = ?, orgPosition = ?, valid = 0 " + "WHERE ID_ = ?");
                // Lists every value row already attached to a savepoint together with the
                // savepoint's valid flag. It is used once per savepoint to build the hasWritten
                // map.
                hasWrittenStmt =
                        con.prepareStatement("SELECT sp.valid, dv.dataElementID FROM DM_Savepoint sp "
                                + "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
                                + "WHERE sp.ID_ = ?");

                // Both maps are keyed by savepoint name, with null for the unnamed savepoint;
                // HashMap accepts a null key.
                Map<String, Pair<Long, Boolean>> dbSps = new HashMap<String, Pair<Long, Boolean>>(unsavedSps.size());
                Map<String, Map<Integer, Boolean>> hasWritten =
                        new HashMap<String, Map<Integer, Boolean>>(unsavedSps.size());
                // The list may contain null for the unnamed savepoint. Each entry is passed to
                // createSavepoint with the lookup statement that matches its name.
                for (String uSp : unsavedSps) {
                    Pair<Long, Boolean> dbSp;
                    // Only the lookup differs between named and unnamed savepoints; the insert and
                    // update statements serve both.
                    if (uSp != null) {
                        dbSp = createSavepoint(session, con, selSp, insert, update, uSp, instanceLogId,
                                writingNodeId, writerIteration);
                    } else {
                        dbSp = createSavepoint(session, con, selImplSp, insert, update, uSp, instanceLogId,
                                writingNodeId, writerIteration);
                    }

                    dbSps.put(uSp, dbSp);

                    // Snapshot of the data element IDs that already have a value row in this
                    // savepoint, taken before this flush writes any value. The inner storeValue
                    // uses it to choose between insert, update and delete.
                    hasWritten.put(uSp, getHasWrittenValue(hasWrittenStmt, dbSp.getFirst()));
                }

                // The savepoint statements are done. Their variables are closed here and then
                // reused for the value statements below.
                hasWrittenStmt = JDBCTools.close(hasWrittenStmt);
                update = JDBCTools.close(update);
                insert = JDBCTools.close(insert);
                selImplSp = JDBCTools.close(selImplSp);
                selSp = JDBCTools.close(selSp);


                // Value statements are batched per savepoint. Parameter 1 is isNull_, 2 to 6 are
                // the five value columns, 7 is the savepoint ID and 8 the data element ID, the
                // layout the inner storeValue binds.
                insert =
                        con.prepareStatement("INSERT INTO DM_DataValue"
                                + "(isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue,"
                                + " savepoint_ID, dataElementID) " + "VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
                update =
                        con.prepareStatement("UPDATE DM_DataValue SET "
                                + "isNull_ = ?, BooleanValue = ?, IntegerValue = ?,"
                                + " FloatValue = ?, StringValue = ?, BLOBValue = ? "
                                + "WHERE savepoint_ID = ? AND dataElementID = ?");
                discard = con.prepareStatement("DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?");
                // Confirms that the data element exists for the instance with the expected type
                // before a value is queued.
                checkDe =
                        con.prepareStatement("SELECT type FROM dataElements de WHERE de.instanceID_hi = ? "
                                + "AND de.instanceID_lo = ? AND de.dataElementID = ?");
                // Per-element written check. The inner storeValue consults it only when no
                // hasWritten set is supplied, and every call in this flush supplies one.
                hasWrittenStmt =
                        con.prepareStatement("SELECT sp.valid FROM DM_Savepoint sp "
                                + "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
                                + "WHERE sp.ID_ = ? AND dv.dataElementID = ?");

                // For each savepoint: queue its unsaved values and ignored parameters, execute the
                // three batches, then store its session state.
                for (Entry<String, Pair<Long, Boolean>> dbSp : dbSps.entrySet()) {
                    long spId = dbSp.getValue().getFirst();
                    String spName = dbSp.getKey();
                    // Ignored parameters are written as null. That deletes an existing value row
                    // and otherwise writes nothing. The union below with the value names gives
                    // every name that needs handling.
                    Collection<String> ignored = dataContainer.getUnsavedIgnoredParameters(spName);
                    Map<String, Serializable> values = dataContainer.getUnsavedValues(spName);
                    byte[] sessionState = dataContainer.getUnsavedSessionState(spName);
                    Collection<String> unsaved = new HashSet<String>(ignored.size() + values.size());
                    unsaved.addAll(ignored);
                    unsaved.addAll(values.keySet());

                    for (String name : unsaved) {
                        Template template = instance.getTemplate();
                        Node node = template.getNode(writingNodeId);

                        // First guess at the data element: the one behind the node's WRITE
                        // connector of this name.
                        int connector = node.getConnector(name, WRITE);
                        DataElement dataElement = template.getDataElement(writingNodeId, connector);

                        // Without an executable business process, match the written data elements by their names.
                        if (node.getExecutableBusinessProcess() == null) {
                            // Overrides the connector result whenever a data element written by
                            // the node has this name; with several equal names, the last in the
                            // template's order wins. Without a name match the connector result
                            // stays.
                            int[] ids = template.getDataElementsForNode(writingNodeId, WRITE);

                            for (int id : ids) {
                                DataElement temp = template.getDataElement(id);

                                if (temp.getName().equals(name)) {
                                    dataElement = temp;
                                }
                            }
                        }

                        // No data element to write, so the value is skipped. A severe log entry is
                        // written only when the connector is not among the template's disabled
                        // WRITE connectors.
                        if (dataElement == null) {
                            int[] disabledConnectors = template.getDisabledConnectors(writingNodeId, WRITE);

                            boolean isDisabled = false;
                            for (int disabled : disabledConnectors) {
                                if (connector == disabled) {
                                    isDisabled = true;
                                    break;
                                }
                            }

                            if (!isDisabled) {
                                String msg = "The parameter '%s' of node #%s in template '%s' (%s) will be not flushed, "
                                        + "since no matching data element could be found! "
                                        + "This is a severe problem since the parameter is not disabled!";
                                msg = String.format(msg, name, writingNodeId, template.getName(), template.getID());
                                logger.severe(msg);
                            }

                            // Skips only this name; the savepoint's other values are still
                            // written.
                            continue;
                        }

                        AdeptDataType type = dataElement.getDataType();
                        int dataElementID = dataElement.getID();

                        try {
                            // A name listed both as ignored and with a value is treated as
                            // ignored, so null is written for it.
                            if (ignored.contains(name)) {
                                storeValue(insert, update, discard, checkDe, hasWrittenStmt, spId, dbSp.getKey(),
                                        instanceId, instanceLogId, dataElementID, type,
                                        null, hasWritten.get(spName).keySet());
                            } else {
                                storeValue(insert, update, discard, checkDe, hasWrittenStmt, spId, dbSp.getKey(),
                                        instanceId, instanceLogId, dataElementID, type,
                                        values.get(name), hasWritten.get(spName).keySet());
                            }
                        } catch (InvalidDataTypeException e) {
                            // A type mismatch for one value is logged and that value is skipped;
                            // the rest of the savepoint is still flushed.
                            String msg =
                                    "An unexpected InvalidDataTypeException occurred during flush while storing the "
                                            + "output parameter values in the process aware access!";
                            logger.log(Level.SEVERE, msg, e);
                        }
                    }
                    // Batches run in insert, update, discard order once per savepoint. JDBC
                    // empties a statement's batch when executeBatch returns, so each statement
                    // starts clean for the next savepoint.
                    insert.executeBatch();
                    update.executeBatch();
                    discard.executeBatch();

                    // Stores the container's unsaved session state on the same connection under
                    // the savepoint's database ID, passing on the Boolean that createSavepoint
                    // returned.
                    ssm.storeSessionState(con, spId, dbSp.getValue().getSecond(), sessionState);
                }

                // The unnamed savepoint is removed before reporting, so only named savepoints
                // reach savedSavepoints. The copy leaves the list obtained from the container
                // unchanged.
                if (unsavedSps.contains(null)) {
                    unsavedSps = new ArrayList<String>(unsavedSps);
                    unsavedSps.remove(null);
                }
                // The container learns that its savepoints are saved only after all their batches
                // and session states were written. An SQLException before this point leaves them
                // unsaved on the container.
                dataContainer.savedSavepoints(unsavedSps.toArray(new String[unsavedSps.size()]));

                insert = JDBCTools.close(insert);
                update = JDBCTools.close(update);
                discard = JDBCTools.close(discard);
                checkDe = JDBCTools.close(checkDe);
                hasWrittenStmt = JDBCTools.close(hasWrittenStmt);

                con = JDBCTools.close(con);
            } catch (SQLException e) {
                // Unlike createDataContainer, this path rethrows without logging first.
                String msg = "Database access failed when flushing data container.";
                throw new InternalServiceException(msg, e);
            } finally {
                JDBCTools.closeQuietly(selSp, selImplSp, insert, update, discard, checkDe, hasWrittenStmt);
                JDBCTools.closeQuietly(con);
            }
            return ret;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Collects the non-null values of every public data element of the template, read by the
     * instance's log ID, into a ParameterDataContext keyed by data element name. A public element
     * for which the query returns no row gets neither a type nor a value entry.
     */
    public ParameterDataContext getPublicDataContext(SessionToken session, Instance instance, int nodeID) {
        super.sessionActive(session);
        try {
            Map<String, Serializable> dataValues = new HashMap<String, Serializable>();
            Map<String, AdeptDataType> dataTypes = new HashMap<String, AdeptDataType>();

            Template template = instance.getTemplate();

            List<Integer> publicDataElementIDs = new ArrayList<Integer>();
            for (DataElement dataElement : template.getDataElements()) {
                if (dataElement.isPublic()) {
                    publicDataElementIDs.add(dataElement.getID());
                }
            }

            // With no public elements, no connection is opened and the context is built from empty
            // maps.
            if (publicDataElementIDs.size() > 0) {
                String sql = DbDataManagerSQLHelper.selectValidValues(publicDataElementIDs);
                ExtendedConnection con = null;
                PreparedStatement stmt = null;
                ResultSet rs = null;

                try {
                    con = getDataSource().getConnection(true);
                    UUID instanceLogID = instance.getLogID();
                    stmt = con.prepareStatement(sql);
                    stmt.setFetchSize(50);

                    stmt.setLong(1, instanceLogID.getMostSignificantBits());
                    stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                    rs = stmt.executeQuery();
                    while (rs.next()) {
                        // Rows carry only the data element ID, so name and type come from the
                        // template.
                        DataElement dataElement = template.getDataElement(rs.getInt("dataElementID"));

                        String elementName = dataElement.getName();
                        AdeptDataType elementType = dataElement.getDataType();

                        // The type is recorded even for a null value; only the value map skips
                        // nulls.
                        dataTypes.put(elementName, elementType);
                        if (!rs.getBoolean("isNull_")) {
                            dataValues.put(dataElement.getName(),
                                    getValueFrom(rs, dataElement.getDataType()).getSecond());
                        }
                    }
                    rs = JDBCTools.close(rs);
                    stmt = JDBCTools.close(stmt);

                    con = JDBCTools.close(con);
                } catch (SQLException e) {
                    throw new InternalServiceException("Database access failed.", e);
                } finally {
                    JDBCTools.closeQuietly(con, stmt, rs);
                }
            }
            return exFact.createParameterDataContext(dataTypes, dataValues, null, null, null);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * System variant of getDataContainer. It uses the SYSTEM_READ and SYSTEM_WRITE connectors
     * without the by-name fallback, and likewise turns an IllegalArgumentException into null.
     */
    @Override
    public InputDataContainer getNodeDataContainer(SessionToken session, Instance instance, int nodeID) {
        super.sessionActive(session);
        try {
            return createDataContainer(instance, nodeID, true);
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Rebuilds a read-only view of a node's data for a past or current iteration. Each read data
     * element's value is found by walking the execution log's previous steps to a step that wrote
     * it. Outputs are read from this node and iteration. Only value rows in savepoints with valid
     * = 1 count, and session state is attached only in the two savepoint cases below.
     */
    public DataContainer getObsoleteDataContainer(SessionToken session, ExecutionHistory execHist, Instance instance,
            int nodeID, int iteration) throws InvalidActivityStateException {
        // Null arguments are rejected before the session bracket starts.
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(execHist, "execHist");
        ArgChecks.notNull(instance, "instance");
        super.sessionActive(session);
        try {
            DataContainer ret = null;

            UUID instID = instance.getID();
            UUID instLogId = instance.getLogID();

            // check that there is a node with the given node id
            if (instance.getTemplate().getNode(nodeID) == null) {
                String msg = "The node #%d does not exist in the process instance %s!";
                msg = String.format(msg, nodeID, instID);
                throw new InvalidActivityStateException(msg);
            }

            // check that the given iteration in which the values are to be written is valid
            if (iteration > instance.getNodeIteration(nodeID)) {
                String msg = "The node #%d never reached iteration #%d in the process instance %s!";
                msg = String.format(msg, nodeID, iteration, instID);
                throw new InvalidActivityStateException(msg);
            }

            Map<String, Serializable> inParamValues = new HashMap<String, Serializable>();
            Map<String, AdeptDataType> inParamTypes = new HashMap<String, AdeptDataType>();
            Map<String, Serializable> outParamValues = new HashMap<String, Serializable>();
            Map<String, AdeptDataType> outParamTypes = new HashMap<String, AdeptDataType>();

            Template template = instance.getTemplate();
            Node node = template.getNode(nodeID);
            // Remembers the data element last reached, so that the InvalidDataTypeException
            // handler can name it in its message.
            String dataElementName = null;
            try {
                // The previous steps from the execution log decide where each input value came
                // from. A null set means the log has nothing for this node and iteration.
                LogEntrySet prevSteps = execHist.readPreviousSteps(session, instLogId, nodeID, iteration);
                if (prevSteps == null) {
                    String msg = "The execution log does not contain any entries for node #%d at iteration %d in process"
                            + " instance %s!";
                    msg = String.format(msg, nodeID, iteration, instance.getID());
                    throw new InternalServiceException(msg);
                }

                ExtendedConnection con = null;
                PreparedStatement selValue = null;

                // Only the explicit READ connector mapping is used here, without
                // getConnectorMapping's by-name fallback.
                Map<String, Integer> readCons = node.getConnectorMapping(READ);
                try {
                    con = getDataSource().getConnection(true);
                    // Shared by readDataElement and naiveRetrieveValue. It joins the element's
                    // declared type with the value rows of one node iteration, and its last
                    // placeholder selects the valid flag, which naiveRetrieveValue binds to 1.
                    selValue =
                            con.prepareStatement("SELECT de.type, dv.isNull_, "
                                    + "dv.BooleanValue,dv.IntegerValue, dv.FloatValue, "
                                    + "dv.StringValue, dv.BLOBvalue "
                                    + "FROM dataElements de "
                                    + "JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi "
                                    + "AND de.instanceID_lo = sp.instanceID_lo "
                                    + "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
                                    + "AND de.dataElementID = dv.dataElementID "
                                    + "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? "
                                    + "AND sp.nodeID = ? AND sp.iteration = ? "
                                    + "AND sp.valid = ?");
                    // Each READ parameter takes its value from the step that wrote the data
                    // element, not from this node's own rows.
                    for (Entry<String, Integer> entry : readCons.entrySet()) {
                        String paramName = entry.getKey();
                        int connectorID = entry.getValue();
                        DataElement dataElement = template.getDataElement(nodeID, connectorID);
                        if (dataElement != null) {
                            dataElementName = dataElement.getName();
                            // Null either when the writing step stored null or when no previous
                            // step has a validated value. Both cases become a null entry in
                            // inParamValues.
                            Serializable value =
                                    readDataElement(session, selValue, prevSteps, instance, nodeID, iteration,
                                            dataElement.getID(), dataElement.getDataType());
                            inParamValues.put(paramName, value);
                            inParamTypes.put(paramName, dataElement.getDataType());
                        } else {
                            // A connector without a data element is taken as a parameter of the
                            // node's executable business process, which supplies only the type.
                            ProcessModelParameter param =
                                    node.getExecutableBusinessProcess().getParameter(paramName, READ);
                            inParamTypes.put(paramName, param.getDataType());
                        }
                    }
                    Map<String, Integer> writeCons = node.getConnectorMapping(WRITE);
                    // Outputs are looked up where this node itself wrote them, in the requested
                    // iteration.
                    for (Entry<String, Integer> entry : writeCons.entrySet()) {
                        String paramName = entry.getKey();
                        int connectorID = entry.getValue();
                        DataElement dataElement = template.getDataElement(nodeID, connectorID);
                        if (dataElement != null) {
                            dataElementName = dataElement.getName();
                            outParamTypes.put(paramName, dataElement.getDataType());
                            try {
                                // Without a validated row, the output gets a type but no value
                                // entry.
                                Serializable value = naiveRetrieveValue(selValue, instID, instLogId, nodeID, iteration,
                                        dataElement.getID(), dataElement.getDataType());
                                outParamValues.put(paramName, value);
                            } catch (NothingWrittenException e) {
                                // okay.
                            }
                        } else {
                            ProcessModelParameter param =
                                    node.getExecutableBusinessProcess().getParameter(paramName, WRITE);
                            outParamTypes.put(paramName, param.getDataType());
                        }
                    }

                    // Both lookups run on the still-open connection before it is closed below.
                    String sp = ssm.getLastSavepoint(con, instLogId, nodeID, iteration);
                    List<String> savepoints = ssm.getSavepoints(con, instLogId, nodeID, iteration);
                    if (sp != null) {
                        // If the last savepoint's name equals the decimal text of
                        // Integer.MAX_VALUE, that savepoint's own session state goes into the
                        // container.
                        if (Integer.toString(Integer.MAX_VALUE).equals(sp)) {
                            byte[] state = ssm.retrieveSessionState(con, sp, instLogId, nodeID, iteration);
                            ret =
                                    new DefaultReadableDataContainer(inParamTypes, inParamValues, outParamTypes,
                                            outParamValues, instID, nodeID, iteration, sp, state);
                        } else if (savepoints.contains("AdditionalViewOnlyData")) {
                            // Otherwise a savepoint named AdditionalViewOnlyData supplies the
                            // session state, while the container still names the last savepoint.
                            byte[] state =
                                    ssm.retrieveSessionState(con, "AdditionalViewOnlyData", instLogId, nodeID,
                                            iteration);
                            ret =
                                    new DefaultReadableDataContainer(inParamTypes, inParamValues, outParamTypes,
                                            outParamValues, instID, nodeID, iteration, sp, state);
                        }
                    }

                    selValue = JDBCTools.close(selValue);

                    con = JDBCTools.close(con);
                    // No qualifying savepoint: the container holds values only, with no savepoint
                    // name or session state.
                    if (ret == null) {
                        ret =
                                new DefaultReadableDataContainer(inParamTypes, inParamValues, outParamTypes,
                                        outParamValues, instID, nodeID, iteration);
                    }
                } catch (SQLException e) {
                    String msg = "Database access failed while retrieving data container.";
                    throw new InternalServiceException(msg, e);
                } finally {
                    JDBCTools.closeQuietly(selValue);
                    JDBCTools.closeQuietly(con);
                }
            } catch (InvalidDataTypeException ex) {
                // A stored type that differs from the template's type is reported with the name of
                // the last data element reached.
                String msg =
                        "The actual type of the data element '%s' did not match the one found in the database.";
                msg = String.format(msg, dataElementName);
                throw new InternalServiceException(msg, ex);
            } catch (DataSourceException ex) {
                throw new InternalServiceException("An error occurred accessing one of the involved data sources.", ex);
            }
            return ret;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Discards from the unnamed savepoint of the node iteration.
     */
    public void discardValue(SessionToken session, UUID instanceLogID, int discardingNodeID, int discarderIteration,
            int dataElementID) {
        discardValue(session, instanceLogID, discardingNodeID, discarderIteration, dataElementID, null);
    }

    /**
     * Deletes one data element's value row from the node's savepoint with the given name (or the
     * unnamed one for null) in the given iteration. Only savepoints with valid = 0 match, so
     * validated values stay. The = comparison needs the subquery to yield at most one savepoint
     * ID; no match deletes nothing.
     */
    public void discardValue(SessionToken session, UUID instanceLogID, int discardingNodeID, int discarderIteration,
            int dataElementID, String savepoint) {
        ArgChecks.notNull(instanceLogID, "instanceLogID");
        ArgChecks.nullOrNotEmpty(savepoint, "savepoint");
        super.sessionActive(session);
        ExtendedConnection con = null;
        PreparedStatement pstmt = null;
        try {
            try {
                con = getDataSource().getConnection(false);
                if (savepoint != null) {
                    pstmt =
                            con.prepareStatement("DELETE FROM DM_DataValue "
                                    + "WHERE dataElementID = ? AND savepoint_ID = "
                                    + "(SELECT ID_ FROM DM_Savepoint sp "
                                    + "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? "
                                    + "AND sp.iteration = ? AND savepointName = ? AND valid = 0)");
                } else {
                    pstmt =
                            con.prepareStatement("DELETE FROM DM_DataValue "
                                    + "WHERE dataElementID = ? AND savepoint_ID = "
                                    + "(SELECT ID_ FROM DM_Savepoint sp "
                                    + "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? "
                                    + "AND sp.iteration = ? AND savepointName IS NULL AND valid = 0)");
                }
                pstmt.setInt(1, dataElementID);
                pstmt.setLong(2, instanceLogID.getMostSignificantBits());
                pstmt.setLong(3, instanceLogID.getLeastSignificantBits());
                pstmt.setInt(4, discardingNodeID);
                pstmt.setInt(5, discarderIteration);
                // The sixth placeholder exists only in the named query, so it is bound only then.
                if (savepoint != null) {
                    pstmt.setString(6, savepoint);
                }

                // Zero affected rows is not treated as an error.
                pstmt.execute();

                pstmt = JDBCTools.close(pstmt);

                con = JDBCTools.close(con);
            } catch (SQLException e) {
                String msg = "Database access failed when discarding a written value.";
                throw new InternalServiceException(msg, e);
            } finally {
                JDBCTools.closeQuietly(con, pstmt);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Tells whether the data element is null as seen by the reading node. It takes the newest
     * value row among validated savepoints and the reader's own savepoints of that iteration, and
     * no row at all counts as null. Example: a validated 5 followed by a newer, unvalidated null
     * written by the reader gives true for that reader. Other nodes still see false.
     */
    public boolean isNull(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration,
            int dataElementID) {
        super.sessionActive(session);
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            try {
                con = getDataSource().getConnection(true);

                // Value rows are stored under the log ID, so it is looked up from the instance ID
                // on the same connection.
                UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

                stmt =
                        con.prepareStatement("SELECT isNull_ as value "
                                + "FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
                                + "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? "
                                + "AND (sp.valid <> 0 OR (sp.nodeID = ? AND sp.iteration = ?)) "
                                + "ORDER BY sp.createTime DESC"
                );

                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                stmt.setInt(3, dataElementID);
                stmt.setInt(4, readingNodeID);
                stmt.setInt(5, readerIteration);
                rs = stmt.executeQuery();

                // True is the default when no row is visible.
                boolean isNull = true;
                if (rs.next()) {
                    isNull = rs.getBoolean(1);
                }
                rs = JDBCTools.close(rs);
                stmt = JDBCTools.close(stmt);

                con = JDBCTools.close(con);
                return isNull;
            } catch (SQLException e) {
                String msg = "Database access failed when checking for NULL.";
                throw new InternalServiceException(msg, e);
            } finally {
                JDBCTools.closeQuietly(con, stmt, rs);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Each typed reader passes its expected type to retrieveValue. That call throws on a missing
     * element, a type mismatch or a null value. The instanceof check then turns a decoded object
     * of another class into an InternalServiceException.
     */
    public boolean retrieveBoolean(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration,
            int dataElementID) throws InvalidDataTypeException {
        super.sessionActive(session);
        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID, BOOLEAN);
            if (!(obj instanceof Boolean)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }
            return (boolean) (Boolean) obj;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Same pattern for DATE values, returned as java.util.Date.
     */
    public Date retrieveDate(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration,
            int dataElementID) throws InvalidDataTypeException {
        super.sessionActive(session);
        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID, DATE);
            if (!(obj instanceof Date)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }
            return (Date) obj;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * FLOAT values decode to Double and are returned unboxed.
     */
    public double retrieveFloat(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration,
            int dataElementID) throws InvalidDataTypeException {
        super.sessionActive(session);
        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID, FLOAT);
            if (!(obj instanceof Double)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }
            return (double) (Double) obj;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * INTEGER values decode to Long, so the result is a 64-bit long.
     */
    public long retrieveInteger(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration,
            int dataElementID) throws InvalidDataTypeException {
        super.sessionActive(session);
        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID, INTEGER);
            if (!(obj instanceof Long)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }
            return (long) (Long) obj;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Same pattern for STRING values.
     */
    public String retrieveString(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration,
            int dataElementID) throws InvalidDataTypeException {
        super.sessionActive(session);
        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID, STRING);
            if (!(obj instanceof String)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }
            return (String) obj;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Same pattern for USERDEFINED values.
     */
    public UDTValue retrieveUDT(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration,
            int dataElementID) throws InvalidDataTypeException {
        super.sessionActive(session);
        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID, USERDEFINED);
            if (!(obj instanceof UDTValue)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }
            return (UDTValue) obj;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Reads the UDT value through retrieveUDT, which handles the session bracket, and then wraps
     * it in a ServerUDTInputStream.
     */
    @Override
    public ServerUDTInputStream retrieveUDTIncrementally(SessionToken session, UUID instanceID, int readingNodeID,
            int readerIteration, int dataElementID) throws InvalidDataTypeException {
        UDTValue value = retrieveUDT(session, instanceID, readingNodeID, readerIteration, dataElementID);
        return new ServerUDTInputStream(value);
    }

    /**
     * The enum constant is written qualified because the bare name URI refers to java.net.URI in
     * this class.
     */
    public URI retrieveURI(SessionToken session, UUID instanceID, int readingNodeID, int readerIteration,
            int dataElementID) throws InvalidDataTypeException {
        super.sessionActive(session);
        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID, AdeptDataType.URI);
            if (!(obj instanceof URI)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }
            return (URI) obj;
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Stores into the unnamed savepoint.
     */
    public void storeBoolean(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, boolean value) throws InvalidDataTypeException {
        storeBoolean(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /**
     * A primitive boolean cannot be null, so unlike the object-valued variants there is no
     * argument check.
     */
    public void storeBoolean(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, String savepoint, boolean value) throws InvalidDataTypeException {
        super.sessionActive(session);
        try {
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint, BOOLEAN, value);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Stores into the unnamed savepoint.
     */
    public void storeDate(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, Date value) throws InvalidDataTypeException {
        storeDate(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /**
     * Null is rejected before the session bracket starts.
     */
    public void storeDate(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, String savepoint, Date value) throws InvalidDataTypeException {
        ArgChecks.notNull(value, "value");
        super.sessionActive(session);
        try {
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint, DATE, value);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Stores into the unnamed savepoint.
     */
    public void storeFloat(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, double value) throws InvalidDataTypeException {
        storeFloat(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /**
     * The double is boxed to Double on its way to storeValue.
     */
    public void storeFloat(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, String savepoint, double value) throws InvalidDataTypeException {
        super.sessionActive(session);
        try {
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint, FLOAT, value);
        } finally {
            super.sessionFinished(session);
        }

    }

    /**
     * Stores into the unnamed savepoint.
     */
    public void storeInteger(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, long value) throws InvalidDataTypeException {
        storeInteger(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /**
     * The long is boxed to Long on its way to storeValue.
     */
    public void storeInteger(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, String savepoint, long value) throws InvalidDataTypeException {
        super.sessionActive(session);
        try {
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint, INTEGER, value);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Stores into the unnamed savepoint.
     */
    public void storeString(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, String value) throws InvalidDataTypeException {
        storeString(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /**
     * Null is rejected before the session bracket starts.
     */
    public void storeString(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, String savepoint, String value) throws InvalidDataTypeException {
        ArgChecks.notNull(value, "value");
        super.sessionActive(session);
        try {
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint, STRING, value);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Stores into the unnamed savepoint.
     */
    public void storeUDT(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, UDTValue value) throws InvalidDataTypeException {
        storeUDT(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /**
     * Null is rejected before the session bracket starts.
     */
    public void storeUDT(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, String savepoint, UDTValue value) throws InvalidDataTypeException {
        ArgChecks.notNull(value, "value");
        super.sessionActive(session);
        try {
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint, USERDEFINED,
                    value);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Stores into the unnamed savepoint.
     */
    public void storeURI(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, URI value) throws InvalidDataTypeException {
        storeURI(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /**
     * Null is rejected before the session bracket starts.
     */
    public void storeURI(SessionToken session, UUID instanceID, int writingNodeID, int writerIteration,
            int dataElementID, String savepoint, URI value) throws InvalidDataTypeException {
        ArgChecks.notNull(value, "value");
        super.sessionActive(session);
        try {
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint,
                    AdeptDataType.URI, value);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * First checks that each mandatory, non-virtual output (the executable business process's
     * WRITE parameters and the node's system outputs) has a non-null value in the savepoint,
     * counting only connected, enabled parameters. Then it marks the matching savepoint rows
     * valid. A failed check throws before the update, so the savepoint stays at valid = 0 and out
     * of other nodes' reads.
     */
    public void validateWrittenValues(SessionToken session, Instance instance, int nodeId, int nodeIteration,
            String savepoint) throws ValidationFailedException {
        ArgChecks.notNull(instance, "instance");
        ArgChecks.nullOrNotEmpty(savepoint, "savepoint");
        super.sessionActive(session);
        try {
            Node node = instance.getTemplate().getNode(nodeId);

            // check mandatory output parameter
            ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
            if (ebp != null) {
                checkMandatoryParameters(session, ebp.getParameters(WRITE), WRITE, instance, node, nodeIteration,
                        savepoint);
            }

            // System outputs are checked even for nodes without an executable business process.
            checkMandatoryParameters(session, node.getSystemParameters(SYSTEM_WRITE), SYSTEM_WRITE, instance, node,
                    nodeIteration, savepoint);

            UUID instanceLogId = instance.getLogID();
            ExtendedConnection con = null;
            PreparedStatement stmt = null;
            try {
                con = getDataSource().getConnection(false);

                // A null name needs IS NULL. An unknown name updates no row and raises no error.
                if (savepoint != null) {
                    stmt = con.prepareStatement("UPDATE DM_Savepoint SET valid = 1 "
                            + "WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? "
                            + "AND savepointName = ?");
                } else {
                    stmt = con.prepareStatement("UPDATE DM_Savepoint SET valid = 1 "
                            + "WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? "
                            + "AND savepointName IS NULL");
                }

                stmt.setLong(1, instanceLogId.getMostSignificantBits());
                stmt.setLong(2, instanceLogId.getLeastSignificantBits());
                stmt.setInt(3, nodeId);
                stmt.setInt(4, nodeIteration);
                if (savepoint != null) {
                    stmt.setString(5, savepoint);
                }

                // Updates every savepoint row with this name, node and iteration; zero rows pass
                // silently.
                stmt.executeUpdate();

                stmt = JDBCTools.close(stmt);
                con = JDBCTools.close(con);
            } catch (SQLException e) {
                String msg = "Database access failed when validating written values.";
                throw new InternalServiceException(msg, e);
            } finally {
                JDBCTools.closeQuietly(con, stmt);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Deletes every savepoint row of this node iteration that is still at valid = 0, named or not.
     * Validated savepoints are kept.
     */
    @Override
    public void dropWrittenValues(SessionToken session, Instance instance, int nodeID, int nodeIteration) {
        ArgChecks.notNull(instance, "instance");
        super.sessionActive(session);
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        try {
            try {
                con = getDataSource().getConnection(false);
                UUID instanceLogID = instance.getLogID();

                // Matches named and unnamed savepoints alike; only the valid flag selects the
                // rows.
                stmt = con.prepareStatement("DELETE FROM DM_Savepoint  "
                        + "WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? "
                        + "AND iteration = ? AND valid = 0");
                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                stmt.setInt(3, nodeID);
                stmt.setInt(4, nodeIteration);

                stmt.executeUpdate();

                stmt = JDBCTools.close(stmt);
                con = JDBCTools.close(con);
            } catch (SQLException e) {
                String msg = "Database access failed when dropping all savepoints.";
                throw new InternalServiceException(msg, e);
            } finally {
                JDBCTools.closeQuietly(con, stmt);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Rolls a node iteration back to a savepoint. It deletes the unvalidated savepoints created
     * strictly after the named one (or after the unnamed one for null) and keeps the reference
     * savepoint itself. Returns true only when no savepoint of any validity is left for the node
     * iteration; then dropWrittenValues runs as well.
     */
    @Override
    public boolean dropWrittenValuesBackTo(SessionToken session, Instance instance, int nodeID, int nodeIteration,
            String savepoint) {
        ArgChecks.notNull(instance, "instance");
        boolean ret = false;
        super.sessionActive(session);
        try {
            ExtendedConnection con = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                con = getDataSource().getConnection(false);
                UUID instanceLogID = instance.getLogID();

                // Query for deleting all invalid savepoints newer than the given one.
                if (savepoint != null) {
                    // The inner createTime subquery must yield a single row. If the reference
                    // savepoint does not exist, it yields none, the comparison is unknown, and
                    // nothing is deleted.
                    stmt = con.prepareStatement("DELETE FROM DM_Savepoint "
                            + "WHERE ID_ IN "
                            + "(SELECT ID_ FROM DM_Savepoint sp1 "
                            + "WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? "
                            + "AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0 "
                            + "AND sp1.createTime > (SELECT sp2.createTime FROM DM_Savepoint sp2 "
                            + "WHERE sp1.instanceID_hi = sp2.instanceID_hi "
                            + "AND sp1.instanceID_lo = sp2.instanceID_lo "
                            + "AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration "
                            + "and sp2.savepointName = ?))");
                } else {
                    stmt = con.prepareStatement("DELETE FROM DM_Savepoint "
                            + "WHERE ID_ IN "
                            + "(SELECT ID_ FROM DM_Savepoint sp1 "
                            + "WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? "
                            + "AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0 "
                            + "AND sp1.createTime > (SELECT sp2.createTime FROM DM_Savepoint sp2 "
                            + "WHERE sp1.instanceID_hi = sp2.instanceID_hi "
                            + "AND sp1.instanceID_lo = sp2.instanceID_lo "
                            + "AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration "
                            + "and sp2.savepointName IS NULL))");
                }

                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                stmt.setInt(3, nodeID);
                stmt.setInt(4, nodeIteration);

                // Only the named query has a fifth placeholder, inside its inner subquery.
                if (savepoint != null) {
                    stmt.setString(5, savepoint);
                }
                stmt.executeUpdate();
                stmt = JDBCTools.close(stmt);

                // Checks whether any savepoint row, validated or not, remains for this node
                // iteration.
                stmt =
                        con.prepareStatement("SELECT ID_ FROM DM_Savepoint sp " +
                                "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? " +
                                "AND sp.nodeID = ? AND sp.iteration = ?");

                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                stmt.setInt(3, nodeID);
                stmt.setInt(4, nodeIteration);

                try {
                    rs = stmt.executeQuery();
                    // True exactly when the query returns no row.
                    ret = !rs.next();
                } finally {
                    rs = JDBCTools.close(rs);
                }

                con = JDBCTools.close(con);
            } catch (SQLException e) {
                String msg = "Database access failed when dropping non-validated savepoints until %s.";
                msg = String.format(msg, savepoint);
                throw new InternalServiceException(msg, e);
            } finally {
                JDBCTools.closeQuietly(con, stmt, rs);
            }

            // Runs after this method's connection is closed, while the session bracket is still
            // open.
            if (ret) {
                dropWrittenValues(session, instance, nodeID, nodeIteration);
            }
        } finally {
            super.sessionFinished(session);
        }
        return ret;
    }

    /**
     * Throws MandatoryParameterValueNotSetException for the first mandatory parameter whose row in
     * the node iteration's savepoint has a true value column. If no such row exists, it throws for
     * a data element that has no row at all. Optional and virtual parameters, parameters without a
     * connector and parameters on disabled connectors are not checked.
     */
    private void checkMandatoryParameters(SessionToken session, Collection<ProcessModelParameter> outParams,
            AccessType accessType, Instance instance, Node node, int nodeIteration, String savepoint)
            throws MandatoryParameterValueNotSetException {
        // An empty collection returns before the session bracket, so no sessionActive call is
        // made.
        if (outParams.size() == 0) {
            return;
        }
        super.sessionActive(session);

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                con = getDataSource().getConnection(true);

                // Keyed by data element ID. If two parameters share a data element, only the later
                // one remains and is the one the exception names.
                Map<Integer, ProcessModelParameter> mandDEsAndParameter = new HashMap<Integer, ProcessModelParameter>();
                for (ProcessModelParameter outParam : outParams) {
                    // Only parameters that are neither optional nor virtual count as mandatory.
                    if (!outParam.isOptional() && !outParam.isVirtual()) {
                        int connectorID = node.getConnector(outParam.getName(), accessType);
                        // Integer.MIN_VALUE is the connector lookup's result for an unconnected
                        // name, the same value readDataElement tests for a node that never reads
                        // an element.
                        if (connectorID != Integer.MIN_VALUE
                                && !isConnectorDisabled(instance.getTemplate().getDisabledConnectors(
                                        node.getID(), accessType), connectorID)) {
                            DataElement dataElement = instance.getTemplate().getDataElement(node.getID(), connectorID);
                            mandDEsAndParameter.put(dataElement.getID(), outParam);
                        }
                    }
                }
                // no mandatory data elements to check
                if (mandDEsAndParameter.size() == 0) {
                    // Returning here still runs the finally block, which closes the connection
                    // opened above.
                    return;
                }

                // The helper builds the query for this many data element IDs and for a named or
                // unnamed savepoint. Its placeholders are bound in the order below.
                String sql = DbDataManagerSQLHelper.selectIsNullDe(mandDEsAndParameter.size(), savepoint == null);

                // Running placeholder index. With a named savepoint and two IDs, the bindings are
                // 1 log high, 2 log low, 3 node, 4 iteration, 5 name, and 6 and 7 for the IDs.
                int lastIndex = 1;
                stmt = con.prepareStatement(sql);

                stmt.setLong(lastIndex++, instance.getLogID().getMostSignificantBits());
                stmt.setLong(lastIndex++, instance.getLogID().getLeastSignificantBits());
                stmt.setInt(lastIndex++, node.getID());
                stmt.setInt(lastIndex++, nodeIteration);
                if (savepoint != null) {
                    stmt.setString(lastIndex++, savepoint);
                }
                for (int i = 0; i < mandDEsAndParameter.size(); i++) {
                    stmt.setInt(lastIndex++, (int) mandDEsAndParameter.keySet().toArray()[i]);
                }

                rs = stmt.executeQuery();

                // Starts with all mandatory IDs. Each returned row removes its ID, so what remains
                // has no row for this savepoint.
                Set<Integer> dataElementIDs = new HashSet<Integer>();
                for (int dataElementID : mandDEsAndParameter.keySet()) {
                    dataElementIDs.add(dataElementID);
                }

                ProcessModelParameter unprovidedPMP = null;
                int unprovidedDataElementID = -1;

                // Iterate unprovidedMandDEs and check whether the written mandatory output parameter
                // value is NULL, in this case throw exception as value was never provided
                while (rs.next()) {
                    // Each row has an id and a boolean value column. The first row whose value is
                    // true stops the scan and names the parameter.
                    int dataElementID = rs.getInt("id");
                    dataElementIDs.remove(dataElementID);

                    // one of the mandatory parameters was not provided
                    if (rs.getBoolean("value")) {
                        unprovidedPMP = mandDEsAndParameter.get(dataElementID);
                        unprovidedDataElementID = dataElementID;
                        break;
                    }
                }

                // all mandatory parameters have been provided
                if (!(dataElementIDs.size() > 0) && unprovidedPMP == null) {
                    rs = JDBCTools.close(rs);
                    stmt = JDBCTools.close(stmt);
                    con = JDBCTools.close(con);
                    return;
                }

                // No flagged row, so the first remaining ID without any row is reported. Example:
                // mandatory IDs 7 and 9 and one row (7, false) leave 9, which is reported.
                if (unprovidedPMP == null) {
                    // at least one of the mandatory parameters was not provided
                    unprovidedDataElementID = (int) dataElementIDs.toArray()[0];
                    unprovidedPMP = mandDEsAndParameter.get(unprovidedDataElementID);
                }

                // The exception carries the instance, node, iteration and data element, the
                // parameter's name, identifier and type, and the access type that was checked.
                throw new MandatoryParameterValueNotSetException(instance.getID(), node.getID(), nodeIteration,
                        unprovidedDataElementID, unprovidedPMP.getName(), unprovidedPMP.getIdentifierID(),
                        unprovidedPMP.getDataType(), accessType);
            } catch (SQLException e) {
                String msg = "Database access failed when checking for NULL.";
                throw new InternalServiceException(msg, e);
            } finally {
                JDBCTools.closeQuietly(con, stmt, rs);
            }
        } finally {
            super.sessionFinished(session);
        }

    }

    /**
     * Linear search of the template's disabled connectors; an empty array gives false.
     */
    private boolean isConnectorDisabled(int[] disabledConnectors, int connectorID) {
        boolean ret = false;
        for (int disabled : disabledConnectors) {
            if (disabled == connectorID) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Reads the newest value row visible to the reader: any validated savepoint, or the reader's
     * own savepoint in that iteration even if unvalidated. It never returns null. A rejected
     * element throws InternalServiceException, a type mismatch throws InvalidDataTypeException,
     * and a stored null or a missing value row throws IllegalStateException.
     */
    private Object retrieveValue(UUID instanceID, int readingNodeID, int readerIteration, int dataElementID,
            AdeptDataType expectedType) throws InvalidDataTypeException {
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = getDataSource().getConnection(true);

            // Value rows are stored under the log ID, so it is derived from the instance ID first.
            UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

            // The join with dataElements brings in the declared type, so a mismatch with
            // expectedType shows in the first row.
            stmt =
                    con.prepareStatement("SELECT dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, "
                            + "dv.StringValue, dv.BLOBValue, de.type AS type "
                            + "FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi =  sp.instanceID_hi "
                            + "AND de.instanceID_lo = sp.instanceID_lo JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
                            + "AND de.dataElementID = dv.dataElementID "
                            + "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? "
                            + "AND dv.dataElementID = ? AND (sp.valid <> 0 OR (sp.nodeID = ? AND sp.iteration = ?)) "
                            + "ORDER BY sp.createTime DESC"
            );

            stmt.setLong(1, instanceLogID.getMostSignificantBits());
            stmt.setLong(2, instanceLogID.getLeastSignificantBits());
            stmt.setInt(3, dataElementID);
            stmt.setInt(4, readingNodeID);
            stmt.setInt(5, readerIteration);
            rs = stmt.executeQuery();

            Object result = null;
            // No visible row. If checkDataElementAndType returns false, the element is reported as
            // missing; otherwise result stays null and the check below applies.
            if (!rs.next()) {
                if (!checkDataElementAndType(con, instanceID, instanceLogID, dataElementID, expectedType)) {
                    String msg = "Data element does not exist.";
                    throw new InternalServiceException(msg);
                }
            } else {
                // Only the newest row is examined; older rows are ignored.
                AdeptDataType actualDataType = getType(rs.getString("type"));
                if (actualDataType != expectedType) {
                    throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, actualDataType);
                }

                // A stored null leaves result null, and the check below turns that into
                // IllegalStateException.
                if (!rs.getBoolean("isNull_")) {
                    result = getValueFrom(rs, expectedType).getSecond();
                }
            }

            if (null == result) {
                String msg = "Data element value is null and cannot be returned.";
                throw new IllegalStateException(msg);
            }

            rs = JDBCTools.close(rs);
            stmt = JDBCTools.close(stmt);
            con = JDBCTools.close(con);

            return result;
        } catch (SQLException e) {
            String msg = "Database access failed when retrieving value.";
            throw new InternalServiceException(msg, e);
        } finally {
            JDBCTools.closeQuietly(con, stmt, rs);
        }
    }

    /**
     * Finds the value a reading node saw for a data element in a given iteration. It first
     * validates the node, the iteration, the completion state, the element and the read connector.
     * It then tries each previous step whose node has a WRITE connector to the element and returns
     * the first validated value found, which may be null.
     */
    private Serializable readDataElement(SessionToken session, PreparedStatement selValue, LogEntrySet prevSteps,
            Instance instance, int readingNodeID, int readingIteration, int readDataElementID,
            AdeptDataType expectedDataType) throws InvalidActivityStateException, InvalidDataTypeException,
            DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(selValue, "selValue");
        ArgChecks.notNull(prevSteps, "prevSteps");
        ArgChecks.notNull(instance, "instance");
        ArgChecks.notNull(expectedDataType, "expectedDataType");

        Template template = instance.getTemplate();

        // check that there is a node with the given node id
        if (template.getNode(readingNodeID) == null) {
            String msg = "The (reading) node #%d does not exist in the process instance %s!";
            msg = String.format(msg, readingNodeID, instance.getID());
            throw new IllegalArgumentException(msg);
        }

        // check that the given iteration from which the values are to be read is valid
        if (readingIteration > instance.getNodeIteration(readingNodeID)) {
            String msg = "The (reading) node #%d never reached iteration #%d in the process instance %s!";
            msg = String.format(msg, readingNodeID, readingIteration, instance.getID());
            throw new InvalidActivityStateException(msg);
        }
        // if the reading node has not completed the read iteration, then no write has taken place
        if (readingIteration == instance.getNodeIteration(readingNodeID)
                && instance.getNodeState(readingNodeID) != NS_COMPLETED
                && instance.getNodeState(readingNodeID) != NS_ENQUIRED) {
            String msg = "The (reading) node #%d never completed iteration #%d in the process instance %s!";
            msg = String.format(msg, readingNodeID, readingIteration, instance.getID());
            throw new InvalidActivityStateException(msg);
        }

        // The element must exist in the template.
        if (template.getDataElement(readDataElementID) == null) {
            String msg = "The data element #%d does not exist in the process instance %s!";
            msg = String.format(msg, readDataElementID, instance.getID());
            throw new IllegalArgumentException(msg);
        }

        // A connector of Integer.MIN_VALUE means the node has no READ connector to this element.
        if (template.getConnector(readingNodeID, readDataElementID, READ) == Integer.MIN_VALUE) {
            String msg =
                    "The node #%d does never read the data element #%d in the process instance %s!";
            msg = String.format(msg, readingNodeID, readDataElementID, instance.getID());
            throw new IllegalArgumentException(msg);
        }

        UUID instanceLogID = instance.getLogID();
        // The cursor yields the previous steps in the order the log set provides them; the first
        // step with a validated row wins.
        Cursor cursor = prevSteps.getCursor();

        while (cursor.nextEntry()) {
            int stepNodeID = cursor.getInteger("nodeID");
            int stepNodeIteration = cursor.getInteger("iteration");

            // Steps whose node cannot write the element are skipped without a query.
            if (template.getConnector(stepNodeID, readDataElementID, WRITE) != Integer.MIN_VALUE) {
                // found a step where the element was written
                try {
                    // retrieve the value at this step
                    return naiveRetrieveValue(selValue, instance.getID(), instanceLogID, stepNodeID, stepNodeIteration,
                                    readDataElementID, expectedDataType);
                } catch (NothingWrittenException e) {
                    // nothing written in this step - simply try the next one
                }
            }
        }
        // No writing step has a validated value row, so the input is reported as null.
        return null;
    }

    /**
     * Checked signal from naiveRetrieveValue that a node iteration has no validated value row for
     * the element. Callers catch it to try another step or to leave an output unset.
     */
    static class NothingWrittenException extends Exception {

        private static final long serialVersionUID = 306435934487271177L;
    }

    /**
     * Runs the shared selValue statement for one node iteration and element, restricted to valid =
     * 1, and decodes the first row. It separates "no row" (NothingWrittenException) from "row
     * holding null" (returns null) and wraps SQL errors in DataSourceException. All six
     * placeholders are rebound on each call because the statement is reused.
     */
    private Serializable naiveRetrieveValue(PreparedStatement selValue, UUID instanceID, UUID instanceLogID, int nodeID,
            int iteration, int dataElementID, AdeptDataType expectedDataType) throws InvalidDataTypeException,
            NothingWrittenException, DataSourceException {
        ResultSet rs = null;
        try {
            selValue.setLong(1, instanceLogID.getMostSignificantBits());
            selValue.setLong(2, instanceLogID.getLeastSignificantBits());
            selValue.setInt(3, dataElementID);
            selValue.setInt(4, nodeID);
            selValue.setInt(5, iteration);
            // Binds the valid flag, so only validated savepoints count.
            selValue.setByte(6, (byte) 1);
            rs = selValue.executeQuery();
            // No validated row for this node iteration and element.
            if (!rs.next()) {
                throw new NothingWrittenException();
            }

            // The declared type from dataElements must match the caller's expected type before the
            // value is decoded.
            AdeptDataType actualDataType = getType(rs.getString("type"));
            if (actualDataType != expectedDataType) {
                throw new InvalidDataTypeException(instanceID, dataElementID, expectedDataType, actualDataType);
            }

            Serializable value;
            if (!rs.getBoolean("isNull_")) {
                value = getValueFrom(rs, expectedDataType).getSecond();
            } else {
                value = null;
            }

            rs = JDBCTools.close(rs);
            return value;
        } catch (SQLException ex) {
            throw new DataSourceException("The data element value could not be retrieved from the database!", ex);
        } finally {
            JDBCTools.closeQuietly(rs);
        }
    }

    /**
     * Stores a single value into the writing node's savepoint of that name, or the unnamed one for
     * null, using createSavepoint and one-element batches. No hasWritten set is passed, so the
     * written check queries the database for this value.
     */
    private void storeValue(SessionToken session, UUID instanceId, int writingNodeId, int writerIteration,
            int dataElementID, String savepoint, AdeptDataType expectedType, Object value)
            throws InvalidDataTypeException {
        ArgChecks.notNull(instanceId, "instanceId");
        ArgChecks.nullOrNotEmpty(savepoint, "savepoint");
        ExtendedConnection con = null;
        PreparedStatement insertVal = null;
        PreparedStatement updateVal = null;
        PreparedStatement discardVal = null;
        PreparedStatement checkDe = null;
        PreparedStatement hasWritten = null;
        try {
            con = getDataSource().getConnection(false);
            UUID instanceLogId = dataManager.getLogIDForInstanceID(con, instanceId);
            // The first element of the result is the savepoint's database ID, used as the value
            // row's savepoint_ID.
            Pair<Long, Boolean> sp = createSavepoint(session, con, savepoint, instanceLogId, writingNodeId, writerIteration);
            long spId = sp.getFirst();
            UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceId);

            insertVal =
                    con.prepareStatement("INSERT INTO DM_DataValue"
                            + "(isNull_, BooleanValue, IntegerValue, FloatValue,"
                            + " StringValue, BLOBValue, savepoint_ID, dataElementID)"
                            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
            updateVal = con.prepareStatement("UPDATE DM_DataValue SET "
                    + "isNull_ = ?, BooleanValue = ?, IntegerValue = ?, FloatValue = ?, "
                    + "StringValue = ?, BLOBValue = ? WHERE savepoint_ID = ? AND dataElementID = ?");
            discardVal = con.prepareStatement("DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?");
            checkDe = con.prepareStatement("SELECT type FROM dataElements de "
                    + "WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?");
            hasWritten = con.prepareStatement("SELECT sp.valid FROM DM_Savepoint sp "
                    + "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
                    + "WHERE sp.ID_ = ? AND dv.dataElementID = ?");

            // Passing null as hasWritten makes the inner storeValue run checkHasWrittenValue for
            // this element.
            storeValue(insertVal, updateVal, discardVal, checkDe, hasWritten, spId,
                    savepoint, instanceId, instanceLogID, dataElementID, expectedType, value, null);

            // Only the insert and update batches are executed. The public store methods never pass
            // null, so the inner storeValue never adds to the discard batch on this path.
            insertVal.executeBatch();
            updateVal.executeBatch();

            insertVal = JDBCTools.close(insertVal);
            updateVal = JDBCTools.close(updateVal);
            checkDe = JDBCTools.close(checkDe);
            hasWritten = JDBCTools.close(hasWritten);

            con = JDBCTools.close(con);
        } catch (SQLException e) {
            String msg = "Database access failed when storing value.";
            throw new InternalServiceException(msg, e);
        } finally {
            JDBCTools.closeQuietly(insertVal, updateVal, discardVal, checkDe, hasWritten);
            JDBCTools.closeQuietly(con);
        }
    }

    // do not close insert or update
    private void storeValue(PreparedStatement insert, PreparedStatement update, PreparedStatement discard,
            PreparedStatement checkDe, PreparedStatement hasWrittenStmt, long sp, String spName, UUID instanceID,
            UUID instanceLogID, int dataElementID, AdeptDataType expectedType, Object value,
            Collection<Integer> hasWritten) throws InvalidDataTypeException, SQLException {
        // Adds at most one entry to one of the three batches and executes nothing. The four cases
        // are: delete when a value row exists and the value is null, update when one exists and
        // the value is non-null, insert when none exists and the value is non-null, nothing when
        // none exists and the value is null. An element that checkDataElementAndType rejects
        // throws before any batch changes.
        ArgChecks.notNull(insert, "insert");
        ArgChecks.notNull(update, "update");
        ArgChecks.notNull(checkDe, "checkDe");
        ArgChecks.nullOrNotEmpty(spName, "spName");


        try {
            if (!checkDataElementAndType(checkDe, instanceID, instanceLogID, dataElementID, expectedType)) {
                throw new InternalServiceException("Tried to store data to a non-existing dataElement.");
            }

            boolean written;
            // A null hasWritten set means no snapshot was taken, so the database is asked about
            // this savepoint and element.
            if (hasWritten == null) {
                written = checkHasWrittenValue(hasWrittenStmt, sp, dataElementID);
            } else {
                written = hasWritten.contains(dataElementID);
            }

            if (written) {
                if (null == value) {
                    discard.setLong(1, sp);
                    discard.setInt(2, dataElementID);
                    discard.addBatch();
                } else {
                    // isNull_ is false for every row written here. A null value never becomes a
                    // row; it removes the row instead.
                    update.setBoolean(1, false);
                    // setParametersForValue starts at parameter 2, leaving 7 and 8 for the
                    // savepoint and element keys of the WHERE clause.
                    setParametersForValue(value, expectedType, update, 2, false);
                    update.setLong(7, sp);
                    update.setInt(8, dataElementID);
                    update.addBatch();
                }
            } else if (null != value) {
                insert.setBoolean(1, false);
                setParametersForValue(value, expectedType, insert, 2, false);
                insert.setLong(7, sp);
                insert.setInt(8, dataElementID);
                insert.addBatch();
            } // else keep current value...
        } catch (IOException e) {
            throw new InternalServiceException("Value could not be written to the database. ", e);
        }
    }

    /**
     * Maps each data element that has a value row in the savepoint to the savepoint's valid flag;
     * no rows give an immutable empty map. The flush reads only the key set.
     */
    private Map<Integer, Boolean> getHasWrittenValue(PreparedStatement hasWritten, long sp) throws SQLException {
        Map<Integer, Boolean> ret = Collections.emptyMap();
        ResultSet rs = null;
        try {
            hasWritten.setLong(1, sp);
            rs = hasWritten.executeQuery();
            // A new map is created only when at least one row exists.
            if (rs.next()) {
                ret = new HashMap<Integer, Boolean>();
                do {
                    ret.put(rs.getInt(2), rs.getBoolean(1));
                } while (rs.next());
            }
            rs = JDBCTools.close(rs);

        } finally {
            JDBCTools.closeQuietly(rs);
        }

        return ret;
    }

    /**
     * True when the savepoint already has a value row for the element, whatever that row holds.
     */
    private boolean checkHasWrittenValue(PreparedStatement hasWritten, long sp, int dataElementID) throws SQLException {
        ResultSet rs = null;
        try {
            hasWritten.setLong(1, sp);
            hasWritten.setInt(2, dataElementID);

            rs = hasWritten.executeQuery();
            boolean hasWrittenValue = rs.next();
            rs = JDBCTools.close(rs);

            return hasWrittenValue;
        } finally {
            JDBCTools.closeQuietly(rs);
        }
    }

}
