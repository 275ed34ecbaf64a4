package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Check for input / output parameters of a process template.<br>
 * 1) input parameters of the template need to be written by the start node.<br>
 * 2) the start node must not read and the end node must not write any data element.<br>
 * 3) the start node may only write data elements via parameters that are input parameters of the template.
 */
public class TemplateInputOutputCheck implements ProcessTemplateCheck {
	/**
	 * Used as the check identifier in every report entry this class adds.
	 */
	private static final String			CHECK_ID	= "Input / output parameter check for templates.";
	protected final Logger	logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	/**
	 * Assumes start and end node are non-null. Unlike the other checks, it returns without logging
	 * an overall ok or not-ok line.
	 */
	@Override
	public boolean performCheck(Template template, NodeRelations nodeRels, CheckReport checkReport) {
		boolean allOK = true;
		// if a checkReport is given, the messages should not be logged with a too high level;
		// otherwise a user of the checkReport will receive the messages twice
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;

		// 1) input parameters of template need to be written by the start node
		Node startNode = template.getStartNode();
		int startNodeID = startNode.getID();
		for (ProcessModelParameter inputParameter : template.getParameters(AccessType.READ)) {
			int connector = startNode.getConnector(inputParameter.getName(), AccessType.WRITE);
			// Integer.MIN_VALUE marks that the start node has no write connector for this
			// parameter name.
			if (connector == Integer.MIN_VALUE) {
				// start node does not write input parameter of template
				String msg = "ProcModelChecks.InputParameterIsNotWritten";
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider(),
							inputParameter);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, inputParameter);
				logger.log(l, msg);

				allOK = false;
			}
			// Runs even after a missing connector, so a looked-up value of Integer.MIN_VALUE can
			// also fail here. A null data element only clears allOK and adds no report entry.
			DataElement dataElement = template.getDataElement(startNodeID, connector);
			if (dataElement == null) {
				allOK = false;
			}
		}

		// 2) the start node must not read and the end node must not write any data element
		Node endNode = template.getEndNode();
		int endNodeID = endNode.getID();

		// check start node for data element relation where it is defined as read access
		int[] readDataElementsForNode = template.getDataElementsForNode(startNodeID, AccessType.READ);
		// Like the end-node rule below, this only clears allOK and adds no report entry or log
		// line.
		if (readDataElementsForNode.length > 0) {
			allOK = false;
		}

		// check end node for data element relation where it is defined as write access
		int[] writtenDataElementsForNode = template.getDataElementsForNode(endNodeID, AccessType.WRITE);
		if (writtenDataElementsForNode.length > 0) {
			allOK = false;
		}

		// check if the start node is a writer for any data element
		for (int writtenDataElement : template.getDataElementsForNode(startNodeID, AccessType.WRITE)) {
			// A missing connector only clears allOK. Its Integer.MIN_VALUE is then still passed to
			// getParameterName.
			int connector = template.getConnector(startNodeID, writtenDataElement, AccessType.WRITE);
			if (connector == Integer.MIN_VALUE) {
				allOK = false;
			}

			// 3) the parameter of the start node writing the data element has to be an input parameter of the template
			String parameterName = startNode.getParameterName(connector);
			// A null parameter name counts as invalid. Otherwise the name must match one of the
			// template's read (input) parameters; the first match ends the search.
			boolean invalid = parameterName == null;
			if (parameterName != null) {
				invalid = true;
				for (Parameter param : template.getParameters(AccessType.READ)) {
					if (parameterName.equals(param.getName())) {
						invalid = false;
						break;
					}
				}
			}

			if (invalid) {
				String msg = "ProcModelChecks.NoTemplateInputParameter";
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), startNode) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, GlobalMessagesLoader.getProvider());
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport);
				logger.log(l, msg);

				allOK = false;
			}
		}

		return allOK;
	}
}
