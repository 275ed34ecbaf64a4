/*
 * Checks and performs the move of a block of nodes, a single node or a chain from first to last
 * along control edges, into the control edge between two nodes pred and succ, in a template or in
 * a running instance. The isPossible and isValidMoveBlock checks stop at the first failed rule,
 * return false and, when a CheckReport is given, add one localised failure entry to it. The
 * instance variants first check node states and then delegate to the template variants, using
 * instance.getTemplate(). performOperation rewires the graph through ChangePrimitives: it removes
 * three control edges, adds three new ones, marks the moved nodes, sets split node and branch IDs
 * and fires property changes. performOperation does not call the checks itself, so callers are
 * expected to run isPossible first.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Has only static members and no mutable state, so each call works solely on the graph objects
 * passed in.
 */
public class MoveNodes {
	/**
	 * Name under which performOperation asks the model factory registry for a ProcessModelFactory.
	 */
	private static final String MY_INSTANCE_NAME = "MoveNodes";

	/** Logger for this class. */
	protected static final Logger logger = LoggerTools.getLogger(MoveNodes.class);

	/**
	 * Check ID for the failures recorded by the template isPossible and by enoughParameter.
	 */
	private static final String CHECK_ID1 = "Insert Empty Branch";
	/**
	 * Check ID for the failures recorded by isValidMoveBlock, enoughBlockNodes and the instance
	 * state check in the instance isPossible.
	 */
	private static final String CHECK_ID2 = "Valid Move Block";

	/**
	 * Passes a null report, so failures only show up as the false result. A ChangeableTemplate
	 * argument binds to the Template overload below.
	 */
	public static boolean isPossible(ChangeableTemplate template, Node first, Node last, Node pred, Node succ) {
		return isPossible(template, first, last, pred, succ, null);
	}

	/**
	 * Checks run in a fixed order: parameters, start/end node, target edge, block shape, pred/succ
	 * position, node types and sync edges. Later checks depend on earlier ones, for example on
	 * non-null nodes that exist in the template.
	 */
	public static boolean isPossible(Template template, Node first, Node last, Node pred, Node succ,
			CheckReport checkReport) {

		// Checking input-parameter
		if (!enoughParameter(first, last, pred, succ, template, checkReport)) {
			return false;
		}

		// Checking special case that first or last node is the start / end node of the template
		if ((first.getID() == template.getStartNode().getID()) || (last.getID() == template.getEndNode().getID())) {
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first, "NodeType"),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last, "NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE,
						affectedElements, "ChangeOp.FalseTypeOfMoveNodes", GlobalMessagesLoader.getProvider());
			}
			return false;
		}

		// Checks if there is a connection between new predecessor and successor of moved nodes
		if (template.getEdge(pred.getID(), succ.getID(), EdgeType.ET_CONTROL) == null) {
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE,
						affectedElements, "ChangeOp.MovementBetwNodesIsNotAllowed",
						GlobalMessagesLoader.getProvider(), succ, pred);
			}
			return false;
		}

		// Checks if moved nodes is a block (one node ore a list of control edges)
		if (first.getID() != last.getID()) {
			// With the arguments in this order, the call asks whether first reaches last by
			// control edges, as the message key says.
			if (!template.isTransPredOf(last.getID(), first.getID(), EdgeType.ET_CONTROL)) {
				if (checkReport != null) {
					URI[] affectedElements = {
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first),
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE,
							affectedElements, "ChangeOp.FirstNodeMustBeAPredOfTheLastNode",
							GlobalMessagesLoader.getProvider(), first, last);
				}
				return false;
			}
			// first and last node must have the same branch ID
			if (template.getNodeBranchID(first.getID()) != template.getNodeBranchID(last.getID())) {
				if (checkReport != null) {
					URI[] affectedElements = {
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first,
									"branchID"),
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last,
									"branchID") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE,
							affectedElements, "ChangeOp.FirstLastNodesMustBeOnTheSameBlockLevel",
							GlobalMessagesLoader.getProvider(), first, last);
				}
				return false;
			}
		}

		// Checks if pred / succ is in the moved block or not
		if (((template.getNodeTopologicalID(pred.getID()) >= template.getNodeTopologicalID(first.getID()))
				&& (template.getNodeTopologicalID(pred.getID()) <= template
						.getNodeTopologicalID(last.getID())))
				|| ((template.getNodeTopologicalID(succ.getID()) >= template
						.getNodeTopologicalID(first.getID()))
						&& (template.getNodeTopologicalID(succ.getID()) <= template
								.getNodeTopologicalID(last.getID())))) {
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ),
						ProcessElementIdentifierTools.getBlockIdentifier(checkReport.getBase(), first, last) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE,
						affectedElements, "ChangeOp.PredAndSuccMustNotIncludedInMoveBlock",
						GlobalMessagesLoader.getProvider(), pred, succ);
			}
			return false;
		}

		// Checks whether nodes have type
		// NT_AND_JOIN, NT_XOR_JOIN, NT_ENDLOOP as first node (the first node may not be a join node)
		// NT_AND_SPLIT, NT_XOR_SPLIT, NT_DFRD_XOR_SPLIT, NT_STARTLOOP as last node (the last node may not be a split node)
		NodeType firstNodeType = template.getNodeType(first.getID());
		NodeType lastNodeType = template.getNodeType(last.getID());
		if ((ProcessConstants.NodeType.NT_AND_JOIN == firstNodeType)
				|| (ProcessConstants.NodeType.NT_XOR_JOIN == firstNodeType)
				|| (ProcessConstants.NodeType.NT_ENDLOOP == firstNodeType)
				|| (ProcessConstants.NodeType.NT_AND_SPLIT == lastNodeType)
				|| (ProcessConstants.NodeType.NT_XOR_SPLIT == lastNodeType)
				|| (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == lastNodeType)
				|| (ProcessConstants.NodeType.NT_STARTLOOP == lastNodeType)) {
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first,
								"NodeType"),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last,
								"NodeType") };
				LocalisedCheckReport
						.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE,
								affectedElements, "ChangeOp.FirstAndLastNodeMustNotBeAStartAndEndSplitNode",
								GlobalMessagesLoader.getProvider(), first, last);
			}
			return false;
		}

		// Checks that the corresponding sync edge allow a move opertaion
		int[] nodeInFormSyncEdges = ProcessModelTools.nodesWithSyncEdgesInArea(template, first.getID(),
				last.getID(), false);

		for (int node : nodeInFormSyncEdges) {
			// Look up, if there are sync edges between node and a predecessor
			int[] predNodesSyncEdge = template.getPredByEdgeType(node, EdgeType.ET_SYNC);

			for (int syncPred : predNodesSyncEdge) {
				if (!ToggleSyncEdge.isPossible(template, template.getNode(syncPred), succ, checkReport)) {
					return false;
				}
			}

			// Look up, if there are sync edges between node and a successor
			int[] succNodesSyncEdge = template.getSuccByEdgeType(node, EdgeType.ET_SYNC);

			for (int syncSucc : succNodesSyncEdge) {
				if (!ToggleSyncEdge.isPossible(template, pred, template.getNode(syncSucc), checkReport)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Passes a null report, so failures only show up as the false result.
	 */
	public static boolean isValidMoveBlock(Template template, Node first, Node last) {
		return isValidMoveBlock(template, first, last, null);
	}

	/**
	 * Checks only the block itself, without any target position. Every failure path records an
	 * entry and returns false.
	 */
	public static boolean isValidMoveBlock(Template template, Node first, Node last, CheckReport checkReport) {

		boolean valid = false;

		if (!enoughBlockNodes(first, last, template, checkReport)) {
			return valid;
		}

		// check if the first/last node have not type of start/end flow node
		if ((template.getNodeType(first.getID()) == NodeType.NT_STARTFLOW)
				|| (template.getNodeType(first.getID()) == NodeType.NT_ENDFLOW)
				|| (template.getNodeType(last.getID()) == NodeType.NT_STARTFLOW)
				|| (template.getNodeType(last.getID()) == NodeType.NT_ENDFLOW)) {

			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first,
								"NodeType"),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last,
								"NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE,
						affectedElements, "ChangeOp.StartEndFlowNodesNotPartOfValidMoveBlock",
						GlobalMessagesLoader.getProvider());
			}
			return valid;
		}

		// A single node is accepted once the flow check has passed. The join and split type rule
		// below applies only to chains of two or more nodes.
		if (first.getID() == last.getID()) {
			valid = true;
		}
		else {
			// check if first and last node have the same branch ID
			if (template.getNodeBranchID(first.getID()) != template
					.getNodeBranchID(last.getID())) {
				if (checkReport != null) {
					URI[] affectedElements = {
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first,
									"branchID"),
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last,
									"branchID") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE,
							affectedElements, "ChangeOp.FirstNodeMustBeAPredControlEdges",
							GlobalMessagesLoader.getProvider(), first, last);
				}
				return false;
			}
			// check if the first node is a transitive predecessor of the last node by control edges
			if (template.isTransPredOf(last.getID(), first.getID(), EdgeType.ET_CONTROL)) {
				valid = true;
			}
			else {
				if (checkReport != null) {
					URI[] affectedElements = {
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first,
									"branchID"),
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), last,
									"branchID") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE,
							affectedElements, "ChangeOp.FirstNodeMustBeAPredControlEdges",
							GlobalMessagesLoader.getProvider(), first, last);
				}
				return false;
			}

			if (valid) {
				// nodes with types NT_ENDLOOP, NT_AND_JOIN, NT_XOR_JOIN may not be the first node ot the move list
				if (((ProcessConstants.NodeType.NT_ENDLOOP == template.getNodeType(first.getID()))
						|| (ProcessConstants.NodeType.NT_AND_JOIN == template.getNodeType(first.getID()))
						|| (ProcessConstants.NodeType.NT_XOR_JOIN == template.getNodeType(first.getID())))
						|| (
						// control code nodes with type NT_STARTLOOP, NT_AND_SPLIT, NT_XOR_SPLIT, NT_DFRD_XOR_SPLIT may not be the last node of the move list
						((ProcessConstants.NodeType.NT_STARTLOOP == template.getNodeType(last.getID()))
								|| (ProcessConstants.NodeType.NT_AND_SPLIT == template
										.getNodeType(last.getID()))
								|| (ProcessConstants.NodeType.NT_XOR_SPLIT == template
										.getNodeType(last.getID()))
								|| (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == template
										.getNodeType(last.getID()))))) {
					if (checkReport != null) {
						URI[] affectedElements = {
								ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
										first),
								ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
										last) };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE,
								affectedElements, "ChangeOp.BlockIsInvalid",
								GlobalMessagesLoader.getProvider());
					}
					return false;
				}
				else {
					valid = true;
				}
			}
		}
		return valid;
	}

	/**
	 * Passes a null report, so failures only show up as the false result.
	 */
	public static boolean isPossible(ChangeableInstance instance, Node first, Node last, Node pred,
			Node succ) {
		return isPossible(instance, first, last, pred, succ, null);
	}

	/**
	 * first and succ are dereferenced here, before the null check in enoughParameter runs, so both
	 * must be non-null on entry. Only nodes that are activated, activated-suppressed or not yet
	 * activated may be moved or gain a new predecessor.
	 */
	public static boolean isPossible(ChangeableInstance instance, Node first, Node last, Node pred,
			Node succ, CheckReport checkReport) {

		if (!(((instance.getNodeState(first.getID()) == ProcessConstants.NodeState.NS_ACTIVATED)
				|| (instance.getNodeState(
						first.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR)
				|| (instance.getNodeState(first.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED))
				&& ((instance.getNodeState(
						succ.getID()) == ProcessConstants.NodeState.NS_ACTIVATED)
						|| (instance.getNodeState(
								succ.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR)
						|| (instance.getNodeState(
								succ.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED)))) {
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first,
								"NodeState"),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ,
								"NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE,
						affectedElements, "ChangeOp.FalseStateOfFirstOrSuccNode",
						GlobalMessagesLoader.getProvider(), first, succ,
						NonLocalisedString.nonLoc(instance.getNodeState(first.getID())),
						NonLocalisedString.nonLoc(instance.getNodeState(succ.getID())));
			}
			return false;
		}

		// Structural checks run on the instance's template, since that is where edges, types and
		// branch IDs are read.
		Template processTemplate = instance.getTemplate();

		// Checking input-parameter
		if (!enoughParameter(first, last, pred, succ, processTemplate, checkReport)) {
			return false;
		}

		return isPossible(processTemplate, first, last, pred, succ, checkReport);
	}

	/**
	 * Passes a null report, so failures only show up as the false result.
	 */
	public static boolean isValidMoveBlock(ChangeableInstance instance, Node first, Node last) {
		return isValidMoveBlock(instance, first, last, null);
	}

	public static boolean isValidMoveBlock(ChangeableInstance instance, Node first, Node last,
			CheckReport checkReport) {

		// Unlike the instance isPossible, this variant checks for null and for existence before it
		// reads any node state.
		Template processTemplate = instance.getTemplate();

		if (!enoughBlockNodes(first, last, processTemplate, checkReport)) {
			return false;
		}

		// The first node must be in a state that still allows moving it
		if ((instance.getNodeState(first.getID()) != ProcessConstants.NodeState.NS_ACTIVATED)
				&& (instance.getNodeState(first.getID()) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR)
				&& (instance.getNodeState(first.getID()) != ProcessConstants.NodeState.NS_NOT_ACTIVATED)) {

			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), first,
								"NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE,
						affectedElements, "ChangeOp.FalseStateOfFirstNode", GlobalMessagesLoader.getProvider(),
						first, NonLocalisedString.nonLoc(instance.getNodeState(first.getID())));
			}
			return false;
		}

		// enoughBlockNodes runs a second time inside the template variant. That is harmless,
		// because it does not change anything.
		return isValidMoveBlock(processTemplate, first, last, checkReport);
	}

	/**
	 * Without an UpdateManager, the graph changes but no events are fired.
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node first,
			Node last, Node pred, Node succ) {
		performOperation(session, template, first, last, pred, succ, null);
	}

	public static void performOperation(SessionToken session, ChangeableTemplate template, Node first,
			Node last, Node pred, Node succ, UpdateManager updateManager) {
		// The cast selects the protected overload. Without it, the call would resolve to this same
		// method and recurse.
		performOperation(session, (ChangePrimitives) template, first, last, pred, succ, updateManager);
	}

	/**
	 * Without an UpdateManager, node states change but no events are fired.
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node first,
			Node last, Node pred, Node succ) {
		performOperation(session, instance, first, last, pred, succ, null);
	}

	/**
	 * Runs the shared rewiring and then adjusts the states of succ and first, so that they match
	 * their new predecessors.
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node first,
			Node last, Node pred, Node succ, UpdateManager updateManager) {
		// Read before the rewiring, because afterwards first's control predecessor is pred. Index
		// 0 is the only entry, since the shared method throws unless there is exactly one.
		int firstPred =
				instance.getTemplate().getPredByEdgeType(first.getID(), EdgeType.ET_CONTROL)[0];
		NodeState firstPredState = instance.getNodeState(firstPred);

		// The cast selects the shared ChangePrimitives overload instead of recursing into this
		// method.
		performOperation(session, (ChangePrimitives) instance, first, last, pred, succ, updateManager);

		// Completed and enquired both count as finished here. The same pair is used for
		// firstPredState below.
		boolean predCompleted = instance.getNodeState(pred.getID()) == ProcessConstants.NodeState.NS_COMPLETED
				|| instance.getNodeState(pred.getID()) == ProcessConstants.NodeState.NS_ENQUIRED;
		// succ now follows last instead of the finished pred, so it is set back to not activated.
		// last has not run yet, so succ must wait for it.
		if (predCompleted) {
			instance.setNodeState(succ.getID(), ProcessConstants.NodeState.NS_NOT_ACTIVATED);
			if (updateManager != null) {
				ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, succ);
			}
		}

		// If first could run because its old predecessor had finished, but its new predecessor
		// pred has not, then first is set back to not activated. If both are finished, first keeps
		// its state.
		if ((firstPredState == ProcessConstants.NodeState.NS_COMPLETED
				|| firstPredState == ProcessConstants.NodeState.NS_ENQUIRED) && !predCompleted) {
			instance.setNodeState(first.getID(), ProcessConstants.NodeState.NS_NOT_ACTIVATED);
			if (updateManager != null) {
				ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, first);
			}
		}
	}

	/**
	 * Reads go through processTemplate and all edits go through processGraph. For a template, both
	 * are the same object.
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node first,
			Node last, Node pred, Node succ, UpdateManager updateManager) {

		Template processTemplate;
		if (processGraph instanceof ChangeableInstance) {
			processTemplate = ((ChangeableInstance) processGraph).getTemplate();
		}
		else {
			processTemplate = (ChangeableTemplate) processGraph;
		}
		logger.info("calling ChangePrimitive removeEdge 3x");
		int[] predsOfFirst = processTemplate.getPredByEdgeType(first.getID(), EdgeType.ET_CONTROL);
		int[] succsOfLast = processTemplate.getSuccByEdgeType(last.getID(), EdgeType.ET_CONTROL);

		// The block must hang on one incoming and one outgoing control edge. A join as first node
		// or a split as last node ends up here, which isPossible rules out beforehand.
		if (predsOfFirst.length != 1) {
			throw new RuntimeException("Error: first must/can only have one predecessor");
		}
		if (succsOfLast.length != 1) {
			throw new RuntimeException("Error: last must/can only have one successor");
		}

		// Both old edges are fetched before removal so their type, code and attributes can be
		// copied. isPossible's edge check keeps oldEdge1 non-null, and oldEdge2 exists because
		// first has exactly one control predecessor.
		Edge oldEdge1 = processTemplate.getEdge(pred.getID(), succ.getID(), EdgeType.ET_CONTROL);
		Edge oldEdge2 = processTemplate.getEdge(predsOfFirst[0], first.getID(), EdgeType.ET_CONTROL);
		// Example: with A->first...last->B and P->S, this step and the next two leave the block
		// detached and open the slot. Later steps add A->B, P->first and last->S.
		processGraph.removeEdge(predsOfFirst[0], first.getID(), EdgeType.ET_CONTROL);
		processGraph.removeEdge(last.getID(), succsOfLast[0], EdgeType.ET_CONTROL);
		processGraph.removeEdge(pred.getID(), succ.getID(), EdgeType.ET_CONTROL);

		ProcessModelFactory pmf;
		// The checked ServiceNotKnownException is wrapped in the unchecked
		// RTServiceNotKnownException, so this method and its callers need no throws clause.
		try {
			pmf = ModelFactoryRegistry.getModelFactoryRegistry()
					.getProcessModelFactory(MY_INSTANCE_NAME);
		}
		catch (ServiceNotKnownException e) {
			throw new RTServiceNotKnownException(e);
		}

		// The edge into the block takes over the type, code and user attributes of the old
		// pred->succ edge.
		Edge predEdge = pmf.createEdge(oldEdge1.getType(), oldEdge1.getEdgeCode(),
				oldEdge1.getUserAttributes());
		// The edge out of the block gets the same type, a fixed edge code and no user attributes.
		Edge succEdge = pmf.createEdge(oldEdge1.getType(), -2147483648L, null);
		// The gap edge A->B copies the edge that used to enter first.
		Edge gapEdge = pmf.createEdge(oldEdge2.getType(), oldEdge2.getEdgeCode(),
				oldEdge2.getUserAttributes());

		processGraph.addEdge(pred.getID(), first.getID(), predEdge);
		processGraph.addEdge(last.getID(), succ.getID(), succEdge);

		// Only add the edge to close the move gap if between predsOfFirst and succsOfLast isn't an empty branch edge
		boolean emptyEdgeExists = false;
		NodeType predByControlType = processTemplate.getNodeType(predsOfFirst[0]);
		// Checks if the moved block formed a whole branch of a split block
		if ((ProcessConstants.NodeType.NT_AND_SPLIT == predByControlType)
				|| (ProcessConstants.NodeType.NT_XOR_SPLIT == predByControlType)
				|| (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == predByControlType)) {

			// The block formed a whole branch if A is a split and B is its matching join.
			if (processTemplate.getNodeCorrespondingBlockNodeID(predsOfFirst[0]) == succsOfLast[0]) {
				// Looks among the split's successors for a join, that is, a branch that is already
				// an empty split-to-join edge. In that case no gap edge is added, which avoids a
				// second edge between the same split and join.
				int[] succsOfPred =
						processTemplate.getSuccByEdgeType(predsOfFirst[0], EdgeType.ET_CONTROL);
				for (int succID : succsOfPred) {
					NodeType nodeType = processTemplate.getNodeType(succID);
					if (nodeType.equals(ProcessConstants.NodeType.NT_AND_JOIN)
							|| nodeType.equals(ProcessConstants.NodeType.NT_XOR_JOIN)) {
						emptyEdgeExists = true;
						break;
					}
				}
			}
		}
		if (!emptyEdgeExists) {
			processGraph.addEdge(predsOfFirst[0], succsOfLast[0], gapEdge);
		}

		// Moved nodes are registered one by one through addMovedNode. For a chain, first and last
		// are added explicitly after the nodes of the area.
		if (first.getID() == last.getID()) {
			logger.info("calling ChangePrimitive addMovedNode for a single moved node");
			processGraph.addMovedNode(first.getID());
		}
		else {
			int[] movedNodes = processTemplate.getNodeIDsInArea(first.getID(), last.getID(), true);
			logger.info("calling ChangePrimitive addMovedNode for all moved nodes");

			for (int movedNode : movedNodes) {
				processGraph.addMovedNode(movedNode);
			}
			processGraph.addMovedNode(first.getID());
			processGraph.addMovedNode(last.getID());
		}

		// Set SplitNodeID and BranchID on new place

		// The temp attribute "newIDNecessary" is needed to check if a new branchID have to be generated or not.
		boolean newIDNecessary = true;
		NodeType type = processTemplate.getNodeType(pred.getID());

		// Check if the moved node block is inserted directly behind a split node
		if ((ProcessConstants.NodeType.NT_AND_SPLIT == type)
				|| (ProcessConstants.NodeType.NT_XOR_SPLIT == type)
				|| (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == type)
				|| (ProcessConstants.NodeType.NT_STARTFLOW == type)
				|| (ProcessConstants.NodeType.NT_STARTLOOP == type)) {

			processGraph.setSplitNodeID(first.getID(), last.getID(), pred.getID());

			// Moved into an empty branch between split and its join: a new branchID is needed
			if (processTemplate.getNodeCorrespondingBlockNodeID(pred.getID()) == succ.getID()) {
				processGraph.setBranchID(first.getID(), last.getID(), newIDNecessary, Integer.MIN_VALUE);
			}
			else {
				// The block moves ahead of succ inside an existing branch and takes over succ's
				// branch ID.
				newIDNecessary = false;
				processGraph.setBranchID(first.getID(), last.getID(), newIDNecessary,
						processTemplate.getNodeBranchID(succ.getID()));
			}
		}
		else {
			// Behind an ordinary node, the block inherits pred's split node ID and branch ID.
			newIDNecessary = false;
			processGraph.setSplitNodeID(first.getID(), last.getID(),
					processTemplate.getNodeSplitNodeID(pred.getID()));

			processGraph.setBranchID(first.getID(), last.getID(), newIDNecessary,
					processTemplate.getNodeBranchID(pred.getID()));
		}

		// Fires events for all six nodes whose edges changed: the old neighbours A and B, the new
		// neighbours pred and succ, and the two ends of the block.
		if (updateManager != null) {
			updateManager.firePropertyChange(processTemplate.getNode(predsOfFirst[0]),
					UpdateManager.NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(processTemplate.getNode(succsOfLast[0]),
					UpdateManager.NodeProperties.NODE_IN_EDGES);
			updateManager.firePropertyChange(pred, UpdateManager.NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(succ, UpdateManager.NodeProperties.NODE_IN_EDGES);
			updateManager.firePropertyChange(first, UpdateManager.NodeProperties.NODE_IN_EDGES);
			updateManager.firePropertyChange(last, UpdateManager.NodeProperties.NODE_OUT_EDGES);
		}
	}

	/**
	 * Nulls are checked first so that getID is never called on null. These entries carry no
	 * element URIs.
	 */
	private static boolean enoughParameter(Node first, Node last, Node pred, Node succ, Template template,
			CheckReport checkReport) {
		if ((first == null) || (last == null) || (pred == null) || (succ == null)) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE,
						new URI[0], "ChangeOp.NotEnoughSelectedNodesTheBlockIsNeeded",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}

		// check if our nodes exist in our ProcessGraph
		if ((template.getNode(first.getID()) == null) || (template.getNode(last.getID()) == null)
				|| (template.getNode(pred.getID()) == null) || (template.getNode(succ.getID()) == null)) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID1, ResultType.FAILURE,
						new URI[0], "ChangeOp.TemplateNotContainNodesForMoveOperation",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		return true;
	}

	/**
	 * Same checks as enoughParameter, but only for the two block ends, and recorded under
	 * CHECK_ID2.
	 */
	private static boolean enoughBlockNodes(Node first, Node last, Template template,
			CheckReport checkReport) {
		if ((first == null) || (last == null)) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE,
						new URI[0], "ChangeOp.NotEnoughSelectedNodesFirstLastNodesAreNeeded",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}

		// check if our nodes exist in our ProcessGraph
		if ((template.getNode(first.getID()) == null) || (template.getNode(last.getID()) == null)) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID2, ResultType.FAILURE,
						new URI[0], "ChangeOp.TemplateNotContainNodesForValidMoveBlock",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		return true;
	}
}
