/*
 * Runs the same per-node self-reachability test as the structural check 4 above. It uses
 * succ_trans and pred_trans, which according to the comments follow sync edges, instead of
 * c_succ_trans and c_pred_trans. Failures carry their own CHECK_ID and message keys, so they stay
 * distinguishable from the plain check. Each failure is added to the report when one is given and
 * is always logged. The result is false if any node failed.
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

public class KF4SyncCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Structural check 4 - sync";
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template vt, NodeRelations relations, CheckReport checkReport) {

		boolean everythingOK = true;
		// The log level depends on whether a report collects failures: WARNING without one, FINE
		// with one.
		Level logLevel = checkReport == null ? Level.WARNING : Level.FINE;
		for (Node node : vt.getNodes()) {
			int nodeId = node.getID();
			// 4.1.2
			// no node of process graph G may be a transitive successor of itself (via sync
			// edges)
			// ∀ n ∈ N s.t. n ∉ succ+ (n)
			Set<Integer> succ_trans_n = ProcessGraphPredicates.succ_trans(vt, nodeId);
			// The node fails if succ_trans from it contains its own ID, e.g. a cycle closed only
			// through a sync edge.
			if (succ_trans_n.contains(nodeId)) {
				String msg = "ProcModelChecks.NodeSyncEdgesOwnTransitiveSuccessors";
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
			// 4.2.2
			// no node of process graph G may be a transitive predecessor of itself (via
			// sync edges)
			// ∀ n ∈ N s.t. n ∉ pred+ (n)
			Set<Integer> pred_trans_n = ProcessGraphPredicates.pred_trans(vt, nodeId);
			// Checked even when 4.1.2 already failed for this node, so one node can add two
			// entries.
			if (pred_trans_n.contains(nodeId)) {
				String msg = "ProcModelChecks.NodeSyncEdgesOwnTransitivePredecessors";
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
		// Returns true when no node failed, including when the template has no nodes.
		return everythingOK;
	}

}
