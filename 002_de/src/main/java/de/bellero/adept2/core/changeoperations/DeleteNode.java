package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Change operation deleting a node from a template or an instance. All data edges and edges of the
 * node are removed, and its control predecessor is connected to its control successor with the
 * edge that led into the node (so that e.g. the edge code of a decision is kept). Users delete
 * normal nodes only; other operations such as {@link DeleteBorderNodes} use the operation for the
 * border nodes of a block with a single branch and restore the block data of the remaining nodes
 * themselves.
 */
public class DeleteNode
{

  protected static final Logger logger   = LoggerTools.getLogger(DeleteNode.class);

  private static final String   CHECK_ID = "Delete Node";

  /**
   * @see #isPossible(Template, Node, CheckReport)
   */
  public static boolean isPossible(Template template, Node node)
  {
    return isPossible(template, node, null);
  }

  /**
   * Checks whether a node can be deleted from a template: the node must be given, be part of the
   * template and be a normal node (of type {@link NodeType#NT_NORMAL}).
   *
   * @param template
   *        the template
   * @param node
   *        the node to delete
   * @param checkReport
   *        an optional report receiving the reason of a failure
   * @return <code>true</code> if the node can be deleted
   */
  public static boolean isPossible(Template template, Node node, CheckReport checkReport)
  {
    if (node == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
            "ChangeOp.NotEnoughSelectedNodesSingleNodeIsNeeded", GlobalMessagesLoader.getProvider());
      }
      return false;
    }
    if (template.getNode(node.getID()) == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
            "ChangeOp.TemplateNotContainDeletedNode", GlobalMessagesLoader.getProvider(), node);
      }
      return false;
    }
    NodeType type = template.getNodeType(node.getID());
    if (type != NodeType.NT_NORMAL)
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeType") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.NodeNotOfTypeNTNormal", GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(type));
      }
      return false;
    }
    return true;
  }

  /**
   * @see #isPossible(ChangeableInstance, Node, CheckReport)
   */
  public static boolean isPossible(ChangeableInstance instance, Node node)
  {
    return isPossible(instance, node, null);
  }

  /**
   * Checks whether a node can be deleted from an instance: besides the conditions for templates,
   * the node must not have started (not activated, activated or activated suppressed).
   */
  public static boolean isPossible(ChangeableInstance instance, Node node, CheckReport checkReport)
  {
    Template template = instance.getTemplate();
    if (node != null && template.getNode(node.getID()) != null && !AddNodeSystemParameter.isUnstarted(instance, node.getID()))
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.DeletedNodeFalseState", GlobalMessagesLoader.getProvider(), node,
            NonLocalisedString.nonLoc(instance.getNodeState(node.getID())));
      }
      return false;
    }
    return isPossible(template, node, checkReport);
  }

  /**
   * Deletes a node from a template.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, UpdateManager updateManager)
  {
    // The node type is read here, while the node still exists, and handed on because the node is
    // gone by the time it would be needed again.
    performOperation(session, (ChangePrimitives) template, node, template.getNodeType(node.getID()), updateManager);
  }

  /**
   * Deletes a node from an instance.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, UpdateManager updateManager)
  {
    performOperation(session, (ChangePrimitives) instance, node, instance.getTemplate().getNodeType(node.getID()), updateManager);
  }

  /**
   * Deletes a node from a template or an instance.
   *
   * @param session
   *        the session of the caller
   * @param processGraph
   *        the changeable template or instance
   * @param node
   *        the node to delete
   * @param nodeType
   *        the type of the node (read by the caller while the node exists)
   * @param updateManager
   *        an optional update manager that is told about the change
   * @throws IllegalArgumentException
   *         if the node is the start or end node, is not part of the graph or has several control
   *         predecessors or successors (which could not be reconnected)
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node, NodeType nodeType,
                                         UpdateManager updateManager)
  {
    Template template = AddNodeSystemParameter.getTemplate(processGraph);
    if (node == null || template.getNode(node.getID()) == null)
    {
      throw new IllegalArgumentException("The node to delete is not part of the process graph: " + node);
    }
    if (nodeType == NodeType.NT_STARTFLOW || nodeType == NodeType.NT_ENDFLOW)
    {
      throw new IllegalArgumentException("The start and the end node of a process cannot be deleted.");
    }
    int nodeID = node.getID();
    int[] controlPreds = template.getPredByEdgeType(nodeID, EdgeType.ET_CONTROL);
    int[] controlSuccs = template.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL);
    // A single edge can only join one predecessor to one successor, so this throws before anything
    // is changed. Zero on either side is allowed, and then no reconnection happens.
    if (controlPreds.length > 1 || controlSuccs.length > 1)
    {
      throw new IllegalArgumentException(String.format(
          "Node %d (%s) has %d control predecessors and %d control successors and cannot be reconnected.", nodeID, nodeType,
          controlPreds.length, controlSuccs.length));
    }
    // The state is read before anything is removed because step 5 needs the deleted node's state
    // after the node is gone. It stays null for templates.
    NodeState formerState = (processGraph instanceof ChangeableInstance)
        ? ((ChangeableInstance) processGraph).getNodeState(nodeID) : null;

    // the neighbours to tell about their changed edges
    Set<Integer> predecessors = new LinkedHashSet<>();
    Set<Integer> successors = new LinkedHashSet<>();

    // 1. data edges (with identifier handling and events of the data elements)
    for (AccessType accessType : AccessType.values())
    {
      for (int dataElementID : template.getDataElementsForNode(nodeID, accessType))
      {
        DataElement dataElement = template.getDataElement(dataElementID);
        logger.info("calling change operation delete data edge (" + accessType + ")");
        // The node is fetched again on every call so that each data edge deletion gets the current
        // node object rather than the one from before the previous deletions.
        DeleteDataEdge.performOperation(session, processGraph, template.getNode(nodeID), dataElement, accessType, updateManager);
      }
    }

    // 2. edges; the edge leading into the node is kept for the reconnection
    Edge incoming = (controlPreds.length == 1) ? template.getEdge(controlPreds[0], nodeID, EdgeType.ET_CONTROL) : null;
    for (EdgeType edgeType : EdgeType.values())
    {
      for (int pred : template.getPredByEdgeType(nodeID, edgeType))
      {
        logger.info("calling change primitive removeEdge");
        processGraph.removeEdge(pred, nodeID, edgeType);
        // A self loop would make the node its own neighbour, and a deleted node must not be
        // notified.
        if (pred != nodeID)
        {
          predecessors.add(pred);
        }
      }
      for (int succ : template.getSuccByEdgeType(nodeID, edgeType))
      {
        logger.info("calling change primitive removeEdge");
        processGraph.removeEdge(nodeID, succ, edgeType);
        if (succ != nodeID)
        {
          successors.add(succ);
        }
      }
    }

    // 3. the node itself
    logger.info("calling change primitive removeNode");
    // The node is removed through the changeable template even when an instance is changed.
    getChangeableTemplate(processGraph).removeNode(nodeID);
    predecessors.remove(nodeID);
    successors.remove(nodeID);

    // 4. reconnect predecessor and successor
    if (controlPreds.length == 1 && controlSuccs.length == 1
        && template.getEdge(controlPreds[0], controlSuccs[0], EdgeType.ET_CONTROL) == null)
    {
      // A new plain control edge is used only when the node had no incoming edge.
      Edge edge = (incoming != null) ? incoming : ChangeOperationTools.createSimpleEdgeObject(session, EdgeType.ET_CONTROL);
      logger.info("calling change primitive addEdge");
      processGraph.addEdge(controlPreds[0], controlSuccs[0], edge);
    }

    // 5. in an instance, a successor waiting for the deleted (activated) node takes over its activation
    if (processGraph instanceof ChangeableInstance && controlSuccs.length == 1
        && (formerState == NodeState.NS_ACTIVATED || formerState == NodeState.NS_ACTIVATED_SUPPR))
    {
      ChangeableInstance instance = (ChangeableInstance) processGraph;
      int succ = controlSuccs[0];
      // The successor takes over the activated or activated suppressed state only if it is still
      // not activated and every control predecessor has completed or been skipped.
      if (instance.getNodeState(succ) == NodeState.NS_NOT_ACTIVATED && allPredecessorsDone(instance, template, succ))
      {
        instance.setNodeState(succ, formerState);
        if (updateManager != null)
        {
          ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, template.getNode(succ));
        }
      }
    }

    // Events are fired only after all changes are done, so listeners see the final graph. Each
    // neighbour is fired once because the sets drop duplicates.
    if (updateManager != null)
    {
      for (int pred : predecessors)
      {
        updateManager.firePropertyChange(template.getNode(pred), NodeProperties.NODE_OUT_EDGES);
      }
      for (int succ : successors)
      {
        updateManager.firePropertyChange(template.getNode(succ), NodeProperties.NODE_IN_EDGES);
      }
      updateManager.firePropertyChange(template, ProcessProperties.PROCESS);
    }
  }

  /**
   * @return whether all control predecessors of the node have completed or been skipped
   */
  private static boolean allPredecessorsDone(ChangeableInstance instance, Template template, int nodeID)
  {
    // A node without control predecessors counts as having all its predecessors done.
    for (int pred : template.getPredByEdgeType(nodeID, EdgeType.ET_CONTROL))
    {
      NodeState state = instance.getNodeState(pred);
      if (state != NodeState.NS_COMPLETED && state != NodeState.NS_SKIPPED)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * @return the changeable template of a changeable template or of a changeable instance
   */
  private static ChangeableTemplate getChangeableTemplate(ChangePrimitives processGraph)
  {
    Template template = AddNodeSystemParameter.getTemplate(processGraph);
    if (!(template instanceof ChangeableTemplate))
    {
      throw new IllegalStateException("The template of the instance is not changeable.");
    }
    return (ChangeableTemplate) template;
  }
}
