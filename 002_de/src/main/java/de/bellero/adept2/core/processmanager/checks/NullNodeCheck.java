/*
 * Checks that each node's type agrees with whether an executable business process is attached:
 * nodes that ProcessModelTools.isNullNode accepts must have none, and all other nodes must have
 * one. performCheck walks every template node once. For each mismatch it adds a report entry when
 * a report is given and logs the localised message either way. It returns false if any mismatch
 * was found.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class NullNodeCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Null Node Check";

	/**
	 * The logger is created under the ProcessTemplateCheck class name, so output goes to the same
	 * logger as the check interface rather than one named after this class.
	 */
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

		boolean allOK = true;

		for (Node node : template.getNodes()) {

			ProcessConstants.NodeType type = template.getNodeType(node.getID());

			if (ProcessModelTools.isNullNode(type)) {

				if (node.getExecutableBusinessProcess() != null) {
					allOK = false;

					// msg first holds the message key, which is passed to the report entry, and
					// only afterwards is replaced by its root-locale text for the log. Reordering
					// these steps would hand the report an already resolved text. When a report is
					// present, the log level drops from WARNING to FINE.
					String msg = "ProcModelChecks.NodeWithActivity";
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
				}
			} else {
				// A missing process on a non-null node is only a WARNING in the report and is
				// logged at FINER or INFO. An attached process on a null node is a FAILURE.
				if (node.getExecutableBusinessProcess() == null) {
					allOK = false;

					String msg = "ProcModelChecks.NoEBPAssigned";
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
				}
			}

		}

		return allOK;
	}

}
