package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Validates and applies changes to an instance's name, supervisor agent, input parameters and
 * output parameters.
 */
public class UpdateInstance
{

  protected static final Logger                logger   = LoggerTools.getLogger(UpdateInstance.class);
  private static final String                                               //
                                               CHECK_ID = "Update Instance";

  /**
   * Checks whether updating one or more properties of an instance is possible. For this, we need the instance to change
   * and the specific properties to set, that is NAME, SUPERVISOR_AGENT, INPUT_PARAMETER and/or OUTPUT_PARAMETER. The
   * properties are {@link InstanceProperty} enum constants.
   * <p>
   * The following conditions must be met for the change operation to be performed:
   * <ul>
   * <li>Updating the name of an instance is always possible.
   * <li>Updating the supervisor agent of an instance is always possible.
   * <li>For updating the input parameters of an instance, the start node must be not activated, activated or activated
   * (suppressed).
   * <li>Updating the output parameters of an instance is always possible.
   * </ul>
   */
  public static boolean isPossible(Instance instance, InstanceProperty... instanceProperties)
  {
    return isPossible(instance, null, instanceProperties);
  }

  /**
   * @see UpdateInstance#isPossible(Instance, InstanceProperty...)
   */
  public static boolean isPossible(Instance instance, CheckReport checkReport, InstanceProperty... instanceProperties)
  {

    // An empty property list passes. The first failing property returns false right away, so later
    // properties are not checked.
    for (InstanceProperty instanceProperty : instanceProperties)
    {
      switch (instanceProperty)
      {
        case NAME:
          // instance name does't need additional checks
          break;
        case SUPERVISOR_AGENT:
          // instance supervised agent does't need additional checks
          break;
        case INPUT_PARAMETER:
          // Input parameters are consumed when the start node runs, so they may only change before
          // that. Starting the node fixes them.
          NodeState nodeState = instance.getNodeState(instance.getTemplate().getStartNode().getID());
          if (nodeState == NodeState.NS_NOT_ACTIVATED//
              || nodeState == NodeState.NS_ACTIVATED_SUPPR//
              || nodeState == NodeState.NS_ACTIVATED//
          )
          {
            break;
          }
          if (checkReport != null)
          {
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
                "ChangeOp.FalseStateOfStartNodeWithInputParameters", GlobalMessagesLoader.getProvider(),
                NonLocalisedString.nonLoc(nodeState));
          }
          return false;

        case OUTPUT_PARAMETER:
          break;

        // Unknown properties are accepted here, but performOperation refuses them with an
        // IllegalArgumentException.
        default:
          break;
      }
    }
    return true;
  }

  /**
   * Updates the name, the supervisor agent, the input parameters and/or the output parameters of an instance, as selected
   * by the given properties. The new value of each selected property must not be null; values of properties that are not
   * selected are ignored and may be null.
   */
  public static void performOperation(ChangeableInstance instance, String newName, QualifiedAgent newSupervisorAgent,
      Set<ProcessModelParameter> newInputParameters, Set<ProcessModelParameter> newOutputParameters,
      InstanceProperty... instanceProperties)
  {
    performOperation(instance, newName, newSupervisorAgent, newInputParameters, newOutputParameters, null, instanceProperties);
  }

  /**
   * This method does not call isPossible. Callers must check the start-node state for
   * INPUT_PARAMETER themselves.
   */
  public static void performOperation(ChangeableInstance instance, String newName, QualifiedAgent newSupervisorAgent,
      Set<ProcessModelParameter> newInputParameters, Set<ProcessModelParameter> newOutputParameters, UpdateManager updateManager,
      InstanceProperty... instanceProperties)
  {
    // The first pass validates every selected property before the second pass changes anything. A
    // null value or an unknown property therefore throws without leaving the instance partly
    // updated. Duplicate properties are simply applied twice.
    for (InstanceProperty property : instanceProperties)
    {
      switch (property)
      {
        case NAME:
          if (newName == null)
          {
            throw new IllegalArgumentException("Invalid instance property: Name is null!");
          }
          break;
        case SUPERVISOR_AGENT:
          if (newSupervisorAgent == null)
          {
            throw new IllegalArgumentException("Invalid instance property: SupervisorAgent is null!");
          }
          break;
        case INPUT_PARAMETER:
          if (newInputParameters == null)
          {
            throw new IllegalArgumentException("Invalid instance property: InputParameter is null!");
          }
          break;
        case OUTPUT_PARAMETER:
          if (newOutputParameters == null)
          {
            throw new IllegalArgumentException("Invalid instance property: OutputParameter is null!");
          }
          break;
        default:
          throw new IllegalArgumentException("Instance property " + property + " is unknown!");
      }
    }

    for (InstanceProperty property : instanceProperties)
    {
      switch (property)
      {
        case NAME:
          logger.info("calling change primitive setName");
          instance.setName(newName);
          break;
        case SUPERVISOR_AGENT:
          logger.info("calling change primitive setSupervisorAgent");
          instance.setSupervisorAgent(newSupervisorAgent);
          break;
        case INPUT_PARAMETER:
          logger.info("calling change primitive setInputParameter");
          instance.setInputParameters(newInputParameters);
          break;
        case OUTPUT_PARAMETER:
          logger.info("calling change primitive setOutputParameter");
          instance.setOutputParameters(newOutputParameters);
          break;
        default:
          // This cannot be reached, because the first pass already threw for any property not
          // handled here.
          throw new RuntimeException("Programming error: update method for " + property + " is not implemented.");
      }
    }

    // A single process-level event covers all applied properties. No event is sent when no
    // property was selected.
    if (updateManager != null && instanceProperties.length > 0)
    {
      updateManager.firePropertyChange(instance, ProcessProperties.PROCESS);
    }
  }

}
