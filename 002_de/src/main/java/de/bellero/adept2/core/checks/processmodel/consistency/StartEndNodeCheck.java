/*
 * Verifies that a template has a start and an end node, and that each is the very object the
 * template returns for that node's ID. Start and end are examined independently, so one run can
 * report problems with both. Failures go to the report when one is given, and they are logged at a
 * level that drops when a report exists. The result is true only if all four conditions hold.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * A process template needs a non-null start node and a non-null end node, each being the node registered in the template for its ID.
 */
public class StartEndNodeCheck implements ProcessTemplateCheck {
	/**
	 * Tag attached to each report entry from this check and used in its final log line.
	 */
	private static final String			CHECK_ID	= "Start / end node consistency check";
	protected final Logger	logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nodeRels, CheckReport checkReport) {
		boolean allOK = true;
		// if a checkReport is given, the messages should not be logged with a too high level;
		// otherwise a user of the checkReport will receive the messages twice
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;

		// check null values
		if (template.getStartNode() == null) {
			// A null start node gets its own entry; the identity test sits in the else branch
			// because it dereferences the node.
			String msg = "ProcModelChecks.StartNodeIsNull";
			if (checkReport != null) {
				// Entries from this check list no affected elements (an empty URI array), unlike
				// the node-level checks.
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {}, msg, GlobalMessagesLoader.getProvider());
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport);
			logger.log(l, msg);

			allOK = false;
		}
		else if (template.getNode(template.getStartNode().getID()) != template.getStartNode()) {
			// This is a reference comparison, not equals. It fails when looking up the start
			// node's ID yields null or any object other than the start node itself.
			String msg = "ProcModelChecks.DifferentStartNodeIDs";
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {}, msg, GlobalMessagesLoader.getProvider());
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport);
			logger.log(l, msg);
			allOK = false;
		}

		// The end node is checked even after a start-node failure, so a template missing both
		// nodes yields two entries.
		if (template.getEndNode() == null) {
			String msg = "ProcModelChecks.EndNodeIsNull";
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {}, msg, GlobalMessagesLoader.getProvider());
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport);
			logger.log(l, msg);

			allOK = false;
		}
		else if (template.getNode(template.getEndNode().getID()) != template.getEndNode()) {
			String msg = "ProcModelChecks.DifferentEndNodeIDs";
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {}, msg, GlobalMessagesLoader.getProvider());
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport);
			logger.log(l, msg);

			allOK = false;
		}

		if (allOK) {
			logger.finer(CHECK_ID + " ok.");
		}
		else {
			logger.fine(CHECK_ID + " not ok.");
		}
		// False if any of the null or identity tests failed.
		return allOK;
	}

}
