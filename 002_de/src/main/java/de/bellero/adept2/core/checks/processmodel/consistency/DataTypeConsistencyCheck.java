/*
 * Checks every node that has an executable business process for mismatches between its data
 * elements and the parameters they are connected to, for each access type. performCheck walks the
 * nodes and hands each node and access type to checkTypeCompatibility. That method finds the
 * parameter behind each connector and compares the base data type, the user-defined type name and
 * the identifier ID. Each mismatch becomes a FAILURE in the check report when a report is given,
 * and is always logged as a message localised for Locale.ROOT. The result is false after any
 * failed comparison, but checking continues so that every mismatch is reported.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * This check verifies if the types of the parameters and the data elements are consistent, when they are connected.
 */
public class DataTypeConsistencyCheck implements ProcessTemplateCheck {


    /**
     * Check name passed with every report entry this class adds.
     */
    private static final String CHECK_ID = "Data type consistency check";
    /**
     * The logger is looked up for the ProcessTemplateCheck interface, not this class, so messages
     * appear under that logger's name.
     */
    protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);


    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

        boolean allOK = true;

        // Iterate over nodes
        for (Node node : template.getNodes()) {
            
            // Only nodes with an executable business process are compared; the parameter
            // identifiers built for the report also use that process.
            if (node.getExecutableBusinessProcess()==null) {
                continue;
            }
            
            int nodeID = node.getID();

            // The call is made before the result is combined, so every access type of every node
            // is checked even after a failure. Writing allOK && check(...) would stop reporting
            // after the first problem.
            for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
                if (!checkTypeCompatibility(checkReport, template, nodeID, accessType)) {
                    allOK = false;
                }
            }
        }
        return allOK;
    }

    private boolean checkTypeCompatibility(CheckReport checkReport, Template m, int nodeID,
            ActivityConstants.AccessType accessType) {

        boolean allOK = true;
        
        // Without a report the log is the only output, so mismatches are logged at WARNING. With a
        // report they are recorded there and go to the log only at FINE.
        Level level = checkReport==null?Level.WARNING:Level.FINE;

        // Get and iterate over the data elements
        Node node = m.getNode(nodeID);
        // Each data element that the template links to this node for the given access type is
        // compared with the node parameter behind its connector.
        for (int dataElementID : m.getDataElementsForNode(nodeID, accessType)) {

            DataElement dataElement = m.getDataElement(dataElementID);

            // Get the parameter that is connected with the data element
            int connectorID = m.getConnector(nodeID, dataElementID, accessType);

            
            // The parameter is resolved from the connector ID on this node. It is dereferenced
            // below without a null check, so every connector must map to a parameter.
            ProcessModelParameter parameter = ProcessModelTools.getProcessModelParameter(
                    connectorID, node, accessType);
            // A base type mismatch lists both the data element and the parameter as affected
            // elements, with the node, data element and parameter as message arguments.
            if (parameter.getDataType()!=dataElement.getDataType()) {
                allOK = false;
                String msg = "ProcModelChecks.DataTypesNotMatch"; //$NON-NLS-1$
                if(checkReport!=null) {
                    URI[] affectedElements = new URI[] {
                            ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
                            ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, node.getExecutableBusinessProcess(), parameter),
                            };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, 
                            GlobalMessagesLoader.getProvider(),
                            node, dataElement, parameter);
                }
                // The message is localised and logged even when no report is given, so checkReport
                // may be null at this call.
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, dataElement, parameter);
                logger.log(level,msg);
            } else if( parameter.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED && ! parameter.getUDTName().equals( dataElement.getUDTName() ) ) {
                allOK = false;
                String msg = "ProcModelChecks.UserDefinedDataTypesNotMatch"; //$NON-NLS-1$
                if(checkReport!=null) {
                    URI[] affectedElements = new URI[] {
                            ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
                            ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, node.getExecutableBusinessProcess(), parameter),
                            };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, 
                            GlobalMessagesLoader.getProvider(),
                            node, dataElement, parameter,
                            NonLocalisedString.nonLoc(dataElement.getUDTName()),
                            NonLocalisedString.nonLoc(parameter.getUDTName()));
                }
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, dataElement, parameter,
                        NonLocalisedString.nonLoc(dataElement.getUDTName()),
                        NonLocalisedString.nonLoc(parameter.getUDTName()));
                logger.log(level,msg);
            }
            // The identifier check runs independently of the type checks above, so one connection
            // can produce two failures.
            UUID parameterIdentifierID = parameter.getIdentifierID();
            UUID dataElementIdentifierID = dataElement.getIdentifierID();
            // The universal identifier ID on either side matches any ID; otherwise the two IDs
            // must be equal. For example, a data element with the universal ID passes with any
            // parameter ID, while two different non-universal IDs fail.
            if (!dataElementIdentifierID.equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
                    && !parameterIdentifierID.equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
                    && !parameterIdentifierID.equals(dataElementIdentifierID)) {
                allOK = false;
                String msg = "ProcModelChecks.ParameterWritesOrReadsDataElement"; //$NON-NLS-1$
                if(checkReport!=null) {
                    // Only the parameter is listed as affected here, while both identifier IDs are
                    // passed as message arguments.
                    URI[] affectedElements = new URI[] {
                            ProcessElementIdentifierTools.getParameterIdentifier(
                                    checkReport.getBase(), node, node.getExecutableBusinessProcess(), parameter),
                            };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, 
                            GlobalMessagesLoader.getProvider(),
                            node, dataElement, parameter, NonLocalisedString.nonLoc(dataElementIdentifierID), NonLocalisedString.nonLoc(parameterIdentifierID));
                }
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, dataElement, parameter, NonLocalisedString.nonLoc(dataElementIdentifierID), NonLocalisedString.nonLoc(parameterIdentifierID));
                logger.log(level,msg);
            }
        }
        // True only when every data element of this node and access type passed all three
        // comparisons.
        return allOK;
    }
}
