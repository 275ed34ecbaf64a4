package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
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
 * Change operation updating properties of a data element (name, description, data type, user
 * defined type, identifier, public and virtual flag) of a template or an instance.
 */
public class UpdateDataElement
{

  /**
   * Created per subclass of this operation's class, so all change operations of this type log
   * under one logger.
   */
  protected static final Logger logger   = LoggerTools.getLogger(UpdateDataElement.class);

  private static final String   CHECK_ID = "Update Data Element";

  /**
   * @see #isPossible(Template, DataElement, CheckReport, DataElementProperty...)
   */
  public static boolean isPossible(Template template, DataElement dataElement, DataElementProperty... dataElementProperties)
  {
    // Without a report the check only answers yes or no; failure reasons are dropped.
    return isPossible(template, dataElement, null, dataElementProperties);
  }

  /**
   * Checks whether the given properties of a data element of a template may be updated:
   * <ul>
   * <li>The data element must be given and be part of the template.</li>
   * <li>Name, description and the public flag may always be updated.</li>
   * <li>Data type, user defined type, virtual flag and identifier describe what the connected
   * parameters exchange; they may only be updated while the data element is neither connected to a
   * node by a system data edge nor to a node with an executable business process.</li>
   * <li>User attributes are changed with the user attribute operations, not here (an
   * IllegalArgumentException is thrown for them).</li>
   * </ul>
   *
   * @param template
   *        the template
   * @param dataElement
   *        the data element (holding the ID)
   * @param checkReport
   *        an optional report receiving the reason of a failure
   * @param dataElementProperties
   *        the properties to update
   * @return <code>true</code> if the update is possible
   */
  public static boolean isPossible(Template template, DataElement dataElement, CheckReport checkReport,
                                   DataElementProperty... dataElementProperties)
  {
    // An empty property list passes once the data element is found in the template.
    if (!enoughParameter(template, dataElement, checkReport))
    {
      return false;
    }
    // The first property that fails stops the check, so the report holds at most one entry for it.
    for (DataElementProperty property : dataElementProperties)
    {
      switch (property)
      {
        // These properties do not affect the values exchanged through the data element, so no
        // binding can block them.
        case NAME:
        case DESCRIPTION:
        case PUBLIC:
          break;
        case TYPE:
        case USER_DEFINED_TYPE:
        case VIRTUAL:
        case IDENTIFIER:
          // Each of these properties repeats the same binding scan; the first bound node found
          // decides.
          if (!isUnboundDataElement(template, dataElement, checkReport, property))
          {
            return false;
          }
          break;
        // This throws rather than returning false, so callers must not pass user attributes even
        // when only asking.
        case USER_ATTRIBUTE:
        default:
          throw new IllegalArgumentException("The data element property '" + property
              + "' can't be changed with this operation; user attributes are changed with the user attribute operations.");
      }
    }
    return true;
  }

  /**
   * @see #isPossible(ChangeableInstance, DataElement, CheckReport, DataElementProperty...)
   */
  public static boolean isPossible(ChangeableInstance instance, DataElement dataElement, DataElementProperty... dataElementProperties)
  {
    return isPossible(instance, dataElement, null, dataElementProperties);
  }

  /**
   * Checks whether the given properties of a data element of an instance may be updated. Besides
   * the conditions for templates, data type, user defined type, virtual flag and identifier may
   * only be changed while no writer of the data element has started (all writers are not
   * activated, activated or activated suppressed).
   *
   * @param instance
   *        the instance
   * @param dataElement
   *        the data element (holding the ID)
   * @param checkReport
   *        an optional report receiving the reason of a failure
   * @param dataElementProperties
   *        the properties to update
   * @return <code>true</code> if the update is possible
   */
  public static boolean isPossible(ChangeableInstance instance, DataElement dataElement, CheckReport checkReport,
                                   DataElementProperty... dataElementProperties)
  {
    // The binding and membership checks always run against the template, also for an instance.
    Template template = instance.getTemplate();
    if (!enoughParameter(template, dataElement, checkReport))
    {
      return false;
    }
    boolean valueRelevant = false;
    for (DataElementProperty property : dataElementProperties)
    {
      // One value-determining property is enough to require the writer state check, which runs
      // once for all of them.
      if (property == DataElementProperty.TYPE || property == DataElementProperty.USER_DEFINED_TYPE
          || property == DataElementProperty.VIRTUAL || property == DataElementProperty.IDENTIFIER)
      {
        valueRelevant = true;
      }
    }
    if (valueRelevant)
    {
      // Only writers matter here: readers never block an instance change, though the template
      // check below still refuses system readers.
      for (AccessType writeType : new AccessType[] { AccessType.WRITE, AccessType.SYSTEM_WRITE })
      {
        for (int writerID : template.getNodesForDataElement(dataElement.getID(), writeType))
        {
          NodeState state = instance.getNodeState(writerID);
          // Any state past activation, for example a running or finished writer, means values may
          // already have been written with the old type.
          if (state != NodeState.NS_NOT_ACTIVATED && state != NodeState.NS_ACTIVATED && state != NodeState.NS_ACTIVATED_SUPPR)
          {
            if (checkReport != null)
            {
              Node writer = template.getNode(writerID);
              URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
                  ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), writer, "NodeState") };
              LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
                  "ChangeOp.FalseStateOfWritingNode", GlobalMessagesLoader.getProvider(), writer, dataElement,
                  NonLocalisedString.nonLoc(state));
            }
            // The first started writer found stops the check, so only that writer is reported.
            return false;
          }
        }
      }
    }
    // The template conditions run only after the state check. When a writer has already started,
    // an unsupported property therefore yields false instead of the exception.
    return isPossible(template, dataElement, checkReport, dataElementProperties);
  }

  /**
   * Updates a data element of a template without an update manager.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, DataElement dataElement,
                                      DataElementProperty... dataElementProperties)
  {
    // The cast selects the shared protected overload.
    performOperation(session, (ChangePrimitives) template, dataElement, null, dataElementProperties);
  }

  /**
   * Updates the given properties of a data element of a template to the values of
   * <code>dataElement</code>, which holds the ID of the data element to change.
   * <p>
   * <strong>PRECONDITION:</strong> {@link #isPossible(Template, DataElement, DataElementProperty...)}
   * returns <code>true</code>.
   */
  public static void performOperation(SessionToken session, ChangeableTemplate template, DataElement dataElement,
                                      UpdateManager updateManager, DataElementProperty... dataElementProperties)
  {
    // Without the cast this call would resolve to this same public overload and recurse.
    performOperation(session, (ChangePrimitives) template, dataElement, updateManager, dataElementProperties);
  }

  /**
   * Updates a data element of an instance without an update manager.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, DataElement dataElement,
                                      DataElementProperty... dataElementProperties)
  {
    performOperation(session, (ChangePrimitives) instance, dataElement, null, dataElementProperties);
  }

  /**
   * Updates the given properties of a data element of an instance.
   * <p>
   * <strong>PRECONDITION:</strong>
   * {@link #isPossible(ChangeableInstance, DataElement, DataElementProperty...)} returns
   * <code>true</code>.
   */
  public static void performOperation(SessionToken session, ChangeableInstance instance, DataElement dataElement,
                                      UpdateManager updateManager, DataElementProperty... dataElementProperties)
  {
    performOperation(session, (ChangePrimitives) instance, dataElement, updateManager, dataElementProperties);
  }

  /**
   * Updates the given properties of a data element of a template or an instance.
   *
   * @param session
   *        the session of the caller
   * @param processGraph
   *        the changeable template or instance
   * @param dataElement
   *        the data element holding the ID and the new values
   * @param updateManager
   *        an optional update manager that is told about the change
   * @param dataElementProperties
   *        the properties to update
   * @return the updated data element
   */
  protected static DataElement performOperation(SessionToken session, ChangePrimitives processGraph, DataElement dataElement,
                                                UpdateManager updateManager, DataElementProperty... dataElementProperties)
  {
    Template template;
    // processGraph must be a changeable instance or a changeable template; any other
    // implementation fails the cast below.
    if (processGraph instanceof ChangeableInstance)
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
    }

    logger.info("calling change primitive updateDataElement");
    // The passed data element only supplies the ID and the new values; the change is applied to
    // the element held by the process graph.
    DataElement ret = processGraph.updateDataElement(dataElement, dataElementProperties);

    // Listeners are told nothing when no property was given, although the change primitive is
    // still called.
    if (updateManager != null && dataElementProperties.length > 0)
    {
      // The events carry the data element as stored in the template after the change, not the
      // value holder passed in.
      DataElement changed = template.getDataElement(dataElement.getID());
      // One event is fired for each mapped property, then one process-level event last.
      for (DataElementProperties property : ChangeOperationTools.getCorrespondingDataElementProperties(dataElementProperties))
      {
        updateManager.firePropertyChange(changed, property);
      }
      updateManager.firePropertyChange(template, ProcessProperties.PROCESS);
    }
    return ret;
  }

  /**
   * Reports a failure if a property determining the exchanged values may not be changed because
   * the data element is bound by a system data edge or by a node with an executable business
   * process.
   */
  private static boolean isUnboundDataElement(Template template, DataElement dataElement, CheckReport checkReport,
                                              DataElementProperty property)
  {
    for (AccessType accessType : AccessType.values())
    {
      for (int nodeID : template.getNodesForDataElement(dataElement.getID(), accessType))
      {
        Node node = template.getNode(nodeID);
        String msgKey = null;
        if (accessType == AccessType.SYSTEM_READ || accessType == AccessType.SYSTEM_WRITE)
        {
          msgKey = "ChangeOp.DataElementConnectedToNodeViaSystemDataEdge";
        }
        else if (node.getExecutableBusinessProcess() != null)
        {
          msgKey = "ChangeOp.DataElementConnectedToNodeWithEBP";
        }
        if (msgKey != null)
        {
          if (checkReport != null)
          {
            URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msgKey,
                GlobalMessagesLoader.getProvider(), dataElement, node, NonLocalisedString.nonLoc(property));
          }
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Reports a failure if the data element is missing or not part of the template (matched by ID).
   */
  private static boolean enoughParameter(Template template, DataElement dataElement, CheckReport checkReport)
  {
    if (dataElement == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.NotEnoughSelectedElementsSingleDataElementIsNeeded", GlobalMessagesLoader.getProvider());
      }
      return false;
    }
    if (template.getDataElement(dataElement.getID()) == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.TemplateNotContainDataElementWithGivenId", GlobalMessagesLoader.getProvider(),
            NonLocalisedString.nonLoc(dataElement.getID()));
      }
      return false;
    }
    return true;
  }
}
