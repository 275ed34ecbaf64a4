/*
 * Validates deferred XOR split nodes of a template. Each such split must have no executable
 * business process and no read or write data access. The set that c_succ returns for it must not
 * contain its block end node, and every other node in that set must be a normal node. Each problem
 * is added to the report when one is given, and is always logged at INFO as a message localised
 * for Locale.ROOT. Any problem makes performCheck return false, including the one reported only as
 * a WARNING.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class DfrdXorCheck implements ProcessTemplateCheck {

    /**
     * Check name given to every report entry.
     */
    private static final String CHECK_ID = "Deferred XOR block check";
    /**
     * Logger looked up for the ProcessTemplateCheck interface, so messages appear under that
     * logger's name.
     */
    protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

        boolean ret = true;

        for (Node node : template.getNodes()) {

            int n = node.getID();
            // Only deferred XOR splits are examined; every other node type is skipped.
            if (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT != template.getNodeType(n))
                continue;

            ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
            // A process on the split is reported with its type as message argument. The entry is
            // only a WARNING but still makes the result false.
            if (null != ebp) {
                String msg = "ProcModelChecks.RemoveSplitNode"; //$NON-NLS-1$
                if(checkReport!=null) {
                    URI[] affectedElem = new URI[] {
                            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node),
                            };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.WARNING, affectedElem, msg, GlobalMessagesLoader.getProvider(),
                            node, NonLocalisedString.nonLoc(ebp.getType()));
                }
                // Localised and logged even without a report, so checkReport may be null at this
                // call.
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, NonLocalisedString.nonLoc(ebp.getType()));
                logger.info(msg);
                ret = false;
            }

            int[] read = template.getDataElementsForNode(n, ActivityConstants.AccessType.READ);
            int[] write = template.getDataElementsForNode(n, ActivityConstants.AccessType.WRITE);
            // One entry covers both kinds of access, and read access takes priority. For example,
            // 2 reads and 1 write give RemoveReadDataAccess with the count 2, and the write is not
            // mentioned.
            if (read.length > 0 || write.length > 0) {
                String msg = read.length > 0 ? "ProcModelChecks.RemoveReadDataAccess" //$NON-NLS-1$
                        : "ProcModelChecks.RemoveWriteDataAccess"; //$NON-NLS-1$
                if(checkReport!=null) {
                    URI[] affectedElem = new URI[] {
                            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node),
                            };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElem, msg, GlobalMessagesLoader.getProvider(),
                            node, read.length > 0 ? NonLocalisedString.nonLoc(read.length) : NonLocalisedString.nonLoc(write.length));
                }
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node, read.length > 0 ? NonLocalisedString.nonLoc(read.length) : NonLocalisedString.nonLoc(write.length));
                logger.info(msg);
                ret = false;
            }

            // End node of the block opened by this split. It is used for the empty-branch check
            // and is skipped in the successor loop.
            int blockEndNodeID = template.getNodeCorrespondingBlockNodeID(n);
            Set<Integer> c_succ = ProcessGraphPredicates.c_succ(template, n);
            // If the block end node is in the split's c_succ set, the split is reported as having
            // an empty branch.
            if (c_succ.contains(blockEndNodeID)) {
                String msg = "ProcModelChecks.EmptyBranch"; //$NON-NLS-1$
                if(checkReport!=null) {
                    URI[] affectedElem = new URI[] {
                            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node),
                            };
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElem, msg, GlobalMessagesLoader.getProvider(),
                            node);
                }
                msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, node);
                logger.info(msg);
                ret = false;
            }

            // Each node in c_succ except the block end must be of type NT_NORMAL. Any other type
            // is reported on that successor node itself, not on the split.
            for (int succ : c_succ) {

                if (blockEndNodeID == succ)
                    continue;

                ProcessConstants.NodeType succType = template.getNodeType(succ);
                if (succType != ProcessConstants.NodeType.NT_NORMAL) {
                    Node succNode = template.getNode(succ);
                    String msg = "ProcModelChecks.NodeWithActivity"; //$NON-NLS-1$
                    if(checkReport!=null) {
                        URI[] affectedElem = new URI[] {
                                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succNode),
                                };
                        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElem, msg, GlobalMessagesLoader.getProvider(),
                                succNode);
                    }
                    msg = LocalisedCheckReport.getLocalisedMessage(msg, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkReport, succNode);
                    logger.info(msg);
                    ret = false;
                }
            }
        }
        // True only when no deferred XOR split produced any entry.
        return ret;
    }
}
