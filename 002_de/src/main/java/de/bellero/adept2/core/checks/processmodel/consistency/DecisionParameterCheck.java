/*
 * Validates the decision setup of XOR split and end-loop nodes. Each such node that has an
 * executable business process must hold a DecisionActivity. Its decision parameter must be a
 * mandatory, non-virtual integer output of that activity, and it must be connected and not
 * disabled on the node. Each violation is added as a FAILURE through addFailureEntry. Some
 * failures skip the remaining checks for that node, because those checks need the missing piece.
 * The report is used without a null check, so checkReport must not be null.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Collection;

import nl.GlobalMessagesLoader;

public class DecisionParameterCheck implements ProcessTemplateCheck {


    /**
     * Check name passed with each failure entry.
     */
    protected static final String CHECK_ID  = "Decision node output parameter consistency check.";


    public DecisionParameterCheck() {
    }


    @Override
    public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport checkReport) {

        boolean isOK = true;
        // Iterate over nodes & check output parameters of decisions
        for (Node node : template.getNodes()) {

            int nodeID = node.getID();
            ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
            ProcessConstants.NodeType nodeType = template.getNodeType(nodeID);

            // Only XOR splits and end-loop nodes are checked; every other node type goes to the
            // default branch and is ignored.
            switch (nodeType) {
                case NT_XOR_SPLIT:
                case NT_ENDLOOP:
                    // Built before the null check on the process. getBase is called on the report
                    // here, so checkReport must not be null even for nodes that are then skipped.
                    URI[] affectedElements = new URI[] {
                            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node),
                            };
                    if (ebp == null) {
                        // Inside the switch, continue moves on to the next node of the loop rather
                        // than only leaving the switch.
                        continue;
                    }

                    // The checks below need a DecisionActivity, so any other process type is
                    // reported once and the node is skipped.
                    if (!(ebp instanceof DecisionActivity)) {
                        isOK = false;
                        addFailureEntry(checkReport, affectedElements, "ProcModelChecks.NoDecisionActivity");
                        continue;
                    }

                    DecisionActivity activity = (DecisionActivity) node.getExecutableBusinessProcess();

                    // Check 1: Is there at least one output parameter of type integer?
                    Collection<ProcessModelParameter> outParams = activity
                            .getParameters(ActivityConstants.AccessType.WRITE);
                    boolean haveIntParam = false;
                    // Only a mandatory, non-virtual INTEGER output counts. For example, an
                    // activity whose only integer output is optional still fails this check.
                    for (ProcessModelParameter param : outParams) {
                        if (param.getDataType() == ProcessConstants.AdeptDataType.INTEGER
                                && !param.isOptional() && !param.isVirtual()) {
                            haveIntParam = true;
                            break;
                        }
                    }
                    if (!haveIntParam) {
                        isOK = false;
                        addFailureEntry(checkReport, affectedElements, "ProcModelChecks.NoValidDecisionParameter");
                    }

                    // Check 2: Is the decision parameter defined?
                    ProcessModelParameter decisionParameter = activity.getDecisionParameter();
                    // Without a decision parameter the remaining checks would dereference null, so
                    // the node is skipped after reporting.
                    if (decisionParameter == null) {
                        isOK = false;
                        addFailureEntry(checkReport, affectedElements, "ProcModelChecks.NullDecisionParameter");
                        continue;
                    }

                    // Check 3: Is the decision parameter chosen from the set of output parameters?
                    if (!outParams.contains(decisionParameter)) {
                        isOK = false;
                        addFailureEntry(checkReport, affectedElements, "ProcModelChecks.NotInTheSet");
                    }

                    // Check 4: Is the decision parameter of type int?
                    if (decisionParameter.getDataType() != ProcessConstants.AdeptDataType.INTEGER) {
                        // The set, type, virtual and optional checks each report on their own, so
                        // one decision parameter can produce several failures.
                        isOK = false;
                        addFailureEntry(checkReport, affectedElements, "ProcModelChecks.NoTypeInteger");
                    }
                    //Check 5: Check whether the decision parameter is virtual
                    if (decisionParameter.isVirtual()) {
                        isOK = false;
                        addFailureEntry(checkReport, affectedElements, "ProcModelChecks.DecisionParameterNotVirtual");
                    }
                    //Check 6: Is the decision parameter mandatory?
                    if (decisionParameter.isOptional()) {
                        isOK = false;
                        addFailureEntry(checkReport, affectedElements, "ProcModelChecks.MandatoryDecisionParameter");
                    }
                    // Check 7: Is the decision parameter connected and its connector enabled?
                    int conn = node.getConnector(decisionParameter.getName(), ActivityConstants.AccessType.WRITE);

                    // A connector value of Integer.MIN_VALUE means the parameter has no connector.
                    // A connector listed among the template's unconnected WRITE connectors also
                    // fails. Either case skips the disabled check below.
                    if (!(Integer.MIN_VALUE != conn &&
                            !ArrayTools.contains(
                                    template.getUnconnectedConnectors(nodeID, ActivityConstants.AccessType.WRITE),
                                    conn))) {
                        isOK = false;
                        addFailureEntry(checkReport, affectedElements,
                                "ProcModelChecks.NoConnectorIdOutputParam", node, decisionParameter);
                        continue;
                    }

                    // A decision parameter whose connector is disabled for WRITE on this node is a
                    // failure as well.
                    if (ArrayTools.contains(
                            template.getDisabledConnectors(nodeID, ActivityConstants.AccessType.WRITE), conn)) {
                        isOK = false;
                        addFailureEntry(checkReport, affectedElements,
                                "ProcModelChecks.DecisionParameterDisabled", node, decisionParameter);
                    }
                    // Leaves the switch after all checks of this node have run.
                    break;

                default:
                    break;
            }
        }
        // False if any checked node produced at least one failure entry.
        return isOK;
    }

    /**
     * Adds one FAILURE entry under CHECK_ID with the global message provider. The args fill the
     * placeholders of the message key; most calls pass none.
     */
    private void addFailureEntry(CheckReport checkReport, URI[] affectedElements,
            String msgKey, LocalisedString... args) {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                affectedElements, msgKey, GlobalMessagesLoader.getProvider(), args);
    }
}
