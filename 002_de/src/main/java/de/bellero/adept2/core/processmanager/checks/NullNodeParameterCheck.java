/*
 * Flags nodes that have no executable business process yet read or write data elements, skipping
 * start and end flow nodes. For each such node the read and write sets are examined separately, so
 * a node with both yields two report entries and two log lines. Each entry carries the array of
 * data element IDs as a non-localised argument. The method still scans every node after the first
 * finding and returns false if any entry was produced.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class NullNodeParameterCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Null Node Parameter Check";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

		boolean allOK = true;
		// The level is chosen once for the whole run: INFO when there is no report to carry the
		// findings, FINER when there is.
		Level l = (checkReport == null) ? Level.INFO : Level.FINER;

		for (Node node : template.getNodes()) {
			// Nodes with a process attached are out of scope, as are the start and end flow nodes
			// skipped below.
			if (node.getExecutableBusinessProcess() != null) {
				continue;
			}

			int nodeID = node.getID();
			if (template.getNodeType(nodeID) == ProcessConstants.NodeType.NT_ENDFLOW) {
				continue;
			}
			if (template.getNodeType(nodeID) == ProcessConstants.NodeType.NT_STARTFLOW) {
				continue;
			}
			// These are the IDs of the data elements the node reads, and an empty array means no
			// finding. For example, IDs {3, 7} produce a single WARNING that names both.
			int[] readDataElements = template.getDataElementsForNode(nodeID,
					ActivityConstants.AccessType.READ);
			if (readDataElements.length > 0) {
				allOK = false;

				String msg = "ProcModelChecks.ReadNodeMissingEBPAttached";
				if (checkReport != null) {
					URI[] affectedElements = {
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
									node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
							CheckReport.ResultType.WARNING, affectedElements, msg,
							GlobalMessagesLoader.getProvider(), node,
							NonLocalisedString.nonLoc(readDataElements));
				}
				// The key in msg was already used for the report entry, so overwriting it here
				// with the root-locale text only affects the log line.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
						GlobalMessagesLoader.getProvider(), checkReport, node,
						NonLocalisedString.nonLoc(readDataElements));
				logger.log(l, msg);
			}
			int[] writtenDataElements = template.getDataElementsForNode(nodeID,
					ActivityConstants.AccessType.WRITE);
			if (writtenDataElements.length > 0) {
				allOK = false;

				String msg = "ProcModelChecks.WrittenNodeMissingEBPAttached";
				if (checkReport != null) {
					URI[] affectedElements = {
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
									node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
							CheckReport.ResultType.WARNING, affectedElements, msg,
							GlobalMessagesLoader.getProvider(), node,
							NonLocalisedString.nonLoc(writtenDataElements));
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT,
						GlobalMessagesLoader.getProvider(), checkReport, node,
						NonLocalisedString.nonLoc(writtenDataElements));
				logger.log(l, msg);
			}
		}

		return allOK;
	}
}
