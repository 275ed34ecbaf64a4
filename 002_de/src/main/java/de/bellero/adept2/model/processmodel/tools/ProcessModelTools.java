package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Static helpers on process templates, instances and their statuses: copies made through a
 * {@link ProcessModelFactory}, queries of the block structure (split nodes, branches, areas) and
 * of the sub-process templates a template uses.
 */
public final class ProcessModelTools {

	/**
	 * Never instantiated; all members are static.
	 */
	private ProcessModelTools() {
		// static methods only
	}

	// -------------------------------------------------------------------------
	// copies
	// -------------------------------------------------------------------------

	/**
	 * Copies a template through a factory, so the copy is changeable if the factory creates
	 * changeable templates. Embedded templates are copied as well; other executable business
	 * processes are shared.
	 * @param template the template
	 * @param pmf the factory
	 * @return the copy
	 */
	public static Template cloneTemplate(Template template, ProcessModelFactory pmf) {
		List<Node> nodes = new ArrayList<>();
		Map<Integer, StructuralNodeData> structure = new HashMap<>();
		Map<Integer, List<Integer>> disabledConnectors = new HashMap<>();
		for (Node node : template.getNodes()) {
			int nodeID = node.getID();
			// Connector mappings and system parameters are copied into new maps and sets, so
			// changing the copy does not change the original node.
			Map<AccessType, Map<String, Integer>> connectorMapping = new EnumMap<>(AccessType.class);
			List<Integer> disabled = new LinkedList<>();
			for (AccessType type : AccessType.values()) {
				connectorMapping.put(type, new HashMap<>(node.getConnectorMapping(type)));
				// Disabled connectors of all access types go into one list per node.
				for (int connector : template.getDisabledConnectors(nodeID, type)) {
					disabled.add(Integer.valueOf(connector));
				}
			}
			Map<AccessType, Set<ProcessModelParameter>> systemParameters = new EnumMap<>(AccessType.class);
			// Only the system-related access types carry system parameters.
			for (AccessType type : AccessType.systemRelatedValues()) {
				systemParameters.put(type, new LinkedHashSet<>(node.getSystemParameters(type)));
			}
			// The node's own template ID becomes the parent ID of an embedded process copied here.
			nodes.add(pmf.createNode(nodeID, node.getName(), node.getDescription(), node.getStaffAssignmentRule(),
					cloneEBP(node.getExecutableBusinessProcess(), template.getID(), pmf), node.isAutoStartEnabled(),
					node.getIconID(), node.getGroupName(), node.getGroupExecutionContext(), connectorMapping,
					systemParameters, node.getSupportedPlugins(), node.getPluginDatas(), node.getUserAttributes()));
			// Structural data (type, topological ID, branch, split and paired block node) is
			// copied as stored, not recomputed. The copy is only consistent if the source was.
			structure.put(Integer.valueOf(nodeID), pmf.createStructuralNodeData(nodeID, template.getNodeType(nodeID),
					template.getNodeTopologicalID(nodeID), template.getNodeBranchID(nodeID),
					template.getNodeSplitNodeID(nodeID), template.getNodeCorrespondingBlockNodeID(nodeID)));
			// Nodes without disabled connectors get no map entry.
			if (!disabled.isEmpty()) {
				disabledConnectors.put(Integer.valueOf(nodeID), disabled);
			}
		}
		List<DataElement> dataElements = new ArrayList<>();
		for (DataElement de : template.getDataElements()) {
			dataElements.add(pmf.createDataElement(de.getID(), de.getName(), de.getDataType(), de.getDescription(),
					de.getUDTName(), de.getIconID(), de.getIdentifierID(), de.isPublic(), de.isVirtual(),
					de.getSupportedPlugins(), de.getPluginDatas(), de.getUserAttributes()));
		}
		Set<StructuredEdge> edges = new HashSet<>();
		for (StructuredEdge se : template.getEdgeStructure()) {
			Edge edge = se.getEdge();
			// Edges are rebuilt through the factory between the same node IDs; node IDs are kept
			// unchanged throughout the copy.
			edges.add(pmf.createStructuredEdge(pmf.createEdge(edge.getType(), edge.getEdgeCode(), edge.getUserAttributes()),
					se.getSourceNodeID(), se.getDestinationNodeID()));
		}
		Set<StructuredDataEdge> dataEdges = new HashSet<>();
		for (StructuredDataEdge sde : template.getDataEdgeStructure()) {
			DataEdge dataEdge = sde.getDataEdge();
			dataEdges.add(pmf.createStructuredDataEdge(
					pmf.createDataEdge(dataEdge.getType(), dataEdge.isOptional(), dataEdge.getUserAttributes()),
					sde.getNodeID(), sde.getConnectorID(), sde.getDataElementID()));
		}
		// Integer.MIN_VALUE marks a missing start or end node for the factory.
		int startNodeID = template.getStartNode() == null ? Integer.MIN_VALUE : template.getStartNode().getID();
		int endNodeID = template.getEndNode() == null ? Integer.MIN_VALUE : template.getEndNode().getID();
		return pmf.createTemplate(template.getID(), template.getName(), template.getDescription(),
				template.getConfigurationDescription(), template.getConfiguration(), template.getTestConfiguration(),
				template.getProcessType(), template.getSupervisorAgent(), template.getVersion(),
				new LinkedHashSet<>(template.getParameters(AccessType.READ)),
				new LinkedHashSet<>(template.getParameters(AccessType.WRITE)), template.getDeltaLayer(), nodes,
				dataElements, edges, dataEdges, structure, disabledConnectors, startNodeID, endNodeID,
				template.getInstanceNameTemplate(), template.getSupportedPlugins(), template.getPluginDatas(),
				template.getUserAttributes());
	}

	/**
	 * Copies the embedded templates of an executable business process; other executable
	 * business processes are returned as they are.
	 * @param ebp the executable business process or <code>null</code>
	 * @param parentTemplateID the ID of the template of the node
	 * @param pmf the factory
	 * @return the copy or the given executable business process
	 */
	private static ExecutableBusinessProcess cloneEBP(ExecutableBusinessProcess ebp, UUID parentTemplateID,
			ProcessModelFactory pmf) {
		if (ebp instanceof EmbeddedProcess) {
			EmbeddedProcess embedded = (EmbeddedProcess) ebp;
			// Recurses through cloneTemplate, so nested embedded templates are copied at every
			// depth. The recursion depth equals the nesting depth.
			return pmf.createEmbeddedProcess(cloneTemplate(embedded.getTemplate(), pmf), parentTemplateID,
					embedded.getTemplateID(), embedded.getConfiguration(), embedded.getTestConfiguration(),
					embedded.getExecutionControlProperties(), embedded, embedded.getUserAttributes());
		}
		// A variable parallelism EBP is only copied when it wraps an embedded process. Otherwise
		// it is shared like any other EBP.
		if (ebp instanceof VariableParallelismEBP
				&& ((VariableParallelismEBP) ebp).getLightWeightProcess() instanceof EmbeddedProcess) {
			VariableParallelismEBP varPar = (VariableParallelismEBP) ebp;
			// The cast relies on the factory's embedded process being a LightWeightProcess. The
			// indexed input parameters are passed on as the read-only view of the original.
			return pmf.createVariableParallelismEBP(
					(LightWeightProcess) cloneEBP(varPar.getLightWeightProcess(), parentTemplateID, pmf),
					varPar.getIndexedInputParameters(), varPar.getConfiguration(), varPar.getTestConfiguration(),
					varPar.getExecutionControlProperties(), varPar.getParameters(AccessType.READ),
					varPar.getParameters(AccessType.WRITE), varPar, varPar.getUserAttributes());
		}
		return ebp;
	}

	/**
	 * Copies a template status through a factory.
	 * @param status the status
	 * @param pmf the factory
	 * @return the copy
	 */
	public static TemplateStatus cloneTemplateStatus(TemplateStatus status, ProcessModelFactory pmf) {
		// The boolean argument selects top-level use (false) or sub-process use (true). The order
		// of the arguments must match createTemplateStatus.
		return pmf.createTemplateStatus(status.getTemplateID(), status.getBuildtimeState(),
				status.getUsageAsSubprocess(), status.isTopLevelUsable(), status.isDerivable(),
				status.getDerivableComment(), status.isOutdated(false), status.getOutdatedComment(false),
				status.isOutdated(true), status.getOutdatedComment(true), status.isInstantiable(false),
				status.getInstantiableComment(false), status.isInstantiable(true), status.getInstantiableComment(true),
				status.areInstancesMigratableTo(false), status.getInstancesMigratableToComment(false),
				status.areInstancesMigratableTo(true), status.getInstancesMigratableToComment(true),
				status.areInstancesChangeable(false), status.getInstancesChangeableComment(false),
				status.areInstancesChangeable(true), status.getInstancesChangeableComment(true),
				status.getStarterRule());
	}

	/**
	 * Returns a copy of a template status with a new buildtime state. The instantiable flags
	 * follow the state: a released template is instantiable at top level if it is usable there
	 * and as sub-process if it may be used as one; a template that is only valid is not
	 * instantiable. All other values are kept.
	 * @param status the status
	 * @param buildtimeState the new buildtime state
	 * @param pmf the factory
	 * @return the new status
	 */
	public static TemplateStatus updateTemplateStatus(TemplateStatus status, TemplateBuildtimeState buildtimeState,
			ProcessModelFactory pmf) {
		boolean tlInstantiable;
		boolean spInstantiable;
		// Only RELEASED makes a template instantiable. Every other state clears both flags, while
		// the instantiable comments are kept unchanged.
		if (TemplateBuildtimeState.RELEASED == buildtimeState) {
			tlInstantiable = status.isTopLevelUsable();
			// Instantiable as a sub-process for any usage except NO_SUBPROCESS.
			spInstantiable = TemplateUsage.NO_SUBPROCESS != status.getUsageAsSubprocess();
		} else {
			tlInstantiable = false;
			spInstantiable = false;
		}
		return pmf.createTemplateStatus(status.getTemplateID(), buildtimeState, status.getUsageAsSubprocess(),
				status.isTopLevelUsable(), status.isDerivable(), status.getDerivableComment(), status.isOutdated(false),
				status.getOutdatedComment(false), status.isOutdated(true), status.getOutdatedComment(true),
				tlInstantiable, status.getInstantiableComment(false), spInstantiable,
				status.getInstantiableComment(true), status.areInstancesMigratableTo(false),
				status.getInstancesMigratableToComment(false), status.areInstancesMigratableTo(true),
				status.getInstancesMigratableToComment(true), status.areInstancesChangeable(false),
				status.getInstancesChangeableComment(false), status.areInstancesChangeable(true),
				status.getInstancesChangeableComment(true), status.getStarterRule());
	}

	/**
	 * Copies an instance status through a factory.
	 * @param status the status
	 * @param pmf the factory
	 * @return the copy
	 */
	public static InstanceStatus cloneInstanceStatus(InstanceStatus status, ProcessModelFactory pmf) {
		return pmf.createInstanceStatus(status.getInstanceID(), status.getMigrationStatus(),
				status.getMigrationStatusDate(), status.getMigrationStatusComment(), status.getExecutionStatus(),
				status.getExecutionStatusDate(), status.getExecutionStatusComment());
	}

	// -------------------------------------------------------------------------
	// nodes and executable business processes
	// -------------------------------------------------------------------------

	/**
	 * @param ebp an executable business process or <code>null</code>
	 * @return its type or {@link EBPType#NULL} for <code>null</code>
	 */
	public static EBPType getEBPType(ExecutableBusinessProcess ebp) {
		// Lets callers switch over the type without a null check.
		return ebp == null ? EBPType.NULL : ebp.getType();
	}

	/**
	 * Returns whether nodes of a type carry no executable business process: start and end node,
	 * AND split and join, XOR join, deferred XOR split and loop start. (XOR splits and loop ends
	 * carry the decision activity that selects the branch or ends the loop.)
	 * @param type a node type
	 * @return whether nodes of the type are null nodes
	 */
	public static boolean isNullNode(NodeType type) {
		// XOR splits, loop ends and all other types fall to the default and return false.
		switch (type) {
			case NT_STARTFLOW:
			case NT_ENDFLOW:
			case NT_AND_SPLIT:
			case NT_AND_JOIN:
			case NT_XOR_JOIN:
			case NT_DFRD_XOR_SPLIT:
			case NT_STARTLOOP:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns the parameter of a node that is mapped to a connector.
	 * @param connectorID the connector
	 * @param node the node
	 * @param accessType the access type of the parameter
	 * @return the parameter or <code>null</code>
	 */
	public static ProcessModelParameter getProcessModelParameter(int connectorID, Node node, AccessType accessType) {
		String name = null;
		// Returns the first name mapped to the connector. If several names share a connector,
		// which one is found depends on the map's iteration order.
		for (Map.Entry<String, Integer> entry : node.getConnectorMapping(accessType).entrySet()) {
			if (entry.getValue().intValue() == connectorID) {
				name = entry.getKey();
				break;
			}
		}
		return name == null ? null : getProcessModelParameter(name, node, accessType);
	}

	/**
	 * Returns a parameter of a node: of its executable business process (READ, WRITE) or a system
	 * parameter (SYSTEM_READ, SYSTEM_WRITE).
	 * @param name the name of the parameter
	 * @param node the node
	 * @param accessType the access type of the parameter
	 * @return the parameter or <code>null</code>
	 */
	public static ProcessModelParameter getProcessModelParameter(String name, Node node, AccessType accessType) {
		// READ and WRITE are answered by the executable business process, the system access types
		// by the node. A node without an EBP has no activity parameters.
		if (AccessType.isActivityRelatedValue(accessType)) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			return ebp == null ? null : ebp.getParameter(name, accessType);
		}
		return node.getSystemParameter(name, accessType);
	}

	/**
	 * @param template a template
	 * @param nodeID the ID of a node
	 * @return the IDs and names of the data elements the node writes (WRITE and SYSTEM_WRITE)
	 */
	public static Map<Integer, String> getWrittenDataElements(Template template, int nodeID) {
		Map<Integer, String> ret = new LinkedHashMap<>();
		for (int id : template.getDataElementsForNode(nodeID, AccessType.WRITE, AccessType.SYSTEM_WRITE)) {
			// Keys are ordered as the template returns the data element IDs.
			ret.put(Integer.valueOf(id), template.getDataElement(id).getName());
		}
		return ret;
	}

	/**
	 * @param template a template
	 * @param names names of data elements
	 * @return the IDs of the data elements with these names
	 */
	public static Set<Integer> getDataElementIDsByName(Template template, Collection<String> names) {
		Set<Integer> ret = new HashSet<>();
		for (DataElement de : template.getDataElements()) {
			// Every element whose name is listed is collected, so elements sharing a name all
			// appear. Names without an element are ignored.
			if (names.contains(de.getName())) {
				ret.add(Integer.valueOf(de.getID()));
			}
		}
		return ret;
	}

	/**
	 * @param template a template
	 * @param dataElementID the ID of a data element
	 * @return whether the data element is written by the decision parameter of a decision
	 *         activity
	 */
	public static boolean isDecisionDataElement(Template template, int dataElementID) {
		for (Node node : template.getNodes()) {
			if (node.getExecutableBusinessProcess() instanceof DecisionActivity) {
				ProcessModelParameter decisionParameter = ((DecisionActivity) node.getExecutableBusinessProcess())
						.getDecisionParameter();
				// A decision activity without a decision parameter writes no decision data
				// element.
				if (decisionParameter != null) {
					int connector = node.getConnector(decisionParameter.getName(), AccessType.WRITE);
					// Null when the decision parameter's connector is not linked to a data
					// element.
					DataElement de = template.getDataElement(node.getID(), connector);
					if (de != null && de.getID() == dataElementID) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// -------------------------------------------------------------------------
	// block structure
	// -------------------------------------------------------------------------

	/**
	 * Returns the node and the split nodes enclosing it, innermost first, as stored in the
	 * structural data (the split node of the start node is <code>Integer.MIN_VALUE</code>).
	 * @param template a template
	 * @param nodeID the ID of a node
	 * @return the node, its split node, the split node of that and so on
	 */
	public static List<Integer> getSplitNodes(Template template, int nodeID) {
		List<Integer> ret = new ArrayList<>();
		int current = nodeID;
		// Stops at Integer.MIN_VALUE (above the start node), at an unknown node, or at a repeated
		// ID. The repeat check ends the walk if the stored split IDs form a cycle.
		while (current != Integer.MIN_VALUE && !ret.contains(Integer.valueOf(current))
				&& template.getNode(current) != null) {
			ret.add(Integer.valueOf(current));
			// The stored split IDs are used here, not the graph. Example: node 7 in split 5 under
			// start 0 gives [7, 5, 0].
			current = template.getNodeSplitNodeID(current);
		}
		return ret;
	}

	/**
	 * Returns the innermost node that encloses both nodes (a split, loop start or the start
	 * node); if one node encloses the other, it is that node.
	 * @param template a template
	 * @param nodeID1 the ID of a node
	 * @param nodeID2 the ID of another node
	 * @return the ID of the common split node or <code>Integer.MIN_VALUE</code>
	 */
	public static int getCommonSplitNode(Template template, int nodeID1, int nodeID2) {
		List<Integer> chain2 = getSplitNodes(template, nodeID2);
		for (Integer split : getSplitNodes(template, nodeID1)) {
			// The first shared entry is the innermost common one, because the first chain runs
			// innermost first. Example: [7, 5, 0] and [9, 5, 0] give 5. If node 1 encloses node 2,
			// node 1 itself is returned.
			if (chain2.contains(split)) {
				return split.intValue();
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * @param template a template
	 * @param nodeID the ID of a node
	 * @return whether the node lies on a branch of a parallel (AND) block
	 */
	public static boolean isInParallelBranch(Template template, int nodeID) {
		List<Integer> chain = getSplitNodes(template, nodeID);
		// Index 0 is the node itself and is skipped. An AND split therefore counts only if an
		// outer AND split encloses it.
		for (int i = 1; i < chain.size(); i++) {
			if (NodeType.NT_AND_SPLIT == template.getNodeType(chain.get(i).intValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param template a template
	 * @param nodeID the ID of a node on a branch
	 * @return the ID of the node that follows the node on its branch; a block is passed over as a
	 *         whole, so the node following a split is its join
	 */
	private static int nextOnBranch(Template template, int nodeID) {
		// A block start jumps to its paired end, passing over the block. The start node is
		// excluded and follows its control edge.
		if (ProcessGraphPredicates.isBlockStart(template.getNodeType(nodeID))
				&& NodeType.NT_STARTFLOW != template.getNodeType(nodeID)) {
			return template.getNodeCorrespondingBlockNodeID(nodeID);
		}
		int[] succs = template.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL);
		// Fails at the end node (no successor) and wherever the graph branches without a block
		// start.
		if (succs.length != 1) {
			throw new IllegalArgumentException("The node " + nodeID + " of the template " + template.getID()
					+ " has not exactly one control successor.");
		}
		return succs[0];
	}

	/**
	 * Returns the last node of a branch of a split.
	 * @param template a template
	 * @param splitNodeID the ID of the split node
	 * @param branchID the ID of the branch
	 * @return the ID of the last node of the branch or <code>Integer.MIN_VALUE</code> if the split
	 *         has no (non-empty) branch with this ID
	 */
	public static int getBranchEndNode(Template template, int splitNodeID, int branchID) {
		int join = template.getNodeCorrespondingBlockNodeID(splitNodeID);
		for (int succ : template.getSuccByEdgeType(splitNodeID, EdgeType.ET_CONTROL)) {
			// A successor equal to the join is an empty branch and is skipped, so an empty branch
			// yields Integer.MIN_VALUE. The branch is identified by the branch ID of its first
			// node.
			if (succ != join && template.getNodeBranchID(succ) == branchID) {
				int current = succ;
				int next = nextOnBranch(template, current);
				// Walks until the join, so the node just before the join is returned. Nested
				// blocks count as single steps.
				while (next != join) {
					current = next;
					next = nextOnBranch(template, current);
				}
				return current;
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Returns the nodes between two nodes of one branch, without the two nodes.
	 * @param first the ID of the first node
	 * @param last the ID of the last node; it must follow the first node on its branch
	 * @param includeBlocks whether the nodes inside the blocks of the area are included (the
	 *        block starts and ends on the branch are always included)
	 * @param template the template
	 * @param inTransaction whether a change transaction is open; the topological IDs may be stale
	 *        then and the nodes are returned in the order of the graph, otherwise in topological
	 *        order
	 * @return the IDs of the nodes of the area
	 */
	public static int[] getNodesInArea(int first, int last, boolean includeBlocks, Template template,
			boolean inTransaction) {
		List<Integer> area = new ArrayList<>();
		// Equal nodes give an empty area. Neither first nor last is ever added.
		if (first != last) {
			int current = first;
			while (true) {
				int next;
				NodeType type = template.getNodeType(current);
				// The block start and its end lie on the branch and are added as steps. Inner
				// nodes are added only with includeBlocks.
				if (ProcessGraphPredicates.isBlockStart(type) && NodeType.NT_STARTFLOW != type) {
					next = template.getNodeCorrespondingBlockNodeID(current);
					if (includeBlocks) {
						for (int succ : template.getSuccByEdgeType(current, EdgeType.ET_CONTROL)) {
							collectBlockNodes(template, succ, next, area);
						}
					}
				} else {
					// Reaching the end node means last never came after first on this branch.
					if (NodeType.NT_ENDFLOW == type) {
						throw new IllegalArgumentException("The node " + last + " does not follow the node " + first
								+ " on its branch in template " + template.getID());
					}
					next = nextOnBranch(template, current);
				}
				if (next == last) {
					break;
				}
				area.add(Integer.valueOf(next));
				current = next;
			}
		}
		if (!inTransaction) {
			// Topological IDs are only trusted outside a transaction. Otherwise the order stays as
			// walked.
			area.sort(Comparator.comparingInt(id -> template.getNodeTopologicalID(id.intValue())));
		}
		int[] ret = new int[area.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = area.get(i).intValue();
		}
		return ret;
	}

	/**
	 * Adds the nodes of a branch of a block, including the nodes of nested blocks.
	 * @param template the template
	 * @param start the first node of the branch
	 * @param blockEnd the end of the block
	 * @param area the list to add to
	 */
	private static void collectBlockNodes(Template template, int start, int blockEnd, List<Integer> area) {
		int current = start;
		// An empty branch (start equal to the block end) adds nothing. The block end itself is
		// never added here.
		while (current != blockEnd) {
			area.add(Integer.valueOf(current));
			NodeType type = template.getNodeType(current);
			if (ProcessGraphPredicates.isBlockStart(type) && NodeType.NT_STARTFLOW != type) {
				int nestedEnd = template.getNodeCorrespondingBlockNodeID(current);
				for (int succ : template.getSuccByEdgeType(current, EdgeType.ET_CONTROL)) {
					collectBlockNodes(template, succ, nestedEnd, area);
				}
				// The nested end is added in the next round because it differs from the outer
				// block end.
				current = nestedEnd;
			} else {
				current = nextOnBranch(template, current);
			}
		}
	}

	/**
	 * Returns the nodes from a first to a last node of one branch (both included) that have a
	 * synchronisation edge.
	 * @param template the template
	 * @param first the ID of the first node
	 * @param last the ID of the last node
	 * @param includeBlocks whether the nodes inside the blocks of the area are included
	 * @return the IDs of the nodes with incoming or outgoing synchronisation edges
	 */
	public static int[] nodesWithSyncEdgesInArea(Template template, int first, int last, boolean includeBlocks) {
		// The linked set keeps first, the area in topological order, and last, each only once.
		// first equal to last yields a single candidate.
		Set<Integer> candidates = new LinkedHashSet<>();
		candidates.add(Integer.valueOf(first));
		for (int id : getNodesInArea(first, last, includeBlocks, template, false)) {
			candidates.add(Integer.valueOf(id));
		}
		candidates.add(Integer.valueOf(last));
		List<Integer> ret = new ArrayList<>();
		for (Integer id : candidates) {
			// Incoming and outgoing synchronisation edges both count.
			if (template.getPredByEdgeType(id.intValue(), EdgeType.ET_SYNC).length > 0
					|| template.getSuccByEdgeType(id.intValue(), EdgeType.ET_SYNC).length > 0) {
				ret.add(id);
			}
		}
		int[] result = new int[ret.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ret.get(i).intValue();
		}
		return result;
	}

	// -------------------------------------------------------------------------
	// sub-process templates
	// -------------------------------------------------------------------------

	/**
	 * @param node a node
	 * @return the light-weight process of the node (unwrapping a variable parallelism EBP) or
	 *         <code>null</code>
	 */
	private static ExecutableBusinessProcess getSubprocess(Node node) {
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		// Unwrapping makes the template of a light-weight process run in parallel count as a
		// child.
		if (ebp instanceof VariableParallelismEBP) {
			ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
		}
		return ebp;
	}

	/**
	 * @param ebp an executable business process
	 * @param onlyEmbedded whether only embedded templates count
	 * @return the ID of the sub-process template or <code>null</code>
	 */
	private static UUID getChildTemplateID(ExecutableBusinessProcess ebp, boolean onlyEmbedded) {
		if (ebp instanceof EmbeddedProcess) {
			return ((EmbeddedProcess) ebp).getTemplateID();
		}
		if (!onlyEmbedded && ebp instanceof ReferencedProcess) {
			return ((ReferencedProcess) ebp).getTemplateID();
		}
		return null;
	}

	/**
	 * Returns the templates a template uses directly as sub-processes.
	 * @param template a template
	 * @param onlyEmbedded whether only embedded templates are returned (or referenced ones too)
	 * @return the IDs of the child templates
	 */
	public static Set<UUID> getDirectChildTemplates(Template template, boolean onlyEmbedded) {
		return new LinkedHashSet<>(getDirectChildTemplateNodes(template, onlyEmbedded).keySet());
	}

	/**
	 * Returns the templates a template uses directly as sub-processes with the nodes using them.
	 * @param template a template
	 * @param onlyEmbedded whether only embedded templates are returned (or referenced ones too)
	 * @return the IDs of the nodes by the ID of the child template
	 */
	public static Map<UUID, Collection<Integer>> getDirectChildTemplateNodes(Template template, boolean onlyEmbedded) {
		Map<UUID, Collection<Integer>> ret = new LinkedHashMap<>();
		// Sorting by node ID makes the order of the keys and of each node list deterministic.
		// Nodes with the same ID would keep only the last one.
		for (Node node : new TreeMap<>(toMap(template.getNodes())).values()) {
			UUID childID = getChildTemplateID(getSubprocess(node), onlyEmbedded);
			if (childID != null) {
				// A template used by several nodes collects all their IDs, in ascending order.
				ret.computeIfAbsent(childID, k -> new ArrayList<>()).add(Integer.valueOf(node.getID()));
			}
		}
		return ret;
	}

	/**
	 * Compares the child templates of a template with those of a base template.
	 * @param template a template (e.g. the instance-specific template of an instance)
	 * @param baseTemplate the template to compare with (e.g. the base template)
	 * @param onlyEmbedded whether only embedded templates are considered
	 * @return first the child templates of the base template, second the child templates of the
	 *         template that the base template does not have
	 */
	public static Pair<Set<UUID>, Set<UUID>> getDirectChildTemplateIDsFromDeltaLayer(Template template,
			Template baseTemplate, boolean onlyEmbedded) {
		Set<UUID> baseChildren = getDirectChildTemplates(baseTemplate, onlyEmbedded);
		Set<UUID> ownChildren = getDirectChildTemplates(template, onlyEmbedded);
		// The own set is a new copy, so removing from it changes nothing else. Children in both
		// templates appear only in the first set.
		ownChildren.removeAll(baseChildren);
		return new Pair<>(baseChildren, ownChildren);
	}

	/**
	 * Returns the nodes of a template whose embedded templates the previous version of the
	 * template does not have.
	 * @param template the template
	 * @param previousTemplate the previous version of the template
	 * @return the nodes with new embedded templates, ordered by ID
	 */
	public static List<Node> getEmbdTmplNodesFromDeltaLayer(Template template, Template previousTemplate) {
		Set<UUID> previous = getDirectChildTemplates(previousTemplate, true);
		List<Node> ret = new ArrayList<>();
		for (Node node : new TreeMap<>(toMap(template.getNodes())).values()) {
			UUID childID = getChildTemplateID(getSubprocess(node), true);
			// Compares template IDs only. A node that moved an existing embedded template is not
			// reported.
			if (childID != null && !previous.contains(childID)) {
				ret.add(node);
			}
		}
		return ret;
	}

	/**
	 * @param nodes nodes
	 * @return the nodes by ID
	 */
	private static Map<Integer, Node> toMap(Collection<Node> nodes) {
		Map<Integer, Node> ret = new HashMap<>();
		for (Node node : nodes) {
			ret.put(Integer.valueOf(node.getID()), node);
		}
		return ret;
	}
}
