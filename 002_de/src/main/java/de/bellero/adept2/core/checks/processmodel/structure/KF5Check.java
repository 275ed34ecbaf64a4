/*
 * Checks every sync edge of the template. ProcessGraphPredicates.branchNodes maps the edge's
 * source and destination to a pair of nodes; the first must be an NT_AND_SPLIT and the second an
 * NT_AND_JOIN. If no pair is found, the edge itself is reported and its type tests are skipped.
 * Otherwise the split and join tests run independently, so one edge can produce two failures.
 * Results go to the report when one is present and always to the log. The method returns false if
 * any edge failed.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class KF5Check implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Structural check 5";
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

		boolean allOK = true;
		// With no report, failures are logged at WARNING; with a report, they are logged at FINE.
		Level logLevel = checkReport == null ? Level.WARNING : Level.FINE;
		// for every sync edge check, whether it connects two AND branches
		Set<StructuredEdge> syncEdges = template.getEdgeStructure(EdgeType.ET_SYNC);
		for (StructuredEdge edge : syncEdges) {
			int[] branchNodes = ProcessGraphPredicates.branchNodes(template, edge.getSourceNodeID(),
					edge.getDestinationNodeID());
			// 1. sync edge could not be connected to two different branches at all
			if (branchNodes[0] == Integer.MIN_VALUE || branchNodes[1] == Integer.MIN_VALUE) {
				// Integer.MIN_VALUE in either slot marks a missing branch node. There is no branch
				// to identify, so the edge's endpoints are used instead.
				String msg = "ProcModelChecks.NoBranchNodes";
				Node n1 = template.getNode(edge.getSourceNodeID());
				Node n2 = template.getNode(edge.getDestinationNodeID());
				if (null != checkReport) {
					// The identifier is built from both endpoints and the edge type, so the entry
					// points at the sync edge itself.
					URI[] affectedElements = { ProcessElementIdentifierTools
							.getEdgeIdentifier(checkReport.getBase(), n1, n2, edge.getEdgeType()) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
							affectedElements, msg, GlobalMessagesLoader.getProvider(), n1, n2);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(),
						checkReport, n1, n2);
				logger.log(logLevel, msg);
				allOK = false;
				// Skips tests 2 and 3, which would otherwise pass Integer.MIN_VALUE to getNodeType
				// and getNode.
				continue;
			}
			// 2. sync edge could not be connected to a branch which doesn't start with an
			// AndSplit node
			if (!template.getNodeType(branchNodes[0]).equals(NodeType.NT_AND_SPLIT)) {
				// The branch identifier uses both nodes, but only the first node n1 becomes a
				// message argument.
				String msg = "ProcModelChecks.NoAndSplit";
				Node n1 = template.getNode(branchNodes[0]);
				Node n2 = template.getNode(branchNodes[1]);
				if (null != checkReport) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getBranchIdentifier(checkReport.getBase(),
							n1, n2) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
							affectedElements, msg, GlobalMessagesLoader.getProvider(), n1);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(),
						checkReport, n1);
				logger.log(logLevel, msg);
				allOK = false;
			}
			// 3. sync edge could not be connected to a branch which doesn't end with an
			// AndJoin node
			if (!template.getNodeType(branchNodes[1]).equals(NodeType.NT_AND_JOIN)) {
				// Mirrors test 2 with the same branch identifier, but n2 is the message argument.
				// If branchNodes returns an NT_XOR_SPLIT and an NT_AND_JOIN, only test 2 fails; if
				// it returns an NT_XOR_SPLIT and an NT_XOR_JOIN, both tests fail.
				String msg = "ProcModelChecks.NoAndJoin";
				Node n1 = template.getNode(branchNodes[0]);
				Node n2 = template.getNode(branchNodes[1]);
				if (null != checkReport) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getBranchIdentifier(checkReport.getBase(),
							n1, n2) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
							affectedElements, msg, GlobalMessagesLoader.getProvider(), n2);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(),
						checkReport, n2);
				logger.log(logLevel, msg);
				allOK = false;
			}
		}
		// Returns true when the template has no sync edges or every edge passed all three tests.
		return allOK;
	}

}
