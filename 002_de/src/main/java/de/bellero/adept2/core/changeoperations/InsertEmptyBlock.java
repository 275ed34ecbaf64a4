package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Static class representing change operation 'Insert Empty Block'.
 * 
 */
public class InsertEmptyBlock {

	/**
	 * Logger of this class
	 */
	protected final static Logger logger = LoggerTools.getLogger(InsertEmptyBlock.class);

	private static final String MY_INSTANCE_NAME = InsertEmptyBlock.class.getSimpleName();

	/**
	 * Constant, which is used to identify this change operation within a check report
	 */
	private static final String CHECK_ID = "Insert Empty Block";

	/**
	 * Checks if a new empty block can be inserted into a process template between the predecessor node and the successor node.
	 * 
	 * @param template
	 *            The template to be modified
	 * @param pred
	 *            The predecessor node of the new empty block
	 * @param succ
	 *            The succesor node of the new empty block
	 * @return Is it possible to insert an empty block between the two nodes
	 */
	public static boolean isPossible(Template template, Node pred, Node succ) {
		// A null report means failures only produce false, with no entries recorded.
		return isPossible(template, pred, succ, null);
	}

	/**
	 * Checks if a new empty block can be inserted into a process template between the predecessor node and the successor node.
	 * 
	 * @param template
	 *            The template to be modified
	 * @param pred
	 *            The predecessor node of the new empty block
	 * @param succ
	 *            The succesor node of the new empty block
	 * @param checkReport
	 *            The check report for an evaluation of the pre-conditions
	 * @return Is it possible to insert an empty block between the two nodes
	 */
	public static boolean isPossible(Template template, Node pred, Node succ, CheckReport checkReport) {
		if (!enoughParameter(pred, succ, template, checkReport)) {
			return false;
		}

		// Predecessor node and successor node are direct connected?
		if (template.getEdge(pred.getID(), succ.getID(), ProcessConstants.EdgeType.ET_CONTROL) == null) {
			if (checkReport != null) {

				// Both nodes are reported as affected because the failure concerns the missing
				// edge between them.
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };

				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						"ChangeOp.InsertionBetwSuccAndPredNodeNotAllowed", GlobalMessagesLoader.getProvider(), succ, pred);
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks if a new empty block can be inserted into an instance between the predecessor node and the successor node.
	 * 
	 * @param instance
	 *            The instance to be modified
	 * @param pred
	 *            The predecessor node of the new empty block
	 * @param succ
	 *            The succesor node of the new empty block
	 * @return Is it possible to insert an empty block between the two nodes
	 */
	public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ) {
		return isPossible(instance, pred, succ, null);
	}

	/**
	 * Checks if a new empty block can be inserted into an instance between the predecessor node and the successor node.
	 * 
	 * @param instance
	 *            The instance to be modified
	 * @param pred
	 *            The predecessor node of the new empty block
	 * @param succ
	 *            The succesor node of the new empty block
	 * @param checkReport
	 *            The check report for an evaluation of the pre-conditions
	 * @return Is it possible to insert an empty block between the two nodes
	 */
	public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ, CheckReport checkReport) {
		if (!enoughParameter(pred, succ, instance.getTemplate(), checkReport)) {
			return false;
		}

		// Node state of successor node is activated, not activated or activated suppressed?
		if (instance.getNodeState(succ.getID()) != ProcessConstants.NodeState.NS_ACTIVATED
				&& instance.getNodeState(succ.getID()) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
				&& instance.getNodeState(succ.getID()) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
			if (checkReport != null) {

				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ, "NodeState") };

				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						"ChangeOp.SuccNodeOfNewEmptyBlockFalseState", GlobalMessagesLoader.getProvider(), succ,
						NonLocalisedString.nonLoc(instance.getNodeState(succ.getID())));
			}
			return false;
		} else {
			Template template = instance.getTemplate();
			// The structural check on the template runs only after the state check has passed, so
			// a report holds at most one failure from this method.
			return isPossible(template, pred, succ, checkReport);
		}
	}

	/**
	 * Inserts a new empty block of a certain type (AND_SPLIT, XOR_SPLIT or LOOP) between the given predecessor node and the given successor
	 * node. The new empty block is saved in an array containing the marking node (split node) and an unmarking node (join node).
	 * 
	 * @param session
	 *            The session token of the user, which calls this operation
	 * @param template
	 *            The process template, which should be modified
	 * @param pred
	 *            The predecessor node, between which the new empty block is inserted
	 * @param succ
	 *            The successor node, between which the new empty block is inserted
	 * @param type
	 *            The type of the empty block, which was taken from the constants (possible types are: AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK and
	 *            LOOP_BLOCK)
	 * @return The new empty block in an array, where the new marking node is the first element of the array and the new unmarking node is the
	 *         second element of this array
	 */
	public static Node[] performOperation(SessionToken session, ChangeableTemplate template, Node pred, Node succ, ProcessConstants.BlockType type) {
		return performOperation(session, template, pred, succ, type, null);
	}

	/**
	 * Inserts a new empty block of a certain type (AND_SPLIT, XOR_SPLIT or LOOP) between the given predecessor node and the given successor
	 * node. If an UpdateManager is given, it is notified of the changed edges. The new empty block is saved in an array containing
	 * the marking node (split node) and an unmarking node (join node).
	 * 
	 * @param session
	 *            The session token of the user, which calls this operation
	 * @param template
	 *            The process template, which should be modified
	 * @param pred
	 *            The predecessor node, between which the new empty block is inserted
	 * @param succ
	 *            The successor node, between which the new empty block is inserted
	 * @param type
	 *            The type of the empty block, which was taken from the constants (possible types are: AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK and
	 *            LOOP_BLOCK)
	 * @param updateManager
	 *            The ADEPT UpdateManager object, which is notified of the change (may be {@code null})
	 * @return The new empty block in an array, where the new marking node is the first element of the array and the new unmarking node is the
	 *         second element of this array
	 */
	public static Node[] performOperation(SessionToken session, ChangeableTemplate template, Node pred, Node succ, ProcessConstants.BlockType type,
			UpdateManager updateManager) {
		// The cast picks the protected overload that takes ChangePrimitives, which avoids
		// recursing into this method.
		return performOperation(session, (ChangePrimitives) template, pred, succ, type, updateManager);
	}

	/**
	 * Inserts a new empty block of a certain type (AND_SPLIT, XOR_SPLIT or LOOP) between the given predecessor node and the given successor
	 * node. The node state of the old successor node is reset to 'not activated', if necessary. The new empty block is saved in an array
	 * containing the marking node (split node) and an unmarking node (join node).
	 * 
	 * @param session
	 *            The session token of the user, which calls this operation
	 * @param instance
	 *            The instance, which should be modified
	 * @param pred
	 *            The predecessor node, between which the new empty block is inserted
	 * @param succ
	 *            The successor node, between which the new empty block is inserted
	 * @param type
	 *            The type of the empty block, which was taken from the constants (possible types are: AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK and
	 *            LOOP_BLOCK)
	 * @return The new empty block in an array, where the new marking node is the first element of the array and the new unmarking node is the
	 *         second element of this array
	 */
	public static Node[] performOperation(SessionToken session, ChangeableInstance instance, Node pred, Node succ, ProcessConstants.BlockType type) {
		return performOperation(session, instance, pred, succ, type, null);
	}

	/**
	 * Inserts a new empty block of a certain type (AND_SPLIT, XOR_SPLIT or LOOP) between the given predecessor node and the given successor
	 * node. If an UpdateManager is given, it is notified of the changes. The node state of the old successor node is reset to 'not
	 * activated', if necessary. The new empty block is saved in an array containing the marking node (split node) and an unmarking node
	 * (join node).
	 * 
	 * @param session
	 *            The session token of the user, which calls this operation
	 * @param instance
	 *            The instance, which should be modified
	 * @param pred
	 *            The predecessor node, between which the new empty block is inserted
	 * @param succ
	 *            The successor node, between which the new empty block is inserted
	 * @param type
	 *            The type of the empty block, which was taken from the constants (possible types are: AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK and
	 *            LOOP_BLOCK)
	 * @param updateManager
	 *            The ADEPT UpdateManager object, which is notified of the change (may be {@code null})
	 * @return The new empty block in an array, where the new marking node is the first element of the array and the new unmarking node is the
	 *         second element of this array
	 */
	public static Node[] performOperation(SessionToken session, ChangeableInstance instance, Node pred, Node succ, ProcessConstants.BlockType type, UpdateManager updateManager) {
		// The structural insert happens first; the state of succ is read afterwards, so this
		// relies on InsertNode leaving the state of succ unchanged.
		Node[] newNodes = performOperation(session, (ChangePrimitives) instance, pred, succ, type, updateManager);

		// if old successor is a activated node, set its state to 'not activated'
		if ((instance.getNodeState(succ.getID()) == ProcessConstants.NodeState.NS_ACTIVATED
				|| instance.getNodeState(succ.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR)) {
			instance.setNodeState(succ.getID(), ProcessConstants.NodeState.NS_NOT_ACTIVATED);

			if (updateManager != null) {
				ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, succ);
			}
		}
		return newNodes;
	}

	/**
	 * Inserts an empty block of a certain type (AND_SPLIT, XOR_SPLIT or LOOP) between the given predecessor node and the given successor node.
	 * If an UpdateManager is given, it is notified of the changed edges. The new empty block is saved in an array containing the
	 * marking node (split node) and an unmarking node (join node).
	 * 
	 * @param session
	 *            The session token of the user, which calls this operation
	 * @param processGraph
	 *            The process graph (template or instance), which should be modified
	 * @param pred
	 *            The predecessor node, between which the new empty block is inserted
	 * @param succ
	 *            The successor node, between which the new empty block is inserted
	 * @param type
	 *            The type of the empty block, which was taken from the constants (possible types are: AND_BLOCK, OR_BLOCK, DFRD_XOR_BLOCK and
	 *            LOOP_BLOCK)
	 * @param updateManager
	 *            The ADEPT UpdateManager object, which is notified of the change (may be {@code null})
	 * @return The new empty block in an array, where the new marking node is the first element of the array and the new unmarking node is the
	 *         second element of this array
	 */
	protected static Node[] performOperation(SessionToken session, ChangePrimitives processGraph, Node pred, Node succ, ProcessConstants.BlockType type, UpdateManager updateManager) {
		// The instance's own template is read for node split and branch IDs, while all changes go
		// through processGraph.
		Template template;
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		assert type != null;
		final ProcessConstants.NodeType typeSplitNode;
		final ProcessConstants.NodeType typeJoinNode;
		switch (type) {
			case LOOP_BLOCK:
				typeSplitNode = ProcessConstants.NodeType.NT_STARTLOOP;
				typeJoinNode = ProcessConstants.NodeType.NT_ENDLOOP;
				break;
			case AND_BLOCK:
				typeSplitNode = ProcessConstants.NodeType.NT_AND_SPLIT;
				typeJoinNode = ProcessConstants.NodeType.NT_AND_JOIN;
				break;
			case OR_BLOCK:
				typeSplitNode = ProcessConstants.NodeType.NT_XOR_SPLIT;
				typeJoinNode = ProcessConstants.NodeType.NT_XOR_JOIN;
				break;
			case DFRD_XOR_BLOCK:
				typeSplitNode = ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT;
				typeJoinNode = ProcessConstants.NodeType.NT_XOR_JOIN;
				break;
			// With assertions disabled an unknown block type degrades to two normal nodes, which
			// yields a plain sequence rather than a block; the block pairing below is still
			// applied to them.
			default:
				assert false : "type not supported!";
				logger.severe("Found an unknown block type '" + type + "'. Inserting a sequence instead.");
				typeSplitNode = ProcessConstants.NodeType.NT_NORMAL;
				typeJoinNode = ProcessConstants.NodeType.NT_NORMAL;
				break;
		}
		logger.info("Calling insert Node");
		// The split node goes in first between pred and succ, so the join node can then be
		// inserted between the new split node and succ; swapping the two calls would put the join
		// in front of the split.
		Node newNode1 = InsertNode.performOperation(session, processGraph, pred, succ, typeSplitNode, null);
		logger.info("Calling insert Node");
		// After this call the chain is pred -> split -> join -> succ, and the control edge from
		// pred to succ that isPossible demanded has been used up by the two insertions.
		Node newNode2 = InsertNode.performOperation(session, processGraph, newNode1, succ, typeJoinNode, null);

		// Only a loop block gets the extra back edge, which runs from the end node to the start
		// node, the reverse of the control flow, and carries edge code 1.
		if (type == ProcessConstants.BlockType.LOOP_BLOCK) {
			ProcessModelFactory pmf;
			try {
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
			} catch (ServiceNotKnownException snke) {
				throw new RTServiceNotKnownException(snke);
			}

			// A null model factory name is not involved here; MY_INSTANCE_NAME only identifies the
			// caller when looking up the factory, and a missing factory surfaces as an unchecked
			// RTServiceNotKnownException.
			Edge loopEdge = pmf.createEdge(ProcessConstants.EdgeType.ET_LOOP, 1L, null);
			logger.info("Calling add Edge");
			processGraph.addEdge(newNode2.getID(), newNode1.getID(), loopEdge);
		}
		logger.info("Calling set corresponding block node");
		// The split and join are linked as a block pair only after both exist, since the call
		// needs both IDs.
		processGraph.setCorrespondingBlockNode(newNode1.getID(), newNode2.getID());

		// The join node takes the split node ID and branch ID that InsertNode gave the split node,
		// so the new block sits in the same branch as its split node.
		processGraph.setSplitNodeID(newNode2.getID(), newNode2.getID(), template.getNodeSplitNodeID(newNode1.getID()));
		processGraph.setBranchID(newNode2.getID(), newNode2.getID(), false, template.getNodeBranchID(newNode1.getID()));

		// notify the update manager about the changed edges
		if (updateManager != null) {
			updateManager.firePropertyChange(pred, UpdateManager.NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(succ, UpdateManager.NodeProperties.NODE_IN_EDGES);
		}
		return new Node[] { newNode1, newNode2 };
	}

	/** help method to check the parameter */
	private static boolean enoughParameter(Node pred, Node succ, Template template, CheckReport checkReport) {
		// Null nodes are rejected first so the lookups below never dereference null.
		if (pred == null || succ == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.PredAndSuccNodeOfEmptyBlockAreNeeded",
						GlobalMessagesLoader.getProvider());
			}
			return false;
		}

		// The nodes must be present in this template by ID; a node with the same ID from another
		// template would pass this check.
		if (template.getNode(pred.getID()) == null || template.getNode(succ.getID()) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.TemplateNotContainsPredAndSuccNode",
						GlobalMessagesLoader.getProvider(), pred, succ);
			}
			return false;
		}

		return true;
	}

}
