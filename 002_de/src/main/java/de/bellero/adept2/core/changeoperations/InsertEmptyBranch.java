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
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Static class representing change operation 'Insert Empty Branch'.
 * 
 */
public class InsertEmptyBranch {

	private final static String MY_INSTANCE_NAME = InsertEmptyBranch.class.getSimpleName();

	/**
	 * Logger of this class
	 */
	protected final static Logger logger = LoggerTools.getLogger(InsertEmptyBranch.class);

	private static final String CHECK_ID = "Insert Empty Branch";

	/**
	 * Checks if a new branch between the split node and the join node can be inserted into a process template.
	 * 
	 * @param template
	 *            The template to be modified
	 * @param split
	 *            The split node of the new branch
	 * @param join
	 *            The join node of the new branch
	 * @return Is it possible to insert an empty branch
	 **/
	public static boolean isPossible(Template template, Node split, Node join) {
		return isPossible(template, split, join, null);
	}

	/**
	 * Checks if a new branch between the split node and the join node can be inserted into a process template.
	 * 
	 * @param template
	 *            The template to be modified
	 * @param split
	 *            The split node of the new branch
	 * @param join
	 *            The join node of the new branch
	 * @param checkReport
	 *            Current check report for the evaluation of the pre-conditions
	 * @return Is it possible to insert an empty branch
	 * 
	 */
	public static boolean isPossible(Template template, Node split, Node join, CheckReport checkReport) {

		if (!enoughParameter(split, join, template, checkReport)) {
			return false;
		}

		// Split node is AND, XOR or deferred XOR SPLIT
		if (!(ProcessConstants.NodeType.NT_AND_SPLIT == template.getNodeType(split.getID())
				|| ProcessConstants.NodeType.NT_XOR_SPLIT == template.getNodeType(split.getID())
				|| ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(split.getID()))) {

			if (checkReport != null) {

				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split, "NodeType") };

				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.NodeNotOfTypeSplit",
						GlobalMessagesLoader.getProvider(), split);
			}
			return false;
		}

		// Join node is AND or XOR JOIN
		if (!(template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_AND_JOIN) || template.getNodeType(join.getID()).equals(
				ProcessConstants.NodeType.NT_XOR_JOIN))) {

			if (checkReport != null) {

				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join, "NodeType") };

				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.NodeNotOfTypeJoin",
						GlobalMessagesLoader.getProvider(), join);
			}
			return false;
		}

		// Split node and Join node correspond?
		if (template.getNodeCorrespondingBlockNodeID(split.getID()) != join.getID()) {

			if (checkReport != null) {
				// The node actually paired with the split is reported as well, so the mismatch
				// shows which join was expected.
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(template.getNodeCorrespondingBlockNodeID(split.getID()))),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join) };

				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.SplitAndJoinNodeAreNotCorresponding",
						GlobalMessagesLoader.getProvider(), split, join);
			}
			return false;
		}

		// Split node and join node must not be connected directly already
		if (template.getEdge(split.getID(), join.getID(), ProcessConstants.EdgeType.ET_CONTROL) != null) {

			if (checkReport != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getBranchIdentifier(checkReport.getBase(), split, join) };

				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.EmptyBranchBetwSplitAndJoinNode",
						GlobalMessagesLoader.getProvider(), split, join);

			}
			return false;
		}

		return true;

	}

	/**
	 * Checks if a new branch between the split node and the join node can be inserted into an instance.
	 * 
	 * @param instance
	 *            The instance to be modified
	 * @param split
	 *            The split node of the new branch
	 * @param join
	 *            The join node of the new branch
	 * @return Is it possible to insert an empty branch
	 **/
	public static boolean isPossible(ChangeableInstance instance, Node split, Node join) {
		return isPossible(instance, split, join, null);
	}

	/**
	 * Checks if a new branch between the split node and the join node can be inserted into an instance.
	 * 
	 * @param instance
	 *            The instance to be modified
	 * @param split
	 *            The split node of the new branch
	 * @param join
	 *            The join node of the new branch
	 * @param checkReport
	 *            Current check report for the evaluation of the pre-conditions
	 * @return Is it possible to insert an empty branch
	 * 
	 */
	public static boolean isPossible(ChangeableInstance instance, Node split, Node join, CheckReport checkReport) {

		if (!enoughParameter(split, join, instance.getTemplate(), checkReport)) {
			return false;
		}

		Template template = instance.getTemplate();

		// Node state of Split node is activated, not activated or activated suppressed?
		if (!(instance.getNodeState(split.getID()) == ProcessConstants.NodeState.NS_ACTIVATED
				|| instance.getNodeState(split.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
				|| instance.getNodeState(split.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED)) {

			// Otherwise only a completed split node that is not an XOR SPLIT is allowed
			if (ProcessConstants.NodeType.NT_XOR_SPLIT == template.getNodeType(split.getID())
					|| (ProcessConstants.NodeType.NT_XOR_SPLIT != template.getNodeType(split.getID()) && ProcessConstants.NodeState.NS_COMPLETED != instance
							.getNodeState(split.getID()))) {

				if (checkReport != null) {

					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split, "NodeState") };

					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.SplitNodeFalseState",
							GlobalMessagesLoader.getProvider(), split, NonLocalisedString.nonLoc(instance.getNodeState(split.getID())));
				}
				return false;
			}

			// Join node already executed
			if (!(instance.getNodeState(join.getID()) == ProcessConstants.NodeState.NS_ACTIVATED
					|| instance.getNodeState(join.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
					|| instance.getNodeState(join.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED)) {

				if (checkReport != null) {

					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join, "NodeState") };

					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.FalseStateOfJoinNodeAsTargetOfNewBranch",
							GlobalMessagesLoader.getProvider(), join, NonLocalisedString.nonLoc(instance.getNodeState(join.getID())));
				}
				return false;
			}
		}
		// The structural template checks run last, after any state checks.
		return isPossible(template, split, join, checkReport);
	}

	/**
	 * Inserts a new branch between a split node and a join node.
	 * 
	 * @param session
	 *            The session token of the user, which calls this operation
	 * @param template
	 *            The process template which should be modified
	 * @param split
	 *            The split node of the new branch
	 * @param join
	 *            The join node of the new branch
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node split, Node join) {
		performOperation(session, template, split, join, null);
	}

	/**
	 * Inserts a new branch between a split node and a join node. If an UpdateManager is given, it is notified of the changed edges.
	 * 
	 * @param session
	 *            The session token of the user, which calls this operation
	 * @param template
	 *            The process template which should be modified
	 * @param split
	 *            The split node of the new branch
	 * @param join
	 *            The join node of the new branch
	 * @param updateManager
	 *            The ADEPT UpdateManager object, which is notified of the change (may be {@code null})
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node split, Node join, UpdateManager updateManager) {
		// The cast picks the protected overload that takes ChangePrimitives, which avoids
		// recursing into this method.
		performOperation(session, (ChangePrimitives) template, split, join, updateManager);

	}

	/**
	 * Inserts a new empty branch between the given split node and the given join node.
	 * 
	 * @param session
	 *            The session token of the user, which calls this operation
	 * @param instance
	 *            The instance which should be modified
	 * @param split
	 *            The split node of the new branch
	 * @param join
	 *            The join node of the new branch
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node split, Node join) {
		performOperation(session, instance, split, join, null);
	}

	/**
	 * Inserts a new empty branch between the given split node and the given join node. If an UpdateManager is given, it is notified of the changed edges.
	 * 
	 * @param session
	 *            The session token of the user, which calls this operation
	 * @param instance
	 *            The instance which should be modified
	 * @param split
	 *            The split node of the new branch
	 * @param join
	 *            The join node of the new branch
	 * @param updateManager
	 *            The ADEPT UpdateManager object, which is notified of the change (may be {@code null})
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node split, Node join, UpdateManager updateManager) {
		performOperation(session, (ChangePrimitives) instance, split, join, updateManager);

	}

	/**
	 * Inserts a new empty branch between the given split node and the given join node. If an UpdateManager is given, it is notified of the changed edges.
	 * 
	 * @param session
	 *            The session token of the user, which calls this operation
	 * @param processGraph
	 *            The process graph (template or instance), which should be modified
	 * @param split
	 *            The split node of the new branch
	 * @param join
	 *            The join node of the new branch
	 * @param updateManager
	 *            The ADEPT UpdateManager object, which is notified of the change (may be {@code null})
	 * 
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node split, Node join, UpdateManager updateManager) {
		// Node types and existing edges are read from the template, even for an instance.
		Template template;
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		Edge newEdge;
		logger.info("calling ChangePrimitive addEdge");
		/*
		 * Create the new edge: in case we add a branch to an
		 * exclusive split, we need to compute the correct edge
		 * code for the new edge. Otherwise a simple edge is sufficient.
		 */
		if (ProcessConstants.NodeType.NT_XOR_SPLIT == template.getNodeType(split.getID())) {
			// The new branch of an XOR split needs an edge code no sibling branch uses. With codes
			// {0, 1, 3} on three successors, probing 0, 1, 2 stops at 2.
			long freeEdgeCode = 0;
			Set<Long> usedEdgeCodes = new HashSet<Long>();
			int[] succs = template.getSuccByEdgeType(split.getID(), ProcessConstants.EdgeType.ET_CONTROL);
			// compute all edge codes that are used by edges right from
			// the exclusive split node
			for (int succ : succs) {
				Edge edge = template.getEdge(split.getID(), succ, ProcessConstants.EdgeType.ET_CONTROL);
				// This assumes every successor found by control edge type has a control edge from
				// the split, so getEdge does not return null here.
				usedEdgeCodes.add(edge.getEdgeCode());
			}
			/*
			 * Compute a freeEdgeCode that is not already used. There are
			 * only succs.length used codes, so probing the codes from 0 to
			 * succs.length always finds a free one.
			 */
			while (freeEdgeCode <= succs.length && (usedEdgeCodes.contains(freeEdgeCode))) {
				freeEdgeCode++;
			}

			ProcessModelFactory pmf;
			try {
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
			} catch (ServiceNotKnownException snke) {
				throw new RTServiceNotKnownException(snke);
			}
			newEdge = pmf.createEdge(ProcessConstants.EdgeType.ET_CONTROL, freeEdgeCode, null);
		} else {
			// just use a simple default edge
			newEdge = ChangeOperationTools.createSimpleEdgeObject(session, ProcessConstants.EdgeType.ET_CONTROL);
		}
		// The new edge runs directly from split to join, so the new branch contains no nodes.
		processGraph.addEdge(split.getID(), join.getID(), newEdge);

		// notify the update manager about the changed edges
		if (updateManager != null) {
			updateManager.firePropertyChange(split, UpdateManager.NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(join, UpdateManager.NodeProperties.NODE_IN_EDGES);
		}

	}

	/** help method to check the parameter */
	private static boolean enoughParameter(Node split, Node join, Template template, CheckReport checkReport) {
		// Null nodes are rejected first so the later ID lookups are safe.
		if (split == null || join == null) {
			if (checkReport != null) {

				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.NotEnoughSelectedNodesSplitAndJoinAreNeeded",
						GlobalMessagesLoader.getProvider());

			}
			return false;
		}

		// Node of insertion belong not to the template
		if (template.getNode(split.getID()) == null || template.getNode(join.getID()) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.TemplateNotContainsSplitAndJoinNode",
						GlobalMessagesLoader.getProvider(), split, join);
			}
			return false;
		}

		return true;
	}

}
