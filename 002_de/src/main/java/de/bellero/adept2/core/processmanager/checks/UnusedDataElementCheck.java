/*
 * Classifies each data element of a template by how it is accessed: its read and system-read
 * nodes, its write and system-write nodes, and whether the instance name template references it by
 * name. Unused elements are a FAILURE and elements read but never written are a WARNING. Written
 * elements that nobody reads are an INFO unless they are decision data elements. Findings go
 * through the inherited addReportEntry, under the check ID passed to the superclass in the
 * constructor.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.AbstractProcessTemplateCheck;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;

public class UnusedDataElementCheck extends AbstractProcessTemplateCheck {

	private static final String ID = "Unused Data Element Check";

	protected UnusedDataElementCheck() {
		super(ID);
	}

	@Override
	public void performCheckSpi(Template template, NodeRelations relations,
			CheckReport checkReport) {

		String instanceNameTemplate = template.getInstanceNameTemplate();
		// An empty array is used when the template has no instance name template, so the name
		// lookup below simply finds nothing.
		ParameterRef[] refs = new ParameterRef[0];
		if (instanceNameTemplate != null) {
			refs = SystemDataTools.findParameterReferences(instanceNameTemplate);
		}

		for (DataElement dataElement : template.getDataElements()) {
			int dataElementID = dataElement.getID();

			int[] readers = template.getNodesForDataElement(dataElementID,
					ActivityConstants.AccessType.READ);
			int[] systemReaders = template.getNodesForDataElement(dataElementID,
					ActivityConstants.AccessType.SYSTEM_READ);
			int[] writers = template.getNodesForDataElement(dataElementID,
					ActivityConstants.AccessType.WRITE);
			int[] systemWriters = template.getNodesForDataElement(dataElementID,
					ActivityConstants.AccessType.SYSTEM_WRITE);
			boolean isDecisionDataElement = ProcessModelTools.isDecisionDataElement(template,
					dataElementID);
			boolean usedForInstanceNameTemplate = usedForInstanceNameTemplate(refs, dataElement);

			// The branches are exclusive and checked in order: no access at all comes first, then
			// missing writers. The last branch is reached only when at least one writer or system
			// writer exists.
			if (readers.length == 0 && systemReaders.length == 0 && writers.length == 0
					&& systemWriters.length == 0 && !usedForInstanceNameTemplate) {
				addReportEntry(CheckReport.ResultType.FAILURE, ArrayTools.toArray(new DataElement[] { dataElement }),
						"ProcModelChecks.UnusedDataElement", dataElement);
			} else if (writers.length == 0 && systemWriters.length == 0
					&& (readers.length > 0 || systemReaders.length > 0 || usedForInstanceNameTemplate)) {
				addReportEntry(CheckReport.ResultType.WARNING, ArrayTools.toArray(new DataElement[] { dataElement }),
						"ProcModelChecks.DataElementNeverWritten", dataElement);
			} else {
				// Decision data elements and name-template use both count as reads here. For
				// example, an element written by one node, with no readers, not a decision element
				// and not in the name template, gives an INFO entry.
				if (!isDecisionDataElement && !usedForInstanceNameTemplate && readers.length == 0
						&& systemReaders.length == 0) {
					addReportEntry(CheckReport.ResultType.INFO, ArrayTools.toArray(new DataElement[] { dataElement }),
							"ProcModelChecks.DataElementNeverRead", dataElement);
				}
			}

		}
	}

	// Whether the instance name template references the data element by name.
	private boolean usedForInstanceNameTemplate(ParameterRef[] refs, DataElement dataElement) {
		boolean ret = false;
		for (ParameterRef ref : refs) {
			// The match is an exact, case-sensitive name comparison, and the loop stops at the
			// first hit.
			if (ref.getName().equals(dataElement.getName())) {
				ret = true;
				break;
			}
		}
		return ret;
	}

}
