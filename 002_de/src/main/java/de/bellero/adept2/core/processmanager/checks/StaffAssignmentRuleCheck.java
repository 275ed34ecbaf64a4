/*
 * Validates staff assignment rules by node type. NT_NORMAL, NT_XOR_SPLIT and NT_ENDLOOP nodes must
 * have a non-empty rule that the PolicyResolution can resolve, while every other node type must
 * have an empty rule. For each problem a report entry is added when a report is given, and the
 * localised message is logged, at a lower level when a report is present. The session and policy
 * resolution given at construction are reused for every resolvability call. The method returns
 * false if any node produced a finding.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class StaffAssignmentRuleCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Staff Assignment Rule Check";

	private final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	private final SessionToken session;

	private final PolicyResolution policyResolution;

	/**
	 * Both arguments are stored as given and are used only when a non-empty rule is checked for
	 * resolvability.
	 */
	public StaffAssignmentRuleCheck(SessionToken session, PolicyResolution policyResolution) {
		this.session = session;
		this.policyResolution = policyResolution;
	}

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

		boolean allOK = true;

		for (Node node : template.getNodes()) {

			ProcessConstants.NodeType type = template.getNodeType(node.getID());
			// Only the empty string counts as a missing rule. Any other text, even whitespace, is
			// treated as a rule: it is sent to resolution for the three rule-bearing types and
			// flagged for all other types.
			String sar = node.getStaffAssignmentRule();

			switch (type) {
				case NT_NORMAL:
				case NT_XOR_SPLIT:
				case NT_ENDLOOP:
					// A missing rule on a node type that needs one is a WARNING, not a FAILURE.
					if (sar.equals("")) {
						allOK = false;
						String msg = "ProcModelChecks.MissingStaffassignmentRule";
						Level l;
						if (checkReport != null) {
							l = Level.FINER;
							URI[] affectedElements = {
									ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
											node) };
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
									CheckReport.ResultType.WARNING, affectedElements, msg,
									GlobalMessagesLoader.getProvider(), node);
						} else {
							l = Level.INFO;
						}
						msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
								GlobalMessagesLoader.getProvider(), checkReport, node);
						logger.log(l, msg);
					} else {
						OrgPolicyReport policyReport;
						try {
							// Rules are resolved per node, so the same rule text on several nodes
							// is checked again each time.
							policyReport = policyResolution.checkResolvability(session, sar, false, false);
						} catch (DataSourceException e) {
							allOK = false;

							String msg = "ProcModelChecks.ExceptionStaffassignmentRule";
							Level l;
							if (checkReport != null) {
								l = Level.FINE;
								URI[] affectedElements = {
										ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
												node) };
								LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
										CheckReport.ResultType.FAILURE, affectedElements, msg,
										GlobalMessagesLoader.getProvider(), node);
							} else {
								l = Level.WARNING;
							}
							msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
									GlobalMessagesLoader.getProvider(), checkReport, node);
							logger.log(l, msg);
							continue;
						}
						// ERROR and WARNING overall results are both reported as FAILURE. The
						// entry carries the number of policy report entries and the rule text; for
						// example, a rule whose report holds 2 entries yields the arguments 2 and
						// that rule.
						if (policyReport.getOverallResult() == OrgPolicyReport.ResultType.ERROR
								|| policyReport.getOverallResult() == OrgPolicyReport.ResultType.WARNING) {
							allOK = false;
							String msg = "ProcModelChecks.ErrorStaffassignmentRule";
							Level l;
							if (checkReport != null) {
								l = Level.FINE;
								URI[] affectedElements = {
										ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
												node) };
								LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
										CheckReport.ResultType.FAILURE, affectedElements, msg,
										GlobalMessagesLoader.getProvider(), node,
										NonLocalisedString.nonLoc(policyReport.getEntries().length),
										NonLocalisedString.nonLoc(sar));
							} else {
								l = Level.WARNING;
							}
							msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
									GlobalMessagesLoader.getProvider(), checkReport, node,
									NonLocalisedString.nonLoc(policyReport.getEntries().length),
									NonLocalisedString.nonLoc(sar));
							logger.log(l, msg);
						}
					}
					break;
				// Every other node type must not carry a rule. A non-empty rule is a FAILURE that
				// lists the node type and the rule.
				default:
					if (sar.length() > 0) {
						allOK = false;
						String msg = "ProcModelChecks.NodeStaffassignmentRule";
						Level l;
						if (checkReport != null) {
							l = Level.FINE;
							URI[] affectedElements = {
									ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
											node) };
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
									CheckReport.ResultType.FAILURE, affectedElements, msg,
									GlobalMessagesLoader.getProvider(), node,
									NonLocalisedString.nonLoc(type),
									NonLocalisedString.nonLoc(node.getStaffAssignmentRule()));
						} else {
							l = Level.WARNING;
						}
						msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
								GlobalMessagesLoader.getProvider(), checkReport, node,
								NonLocalisedString.nonLoc(type),
								NonLocalisedString.nonLoc(node.getStaffAssignmentRule()));
						logger.log(l, msg);
					}
					break;
			}
		}

		return allOK;
	}
}
