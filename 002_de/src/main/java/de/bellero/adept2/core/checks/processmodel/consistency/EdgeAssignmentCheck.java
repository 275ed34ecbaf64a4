/*
 * Checks that the decision IDs of each XOR split's decision activity are spread over the split's
 * outgoing control edges, so that each ID belongs to exactly one edge. For each such split it
 * collects all decision IDs. It then walks the codes of the control edges plus one extra code,
 * removing the IDs each code claims from a set of still-unassigned IDs. IDs claimed twice and
 * unknown IDs are reported during the walk, and IDs left at the end are reported as having no
 * edge. An edge without IDs gives only a WARNING and does not change the result.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.GlobalMessagesLoader;

public class EdgeAssignmentCheck implements ProcessTemplateCheck {


    /**
     * Check name passed with every report entry.
     */
    protected static final String CHECK_ID  = "Edge assigment consistency check.";


    public EdgeAssignmentCheck() {
    }


    @Override
    public boolean performCheck(Template template, NodeRelations nodeRelations, CheckReport checkReport) {

        // These working collections are shared across all splits. The unassigned set and the list
        // of all IDs are cleared per split, and the assigned list per edge code, so one split's
        // results never carry into the next.
        Set<Long> unassignedIDs = new HashSet<Long>();
        List<Long> assignedIDs = new ArrayList<Long>();
        List<Long> allIDs = new ArrayList<Long>();
        boolean result = true;

        for (Node node : template.getNodes()) {

            int nodeID = node.getID();
            if (ProcessConstants.NodeType.NT_XOR_SPLIT == template.getNodeType(nodeID)) {

                if (node.getExecutableBusinessProcess() != null
                        && node.getExecutableBusinessProcess() instanceof DecisionActivity) {

                    DecisionActivity activity = (DecisionActivity) node.getExecutableBusinessProcess();

                    // Only activities whose type is exactly DECISION_ACTIVITY are checked;
                    // DecisionActivity instances with another type are skipped.
                    if (activity.getType() != EBPType.DECISION_ACTIVITY) {
                        continue;
                    }

                    // getBase is called on the report without a null check, so checkReport must
                    // not be null.
                    URI[] affectedElements = new URI[] {
                            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "branchID"), //$NON-NLS-1$
                    };
                    unassignedIDs.clear();
                    try {
                        allIDs.clear();
                        addLongArrayToCollection(activity.getDecisionIDs(), allIDs);
                        unassignedIDs.addAll(allIDs);

                        // One code per outgoing control edge, read from the edge between the split
                        // and each of its control successors.
                        List<Long> edgeCodes = new ArrayList<Long>();
                        for (int succ : template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL)) {
                            Edge edge = template.getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_CONTROL);
                            edgeCodes.add(Long.valueOf(edge.getEdgeCode()));
                        }
                        // Extra code without an own edge; it may have no decision IDs assigned
                        edgeCodes.add(Long.valueOf(Long.MIN_VALUE));

                        // Check that all existing decision ids of the decision activity are assigned to exactly one edge.
                        for (long edgeCode : edgeCodes) {

                            assignedIDs.clear();
                            addLongArrayToCollection(activity.getDecisionID(edgeCode), assignedIDs);

                            // An edge with no IDs is only a WARNING and leaves the result
                            // unchanged. The extra Long.MIN_VALUE code with no IDs takes the else
                            // branch, where an empty list changes nothing.
                            if (assignedIDs.size() == 0 && edgeCode != Long.MIN_VALUE) {
                                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.WARNING,
                                        affectedElements, "ProcModelChecks.NoDecisionID", GlobalMessagesLoader.getProvider(), //$NON-NLS-1$
                                        NonLocalisedString.nonLoc(edgeCode));
                            } else {
                                // An assigned ID missing from the unassigned set was either
                                // claimed by an earlier code or never existed. Example: IDs
                                // {0,1,2}, edge A claims {0,1}, edge B claims {1}. When B is
                                // processed the unassigned set is {2}, so ID 1 is reported as
                                // MultipleEdges, and 2 is later reported as NoEdge.
                                if (!unassignedIDs.containsAll(assignedIDs)) {
                                    Set<Long> doublyAssigned = new HashSet<Long>(assignedIDs);
                                    doublyAssigned.removeAll(unassignedIDs);
                                    for (Long id : doublyAssigned) {
                                        // An ID not among the activity's decision IDs is reported
                                        // as unknown, with the edge code rather than the ID as the
                                        // message argument.
                                        if (allIDs.contains(id))
                                            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                                                    affectedElements,
                                                    "ProcModelChecks.MultipleEdges", GlobalMessagesLoader.getProvider(), //$NON-NLS-1$
                                                    NonLocalisedString.nonLoc(id));
                                        else
                                            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                                                    affectedElements,
                                                    "ProcModelChecks.UnknownDecisionID", GlobalMessagesLoader.getProvider(), //$NON-NLS-1$
                                                    NonLocalisedString.nonLoc(edgeCode));
                                    }
                                    result = false;
                                }
                                // Removing after the check means an ID is accepted for the first
                                // code that claims it, in edge order, and flagged for every later
                                // code.
                                unassignedIDs.removeAll(assignedIDs);
                            }
                        }

                        // Check that there are no remaining unassigned decision ids.
                        if (unassignedIDs.size() > 0) {
                            // Each remaining ID gets its own NoEdge failure.
                            for (Long id : unassignedIDs) {
                                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                                        affectedElements,
                                        "ProcModelChecks.NoEdge", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(id)); //$NON-NLS-1$
                            }
                            result = false;
                        }

                    } catch (Exception e) {
                        // Any exception while reading this split's IDs or edges becomes a
                        // GeneralError failure with the exception as argument. The loop then
                        // continues with the next node.
                        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                                affectedElements,
                                "ProcModelChecks.GeneralError", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(e)); //$NON-NLS-1$
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Appends every value of the array. A null array adds nothing, so a null from the activity
     * counts as no IDs.
     */
    private void addLongArrayToCollection(long[] array, Collection<Long> coll) {
        if (array != null) {
            for (long value : array) {
                coll.add(value);
            }
        }
    }
}
