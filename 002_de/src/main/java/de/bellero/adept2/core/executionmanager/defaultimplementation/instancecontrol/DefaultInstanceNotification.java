package de.bellero.adept2.core.executionmanager.defaultimplementation.instancecontrol;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.InstanceStateListener;
import de.bellero.adept2.core.executionmanager.InstanceStateNotification;
import de.bellero.adept2.core.executionmanager.SubInstanceStateListener;
import de.bellero.adept2.core.executionmanager.SubInstanceStateNotification;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.DefaultWorklistInteraction;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceExecutionTools;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceNotificationManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * Sub-service owned by the DefaultExecutionManager that turns instance state transitions into
 * history entries, worklist updates, listener callbacks and update events; all collaborators are
 * reached through the execution manager or the registry.
 */
public class DefaultInstanceNotification extends AbstractSubService<DefaultExecutionManager>
        implements InstanceNotificationManager {

    /**
     * Executor that runs top-level listener callbacks off the caller's thread; it stays null until
     * init(ExecutorService) is called, and any top-level notification before then would fail at
     * execute.
     */
    protected ExecutorService callbackNotifiers;

    /**
     * Used only to look up state listener services from the URI arrays stored on an instance.
     */
    protected final Registry                registry;
    protected final DefaultExecutionManager  executionManager;
    /**
     * Receives the worklist changes for top-level instances: removal on finish and failure, state
     * updates on suspend and resume.
     */
    protected final DefaultWorklistInteraction worklistInteraction;

    public DefaultInstanceNotification(Registry registry, DefaultExecutionManager executionManager,
                                       DefaultWorklistInteraction worklistInteraction) {
        // The first array passed to the base class is empty and the second names the four services
        // this component relies on; the owning execution manager is passed as the last argument.
        super(new String[0], new String[] { "ProcessManager", "DataManager", "LogManager", "UpdateManager" },
                executionManager);
        this.registry = registry;
        this.executionManager = executionManager;
        this.worklistInteraction = worklistInteraction;
    }

    /**
     * The base init runs first; if it throws AbortServiceException the executor is never assigned,
     * so this must complete before the notification methods are used.
     */
    public void init(ExecutorService callbackNotifiers) throws AbortServiceException {
        super.init();
        this.callbackNotifiers = callbackNotifiers;
    }

    /**
     * Runs the finishing steps in a fixed order: execution status, history entry, worklist
     * removal, listener notification, update event. Unlike the other transitions, the data
     * container comes from the caller instead of being fetched from the data manager, and this is
     * the only method here that sets the execution status.
     */
    @Override
    public void instanceFinished(SessionToken session, final ExecutableInstance instance, final DataContainer dataContainer)
            throws InvalidInstanceStateException {
        // Paired with sessionFinished in the finally block, so the session is released even when a
        // later step throws.
        super.sessionActive(session);
        try {
            // change execution status
            SessionToken subSession = executionManager.subSession(session);
            // A LockException here is logged at SEVERE and swallowed, so logging, worklist removal
            // and notification still run although the stored status was not changed to
            // IE_FINISHED.
            try {
                getInstanceManager().setExecutionStatus(subSession, instance.getID(),
                        ProcessConstants.InstanceExecutionStatus.IE_FINISHED, "");
            } catch (LockException le) {
                String msg = "instanceFinished: LockException while setting execution status of instance ('%1$s')."
                        + " An execution lock is missing although we have retrieved an executable instance."
                        + " Please set the execution state manually! Continuing.";
                msg = String.format(msg, instance.getID());
                logger.log(Level.SEVERE, msg, le);
            }

            // "log" final state
            long timestamp = System.currentTimeMillis();
            // The timestamp is read once so the history entry and the error message below carry
            // the same time.
            try {
                // Each collaborator call gets a fresh sub-session derived from the caller's
                // session rather than reusing the previous one.
                subSession = executionManager.subSession(session);
                getExecutionHistory(subSession, instance.getID()).getWriteAccess().logInstanceFinished(subSession, timestamp, instance);
            } catch (DataSourceException ex) {
                // A failed history write does not abort the transition; the message records
                // timestamp, instance, state change and the initiating agent so the missing entry
                // can be identified later.
                String msg = "The instance finish could not be logged to the execution history!"
                        + " [Timestamp(%s), Instance(%s), StateChange(%s),"
                        + " AgentID(%s), AgentOrgPositionID(%s)]";
                QualifiedAgent agent = instance.getInitiatorAgent();
                msg = String.format(msg, timestamp, instance.getID(),
                        ExecutionHistory.StateChange.INSTANCE_FINISHED,
                        agent.getAgentID(), agent.getOrgPositionID());
                logger.log(Level.SEVERE, msg, ex);
            }

            // unregister the top level instance in the worklist
            if (instance.getParentEBPReference() == null) {
                subSession = executionManager.subSession(session);
                // Only top-level instances have their own worklist entry; subprocess instances
                // skip this block and are reported to their parent's listener instead.
                EBPInstanceReference ebpIR = executionManager.getEbpIRForInstance(instance);
                worklistInteraction.removeActivity(subSession, ebpIR);
            }

            // notify!
            final URI[] stateListener = instance.getInstanceStateListener();
            // A null or empty listener array skips notification entirely, but the update event at
            // the end is still fired.
            if (stateListener != null && stateListener.length > 0) {
                // The parent reference decides the path: non-null means a subprocess instance
                // whose listener is notified synchronously, null means a top-level instance
                // notified asynchronously.
                final EBPInstanceReference parentEBPReference = instance.getParentEBPReference();
                final UUID instanceID = instance.getID();

                // a subprocess instance
                if (parentEBPReference != null) {
                    // This sub-session is the one handed to the listener callback, while the
                    // listener itself is resolved with the outer session.
                    subSession = executionManager.subSession(session);
                    SubInstanceStateNotification notification =
                            null;
                    try {
                        // Resolution can fail either because no service is known for the URIs or
                        // with an IllegalArgumentException; both leave notification null.
                        notification = resolveSubInstanceStateListenerByURI(session, stateListener);
                    } catch (ServiceNotKnownException skne) {
                        String msg = "Problems when retrieving the state listener for the subprocess instance %s."
                                + " The listener will not be notified about finishing.";
                        msg = String.format(msg, instanceID);
                        logger.log(Level.WARNING, msg, skne);
                    } catch (IllegalArgumentException iae) {
                        String msg = "Problems when retrieving the state listener for the subprocess instance %s."
                                + " The listener will not be notified about finishing.";
                        msg = String.format(msg, instanceID);
                        logger.log(Level.WARNING, msg, iae);
                    }
                    // Null only when resolution failed above, in which case the parent is silently
                    // not notified.
                    if (notification != null)
                        notification.instanceFinished(subSession, instanceID, parentEBPReference, dataContainer);
                }
                // a top level instance
                else {
                    // For a top-level instance the callback is queued on the executor, so
                    // instanceFinished can return and fire its update event before the listener
                    // has been called; the runnable only uses the final locals and the captured
                    // session.
                    callbackNotifiers.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The worker thread is renamed with the instance id so log lines
                            // written during the callback can be matched to the instance, and the
                            // old name is put back after the call.
                            String name = Thread.currentThread().getName();
                            Thread.currentThread().setName("InstanceControl.instanceFinished[" + instanceID + "]-Thread");

                            InstanceStateNotification notification = null;
                            try {
                                // Resolution happens on the worker thread, so a slow registry
                                // lookup does not delay the caller.
                                notification = resolveInstanceStateListenerByURI(session, stateListener);
                            } catch (ServiceNotKnownException snke) {
                                String msg = "Problems when retrieving the state listener for the instance %s."
                                        + " The listener will not be notified about finishing.";
                                msg = String.format(msg, instanceID);
                                logger.log(Level.WARNING, msg, snke);
                            } catch (IllegalArgumentException iae) {
                                String msg = "Problems when retrieving the state listener for the instance %s."
                                        + " The listener will not be notified about finishing.";
                                msg = String.format(msg, instanceID);
                                logger.log(Level.WARNING, msg, iae);
                            }

                            // The top-level listener receives only the instance id and the data
                            // container, without a session or parent reference.
                            if (notification != null)
                                notification.instanceFinished(instanceID, dataContainer);
                            Thread.currentThread().setName(name);
                        }
                    });
                }
            }

            // fire
            subSession = executionManager.subSession(session);
            // The update event is fired last, after the history, worklist and notification steps
            // have been dispatched.
            UpdateManager updateManager = getUpdateManager(subSession);
            // INSTANCE_FINISHED tells update subscribers about the transition independently of the
            // registered state listeners.
            InstanceExecutionTools.fireInstanceEvent(updateManager, instance, UpdateManager.InstanceProperties.INSTANCE_FINISHED);
        } finally {
            // Ends the session activity started at the top, whether or not any step threw.
            super.sessionFinished(session);
        }
    }

    /**
     * Follows the same sequence as instanceFinished but does not change the execution status,
     * fetches the data container itself, and forwards error code, state and message to both
     * history and listeners.
     */
    @Override
    public void instanceFailed(SessionToken session, final ExecutableInstance instance, long errorCode, String state,
            final String errorMessage) throws InvalidInstanceStateException {
        // Paired with sessionFinished in the finally block below.
        super.sessionActive(session);
        try {
            SessionToken subSession;

            // "log" failed state
            long timestamp = System.currentTimeMillis();
            // The error details are written to the history before anything else, so the failure is
            // recorded even if a later step throws.
            try {
                subSession = executionManager.subSession(session);
                getExecutionHistory(subSession, instance.getID()).getWriteAccess().logInstanceFailed(subSession, timestamp, instance,
                        errorCode, state, errorMessage);
            } catch (DataSourceException ex) {
                // The error code is a long and is formatted with %d; state and message are
                // formatted with %s, so null values appear as the text null.
                String msg = "The instance failure could not be logged to the execution history!"
                        + " [Timestamp(%s), Instance(%s), StateChange(%s),"
                        + " AgentID(%s), AgentOrgPositionID(%s), ErrorCode(%d),"
                        + " ErrorState(%s), ErrorMessage(%s)]";
                QualifiedAgent agent = instance.getInitiatorAgent();
                msg = String.format(msg, timestamp, instance.getID(),
                        ExecutionHistory.StateChange.INSTANCE_FAILED,
                        agent.getAgentID(), agent.getOrgPositionID(),
                        errorCode, state, errorMessage);
                // The history failure is logged and swallowed, letting the data container fetch
                // and notifications proceed.
                logger.log(Level.SEVERE, msg, ex);
            }

            // fetch the data container to be sent
            subSession = executionManager.subSession(session);
            // Retrieved after logging and before notification; it is declared final because the
            // top-level runnable captures it.
            final DataContainer dataContainer
                    = getDataManager(subSession, instance.getID()).retrieveInstanceDataContainer(subSession, instance);

            // unregister the top level instance in the worklist
            if (instance.getParentEBPReference() == null) {
                // As on finish, a failed top-level instance loses its worklist entry, while
                // subprocess instances keep theirs untouched here.
                subSession = executionManager.subSession(session);
                EBPInstanceReference ebpIR = executionManager.getEbpIRForInstance(instance);
                worklistInteraction.removeActivity(subSession, ebpIR);
            }

            // notify!
            final URI[] stateListener = instance.getInstanceStateListener();
            // Without registered listeners nobody is called back, though the update event below
            // still fires.
            if (stateListener != null && stateListener.length > 0) {
                final EBPInstanceReference parentEBPReference = instance.getParentEBPReference();
                final UUID instanceID = instance.getID();

                // a subprocess instance
                if (parentEBPReference != null) {
                    subSession = executionManager.subSession(session);
                    SubInstanceStateNotification notification =
                            null;
                    try {
                        // Resolved with the outer session; the sub-session from the previous line
                        // is the one passed to the callback.
                        notification = resolveSubInstanceStateListenerByURI(session, stateListener);
                    } catch (ServiceNotKnownException skne) {
                        String msg = "Problems when retrieving the state listener for the subprocess instance %s."
                                + " The listener will not be notified about failing.";
                        msg = String.format(msg, instanceID);
                        logger.log(Level.WARNING, msg, skne);
                    } catch (IllegalArgumentException iae) {
                        String msg = "Problems when retrieving the state listener for the subprocess instance %s."
                                + " The listener will not be notified about failing.";
                        msg = String.format(msg, instanceID);
                        logger.log(Level.WARNING, msg, iae);
                    }
                    // The callback takes errorMessage, state and errorCode in that order, reversed
                    // relative to this method's parameters.
                    if (notification != null)
                        notification.instanceFailed(subSession, instanceID, parentEBPReference, dataContainer, errorMessage, state,
                                errorCode);
                }
                // a top level instance
                else {
                    // Queued on the executor, so the caller does not wait for the top-level
                    // listener and the update event may reach subscribers first.
                    callbackNotifiers.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The old thread name is saved so it can be restored after the
                            // callback.
                            String name = Thread.currentThread().getName();
                            Thread.currentThread().setName("InstanceControl.instanceFailed[" + instanceID + "]-Thread");

                            InstanceStateNotification notification = null;
                            try {
                                notification = resolveInstanceStateListenerByURI(session, stateListener);
                            } catch (ServiceNotKnownException skne) {
                                String msg = "Problems when retrieving the state listener for the instance %s."
                                        + " The listener will not be notified about failing.";
                                msg = String.format(msg, instanceID);
                                logger.log(Level.WARNING, msg, skne);
                            } catch (IllegalArgumentException iae) {
                                String msg = "Problems when retrieving the state listener for the instance %s."
                                        + " The listener will not be notified about failing.";
                                msg = String.format(msg, instanceID);
                                logger.log(Level.WARNING, msg, iae);
                            }

                            // The top-level callback receives the same error data as the
                            // subprocess callback, minus session and parent reference.
                            if (notification != null)
                                notification.instanceFailed(instanceID, dataContainer, errorMessage, state, errorCode);
                            Thread.currentThread().setName(name);
                        }
                    });
                }
            }

            // fire
            subSession = executionManager.subSession(session);
            // The update manager is fetched with a fresh sub-session just before firing
            // INSTANCE_FAILED.
            UpdateManager updateManager = getUpdateManager(subSession);
            InstanceExecutionTools.fireInstanceEvent(updateManager, instance, UpdateManager.InstanceProperties.INSTANCE_FAILED);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Suspension keeps the worklist entry and sets its state to NS_SUSPENDED instead of removing
     * it; the data container is only passed to a subprocess listener, a top-level listener gets
     * just the instance id.
     */
    @Override
    public void instanceSuspended(SessionToken session, final ExecutableInstance instance) throws InvalidInstanceStateException {
        super.sessionActive(session);
        try {
            // "log" suspended state
            long timestamp = System.currentTimeMillis();
            try {
                SessionToken subSession = executionManager.subSession(session);
                // Calls the execution manager directly, which is the same delegate the
                // getExecutionHistory helper uses.
                executionManager.getExecutionHistory(subSession, instance.getID()).getWriteAccess()
                        .logInstanceSuspended(subSession, timestamp, instance);
            } catch (DataSourceException ex) {
                // The logging failure is reported at SEVERE and the suspension continues.
                String msg = "The instance suspension could not be logged to the execution history!"
                        + " [Timestamp(%s), Instance(%s), StateChange(%s),"
                        + " AgentID(%s), AgentOrgPositionID(%s)]";
                QualifiedAgent agent = instance.getInitiatorAgent();
                msg = String.format(msg, timestamp, instance.getID(),
                        ExecutionHistory.StateChange.INSTANCE_SUSPENDED,
                        agent.getAgentID(), agent.getOrgPositionID());
                logger.log(Level.SEVERE, msg, ex);
            }

            // fetch the data container to be sent
            SessionToken subSession = executionManager.subSession(session);
            // The container is retrieved with the outer session, while the data manager is looked
            // up with the sub-session.
            final DataContainer dataContainer
                    = getDataManager(subSession, instance.getID()).retrieveInstanceDataContainer(session, instance);

            // update the worklist
            if (instance.getParentEBPReference() == null) {
                subSession = executionManager.subSession(session);
                EBPInstanceReference ebpIR = executionManager.getEbpIRForInstance(instance);
                // The top-level worklist entry stays in place with state NS_SUSPENDED, so
                // instanceResumed can later switch it back to NS_RUNNING.
                worklistInteraction.updateActivityState(subSession, ebpIR, ProcessConstants.NodeState.NS_SUSPENDED);
            }

            // notify!
            final URI[] stateListener = instance.getInstanceStateListener();
            if (stateListener != null && stateListener.length > 0) {
                final EBPInstanceReference parentEBPReference = instance.getParentEBPReference();
                final UUID instanceID = instance.getID();

                // a subprocess instance
                if (parentEBPReference != null) {
                    subSession = executionManager.subSession(session);
                    // Stays null if resolution fails, in which case the parent is not informed of
                    // the suspension.
                    SubInstanceStateNotification notification = null;
                    try {
                        notification = resolveSubInstanceStateListenerByURI(session, stateListener);
                    } catch (ServiceNotKnownException skne) {
                        String msg = "Problems when retrieving the state listener for the subprocess instance %s."
                                + " The listener will not be notified about suspension.";
                        msg = String.format(msg, instanceID);
                        logger.log(Level.WARNING, msg, skne);
                    } catch (IllegalArgumentException iae) {
                        String msg = "Problems when retrieving the state listener for the subprocess instance %s."
                                + " The listener will not be notified about suspension.";
                        msg = String.format(msg, instanceID);
                        logger.log(Level.WARNING, msg, iae);
                    }

                    if (notification != null) {
                        // The subprocess callback gets the sub-session, instance id, parent
                        // reference and the retrieved data container.
                        notification.instanceSuspended(subSession, instanceID, parentEBPReference, dataContainer);
                    }
                }
                // a top level instance
                else {
                    // The top-level notification runs on the executor like finish and failure, so
                    // the caller returns without waiting for it.
                    callbackNotifiers.execute(new Runnable() {
                        @Override
                        public void run() {
                            String name = Thread.currentThread().getName();
                            Thread.currentThread().setName("InstanceControl.instanceSuspended[" + instanceID + "]-Thread");

                            InstanceStateNotification notification = null;
                            try {
                                notification = resolveInstanceStateListenerByURI(session, stateListener);
                            } catch (ServiceNotKnownException skne) {
                                String msg = "Problems when retrieving the state listener for the instance %s."
                                        + " The listener will not be notified about suspension.";
                                msg = String.format(msg, instanceID);
                                logger.log(Level.WARNING, msg, skne);
                            } catch (IllegalArgumentException iae) {
                                String msg = "Problems when retrieving the state listener for the instance %s."
                                        + " The listener will not be notified about suspension.";
                                msg = String.format(msg, instanceID);
                                logger.log(Level.WARNING, msg, iae);
                            }

                            if (notification != null) {
                                // Only the instance id is sent; the data container fetched above
                                // is not used on this path.
                                notification.instanceSuspended(instanceID);
                            }
                            Thread.currentThread().setName(name);
                        }
                    });
                }
            }

            // fire
            subSession = executionManager.subSession(session);
            UpdateManager updateManager = getUpdateManager(subSession);
            // Fired after the notification has been dispatched, as in the other transitions.
            InstanceExecutionTools.fireInstanceEvent(updateManager, instance, UpdateManager.InstanceProperties.INSTANCE_SUSPENDED);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Resolves listeners from oldListener, the array supplied by the caller, rather than from the
     * instance's current listener array, and notifies top-level listeners synchronously instead of
     * through the executor.
     */
    @Override
    public void instanceResumed(SessionToken session, final ExecutableInstance instance, URI[] oldListener) {
        super.sessionActive(session);
        try {
            // "log" resumed state
            long timestamp = System.currentTimeMillis();
            // A history write failure is logged and the resume continues.
            try {
                SessionToken subSession = executionManager.subSession(session);
                executionManager.getExecutionHistory(subSession, instance.getID()).getWriteAccess()
                        .logInstanceResumed(subSession, timestamp, instance);
            } catch (DataSourceException ex) {
                String msg = "The instance resuming could not be logged to the execution history!"
                        + " [Timestamp(%s), Instance(%s), StateChange(%s),"
                        + " AgentID(%s), AgentOrgPositionID(%s)]";
                QualifiedAgent agent = instance.getInitiatorAgent();
                msg = String.format(msg, timestamp, instance.getID(),
                        ExecutionHistory.StateChange.INSTANCE_RESUMED,
                        agent.getAgentID(), agent.getOrgPositionID());
                logger.log(Level.SEVERE, msg, ex);
            }

            // update the worklist
            if (instance.getParentEBPReference() == null) {
                SessionToken subSession = executionManager.subSession(session);
                EBPInstanceReference ebpIR = executionManager.getEbpIRForInstance(instance);
                // Sets the top-level worklist entry back to NS_RUNNING, undoing the NS_SUSPENDED
                // state set on suspension.
                worklistInteraction.updateActivityState(subSession, ebpIR, ProcessConstants.NodeState.NS_RUNNING);
            }

            // notify!
            if (null != oldListener && 0 < oldListener.length) {
                final EBPInstanceReference parentEBPReference = instance.getParentEBPReference();
                final UUID instanceID = instance.getID();

                // a subprocess instance
                if (parentEBPReference != null) {
                    SessionToken subSession = executionManager.subSession(session);
                    SubInstanceStateNotification notification =
                            null;
                    try {
                        // Unlike the other transitions, resolution here uses the sub-session
                        // instead of the outer session.
                        notification = resolveSubInstanceStateListenerByURI(subSession, oldListener);
                    } catch (ServiceNotKnownException skne) {
                        String msg = "Problems when retrieving the state listener for the subprocess instance %s."
                                + " The listener will not be notified about resuming.";
                        msg = String.format(msg, instanceID);
                        // Subprocess lookup failures on resume are logged at SEVERE, whereas the
                        // top-level branch logs the same problem as a warning.
                        logger.log(Level.SEVERE, msg, skne);
                    } catch (IllegalArgumentException iae) {
                        String msg = "Problems when retrieving the state listener for the subprocess instance %s."
                                + " The listener will not be notified about resuming.";
                        msg = String.format(msg, instanceID);
                        logger.log(Level.SEVERE, msg, iae);
                    }
                    if (notification != null) {
                        // The subprocess callback carries no data container on resume, only the
                        // sub-session, id and parent reference.
                        notification.instanceResumed(subSession, instanceID, parentEBPReference);
                    }
                }
                // a top level instance
                else {
                    // The top-level listener is resolved and called on the caller's thread, so
                    // this method blocks until the callback returns.
                    SessionToken subSession = executionManager.subSession(session);
                    InstanceStateNotification notification = null;
                    try {
                        notification = resolveInstanceStateListenerByURI(subSession, oldListener);
                    } catch (ServiceNotKnownException snke) {
                        String msg = String.format("Problems when retrieving the state listener for the instance %s."
                                + " The listener will not be notified about resuming.", instanceID);
                        logger.log(Level.WARNING, msg, snke);
                    } catch (IllegalArgumentException iae) {
                        String msg = String.format("Problems when retrieving the state listener for the instance %s."
                                + " The listener will not be notified about resuming.", instanceID);
                        logger.log(Level.WARNING, msg, iae);
                    }

                    // Only when resolution succeeded is the listener compared and called.
                    if (null != notification) {
                        // only pass the listener if it has changed
                        URI[] newListener = instance.getInstanceStateListener();
                        // Arrays.equals compares length and elements pairwise; with old [a, b] and
                        // current [a, b] the listener receives null, with current [a, c] it
                        // receives [a, c], and with current null (old being non-empty) it also
                        // receives null.
                        if (Arrays.equals(oldListener, newListener)) {
                            newListener = null;
                        }

                        // A null second argument therefore means the listener set is unchanged.
                        notification.instanceResumed(instanceID, newListener);
                    }
                }
            }

            // fire
            SessionToken subSession = executionManager.subSession(session);
            // INSTANCE_RESUMED is fired after the notification, which on the top-level path has
            // already completed.
            InstanceExecutionTools.fireInstanceEvent(getUpdateManager(subSession), instance, UpdateManager.InstanceProperties.INSTANCE_RESUMED);
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Locks the instance for execution just long enough to read its state listeners, queues the
     * pending auto start notification on the executor, and releases the lock in a finally block;
     * the lock is released after queueing, not after the callback runs.
     */
    @Override
    public void instanceAutoStartPending(SessionToken session, final EBPInstanceReference activity, final long terminationTime,
            final QualifiedAgent agent, final URI[] runtimeManager, final boolean rtmResolved) {
        // Built once before the work starts and used only in log messages; it is null when no
        // runtime manager array was given.
        final String rtMgrString = (null != runtimeManager) ? Arrays.toString(runtimeManager) : null;

        // Paired with sessionFinished in the outermost finally block.
        super.sessionActive(session);
        try {
            // get instance
            SessionToken lockingSession = executionManager.subSession(session);
            // The instance to lock is taken from the activity reference.
            final UUID instId = activity.getInstanceID();
            // If locking throws LockException, control goes straight to the outer catch, so the
            // inner finally is not entered and no unlock is attempted for a lock that was never
            // acquired.
            final ExecutableInstance inst = getInstanceManager().getAndLockInstanceForExecution(lockingSession, instId);
            try {
                // fetch instance state listener
                final URI[] stateListener = inst.getInstanceStateListener();
                // With no listeners nothing is queued and only a FINE message is written.
                if (stateListener != null && stateListener.length > 0) {
                    // perform in a separate Thread in order not to interfere with the original calling code
                    callbackNotifiers.execute(new Runnable() {
                        @Override
                        public void run() {
                            String name = Thread.currentThread().getName();
                            // The thread name uses the activity's string form rather than an
                            // instance id, since this notification is about a single activity.
                            Thread.currentThread().setName("InstanceNotification.autoStartPending[" + activity.toString() + "]-Thread");

                            try {
                                // The sub-session is created on the worker thread, after the outer
                                // method may already have finished its session.
                                SessionToken subSession = executionManager.subSession(session);
                                InstanceStateNotification notification = null;
                                try {
                                    notification = resolveInstanceStateListenerByURI(subSession, stateListener);
                                } catch (ServiceNotKnownException snke) {
                                    // The isLoggable check avoids formatting the message when INFO
                                    // is disabled; lookup failures here are only informational.
                                    if (logger.isLoggable(Level.INFO)) {
                                        String msg = "Problems when retrieving the state listener"
                                                + " for notifying the pending auto start of '%s'"
                                                + " in runtime manager '%s'.";
                                        msg = String.format(msg, activity, rtMgrString);
                                        logger.log(Level.INFO, msg, snke);
                                    }
                                } catch (IllegalArgumentException iae) {
                                    if (logger.isLoggable(Level.INFO)) {
                                        String msg = "Problems when retrieving the state listener"
                                                + " for notifying the pending auto start of '%s'"
                                                + " in runtime manager '%s'.";
                                        msg = String.format(msg, activity, rtMgrString);
                                        logger.log(Level.INFO, msg, iae);
                                    }
                                }

                                // The listener receives all arguments unchanged, including the
                                // flag telling whether the runtime manager was resolved.
                                if (null != notification)
                                    notification.autoStartPending(activity, terminationTime, agent, runtimeManager, rtmResolved);
                            } finally {
                                // Restored in a finally block, so the worker thread gets its old
                                // name back even if resolution or the callback throws.
                                Thread.currentThread().setName(name);
                            }
                        }
                    });
                } else if (logger.isLoggable(Level.FINE)) {
                    // Despite its wording, this FINE message is written when the instance has no
                    // state listeners at all.
                    String msg = "Problems when retrieving the state listener for notifying the pending auto start of '%s' in runtime manager '%s'.";
                    msg = String.format(msg, activity, rtMgrString);
                    logger.fine(msg);
                }
            } finally {
                try {
                    // release the execution lock again
                    getInstanceManager().unlockExecutableInstance(lockingSession, instId);
                } catch (LockException le) {
                    // An unlock failure is logged at SEVERE and not rethrown; the message allows
                    // that another method may already have unlocked the instance.
                    if (logger.isLoggable(Level.SEVERE)) {
                        String msg = "autoStartPending: Cannot unlock the instance '%s' for execution after"
                                + " notifying the pending auto start of '%s'"
                                + " in runtime manager '%s'. Another method may have unlocked it.";
                        msg = String.format(msg, instId, activity, rtMgrString);
                        logger.log(Level.SEVERE, msg, le);
                    }
                }
            }
        } catch (LockException le) {
            // Reached when the instance could not be locked; no notification is queued and the
            // failure is only logged at INFO.
            if (logger.isLoggable(Level.INFO)) {
                String msg = "autoStartPending: Cannot notify pending autostart of '%s' in runtime manager '%s'.";
                msg = String.format(msg, activity, rtMgrString);
                logger.log(Level.INFO, msg, le);
            }
        } finally {
            // Ends the session activity whether locking, queueing or unlocking failed.
            super.sessionFinished(session);
        }
    }

    /**
     * Looks up the InstanceStateListener service registered under the given URIs and returns its
     * notification interface; ServiceNotKnownException is passed on to the callers, which catch it
     * together with IllegalArgumentException.
     */
    protected InstanceStateNotification resolveInstanceStateListenerByURI(SessionToken session, URI[] stateListener)
            throws ServiceNotKnownException {
        InstanceStateListener listener = registry.getService(session, stateListener, InstanceStateListener.class);

        return listener.getInstanceStateNotification();
    }

    /**
     * Same lookup as above, typed for subprocess listeners that report to a parent instance.
     */
    protected SubInstanceStateNotification resolveSubInstanceStateListenerByURI(SessionToken session, URI[] stateListener)
            throws ServiceNotKnownException {
        SubInstanceStateListener listener = registry.getService(session, stateListener, SubInstanceStateListener.class);

        return listener.getSubInstanceStateNotification();
    }

    /**
     * Delegates to the execution manager so all history writes for an instance go through it.
     */
    protected ExecutionHistory
    getExecutionHistory(SessionToken session, UUID instanceID) {
        return executionManager.getExecutionHistory(session, instanceID);
    }

    /**
     * Fetched through the process manager on every call rather than cached in a field.
     */
    protected InstanceManager getInstanceManager() {
        return executionManager.getProcessManager().getInstanceManager();
    }

    protected UpdateManager getUpdateManager(SessionToken session) {
        return executionManager.getUpdateManager(session);
    }

    /**
     * Returns the data manager the execution manager resolves for the given instance id.
     */
    protected DataManager getDataManager(SessionToken session, UUID instanceID) {
        return executionManager.getResolvedDataManager(session, instanceID);
    }
}
