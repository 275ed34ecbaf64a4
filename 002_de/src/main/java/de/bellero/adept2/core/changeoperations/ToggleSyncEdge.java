package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.core.changeoperations.ChangeOperationTools.fireNodeStateChangedEvent;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_IN_EDGES;
import static de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties.NODE_OUT_EDGES;
import static de.bellero.adept2.model.common.LocalisedCheckReport.addLocalisedReportEntry;
import static de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools.getBlockIdentifier;
import static de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools.getNodeIdentifier;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * This class enables the user the ability to add/remove sync edges dynamically
 * and ad hoc. It is assumed, that the user selected exactly two nodes in the
 * process template. After that the user can call this change operation to
 * create a sync edge from the first selected to the second selected node. If
 * the edge already exists, it will be removed.
 *
 */
public class ToggleSyncEdge {

    protected static final Logger logger = LoggerTools.getLogger(ToggleSyncEdge.class);

    private static final String CHECK_ID = "Toggle Sync Edge";

    //-- template checks  ------------------------------------------------
    /**
     * Returns true if it is possible to toggle a sync edge between the given
     * nodes.
     *
     * @param template Template
     * @param pred Predecessor
     * @param succ Successor
     * @return true iff the operation is possible to be executed
     */
    public static boolean isPossible(Template template, Node pred, Node succ) {
        return isPossible(template, pred, succ, null);
    }

    /**
     * Returns true if it is possible to toggle a sync edge between the given
     * nodes.
     *
     * @param template Template
     * @param pred Predecessor
     * @param succ Successor
     * @param report Can be {@code null}
     * @return true iff the operation is possible to be executed, false
     * otherwise
     */
    public static boolean isPossible(Template template, Node pred, Node succ, CheckReport report) {

        // Do not perform unreasonable tasks :)
        if (!enoughParameter(pred, succ, template, report)) {
            return false;
        }

        //if there is a sync edge between the given nodes, it should be removed
        if (template.getEdge(pred.getID(), succ.getID(), EdgeType.ET_SYNC) != null) {
            return true;
        }

        // it is impossible to add a sync edge between a pair of nodes when
        // the predecessor and successor node are the same
        if (pred.getID() == succ.getID()) {
            if (report != null) {
                URI node1 = getNodeIdentifier(report.getBase(), pred);
                URI node2 = getNodeIdentifier(report.getBase(), succ);
                URI[] affectedElements = {node1, node2};
                addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.GivenNodesAreEqual", GlobalMessagesLoader.getProvider(), pred, succ);
            }
            return false;
        }

        // it is impossible to add a sync edge between two nodes when
        // the predecessor and successor node are on the same branch
        if (template.getNodeBranchID(pred.getID()) == template.getNodeBranchID(succ.getID())) {
            if (report != null) {
                URI node1 = getNodeIdentifier(report.getBase(), pred, "branchID");
                URI node2 = getNodeIdentifier(report.getBase(), succ, "branchID");
                URI[] affectedElements = {node1, node2};
                addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.GivenNodesSameBranch", GlobalMessagesLoader.getProvider(), pred, succ);
            }
            return false;
        }

        // it is impossible to add / remove a sync edge between 
        // n.1) a pair of flow start/end nodes
        if (template.getNodeType(pred.getID()) == NodeType.NT_STARTFLOW
                || template.getNodeType(pred.getID()) == NodeType.NT_ENDFLOW
                || template.getNodeType(succ.getID()) == NodeType.NT_STARTFLOW
                || template.getNodeType(succ.getID()) == NodeType.NT_ENDFLOW) {
            if (report != null) {
                URI node1 = getNodeIdentifier(report.getBase(), pred, "NodeType");
                URI node2 = getNodeIdentifier(report.getBase(), succ, "NodeType");
                URI[] affectedElements = {node1, node2};
                addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.GivenNodesIllegalType", GlobalMessagesLoader.getProvider(), pred, succ);
            }
            return false;
        }

        // n.2) it is impossible to add / remove sync edge between a pair of loop start/end nodes
        if (template.getNodeType(pred.getID()) == NodeType.NT_STARTLOOP
                || template.getNodeType(pred.getID()) == NodeType.NT_ENDLOOP) {
            if (report != null) {
                URI node1 = getNodeIdentifier(report.getBase(), pred, "NodeType");
                URI node2 = getNodeIdentifier(report.getBase(), succ, "NodeType");
                URI[] affectedElements = {node1, node2};
                addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.GivenNodesIllegalType", GlobalMessagesLoader.getProvider(), pred, succ);
            }
            return false;
        }

        // it is impossible to add a sync edge between two nodes if there
        // a sync edge in backward direction
        if (template.getEdge(succ.getID(), pred.getID(), EdgeType.ET_SYNC) != null) {
            if (report != null) {
                URI edge = ProcessElementIdentifierTools.getEdgeIdentifier(report.getBase(), succ, pred, EdgeType.ET_SYNC);
                URI[] affectedElements = {edge};
                addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.SyncEdgeBetwGivenNodesLeadsToACycle", GlobalMessagesLoader.getProvider(), pred, succ);
            }
            return false;
        }

        // Check if there is a transitive control edge between the given nodes forming an AND structure
        // First: Which nodes are and split nodes of pred?
        Map<Integer, Integer> predSplitIDs = new HashMap<Integer, Integer>();
        // Walks from pred up through its enclosing split nodes until the start-flow node,
        // recording for each branch ID the node reached under it. The later walk from succ looks
        // up these branch IDs to find the nearest shared split.
        int splitNode = pred.getID();

        do {
            // If two steps share a branch ID, the later, outer node overwrites the earlier one.
            // The walk stops before the start-flow node is itself recorded.
            predSplitIDs.put(template.getNodeBranchID(splitNode), splitNode);
            splitNode = template.getNodeSplitNodeID(splitNode);
        } while (template.getNodeType(splitNode) != NodeType.NT_STARTFLOW);

        // *get the loop edges
        Set<StructuredEdge> loopEdges = template.getEdgeStructure(ProcessConstants.EdgeType.ET_LOOP);

        // * for each loop edge: 
        for (StructuredEdge lEdge : loopEdges) {

            int loopEndTopID = template.getNodeTopologicalID(lEdge.getSourceNodeID());
            int loopStartTopID = template.getNodeTopologicalID(lEdge.getDestinationNodeID());

            // Topological IDs order nodes along control flow, so a node lies strictly inside a
            // loop block when its ID is greater than the loop start's and less than the loop
            // end's. These two values do not depend on the loop edge and are the same on every
            // pass.
            int srcTopID = template.getNodeTopologicalID(pred.getID());
            int destTopID = template.getNodeTopologicalID(succ.getID());

            // n.3)  bounderies of loop block
            // - The source node is inside a loop block and the destination node outside ...
            if (srcTopID > loopStartTopID && srcTopID < loopEndTopID) {
                // The destination may equal the loop start or end and still count as inside,
                // because this range test is inclusive while the test on the source is strict. A
                // source inside the loop may therefore sync to the block's own boundary nodes.
                if (!(destTopID >= loopStartTopID && destTopID <= loopEndTopID)) {
                    if (report != null) {
                        Node lStart = template.getNode(lEdge.getDestinationNodeID());
                        Node lEnd = template.getNode(lEdge.getSourceNodeID());
                        URI node1 = getNodeIdentifier(report.getBase(), pred);
                        URI node2 = getNodeIdentifier(report.getBase(), succ);
                        URI block = getBlockIdentifier(report.getBase(), lStart, lEnd);
                        URI[] affectedElements = {node1, node2, block};
                        addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.SyncEdgeBetwGivenNodesCrossesBoundariesOfLoopBlock", GlobalMessagesLoader.getProvider(), pred, succ, lStart, lEnd);
                    }
                    return false;
                }
            } // - The source node is outside a loop block and the dest. node is inside
            // pre condition: we are not inside a loop
            else if (destTopID > loopStartTopID && destTopID < loopEndTopID) {
                if (report != null) {
                    Node lStart = template.getNode(lEdge.getDestinationNodeID());
                    Node lEnd = template.getNode(lEdge.getSourceNodeID());
                    URI node1 = getNodeIdentifier(report.getBase(), pred);
                    URI node2 = getNodeIdentifier(report.getBase(), succ);
                    URI block = getBlockIdentifier(report.getBase(), lStart, lEnd);
                    URI[] affectedElements = {node1, node2, block};
                    addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.SyncEdgeBetwGivenNodesCrossesBoundariesOfLoopBlock", GlobalMessagesLoader.getProvider(), pred, succ, lStart, lEnd);
                }
                return false;
            }
        }

        // If there is an identical split node in the succ split tree, we are on the same AND branch and it's
        // not allowed to add an edge
        splitNode = succ.getID();
        boolean splitNodeFound = false;

        do {
            // The first branch ID that both walks share marks the innermost point where the two
            // split trees meet. Only that first match is examined, because the loop breaks or
            // returns on it.
            if (predSplitIDs.containsKey(template.getNodeBranchID(splitNode))) {
                // When the nodes reached on the shared branch differ, one node precedes the other
                // along a single control path, so a sync edge would only duplicate or invert
                // control flow.
                if (splitNode != predSplitIDs.get(template.getNodeBranchID(splitNode))) {
                    if (report != null) {
                        String message;
                        // we have to differentiate between
                        //      pred --control--> succ
                        // and
                        //      succ --control--> pred
                        if (template.isTransPredOf(pred.getID(), succ.getID(), EdgeType.ET_CONTROL)) {
                            message = "ChangeOp.NodeIsPredOfSuccNode";
                        } else {
                            message = "ChangeOp.NodeIsSuccOfSuccNode";
                        }
                        URI node1 = getNodeIdentifier(report.getBase(), pred);
                        URI node2 = getNodeIdentifier(report.getBase(), succ);
                        URI[] affectedElements = {node1, node2};
                        addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, message, GlobalMessagesLoader.getProvider(), pred, succ);
                    }
                    return false;
                }

                // Are the predecessor and successor nodes on the same AND split branch? If so, no control connection exists, but a sync edge would lead to deadlock
                // (assumed that predecessor is not an AND split)
                if (!template.getNodeType(splitNode).equals(NodeType.NT_AND_SPLIT) || splitNode == pred.getID()) {
                    if (report != null) {
                        URI[] affectedElements = {getNodeIdentifier(report.getBase(), template.getNode(splitNode), "NodeType"),};
                        addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.SplitNodeMustBeOfTypeAndSplit", GlobalMessagesLoader.getProvider(), pred, template.getNode(splitNode), NonLocalisedString.nonLoc(template.getNodeType(splitNode)));
                    }
                    return false;
                }
                splitNodeFound = true;
                break;
            }

            splitNode = template.getNodeSplitNodeID(splitNode);
        } while (template.getNodeType(splitNode) != NodeType.NT_STARTFLOW);

        // No common AND split node found?
        if (!splitNodeFound) {
            if (report != null) {
                URI[] affectedElements = {getNodeIdentifier(report.getBase(), pred), getNodeIdentifier(report.getBase(), succ)};
                addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.NodesNotHaveAndSplitNode", GlobalMessagesLoader.getProvider(), pred, succ);
            }
            return false;
        }

        // Check if there is a transitive control edge between the given nodes, in which case a deadlock would be introduced
        // (check needed as we know now that there is an AND split: we are between two branches, in which case the path we are looking for would not be found)
        if (template.isTransPredOf(pred.getID(), succ.getID(), EdgeType.ET_CONTROL, EdgeType.ET_SYNC)) {
            if (report != null) {
                URI[] affectedElements = {getNodeIdentifier(report.getBase(), pred), getNodeIdentifier(report.getBase(), succ)};
                addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.SyncEdgeBetwGivenNodesLeadsToADeadlock", GlobalMessagesLoader.getProvider(), pred, succ);
            }
            return false;
        }

        return true;
    }

    // ------------------------ instance checks  --------------------------------
    /**
     * Returns true if it is possible to toggle a sync edge between the given
     * nodes at runtime.
     *
     * @param instance Instance
     * @param pred Predecessor
     * @param succ Successor
     * @return true iff the operation is possible to be executed
     */
    public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ) {
        return isPossible(instance, pred, succ, null);
    }

    /**
     * Returns true if it is possible to toggle a sync edge between the given
     * nodes at runtime.
     *
     * @param instance Instance
     * @param pred Predecessor
     * @param succ Successor
     * @param report Can be {@code null}
     * @return true iff the operation is possible to be executed
     */
    public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ, CheckReport report) {
        // Do not perform unreasonable tasks :)
        if (!enoughParameter(pred, succ, instance.getTemplate(), report)) {
            return false;
        }

        // This is fetched after enoughParameter, which already received the same template.
        Template template = instance.getTemplate();

        // for sync edge insertions / deletions target node should have a "suited" state
        if (instance.getNodeState(succ.getID()) != NodeState.NS_ACTIVATED
                && instance.getNodeState(succ.getID()) != NodeState.NS_ACTIVATED_SUPPR
                && instance.getNodeState(succ.getID()) != NodeState.NS_NOT_ACTIVATED) {
            if (report != null) {
                URI[] affectedElements = {getNodeIdentifier(report.getBase(), succ, "NodeState")};
                addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE,
                        affectedElements,
                        "ChangeOp.FalseStateOfNodeTargetForSyncEdge",
                        GlobalMessagesLoader.getProvider(), succ, NonLocalisedString.nonLoc(instance.getNodeState(succ.getID())));
            }
            return false;
        }

        // After the state check, the same structural rules as for templates are applied to the
        // instance's template.
        return isPossible(template, pred, succ, report);
    }

    // ------- operations on template used in template editor ------------------
    /**
     * Applies the necessary change to the given process template. The change
     * operation ensures consistency of the changed template.
     *
     * <p>PRE:       template, pred != null
     * <p>POST:    Template is modified consistently.</p>
     *
     * @param identityToken Id.Token
     * @param template Template on which the change operation should be
     * performed
     * @param pred Predecessor
     * @param succ Successor
     */
    public static void performOperation(SessionToken identityToken, ChangeableTemplate template, Node pred, Node succ) {
        performOperation(identityToken, template, pred, succ, null);
    }

    /**
     * Applies the necessary change to the given process template. The change
     * operation ensures consistency of the changed template.
     *
     * <p>PRE:       template, pred != null
     * <p>POST:    Template is modified consistently.</p>
     *
     * @param identityToken Id.Token
     * @param template Template on which the change operation should be
     * performed
     * @param pred Predecessor
     * @param succ Successor
     * @param change The UpdateManager to fire the change events to, or
     * {@code null} to suppress fire the events
     */
    public static void performOperation(SessionToken identityToken, ChangeableTemplate template, Node pred, Node succ, UpdateManager change) {

        // This cast chooses the protected overload that does the shared work, instead of recursing
        // into this method.
        performOperation(identityToken, (ChangePrimitives) template, pred, succ, change);
    }
    // ------- operations on running instances ---------------------------------

    /**
     * Applies the necessary change to the given process template / process
     * instance. The change operation ensures consistency of the changed
     * instance.
     *
     * <p>PRE:       instance, pred, succ != null
     * <p>PRE:       template is consistent
     * <p>POST:    Instance is modified consistently.</p>
     *
     * @param identityToken Id.Token
     * @param instance Instance on which the change operation should be
     * performed
     * @param pred Predecessor
     * @param succ Successor
     */
    public static void performOperation(SessionToken identityToken, ChangeableInstance instance, Node pred, Node succ) {
        performOperation(identityToken, instance, pred, succ, null);
    }

    /**
     * Applies the necessary change to the given process template / process
     * instance. The change operation ensures consistency of the changed
     * instance.
     *
     * <p>PRE:       instance, pred, succ != null
     * <p>PRE:       template is consistent
     * <p>POST:    Instance is modified consistently.</p>
     *
     * @param identityToken Id.Token
     * @param instance Instance on which the change operation should be
     * performed
     * @param pred Predecessor
     * @param succ Successor
     * @param change The UpdateManager to fire the change events to, or
     * {@code null} to suppress fire the events
     */
    public static void performOperation(SessionToken identityToken, ChangeableInstance instance, Node pred, Node succ, UpdateManager change) {
        // perform "sync edge deletion/insertion" at instance-level ..
        performOperation(identityToken, (ChangePrimitives) instance, pred, succ, change);

        // .. and at node-level ...
        // Set node state of target of toggled sync edge to "NS_NOT_ACTIVATED"
        instance.setNodeState(succ.getID(), NodeState.NS_NOT_ACTIVATED);

        // post event 
        if (change != null) {
            fireNodeStateChangedEvent(change, instance, succ);
        }

    }
    // -- now the code for the change operation itself

    /**
     * Adds a sync edge between pred and succ to the process template / the
     * instance's template or removes it if it already exists.
     *
     * @param identityToken Id.Token
     * @param processGraph ProcessGraph in which the edge should be toggled
     * @param pred Predecessor
     * @param succ Successor
     * @param change The UpdateManager to fire the change events to, or
     * {@code null} to suppress fire the events
     */
    protected static void performOperation(SessionToken identityToken, ChangePrimitives processGraph, Node pred, Node succ, UpdateManager change) {

        Template template;
        // Instances keep their graph in a template of their own, so the existence test below has
        // to read that template rather than the instance object. Any other processGraph is cast to
        // ChangeableTemplate, which throws ClassCastException if it is neither type.
        if (processGraph instanceof ChangeableInstance) {
            template = ((ChangeableInstance) processGraph).getTemplate();
        } else {
            template = (ChangeableTemplate) processGraph;
        }

        //if there is a sync edge between the given nodes, it should be removed
        if (template.getEdge(pred.getID(), succ.getID(), EdgeType.ET_SYNC) != null) {
            processGraph.removeEdge(pred.getID(), succ.getID(), EdgeType.ET_SYNC);
        } else {
            Edge newSyncEdge = ChangeOperationTools.createSimpleEdgeObject(identityToken, EdgeType.ET_SYNC);
            logger.info("calling ChangePrimitive addEdge");
            processGraph.addEdge(pred.getID(), succ.getID(), newSyncEdge);
        }

        // fire events, if applicable
        if (change != null) {
            change.firePropertyChange(pred, NODE_OUT_EDGES);
            change.firePropertyChange(succ, NODE_IN_EDGES);
        }
    }

    /**
     * Only two nodes should be given: the source and destination of the sync
     * edge.
     */
    private static boolean enoughParameter(Node pred, Node succ, Template template, CheckReport report) {
        // The report entries here carry no affected elements, since there is no node to point at,
        // or the node is not part of the template.
        if (pred == null || succ == null) {
            if (report != null) {
                addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, new URI[]{}, "ChangeOp.NotEnoughSelectedNodesSyncEdgeStartAndEndAreNeeded", GlobalMessagesLoader.getProvider());
            }
            return false;
        }
        // The nodes are looked up by ID, so node objects from another graph pass only if their IDs
        // exist in this template.
        if (template.getNode(pred.getID()) == null || template.getNode(succ.getID()) == null) {
            if (report != null) {
                addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, new URI[]{}, "ChangeOp.TemplateNotContainSourceNodes", GlobalMessagesLoader.getProvider());
            }
            return false;
        }
        return true;
    }
}
