/*
 * Keeps a process template editable on top of DefaultTemplate by changing the inherited node,
 * structure, edge, data-element, data-edge and disabled-connector collections in place. Nodes and
 * data elements passed in are copied into new default objects that get fresh IDs from counters;
 * the bulk loaders push these counters past every ID already loaded. startTransaction and
 * endTransaction bracket a series of edits. While a transaction is open, predecessor queries are
 * computed from the graph itself. endTransaction walks control edges from the start node to the
 * end node to renumber the topological IDs. Most update methods check every requested property
 * before applying any of them.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultUserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * The DefaultChangeableTemplate is an implementation of the interface ChangeableTemplate and Serializable.
 */
public class DefaultChangeableTemplate extends DefaultTemplate implements ChangeableTemplate {
    private static final long serialVersionUID = -7726691897243315064L;

    public DefaultChangeableTemplate (UUID id, String name, String description,
                                      ConfigurationDescription configurationDescription, Configuration configuration,
                                      Configuration testConfiguration) {
        super(id, name, description, configurationDescription, configuration, testConfiguration);
    }

    @Deprecated
    public DefaultChangeableTemplate () {
        super();
    }

    // Attributes
    /** Is the transaction started or not. */
    protected boolean transactionStarted = false;
    /** The maximum dataelement ID */
    protected int maxDataElementID = 0;
    /** The maximum node ID */
    protected int maxNodeID = 0;
    /** The maximum branch ID */
    protected int maxBranchID = 0;

    // Modification Methods

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateID (UUID newID) {
        // Recurses into each embedded template, including the lightweight process behind a
        // variable parallelism EBP, before renaming itself, so the whole hierarchy ends up with
        // the same ID. If an embedded template is not changeable the loop throws at that node,
        // after earlier embedded templates have already been given the new ID.
        if (newID == null) {
            throw new NullArgumentException("The new ID must not be null.");
        }
        for (Node node : getNodes()) {
            ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
            if (ebp instanceof VariableParallelismEBP) {
                ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
            }
            if (ebp instanceof EmbeddedProcess) {
                EmbeddedProcess p = (EmbeddedProcess) ebp;
                if (p.getTemplate() instanceof ChangeableTemplate) {
                    ((ChangeableTemplate) p.getTemplate()).updateID(newID);
                }
                else {
                    throw new RuntimeException(
                            "Updating of template ID not possible due to unchangeable embedded templates.");
                }
            }
        }
        // Reached only when every nested template accepted the ID, so this template is renamed
        // last.
        setID(newID);
    }


    @Override
    public void setCorrespondingBlockNode (int nodeID, int correspondingNodeID) {
        super.setCorrespondingBlockNode(nodeID, correspondingNodeID);
    }

    @Override
    public DataElement addDataElement (DataElement dataElement) {
        // Name, data type and description must be present; UDT name, icon, identifier and plugin
        // data are copied as given, even when null.
        if (dataElement == null) {
            throw new IllegalArgumentException("DataElement is null");
        }
        if (dataElement.getName() == null || dataElement.getDataType() == null || dataElement.getDescription() == null) {
            throw new IllegalArgumentException("Invalid DataElement " + dataElement);
        }
        // creating new DataElement from the data of the parameter
        // using a new ID
        DataElement newElement = new DefaultDataElement(maxDataElementID++, dataElement.getName(),
                dataElement.getDataType(), dataElement.getUDTName(), dataElement.getDescription(),
                dataElement.getIconID(), dataElement.getIdentifierID(), dataElement.isPublic(), dataElement.isVirtual(),
                dataElement.getSupportedPlugins(), dataElement.getPluginDatas(), dataElement.getUserAttributes());
        // checking if the element ID is already used
        assert !dataElements.containsKey(newElement.getID());
        // adding the element to the hash map
        dataElements.put(newElement.getID(), newElement);
        return newElement;
    }

    @Override
    public void startTransaction () {
        // Transactions do not nest; a second start without an end throws.
        if (transactionStarted) {
            throw new RuntimeException("Can't start transaction: Transaction already started.");
        }
        transactionStarted = true;
    }

    @Override
    public void endTransaction () {
        // Ending without a start throws. Ending recomputes every topological ID from the current
        // control flow.
        if (!transactionStarted) {
            throw new RuntimeException("Can't end transaction: No transaction was started.");
        }
        // Maps node ID to topological ID; only nodes reachable from the start node by the walk in
        // topologicalSorting, plus the end node, appear in it.
        Map<Integer, Integer> topologicalMapping = returnTopologicalSorting(this);
        // Indexed by topological ID, which relies on the walk numbering nodes consecutively from
        // 0, so a map of n entries uses indexes 0 to n-1.
        topIDToNodeID = new int[topologicalMapping.size()];
        for (Map.Entry<Integer, Integer> mapping : topologicalMapping.entrySet()) {
            // Assumes every structure entry is a DefaultStructuralNodeData, as addNode creates;
            // nodes not in the map keep their previous topological ID.
            DefaultStructuralNodeData sNode = (DefaultStructuralNodeData) nodeStructure.get(mapping.getKey());
            Integer topoID = mapping.getValue();
            sNode.setTopologicalID(topoID);
            topIDToNodeID[topoID] = mapping.getKey();
        }
        // Cleared only after renumbering succeeds, so an exception during sorting leaves the
        // transaction open.
        transactionStarted = false;
    }

    @Override
    public boolean isTransPredOf (int currentNodeID, int potentialPredecessorID, EdgeType... edgeType) {
        // Only ET_CONTROL and ET_SYNC are accepted, at most two of them; any other type is
        // rejected before any lookup.
        if (edgeType.length > 2) {
            throw new IllegalArgumentException("Edge type combination not supported");
        }
        for (EdgeType e : edgeType) {
            if (!e.equals(EdgeType.ET_CONTROL) && !e.equals(EdgeType.ET_SYNC)) {
                throw new IllegalArgumentException("Edge type not supported");
            }
        }
        if (transactionStarted) {
            Set<Integer> transPreds;
            // Exactly one type equal to ET_CONTROL selects control-only transitive predecessors;
            // every other accepted combination, including an empty list, ET_SYNC alone, or both
            // types, uses pred_trans.
            if (edgeType.length == 1 && edgeType[0].equals(EdgeType.ET_CONTROL)) {
                transPreds = ProcessGraphPredicates.c_pred_trans(this, currentNodeID);
            }
            else {
                transPreds = ProcessGraphPredicates.pred_trans(this, currentNodeID);
            }
            return transPreds.contains(potentialPredecessorID);
        }
        // Outside a transaction the superclass answers the query.
        return super.isTransPredOf(currentNodeID, potentialPredecessorID, edgeType);
    }

    @Override
    public int[] getNodeIDsInArea (int first, int last, boolean includeBlocks) {
        return ProcessModelTools.getNodesInArea(first, last, includeBlocks, this, this.transactionStarted);
    }

    @Override
    public Node updateNode (Node node, NodeProperty... nodeProperties) {
        // The argument only carries new values and selects the target by its ID; the stored node
        // is changed and returned. Two passes run: the first validates every listed property, the
        // second applies them, so one invalid property throws before anything is modified.
        if (node == null) {
            throw new IllegalArgumentException("Node is null");
        }
        if (!nodes.containsKey(node.getID())) {
            throw new IllegalArgumentException("Invalid node ID: " + node.getID());
        }
        DefaultNode realNode = (DefaultNode) nodes.get(node.getID());
        for (NodeProperty property : nodeProperties) {
            switch (property) {
                case NAME:
                    if (node.getName() == null) {
                        throw new IllegalArgumentException("Invalid node property: Name is null!");
                    }
                    break;
                case EXECUTABLE_BUSINESS_PROCESS:
                    // No need to check!
                    break;
                // Connector mappings cannot be set on their own; they are replaced as part of
                // EXECUTABLE_BUSINESS_PROCESS below.
                case CONNECTOR_PARAMETER_MAPPING:
                    throw new IllegalArgumentException("Node property " + property
                            + " can't be changed directly. Is updated implicitly with EXECUTABLE_BUSINESS_PROCESS");
                case DESCRIPTION:
                    if (node.getDescription() == null) {
                        throw new IllegalArgumentException("Invalid node property: Description is null!");
                    }
                    break;
                case STAFF_ASSIGNMENT_RULE:
                    if (node.getStaffAssignmentRule() == null) {
                        throw new IllegalArgumentException("Invalid Node Property: StaffAssignmentRule is null");
                    }
                    break;
                case SYSTEM_READ_PARAMS:
                    if (node.getSystemParameters(AccessType.SYSTEM_READ) == null) {
                        throw new IllegalArgumentException("Invalid Node Property: System Read Parameters are null");
                    }
                    break;
                case SYSTEM_WRITE_PARAMS:
                    if (node.getSystemParameters(AccessType.SYSTEM_WRITE) == null) {
                        throw new IllegalArgumentException("Invalid Node Property: System Write Parameters are null");
                    }
                    break;
                case AUTO_START:
                    // No need to check!
                    break;
                case GROUP_NAME:
                    // No need to check!
                    break;
                case GROUP_EXECUTION_CONTEXT:
                    // No need to check!
                    break;
                // Any property not listed above is rejected in this validation pass, which also
                // makes the default branch of the apply pass unreachable for now.
                default:
                    throw new IllegalArgumentException("Node property " + property + " can not be changed!");
            }
        }
        for (NodeProperty property : nodeProperties) {
            switch (property) {
                case NAME:
                    realNode.setName(node.getName());
                    break;
                case EXECUTABLE_BUSINESS_PROCESS:
                    // Changing the EBP also replaces both read and write connector maps with
                    // copies taken from the argument node, so later changes to the argument's maps
                    // do not reach the stored node.
                    realNode.setExecutableBusinessProcess(node.getExecutableBusinessProcess());
                    // checking if there are any mappings that have to be updated
                    // or removed for either reading or writing mappings
                    realNode.readingParameterConnectorMap = new HashMap<String, Integer>(
                            node.getConnectorMapping(AccessType.READ));
                    realNode.writingParameterConnectorMap = new HashMap<String, Integer>(
                            node.getConnectorMapping(AccessType.WRITE));
                    // With no EBP left the node's disabled-connector list is dropped as well; with
                    // a new EBP the existing list is kept.
                    if (node.getExecutableBusinessProcess() == null) {
                        nodeDisabledConnectors.remove(node.getID());
                    }
                    break;
                case AUTO_START:
                    realNode.setAutoStart(node.isAutoStartEnabled());
                    break;
                case GROUP_NAME:
                    realNode.setGroupName(node.getGroupName());
                    break;
                case GROUP_EXECUTION_CONTEXT:
                    realNode.setGroupExecutionContext(node.getGroupExecutionContext());
                    break;
                case DESCRIPTION:
                    realNode.setDescription(node.getDescription());
                    break;
                case STAFF_ASSIGNMENT_RULE:
                    realNode.setStaffAssignmentRule(node.getStaffAssignmentRule());
                    break;
                case SYSTEM_READ_PARAMS:
                case SYSTEM_WRITE_PARAMS:
                    AccessType type;
                    if (property == NodeProperty.SYSTEM_READ_PARAMS) {
                        type = AccessType.SYSTEM_READ;
                    }
                    else {
                        type = AccessType.SYSTEM_WRITE;
                    }

                    // The stored system parameters are synchronised with the argument's: first
                    // those no longer wanted are removed along with their connector mapping, then
                    // missing ones are added. Removals are gathered first so nothing is deleted
                    // from a set while it is being scanned.
                    List<ProcessModelParameter> deleteList = new LinkedList<ProcessModelParameter>();
                    for (ProcessModelParameter param : realNode.getSystemParameters(type)) {
                        if (!node.getSystemParameters(type).contains(param)) {
                            deleteList.add(param);
                        }
                    }
                    for (ProcessModelParameter param : deleteList) {
                        realNode.removeSystemParameter(param.getName(), type);
                        realNode.unmapParameter(type, param.getName());
                    }

                    for (ProcessModelParameter param : node.getSystemParameters(type)) {
                        if (!realNode.getSystemParameters(type).contains(param)) {
                            // The mapping is made before the next parameter is handled, so each
                            // new parameter gets its own connector, e.g. with connectors 0, 1 and
                            // 3 in use the first new parameter gets 2 and the next gets 4.
                            realNode.mapParameter(type, param.getName(), getFreeConnectorID(realNode.getID()));
                            realNode.addSystemParameter(type, param);
                        }
                    }
                    break;
                default:
                    // Reached only if a property passes the validation switch but has no case
                    // here.
                    throw new RuntimeException("Programming error: update method for " + property
                            + " is not implemented.");
            }
        }
        return realNode;
    }

    @Override
    public void removeNode (int nodeID) {
        // Only the node map, the structure map and the disabled-connector map are changed; edges
        // and data edges that refer to the node are not touched here.
        Integer nodeInteger = Integer.valueOf(nodeID);
        if (!nodes.containsKey(nodeInteger)) {
            throw new IllegalArgumentException("No node with this ID exists: " + nodeID);
        }
        nodes.remove(nodeInteger);
        nodeStructure.remove(nodeInteger);

        nodeDisabledConnectors.remove(nodeID);
    }

    @Override
    public void setNodeType (int nodeID, NodeType type) {
        super.setNodeType(nodeID, type);
    }

    @Override
    public void setBranchID (int startNodeID, int endNodeID, boolean newIDNecessary, int existingID) {
        // Rejected when the range starts at the template's start node or ends at its end node.
        // Otherwise the range is walked with nextNode from start to end and both ends are
        // included. Splits jump straight to their join, so nodes inside nested blocks keep their
        // own branch IDs.
        if (startNodeID != this.startNodeID && endNodeID != this.endNodeID) {
            // generating new branch ID if needed
            int newBranchID = (newIDNecessary) ? maxBranchID++ : existingID;
            DefaultStructuralNodeData structuralNode = (DefaultStructuralNodeData) getStructureNode(startNodeID);
            structuralNode.setBranchID(newBranchID);
            // starting to set the branch ID to the successive nodes
            while (structuralNode.getNodeID() != endNodeID) {
                structuralNode = (DefaultStructuralNodeData) nextNode(structuralNode);
                structuralNode.setBranchID(newBranchID);
            }
        }
        else {
            throw new IllegalArgumentException("Setting the branchID of start and/or end flow nodes is not allowed");
        }
    }

    @Override
    public void setSplitNodeID (int startNodeID, int endNodeID, int newSplitNodeID) {
        // Same walk as setBranchID, but the first and last node of the range must already carry
        // the same branch ID. Every node from start to end, skipping over nested blocks, gets the
        // new split node ID.
        if (startNodeID != this.startNodeID && endNodeID != this.endNodeID) {
            DefaultStructuralNodeData structuralNode = (DefaultStructuralNodeData) getStructureNode(startNodeID);
            StructuralNodeData endNode = getStructureNode(endNodeID);
            if (structuralNode.getBranchID() != endNode.getBranchID()) {
                throw new IllegalArgumentException("Start Node and end Node are not on the same Branch!");
            }
            // setting the new split node ID
            structuralNode.setSplitNodeID(newSplitNodeID);
            // starting to set the split node ID to the successive nodes
            while (structuralNode.getNodeID() != endNodeID) {
                structuralNode = (DefaultStructuralNodeData) nextNode(structuralNode);
                structuralNode.setSplitNodeID(newSplitNodeID);
            }
        }
        else {
            throw new IllegalArgumentException("Setting the branchID of start and/or end flow nodes is not allowed");
        }
    }

    /**
     * Find the next node in the structure in relation to the given StructuralNodeData
     *
     * @param structuralNode
     *            The node, from which to find the next node
     * @return The next node relative to the given one
     */
    private StructuralNodeData nextNode (StructuralNodeData structuralNode) {
        // Split and start-loop nodes jump to their corresponding block node, so the inner block is
        // never entered. Any other node must have exactly one control successor, otherwise an
        // exception is thrown.
        NodeType type = getNodeType(structuralNode.getNodeID());
        if (NodeType.NT_AND_SPLIT == type || NodeType.NT_XOR_SPLIT == type
                || NodeType.NT_DFRD_XOR_SPLIT == type || NodeType.NT_STARTLOOP == type) {
            // if the node is an andsplit,xorsplit,dfrdxorsplit or startloop, the next Node will be the
            // corresponding block node
            return getStructureNode(structuralNode.getCorrespondingBlockNodeID());
        }
        else {
            Set<StructuralNodeData> succNode = getSuccStructureNodes(structuralNode.getNodeID(),
                    EdgeType.ET_CONTROL);
            // throwing exception for condition is not satisfied
            if (succNode.size() != 1) {
                throw new RuntimeException("Normal Node has more than one or no Control Edge");
            }
            // returns the only successive node
            return getStructureNode(succNode.iterator().next().getNodeID());
        }
    }

    @Override
    public void reMapDataElement (int dataElementID, int nodeID, AccessType type, String parameterName) {
        // Re-mapping requires an EBP on the node and an existing data edge of the given access
        // type between the node and the element.
        if (getNode(nodeID).getExecutableBusinessProcess() == null) {
            throw new IllegalArgumentException("the node does not have an assigned EBP");
        }
        if (getDataEdge(nodeID, dataElementID, type) == null) {
            throw new IllegalArgumentException(
                    "Error: there is no data edge with the given type between the given data element and node, therefore the mapping between the data element and the connector of the node can't be changed");
        }

        // The parameter's connector for this access type; a connector marked disabled on the node
        // cannot be the target.
        int connID = getNode(nodeID).getConnector(parameterName, type);
        List<Integer> disabledConnectors = nodeDisabledConnectors.get(nodeID);

        if (disabledConnectors != null && disabledConnectors.contains(connID)) {
            throw new IllegalArgumentException("The Connector " + connID
                    + " of the parameter is marked as disabled. To re-map the data element to this parameter is not allowed.");

        }
        // re mapping the Data Edge
        DefaultStructuredDataEdge edge = (DefaultStructuredDataEdge) getStructuredDataEdge(nodeID, dataElementID, type);

        int connectorID = getNode(nodeID).getConnector(parameterName, type);
        // Only the connector of the existing edge changes; the edge stays attached to the same
        // node and data element.
        edge.setConnectorID(connectorID);

    }

    // State changes
    @Override
    public void addDisabledConnector (int nodeID, int connectorID) {
        // The per-node list is created lazily on first use; adding an ID that is already present
        // has no effect.
        List<Integer> disabledIDs = nodeDisabledConnectors.get(nodeID);
        if (disabledIDs == null) {
            disabledIDs = new LinkedList<Integer>();
            nodeDisabledConnectors.put(nodeID, disabledIDs);
            disabledIDs.add(connectorID);
        }
        else if (!disabledIDs.contains(connectorID)) {
            disabledIDs.add(connectorID);
        }
    }

    @Override
    public void removeDisabledConnector (int nodeID, int connectorID) {
        List<Integer> disabledIDs = nodeDisabledConnectors.get(nodeID);
        if (disabledIDs != null && disabledIDs.contains(connectorID)) {
            // Boxed so that List.remove(Object) removes the value; remove(7) with an int would
            // instead try to remove the element at index 7.
            disabledIDs.remove(Integer.valueOf(connectorID));
            // An empty list is dropped, so a missing entry always means that no connector of the
            // node is disabled, which the null checks elsewhere rely on.
            if (disabledIDs.size() == 0) {
                nodeDisabledConnectors.remove(nodeID);
            }
        }
    }

    @Override
    public void updateExecutableBusinessProcess (int nodeID, ExecutableBusinessProcess ebp,
            ExecutableBusinessProcessProperty... ebpProperties) {
        // The node's current EBP is never changed in place: a new EBP of the same kind is built
        // from it, and only configuration, test configuration and configuration name can take
        // values from the argument. The node must already have an EBP.
        if (ebp == null) {
            throw new NullArgumentException();
        }
        DefaultNode node = (DefaultNode) nodes.get(nodeID);
        if (node == null) {
            throw new IllegalArgumentException("Invalid node ID: " + nodeID);
        }
        ExecutableBusinessProcess orgEBP = node.getExecutableBusinessProcess();
        if (orgEBP == null) {
            throw new IllegalArgumentException("This node does not have an ExecutableBusinessProcess!");
        }
        // checking newly introduced EBP
        for (ExecutableBusinessProcessProperty property : ebpProperties) {
            switch (property) {
                case CONFIGURATION:
                    if (ebp.getConfiguration() == null) {
                        throw new IllegalArgumentException(
                                "Invalid ExecutableBusinessProcess Property: Configuration is null");
                    }
                    break;
                case TEST_CONFIGURATION:
                    if (ebp.getTestConfiguration() == null) {
                        throw new IllegalArgumentException(
                                "Invalid ExecutableBusinessProcess Property: TestConfiguration is null");
                    }
                    break;
                case CONFIGURATION_NAME:
                    // can't perform any checks here
                    break;
                default:
                    throw new IllegalArgumentException("Property " + property + " of EBP can not be changed");
            }
        }
        // The starting values come from the current EBP; each listed property then overrides its
        // value. Unlisted properties keep the current value.
        String configurationName = null;
        if (orgEBP instanceof Activity) {
            configurationName = ((Activity) orgEBP).getConfigurationName();
        }
        Configuration configuration = orgEBP.getConfiguration();
        Configuration testConfiguration = orgEBP.getTestConfiguration();

        // updating the old ebp
        for (ExecutableBusinessProcessProperty property : ebpProperties) {
            switch (property) {
                case CONFIGURATION:
                    configuration = ebp.getConfiguration();
                    break;
                case TEST_CONFIGURATION:
                    testConfiguration = ebp.getTestConfiguration();
                    break;
                case CONFIGURATION_NAME:
                    // If the argument is not an Activity, CONFIGURATION_NAME leaves the current
                    // name unchanged.
                    if (ebp instanceof Activity) {
                        configurationName = ((Activity) ebp).getConfigurationName();
                    }
                    break;
                default:
                    throw new AssertionError(); // Already checked above.
            }
        }

        // creating the new ebp and transferring the attributes
        ExecutableBusinessProcess newEBP = null;
        // If the executable business process is an activity
        if (orgEBP instanceof Activity) {
            // Every other attribute is copied from the current activity. The chosen configurations
            // are cast to ActivityConfiguration, so a non-null configuration of another type
            // throws ClassCastException here.
            Activity act = (Activity) orgEBP;
            newEBP = new DefaultActivity(act.getType(), act.getID(), act.getExecutableComponentName(),
                    act.getOperationName(), configurationName, act.getActivityName(), act.getDescription(),
                    act.getImplementationClass(), act.getSeparatedClassPaths(), act.getClassLoaderUsage(),
                    act.getSystemComponent(), act.getGUIContextID(), act.getExecutionControlProperties(),
                    act.supportsViewOnly(), act.supportsTestExecution(), act.getIconID(),
                    act.getAttributeOrigins(), (ActivityConfiguration) configuration,
                    (ActivityConfiguration) testConfiguration, act.getParameterChangePolicy(),
                    act.getParameters(AccessType.READ), act.getParameters(AccessType.WRITE), act,
                    act.getUserAttributes());
            // adding decision parameter
            if (orgEBP instanceof DecisionActivity) {
                // Decision statements are grouped again by the edge code of their decision ID,
                // e.g. two statements whose IDs both map to edge code 1 end up in one set under
                // key 1.
                DecisionActivity dec = (DecisionActivity) act;
                Map<Long, Collection<DecisionStatement>> decisionMapping = new HashMap<Long, Collection<DecisionStatement>>();
                for (DecisionStatement ds : dec.getDecisionStatements().values()) {
                    long edgeCode = dec.getEdgeCode(ds.getDecisionID());
                    // adding the decision statement to the set of the matching
                    // decision statements, if there are any. Otherwise creating a
                    // new set
                    Collection<DecisionStatement> col = decisionMapping.get(edgeCode);
                    if (col == null) {
                        col = new HashSet<DecisionStatement>();
                    }
                    col.add(ds);
                    // Putting the set back is needed only when it was newly created; for an
                    // existing set it puts the same object again.
                    decisionMapping.put(edgeCode, col);
                }
                newEBP = new DefaultDecisionActivity((Activity) newEBP, dec.getDecisionParameter(), decisionMapping);
            }
        }
        // If the executable business process is an referenced process
        else if (orgEBP instanceof ReferencedProcess) {
            // Besides the configurations, a referenced process keeps its template ID and fork
            // flag.
            newEBP = new DefaultReferencedProcess(
                    orgEBP.getExecutionControlProperties(),
                    configuration,  testConfiguration,
                    orgEBP.getParameters(AccessType.READ), orgEBP.getParameters(AccessType.WRITE),
                    orgEBP, orgEBP.getUserAttributes());
            ((DefaultReferencedProcess) newEBP).setTemplateID(((ReferencedProcess) orgEBP).getTemplateID());
            ((DefaultReferencedProcess) newEBP).setFork(((ReferencedProcess) orgEBP).fork());
        }
        // If the executable business process is an embedded process
        else if (orgEBP instanceof EmbeddedProcess) {
            // An embedded process keeps both its template ID and the template object itself.
            newEBP = new DefaultEmbeddedProcess(
                    orgEBP.getExecutionControlProperties(),
                    configuration,  testConfiguration,
                    orgEBP.getParameters(AccessType.READ), orgEBP.getParameters(AccessType.WRITE),
                    orgEBP, orgEBP.getUserAttributes());
            ((DefaultEmbeddedProcess) newEBP).setTemplateID(((EmbeddedProcess) orgEBP).getTemplateID());
            ((DefaultEmbeddedProcess) newEBP).setTemplate(((EmbeddedProcess) orgEBP).getTemplate());
        }
        // If the executable business process is a variable parallelism executable business process
        else if (orgEBP instanceof VariableParallelismEBP){
            // A variable parallelism EBP keeps its lightweight process and its indexed input
            // parameters.
            newEBP = new DefaultVariableParallelismEBP(orgEBP.getExecutionControlProperties(), configuration,
                    testConfiguration, orgEBP.getParameters(AccessType.READ), orgEBP.getParameters(AccessType.WRITE),
                    orgEBP, orgEBP.getUserAttributes());
            ((DefaultVariableParallelismEBP)newEBP).setLwp(((VariableParallelismEBP)orgEBP).getLightWeightProcess());
            ((DefaultVariableParallelismEBP)newEBP).setIndexedInputParameters(((VariableParallelismEBP)orgEBP).getIndexedInputParameters());
        }
        // If the current EBP is none of the four kinds handled above, newEBP stays null and the
        // node is left without an EBP.
        node.setExecutableBusinessProcess(newEBP);
    }



    // edges

    @Override
    public Edge addEdge (int srcNodeID, int destNodeID, Edge edge) {
        // Both nodes must exist. The type, edge code and user attributes are copied into a new
        // edge, which is returned in place of the argument.
        if (edge == null) {
            throw new NullArgumentException();
        }
        if (!nodes.containsKey(srcNodeID)) {
            throw new IllegalArgumentException("Start Node does not exist");
        }
        if (!nodes.containsKey(destNodeID)) {
            throw new IllegalArgumentException("End Node does not exist");
        }
        // intializing new edge
        DefaultEdge newEdge = new DefaultEdge(edge.getType(), edge.getEdgeCode());
        newEdge.setUserAttributes(edge.getUserAttributes());
        StructuredEdge newStructuredEdge = new DefaultStructuredEdge(newEdge, srcNodeID, destNodeID);
        // Duplicates are detected through the equality that DefaultStructuredEdge defines; a
        // matching edge already in the set is rejected.
        if (edges.contains(newStructuredEdge)) {
            throw new RuntimeException("Same Edge already exists!");
        }
        // The edge is registered in the global set and in the edge sets of both end nodes;
        // removeEdge removes it from the same three places.
        edges.add(newStructuredEdge);
        getEdgeSet(srcNodeID).add(newStructuredEdge);
        getEdgeSet(destNodeID).add(newStructuredEdge);
        return newEdge;
    }

    @Override
    public Node addNode (Node node) {
        // The argument is copied into a new DefaultNode with the next counter ID, so its own ID is
        // ignored and the returned node must be used afterwards.
        if (node == null) {
            throw new IllegalArgumentException("Node cannot be null");
        }
        if (node.getName() == null) {
            throw new IllegalArgumentException("Node Name cannot be null!");
        }
        // Saving all neccessary information
        Map<AccessType, Map<String, Integer>> parameterConnectorMapping = new HashMap<AccessType, Map<String, Integer>>();
        for (AccessType accessType : AccessType.values()) {
            parameterConnectorMapping.put(accessType, new HashMap<String, Integer>(
                    node.getConnectorMapping(accessType)));
        }

        Map<AccessType, Set<ProcessModelParameter>> nodeParameters = new HashMap<AccessType, Set<ProcessModelParameter>>();
        for (AccessType accessType : AccessType.systemRelatedValues()) {
            nodeParameters.put(accessType, node.getSystemParameters(accessType));
        }

        // creating the node
        DefaultNode newNode = new DefaultNode(maxNodeID++, node.getName(), node.getDescription(),
                node.getStaffAssignmentRule());
        newNode.setIconID(node.getIconID());
        newNode.setExecutableBusinessProcess(node.getExecutableBusinessProcess());
        newNode.setAutoStart(node.isAutoStartEnabled());
        newNode.setUserAttributes(node.getUserAttributes());

        for (Entry<AccessType, Map<String, Integer>> mapping : parameterConnectorMapping.entrySet()) {
            for (Entry<String, Integer> entry : mapping.getValue().entrySet()) {
                newNode.mapParameter(mapping.getKey(), entry.getKey(), entry.getValue());
            }
        }

        for (Entry<AccessType, Set<ProcessModelParameter>> entry : nodeParameters.entrySet()) {
            for (ProcessModelParameter param : entry.getValue()) {
                newNode.addSystemParameter(entry.getKey(), param);
            }
        }

        // adding dynamic Extensions
        if (node.getSupportedPlugins() != null) {
            for (Entry<String, Set<String>> pdcEntry : node.getSupportedPlugins().entrySet()) {
                for (String pluginID : pdcEntry.getValue()) {
                    if (node.getPluginDatas().containsKey(pluginID)) {
                        newNode.addSupportedPlugin(pdcEntry.getKey(), pluginID, node.getPluginDatas().get(pluginID));
                    }
                }
            }
        }
        assert !nodes.containsKey(newNode.getID());
        // The new node starts as NT_NORMAL, all four numeric structure values are 0, and it has no
        // topological ID until the next endTransaction.
        StructuralNodeData structureNode = new DefaultStructuralNodeData(newNode.getID(), NodeType.NT_NORMAL, 0, 0, 0,
                0);
        nodeStructure.put(newNode.getID(), structureNode);
        // Saving the node in the map
        nodes.put(newNode.getID(), newNode);
        return newNode;
    }

    @Override
    public Edge updateEdge (int srcNodeID, int destNodeID, Edge edge, EdgeProperty... edgeProperty) {
        // The edge is found by source node, destination node and the argument's type; with several
        // matches the last one found is used. Only EDGE_CODE can change.
        if (edge == null) {
            throw new NullArgumentException();
        }
        DefaultStructuredEdge orgEdge = null;
        // searching for the needed edge
        Iterator<StructuredEdge> edgeIter = edges.iterator();
        while (edgeIter.hasNext()) {
            StructuredEdge e = edgeIter.next();
            if (e.getSourceNodeID() == srcNodeID && e.getDestinationNodeID() == destNodeID
                    && e.getEdgeType() == edge.getType()) {
                orgEdge = (DefaultStructuredEdge) e;
            }
        }
        if (orgEdge == null) {
            throw new IllegalArgumentException("Edge does not exist");
        }
        // performing the changes
        for (EdgeProperty property : edgeProperty) {
            // Unlike updateNode, properties are applied while they are read, so an unsupported
            // property listed after EDGE_CODE throws after the code has already been set.
            switch (property) {
                case EDGE_CODE:
                    // setting the edge code
                    ((DefaultEdge) orgEdge.getEdge()).setEdgeCode(edge.getEdgeCode());
                    break;
                default:
                    throw new IllegalArgumentException("Edge Property " + property + " can not be changed!");

            }
        }
        return orgEdge.getEdge();
    }

    @Override
    public void removeEdge (int srcNodeID, int destNodeID, EdgeType edgeType) {
        // Only the first matching edge is removed, from the global set and both node sets; if no
        // edge matches, an exception is thrown.
        Iterator<StructuredEdge> edgeIter = edges.iterator();
        while (edgeIter.hasNext()) {
            StructuredEdge edge = edgeIter.next();
            if (edge.getSourceNodeID() == srcNodeID && edge.getDestinationNodeID() == destNodeID
                    && edge.getEdgeType() == edgeType) {
                edgeIter.remove();
                getEdgeSet(srcNodeID).remove(edge);
                getEdgeSet(destNodeID).remove(edge);
                return;
            }
        }
        throw new IllegalArgumentException("Edge not found!");
    }

    // Data Elements

    @Override
    public DataElement updateDataElement (DataElement dataElement, DataElementProperty... dataElementProperties) {
        // The element to change is chosen by the argument's ID; values come from the argument and
        // the stored element is returned. Every property is validated before any is applied.
        if (dataElement == null) {
            throw new NullArgumentException();
        }
        DefaultDataElement orgDataElement = (DefaultDataElement) getDataElement(dataElement.getID());
        if (orgDataElement == null) {
            throw new IllegalArgumentException("DataElement does not exist");
        }
        // checking if all properties can be changed
        for (DataElementProperty property : dataElementProperties) {
            switch (property) {
                case NAME:
                    if (dataElement.getName() == null) {
                        throw new IllegalArgumentException("Invalid DataElement Property: Name is Null");
                    }
                    break;
                case DESCRIPTION:
                    if (dataElement.getDescription() == null) {
                        throw new IllegalArgumentException("Invalid DataElement Property: Description is Null");
                    }
                    break;
                case TYPE:
                    if (dataElement.getDataType() == null) {
                        throw new IllegalArgumentException("Invalid DataElement Property: Type is Null");
                    }
                    break;
                // UDT name, identifier, public and virtual flags are taken as given, so a null UDT
                // name is accepted.
                case USER_DEFINED_TYPE:
                    // do nothing...
                    break;
                case IDENTIFIER:
                    // do nothing...
                    break;
                case PUBLIC:
                    // do nothing...
                    break;
                case VIRTUAL:
                    // do nothing...
                    break;
                default:
                    throw new IllegalArgumentException("DataElement Property can not be changed: " + property);
            }
        }
        // performing data elment updates
        for (DataElementProperty property : dataElementProperties) {
            switch (property) {
                case NAME:
                    orgDataElement.setName(dataElement.getName());
                    break;
                case DESCRIPTION:
                    orgDataElement.setDescription(dataElement.getDescription());
                    break;
                case TYPE:
                    orgDataElement.setType(dataElement.getDataType());
                    break;
                case USER_DEFINED_TYPE:
                    orgDataElement.setUserDefinedType(dataElement.getUDTName());
                    break;
                case IDENTIFIER:
                    orgDataElement.setIdentifierID(dataElement.getIdentifierID());
                    break;
                case PUBLIC:
                    orgDataElement.setPublic(dataElement.isPublic());
                    break;
                case VIRTUAL:
                    orgDataElement.setVirtual(dataElement.isVirtual());
                    break;
                // Cannot be reached while the validation switch rejects every unlisted property.
                default:
                    String msg = String.format("Unsupported property '%s'. Ignoring!", property);
                    LoggerTools.getLogger(this).finest(msg);
                    break;
            }
        }
        return orgDataElement;
    }

    @Override
    public void removeDataElement (int dataElementID) {
        // Only the element entry is removed; data edges that refer to it are not touched, and an
        // unknown ID is ignored.
        dataElements.remove(Integer.valueOf(dataElementID));
    }

    // Data Edges

    @Override
    public DataEdge addDataEdge (int node, int connector, int dataElement, DataEdge dataEdge) {
        // Node and data element must exist and the connector must not be disabled on that node.
        // The type, optional flag and user attributes are copied into a new data edge, which is
        // the one returned.
        if (dataEdge == null) {
            throw new NullArgumentException();
        }
        if (!nodes.containsKey(node)) {
            throw new IllegalArgumentException("Node does not exists");
        }
        if (!dataElements.containsKey(dataElement)) {
            throw new IllegalArgumentException("DataElement does not exist");
        }
        // checking if the connector is marked as disabled
        List<Integer> disabledConnectors = nodeDisabledConnectors.get(node);
        if (disabledConnectors != null && disabledConnectors.contains(connector)) {
            throw new IllegalArgumentException("Connector " + connector
                    + " is marked as disabled. To connect the data edge is not allowed.");
        }
        // creating new data edge
        DefaultDataEdge newDataEdge = new DefaultDataEdge(dataEdge.getType(), dataEdge.isOptional());
        newDataEdge.setUserAttributes(dataEdge.getUserAttributes());
        // No duplicate check is made; the structured edge ties the new edge to the node, the
        // connector and the element.
        StructuredDataEdge structuredDataEdge = new DefaultStructuredDataEdge(newDataEdge, node, connector, dataElement);

        dataEdges.add(structuredDataEdge);
        return newDataEdge;
    }

    @Override
    public DataEdge addDataEdge (int node, int dataElement, DataEdge dataEdge) {
        // Picks the lowest free connector of the node itself; allowed only when the node's EBP is
        // not an Activity, and a node without an EBP passes.
        Node nodeElement = nodes.get(node);
        if (nodeElement == null) {
            throw new IllegalArgumentException("Node does not exists");
        }
        ExecutableBusinessProcess ebp = nodeElement.getExecutableBusinessProcess();
        if (ebp instanceof Activity) {
            throw new RuntimeException("Node already has Activity assigned to it");
        }
        return addDataEdge(node, getFreeConnectorID(node), dataElement, dataEdge);
    }

    @Override
    public DataEdge updateDataEdge (int nodeID, int dataElementID, AccessType accessType, DataEdge dataEdge,
            DataEdgeProperty... dataEdgeProperties) {
        // The edge is located by node, data element and access type; only OPTIONAL can change, and
        // it is changed in place on the stored edge.
        if (dataEdge == null) {
            throw new NullArgumentException();
        }
        StructuredDataEdge orgDataEdge = getStructuredDataEdge(nodeID, dataElementID, accessType);
        if (orgDataEdge == null) {
            throw new IllegalArgumentException("Data Edge does not exist");
        }
        for (DataEdgeProperty property : dataEdgeProperties) {
            switch (property) {
                case OPTIONAL:
                    ((DefaultDataEdge) orgDataEdge.getDataEdge()).setOptional(dataEdge.isOptional());
                    break;
                default:
                    throw new IllegalArgumentException("DataEdge Property " + property + " cannot be changed!");
            }
        }
        return orgDataEdge.getDataEdge();
    }

    @Override
    public void removeDataEdge (int node, int dataElement, AccessType dataEdgeType) {
        dataEdges.remove(getStructuredDataEdge(node, dataElement, dataEdgeType));
    }

    // Userattributes

    @Override
    public void updateUserAttribute (UserAttributeContainer container, String name, String value) {
        container.setUserAttributeValue(name, value);
    }

    @Override
    public void removeUserAttribute (UserAttributeContainer container, String name) {
        // Attributes can be removed only from the default container implementation; any other
        // container throws.
        if (container instanceof DefaultUserAttributeContainer) {
            ((DefaultUserAttributeContainer) container).removeUserAttributeValue(name);
        }
        else {
            throw new RuntimeException("Unknown UserAttributeContainer implementation encountered!");
        }
    }

    @Override
    public void addMovedNode (int node) {
    }

    @Override
    public void setSupervisorAgent (QualifiedAgent supervisorAgent) {
        super.setSupervisorAgent(supervisorAgent);
    }

    @Override
    public void setName (String name) {
        super.setName(name);
    }

    @Override
    public void setDescription (String description) {
        super.setDescription(description);
    }

    @Override
    public void setConfigurationDescription (ConfigurationDescription desc) {
        super.setConfigurationDescription(desc);
    }

    @Override
    public void setConfiguration (Configuration conf) {
        super.setConfiguration(conf);
    }

    @Override
    public void setTestConfiguration (Configuration conf) {
        super.setTestConfiguration(conf);
    }

    @Override
    public void setInstanceNameTemplate (String instanceNameTemplate) {
        super.setInstanceNameTemplate(instanceNameTemplate);
    }

    @Override
    public void setProcessType (String processType) {
        super.setProcessType(processType);
    }

    @Override
    public void setVersion (String version) {
        super.setVersion(version);
    }

    @Override
    public void setInputParameters (Set<ProcessModelParameter> inputParameters) {
        addInputParameters(inputParameters);
    }

    @Override
    public void setOutputParameters (Set<ProcessModelParameter> outputParameters) {
        addOutputParameters(outputParameters);
    }

    /**
     * @see de.bellero.adept2.model.processmodel.defaultimplementation.DefaultTemplate#addNodes(java.util.Collection)
     */
    @Override
    protected void addNodes (Collection<Node> newNodes) {
        // Keeps maxNodeID above every loaded ID so that addNode never reuses one, e.g. loaded IDs
        // 0 to 4 and 9 leave it at 10.
        super.addNodes(newNodes);
        for (Node node : newNodes) {
            int n = node.getID();
            if (n >= maxNodeID) {
                maxNodeID = n + 1;
            }
        }
    }

    /**
     * @see de.bellero.adept2.model.processmodel.defaultimplementation.DefaultTemplate#addDataElements(java.util.Collection)
     */
    @Override
    protected void addDataElements (Collection<DataElement> elements) {
        // Same rule for data elements: the counter ends one above the highest loaded ID.
        super.addDataElements(elements);
        for (DataElement element : elements) {
            int n = element.getID();
            if (n >= maxDataElementID) {
                maxDataElementID = n + 1;
            }
        }
    }

    /**
     * @see de.bellero.adept2.model.processmodel.defaultimplementation.DefaultTemplate#addNodeStructure(java.util.Map)
     */
    @Override
    protected void addNodeStructure (Map<Integer, StructuralNodeData> structuralNodeData) {
        // Same rule for branch IDs taken from the loaded structure data.
        super.addNodeStructure(structuralNodeData);
        for (StructuralNodeData nd : structuralNodeData.values()) {
            if (nd.getBranchID() >= maxBranchID) {
                maxBranchID = nd.getBranchID() + 1;
            }
        }
    }

    /**
     * Finds a node wise free ID
     *
     * @param nodeID
     *            The node ID, for which a free connector ID is needed
     * @return A free node wise ID
     */
    private int getFreeConnectorID (int nodeID) {
        // Returns the smallest non-negative ID that is used neither by any connector mapping of
        // the node, for any access type, nor by any data edge on the node. For example, with
        // mappings using 0 and 2 and a data edge on 1, the result is 3.
        int freeConnectorID = 0;
        Set<Integer> usedConnectorIDs = new HashSet<Integer>();
        for (AccessType accessType : AccessType.values()) {
            for (int connectorID : getNode(nodeID).getConnectorMapping(accessType).values()) {
                usedConnectorIDs.add(connectorID);
            }
        }
        for (StructuredDataEdge dataEdge : dataEdges) {
            if (dataEdge.getNodeID() == nodeID) {
                usedConnectorIDs.add(dataEdge.getConnectorID());
            }
        }
        while (usedConnectorIDs.contains(freeConnectorID)) {
            freeConnectorID++;
        }
        return freeConnectorID;
    }

    /**
     * This method recursively performs a topological sorting of a template.
     *
     * @param template
     *            The template, which is to be sorted
     * @param blockStartNode
     *            The node, at which sorting should start
     * @param blockEndNode
     *            The node, after which no further sorting is to be performed.
     * @param topologicalSorting
     *            The map, to which the nodeIDs and corresponding topological numbers are added
     * @param number
     *            The current topological number.
     * @return The last assigned topological number
     */
    public static int topologicalSorting (Template template, Node blockStartNode, Node blockEndNode,
            Map<Integer, Integer> topologicalSorting, int number) {
        // Walks control successors from blockStartNode, numbering each node, and stops on reaching
        // blockEndNode without numbering it; the caller numbers that node when its own walk
        // continues there. For example, start 0, split 1, branches 2 and 3, join 4, and the end
        // node is numbered by returnTopologicalSorting.
        int num = number;
        Node nodeToHandle = blockStartNode;

        // until the whole block is sorted, perform the loop
        while (nodeToHandle != null && !nodeToHandle.equals(blockEndNode)) {
            // adding the Node to the HashMap
            topologicalSorting.put(nodeToHandle.getID(), num);
            num++;
            int[] successors = template.getSuccByEdgeType(nodeToHandle.getID(), EdgeType.ET_CONTROL);
            // Start-loop and every other non-split node take the default path and follow only
            // their first control successor.
            switch (template.getNodeType(nodeToHandle.getID())) {
                case NT_AND_SPLIT:
                case NT_XOR_SPLIT:
                case NT_DFRD_XOR_SPLIT:
                    Node correspondingBlockNode = template.getNode(
                            template.getNodeCorrespondingBlockNodeID(nodeToHandle.getID()));
                    // Across all successors
                    for (int successor : successors) {
                        // Each branch is numbered in full before the next one starts, with the
                        // counter passed along, so branch order follows the order of
                        // getSuccByEdgeType.
                        num = topologicalSorting(template, template.getNode(successor), correspondingBlockNode,
                                topologicalSorting, num);
                    }
                    // Setting the nodeToHandle to the corresponding block Node
                    nodeToHandle = correspondingBlockNode;
                    break;
                default:
                    if (successors.length > 0) {
                        nodeToHandle = template.getNode(successors[0]);
                    }
                    else {
                        // A node with no control successor ends the walk even though the stop node
                        // was never reached.
                        nodeToHandle = null;
                    }
                    break;
            }
        }
        return num;
    }

    /**
     * This method performs a topological sorting of a template and returns the map of topological ids.
     *
     * @param template
     *            The template, which is to be sorted
     * @return The map from node IDs to topological IDs
     */
    public static Map<Integer, Integer> returnTopologicalSorting (Template template) {
        // The walk from the start node stops just before the end node, so the end node is numbered
        // separately with the returned counter.
        Map<Integer, Integer> topologicalSorting = new HashMap<Integer, Integer>();
        // starting the sorting recursive function from start node
        // until the end Node is reached
        int number = topologicalSorting(template, template.getStartNode(), template.getEndNode(), topologicalSorting,
                0);
        topologicalSorting.put(template.getEndNode().getID(), number);

        // With every node numbered exactly once, a template of six nodes gives the end node 5.
        assert topologicalSorting.get(template.getEndNode().getID()) == template.getNodes().size() - 1 :
            "Assertion failed: the topological ID of the end node is not # nodes - 1!";
        return topologicalSorting;
    }

    @Override
    public void updatePluginDataContainer (PluginDataContainer pluginContainer, String extensionPointID,
            String pluginDataID, PluginData newPluginData) {
        // This operation is currently only supported for the DefaultPluginDataContainer. If additional types
        // of PluginDataContainers should support change operations, the respective types have to be added
        // to this if clause.
        if (!(pluginContainer instanceof DefaultPluginDataContainer)) {
            // Only the default container can be changed here; any other implementation is rejected
            // before anything happens.
            throw new IllegalArgumentException("A DefaultPluginDataContainer was expected here!");
        }

        // A null newPluginData removes the plugin entry by its ID; otherwise the data is added
        // under the given extension point.
        if (newPluginData == null) {
            ((DefaultPluginDataContainer) pluginContainer).removeSupportedPlugin(pluginDataID);
        }
        else {
            ((DefaultPluginDataContainer) pluginContainer).addSupportedPlugin(extensionPointID, pluginDataID,
                    newPluginData);
        }
    }
}
