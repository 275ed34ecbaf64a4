package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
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
 * This class implements the change operation delete data edge which removes a data edge between a node and a data element.
 */
public class DeleteDataEdge
{

  private static final String MY_INSTANCE_NAME = "DeleteDataEdge";

  protected static final Logger logger = LoggerTools.getLogger(DeleteDataEdge.class);

  /**
   * Variable containing the check id for user notification
   */
  private static final String CHECK_ID = "Delete Data Edge. Type: ";

  /**
   * Checks, whether a delete data edge operation between a node and a data element is possible.
   *
   * @param template
   *        The template in which the data edge should be deleted.
   * @param node
   *        The node from which the data edge should be deleted.
   * @param dataElement
   *        The data element to whom the data edge should be deleted.
   * @param type
   *        Defines the access type of the data edge.
   * @return true, if it is possible to delete the data edge.
   */
  public static boolean isPossible(Template template, Node node, DataElement dataElement, AccessType type)
  {
    return isPossible(template, node, dataElement, type, null);
  }

  /**
   * Checks, whether a delete data edge operation between a node and a data element is possible.
   *
   * @param template
   *        The template in which the data edge should be deleted.
   * @param node
   *        The node from which the data edge should be deleted.
   * @param dataElement
   *        The data element to whom the data edge should be deleted.
   * @param type
   *        Defines the access type of the data edge.
   * @param checkReport
   *        A report, in which SUCCESS or FAILURE appear depending on the operation's success and further information.
   * @return true, if it is possible to delete the data edge.
   */
  public static boolean isPossible(Template template, Node node, DataElement dataElement, AccessType type, CheckReport checkReport)
  {
    // The check ID carries the access type, so failures for different edge kinds can be told apart
    // in the report.
    String check_ID = CHECK_ID + type;
    if (!enoughParameter(node, dataElement, type, template, checkReport))
    {
      return false;
    }

    // The edge only exists if the data element is among those the node accesses with exactly this
    // access type; the same pair linked with a different type does not count.
    for (int dataElementID : template.getDataElementsForNode(node.getID(), type))
    {
      if (dataElementID == dataElement.getID())
      {
        boolean ret = true;
        // Deleting an edge at the end node also removes a process output parameter, so the
        // template must allow its output parameters to be updated.
        if (template.getNodeType(node.getID()).equals(NodeType.NT_ENDFLOW))
        {
          ret = UpdateTemplate.isPossible(template.getID(), checkReport, TemplateProperty.OUTPUT_PARAMETER);
        }
        return ret;
      }
    }
    // Reached only when no edge of the given type exists between the node and the data element;
    // the report entry names the missing edge kind.
    if (checkReport != null)
    {
      URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node),
          ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement) };
      switch (type)
      {
        case SYSTEM_READ:
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, check_ID, ResultType.FAILURE, affectedElements,
              "ChangeOp.NoReadingSystemDataEdge", GlobalMessagesLoader.getProvider(), node, dataElement);
          break;
        case READ:
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, check_ID, ResultType.FAILURE, affectedElements,
              "ChangeOp.NoReadingDataEdge", GlobalMessagesLoader.getProvider(), node, dataElement);
          break;
        case SYSTEM_WRITE:
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, check_ID, ResultType.FAILURE, affectedElements,
              "ChangeOp.NoWritingSystemDataEdge", GlobalMessagesLoader.getProvider(), node, dataElement);
          break;
        case WRITE:
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, check_ID, ResultType.FAILURE, affectedElements,
              "ChangeOp.NoWritingDataEdge", GlobalMessagesLoader.getProvider(), node, dataElement);
          break;
        // Reached for an access type without its own case; this is reported as an unknown access
        // type instead of a missing edge.
        default:
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, check_ID, ResultType.FAILURE, affectedElements,
              "Model.UnknownAccessType", GlobalMessagesLoader.getProvider());
      }
    }
    return false;
  }

  /**
   * Checks, whether a delete data edge operation between a node and a data element is possible.
   *
   * @param instance
   *        The instance in which the data edge should be deleted.
   * @param node
   *        The node from which the data edge should be deleted.
   * @param dataElement
   *        The data element to whom the data edge should be deleted.
   * @param type
   *        Defines the access type of the data edge.
   * @return true, if it is possible to delete the data edge.
   */
  public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement, AccessType type)
  {
    return isPossible(instance, node, dataElement, type, null);
  }

  /**
   * Checks, whether a delete data edge operation between a node and a data element is possible.
   *
   * @param instance
   *        The instance in which the data edge should be deleted.
   * @param node
   *        The node from which the data edge should be deleted.
   * @param dataElement
   *        The data element to whom the data edge should be deleted.
   * @param type
   *        Defines the access type of the data edge.
   * @param checkReport
   *        A report, in which SUCCESS or FAILURE appear depending on the operation's success and further information.
   * @return true, if it is possible to delete the data edge.
   */
  public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement, AccessType type,
                                   CheckReport checkReport)
  {
    // The node and data element are checked against the instance's template, since instance
    // changes are judged against that template.
    if (!enoughParameter(node, dataElement, type, instance.getTemplate(), checkReport))
    {
      return false;
    }
    // Only nodes that have not started yet (not activated, activated, or activated but suppressed)
    // may lose a data edge; any later state is rejected.
    if (instance.getNodeState(node.getID()) != NodeState.NS_ACTIVATED
        && instance.getNodeState(node.getID()) != NodeState.NS_ACTIVATED_SUPPR
        && instance.getNodeState(node.getID()) != NodeState.NS_NOT_ACTIVATED)
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.NodeFalseState",
            GlobalMessagesLoader.getProvider(), node, NonLocalisedString.nonLoc(instance.getNodeState(node.getID())));
      }
      return false;
    }
    Template template = instance.getTemplate();
    // After the state check, the template rules apply as well, including the end node output
    // parameter check.
    return isPossible(template, node, dataElement, type, checkReport);
  }

  /**
   * Performs the delete data edge operation between a node and a data element.
   *
   * @param session
   *        The auth session who wishes to perform the change operation.
   * @param template
   *        The template in which the data edge should be deleted.
   * @param node
   *        The node from which the data edge should be deleted.
   * @param dataElement
   *        The data element to whom the data edge should be deleted.
   * @param type
   *        Defines the access type of the data edge.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement, AccessType type)
  {
    performOperation(session, template, node, dataElement, type, null);
  }

  /**
   * Performs the delete data edge operation between a node and a data element.
   *
   * @param session
   *        The auth session who wishes to perform the change operation.
   * @param template
   *        The template in which the data edge should be deleted.
   * @param node
   *        The node from which the data edge should be deleted.
   * @param dataElement
   *        The data element to whom the data edge should be deleted.
   * @param type
   *        Defines the access type of the data edge.
   * @param updateManager
   *        An update manager which forwards the updates to the user
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement, AccessType type,
                                      UpdateManager updateManager)
  {
    performOperation(session, (ChangePrimitives) template, node, dataElement, type, updateManager);
  }

  /**
   * Performs the delete data edge operation between a node and a data element.
   *
   * @param session
   *        The auth session who wishes to perform the change operation.
   * @param instance
   *        The instance in which the data edge should be deleted.
   * @param node
   *        The node from which the data edge should be deleted.
   * @param dataElement
   *        The data element to whom the data edge should be deleted.
   * @param type
   *        Defines the access type of the data edge.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement, AccessType type)
  {
    performOperation(session, instance, node, dataElement, type, null);
  }

  /**
   * Performs the delete data edge operation between a node and a data element.
   *
   * @param session
   *        The auth session who wishes to perform the change operation.
   * @param instance
   *        The instance in which the data edge should be deleted.
   * @param node
   *        The node from which the data edge should be deleted.
   * @param dataElement
   *        The data element to whom the data edge should be deleted.
   * @param type
   *        Defines the access type of the data edge.
   * @param updateManager
   *        An update manager which forwards the updates to the user
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement, AccessType type,
                                      UpdateManager updateManager)
  {
    performOperation(session, (ChangePrimitives) instance, node, dataElement, type, updateManager);
  }

  /**
   * Performs the delete data edge operation between a node and a data element.
   *
   * @param session
   *        The auth session who wishes to perform the change operation.
   * @param processGraph
   *        The graph in which the data edge should be deleted.
   * @param node
   *        The node from which the data edge should be deleted.
   * @param dataElement
   *        The data element to whom the data edge should be deleted.
   * @param type
   *        Defines the access type of the data edge.
   * @param updateManager
   *        An update manager which forwards the updates to the user
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node, DataElement dataElement, AccessType type,
                                         UpdateManager updateManager)
  {
    Template template;
    // Template and instance both reach this method; the template view is used for all lookups,
    // while changes go through processGraph so an instance change stays on the instance.
    if (processGraph instanceof ChangeableInstance)
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
    }
    logger.info("calling ChangePrimitive deleteDataEdge");
    // The edge is removed first, so the scan below over readers and writers of the data element no
    // longer sees this node's edge.
    processGraph.removeDataEdge(node.getID(), dataElement.getID(), type);

    // The identifier is only reconsidered when the removed edge belonged to a node with an
    // executable business process and the data element carries a specific identifier rather than
    // the universal one.
    if (node.getExecutableBusinessProcess() != null && !dataElement.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID))
    {
      // Stays true only if no remaining node with an executable business process accesses the data
      // element through any access type; the first such node found ends the search.
      boolean resetIdentifier = true;
      for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values())
      {
        // Once a remaining node with an executable business process is found, the other access
        // types are skipped, since the identifier is kept anyway.
        if (resetIdentifier)
        {
          for (int accessingNodeID : template.getNodesForDataElement(dataElement.getID(), accessType))
          {
            Node accessingNode = template.getNode(accessingNodeID);
            if (accessingNode.getExecutableBusinessProcess() != null)
            {
              resetIdentifier = false;
              break;
            }
          }
        }
      }
      // The last edge from a node with an executable business process is gone, so the data element
      // loses its identifier and is set to IDENTIFIER_NOT_SET.
      if (resetIdentifier)
      {
        ProcessModelFactory pmf;
        try
        {
          // A missing process model factory is rethrown unchecked, so the edge stays removed while
          // the identifier is left unchanged.
          pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke)
        {
          throw new RTServiceNotKnownException(snke);
        }
        // Every property except the identifier is copied from the existing data element, so that
        // the update restricted to IDENTIFIER carries no other change.
        DataElement tempDataElement = pmf.createDataElement(dataElement.getID(), dataElement.getName(), dataElement.getDataType(),
            dataElement.getDescription(), dataElement.getUDTName(), dataElement.getIconID(), ProcessConstants.IDENTIFIER_NOT_SET, dataElement.isPublic(),
            dataElement.isVirtual(), dataElement.getSupportedPlugins(), dataElement.getPluginDatas(), dataElement.getUserAttributes());
        /* temporary copy of the data element which only carries the reset identifier */
        processGraph.updateDataElement(tempDataElement, DataElementProperty.IDENTIFIER);
      }
    }

    // Without an update manager no events are fired, and the process input or output parameter of
    // a start or end node is not removed either; only the edge and possibly the identifier change.
    if (updateManager != null)
    {
      // Read edges change the node's input data and write edges its output data; system edges are
      // reported as system readers or writers of the data element.
      switch (type)
      {
        case SYSTEM_READ:
          updateManager.firePropertyChange(node, NodeProperties.NODE_IN_DATA);
          updateManager.firePropertyChange(dataElement, DataElementProperties.DE_SYSTEM_READERS);
          break;
        case READ:
          updateManager.firePropertyChange(node, NodeProperties.NODE_IN_DATA);
          updateManager.firePropertyChange(dataElement, DataElementProperties.DE_READERS);
          break;
        case SYSTEM_WRITE:
          updateManager.firePropertyChange(node, NodeProperties.NODE_OUT_DATA);
          updateManager.firePropertyChange(dataElement, DataElementProperties.DE_SYSTEM_WRITERS);
          break;
        case WRITE:
          updateManager.firePropertyChange(node, NodeProperties.NODE_OUT_DATA);
          updateManager.firePropertyChange(dataElement, DataElementProperties.DE_WRITERS);
          break;
        default:
          // Every access type handled by this operation has a case above, so reaching this branch
          // means a new access type was added without being handled here.
          throw new AssertionError("An unknown access type was found!"); // something is wrong
      }
      /* Remove input parameter from process for a start node (NT_STARTFLOW), output parameter for an end node (NT_ENDFLOW) */
      if (template.getNodeType(node.getID()).equals(NodeType.NT_STARTFLOW))
      {
        // On the start node a data edge stands for a process input parameter; the parameter with
        // the data element's name is removed together with the edge.
        removeProcessInputParameter(processGraph, dataElement.getName(), updateManager);
      }
      else if (template.getNodeType(node.getID()).equals(NodeType.NT_ENDFLOW))
      {
        // On the end node a data edge stands for a process output parameter; isPossible checks
        // beforehand that the template's output parameters may be updated.
        removeProcessOutputParameter(processGraph, dataElement.getName(), updateManager);
      }
    }
  }

  /**
   * Reports a failure and returns false if node, data element or access type is null, or if the
   * template does not contain both the node and the data element. The template itself must not be
   * null.
   */
  private static boolean enoughParameter(Node node, DataElement dataElement, AccessType type, Template template, CheckReport checkReport)
  {
    if (node != null && dataElement != null && type != null)
    {
      // Lookup is by ID, so a node or data element object from another template with a matching ID
      // passes this check.
      if (template.getNode(node.getID()) == null || template.getDataElement(dataElement.getID()) == null)
      {
        if (checkReport != null)
        {
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
              "ChangeOp.TemplateNotContainsDataElementAndNode", GlobalMessagesLoader.getProvider(), dataElement, node);
        }
        return false;
      }
      return true;
    }
    else
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.SingleNodeAndDataElementAreNeeded", GlobalMessagesLoader.getProvider());
      }
      return false;
    }
  }

  /**
   * Removes a process input parameter from the process.
   *
   * @param processGraph
   *        The graph in which the input parameter has to be removed.
   * @param inputParameterName
   *        The parameter, which will be removed from the process.
   * @param updateManager
   *        An update manager which forwards the updates to the user.
   */
  private static void removeProcessInputParameter(ChangePrimitives processGraph, String inputParameterName, UpdateManager updateManager)
  {
    Template template;
    boolean isInstance;
    if (processGraph instanceof ChangeableInstance)
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
      isInstance = true;
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
      isInstance = false;
    }

    // The read parameters of the template are taken as the process input parameters. The whole set
    // is rebuilt without the named parameter and then written back as a replacement.
    Set<ProcessModelParameter> processInputParameters = template.getParameters(AccessType.READ);
    Set<ProcessModelParameter> newProcessInputParameters = new HashSet<>();
    for (ProcessModelParameter processInputParameter : processInputParameters)
    {
      // Matching is by name only, so every input parameter with this name is dropped.
      if (!processInputParameter.getName().equals(inputParameterName))
      {
        newProcessInputParameters.add(processInputParameter);
      }
    }
    if (isInstance)
    {
      // The null arguments leave the other properties unchanged; only the input parameters, as
      // named by INPUT_PARAMETER, are replaced.
      UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, newProcessInputParameters, null, updateManager,
          InstanceProperty.INPUT_PARAMETER);
    }
    else
    {
      UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, newProcessInputParameters, null, updateManager,
          TemplateProperty.INPUT_PARAMETER);
    }
  }

  /**
   * Removes a process output parameter from the process.
   *
   * @param processGraph
   *        The graph in which the output parameter has to be removed.
   * @param outputParameterName
   *        The parameter, which will be removed from the process.
   * @param updateManager
   *        An update manager which forwards the updates to the user.
   */
  private static void removeProcessOutputParameter(ChangePrimitives processGraph, String outputParameterName, UpdateManager updateManager)
  {
    Template template;
    boolean isInstance;
    if (processGraph instanceof ChangeableInstance)
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
      isInstance = true;
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
      isInstance = false;
    }

    // The write parameters of the template are taken as the process output parameters; every
    // parameter whose name matches the data element is dropped.
    Set<ProcessModelParameter> processOutputParameters = template.getParameters(AccessType.WRITE);
    Set<ProcessModelParameter> newProcessOutputParameters = new HashSet<>();
    for (ProcessModelParameter processOutputParameter : processOutputParameters)
    {
      if (!processOutputParameter.getName().equals(outputParameterName))
      {
        newProcessOutputParameters.add(processOutputParameter);
      }
    }
    if (isInstance)
    {
      // The null arguments leave the other properties unchanged; only the output parameters, as
      // named by OUTPUT_PARAMETER, are replaced.
      UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, null, newProcessOutputParameters, updateManager,
          InstanceProperty.OUTPUT_PARAMETER);
    }
    else
    {
      UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, null, newProcessOutputParameters, updateManager,
          TemplateProperty.OUTPUT_PARAMETER);
    }
  }

}
