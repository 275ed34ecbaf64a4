/*
 * Checks each node of a process template for consistent data connectors. performCheck walks every
 * node and, for each access type, first lets checkConnectors test the connectors bound to the
 * node's data elements, then tests the node's list of disabled connectors. One set of used
 * connector IDs is made per node and shared by all its access types, so a connector ID reused
 * anywhere within one node is caught. Each failure clears the returned flag and is logged. When a
 * report is given, it also adds a localised FAILURE entry that names the node.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class TemplateInternalConnectorCheck implements ProcessTemplateCheck {
	/**
	 * Passed as the check identifier with every report entry this class adds, in both methods.
	 */
	private static final String CHECK_ID = "Template-internal connector consistency check.";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	/**
	 * @see de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck#performCheck(de.bellero.adept2.model.processmodel.Template,
	 *      de.bellero.adept2.model.processmodel.tools.NodeRelations,
	 *      de.bellero.adept2.util.CheckReport)
	 */
	@Override
	public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport report) {
		boolean allOK = true;

		// Without a report the log is the only place failures show up, so they are logged as
		// warnings; with a report, the same messages drop to FINE.
		Level level = ((report == null) ? Level.WARNING : Level.FINE);

		for (Node node : template.getNodes()) {
			// Fresh for each node, so IDs may repeat across nodes. Example: if one data element
			// uses connector 3 for the first access type and another uses 3 for a later one, the
			// second is reported as a duplicate.
			Set<Integer> usedConnectorIDs = new HashSet<>();
			for (ActivityConstants.AccessType at : ActivityConstants.AccessType.values()) {
				if (!checkConnectors(report, template, node, at, usedConnectorIDs)) {
					allOK = false;
				}

				// ckeck disabledConnectorIDs
				int[] disabledConnectors = template.getDisabledConnectors(node.getID(), at);
				// A node with an executable business process may only disable connectors that
				// appear among the values of its connector mapping for this access type.
				if (node.getExecutableBusinessProcess() != null) {
					for (int disabledConnectorID : disabledConnectors) {
						Map<String, Integer> connectorMapping = node.getConnectorMapping(at);
						if (!connectorMapping.containsValue(disabledConnectorID)) {
							allOK = false;

							String msg = "ProcModelChecks.DisabledConnectorID";
							if (report != null) {
								URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node) };
								LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
										GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(disabledConnectorID));
							}

							// The log message is built whether or not a report exists, localised
							// with the root locale.
							msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), report, node,
									NonLocalisedString.nonLoc(disabledConnectorID));
							this.logger.log(level, msg);
						}
					}
				} else {
					// A node without an executable business process gets one entry for a non-empty
					// list as a whole, not one per disabled ID.
					if (disabledConnectors.length != 0) {
						allOK = false;

						String msg = "ProcModelChecks.DisabledConnectorIDs";
						if (report != null) {
							URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node) };
							LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
									GlobalMessagesLoader.getProvider(), node);
						}

						msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), report, node);
						this.logger.log(level, msg);
					}
				}
			}
		}
		return allOK;
	}

	/**
	 * Tests the connectors used by each data element of one node for one access type, and returns
	 * false if any test fails. usedConnectorIDs is both read and extended, so the caller's set
	 * grows across calls for the same node.
	 */
	private boolean checkConnectors(CheckReport report, Template template, Node node, ActivityConstants.AccessType at, Set<Integer> usedConnectorIDs) {
		boolean allOK = true;
		Level level = ((report == null) ? Level.WARNING : Level.FINE);
		
		int nodeId = node.getID();
		int[] disabledConnectors = template.getDisabledConnectors(nodeId, at);
		for (int dataElementID : template.getDataElementsForNode(nodeId, at)) {

			// check if connectorID already used
			int connectorID = template.getConnector(nodeId, dataElementID, at);
			if (usedConnectorIDs.contains(connectorID)) {
				allOK = false;

				String msg = "ProcModelChecks.DuplicateConnecterID";
				if (report != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
							GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(connectorID));
				}

				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), report, node,
						NonLocalisedString.nonLoc(connectorID));
				this.logger.log(level, msg);
			}
			// Added after the test, so the first use passes and each later use of the same ID is
			// reported again.
			usedConnectorIDs.add(connectorID);

			// The mapping and disabled-list tests need the executable business process; without
			// one, only the duplicate test applies.
			if (node.getExecutableBusinessProcess() != null) {
				Map<String, Integer> connectorMapping = node.getConnectorMapping(at);
				if (!connectorMapping.containsValue(connectorID)) {
					allOK = false;

					String msg = "ProcModelChecks.ConnectedNonExistentConnector";
					if (report != null) {
						URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node) };
						LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
								GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(connectorID));
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), report, node,
							NonLocalisedString.nonLoc(connectorID));
					this.logger.log(level, msg);
				}

				// A connector can be both missing from the mapping and disabled; each case adds
				// its own entry.
				for (int disabledConnectorID : disabledConnectors) {
					if (connectorID == disabledConnectorID) {
						allOK = false;

						String msg = "ProcModelChecks.ConnectedDisabledConnector";
						if (report != null) {
							URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node) };
							LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg,
									GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(connectorID));
						}

						msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), report, node,
								NonLocalisedString.nonLoc(connectorID));
						this.logger.log(level, msg);
					}
				}
			}
		}
		return allOK;
	}

}
