package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * <p>
 * Check whether split node IDs are set correctly for all nodes.
 * </p>
 * <ul>
 * <li>The split node ID of the start node has to be <code>Integer.MIN_VALUE</code>.</li>
 * <li>The split node ID of the end node has to be <code>Integer.MIN_VALUE</code>.</li>
 * <li>The split node ID of any other node has to point to its surrounding split node.</li>
 * </ul>
 */
public class SplitNodeCheck implements ProcessTemplateCheck {
	/**
	 * Used as the check identifier in every report entry this class adds.
	 */
	private static final String			CHECK_ID	= "Split node ID consistency check.";
	protected final Logger	logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	/**
	 * Compares the stored split node ID of every node with the one derived from the graph. A
	 * mismatch is a failure, and the loop goes on so that all wrong nodes are reported.
	 */
	@Override
	public boolean performCheck(Template template, NodeRelations nodeRels, CheckReport checkReport) {
		boolean allOK = true;
		// if a checkReport is given, the messages should not be logged with a too high level;
		// otherwise a user of the checkReport will receive the messages twice
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;
		for (Node node : template.getNodes()) {
			int nodeID = node.getID();

			int expectedID;
			// Compared by reference with the template's start and end node. Only those two objects
			// expect Integer.MIN_VALUE instead of a derived split node.
			if (node == template.getStartNode() || node == template.getEndNode()) {
				expectedID = Integer.MIN_VALUE;
			}
			else {
				expectedID = ProcessGraphPredicates.findSplitNode(template, nodeID);
			}
			int nodeSplitNode = template.getNodeSplitNodeID(nodeID);
			if (nodeSplitNode != expectedID) {
				String msg = "ProcModelChecks.SplitNodeNotCorrect";
				// Either ID may be Integer.MIN_VALUE or not name a node, so exp and sp may stand
				// for no node when they are put into the message.
				Node exp = template.getNode(expectedID);
				Node sp = template.getNode(nodeSplitNode);
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(), node, exp, sp);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, exp, sp);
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
}
