package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Change operation removing a system parameter (access type {@link AccessType#SYSTEM_READ} or
 * {@link AccessType#SYSTEM_WRITE}) from a node. A data edge still connecting the parameter is
 * deleted with it.
 */
public class RemoveNodeSystemParameter
{

  protected static final Logger logger   = LoggerTools.getLogger(RemoveNodeSystemParameter.class);

  private static final String   CHECK_ID = "Remove Node System Parameter";

  /**
   * @see #isPossible(Template, int, AccessType, String, CheckReport)
   */
  public static boolean isPossible(Template template, int nodeID, AccessType type, String parameterName)
  {
    return isPossible(template, nodeID, type, parameterName, null);
  }

  /**
   * Checks whether the system parameter can be removed: the template contains the node, the
   * access type is a system one and the node has a system parameter of the name and type.
   *
   * @param template
   *        the template
   * @param nodeID
   *        the ID of the node
   * @param type
   *        the access type of the parameter
   * @param parameterName
   *        the name of the parameter
   * @param checkReport
   *        an optional report receiving the reason of a failure
   * @return <code>true</code> if the parameter can be removed
   */
  public static boolean isPossible(Template template, int nodeID, AccessType type, String parameterName, CheckReport checkReport)
  {
    Node node = template.getNode(nodeID);
    if (node == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.GivenTemplateNotContainNode", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(nodeID));
      }
      return false;
    }
    // Only SYSTEM_READ and SYSTEM_WRITE are accepted. Parameters of normal access types are not
    // handled by this operation.
    if (!AddNodeSystemParameter.isSystemAccessType(type))
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.AccessType", GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(type));
      }
      return false;
    }
    // A null name fails here, before the node is asked for the parameter.
    if (parameterName == null || node.getSystemParameter(parameterName, type) == null)
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.GivenSystemParameterNotExist", GlobalMessagesLoader.getProvider(), node,
            NonLocalisedString.nonLoc(parameterName));
      }
      return false;
    }
    return true;
  }

  /**
   * @see #isPossible(ChangeableInstance, int, AccessType, String, CheckReport)
   */
  public static boolean isPossible(ChangeableInstance instance, int nodeID, AccessType type, String parameterName)
  {
    return isPossible(instance, nodeID, type, parameterName, null);
  }

  /**
   * Checks whether the system parameter can be removed from a node of an instance: besides the
   * conditions for templates, the node must not have started yet.
   */
  public static boolean isPossible(ChangeableInstance instance, int nodeID, AccessType type, String parameterName,
                                   CheckReport checkReport)
  {
    Template template = instance.getTemplate();
    // The state is checked only for a node that exists. A missing node falls through so that the
    // template check reports that reason instead.
    if (template.getNode(nodeID) != null && !AddNodeSystemParameter.isUnstarted(instance, nodeID))
    {
      if (checkReport != null)
      {
        Node node = template.getNode(nodeID);
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.FalseStateOfNodeWithRemovedSystemParameter", GlobalMessagesLoader.getProvider(), node,
            NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
      }
      return false;
    }
    return isPossible(template, nodeID, type, parameterName, checkReport);
  }

  /**
   * Removes a system parameter from a node of a template.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, AccessType type,
                                      String parameterName, UpdateManager updateManager)
  {
    performOperation(session, (ChangePrimitives) template, nodeID, type, parameterName, updateManager);
  }

  /**
   * Removes a system parameter from a node of an instance.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, AccessType type,
                                      String parameterName, UpdateManager updateManager)
  {
    performOperation(session, (ChangePrimitives) instance, nodeID, type, parameterName, updateManager);
  }

  /**
   * Removes a system parameter from a node of a template or an instance. If the parameter is still
   * connected to a data element, the data edge is deleted first (with {@link DeleteDataEdge}). A
   * parameter the node does not have is ignored.
   *
   * @param session
   *        the session of the caller
   * @param processGraph
   *        the changeable template or instance
   * @param nodeID
   *        the ID of the node
   * @param type
   *        the access type of the parameter, SYSTEM_READ or SYSTEM_WRITE
   * @param parameterName
   *        the name of the parameter
   * @param updateManager
   *        an optional update manager that is told about the change
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int nodeID, AccessType type,
                                         String parameterName, UpdateManager updateManager)
  {
    // The type is checked before any lookup, so a wrong type throws even when isPossible was never
    // called.
    if (!AddNodeSystemParameter.isSystemAccessType(type))
    {
      throw new IllegalArgumentException("Only system parameters can be removed, not parameters of access type " + type);
    }
    Template template = AddNodeSystemParameter.getTemplate(processGraph);
    Node node = template.getNode(nodeID);
    if (node == null)
    {
      throw new IllegalArgumentException("No node with this ID exists: " + nodeID);
    }
    ProcessModelParameter parameter = node.getSystemParameter(parameterName, type);
    // A missing parameter is not an error. Nothing changes and no event is fired.
    if (parameter == null)
    {
      logger.fine(String.format("Node %d has no system parameter '%s' (%s); nothing to remove.", nodeID, parameterName, type));
      return;
    }

    // a connected parameter loses its data edge first, so no edge refers to a removed connector
    int connectorID = node.getConnector(parameterName, type);
    // Integer.MIN_VALUE means the parameter has no connector and therefore no data edge.
    if (Integer.MIN_VALUE != connectorID)
    {
      DataElement dataElement = template.getDataElement(nodeID, connectorID);
      // A data edge is deleted only if one with this access type exists for the connected element.
      if (dataElement != null && template.getDataEdge(nodeID, dataElement.getID(), type) != null)
      {
        logger.info("calling change operation delete data edge");
        DeleteDataEdge.performOperation(session, processGraph, node, dataElement, type, updateManager);
        // The node is read again because deleting the data edge changes it in the template.
        // Copying the old object below would write stale data back.
        node = template.getNode(nodeID);
      }
    }

    // Parameters are matched by name only within this access type, and those of other types are
    // left alone. The order of the remaining parameters is not kept.
    Set<ProcessModelParameter> parameters = new HashSet<>();
    for (ProcessModelParameter param : node.getSystemParameters(type))
    {
      if (!param.getName().equals(parameterName))
      {
        parameters.add(param);
      }
    }

    logger.info("calling change primitive updateNode (" + AddNodeSystemParameter.getNodeProperty(type) + ")");
    // Only the node property belonging to this access type is replaced.
    processGraph.updateNode(AddNodeSystemParameter.copyWithSystemParameters(node, type, parameters),
        AddNodeSystemParameter.getNodeProperty(type));

    if (updateManager != null)
    {
      // The node is read again so the event carries the updated node rather than the one before
      // updateNode.
      updateManager.firePropertyChange(template.getNode(nodeID), AddNodeSystemParameter.getUpdateProperty(type));
      updateManager.firePropertyChange(template, ProcessProperties.PROCESS);
    }
  }
}
