/*
 * Turns process-execution notifications into changes to stored worklist items. Each public
 * WorklistNotification method wraps its arguments in an ExecutorRunnable subclass and queues it on
 * the executor built in init, so the caller returns before any storage work happens. When a task
 * runs, it looks up the item for an activity and locks it with a manager session, usually inside a
 * storage transaction. It then changes the item's state, assignment, suppression or worklist
 * membership through the AbstractWorklistManager, and releases the lock in finally blocks. Some
 * tasks run other tasks directly on the same thread with their own session instead of queueing
 * them. The initialUpdateActive flag, the two queue limits and the initialUpdateTerminated latch
 * are shared state that tracks the initial update from its preparation in start to its completion
 * or abort, and shutdown waits on them.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.worklistmanager.WorklistNotification;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.common.changetracking.PropertyTracker;
import de.bellero.adept2.model.common.plugindata.EscalationData;
import de.bellero.adept2.model.common.plugindata.SchedulerData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistModelTools;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.AFThreadPoolExecutor;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.CleanupCallable;
import de.bellero.adept2.util.threading.ConsumingRunnable;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.ProducingRunnable;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of the {@link WorklistNotification} functionality.
 */
public class DefaultWorklistNotification extends AbstractSubService<AbstractWorklistManager>
    implements WorklistNotification {

  // Default log messages.
  /** Log output: Service is not active, ignoring. */
  protected static final String MSG_SERVICE_NOT_ACTIVE = "Service is not active, ignoring.";

  /**
   * Passed to LoggerTools when ExecutorRunnable.run catches a VirtualMachineError; such errors
   * bypass the instance logger used for every other Throwable.
   */
  private static final String VM_ERROR_OUTPUT = "VirtualMachineError in ExecutorRunnable";

  /** Configuration for the distribution handling procedure id. */
  protected static final String CFG_DISTRIBUTION_HANDLING_ID = "distributionHandlingID";
  /** Configuration for the delegation handling procedure id. */
  protected static final String CFG_DELEGATION_HANDLING_ID = "delegationHandlingID";
  /** Configuration for the escalation procedure id. */
  protected static final String CFG_ESCALATION_PROCEDURE_ID = "escalationProcedureID";

  // ID of the handling and escalation procedures.
  private final String DEFAULT_ESCALATION_PROCEDURE_ID;
  /**
   * Set once in the constructor from configuration. createInternalWorklistItem uses them only as
   * fallbacks when the process's EscalationData or SchedulerData carries no procedure ID of its
   * own. Each stays null when its key is absent, because Commons Configuration's getString returns
   * null for a missing key.
   */
  private final String DEFAULT_DELEGATION_PROCEDURE_ID;
  private final String DEFAULT_DISTRIBUTION_HANDLING_ID;

  /** Name parameter of the maximum initial executor queue length. */
  protected static final String CONF_INITIAL_NOTIFICATION_QUEUE_LIMIT =
      "InitialWorklistNotificationQueueLimit";

  /** Name parameter of the maximum steady state executor queue length. */
  protected static final String CONF_NOTIFICATION_QUEUE_LIMIT = "WorklistNotificationQueueLimit";

  /** The worklist manager to enable worklist communication to and from this object. */
  protected final AbstractWorklistManager worklistManager;

  /**
   * The single threaded executor for operations on the internal worklists and their items.
   */
  ExecutorService executor;

  /** Queue limit until the initial update is complete. */
  private final int initialExecutorQueueLimit;

  /** Queue limit after the initial update is complete. */
  final int executorQueueLimit;

  /** Whether the initial update of the worklist manager is (still) active. */
  protected boolean initialUpdateActive = true;

  /** Latch for the termination of the initial update. */
  protected CountDownLatch initialUpdateTerminated;

  // ///////////////////////////////////////////////////////////////////////////////
  // Constructor, initialization, shutdown, maintenance
  // ///////////////////////////////////////////////////////////////////////////////

  /**
   * Constructor of the DefaultWorklistNotification.
   *
   * @param configuration the configuration
   * @param worklistManager the worklist manager
   */
  public DefaultWorklistNotification(Configuration configuration, AbstractWorklistManager worklistManager) {
    // The parent service and this field both point at the same manager, which every task below
    // uses for storage access, sessions, distribution and notification.
    super(worklistManager);
    this.worklistManager = worklistManager;

    DEFAULT_DISTRIBUTION_HANDLING_ID = configuration.getString(CFG_DISTRIBUTION_HANDLING_ID);
    DEFAULT_DELEGATION_PROCEDURE_ID = configuration.getString(CFG_DELEGATION_HANDLING_ID);
    DEFAULT_ESCALATION_PROCEDURE_ID = configuration.getString(CFG_ESCALATION_PROCEDURE_ID);
    // The two limits are read without defaults, so construction fails with Commons Configuration's
    // NoSuchElementException if either key is missing. The initial limit is used when init builds
    // the executor. The steady-state limit replaces it once the initial update completes or is
    // aborted.
    initialExecutorQueueLimit = configuration.getInt(CONF_INITIAL_NOTIFICATION_QUEUE_LIMIT);
    executorQueueLimit = configuration.getInt(CONF_NOTIFICATION_QUEUE_LIMIT);
  }

  /**
   * Used to abort the initial update. If the task completes with a result,
   * {@link #consumeResult(Boolean)} is called and aborts unless the result is <code>true</code>.
   * If the task throws an exception, {@link #consumeException(Throwable)} is called.
   */
  class AbortInitialUpdate implements Runnable, ConsumingRunnable<Boolean, Throwable> {
    /**
     * Warning text that run logs before aborting. consumeException logs it at SEVERE together with
     * the exception and then clears it, so run does not log the same text a second time.
     */
    protected String logMsg;

    public AbortInitialUpdate(String logMsg) {
      this.logMsg = logMsg;
    }

    @Override
    public void run() {
      // A null message means the caller already logged the cause, and run goes straight to the
      // abort steps.
      if (null != logMsg) {
        logger.warning(logMsg);
      }
      // The flag is cleared before the storage call, so later checks of initialUpdateActive behave
      // as in steady state even when aborting the storage fails.
      initialUpdateActive = false;
      // A failed storage abort is only logged. The queue-limit and latch steps below still run, so
      // a waiting shutdown is not held up by a data source error.
      try {
        worklistManager.getWorklistManagerStorage().abortInitialUpdate();
      } catch (DataSourceException dse) {
        String msg =
            "Aborting initial update failed. The database connection may not be released properly.";
        logger.log(Level.WARNING, msg, dse);
      }
      // Only an AFThreadPoolExecutor can change its queue limit. For it, the limit switches from
      // the initial value to the steady-state value, the same switch InitialUpdateComplete makes
      // after a successful update.
      if (executor instanceof AFThreadPoolExecutor) {
        ((AFThreadPoolExecutor) executor).updateQueueLimit(executorQueueLimit);
      }
      // start creates the latch only after preparation has succeeded, so an abort triggered during
      // preparation finds it null and releases nothing. Once the latch exists, counting it down
      // lets shutdown stop waiting for the initial update.
      if (initialUpdateTerminated != null) {
        initialUpdateTerminated.countDown();
      }
    }

    @Override
    public void consumeResult(Boolean result) {
      // Both null and FALSE count as failure and run the full abort; TRUE leaves everything
      // untouched. For example, InitialUpdateComplete returns TRUE on success, so its cleanup does
      // nothing.
      if (null == result || false == result) {
        run();
      }
    }

    @Override
    public void consumeException(Throwable exception) {
      // Logs the configured message with the exception at SEVERE, then clears it so the following
      // run call does not repeat it as a warning.
      logger.log(Level.SEVERE, logMsg, exception);
      logMsg = null;
      run();
    }
  }

  /**
   * Builds the executor that every notification task and the initial-update tasks are queued on.
   * Its queue is bounded by the initial limit until the initial update ends. init must run before
   * start, because start submits the preparation task to this executor.
   */
  @Override
  public void init() {
    Adept2ThreadFactory fac =
        new Adept2ThreadFactory("WorklistNotification.ExecutorThread", 7, logger);
    executor = ExecutorTools.createExecutor(1, fac, false, initialExecutorQueueLimit);
  }

  /**
   * start turns any preparation failure into an AbortServiceException after an emergency shutdown,
   * so a failed start leaves no executor thread running.
   */
  @Override
  public void start() throws AbortServiceException {

    try {
      // Blocks until the preparation task queued on the executor has run. The Boolean it yields is
      // not inspected, so only an exception thrown by get aborts the start.
      prepareInitialUpdate().get().booleanValue();

      // Latch to await finish of the initial update or data source exception
      initialUpdateTerminated = new CountDownLatch(1);

    } catch (InterruptedException ie) {
      // An interrupted wait aborts the start without shutting down the executor, unlike the
      // failure path below.
      String msg =
          "Interrupted while waiting for the preparation of the initial worklist update. Aborting start.";

      throw new AbortServiceException(msg, ie);
    } catch (Exception ee) {
      String msg =
          "An exception occurred while preparing the initial worklist update. Aborting start.";
      // Future.get wraps a task failure in an ExecutionException, so the cause is unwrapped first.
      // An exception without a cause is used as is.
      Throwable cause = ee.getCause();
      if (null == cause) {
        cause = ee;
      }

      AbortServiceException thrw;
      // An AbortServiceException raised inside the task is rethrown unchanged; any other cause is
      // wrapped with the message above.
      if (cause instanceof AbortServiceException) {
        thrw = (AbortServiceException) cause;
      } else {
        thrw = new AbortServiceException(msg, cause);
      }

      // Emergency shutdown stops the executor before the error is rethrown. A RuntimeException
      // from the shutdown is logged and dropped, so the caller sees the original start failure.
      try {
        shutdown(true);
      } catch (RuntimeException re) {
        String msg2 =
            "A runtime exception occurred when shutting down due to an exception."
                + " Just logging the runtime exception and ignoring it to prevent hiding the outer exception.";
        logger.log(Level.WARNING, msg2, re);
      }

      throw thrw;
    }
  }

  @Override
  public void shutdown(boolean emergency) {

    // The latch is non-null only after a successful start. A service that never got that far skips
    // straight to stopping the executor.
    if (initialUpdateTerminated != null) {
      try {
        // wait another while for the service to finish the initial update
        long waitTime;
        // An emergency shutdown waits at most 5000 ms for the initial update to end, a normal one
        // 30000 ms. A timeout only logs a warning, and an interrupt during the wait is swallowed.
        // Either way shutdown continues.
        if (emergency) {
          waitTime = 5000L; // 5s
        } else {
          waitTime = 30000L; // 30s
        }
        if (!initialUpdateTerminated.await(waitTime, TimeUnit.MILLISECONDS)
            && logger.isLoggable(Level.WARNING)) {
          String msg =
              "Terminating initial worklist update did not %sshut down! Continuing service shutdown.";
          msg = String.format(msg, (emergency ? "urgently " : ""));
          logger.warning(msg);
        }
      } catch (InterruptedException e) {
        // ignore
      }
    }

    // nicely shutdown executor
    if (emergency) {
      // shutdownNow interrupts the running task and drops the queued ones, so an emergency can
      // discard pending worklist notifications. shutdown lets the queue drain.
      executor.shutdownNow();
    } else {
      executor.shutdown();
    }

    try {
      // wait another while for the service to finish the tasks submitted to the executor
      long waitTime;
      if (emergency) {
        waitTime = 2000L; // 2s
      } else {
        waitTime = 10000L; // 10s
      }
      // Waits 2000 ms in an emergency or 10000 ms otherwise for queued tasks to finish. On timeout
      // a warning is logged and any tasks still running are left to finish on their own. An
      // interrupt here is also swallowed, so this method never throws InterruptedException.
      if (!executor.awaitTermination(waitTime, TimeUnit.MILLISECONDS)) {
        String msg =
            "Thread pool for worklist updates did not %sshut down in time! Continuing service shutdown.";
        msg = String.format(msg, (emergency ? "urgently " : ""));
        logger.warning(msg);
      }
    } catch (InterruptedException e) {
      // ignore
    }
  }

  /**
   * Abstract Runnable to run different Executor jobs that logs exceptions occurring.
   */
  public static abstract class ExecutorRunnable implements Runnable {
    /**
     * Label that each subclass builds from its operation and activity. It is exposed through
     * getDescription and is not used by run itself.
     */
    private final String description;
    /**
     * The task's logger. The enclosing service passes its own logger to every task it creates, so
     * task output lands in the same log.
     */
    protected final Logger logger;

    public ExecutorRunnable(String description, Logger logger) {
      this.description = description;
      this.logger = logger;
    }

    /**
     * Same as {@link #run()} but can be overwritten to perform all the runtime logic.
     */
    public abstract void safeRun();

    @Override
    public final void run() {
      // Catches every Throwable from safeRun, including the RuntimeExceptions subclasses throw
      // when no worklist item exists. A failing task is therefore logged here and does not
      // propagate to the executor or to a task that called run directly.
      try {
        safeRun();
      } catch (Throwable t) {
        // VirtualMachineErrors such as OutOfMemoryError go to LoggerTools instead of the normal
        // logger. Everything else is logged at SEVERE with its stack trace.
        if (t instanceof VirtualMachineError) {
          LoggerTools.logVirtualMachineErrorSafely((VirtualMachineError) t, VM_ERROR_OUTPUT);
        } else {
          String msg = "The following exception occurred while executing the runnable.";
          logger.log(Level.SEVERE, msg, t);
        }
      }
    }

    public String getDescription() {
      return description;
    }
  }

  /**
   * Queued by addActivity to create the worklist item for an activity or refresh an existing one.
   * For an existing item it decides whether to promote it, suppress it, update its state, or just
   * refresh it and its worklists.
   */
  class AddActivity extends ExecutorRunnable {
    private final ExecutableBusinessProcessInstance ebpInstance;
    private final EBPInstanceReference activity;
    private final WorklistItemState state;
    private final boolean suppressed;
    private final String sar;
    private final boolean initialUpdate;

    public AddActivity(ExecutableBusinessProcessInstance ebpInstance, EBPInstanceReference activity,
        WorklistItemState state, boolean suppressed, String sar, boolean initialUpdate, Logger logger) {
      super("WorklistNotification.addActivity(" + activity + ")", logger);
      this.ebpInstance = ebpInstance;
      this.activity = activity;
      this.state = state;
      this.suppressed = suppressed;
      this.sar = sar;
      this.initialUpdate = initialUpdate;
    }

    @Override
    public void safeRun() {
      // Each task checks again at run time that the manager is active, because it may have been
      // queued before deactivation. An inactive manager only logs and skips the task.
      if (!worklistManager.isActive()) {
        logger.info(MSG_SERVICE_NOT_ACTIVE);
        return;
      }

      if (logger.isLoggable(Level.INFO)) {
        String msg = "Adding Activity (%s) to Worklist";
        msg = String.format(msg, activity);
        logger.info(msg);
      }
      try {
        // A null ID means no item exists yet. An existing item is fetched and locked at once, so
        // the handle decision below reads its current suppression, rule and state under the lock.
        UUID itemID =
            worklistManager.getWorklistItemStorage().getInternalWorklistItemID(activity);
        InternalWorklistItem item = null;
        boolean existing = null != itemID;
        boolean locked = false;
        SessionToken session = worklistManager.getSessionToken();
        if (null != itemID) {
          item = getWorklistItemStorage().getAndLockInternalWorklistItem(session, itemID);
          locked = true;
        }

        try {
          // handle picks the path for an existing item: 1 promote (stored suppressed, request
          // not), 2 suppress (stored not suppressed, request suppressed), 3 state update, 0 fall
          // through. For example, a stored unsuppressed item with rule R and an unsuppressed
          // request with rule R gives 3 outside the initial update. During the initial update the
          // same request gives 0, unless the request is AVAILABLE while the item is not.
          byte handle = 0;
          WorklistItemState oldState = null;
          if (null != item) {
            oldState = item.getState();
            if (item.isSuppressed() && !suppressed) {
              handle = 1;
            } else if (!item.isSuppressed() && suppressed) {
              handle = 2;
            } else if ((null == sar && null == item.getStaffAssignmentRule())
                || (null != sar && sar.equals(item.getStaffAssignmentRule()) && !initialUpdate)
                || (WorklistItemState.AVAILABLE == state
                    && WorklistItemState.AVAILABLE != item.getState() && !suppressed)) {
              handle = 3;
            }
          }

          // Called for new and existing items alike. Storage returns the item plus a flag, read
          // below as "properties changed", which decides whether worklists are notified. itemID is
          // replaced so that the finally block unlocks the ID that storage returned.
          Pair<InternalWorklistItem, Boolean> pair =
                  createInternalWorklistItem(session, ebpInstance, activity, state, suppressed, sar, initialUpdate);
          item = pair.getFirst();
          itemID = item.getID();

          // For handles 1 and 3, the state just written by createInternalWorklistItem is set back
          // to the stored one on the returned item, so the nested promote or update sees the real
          // transition. Handle 2 keeps the new state.
          if (0 < handle) {
            if (oldState != item.getState() && handle != 2) {
              // restore the previous state of the existing item
              item.setState(oldState);
            }

            // The nested runnable receives this task's session, so it locks the item with the same
            // session that already holds it. The outer finally still releases that lock after the
            // return.
            if (1 == handle) {
              // prevent waiting for getting a lock / nesting locks
              new PromoteActivity(session, activity, sar, state, null, initialUpdate, logger).run();

              // Only during the initial update: once the nested call returns, the group entry is
              // verified for each worklist that lists the item.
              if (initialUpdate) {
                // no transaction here
                for (UUID id : item.getWorklistIDs()) {
                  worklistManager.verifyGroupItemForItemAdded(session, item, id);
                }
              }

              return;
            } else if (2 == handle) {
              // prevent waiting for getting a lock / nesting locks
              new SuppressActivity(session, activity, initialUpdate, logger).run();

              if (initialUpdate) {
                // no transaction here
                for (UUID id : item.getWorklistIDs()) {
                  worklistManager.verifyGroupItemForItemAdded(session, item, id);
                }
              }

              return;
            } else // 3 == handle
            {
              // Uses the synchronous overload on this thread with the current session rather than
              // queueing a task, so the state change completes before the lock taken above is
              // released.
              updateActivityState(session, activity, state);

              if (initialUpdate) {
                // no transaction here
                for (UUID id : item.getWorklistIDs()) {
                  worklistManager.verifyGroupItemForItemAdded(session, item, id);
                }
              }

              return;
            }
          }

          if (logger.isLoggable(Level.FINE)) {
            String msg = "Adding worklistItem %s for Activity %s";
            logger.fine(String.format(msg, item.getID(), activity));
          }

          // A new item was not locked at lookup time, so it is locked here. Setting locked makes
          // the finally block release it.
          if (!locked) {
            getWorklistItemStorage().lockInternalWorklistItem(session, item.getID());
            locked = true;
          }

          // Every item that reaches this point, new or existing, is registered with the escalation
          // manager before it is distributed or refreshed.
          EscalationManager escalationManager = worklistManager.getEscalationManager();
          escalationManager.worklistItemAdded(item);

          // New items are distributed according to their staff assignment rule on a child session,
          // inside a storage transaction that is always finished, even when distribution throws.
          if (!existing) {
            getWorklistItemStorage().startTransaction(session, item.getID());
            try {
              // For a suppressed request, the item is flagged about-to-be-suppressed before
              // distribution and marked suppressed only afterwards.
              if (suppressed) {
                item.setAboutToBeSuppressed();
              }

              worklistManager.distribute(worklistManager.createChildSession(session), item, sar,
                  !initialUpdate);

              if (suppressed) {
                item.setSuppressed(suppressed);
              }
            } finally {
              getWorklistItemStorage().finishTransaction(session, item.getID());
            }
          } else {
            // An existing item that reached handle 0 keeps its worklists. The loop runs only when
            // group items need checking (initial update) or the escalation manager needs telling
            // (initial update over).
            if (initialUpdate || !initialUpdateActive) {
              for (UUID id : item.getWorklistIDs()) {
                if (initialUpdate) {
                  worklistManager.verifyGroupItemForItemAdded(session, item, id);
                }

                // While the initial update is active, escalation registration per worklist is
                // skipped. InitialUpdateComplete later registers every item of every worklist in
                // one pass.
                if (!initialUpdateActive) {
                  InternalWorklist<InternalWorklistItem> worklist =
                      getWorklistStorage().getInternalWorklistReadonly(id);
                  if (null != worklist) {
                    escalationManager.worklistItemAddedToWorklist(item, worklist);
                  }
                }
              }
            }

            // A null or FALSE second value means storage reported no change, so no worklist
            // notification is sent.
            if (pair.getSecond() != null && pair.getSecond().booleanValue()) {
              // some properties of the worklist item changed, notify
              boolean changed = true;
              // For a PropertyTracker, an empty change set turns changed false, which is passed as
              // true in the second argument. An item that does not track properties counts as
              // changed. Clients are notified only outside the initial update.
              if (item instanceof PropertyTracker) {
                Set<ChangedProperty<? extends Serializable>> properties =
                    ((PropertyTracker) item).getChangedProperties(false);

                changed = 0 < properties.size();
              }
              worklistManager.notifyWorklistsAboutUpdate(item, !changed ,!initialUpdate);
            }
          }
        } finally {
          // Releases the lock on whichever ID is current. For a new item this is the ID returned
          // by storage, which was locked at 442.
          if (locked) {
            getWorklistItemStorage().unlockInternalWorklistItem(session, itemID);
          }
        }
      } catch (DataSourceException e) {
        // Each of the three checked failures is logged and ends the task. Any lock taken has
        // already been released by the inner finally block.
        String msg = "Could not add activity '%s'.";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (LockException e) {
        String msg = "Could not add activity '%s'.";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (InvalidWorklistItemStateException e) {
        String msg = "Could not add activity '%s'.";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      }
    }
  }

  // ///////////////////////////////////////////////////////////////////////////////
  // Implementation of the WorklistNotification interface
  // ///////////////////////////////////////////////////////////////////////////////

  @Override
  public void addActivity(ExecutableBusinessProcessInstance ebpInstance,
      ProcessConstants.NodeState state, boolean suppressed, EBPInstanceReference activity,
      String sar, boolean initialUpdate) {

    // The node state is mapped to a worklist item state before queueing, so a state that cannot be
    // mapped reaches the task as null. The call returns once the task is queued.
    logger.fine("Asynchronously adding Activity (" + activity + ")");
    ExecutorRunnable run = new AddActivity(ebpInstance, activity,
        getWorklistItemState(state), suppressed, sar, initialUpdate, logger);
    executor.execute(run);
  }

  /**
   * Queued by assignAndUpdateActivity. It assigns an existing item to the given agent, sets its
   * state and unsuppresses it. It never creates an item: a missing one makes the task fail and
   * log.
   */
  class AssignAndUpdateActivity extends ExecutorRunnable {
    private final QualifiedAgent agent;
    private final EBPInstanceReference activity;
    private final WorklistItemState state;

    public AssignAndUpdateActivity(QualifiedAgent agent, EBPInstanceReference activity,
        WorklistItemState state, Logger logger) {
      super("WorklistNotification.assignAndUpdateActivity(" + activity + ")", logger);
      this.agent = agent;
      this.activity = activity;
      this.state = state;
    }

    @Override
    public void safeRun() {
      if (!worklistManager.isActive()) {
        logger.info(MSG_SERVICE_NOT_ACTIVE);
        return;
      }

      try {
        UUID worklistItemID =
            getWorklistItemStorage().getInternalWorklistItemID(activity);

        // The exception thrown for a missing item is caught and logged again by
        // ExecutorRunnable.run. The message is passed with its format placeholders unfilled.
        if (worklistItemID == null) {
          String msg =
              "Can't assign Activity '%s' to user '%s'! Reason: No corresponding Worklist Item!";
          logger.severe(String.format(msg, activity, agent));
          throw new InternalServiceException(msg);
        }

        if (logger.isLoggable(Level.FINER)) {
          String msg = "Found WorklistItem %s for Activity %s";
          logger.finer(String.format(msg, worklistItemID, activity));
        }

        // Lock, then transaction, each closed in its own finally in reverse order. The same
        // nesting is used by the other item tasks here.
        SessionToken session = worklistManager.getSessionToken();
        InternalWorklistItem item =
            getWorklistItemStorage().getAndLockInternalWorklistItem(session, worklistItemID);

        try {
          getWorklistItemStorage().startTransaction(session, worklistItemID);
          try {
            // The item is always unsuppressed before internalAssignAndUpdate moves it. Both
            // initialUpdate and promoteActivity are passed as false, so an item not already on the
            // agent's worklist triggers the unexpected-assignment log.
            item.setSuppressed(false);

            internalAssignAndUpdate(worklistManager.createChildSession(session), item, agent,
                activity, state, false, false);
          } finally {
            getWorklistItemStorage().finishTransaction(session, worklistItemID);
          }
        } finally {
          getWorklistItemStorage().unlockInternalWorklistItem(session, worklistItemID);
        }
      } catch (DataSourceException e) {
        String msg = "Could not assign and update activity '%s' due to a DataSource Exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (LockException e) {
        String msg = "Could not assign and update activity '%s' due to a Lock Exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (InvalidWorklistItemStateException e) {
        String msg =
            "Could not assign and update activity '%s' due to an Invalid Worklist Item State Exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      }
    }
  }

  /**
   * The agent must be non-null, because internalAssignAndUpdate calls equals on it.
   */
  @Override
  public void assignAndUpdateActivity(EBPInstanceReference activity,
      ProcessConstants.NodeState state, QualifiedAgent agent) {
    logger.fine("Asynchronously assigning and updating Activity (" + activity + ")");
    ExecutorRunnable run =
        new AssignAndUpdateActivity(agent, activity, getWorklistItemState(state), logger);
    executor.execute(run);
  }

  /**
   * Queued by addAndAssignActivity. It creates the item if needed and places it directly on the
   * agent's worklist rather than distributing it by rule.
   */
  class AddAndAssignActivity extends ExecutorRunnable {
    private final ExecutableBusinessProcessInstance ebpInstance;
    private final EBPInstanceReference activity;
    private final String sar;
    private final WorklistItemState state;
    private final boolean suppressed;
    private final QualifiedAgent agent;
    private final boolean initialUpdate;

    public AddAndAssignActivity(ExecutableBusinessProcessInstance ebpInstance, EBPInstanceReference activity,
        String sar, WorklistItemState state, boolean suppressed, QualifiedAgent agent, boolean initialUpdate,
        Logger logger) {
      super("WorklistNotification.addAndAssignActivity(" + activity + ")", logger);
      this.ebpInstance = ebpInstance;
      this.activity = activity;
      this.sar = sar;
      this.state = state;
      this.suppressed = suppressed;
      this.agent = agent;
      this.initialUpdate = initialUpdate;
    }

    @Override
    public void safeRun() {
      if (!worklistManager.isActive()) {
        logger.info(MSG_SERVICE_NOT_ACTIVE);
        return;
      }

      if (logger.isLoggable(Level.INFO)) {
        String msg = "Adding Activity '%s' to Worklist";
        msg = String.format(msg, activity);
        logger.info(msg);
      }
      try {
        UUID itemID =
            worklistManager.getWorklistItemStorage().getInternalWorklistItemID(activity);

        SessionToken session = worklistManager.getSessionToken();
        // newItem is fixed by the lookup. During the initial update, an existing item also goes
        // through createInternalWorklistItem again, and changed records what storage reports.
        boolean newItem = null == itemID;
        boolean changed = false;
        if (newItem || initialUpdate) {
          Pair<InternalWorklistItem, Boolean> pair =
                  createInternalWorklistItem(session, ebpInstance, activity, state, suppressed, sar, initialUpdate);
          InternalWorklistItem item = pair.getFirst();
          itemID = item.getID();
          changed = pair.getSecond() != null && pair.getSecond().booleanValue();
        }

        // The item is re-read from storage under the lock. The object from the creation step above
        // is scoped to that block and not reused.
        InternalWorklistItem item =
            getWorklistItemStorage().getAndLockInternalWorklistItem(session, itemID);
        try {
          // Outside the initial update, finding an unsuppressed item already present is unexpected
          // and only logged; processing continues with that item.
          if (!newItem && !initialUpdate && !item.isSuppressed()) {
            String msg =
                "There already exists a worklist item with ID %s for Activity '%s'!";
            logger.warning(String.format(msg, itemID, activity));
          }

          // Branch order matters. A stored suppressed item with an unsuppressed request is
          // promoted together with the agent. Otherwise an existing unassigned item is assigned,
          // then suppressed if requested. Otherwise a suppressed request only suppresses. Only the
          // last branch performs the full add and assign.
          if (item.isSuppressed() && !suppressed) {
            // promote
            // prevent waiting for getting a lock / nesting locks
            new PromoteActivity(session, activity, sar, state, agent, initialUpdate, logger).run();
          } else if (!newItem && null == item.getAssignedAgent()) {
            // This is the only branch here that opens a transaction. The nested SuppressActivity
            // runs inside it with the same session.
            getWorklistItemStorage().startTransaction(session, item.getID());
            try {
              if (suppressed) {
                item.setAboutToBeSuppressed();
              }

              internalAssignAndUpdate(worklistManager.createChildSession(session), item,
                  agent, activity, state, initialUpdate, false);
              if (suppressed) {
                // prevent waiting for getting a lock / nesting locks
                new SuppressActivity(session, activity, initialUpdate, logger).run();
              }
            } finally {
              getWorklistItemStorage().finishTransaction(session, item.getID());
            }
          } else if (suppressed) {
            // prevent waiting for getting a lock / nesting locks
            new SuppressActivity(session, activity, initialUpdate, logger).run();
          } else {

            logger.fine(String.format("Adding worklistItem %s for Activity %s", 
              item.getID(), activity));

            // The item is registered with the escalation manager before any worklist placement in
            // this branch.
            worklistManager.getEscalationManager().worklistItemAdded(item);

            InternalWorklist<InternalWorklistItem> agentWorklist = null;
            UUID worklistId = worklistManager.getWorklistID(agent);

            // Only a new item is put on the global worklist and the agent's worklist here. An
            // existing item keeps its worklists and, if storage reported changes, only triggers a
            // notification.
            if (newItem) {
              distributeToGlobalWorklist(worklistManager.createChildSession(session), item);

              logger.fine(String.format("Assigning worklistItem %s to Agent %s",
                  item.getID(), agent));

              // set to the assigned agent and store
              // only assignment date if a new one
              if ((agent != null && !agent.equals(item.getAssignedAgent()))
                  || (agent == null && item.getAssignedAgent() != null)) {
                // Stamped only when the agent actually differs from the stored one. For example,
                // assigning the same agent again keeps the earlier assignment date.
                item.setAssignedAgent(agent);
                item.setAssignmentDate(System.currentTimeMillis());
              }

              // With a known worklist, the item is added together with its group item. Without
              // one, the item is escalated as unknown, with this agent as the only intended
              // recipient.
              if (null != worklistId) {
                agentWorklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
                worklistManager.addItemToWorklistInclGroupItem(session, item, worklistId, null);
              } else {
                // no worklist known for the agent, escalate
                worklistManager.escalateUnknownToUnassigned(session, item,
                    Collections.singleton(agent));
              }
            } else if (changed) {
              // some properties of the worklist item changed, notify
              if (item instanceof PropertyTracker) {
                Set<ChangedProperty<? extends Serializable>> properties =
                    ((PropertyTracker) item).getChangedProperties(false);

                changed = 0 < properties.size();
              }
              worklistManager.notifyWorklistsAboutUpdate(item, !changed,!initialUpdate);
            }
            // agentWorklist is set only for new items whose agent has a worklist, so the
            // escalation, absence and client steps below do nothing for existing items.
            if (!initialUpdateActive && null != agentWorklist) {
              worklistManager.getEscalationManager().worklistItemAddedToWorklist(item,
                  agentWorklist);
            }

            // The absence check is skipped during the initial update and for TLPI activities. For
            // example, a new activity item assigned to an agent whose worklist is not present now
            // stays on that worklist and is also escalated to the instance supervisor, with a
            // message naming the agent and org position.
            if (null != agentWorklist && !agentWorklist.isPresentNow() && !initialUpdate
                && activity.getType() != EBPType.TLPI) {
              logger.warning(String.format(
                  "Adding and assigning worklist item '%s' to worklist '%s' which is marked as absent!",
                  item.getID(), worklistId));
              String msg =
                  "This item could not be assigned to agent '%s' in org position '%s' because they are currently marked as absent.";
              msg = String.format(msg, agent.getAgentUserName(), agent.getOrgPositionName());
              worklistManager.escalateToInstanceSupervisor(
                  worklistManager.createChildSession(session), item, msg);
            }

            if (!initialUpdate && null != agentWorklist) {
              worklistManager.asyncNotifyClientsAboutUpdate(agentWorklist);
            }

            // Recomputed for the global worklist update. changed starts as true, and a
            // PropertyTracker item with no changed properties turns it false, which is passed as
            // true in the second argument.
            changed = true;
            if (item instanceof PropertyTracker) {
              Set<ChangedProperty<? extends Serializable>> properties =
                  ((PropertyTracker) item).getChangedProperties(false);

              changed = 0 < properties.size();
            }
            worklistManager.updateAndNotifyGlobalWorklist(session, item, !changed, !initialUpdate);
          }
        } finally {
          // release lock completely
          worklistManager.getWorklistItemStorage().unlockInternalWorklistItem(session, itemID);
        }
      } catch (DataSourceException e) {
        String msg = "Could not add and assign activity '%s' due to a DataSource Exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (LockException e) {
        String msg = "Could not add and assign activity '%s' due to a Lock Exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (InvalidWorklistItemStateException e) {
        String msg =
            "Could not add and assign activity '%s' due to an Invalid Worklist Item State Exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      }
    }
  }

  @Override
  public void addAndAssignActivity(ExecutableBusinessProcessInstance ebpInstance,
      ProcessConstants.NodeState state, boolean suppressed, EBPInstanceReference activity,
      String sar, QualifiedAgent agent, boolean initialUpdate) {
    // A null agent is rejected before queueing, because the task uses the agent for the worklist
    // lookup and for absence messages.
    ArgChecks.notNull(agent, "agent");
    
    logger.fine("Asynchronously adding and assigning Activity (" + activity + ")");
    ExecutorRunnable run = new AddAndAssignActivity(ebpInstance, activity, sar,
        getWorklistItemState(state), suppressed, agent, initialUpdate, logger);
    executor.execute(run);
  }

  /**
   * Queued by removeActivity. It removes the item for an activity from all worklists with client
   * notification. A missing item is logged and thrown, and ExecutorRunnable.run logs it again.
   */
  class RemoveActivity extends ExecutorRunnable {
    private final EBPInstanceReference activity;

    public RemoveActivity(EBPInstanceReference activity, Logger logger) {
      super("WorklistInteraction.RemoveActivity(" + activity + ")", logger);
      this.activity = activity;
    }

    @Override
    public void safeRun() {
      if (!worklistManager.isActive()) {
        logger.info(MSG_SERVICE_NOT_ACTIVE);
        return;
      }

      try {
        UUID worklistItemID =
            getWorklistItemStorage().getInternalWorklistItemID(activity);

        if (worklistItemID == null) {
          String msg = String.format(
              "Can't remove Activity '%s'! Reason: No corresponding Worklist Item!", activity);
          logger.severe(msg);
          throw new RuntimeException(msg);
        }

        SessionToken session = worklistManager.getSessionToken();
        // removeItem takes the lock and opens the transaction itself. notify is true, so clients
        // see the removal.
        removeItem(session, worklistItemID, activity, true);
      } catch (DataSourceException e) {
        String msg = "Could not remove activity '%s' due to a DataSource exception";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (LockException e) {
        String msg = "Could not remove activity '%s' due to a Lock exception";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      }
    }
  }

  @Override
  public void removeActivity(EBPInstanceReference activity) {
    logger.fine("Asynchronously removing Activity (" + activity + ")");
    ExecutorRunnable run = new RemoveActivity(activity, logger);
    executor.execute(run);
  }

  /**
   * Update the ActivityState for a given EBP. Can also be called synchronously.
   */
  class UpdateActivityState extends ExecutorRunnable {
    /**
     * The class serves both paths: queued with a null session, or run directly through the
     * synchronous overload with the caller's session, so the lock is taken with the session the
     * caller already uses.
     */
    private final EBPInstanceReference activity;
    private final WorklistItemState state;
    /**
     * Not final, because a null session is replaced on the first run and that session is kept for
     * any later run.
     */
    private SessionToken session;

    public UpdateActivityState(EBPInstanceReference activity, WorklistItemState state,
        Logger logger) {
      this(null, activity, state, logger);
    }

    public UpdateActivityState(SessionToken session, EBPInstanceReference activity,
        WorklistItemState state, Logger logger) {
      super("WorklistNotification.UpdateActivityState(" + activity + ")", logger);
      this.activity = activity;
      this.state = state;
      this.session = session;
    }

    @Override
    public void safeRun() {
      if (!worklistManager.isActive()) {
        logger.info(MSG_SERVICE_NOT_ACTIVE);
        return;
      }

      try {
        UUID worklistItemID =
            getWorklistItemStorage().getInternalWorklistItemID(activity);

        if (worklistItemID == null) {
          String msg = "Can't update Activity '%s'! Reason: No corresponding Worklist Item!";
          logger.severe(String.format(msg, activity));
          throw new RuntimeException(msg);
        }

        logger.finer(String.format("Found WorklistItem %s for Activity %s.",
            worklistItemID, activity));

        if (session == null) {
          session = worklistManager.getSessionToken();
        }
        InternalWorklistItem worklistItem =
            getWorklistItemStorage().getAndLockInternalWorklistItem(session,
                worklistItemID);

        try {
          getWorklistItemStorage().startTransaction(session, worklistItemID);
          try {
            logger.finer(String.format(
                "Setting State of Worklist Item %1$s to %2$s", worklistItem, state));

            // setState can throw InvalidWorklistItemStateException. It is caught below, inside the
            // transaction, so the transaction and lock are still closed.
            worklistItem.setState(state);

            // For ADEPT2EBPReference items, the runtime manager URIs are refreshed from the
            // incoming activity reference on every state update.
            if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference) {
              ((ADEPT2EBPReference) worklistItem.getActivityReference())
                  .setRuntimeManagerURIs(activity.getRuntimeManagerURIs());
            }

            // Returning to AVAILABLE clears the assignment (agent null, date 0) before the item is
            // put back on worklists.
            if (WorklistItemState.AVAILABLE == state) {
              logger.finer(String.format(
                  "Setting worklist item %s back to available.", worklistItem.getID()));
              // clear assigned agent
              worklistItem.setAssignedAgent(null);
              worklistItem.setAssignmentDate(0L);

              SessionToken subSession = worklistManager.createChildSession(session);
              // When available-state worklist IDs are stored, the item is pulled off its current
              // worklists, those earlier worklists are restored, stale substitutions are dropped,
              // and the item is re-added. Without stored IDs, it is redistributed from its staff
              // assignment rule on the child session.
              if (worklistItem.getAvailableStateWorklistIDs() != null) {
                worklistManager.removeItemFromWorklists(subSession, worklistItem, false, true);
                worklistItem.restoreAvailableState();

                // remove or adapt substitutions
                removeSubstitutions(subSession, worklistItem, false);

                for (UUID worklistID : worklistItem.getWorklistIDs()) {
                  // Special worklists are skipped unless the item is suppressed. For example, an
                  // unsuppressed item restored to an agent worklist and a special worklist is
                  // re-added only to the agent worklist.
                  if (!worklistManager.isSpecialWorklist(worklistID)
                      || worklistItem.isSuppressed()) {
                    InternalWorklist<InternalWorklistItem> worklist =
                        getWorklistStorage().getInternalWorklistReadonly(worklistID);
                    if (null == worklist) {
                      if (logger.isLoggable(Level.WARNING)) {
                        String msg =
                            "Trying to update state of activity '%s' (worklist item '%s'). Updating worklist '%s' failed, since it does not exist any more. The corresponding agent of this worklist is not in the organisational model. Ignoring notification.";
                        msg = String.format(msg, activity, worklistItem, worklistID);
                        logger.warning(msg);
                      }
                    } else {
                      worklistManager.addItemToWorklistInclGroupItem(subSession, worklistItem, worklistID, null);

                      // Escalation registration is deferred while the initial update is active,
                      // and done in bulk by InitialUpdateComplete.
                      if (!initialUpdateActive) {
                        worklistManager.getEscalationManager().worklistItemAddedToWorklist(worklistItem, worklist);
                      }
                    }
                  }
                }
                // When the availability manager reports the item as lonely after re-adding, the
                // substitution rule is applied using the outer session rather than the child.
                if (worklistManager.getAvailabilityManager().isItemLonely(worklistItem)) {
                  worklistManager.applySubstitutionRule(session, worklistItem);
                }
              } else {
                worklistManager.distribute(subSession, worklistItem,
                    worklistItem.getStaffAssignmentRule(), true);
              }

            }

            // Runs for every target state, not only AVAILABLE, and writes the item and its group
            // with the final values.
            worklistManager.updateItemAndGroup(session, worklistItem, true);
          } catch (InvalidWorklistItemStateException iwise) {
            String msg =
                "Could not update the state of worklist item '%s' to '%s' due to an "
                    + "InvalidWorklistItemStateException. This is a serious programming "
                    + "error since the state has been checked before.";
            logger.log(Level.SEVERE, String.format(msg, worklistItem, state), iwise);
          } finally {
            getWorklistItemStorage().finishTransaction(session, worklistItemID);
          }
        } finally {
          getWorklistItemStorage().unlockInternalWorklistItem(session, worklistItemID);
        }
      } catch (DataSourceException e) {
        String msg =
            "Could not update activity state for activity '%s' due to a DataSource exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (LockException e) {
        String msg = "Could not update activity state for activity '%s' due to a Lock exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      }
    }
  }

  @Override
  public void updateActivityState(EBPInstanceReference activity,
      ProcessConstants.NodeState state) {
    logger.fine("Asynchronously updating Activity state for (" + activity + ") to " + state);
    ExecutorRunnable run =
        new UpdateActivityState(activity, getWorklistItemState(state), logger);
    executor.execute(run);
  }

  /**
   * Update the ActivityState for a given EBP.
   * 
   * @param session token of the agent who needs this status change
   * @param activity the modified activity
   * @param state the new state of the activity
   */
  void updateActivityState(SessionToken session, EBPInstanceReference activity,
      WorklistItemState state) {
    // Runs on the calling thread. A caller already holding the item lock under session passes that
    // session in. Failures are logged by ExecutorRunnable.run and never thrown back to the caller.
    logger.fine(String.format("Synchronously updating Activity state for '%s' to %s.",
        activity, state));
    ExecutorRunnable run = new UpdateActivityState(session, activity, state, logger);
    run.run();
  }

  /**
   * Removes every stored item one by one, each under its own lock and transaction. A
   * DataSourceException or LockException on one item ends the loop, so the remaining items stay in
   * place.
   */
  class RemoveAllActivities extends ExecutorRunnable {
    public RemoveAllActivities(Logger logger) {
      super("WorklistNotification.RemoveAllActivities", logger);
    }

    @Override
    public void safeRun() {
      if (!worklistManager.isActive()) {
        logger.info(MSG_SERVICE_NOT_ACTIVE);
        return;
      }

      try {
        UUID[] items = getWorklistItemStorage().getInternalWorklistItems();
        SessionToken session = worklistManager.getSessionToken();
        for (UUID worklistItemID : items) {
          InternalWorklistItem item =
              getWorklistItemStorage().getAndLockInternalWorklistItem(session,
                  worklistItemID);
          try {
            getWorklistItemStorage().startTransaction(session, worklistItemID);
            try {
              SessionToken child = worklistManager.createChildSession(session);
              // Each removal uses a fresh child session and notifies clients.
              worklistManager.removeWorklistItemCompletely(child, item, true);
            } finally {
              getWorklistItemStorage().finishTransaction(session, worklistItemID);
            }
          } finally {
            getWorklistItemStorage().unlockInternalWorklistItem(session, worklistItemID);
          }
        }
      } catch (DataSourceException e) {
        logger.log(Level.SEVERE, "Could not remove all activities!", e);
      } catch (LockException e) {
        logger.log(Level.SEVERE, "Could not remove all activities!", e);
      }
    }
  }

  @Override
  public void removeAllActivities() {
    logger.fine("Asynchronously removing all Activity ");
    ExecutorRunnable run = new RemoveAllActivities(logger);
    executor.execute(run);
  }

  /**
   * Moves an item from its regular worklists to the worklists of the enquiry's recipients and
   * clears the assigned agent. Special worklists keep the item throughout.
   */
  @SuppressWarnings("javadoc")
  public class EnquiryActivity extends ExecutorRunnable {
    private final EBPInstanceReference activity;
    private final Enquiry enquiry;
    private final boolean initialUpdate;

    public EnquiryActivity(EBPInstanceReference activity, Enquiry enquiry, 
        boolean initialUpdate, Logger logger) {
      super("WorklistNotification.EnquiryActivity(" + activity + ")", logger);
      this.activity = activity;
      this.enquiry = enquiry;
      this.initialUpdate = initialUpdate;
    }

    @Override
    public void safeRun() {
      if (!worklistManager.isActive()) {
        logger.info(MSG_SERVICE_NOT_ACTIVE);
        return;
      }

      try {
        UUID worklistItemID =
            getWorklistItemStorage().getInternalWorklistItemID(activity);

        if (worklistItemID == null) {
          String msg = String.format(
              "Can't update Activity '%s'! Reason: No corresponding Worklist Item!", activity);
          logger.severe(msg);
          throw new RuntimeException(msg);
        }

        SessionToken session = worklistManager.getSessionToken();
        InternalWorklistItem worklistItem =
            getWorklistItemStorage().getAndLockInternalWorklistItem(session, worklistItemID);

        try {
          getWorklistItemStorage().startTransaction(session, worklistItemID);
          try {
            // Remove item from all worklists (not the special ones)
            for (UUID worklistID : worklistItem.getWorklistIDs()) {
              // Special worklists are left alone. Every other worklist loses the item and its
              // group entry, and the escalation manager is told.
              if (!worklistManager.isSpecialWorklist(worklistID)) {
                // will remove from group also
                worklistManager.removeItemFromWorklistInclGroupItem(session, worklistItem,
                    worklistID);

                InternalWorklist<InternalWorklistItem> worklist =
                    getWorklistStorage().getInternalWorklistReadonly(worklistID);
                if (null != worklist) {
                  worklistManager.getEscalationManager().worklistItemRemovedFromWorklist(worklistItem,
                      worklist);
                  
                  // Clients of each affected worklist are notified only outside the initial
                  // update.
                  if (!initialUpdate) {
                    worklistManager.asyncNotifyClientsAboutUpdate(worklist);
                  }
                } else if (logger.isLoggable(Level.WARNING)) {
                  String msg =
                      "Trying to enquire activity '%s' (worklist item '%s') of agents '%s'. "
                          + "Removing the item from its current worklist '%s' failed, since "
                          + "the worklist does not exist any more. The corresponding agent of this worklist "
                          + "is not in the organisational model. Ignoring removal.";
                  msg =
                      String.format(msg, activity, worklistItem, enquiry.getRecipients(), worklistID);
                  logger.warning(msg);
                }
              }
            }
            // The enquiry is recorded on the item before the assignment is cleared and the item is
            // re-added.
            worklistItem.enquireItem(enquiry);

            // reset assigned agent since it shall be enquired
            worklistItem.setAssignedAgent(null);
            worklistItem.setAssignmentDate(0L);

            // add to worklists of target agents
            UUID worklistID = null;
            // worklistID ends as the last recipient worklist found, and stays null only when no
            // recipient has a worklist. For example, two recipients without worklists lead to an
            // escalation naming both.
            for (QualifiedAgent agent : enquiry.getRecipients()) {
              UUID agentWorklistID = worklistManager.getWorklistID(agent);
              if (null != agentWorklistID) {
                worklistID = agentWorklistID;
                SessionToken child = worklistManager.createChildSession(session);
                worklistManager.addItemToWorklist(child, worklistID, worklistItem);
              }
            }
            if (null == worklistID) {
              if (logger.isLoggable(Level.WARNING)) {
                String msg =
                    "Trying to enquire activity '%s' (worklist item '%s') of agents '%s'. All these agents have no worklists. Probably they are not in the organisational model or have been deleted/disabled. Escalating item to supervisor worklist.";
                msg = String.format(msg, activity, worklistItem, enquiry.getRecipients());
                logger.warning(msg);
              }
              worklistManager.escalateUnknownToUnassigned(session, worklistItem,
                  enquiry.getRecipients());
            }

            // The global worklist entry is updated in every case, with false as the second
            // argument. Clients are notified only outside the initial update.
            worklistManager.updateAndNotifyGlobalWorklist(session, worklistItem, false, !initialUpdate);
          } finally {
            getWorklistItemStorage().finishTransaction(session, worklistItemID);
          }
        } finally {
          getWorklistItemStorage().unlockInternalWorklistItem(session, worklistItemID);
        }
      } catch (DataSourceException e) {
        String msg =
            "Could not start enquiry for activity '%s' due to a DataSource Exception";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (LockException e) {
        String msg = "Could not start enquiry for activity '%s' due to a Lock Exception";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (InvalidWorklistItemStateException iwise) {
        String msg =
            "Could not enquire activity '%s' due to an InvalidWorklistItemStateException!";
        logger.log(Level.SEVERE, String.format(msg, activity), iwise);
      }
    }
  }

  @Override
  public void enquireActivity(EBPInstanceReference activity, Enquiry enquiry, boolean initialUpdate) {
    logger.fine("Asynchronously enquiring Activity (" + activity + ")");
    ExecutorRunnable run = new EnquiryActivity(activity, enquiry, initialUpdate, logger);
    executor.execute(run);

  }

  /**
   * Reverses an enquiry. The item leaves its regular worklists, records the reply, and goes back
   * to the worklist of the enquiry's originator.
   */
  @SuppressWarnings("javadoc")
  public class ReplyEnquiry extends ExecutorRunnable {
    private final EBPInstanceReference activity;
    private final Enquiry enquiry;
    private final boolean initialUpdate;

    public ReplyEnquiry(EBPInstanceReference activity, Enquiry enquiry, boolean initialUpdate, Logger logger) {
      super("WorklistNotification.ReplyEnquiry(" + activity + ")", logger);
      this.activity = activity;
      this.enquiry = enquiry;
      this.initialUpdate = initialUpdate;
    }

    @Override
    public void safeRun() {
      if (!worklistManager.isActive()) {
        logger.info(MSG_SERVICE_NOT_ACTIVE);
        return;
      }

      try {
        UUID worklistItemID =
            getWorklistItemStorage().getInternalWorklistItemID(activity);

        if (worklistItemID == null) {
          String msg = String.format(
              "Can't update Activity '%s'! Reason: No corresponding Worklist Item!", activity);

          logger.severe(msg);
          throw new RuntimeException(msg);
        }

        SessionToken session = worklistManager.getSessionToken();
        InternalWorklistItem worklistItem =
            getWorklistItemStorage().getAndLockInternalWorklistItem(session,
                worklistItemID);

        try {
          getWorklistItemStorage().startTransaction(session, worklistItemID);
          try {
            // Remove item from all worklists (not the special ones)
            for (UUID worklistID : worklistItem.getWorklistIDs()) {
              if (!worklistManager.isSpecialWorklist(worklistID)) {
                // will remove from group also
                worklistManager.removeItemFromWorklistInclGroupItem(session, worklistItem,
                    worklistID);

                InternalWorklist<InternalWorklistItem> worklist =
                    getWorklistStorage().getInternalWorklistReadonly(worklistID);
                if (null != worklist) {
                  worklistManager.getEscalationManager().worklistItemRemovedFromWorklist(worklistItem,
                      worklist);
                  // Here each affected worklist's clients are notified even during the initial
                  // update, whereas EnquiryActivity skips that notification then.
                  worklistManager.asyncNotifyClientsAboutUpdate(worklist);
                } else if (logger.isLoggable(Level.WARNING)) {
                  String msg =
                      "Trying to reply enquiry for activity '%s' (worklist item '%s'). "
                          + "Notification of worklist '%s' failed, since it does not exist any more. The corresponding agent of this worklist "
                          + "is not in the organisational model. Ignoring notification.";
                  msg = String.format(msg, activity, worklistItem, worklistID);
                  logger.warning(msg);
                }
              }
            }

            // set repliedEnquiry in worklist item
            worklistItem.replyEnquiry(enquiry);

            // add to worklist of originator
            QualifiedAgent originator = enquiry.getOriginator();
            // The reply goes only to the originator. Without a worklist for the originator, the
            // item is escalated as unknown with the originator as the intended recipient.
            UUID worklistId = worklistManager.getWorklistID(originator);
            if (null != worklistId) {
              InternalWorklist<InternalWorklistItem> orgWorklist =
                  getWorklistStorage().getInternalWorklistReadonly(worklistId);

              worklistManager.addItemToWorklistInclGroupItem(session, worklistItem,
                  worklistId, null);

              // Escalation registration only after the initial update, and only when the worklist
              // could be read.
              if (!initialUpdateActive && null != orgWorklist) {
                worklistManager.getEscalationManager().worklistItemAddedToWorklist(worklistItem,
                    orgWorklist);
              }

              // If the originator's worklist is not present now, the substitution rule is applied
              // immediately on a child session, while the item also stays on the originator's
              // worklist.
              if (null != orgWorklist && !orgWorklist.isPresentNow()) {
                worklistManager.applySubstitutionRule(worklistManager.createChildSession(session),
                    worklistItem);
              }

              if (!initialUpdate && null != orgWorklist) {
                worklistManager.asyncNotifyClientsAboutUpdate(orgWorklist);
              }
            } else {
              if (logger.isLoggable(Level.WARNING)) {
                String msg =
                    "Trying to reply enquiry of activity '%s' (worklist item '%s') to the originator of the enquiry '%s' but the agent has no worklist. "
                        + "Either the agent is not in the organisational model or has never been logged on. Escalating item to supervisor worklist.";
                msg = String.format(msg, activity, worklistItem, originator);
                logger.warning(msg);
              }
              worklistManager.escalateUnknownToUnassigned(session, worklistItem,
                  Collections.singleton(originator));
            }

            worklistManager.updateAndNotifyGlobalWorklist(session, worklistItem, false, !initialUpdate);
          } finally {
            getWorklistItemStorage().finishTransaction(session, worklistItemID);
          }
        } finally {
          getWorklistItemStorage().unlockInternalWorklistItem(session, worklistItemID);
        }
      } catch (DataSourceException e) {
        String msg = "Could not reply to enquiry for activity '%s'.";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (LockException e) {
        String msg = "Could not reply to enquiry for activity '%s'.";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (InvalidWorklistItemStateException e) {
        String msg = "Could not reply to enquiry for activity '%s'.";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      }
    }
  }

  @Override
  public void replyEnquiry(EBPInstanceReference activity, Enquiry enquiry, boolean initialUpdate) {
    logger.fine("Asynchronously reply to Enquiry for Activity (" + activity + ")");
    ExecutorRunnable run = new ReplyEnquiry(activity, enquiry, initialUpdate, logger);
    executor.execute(run);
  }

  /**
   * Hides an item: it takes the item off its worklists and marks it suppressed. It is queued by
   * suppressActivity or run directly by AddActivity and AddAndAssignActivity with their session.
   */
  class SuppressActivity extends ExecutorRunnable {
    /**
     * Non-null when another task runs this one directly while already holding the item lock. Null
     * makes safeRun use a fresh manager session.
     */
    private final SessionToken parentSession;

    private final EBPInstanceReference activity;

    private final boolean initialUpdate;

    public SuppressActivity(EBPInstanceReference activity,
        boolean initialUpdate, Logger logger) {
      this(null, activity, initialUpdate, logger);
    }

    protected SuppressActivity(SessionToken parentSession, EBPInstanceReference activity,
        boolean initialUpdate, Logger logger) {
      super(String.format("WorklistNotification.SuppressActivity(%s)", activity), logger);
      this.parentSession = parentSession;
      this.activity = activity;
      this.initialUpdate = initialUpdate;
    }

    @Override
    public void safeRun() {
      if (!worklistManager.isActive()) {
        logger.info(MSG_SERVICE_NOT_ACTIVE);
        return;
      }

      try {
        WorklistItemStorage wis = getWorklistItemStorage();

        UUID itemId = wis.getInternalWorklistItemID(activity);
        if (null == itemId) {
          String msg = "Cannot suppress activity '%s'! There is no corresponding worklist item!";
          msg = String.format(msg, activity);
          logger.severe(msg);
          throw new RuntimeException(msg);
        }

        if (logger.isLoggable(Level.FINER)) {
          String msg = "Found worklist item %s for suppressing activity %s.";
          logger.finer(String.format(msg, itemId, activity));
        }

        SessionToken session = null;

        if (parentSession != null) {
          session = parentSession;
        } else {
          session = worklistManager.getSessionToken();
        }

        InternalWorklistItem item = wis.getAndLockInternalWorklistItem(session, itemId);

        try {
          wis.startTransaction(session, itemId);
          try {
            // During the initial update, the storage create call is issued again with the item's
            // own values and suppressed set to true. Its returned pair is ignored, and the locked
            // item object is what gets changed below.
            if (initialUpdate) {
              // recreate the item as suppressed with its current values
              wis.createInternalWorklistItem(session, item.getTitle(), item.getDescription(), item.getActivityReference(),
                  item.getIconID(), item.getGroupId(), item.getStaffAssignmentRule(),
                  item.getState(), true, item.getPriority(), item.getComplexity(),
                  item.getActivationDate(), item.getEscalationDate(), item.getDueDate(), 
                  item.getEscalationHandlingProcedureID(), item.getDelegationHandlingProcedureID(),
                  item.getDistributionHandlingProcedureID(),
                  item.getProcessType(), item.getProcessTemplateVersion(), item.getProcessTemplateName(),
                  item.getProcessInstanceName(), item.getSupportedPlugins(), item.getPluginDatas(),
                  item.getAttachedDataContext(), item.getUserAttributes(), activity, initialUpdate);
            }

            if (logger.isLoggable(Level.FINER)) {
              String msg = "Suppressing worklist item %1$s.";
              logger.finer(String.format(msg, item));
            }

            // The item is flagged about-to-be-suppressed before it leaves its worklists and
            // flagged suppressed only after, then written back with updateInternalWorklistItem.
            // Clients hear of the removal only outside the initial update.
            item.setAboutToBeSuppressed();

            worklistManager.removeItemFromWorklists(session, item, true, !initialUpdate);
            item.setSuppressed(true);

            wis.updateInternalWorklistItem(session, item);
          } finally {
            wis.finishTransaction(session, itemId);
          }
        } finally {
          wis.unlockInternalWorklistItem(session, itemId);
        }
      } catch (DataSourceException e) {
        String msg = "Could not suppress activity '%s' due to a DataSource exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (LockException e) {
        String msg = "Could not suppress activity '%s' due to a lock exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      }
    }
  }

  /**
   * Queued with the caller's initialUpdate flag and no session, so the task creates its own.
   */
  @Override
  public void suppressActivity(EBPInstanceReference activity, boolean initialUpdate) {
    if (logger.isLoggable(Level.FINE)) {
      String msg = "Asynchronously suppressing activity '%s'.";
      logger.fine(String.format(msg, activity));
    }

    ExecutorRunnable run = new SuppressActivity(activity, initialUpdate, logger);
    executor.execute(run);
  }

  /**
   * Promote activity is used to promote an activity.
   * <p>
   * There are two cases:
   * <ul>
   * <li>If the staff assignment has not changed: Mark as not suppressed and either update the
   * running state (then assigns the item back to the current agent) or return to the available
   * states.
   * <li>If the staff assignment has changed: Remove the activity and add a new one with the new
   * SAR.
   * </ul>
   */
  class PromoteActivity extends ExecutorRunnable {
    /**
     * Null when queued by promoteActivity; set when AddActivity or AddAndAssignActivity run the
     * promotion directly under their own lock.
     */
    private final SessionToken parentSession;

    private final EBPInstanceReference activity;

    private final String sar;

    private final WorklistItemState state;

    private final QualifiedAgent agent;

    private final boolean initialUpdate;

    public PromoteActivity(EBPInstanceReference activity, String sar,
        WorklistItemState state, QualifiedAgent agent, boolean initialUpdate, Logger logger) {
      this(null, activity, sar, state, agent, initialUpdate, logger);
    }

    protected PromoteActivity(SessionToken parentSession, EBPInstanceReference activity,
        String sar, WorklistItemState state, QualifiedAgent agent, boolean initialUpdate, Logger logger) {
      super(String.format("WorklistNotification.PromoteActivity(%s)", activity), logger);
      this.parentSession = parentSession;
      this.activity = activity;
      this.sar = sar;
      this.state = state;
      this.agent = agent;
      this.initialUpdate = initialUpdate;
    }

    @Override
    public void safeRun() {
      if (!worklistManager.isActive()) {
        logger.info(MSG_SERVICE_NOT_ACTIVE);
        return;
      }

      try {
        WorklistStorage ws = getWorklistStorage();
        WorklistItemStorage wis = getWorklistItemStorage();
        EscalationManager em = worklistManager.getEscalationManager();

        UUID itemId = wis.getInternalWorklistItemID(activity);
        if (null == itemId) {
          String msg = "Cannot promote activity '%s'! There is no corresponding worklist item!";
          logger.severe(String.format(msg, activity));
          throw new RuntimeException(msg);
        }

        if (logger.isLoggable(Level.FINER)) {
          String msg = "Found worklist item %s for promoting activity %s.";
          logger.finer(String.format(msg, itemId, activity));
        }

        SessionToken session = null;

        if (parentSession != null) {
          session = parentSession;
        } else {
          session = worklistManager.getSessionToken();
        }

        InternalWorklistItem item = wis.getAndLockInternalWorklistItem(session, itemId);

        try {
          wis.startTransaction(session, itemId);
          try {
            if (logger.isLoggable(Level.FINER)) {
              String msg = "Promoting worklist item %1$s.";
              logger.finer(String.format(msg, item));
            }

            // Equal staff assignment rules (both null counts as equal) keep the item. Different
            // rules replace it with a new item built under the new rule.
            if (null == sar ? null == item.getStaffAssignmentRule()
                : sar.equals(item.getStaffAssignmentRule())) {
              // The item is unsuppressed when the state is unchanged, when no available-state
              // worklists are stored, or when the target is ASSIGNED or SUSPENDED. For example, a
              // suppressed ASSIGNED item with stored available worklists promoted to AVAILABLE
              // stays flagged suppressed at this point.
              if (state == item.getState() || null == item.getAvailableStateWorklistIDs()
              || WorklistItemState.ASSIGNED == state || WorklistItemState.SUSPENDED == state) {
                item.setSuppressed(false);
              }

              // A non-null agent that differs from the stored one takes the assign path with
              // promoteActivity true. internalAssignAndUpdate then re-adds the item even if it is
              // already on the agent worklist, and skips the unexpected-assignment log.
              if (null != agent && !agent.equals(item.getAssignedAgent())) {
                // assign agent of the request (may be different to the one in the worklist item)
                SessionToken subSession = worklistManager.createChildSession(session);
                internalAssignAndUpdate(subSession, item, agent, activity,
                    state, initialUpdate, true);
              } else {
                // A state change runs UpdateActivityState directly with a child session. An
                // unchanged AVAILABLE state only withdraws substitutions, notifying clients per
                // worklist.
                if (state != item.getState()) {
                  SessionToken subSession = worklistManager.createChildSession(session);
                  new UpdateActivityState(subSession, activity, state, logger).run();
                } else if (WorklistItemState.AVAILABLE == state) {
                  SessionToken subSession = worklistManager.createChildSession(session);
                  // only remove substitutions
                  removeSubstitutions(subSession, item, true);
                }
                
                // Every worklist holding the item gets its item and group entry rewritten. Outside
                // the initial update, its clients are notified and the item is registered with the
                // escalation manager again.
                for (UUID worklistID : item.getWorklistIDs()) {
                  SessionToken subSession = worklistManager.createChildSession(session);
                  worklistManager.updateItemAndGroup(subSession, item, false, worklistID);

                  if (!initialUpdate) {
                    InternalWorklist<InternalWorklistItem> worklist = ws.getInternalWorklistReadonly(worklistID);
                    if (null != worklist) {
                      worklistManager.asyncNotifyClientsAboutUpdate(worklist);
                      em.worklistItemAddedToWorklist(item, worklist);
                    } else if (logger.isLoggable(Level.WARNING)) {
                      String msg =
                          "Trying to promote activity '%s' (worklist item '%s'). "
                              + "Notification of worklist '%s' failed, since it does not exist any more. The corresponding agent of this worklist "
                              + "is not in the organisational model. Ignoring notification.";
                      msg = String.format(msg, activity, item, worklistID);
                      logger.warning(msg);
                    }
                  }
                }

                // Only when the requested state equals the item's state is the item written to the
                // global worklist here. In the other case, UpdateActivityState above already ended
                // with updateItemAndGroup.
                if (state == item.getState()) {
                  SessionToken subSession = worklistManager.createChildSession(session);
                  distributeToGlobalWorklist(subSession, item);
                  worklistManager.updateAndNotifyGlobalWorklist(session, item, false, !initialUpdate);
                }
              }
            } else {
              // staff assignment rule changed, remove and create
              
              UUID groupId = item.getGroupId();
              // The group name and execution context are read from the grouping item on the item's
              // first worklist before removal, so the replacement can rejoin a group with the same
              // name through getOrCreateGroup. The grouping item is locked only while it is read.
              String groupName = null;
              String groupExecContext = null;
              if (null != groupId) {
                UUID[] worklistIds = item.getWorklistIds(true);
                InternalWorklistItem grouping = wis.getAndLockInternalGroupingItem(session, groupId,
                    worklistIds[0]);
                
                try {
                  ActivityGroupReference agr = (ActivityGroupReference) grouping.getActivityReference();
                  groupName = agr.getGroupName();
                  groupExecContext = agr.getGroupExecutionContext();
                } finally {
                  wis.unlockInternalWorklistItem(session, grouping.getID());
                }
              }
              
              // The old item is removed completely with the session that holds its lock. Clients
              // are notified only outside the initial update.
              removeItem(session, item.getID(), activity, !initialUpdate);
              // add new one
              if (null != groupId) {
                groupId = wis.getOrCreateGroup(groupName, groupExecContext);
              }
              // The replacement copies every value of the old item except the new rule, the
              // requested state and a suppressed flag of false.
              Pair<InternalWorklistItem, Boolean> ret = wis.createInternalWorklistItem(session, 
                item.getTitle(), item.getDescription(), 
                item.getActivityReference(), item.getIconID(), 
                groupId, sar, state, false, 
                item.getPriority(), item.getComplexity(),
                item.getActivationDate(), item.getEscalationDate(), item.getDueDate(),
                item.getEscalationHandlingProcedureID(), item.getDelegationHandlingProcedureID(), item.getDistributionHandlingProcedureID(),
                item.getProcessType(), item.getProcessTemplateVersion(), item.getProcessTemplateName(),
                item.getProcessInstanceName(),
                item.getSupportedPlugins(), item.getPluginDatas(), item.getAttachedDataContext(),
                item.getUserAttributes(), activity, initialUpdate);
              
              InternalWorklistItem newItem = ret.getFirst();
              // The new item gets its own lock and transaction, nested inside the still-open
              // transaction on the old item's ID.
              wis.lockInternalWorklistItem(session, newItem.getID());
              try {
                wis.startTransaction(session, newItem.getID());
                try {
                  em.worklistItemAdded(newItem);
                  // Without an agent, the new item is distributed by the new rule. With an agent,
                  // it goes to the global worklist and directly to that agent.
                  if (null == agent) {
                    SessionToken subSession = worklistManager.createChildSession(session);
                    worklistManager.distribute(subSession, newItem, sar, !initialUpdate);
                  } else {
                    // assigned agent is kept, only the assigned agent is set
                    SessionToken subSession = worklistManager.createChildSession(session);
                    distributeToGlobalWorklist(subSession, newItem);
  
                    if (logger.isLoggable(Level.FINE)) {
                      String msg = "Assigning promoted worklist item %s to Agent %s";
                      msg = String.format(msg, newItem.getID(), agent);
                      logger.fine(msg);
                    }
  
                    newItem.setAssignedAgent(agent);
                    // The assignment date survives only if the agent stays the same. For example,
                    // promoting with the agent already assigned to the old item keeps its date;
                    // any other agent gets the current time.
                    if (null != item.getAssignedAgent() && agent.equals(item.getAssignedAgent())) {
                      // kept the same agent on promote, keep the assignment date, too
                      newItem.setAssignmentDate(item.getAssignmentDate());
                    } else {
                      newItem.setAssignmentDate(System.currentTimeMillis());
                    }
  
                    UUID worklistId = worklistManager.getWorklistID(agent);
                    if (null != worklistId) {
                      InternalWorklist<InternalWorklistItem> agentWorklist =
                          ws.getInternalWorklistReadonly(worklistId);
  
                      if (null != agentWorklist) {
                        worklistManager.addItemToWorklistInclGroupItem(subSession, newItem, 
                          worklistId, null);
                        em.worklistItemAddedToWorklist(newItem, agentWorklist);
                        
                        // Unlike in AddAndAssignActivity, absence is checked here regardless of
                        // initialUpdate, and an absent agent's item is escalated to the instance
                        // supervisor.
                        if (!agentWorklist.isPresentNow()) {
                          String msg =
                              "Adding and assigning worklist item '%s' to worklist '%s' which is marked as absent!";
                          msg = String.format(msg, newItem.getID(), worklistId);
                          logger.warning(msg);
                          msg =
                              "This item could not be assigned to agent '%s' in org position '%s' because they are currently marked as absent.";
                          msg =
                              String.format(msg, agent.getAgentUserName(),
                                  agent.getOrgPositionName());
                          subSession = worklistManager.createChildSession(session);
                          worklistManager.escalateToInstanceSupervisor(subSession, newItem, msg);
                        }
  
                        worklistManager.asyncNotifyClientsAboutUpdate(agentWorklist);
                      }
                    } else {
                      if (logger.isLoggable(Level.WARNING)) {
                        String msg =
                            "Trying to promote activity '%s' (worklist item '%s') to assigned agent '%s' after the SAR has changed to '%s'. "
                                + "But the agent has no worklist. Either the agent is not in the organisational model or has never been logged on. "
                                + "Escalating item to supervisor worklist.";
                        msg = String.format(msg, activity, newItem, agent, sar);
                        logger.warning(msg);
                      }
                      worklistManager.escalateUnknownToUnassigned(session, newItem,
                          Collections.<QualifiedAgent>singleton(agent));
                    }
  
                    boolean changed = true;
                    if (newItem instanceof PropertyTracker) {
                      Set<ChangedProperty<? extends Serializable>> properties =
                          ((PropertyTracker) newItem).getChangedProperties(false);
  
                      changed = 0 < properties.size();
                    }
                    worklistManager.updateAndNotifyGlobalWorklist(session, newItem, !changed, !initialUpdate);
                  }
                } finally {
                  wis.finishTransaction(session, newItem.getID());
                }
              } finally {
                wis.unlockInternalWorklistItem(session, newItem.getID());
              }
              
              // item now points at the replacement, so the lonely check below applies to it. The
              // finally blocks still finish the transaction and release the lock for the original
              // itemId.
              item = newItem;
            }

            // Runs after both branches. If the availability manager reports the current item as
            // lonely, the substitution rule is applied with the outer session.
            if (worklistManager.getAvailabilityManager().isItemLonely(item)) {
              worklistManager.applySubstitutionRule(session, item);
            }
          } finally {
            wis.finishTransaction(session, itemId);
          }
        } finally {
          wis.unlockInternalWorklistItem(session, itemId);
        }
      } catch (DataSourceException e) {
        String msg = "Could not promote activity '%s' due to a DataSource exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (LockException e) {
        String msg = "Could not suppress activity '%s' due to a lock exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      } catch (InvalidWorklistItemStateException e) {
        String msg = "Could not promote activity '%s' due to an Invalid Worklist Item State Exception!";
        logger.log(Level.SEVERE, String.format(msg, activity), e);
      }
    }
  }

  /**
   * Always queued with initialUpdate false. Promotions during the initial update only arise from
   * AddActivity and AddAndAssignActivity running PromoteActivity directly.
   */
  @Override
  public void promoteActivity(EBPInstanceReference activity, ProcessConstants.NodeState state,
      String staffAssignmentRule, QualifiedAgent agent) {
    if (logger.isLoggable(Level.FINE)) {
      String msg =
          "Asynchronously promoting activity '%s' with staff assignment rule '%s', node state %s and assigned agent '%s'.";
      msg = String.format(msg, activity, staffAssignmentRule, state.name(), agent);
      logger.fine(msg);
    }

    ExecutorRunnable run =
        new PromoteActivity(activity, staffAssignmentRule, getWorklistItemState(state), agent, false, logger);
    executor.execute(run);
  }

  /**
   * Final step of the initial update. It removes leftover items, marks storage complete,
   * re-enables per-worklist services, raises the queue limit and releases the latch.
   */
  @SuppressWarnings("javadoc")
  public class InitialUpdateComplete implements ProducingRunnable<Boolean, DataSourceException> {
    @Override
    public Boolean call() throws DataSourceException {
      logger.info("Initial Update of the Worklist Manager completed.");

      // Cleared first, so the escalation registrations below and later checks of
      // initialUpdateActive treat the service as in steady state.
      initialUpdateActive = false;

      // remove orphaned worklist items
      SessionToken session = worklistManager.getSessionToken();

      // Each item storage reports as inconsistent is removed without client notification. A
      // failure on one item is logged and the loop moves on to the next.
      Set<UUID> items = worklistManager.getWorklistManagerStorage().getInconsistentItems();

      for (UUID item : items) {
        try {
          removeItem(session, item, null, false);
        } catch (DataSourceException dse) {
          String msg =
              "Could not remove worklist item '%s' after the initial update. "
                  + "Since this item has not part of the initial update, this is inconsistent now.";
          logger.log(Level.SEVERE, String.format(msg, item), dse);
        } catch (LockException le) {
          String msg =
              "Could not lock worklist item '%s' for removal after the initial update. "
                  + "Since this item has not part of the initial update, this is inconsistent now.";
          logger.log(Level.SEVERE, String.format(msg, item), le);
        }
      }

      // Storage is marked complete after the cleanup and before the worklists are re-enabled, so a
      // failure here skips the per-worklist pass entirely.
      worklistManager.getWorklistManagerStorage().initialUpdateComplete();

      // re-enable mailing, escalation and presence for all worklists
      UUID[] worklists = worklistManager.getWorklistStorage().getInternalWorklists();
      // Each worklist is handled under its own lock on a child session. For each one, the mailing
      // client configuration is restored, every item is registered with the escalation manager,
      // and the absence state is reconciled. A lock or data source failure on one worklist is
      // logged and the loop continues.
      for (UUID worklistID : worklists) {
        try {
          SessionToken subSession = worklistManager.createChildSession(session);
          InternalWorklist<InternalWorklistItem> worklist =
              worklistManager.getWorklistStorage().getAndLockInternalWorklist(subSession,
                  worklistID);

          if (null != worklist) {
            try {
              WorklistUpdateConfiguration config =
                  worklistManager.getWorklistStorage().getMailingClientWorklistConfig(worklistID);

              if (config != null) {
                worklistManager.addMailingClientWorklist(
                    worklistManager.createChildSession(subSession), worklistID,
                    true, config, worklist.getAgent());
              }

              for (InternalWorklistItem item : worklist.getWorklistItemsFlat(false)) {
                worklistManager.getEscalationManager().worklistItemAddedToWorklist(item, worklist);
              }

              String substRule = worklist.getSubstitutionRule();
              // Absence is reconciled unless the rule is an empty string. For example, an
              // absenceToDate later than now marks the agent absent from absenceFromDate to
              // absenceToDate, and a positive absenceToDate already passed sets the worklist and
              // agent present. An absenceToDate of 0 matches neither branch.
              if (null == substRule || 0 < substRule.length()) {
                long now = System.currentTimeMillis();
                if (now <= worklist.getAbsenceToDate()) {
                  worklistManager.getAvailabilityManager().setAbsent(worklist.getAgent(),
                      worklist.getAbsenceFromDate(), worklist.getAbsenceToDate());
                } else if (0 < worklist.getAbsenceToDate() && now >= worklist.getAbsenceToDate()) {
                  // absence period has ended
                  worklist.setPresent();
                  worklistManager.getAvailabilityManager().setPresent(subSession,
                      worklist.getAgent());
                }
              }

              // The worklist is written back while still locked, including any setPresent change
              // made above.
              worklistManager.getWorklistStorage().updateInternalWorklist(subSession, worklist);
            } finally {
              worklistManager.getWorklistStorage().unlockInternalWorklist(subSession, worklistID);
            }

            // update client worklists
            worklistManager.asyncNotifyClientsAboutUpdate(worklist);
          } else {
            String msg =
                "Cannot read mailing client worklist for internal worklist '%s'. "
                    + "The internal worklist does not exist. "
                    + "This is a data inconsistency within the worklist storage since "
                    + "the storage returned the "
                    + "worklist ID as that of an existing worklist.";
            msg = String.format(msg, worklistID);
            logger.severe(msg);
          }
        } catch (LockException le) {
          if (logger.isLoggable(Level.WARNING)) {
            String msg =
                "Could not lock worklist '%s' for re-enabling mailing, escalation and presence. "
                    + "There will be no mail notification and escalation for the worklist items and "
                    + "the agent will not be set to present. "
                    + "If this is crucial, please check the problem and restart.";
            msg = String.format(msg, worklistID);
            logger.warning(msg);
          }
        } catch (DataSourceException dse) {
          if (logger.isLoggable(Level.WARNING)) {
            String msg =
                "Could not read worklist '%s' for re-enabling mailing, escalation and presence from datasource. "
                    + "There will be no mail notification and escalation for the worklist items and "
                    + "the agent will not be set to present. "
                    + "If this is crucial, please check the problem and restart.";
            msg = String.format(msg, worklistID);
            logger.warning(msg);
          }
        }
      }

      // The queue limit switches to the steady-state value, the same step AbortInitialUpdate takes
      // when the update fails.
      if (executor instanceof AFThreadPoolExecutor) {
        ((AFThreadPoolExecutor) executor).updateQueueLimit(executorQueueLimit);
      }

      if (initialUpdateTerminated != null) {
        initialUpdateTerminated.countDown();
      }

      // Returning TRUE means the cleanup's consumeResult leaves the finished update in place.
      return Boolean.TRUE;
    }
  }
  
  /**
   * The task is wrapped in a CleanupCallable with an AbortInitialUpdate cleanup, and the returned
   * Future is discarded, so any failure is handled only through that cleanup.
   */
  @Override
  public void initialUpdateComplete() {
    logger.fine("Asynchronously telling the worklist manager that the initial update is complete");
    String msg = "Completing initial update of the worklist manager failed.";
    ConsumingRunnable<Boolean, Throwable> cleanup = new AbortInitialUpdate(msg);
    Callable<Boolean> run = new CleanupCallable<Boolean, DataSourceException>(
        new InitialUpdateComplete(), cleanup, logger);
    
    executor.submit(run);
  }

  /**
   * The abort is queued behind any pending notifications, and run logs the message as a warning.
   */
  @Override
  public void initialUpdateFailed() {
    String msg = "The initial update has failed. "
            + "Aborting it. You need to re-add the worklist manager to the execution manager.";
    executor.execute(new AbortInitialUpdate(msg));
  }

  /**
   * Answered by the inherited service reference, not by this class's own storage access.
   */
  @Override
  public boolean isOnWorklist(SessionToken session, EBPInstanceReference activity,
      QualifiedAgent agent) {
    return service.isOnWorklist(session, activity, agent);
  }

  // ///////////////////////////////////////////////////////////////////////////////
  // Protected methods to be overriden by subclasses
  // ///////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the {@link WorklistItemStorage} object.
   *
   * @return the WorklistItemStorage object
   */
  protected WorklistItemStorage getWorklistItemStorage() {
    return worklistManager.getWorklistItemStorage();
  }

  /**
   * Returns the {@link WorklistStorage} object.
   *
   * @return the WorklistStorage object
   */
  protected WorklistStorage getWorklistStorage() {
    return worklistManager.getWorklistStorage();
  }

  /**
   * Adds the given {@link InternalWorklistItem} to the global worklist.
   * <p>
   * This method can be overriden if the global worklist should not be considered or to pass any
   * kind of synchronization that is necessary.
   *
   * @param session the session
   * @param worklistItem the WorklistItem to be added to the global worklist
   * @throws DataSourceException if the item cannot be written to the global worklist
   * @throws LockException if the item or the worklist could not be locked
   */
  protected void distributeToGlobalWorklist(SessionToken session, InternalWorklistItem worklistItem)
      throws DataSourceException, LockException {
    // The item goes to the manager's global worklist on the given session. The callers here use
    // this after a new item is created, before any agent-specific placement.
    worklistManager.addItemToWorklist(session, worklistManager.getGlobalWorklistID(),
        worklistItem);
  }

  /**
   * Returns the {@link OrgModelManager} object.
   *
   * @return the OrgModelManager object
   */
  protected OrgModelManager getOrgModelManager() {
    return worklistManager.getOrgModelManager();
  }

  /**
   * Creates an {@link InternalWorklistItem} object.
   *
   * @param session the session
   * @param ebpInst the {@link ExecutableBusinessProcessInstance} of the activity
   * @param activity the reference to the activity
   * @param state the {@link WorklistItemState} of the new item
   * @param suppressed whether the item shall be suppressed
   * @param sar the staff assignment rule
   * @param initialUpdate whether this activity is added as part of the initial update
   * @return the new internal worklist item with information if the item was added
   * @throws DataSourceException if the worklist item cannot be written to the {@link WorklistItemStorage}!
   */
  protected Pair<InternalWorklistItem, Boolean> createInternalWorklistItem(SessionToken session,
      ExecutableBusinessProcessInstance ebpInst, EBPInstanceReference activity, WorklistItemState state,
      boolean suppressed, String sar, boolean initialUpdate)
      throws DataSourceException {
    Map<String, String> schedulerAttribs = null;

    // When the process has no SchedulerData plugin data, an empty attribute map is viewed instead,
    // so every scheduling value comes from the view over an empty map.
    PluginData pluginDataDist = ebpInst.getPluginData(SchedulerData.class.getSimpleName());

    if (pluginDataDist == null) {
      schedulerAttribs = new HashMap<String, String>();
    } else {
      schedulerAttribs = pluginDataDist.getPluginData();
    }

    SchedulerData schedulerData = ModelViewer.createView(schedulerAttribs, SchedulerData.class);

    int priority = schedulerData.getPriority();
    long complexity = schedulerData.getComplexity();
    // One timestamp serves as the activation date and as the base for relative due and escalation
    // dates.
    long activationDate = System.currentTimeMillis();

    long dueDate = 0;
    // a negative due date is relative to the due date reference (or the activation date)
    if (schedulerData.getDueDate() < 0) {
      // A negative due date is an offset. For example, -3600000 with a reference of 0 gives
      // activationDate + 3600000, and with reference R gives R + 3600000. Positive values are
      // absolute, and 0 is stored as 0.
      long dueDateReference = schedulerData.getDueDateReference();
      if (dueDateReference == 0) {
        dueDateReference = activationDate;
      }
      dueDate = dueDateReference + (-schedulerData.getDueDate());
    } else if (schedulerData.getDueDate() > 0) {
      dueDate = schedulerData.getDueDate();
    } else {
      dueDate = 0;
    }

    Map<String, String> escalationAttribs = null;

    PluginData pluginDataEsc = ebpInst.getPluginData(EscalationData.class.getSimpleName());

    if (pluginDataEsc == null) {
      escalationAttribs = new HashMap<String, String>();
    } else {
      escalationAttribs = pluginDataEsc.getPluginData();
    }

    EscalationData escalationData = ModelViewer.createView(escalationAttribs, EscalationData.class);

    // Same sign rule as the due date, but always relative to the activation date. For example,
    // -86400000 gives activationDate + 86400000, while 0 or a positive value is copied unchanged.
    long escalationDate = 0;
    // if the escDate has a negative value it will be interpreted as relative to the
    // activation date not as absolute date!
    if (escalationData.getEscalationDate() < 0) {
      // escalation date is a negative long value!
      escalationDate = activationDate + (-escalationData.getEscalationDate());
    } else {
      escalationDate = escalationData.getEscalationDate();
    }

    // Procedure IDs from the process plugin data take precedence. Otherwise the configured
    // defaults from the constructor are used, and they may themselves be null.
    String escalationHandlingProcedureID = null;
    if (escalationData.getEscalationHandlingProcedureID() != null) {
      escalationHandlingProcedureID = escalationData.getEscalationHandlingProcedureID();
    } else {
      escalationHandlingProcedureID = DEFAULT_ESCALATION_PROCEDURE_ID;
    }

    String delegationHandlingProcedureID = null;
    if (schedulerData.getDelegationHandlingProcedureID() != null) {
      delegationHandlingProcedureID = schedulerData.getDelegationHandlingProcedureID();
    } else {
      delegationHandlingProcedureID = DEFAULT_DELEGATION_PROCEDURE_ID;
    }

    String distributionHandlingProcedureID = null;
    if (schedulerData.getDistributionHandlingProcedureID() != null) {
      distributionHandlingProcedureID = schedulerData.getDistributionHandlingProcedureID();
    } else {
      distributionHandlingProcedureID = DEFAULT_DISTRIBUTION_HANDLING_ID;
    }

    // The plugin data stored on the item comes from renameL10nKeys, not directly from the process
    // instance.
    Map<String, PluginData> pluginDatas = 
      WorklistModelTools.renameL10nKeys(ebpInst);
    // The item's own user attributes start as an empty map; the activity's user attributes go into
    // the activity reference instead.
    Map<String, String> userAttributes = new HashMap<String, String>();
    
    // May be null for an unknown process instance type, and is passed to storage as is.
    ActivityReference activityReference = createActivityReference(ebpInst, activity);

    // Group field
    String groupName = ebpInst.getGroupName();
    String groupExecContext = ebpInst.getGroupExecutionContext();
    UUID groupId = null;
    // A group is looked up or created only when the instance has a group name. Otherwise groupId
    // stays null and the item joins no group.
    if (StringTools.hasValue(groupName)) {
      groupId = getWorklistItemStorage().getOrCreateGroup(groupName, groupExecContext);
    }

    // create item in database
    return getWorklistItemStorage().createInternalWorklistItem(
        session, ebpInst.getName(), ebpInst.getDescription(), activityReference,
        ebpInst.getIconID(), groupId, sar, state, suppressed, priority, complexity,
        activationDate, escalationDate, dueDate, escalationHandlingProcedureID,
        delegationHandlingProcedureID, distributionHandlingProcedureID, ebpInst.getProcessType(), 
        ebpInst.getProcessTemplateVersion(), ebpInst.getProcessTemplateName(), 
        ebpInst.getProcessInstanceName(), ebpInst.getSupportedPlugins(),
        pluginDatas, ebpInst.getAttachedDataContext(),userAttributes, activity, initialUpdate);
  }
  
  /**
   * Creates the activity reference
   * 
   * @param ebpInstance the executable business process instance
   * @param activity activity reference of the instance
   * 
   * @return the activity reference
   */
  protected ActivityReference createActivityReference(ExecutableBusinessProcessInstance ebpInstance, 
      EBPInstanceReference activity) {
    
    // User attributes come from the activity reference when it carries them, and from the process
    // instance otherwise.
    Map<String, String> userAttributes;
    if (activity instanceof UserAttributeContainer) {
      userAttributes = ((UserAttributeContainer) activity).getUserAttributes();
    } else {
      userAttributes = ebpInstance.getUserAttributes();
    }
    
    ActivityReference activityReference;
    if (ebpInstance instanceof ActivityInstance) {
      // activity
      ActivityInstance activityInstance = (ActivityInstance) ebpInstance;
      activityReference = new ADEPT2ActivityReference(activity, activityInstance, userAttributes);
    } else if (ebpInstance instanceof LightWeightProcessInstance) {
      // A TLPI reference is built from the activity's IDs and URIs alone, with a null last
      // argument, and ignores the user attributes gathered above.
      if (activity.getType() == EBPType.TLPI) {
        // TLPI
        activityReference = new TLPInstanceReference(
            activity.getInstanceID(), activity.getInstanceLogId(),
            activity.getExecutionManagerURIs(), 
            activity.getBaseTemplateID(), null);
      } else {
        // LWP Activity
        LightWeightProcessInstance lwpInstance = (LightWeightProcessInstance) ebpInstance;
        activityReference = new LWPActivityReference(activity, lwpInstance, userAttributes);
      }
      
    } else {
      // Any other instance type is only logged, and the null reference is returned to the caller.
      logger.severe(String.format("Unkown ExecutableBusinessProcessInstance type '%s'!",
          ebpInstance.getClass()));
      activityReference = null;
    }
    
    return activityReference;
  }

  /**
   * Returns the {@link WorklistItemState} that corresponds to the given {@link NodeState}.
   *
   * @param state the NodeState to be mapped to a WorklistItemState
   * @return the corresponding WorklistItemState
   */
  protected WorklistItemState getWorklistItemState(NodeState state) {
    // NS_ACTIVATED, NS_ACTIVATED_SUPPR and NS_FAILED map to AVAILABLE. The other _SUPPR states map
    // like their plain forms, because suppression is passed to the tasks as a separate boolean.
    // Any other state is logged and yields null, which then reaches the task as its target state.
    switch (state) {
      case NS_ACTIVATED:
      case NS_ACTIVATED_SUPPR:
      case NS_FAILED:
        return WorklistItemState.AVAILABLE;
      case NS_RUNNING:
        return WorklistItemState.STARTED;
      case NS_SELECTED:
      case NS_SELECTED_SUPPR:
        return WorklistItemState.ASSIGNED;
      case NS_SUSPENDED:
      case NS_SUSPENDED_SUPPR:
        return WorklistItemState.SUSPENDED;
      case NS_ENQUIRED:
        return WorklistItemState.ENQUIRED;
      default:
        logger.warning("Can't map node state '" + state + "'!");
        return null;
    }
  }

  /**
   * The method is called by {@link AddAndAssignActivity} and {@link AssignAndUpdateActivity} to
   * assign the given {@link InternalWorklistItem} to its {@link QualifiedAgent} and set it to
   * state.
   * It is assured that the {@link InternalWorklistItem} has a lock and a running transaction.
   *
   * @param session the session
   * @param worklistItem the WorklistItem that is assigned to the agent and that is set to state
   * @param agent the agent of the new assignment
   * @param activity the activity
   * @param state the new state of the work item
   * @param initialUpdate indicate whether the operation is done as part of the initial update
   * @param promoteActivity if the method is called by {@link PromoteActivity}
   * @throws DataSourceException if the worklist item or its worklists cannot be updated
   * @throws LockException if the worklist item or a worklist cannot be locked
   * @throws InvalidWorklistItemStateException if the worklist item cannot be set to the given state
   */
  protected void internalAssignAndUpdate(SessionToken session,
      InternalWorklistItem worklistItem, QualifiedAgent agent, EBPInstanceReference activity,
      WorklistItemState state, boolean initialUpdate, boolean promoteActivity)
  throws DataSourceException, LockException, InvalidWorklistItemStateException {
    // The agent must be non-null, because it is dereferenced below.
    String msg = "Assigning and Updating WorklistItem %s to Agent %s";
    logger.finer(String.format(msg, worklistItem.getID(), agent));

    // Leaving AVAILABLE stores the current state first; this is the only call to storeCurrentState
    // in this class. UpdateActivityState checks for stored available-state worklist IDs when the
    // item returns to AVAILABLE. For example, AVAILABLE to ASSIGNED stores, while ASSIGNED to
    // STARTED does not.
    if (WorklistItemState.AVAILABLE == worklistItem.getState() && WorklistItemState.AVAILABLE != state) {
      worklistItem.storeCurrentState(false); // remember status
    }

    // only assignment date if a new one
    if (!agent.equals(worklistItem.getAssignedAgent())) {
      // The assignment date changes only when the agent differs from the stored one, so
      // reassigning the same agent keeps the original date.
      worklistItem.setAssignmentDate(System.currentTimeMillis());
    }
    // set to the assigned agent and store
    worklistItem.setAssignedAgent(agent);

    // update worklist item
    worklistItem.setState(state);

    // reply enquiries on initial update
    if (initialUpdate) {
      // During the initial update, pending enquiries are answered with null once per entry of the
      // enquiry stack, and a remaining replied enquiry is answered once more.
      for (@SuppressWarnings("unused") Enquiry enq : worklistItem.getEnquiryStack()) {
        // reply as NULL
        worklistItem.replyEnquiry(null);
      }
      if (worklistItem.getRepliedEnquiry() != null) {
        // reply as NULL, and try again
        worklistItem.replyEnquiry(null);
      }
    }

    // ADEPT2EBPReference items take the runtime manager URIs of the incoming activity reference.
    if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference) {
      ((ADEPT2EBPReference) worklistItem.getActivityReference()).setRuntimeManagerURIs(activity
          .getRuntimeManagerURIs());
    }

    // remove item from all worklists
    boolean alreadyInAgentWorklist = false;

    // Each current worklist is classified. Missing ones are ignored, the agent's own worklist is
    // only noted, and special worklists keep the item. Every other worklist loses the item and its
    // group entry, has its clients notified, and is reported to the escalation manager. removed
    // counts those removals for the log below.
    int removed = 0;
    for (UUID worklistID : worklistItem.getWorklistIDs()) {
      InternalWorklist<InternalWorklistItem> worklist =
          getWorklistStorage().getInternalWorklistReadonly(worklistID);
      if (null == worklist) {
        if (logger.isLoggable(Level.WARNING)) {
          String m =
              "Trying to assign and update activity '%s' (worklist item '%s') to agent '%s'. "
                  + "Item is currently on worklist '%s' but this does not exist any more. "
                  + "The corresponding agent of this worklist is not in the organisational model. "
                  + "Ignoring worklist.";
          m = String.format(m, activity, worklistItem, agent, worklistID);
          logger.warning(m);
        } 
      } else if (worklist.getAgent().equals(agent)) {
        // The item already sits on the agent's worklist, so it is neither removed nor added again
        // unless this is a promotion.
        alreadyInAgentWorklist = true;
      } else if (worklistManager.isSpecialWorklist(worklistID)) {
        msg = "Not removing assigned worklist item '%s' from special internal worklist '%s', activity '%s'.";
        msg = String.format(msg, worklistItem.getID(), worklistID, activity);
        logger.finest(msg);
      } else {
        worklistManager.removeItemFromWorklistInclGroupItem(session, worklistItem, worklistID);
        ++removed;

        msg = "Removed assigned worklist item '%s' from internal worklist '%s', activity '%s'.";
        msg = String.format(msg, worklistItem.getID(), worklistID, activity);
        logger.finest(msg);

        // inform worklist manager clients (like the gui)
        worklistManager.asyncNotifyClientsAboutUpdate(worklist);

        // remove from escalation manager
        worklistManager.getEscalationManager().worklistItemRemovedFromWorklist(worklistItem,
            worklist);
      }
    }

    // add item to agent worklist, if known

    UUID worklistId = worklistManager.getWorklistID(agent);
    InternalWorklist<InternalWorklistItem> worklist = null;
    if (null != worklistId) {
      worklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
    }

    // Outside a promotion, an item already on the agent's worklist is only rewritten there.
    // Otherwise it is added, checked for absence, or escalated.
    if (alreadyInAgentWorklist && !promoteActivity) {
      worklistManager.updateItemAndGroup(session, worklistItem, false, worklistId);
    } else {
      // add to worklist, escalate if unknown or absent
      if (!initialUpdate && !promoteActivity) {
        msg =
            "Assigning Worklist Item '%s' [%s] to Agent '%s' "
                + "although the item has not previously been on the agent worklist! "
                + "The item belongs to %d worklists and was removed from %d worklists. Activity '%s'.";

        msg = String.format(msg, worklistItem.getTitle(), worklistItem.getID(), agent,
            worklistItem.getWorklistIDs().length, removed, activity);
        
        // Sessions with the SystemRole capability log the unexpected assignment at FINE; any other
        // session logs it as a warning.
        if (worklistManager.sessionHasOneCapability(session, "SystemRole")) {
          logger.fine(msg);
        } else {
          logger.warning(msg);
        }
      }

      if (null != worklist) {
        worklistManager.addItemToWorklistInclGroupItem(session, worklistItem, worklistId, null);

        // Escalation registration is skipped during the initial update and for promotions.
        if (!initialUpdateActive && !alreadyInAgentWorklist && !promoteActivity) {
          worklistManager.getEscalationManager().worklistItemAddedToWorklist(worklistItem, worklist);
        }

        // Outside the initial update, an agent whose worklist is not present now keeps the item,
        // and the item is also escalated to the instance supervisor with the agent's and
        // position's names and IDs.
        if (!worklist.isPresentNow() && !initialUpdate) {
          logger
              .severe(String
                  .format(
                      "Assigning Worklist Item '%s' to Agent '%s' which is currently absent. "
                          + "Escalating Item!",
                      worklistItem.getID(), agent));

          msg =
              "This item could not be assigned to agent '%s' (%d) in the org position '%s' (%d) because the agent is currently marked as absent. Activity '%s'";
          msg =
              String.format(msg, agent.getAgentUserName(), agent.getAgentID(),
                  agent.getOrgPositionName(), agent.getOrgPositionID(),
                  activity);

          worklistManager.escalateToInstanceSupervisor(worklistManager.createChildSession(session),
              worklistItem, msg);
        }
      } else {
        if (logger.isLoggable(Level.WARNING)) {
          String m =
              "Trying to assign and update activity '%s' (worklist item '%s') to agent '%s' but the agent has no worklist. "
                  + "Either the agent is not in the organisational model or has never been logged on. "
                  + "Escalating item to supervisor worklist.";
          m = String.format(m, activity, worklistItem, agent);
          logger.warning(m);
        }

        // No worklist for the agent means the item is escalated as unknown, with this agent as its
        // only intended recipient.
        worklistManager.escalateUnknownToUnassigned(session, worklistItem,
            Collections.singleton(agent));
      }
    }

    // The global worklist entry is always rewritten last, then the clients of the agent worklist
    // and of the global worklist are notified.
    UUID gwlId = worklistManager.getGlobalWorklistID();
    
    worklistManager.updateItemAndGroup(session, worklistItem, false, gwlId);

    // inform worklist manager clients (like the gui)
    if (null != worklist) {
      // if the assignment cannot be done due to an unknown worklist, worklist equals null
      worklistManager.asyncNotifyClientsAboutUpdate(worklist);
    }

    // inform worklist manager clients (like the gui)
    worklist = worklistManager.getWorklistStorage().getInternalWorklistReadonly(gwlId);
    if (null != worklist) {
      worklistManager.asyncNotifyClientsAboutUpdate(worklist);
    }
  }

  /**
   * Removes substitutions from the item that would be valid otherwise but the item could get back
   * to these worklists.
   * 
   * @param session a session
   * @param item the item to remove the proposals from
   * @param notifyPerWorklist <code>true</code> if the worklist shall be notified for every removal
   *          separately, or <code>false</code> if not. The method will not notify the global
   *          worklist, so this may be <code>false</code>
   * @throws LockException if the worklist item or a worklist cannot be locked
   * @throws DataSourceException if the worklist items cannot be updated and written to the data
   *           source.
   */
  protected void removeSubstitutions(SessionToken session, InternalWorklistItem item, boolean notifyPerWorklist)
          throws DataSourceException, LockException {
    // Each entry maps a worklist the item was placed on by substitution to the agents it stood in
    // for. As soon as one of those agents' worklists is present now, the substitution on that
    // worklist is withdrawn. For example, an entry with two originators, one of whom is back,
    // removes the item from that worklist.
    for (Entry<UUID, Set<QualifiedAgent>> entry : item.getSubstitutionOriginators().entrySet()) {
      UUID worklistId = entry.getKey();
      Set<QualifiedAgent> origAgents = entry.getValue();
      boolean withdrawSubst = false;

      // A null originator set leaves that entry in place.
      if (null != origAgents) {
        for (Iterator<QualifiedAgent> iterator = origAgents.iterator(); iterator.hasNext();) {
          QualifiedAgent presentQa = iterator.next();

          UUID origWlId = getWorklistStorage().getWorklistID(presentQa);
          InternalWorklist<InternalWorklistItem> origWl =
                  getWorklistStorage().getInternalWorklistReadonly(origWlId);
          if (null != origWl && origWl.isPresentNow()) {
            withdrawSubst = true;
            break;
          }
        }

        if (withdrawSubst) {
          // remove from substitutes
          item.removeSubstitution(worklistId);
          worklistManager.removeItemFromWorklistInclGroupItem(session, item, worklistId);

          InternalWorklist<InternalWorklistItem> worklist =
                  getWorklistStorage().getInternalWorklistReadonly(worklistId);
          if (null != worklist) {
            // inform worklist manager clients (like the gui)
            if (notifyPerWorklist) {
              worklistManager.asyncNotifyClientsAboutUpdate(worklist);
            }

            // The escalation manager is told about the removal only after the initial update.
            if (!initialUpdateActive) {
              // remove from escalation manager
              worklistManager.getEscalationManager().worklistItemRemovedFromWorklist(item,
                      worklist);
            }
          } else if (logger.isLoggable(Level.WARNING)) {
            String m =
                    "Trying to remove item '%s' from substitutes. It should be on worklist '%s' but this does "
                            + "not exist any more. "
                            + "The corresponding agent of this worklist is not in the organisational model. "
                            + "Ignoring removal.";
            m = String.format(m, item, worklistId);
            logger.warning(m);
          }
        }
      }
    }
  }

  /**
   * Removes the work item with id <code>worklistItemID</code> from all worklists and sends the
   * removal to the worklist manager clients.
   * <p>
   * The removal is done within a transaction using a child session.
   * </p>
   *
   * @param session the session
   * @param worklistItemID ID of the work item that will be removed
   * @param activity EBP instance reference to the activity (optional parameter, if not given NULL)
   * @param notify indicate whether all worklist communication clients (including the GUI) are
   *          notified about the change
   * @throws DataSourceException if data source communication failed
   * @throws LockException if locking an element, or unlocking failed
   */
  protected void removeItem(SessionToken session, UUID worklistItemID,
      EBPInstanceReference activity, boolean notify) throws DataSourceException, LockException {
    // The lock is requested before the null check, and it is released in the finally block even
    // when storage returns no item.
    InternalWorklistItem worklistItem =
        getWorklistItemStorage().getAndLockInternalWorklistItem(session,
            worklistItemID);

    try {
      if (worklistItem != null) {
        getWorklistItemStorage().startTransaction(session, worklistItemID);
        try {
          // Without an explicit activity, the item's own reference is used when it is an
          // EBPInstanceReference; otherwise activity stays null and only affects the log line.
          if (activity == null) {
            ActivityReference actRef = worklistItem.getActivityReference();

            if (actRef instanceof EBPInstanceReference) {
              activity = (EBPInstanceReference) actRef;
            }
          }

          String msg = "Removing Activity %s (%s) from worklists.";
          logger.info(String.format(msg, worklistItem, activity));

          SessionToken child = worklistManager.createChildSession(session);

          // The whole removal runs on a child session inside the item's transaction. notify
          // decides whether worklist clients hear of it.
          worklistManager.removeWorklistItemCompletely(child, worklistItem, notify);
        } finally {
          getWorklistItemStorage().finishTransaction(session, worklistItemID);
        }
      }
    } finally {
      getWorklistItemStorage().unlockInternalWorklistItem(session, worklistItemID);
    }
  }

  /**
   * To be executed at the very beginning of the initial update.
   *
   * @return a future to wait for the termination of the initial update preparation
   */
  protected Future<Boolean> prepareInitialUpdate() {
    // The preparation runs on the executor, so it is ordered with the other tasks submitted there.
    // start waits on the returned Future.
    ProducingRunnable<Boolean, DataSourceException> prep =
        new ProducingRunnable<Boolean, DataSourceException>() {
          @Override
          public Boolean call() throws DataSourceException {
            // The flag is raised before the storage is prepared, so tasks that check it defer
            // escalation registration until the update ends.
            initialUpdateActive = true;
            worklistManager.getWorklistManagerStorage().prepareInitialUpdate();

            return Boolean.TRUE;
          }
        };

    String msg = "Preparing the initial update of the worklist manager failed.";
    ConsumingRunnable<Boolean, Throwable> cleanup = new AbortInitialUpdate(msg);

    // The CleanupCallable pairs the preparation with an AbortInitialUpdate, so a failed or
    // negative preparation aborts the initial update before start reacts to the Future.
    return executor.submit(new CleanupCallable<Boolean, DataSourceException>(prep, cleanup, logger));
  }
}
