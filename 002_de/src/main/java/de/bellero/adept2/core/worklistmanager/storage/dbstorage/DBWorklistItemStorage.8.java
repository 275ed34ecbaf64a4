package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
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
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBWorklistItemStorage implements WorklistItemStorage {

    protected final Logger logger;

    protected final WorklistModelFactory wlm;
    protected final ExecutionFactory execFact;

    protected final ThreadTxManager txMgr;

    private final WorklistModelXMLImport xmlImport;

    /**
     * Builds a map from item ID to its state worklist IDs, reading the whole wl_asw table in one
     * query. Items with no rows in wl_asw do not appear as keys at all.
     */
    protected Map<UUID, UUID[]> getAllStateWorklistIDFromDb(ExtendedConnection con) throws DataSourceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<UUID, UUID[]> res = new HashMap<UUID, UUID[]>();

        try {
            // Grouping below depends on this ORDER BY. Without it, an item's rows could be split
            // into several runs, and later runs would overwrite earlier ones in the map.
            stmt = con.prepareStatement("SELECT ASW.itemID_h, ASW.itemID_l,idH, idL FROM wl_asw ASW" + " ORDER BY ASW.itemID_h ASC, ASW.itemID_l ASC");
            stmt.setFetchSize(500);
            rs = stmt.executeQuery();
            boolean more = rs.next();
            while (more) {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);
                UUID newItemID = currentItemID;
                List<UUID> worklistIDs = new ArrayList<UUID>();

                do {
                    worklistIDs.add(new UUID(rs.getLong("idH"), rs.getLong("idL")));
                    more = rs.next();
                    if (more) {
                        long newIDh = rs.getLong("itemID_h");
                        long newIDl = rs.getLong("itemID_l");
                        newItemID = new UUID(newIDh, newIDl);
                    }

                } while (more && currentItemID.equals(newItemID));

                UUID[] availabeStateWorklistIDs = new UUID[worklistIDs.size()];
                for (int i = 0; i < worklistIDs.size(); i++)
                    availabeStateWorklistIDs[i] = worklistIDs.get(i);
                // The do-while always adds at least one ID before checking, so this array is never
                // empty here. The null branch matters only if that loop changes.
                if (availabeStateWorklistIDs.length == 0)
                    availabeStateWorklistIDs = null;
                res.put(currentItemID, availabeStateWorklistIDs);
            }
            // The result set and statement are closed and nulled on success, so that closeQuietly
            // in the finally block only acts on the failure path.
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
     * Per item, pairs the individual settings with every worklist ID that has a wl_iwlis row. A
     * row flagged isEmpty still adds its worklist ID but adds no setting. The two halves of the
     * pair can therefore differ in size.
     */
    protected Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> getAllIndividualSettingsFromDb(ExtendedConnection con)
            throws DataSourceException {
        Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> res = new HashMap<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Sorting by item ID is what lets the do-while below collect all rows of one item
            // before storing them. Unsorted rows would overwrite earlier entries for the same
            // item.
            stmt = con.prepareStatement("SELECT * FROM wl_iwlis ORDER BY itemID_h ASC, itemID_l ASC");
            stmt.setFetchSize(500);
            rs = stmt.executeQuery();

            boolean more = rs.next();
            while (more) {
                long idh = rs.getLong("itemID_h");
                long idl = rs.getLong("itemID_l");
                UUID currentItemID = new UUID(idh, idl);
                UUID newItemID = currentItemID;
                Set<IndividualWorklistItemSettings> settings = new HashSet<IndividualWorklistItemSettings>();
                List<UUID> worklistIDs = new ArrayList<UUID>();
                do {
                    long msb = rs.getLong("worklistID_h");
                    long lsb = rs.getLong("worklistID_l");
                    UUID worklistID = new UUID(msb, lsb);
                    // Rows flagged isEmpty only mark that the worklist belongs to the item. Their
                    // setting columns are not read.
                    if (!rs.getBoolean("isEmpty"))
                        readIndItemSettings(settings, worklistID, rs);
                    worklistIDs.add(worklistID);
                    more = rs.next();
                    if (more) {
                        long newIDh = rs.getLong("itemID_h");
                        long newIDl = rs.getLong("itemID_l");
                        newItemID = new UUID(newIDh, newIDl);
                    }
                } while (more && currentItemID.equals(newItemID));

                res.put(currentItemID, new Pair<Set<IndividualWorklistItemSettings>, UUID[]>(settings, ArrayTools.toArray(worklistIDs, UUID.class)));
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
     * Reads the setting columns of the current row only and never moves the cursor. The caller
     * owns the cursor and the advance.
     */
    private // reads only one item setting for one worklist
    void readIndItemSettings(Set<IndividualWorklistItemSettings> settings, UUID worklistID, ResultSet rs) throws SQLException {
        String title = rs.getString("title");
        String description = rs.getString("description");
        int priority = rs.getInt("priority");
        long dueDate = rs.getLong("dueDate");
        String dueDateEscalationID = rs.getString("dueDateEscalationID");
        long resubmissionDate = rs.getLong("resubmissionDate");
        long escalationDate = rs.getLong("escalationDate");

        Map<String, String> userAttributes = null;
        InputStream stream = rs.getBinaryStream("serializedUserAttributes");
        try {
            // wasNull() refers to the column read last, which is the stream just fetched. A SQL
            // NULL leaves the map null rather than empty.
            if (!rs.wasNull()) {
                userAttributes = xmlImport.getStringMapAndClose(stream);
            }
        } finally {
            // The stream is closed again in finally because the import may throw before it closes
            // the stream. IOException on close is ignored, since the data has already been read or
            // the original failure is propagating.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException noop) {
            }
        }

        Map<String, Set<String>> supportedPlugins = null;
        stream = rs.getBinaryStream("supportedPlugins");
        try {
            if (!rs.wasNull()) {
                supportedPlugins = xmlImport.getSupportedPluginsAndClose(stream);
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException noop) {
            }
        }

        Map<String, PluginData> pluginDatas = null;
        stream = rs.getBinaryStream("pluginDatas");
        try {
            if (!rs.wasNull()) {
                pluginDatas = xmlImport.getPluginDatasAndClose(stream);
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException noop) {
            }
        }

        // Dates are read with getLong, so a SQL NULL date column arrives here as 0, not as an
        // absent value.
        IndividualWorklistItemSettings setting = wlm.createIndividualWorklistItemSettings(worklistID, title, description, escalationDate, dueDate, dueDateEscalationID, priority, resubmissionDate, supportedPlugins, pluginDatas, userAttributes);

        settings.add(setting);
    }

    protected Map<UUID, Map<UUID, Set<QualifiedAgent>>> getAllSubstitutionOriginatorsFromDb(ExtendedConnection con) throws DataSourceException {
        Map<UUID, Map<UUID, Set<QualifiedAgent>>> res = new HashMap<UUID, Map<UUID, Set<QualifiedAgent>>>();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The join attaches item and worklist IDs from wl_iwlsi to each originator row.
            // Sorting by item and then by worklist lets the grouping pass below open a new set
            // only when either ID changes.
            stmt = con.prepareStatement("SELECT * FROM wl_iwlso ORIG"
                    + " JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_"
                    + " ORDER BY itemID_h ASC, itemID_l ASC, worklistID_h ASC, worklistID_l ASC");
            stmt.setFetchSize(500);
            rs = stmt.executeQuery();
            getSubstitutionOriginatorFromResultSet(rs, res);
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
     * Builds one item from the current row. Delegations, enquiries, worklist IDs, settings and
     * originators are loaded elsewhere and passed in. The cursor is not advanced here.
     */
    private InternalWorklistItem createWorklistItemFromResultSet(
            ResultSet rs,
            UUID worklistItemID,
            List<WorklistItem.Delegation> delegationHistory,
            List<Enquiry> enquiryStack,
            Enquiry repliedEnquiry,
            UUID[] stateWorklistIDs,
            UUID[] worklistIDs,
            Set<IndividualWorklistItemSettings> individualSettings,
            Map<UUID, Set<QualifiedAgent>> substitutionOriginators) throws SQLException, DataSourceException, URISyntaxException {


        String title = rs.getString("title");
        String desc = rs.getString("description");
        if (desc == null)
            desc = "";

        InternalWorklistItem worklistItem = null;

        UUID iconId = null;
        // An icon ID exists only if both halves are non-NULL. wasNull() must be checked right
        // after each getLong, because getLong returns 0 for NULL.
        long msb = rs.getLong("iconIDH");
        boolean noId = rs.wasNull();
        long lsb = rs.getLong("iconIDL");
        noId |= rs.wasNull();
        if (!noId) {
            iconId = new UUID(msb, lsb);
        }

        UUID groupId = null;
        final String groupIDHStr = "groupID_h";
        final String groupIDLStr = "groupID_l";
        // Same rule as the icon ID: if either half of the group ID is NULL, groupId stays null.
        msb = rs.getLong(groupIDHStr);
        noId = rs.wasNull();
        lsb = rs.getLong(groupIDLStr);
        noId |= rs.wasNull();
        if (!noId) {
            groupId = new UUID(msb, lsb);
        }

        String procType = rs.getString("processType");
        if (rs.wasNull())
            procType = null;
        String procVersion = rs.getString("processTemplateVersion");
        if (rs.wasNull())
            procVersion = null;
        String procTemplate = rs.getString("processTemplateName");
        String procInstance = rs.getString("processInstanceName");

        String state = rs.getString("state");
        boolean suppressed = rs.getBoolean("suppressed");
        int priority = rs.getInt("priority");
        long complexity = rs.getLong("complexity");
        long actDate = rs.getLong("activationDate");
        long assignmentDate = rs.getLong("assignmentDate");
        long escalationDate = rs.getLong("escalationDate");
        long dueDate = rs.getLong("dueDate");
        // wasNull() must be read immediately after this getLong, before any other column. Only a
        // NULL agent ID means "no assigned agent". A NULL org position is read as 0.
        long agentID = (rs.getLong("assignedAgentID"));
        boolean noAgent = rs.wasNull();
        long orgPosID = rs.getLong("assignedOrgPositionID");
        String agentName = rs.getString("assignedAgentName");
        String orgPosName = rs.getString("assignedOrgPositionName");
        int escLevel = rs.getInt("currentEscalationLevel");
        int delLevel = rs.getInt("currentDelegationLevel");
        // These three XML columns are passed to the import without a NULL check, unlike in
        // readIndItemSettings. The finally block calls close() on the stream directly.
        InputStream stream = rs.getBinaryStream("serializedUserAttributes");
        Map<String, String> userAttributes;
        try {
            userAttributes = xmlImport.getStringMapAndClose(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException noop) {
            }
        }

        String staffAssignmentRule = rs.getString("staffAssignmentRule");

        String escalationID = rs.getString("escalationHandlingProcedureID");
        String distribID = rs.getString("distribHandlingProcedureID");
        String delegationID = rs.getString("delegationHandlingProcedureID");
        // The parameter context is created empty. Nothing from this row fills it.
        ParameterDataContext parameter = execFact.createParameterDataContext(null, null, null, null, null);

        stream = rs.getBinaryStream("supportedPlugins");
        Map<String, Set<String>> supportedPlugins;
        try {
            supportedPlugins = xmlImport.getSupportedPluginsAndClose(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException noop) {
            }
        }

        stream = rs.getBinaryStream("pluginDatas");
        Map<String, PluginData> pluginDatas;
        try {
            pluginDatas = xmlImport.getPluginDatasAndClose(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException noop) {
            }
        }

        QualifiedAgent qa = null;
        if (!noAgent) {
            qa = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
        }

        ActivityReference actRef = null;
        String type = rs.getString("activityType");
        // A NULL activityType leaves actRef null, and the item is created without an activity
        // reference.
        if (type != null) {
            stream = rs.getBinaryStream("actserializedUserAttributes");
            Map<String, String> actUserAttributes = xmlImport.getStringMapAndClose(stream);
            if (!"de.bellero.ActivityGroupReference".equals(type)) {
                long instanceID_h = rs.getLong("instanceID_h");
                long instanceID_l = rs.getLong("instanceID_l");
                long instLogId_h = rs.getLong("instanceLogId_h");
                long instLogId_l = rs.getLong("instanceLogId_l");
                // Checks only the low half of the log ID for NULL, unlike the icon and group IDs,
                // which check both halves.
                boolean logIdNull = rs.wasNull();
                long baseTempalateID_h = rs.getLong("baseTemplateID_h");
                long baseTempalateID_l = rs.getLong("baseTemplateID_l");

                int nodeID = rs.getInt("nodeID");
                int iteration = rs.getInt("iteration");

                String execManUriString = rs.getString("executionManagerURIs");
                URI[] executionManagerURIs = UriTools.getURIsFromString(execManUriString, logger);

                String runtimeManUriString = rs.getString("runtimeManagerURIs");
                URI[] runtimeManagerURIs = null;
                // A NULL runtimeManagerURIs column stays null rather than being parsed.
                if (rs.wasNull()) {
                    runtimeManagerURIs = null;
                } else {
                    runtimeManagerURIs = UriTools.getURIsFromString(runtimeManUriString, logger);
                }

                // getByte returns 0 for a NULL column, so that value is what valueOf receives.
                EBPType ebpType = EBPType.valueOf(rs.getByte("ebpType"));
                boolean isSuspensable = rs.getBoolean("isSuspensable");
                boolean isResetable = rs.getBoolean("isResetable");
                boolean isCloseable = rs.getBoolean("isCloseable");
                boolean supportViewOnly = rs.getBoolean("supportsViewOnly");
                String executableComponentName = rs.getString("executableComponentName");
                String guiContextID = rs.getString("guiContextID");

                UUID instanceID = new UUID(instanceID_h, instanceID_l);
                UUID instLogId = null;
                if (!logIdNull) {
                    instLogId = new UUID(instLogId_h, instLogId_l);
                }
                UUID baseTemplateID = new UUID(baseTempalateID_h, baseTempalateID_l);
                ExecutionControlProperties execControlProps = new ExecutionControlProperties(isSuspensable, isResetable, isCloseable);

                // An activityType not matched by any of these three strings leaves actRef null,
                // without any warning.
                if (type.equals("de.bellero.ADEPT2ActivityReference")) {
                    if (null == guiContextID) {
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg = "Retrieved an ADEPT2Activity without a valid GUI context ID";
                            logger.warning(msg);
                        }
                    }
                    actRef = new ADEPT2ActivityReference(ebpType, instanceID, instLogId, baseTemplateID,
                            nodeID, iteration, executableComponentName, guiContextID, supportViewOnly,
                            executionManagerURIs, runtimeManagerURIs, execControlProps, actUserAttributes);
                } else if (type.equals("de.bellero.LWPActivityReference")) {
                    actRef = new LWPActivityReference(instanceID, instLogId, baseTemplateID, nodeID,
                            iteration, executionManagerURIs, runtimeManagerURIs, execControlProps, actUserAttributes);
                } else if (type.equals("de.bellero.TLPInstanceReference")) {
                    // A TLP instance reference uses only the instance, log and base template IDs
                    // plus the execution manager URIs. The node, iteration, runtime URIs and
                    // control properties read above are not used.
                    actRef = new TLPInstanceReference(instanceID, instLogId, executionManagerURIs, baseTemplateID,
                            null);
                }
            } else {
                long groupId_h = rs.getLong("refgroupID_h");
                long groupId_l = rs.getLong("refgroupID_l");
                String groupName = rs.getString("groupName");
                // Only the group execution context is read with a null default. The other group
                // columns use plain getters.
                String groupExecContext = SQLTools.getString(rs, "groupExecutionContext", null);

                UUID refGroupId = new UUID(groupId_h, groupId_l);
                actRef = new ActivityGroupReference(refGroupId, groupName, groupExecContext, actUserAttributes);
            }
        }

        // WorklistItemState.valueOf throws IllegalArgumentException for an unknown name, and
        // NullPointerException if the state column is NULL.
        worklistItem = wlm.createInternalWorklistItem(worklistItemID, title, desc, actRef, iconId, groupId, staffAssignmentRule, WorklistConstants.WorklistItemState.valueOf(state), suppressed, worklistIDs, stateWorklistIDs, individualSettings, priority, complexity, actDate, assignmentDate, qa, escalationDate, dueDate, escLevel,
                escalationID, delLevel, delegationID, delegationHistory, repliedEnquiry, enquiryStack, distribID, procType, procVersion, procTemplate, procInstance, supportedPlugins, pluginDatas, parameter, userAttributes, substitutionOriginators);

        return worklistItem;
    }

    /**
     * Fills the map as item ID → worklist ID → originators in a single forward pass. This relies
     * on rows being sorted by item and then by worklist, as the caller's ORDER BY ensures.
     * Unsorted input would replace earlier sets for the same keys.
     */
    private void getSubstitutionOriginatorFromResultSet(ResultSet rs, Map<UUID, Map<UUID, Set<QualifiedAgent>>> substitutionOriginators) throws SQLException {
        UUID currentItemID = null;
        UUID currentWorklistID = null;
        Map<UUID, Set<QualifiedAgent>> currentItemMap = null;
        Set<QualifiedAgent> currentSubstitutionOriginators = null;

        while (rs.next()) {
            long itemID_h = rs.getLong("itemID_h");
            long itemID_l = rs.getLong("itemID_l");
            long worklistID_h = rs.getLong("worklistID_h");
            long worklistID_l = rs.getLong("worklistID_l");

            UUID newItemID = new UUID(itemID_h, itemID_l);
            UUID newWorklistID = new UUID(worklistID_h, worklistID_l);

            if (currentItemID == null || !currentItemID.equals(newItemID)) {
                currentItemID = newItemID;
                currentItemMap = new HashMap<UUID, Set<QualifiedAgent>>();
                substitutionOriginators.put(currentItemID, currentItemMap);
                // Resetting the worklist ID forces a new set for the first worklist of each new
                // item, even if it has the same worklist ID as the previous item's last one.
                currentWorklistID = null;
            }
            if (currentWorklistID == null || !currentWorklistID.equals(newWorklistID)) {
                currentWorklistID = newWorklistID;
                currentSubstitutionOriginators = new HashSet<QualifiedAgent>();
                if (currentItemMap != null) {
                    currentItemMap.put(currentWorklistID, currentSubstitutionOriginators);
                }
            }
            // Autoboxing getLong gives 0, not null, for a NULL column. The Long wrapper therefore
            // never holds null here.
            Long absentAgentID = rs.getLong("absentAgentID");
            Long absentOrgPositionID = rs.getLong("absentOrgPositionID");
            String absentAgentName = rs.getString("absentAgentName");
            String absentOrgPositionName = rs.getString("absentOrgPositionName");
            QualifiedAgent agent = QualifiedAgent.create(absentAgentID.longValue(), absentAgentName, absentOrgPositionID.longValue(), absentOrgPositionName);

            if (currentSubstitutionOriginators != null)
                currentSubstitutionOriginators.add(agent);
        }
    }
}
