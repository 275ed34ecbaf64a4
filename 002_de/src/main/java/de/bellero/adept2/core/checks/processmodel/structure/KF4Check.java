/*
 * Checks that no node of the template is its own transitive successor or predecessor, using
 * c_succ_trans and c_pred_trans for each node. Every node is visited and the two tests run
 * independently, so one node can add two report entries. Each failure goes into the report when
 * one is given and is always logged. The method returns false if any failure occurred.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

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
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class KF4Check implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Structural check 4";
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template vt, NodeRelations relations, CheckReport checkReport) {

		boolean everythingOK = true;
		// WARNING when the log is the only record of a failure; FINE when the report also holds
		// it.
		Level logLevel = checkReport == null ? Level.WARNING : Level.FINE;
		for (Node node : vt.getNodes()) {
			int nodeId = node.getID();
			// 4.1
			// no node of process graph G may be a transitive successor of itself
			// ∀ n ∈ N s.t. n ∉ succ+ (n)
			Set<Integer> c_succ_trans_n = ProcessGraphPredicates.c_succ_trans(vt, nodeId);
			// The node fails if the set computed from it reaches back to its own ID. For example,
			// edges 1→2→1 would put 1 into its own set.
			if (c_succ_trans_n.contains(nodeId)) {
				String msg = "ProcModelChecks.NodeOwnTransitiveSuccessors";
				if (null != checkReport) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
							node) };
					// The node is passed both as the affected element and as an argument for the
					// localised message.
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
							affectedElements, msg, GlobalMessagesLoader.getProvider(), node);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(),
						checkReport, node);
				logger.log(logLevel, msg);
				everythingOK = false;
			}
			// 4.2
			// no node of process graph G may be a transitive predecessor of itself
			// ∀ n ∈ N s.t. n ∉ pred+ (n)
			Set<Integer> c_pred_trans_n = ProcessGraphPredicates.c_pred_trans(vt, nodeId);
			// Independent of test 4.1: a node failing both tests produces two entries and two log
			// lines.
			if (c_pred_trans_n.contains(nodeId)) {
				String msg = "ProcModelChecks.NodeOwnTransitivePredecessors";
				if (null != checkReport) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
							node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
							affectedElements, msg, GlobalMessagesLoader.getProvider(), node);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(),
						checkReport, node);
				logger.log(logLevel, msg);
				everythingOK = false;
			}

		}
		// Returns true for a template without nodes.
		return everythingOK;
	}

}
