/*
 * Manages structural changes to a process instance through a lock-and-suspend cycle.
 * getInstanceForChanging suspends the instance if needed and takes a change lock. It briefly takes
 * an execution lock as well, to confirm the suspension, then hands back a changeable copy.
 * changeInstance applies the copy through the instance manager, logs the change to the execution
 * history and tells the data manager about the new instance. unlockChangeableInstance, reached
 * directly or via abortInstanceChanging or changeAndUnlockInstance, releases the change lock and
 * resumes the instance. The locks live in the instance manager between these calls, keyed by
 * instance ID.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.instancechanging;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

public class DefaultInstanceChanging extends AbstractSubService<DefaultExecutionManager> implements InstanceChanging
{
  /**
   * Owning manager; supplies the process manager, resolved data manager, execution history,
   * sub-sessions and the suspend wait time.
   */
  protected final DefaultExecutionManager executionManager;
  /**
   * Used to suspend and resume instances around a change.
   */
  protected final InstanceControl instanceControl;


  public DefaultInstanceChanging(DefaultExecutionManager executionManager, InstanceControl instanceControl)
  {
    // The first name list is empty and the second names the process manager and data manager
    // services; the same manager is also kept in the field below.
    super(new String[]{}, new String[]{"ProcessManager", "DataManager"}, executionManager);
    this.executionManager = executionManager;
    this.instanceControl = instanceControl;
  }

  @Override
  public void abortInstanceChanging(SessionToken session, UUID instanceID)
  {
    // The session is marked active for the call and finished in the finally block, even when
    // unlocking throws.
    super.sessionActive(session);

    try
    {
      unlockChangeableInstance(session, instanceID);
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  @Override
  public ChangeReport changeAndUnlockInstance(SessionToken session, ChangeableInstance instance,
      Locale... desiredLocales)
  {
    super.sessionActive(session);

    try
    {
      ChangeReport ret = changeInstance(session, instance, desiredLocales);

      // Unlocks under the ID returned in the report, not the ID of the copy passed in. When the
      // report is null or holds no new ID, no unlock happens here and the change lock stays until
      // the caller aborts.
      if (ret != null && ret.newInstanceID != null)
      {
        unlockChangeableInstance(session, ret.newInstanceID);
      }

      return ret;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  @Override
  public ChangeReport changeInstance(SessionToken session, ChangeableInstance instance, Locale... desiredLocales)
  {
    super.sessionActive(session);

    try
    {
      InstanceManager instMgr = executionManager.getProcessManager().getInstanceManager();
      ChangeReport ret = null;

      try
      {
        // The data manager is resolved under the old instance ID before the change, then later
        // notified with the instance loaded under the new ID.
        DataManager dataManager = executionManager.getResolvedDataManager(session, instance.getID());
        ret = instMgr.changeInstance(session, instance, desiredLocales);

        // A missing new ID means no change was applied, so neither the history nor the data
        // manager is touched.
        if (ret.newInstanceID != null)
        {
          // log the change to the execution history
          long timestamp = System.currentTimeMillis();

          // A failed history write is only logged; the change stays in effect and the data manager
          // is still notified below.
          try
          {
            this.executionManager.getExecutionHistory(session, instance.getID()).getWriteAccess()
                .logInstanceChanged(session, timestamp, instance);
          }
          catch (DataSourceException ex)
          {
            String msg = "The instance changing could not be logged to the execution history! "
                + "[Timestamp(%s), Instance(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
            QualifiedAgent agent = instance.getInitiatorAgent();
            msg = String.format(msg, timestamp, instance.getID(), ExecutionHistory.StateChange.INSTANCE_CHANGED,
                agent.getAgentID(), agent.getOrgPositionID());
            logger.log(Level.SEVERE, msg, ex);
          }

          dataManager.instanceChanged(session, instMgr.getInstance(session, ret.newInstanceID));
        }
      }
      catch (LockException e)
      {
        // Lock failures are logged, not rethrown. The method returns whatever ret holds at this
        // point: null if the instance manager's change call itself threw.
        logger.log(Level.SEVERE, "Instance is locked.", e);
      }

      return ret;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  @Override
  public void unlockChangeableInstance(SessionToken session, UUID instanceID)
  {
    // Unlike the other public methods, this one does not mark the session active or finished.
    InstanceManager instanceManager = executionManager.getProcessManager().getInstanceManager();

    try
    {
      // acquire execution lock
      instanceManager.getAndLockInstanceForExecution(session, instanceID);

      try
      {
        // release change lock
        instanceManager.unlockChangeableInstance(session, instanceID);

        try
        {
          // try to resume instance
          instanceControl.resumeInstance(session, instanceID);
        }
        catch (InvalidInstanceStateException e)
        {
          String message = String.format(
              "Inalid instance State exception when resuming instance %s which was locked for changing.", instanceID);
          logger.log(Level.WARNING, message, e);
        }
      }
      finally
      {
        // release execution lock
        instanceManager.unlockExecutableInstance(session, instanceID);
      }
    }
    catch (LockException e)
    {
      // Covers lock failures from acquiring, unlocking or releasing; none of them reaches the
      // caller.
      logger.log(Level.SEVERE, "Instance is locked.", e);
    }
  }

  @Override
  public ChangeableInstance getInstanceForChanging(SessionToken parentSession, UUID instanceID)
      throws InvalidInstanceStateException
  {
    super.sessionActive(parentSession); // get process/instance manager for parentSession. 'session' is used for
                                        // executionStatus

    try
    {
      InstanceManager instanceManager = executionManager.getProcessManager().getInstanceManager();
      // Status reads and suspend/resume calls use sub-sessions of the parent, while all locks are
      // taken with the parent session itself.
      SessionToken session = executionManager.subSession(parentSession);

      // check if instance is suspended (or we need to suspend it)
      ProcessConstants.InstanceExecutionStatus initialExecutionState = getInstanceExecutionStatus(session, instanceID);
      ProcessConstants.InstanceExecutionStatus executionState = initialExecutionState;

      boolean resumeRequired = false;

      try
      {
        // An instance that was already suspended is never suspended or resumed here, so it stays
        // suspended whatever the outcome.
        if (executionState != ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED)
        {
          // try to suspend the instance and check again
          try
          {
            // If suspending does not report success, the method waits the configured timeout and
            // re-reads the status. Example: if the status moved from its initial value to
            // suspended, resumeRequired becomes true and the method carries on. If the status did
            // not change and is not suspended, it throws without a later resume.
            if (!instanceControl.suspendInstance(session, instanceID, true))
            {
              try
              {
                Thread.sleep(executionManager.getChangingSuspendTimeout());
              }
              catch (InterruptedException ignored)
              {
              }

              // An interrupted sleep falls straight through to this re-check.
              executionState = getInstanceExecutionStatus(session, instanceID);

              resumeRequired = executionState != initialExecutionState;

              if (executionState != ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED)
              {
                String msg = String.format("Cannot change instance %s since it cannot be suspended!", instanceID);
                throw new InvalidInstanceStateException(instanceID, executionState, msg);
              }
            }
          }
          catch (IllegalArgumentException iae)
          {
            // The status is re-read so that the outer finally resumes only if the suspend attempt
            // actually changed the state; the exception is then rethrown.
            executionState = getInstanceExecutionStatus(session, instanceID);
            resumeRequired = executionState != initialExecutionState;
            throw iae;
          }

          // Reaching this point means this call suspended the instance, so any later failure must
          // resume it.
          resumeRequired = true;
        }

        // get and lock instance for changing
        try
        {
          ChangeableInstance changeableInstance = instanceManager.getAndLockInstanceForChanging(parentSession,
              instanceID);
          // From now on the instance is not resumed by this method unless the change lock is released
          // again below on failure: it stays suspended under the change lock and is resumed only when
          // that lock is released through unlockChangeableInstance.
          boolean resumeOnFailure = resumeRequired;
          resumeRequired = false;

          // lock the execution while changing the instance
          boolean successful = false;

          try
          {
            try
            {
              // A second, short-lived lock on top of the change lock; failing to get it becomes an
              // InternalServiceException, and the finally block at 288 then gives up the change
              // lock.
              instanceManager.getAndLockInstanceForExecution(parentSession, instanceID);
            }
            catch (LockException le)
            {
              String msg = String.format(
                  "Unable to retrieve an execution lock additionally to the " + "change lock for instance %s.",
                  instanceID);
              throw new InternalServiceException(msg, le);
            }

            try
            {
              // A fresh sub-session is used so the status is read again while both locks are held.
              session = executionManager.subSession(parentSession);
              executionState = getInstanceExecutionStatus(session, instanceID);

              // The instance may have left the suspended state between the earlier check and the
              // locking; changing is refused in that case.
              if (executionState != ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED)
              {
                String msg = String.format("Cannot change instance %s since it has changed its execution state."
                    + " It has to be suspended for changing.", instanceID);

                throw new InvalidInstanceStateException(instanceID, executionState, msg);
              }

              successful = true;
            }
            finally
            {
              // release the execution lock... this is an intermediate lock, so this lock is freed in any case
              try
              {
                // The execution lock is released on both success and failure. A failure to release
                // it throws an InternalServiceException, which replaces any exception raised in
                // the try block.
                instanceManager.unlockExecutableInstance(parentSession, instanceID);
              }
              catch (LockException le)
              {
                String msg = String.format("Unable to release the intermediate execution lock for changing instance %s."
                    + " This is critical since we also have the change lock and have "
                    + "acquired the additional execution lock recently.", instanceID);
                throw new InternalServiceException(msg, le);
              }
            }

            // return the ChangableInstance to the call
            return changeableInstance;
          }
          finally
          {
            // if something went wrong, release the change lock in order to prevent a deadlock
            if (!successful)
            {
              try
              {
                instanceManager.unlockChangeableInstance(parentSession, instanceID);
                // Once the change lock is given up, the earlier resume decision is restored, so
                // the outer finally resumes an instance this call suspended.
                resumeRequired = resumeOnFailure;
              }
              catch (LockException le)
              {
                String msg = String.format("Cannot unlock changeable instance. However locking the instance"
                    + " %s failed. This is a serious problem since the change cannot be "
                    + "performed but the change lock persists.", instanceID);
                throw new InternalServiceException(msg, le);
              }
            }
          }
        }
        catch (LockException le)
        {
          // Mainly reached when the change lock itself cannot be taken; resumeRequired still holds
          // its earlier value, so a suspended-by-us instance is resumed.
          String msg = String.format(
              "Cannot change lock instance with ID '%s' for session '%s', a LockException was thrown!",
              instanceID, parentSession);
          throw new InternalServiceException(msg, le);
        }
      }
      finally
      {
        // if we could not get a changable instance, the instance needs to be resumed!
        if (resumeRequired)
        {
          // Resuming uses a new sub-session; if the resume throws, that exception reaches the
          // caller after the session is finished.
          session = executionManager.subSession(parentSession);
          instanceControl.resumeInstance(session, instanceID);
        }
      }
    }
    finally
    {
      super.sessionFinished(parentSession);
    }
  }

  private ProcessConstants.InstanceExecutionStatus getInstanceExecutionStatus(SessionToken session, UUID instanceID)
  {
    // The execution status is taken from the instance manager's current status record on every
    // call, with no caching.
    InstanceStatus status = executionManager.getProcessManager().getInstanceManager().getInstanceStatus(session,
        instanceID);
    return status.getExecutionStatus();
  }
}
