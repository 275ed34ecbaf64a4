package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Change operation adding a system parameter (a parameter of the access type
 * {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}, through which a node reads or
 * provides system data) to a node. The parameter gets a free connector of the node; it is not
 * connected to a data element by this operation.
 */
public class AddNodeSystemParameter
{

  protected static final Logger logger           = LoggerTools.getLogger(AddNodeSystemParameter.class);

  private static final String   CHECK_ID         = "Add Node System Parameter";

  private static final String   MY_INSTANCE_NAME = "AddNodeSystemParameter";

  /**
   * @see #isPossible(Template, int, AccessType, ProcessModelParameter, CheckReport)
   */
  public static boolean isPossible(Template template, int nodeID, AccessType type, ProcessModelParameter parameter)
  {
    // Without a report only the result is given, no reason.
    return isPossible(template, nodeID, type, parameter, null);
  }

  /**
   * Checks whether the system parameter can be added:
   * <ul>
   * <li>The template contains a node with the given ID.</li>
   * <li>The access type is {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}.</li>
   * <li>A parameter is given and the node has no system parameter of this name and access type
   * yet.</li>
   * </ul>
   *
   * @param template
   *        the template
   * @param nodeID
   *        the ID of the node
   * @param type
   *        the access type of the parameter
   * @param parameter
   *        the parameter to add
   * @param checkReport
   *        an optional report receiving the reason of a failure
   * @return <code>true</code> if the parameter can be added
   */
  public static boolean isPossible(Template template, int nodeID, AccessType type, ProcessModelParameter parameter,
                                   CheckReport checkReport)
  {
    Node node = template.getNode(nodeID);
    if (node == null)
    {
      if (checkReport != null)
      {
        // No node exists to point at, so the report names no affected element.
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.GivenTemplateNotContainGivenIDNode", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(nodeID));
      }
      return false;
    }
    if (!isSystemAccessType(type))
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.AccessType", GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(type));
      }
      return false;
    }
    // A null parameter is reported under the same message as a duplicate, with a null name. Only
    // the same name with the same access type counts as a duplicate; the same name with the other
    // system type is allowed.
    if (parameter == null || node.getSystemParameter(parameter.getName(), type) != null)
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.NodeContainsSystemParameter", GlobalMessagesLoader.getProvider(), node,
            NonLocalisedString.nonLoc(null == parameter ? null : parameter.getName()));
      }
      return false;
    }
    return true;
  }

  /**
   * @see #isPossible(ChangeableInstance, int, AccessType, ProcessModelParameter, CheckReport)
   */
  public static boolean isPossible(ChangeableInstance instance, int nodeID, AccessType type, ProcessModelParameter parameter)
  {
    return isPossible(instance, nodeID, type, parameter, null);
  }

  /**
   * Checks whether the system parameter can be added to a node of an instance: besides the
   * conditions for templates, the node must not have started yet (not activated, activated or
   * activated suppressed).
   */
  public static boolean isPossible(ChangeableInstance instance, int nodeID, AccessType type, ProcessModelParameter parameter,
                                   CheckReport checkReport)
  {
    Template template = instance.getTemplate();
    // The state is only checked for an existing node; a missing node is reported by the template
    // check. A started node fails here before the other conditions are checked.
    if (template.getNode(nodeID) != null && !isUnstarted(instance, nodeID))
    {
      if (checkReport != null)
      {
        Node node = template.getNode(nodeID);
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.FalseStateOfNodeWithParameter", GlobalMessagesLoader.getProvider(), node,
            NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
      }
      return false;
    }
    return isPossible(template, nodeID, type, parameter, checkReport);
  }

  /**
   * Adds a system parameter to a node of a template.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, AccessType type,
                                      ProcessModelParameter parameter, UpdateManager updateManager)
  {
    // The cast selects the protected overload; without it this call would resolve to this more
    // specific method and recurse forever.
    performOperation(session, (ChangePrimitives) template, nodeID, type, parameter, updateManager);
  }

  /**
   * Adds a system parameter to a node of an instance.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, AccessType type,
                                      ProcessModelParameter parameter, UpdateManager updateManager)
  {
    // The cast selects the protected overload; without it this call would resolve to this method
    // itself.
    performOperation(session, (ChangePrimitives) instance, nodeID, type, parameter, updateManager);
  }

  /**
   * Adds a system parameter to a node of a template or an instance.
   * <p>
   * <strong>PRECONDITION:</strong> isPossible returns <code>true</code>.
   *
   * @param session
   *        the session of the caller
   * @param processGraph
   *        the changeable template or instance
   * @param nodeID
   *        the ID of the node
   * @param type
   *        the access type of the parameter, SYSTEM_READ or SYSTEM_WRITE
   * @param parameter
   *        the parameter to add
   * @param updateManager
   *        an optional update manager that is told about the change
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int nodeID, AccessType type,
                                         ProcessModelParameter parameter, UpdateManager updateManager)
  {
    // The arguments are checked again because callers may skip isPossible; a bad argument throws
    // before anything is changed.
    if (!isSystemAccessType(type))
    {
      throw new IllegalArgumentException("Only system parameters can be added, not parameters of access type " + type);
    }
    if (parameter == null)
    {
      throw new IllegalArgumentException("The parameter is null.");
    }
    Template template = getTemplate(processGraph);
    Node node = template.getNode(nodeID);
    if (node == null)
    {
      throw new IllegalArgumentException("No node with this ID exists: " + nodeID);
    }

    // A new set is built so the node's own set is not changed; a parameter equal to one already
    // there leaves the set unchanged.
    Set<ProcessModelParameter> parameters = new HashSet<>(node.getSystemParameters(type));
    parameters.add(parameter);

    logger.info("calling change primitive updateNode (" + getNodeProperty(type) + ")");
    // The node is replaced through a copy that differs only in the system parameters of this type;
    // the node property names what updateNode takes over.
    processGraph.updateNode(copyWithSystemParameters(node, type, parameters), getNodeProperty(type));

    if (updateManager != null)
    {
      // The node is looked up again so the event carries the node held by the template after the
      // update.
      updateManager.firePropertyChange(template.getNode(nodeID), getUpdateProperty(type));
      updateManager.firePropertyChange(template, ProcessProperties.PROCESS);
    }
  }

  /**
   * @return the template of a changeable template or instance
   */
  static Template getTemplate(ChangePrimitives processGraph)
  {
    if (processGraph instanceof ChangeableInstance)
    {
      return ((ChangeableInstance) processGraph).getTemplate();
    }
    // Anything that is not an instance must be a ChangeableTemplate, otherwise this cast throws
    // ClassCastException.
    return (ChangeableTemplate) processGraph;
  }

  /**
   * @return whether the access type is one of system parameters
   */
  static boolean isSystemAccessType(AccessType type)
  {
    return AccessType.SYSTEM_READ == type || AccessType.SYSTEM_WRITE == type;
  }

  /**
   * @return whether the node of the instance has not started yet
   */
  static boolean isUnstarted(ChangeableInstance instance, int nodeID)
  {
    NodeState state = instance.getNodeState(nodeID);
    // Only these three states count as not started; any other state, including null, blocks the
    // change.
    return state == NodeState.NS_NOT_ACTIVATED || state == NodeState.NS_ACTIVATED || state == NodeState.NS_ACTIVATED_SUPPR;
  }

  /**
   * @return the node property to update the system parameters of the access type
   */
  static NodeProperty getNodeProperty(AccessType type)
  {
    // Any type other than SYSTEM_READ maps to the write parameters, so the type must be checked
    // before.
    return AccessType.SYSTEM_READ == type ? NodeProperty.SYSTEM_READ_PARAMS : NodeProperty.SYSTEM_WRITE_PARAMS;
  }

  /**
   * @return the update manager property of the system parameters of the access type
   */
  static NodeProperties getUpdateProperty(AccessType type)
  {
    return AccessType.SYSTEM_READ == type ? NodeProperties.NODE_SYSTEM_READ_PARAMS : NodeProperties.NODE_SYSTEM_WRITE_PARAMS;
  }

  /**
   * Creates a temporary copy of a node (for {@link ChangePrimitives#updateNode}) that has the
   * given system parameters of the given access type and the current ones of the other type.
   */
  static Node copyWithSystemParameters(Node node, AccessType type, Set<ProcessModelParameter> parameters)
  {
    ProcessModelFactory pmf;
    try
    {
      pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
    }
    catch (ServiceNotKnownException snke)
    {
      // A missing process model factory is rethrown wrapped in RTServiceNotKnownException.
      throw new RTServiceNotKnownException(snke);
    }
    Map<AccessType, Set<ProcessModelParameter>> systemParameters = new EnumMap<>(AccessType.class);
    for (AccessType systemType : new AccessType[] { AccessType.SYSTEM_READ, AccessType.SYSTEM_WRITE })
    {
      // The given type gets the caller's new set; the other type gets a copy of the node's current
      // parameters, so they stay unchanged.
      systemParameters.put(systemType, systemType == type ? parameters : new HashSet<>(node.getSystemParameters(systemType)));
    }
    // The copy keeps the node's ID so updateNode changes this node and no other.
    return pmf.createNode(node.getID(), node.getName(), node.getDescription(), node.getStaffAssignmentRule(),
        node.getExecutableBusinessProcess(), node.isAutoStartEnabled(), node.getIconID(), node.getGroupName(),
        node.getGroupExecutionContext(), null, systemParameters, node.getSupportedPlugins(), node.getPluginDatas(),
        node.getUserAttributes());
  }
}
