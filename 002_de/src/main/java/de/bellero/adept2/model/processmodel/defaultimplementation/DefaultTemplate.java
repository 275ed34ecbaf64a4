package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Default implementation of {@link Template}: the graph is held as nodes by ID, data elements by
 * ID, sets of structured (data) edges and the structural data of every node. The edges of every
 * node are additionally indexed by node ID. A template without configuration description,
 * configuration or test configuration gets empty ones.
 */
public class DefaultTemplate extends DefaultPluginDataContainer implements Template {

	private static final long								serialVersionUID		= 1L;

	/** The ID. */
	private UUID											id;

	/** The name. */
	private String											name;

	/** The description. */
	private String											description;

	/** The description of the configuration. */
	private ConfigurationDescription						configurationDescription;

	/** The configuration. */
	private Configuration									configuration;

	/** The test configuration. */
	private Configuration									testConfiguration;

	/** The process type. */
	private String											processType;

	/** The version. */
	private String											version;

	/** The supervisor agent. */
	private QualifiedAgent									supervisorAgent;

	/** The template for instance names. */
	private String											instanceNameTemplate;

	/** The delta layer. */
	private TemplateDeltaLayer								deltaLayer;

	/** The input parameters. */
	private Set<ProcessModelParameter>						inputParameters			= new LinkedHashSet<>();

	/** The output parameters. */
	private Set<ProcessModelParameter>						outputParameters		= new LinkedHashSet<>();

	/** The nodes by ID. */
	protected Map<Integer, Node>							nodes					= new HashMap<>();

	/** The data elements by ID. */
	protected Map<Integer, DataElement>						dataElements			= new HashMap<>();

	/** The (control, sync and loop) edges. */
	protected Set<StructuredEdge>							edges					= new HashSet<>();

	/** The data edges. */
	protected Set<StructuredDataEdge>						dataEdges				= new HashSet<>();

	/** The structural data of the nodes by node ID. */
	protected Map<Integer, StructuralNodeData>				nodeStructure			= new HashMap<>();

	/** The disabled connectors by node ID. */
	protected Map<Integer, List<Integer>>					nodeDisabledConnectors	= new HashMap<>();

	/** The node IDs by topological ID. */
	protected int[]											topIDToNodeID			= new int[0];

	/** The ID of the start node. */
	protected int											startNodeID				= Integer.MIN_VALUE;

	/** The ID of the end node. */
	protected int											endNodeID				= Integer.MIN_VALUE;

	/** The edges of every node (incoming and outgoing) by node ID. */
	private Map<Integer, Set<StructuredEdge>>				nodeEdges				= new HashMap<>();

	/**
	 * Creates an empty template.
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param configurationDescription the description of the configuration or <code>null</code>
	 * @param configuration the configuration or <code>null</code>
	 * @param testConfiguration the test configuration or <code>null</code>
	 */
	public DefaultTemplate(UUID id, String name, String description, ConfigurationDescription configurationDescription,
			Configuration configuration, Configuration testConfiguration) {
		// The setters replace null configuration values with empty ones, so the three
		// configuration getters never return null.
		this.id = id;
		this.name = name;
		this.description = description;
		setConfigurationDescription(configurationDescription);
		setConfiguration(configuration);
		setTestConfiguration(testConfiguration);
	}

	/**
	 * Creates an empty template without ID.
	 * @deprecated use {@link #DefaultTemplate(UUID, String, String, ConfigurationDescription, Configuration, Configuration)}
	 */
	@Deprecated
	public DefaultTemplate() {
		// Name and description are empty strings and the ID is null, so toString prints " (null)".
		this(null, "", "", null, null, null);
	}

	// -------------------------------------------------------------------------
	// building (used by the factory and the changeable subclass)
	// -------------------------------------------------------------------------

	/**
	 * @param id the new ID
	 */
	protected void setID(UUID id) {
		this.id = id;
	}

	/**
	 * @param name the new name
	 */
	protected void setName(String name) {
		this.name = name;
	}

	/**
	 * @param description the new description
	 */
	protected void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param configurationDescription the new description of the configuration
	 */
	protected void setConfigurationDescription(ConfigurationDescription configurationDescription) {
		this.configurationDescription = configurationDescription == null ? new DefaultConfigurationDescription(null)
				: configurationDescription;
	}

	/**
	 * @param configuration the new configuration
	 */
	protected void setConfiguration(Configuration configuration) {
		this.configuration = configuration == null ? new DefaultConfiguration(null, null, null) : configuration;
	}

	/**
	 * @param testConfiguration the new test configuration
	 */
	protected void setTestConfiguration(Configuration testConfiguration) {
		this.testConfiguration = testConfiguration == null ? new DefaultConfiguration(null, null, null)
				: testConfiguration;
	}

	/**
	 * @param processType the new process type
	 */
	protected void setProcessType(String processType) {
		this.processType = processType;
	}

	/**
	 * @param version the new version
	 */
	protected void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @param supervisorAgent the new supervisor agent
	 */
	protected void setSupervisorAgent(QualifiedAgent supervisorAgent) {
		this.supervisorAgent = supervisorAgent;
	}

	/**
	 * @param instanceNameTemplate the new template for instance names
	 */
	protected void setInstanceNameTemplate(String instanceNameTemplate) {
		this.instanceNameTemplate = instanceNameTemplate;
	}

	/**
	 * @param deltaLayer the new delta layer
	 */
	protected void setDeltaLayer(TemplateDeltaLayer deltaLayer) {
		this.deltaLayer = deltaLayer;
	}

	/**
	 * @param startNodeID the ID of the start node
	 */
	protected void setStartNodeID(int startNodeID) {
		this.startNodeID = startNodeID;
	}

	/**
	 * @param endNodeID the ID of the end node
	 */
	protected void setEndNodeID(int endNodeID) {
		this.endNodeID = endNodeID;
	}

	/**
	 * Sets (replaces) the input parameters. They are the parameters the start node writes: each is
	 * mapped to the connector of the start node's data edge writing the data element of its name.
	 * @param parameters the input parameters or <code>null</code> for none
	 */
	protected void addInputParameters(Set<ProcessModelParameter> parameters) {
		// The set is copied, so later changes to the caller's set do not affect the template, and
		// iteration keeps the caller's order. Mapping uses the current start node, its data edges
		// and the data elements. These must be added first, or no connector gets mapped.
		this.inputParameters = parameters == null ? new LinkedHashSet<>() : new LinkedHashSet<>(parameters);
		mapBorderParameters(this.startNodeID, AccessType.WRITE, this.inputParameters);
	}

	/**
	 * Sets (replaces) the output parameters. They are the parameters the end node reads: each is
	 * mapped to the connector of the end node's data edge reading the data element of its name.
	 * @param parameters the output parameters or <code>null</code> for none
	 */
	protected void addOutputParameters(Set<ProcessModelParameter> parameters) {
		this.outputParameters = parameters == null ? new LinkedHashSet<>() : new LinkedHashSet<>(parameters);
		// The same ordering rule applies: set the end node, and add nodes, data elements and data
		// edges before the output parameters.
		mapBorderParameters(this.endNodeID, AccessType.READ, this.outputParameters);
	}

	/**
	 * Maps the parameters of the start or end node (the input or output parameters of the template)
	 * to the connectors of the node's data edges of the given type: a parameter belongs to the data
	 * element of its name (the change operations name them so). Mappings of parameters no longer
	 * given are removed; existing mappings of given parameters are kept.
	 * @param nodeID the start or end node
	 * @param type the access type of the node's parameters
	 * @param parameters the parameters
	 */
	private void mapBorderParameters(int nodeID, AccessType type, Set<ProcessModelParameter> parameters) {
		// Without a start or end node of type DefaultNode, for example before setStartNodeID or
		// addNodes, nothing is mapped or unmapped.
		Node node = this.nodes.get(Integer.valueOf(nodeID));
		if (!(node instanceof DefaultNode)) {
			return;
		}
		DefaultNode borderNode = (DefaultNode) node;
		Set<String> names = new HashSet<>();
		for (ProcessModelParameter parameter : parameters) {
			names.add(parameter.getName());
		}
		// The loop runs over a copy of the keys, so unmapping cannot change the collection being
		// iterated.
		for (String mapped : new ArrayList<>(borderNode.getConnectorMapping(type).keySet())) {
			if (!names.contains(mapped)) {
				borderNode.unmapParameter(type, mapped);
			}
		}
		// Data edges whose data element is unknown are skipped. If several edges of the node write
		// (or read) elements of the same name, the first one in hash-set order wins.
		for (StructuredDataEdge edge : this.dataEdges) {
			DataElement dataElement = this.dataElements.get(Integer.valueOf(edge.getDataElementID()));
			if (edge.getNodeID() == nodeID && edge.getDataEdgeType() == type && dataElement != null
					&& names.contains(dataElement.getName())
					&& borderNode.getConnector(dataElement.getName(), type) == Integer.MIN_VALUE) {
				borderNode.mapParameter(type, dataElement.getName(), edge.getConnectorID());
			}
		}
	}

	/**
	 * Adds nodes.
	 * @param newNodes the nodes or <code>null</code>
	 */
	protected void addNodes(Collection<Node> newNodes) {
		if (newNodes != null) {
			for (Node node : newNodes) {
				// A node with an ID that is already present replaces the earlier node. The edge
				// index is not touched.
				this.nodes.put(Integer.valueOf(node.getID()), node);
			}
		}
	}

	/**
	 * Adds data elements.
	 * @param elements the data elements or <code>null</code>
	 */
	protected void addDataElements(Collection<DataElement> elements) {
		if (elements != null) {
			for (DataElement element : elements) {
				this.dataElements.put(Integer.valueOf(element.getID()), element);
			}
		}
	}

	/**
	 * Adds edges.
	 * @param newEdges the edges or <code>null</code>
	 */
	protected void addEdges(Set<StructuredEdge> newEdges) {
		if (newEdges != null) {
			for (StructuredEdge edge : newEdges) {
				// Set semantics mean an edge equal to one already present (same endpoints and
				// type) is not added again, and the earlier Edge object stays.
				this.edges.add(edge);
				getEdgeSet(edge.getSourceNodeID()).add(edge);
				getEdgeSet(edge.getDestinationNodeID()).add(edge);
			}
		}
	}

	/**
	 * Adds an edge.
	 * @param edge the edge
	 * @param srcNodeID the source node
	 * @param destNodeID the destination node
	 */
	protected void addEdge(Edge edge, int srcNodeID, int destNodeID) {
		addEdges(Collections.<StructuredEdge> singleton(new DefaultStructuredEdge(edge, srcNodeID, destNodeID)));
	}

	/**
	 * Adds data edges.
	 * @param newDataEdges the data edges or <code>null</code>
	 */
	protected void addDataEdges(Set<StructuredDataEdge> newDataEdges) {
		if (newDataEdges != null) {
			// Equality ignores the connector. A data edge for an existing node, element and access
			// type is therefore dropped, together with its connector.
			this.dataEdges.addAll(newDataEdges);
		}
	}

	/**
	 * Adds the structural data of nodes and rebuilds the index of topological IDs.
	 * @param structuralNodeData the structural data by node ID or <code>null</code>
	 */
	protected void addNodeStructure(Map<Integer, StructuralNodeData> structuralNodeData) {
		if (structuralNodeData != null) {
			for (Map.Entry<Integer, StructuralNodeData> entry : structuralNodeData.entrySet()) {
				// The map key is used as the node ID, not data.getNodeID(); callers keep the two
				// equal.
				StructuralNodeData data = entry.getValue();
				// Foreign implementations are copied because setNodeType and
				// setCorrespondingBlockNode cast the stored data to DefaultStructuralNodeData.
				if (!(data instanceof DefaultStructuralNodeData)) {
					data = new DefaultStructuralNodeData(data);
				}
				this.nodeStructure.put(entry.getKey(), data);
			}
		}
		// The index is rebuilt even when the argument is null.
		rebuildTopologicalIndex();
	}

	/**
	 * Adds disabled connectors.
	 * @param disabledConnectors the disabled connectors by node ID or <code>null</code>
	 */
	protected void addNodeDisabledConnectors(Map<Integer, List<Integer>> disabledConnectors) {
		if (disabledConnectors != null) {
			for (Map.Entry<Integer, List<Integer>> entry : disabledConnectors.entrySet()) {
				// Null and empty lists are skipped. A non-empty list replaces any earlier list for
				// that node and is copied.
				if (entry.getValue() != null && !entry.getValue().isEmpty()) {
					this.nodeDisabledConnectors.put(entry.getKey(), new LinkedList<>(entry.getValue()));
				}
			}
		}
	}

	/**
	 * Rebuilds the index of node IDs by topological ID from the structural data.
	 */
	protected void rebuildTopologicalIndex() {
		int max = -1;
		for (StructuralNodeData data : this.nodeStructure.values()) {
			max = Math.max(max, data.getTopologicalID());
		}
		// Topological IDs {0, 1, 3} give an array of length 4 whose slot 2 stays MIN_VALUE. With
		// no structure data, max stays -1 and the array is empty. The array size follows the
		// largest ID, not the number of nodes.
		int[] index = new int[max + 1];
		Arrays.fill(index, Integer.MIN_VALUE);
		for (StructuralNodeData data : this.nodeStructure.values()) {
			// Negative topological IDs are left out of the index. If two nodes share an ID, the
			// last one in hash-map order wins.
			if (data.getTopologicalID() >= 0) {
				index[data.getTopologicalID()] = data.getNodeID();
			}
		}
		this.topIDToNodeID = index;
	}

	/**
	 * Sets the type of a node.
	 * @param nodeID the ID of the node
	 * @param type the new type
	 */
	protected void setNodeType(int nodeID, NodeType type) {
		StructuralNodeData data = this.nodeStructure.get(Integer.valueOf(nodeID));
		if (data == null) {
			// A new entry gets topological, branch, split and block IDs of 0. The index is not
			// rebuilt, so the node is found by topological ID only after rebuildTopologicalIndex.
			this.nodeStructure.put(Integer.valueOf(nodeID), new DefaultStructuralNodeData(nodeID, type, 0, 0, 0, 0));
		} else {
			((DefaultStructuralNodeData) data).setNodeType(type);
		}
	}

	/**
	 * Sets the corresponding block node of a node and, in turn, of that node: a split and its join (a loop start and
	 * its end) name each other.
	 * @param nodeID the ID of the node
	 * @param correspondingNodeID the ID of the corresponding block node
	 */
	protected void setCorrespondingBlockNode(int nodeID, int correspondingNodeID) {
		((DefaultStructuralNodeData) getExistingStructureNode(nodeID)).setCorrespondingBlockNodeID(correspondingNodeID);
		((DefaultStructuralNodeData) getExistingStructureNode(correspondingNodeID)).setCorrespondingBlockNodeID(nodeID);
	}

	/**
	 * Returns the (modifiable) set of the edges of a node.
	 * @param nodeID the ID of the node
	 * @return the incoming and outgoing edges of the node
	 */
	protected Set<StructuredEdge> getEdgeSet(int nodeID) {
		// computeIfAbsent also stores an empty set for unknown IDs, so queries on nodes without
		// edges add entries to the index.
		return this.nodeEdges.computeIfAbsent(Integer.valueOf(nodeID), k -> new LinkedHashSet<>());
	}

	/**
	 * @param nodeID the ID of a node
	 * @return the structural data of the node or <code>null</code>
	 */
	protected StructuralNodeData getStructureNode(int nodeID) {
		return this.nodeStructure.get(Integer.valueOf(nodeID));
	}

	/**
	 * @param nodeID the ID of a node
	 * @return the structural data of the node
	 * @throws IllegalArgumentException if the template has no node with this ID
	 */
	private StructuralNodeData getExistingStructureNode(int nodeID) {
		StructuralNodeData data = getStructureNode(nodeID);
		if (data == null) {
			throw new IllegalArgumentException("The template " + this.id + " has no node with the ID " + nodeID);
		}
		return data;
	}

	/**
	 * @param nodeID the ID of a node
	 * @param edgeTypes the edge types; none for all
	 * @return the structural data of the direct successors
	 */
	protected Set<StructuralNodeData> getSuccStructureNodes(int nodeID, EdgeType... edgeTypes) {
		Set<StructuralNodeData> ret = new LinkedHashSet<>();
		for (int succ : getSuccByEdgeType(nodeID, edgeTypes)) {
			// A successor without structure data adds null. Since the result is a set, it holds at
			// most one null.
			ret.add(getStructureNode(succ));
		}
		return ret;
	}

	/**
	 * @param nodeID the ID of a node
	 * @param dataElementID the ID of a data element
	 * @param type the access type
	 * @return the data edge or <code>null</code>
	 */
	protected StructuredDataEdge getStructuredDataEdge(int nodeID, int dataElementID, AccessType type) {
		// Linear scan over all data edges. Equality makes node, data element and access type
		// unique, so at most one edge can match.
		for (StructuredDataEdge edge : this.dataEdges) {
			if (edge.getNodeID() == nodeID && edge.getDataElementID() == dataElementID && edge.getDataEdgeType() == type) {
				return edge;
			}
		}
		return null;
	}

	/**
	 * @param types the requested types; none for all
	 * @param type a type
	 * @return whether the type is requested
	 */
	private static <T> boolean matches(T[] types, T type) {
		// A null or empty type list matches everything. Types are compared by identity, which is
		// sufficient for enum constants.
		if (types == null || types.length == 0) {
			return true;
		}
		for (T t : types) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param ids a collection of IDs
	 * @return the IDs as sorted array
	 */
	private static int[] toSortedArray(Collection<Integer> ids) {
		// The TreeSet sorts in ascending order and drops duplicates: [5, 2, 5] becomes [2, 5].
		Set<Integer> sorted = new TreeSet<>(ids);
		int[] ret = new int[sorted.size()];
		int i = 0;
		for (Integer id : sorted) {
			ret[i++] = id.intValue();
		}
		return ret;
	}

	// -------------------------------------------------------------------------
	// Template
	// -------------------------------------------------------------------------

	@Override
	public UUID getID() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getProcessType() {
		return this.processType;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public QualifiedAgent getSupervisorAgent() {
		return this.supervisorAgent;
	}

	@Override
	public String getInstanceNameTemplate() {
		return this.instanceNameTemplate;
	}

	@Override
	public ConfigurationDescription getConfigurationDescription() {
		return this.configurationDescription;
	}

	@Override
	public Configuration getConfiguration() {
		return this.configuration;
	}

	@Override
	public Configuration getTestConfiguration() {
		return this.testConfiguration;
	}

	@Override
	public TemplateDeltaLayer getDeltaLayer() {
		return this.deltaLayer;
	}

	@Override
	public Set<ProcessModelParameter> getParameters(AccessType type) {
		switch (type) {
			case READ:
				return Collections.unmodifiableSet(this.inputParameters);
			case WRITE:
				return Collections.unmodifiableSet(this.outputParameters);
			default:
				return Collections.emptySet();
		}
	}

	@Override
	public Node getNode(int nodeID) {
		return this.nodes.get(Integer.valueOf(nodeID));
	}

	@Override
	public Set<Node> getNodes() {
		// Returns a copy of the collection, but the Node objects in it are the template's own.
		return new HashSet<>(this.nodes.values());
	}

	@Override
	public Node getStartNode() {
		return getNode(this.startNodeID);
	}

	@Override
	public Node getEndNode() {
		return getNode(this.endNodeID);
	}

	@Override
	public NodeType getNodeType(int nodeID) {
		// Unknown nodes give null here, while the other structure getters throw
		// IllegalArgumentException.
		StructuralNodeData data = getStructureNode(nodeID);
		return data == null ? null : data.getNodeType();
	}

	@Override
	public int getNodeTopologicalID(int nodeID) {
		return getExistingStructureNode(nodeID).getTopologicalID();
	}

	@Override
	public int getNodeIDForTopologicalID(int topologicalID) {
		// Only the range is checked. A free slot inside the range returns MIN_VALUE instead of
		// throwing.
		if (topologicalID < 0 || topologicalID >= this.topIDToNodeID.length) {
			throw new IllegalArgumentException("No node with the topological ID " + topologicalID + " in template "
					+ this.id);
		}
		return this.topIDToNodeID[topologicalID];
	}

	@Override
	public int getNodeBranchID(int nodeID) {
		return getExistingStructureNode(nodeID).getBranchID();
	}

	@Override
	public int getNodeSplitNodeID(int nodeID) {
		return getExistingStructureNode(nodeID).getSplitNodeID();
	}

	@Override
	public int getNodeCorrespondingBlockNodeID(int nodeID) {
		return getExistingStructureNode(nodeID).getCorrespondingBlockNodeID();
	}

	@Override
	public int[] getPredByEdgeType(int nodeID, EdgeType... edgeTypes) {
		// Several edges of different types between the same two nodes give one entry, because
		// toSortedArray drops duplicates.
		List<Integer> ret = new ArrayList<>();
		for (StructuredEdge edge : getEdgeSet(nodeID)) {
			if (edge.getDestinationNodeID() == nodeID && matches(edgeTypes, edge.getEdgeType())) {
				ret.add(Integer.valueOf(edge.getSourceNodeID()));
			}
		}
		return toSortedArray(ret);
	}

	@Override
	public int[] getSuccByEdgeType(int nodeID, EdgeType... edgeTypes) {
		List<Integer> ret = new ArrayList<>();
		for (StructuredEdge edge : getEdgeSet(nodeID)) {
			if (edge.getSourceNodeID() == nodeID && matches(edgeTypes, edge.getEdgeType())) {
				ret.add(Integer.valueOf(edge.getDestinationNodeID()));
			}
		}
		return toSortedArray(ret);
	}

	@Override
	public boolean isTransPredOf(int currentNodeID, int potentialPredecessorID, EdgeType... edgeType) {
		// At most two types are accepted, and only control and sync. An empty list goes to
		// pred_trans.
		if (edgeType.length > 2) {
			throw new IllegalArgumentException("Edge type combination not supported");
		}
		for (EdgeType e : edgeType) {
			if (e != EdgeType.ET_CONTROL && e != EdgeType.ET_SYNC) {
				throw new IllegalArgumentException("Edge type not supported");
			}
		}
		if (edgeType.length == 1 && edgeType[0] == EdgeType.ET_CONTROL) {
			// A control predecessor always has a smaller topological ID.
			if (getNodeTopologicalID(potentialPredecessorID) >= getNodeTopologicalID(currentNodeID)) {
				return false;
			}
			return ProcessGraphPredicates.c_pred_trans(this, currentNodeID).contains(Integer.valueOf(potentialPredecessorID));
		}
		return ProcessGraphPredicates.pred_trans(this, currentNodeID).contains(Integer.valueOf(potentialPredecessorID));
	}

	@Override
	public int[] getNodeIDsInArea(int first, int last, boolean includeBlocks) {
		return ProcessModelTools.getNodesInArea(first, last, includeBlocks, this, false);
	}

	@Override
	public int[] getMinBlock(Set<Node> blockNodes) {
		if (blockNodes == null || blockNodes.isEmpty()) {
			throw new IllegalArgumentException("At least one node is needed to determine the minimal block");
		}
		// The chains of enclosing splits (innermost first) of all nodes; the minimal block is
		// opened by the innermost split contained in every chain.
		List<List<Integer>> chains = new ArrayList<>();
		for (Node node : blockNodes) {
			List<Integer> chain = new ArrayList<>(ProcessModelTools.getSplitNodes(this, node.getID()));
			// the node itself does not open the block of the others, only its enclosing splits
			chain.remove(0);
			chains.add(chain);
		}
		// The first chain is searched innermost first, so the first split found in every chain
		// opens the smallest enclosing block.
		for (int split : chains.get(0)) {
			boolean common = true;
			for (List<Integer> chain : chains) {
				if (!chain.contains(Integer.valueOf(split))) {
					common = false;
					break;
				}
			}
			if (common) {
				return new int[] { split, getNodeCorrespondingBlockNodeID(split) };
			}
		}
		// When no split encloses all nodes, the whole process from start to end is the block.
		return new int[] { this.startNodeID, this.endNodeID };
	}

	@Override
	public int[] getNodeIDsWithActivityTemplate(UUID activityTemplateVersionID) {
		List<Integer> ret = new ArrayList<>();
		for (Node node : this.nodes.values()) {
			if (node.getExecutableBusinessProcess() instanceof Activity
					&& activityTemplateVersionID.equals(((Activity) node.getExecutableBusinessProcess()).getID())) {
				ret.add(Integer.valueOf(node.getID()));
			}
		}
		return toSortedArray(ret);
	}

	@Override
	public Edge getEdge(int sourceNodeID, int destNodeID, EdgeType edgeType) {
		// Only the source node's index is searched; an edge held in edges but not in nodeEdges is
		// not found.
		for (StructuredEdge edge : getEdgeSet(sourceNodeID)) {
			if (edge.getSourceNodeID() == sourceNodeID && edge.getDestinationNodeID() == destNodeID
					&& edge.getEdgeType() == edgeType) {
				return edge.getEdge();
			}
		}
		return null;
	}

	@Override
	public Set<StructuredEdge> getEdgeStructure(EdgeType... edgeTypes) {
		// This is a new set, but the StructuredEdge objects in it are shared with the template.
		Set<StructuredEdge> ret = new HashSet<>();
		for (StructuredEdge edge : this.edges) {
			if (matches(edgeTypes, edge.getEdgeType())) {
				ret.add(edge);
			}
		}
		return ret;
	}

	@Override
	public DataElement getDataElement(int dataElementID) {
		return this.dataElements.get(Integer.valueOf(dataElementID));
	}

	@Override
	public DataElement getDataElement(int nodeID, int connector) {
		// The access type is ignored. If a read and a write edge of the node use the same
		// connector number, the first one in hash-set order decides.
		for (StructuredDataEdge edge : this.dataEdges) {
			if (edge.getNodeID() == nodeID && edge.getConnectorID() == connector) {
				return getDataElement(edge.getDataElementID());
			}
		}
		return null;
	}

	@Override
	public Set<DataElement> getDataElements() {
		return new HashSet<>(this.dataElements.values());
	}

	@Override
	public int[] getDataElementsForNode(int nodeID, AccessType... type) {
		Set<Integer> ret = new HashSet<>();
		for (StructuredDataEdge edge : this.dataEdges) {
			if (edge.getNodeID() == nodeID && matches(type, edge.getDataEdgeType())) {
				ret.add(Integer.valueOf(edge.getDataElementID()));
			}
		}
		return toSortedArray(ret);
	}

	@Override
	public int[] getNodesForDataElement(int dataElementID, AccessType... type) {
		Set<Integer> ret = new HashSet<>();
		for (StructuredDataEdge edge : this.dataEdges) {
			if (edge.getDataElementID() == dataElementID && matches(type, edge.getDataEdgeType())) {
				ret.add(Integer.valueOf(edge.getNodeID()));
			}
		}
		return toSortedArray(ret);
	}

	@Override
	public DataEdge getDataEdge(int nodeID, int dataElementID, AccessType type) {
		StructuredDataEdge edge = getStructuredDataEdge(nodeID, dataElementID, type);
		return edge == null ? null : edge.getDataEdge();
	}

	@Override
	public Set<StructuredDataEdge> getDataEdgeStructure() {
		return new HashSet<>(this.dataEdges);
	}

	@Override
	public int getConnector(int nodeID, int dataElementID, AccessType dataEdgeType) {
		StructuredDataEdge edge = getStructuredDataEdge(nodeID, dataElementID, dataEdgeType);
		return edge == null ? Integer.MIN_VALUE : edge.getConnectorID();
	}

	@Override
	public int[] getDisabledConnectors(int nodeID, AccessType dataEdgeType) {
		List<Integer> disabled = this.nodeDisabledConnectors.get(Integer.valueOf(nodeID));
		Node node = getNode(nodeID);
		if (disabled == null || node == null) {
			return new int[0];
		}
		// The stored list can hold connectors of both access types. Only those mapped for the
		// requested type are returned.
		Collection<Integer> connectors = node.getConnectorMapping(dataEdgeType).values();
		List<Integer> ret = new ArrayList<>();
		for (Integer connector : disabled) {
			if (connectors.contains(connector)) {
				ret.add(connector);
			}
		}
		return toSortedArray(ret);
	}

	@Override
	public int[] getUnconnectedConnectors(int nodeID, AccessType dataEdgeType) {
		Node node = getNode(nodeID);
		if (node == null) {
			return new int[0];
		}
		// Unconnected means mapped for the type, not used by any data edge of that type, and not
		// disabled.
		Set<Integer> ret = new HashSet<>(node.getConnectorMapping(dataEdgeType).values());
		for (StructuredDataEdge edge : this.dataEdges) {
			if (edge.getNodeID() == nodeID && edge.getDataEdgeType() == dataEdgeType) {
				ret.remove(Integer.valueOf(edge.getConnectorID()));
			}
		}
		List<Integer> disabled = this.nodeDisabledConnectors.get(Integer.valueOf(nodeID));
		if (disabled != null) {
			ret.removeAll(disabled);
		}
		return toSortedArray(ret);
	}

	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// Without a localisation factory the raw name is returned.
		if (locFac == null) {
			return this.name;
		}
		return locFac.createLocalisedView(Template.class, this, loc).getName();
	}

	@Override
	public String toString() {
		return this.name + " (" + this.id + ")";
	}
}
