package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class DeleteEmptyBranch {

	protected static final Logger logger = LoggerTools.getLogger(DeleteEmptyBranch.class);

	private static final String CHECK_ID = "Delete Empty Branch";

	/**
	 * Pre Condition:
	 * <ul>
	 * <li>The given {@link Template} contains the given {@link Node}s with their appropriate type.</li>
	 * <li>The given {@link Node}s (splitNode and joinNode) are connected.
	 * </li>
	 * </ul>
	 */
	public static boolean isPossible(Template template, Node splitNode, Node joinNode) {

		// Passing a null report runs the same checks without recording any reasons for a failure.
		return isPossible(template, splitNode, joinNode, null);
	}

	/**
	 * Pre Condition:
	 * <ul>
	 * <li>The given {@link Template} contains the given {@link Node}s with their appropriate type.</li>
	 * <li>The given {@link Node}s (splitNode and joinNode) are connected.
	 * </li>
	 * </ul>
	 */
	public static boolean isPossible(Template template, Node splitNode, Node joinNode, CheckReport checkReport) {

		/* precondition: */
		if (!enoughParameter(splitNode, joinNode, template, checkReport))
			return false;

		/*
		 * Check that the nodes have the appropriate split and join node types
		 */
		if (ProcessConstants.NodeType.NT_AND_SPLIT != template.getNodeType(splitNode.getID())
				&& ProcessConstants.NodeType.NT_XOR_SPLIT != template.getNodeType(splitNode.getID())
				&& ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT != template.getNodeType(splitNode.getID())
				&& ProcessConstants.NodeType.NT_STARTLOOP != template.getNodeType(splitNode.getID())) {
			if (checkReport != null) {
				// The split node is marked through its NodeType attribute, since the failure
				// concerns its type rather than the node as a whole.
				URI[] affectedElements = new URI[] {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), splitNode, "NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.NodeNotOfTypeSplit", GlobalMessagesLoader.getProvider(), splitNode);
			}
			return false;
		}
		// Unlike the split check, this compares types with equals, so a null type from getNodeType
		// would throw here rather than fail the check.
		if (!template.getNodeType(joinNode.getID()).equals(ProcessConstants.NodeType.NT_AND_JOIN)
				&& !template.getNodeType(joinNode.getID()).equals(ProcessConstants.NodeType.NT_XOR_JOIN)
				&& !template.getNodeType(joinNode.getID()).equals(ProcessConstants.NodeType.NT_ENDLOOP)) {
			if (checkReport != null) {
				URI[] affectedElements = new URI[] {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), joinNode, "NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.NodeNotOfTypeLoop", GlobalMessagesLoader.getProvider(), joinNode);
			}
			return false;
		}

		/**
		 * Check if the split node has the join node as corresponding end node
		 */
		if (template.getNodeCorrespondingBlockNodeID(splitNode.getID()) != joinNode.getID()) {
			if (checkReport != null) {
				// The split's real corresponding block node is also listed, so the report shows
				// both the join that was asked for and the one that actually closes the block.
				URI[] affectedElements = new URI[] {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), splitNode),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
								template.getNode(template.getNodeCorrespondingBlockNodeID(splitNode.getID()))),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), joinNode) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.SplitAndJoinNodeAreNotCorresponding", GlobalMessagesLoader.getProvider(), splitNode,
						joinNode);
			}
			return false;
		}

		/**
		 * Check if the split node has at least two outgoing control edges
		 */
		int[] succ = template.getSuccByEdgeType(splitNode.getID(), ProcessConstants.EdgeType.ET_CONTROL);
		// A split with fewer than two control successors would be left with no outgoing control
		// edge once the only edge to the join is removed, so an empty branch can only be dropped
		// when another branch remains.
		if (succ.length < 2) {
			if (checkReport != null) {
				// For a loop, the only control edge out of the start node leads into the loop body
				// or to the end node, so a separate message states that this edge cannot be
				// removed.
				if (template.getNodeType(splitNode.getID()) == ProcessConstants.NodeType.NT_STARTLOOP) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getEdgeIdentifier(
							checkReport.getBase(), splitNode, joinNode, ProcessConstants.EdgeType.ET_CONTROL) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
							affectedElements, "ChangeOp.EdgeBetweenLoopStartAndEndNodeCanNotDeleted",
							GlobalMessagesLoader.getProvider());
				} else {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getEdgeIdentifier(
							checkReport.getBase(), splitNode, joinNode, ProcessConstants.EdgeType.ET_CONTROL) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
							affectedElements, "ChangeOp.EdgeBetweenSplitAndJoinNodeCanNotDeleted",
							GlobalMessagesLoader.getProvider(), splitNode, joinNode);
				}
			}
			return false;
		}

		/* checking, if both nodes are connected */
		boolean directPred = false;
		// The split and the join must be linked by a direct control edge; this is the "empty"
		// branch that removeEdge deletes, and any branch holding nodes has no such edge.
		for (int succID : succ) {
			if (succID == joinNode.getID()) {
				directPred = true;
				break;
			}
		}
		if (!directPred) {
			if (checkReport != null) {
				URI[] affectedElements = new URI[] {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), splitNode),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), joinNode) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.SplitAndJoinNodeAreNotConnected", GlobalMessagesLoader.getProvider(), splitNode,
						joinNode);
			}
			return false;
		}

		return true;

	}

	/**
	 * Pre Condition:
	 * <ul>
	 * <li>The {@link Template} of the given ChangeableInstance contains the given {@link Node}s with their appropriate
	 * type.</li>
	 * <li>The given {@link Node}s (splitNode and joinNode) are connected.
	 * </li>
	 * <li>The joinNode has the state NS_ACTIVATED or NS_ACTIVATED_SUPPR or NS_NOT_ACTIVATED.
	 * </li>
	 * </ul>
	 */
	public static boolean isPossible(ChangeableInstance instance, Node splitNode, Node joinNode) {

		return isPossible(instance, splitNode, joinNode, null);
	}

	/**
	 * Pre Condition:
	 * <ul>
	 * <li>The {@link Template} of the given ChangeableInstance contains the given {@link Node}s with their appropriate
	 * type.</li>
	 * <li>The given {@link Node}s (splitNode and joinNode) are connected.
	 * </li>
	 * <li>The given {@link Node}s are in correspondence with each other and there must be 2 or more edges between both.
	 * </li>
	 * <li>The joinNode has the state NS_ACTIVATED or NS_ACTIVATED_SUPPR or NS_NOT_ACTIVATED.
	 * </li>
	 * </ul>
	 */
	public static boolean isPossible(ChangeableInstance instance, Node splitNode, Node joinNode,
			CheckReport checkReport) {

		/* precondition: */
		if (!enoughParameter(splitNode, joinNode, instance.getTemplate(), checkReport))
			return false;

		/* check state of the join node - it has to be of a certain state */
		if (instance.getNodeState(joinNode.getID()) != ProcessConstants.NodeState.NS_ACTIVATED
				&& instance.getNodeState(joinNode.getID()) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
				&& instance.getNodeState(joinNode.getID()) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
			if (checkReport != null) {
				URI[] affectedElements = new URI[] {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), joinNode, "NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.NodeAsTargetOfBranchFalseState", GlobalMessagesLoader.getProvider(), joinNode,
						NonLocalisedString.nonLoc(instance.getNodeState(joinNode.getID())));
			}
			return false;
		}

		// The state check above runs first, so a join in a state other than activated, activated
		// suppressed or not activated is rejected before any structural check on the template.
		Template template = instance.getTemplate();

		/* perform checks from lower levels (TEMPLATE) */
		if (!isPossible(template, splitNode, joinNode, checkReport)) {
			return false;
		}

		/* end of checks, everything is okay */
		return true;
	}

	/**
	 * This method does the operation of deleting the control edge. Therefore it calls
	 * {@link #performOperation(ChangePrimitives, Node, Node, UpdateManager)}.
	 */
	public static void performOperation(ChangeableTemplate processGraph, Node splitNode, Node joinNode) {
		performOperation(processGraph, splitNode, joinNode, null);
	}

	/**
	 * This method does the operation of deleting the control edge. Therefore it calls
	 * {@link #performOperation(ChangePrimitives, Node, Node, UpdateManager)}.
	 */
	public static void performOperation(ChangeableTemplate processGraph, Node splitNode, Node joinNode,
			UpdateManager updateManager) {
		// ChangeableTemplate and ChangeableInstance are both cast to ChangePrimitives so that
		// templates and running instances share one edge removal path.
		performOperation((ChangePrimitives) processGraph, splitNode, joinNode, updateManager);
	}

	/**
	 * This method does the operation of deleting the control edge. Therefore it calls
	 * {@link #performOperation(ChangePrimitives, Node, Node, UpdateManager)}.
	 */
	public static void performOperation(ChangeableInstance processGraph, Node splitNode, Node joinNode) {
		performOperation(processGraph, splitNode, joinNode, null);
	}

	/**
	 * This method does the operation of deleting the control edge. Therefore it calls
	 * {@link #performOperation(ChangePrimitives, Node, Node, UpdateManager)}.
	 */
	public static void performOperation(ChangeableInstance processGraph, Node splitNode, Node joinNode,
			UpdateManager updateManager) {
		performOperation((ChangePrimitives) processGraph, splitNode, joinNode, updateManager);
	}

	/**
	 * This method does the operation of removing the control edge between the given split and join nodes. It calls the
	 * change primitive "removeEdge".
	 */
	protected static void performOperation(ChangePrimitives processGraph, Node splitNode, Node joinNode,
			UpdateManager updateManager) {

		logger.info("calling ChangePrimitive \"removeEdge\"");
		// No checks are repeated here; callers are expected to have called isPossible first, and
		// removing an edge that fails those checks can leave the graph without the block structure
		// the checks assume.
		processGraph.removeEdge(splitNode.getID(), joinNode.getID(), ProcessConstants.EdgeType.ET_CONTROL);

		// Listeners are told of the outgoing edges of the split and the incoming edges of the
		// join, the two edge lists changed by removeEdge; with no update manager the change is
		// made silently.
		if (updateManager != null) {
			updateManager.firePropertyChange(splitNode, UpdateManager.NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(joinNode, UpdateManager.NodeProperties.NODE_IN_EDGES);
		}
	}

	/**
	 * Checks if enough parameter are given
	 */
	private static boolean enoughParameter(Node selectedNode1, Node selectedNode2, Template template,
			CheckReport checkReport) {
		// Null nodes are rejected before any getID call, so the public isPossible methods return
		// false with a report entry instead of throwing.
		if (selectedNode1 == null || selectedNode2 == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
						new URI[] {}, "ChangeOp.NotEnoughSelectedNodesSplitAndJoinAreNeeded",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		// A node that is not part of this template is rejected here; the affected element is the
		// whole base of the report, as no node URI can be built for an unknown node.
		if (template.getNode(selectedNode1.getID()) == null || template.getNode(selectedNode2.getID()) == null) {
			if (checkReport != null) {
				// getBase is only reached when a report is given, so passing a null checkReport
				// never touches it.
				URI[] affectedElements = new URI[] { checkReport.getBase() };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
						affectedElements, "ChangeOp.TemplateNotContainsSplitAndJoinNode",
						GlobalMessagesLoader.getProvider(), selectedNode1, selectedNode2);
			}
			return false;
		}
		return true;
	}

}
