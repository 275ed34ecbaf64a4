package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Validates and applies changes to the process input and output parameters of a template and,
 * optionally, to its name, description and supervisor agent. It is the template counterpart of
 * {@link UpdateInstance}.
 */
public class UpdateTemplate
{

  /**
   * The template must not be null; it is dereferenced without a check.
   */
  protected static final Logger logger   = LoggerTools.getLogger(UpdateTemplate.class);

  private static final String   CHECK_ID = "Update Template";

  /**
   * Checks whether updating one or more properties of a template is possible.
   *
   * @param templateID
   *        the ID of the template to change
   * @param templateProperties
   *        the properties to update
   * @return <code>true</code> if the update is possible
   * @see #isPossible(UUID, CheckReport, TemplateProperty...)
   */
  public static boolean isPossible(UUID templateID, TemplateProperty... templateProperties)
  {
    // Without a report a null template ID gives false with no reason recorded.
    return isPossible(templateID, null, templateProperties);
  }

  /**
   * Checks whether updating one or more properties of a template is possible. A template is
   * changed at buildtime, where no execution state restricts its parameters: the input and the
   * output parameters of a (changeable) template may always be replaced. The check fails only for
   * a missing template ID or a missing property.
   *
   * @param templateID
   *        the ID of the template to change
   * @param checkReport
   *        an optional report receiving the reason of a failure
   * @param templateProperties
   *        the properties to update
   * @return <code>true</code> if the update is possible
   */
  public static boolean isPossible(UUID templateID, CheckReport checkReport, TemplateProperty... templateProperties)
  {
    if (templateID == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.NotChangeableTemplate", GlobalMessagesLoader.getProvider());
      }
      return false;
    }
    // A null array or a null element is refused without a report entry, unlike a missing template
    // ID.
    if (templateProperties == null)
    {
      return false;
    }
    // An empty property list passes.
    for (TemplateProperty templateProperty : templateProperties)
    {
      if (templateProperty == null)
      {
        return false;
      }
      switch (templateProperty)
      {
        case INPUT_PARAMETER:
        case OUTPUT_PARAMETER:
          // process parameters of a template are not bound to any execution state
          break;
        default:
          // unknown properties are refused by performOperation
          break;
      }
    }
    return true;
  }

  /**
   * Updates a template without an update manager.
   *
   * @see #performOperation(ChangeableTemplate, String, String, QualifiedAgent, Set, Set, UpdateManager,
   *      TemplateProperty...)
   */
  public static void performOperation(ChangeableTemplate template, String newName, String newDescription,
      QualifiedAgent newSupervisorAgent, Set<ProcessModelParameter> newInputParameters,
      Set<ProcessModelParameter> newOutputParameters, TemplateProperty... templateProperties)
  {
    performOperation(template, newName, newDescription, newSupervisorAgent, newInputParameters, newOutputParameters, null,
        templateProperties);
  }

  /**
   * Updates the input and/or output parameters of a template, as selected by the given properties;
   * the new value of each selected property must not be <code>null</code>, values of properties
   * that are not selected are ignored. Name, description and supervisor agent are set when a
   * non-null value is given for them. This method does not call isPossible.
   *
   * @param template
   *        the template to change
   * @param newName
   *        the new name or <code>null</code> to keep the name
   * @param newDescription
   *        the new description or <code>null</code> to keep it
   * @param newSupervisorAgent
   *        the new supervisor agent or <code>null</code> to keep it
   * @param newInputParameters
   *        the new input parameters (for {@link TemplateProperty#INPUT_PARAMETER})
   * @param newOutputParameters
   *        the new output parameters (for {@link TemplateProperty#OUTPUT_PARAMETER})
   * @param updateManager
   *        an optional update manager that is told about the change
   * @param templateProperties
   *        the parameter sets to replace
   * @throws IllegalArgumentException
   *         if the value of a selected property is <code>null</code> or a property is unknown; the
   *         template is unchanged then
   */
  public static void performOperation(ChangeableTemplate template, String newName, String newDescription,
      QualifiedAgent newSupervisorAgent, Set<ProcessModelParameter> newInputParameters,
      Set<ProcessModelParameter> newOutputParameters, UpdateManager updateManager, TemplateProperty... templateProperties)
  {
    // The name, description and supervisor agent are not covered by templateProperties. Passing
    // only these with an empty property list is valid.
    if (template == null)
    {
      throw new IllegalArgumentException("Invalid template: template is null!");
    }
    // validate everything first, so that an invalid argument leaves the template unchanged
    for (TemplateProperty property : templateProperties)
    {
      if (property == null)
      {
        throw new IllegalArgumentException("Template property is null!");
      }
      switch (property)
      {
        case INPUT_PARAMETER:
          if (newInputParameters == null)
          {
            throw new IllegalArgumentException("Invalid template property: InputParameter is null!");
          }
          break;
        case OUTPUT_PARAMETER:
          if (newOutputParameters == null)
          {
            throw new IllegalArgumentException("Invalid template property: OutputParameter is null!");
          }
          break;
        default:
          throw new IllegalArgumentException("Template property " + property + " is unknown!");
      }
    }

    // This tracks whether any primitive was called, so that an update with nothing to change fires
    // no event.
    boolean changed = false;
    if (newName != null)
    {
      logger.info("calling change primitive setName");
      // The name, description and agent are applied before the parameter sets, after the
      // validation above has already succeeded.
      template.setName(newName);
      changed = true;
    }
    if (newDescription != null)
    {
      logger.info("calling change primitive setDescription");
      template.setDescription(newDescription);
      changed = true;
    }
    if (newSupervisorAgent != null)
    {
      logger.info("calling change primitive setSupervisorAgent");
      template.setSupervisorAgent(newSupervisorAgent);
      changed = true;
    }
    for (TemplateProperty property : templateProperties)
    {
      switch (property)
      {
        case INPUT_PARAMETER:
          logger.info("calling change primitive setInputParameters");
          // The set is passed on as given; it is not checked further here.
          template.setInputParameters(newInputParameters);
          break;
        case OUTPUT_PARAMETER:
          logger.info("calling change primitive setOutputParameters");
          template.setOutputParameters(newOutputParameters);
          break;
        default:
          // This cannot be reached while the validation loop above refuses the same properties.
          // Both switches must list the same cases.
          throw new RuntimeException("Programming error: update method for " + property + " is not implemented.");
      }
      // A property listed twice is applied twice and still counts as one change.
      changed = true;
    }

    // one process-level event covers all applied changes
    if (updateManager != null && changed)
    {
      updateManager.firePropertyChange(template, ProcessProperties.PROCESS);
    }
  }
}
