/*
 * Validates four structural conditions on every split node of a process template and records each
 * violation. For each split s, the join u returned by ProcessGraphPredicates.join is computed once
 * and shared by all four conditions. 3.1 tests each node in c_succ(s) against u, 3.2 tests the
 * joins in c_pred_trans(u), 3.3 compares s with every other split, and 3.4 compares the node types
 * of s and u. A failure never ends a loop, so one call collects every violation. Each violation is
 * added to the report when one is given, and is always logged.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class KF3Check implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Structural check 3";
	/**
	 * The logger is obtained for the ProcessTemplateCheck interface rather than for this class, so
	 * checks that do the same share one logger.
	 */
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template vt, NodeRelations relations, CheckReport checkReport) {

		boolean everythingIsOK = true;
		// Without a report the log is the only place a failure shows up, so it is logged at
		// WARNING. With a report the entry carries the failure, and the log line drops to FINE.
		Level logLevel = checkReport == null ? Level.WARNING : Level.FINE;

		Set<Integer> splitNodes = ProcessGraphPredicates.splitNodes(vt);

		// 3.1
		// let s ∈ Split, z ∈ C: succ(s), and u = join(s)
		// then u = z or u ∈ succ+(z)
		for (int s : splitNodes) {
			Set<Integer> allZ = ProcessGraphPredicates.c_succ(vt, s);
			// Computed once per split and reused by conditions 3.1 through 3.4.
			int u = ProcessGraphPredicates.join(vt, s);
			for (int z : allZ) {
				Set<Integer> c_succ_trans_z = ProcessGraphPredicates.c_succ_trans(vt, z);
				// A split can fail here once per offending successor. For example, successors a
				// and b that both miss u give two entries.
				if (u != z && !c_succ_trans_z.contains(u)) {
					String msg = "ProcModelChecks.ConditionOneNotMet";
					if (null != checkReport) {
						URI[] affectedElements = { ProcessElementIdentifierTools
								.getNodeIdentifier(checkReport.getBase(), vt.getNode(s)) };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
								affectedElements, msg, GlobalMessagesLoader.getProvider());
					}
					// The log line always uses the Locale.ROOT text, whether or not a report entry
					// was added above.
					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(),
							checkReport);
					logger.log(logLevel, msg);
					everythingIsOK = false;
				}
			}
			// 3.2
			// every join that transitively precedes join(s) must be avoidable by at least
			// one direct successor z of s
			Set<Integer> c_succ_s = ProcessGraphPredicates.c_succ(vt, s);
			// just for splits with more than one successor
			if (c_succ_s.size() > 1) {
				Set<Integer> c_pred_trans_join_s = ProcessGraphPredicates.c_pred_trans(vt, u);
				Set<Integer> joinNodes = ProcessGraphPredicates.joinNodes(vt);
				for (int join : joinNodes) {
					// Only joins contained in c_pred_trans(u) are constrained; every other join is
					// skipped.
					if (!c_pred_trans_join_s.contains(join)) {
						continue;
					}
					boolean zExists = false;
					for (int z : ProcessGraphPredicates.c_succ(vt, s)) {
						// A successor z qualifies when it is not the join itself and the join is
						// not in c_succ_trans(z). Example: with successors a and b, where only a
						// reaches join j, b qualifies and nothing is reported. If both a and b
						// reach j, the condition fails.
						if (join != z && !ProcessGraphPredicates.c_succ_trans(vt, z).contains(join)) {
							zExists = true;
							break;
						}
					}
					if (!zExists) {
						String msg = "ProcModelChecks.ConditionTwoNotMet";
						if (null != checkReport) {
							// Both the split and the join that no successor avoids are reported.
							URI[] affectedElements = new URI[2];
							affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
									vt.getNode(s));
							affectedElements[1] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
									vt.getNode(join));
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
									affectedElements, msg, GlobalMessagesLoader.getProvider());
						}
						msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
								GlobalMessagesLoader.getProvider(), checkReport);
						logger.log(logLevel, msg);
						everythingIsOK = false;
					}
				}
			}
			// 3.3
			// let s, s' ∈ Split and Z = succ+(s) ∩ pred+(join(s))
			// then s' ∈ Z if and only if join(s') ∈ Z
			for (int s2 : splitNodes) {
				if (s == s2) {
					continue;
				}

				// The set is copied so that the removals below leave the set returned by
				// c_succ_trans untouched. After the loop, zSet holds Z = c_succ_trans(s) ∩
				// c_pred_trans(u), which does not depend on s2.
				Set<Integer> zSet = new HashSet<Integer>(ProcessGraphPredicates.c_succ_trans(vt, s));
				Set<Integer> c_pred_trans_join_s = ProcessGraphPredicates.c_pred_trans(vt, u);
				for (Iterator<Integer> zIterator = zSet.iterator(); zIterator.hasNext();) {
					int nextNode = zIterator.next();
					if (!c_pred_trans_join_s.contains(nextNode)) {
						zIterator.remove();
					}

				}
				boolean s2InZ = zSet.contains(s2);
				boolean join2InZ = zSet.contains(ProcessGraphPredicates.join(vt, s2));
				// This is an exclusive or: the check fails when exactly one of s2 and join(s2)
				// lies in Z. For example, s2 inside Z with its join outside fails; both inside or
				// both outside passes.
				if (s2InZ ^ join2InZ) {
					String msg = "ProcModelChecks.ConditionThreeNotMet";
					if (null != checkReport) {
						URI[] affectedElements = new URI[2];
						affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
								vt.getNode(s));
						affectedElements[1] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
								vt.getNode(s2));
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
								affectedElements, msg, GlobalMessagesLoader.getProvider());
					}
					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(),
							checkReport);
					logger.log(logLevel, msg);
					everythingIsOK = false;
				}

			}
			// 3.4
			// let s ∈ Split s.t. is-xsplit(s)
			// then join(s) is an XOR join
			if ((NodeType.NT_XOR_SPLIT == vt.getNodeType(s) || NodeType.NT_DFRD_XOR_SPLIT == vt.getNodeType(s))
					&& NodeType.NT_XOR_JOIN != vt.getNodeType(u)) {
				// Reached when s is an NT_XOR_SPLIT or NT_DFRD_XOR_SPLIT whose join u is not an
				// NT_XOR_JOIN; both s and u are reported.
				String msg = "ProcModelChecks.ConditionFourNotMet";
				if (null != checkReport) {
					URI[] affectedElements = new URI[2];
					affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
							vt.getNode(s));
					affectedElements[1] = ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
							vt.getNode(u));
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
							affectedElements, msg, GlobalMessagesLoader.getProvider());
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(),
						checkReport);
				logger.log(logLevel, msg);
				everythingIsOK = false;
			}

		}
		// Returns false if any condition failed for any split. It returns true when the template
		// has no split nodes, since the loop body never runs.
		return everythingIsOK;
	}

}
