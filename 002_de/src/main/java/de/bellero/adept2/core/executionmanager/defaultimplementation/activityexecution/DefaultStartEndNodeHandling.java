/*
 * Runs the start and end nodes of process instances automatically, as system steps rather than
 * user work items. The asynchronous entry points hand work to the executor set in init.
 * activateAndExecuteStartNode submits a runner built by InstanceExecution, and
 * endActivityIsActivated submits a call to executeEndActivity. executeStartActivity and
 * executeEndActivity follow the same sequence: lock the instance, mark the node NS_RUNNING, log
 * the start, notify the update manager, copy parameters, write the instance back, finish or fail
 * the node through DefaultActivityTermination, and unlock in a finally block. runStartActivity
 * copies process input values into the start node's container, and runEndActivity copies node
 * values out into the instance's container.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * Handles start/end nodes in instances. They are executed automatically and hidden to the
 * users.
 */
public class DefaultStartEndNodeHandling extends AbstractSubService<DefaultExecutionManager>
    implements StartEndNodeHandling
{

  /**
   * Source of sessions, sub-sessions, the top-level agent, the merged URIs, the execution history
   * and the process, data and update managers used throughout.
   */
  protected final DefaultExecutionManager executionManager;

  /**
   * Receives each finished or failed start and end node once the instance has been written back,
   * and performs the autostart check after a top-level start node.
   */
  protected final DefaultActivityTermination activityTermination;

  /**
   * Not final and null until init runs, so activateAndExecuteStartNode and endActivityIsActivated
   * depend on init having been called first; it runs node work off the caller's thread.
   */
  protected ExecutorService executorService;



  /**
   * Declares ProcessManager, DataManager and UpdateManager by name to the superclass, which are
   * the managers reached through the helper methods at the bottom, passes an empty second array,
   * and keeps both collaborators for later calls.
   */
  public DefaultStartEndNodeHandling(DefaultExecutionManager executionManager,
      DefaultActivityTermination activityTermination)
  {
    super(
        new String[] {
            "ProcessManager",
            "DataManager",
            "UpdateManager" },
        new String[0],
        executionManager);

    this.executionManager = executionManager;
    this.activityTermination = activityTermination;
  }



  /**
   * Initialises this sub service and sets the executor service used for asynchronous execution.
   */
  public void init(ExecutorService executorService) throws AbortServiceException
  {
    // Superclass initialisation runs before the executor is stored, so a failing super.init leaves
    // executorService unset.
    super.init();

    this.executorService = executorService;
  }



  /**
   * Activates the start node without waiting for it: the runner from InstanceExecution does the
   * state changes and node execution later on the executor, and this method returns as soon as it
   * is submitted.
   */
  @Override
  /**
   * {@inheritDoc}
   */
  public void activateAndExecuteStartNode(SessionToken parentSession,
      ExecutionContext executionContext, ExecutableInstance instance,
      InstanceExecution instanceExecution)
  {
    SessionToken subSession;
    // Every sessionActive is paired with sessionFinished in a finally block, so the parent session
    // is released even when activation or submission throws.
    super.sessionActive(parentSession);
    try
    {
      // The runner gets a sub-session rather than the parent session, because the parent is
      // finished in the finally block right after submission while the runner may still be
      // running.
      subSession = executionManager.subSession(parentSession);
      // Submit a runner that handles the missing state changes and start node execution.
      Runnable startNodeRunner = instanceExecution.activateStartNode(subSession, executionContext,
          instance, null);
      // Exceptions thrown inside the runner surface on the executor thread, not to the caller of
      // this method.
      executorService.execute(startNodeRunner);
    }
    finally
    {
      super.sessionFinished(parentSession);
    }
  }



  /**
   * Executes the start node synchronously under the instance lock. If the copy in runStartActivity
   * fails, the node is failed through activityTermination instead of the exception reaching the
   * caller. In both cases the changed instance is stored before the instance is unlocked.
   */
  @Override
  /**
   * {@inheritDoc}
   */
  public void executeStartActivity(SessionToken parentSession, SessionToken autoStartSessionToken,
      URI[] rtMgr, EBPInstanceReference startActivity, ProcessConstants.ExecutionMode executionMode,
      DataContainer instanceDataContainer) throws InvalidActivityStateException
  {
    super.sessionActive(parentSession);
    try
    {
      SessionToken subSession;
      // The agent is read from the parent session and recorded below as the performing agent of
      // the start node.
      QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
      // -------------------------------------------------------------------------------------------------------
      // Step 1: Get and lock the instance for execution and handle exceptions:
      // -------------------------------------------------------------------------------------------------------
      ExecutableInstance instance;
      try
      {
        // If locking fails, the LockException is wrapped with an action text and the node and
        // instance IDs and thrown; the unlock block below is then never reached, because its try
        // opens only after the lock is held.
        instance = getInstanceManager().getAndLockInstanceForExecution(parentSession,
            startActivity.getInstanceID());
      }
      catch (LockException ex)
      {
        throw ActivityExecutionTools.wrapLockException(ex, "execute start activity",
            startActivity.getNodeID(), startActivity.getInstanceID());
      }
      // From here on every exit, whether normal, an exception or an early throw, passes through
      // the finally block that unlocks the instance.
      try
      {
        // Holds a failure from step 4 so that step 5 can choose between finished and failed
        // instead of letting the exception end the method.
        ApplicationFailedException applicationFailed = null;
        // -----------------------------------------------------------------------------------------------------
        // Step 2: Get the ID of the activity executed next and the corresponding data container:
        // -----------------------------------------------------------------------------------------------------
        subSession = executionManager.subSession(parentSession);
        // The data container is looked up with the node ID from the reference, while the state
        // changes below use the start node ID taken from the template.
        DataContainer nodeDataContainer = getDataManager(subSession, startActivity.getInstanceID())
            .getProcessAwareAccess()
            .getDataContainer(subSession, instance, startActivity.getNodeID());
        Node startNode = instance.getTemplate().getStartNode();
        int startNodeID = startNode.getID();
        // -----------------------------------------------------------------------------------------------------
        // Step 3: Check the reference and set state to NS_RUNNING:
        // -----------------------------------------------------------------------------------------------------
        // No need to check for correct status in this special case.
        // -----------------------------------------------------------------------------------------------------
        // Both required execution rights (normal agent, supervisor or system user) do not need to be
        // checked in this case.
        // -----------------------------------------------------------------------------------------------------
        ActivityExecutionTools.checkEBPInstanceReference(startActivity,
            executionManager.getMergedUris(), instance);
        // These setters change the locked in-memory instance; setExecutableInstance in step 5
        // writes it back.
        instance.setNodeState(startNodeID, ProcessConstants.NodeState.NS_RUNNING);
        instance.setPerformingAgent(startNodeID, agent);
        instance.setExecutionMode(startNodeID, executionMode);
        // -----------------------------------------------------------------------------------------------------
        // Step 3b: Log the start of the start node in the execution history
        // -----------------------------------------------------------------------------------------------------
        subSession = executionManager.subSession(parentSession);
        ExecutionHistoryWriteAccess execHistWriteAccess = executionManager
            .getExecutionHistory(subSession, instance.getID()).getWriteAccess();
        try
        {
          // The node name is passed as the single entry of a map with a null key, and iteration 0
          // is logged for the start node.
          Map<String, String> nodeName = Collections.singletonMap(null,
              startNode.getName());
          // A failure to write the history is only logged at SEVERE level, so the start node still
          // runs when the execution history cannot be written.
          execHistWriteAccess.logNodeStarted(subSession, System.currentTimeMillis(), instance,
              startNode.getID(), nodeName, 0);
        }
        catch (DataSourceException ex)
        {
          String msg = "The node start could not be logged to the execution history! "
              + "[Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), "
              + "AgentOrgPositionID(%s)]";
          // The performing agent was set a few lines above, so its agent and org position IDs are
          // available for the error text.
          QualifiedAgent performingAgent = instance.getPerformingAgent(startNodeID);
          // The placeholders are filled in order: a fresh timestamp (which can differ from the one
          // passed to logNodeStarted), instance ID, node ID, iteration 0, NODE_STARTED, agent ID
          // and org position ID.
          msg = String.format(msg, System.currentTimeMillis(), instance.getID(), startNodeID, 0,
              ExecutionHistory.StateChange.NODE_STARTED, performingAgent.getAgentID(),
              performingAgent.getOrgPositionID());
          logger.log(Level.SEVERE, msg, ex);
        }
        // -----------------------------------------------------------------------------------------------------
        // Step 3c: Tell the corresponding UpdateManager about this:
        // -----------------------------------------------------------------------------------------------------
        subSession = executionManager.subSession(parentSession);
        // Listeners learn of NS_RUNNING before the node's work starts.
        ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), startActivity,
            instance, ProcessConstants.NodeState.NS_RUNNING, logger);
        // -----------------------------------------------------------------------------------------------------
        // Step 4: Run the activity:
        // -----------------------------------------------------------------------------------------------------
        try
        {
          // Run the start node of the instance
          subSession = executionManager.subSession(parentSession);
          // ApplicationFailedException from the copy is caught below; because it shares this try
          // block, the autostart check is skipped whenever the copy fails.
          runStartActivity(subSession, instance, instanceDataContainer, nodeDataContainer);
          // ---------------------------------------------------------------------------------------------------
          // Step 4b: Check the autostart for a top-level instance.
          // ---------------------------------------------------------------------------------------------------
          EBPInstanceReference parent = instance.getParentEBPReference();
          // The autostart check runs only for a top-level instance (no parent reference) and only
          // when both the autostart session token and the runtime manager URIs are supplied; if
          // either is null, or the instance is nested, it is skipped.
          if (parent == null && autoStartSessionToken != null && null != rtMgr)
          {
            // This is NOT a nested process, so check whether the activity has to be autostarted.
            String sdpAgentID = SystemDataProducer.INSTANCE_INITIATOR_AGENT_ID
                .getParameterProperties().getName();
            String sdpOrgPosID = SystemDataProducer.INSTANCE_INITIATOR_ORGPOSITION_ID
                .getParameterProperties().getName();
            // The names of the initiator's agent and org position system data parameters are
            // passed to checkAndSetAutostart, together with the current time.
            activityTermination.checkAndSetAutostart(autoStartSessionToken, instance, startActivity,
                sdpAgentID, sdpOrgPosID, rtMgr, System.currentTimeMillis());
          }
        }
        catch (ApplicationFailedException afe)
        {
          // Log the error:
          String infoMessage = "Executing the start node '%s' of instance '%s' "
              + "(ID = '%s') raised an ApplicationFailException! Try to fail activity!";
          // The message includes the reference's string form, the instance name and its ID.
          infoMessage = String.format(infoMessage, startActivity, instance.getName(),
              instance.getID());
          logger.log(Level.WARNING, infoMessage, afe);
          // The failure is recorded, not rethrown, so the instance is still written back and
          // unlocked, and the node is failed in step 5.
          applicationFailed = afe;
        }
        // -----------------------------------------------------------------------------------------------------
        // Step 5: Set the instance for execution again; the instance is unlocked in step 6:
        // -----------------------------------------------------------------------------------------------------
        try
        {
          subSession = executionManager.subSession(parentSession);
          // The instance is written back before activityFinished or activityFailed is called, so
          // termination handling sees the NS_RUNNING state and the performing agent set above.
          getInstanceManager().setExecutableInstance(subSession, instance);
          subSession = executionManager.subSession(parentSession);
          // A null failure means the copy succeeded, and the node is finished with its data
          // container.
          if (applicationFailed == null)
          {
            activityTermination.activityFinished(subSession, startActivity, nodeDataContainer);
          }
          else
          {
            // The failure text is the exception message, a newline and the complete stack trace;
            // the exception's state and error code are passed on unchanged.
            activityTermination.activityFailed(subSession, startActivity, nodeDataContainer,
                applicationFailed.getMessage() + "\n" + applicationFailed.getCompleteStackTrace(),
                applicationFailed.getState(), applicationFailed.getErrorCode());
          }
        }
        catch (LockException le)
        {
          // A LockException while writing back or terminating is logged and turned into
          // InternalServiceException; the finally block still attempts to unlock.
          String msg = "executeStartActivity: Cannot set the changes for instance '%1$s' for execution. "
              + "Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
      finally
      {
        // -----------------------------------------------------------------------------------------------------
        // Step 6: Unlock the instance.
        // -----------------------------------------------------------------------------------------------------
        try
        {
          // Unlocking uses the parent session, the same one that acquired the lock. An
          // InternalServiceException thrown here from the finally block replaces any exception
          // already leaving the try block.
          getInstanceManager().unlockExecutableInstance(parentSession, instance.getID());
        }
        catch (LockException le)
        {
          String msg = "executeStartActivity: Cannot unlock the instance '%1$s' for execution. "
              + "Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
    }
    finally
    {
      // Releases the parent session marked active at the top, after the unlock has been attempted.
      super.sessionFinished(parentSession);
    }
  }



  /**
   * Schedules the end node for execution and returns at once. The outcome is never reported to the
   * caller: the two checked failures are only logged, and unchecked exceptions end up on the
   * executor thread.
   */
  @Override
  /**
   * {@inheritDoc}
   */
  public void endActivityIsActivated(SessionToken parentSession, EBPInstanceReference endActivity)
  {
    super.sessionActive(parentSession);
    try
    {
      // create a new session that is privileged
      final SessionToken newSession = executionManager.newSession(parentSession);
      super.privilegeSession(parentSession, newSession);

      // The anonymous runnable captures newSession and the endActivity parameter, both effectively
      // final.
      executorService.execute(new Runnable()
      {
        @Override
        public void run()
        {
          // execute end activity
          try
          {
            // The end node scheduled this way always runs in PRODUCTION execution mode.
            executeEndActivity(newSession, endActivity, ProcessConstants.ExecutionMode.PRODUCTION);
          }
          catch (InvalidActivityStateException e)
          {
            String errorMessage = String.format(
                "Cannot start the end activity with ID = '%s' of "
                    + "instance with ID = '%s', because the end node is"
                    + "in state '%s' but must be in state"
                    + " NS_ACTIVATED or NS_SELECTED!",
                endActivity.getNodeID(), endActivity.getInstanceID(), e.getActivityState());
            // An end node in the wrong state is logged at SEVERE level with the state and the
            // exception.
            logger.log(Level.SEVERE, errorMessage, e);
          }
          catch (InvalidInstanceStateException e)
          {
            String warningMessage = String.format(
                "Cannot start end activity with ID = '%s' of instance with"
                    + " ID = '%s', because the instance is in state '%s' but "
                    + "must be in state RUNNING!",
                endActivity.getNodeID(), endActivity.getInstanceID(),
                e.getPreventingState());
            // A non-running instance is only a warning, and the exception itself is not attached
            // to the log record.
            logger.log(Level.WARNING, warningMessage);
          }
        }
      });
    }
    finally
    {
      super.sessionFinished(parentSession);
    }
  }



  /**
   * Executes the end node synchronously under the instance lock. Compared with the start node, it
   * also checks that the instance is running and that the node may be started. It picks a target
   * data container, falling back to the parent's node container for a nested instance, before the
   * node values are copied out.
   */
  @Override
  /**
   * {@inheritDoc}
   */
  public void executeEndActivity(SessionToken parentSession, EBPInstanceReference endActivity,
      ProcessConstants.ExecutionMode executionMode)
      throws InvalidInstanceStateException, InvalidActivityStateException
  {
    super.sessionActive(parentSession);
    try
    {
      SessionToken subSession;
      // As with the start node, the top-level agent of the parent session becomes the end node's
      // performing agent.
      QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
      // -------------------------------------------------------------------------------------------------------
      // Step 1: Get and lock the instance for execution and handle exceptions:
      // -------------------------------------------------------------------------------------------------------
      ExecutableInstance instance;
      try
      {
        // The lock failure is wrapped the same way as for the start node; no unlock is attempted,
        // because the try with the unlocking finally block starts after this.
        instance = getInstanceManager().getAndLockInstanceForExecution(parentSession,
            endActivity.getInstanceID());
      }
      catch (LockException ex)
      {
        throw ActivityExecutionTools.wrapLockException(ex, "execute end activity",
            endActivity.getNodeID(), endActivity.getInstanceID());
      }
      try
      {
        // Holds a failure from step 6 so that step 7 can fail the node instead of propagating the
        // exception.
        ApplicationFailedException applicationFailed = null;
        // -----------------------------------------------------------------------------------------------------
        // Step 2: Get the ID of the activity executed next and the corresponding data container:
        // -----------------------------------------------------------------------------------------------------
        subSession = executionManager.subSession(parentSession);
        // The node container is looked up with the reference's node ID, while the state changes
        // use the end node ID from the template.
        DataContainer nodeDataContainer = getDataManager(subSession, endActivity.getInstanceID())
            .getProcessAwareAccess()
            .getDataContainer(subSession, instance, endActivity.getNodeID());
        // Get the end node:
        Node endNode = instance.getTemplate().getEndNode();
        int endNodeID = endNode.getID();
        // -----------------------------------------------------------------------------------------------------
        // Step 3: Check whether the instance is running:
        // -----------------------------------------------------------------------------------------------------
        subSession = executionManager.subSession(parentSession);
        // The status comes from the instance manager by ID, separately from the locked instance
        // object.
        InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession,
            endActivity.getInstanceID());
        ActivityExecutionTools.checkEBPInstanceReference(endActivity,
            executionManager.getMergedUris(), instance);
        // If the instance is not running, this check ends the method before any node state
        // changes; the finally block still unlocks the instance.
        ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Executing (end node)",
            endNodeID, instance.getID(), logger);
        // -----------------------------------------------------------------------------------------------------
        // Step 4: Check whether the node is executable and set state to NS_RUNNING:
        // -----------------------------------------------------------------------------------------------------
        try
        {
          // The startability check runs in a privileged sub-session derived from the step 3
          // sub-session, while the supervisor/system role is tested on the parent session, where
          // either capability is enough.
          SessionToken privSession = executionManager.privilegedSubSession(subSession);
          boolean svSysRole = service.sessionHasOneCapability(parentSession, "SupervisorRole",
              "SystemRole");
          ActivityExecutionTools.checkActivityForStarting(privSession, instance, endActivity, agent,
              null, svSysRole, logger);
        }
        catch (WrongAgentException wae)
        {
          // Should not happen at all.
          String msg = "Got a WrongAgentException for the end node. This is a serious problem since the end node "
              + "should never be selected by a user.";
          // A WrongAgentException is turned into InvalidActivityStateException carrying the end
          // node's current state, so callers see only the declared exception types.
          throw new InvalidActivityStateException(msg, instance.getNodeState(endNodeID), wae);
        }
        // This check has been successfully passed, so:
        instance.setNodeState(endNodeID, ProcessConstants.NodeState.NS_RUNNING);
        // The end node's state, agent and mode are changed in memory here and written back in step
        // 7.
        instance.setPerformingAgent(endNodeID, agent);
        instance.setExecutionMode(endNodeID, executionMode);
        // -----------------------------------------------------------------------------------------------------
        // Step 4b: Log the start of the end node in the execution history
        // -----------------------------------------------------------------------------------------------------
        subSession = executionManager.subSession(parentSession);
        ExecutionHistoryWriteAccess execHistWriteAccess = executionManager
            .getExecutionHistory(subSession, instance.getID()).getWriteAccess();
        try
        {
          Map<String, String> nodeName = Collections.singletonMap(null,
              endNode.getName());
          // The start is logged with iteration 0 and the node name in a null-keyed map; a failure
          // is only logged below, and execution continues.
          execHistWriteAccess.logNodeStarted(subSession, System.currentTimeMillis(), instance,
              endNode.getID(), nodeName, 0);
        }
        catch (DataSourceException ex)
        {
          String msg = "The node start could not be logged to the execution history! "
              + "[Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), "
              + "AgentOrgPositionID(%s)]";
          QualifiedAgent performingAgent = instance.getPerformingAgent(endNodeID);
          msg = String.format(msg, System.currentTimeMillis(), instance.getID(), endNodeID, 0,
              ExecutionHistory.StateChange.NODE_STARTED, performingAgent.getAgentID(),
              performingAgent.getOrgPositionID());
          logger.log(Level.SEVERE, msg, ex);
        }
        // -----------------------------------------------------------------------------------------------------
        // Step 4b-2: Get the data container of the corresponding instance:
        // -----------------------------------------------------------------------------------------------------
        // Get the instance data container in which the end node should store the process output parameters:
        subSession = executionManager.subSession(parentSession);
        DataManager dataManager = getDataManager(subSession, instance.getID());
        // The instance may have no data container of its own, in which case this is null.
        DataContainer instDc = dataManager.retrieveInstanceDataContainer(subSession, instance);
        // ---------------------------------------------------------------------------------------------------
        // Use the data container of the parent instance activity for a nested instance:
        // ---------------------------------------------------------------------------------------------------
        EBPInstanceReference parent = instance.getParentEBPReference();
        // Fallback for a nested instance without its own container: output values go to the
        // container of the parent instance's activity. A top-level instance without a container
        // keeps null, and runEndActivity then only logs that the outputs are lost.
        if (instDc == null && parent != null)
        {
          // The instance does not provide an own instance data container, but is a nested instance.
          subSession = executionManager.subSession(parentSession);
          InstanceManager im = getInstanceManager();
          // The parent instance is fetched without locking it; its container is read through the
          // data manager resolved for the nested instance.
          Instance parInst = im.getInstance(subSession, parent.getInstanceID());
          ProcessAwareAccess paa = dataManager.getProcessAwareAccess();
          instDc = paa.getDataContainer(subSession, parInst, parent.getNodeID());
        }
        // -----------------------------------------------------------------------------------------------------
        // Step 5: Tell the corresponding UpdateManager about this:
        // -----------------------------------------------------------------------------------------------------
        subSession = executionManager.subSession(parentSession);
        // Listeners learn that the end node is NS_RUNNING before its outputs are copied.
        ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), endActivity,
            instance, ProcessConstants.NodeState.NS_RUNNING, logger);
        // -----------------------------------------------------------------------------------------------------
        // Step 6: Run the end node:
        // -----------------------------------------------------------------------------------------------------
        try
        {
          subSession = executionManager.subSession(parentSession);
          // Copies the node values into instDc; a failure is caught below so that the instance is
          // still written back and unlocked.
          this.runEndActivity(subSession, instance, instDc, nodeDataContainer);
        }
        catch (ApplicationFailedException afe)
        {
          // Log the error:
          String infoMessage = "Executing the end node '%s' of instance '%s' (ID = '%s')"
              + " raised an ApplicationFailException! Try to fail activity!";
          infoMessage = String.format(infoMessage, endActivity, instance.getName(),
              instance.getID());
          // Unlike the start node path, this failure is logged at INFO level.
          logger.log(Level.INFO, infoMessage, afe);
          applicationFailed = afe;
        }
        // -----------------------------------------------------------------------------------------------------
        // Step 7: Set the instance for execution again; the instance is unlocked in step 8:
        // -----------------------------------------------------------------------------------------------------
        try
        {
          subSession = executionManager.subSession(parentSession);
          // Writing back precedes termination handling, exactly as in the start node path.
          getInstanceManager().setExecutableInstance(subSession, instance);
          subSession = executionManager.subSession(parentSession);
          if (applicationFailed == null)
          {
            activityTermination.activityFinished(subSession, endActivity, nodeDataContainer);
          }
          else
          {
            // The failed end node gets the message with the full stack trace, and the exception's
            // state and error code.
            activityTermination.activityFailed(subSession, endActivity, nodeDataContainer,
                applicationFailed.getMessage() + "\n" + applicationFailed.getCompleteStackTrace(),
                applicationFailed.getState(), applicationFailed.getErrorCode());
          }
        }
        catch (LockException le)
        {
          // A LockException here is logged and rethrown as InternalServiceException, and the
          // unlock in the finally block is still attempted.
          String msg = "executeStartActivity: Cannot set the changes for instance '%1$s' for execution. "
              + "Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
      finally
      {
        // -----------------------------------------------------------------------------------------------------
        // Step 8: Unlock the instance.
        // -----------------------------------------------------------------------------------------------------
        try
        {
          // Unlocking uses the parent session; an exception thrown here replaces any exception
          // already propagating from the try block.
          getInstanceManager().unlockExecutableInstance(parentSession, instance.getID());
        }
        catch (LockException le)
        {
          String msg = "executeStartActivity: Cannot unlock the instance '%1$s' for execution. "
              + "Another method may have unlocked it.";
          msg = String.format(msg, instance.getID());
          logger.log(Level.SEVERE, msg, le);
          throw new InternalServiceException(msg);
        }
      }
    }
    finally
    {
      // Always releases the parent session, whatever happened to the lock.
      super.sessionFinished(parentSession);
    }
  }



  /**
   * Prepares the further execution of the process instance by copying the values of all process
   * input parameters from the instance data container to the node data container of the start
   * node.
   * 
   * @param session
   *          the session to be used
   * @param instance
   *          the concerned instance
   * @param instanceDataContainer
   *          the instance data container
   * @param nodeDataContainer
   *          the node data container
   * @throws ApplicationFailedException
   *           if the execution of the node cannot be handled any longer
   */
  private void runStartActivity(SessionToken session, ExecutableInstance instance,
      DataContainer instanceDataContainer, DataContainer nodeDataContainer)
  {
    // The template's READ parameters are the process inputs copied below. Whether a container was
    // supplied decides between validating the inputs only and copying them.
    Template template = instance.getTemplate();
    // Distinguish between the case in which no instance data container is provided
    // and an empty data container has been provided
    Set<? extends Parameter> processInputParameters = template.getParameters(ActivityConstants.AccessType.READ);
    // No instance data container has been provided: Check whether the process input parameters are all
    // optional. If not raise an exception:
    if (instanceDataContainer == null)
    {
      // Without a container, the first mandatory input aborts with code 1100005. For example, with
      // inputs a (optional) and b (mandatory), the loop passes a and throws on b. If all inputs
      // are optional, nothing is copied and no flush happens.
      for (Parameter inputParameter : processInputParameters)
      {
        if (!inputParameter.isOptional())
        {
          // This is a problem
          String errorMessage = "No instance data container has been provided to instance '%s' "
              + "(ID = '%s'), but the instance has mandatory process input parameters";
          errorMessage = String.format(errorMessage, instance.getName(), instance.getID());
          throw new ApplicationFailedException(errorMessage,
              "ADEPT2:ExecutionManager:StartNodeHandling:InputParameterValueMissing",
              1100005L);
        }
      }
      // Inform the user if the process has output parameters.
      if (template.getParameters(ActivityConstants.AccessType.WRITE).size() > 0)
      {
        // Only an info message is logged; a missing container does not fail the start when the
        // process merely has outputs.
        String msg = "No instance data container has been provided to started instance '%s' "
            + "(ID = '%s'), but the instance has process output parameters. The corresponding values "
            + "will be lost.";
        logger.info(String.format(msg, instance.getName(), instance.getID()));
      }
    }
    else
    {
      // Each input is handled in turn: a null value is accepted only for an optional parameter,
      // and a non-null value is copied with the accessor for its declared type.
      for (Parameter inputParameter : processInputParameters)
      {
        String parameterName = inputParameter.getName();
        try
        {
          // A null optional input is skipped entirely, so nothing is stored for it in the node
          // container.
          if (instanceDataContainer.isNull(session, parameterName))
          {
            if (!inputParameter.isOptional())
            {
              String errorMessage = "Process input parameter '%s' of instance '%s' (ID= '%s') "
                  + "is not optional but no value - i. e. NULL - is provided by the instance data container.";
              errorMessage = String.format(errorMessage, parameterName, instance.getName(),
                  instance.getID());
              throw new ApplicationFailedException(errorMessage,
                  "ADEPT2:ExecutionManager:StartNodeHandling:InputParameterValueMissing",
                  1100005L);
            }
          }
          else
          {
            // Copy the right parameter value:
            switch (inputParameter.getDataType())
            {
              // Each case reads with the type's retrieve method and stores under the same name in
              // the node container; INTEGER travels as long and FLOAT as double.
              case BOOLEAN:
                boolean booleanValue = instanceDataContainer.retrieveBoolean(session,
                    parameterName);
                nodeDataContainer.storeBoolean(session, parameterName, booleanValue);
                break;
              case DATE:
                Date dateValue = instanceDataContainer.retrieveDate(session, parameterName);
                nodeDataContainer.storeDate(session, parameterName, dateValue);
                break;
              case FLOAT:
                double floatValue = instanceDataContainer.retrieveFloat(session, parameterName);
                nodeDataContainer.storeFloat(session, parameterName, floatValue);
                break;
              case INTEGER:
                long integerValue = instanceDataContainer.retrieveInteger(session, parameterName);
                nodeDataContainer.storeInteger(session, parameterName, integerValue);
                break;
              case STRING:
                String stringValue = instanceDataContainer.retrieveString(session, parameterName);
                nodeDataContainer.storeString(session, parameterName, stringValue);
                break;
              case URI:
                URI uriValue = instanceDataContainer.retrieveURI(session, parameterName);
                nodeDataContainer.storeURI(session, parameterName, uriValue);
                break;
              case USERDEFINED:
                UDTValue udtValue = instanceDataContainer.retrieveUDT(session, parameterName);
                nodeDataContainer.storeUDT(session, parameterName, udtValue);
                break;
              default:
                // With assertions disabled, a data type not listed above falls through without
                // copying and without an error.
                assert (false) : inputParameter.getDataType();
            }
          }
        }
        catch (NoSuchParameterException e)
        {
          // An input unknown to the instance container aborts with code -401000. Values copied for
          // earlier parameters remain in the node container, but the flush below is skipped
          // because the exception leaves the loop.
          String errorMessage = "The process input parameter '%s' is unknown"
              + " to the designated instance data container!";
          errorMessage = String.format(errorMessage, parameterName);
          logger.log(Level.SEVERE, errorMessage, e);
          throw new ApplicationFailedException(errorMessage,
              "ADEPT2:ExecutionManager:StartNodeHandling:InputParameterMissing",
              -401000L);
        }
        catch (InvalidDataTypeException e)
        {
          // A type mismatch aborts with code 1100004; the message shows the parameter name and its
          // declared type.
          String errorMessage = "There is either any problem with the type of the process input parameter '%s' to copy or "
              + "the type of the parameter '%s' registered within the data container does not match the type of the parameter value to "
              + "copy.";
          errorMessage = String.format(errorMessage, parameterName, inputParameter.getDataType());
          logger.log(Level.SEVERE, errorMessage, e);
          throw new ApplicationFailedException(errorMessage,
              "ADEPT2:ExecutionManager:StartNodeHandling:WrongInputParameterType",
              1100004L);
        }
      }
      // -----------------------------------------------------------------------------------------------------
      // Flush the node data container of the start node:
      // -----------------------------------------------------------------------------------------------------
      SessionToken subSession = executionManager.subSession(session);
      // The flush happens only when a container was supplied and every input passed, and it
      // targets the template's start node.
      int startNodeID = template.getStartNode().getID();
      try
      {
        // The flush writes the node container for the start node's current iteration, and null is
        // passed as the last argument.
        getDataManager(subSession, instance.getID()).getProcessAwareAccess().flushDataContainer(
            subSession, instance, startNodeID, instance.getNodeIteration(startNodeID),
            nodeDataContainer, null);
      }
      catch (InvalidDataContainerException e)
      {
        // Log the error. Completion of activity is to be continued
        String errorMessage = "activityFinished: InvalidDataContainerException "
            + "while flushing the data container for node '%s', iteration '%s' of "
            + "instance '%s'";
        errorMessage = String.format(errorMessage, startNodeID,
            instance.getNodeIteration(startNodeID), instance.getID());
        // A flush failure is logged but not thrown, so the start node still counts as finished.
        logger.log(Level.SEVERE, errorMessage, e);
      }
    }
  }



  /**
   * Executes the end node of the instance, which will pass the parameters from the node to the
   * instance data container.
   * 
   * @param session
   *          the session to be used
   * @param instance
   *          the concerned instance
   * @param instDc
   *          the instance data container
   * @param nodeDc
   *          the node data container
   * @throws ApplicationFailedException
   *           if the execution cannot be handled any longer
   */
  private void runEndActivity(SessionToken session, ExecutableInstance instance,
      DataContainer instDc, DataContainer nodeDc) throws ApplicationFailedException
  {
    // The template's WRITE parameters are the process outputs, copied in the opposite direction
    // from the start node: from the node container to the instance container.
    Template template = instance.getTemplate();
    // -----------------------------------------------------------------------------------------------------
    // Step One: Transfer all node parameters (output parameters) to the instance data container:
    // -----------------------------------------------------------------------------------------------------
    // Distinguish between the case in which no instance data container is provided
    // and an empty data container has been provided
    Set<? extends Parameter> processOutputParameters = template.getParameters(ActivityConstants.AccessType.WRITE);
    // Without a target container nothing is copied and instanceTerminated is not called; the only
    // effect is an info message when outputs exist.
    if (instDc == null)
    {
      // Inform the user if the process has output parameters.
      if (template.getParameters(ActivityConstants.AccessType.WRITE).size() > 0)
      {
        String msg = "No instance data container has been provided to finished instance '%s' "
            + "(ID = '%s'), but the instance has process output parameters. The corresponding values "
            + "will be lost.";
        logger.info(String.format(msg, instance.getName(), instance.getID()));
      }
    }
    else
    {
      // Each output is copied in turn; only after all of them succeed is the data manager told
      // that the instance terminated, with instDc, so any failure here also skips that
      // notification.
      for (Parameter outputParameter : processOutputParameters)
      {
        String parameterName = outputParameter.getName();
        try
        {
          // The null test reads the node container, the source of the copy; a null value is
          // accepted only for an optional output and is then not stored.
          if (nodeDc.isNull(session, parameterName))
          {
            if (!outputParameter.isOptional())
            {
              String msg = "Process output parameter '%s' of instance '%s' (ID = '%s') is "
                  + "not optional but no value - i. e. NULL \u2013 is provided by the instance data container.";
              msg = String.format(msg, parameterName, instance.getName(), instance.getID());
              throw new ApplicationFailedException(msg,
                  "ADEPT2:ExecutionManager:EndNodeHandling:OutputParameterValueMissing",
                  1100005L);
            }
          }
          else
          {
            // Copy the right parameter value:
            switch (outputParameter.getDataType())
            {
              // Each case reads from the node container and stores under the same name in instDc,
              // which may belong to the parent instance's activity in the nested case.
              case BOOLEAN:
                boolean booleanValue = nodeDc.retrieveBoolean(session, parameterName);
                instDc.storeBoolean(session, parameterName, booleanValue);
                break;
              case DATE:
                Date dateValue = nodeDc.retrieveDate(session, parameterName);
                instDc.storeDate(session, parameterName, dateValue);
                break;
              case FLOAT:
                double floatValue = nodeDc.retrieveFloat(session, parameterName);
                instDc.storeFloat(session, parameterName, floatValue);
                break;
              case INTEGER:
                long integerValue = nodeDc.retrieveInteger(session, parameterName);
                instDc.storeInteger(session, parameterName, integerValue);
                break;
              case STRING:
                String stringValue = nodeDc.retrieveString(session, parameterName);
                instDc.storeString(session, parameterName, stringValue);
                break;
              case URI:
                URI uriValue = nodeDc.retrieveURI(session, parameterName);
                instDc.storeURI(session, parameterName, uriValue);
                break;
              case USERDEFINED:
                UDTValue udtValue = nodeDc.retrieveUDT(session, parameterName);
                instDc.storeUDT(session, parameterName, udtValue);
                break;
              default:
                // With assertions disabled, an output of any other data type is silently left
                // uncopied.
                assert (false) : outputParameter.getDataType();
            }
          }
        }
        catch (NoSuchParameterException e)
        {
          // An output unknown to a container aborts the copy with code -401000; values stored in
          // instDc for earlier outputs are not rolled back.
          String msg = "The process output parameter '%s' is unknown"
              + " to the designated instance data container!";
          msg = String.format(msg, parameterName);
          logger.log(Level.SEVERE, msg, e);
          throw new ApplicationFailedException(msg,
              "ADEPT2:ExecutionManager:EndNodeHandling:OutputParameterMissing",
              -401000L);
        }
        catch (InvalidDataTypeException e)
        {
          // A type mismatch aborts with code 1100004; both placeholders show the parameter name
          // and its declared type.
          String msg = "There is either any problem with the type of the process output parameter '%s' to copy or "
              + "the type of the parameter '%s'  registered within the data container does not match the "
              + "type of the parameter value to copy.";
          msg = String.format(msg, parameterName, outputParameter.getDataType());
          logger.log(Level.SEVERE, msg, e);
          throw new ApplicationFailedException(msg,
              "ADEPT2:ExecutionManager:EndNodeHandling:WrongOutputParameterType",
              1100004L);
        }
      }
      // -----------------------------------------------------------------------------------------------------
      // Step two: Tell the data manager about the instance termination:
      // -----------------------------------------------------------------------------------------------------
      getDataManager(session, instance.getID()).instanceTerminated(session, instance, instDc);
    }
  }



  /**
   * The update manager is looked up afresh for each session rather than cached.
   */
  protected UpdateManager getUpdateManager(SessionToken session)
  {
    return executionManager.getUpdateManager(session);
  }



  /**
   * The data manager is resolved per instance ID on each call; callers pass the ID of the instance
   * being executed, even when the parent's container is read in the nested fallback.
   */
  protected DataManager getDataManager(SessionToken session, UUID instanceID)
  {
    return executionManager.getResolvedDataManager(session, instanceID);
  }



  /**
   * The instance manager is reached through the process manager on each call, without a session
   * argument.
   */
  protected InstanceManager getInstanceManager()
  {
    return executionManager.getProcessManager().getInstanceManager();
  }

}
