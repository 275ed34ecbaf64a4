package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Change operation inserting a new data element, not yet connected to any node, into a template or
 * an instance. The data element gets a new ID; the ID of the given object is ignored.
 */
public class InsertDataElement
{

  protected static final Logger logger   = LoggerTools.getLogger(InsertDataElement.class);

  private static final String   CHECK_ID = "Insert Data Element";

  /**
   * @see #isPossible(Template, DataElement, CheckReport)
   */
  public static boolean isPossible(Template template, DataElement dataElement)
  {
    return isPossible(template, dataElement, null);
  }

  /**
   * Checks whether the data element can be inserted: it must be given with a name, a data type and
   * a description. An unconnected data element does not affect the execution, so there are no
   * further conditions.
   *
   * @param template
   *        the template
   * @param dataElement
   *        the data element to insert
   * @param checkReport
   *        an optional report receiving the reason of a failure
   * @return <code>true</code> if the data element can be inserted
   */
  public static boolean isPossible(Template template, DataElement dataElement, CheckReport checkReport)
  {
    // Only null fails here, so an empty name or description passes. One message covers all four
    // cases.
    if (dataElement == null || dataElement.getName() == null || dataElement.getDataType() == null
        || dataElement.getDescription() == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.DataElementIsNull", GlobalMessagesLoader.getProvider());
      }
      return false;
    }
    return true;
  }

  /**
   * @see #isPossible(Template, DataElement, CheckReport)
   */
  public static boolean isPossible(ChangeableInstance instance, DataElement dataElement)
  {
    return isPossible(instance, dataElement, null);
  }

  /**
   * Checks whether the data element can be inserted into the instance; the conditions are those
   * for templates.
   *
   * @see #isPossible(Template, DataElement, CheckReport)
   */
  public static boolean isPossible(ChangeableInstance instance, DataElement dataElement, CheckReport checkReport)
  {
    // No node state is checked, because a data element that is not connected does not touch any
    // node of the instance.
    return isPossible(instance.getTemplate(), dataElement, checkReport);
  }

  /**
   * Inserts a data element into a template.
   *
   * @return the inserted data element (with its new ID)
   */
  public static DataElement performOperation(SessionToken session, ChangeableTemplate template, DataElement dataElement)
  {
    // With no update manager, no event is fired for this change.
    return performOperation(session, (ChangePrimitives) template, dataElement, null);
  }

  /**
   * Inserts a data element into a template.
   *
   * @return the inserted data element (with its new ID)
   */
  public static DataElement performOperation(SessionToken session, ChangeableTemplate template, DataElement dataElement,
                                             UpdateManager updateManager)
  {
    return performOperation(session, (ChangePrimitives) template, dataElement, updateManager);
  }

  /**
   * Inserts a data element into an instance.
   *
   * @return the inserted data element (with its new ID)
   */
  public static DataElement performOperation(SessionToken session, ChangeableInstance instance, DataElement dataElement)
  {
    return performOperation(session, (ChangePrimitives) instance, dataElement, null);
  }

  /**
   * Inserts a data element into an instance.
   *
   * @return the inserted data element (with its new ID)
   */
  public static DataElement performOperation(SessionToken session, ChangeableInstance instance, DataElement dataElement,
                                             UpdateManager updateManager)
  {
    return performOperation(session, (ChangePrimitives) instance, dataElement, updateManager);
  }

  /**
   * Inserts a data element into a template or an instance (into the changeable instance-specific
   * template of the instance).
   * <p>
   * <strong>PRECONDITION:</strong> isPossible returns <code>true</code>.
   *
   * @param session
   *        the session of the caller
   * @param processGraph
   *        the changeable template or instance
   * @param dataElement
   *        the data element to insert; its ID is ignored
   * @param updateManager
   *        an optional update manager that is told about the change
   * @return the inserted data element with its new ID
   */
  protected static DataElement performOperation(SessionToken session, ChangePrimitives processGraph, DataElement dataElement,
                                                UpdateManager updateManager)
  {
    ChangeableTemplate target;
    // An instance gets the element in its own template, which must be changeable. Otherwise this
    // throws before anything is added.
    if (processGraph instanceof ChangeableInstance)
    {
      Template template = ((ChangeableInstance) processGraph).getTemplate();
      if (!(template instanceof ChangeableTemplate))
      {
        throw new IllegalStateException("The template of the instance is not changeable.");
      }
      target = (ChangeableTemplate) template;
    }
    else
    {
      // A ChangePrimitives that is neither an instance nor a changeable template fails this cast
      // with a ClassCastException.
      target = (ChangeableTemplate) processGraph;
    }

    logger.info("calling change primitive addDataElement");
    // Callers must use the returned object, because it carries the new ID. The ID of the argument
    // is ignored.
    DataElement ret = target.addDataElement(dataElement);

    if (updateManager != null)
    {
      // Only a process level event is fired. There is no node event because no edge was created.
      updateManager.firePropertyChange(target, ProcessProperties.PROCESS_DATA_ELEMENT);
    }
    return ret;
  }
}
