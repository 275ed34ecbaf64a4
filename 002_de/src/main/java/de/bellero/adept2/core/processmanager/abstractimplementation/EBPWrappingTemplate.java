/*
 * Presents an existing Template with some nodes' executable business processes replaced, without
 * changing that template. The constructor copies each node of the wrapped template into a map
 * keyed by node ID, then applies the given ID-to-EBP map. Each replacement stores a WrappedNode
 * that returns the new EBP and forwards every other node call to the node it replaces. getNode and
 * getNodes read from that map, while all other Template methods forward unchanged to the wrapped
 * template, so only those two see the replacements. changeEBPs can be called again later to swap
 * further EBPs.
 */
package de.bellero.adept2.core.processmanager.abstractimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultUserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * Decorator for {@link Template} objects to dynamically exchange {@link ExecutableBusinessProcess EBP} objects.
 * 
 */
public class EBPWrappingTemplate implements Template
{
    private static final long serialVersionUID = 7740657210290479142L;

    /**
     * The wrapped template. It answers every query except node lookup, so graph structure, edges,
     * data elements and IDs stay exactly those of the original.
     */
    private final Template TEMPLATE;

    /**
     * A node whose EBP is fixed at construction, while every other Node method, including user
     * attribute writes, is forwarded to the node it wraps. The wrapped node's own EBP is not
     * touched.
     */
    @SuppressWarnings("javadoc")
    protected static class WrappedNode extends DefaultUserAttributeContainer implements Node
    {
        /**
         * Receives every call except getExecutableBusinessProcess. This may itself be a
         * WrappedNode when one ID receives several EBP changes.
         */
        private final Node NODE;

        /**
         * The replacement EBP, returned in place of the wrapped node's. It is stored as given, so
         * a null here makes the node report no EBP.
         */
        private final ExecutableBusinessProcess EBP;


        @SuppressWarnings("javadoc")
        protected WrappedNode( Node node, ExecutableBusinessProcess ebp )
        {
            NODE = node;
            EBP = ebp;
        }


        @Override
        public int getConnector( String parameterName, AccessType type )
        {
            return NODE.getConnector( parameterName, type );
        }


        @Override
        public Map<String, Integer> getConnectorMapping( AccessType type )
        {
            return NODE.getConnectorMapping( type );
        }


        @Override
        public String getDescription()
        {
            return NODE.getDescription();
        }


        @Override
        public ExecutableBusinessProcess getExecutableBusinessProcess()
        {
            // The only method that is not forwarded. It returns the replacement EBP, so code
            // walking getNodes or getNode sees the new process.
            return EBP;
        }


        @Override
        public int getID()
        {
            // The ID is forwarded, so the wrapper keeps the same key in the node map as the node
            // it replaced.
            return NODE.getID();
        }


        @Override
        public String getName()
        {
            return NODE.getName();
        }


        @Override
        public UUID getIconID()
        {
            return NODE.getIconID();
        }


        @Override
        public String getParameterName( int connectorID )
        {
            return NODE.getParameterName( connectorID );
        }


        @Override
        public String getStaffAssignmentRule()
        {
            return NODE.getStaffAssignmentRule();
        }


        @Override
        public ProcessModelParameter getSystemParameter( String name, AccessType type )
        {
            return NODE.getSystemParameter( name, type );
        }


        @Override
        public Set<ProcessModelParameter> getSystemParameters( AccessType type )
        {
            return NODE.getSystemParameters( type );
        }


        @Override
        public boolean isAutoStartEnabled()
        {
            return NODE.isAutoStartEnabled();
        }


        @Override
        public String getGroupName()
        {
            return NODE.getGroupName();
        }


        @Override
        public String getGroupExecutionContext()
        {
            return NODE.getGroupExecutionContext();
        }


        @Override
        public PluginData getPluginData( String pluginID )
        {
            return NODE.getPluginData( pluginID );
        }


        @Override
        public Map<String, PluginData> getPluginDatas()
        {
            return NODE.getPluginDatas();
        }


        @Override
        public Map<String, Set<String>> getSupportedPlugins()
        {
            return NODE.getSupportedPlugins();
        }


        @Override
        public Object toLocalisedString( LocalisationFactory locFac, Locale loc )
        {
            return NODE.toLocalisedString( locFac, loc );
        }


        @Override
        public Map<String, String> getUserAttributes()
        {
            // Attributes come from the wrapped node rather than from the
            // DefaultUserAttributeContainer that this class extends.
            return NODE.getUserAttributes();
        }


        @Override
        public String getUserAttributeValue( String name )
        {
            return NODE.getUserAttributeValue( name );
        }


        @Override
        public void setUserAttributeValue( String name, String value )
        {
            // Writes go to the wrapped node, so an attribute set through the wrapper is also
            // visible on that original node.
            NODE.setUserAttributeValue( name, value );
        }
    }

    /**
     * Holds the current node for each node ID. It is filled from the wrapped template in the
     * constructor and updated by updateNodeEBP, so each entry is either an original node or a
     * WrappedNode.
     */
    private HashMap<Integer, Node> nodes = new HashMap<>();


    /**
     * Creates an instance of this wrapping template
     * 
     * @param template the wrapped template
     * @param ebps the map with EBP changes
     */
    public EBPWrappingTemplate(Template template, Map<Integer, ? extends ExecutableBusinessProcess> ebps)
    {
        // The template must be stored and the map filled before changeEBPs runs, because
        // updateNodeEBP looks up the existing node by ID.
        this.TEMPLATE = template;
        // If two nodes report the same ID, the one met later in iteration replaces the earlier
        // one.
        for ( Node n : template.getNodes() )
            nodes.put( n.getID(), n );

        changeEBPs( ebps );
    }


    /**
     * Sets the given EBP instances for the associated nodes
     * 
     * @param ebps the map with EBP changes
     */
    public void changeEBPs( Map<Integer, ? extends ExecutableBusinessProcess> ebps )
    {
        // Entries are applied in the map's iteration order, and each replaces the current node for
        // its key. Calling changeEBPs twice for the same ID leaves the latest EBP in effect, and
        // an empty map changes nothing.
        for ( Entry<Integer, ? extends ExecutableBusinessProcess> entry : ebps.entrySet() )
        {
            updateNodeEBP( entry.getKey(), entry.getValue() );
        }
    }


    @Override
    public int[] getDataElementsForNode( int nodeID, AccessType... type )
    {
        return TEMPLATE.getDataElementsForNode( nodeID, type );
    }


    @Override
    public int[] getNodesForDataElement( int dataElementID, AccessType... type )
    {
        return TEMPLATE.getNodesForDataElement( dataElementID, type );
    }


    @Override
    public Configuration getConfiguration()
    {
        return TEMPLATE.getConfiguration();
    }


    @Override
    public ConfigurationDescription getConfigurationDescription()
    {
        return TEMPLATE.getConfigurationDescription();
    }


    @Override
    public Configuration getTestConfiguration()
    {
        return TEMPLATE.getTestConfiguration();
    }


    @Override
    public int getConnector( int nodeID, int dataElementID, AccessType dataEdgeType )
    {
        return TEMPLATE.getConnector( nodeID, dataElementID, dataEdgeType );
    }


    @Override
    public DataEdge getDataEdge( int nodeID, int dataElementID, AccessType type )
    {
        return TEMPLATE.getDataEdge( nodeID, dataElementID, type );
    }


    @Override
    public Set<StructuredDataEdge> getDataEdgeStructure()
    {
        return TEMPLATE.getDataEdgeStructure();
    }


    @Override
    public DataElement getDataElement( int dataElementID )
    {
        return TEMPLATE.getDataElement( dataElementID );
    }


    @Override
    public DataElement getDataElement( int nodeID, int connector )
    {
        return TEMPLATE.getDataElement( nodeID, connector );
    }


    @Override
    public Set<DataElement> getDataElements()
    {
        return TEMPLATE.getDataElements();
    }


    @Override
    public TemplateDeltaLayer getDeltaLayer()
    {
        return TEMPLATE.getDeltaLayer();
    }


    @Override
    public int[] getDisabledConnectors( int nodeID, AccessType dataEdgeType )
    {
        return TEMPLATE.getDisabledConnectors( nodeID, dataEdgeType );
    }


    @Override
    public Edge getEdge( int sourceNodeID, int destNodeID, EdgeType edgeType )
    {
        return TEMPLATE.getEdge( sourceNodeID, destNodeID, edgeType );
    }


    @Override
    public Set<StructuredEdge> getEdgeStructure( EdgeType... edgeTypes )
    {
        return TEMPLATE.getEdgeStructure( edgeTypes );
    }


    @Override
    public Node getEndNode()
    {
        // This is forwarded rather than read from the node map, so the node returned carries the
        // wrapped template's EBP even if changeEBPs replaced the EBP for that ID.
        return TEMPLATE.getEndNode();
    }


    @Override
    public UUID getID()
    {
        return TEMPLATE.getID();
    }


    @Override
    public String getInstanceNameTemplate()
    {
        return TEMPLATE.getInstanceNameTemplate();
    }


    @Override
    public int[] getMinBlock( Set<Node> nodes )
    {
        // The parameter shadows the node map field; the given set is passed straight to the
        // wrapped template.
        return TEMPLATE.getMinBlock( nodes );
    }


    @Override
    public String getName()
    {
        return TEMPLATE.getName();
    }


    @Override
    public String getDescription()
    {
        return TEMPLATE.getDescription();
    }


    @Override
    public Node getNode( int nodeID )
    {
        // Reads the node map, so a replaced node comes back as its WrappedNode. An ID absent from
        // the wrapped template's getNodes gives null.
        return nodes.get( nodeID );
    }


    @Override
    public int getNodeBranchID( int nodeID )
    {
        return TEMPLATE.getNodeBranchID( nodeID );
    }


    @Override
    public int getNodeCorrespondingBlockNodeID( int nodeID )
    {
        return TEMPLATE.getNodeCorrespondingBlockNodeID( nodeID );
    }


    @Override
    public int getNodeIDForTopologicalID( int topologicalID )
    {
        return TEMPLATE.getNodeIDForTopologicalID( topologicalID );
    }


    @Override
    public int[] getNodeIDsInArea( int first, int last, boolean includeBlocks )
    {
        return TEMPLATE.getNodeIDsInArea( first, last, includeBlocks );
    }


    @Override
    public int[] getNodeIDsWithActivityTemplate( UUID activityTemplateVersionID )
    {
        return TEMPLATE.getNodeIDsWithActivityTemplate( activityTemplateVersionID );
    }


    @Override
    public int getNodeSplitNodeID( int nodeID )
    {
        return TEMPLATE.getNodeSplitNodeID( nodeID );
    }


    @Override
    public int getNodeTopologicalID( int nodeID )
    {
        return TEMPLATE.getNodeTopologicalID( nodeID );
    }


    @Override
    public NodeType getNodeType( int nodeID )
    {
        // The type is taken from the wrapped template, so a WrappedNode keeps the type of the node
        // it replaced.
        return TEMPLATE.getNodeType( nodeID );
    }


    @Override
    public Set<Node> getNodes()
    {
        // Returns a fresh HashSet of the current map values, so adding or removing elements in the
        // result does not alter this template.
        return new HashSet<>( nodes.values() );
    }


    @Override
    public Set<ProcessModelParameter> getParameters( AccessType type )
    {
        return TEMPLATE.getParameters( type );
    }


    @Override
    public int[] getPredByEdgeType( int nodeID, EdgeType... edgeTypes )
    {
        return TEMPLATE.getPredByEdgeType( nodeID, edgeTypes );
    }


    @Override
    public String getProcessType()
    {
        return TEMPLATE.getProcessType();
    }


    @Override
    public Node getStartNode()
    {
        // As with getEndNode, this is forwarded, so an EBP replaced through changeEBPs does not
        // appear on the returned start node.
        return TEMPLATE.getStartNode();
    }


    @Override
    public int[] getSuccByEdgeType( int nodeID, EdgeType... edgeTypes )
    {
        return TEMPLATE.getSuccByEdgeType( nodeID, edgeTypes );
    }


    @Override
    public QualifiedAgent getSupervisorAgent()
    {
        return TEMPLATE.getSupervisorAgent();
    }


    @Override
    public int[] getUnconnectedConnectors( int nodeID, AccessType dataEdgeType )
    {
        return TEMPLATE.getUnconnectedConnectors( nodeID, dataEdgeType );
    }


    @Override
    public String getVersion()
    {
        return TEMPLATE.getVersion();
    }


    @Override
    public boolean isTransPredOf( int currentNodeID, int potentialPredecessorID, EdgeType... edgeTypes )
    {
        return TEMPLATE.isTransPredOf( currentNodeID, potentialPredecessorID, edgeTypes );
    }


    @Override
    public PluginData getPluginData( String pluginType )
    {
        return TEMPLATE.getPluginData( pluginType );
    }


    @Override
    public Map<String, PluginData> getPluginDatas()
    {
        return TEMPLATE.getPluginDatas();
    }


    @Override
    public Map<String, Set<String>> getSupportedPlugins()
    {
        return TEMPLATE.getSupportedPlugins();
    }


    @Override
    public Map<String, String> getUserAttributes()
    {
        return TEMPLATE.getUserAttributes();
    }


    @Override
    public String getUserAttributeValue( String name )
    {
        return TEMPLATE.getUserAttributeValue( name );
    }


    @Deprecated
    @Override
    public void removeUserAttributeValue( String name )
    {
        // Template-level attributes are changed on the wrapped template itself; this wrapper does
        // not hold them separately.
        TEMPLATE.removeUserAttributeValue( name );
    }


    @Deprecated
    @Override
    public void setUserAttributeValue( String name, String value )
    {
        TEMPLATE.setUserAttributeValue( name, value );
    }


    @Override
    public Object toLocalisedString( LocalisationFactory locFac, Locale loc )
    {
        return TEMPLATE.toLocalisedString( locFac, loc );
    }


    /**
     * Changes the EBP for the node with the given id
     * 
     * @param nodeID the node id
     * @param newEBP the new EBP for the node
     */
    protected void updateNodeEBP( int nodeID, ExecutableBusinessProcess newEBP )
    {
        // Takes the current entry, which may already be a WrappedNode. A second change for the
        // same ID therefore nests wrappers, and the outermost EBP is the one reported.
        Node n = getNode( nodeID );
        // Only the map entry is replaced; the wrapped template's node is not modified.
        nodes.put( nodeID, new WrappedNode( n, newEBP ) );
    }
}
