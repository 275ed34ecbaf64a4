package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Change operation removing the system data flow into a system read parameter of a node, the
 * counterpart of {@link AddSystemDataFlow}: the system read data edge of the parameter is deleted.
 * If the data element then is a pure system data element that nobody reads any more (it is written
 * only by system write parameters), it is deleted together with the producing system parameters.
 * The system read parameter itself stays; {@link RemoveNodeSystemParameter} removes it.
 */
public class RemoveSystemDataFlow
{

  protected static final Logger logger   = LoggerTools.getLogger(RemoveSystemDataFlow.class);

  private static final String   CHECK_ID = "Remove System Data Flow";

  /**
   * @see #isPossible(Template, int, String, CheckReport)
   */
  public static boolean isPossible(Template template, int consumerNodeID, String consumerParameterName)
  {
    return isPossible(template, consumerNodeID, consumerParameterName, null);
  }

  /**
   * Checks whether the system data flow can be removed: the template contains the consumer node,
   * the node has a system read parameter of the name and the parameter is connected to a data
   * element.
   *
   * @param template
   *        the template
   * @param consumerNodeID
   *        the ID of the consuming node
   * @param consumerParameterName
   *        the name of its system read parameter
   * @param checkReport
   *        an optional report receiving the reason of a failure
   * @return <code>true</code> if there is a system data flow to remove
   */
  public static boolean isPossible(Template template, int consumerNodeID, String consumerParameterName, CheckReport checkReport)
  {
    Node node = template.getNode(consumerNodeID);
    if (node == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.GivenTemplateNotContainGivenIDNode", GlobalMessagesLoader.getProvider(),
            NonLocalisedString.nonLoc(consumerNodeID));
      }
      return false;
    }
    if (consumerParameterName == null || node.getSystemParameter(consumerParameterName, AccessType.SYSTEM_READ) == null)
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.GivenSystemParameterNotExist", GlobalMessagesLoader.getProvider(), node,
            NonLocalisedString.nonLoc(consumerParameterName));
      }
      return false;
    }
    // Having the parameter is not enough. It also needs a connector and a system read data edge to
    // an element.
    if (getConnectedDataElement(template, node, consumerParameterName) == null)
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.SystemDataFlowCanNotRemoved", GlobalMessagesLoader.getProvider(), node,
            NonLocalisedString.nonLoc(consumerParameterName));
      }
      return false;
    }
    return true;
  }

  /**
   * @see #isPossible(ChangeableInstance, int, String, CheckReport)
   */
  public static boolean isPossible(ChangeableInstance instance, int consumerNodeID, String consumerParameterName)
  {
    return isPossible(instance, consumerNodeID, consumerParameterName, null);
  }

  /**
   * Checks whether the system data flow can be removed in an instance: besides the conditions for
   * templates, the consuming node must not have started yet.
   */
  public static boolean isPossible(ChangeableInstance instance, int consumerNodeID, String consumerParameterName,
                                   CheckReport checkReport)
  {
    Template template = instance.getTemplate();
    // The state is checked only for a node that exists. A missing node falls through so that the
    // template check reports that reason instead.
    if (template.getNode(consumerNodeID) != null && !AddNodeSystemParameter.isUnstarted(instance, consumerNodeID))
    {
      if (checkReport != null)
      {
        Node node = template.getNode(consumerNodeID);
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.FalseStateOfNodeWithParameter", GlobalMessagesLoader.getProvider(), node,
            NonLocalisedString.nonLoc(instance.getNodeState(consumerNodeID)));
      }
      return false;
    }
    return isPossible(template, consumerNodeID, consumerParameterName, checkReport);
  }

  /**
   * Removes the system data flow into a parameter of a node of a template.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, int consumerNodeID,
                                      String consumerParameterName, UpdateManager updateManager)
  {
    performOperation(session, (ChangePrimitives) template, consumerNodeID, consumerParameterName, updateManager);
  }

  /**
   * Removes the system data flow into a parameter of a node of an instance.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, int consumerNodeID,
                                      String consumerParameterName, UpdateManager updateManager)
  {
    performOperation(session, (ChangePrimitives) instance, consumerNodeID, consumerParameterName, updateManager);
  }

  /**
   * Removes the system data flow into a system read parameter of a node of a template or an
   * instance.
   * <p>
   * <strong>PRECONDITION:</strong> isPossible returns <code>true</code>.
   *
   * @param session
   *        the session of the caller
   * @param processGraph
   *        the changeable template or instance
   * @param consumerNodeID
   *        the ID of the consuming node
   * @param consumerParameterName
   *        the name of its system read parameter
   * @param updateManager
   *        an optional update manager that is told about the change
   */
  protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int consumerNodeID,
                                         String consumerParameterName, UpdateManager updateManager)
  {
    Template template = AddNodeSystemParameter.getTemplate(processGraph);
    Node consumer = template.getNode(consumerNodeID);
    if (consumer == null)
    {
      throw new IllegalArgumentException("No node with this ID exists: " + consumerNodeID);
    }
    DataElement dataElement = getConnectedDataElement(template, consumer, consumerParameterName);
    if (dataElement == null)
    {
      throw new IllegalArgumentException(String.format("The parameter '%s' of node %d has no system data flow.",
          consumerParameterName, consumerNodeID));
    }

    logger.info("calling change operation delete data edge");
    // The edge is deleted first, so the consumer no longer counts as a reader in the checks below.
    DeleteDataEdge.performOperation(session, processGraph, consumer, dataElement, AccessType.SYSTEM_READ, updateManager);

    // a system data element nobody reads any more goes, with the parameters producing it
    int dataElementID = dataElement.getID();
    // Both normal and system reads count. If any other node still reads the element, it and its
    // producers stay.
    boolean unread = template.getNodesForDataElement(dataElementID, AccessType.READ, AccessType.SYSTEM_READ).length == 0;
    // A single normal write keeps the element, because then it is not a pure system data element.
    boolean systemWrittenOnly = template.getNodesForDataElement(dataElementID, AccessType.WRITE).length == 0;
    int[] producers = template.getNodesForDataElement(dataElementID, AccessType.SYSTEM_WRITE);
    boolean producersUnstarted = true;
    for (int producerID : producers)
    {
      // In a template this stays true. In an instance, one started producer keeps both the element
      // and all of its producing parameters.
      producersUnstarted &= !(processGraph instanceof ChangeableInstance)
          || AddNodeSystemParameter.isUnstarted((ChangeableInstance) processGraph, producerID);
    }
    // An element with no system writers at all is left in place even when nobody reads it.
    if (unread && systemWrittenOnly && producers.length > 0 && producersUnstarted)
    {
      for (int producerID : producers)
      {
        // The connector is looked up while the write edge still exists. RemoveNodeSystemParameter
        // then deletes that edge before it removes the parameter.
        int connectorID = template.getConnector(producerID, dataElementID, AccessType.SYSTEM_WRITE);
        String producerParameter = template.getNode(producerID).getParameterName(connectorID);
        // A producer whose connector has no parameter name is skipped, and its parameter stays.
        if (producerParameter != null)
        {
          logger.info("calling change operation remove node system parameter");
          RemoveNodeSystemParameter.performOperation(session, processGraph, producerID, AccessType.SYSTEM_WRITE,
              producerParameter, updateManager);
        }
      }
      logger.info("calling change operation delete data element");
      // The element is deleted only after all its data edges are gone. It is fetched again from
      // the template, which the calls above have changed.
      DeleteDataElement.performOperation(session, processGraph, template.getDataElement(dataElementID), updateManager);
    }
  }

  /**
   * @return the data element connected to the system read parameter by a system read data edge,
   *         <code>null</code> if there is none
   */
  private static DataElement getConnectedDataElement(Template template, Node node, String parameterName)
  {
    int connectorID = node.getConnector(parameterName, AccessType.SYSTEM_READ);
    // Integer.MIN_VALUE means the parameter has no connector.
    if (Integer.MIN_VALUE == connectorID)
    {
      return null;
    }
    DataElement dataElement = template.getDataElement(node.getID(), connectorID);
    // A connector without a system read data edge does not count as a data flow.
    if (dataElement == null || template.getDataEdge(node.getID(), dataElement.getID(), AccessType.SYSTEM_READ) == null)
    {
      return null;
    }
    return dataElement;
  }
}
