/*
 * Checks that each node's count of control edges fits its node type. It first confirms that the
 * template's start and end nodes carry the start-flow and end-flow types, then walks every node
 * and applies the edge-count rules for that node's type. Both the start and end node are
 * dereferenced directly, so the template must have them. Each violation is added to the check
 * report when one is given, and it is also logged, at a lower level when a report exists. The
 * private helpers checkOneIn and checkOneOut count and report one direction for one node, and all
 * results fold into a single pass/fail flag.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Check node types for consistency. This includes for instance checking whether the number of control in-/out-going edges of a node is
 * consistent with the node type of the node.
 */
public class NodeTypeCheck implements ProcessTemplateCheck {
	/**
	 * Identifier recorded with every report entry this check adds, and the prefix of its final
	 * pass/fail log line.
	 */
	private static final String			CHECK_ID	= "Node type consistency check.";
	protected final Logger	logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nodeRels, CheckReport checkReport) {
		// Stays true only while no rule has failed; every failing branch clears it and none sets
		// it back, so one broken rule anywhere makes the method return false.
		boolean allOK = true;
		// if a checkReport is given, the messages should not be logged with a too high level;
		// otherwise a user of the checkReport will receive the messages twice
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;

		// Start node check
		if (!template.getNodeType(template.getStartNode().getID()).equals(NodeType.NT_STARTFLOW)) {
			// The string starts as a message key that is passed unchanged to the report, then is
			// replaced by its Locale.ROOT text for logging.
			String msg = "ProcModelChecks.StartNodeFalseType";
			if (checkReport != null) {
				// The start node's identifier is qualified with "NodeType", which points the
				// report entry at the type attribute rather than at the node as a whole.
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getStartNode(), "NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider());
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport);
			logger.log(l, msg);

			allOK = false;
		}

		// End node check
		if (!template.getNodeType(template.getEndNode().getID()).equals(NodeType.NT_ENDFLOW)) {
			String msg = "ProcModelChecks.EndNodeFalseType";
			if (checkReport != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getEndNode(), "NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider());
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport);
			logger.log(l, msg);

			allOK = false;
		}

		// Start and end nodes are included, so they also get the edge-count rules of whatever type
		// they actually have.
		for (Node node : template.getNodes()) {
			int nodeID = node.getID();
			NodeType type = template.getNodeType(nodeID);
			switch (type) {
			// A normal node needs exactly one control predecessor and exactly one control
			// successor. The || short-circuits: a normal node with two predecessors and zero
			// successors fails checkOneIn, checkOneOut never runs, and only the predecessor entry
			// is reported.
			case NT_NORMAL:
				if (!checkOneIn(template, node, checkReport, false) || !checkOneOut(template, node, checkReport, false)) {
					allOK = false;
				}
				break;

			// These types need exactly one incoming control edge; splits get their outgoing rule
			// in the second switch, end-flow nodes get the outgoing test further down, and loop
			// ends have no outgoing limit here.
			case NT_AND_SPLIT:
			case NT_XOR_SPLIT:
			case NT_DFRD_XOR_SPLIT:
			case NT_ENDFLOW:
			case NT_ENDLOOP:
				if (!checkOneIn(template, node, checkReport, false)) {
					allOK = false;
				}
				break;

			// Joins, flow start and loop start need exactly one outgoing control edge; joins get
			// their incoming rule in the second switch.
			case NT_AND_JOIN:
			case NT_XOR_JOIN:
			case NT_STARTFLOW:
			case NT_STARTLOOP:
				if (!checkOneOut(template, node, checkReport, false)) {
					allOK = false;
				}
				break;
			// An unknown type is only logged and does not clear allOK.
			default:
				String msg = String.format("Unexpected node type '%s' occurred!", type);
				logger.log(l, msg);
			}

			// check at least one outgoing (split) or incoming (join) control edge
			switch (type) {
			// Splits must also have at least one outgoing control edge. An AND split with one
			// predecessor and three successors passes both its exactly-one-in test and this test.
			case NT_AND_SPLIT:
			case NT_XOR_SPLIT:
			case NT_DFRD_XOR_SPLIT:
				if (!checkOneOut(template, node, checkReport, true)) {
					allOK = false;
				}
				break;

			// Joins must have at least one incoming control edge, which complements their
			// exactly-one-out test.
			case NT_AND_JOIN:
			case NT_XOR_JOIN:
				if (!checkOneIn(template, node, checkReport, true)) {
					allOK = false;
				}
				break;
			default:
			}

			// check whether start node has incoming edges
			if (type.equals(NodeType.NT_STARTFLOW) && template.getPredByEdgeType(nodeID).length != 0) {
				// The lookup above is called without an edge type, unlike the control-edge lookups
				// in the helpers.
				String msg = "ProcModelChecks.IncomingEdges";
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getStartNode()) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider());
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport);
				logger.log(l, msg);

				allOK = false;
			}

			// check whether end node has outgoing edges
			if (type.equals(NodeType.NT_ENDFLOW) && template.getSuccByEdgeType(nodeID).length != 0) {
				// Same pattern for successors of an end-flow node, again using the lookup without
				// an edge type.
				String msg = "ProcModelChecks.OutgoingEdges";
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getEndNode()) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider());
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport);
				logger.log(l, msg);

				allOK = false;
			}
		}

		if (allOK) {
			logger.finer(CHECK_ID + " ok.");
		}
		else {
			logger.fine(CHECK_ID + " not ok.");
		}
		return allOK;
	}

	/**
	 * With atLeastOne it fails only on zero control predecessors; otherwise it fails on any count
	 * other than one. On failure it adds a report entry and logs, giving the node and the actual
	 * count as message arguments (for example 2 for a node with two incoming control edges). It
	 * returns whether the rule held.
	 */
	private boolean checkOneIn(Template template, Node node, CheckReport checkReport, boolean atLeastOne) {
		// if a checkReport is given, the messages should not be logged with a too high level;
		// otherwise a user of the checkReport will receive the messages twice
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;
		// Only control edges are counted here.
		int[] preds = template.getPredByEdgeType(node.getID(), EdgeType.ET_CONTROL);
		if (atLeastOne ? (preds.length == 0) : ((preds.length != 1) || (preds.length == 0))) {
			// The key matches the rule applied, so the message shows which bound was broken.
			String msg = atLeastOne ? "ProcModelChecks.NodeWithAtLeastOnePredecessor" : "ProcModelChecks.NodeWithExactlyOnePredecessor";
			if (checkReport != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node,
						NonLocalisedString.nonLoc(preds.length));
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, NonLocalisedString.nonLoc(preds.length));
			logger.log(l, msg);
			return false;
		}
		return true;
	}

	/**
	 * Mirror of checkOneIn for control successors, using the successor message keys. It is used
	 * for exactly-one-out on normal nodes, joins and start nodes, and for at-least-one-out on
	 * splits.
	 */
	private boolean checkOneOut(Template template, Node node, CheckReport checkReport, boolean atLeastOne) {
		// if a checkReport is given, the messages should not be logged with a too high level;
		// otherwise a user of the checkReport will receive the messages twice
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;
		int[] succs = template.getSuccByEdgeType(node.getID(), EdgeType.ET_CONTROL);
		if (atLeastOne ? (succs.length == 0) : ((succs.length != 1) || (succs.length == 0))) {
			String msg = atLeastOne ? "ProcModelChecks.NodeWithAtLeastOneSuccessor" : "ProcModelChecks.NodeWithExactlyOneSuccessor";
			if (checkReport != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node,
						NonLocalisedString.nonLoc(succs.length));
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, NonLocalisedString.nonLoc(succs.length));
			logger.log(l, msg);
			return false;
		}
		return true;
	}

}
