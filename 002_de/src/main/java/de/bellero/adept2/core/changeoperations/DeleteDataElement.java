package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * This class implements the change operation delete data element which removes a data element from a template or instance.
 */
public class DeleteDataElement
{

  protected static final Logger logger = LoggerTools.getLogger(DeleteDataElement.class);

  /**
   * Variable containing the check id for user notification
   */
  private static final String CHECK_ID = "Delete Data Element";

  /**
   * Checks, whether a delete data element operation is possible.
   *
   * @param template
   *        The template from which the data element should be deleted.
   * @param dataElement
   *        The data element that should be deleted.
   * @return true, if the operation is possible.
   */
  public static boolean isPossible(Template template, DataElement dataElement)
  {
    return isPossible(template, dataElement, null);
  }

  /**
   * Checks, whether a delete data element operation is possible.
   *
   * @param template
   *        The template from which the data element should be deleted.
   * @param dataElement
   *        The data element that should be deleted.
   * @param checkReport
   *        A report, in which SUCCESS or FAILURE appear depending on the operation's success and further information.
   * @return true, if the operation is possible.
   */
  public static boolean isPossible(Template template, DataElement dataElement, CheckReport checkReport)
  {
    if (dataElement == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.DataElementIsNull", GlobalMessagesLoader.getProvider());
      }
      return false;
    }
    // On a template a data element may always be deleted; its edges are removed by
    // performOperation.
    return true; // no further checks on the template
  }

  /**
   * Checks, whether a delete data element operation is possible.
   *
   * @param instance
   *        The instance from which the data element should be deleted.
   * @param dataElement
   *        The data element that should be deleted.
   * @return true, if the operation is possible.
   */
  public static boolean isPossible(ChangeableInstance instance, DataElement dataElement)
  {
    return isPossible(instance, dataElement, null);
  }

  /**
   * Checks, whether a delete data element operation is possible.
   *
   * @param instance
   *        The instance from which the data element should be deleted.
   * @param dataElement
   *        The data element that should be deleted.
   * @param checkReport
   *        A report, in which SUCCESS or FAILURE appear depending on the operation's success and further information.
   * @return true, if the operation is possible.
   */
  public static boolean isPossible(ChangeableInstance instance, DataElement dataElement, CheckReport checkReport)
  {
    if (!enoughParameter(dataElement, instance.getTemplate(), checkReport))
    {
      return false;
    }
    Template template = instance.getTemplate();
    /* all writing nodes must still be not activated or activated, otherwise the operation is not permitted */
    int[] writingNodes = template.getNodesForDataElement(dataElement.getID(), AccessType.WRITE);
    for (int writerID : writingNodes)
    {
      if (instance.getNodeState(writerID) != NodeState.NS_ACTIVATED && instance.getNodeState(writerID) != NodeState.NS_ACTIVATED_SUPPR
          && instance.getNodeState(writerID) != NodeState.NS_NOT_ACTIVATED)
      {
        if (checkReport != null)
        {
          Node writer = template.getNode(writerID);
          URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
              ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), writer, "NodeState") };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
              "ChangeOp.WritingNodeFalseState", GlobalMessagesLoader.getProvider(), writer, dataElement,
              NonLocalisedString.nonLoc(instance.getNodeState(writerID)));
        }
        return false;
      }
    }
    // The template check only rejects a null data element, which enoughParameter has already ruled
    // out, so the writer states decide here.
    return isPossible(template, dataElement, checkReport);
  }

  /**
   * Performs the delete data element operation.
   *
   * @param session
   *        The auth session who wishes to perform the change operation.
   * @param template
   *        The template from which the data element should be deleted.
   * @param dataElement
   *        The data element that should be deleted.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, DataElement dataElement)
  {
    performOperation(session, template, dataElement, null);
  }

  /**
   * Performs the delete data element operation.
   *
   * @param session
   *        The auth session who wishes to perform the change operation.
   * @param template
   *        The template from which the data element should be deleted.
   * @param dataElement
   *        The data element that should be deleted.
   * @param updateManager
   *        An update manager which forwards the updates to the user
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, DataElement dataElement, UpdateManager updateManager)
  {
    performOperation(session, (ChangePrimitives) template, dataElement, updateManager);
  }

  /**
   * Performs the delete data element operation.
   *
   * @param session
   *        The auth session who wishes to perform the change operation.
   * @param instance
   *        The instance from which the data element should be deleted.
   * @param dataElement
   *        The data element that should be deleted.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, DataElement dataElement)
  {
    performOperation(session, instance, dataElement, null);
  }

  /**
   * Performs the delete data element operation.
   *
   * @param session
   *        The auth session who wishes to perform the change operation.
   * @param instance
   *        The instance from which the data element should be deleted.
   * @param dataElement
   *        The data element that should be deleted.
   * @param updateManager
   *        An update manager which forwards the updates to the user
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, DataElement dataElement, UpdateManager updateManager)
  {
    performOperation(session, (ChangePrimitives) instance, dataElement, updateManager);
  }

  /**
   * Performs the delete data element operation.
   *
   * @param session
   *        The auth session who wishes to perform the change operation.
   * @param processGraph
   *        The graph from which the data element should be deleted.
   * @param dataElement
   *        The data element that should be deleted.
   * @param updateManager
   *        An update manager which forwards the updates to the user
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph, DataElement dataElement,
                                         UpdateManager updateManager)
  {
    Template template;
    if (processGraph instanceof ChangeableInstance)
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
    }
    // A data element whose identifier belongs to a system data producer is fed by system
    // parameters on its writing nodes; these parameters are removed first so that no node keeps a
    // system parameter without its data element.
    UUID identifierID = dataElement.getIdentifierID();
    for (SystemDataProducer prod : SystemDataProducer.values())
    {
      if (identifierID.equals(prod.getParameterProperties().getIdentifierID()))
      {
        for (int nodeID : template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_WRITE))
        {
          // The connector identifies which of the node's parameters is bound to this data element,
          // so only that system parameter is removed.
          int connectorID = template.getConnector(nodeID, dataElement.getID(), AccessType.SYSTEM_WRITE);
          Node node = template.getNode(nodeID);
          String parameterName = node.getParameterName(connectorID);
          RemoveNodeSystemParameter.performOperation(session, processGraph, nodeID, AccessType.SYSTEM_WRITE, parameterName, updateManager);
        }
        // Identifier IDs are matched against each producer, and at most one producer is handled.
        break;
      }
    }
    // Every edge of every access type is removed through DeleteDataEdge, so identifier resets,
    // update events and start or end parameter removal take place for each one, before the element
    // itself goes.
    for (AccessType accessType : AccessType.values())
    {
      for (int nodeID : template.getNodesForDataElement(dataElement.getID(), accessType))
      {
        logger.info("Calling delete data edge (" + accessType + ")");
        DeleteDataEdge.performOperation(session, processGraph, template.getNode(nodeID), dataElement, accessType, updateManager);
      }
    }
    logger.info("Calling delete data element");
    // The element is removed only after all its edges are gone, so no edge is left pointing to a
    // missing data element.
    processGraph.removeDataElement(dataElement.getID());
    if (updateManager != null)
    {
      updateManager.firePropertyChange(template, ProcessProperties.PROCESS_DATA_ELEMENT);
    }
  }

  /**
   * Reports a failure if the data element is null or is not part of the template, matched by ID.
   */
  private static boolean enoughParameter(DataElement dataElement, Template template, CheckReport checkReport)
  {
    /* check data element only */
    if (dataElement == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] { },
            "ChangeOp.SingleDataElementIsNeeded", GlobalMessagesLoader.getProvider());
      }
      return false;
    }
    if (template.getDataElement(dataElement.getID()) == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] { },
            "ChangeOp.TemplateNotContainsDataElement", GlobalMessagesLoader.getProvider(), dataElement);
      }
      return false;
    }
    return true;
  }

}
