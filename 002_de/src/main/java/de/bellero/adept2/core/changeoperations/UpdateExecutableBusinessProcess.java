/*
 * Checks and applies a change that sets the executable business process reference of one node,
 * either in a template or in a running instance. Every check overload ends in the template check,
 * which needs only a non-null process and a node with the given ID; the instance check first also
 * requires the node to be not activated, activated or activated (suppressed). Every perform
 * overload casts its target to ChangePrimitives and reaches one protected method, which calls the
 * change primitive and then, if an update manager is given, fires property events.
 * performOperation does no checks of its own, so invalid input is caught only by isPossible.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.ActivityProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class UpdateExecutableBusinessProcess
{

  protected static final Logger                logger   = LoggerTools.getLogger(UpdateExecutableBusinessProcess.class);
  /**
   * Used as the check identifier of every report entry written by this class.
   */
  private static final String                                               //
                                               CHECK_ID = "Update Executable Business Process";

  /**
   * Template version of isPossible(ChangeableInstance, int, ExecutableBusinessProcess, ExecutableBusinessProcessProperty...)
   */
  public static boolean isPossible(Template template, int nodeID, ExecutableBusinessProcess ebp,
      ExecutableBusinessProcessProperty... ebpProperties)
  {
    // A null report means failures are only signalled by the returned false, not recorded.
    return isPossible(template, nodeID, ebp, null, ebpProperties);
  }

  public static boolean isPossible(Template template, int nodeID, ExecutableBusinessProcess ebp, CheckReport checkReport,
      ExecutableBusinessProcessProperty... ebpProperties)
  {
    // The given properties are not examined here, so the result depends only on the process being
    // non-null and the node existing.
    if (!enoughParameter(nodeID, ebp, template, checkReport))
    {
      return false;
    }

    return true;
  }

  /**
   * Instance version of isPossible(Template, int, ExecutableBusinessProcess, ExecutableBusinessProcessProperty...)
   */
  public static boolean isPossible(ChangeableInstance instance, int nodeID, ExecutableBusinessProcess ebp,
      ExecutableBusinessProcessProperty... ebpProperties)
  {
    return isPossible(instance, nodeID, ebp, null, ebpProperties);
  }

  /**
   * Checks whether updating a reference to an executable business process ({@code ExecutableBusinessProcess}) is possible
   * in the specified instance.
   * <p>
   * The following conditions must be met for the change operation to be performed:
   * <ul>
   * <li>An {@link ExecutableBusinessProcess} must be given.
   * <li>The given node ID must refer to a node in the template of the instance.
   * <li>The node must be not activated, activated or activated (suppressed).
   * </ul>
   */
  public static boolean isPossible(ChangeableInstance instance, int nodeID, ExecutableBusinessProcess ebp, CheckReport checkReport,
      ExecutableBusinessProcessProperty... ebpProperties)
  {
    Template template = instance.getTemplate();
    // The parameter check runs before the state check, so an unknown node ID returns false before
    // the instance is asked for that node's state.
    if (!enoughParameter(nodeID, ebp, template, checkReport))
    {
      return false;
    }

    // Any other state, for example a running or completed node, rejects the update and reports the
    // state found.
    if (!(instance.getNodeState(nodeID) == NodeState.NS_ACTIVATED//
        || instance.getNodeState(nodeID) == NodeState.NS_ACTIVATED_SUPPR//
        || instance.getNodeState(nodeID) == NodeState.NS_NOT_ACTIVATED))
    {
      if (checkReport != null)
      {
        Node node = template.getNode(nodeID);

        // The single affected element is the node's identifier built from the report's base and
        // the "NodeState" suffix.
        URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node,
            "NodeState") };

        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
            "ChangeOp.FalseStateOfNodeWithEBPProperties", GlobalMessagesLoader.getProvider(), template.getNode(nodeID),
            NonLocalisedString.nonLoc(instance.getNodeState(nodeID).toString()));
      }
      return false;
    }

    // The template overload repeats the parameter check on the same template, so once the state
    // check has passed the result is true.
    return isPossible(template, nodeID, ebp, checkReport, ebpProperties);
  }

  /**
   * Template version of performOperation(ChangeableInstance, int, ExecutableBusinessProcess,
   * ExecutableBusinessProcessProperty...)
   */
  public static void performOperation(ChangeableTemplate template, int nodeID, ExecutableBusinessProcess ebp,
      ExecutableBusinessProcessProperty... ebpProperties)
  {
    performOperation(template, nodeID, ebp, null, ebpProperties);
  }

  public static void performOperation(ChangeableTemplate template, int nodeID, ExecutableBusinessProcess ebp, UpdateManager updateManager,
      ExecutableBusinessProcessProperty... ebpProperties)
  {
    // The cast makes overload resolution choose the protected method; without it the call would
    // resolve to this same method and recurse.
    performOperation((ChangePrimitives) template, nodeID, ebp, updateManager, ebpProperties);
  }

  /**
   * Instance version of performOperation(ChangeableTemplate, int, ExecutableBusinessProcess,
   * ExecutableBusinessProcessProperty...)
   */
  public static void performOperation(ChangeableInstance instance, int nodeID, ExecutableBusinessProcess ebp,
      ExecutableBusinessProcessProperty... ebpProperties)
  {
    // Casting null to UpdateManager selects the overload with an update manager instead of passing
    // null as a property.
    performOperation(instance, nodeID, ebp, (UpdateManager) null, ebpProperties);
  }

  public static void performOperation(ChangeableInstance instance, int nodeID, ExecutableBusinessProcess ebp,
      UpdateManager updateManager, ExecutableBusinessProcessProperty... ebpProperties)
  {
    performOperation((ChangePrimitives) instance, nodeID, ebp, updateManager, ebpProperties);
  }

  protected static void performOperation(ChangePrimitives processGraph, int nodeID, ExecutableBusinessProcess ebp,
      UpdateManager updateManager, ExecutableBusinessProcessProperty... ebpProperties)
  {
    Template template;
    // Events are raised on the template's node and on the template itself, so an instance is
    // resolved to its template first.
    if (processGraph instanceof ChangeableInstance)
    {
      template = ((ChangeableInstance) processGraph).getTemplate();
    }
    else
    {
      template = (ChangeableTemplate) processGraph;
    }

    logger.info("calling change primitive updateExecutableBusinessProcess");
    // The primitive runs before any event is fired, so listeners are notified only after the node
    // already holds the new process.
    processGraph.updateExecutableBusinessProcess(nodeID, ebp, ebpProperties);

    if (updateManager != null)
    {
      // One event is fired for the node per mapped activity property. The process-wide event
      // follows only if at least one property mapped, so giving no properties sends nothing.
      ActivityProperties[] umActivityProperties = ChangeOperationTools //
          .getCorrespondingActivityProperties(ebpProperties);
      for (ActivityProperties activityProperty : umActivityProperties)
      {
        updateManager.firePropertyChange(template.getNode(nodeID), activityProperty);
      }
      if (umActivityProperties.length > 0)
      {
        updateManager.firePropertyChange(template, ProcessProperties.PROCESS);
      }
    }
  }

  /**
   * Checks run in a fixed order and stop at the first failure, so a null process is reported even
   * when the node ID is also unknown; these entries list no affected elements.
   */
  private static boolean enoughParameter(int nodeID, ExecutableBusinessProcess ebp, Template template, CheckReport checkReport)
  {
    if (ebp == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.NotEnoughElementsEBPIsNeeded", GlobalMessagesLoader.getProvider());
      }
      return false;
    }
    // For example, node ID 7 missing from the template yields false and a report entry carrying
    // the text "7".
    if (template.getNode(nodeID) == null)
    {
      if (checkReport != null)
      {
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[] {},
            "ChangeOp.GivenTemplateNotContainGivenNodeWithId", GlobalMessagesLoader.getProvider(),
            NonLocalisedString.nonLoc(String.valueOf(nodeID)));
      }
      return false;
    }

    return true;
  }

}
