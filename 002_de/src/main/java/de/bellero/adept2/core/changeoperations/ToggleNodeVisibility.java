package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * ToggleNodeVisibility.java
 * 
 * Checker and transformer for the toggle node visibility change operation.
 */
public class ToggleNodeVisibility {

	/**
	 * The key for the user attribute, representing the visibility
	 */
	public static final String PROPERTY_VISIBILITY = "VISIBILITY";
	/**
	 * The value of the visibility attribute, indicating hidden nodes
	 */
	public static final String HIDDEN = "invisible";

	/**
	 * The logger.
	 */
	protected static final Logger logger = LoggerTools.getLogger(ToggleNodeVisibility.class);

	// Constant, needed for calls to the LocalisedCheckReport
	private static final String CHECK_ID = "Toggle Node Visibility";

	/**
	 * Check if the graph of the given {@link Template} containing the given node
	 * is allowed to change its visibility.
	 * Conditions for visibility change are:
	 * <ul><li>node is not an Start Flow Node</li>
	 * <li>node is not an Ende Flow Node</li>
	 * <li>node is not an And Join Node</li>
	 * <li>node is not an Ende Loop Node</li>
	 * <li>node is not an hidden block end node</li>
	 * <li>node is not in a hidden block</li></ul>
	 * This method is equivalent to
	 * <code><pre>isPossible(template, nodeID, hidden, null);</pre></code>
	 * 
	 * @param template graph
	 * @param nodeID id of the node which has to be checked for visibility changing possibility
	 * @param hidden
	 * 			true, if node should be disabled, otherwise false
	 * @return true if the visibility of the given node and the direction
	 * 			for it can be changed, otherwise false
	 */
	public static boolean isPossible(Template template, int nodeID, boolean hidden) {
		return isPossible(template, nodeID, hidden, null);
	}

	/**
	 * Check if the graph of the given {@link Template} containing the given node
	 * is allowed to change its visibility.
	 * Conditions for visibility change are:
	 * <ul><li>node is not an Start Flow Node</li>
	 * <li>node is not an Ende Flow Node</li>
	 * <li>node is not an And Join Node</li>
	 * <li>node is not an Ende Loop Node</li>
	 * <li>node is not an hidden block end node</li>
	 * <li>node is not in a hidden block</li></ul>
	 * 
	 * @param template
	 * 			graph
	 * @param nodeID
	 * 			id of the node which has to be checked for visibility change possibility
	 * @param hidden
	 * 			true, if node should be disabled, otherwise false
	 * @param checkReport
	 * 			{@link CheckReport} to which the error messages should be appended
	 * @return
	 * 			true if the visibility of the given node and the direction
	 * 			for it can be changed, otherwise false
	 */
	public static boolean isPossible(Template template, int nodeID,
								boolean hidden, CheckReport checkReport) {

		// Check input parameter
		if (!enoughParameter(template, nodeID, checkReport))
			return false;

		// Check for infeasible node types
		ProcessConstants.NodeType type = template.getNodeType(nodeID);
		// The 'hidden' argument is not looked at. The same type and hidden-block rules apply to
		// both hiding and showing.
		if (	ProcessConstants.NodeType.NT_STARTFLOW == type ||
				ProcessConstants.NodeType.NT_ENDFLOW == type ||
				ProcessConstants.NodeType.NT_AND_JOIN == type ||
				ProcessConstants.NodeType.NT_XOR_JOIN == type ||
				ProcessConstants.NodeType.NT_ENDLOOP == type) {

			// A report entry is added only when a check report is given. The return value alone
			// tells the caller the result.
			if (checkReport != null) {

				URI[] affectedElements = new URI[] {
					ProcessElementIdentifierTools.getNodeIdentifier(
							checkReport.getBase(), template.getNode(nodeID))
				};
				LocalisedCheckReport.addLocalisedReportEntry(
						checkReport, CHECK_ID, ResultType.FAILURE,
						affectedElements, "ChangeOp.NodeIsProcStartOrProcEndOrBlockEndNode",
						GlobalMessagesLoader.getProvider(), new Object[]{template.getNode(nodeID)});
			}
			return false;
		}

		// Node already is in a hidden block and thus cannot be disabled
		if (isInHiddenBlock(template, nodeID)) {

			if (checkReport != null) {

				URI[] affectedElements = new URI[] {
					ProcessElementIdentifierTools.getNodeIdentifier(
							checkReport.getBase(), template.getNode(nodeID))
				};
				LocalisedCheckReport.addLocalisedReportEntry(
						checkReport, CHECK_ID, ResultType.FAILURE,
						affectedElements, "ChangeOp.NodeIsLocatedInAHiddenBlock", 
						GlobalMessagesLoader.getProvider(), new Object[]{template.getNode(nodeID)});
			}
			return false;
		}
		return true;
	}

	/**
	 * Check if the graph of the given {@link ChangeableInstance} containing the given node
	 * is allowed to change its visibility.
	 * Conditions for visibility change are:
	 * <ul><li>node is not an Start Flow Node</li>
	 * <li>node is not an Ende Flow Node</li>
	 * <li>node is not an And Join Node</li>
	 * <li>node is not an Ende Loop Node</li>
	 * <li>node is not an hidden block end node</li>
	 * <li>node is not in a hidden block</li></ul>
	 * This method is equivalent to:
	 * <code><pre>isPossible(instance, nodeID, hidden, null);</pre></code>
	 * 
	 * @param instance graph
	 * @param nodeID id of the node which has to be checked for disability
	 * @param hidden
	 * 			true, if node should be disabled, otherwise false
	 * @return true if the visibility of the given node and the direction
	 * 			for it can be changed, otherwise false
	 */
	public static boolean isPossible(ChangeableInstance instance, int nodeID, boolean hidden) {
		return isPossible(instance, nodeID, hidden, null);
	}

	/**
	 * Check if the graph of the given {@link ChangeableInstance} containing the given node
	 * is allowed to change its visibility.
	 * Conditions for visibility change are:<ul><li>
	 * node is not an Start Flow Node</li>
	 * <li>node is not an Ende Flow Node</li>
	 * <li>node is not an And Join Node</li>
	 * <li>node is not an Ende Loop Node</li>
	 * <li>node is not an hidden block end node</li>
	 * <li>node is not in a hidden block</li></ul>
	 * 
	 * @param instance
	 * 			graph
	 * @param nodeID
	 * 			id of the node which has to be checked for disability
	 * @param hidden
	 * 			true, if node should be disabled, otherwise false
	 * @param checkReport
	 * 			{@link CheckReport} to which the error messages should be appended
	 * @return true if the visibility of the given node and the direction
	 * 			for it can be changed, otherwise false
	 */
	public static boolean isPossible(ChangeableInstance instance, int nodeID,
													boolean hidden, CheckReport checkReport) {

		// The check runs against the instance's template, so it uses the same rules as a template
		// change.
		return isPossible(instance.getTemplate(), nodeID, hidden, checkReport);
	}

	/**
	 * Performs the visibility change operation on the given {@link ChangeableTemplate}
	 * assuming that {@link #isPossible(Template, int, boolean)}
	 * returns true.
	 * This method is equivalent to:
	 * <code><pre>performOperation(template, nodeID, hidden, null);</pre></code>
	 * 
	 * @param template graph
	 * @param nodeID id of the node which has to be disabled
	 * @param hidden
	 * 			true, if node should be disabled, otherwise false
	 */
	public static void performOperation(ChangeableTemplate template,
										int nodeID, boolean hidden) {

		performOperation(template, nodeID, hidden, null);
	}

	/**
	 * Performs the visibility change operation on the given {@link ChangeableTemplate}
	 * assuming that {@link #isPossible(Template, int, boolean)}
	 * returns true.
	 * This method is equivalent to:
	 * <code><pre>performOperation(template, template.getNode(nodeID), hidden, updateManager);</pre></code>
	 * 
	 * @param template
	 * 			graph
	 * @param nodeID
	 * 			id of the node which has to be disabled
	 * @param hidden
	 * 			true, if node should be disabled, otherwise false
	 * @param updateManager
	 * 			reference to the {@link UpdateManager} object in order to
	 * 			notify about performed change
	 */
	public static void performOperation(ChangeableTemplate template, int nodeID,
								boolean hidden, UpdateManager updateManager) {

		performOperation(template, template.getNode(nodeID), hidden, updateManager);
	}

	/**
	 * Performs the visibility change operation on the given {@link ChangeableInstance}
	 * assuming that {@link #isPossible(ChangeableInstance, int, boolean)}
	 * returns true.
	 * This method is equivalent to:
	 * <code><pre>performOperation(instance, nodeID, hidden, null);</pre></code>
	 * 
	 * @param instance graph
	 * @param nodeID   id of the node which has to be disabled
	 * @param hidden   true, if node should be disabled, otherwise false
	 */
	public static void performOperation(ChangeableInstance instance, int nodeID, boolean hidden) {

		performOperation(instance, nodeID, hidden, null);
	}

	/**
	 * Performs the visibility change operation on the given {@link ChangeableInstance}
	 * assuming that {@link #isPossible(ChangeableInstance, int, boolean)}
	 * returns true.
	 * This method is equivalent to:
	 * <code><pre>performOperation(instance, instance.getTemplate().getNode(nodeID), hidden, updateManager);</pre></code>
	 * 
	 * @param instance
	 * 			graph
	 * @param nodeID
	 * 			id of the node which has to be disabled
	 * @param hidden
	 * 			true, if node should be disabled, otherwise false
	 * @param updateManager
	 * 			reference to the {@link UpdateManager} object in order to
	 * 			notify about performed change
	 */
	public static void performOperation(ChangeableInstance instance, int nodeID, boolean hidden,
											UpdateManager updateManager) {

		performOperation(instance, instance.getTemplate().getNode(nodeID), hidden, updateManager);
	}

	/**
	 * Performs the visibility change operation on the given {@link ChangePrimitives} and
	 * {@link Node} assuming that {@link #isPossible(Template, int, boolean)}
	 * or {@link #isPossible(ChangeableInstance, int, boolean)} returns true.
	 * 
	 * @param processGraph
	 * 			The graph on which the operation should be execuded
	 * @param node
	 * 			The node which visibility should be toggled
	 * @param hidden
	 * 			true, if node should be disabled, otherwise false
	 * @param updateManager
	 * 			reference to the {@link UpdateManager} object in order to
	 * 			notify about performed change
	 */
	protected static void performOperation(ChangePrimitives processGraph, Node node,
				boolean hidden, UpdateManager updateManager) {

		logger.info("calling change primitive updateUserAttribute");
		// Showing removes the attribute rather than setting a visible value. Any value other than
		// HIDDEN, including an absent one, counts as visible everywhere in this class.
		if (!hidden)
			processGraph.removeUserAttribute(node, PROPERTY_VISIBILITY);
		else
			processGraph.updateUserAttribute(node, PROPERTY_VISIBILITY, HIDDEN);

		// No update manager given and thus no update need to be performed
		if (updateManager == null) return;

		// If there is an update manager, then append further information
		List<NodeUpdate> nodeChanges = new LinkedList<NodeUpdate>();
		List<DataElementUpdate> dataElementChanges = new ArrayList<DataElementUpdate>();
		int predID, succID, branchID;
		// Change primitives can come from an instance or a template. All graph queries below go to
		// the template, which for an instance is its underlying template.
		Template template = (processGraph instanceof Instance)
						? ((ChangeableInstance) processGraph).getTemplate()
						: (Template) processGraph;

		// 1.) Determine new predecessor of the toggled node and add change informations
		if (!hidden)
			nodeChanges.add(new NodeUpdate(node, NodeProperties.NODE_IN_EDGES));
		nodeChanges.add(new NodeUpdate(node, NodeProperties.NODE_OUT_EDGES));

		if (hidden)
			predID = node.getID();
		else {

			// Takes the first control predecessor only. A visible node being re-shown is assumed
			// to have a single incoming control edge.
			predID = template.getPredByEdgeType(node.getID(), EdgeType.ET_CONTROL)[0];
		}

		ProcessConstants.NodeType nodeType;
		// Climbs from the starting node towards the process start until it reaches a node that is
		// not hidden. That node becomes the new control predecessor of the toggled node, and its
		// outgoing edges change. When hiding, the climb starts at the node itself, so the node
		// being hidden is skipped as well.
		while (true)
		{
			nodeType = template.getNodeType(predID);
			// Block types, we have to take the block begin node to move along.
			if (nodeType == ProcessConstants.NodeType.NT_AND_JOIN ||
				nodeType == ProcessConstants.NodeType.NT_XOR_JOIN ||
				nodeType == ProcessConstants.NodeType.NT_ENDLOOP)
			{
				// The join or loop end of a block is never hidden itself, since isPossible rejects
				// these types. The block's visibility is therefore read from its begin node. If
				// the begin node is visible, the join is the visible predecessor. Otherwise the
				// whole block is jumped over and the climb continues from its begin node.
				int correspondingBlockID = template.getNodeCorrespondingBlockNodeID(predID);
				if (!HIDDEN.equals(template.getNode(correspondingBlockID).
														getUserAttributeValue(PROPERTY_VISIBILITY)))
					break;
				predID = correspondingBlockID;
			}

			if (!HIDDEN.equals(template.getNode(predID).
											getUserAttributeValue(PROPERTY_VISIBILITY)))
				break;

			// A hidden node reached here, or a hidden block begin node, is taken to have exactly
			// one control predecessor. Anything else is reported as an inconsistent graph instead
			// of picking an arbitrary branch.
			int[] predByEdgeType = template.getPredByEdgeType(predID, EdgeType.ET_CONTROL);
			if (predByEdgeType.length != 1)
				throw new IllegalStateException("Node should have exactly one predecessor.");
			predID = predByEdgeType[0];
		}

		nodeChanges.add(new NodeUpdate(template.getNode(predID), NodeProperties.NODE_OUT_EDGES));

		// 2.) Determine new successor of the toggled node and add change informations
		nodeType = template.getNodeType(node.getID());
		// For a split or loop start that is being shown, the successor lies behind the whole
		// block. The walk therefore starts after the matching join or loop end, not after the
		// split.
		if ((ProcessConstants.NodeType.NT_AND_SPLIT == nodeType) ||
				(ProcessConstants.NodeType.NT_XOR_SPLIT == nodeType) ||
				(ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == nodeType) ||
				(ProcessConstants.NodeType.NT_STARTLOOP == nodeType))
		{
			succID = (hidden)
					? node.getID()
					: template.getSuccByEdgeType(
							template.getNodeCorrespondingBlockNodeID(node.getID()),
					EdgeType.ET_CONTROL)[0];
		}
		else
		{
			succID = (hidden)
					? node.getID()
					: template.getSuccByEdgeType(node.getID(), EdgeType.ET_CONTROL)[0];
		}

		int[] succByEdgeType;
		// Mirror of the predecessor climb. It walks forward while the current node is hidden,
		// jumping from a hidden block begin node to its block end so that the whole block is
		// skipped. Each node passed must have exactly one control successor.
		while (HIDDEN.equals(template.getNode(succID).
				getUserAttributeValue(PROPERTY_VISIBILITY)))
		{
			nodeType = template.getNodeType(succID);
			if ((ProcessConstants.NodeType.NT_AND_SPLIT == nodeType) ||
					(ProcessConstants.NodeType.NT_XOR_SPLIT == nodeType) ||
					(ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == nodeType) ||
					(ProcessConstants.NodeType.NT_STARTLOOP == nodeType))
			{
				succID = template.getNodeCorrespondingBlockNodeID(succID);
			}

			succByEdgeType = template.getSuccByEdgeType(succID, EdgeType.ET_CONTROL);
			if (succByEdgeType.length != 1)
				throw new IllegalStateException("Node should have exactly one successor.");
			succID = succByEdgeType[0];
		}

		nodeChanges.add(new NodeUpdate(template.getNode(succID), NodeProperties.NODE_IN_EDGES));

		// 3.) Determine changed nodes and process element access
		int nodeID = node.getID();
		List<Integer> nodeIDs = new LinkedList<Integer>();
		nodeIDs.add(nodeID);
		nodeType = template.getNodeType(nodeID);
		if ((ProcessConstants.NodeType.NT_AND_SPLIT == nodeType) ||
				(ProcessConstants.NodeType.NT_XOR_SPLIT == nodeType) ||
				(ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == nodeType) ||
				(ProcessConstants.NodeType.NT_STARTLOOP == nodeType))
		{
			// Get all nodes between split and join which become visible/invisible
			int joinNodeID = template.getNodeCorrespondingBlockNodeID(nodeID);
			// Only nodes inside the block that end up effectively visible are collected. Nodes
			// hidden on their own, or inside a nested hidden block, are left out, because their
			// visibility does not change with this toggle.
			int[] nodes = ProcessModelTools.getNodesInArea(nodeID, joinNodeID, true, template, false);

			// Block end nodes could also access data elements and therefore has to be included
			// if the block start node is missing
			if (template.getNodeType(joinNodeID) == ProcessConstants.NodeType.NT_ENDLOOP)
				nodeIDs.add(joinNodeID);

			for (int i=0; i<nodes.length; ++i)
				if (!HIDDEN.equals(template.getNode(nodes[i]).getUserAttributeValue(PROPERTY_VISIBILITY)) &&
					!isInHiddenBlockWithin(template, nodes[i], nodeID))
				{
					nodeIDs.add(nodes[i]);
				}
		}

		// 4.) Set changed data elements for all nodes to update
		for (Integer id : nodeIDs) {

			for (AccessType accessType : AccessType.values())
			{
				DataElementProperties prop;
				switch (accessType)
				{
					case READ: prop = DataElementProperties.DE_READERS; break;
					case WRITE: prop = DataElementProperties.DE_WRITERS; break;
					case SYSTEM_READ: prop = DataElementProperties.DE_SYSTEM_READERS; break;
					case SYSTEM_WRITE: prop = DataElementProperties.DE_SYSTEM_WRITERS; break;
					default:
						// Guards against a new AccessType constant that has no matching
						// DataElementProperties. The loop covers every value of the enum.
						throw new AssertionError("An unknown access type was found!");
				}

				for (int accessedDataElement : template.getDataElementsForNode(id, accessType))
					dataElementChanges.add(new DataElementUpdate(
							template.getDataElement(accessedDataElement), prop));
			}
		}

		// 5.) Add changes of the sync edges of succ/prev nodes
		for (Integer id : nodeIDs) {

			// Sync edges attached to any node whose visibility changed are reported at both ends,
			// because those edges appear or disappear with the node.
			for (int sPred : template.getPredByEdgeType(id, EdgeType.ET_SYNC))
				nodeChanges.add(new NodeUpdate(template.getNode(sPred), NodeProperties.NODE_OUT_EDGES));

			for (int sSucc : template.getSuccByEdgeType(id, EdgeType.ET_SYNC))
				nodeChanges.add(new NodeUpdate(template.getNode(sSucc), NodeProperties.NODE_IN_EDGES));
		}

		// 6.) Notify update manager about all changed nodes
		for (NodeUpdate i : nodeChanges) {
			updateManager.firePropertyChange(i.node, i.property);
		}

		// 7.) Notify update manager about all changed data elements
		for (DataElementUpdate i : dataElementChanges) {
			updateManager.firePropertyChange(i.dataElement, i.property);
		}

		// 8.) Set new label for the edge coming from
		// the new predecessor node (only for non hidden nodes)
		if (!hidden){
			// When showing, the edge from the new predecessor into the node's branch gets a new
			// label. The edge is chosen by matching branch IDs, and only the first match is
			// reported.
			branchID = template.getNodeBranchID(node.getID());
			for (int succNodeID :
				  template.getSuccByEdgeType(predID, EdgeType.ET_CONTROL)) {
				if (template.getNodeBranchID(succNodeID) == branchID) {
					updateManager.firePropertyChange(
							template.getEdge(predID, succNodeID, EdgeType.ET_CONTROL),
							UpdateManager.EdgeProperties.EDGE_LABEL);
					break;
				}
			}
		}
	}

	/**
	 * Check whether the given node is contained in a hidden block or not.
	 *
	 * @param template graph
	 * @param nodeID id of the node which has to be checked
	 * @return true, if the given node is in a hidden block, otherwise false
	 */
	public static boolean isInHiddenBlock(Template template, int nodeID){

		// Find the split node for the given node
		int splitNodeID = template.getNodeSplitNodeID(nodeID);

		// Node is not in a block
		if (splitNodeID == Integer.MIN_VALUE)
			return false;

		// Block is directly hidden
		if ( HIDDEN.equals(template.getNode(splitNodeID).
				getUserAttributeValue(PROPERTY_VISIBILITY)) )
			return true;

		// Block is located in a hidden block, thus recursively
		// check if enclosing block is hidden
		return isInHiddenBlock(template, splitNodeID);
	}

	/**
	 * Check whether the given node is contained in a hidden block that is nested
	 * inside the block started by the given outer split node.
	 *
	 * @param template graph
	 * @param nodeID id of the node which has to be checked
	 * @param outerSplitID id of the split node at which the search stops
	 * @return true, if the given node is in a hidden nested block, otherwise false
	 */
	private static boolean isInHiddenBlockWithin(Template template, int nodeID, int outerSplitID) {
		int splitNodeID = template.getNodeSplitNodeID(nodeID);
		if (splitNodeID == Integer.MIN_VALUE || splitNodeID == outerSplitID)
			return false;
		if (HIDDEN.equals(template.getNode(splitNodeID).getUserAttributeValue(PROPERTY_VISIBILITY)))
			return true;
		return isInHiddenBlockWithin(template, splitNodeID, outerSplitID);
	}

	/**
	 * Check the passed parameters of the {@link #isPossible} method. If {@code template} is not null and
	 * contains the node with the given id, <code>true</code> is returned, otherwise <code>false</code>. If
	 * {@code checkReport} is not null, a corresponding error entry is added to the check report.
	 * 
	 * @param template The template on which the change operation should be performed
	 * @param nodeID The id of the node on which the visibility should be toggled.
	 * @param checkReport A check report for possible problems (e.g. the node id is invalid, or an error
	 *          occurred)
	 * @return <code>true</code>, iff the parameters are sufficient for performing the change operation.
	 */
	private static boolean enoughParameter(Template template, int nodeID,
					CheckReport checkReport) {

		// Rejects both a null template and an ID that is not in the template. In either case the
		// report entry lists no affected elements, since there may be no node to identify.
		if (template == null || template.getNode(nodeID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						ResultType.FAILURE, new URI[0],
						"ChangeOp.TemplMustNotBeNullAndNodeHasToBeContainedTempl", 
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		return true;
	}

	/**
	 * private helper class for bundling changes of {@link DataElement}s
	 */
	private static class DataElementUpdate {

		final DataElement dataElement;
		final UpdateManager.DataElementProperties property;

		public DataElementUpdate(DataElement dataElement, DataElementProperties property) {

			this.dataElement = dataElement;
			this.property = property;
		}
	}

	/**
	 * private helper class for bundling changes of {@link Node}s
	 */
	private static class NodeUpdate {
		final Node node;
		final UpdateManager.NodeProperties property;

		public NodeUpdate(Node node, NodeProperties property) {
			this.node = node;
			this.property = property;
		}
	}
}
