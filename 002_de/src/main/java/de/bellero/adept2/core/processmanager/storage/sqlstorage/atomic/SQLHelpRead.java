/*
 * Reads stored process templates and process instances from the database and rebuilds them as
 * model objects through the factories passed in. Every reader takes a connection from
 * ThreadTxManager with startTransaction, stores each UUID in two long columns with the high half
 * first, and ends with finishTransaction on success and closeTransaction in a finally block.
 * Readers nest. getTemplate calls getNodes, getDataElements, the edge readers and getParameters.
 * getNodes calls getEBP, which calls getActivity or getSubprocess, and embedded subprocesses call
 * getTemplate again. Many readers walk ordered, joined result sets, folding adjacent rows with the
 * same key into one object and moving side cursors forward in step.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.TemplateStatusProvider;
import de.bellero.adept2.core.processmanager.abstractimplementation.TemplateReferenceKind;
import de.bellero.adept2.core.processmanager.storage.TemplateStorage;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Read-only helper class providing the read access methods for templates and instances stored in the
 * database.
 */
public class SQLHelpRead
{
    /**
     * Java logging logger used for the entry, exit and FINEST trace messages. It comes from
     * logService.getClassSpecificJulLogger when a service is given and from LoggerTools.getLogger
     * otherwise, so it is never null after construction.
     */
    protected final Logger logger;

    /**
     * May be null. getInstance only changes and reverts the log context when it is set.
     * getTemplIdForProcType calls it without a check, so that method needs a non-null service.
     */
    protected final LogService logService;

    /**
     * Source of table, view and column names and of the index constants into the column arrays.
     * Many getters read columns by these names, so the entries must match the labels the read
     * queries return.
     */
    protected final SQLConstants sqlConstants;

    /**
     * Holds the SQL text of every read query. Several entries are format strings that get a table
     * name, column names or an IN-list spliced in with String.format before they are prepared, so
     * their placeholders must line up with the arguments given here.
     */
    protected final SQLReadConstants readConstants;

    /**
     * Hands out the connection for each read and closes result sets and statements. Each method
     * calls startTransaction, then finishTransaction on success and closeTransaction in a finally
     * block. It does this even when it is called from another method of this class whose own
     * transaction is still open.
     */
    protected final ThreadTxManager txMgr;

    /**
     * Length limit passed to SQLTools only by prepareInStatementString, when an IN-condition is
     * built as plain text. The prepared-statement variants do not use it.
     */
    protected final int maxStatementLength;


    /**
     * Stores the collaborators as given. Only logService may be null, and it only decides where
     * the logger comes from and whether getInstance changes the log context.
     */
    public SQLHelpRead(SQLConstants sqlConstants, SQLReadConstants readConstants, ThreadTxManager txMgr,
                    LogService logService, int maxStatementLength)
    {
        this.sqlConstants = sqlConstants;
        this.readConstants = readConstants;
        this.txMgr = txMgr;
        this.maxStatementLength = maxStatementLength;

        // Chooses the logger source once; it is looked up by the runtime class, so a subclass gets
        // a logger under its own name.
        if (null != logService)
        {
            logger = logService.getClassSpecificJulLogger(getClass());
        }
        else
        {
            logger = LoggerTools.getLogger(getClass());
        }
        this.logService = logService;
    }

    /**
     * Loads all data elements of one template in one pass over two result sets. The main query
     * yields one row per element and plugin data entry, and the second yields user attributes with
     * their element id. Both must be ordered by element id in the same way, because the attribute
     * cursor only moves forward. Example: main rows (1,a), (1,b), (2,null) and attribute row (1,x)
     * give element 1 with plugin keys a and b and attribute x, and element 2 with no plugins and
     * null attributes.
     */
    public List<DataElement> getDataElements(UUID templateID, ProcessModelFactory factory) throws DataSourceException
    {
        logger.finer("SQLHelpRead.getDataElements() entry");
        List<DataElement> res = new ArrayList<>();

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtUa = null;
        ResultSet rsUa = null;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_DATA_ELEMENTS);
                stmt.setFetchSize(50);
                // The high half binds to the first key parameter and the low half to the second.
                // Every query in this class binds UUIDs in this order.
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();

                // The attribute query is run before the loop and kept open beside the main one, so
                // both cursors can be moved forward in step inside the loop.
                stmtUa = con.prepareStatement(this.readConstants.SQL_TPL_DATA_ELEMENTS_UA);
                stmtUa.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
                stmtUa.setLong(1, templateID.getMostSignificantBits());
                stmtUa.setLong(2, templateID.getLeastSignificantBits());
                rsUa = stmtUa.executeQuery();
                // Both cursors are primed here. more and moreUa always tell whether the current
                // row of each cursor is valid, so no column is read after the last row.
                boolean more = rs.next();
                boolean moreUa = rsUa.next();
                while (more)
                {
                    // The element id taken from the first row of a group is the key that the
                    // plugin loop and the attribute merge below compare against.
                    int id = rs.getInt(this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_ID]);
                    String name = SQLTools.getString(rs, this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_NAME]);
                    AdeptDataType dataType = AdeptDataType.valueOf(rs.getInt(this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_DATA_TYPE]));
                    String description = SQLTools.getString(rs, this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_DESCRIPTION]);
                    // The user-defined type name is only read for USERDEFINED elements. Every
                    // other data type gets null, even if the column holds a value.
                    String udtName = dataType == AdeptDataType.USERDEFINED
                        ? SQLTools.getString(rs, this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_UDT_NAME]) : null;
                    UUID iconID = null;
                    // The high half is read once only so that wasNull can tell whether the icon is
                    // set. A missing icon leaves iconID null instead of a UUID built from zeros.
                    rs.getLong(this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_ICON_ID_HIGH]);
                    if (!rs.wasNull())
                    {
                        iconID = new UUID(rs.getLong(this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_ICON_ID_HIGH]),
                            rs.getLong(this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_ICON_ID_LOW]));
                    }
                    // Unlike the icon, the identifier is not checked for NULL. getLong reads a
                    // NULL half as 0.
                    UUID identifierID = new UUID(rs.getLong(this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_IDENTIFIER_ID_HIGH]),
                        rs.getLong(this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_IDENTIFIER_ID_LOW]));
                    boolean isPublic = rs.getBoolean(this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_IS_PUBLIC]);
                    boolean isVirtual = rs.getBoolean(this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_IS_VIRTUAL]);

                    // These stay null, not empty, when the element has no plugin or attribute
                    // rows, and they are passed to the factory that way.
                    Map<String, Set<String>> supportedPlugins = null;
                    Map<String, Map<String, String>> rawPluginData = null;
                    Map<String, String> userAttributes = null;

                    // Attributes belong to this element only while the attribute cursor sits on
                    // the same id. A row for another id is left for a later element. The cursor
                    // never moves back, so the two queries must be ordered alike.
                    if (moreUa)
                    {
                        int idUa = rsUa.getInt(this.sqlConstants.COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID[0]);
                        // A smaller or larger id on the attribute cursor means no attributes for
                        // this element, and userAttributes stays null.
                        if (id == idUa)
                        {
                            userAttributes = new HashMap<>();
                            // Reads consecutive attribute rows for this element. Afterwards the
                            // cursor is on the first row of another element or past the end. A
                            // repeated key keeps the value of its last row.
                            do
                            {
                                String uaKey = rsUa.getString(this.sqlConstants.COL_DATAELEMENTUSERATTRIBUTES_ALL[3]);
                                String uaValue = SQLTools.getString(rsUa,
                                    this.sqlConstants.COL_DATAELEMENTUSERATTRIBUTES_ALL[4]);
                                userAttributes.put(uaKey, uaValue);

                                // The parent id is read again only when a row exists, so nothing
                                // is read from a cursor past its last row.
                                moreUa = rsUa.next();
                                if (moreUa)
                                {
                                    idUa = rsUa.getInt(
                                        this.sqlConstants.COL_DATAELEMENTUSERATTRIBUTES_PARENT_ID[0]);
                                }
                            }
                            while (moreUa && id == idUa);
                        }
                    }

                    // Each main row of one element carries at most one plugin data entry from the
                    // joined plugin table. The loop gathers them all and leaves rs on the next
                    // element's first row, where the outer loop then starts.
                    int newID = id;
                    do
                    {
                        String dataKey = rs.getString(this.sqlConstants.COL_DATAELEMENTPLUGINS_ALL[0]);
                        // A null data key marks an element row with no plugin entry in the join.
                        // Nothing is added, and the plugin maps stay null if this is the only row.
                        if (dataKey != null)
                        {
                            // Both maps are created together on the first plugin entry of the
                            // current element.
                            if (supportedPlugins == null || rawPluginData == null)
                            {
                                supportedPlugins = new HashMap<String, Set<String>>();
                                rawPluginData = new HashMap<String, Map<String, String>>();
                            }
                            String extensionPointID = SQLTools.getString(rs,
                                this.sqlConstants.COL_DATAELEMENTPLUGINS_ALL[3]);
                            String pluginID = SQLTools.getString(rs,
                                this.sqlConstants.COL_DATAELEMENTPLUGINS_ALL[2]);
                            // supportedPlugins groups plugin ids by extension point. A plugin
                            // listed twice under one point is kept once because the value is a
                            // set.
                            if (!supportedPlugins.containsKey(extensionPointID))
                            {
                                supportedPlugins.put(extensionPointID, new HashSet<String>());
                            }
                            supportedPlugins.get(extensionPointID).add(pluginID);

                            // rawPluginData collects key/value pairs per plugin id. It is turned
                            // into PluginData objects only after the whole group has been read.
                            if (!rawPluginData.containsKey(pluginID))
                            {
                                rawPluginData.put(pluginID, new HashMap<String, String>());
                            }
                            rawPluginData.get(pluginID).put(dataKey, SQLTools.getString(rs,
                                this.sqlConstants.COL_DATAELEMENTPLUGINS_ALL[1]));
                        }
                        // This advance is what moves the outer loop on, since the outer while has
                        // no next call of its own.
                        more = rs.next();
                        if (more)
                        {
                            newID = rs.getInt(this.sqlConstants.COL_DATAELEMENT_ALL[SQLConstants.IDX_DATAELEMENT_ALL_ID]);
                        }
                    }
                    while (more && newID == id);

                    // One PluginData per plugin id is built from its raw key/value map. With no
                    // plugin rows, the map passed on stays null.
                    Map<String, PluginData> pluginData = null;
                    if (rawPluginData != null)
                    {
                        pluginData = new HashMap<String, PluginData>();
                        for (Entry<String, Map<String, String>> dat : rawPluginData.entrySet())
                        {
                            pluginData.put(dat.getKey(), factory.createPluginData(dat.getKey(), dat.getValue()));
                        }
                    }

                    // The element is added in row order, so the list keeps the order of the main
                    // query.
                    DataElement element = factory.createDataElement(id, name, dataType, description, udtName,
                        iconID, identifierID, isPublic, isVirtual, supportedPlugins, pluginData, userAttributes);
                    res.add(element);
                }
                // On success the attribute pair is closed here and the main pair goes to
                // finishTransaction. The finally block covers both pairs when an exception skips
                // these calls.
                rsUa = this.txMgr.close(rsUa);
                stmtUa = this.txMgr.close(stmtUa);
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeQuietly(rsUa, stmtUa);
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpRead.getDataElements() exit");
        return res;
    }

    /**
     * Reads every control-flow edge of the template. The query yields one row per edge and user
     * attribute, and rows of one edge (same start and end node) must be adjacent. They are folded
     * into one StructuredEdge, with edge code and type taken from the group's first row. Example:
     * rows (3,4,a), (3,4,b), (4,5,null) give edge 3 to 4 with attributes a and b, and edge 4 to 5
     * with null attributes.
     */
    public Set<StructuredEdge> getStructuredEdges(UUID templateID, ProcessModelFactory factory)
        throws DataSourceException
    {
        logger.finer("SQLHelpRead.getStructuredEdges() entry");
        Set<StructuredEdge> res = new HashSet<>();

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_STRUCTURED_EDGES);
                stmt.setFetchSize(50);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();

                boolean more = rs.next();
                while (more)
                {
                    int startNodeID = rs.getInt(this.sqlConstants.COL_EDGE_ALL[2]);
                    int endNodeID = rs.getInt(this.sqlConstants.COL_EDGE_ALL[3]);
                    int edgeCode = rs.getInt(this.sqlConstants.COL_EDGE_ALL[4]);
                    EdgeType edgeType = EdgeType.valueOf(rs.getInt(this.sqlConstants.COL_EDGE_ALL[5]));
                    Map<String, String> userAttributes = null;

                    // Only the start and end node ids identify a group. Two adjacent rows for the
                    // same node pair merge even if their edge code or type differ.
                    int newStartNodeID = startNodeID, newEndNodeID = endNodeID;

                    do
                    {
                        // A null attribute key comes from an edge with no attribute rows, and
                        // userAttributes then stays null.
                        String uaKey = rs.getString(this.sqlConstants.COL_EDGEUSERATTRIBUTES_ALL[4]);
                        if (uaKey != null)
                        {
                            if (userAttributes == null)
                            {
                                userAttributes = new HashMap<>();
                            }
                            String uaValue = SQLTools.getString(rs,
                                this.sqlConstants.COL_EDGEUSERATTRIBUTES_ALL[5]);
                            userAttributes.put(uaKey, uaValue);
                        }
                        // Moving forward inside the group loop is what moves the outer loop on. On
                        // exit rs is on the next edge's first row or past the end.
                        more = rs.next();
                        if (more)
                        {
                            newStartNodeID = rs.getInt(this.sqlConstants.COL_EDGE_ALL[2]);
                            newEndNodeID = rs.getInt(this.sqlConstants.COL_EDGE_ALL[3]);
                        }
                    }
                    while (more && newStartNodeID == startNodeID && newEndNodeID == endNodeID);

                    Edge edge = factory.createEdge(edgeType, edgeCode, userAttributes);
                    // Results go into a HashSet, so the returned edges have no order, and edges
                    // equal by their own equals collapse.
                    res.add(factory.createStructuredEdge(edge, startNodeID, endNodeID));
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpRead.getStructuredEdges() exit");
        return res;
    }

    /**
     * Reads the data edges of a template and gives each a connector id on its node. Rows come
     * grouped by node, data element and access type, one row per user attribute. A named parameter
     * is looked up on its node from nodeIDNodeMapping. An unnamed or unmapped edge gets a fresh id
     * from nextConnectorID, which is updated in place, and a disabled one is added to
     * disabledConnectors. Both maps come from getTemplate, so this must run after getNodes and the
     * counter set-up there.
     */
    public Set<StructuredDataEdge> getStructuredDataEdges(UUID templateID,
        Map<Integer, Node> nodeIDNodeMapping, Map<Integer, List<Integer>> disabledConnectors,
        Map<Integer, Integer> nextConnectorID, ProcessModelFactory factory) throws DataSourceException
    {
        logger.finer("SQLHelpRead.getStructuredDataEdges() entry");
        Set<StructuredDataEdge> res = new HashSet<>();

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_DATA_EDGES);
                stmt.setFetchSize(50);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();

                boolean more = rs.next();
                while (more)
                {
                    int nodeID = rs.getInt(this.sqlConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_NODE_ID]);
                    int dataElementID = rs.getInt(this.sqlConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_DATA_ELEMENT_ID]);
                    AccessType accessType = AccessType.valueOf(rs.getInt(this.sqlConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_ACCESS_TYPE]));
                    boolean isOptional = rs.getBoolean(this.sqlConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_IS_OPTIONAL]);
                    boolean connectorDisabled = rs.getBoolean(this.sqlConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_CONNECTOR_DISABLED]);
                    String parameterName = rs.getString(this.sqlConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_PARAMETER_NAME]);
                    Map<String, String> userAttributes = null;

                    // The group key is node, data element and access type together. The other
                    // columns come from the first row of each group.
                    int newNodeID = nodeID, newDataElementID = dataElementID;
                    AccessType newAccessType = accessType;
                    do
                    {
                        // Attribute columns are null for edges with no attributes, and
                        // userAttributes then stays null.
                        String uaKey = rs.getString(this.sqlConstants.COL_DATAEDGEUSERATTRIBUTES_ALL[5]);
                        if (uaKey != null)
                        {
                            if (userAttributes == null)
                            {
                                userAttributes = new HashMap<>();
                            }
                            String uaValue = SQLTools.getString(rs,
                                this.sqlConstants.COL_DATAEDGEUSERATTRIBUTES_ALL[6]);
                            userAttributes.put(uaKey, uaValue);
                        }
                        // After this loop rs is on the first row of the next edge, so the outer
                        // loop needs no next call.
                        more = rs.next();
                        if (more)
                        {
                            newNodeID = rs.getInt(this.sqlConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_NODE_ID]);
                            newDataElementID = rs.getInt(this.sqlConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_DATA_ELEMENT_ID]);
                            newAccessType = AccessType
                                .valueOf(rs.getInt(this.sqlConstants.COL_DATAEDGE_ALL[SQLConstants.IDX_DATAEDGE_ALL_ACCESS_TYPE]));
                        }
                    }
                    while (more && newNodeID == nodeID && newDataElementID == dataElementID
                        && newAccessType == accessType);

                    // The node comes from the mapping getNodes filled. It is only used when a
                    // parameter name is present.
                    Node node = nodeIDNodeMapping.get(nodeID);

                    // Integer.MIN_VALUE is the 'no connector' value, both for an edge without a
                    // parameter name and for that same value returned by getConnector.
                    int connectorID;
                    if (parameterName == null)
                    {
                        connectorID = Integer.MIN_VALUE;
                    }
                    else
                    {
                        connectorID = node.getConnector(parameterName, accessType);
                    }
                    // Allocation takes the node's next free id and bumps the counter, so unmapped
                    // edges of one node get consecutive ids. Example: nextConnectorID maps node 7
                    // to 4. The first unmapped edge gets 4, the next gets 5, and the map then
                    // holds 6.
                    if (connectorID == Integer.MIN_VALUE)
                    {
                        connectorID = nextConnectorID.get(nodeID);
                        nextConnectorID.put(nodeID, connectorID + 1);
                        // Only freshly allocated connectors are added to the disabled list here.
                        // The node's list is created on first use and stored in the shared map.
                        if (connectorDisabled)
                        {
                            List<Integer> dis = disabledConnectors.get(nodeID);
                            if (dis == null)
                            {
                                dis = new ArrayList<Integer>();
                                disabledConnectors.put(nodeID, dis);
                            }
                            dis.add(connectorID);
                        }
                    }
                    else
                        if (disabledConnectors.containsKey(nodeID)
                            && connectorDisabled != disabledConnectors.get(nodeID).contains(connectorID))
                        {
                            // A mapped connector's disabled flag must agree with the
                            // disabledConnectors entries getNodes built from the parameters. If
                            // the node has a list and the flag differs from membership, reading
                            // stops with DataSourceException naming node, data element, parameter
                            // and template. A node with no list is not checked.
                            String msg = "Inconsistent connector mapping of DataEdge (node %s, dataElement %s) and parameter %s of template %s!";
                            msg = String.format(msg, nodeID, dataElementID, parameterName, templateID);
                            throw new DataSourceException(msg);
                        }

                    // The structured edge ties the data edge to node, connector and data element
                    // by id only. Equal results collapse in the returned set.
                    DataEdge dataEdge = factory.createDataEdge(accessType, isOptional, userAttributes);
                    res.add(factory.createStructuredDataEdge(dataEdge, nodeID, connectorID, dataElementID));
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }

        logger.finer("SQLHelpRead.getStructuredDataEdges() exit");
        return res;
    }

    /**
     * Builds the Activity stored for one node. It reads, in order, its configuration and test
     * configuration, its class path entries, the origins of locally overridden attributes and the
     * activity row. When that row flags a decision activity, it also reads the decision parameter,
     * the plugins and user attributes of each decision statement, and the statements grouped by
     * edge code. The activity is then wrapped with createDecisionActivity. The remaining arguments
     * come from getEBP and are passed through. parameters must hold READ and WRITE sets.
     */
    public Activity getActivity(UUID templateID, int nodeID,
        Map<AccessType, Set<ProcessModelParameter>> parameters, PluginDataContainer pluginData,
        ExecutionControlProperties ecp, Map<String, String> userAttributes, ProcessModelFactory factory)
        throws DataSourceException
    {
        logger.finer("SQLHelpRead.getActivity() entry");
        Activity res;

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                // Six maps split configuration entries by kind, three for the configuration and
                // three for the test configuration. The two sets collect the keys whose value is
                // fixed.
                Map<String, String> confValues = new HashMap<>();
                Map<String, String> confFromParameter = new HashMap<>();
                Map<String, String> confFromConf = new HashMap<>();
                Map<String, String> testConfValues = new HashMap<>();
                Map<String, String> testConfFromParameter = new HashMap<>();
                Map<String, String> testConfFromConf = new HashMap<>();
                Set<String> confFixed = new HashSet<>();
                Set<String> testConfFixed = new HashSet<>();

                // Select configuration
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_EBP_CONFIGURATION);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_CONFIGURATION_ENTRIES);
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());

                rs = stmt.executeQuery();
                // Column 4 holds the entry kind, 5 the key and 6 the value. A later row with the
                // same key and kind overwrites the earlier value.
                while (rs.next())
                {
                    int type = rs.getInt(4);
                    switch (type)
                    {
                        case SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_VALUE:
                            confValues.put(SQLTools.getString(rs, 5), SQLTools.getString(rs, 6));
                            break;
                        case SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_FROM_PARAMETER:
                            confFromParameter.put(SQLTools.getString(rs, 5), SQLTools.getString(rs, 6));
                            break;
                        case SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_FROM_CONFIGURATION:
                            confFromConf.put(SQLTools.getString(rs, 5), SQLTools.getString(rs, 6));
                            break;
                        case SQLConstants.CONFIGURATION_TYPE_TESTCONFIGURATION_VALUE:
                            testConfValues.put(SQLTools.getString(rs, 5), SQLTools.getString(rs, 6));
                            break;
                        case SQLConstants.CONFIGURATION_TYPE_TESTCONFIGURATION_FROM_PARAMETER:
                            testConfFromParameter.put(SQLTools.getString(rs, 5), SQLTools.getString(rs, 6));
                            break;
                        case SQLConstants.CONFIGURATION_TYPE_TESTCONFIGURATION_FROM_CONFIGURATION:
                            testConfFromConf.put(SQLTools.getString(rs, 5), SQLTools.getString(rs, 6));
                            break;
                        // Unknown kinds are logged at INFO and skipped, but their fixed flag is
                        // still read below.
                        default:
                        {
                            String msg = String.format("Unexpected configuration type '%d' found!", type);
                            this.logger.info(msg);
                            break;
                        }
                    }
                    // Column 7 is the fixed flag. Keys of the three CONFIGURATION kinds go to
                    // confFixed. Any other kind, test and unknown kinds alike, goes to
                    // testConfFixed.
                    if (rs.getBoolean(7))
                    {
                        if (type == SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_FROM_CONFIGURATION || type == SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_FROM_PARAMETER || type == SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_VALUE)
                        {
                            confFixed.add(SQLTools.getString(rs, 5));
                        }
                        else
                        {
                            testConfFixed.add(SQLTools.getString(rs, 5));
                        }
                    }
                }
                // Closing each pair before the next prepare keeps one pair open at a time, so the
                // finally block only has to handle the pair that is live when an exception occurs.
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);
                ActivityConfiguration configuration = factory.createActivityConfiguration(confValues,
                    confFromParameter, confFromConf, confFixed);

                ActivityConfiguration testConfiguration = factory.createActivityConfiguration(testConfValues,
                    testConfFromParameter, testConfFromConf, testConfFixed);

                // Select classpath
                Map<ActivityModelEntityType, SortedMap<Integer, String>> classPathTemp = new HashMap<>();
                // For each entity type the entries sit in a TreeMap keyed by the position in
                // column 5, so they come out in position order however the rows arrive. Example:
                // rows (T, 2, b.jar) then (T, 1, a.jar) give T the list [a.jar, b.jar]. A repeated
                // position keeps the last path.
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_ACTIVITY_CLASSPATH);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ACTIVITY_CLASSPATH);
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // The entity type code in column 4 is narrowed to a byte for the enum lookup.
                    // Column 6 holds the path.
                    ActivityModelEntityType amet = ActivityModelEntityType.valueOf((byte) rs.getInt(4));
                    if (!classPathTemp.containsKey(amet))
                    {
                        classPathTemp.put(amet, new TreeMap<Integer, String>());
                    }
                    classPathTemp.get(amet).put(rs.getInt(5), SQLTools.getString(rs, 6));
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);
                // Every entity type gets a list, empty when it has no rows, so the factory finds a
                // key for each type.
                Map<ActivityModelEntityType, List<String>> separatedClassPath = new HashMap<>();
                for (ActivityModelEntityType amet : ActivityModelEntityType.values())
                {
                    separatedClassPath.put(amet, new ArrayList<String>());
                }
                for (Entry<ActivityModelEntityType, SortedMap<Integer, String>> entry : classPathTemp
                    .entrySet())
                {
                    for (Entry<Integer, String> classPath : entry.getValue().entrySet())
                    {
                        separatedClassPath.get(entry.getKey()).add(classPath.getValue());
                    }
                }

                // Select OverriddenAttributes
                Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins = new HashMap<>();
                // Maps each locally overridden attribute (column 4) to the entity type it comes
                // from (column 5). A repeated attribute keeps the last row's origin.
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_ACTIVITY_ATTRIBUTE_ORIGINS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ACTIVITY_ATTRIBUTE_ORIGIN);
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    attributeOrigins.put(LocallyOverrideableActivityAttribute.valueOf((byte) rs.getInt(4)),
                        ActivityModelEntityType.valueOf((byte) rs.getInt(5)));
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                // Finally select Activity attributes :
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_ACTIVITY);
                // One activity row is expected for node and template. With none, reading stops
                // with DataSourceException.
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();

                if (rs.next())
                {
                    UUID iconID = null;
                    // Probe read: only wasNull matters, so an unset icon yields null rather than a
                    // UUID of zeros.
                    rs.getLong(11);
                    if (!rs.wasNull())
                    {
                        iconID = new UUID(rs.getLong(11), rs.getLong(12));
                    }

                    // Fixed column positions of the activity query are combined with the class
                    // path, attribute origins, both configurations and the caller's parameters,
                    // plugins, execution control properties and attributes.
                    res = factory.createActivity(new UUID(rs.getLong(4), rs.getLong(5)),
                        SQLTools.getString(rs, 9), SQLTools.getString(rs, 16), rs.getString(7),
                        SQLTools.getString(rs, 6), SQLTools.getString(rs, 8), SQLTools.getString(rs, 13),
                        separatedClassPath, ClassLoaderUsage.valueOf(rs.getByte(15)), rs.getBytes(20),
                        SQLTools.getString(rs, 10), ecp, rs.getBoolean(19), rs.getBoolean(18), iconID,
                        attributeOrigins, configuration, testConfiguration,
                        ParameterChangePolicy.valueOf(rs.getByte(17)),
                        parameters.get(AccessType.READ), parameters.get(AccessType.WRITE), pluginData,
                        userAttributes);

                    // Column 14 flags a decision activity. The plain activity just built is then
                    // wrapped, not read again.
                    if (rs.getBoolean(14))
                    { // is DecisionActivity
                        rs = this.txMgr.close(rs);
                        stmt = this.txMgr.close(stmt);

                        ProcessModelParameter decisionParameter = null;
                        // The fourth parameter asks for the flagged decision parameter. Its first
                        // row must exist and have WRITE access, otherwise DataSourceException.
                        stmt = con.prepareStatement(this.readConstants.SQL_TPL_FIND_DECISION_PARAMETER);
                        stmt.setInt(1, nodeID);
                        stmt.setLong(2, templateID.getMostSignificantBits());
                        stmt.setLong(3, templateID.getLeastSignificantBits());
                        stmt.setBoolean(4, true);
                        rs = stmt.executeQuery();

                        String msg;

                        if (rs.next())
                        {
                            AccessType access = AccessType.valueOf(rs.getInt(1));
                            if (access != AccessType.WRITE)
                            {
                                msg = "The decision parameter of the decision activity of node %s of template %s is no output parameter!";
                                msg = String.format(msg, nodeID, templateID);
                                throw new DataSourceException(msg);
                            }
                            String decisionParameterName = SQLTools.getString(rs, 2);
                            rs = this.txMgr.close(rs);
                            stmt = this.txMgr.close(stmt);
                            // The row only names the parameter. The object is taken from the WRITE
                            // set passed in, matched by name, and the first match wins.
                            for (ProcessModelParameter param : parameters.get(AccessType.WRITE))
                            {
                                if (param.getName().equals(decisionParameterName))
                                {
                                    decisionParameter = param;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            msg = "Could not find decision parameter of decision activity on node %s in template %s.";
                            msg = String.format(msg, nodeID, templateID);
                            throw new DataSourceException(msg);
                        }
                        // A name with no matching WRITE parameter is an error too, so a decision
                        // activity never gets a null decision parameter.
                        if (decisionParameter == null)
                        {
                            msg = "Could not find instance of decision parameter of node %s of template %s !";
                            msg = String.format(msg, nodeID, templateID);
                            throw new DataSourceException(msg);
                        }

                        // Three maps, keyed by decision statement id, collect plugin support,
                        // plugin data and user attributes before the statements are built.
                        Map<Long, Map<String, Set<String>>> dssSuppPlugins = new HashMap<>();
                        Map<Long, Map<String, PluginData>> dssPluginData = new HashMap<>();
                        Map<Long, Map<String, String>> dssUserAttr = new HashMap<>();
                        // Select DssPlugins :
                        stmt = con.prepareStatement(this.readConstants.SQL_TPL_DEC_STATEMENT_PLUGINS);
                        // The template id is bound before the node id here, unlike in the other
                        // queries of this method.
                        stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
                        stmt.setLong(1, templateID.getMostSignificantBits());
                        stmt.setLong(2, templateID.getLeastSignificantBits());
                        stmt.setInt(3, nodeID);
                        rs = stmt.executeQuery();

                        // Rows must come grouped by statement id in column 1. The inner loop reads
                        // a whole group, and it tests more first so that getLong is never called
                        // after the last row. Columns 2 and 3 hold plugin id and extension point,
                        // and 4 and 5 hold data key and value.
                        boolean more = rs.next();
                        while (more)
                        {
                            Map<String, Set<String>> suppPlugins = new HashMap<>();
                            Map<String, Map<String, String>> rawPluginData = new HashMap<>();
                            long dId = rs.getLong(1);
                            while (more && dId == rs.getLong(1))
                            {
                                String pluginId = SQLTools.getString(rs, 2);
                                String extPoint = SQLTools.getString(rs, 3);
                                if (!suppPlugins.containsKey(extPoint))
                                {
                                    suppPlugins.put(extPoint, new HashSet<String>());
                                }
                                suppPlugins.get(extPoint).add(pluginId);
                                if (!rawPluginData.containsKey(pluginId))
                                {
                                    rawPluginData.put(pluginId, new HashMap<String, String>());
                                }
                                rawPluginData.get(pluginId).put(SQLTools.getString(rs, 4),
                                    SQLTools.getString(rs, 5));

                                more = rs.next();
                            }
                            // PluginData objects are built per plugin once the group is complete,
                            // and both maps get an entry for this statement id.
                            Map<String, PluginData> pd = new HashMap<>();
                            for (Entry<String, Map<String, String>> entry : rawPluginData.entrySet())
                            {
                                pd.put(entry.getKey(), factory.createPluginData(entry.getKey(),
                                    entry.getValue()));
                            }
                            dssSuppPlugins.put(dId, suppPlugins);
                            dssPluginData.put(dId, pd);
                        }
                        rs = this.txMgr.close(rs);
                        stmt = this.txMgr.close(stmt);

                        // Select DssUas :
                        stmt = con.prepareStatement(this.readConstants.SQL_TPL_DEC_STATEMENT_UAS);
                        // Same grouping by statement id as the plugin query. A statement with no
                        // rows gets no entry, so its lookups below return null.
                        stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
                        stmt.setLong(1, templateID.getMostSignificantBits());
                        stmt.setLong(2, templateID.getLeastSignificantBits());
                        stmt.setInt(3, nodeID);
                        rs = stmt.executeQuery();

                        more = rs.next();
                        while (more)
                        {
                            Map<String, String> userAttr = new HashMap<>();
                            long dId = rs.getLong(1);
                            while (more && dId == rs.getLong(1))
                            {
                                userAttr.put(SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));

                                more = rs.next();
                            }
                            dssUserAttr.put(dId, userAttr);
                        }
                        rs = this.txMgr.close(rs);
                        stmt = this.txMgr.close(stmt);

                        Map<Long, Collection<DecisionStatement>> decisionMapping = new HashMap<>();

                        stmt = con.prepareStatement(this.readConstants.SQL_TPL_DECISION_ACTIVITY_STATEMENT);
                        stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_DECISIONS);
                        stmt.setInt(1, nodeID);
                        stmt.setLong(2, templateID.getMostSignificantBits());
                        stmt.setLong(3, templateID.getLeastSignificantBits());
                        rs = stmt.executeQuery();

                        // Column 7 is the edge code that groups statements, and column 4 is the
                        // statement id linking to the maps above. Several statements can share an
                        // edge code and keep row order within it.
                        while (rs.next())
                        {
                            long edgeCode = rs.getLong(7);
                            long dId = rs.getLong(4);
                            if (!decisionMapping.containsKey(edgeCode))
                            {
                                decisionMapping.put(edgeCode, new ArrayList<DecisionStatement>());
                            }

                            // A statement without plugins or attributes gets null from these
                            // lookups. Columns 5 and 6 give its two strings in query order.
                            DecisionStatement stat = factory.createDecisionStatement(SQLTools.getString(rs, 5),
                                SQLTools.getString(rs, 6), dId, dssSuppPlugins.get(dId), dssPluginData.get(dId),
                                dssUserAttr.get(dId));

                            decisionMapping.get(edgeCode).add(stat);
                        }
                        rs = this.txMgr.close(rs);
                        stmt = this.txMgr.close(stmt);
                        // The wrapped result replaces res, so the method returns the decision
                        // activity.
                        res = factory.createDecisionActivity(res, decisionParameter, decisionMapping);
                    }
                }
                else
                {
                    String msg = "Could not find Activity-EBP of node %s of template %s.";
                    msg = String.format(msg, nodeID, templateID);
                    throw new DataSourceException(msg);
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpRead.getActivity() exit");
        return res;
    }

    /**
     * Builds the subprocess EBP stored for one node. It reads the plain and test configuration
     * values, then the subprocess row with the referenced template, the subprocess kind and a
     * variable-parallelism flag. An embedded subprocess loads the referenced template in full
     * through getTemplate under the same top-level id, and other kinds only keep the reference.
     * With variable parallelism, the inner process gets its own user attributes and plugins and is
     * wrapped in a variable-parallelism EBP, which receives the caller's ones.
     */
    public ExecutableBusinessProcess getSubprocess(UUID topLevelTemplateID, UUID templateID, int nodeID,
        Map<AccessType, Set<ProcessModelParameter>> parameters, PluginDataContainer pluginData,
        ExecutionControlProperties ecp, Map<String, String> userAttributes, ProcessModelFactory factory)
        throws DataSourceException
    {
        logger.finer("SQLHelpRead.getSubprocess() entry");
        ExecutableBusinessProcess res;

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtUA = null;
        ResultSet rsUA = null;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                Map<String, String> confValues = new HashMap<>();
                Set<String> confFixed = new HashSet<>();
                Map<String, String> testConfValues = new HashMap<>();
                Set<String> testConfFixed = new HashSet<>();

                stmt = con.prepareStatement(this.readConstants.SQL_TPL_EBP_CONFIGURATION);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_CONFIGURATION_ENTRIES);
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());

                rs = stmt.executeQuery();
                // Only the two plain VALUE kinds are kept here. Parameter- and
                // configuration-derived kinds and unknown kinds are skipped without logging,
                // unlike in getActivity.
                while (rs.next())
                {
                    int type = rs.getInt(4);

                    if (type == SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_VALUE)
                    {
                        confValues.put(SQLTools.getString(rs, 5), SQLTools.getString(rs, 6));
                        // Column 7 marks the key as fixed. It is only checked for the kinds kept.
                        if (rs.getBoolean(7))
                        {
                            confFixed.add(SQLTools.getString(rs, 5));
                        }
                    }
                    else
                        if (type == SQLConstants.CONFIGURATION_TYPE_TESTCONFIGURATION_VALUE)
                        {
                            testConfValues.put(SQLTools.getString(rs, 5), SQLTools.getString(rs, 6));
                            if (rs.getBoolean(7))
                            {
                                testConfFixed.add(SQLTools.getString(rs, 5));
                            }
                        }
                }

                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                Configuration configuration = factory.createConfiguration(confValues, confFixed);
                Configuration testConfiguration = factory.createConfiguration(testConfValues, testConfFixed);

                stmt = con.prepareStatement(this.readConstants.SQL_TPL_SUBPROCESS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();

                if (rs.next())
                {
                    // Column 6 flags variable parallelism, columns 4 and 5 hold the referenced
                    // template id, and column 7 holds the subprocess kind.
                    boolean isVarPar = rs.getBoolean(6);
                    UUID referencedID = new UUID(rs.getLong(4), rs.getLong(5));
                    int type = rs.getInt(7);

                    // The pair is closed before the optional nested reads because those reuse stmt
                    // and rs.
                    rs = this.txMgr.close(rs);
                    stmt = this.txMgr.close(stmt);

                    // By default the inner process takes the caller's attributes and plugins. Only
                    // the variable-parallelism case replaces them.
                    Map<String, String> lwpUserAttributes = userAttributes;
                    PluginDataContainer lwpPluginDataContainer = pluginData;

                    if (isVarPar)
                    {
                        lwpUserAttributes = new HashMap<>();

                        // User Attributes
                        stmtUA = con.prepareStatement(this.readConstants.SQL_TPL_EBP_UAS);
                        // These two queries are the ones getEBP runs, but with true bound as the
                        // fourth parameter instead of false.
                        stmtUA.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
                        stmtUA.setInt(1, nodeID);
                        stmtUA.setLong(2, templateID.getMostSignificantBits());
                        stmtUA.setLong(3, templateID.getLeastSignificantBits());
                        stmtUA.setBoolean(4, true);
                        rsUA = stmtUA.executeQuery();
                        // Columns 5 and 6 hold key and value. A repeated key keeps the last value.
                        while (rsUA.next())
                        {
                            lwpUserAttributes.put(SQLTools.getString(rsUA, 5), SQLTools.getString(rsUA, 6));
                        }
                        rsUA = this.txMgr.close(rsUA);
                        stmtUA = this.txMgr.close(stmtUA);

                        // Plugins
                        Map<String, Set<String>> lwpSupportedPlugins = new HashMap<>();
                        Map<String, Map<String, String>> lwpPluginData = new HashMap<>();
                        stmt = con.prepareStatement(this.readConstants.SQL_TPL_EBP_PLUGINS);
                        stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
                        stmt.setInt(1, nodeID);
                        stmt.setLong(2, templateID.getMostSignificantBits());
                        stmt.setLong(3, templateID.getLeastSignificantBits());
                        stmt.setBoolean(4, true);
                        rs = stmt.executeQuery();
                        // Column 4 is the plugin id and column 5 the extension point. Every row
                        // also adds a key/value pair from columns 6 and 7.
                        while (rs.next())
                        {
                            String extensionPointID = SQLTools.getString(rs, 5);
                            String pluginID = SQLTools.getString(rs, 4);
                            if (!lwpSupportedPlugins.containsKey(extensionPointID))
                            {
                                lwpSupportedPlugins.put(extensionPointID, new HashSet<String>());
                            }
                            lwpSupportedPlugins.get(extensionPointID).add(pluginID);

                            if (!lwpPluginData.containsKey(pluginID))
                            {
                                lwpPluginData.put(pluginID, new HashMap<String, String>());
                            }
                            lwpPluginData.get(pluginID).put(SQLTools.getString(rs, 6),
                                SQLTools.getString(rs, 7));
                        }
                        rs = this.txMgr.close(rs);
                        stmt = this.txMgr.close(stmt);
                        Map<String, PluginData> lwpRealPluginData = new HashMap<>();
                        for (Entry<String, Map<String, String>> pdEntry : lwpPluginData.entrySet())
                        {
                            lwpRealPluginData.put(pdEntry.getKey(),
                                factory.createPluginData(pdEntry.getKey(), pdEntry.getValue()));
                        }
                        lwpPluginDataContainer = factory.createPluginDataContainer(lwpSupportedPlugins,
                            lwpRealPluginData);
                    }

                    // For an embedded kind, the referenced template is read as embedded, so the
                    // created template carries topLevelTemplateID as its id. This runs a complete
                    // getTemplate, with its own transaction calls, inside this one.
                    if (type == SQLConstants.SUBPROCESS_TYPE_EMBEDDED)
                    {
                        Template embedded = getTemplate(topLevelTemplateID, referencedID, true, factory);
                        res = factory.createEmbeddedProcess(embedded, topLevelTemplateID, referencedID,
                            configuration, testConfiguration, ecp, lwpPluginDataContainer, lwpUserAttributes);
                    }
                    else
                    {
                        // Other kinds keep only the referenced id. The fork flag is true only for
                        // SUBPROCESS_TYPE_FORK.
                        res = factory.createReferencedProcess(referencedID,
                            type == SQLConstants.SUBPROCESS_TYPE_FORK, configuration,
                            testConfiguration, ecp, parameters.get(AccessType.READ),
                            parameters.get(AccessType.WRITE), lwpPluginDataContainer, lwpUserAttributes);
                    }

                    // Variable parallelism wraps the process just built. The cast below needs the
                    // factory to have returned a LightWeightProcess in both branches.
                    if (isVarPar)
                    {
                        Set<ProcessModelParameter> varParInputParams = new HashSet<>();
                        Set<ProcessModelParameter> indexedInputParams = new HashSet<>();
                        Set<ProcessModelParameter> varParOutputParams = new HashSet<>();

                        Map<AccessType, Map<ProcessModelParameter, Boolean>> indexedParameters = new HashMap<>();
                        indexedParameters.put(AccessType.READ, new HashMap<ProcessModelParameter, Boolean>());
                        indexedParameters.put(AccessType.WRITE,
                            new HashMap<ProcessModelParameter, Boolean>());
                        // parameters is passed as null and only indexedParameters is requested, so
                        // this call yields only the node's indexed READ and WRITE parameters.
                        getParameters(templateID, nodeID, null, indexedParameters, factory);

                        for (Entry<AccessType, Map<ProcessModelParameter, Boolean>> paramsEntry : indexedParameters
                            .entrySet())
                        {
                            AccessType accessType = paramsEntry.getKey();
                            for (Entry<ProcessModelParameter, Boolean> paramEntry : paramsEntry.getValue()
                                .entrySet())
                            {
                                ProcessModelParameter param = paramEntry.getKey();
                                // Indexed inputs go into both sets. indexedInputParams marks them
                                // as indexed, and varParInputParams is the full input set.
                                if (accessType == AccessType.READ)
                                {
                                    varParInputParams.add(param);
                                    indexedInputParams.add(param);
                                }
                                else
                                {
                                    varParOutputParams.add(param);
                                }
                            }
                        }

                        // Caller inputs are added unless an indexed input has the same name, in
                        // which case the indexed one is kept. Example: indexed input items and
                        // caller inputs items and limit give inputs {items (indexed), limit}.
                        Set<String> namesOfVarParInputParameters = new HashSet<>();

                        for (ProcessModelParameter param : varParInputParams)
                        {
                            namesOfVarParInputParameters.add(param.getName());
                        }

                        for (ProcessModelParameter param : parameters.get(AccessType.READ))
                        {
                            if (!namesOfVarParInputParameters.contains(param.getName()))
                            {
                                varParInputParams.add(param);
                            }
                        }

                        // The outer EBP receives the caller's plugin data and user attributes,
                        // while the inner process got the node's variable-parallelism ones.
                        // Outputs are only the indexed WRITE parameters.
                        res = factory.createVariableParallelismEBP((LightWeightProcess) res,
                            indexedInputParams, configuration, testConfiguration, ecp, varParInputParams,
                            varParOutputParams, pluginData, userAttributes);
                    }
                }
                else
                {
                    String msg = "Could not find Subprocess-EBP of node %s of template %s.";
                    msg = String.format(msg, nodeID, templateID);
                    throw new DataSourceException(msg);
                }
                // Every pair has already been closed at this point, so the no-argument finish is
                // used.
                this.txMgr.finishTransaction();
            }
            finally
            {
                this.txMgr.closeQuietly(rsUA, stmtUA);
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpRead.getSubprocess() exit");
        return res;
    }

    /**
     * Collects templates that reference templateId, directly or through chains of references. A
     * temporary recursion table is built over the template reference view, starting at references
     * to templateId whose kind matches refMask. Instantiable templates from it go straight into
     * the result. The others are checked in batches with the SQL_TPL_UNFINISHED_INSTANCES_FOR_TPL
     * query, which adds whatever ids it returns. The recursion table is dropped before the
     * transaction finishes.
     */
    public Set<UUID> findReferencingInstantiableTemplates(UUID templateId, int refMask)
                    throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.findReferencingInstantiableTemplates() entry");
        Set<UUID> ret = new HashSet<UUID>();
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(false);
            try
            {
                // Columns copied into the recursion table: the template key, the referenced id,
                // the reference kind and the two instantiability flags.
                String[] selectAttributes = new String[] { this.sqlConstants.COL_TEMPLATE_PK[0],
                                                           this.sqlConstants.COL_TEMPLATE_PK[1],
                                                           this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH],
                                                           this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW],
                                                           this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE],
                                                           this.sqlConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TL_INSTANTIABLE],
                                                           this.sqlConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_SP_INSTANTIABLE] };
                // The first two connections link a row to rows whose referenced template is the
                // parent row's template, so each level goes one referencing step further. The
                // third compares the top-level instantiable column with NULL through IS.
                ParentToChildConnection[] parentToChildCons = new ParentToChildConnection[3];

                parentToChildCons[0] = new ParentToChildConnection(this.sqlConstants.COL_TEMPLATE_PK[0],
                    "=", this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH]);
                parentToChildCons[1] = new ParentToChildConnection(this.sqlConstants.COL_TEMPLATE_PK[1],
                    "=", this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW]);
                parentToChildCons[2] = new ParentToChildConnection(
                    this.sqlConstants.COL_TEMPLATESTATUS_ALL[SQLConstants.IDX_TEMPLATESTATUS_ALL_TL_INSTANTIABLE], "IS", "NULL", false);

                // The start condition is text with the id halves written in as numbers, followed
                // by the kind filter. refMask must select at least one kind, since the filter is
                // appended after AND.
                StringBuilder recWhere = new StringBuilder();
                recWhere.append(this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH]);
                recWhere.append(" = ");
                recWhere.append(templateId.getMostSignificantBits());
                recWhere.append(" AND ");
                recWhere.append(this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW]);
                recWhere.append(" = ");
                recWhere.append(templateId.getLeastSignificantBits());
                recWhere.append(" AND ");
                recWhere.append(getWhereForTemplateKindMask(this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE],
                    refMask));

                // The returned table name feeds the recursive query and the follow-up query, and
                // the table is dropped with dropRecursionTable afterwards.
                String recTableName = con.createRecursionTable(selectAttributes, null,
                    this.sqlConstants.VIEW_ALL_TEMPLATE_REFERENCES, recWhere.toString(), parentToChildCons);

                String query = String.format(this.readConstants.SQL_TPL_REFERENCING_TEMPLATES_RECURSION,
                    recTableName);

                stmt = con.prepareStatement(query);
                Set<UUID> checkRunnings = new HashSet<UUID>();
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    UUID id = new UUID(rs.getLong(1), rs.getLong(2));

                    // getBoolean returns false for SQL NULL, so a missing flag counts as not
                    // instantiable. Either flag being true is enough to add the template.
                    Boolean tlInstantiable = rs.getBoolean(3);
                    Boolean spInstantiable = rs.getBoolean(4);
                    if (tlInstantiable || spInstantiable)
                    {
                        ret.add(id);
                    }
                    else
                    {
                        // Templates that are not instantiable are only reported if the follow-up
                        // query returns them.
                        checkRunnings.add(id);
                    }
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                if (checkRunnings.size() > 0)
                {
                    UUID[] templs = checkRunnings.toArray(new UUID[checkRunnings.size()]);

                    int i = 0;

                    // The template gets the template table and key columns. The fourth argument
                    // inserts a %1$s placeholder, which the batched preparation below fills with
                    // the id condition.
                    query = String.format(this.readConstants.SQL_TPL_UNFINISHED_INSTANCES_FOR_TPL,
                        this.sqlConstants.TABLE_TEMPLATE, this.sqlConstants.COL_TEMPLATE_PK[0],
                        this.sqlConstants.COL_TEMPLATE_PK[1], " AND (%1$s)");

                    // Key columns qualified with the rec alias the query text uses.
                    String colH = String.format("rec.%s", this.sqlConstants.COL_TEMPLATE_PK[0]);
                    String colL = String.format("rec.%s", this.sqlConstants.COL_TEMPLATE_PK[1]);

                    // Batching: each prepareInStatement call covers ids from i on and returns
                    // where the next batch starts, so the loop ends once every id is covered.
                    while (i < templs.length)
                    {
                        Pair<PreparedStatement, Integer> pair = prepareInStatement(con, query, colH, colL,
                            templs, i);
                        i = pair.getSecond();

                        stmt = pair.getFirst();
                        stmt.setFetchSize(1000);

                        rs = stmt.executeQuery();
                        while (rs.next())
                        {
                            UUID id = new UUID(rs.getLong(1), rs.getLong(2));
                            ret.add(id);
                        }

                        rs = this.txMgr.close(rs);
                        stmt = this.txMgr.close(stmt);
                    }
                }

                // Dropped once both queries are done with it, before finishTransaction.
                con.dropRecursionTable(recTableName);
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }

        this.logger.finer("SQLHelpRead.findInstantiableReferencingTemplates() exit");
        return ret;
    }

    /**
     * Collects templates reachable from templateId by following its subprocess references,
     * directly or through chains, whose instantiability flag equals findInstantiable. A forked
     * reference is judged by the referenced template's top-level flag, and any other reference by
     * its subprocess flag. When findInstantiable is true, the ids the
     * SQL_TPL_UNFINISHED_INSTANCES_FOR_TPL query returns over the recursion table are added as
     * well.
     */
    public Set<UUID> findReferencedInstantiableTemplates(UUID templateId, boolean findInstantiable)
        throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.findReferencedInstantiableTemplates() entry");
        Set<UUID> ret = new HashSet<UUID>();
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(false);
            try
            {
                // The two quoted names go into the recursion table's select list as they stand,
                // next to the key, referenced id and kind columns.
                String[] selectAttributes = new String[] { this.sqlConstants.COL_TEMPLATE_PK[0],
                                                           this.sqlConstants.COL_TEMPLATE_PK[1],
                                                           this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH],
                                                           this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW],
                                                           this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE],
                                                           "RefTlInstantiable", "RefSpInstantiable" };
                // The direction is reversed here: a child row is one whose template is the one the
                // parent row references, so the table walks down from templateId.
                ParentToChildConnection[] parentToChildCons = new ParentToChildConnection[2];

                parentToChildCons[0] = new ParentToChildConnection(this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH],
                    "=", this.sqlConstants.COL_TEMPLATE_PK[0]);
                parentToChildCons[1] = new ParentToChildConnection(this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW],
                    "=", this.sqlConstants.COL_TEMPLATE_PK[1]);

                // Starts at the template's own reference rows with no kind filter, so every
                // reference kind is followed.
                StringBuilder recWhere = new StringBuilder();
                recWhere.append(this.sqlConstants.COL_TEMPLATE_PK[0]);
                recWhere.append(" = ");
                recWhere.append(templateId.getMostSignificantBits());
                recWhere.append(" AND ");
                recWhere.append(this.sqlConstants.COL_TEMPLATE_PK[1]);
                recWhere.append(" = ");
                recWhere.append(templateId.getLeastSignificantBits());

                String recTableName = con.createRecursionTable(selectAttributes, null,
                    this.sqlConstants.VIEW_ALL_TEMPLATE_REFERENCES, recWhere.toString(), parentToChildCons);

                String query = String.format(this.readConstants.SQL_TPL_REFERENCED_TEMPLATES_RECURSION,
                    recTableName);

                stmt = con.prepareStatement(query);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    UUID id = new UUID(rs.getLong(1), rs.getLong(2));
                    int type = rs.getInt(3);
                    Boolean tlInstantiable = rs.getBoolean(4);
                    // wasNull refers to the last column read, the subprocess flag, so rows where
                    // it is NULL are skipped. templateId itself is never added.
                    Boolean spInstantiable = rs.getBoolean(5);

                    if (!rs.wasNull() && !id.equals(templateId))
                    {
                        // && binds tighter than ||, so a forked reference is judged by the
                        // top-level flag and any other by the subprocess flag. Example:
                        // findInstantiable false and a non-forked reference whose subprocess flag
                        // is false adds the id, whatever its top-level flag.
                        boolean forked = (type == SQLConstants.SUBPROCESS_TYPE_FORK);
                        if (forked && findInstantiable == tlInstantiable
                            || !forked && findInstantiable == spInstantiable)
                        {
                            ret.add(id);
                        }
                    }
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                // Only when findInstantiable is true: the query is built over the recursion table
                // and its referenced-id columns with no extra condition, and every id it returns
                // is added.
                if (findInstantiable)
                {
                    query = String.format(this.readConstants.SQL_TPL_UNFINISHED_INSTANCES_FOR_TPL,
                        recTableName, this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH],
                        this.sqlConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW], "");

                    stmt = con.prepareStatement(query);
                    rs = stmt.executeQuery();
                    while (rs.next())
                    {
                        ret.add(new UUID(rs.getLong(1), rs.getLong(2)));
                    }
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                con.dropRecursionTable(recTableName);
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }

        this.logger.finer("SQLHelpRead.findReferencedInstantiableTemplates() exit");
        return ret;
    }

    /**
     * Returns the ids of templates that reference templateId directly, one level only, as keys of
     * a map. No recursion table is used.
     */
    public Map<UUID, Set<Node>> findReferencingTemplates(UUID templateId) throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.findReferencingTemplates() entry");
        Map<UUID, Set<Node>> ret = new HashMap<UUID, Set<Node>>();

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(false);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_REFERENCING_TEMPLATES);
                stmt.setLong(1, templateId.getMostSignificantBits());
                stmt.setLong(2, templateId.getLeastSignificantBits());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    UUID id = new UUID(rs.getLong(1), rs.getLong(2));
                    // Every value is null, so callers get ids only and no node sets from here. A
                    // repeated id collapses into one key.
                    ret.put(id, null);
                }
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        this.logger.finer("SQLHelpRead.findReferencingTemplates() exit");
        return ret;
    }

    /**
     * Walks upward from embeddedID through two lookup queries until no further parent is found.
     * Only ids for which UUIDTools.isNegative holds are walked, and any other id returns null at
     * once. Each round looks the id up with SQL_TPL_PARENT_TEMPLATE_ID, then applies
     * SQL_TPL_PARENT_TPL_OF_EMBEDDED to the result, and the walk goes on while the second lookup
     * yields a non-null id. A still-negative final id is logged and null is returned.
     */
    public UUID getParentTemplateID(UUID embeddedID) throws DataSourceException
    {
        logger.finer("SQLHelpRead.getParentTemplateID() entry");
        UUID res = embeddedID;
        boolean foundEmbdParent = UUIDTools.isNegative(res);

        ExtendedConnection con = null;
        PreparedStatement stmt1 = null, stmt2 = null;
        ResultSet rs = null;

        if (!foundEmbdParent)
        {
            return null;
        }

        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                stmt1 = con.prepareStatement(this.readConstants.SQL_TPL_PARENT_TEMPLATE_ID);
                stmt2 = con.prepareStatement(this.readConstants.SQL_TPL_PARENT_TPL_OF_EMBEDDED);

                // Example: A is looked up, and the first query returns NULL in column 1 and B in
                // columns 3 and 4, so res becomes B. The second query on B returns C in column 1,
                // so res becomes C and another round starts from C.
                while (foundEmbdParent)
                {
                    stmt1.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                    stmt1.setLong(1, res.getMostSignificantBits());
                    stmt1.setLong(2, res.getLeastSignificantBits());
                    rs = stmt1.executeQuery();
                    // If the first query finds no row, res and the flag are left as they were, and
                    // the second query alone decides whether to continue.
                    if (rs.next())
                    {
                        long msb = rs.getLong(1);
                        if (!rs.wasNull())
                        {
                            res = new UUID(msb, rs.getLong(2));
                            foundEmbdParent = true;
                        }
                        else
                        {
                            res = new UUID(rs.getLong(3), rs.getLong(4));
                            foundEmbdParent = false;
                        }
                    }
                    // Both statements were prepared once before the loop and are only rebound each
                    // round. Only the result set is closed per query.
                    rs = this.txMgr.close(rs);

                    stmt2.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                    stmt2.setLong(1, res.getMostSignificantBits());
                    stmt2.setLong(2, res.getLeastSignificantBits());
                    rs = stmt2.executeQuery();
                    if (rs.next())
                    {
                        long msb = rs.getLong(1);
                        if (!rs.wasNull())
                        {
                            res = new UUID(msb, rs.getLong(2));
                            foundEmbdParent = true;
                        }
                        else
                        {
                            // A row with NULL in column 1, or no row at all, ends the walk with
                            // res as it now stands.
                            foundEmbdParent = false;
                        }
                    }
                    else
                    {
                        foundEmbdParent = false;
                    }
                    rs = this.txMgr.close(rs);
                }
                stmt1 = this.txMgr.close(stmt1);
                stmt2 = this.txMgr.close(stmt2);
                this.txMgr.finishTransaction();

                // A still-negative result is logged and reported as null. The finally block closes
                // both statements on this early return too.
                if (UUIDTools.isNegative(res))
                {
                    String msg = "Found a template with no parent (ID: %s). This seems to  be a modified template in the template hierarchy which is an inconsistency in the database. Aborting.";
                    logger.warning(String.format(msg, res));
                    return null;
                }
            }
            finally
            {
                this.txMgr.closeQuietly(stmt1);
                this.txMgr.closeTransaction(rs, stmt2);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpRead.getParentTemplateID() exit");
        return res;
    }

    /**
     * Reads the EBP placed on a node together with the node's non-indexed READ and WRITE
     * parameters. The parameters are appended to the caller's connectorMapping, and the 1-based
     * position of each one flagged as connector-disabled is added to disabledConnectors, so
     * numbering continues after what getNodes already put in the list. It then loads the EBP's
     * user attributes, plugins and execution control properties and hands over to getSubprocess or
     * getActivity by EBP type. No row, or any other type, yields null.
     */
    public ExecutableBusinessProcess getEBP(UUID topLevelTemplateID, UUID templateID, int nodeID,
        List<Pair<AccessType, ProcessModelParameter>> connectorMapping, List<Integer> disabledConnectors,
        ProcessModelFactory factory) throws DataSourceException
    {
        logger.finer("SQLHelpRead.getEBP() entry");
        ExecutableBusinessProcess res = null;

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                Map<AccessType, Set<ProcessModelParameter>> parameters = new HashMap<>();
                Map<AccessType, Map<ProcessModelParameter, Boolean>> retrievedParameters = new HashMap<>();
                retrievedParameters.put(AccessType.READ, new HashMap<ProcessModelParameter, Boolean>());
                retrievedParameters.put(AccessType.WRITE, new HashMap<ProcessModelParameter, Boolean>());
                // indexedParameters is null, so indexed parameters are left out here;
                // getSubprocess reads them separately.
                getParameters(templateID, nodeID, retrievedParameters, null, factory);
                // Connector positions follow the iteration order of these hash maps. getNodes
                // derives the connector ids from the same list afterwards, so the disabled
                // positions and the mapping agree.
                for (Entry<AccessType, Map<ProcessModelParameter, Boolean>> paramsEntry : retrievedParameters
                    .entrySet())
                {
                    AccessType accessType = paramsEntry.getKey();
                    Set<ProcessModelParameter> params = new HashSet<>();
                    parameters.put(accessType, params);
                    for (Entry<ProcessModelParameter, Boolean> paramEntry : paramsEntry.getValue().entrySet())
                    {
                        params.add(paramEntry.getKey());
                        connectorMapping.add(new Pair<AccessType, ProcessModelParameter>(accessType,
                            paramEntry.getKey()));
                        if (paramEntry.getValue())
                        {
                            // The size right after adding is the new entry's 1-based position.
                            // Example: getNodes already added two system parameters, so a disabled
                            // READ parameter added next becomes connector 3.
                            int connectorID = connectorMapping.size();
                            disabledConnectors.add(connectorID);
                        }
                    }
                }

                Map<String, String> userAttributes = new HashMap<>();

                // select user attributes
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_EBP_UAS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                // false as the fourth parameter selects the EBP's own attributes. getSubprocess
                // runs the same query with true.
                stmt.setBoolean(4, false);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    userAttributes.put(SQLTools.getString(rs, 5), SQLTools.getString(rs, 6));
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                // select EBP plugins
                Map<String, Set<String>> supportedPlugins = new HashMap<>();
                Map<String, Map<String, String>> pluginData = new HashMap<>();
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_EBP_PLUGINS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                stmt.setBoolean(4, false);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    String extensionPointID = SQLTools.getString(rs, 5);
                    String pluginID = SQLTools.getString(rs, 4);
                    if (!supportedPlugins.containsKey(extensionPointID))
                    {
                        supportedPlugins.put(extensionPointID, new HashSet<String>());
                    }
                    supportedPlugins.get(extensionPointID).add(pluginID);

                    // A NULL data key means the plugin is only declared as supported and gets no
                    // data map. wasNull refers to column 6, the one just read through SQLTools.
                    String dataKey = SQLTools.getString(rs, 6);
                    if (!rs.wasNull())
                    {
                        if (!pluginData.containsKey(pluginID))
                        {
                            pluginData.put(pluginID, new HashMap<String, String>());
                        }
                        pluginData.get(pluginID).put(dataKey, SQLTools.getString(rs, 7));
                    }
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                Map<String, PluginData> realPluginData = new HashMap<>();
                for (Entry<String, Map<String, String>> dat : pluginData.entrySet())
                {
                    realPluginData.put(dat.getKey(), factory.createPluginData(dat.getKey(), dat.getValue()));
                }
                PluginDataContainer pluginDataContainer = factory.createPluginDataContainer(supportedPlugins,
                    realPluginData);

                stmt = con.prepareStatement(this.readConstants.SQL_TPL_EBP);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setInt(1, nodeID);
                stmt.setLong(2, templateID.getMostSignificantBits());
                stmt.setLong(3, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    // Execution control properties take columns 5, 6 and 4, in that argument
                    // order. Column 7 holds the EBP type.
                    ExecutionControlProperties ecp = new ExecutionControlProperties(rs.getBoolean(5),
                        rs.getBoolean(6), rs.getBoolean(4));
                    int type = rs.getInt(7);
                    if (type == SQLConstants.EBP_TYPE_SUBPROCESS)
                    {
                        // getSubprocess and getActivity make their own transaction calls and read
                        // the node's configuration again. The parameters, plugin container,
                        // execution control properties and attributes built here are passed on.
                        res = getSubprocess(topLevelTemplateID, templateID, nodeID, parameters,
                            pluginDataContainer, ecp, userAttributes, factory);
                    }
                    else
                        if (type == SQLConstants.EBP_TYPE_ACTIVITY)
                        {
                            res = getActivity(templateID, nodeID, parameters, pluginDataContainer, ecp,
                                userAttributes, factory);
                        }
                    // any other type yields null

                }
                else
                {
                    res = null;
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpRead.getEBP() exit");
        return res;
    }

    /**
     * Reads the parameters of one node into the caller's maps, with the parameter as key and its
     * connector-disabled flag as value. Only access types that are keys in either map are queried.
     * Three queries with the same filter run side by side: parameters joined with configuration
     * entries, parameter plugins and parameter user attributes. All three must be ordered alike by
     * access type, name and indexed flag, and they are merged on that key. Indexed parameters go
     * to indexedParameters and the rest to parameters, under their access type.
     */
    public void getParameters(UUID templateID, int nodeID,
        Map<AccessType, Map<ProcessModelParameter, Boolean>> parameters,
        Map<AccessType, Map<ProcessModelParameter, Boolean>> indexedParameters, ProcessModelFactory factory)
        throws DataSourceException
    {
        logger.finer("SQLHelpRead.getParameters() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtPd = null;
        ResultSet rsPd = null;
        PreparedStatement stmtUa = null;
        ResultSet rsUa = null;

        // Access type codes from both maps form the IN-list spliced into each query. Example:
        // parameters with READ and indexedParameters with WRITE ask for both codes, but an indexed
        // READ parameter then has no target map and is dropped.
        Set<Integer> requestedAccessTypes = new HashSet<>(4);
        if (parameters != null)
        {
            for (AccessType accessType : parameters.keySet())
            {
                requestedAccessTypes.add(accessType.getCode());
            }
        }
        if (indexedParameters != null)
        {
            for (AccessType accessType : indexedParameters.keySet())
            {
                requestedAccessTypes.add(accessType.getCode());
            }
        }

        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                // The same list is formatted into all three statements, so their rows cover the
                // same parameters, which the merge below needs.
                stmt = con.prepareStatement(String.format(this.readConstants.SQL_TPL_PARAMETERS,
                    StringTools.join(", ", requestedAccessTypes.toArray())));
                stmt.setFetchSize(100);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                stmt.setInt(3, nodeID);
                rs = stmt.executeQuery();

                // statement for Plugins (should contain the exact same parameters as SQL_TPL_PARAMETERS)
                stmtPd = con.prepareStatement(String.format(this.readConstants.SQL_TPL_PARAMETER_PLUGINS,
                    StringTools.join(", ", requestedAccessTypes.toArray())));
                stmtPd.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
                stmtPd.setLong(1, templateID.getMostSignificantBits());
                stmtPd.setLong(2, templateID.getLeastSignificantBits());
                stmtPd.setInt(3, nodeID);
                rsPd = stmtPd.executeQuery();

                // statement for UserAttributes (should contain the exact same parameters as
                // SQL_TPL_PARAMETERS)
                stmtUa = con.prepareStatement(String.format(this.readConstants.SQL_TPL_PARAMETER_UAS,
                    StringTools.join(", ", requestedAccessTypes.toArray())));
                stmtUa.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
                stmtUa.setLong(1, templateID.getMostSignificantBits());
                stmtUa.setLong(2, templateID.getLeastSignificantBits());
                stmtUa.setInt(3, nodeID);
                rsUa = stmtUa.executeQuery();

                // All three cursors are primed. The loop moves the plugin and attribute cursors
                // forward only while they sit on the current parameter.
                boolean more = rs.next();
                boolean morePd = rsPd.next();
                boolean moreUa = rsUa.next();

                while (more)
                {
                    AccessType accessType = AccessType
                        .valueOf(rs.getInt(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_ACCESS_TYPE]));
                    boolean isIndexed = rs.getBoolean(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_INDEXED]);
                    String name = SQLTools.getString(rs, this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_NAME]);
                    String description = SQLTools.getString(rs,
                        this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_DESCRIPTION]);
                    AdeptDataType dataType = AdeptDataType
                        .valueOf(rs.getInt(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_DATA_TYPE]));
                    String udtName = dataType == AdeptDataType.USERDEFINED
                        ? SQLTools.getString(rs, this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_USER_DEFINED_DATA_TYPE])
                        : null;
                    UUID identifierID = new UUID(
                        rs.getLong(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IDENTIFIER_ID_HIGH]),
                        rs.getLong(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IDENTIFIER_ID_LOW]));
                    boolean isOptional = rs.getBoolean(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_OPTIONAL]);
                    boolean isVirtual = rs.getBoolean(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_VIRTUAL]);
                    boolean isFailure = rs.getBoolean(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_FAILURE]);
                    String defaultValue = rs.getString(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_DEFAULT_VALUE]);

                    Map<String, String> confValues = null;
                    Map<String, String> confFromParameter = null;
                    Map<String, String> confFromConf = null;
                    Set<String> confFixed = null;

                    Map<String, Set<String>> supportedPlugins = null;
                    Map<String, Map<String, String>> rawPluginData = null;

                    Map<String, String> userAttributes = null;

                    // Read from the first row of the parameter; this flag becomes the map value.
                    boolean connectorDisabled = rs
                        .getBoolean(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_CONNECTOR_DISABLED]);

                    // get plugins for parameter
                    if (morePd)
                    {
                        AccessType accessTypePd = AccessType
                            .valueOf(rsPd.getInt(this.sqlConstants.COL_PARAMETERPLUGINS_PARENT_ID[0]));
                        String namePd = SQLTools.getString(rsPd,
                            this.sqlConstants.COL_PARAMETERPLUGINS_PARENT_ID[1]);
                        boolean isIndexedPd = rsPd
                            .getBoolean(this.sqlConstants.COL_PARAMETERPLUGINS_PARENT_ID[2]);

                        // A parameter is identified by access type, name and indexed flag
                        // together, the same triple that groups the main rows below. A plugin row
                        // for another parameter stays in place for a later one.
                        if (accessType == accessTypePd && name.equals(namePd) && isIndexed == isIndexedPd)
                        {
                            supportedPlugins = new HashMap<>();
                            rawPluginData = new HashMap<>();

                            do
                            {

                                String dataKey = SQLTools.getString(rsPd,
                                    this.sqlConstants.COL_PARAMETERPLUGINS_ALL[SQLConstants.IDX_PMP_PLUGINS_ALL_DATA_KEY]);
                                String dataValue = SQLTools.getString(rsPd,
                                    this.sqlConstants.COL_PARAMETERPLUGINS_ALL[SQLConstants.IDX_PMP_PLUGINS_ALL_DATA_VALUE]);
                                String pluginID = SQLTools.getString(rsPd,
                                    this.sqlConstants.COL_PARAMETERPLUGINS_ALL[SQLConstants.IDX_PMP_PLUGINS_ALL_PLUGIN_ID]);
                                String extensionPointID = SQLTools.getString(rsPd,
                                    this.sqlConstants.COL_PARAMETERPLUGINS_ALL[SQLConstants.IDX_PMP_PLUGINS_ALL_PLUGIN_EXTENSION_POINT_ID]);

                                if (!supportedPlugins.containsKey(extensionPointID))
                                {
                                    supportedPlugins.put(extensionPointID, new HashSet<String>());
                                }
                                supportedPlugins.get(extensionPointID).add(pluginID);

                                if (!rawPluginData.containsKey(pluginID))
                                {
                                    rawPluginData.put(pluginID, new HashMap<String, String>());
                                }
                                rawPluginData.get(pluginID).put(dataKey, dataValue);

                                // The parent key columns are read again only when a further row
                                // exists, so nothing is read past the end.
                                morePd = rsPd.next();
                                if (morePd)
                                {
                                    accessTypePd = AccessType.valueOf(
                                        rsPd.getInt(this.sqlConstants.COL_PARAMETERPLUGINS_PARENT_ID[0]));
                                    namePd = SQLTools.getString(rsPd,
                                        this.sqlConstants.COL_PARAMETERPLUGINS_PARENT_ID[1]);
                                    isIndexedPd = rsPd
                                        .getBoolean(this.sqlConstants.COL_PARAMETERPLUGINS_PARENT_ID[2]);
                                }
                            }
                            while (morePd && accessType == accessTypePd && name.equals(namePd)
                                && isIndexed == isIndexedPd);

                        }
                    }

                    // get userattributes for parameter
                    if (moreUa)
                    {
                        // Same forward-only merge as for plugins, using the parent key columns of
                        // the attribute query. A repeated attribute key keeps its last value.
                        AccessType accessTypeUa = AccessType
                            .valueOf(rsUa.getInt(this.sqlConstants.COL_PARAMETERUA_PARENT_ID[3]));
                        String nameUa = SQLTools.getString(rsUa,
                            this.sqlConstants.COL_PARAMETERUA_PARENT_ID[4]);
                        boolean isIndexedUa = rsUa.getBoolean(this.sqlConstants.COL_PARAMETERUA_PARENT_ID[5]);

                        if (accessType == accessTypeUa && name.equals(nameUa) && isIndexed == isIndexedUa)
                        {
                            userAttributes = new HashMap<>();
                            do
                            {
                                String uaKey = rsUa.getString(this.sqlConstants.COL_PARAMETERUA_ALL[SQLConstants.IDX_PMP_UA_ALL_UA_KEY]);
                                String uaValue = SQLTools.getString(rsUa,
                                    this.sqlConstants.COL_PARAMETERUA_ALL[SQLConstants.IDX_PMP_UA_ALL_UA_VALUE]);
                                userAttributes.put(uaKey, uaValue);

                                moreUa = rsUa.next();
                                if (moreUa)
                                {
                                    accessTypeUa = AccessType.valueOf(
                                        rsUa.getInt(this.sqlConstants.COL_PARAMETERUA_PARENT_ID[3]));
                                    nameUa = SQLTools.getString(rsUa,
                                        this.sqlConstants.COL_PARAMETERUA_PARENT_ID[4]);
                                    isIndexedUa = rsUa
                                        .getBoolean(this.sqlConstants.COL_PARAMETERUA_PARENT_ID[5]);
                                }
                            }
                            while (moreUa && accessType == accessTypeUa && name.equals(nameUa)
                                && isIndexed == isIndexedUa);
                        }
                    }

                    // get configuration for parameter
                    AccessType newAccessType = accessType;
                    String newName = name;
                    boolean newIsIndexed = isIndexed;
                    // Each main row of the parameter carries at most one configuration entry from
                    // the join. This loop consumes them all and leaves rs on the next parameter's
                    // first row. The new values start equal to the current ones, so at least the
                    // current row is always consumed.
                    while (more && newAccessType == accessType && newName.equals(name)
                        && newIsIndexed == isIndexed)
                    {
                        int type = rs
                            .getInt(this.sqlConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_TYPE]);
                        // A NULL type means the parameter has no configuration rows. The four
                        // collections then stay null, and no ActivityConfiguration is built.
                        if (!rs.wasNull())
                        {
                            if (confValues == null || confFromParameter == null || confFromConf == null
                                || confFixed == null)
                            {
                                confValues = new HashMap<>();
                                confFromParameter = new HashMap<>();
                                confFromConf = new HashMap<>();
                                confFixed = new HashSet<>();
                            }
                            String confKey = SQLTools.getString(rs,
                                this.sqlConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_CONF_KEY]);
                            String confValue = SQLTools.getString(rs,
                                this.sqlConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_CONF_VALUE]);
                            // Parameters accept only the three plain configuration kinds. Test and
                            // unknown kinds are logged at INFO and dropped, yet their fixed flag
                            // is still recorded below.
                            switch (type)
                            {
                                case SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_VALUE:
                                    confValues.put(confKey, confValue);
                                    break;
                                case SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_FROM_PARAMETER:
                                    confFromParameter.put(confKey, confValue);
                                    break;
                                case SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_FROM_CONFIGURATION:
                                    confFromConf.put(confKey, confValue);
                                    break;
                                default:
                                {
                                    String msg = String.format("Unexpected configuration type '%d' found!",
                                        type);
                                    this.logger.info(msg);
                                    break;
                                }
                            }
                            if (rs.getBoolean(this.sqlConstants.COL_PARAMETERCONFIGURATION_ALL[SQLConstants.IDX_PMP_CONF_ALL_IS_FIXED]))
                            {
                                confFixed.add(confKey);
                            }
                        }

                        more = rs.next();
                        if (more)
                        {
                            newAccessType = AccessType
                                .valueOf(rs.getInt(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_ACCESS_TYPE]));
                            newName = SQLTools.getString(rs,
                                this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_NAME]);
                            newIsIndexed = rs.getBoolean(this.sqlConstants.COL_PROCESSMODELPARAMETER_ALL[SQLConstants.IDX_PMP_ALL_IS_INDEXED]);
                        }
                    }

                    ActivityConfiguration configuration = null;
                    if (confValues != null)
                    {
                        // configuration stays null when no configuration rows exist.
                        configuration = factory.createActivityConfiguration(confValues, confFromParameter,
                            confFromConf, confFixed);
                    }

                    // create PluginDataContainer
                    PluginDataContainer pdc = null;
                    // The plugin container is only built when plugin rows matched; otherwise null
                    // is passed to the factory.
                    if (rawPluginData != null)
                    {
                        Map<String, PluginData> pluginData = null;
                        pluginData = new HashMap<>();
                        for (Entry<String, Map<String, String>> dat : rawPluginData.entrySet())
                        {
                            pluginData.put(dat.getKey(), factory.createPluginData(dat.getKey(),
                                dat.getValue()));
                        }
                        pdc = factory.createPluginDataContainer(supportedPlugins, pluginData);
                    }

                    ProcessModelParameter param = factory.createProcessModelParameter(name, description,
                        dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue,
                        configuration, pdc, userAttributes);

                    // Indexed parameters only land in indexedParameters, and plain ones only in
                    // parameters. With a null map, or no entry for the access type, the parameter
                    // is discarded. An equal key already present gets the later flag.
                    if (isIndexed)
                    {
                        if (indexedParameters != null)
                        {
                            Map<ProcessModelParameter, Boolean> params = indexedParameters.get(accessType);
                            if (params != null)
                            {
                                params.put(param, connectorDisabled);
                            }
                        }
                    }
                    else
                    {
                        if (parameters != null)
                        {
                            Map<ProcessModelParameter, Boolean> params = parameters.get(accessType);
                            if (params != null)
                            {
                                params.put(param, connectorDisabled);
                            }
                        }
                    }
                }
                // The side cursors are closed before finishTransaction takes the main pair. The
                // finally block closes all three pairs quietly if an exception skips this.
                rsUa = this.txMgr.close(rsUa);
                stmtUa = this.txMgr.close(stmtUa);
                rsPd = this.txMgr.close(rsPd);
                stmtPd = this.txMgr.close(stmtPd);
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeQuietly(rsUa, stmtUa);
                this.txMgr.closeQuietly(rsPd, stmtPd);
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpRead.getParameters() exit");
    }

    /**
     * Reads every node of a template and fills nodes and structuralNodeData by node id. Node rows
     * are joined with plugin data and merged with a separate user-attribute cursor, as in
     * getDataElements. For each node, the system read and write parameters are read first, then,
     * except for the start and end nodes, the EBP with its READ and WRITE parameters through
     * getEBP. All go into one connectorMapping list whose positions become the connector ids.
     * disabledConnectors receives the 1-based ids of disabled connectors per node.
     */
    public void getNodes(UUID topLevelTemplateID, UUID templateID, Map<Integer, Node> nodes,
        Map<Integer, StructuralNodeData> structuralNodeData, int startNodeID, int endNodeID,
        Map<Integer, List<Integer>> disabledConnectors, ProcessModelFactory factory)
        throws DataSourceException
    {
        logger.finer("SQLHelpRead.getNodes() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null, stmtUa = null;
        ResultSet rs = null, rsUa = null;

        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_NODES);
                stmt.setFetchSize(50);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();

                stmtUa = con.prepareStatement(this.readConstants.SQL_TPL_NODE_UAS);
                stmtUa.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
                stmtUa.setLong(1, templateID.getMostSignificantBits());
                stmtUa.setLong(2, templateID.getLeastSignificantBits());
                rsUa = stmtUa.executeQuery();

                boolean more = rs.next();
                boolean moreUa = rsUa.next();
                while (more)
                {
                    int nodeID = rs.getInt(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_ID]);
                    String name = SQLTools.getString(rs, this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_NAME]);
                    String description = SQLTools.getString(rs, this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_DESCRIPTION]);
                    String staffAssignmentRule = SQLTools.getString(rs,
                        this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_STAFF_ASSIGNMENT_RULE]);
                    String groupName = SQLTools.getString(rs, this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_GROUP_NAME]);
                    String groupExecContext = SQLTools.getString(rs, this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_GROUP_EXECUTION_CONTEXT],
                        null);
                    ExecutableBusinessProcess ebp = null;
                    boolean autoStart = rs.getBoolean(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_IS_AUTO_START]);

                    UUID iconID = null;
                    // Probe read for NULL, so an unset icon leaves iconID null.
                    rs.getLong(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_ICON_ID_HIGH]);
                    if (!rs.wasNull())
                    {
                        iconID = new UUID(rs.getLong(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_ICON_ID_HIGH]),
                            rs.getLong(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_ICON_ID_LOW]));
                    }

                    Map<String, Set<String>> supportedPlugins = null;
                    Map<String, Map<String, String>> rawPluginData = null;
                    Map<String, String> userAttributes = null;

                    // Structural values stay out of the Node object and go into structuralNodeData
                    // at the end of the loop body.
                    NodeType nodeType = NodeType.valueOf(rs.getInt(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_TYPE]));
                    int topologicalID = rs.getInt(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_TOPOLOGICAL_ID]);
                    int branchID = rs.getInt(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_BRANCH_ID]);
                    int splitNodeID = rs.getInt(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_SPLIT_NODE_ID]);
                    int correspondingBlockNodeID = rs.getInt(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_CORR_BLOCK_NODE_ID]);

                    // Same forward-only merge as in getDataElements: attributes are taken only
                    // while the attribute cursor's node id equals the current one, so both queries
                    // must be ordered alike.
                    if (moreUa)
                    {
                        int nodeIDUa = rsUa.getInt(this.sqlConstants.COL_NODEUSERATTRIBUTES_PARENT_ID[0]);
                        if (nodeID == nodeIDUa)
                        {
                            userAttributes = new HashMap<>();
                            do
                            {
                                String uaKey = rsUa.getString(this.sqlConstants.COL_NODEUSERATTRIBUTES_ALL[3]);
                                String uaValue = SQLTools.getString(rsUa,
                                    this.sqlConstants.COL_NODEUSERATTRIBUTES_ALL[4]);
                                userAttributes.put(uaKey, uaValue);
                                moreUa = rsUa.next();
                                if (moreUa)
                                {
                                    nodeIDUa = rsUa
                                        .getInt(this.sqlConstants.COL_NODEUSERATTRIBUTES_PARENT_ID[0]);
                                }
                            }
                            while (moreUa && nodeID == nodeIDUa);
                        }
                    }

                    int newNodeID = nodeID;
                    // Groups the plugin rows of this node; a null data key adds nothing.
                    // Afterwards rs sits on the next node's first row or past the end.
                    do
                    {
                        String dataKey = rs.getString(this.sqlConstants.COL_NODEPLUGINS_ALL[0]);
                        if (dataKey != null)
                        {
                            if (supportedPlugins == null || rawPluginData == null)
                            {
                                supportedPlugins = new HashMap<String, Set<String>>();
                                rawPluginData = new HashMap<String, Map<String, String>>();
                            }
                            String extensionPointID = SQLTools.getString(rs,
                                this.sqlConstants.COL_NODEPLUGINS_ALL[3]);
                            String pluginID = SQLTools.getString(rs,
                                this.sqlConstants.COL_NODEPLUGINS_ALL[2]);
                            if (!supportedPlugins.containsKey(extensionPointID))
                            {
                                supportedPlugins.put(extensionPointID, new HashSet<String>());
                            }
                            supportedPlugins.get(extensionPointID).add(pluginID);

                            if (!rawPluginData.containsKey(pluginID))
                            {
                                rawPluginData.put(pluginID, new HashMap<String, String>());
                            }
                            rawPluginData.get(pluginID).put(dataKey, SQLTools.getString(rs,
                                this.sqlConstants.COL_NODEPLUGINS_ALL[1]));
                        }
                        more = rs.next();
                        if (more)
                        {
                            newNodeID = rs.getInt(this.sqlConstants.COL_NODE_ALL[SQLConstants.IDX_NODE_ALL_ID]);
                        }
                    }
                    while (more && newNodeID == nodeID);

                    Map<String, PluginData> pluginData = null;
                    if (rawPluginData != null)
                    {
                        pluginData = new HashMap<String, PluginData>();
                        for (Entry<String, Map<String, String>> dat : rawPluginData.entrySet())
                        {
                            pluginData.put(dat.getKey(), factory.createPluginData(dat.getKey(),
                                dat.getValue()));
                        }
                    }

                    List<Pair<AccessType, ProcessModelParameter>> connectorMapping = new ArrayList<>();
                    Map<AccessType, Set<ProcessModelParameter>> parameters = new HashMap<>();

                    // System parameters are read first, so they take the lowest connector
                    // positions, before anything getEBP appends.
                    Map<AccessType, Map<ProcessModelParameter, Boolean>> retrievedParameters = new HashMap<>();
                    retrievedParameters.put(AccessType.SYSTEM_READ,
                        new HashMap<ProcessModelParameter, Boolean>());
                    retrievedParameters.put(AccessType.SYSTEM_WRITE,
                        new HashMap<ProcessModelParameter, Boolean>());
                    getParameters(templateID, nodeID, retrievedParameters, null, factory);
                    for (Entry<AccessType, Map<ProcessModelParameter, Boolean>> paramsEntry : retrievedParameters
                        .entrySet())
                    {
                        AccessType accessType = paramsEntry.getKey();
                        Set<ProcessModelParameter> params = new HashSet<>();
                        parameters.put(accessType, params);
                        for (Entry<ProcessModelParameter, Boolean> paramEntry : paramsEntry.getValue()
                            .entrySet())
                        {
                            params.add(paramEntry.getKey());
                            connectorMapping.add(new Pair<AccessType, ProcessModelParameter>(accessType,
                                paramEntry.getKey()));
                            if (paramEntry.getValue())
                            {
                                // Same 1-based numbering as in getEBP. The list for this node is
                                // created here if it does not exist yet.
                                int connectorID = connectorMapping.size();
                                List<Integer> sysDis = disabledConnectors.get(nodeID);
                                if (sysDis == null)
                                {
                                    sysDis = new ArrayList<Integer>();
                                    disabledConnectors.put(nodeID, sysDis);
                                }
                                sysDis.add(connectorID);
                            }
                        }
                    }

                    // Start and end nodes carry no EBP. Their ebp stays null, and only system
                    // parameters get connectors.
                    if (nodeID != startNodeID && nodeID != endNodeID)
                    {
                        // getEBP appends to this list. If the node already has one from disabled
                        // system connectors, that list object is extended; otherwise a new list is
                        // stored only when something was added.
                        List<Integer> dis = disabledConnectors.get(nodeID);
                        if (dis == null)
                        {
                            dis = new ArrayList<Integer>();
                        }
                        ebp = getEBP(topLevelTemplateID, templateID, nodeID, connectorMapping, dis, factory);
                        if (dis.size() > 0)
                        {
                            disabledConnectors.put(nodeID, dis);
                        }
                    }

                    // Connector ids are list positions plus one, grouped by access type and
                    // parameter name. Example: SYSTEM_READ s, READ a and WRITE b, in that order,
                    // map s to 1, a to 2 and b to 3. A name repeated under one access type keeps
                    // the later id.
                    Map<AccessType, Map<String, Integer>> resultingConnectorMapping = new HashMap<>();
                    for (int i = 0; i < connectorMapping.size(); i++)
                    {
                        int connectorID = i + 1;
                        AccessType access = connectorMapping.get(i).getFirst();
                        ProcessModelParameter param = connectorMapping.get(i).getSecond();
                        if (!resultingConnectorMapping.containsKey(access))
                        {
                            resultingConnectorMapping.put(access, new HashMap<String, Integer>());
                        }
                        resultingConnectorMapping.get(access).put(param.getName(), connectorID);
                    }

                    // The node is built with the final connector mapping and the parameter sets.
                    // supportedPlugins, pluginData and userAttributes may be null here.
                    nodes.put(nodeID, factory.createNode(nodeID, name, description, staffAssignmentRule, ebp,
                        autoStart, iconID, groupName, groupExecContext, resultingConnectorMapping, parameters,
                        supportedPlugins, pluginData, userAttributes));

                    structuralNodeData.put(nodeID, factory.createStructuralNodeData(nodeID, nodeType,
                        topologicalID, branchID, splitNodeID, correspondingBlockNodeID));
                }
                rsUa = this.txMgr.close(rsUa);
                stmtUa = this.txMgr.close(stmtUa);
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeQuietly(rsUa, stmtUa);
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpRead.getNodes() exit");
    }

    /**
     * Reports whether any template row exists for the id.
     */
    public boolean templateExists(UUID templateID) throws DataSourceException
    {
        logger.finer("SQLHelpRead.templateExists() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ret;
        try
        {
            con = this.txMgr.startTransaction(true);

            // does template exist with this ID?
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_TEMPLATE_EXISTS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                // True when the existence query returns at least one row; rows beyond the first
                // are not read.
                ret = rs.next();

                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpRead.templateExists() exit");
        return ret;
    }

    /**
     * Reads a top-level template: the template id doubles as the top-level id, and embedded is
     * false.
     */
    public Template getTemplate(UUID templateID, ProcessModelFactory factory) throws DataSourceException
    {
        return getTemplate(templateID, templateID, false, factory);
    }

    /**
     * Reads a complete template: the template row, its nodes with EBPs and connectors, data
     * elements, edges, data edges, user attributes, plugins, configurations, the configuration
     * description, and the input and output parameters of the start and end nodes. For an embedded
     * template, effectiveID is the top-level id, which becomes the created template's id and the
     * top-level id passed to getNodes. Data edges must be read after the nodes and the connector
     * counters. A missing template raises IllegalArgumentException, which is not wrapped.
     */
    public Template getTemplate(UUID topLevelTemplateID, UUID templateID, boolean embedded,
        ProcessModelFactory factory) throws DataSourceException
    {
        logger.finer("SQLHelpRead.getTemplate() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtInnerUas = null, stmtInnerRes = null, stmtInnerPlg = null;
        ResultSet rsInner = null;
        Template res;

        UUID effectiveID = embedded ? topLevelTemplateID : templateID;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                // needed for
                // CreateTemplate
                Map<Integer, StructuralNodeData> structuralNodeData = new HashMap<Integer, StructuralNodeData>();

                Set<Node> nodes = new HashSet<Node>();
                Map<Integer, Node> nodeIDNodeMapping = new HashMap<Integer, Node>();

                // filled by getNodes and
                // getStructuredDataEdges
                Map<Integer, List<Integer>> disabledConnectors = new HashMap<Integer, List<Integer>>();
                // Shared with getStructuredDataEdges: per node, the next connector id free for
                // data edges that have no parameter connector.
                Map<Integer, Integer> nextConnectorID = new HashMap<Integer, Integer>();

                // select template
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_TEMPLATE);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();

                if (rs.next())
                {
                    String tplName = SQLTools.getString(rs, 5);
                    String tplDescription = SQLTools.getString(rs, 3);
                    String processType = SQLTools.getString(rs, 6);
                    QualifiedAgent supervisor = QualifiedAgent.create(rs.getInt(7),
                        SQLTools.getString(rs, 8), rs.getInt(9), SQLTools.getString(rs, 10));
                    String tplVersion = SQLTools.getString(rs, 11);
                    int startNodeID = rs.getInt(12);
                    int endNodeID = rs.getInt(13);
                    String instanceNameTemplate = rs.getString(4);

                    // Closed before getNodes, which opens statements of its own.
                    rs = this.txMgr.close(rs);
                    stmt = this.txMgr.close(stmt);

                    // select nodes
                    getNodes(effectiveID, templateID, nodeIDNodeMapping, structuralNodeData, startNodeID,
                        endNodeID, disabledConnectors, factory);
                    // nodes is the unordered set given to the factory, and nodeIDNodeMapping keeps
                    // the id lookup that getStructuredDataEdges needs.
                    nodes.addAll(nodeIDNodeMapping.values());

                    // create nextConnectorID map
                    int maxID = 0;
                    // maxID is not reset between nodes, so a node's value is one above the highest
                    // connector id of that node or of any node visited before it in map order.
                    // Example: if node A (highest id 3) is visited before node B (highest id 2),
                    // both get 4. In the other order, B gets 3 and A gets 4.
                    for (Node node : nodeIDNodeMapping.values())
                    {
                        for (AccessType a : AccessType.values())
                        {
                            for (Entry<String, Integer> mapping : node.getConnectorMapping(a).entrySet())
                            {
                                if (mapping.getValue() > maxID)
                                {
                                    maxID = mapping.getValue();
                                }
                            }
                        }
                        // The node's value is stored after all its access types have been scanned,
                        // so it is one above the largest id seen so far.
                        nextConnectorID.put(node.getID(), maxID + 1);
                    }

                    // select dataElements
                    List<DataElement> dataElements = getDataElements(templateID, factory);

                    // select edges
                    Set<StructuredEdge> edges = getStructuredEdges(templateID, factory);

                    // select data edges
                    Set<StructuredDataEdge> dataEdges = getStructuredDataEdges(templateID, nodeIDNodeMapping,
                        disabledConnectors, nextConnectorID, factory);

                    // UserAttributes
                    Map<String, String> userAttributes = new HashMap<String, String>();
                    // Template attributes: column 3 is the key and column 4 the value, and a
                    // repeated key keeps its last value.
                    stmt = con.prepareStatement(this.readConstants.SQL_TPL_TEMPLATE_UAS);
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
                    stmt.setLong(1, templateID.getMostSignificantBits());
                    stmt.setLong(2, templateID.getLeastSignificantBits());
                    rs = stmt.executeQuery();
                    while (rs.next())
                    {
                        userAttributes.put(SQLTools.getString(rs, 3), SQLTools.getString(rs, 4));
                    }
                    rs = this.txMgr.close(rs);
                    stmt = this.txMgr.close(stmt);

                    // Plugins
                    Map<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>();
                    Map<String, Map<String, String>> pluginData = new HashMap<String, Map<String, String>>();
                    stmt = con.prepareStatement(this.readConstants.SQL_TPL_TEMPLATE_PLUGINS);
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
                    stmt.setLong(1, templateID.getMostSignificantBits());
                    stmt.setLong(2, templateID.getLeastSignificantBits());
                    rs = stmt.executeQuery();
                    // Column 3 is the plugin id and column 4 the extension point. A NULL data key
                    // in column 1 declares the plugin as supported without data.
                    while (rs.next())
                    {
                        String extensionPointID = SQLTools.getString(rs, 4);
                        String pluginID = SQLTools.getString(rs, 3);
                        if (!supportedPlugins.containsKey(extensionPointID))
                        {
                            supportedPlugins.put(extensionPointID, new HashSet<String>());
                        }
                        supportedPlugins.get(extensionPointID).add(pluginID);

                        String dataKey = SQLTools.getString(rs, 1);
                        if (!rs.wasNull())
                        {
                            if (!pluginData.containsKey(pluginID))
                            {
                                pluginData.put(pluginID, new HashMap<String, String>());
                            }
                            pluginData.get(pluginID).put(dataKey, SQLTools.getString(rs, 2));
                        }
                    }
                    rs = this.txMgr.close(rs);
                    stmt = this.txMgr.close(stmt);

                    Map<String, PluginData> realPluginData = new HashMap<String, PluginData>();
                    for (Entry<String, Map<String, String>> dat : pluginData.entrySet())
                    {
                        realPluginData.put(dat.getKey(), factory.createPluginData(dat.getKey(),
                            dat.getValue()));
                    }

                    Map<String, String> confValue = new HashMap<String, String>();
                    Set<String> confFixed = new HashSet<String>();
                    Map<String, String> testConfValue = new HashMap<String, String>();
                    Set<String> testConfFixed = new HashSet<String>();

                    // Configurations
                    stmt = con.prepareStatement(this.readConstants.SQL_TPL_TEMPLATE_CONFIGURATION);
                    stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_CONFIGURATION_ENTRIES);
                    stmt.setLong(1, templateID.getMostSignificantBits());
                    stmt.setLong(2, templateID.getLeastSignificantBits());
                    rs = stmt.executeQuery();
                    // Only the two plain VALUE kinds are valid for templates; other kinds are
                    // logged at INFO and skipped. Column 6 marks the key as fixed.
                    while (rs.next())
                    {
                        int type = rs.getInt(3);
                        switch (type)
                        {
                            case SQLConstants.CONFIGURATION_TYPE_CONFIGURATION_VALUE:
                                confValue.put(SQLTools.getString(rs, 4), SQLTools.getString(rs, 5));
                                if (rs.getBoolean(6))
                                {
                                    confFixed.add(SQLTools.getString(rs, 4));
                                }
                                break;
                            case SQLConstants.CONFIGURATION_TYPE_TESTCONFIGURATION_VALUE:
                                testConfValue.put(SQLTools.getString(rs, 4), SQLTools.getString(rs, 5));
                                if (rs.getBoolean(6))
                                {
                                    testConfFixed.add(SQLTools.getString(rs, 4));
                                }
                                break;
                            default:
                            {
                                String msg = String.format("Unexpected configuration type '%d' found!", type);
                                this.logger.info(msg);
                                break;
                            }
                        }
                    }
                    rs = this.txMgr.close(rs);
                    stmt = this.txMgr.close(stmt);
                    Configuration configuration = factory.createConfiguration(confValue, confFixed);
                    Configuration testConfiguration = factory.createConfiguration(testConfValue,
                        testConfFixed);

                    Map<String, ConfigurationEntry> confDescEntries = new HashMap<String, ConfigurationEntry>();
                    // ConfigurationDescription
                    stmt = con.prepareStatement(this.readConstants.SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION);
                    // One row per description entry. Each entry then runs three inner queries
                    // keyed by template and entry name.
                    stmt.setFetchSize(100);
                    stmt.setLong(1, templateID.getMostSignificantBits());
                    stmt.setLong(2, templateID.getLeastSignificantBits());
                    rs = stmt.executeQuery();

                    // Nested statements for selecting the config entries.
                    stmtInnerUas = con
                        .prepareStatement(this.readConstants.SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_UAS);
                    // The three inner statements are prepared once, outside the entry loop, and
                    // rebound with the entry name for each entry. rsInner is closed after each
                    // use, so one inner result set is open at a time.
                    stmtInnerRes = con.prepareStatement(
                        this.readConstants.SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_RESTRICTIONS);
                    stmtInnerPlg = con
                        .prepareStatement(this.readConstants.SQL_TPL_TEMPLATE_CONFIG_DESCRIPTION_PLUGINS);

                    // Column 3 is the entry name. Columns 4 to 6 feed the entry's remaining
                    // fields, with column 5 as a data type code.
                    while (rs.next())
                    {
                        String entryName = SQLTools.getString(rs, 3);

                        Map<String, String> confDescUA = new HashMap<String, String>();
                        stmtInnerUas.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
                        stmtInnerUas.setLong(1, templateID.getMostSignificantBits());
                        stmtInnerUas.setLong(2, templateID.getLeastSignificantBits());
                        stmtInnerUas.setString(3, entryName);
                        rsInner = stmtInnerUas.executeQuery();
                        while (rsInner.next())
                        {
                            confDescUA.put(SQLTools.getString(rsInner, 4), SQLTools.getString(rsInner, 5));
                        }
                        rsInner = this.txMgr.close(rsInner);

                        // Restrictions keep query order and become an array for the factory.
                        List<String> restrictions = new ArrayList<String>();
                        stmtInnerRes.setFetchSize(SQLConstants.RS_FETCH_SIZE_CONFIGURATION_DESC_RESTRICTIONS);
                        stmtInnerRes.setLong(1, templateID.getMostSignificantBits());
                        stmtInnerRes.setLong(2, templateID.getLeastSignificantBits());
                        stmtInnerRes.setString(3, entryName);
                        rsInner = stmtInnerRes.executeQuery();
                        while (rsInner.next())
                        {
                            restrictions.add(SQLTools.getString(rsInner, 4));
                        }
                        rsInner = this.txMgr.close(rsInner);

                        Map<String, Set<String>> supportedPluginsConfDesc = new HashMap<String, Set<String>>();
                        Map<String, Map<String, String>> pluginDatasConfDesc = new HashMap<String, Map<String, String>>();
                        stmtInnerPlg.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
                        stmtInnerPlg.setLong(1, templateID.getMostSignificantBits());
                        stmtInnerPlg.setLong(2, templateID.getLeastSignificantBits());
                        stmtInnerPlg.setString(3, entryName);
                        rsInner = stmtInnerPlg.executeQuery();
                        // Column 4 is the plugin id and column 5 the extension point. Columns 6
                        // and 7 give a data key and value, added for every row.
                        while (rsInner.next())
                        {
                            String extensionPointID = SQLTools.getString(rsInner, 5);
                            String pluginID = SQLTools.getString(rsInner, 4);
                            if (!supportedPluginsConfDesc.containsKey(extensionPointID))
                            {
                                supportedPluginsConfDesc.put(extensionPointID, new HashSet<String>());
                            }
                            supportedPluginsConfDesc.get(extensionPointID).add(pluginID);

                            if (!pluginDatasConfDesc.containsKey(pluginID))
                            {
                                pluginDatasConfDesc.put(pluginID, new HashMap<String, String>());
                            }
                            pluginDatasConfDesc.get(pluginID).put(SQLTools.getString(rsInner, 6),
                                SQLTools.getString(rsInner, 7));
                        }

                        Map<String, PluginData> realPluginDataConfDesc = new HashMap<String, PluginData>();
                        for (Entry<String, Map<String, String>> entry : pluginDatasConfDesc.entrySet())
                        {
                            realPluginDataConfDesc.put(entry.getKey(),
                                factory.createPluginData(entry.getKey(), entry.getValue()));
                        }

                        rsInner = this.txMgr.close(rsInner);

                        ConfigurationEntry confEntry = factory.createConfigurationEntry(entryName,
                            SQLTools.getString(rs, 4), AdeptDataType.valueOf(rs.getInt(5)), rs.getBoolean(6),
                            restrictions.toArray(new String[restrictions.size()]),
                            factory.createPluginDataContainer(supportedPluginsConfDesc,
                                realPluginDataConfDesc),
                            confDescUA);

                        // A repeated entry name replaces the earlier entry.
                        confDescEntries.put(entryName, confEntry);
                    }
                    stmtInnerUas = this.txMgr.close(stmtInnerUas);
                    stmtInnerRes = this.txMgr.close(stmtInnerRes);
                    stmtInnerPlg = this.txMgr.close(stmtInnerPlg);
                    rs = this.txMgr.close(rs);
                    stmt = this.txMgr.close(stmt);

                    ConfigurationDescription configurationDescription = factory
                        .createConfigurationDescription(confDescEntries);

                    // select input and output parameters
                    Set<ProcessModelParameter> inputParameters = new HashSet<>();
                    Set<ProcessModelParameter> outputParameters = new HashSet<>();

                    // The request map is cleared and refilled between calls, so the start node is
                    // asked only for READ parameters and the end node only for WRITE ones.
                    Map<AccessType, Map<ProcessModelParameter, Boolean>> reqParams = new HashMap<>();
                    HashMap<ProcessModelParameter, Boolean> inputParams = new HashMap<>();
                    reqParams.put(AccessType.READ, inputParams);
                    getParameters(templateID, startNodeID, reqParams, null, factory);

                    inputParameters.addAll(inputParams.keySet());

                    reqParams.clear();

                    HashMap<ProcessModelParameter, Boolean> outputParams = new HashMap<>();
                    reqParams.put(AccessType.WRITE, outputParams);
                    getParameters(templateID, endNodeID, reqParams, null, factory);

                    outputParameters.addAll(outputParams.keySet());

                    // The null argument between the output parameters and the nodes is left unset
                    // by this reader.
                    res = factory.createTemplate(effectiveID, tplName, tplDescription,
                        configurationDescription, configuration, testConfiguration, processType,
                        supervisor, tplVersion, inputParameters, outputParameters, null, nodes,
                        dataElements, edges, dataEdges, structuralNodeData, disabledConnectors, startNodeID,
                        endNodeID, instanceNameTemplate, supportedPlugins, realPluginData, userAttributes);
                }
                else
                {
                    String msg = "Template %s not found!";
                    msg = String.format(msg, templateID);
                    // A missing template is reported as a bad argument. It is not a SQLException,
                    // so it passes through the handler below unwrapped.
                    throw new IllegalArgumentException(msg);
                }

                // Every pair has already been closed at this point, so the no-argument finish is
                // used.
                this.txMgr.finishTransaction();
            }
            finally
            {
                // On failure, any inner result set and the three inner statements are closed
                // quietly before the transaction is closed.
                this.txMgr.closeQuietly(rsInner);
                this.txMgr.closeQuietly(stmtInnerUas);
                this.txMgr.closeQuietly(stmtInnerRes);
                this.txMgr.closeQuietly(stmtInnerPlg);
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        logger.finer("SQLHelpRead.getTemplate() exit");
        return res;
    }

    /**
     * Reads the status row of a template and maps its columns positionally onto
     * createTemplateStatus. A missing row raises IllegalArgumentException.
     */
    public TemplateStatus getTemplateStatus(UUID templateID, ProcessModelFactory factory)
        throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.getTemplateStatus() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        TemplateStatus res;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_TEMPLATE_STATUS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    // Columns 3 and 4 give the build-time state and usage code, and 5 to 7 follow
                    // in order. Then eight flags in columns 8 to 15 are each paired with the
                    // string column eight places later, from 8 with 16 to 15 with 23, and column
                    // 24 is the last argument.
                    res = factory.createTemplateStatus(templateID,
                        TemplateBuildtimeState.valueOf(rs.getInt(3)), TemplateUsage.valueOf(rs.getInt(4)),
                        rs.getBoolean(5), rs.getBoolean(6), SQLTools.getString(rs, 7), rs.getBoolean(8),
                        SQLTools.getString(rs, 16), rs.getBoolean(9), SQLTools.getString(rs, 17),
                        rs.getBoolean(10), SQLTools.getString(rs, 18), rs.getBoolean(11),
                        SQLTools.getString(rs, 19), rs.getBoolean(12), SQLTools.getString(rs, 20),
                        rs.getBoolean(13), SQLTools.getString(rs, 21), rs.getBoolean(14),
                        SQLTools.getString(rs, 22), rs.getBoolean(15), SQLTools.getString(rs, 23),
                        SQLTools.getString(rs, 24));
                }
                else
                {
                    String msg = "TemplateStatus for template %s not found!";
                    msg = String.format(msg, templateID);
                    throw new IllegalArgumentException(msg);
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        this.logger.finer("SQLHelpRead.getTemplateStatus() exit");
        return res;
    }

    /**
     * Builds a lightweight reference to a template from its plugins, user attributes, template
     * row, the input parameters of its start node and the output parameters of its end node, plus
     * flags taken from status. status must not be null, since all its flags are read. Each
     * two-sided status check is asked once with true and once with false. A missing template row
     * raises IllegalArgumentException.
     */
    public TemplateReference getTemplateReference(UUID templateID, TemplateStatus status,
        ProcessModelFactory factory) throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.getTemplateReference() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        TemplateReference res;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                // select Plugins
                Map<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>();
                Map<String, Map<String, String>> pluginData = new HashMap<String, Map<String, String>>();
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_TEMPLATE_PLUGINS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    String extensionPointID = SQLTools.getString(rs, 4);
                    String pluginID = SQLTools.getString(rs, 3);
                    if (!supportedPlugins.containsKey(extensionPointID))
                    {
                        supportedPlugins.put(extensionPointID, new HashSet<String>());
                    }
                    supportedPlugins.get(extensionPointID).add(pluginID);

                    String dataKey = SQLTools.getString(rs, 1);
                    if (!rs.wasNull())
                    {
                        if (!pluginData.containsKey(pluginID))
                        {
                            pluginData.put(pluginID, new HashMap<String, String>());
                        }
                        pluginData.get(pluginID).put(dataKey, SQLTools.getString(rs, 2));
                    }
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                Map<String, PluginData> realPluginData = new HashMap<String, PluginData>();
                for (Entry<String, Map<String, String>> dat : pluginData.entrySet())
                {
                    realPluginData.put(dat.getKey(), factory.createPluginData(dat.getKey(), dat.getValue()));
                }

                // Select UserAttributes
                Map<String, String> userAttributes = new HashMap<String, String>();
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_TEMPLATE_UAS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    userAttributes.put(SQLTools.getString(rs, 3), SQLTools.getString(rs, 4));
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                // select template
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_TEMPLATE);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                // Only the start and end node ids are read before the parameter calls. The
                // remaining columns are read afterwards from the same still-open row.
                if (rs.next())
                {
                    int startNodeID = rs.getInt(12);
                    int endNodeID = rs.getInt(13);

                    // select input and output parameters
                    Set<ProcessModelParameter> inputParameters = new HashSet<>();
                    Set<ProcessModelParameter> outputParameters = new HashSet<>();

                    Map<AccessType, Map<ProcessModelParameter, Boolean>> reqParams = new HashMap<>();
                    HashMap<ProcessModelParameter, Boolean> inputParams = new HashMap<>();
                    reqParams.put(AccessType.READ, inputParams);
                    getParameters(templateID, startNodeID, reqParams, null, factory);

                    inputParameters.addAll(inputParams.keySet());

                    reqParams.clear();

                    HashMap<ProcessModelParameter, Boolean> outputParams = new HashMap<>();
                    reqParams.put(AccessType.WRITE, outputParams);
                    getParameters(templateID, endNodeID, reqParams, null, factory);

                    outputParameters.addAll(outputParams.keySet());

                    // The columns are the same positions of the template query that getTemplate
                    // reads, combined with the parameters, plugins and attributes gathered above.
                    res = factory.createTemplateReference(templateID, SQLTools.getString(rs, 6),
                        SQLTools.getString(rs, 11), SQLTools.getString(rs, 5), SQLTools.getString(rs, 3),
                        QualifiedAgent.create(rs.getLong(7), SQLTools.getString(rs, 8), rs.getLong(9),
                            SQLTools.getString(rs, 10)),
                        inputParameters, outputParameters, supportedPlugins, realPluginData, userAttributes,
                        status.isTopLevelUsable(), status.getUsageAsSubprocess(),
                        status.getBuildtimeState(), status.isDerivable(), status.isOutdated(true),
                        status.isOutdated(false), status.isInstantiable(true),
                        status.isInstantiable(false), status.areInstancesMigratableTo(true),
                        status.areInstancesMigratableTo(false), status.areInstancesChangeable(true),
                        status.areInstancesChangeable(false));
                }
                else
                {
                    String msg = "Template %s not found!";
                    msg = String.format(msg, templateID);
                    throw new IllegalArgumentException(msg);
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        this.logger.finer("SQLHelpRead.getTemplateReference() exit");
        return res;
    }

    /**
     * Rebuilds a process instance. It resolves the log id and template id, loads the template
     * through templateStorage, and reads the instance row, user attributes, plugins, termination
     * callback URIs and the parent EBP reference. It then walks one ordered set of node-instance
     * rows to gather per-node state, iteration, execution mode, performing agent, runtime manager
     * URIs, enquiries and lightweight-process instance ids per iteration. The log id keys every
     * query after the first. An unknown instance raises IllegalArgumentException, and a malformed
     * stored URI raises DataSourceException.
     */
    public ExecutableInstance getInstance(UUID instanceID, TemplateStorage templateStorage,
        ProcessModelFactory factory, ExecutionFactory ef) throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.getInstance() entry");
        PreparedStatement stmt = null;
        PreparedStatement stmtEnquiryQA = null;
        PreparedStatement stmtLwpInsts = null;
        ResultSet rs = null;
        ResultSet rsEnquiryQA = null;
        ResultSet rsLwpInsts = null;
        ExtendedConnection con = null;
        ExecutableInstance res;
        UUID baseTemplateID;
        String msg = null;

        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                // find template id and instance log id
                stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(
                    this.sqlConstants.TABLE_INSTANCE,
                    ArrayTools.join(new String[][] { this.sqlConstants.COL_INSTANCE_PK,
                                                     this.sqlConstants.COL_INSTANCE_TEMPLATE_ID }),
                    this.sqlConstants.COL_INSTANCE_ID));
                // The generated select reads the instance key columns, used as log id, and the
                // template id columns for the given instance id columns.
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, instanceID.getMostSignificantBits());
                stmt.setLong(2, instanceID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                if (!rs.next())
                {
                    msg = "Instance with ID %s not known!";
                    msg = String.format(msg, instanceID);
                    throw new IllegalArgumentException(msg);
                }
                UUID instanceLogID = new UUID(rs.getLong(1), rs.getLong(2));
                UUID templateID = new UUID(rs.getLong(3), rs.getLong(4));

                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);
                if (this.logger.isLoggable(Level.FINEST))
                {
                    this.logger.finest("Retrieved template ID.");
                }

                // retrieve template
                Template template = templateStorage.getTemplate(templateID);
                if (this.logger.isLoggable(Level.FINEST))
                {
                    this.logger.finest("Retrieved template.");
                }

                // retrieve data from Instance table
                stmt = con.prepareStatement(this.readConstants.SQL_INST_INSTANCE_DATA);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                // The row is taken as present, since the instance was found above; the result of
                // next is not checked.
                rs.next();
                // Probe of the base template's high half: NULL means no base template, and
                // baseTemplateID stays null.
                rs.getLong(17); // base id
                if (rs.wasNull())
                {
                    baseTemplateID = null;
                }
                else
                {
                    baseTemplateID = new UUID(rs.getLong(17), rs.getLong(18));
                }
                // A NULL creation time becomes 0.
                long creationTime = rs.getLong(12);
                if (rs.wasNull())
                {
                    creationTime = 0;
                }
                String instanceName = SQLTools.getString(rs, 11);
                boolean isModified = rs.getBoolean(10);
                // The supervisor comes from columns 13 to 16, and the initiator from 5 to 9, with
                // column 9 read with an explicit null default.
                QualifiedAgent supervisorAgent = QualifiedAgent.create(rs.getLong(13),
                    SQLTools.getString(rs, 14), rs.getLong(15), SQLTools.getString(rs, 16));
                QualifiedAgent initiatorAgent = QualifiedAgent.create(rs.getLong(5),
                    SQLTools.getString(rs, 6), rs.getLong(7), SQLTools.getString(rs, 8),
                    SQLTools.getString(rs, 9, null));

                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);
                if (this.logger.isLoggable(Level.FINEST))
                {
                    this.logger.finest("Retrieved and created complete instance.");
                }

                // UserAttributes
                Map<String, String> userAttributes = getInstanceUserAttributes(instanceLogID);
                if (this.logger.isLoggable(Level.FINEST))
                {
                    this.logger.finest("Retrieved user attributes.");
                }
                // select all Plugins
                Pair<Map<String, Set<String>>, Map<String, PluginData>> pluginData = getInstancePluginData(
                    instanceLogID, factory);
                if (this.logger.isLoggable(Level.FINEST))
                {
                    this.logger.finest("Retrieved plugins.");
                }

                List<URI> instanceTerminationCallbackURIs = new ArrayList<>();

                // instance termination callback URIs
                stmt = con.prepareStatement(this.readConstants.SQL_INST_CALLBACK_URIS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_URIS);
                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                // Each row gives one callback URI in column 3. A malformed URI throws
                // URISyntaxException, which is wrapped below.
                while (rs.next())
                {
                    instanceTerminationCallbackURIs.add(new URI(SQLTools.getString(rs, 3)));
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);
                URI[] finalInstanceTerminationCallbackURIs = instanceTerminationCallbackURIs
                    .toArray(new URI[instanceTerminationCallbackURIs.size()]);
                // An empty list is passed on as null, not as an empty array.
                if (finalInstanceTerminationCallbackURIs.length == 0)
                {
                    finalInstanceTerminationCallbackURIs = null;
                }
                if (this.logger.isLoggable(Level.FINEST))
                {
                    this.logger.finest("Retrieved instance termination callbacks.");
                }

                // get details about parental EBP of this instance
                EBPInstanceReference parentEBPInstanceReference = getParentEBPInstanceReference(instanceLogID,
                    factory);

                // create node instance information
                Map<Integer, NodeState> nodeStates = new HashMap<>();
                // Per-node maps filled from the node-instance rows. A node appears in a map only
                // if the matching column was non-NULL.
                Map<Integer, ExecutionMode> executionModes = new HashMap<>();
                Map<Integer, Integer> nodeIterations = new HashMap<>();
                Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<>();
                Map<Integer, QualifiedAgent> nodePerformingAgents = new HashMap<>();

                Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<>();
                // Open enquiries are kept as a list per node, but only one replied enquiry per
                // node, so a later replied one replaces the earlier one.
                Map<Integer, Enquiry> repliedEnquiries = new HashMap<>();

                Map<Integer, List<URI>> runtimeManagerURIs = new HashMap<>();
                Map<Integer, URI[]> finalRuntimeManagerURIs = new HashMap<>();

                // retrieve all NodeInstance data and enquiries
                stmt = con.prepareStatement(this.readConstants.SQL_INST_NODE_INST_ALL);
                stmt.setFetchSize(25);
                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                // msg also serves as the log context format while the rows are walked; it is only
                // set when logService exists.
                if (this.logService != null)
                {
                    msg = "SQLHelpRead.getInstance(%s), node %d, iteration %d";
                }
                // MIN_VALUE marks 'none yet' for both the previous node and the previous enquiry
                // index. Both reset when the node changes.
                int previousNodeID = Integer.MIN_VALUE;
                int previousEnquiryIndex = Integer.MIN_VALUE;
                boolean enquiriesCompleted = false;
                // Both follow-up statements are prepared once and rebound per enquiry or per node
                // inside the loop.
                stmtEnquiryQA = con.prepareStatement(this.readConstants.SQL_INST_ENQURIRY_QAS);
                stmtLwpInsts = con.prepareStatement(this.readConstants.SQL_INST_LWP_INSTS);
                // Rows must come ordered by node. Per-node values are read only from the first row
                // of each node, and later rows only add URIs, enquiries and LWP ids.
                while (rs.next())
                {
                    int nodeID = rs.getInt(3);
                    if (nodeID != previousNodeID)
                    {
                        previousNodeID = nodeID;
                        previousEnquiryIndex = Integer.MIN_VALUE;
                        enquiriesCompleted = false;

                        int iteration = rs.getInt(4);
                        // Each value is stored only when non-NULL; wasNull refers to the column
                        // just read.
                        if (!rs.wasNull())
                        {
                            nodeIterations.put(nodeID, iteration);
                        }
                        int executionMode = rs.getInt(5);
                        if (!rs.wasNull())
                        {
                            executionModes.put(nodeID, ExecutionMode.valueOf(executionMode));
                        }
                        int state = rs.getInt(6);
                        if (!rs.wasNull())
                        {
                            nodeStates.put(nodeID, NodeState.valueOf(state));
                        }
                        int agentID = rs.getInt(7);
                        if (!rs.wasNull())
                        {
                            nodePerformingAgents.put(nodeID,
                                QualifiedAgent.create(agentID, SQLTools.getString(rs, 8), rs.getLong(9),
                                    SQLTools.getString(rs, 10), SQLTools.getString(rs, 11, null)));
                        }

                        // The log context names instance, node and iteration. getInt yields 0 for
                        // a NULL iteration, so the message then shows 0.
                        if (this.logService != null)
                        {
                            this.logService.changeLogContext(
                                String.format(msg, instanceID, nodeID, iteration));
                        }
                    }

                    // collect runtime manager urls
                    String uriStr = rs.getString(12);
                    // An empty or NULL URI string is ignored. Duplicates are dropped per node,
                    // keeping first-seen order.
                    if (uriStr != null && uriStr.length() > 0)
                    {
                        URI uri = new URI(uriStr);
                        List<URI> uris = runtimeManagerURIs.get(nodeID);
                        if (!runtimeManagerURIs.containsKey(nodeID))
                        {
                            uris = new ArrayList<URI>();
                            runtimeManagerURIs.put(nodeID, uris);
                        }
                        if (!uris.contains(uri))
                        {
                            uris.add(uri);
                            if (previousEnquiryIndex != Integer.MIN_VALUE)
                            {
                                // a further URI after enquiries have been read: the following rows
                                // only repeat the enquiries of this node
                                enquiriesCompleted = true;
                            }
                        }
                    }

                    // A NULL enquiry index becomes MIN_VALUE, the 'none' value.
                    int enquiryIndex = rs.getInt(13);
                    if (rs.wasNull())
                    {
                        enquiryIndex = Integer.MIN_VALUE;
                    }
                    // An enquiry is read when its index differs from the previous row's and the
                    // node's enquiries are not yet complete. Example: rows (URI A, 0), (A, 1), (B,
                    // 0), (B, 1). The new URI B sets the completed flag, so enquiries 0 and 1 are
                    // read once, not twice.
                    if (enquiryIndex != Integer.MIN_VALUE && enquiryIndex != previousEnquiryIndex
                        && !enquiriesCompleted)
                    { // found next enquiry
                        previousEnquiryIndex = enquiryIndex;

                        String enquiryQuestion = SQLTools.getString(rs, 14);
                        String enquiryReply = SQLTools.getString(rs, 15);

                        QualifiedAgent originator = null;
                        QualifiedAgent replier = null;
                        Set<QualifiedAgent> recipients = new HashSet<>();

                        stmtEnquiryQA.setFetchSize(100);
                        stmtEnquiryQA.setLong(1, instanceLogID.getMostSignificantBits());
                        stmtEnquiryQA.setLong(2, instanceLogID.getLeastSignificantBits());
                        stmtEnquiryQA.setInt(3, nodeID);
                        stmtEnquiryQA.setInt(4, enquiryIndex);
                        rsEnquiryQA = stmtEnquiryQA.executeQuery();
                        // Column 7 of each agent row gives the role: originator, replier or, for
                        // any other value, recipient. For originator and replier the last row of
                        // that role wins.
                        while (rsEnquiryQA.next())
                        {
                            int type = rsEnquiryQA.getInt(7);
                            QualifiedAgent qa = QualifiedAgent.create(rsEnquiryQA.getLong(5),
                                SQLTools.getString(rsEnquiryQA, 8), rsEnquiryQA.getLong(6),
                                SQLTools.getString(rsEnquiryQA, 9));
                            if (type == SQLConstants.ENQUIRY_QA_TYPE_ORIGINATOR)
                            {
                                originator = qa;
                            }
                            else if (type == SQLConstants.ENQUIRY_QA_TYPE_REPLIER)
                            {
                                replier = qa;
                            }
                            else
                            {
                                recipients.add(qa);
                            }
                        }
                        rsEnquiryQA = this.txMgr.close(rsEnquiryQA);

                        // An enquiry without an originator is a data error and aborts the whole
                        // read.
                        if (originator == null)
                        {
                            msg = "Originator of Enquiry %s (%s) of node %s of instance %s (LogID %s) not found!";
                            msg = String.format(msg, enquiryIndex, enquiryQuestion, nodeID, instanceID,
                                instanceLogID);
                            throw new DataSourceException(msg);
                        }

                        // No replier means the enquiry is still open.
                        if (replier == null)
                        {
                            Enquiry enquiry = ef.createEnquiry(originator, recipients, enquiryQuestion);
                            if (!currentEnquiries.containsKey(nodeID))
                            {
                                currentEnquiries.put(nodeID, new ArrayList<Enquiry>());
                            }
                            currentEnquiries.get(nodeID).add(enquiry);
                        }
                        else
                        {
                            Enquiry enquiry = ef.createEnquiry(originator, recipients, enquiryQuestion,
                                enquiryReply, replier);
                            repliedEnquiries.put(nodeID, enquiry);
                        }
                    }
                    if (this.logger.isLoggable(Level.FINEST))
                    {
                        this.logger.finest("Retrieved enquiries.");
                    }

                    // collect UUIDs of LWP instances
                    if (!nodeLwpInstIds.containsKey(nodeID))
                    {
                        // LWP instance ids are fetched when the node has no entry yet, which is on
                        // its first row once any ids exist. The result maps iteration to instance
                        // ids in row order.
                        stmtLwpInsts.setFetchSize(SQLConstants.RS_FETCH_SIZE_INSTANCE_LWP_IDS);
                        stmtLwpInsts.setLong(1, instanceLogID.getMostSignificantBits());
                        stmtLwpInsts.setLong(2, instanceLogID.getLeastSignificantBits());
                        stmtLwpInsts.setInt(3, nodeID);
                        rsLwpInsts = stmtLwpInsts.executeQuery();
                        boolean more = rsLwpInsts.next();
                        while (more)
                        {
                            // Column 1 is the iteration, and columns 3 and 4 the instance id.
                            // nextIter restarts at MIN_VALUE, so the first row of each run is
                            // always taken.
                            int iteration = rsLwpInsts.getInt(1);
                            int nextIter = Integer.MIN_VALUE;
                            Map<Integer, List<UUID>> iterMap;

                            if (nodeLwpInstIds.containsKey(nodeID))
                            {
                                iterMap = nodeLwpInstIds.get(nodeID);
                            }
                            else
                            {
                                iterMap = new HashMap<Integer, List<UUID>>();
                                nodeLwpInstIds.put(nodeID, iterMap);
                            }

                            List<UUID> currIt;
                            if (iterMap.containsKey(iteration))
                            {
                                currIt = iterMap.get(iteration);
                            }
                            else
                            {
                                currIt = new ArrayList<UUID>();
                                iterMap.put(iteration, currIt);
                            }

                            // Rows stay on the current iteration's list while the next row's
                            // iteration is not greater; a greater one starts a new list in the
                            // outer loop. Example: iterations 1, 1, 2 give {1: two ids, 2: one
                            // id}.
                            while (more && iteration >= nextIter)
                            {
                                currIt.add(new UUID(rsLwpInsts.getLong(3), rsLwpInsts.getLong(4)));
                                more = rsLwpInsts.next();
                                if (more)
                                {
                                    nextIter = rsLwpInsts.getInt(1);
                                }
                            }
                        }
                        rsLwpInsts = this.txMgr.close(rsLwpInsts);
                        if (this.logger.isLoggable(Level.FINEST))
                        {
                            this.logger.finest("Retrieved LWP instance IDs.");
                        }
                    }
                }
                stmtEnquiryQA = this.txMgr.close(stmtEnquiryQA);
                stmtLwpInsts = this.txMgr.close(stmtLwpInsts);
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);
                // Restores the log context changed for each node.
                if (this.logService != null)
                {
                    this.logService.revertLogContextChanges();
                }
                if (this.logger.isLoggable(Level.FINEST))
                {
                    this.logger.finest("Retrieved nodes.");
                }

                // Per-node URI lists become arrays for the factory.
                for (Entry<Integer, List<URI>> e : runtimeManagerURIs.entrySet())
                {
                    finalRuntimeManagerURIs.put(e.getKey(), e.getValue().toArray(new URI[e.getValue().size()]));
                }

                // The helper readers above ran as nested calls with their own transaction calls;
                // their results are combined here.
                res = ef.createExecutableInstanceLwpIts(instanceID, instanceLogID, instanceName, isModified,
                    baseTemplateID, template, supervisorAgent, initiatorAgent, parentEBPInstanceReference,
                    creationTime, nodeStates, executionModes, nodeIterations, nodeLwpInstIds,
                    nodePerformingAgents, currentEnquiries, repliedEnquiries,
                    finalInstanceTerminationCallbackURIs, finalRuntimeManagerURIs, pluginData.getFirst(),
                    pluginData.getSecond(), userAttributes);
                this.txMgr.finishTransaction();
                if (this.logger.isLoggable(Level.FINEST))
                {
                    this.logger.finest("Retrieved and created complete instance.");
                }
            }
            finally
            {
                this.txMgr.closeQuietly(rsLwpInsts, stmtLwpInsts);
                this.txMgr.closeQuietly(rsEnquiryQA, stmtEnquiryQA);
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        catch (URISyntaxException e)
        {
            throw new DataSourceException("URISyntaxException", e);
        }
        this.logger.finer("SQLHelpRead.getInstance() exit");
        return res;
    }

    /**
     * Reads the parent EBP reference of an instance by log id: runtime URLs and execution URLs
     * first, then the parent row. With no parent row, the result is null. When no runtime URLs
     * exist, the factory overload without them is used, so an empty runtime array is never passed.
     */
    public EBPInstanceReference getParentEBPInstanceReference(UUID instanceLogID, ProcessModelFactory factory)
        throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.getParentEBPInstanceReference() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        EBPInstanceReference res;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                // Read ProcessingURLs of the Instance
                List<URI> runtimeURIs = new ArrayList<URI>();
                stmt = con.prepareStatement(this.readConstants.SQL_INST_PARENT_EBP_RUNTIME_URLS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_URIS);
                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    runtimeURIs.add(new URI(SQLTools.getString(rs, 3)));
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                // Read Execution URLs of the Instance
                List<URI> executionURIs = new ArrayList<URI>();
                stmt = con.prepareStatement(this.readConstants.SQL_INST_PARENT_EBP_EXECUTION_URLS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_URIS);
                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    executionURIs.add(new URI(SQLTools.getString(rs, 3)));
                }
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                // parent EBP
                stmt = con.prepareStatement(this.readConstants.SQL_INST_PARENT_EBP);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                rs = stmt.executeQuery();

                // Only the first row is used; rows beyond it are not read.
                if (rs.next())
                {
                    // Columns 4/5, 6/7 and 8/9 hold three ids. Column 1 is the EBP type code read
                    // as a byte, and columns 2 and 3 are passed as ints.
                    UUID parentId = new UUID(rs.getLong(4), rs.getLong(5));
                    UUID parentLogId = new UUID(rs.getLong(6), rs.getLong(7));
                    UUID baseTemplateID = new UUID(rs.getLong(8), rs.getLong(9));
                    // Execution URIs are passed in both branches, even when empty.
                    if (runtimeURIs.size() > 0)
                    {
                        res = factory.createEBPInstanceReference(EBPType.valueOf(rs.getByte(1)), parentId,
                            parentLogId, baseTemplateID, rs.getInt(2), rs.getInt(3),
                            executionURIs.toArray(new URI[executionURIs.size()]),
                            runtimeURIs.toArray(new URI[runtimeURIs.size()]));
                    }
                    else
                    {
                        res = factory.createEBPInstanceReference(EBPType.valueOf(rs.getByte(1)), parentId,
                            parentLogId, baseTemplateID, rs.getInt(2), rs.getInt(3),
                            executionURIs.toArray(new URI[executionURIs.size()]));
                    }
                }
                else
                {
                    res = null;
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        catch (URISyntaxException e)
        {
            throw new DataSourceException("URISyntaxException", e);
        }
        this.logger.finer("SQLHelpRead.getParentEBPInstanceReference() exit");
        return res;
    }

    /**
     * Reads the status row of an instance. A missing row raises IllegalArgumentException.
     */
    public InstanceStatus getInstanceStatus(UUID instanceID, ProcessModelFactory factory)
        throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.getInstanceStatus() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InstanceStatus res;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_INSTANCE_STATUS);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, instanceID.getMostSignificantBits());
                stmt.setLong(2, instanceID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                if (rs.next())
                {
                    // Column 3 is the migration status code and column 6 the execution status
                    // code, each with a long and a string following it in columns 4/5 and 7/8.
                    res = factory.createInstanceStatus(instanceID,
                        InstanceMigrationStatus.valueOf(rs.getInt(3)), rs.getLong(4),
                        SQLTools.getString(rs, 5), InstanceExecutionStatus.valueOf(rs.getInt(6)),
                        rs.getLong(7), SQLTools.getString(rs, 8));
                }
                else
                {
                    String msg = "InstanceStatus for instance %s not found!";
                    msg = String.format(msg, instanceID);
                    throw new IllegalArgumentException(msg);
                }

                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        this.logger.finer("SQLHelpRead.getInstanceStatus() exit");
        return res;
    }

    /**
     * Builds a reference to an instance. It resolves the log id and the template id, gets the
     * template reference through templateStorage and statusProvider, and loads user attributes and
     * plugins by log id. It then reads the reference row, which holds the instance columns
     * followed by the execution status and parent instance columns. A missing instance or a NULL
     * execution status raises IllegalArgumentException.
     */
    public InstanceReference getInstanceReference(UUID instanceID, TemplateStorage templateStorage,
        TemplateStatusProvider statusProvider, ProcessModelFactory factory) throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.getInstanceReference() entry");
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InstanceReference res;
        try
        {
            con = this.txMgr.startTransaction(false);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_INST_GET_LOG_ID);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, instanceID.getMostSignificantBits());
                stmt.setLong(2, instanceID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                if (!rs.next())
                {
                    String msg = "Instance with id %s not found!";
                    msg = String.format(msg, instanceID);
                    throw new IllegalArgumentException(msg);
                }
                UUID instanceLogID = new UUID(rs.getLong(1), rs.getLong(2));
                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                // retrieve template id
                stmt = con.prepareStatement(this.readConstants.SQL_INST_FIND_TEMPLATE_ID);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, instanceID.getMostSignificantBits());
                stmt.setLong(2, instanceID.getLeastSignificantBits());
                rs = stmt.executeQuery();

                // The template-id row is taken as present, since the instance was found just
                // above.
                rs.next();
                UUID templateID = new UUID(rs.getLong(1), rs.getLong(2));

                rs = this.txMgr.close(rs);
                stmt = this.txMgr.close(stmt);

                // TemplateReference
                TemplateReference templateReference = templateStorage.getTemplateReference(templateID,
                    statusProvider);

                // UserAttributes
                Map<String, String> userAttributes = getInstanceUserAttributes(instanceLogID);

                // select all Plugins
                Pair<Map<String, Set<String>>, Map<String, PluginData>> pluginData = getInstancePluginData(
                    instanceLogID, factory);

                // instance reference data
                stmt = con.prepareStatement(this.readConstants.SQL_INSTANCE_REFERENCE);
                stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
                stmt.setLong(1, instanceID.getMostSignificantBits());
                stmt.setLong(2, instanceID.getLeastSignificantBits());
                rs = stmt.executeQuery();

                if (!rs.next())
                {
                    String msg = "Instance with ID %s not found!";
                    msg = String.format(msg, instanceID);
                    throw new IllegalArgumentException(msg);
                }

                // Offsets come from the column arrays: status columns follow the instance
                // reference columns, and parent columns follow the status ones. Example: with 16
                // reference columns and 1 status column, the status is read at 17 and the parent
                // id at 18 and 19.
                int statusOffset = this.sqlConstants.COL_INSTANCE_INSTANCE_REFERENCE.length;
                int parentOffset = statusOffset + this.sqlConstants.COL_INSTANCESTATUS_EXECUTION_STATUS.length;

                UUID parentInstanceID = null;
                // Probe for NULL: with no parent, parentInstanceID stays null.
                rs.getLong(parentOffset + 1);
                if (!rs.wasNull())
                {
                    parentInstanceID = new UUID(rs.getLong(parentOffset + 1), rs.getLong(parentOffset + 2));
                }
                int executionStatus = rs.getInt(statusOffset + 1);
                if (rs.wasNull())
                {
                    String msg = "InstanceStatus with ID %s not found!";
                    msg = String.format(msg, instanceID);
                    throw new IllegalArgumentException(msg);
                }

                // Columns 3/4 give the first id and 1/2 the second. The agents come from 13 to 16
                // and from 5 to 9, and column 12 and the parent and status read above follow.
                res = factory.createInstanceReference(new UUID(rs.getLong(3), rs.getLong(4)),
                    new UUID(rs.getLong(1), rs.getLong(2)), SQLTools.getString(rs, 11), rs.getBoolean(10),
                    templateReference,
                    QualifiedAgent.create(rs.getLong(13), SQLTools.getString(rs, 14), rs.getLong(15),
                        SQLTools.getString(rs, 16)),
                    QualifiedAgent.create(rs.getLong(5), SQLTools.getString(rs, 6), rs.getLong(7),
                        SQLTools.getString(rs, 8), SQLTools.getString(rs, 9, null)),
                    rs.getLong(12), parentInstanceID, InstanceExecutionStatus.valueOf(executionStatus),
                    pluginData.getFirst(), pluginData.getSecond(), userAttributes);

                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        this.logger.finer("SQLHelpRead.getInstanceReference() exit");
        return res;
    }

    /**
     * Returns one triple of ids per row of the child query for the given instance, each id built
     * from column pairs 1/2, 3/4 and 5/6; duplicates collapse in the set.
     */
    public Set<Triple<UUID, UUID, UUID>> getDirectChildInstances(UUID instanceId) throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.getDirectChildInstances() entry");
        Set<Triple<UUID, UUID, UUID>> ret = new HashSet<Triple<UUID, UUID, UUID>>();
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_INST_IDS_OF_CHILDREN);
                stmt.setFetchSize(200);
                stmt.setLong(1, instanceId.getMostSignificantBits());
                stmt.setLong(2, instanceId.getLeastSignificantBits());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // The order of the triple follows the column pairs.
                    ret.add(new Triple<UUID, UUID, UUID>(new UUID(rs.getLong(1), rs.getLong(2)),
                        new UUID(rs.getLong(3), rs.getLong(4)), new UUID(rs.getLong(5), rs.getLong(6))));
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        this.logger.finer("SQLHelpRead.getDirectChildInstances() exit");
        return ret;
    }

    /**
     * Checks the given template ids in batches and returns the ids that the
     * SQL_TPL_INSTANCELESS_IN query yields. An empty array runs no query and returns an empty set.
     */
    public Set<UUID> getInstancelessTemplates(UUID[] templates) throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.getInstancelessTemplates() entry");
        Set<UUID> ret = new HashSet<UUID>();

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            int i = 0;
            // Key columns qualified with the template alias used in that query.
            String highCol = String.format("template.%s", this.sqlConstants.COL_TEMPLATE_PK[0]);
            String lowCol = String.format("template.%s", this.sqlConstants.COL_TEMPLATE_PK[1]);
            con = this.txMgr.startTransaction(true);
            try
            {
                // prepareInStatement returns the statement for the ids from i on, together with
                // the index where the next batch begins.
                while (i < templates.length)
                {

                    Pair<PreparedStatement, Integer> prepStmt = prepareInStatement(con,
                        this.readConstants.SQL_TPL_INSTANCELESS_IN, highCol, lowCol, templates, i);
                    i = prepStmt.getSecond();
                    stmt = prepStmt.getFirst();
                    stmt.setFetchSize(500);

                    rs = stmt.executeQuery();
                    while (rs.next())
                    {
                        ret.add(new UUID(rs.getLong(1), rs.getLong(2)));
                    }
                    rs = this.txMgr.close(rs);
                    stmt = this.txMgr.close(stmt);
                }
                this.txMgr.finishTransaction();
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }

        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        this.logger.finer("SQLHelpRead.getInstancelessTemplates() exit");
        return ret;
    }

    /**
     * Returns the ids the modified-templates query yields for templateID.
     */
    public Set<UUID> getModifiedTemplateIDs(UUID templateID) throws DataSourceException
    {
        this.logger.finer("SQLHelpRead.getModifiedTemplateIDs() entry");
        Set<UUID> ret = new HashSet<UUID>();

        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_INST_IDS_OF_MODIFIED_TEMPLATES);
                stmt.setFetchSize(1000);
                stmt.setLong(1, templateID.getMostSignificantBits());
                stmt.setLong(2, templateID.getLeastSignificantBits());
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    ret.add(new UUID(rs.getLong(1), rs.getLong(2)));
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }

        this.logger.finer("SQLHelpRead.getModifiedTemplateIDs() exit");
        // Returns null rather than an empty set when no ids are found, so callers must check for
        // null.
        return ret.size() > 0 ? ret : null;
    }

    /**
     * Reads an instance's plugins by log id. The first map lists plugin ids per extension point,
     * and the second holds a PluginData for each plugin with data rows. SQLException is not
     * wrapped here. getInstance and getInstanceReference call this inside their own transactions.
     */
    public Pair<Map<String, Set<String>>, Map<String, PluginData>> getInstancePluginData(UUID instanceLogID,
        ProcessModelFactory factory) throws SQLException
    {
        ExtendedConnection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Map<String, Set<String>> ret1 = new HashMap<String, Set<String>>();
        Map<String, Map<String, String>> pluginData = new HashMap<String, Map<String, String>>();

        // Started before the try, so a failure here leaves nothing to close.
        con = this.txMgr.startTransaction(true);
        try
        {
            stmt = con.prepareStatement(this.readConstants.SQL_INST_PLUGIN_DATA);
            stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_PLUGIN_DATA);
            stmt.setLong(1, instanceLogID.getMostSignificantBits());
            stmt.setLong(2, instanceLogID.getLeastSignificantBits());
            rs = stmt.executeQuery();
            while (rs.next())
            {
                String extensionPointID = SQLTools.getString(rs, 4);
                String pluginID = SQLTools.getString(rs, 3);
                if (!ret1.containsKey(extensionPointID))
                {
                    ret1.put(extensionPointID, new HashSet<String>());
                }
                ret1.get(extensionPointID).add(pluginID);

                // A NULL data key means the plugin only counts as supported.
                String dataKey = SQLTools.getString(rs, 1);
                if (!rs.wasNull())
                {
                    if (!pluginData.containsKey(pluginID))
                    {
                        pluginData.put(pluginID, new HashMap<String, String>());
                    }
                    pluginData.get(pluginID).put(dataKey, SQLTools.getString(rs, 2));
                }
            }
            this.txMgr.finishTransaction(rs, stmt);
        }
        finally
        {
            this.txMgr.closeTransaction(rs, stmt);
        }

        // PluginData objects are built after the statement work is finished.
        Map<String, PluginData> ret2 = new HashMap<String, PluginData>();
        for (Entry<String, Map<String, String>> dat : pluginData.entrySet())
        {
            ret2.put(dat.getKey(), factory.createPluginData(dat.getKey(), dat.getValue()));
        }

        return new Pair<Map<String, Set<String>>, Map<String, PluginData>>(ret1, ret2);
    }

    /**
     * Reads an instance's user attributes by log id, key from column 3 and value from column 4. A
     * repeated key keeps its last value. SQLException passes to the caller unwrapped.
     */
    public Map<String, String> getInstanceUserAttributes(UUID instanceLogID) throws SQLException
    {
        ExtendedConnection con = this.txMgr.startTransaction(true);
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            Map<String, String> ret = new HashMap<String, String>();
            stmt = con.prepareStatement(this.readConstants.SQL_INST_USER_ATTRIBUTES);
            stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_USER_ATTRIBUTES);
            stmt.setLong(1, instanceLogID.getMostSignificantBits());
            stmt.setLong(2, instanceLogID.getLeastSignificantBits());
            rs = stmt.executeQuery();
            while (rs.next())
            {
                ret.put(SQLTools.getString(rs, 3), SQLTools.getString(rs, 4));
            }
            this.txMgr.finishTransaction(rs, stmt);
            return ret;
        }
        finally
        {
            this.txMgr.closeTransaction(rs, stmt);
        }
    }

    /**
     * Turns a bit mask of TemplateReferenceKind values into an OR condition on colName, one
     * comparison per selected kind in the order referenced, forked, embedded, wrapped in
     * parentheses so it can follow AND. Other bits are ignored, and a mask with none of the three
     * gives an empty string. Example: the referenced and embedded bits give (col = R OR col = E),
     * with R and E the matching SQLConstants codes.
     */
    protected String getWhereForTemplateKindMask(String colName, int kindMask)
    {
        StringBuilder ret = new StringBuilder();

        String comp = "%s = %s";

        // parts counts the comparisons written. The first one opens the parenthesis, and each
        // later one is preceded by OR.
        int parts = 0;

        if (0 != (TemplateReferenceKind.REFERENCED.getMask() & kindMask))
        {
            if (parts == 0)
            {
                ret.append("(");
            }
            else
            {
                ret.append(" OR ");
            }
            parts++;
            ret.append(String.format(comp, colName, SQLConstants.SUBPROCESS_TYPE_REFERENCED));
        }
        if (0 != (TemplateReferenceKind.FORKED.getMask() & kindMask))
        {
            if (parts == 0)
            {
                ret.append("(");
            }
            else
            {
                ret.append(" OR ");
            }
            parts++;
            ret.append(String.format(comp, colName, SQLConstants.SUBPROCESS_TYPE_FORK));
        }
        if (0 != (TemplateReferenceKind.EMBEDDED.getMask() & kindMask))
        {
            if (parts == 0)
            {
                ret.append("(");
            }
            else
            {
                ret.append(" OR ");
            }
            parts++;
            ret.append(String.format(comp, colName, SQLConstants.SUBPROCESS_TYPE_EMBEDDED));
        }
        if (parts > 0)
        {
            ret.append(")");
        }

        return ret.toString();
    }

    /**
     * Prepares statement with one OR chain of id comparisons per column pair and binds all ids as
     * parameters. statement needs one %s per group in ids, and groups match highColumnNames and
     * lowColumnNames by index. The checks reject an empty ids array and name arrays of another
     * length. Unlike prepareInStatement, it builds one statement with no batching.
     */
    public static PreparedStatement prepareUnlimitedInStatement(ExtendedConnection con, String statement,
        String[] highColumnNames, String[] lowColumnNames, UUID[][] ids) throws SQLException
    {
        ArgChecks.notEmpty(ids, "ids");
        ArgChecks.length(highColumnNames, ids.length, "highColumnNames");
        ArgChecks.length(lowColumnNames, ids.length, "lowColumnNames");

        String[] complCond = new String[ids.length];

        for (int j = 0; j < ids.length; j++)
        {
            // AND binds tighter than OR in SQL, so the chain needs no inner parentheses; any
            // grouping against the rest of the query must come from statement. Example: one group
            // with ids a and b gives h=? AND l=? OR h=? AND l=?.
            String whereStr = String.format("%s=? AND %s=?", highColumnNames[j], lowColumnNames[j]);
            complCond[j] = StringTools.repeat(whereStr, " OR ", ids[j].length);
        }

        String stmtStr = String.format(statement, (Object[]) complCond);

        PreparedStatement ret = con.prepareStatement(stmtStr);
        // Parameters are bound in placeholder order, group by group, high half before low half.
        // Example: for that group, a.high, a.low, b.high and b.low go to positions 1 to 4.
        int pos = 1;

        UUID current;
        for (int j = 0; j < ids.length; j++)
        {
            for (int i = 0; i < ids[j].length; i++)
            {
                current = ids[j][i];
                ret.setLong(pos++, current.getMostSignificantBits());
                ret.setLong(pos++, current.getLeastSignificantBits());
            }
        }

        return ret;
    }

    /**
     * Builds the same condition as prepareUnlimitedInStatement, but writes the id halves into the
     * text as decimal literals and returns a plain string. statement is formatted twice, so it
     * must not hold other % sequences that the second format would read.
     */
    public static String prepareUnlimitedInStatementString(String statement, String[] highColumnNames,
        String[] lowColumnNames, UUID[][] ids)
    {
        ArgChecks.notEmpty(ids, "ids");
        ArgChecks.length(highColumnNames, ids.length, "highColumnNames");
        ArgChecks.length(lowColumnNames, ids.length, "lowColumnNames");

        String[] complCond = new String[ids.length];

        for (int j = 0; j < ids.length; j++)
        {
            // %%s survives the first format as %s, so after the conditions are inserted each id
            // half has a slot for the second format.
            String whereStr = String.format("%s=%%s AND %s=%%s", highColumnNames[j], lowColumnNames[j]);
            complCond[j] = StringTools.repeat(whereStr, " OR ", ids[j].length);
        }

        String ret = String.format(statement, (Object[]) complCond);

        // The size given is only the initial capacity; the list grows to two values per id.
        List<Long> values = new ArrayList<Long>(2 * ids.length);
        UUID current;
        for (int j = 0; j < ids.length; j++)
        {
            for (int i = 0; i < ids[j].length; i++)
            {
                current = ids[j][i];
                values.add(Long.valueOf(current.getMostSignificantBits()));
                values.add(Long.valueOf(current.getLeastSignificantBits()));
            }
        }
        // Values fill the slots in order, high half then low half per id, group by group.
        return String.format(ret, (Object[]) values.toArray(new Long[values.size()]));
    }

    /**
     * Hands batching to SQLTools. It returns a statement for the ids from startIndex on and the
     * index where the next batch starts, with the whole array length as the end bound.
     */
    public Pair<PreparedStatement, Integer> prepareInStatement(ExtendedConnection con, String statement,
        String highColumnName, String lowColumnName, UUID[] ids, int startIndex) throws SQLException
    {
        return SQLTools.prepareIdInStatement(con, statement, highColumnName, lowColumnName, ids, startIndex,
            ids.length);
    }

    /**
     * Text variant of prepareInStatement. maxStatementLength is passed to SQLTools as the limit
     * for the generated string, and the returned index tells where to continue.
     */
    public Pair<String, Integer> prepareInStatementString(String statement, String highColumnName,
        String lowColumnName, UUID[] ids, int startIndex)
    {
        return SQLTools.prepareIdInStatementString(statement, highColumnName, lowColumnName, ids, startIndex,
            ids.length, this.maxStatementLength);
    }

    /**
     * Returns the ids of the templates the process-type query yields for procType. It needs a
     * non-null LogService, since entry and exit are logged through it.
     */
    public Set<UUID> getTemplIdForProcType(SessionToken session, String procType) throws DataSourceException
    {
        Set<UUID> ret = new HashSet<UUID>();

        PreparedStatement stmt = null;
        ExtendedConnection con = null;

        ResultSet rs = null;

        // The exit call sits in the outer finally, so it is logged after failures too.
        this.logService.logMethodEntry(String.format("Retrieving templates for process type '%s'.", procType),
            session, "method entry");
        try
        {
            con = this.txMgr.startTransaction(true);
            try
            {
                stmt = con.prepareStatement(this.readConstants.SQL_TPL_TEMPLATE_PT);
                stmt.setFetchSize(500);
                stmt.setString(1, procType);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    ret.add(new UUID(rs.getLong(1), rs.getLong(2)));
                }
                this.txMgr.finishTransaction(rs, stmt);
            }
            finally
            {
                this.txMgr.closeTransaction(rs, stmt);
            }

            return ret;
        }
        catch (SQLException e)
        {
            throw new DataSourceException("SQLException", e);
        }
        finally
        {
            this.logService.logMethodExit("method exit");
        }

    }
}
