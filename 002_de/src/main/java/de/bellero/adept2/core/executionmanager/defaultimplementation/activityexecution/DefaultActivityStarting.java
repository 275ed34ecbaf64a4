/*
 * Carries out the agent-driven steps of one activity in a running process instance: select,
 * deselect, start, resume, enquire and reply, plus building execution contexts and resolving who
 * may receive an enquiry. Each state-changing method follows the same sequence. It opens the
 * session, locks the executable instance under a privileged sub-session, validates the reference,
 * the instance status and the agent's rights through ActivityExecutionTools, changes node state
 * and agents, logs to the execution history, updates the worklist, stores the instance and unlocks
 * it in a finally block. State-change events, and for starting the hand-off to the runtime
 * manager, are issued only after the unlock and only when the locked section completed. Runtime
 * managers come from the registry for plain activities and from the subprocess manager otherwise.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.EmptyRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.plugindata.EnquiryData;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.UnknownFormatterException;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.InvalidRuntimeManagerException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.orgmodel.OrgModelTools;
import de.bellero.adept2.model.orgmodel.OrgPolicySystemDataFormatter;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.VariableReplacer;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * @see ActivityStarting
 */
public class DefaultActivityStarting extends AbstractSubService<DefaultExecutionManager> implements ActivityStarting {

    /**
     * Assigned by init rather than the constructor, and read only when startActivity hands a
     * non-activity reference (a subprocess) to its runtime manager, so init must run before such a
     * start.
     */
    protected ExecutorService subprocessExecutor;

    // Managers
    protected final Registry registry;

    // helper classes
    protected final InstanceExecution instanceExecution;

    /**
     * Used only by abortOrFail, which first tries to abort an activity whose hand-off to the
     * runtime manager failed.
     */
    protected final ActivityExecutionControl activityExecution;

    /**
     * Fallback used by abortOrFail to mark the activity failed when aborting it did not complete.
     */
    protected final ActivityTermination activityTermination;

    /**
     * Receives every worklist change made here (assignments, state updates, enquiries, replies,
     * removals) and is passed into the ActivityExecutionTools checks unless skipActStartWlCheck is
     * set.
     */
    protected final WorklistAccess worklistAccess;

    /**
     * When true, each ActivityExecutionTools check that accepts a worklist receives null instead
     * of worklistAccess.
     */
    protected final boolean skipActStartWlCheck;

    /**
     * Forwarded unchanged to checkActivityForRetrievingContext; no other method in this class
     * reads it.
     */
    protected final boolean ignoreAssignmentForGrouped;

    /**
     * The superclass receives an empty first array and an array of manager names, together with
     * the execution manager. The other arguments are stored as collaborators and as the two flags.
     */
    public DefaultActivityStarting(Registry registry, DefaultExecutionManager executionManager,
            InstanceExecution instanceExecution, ActivityExecutionControl activityExecution,
            ActivityTermination activityTermination, WorklistAccess worklistAccess,
            boolean skipActStartWlCheck, boolean ignoreAssignmentForGrouped) {
        super(new String[0], new String[] { "ProcessManager", "DataManager", "OrgModelManager",
                "LogManager", "UpdateManager", "RuntimeManager", "SubprocessManager" },
                executionManager);
        this.registry = registry;

        this.instanceExecution = instanceExecution;
        this.activityExecution = activityExecution;
        this.activityTermination = activityTermination;
        this.worklistAccess = worklistAccess;
        this.skipActStartWlCheck = skipActStartWlCheck;
        this.ignoreAssignmentForGrouped = ignoreAssignmentForGrouped;
    }

    /**
     * Runs the superclass initialisation first, so if it throws AbortServiceException the executor
     * is never stored.
     */
    public void init(ExecutorService subprocessExecutor) throws AbortServiceException {
        super.init();
        this.subprocessExecutor = subprocessExecutor;
    }

    /**
     * Moves an activity to NS_SELECTED for the calling agent and records that agent as performer.
     * Validation happens while the instance is locked, so a failed check leaves the stored
     * instance untouched because setExecutableInstance is never reached. The state-change event is
     * fired only after the lock is released.
     */
    @Override
    public void selectActivity(SessionToken parentSession, EBPInstanceReference activity)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
        ArgChecks.notNull(activity, "activity");
        // Paired with sessionFinished in the outer finally, so the session is closed even when
        // locking or validation throws.
        super.sessionActive(parentSession);

        try {
            // Becomes true only after the instance has been stored; it decides whether the event
            // is fired after the unlock.
            boolean successful = false;

            // The caller's own agent is taken from the unprivileged parent session. All later work
            // runs on privileged sub-sessions, so the caller's rights are checked explicitly
            // through the svSysRole flag and the selection check.
            QualifiedAgent agent = service.getTopLevelAgent(parentSession);
            SessionToken privSession = service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                // wrapLockException builds the exception that is thrown here. When locking fails
                // no instance is held, so the unlocking finally below is never entered.
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "select activity", activity.getNodeID(),
                        activity.getInstanceID());
            }
            // Everything from here to the finally runs while the instance is locked for execution.
            // The finally unlocks it on both success and failure.
            try {
                SessionToken subSession = service.subSession(privSession);

                int nodeID = activity.getNodeID();
                UUID instanceID = activity.getInstanceID();

                InstanceStatus instanceStatus = getInstanceManager()
                        .getInstanceStatus(subSession, activity.getInstanceID());

                // Validation order: first that the reference matches the locked instance, then
                // that the instance is running, then the agent-specific selection rules. Any of
                // them throws before the instance is modified.
                ActivityExecutionTools.checkEBPInstanceReference(activity, service.getMergedUris(), instance);
                ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Selecting", nodeID,
                        activity.getInstanceID(), logger);

                // True when the caller holds either the supervisor or the system capability. The
                // check uses it to relax the agent constraints.
                boolean svSysRole = service.sessionHasOneCapability(parentSession, "SupervisorRole",
                        "SystemRole");
                ActivityExecutionTools.checkActivityForSelection(service.subSession(subSession),
                        instance, activity, agent, (skipActStartWlCheck ? null : worklistAccess), svSysRole, logger);
                
                // These changes touch only the in-memory instance. They become persistent through
                // setExecutableInstance further down.
                instance.setNodeState(nodeID, NodeState.NS_SELECTED);
                instance.setPerformingAgent(nodeID, agent);

                // A fresh sub-session is taken from the privileged session before each downstream
                // call, a pattern repeated throughout this class.
                subSession = service.subSession(privSession);

                // 'Log activity selected'
                long timestamp = System.currentTimeMillis();
                // A failure to write the history entry is logged as SEVERE and does not stop the
                // selection. The node state and worklist are still updated, so the history may
                // lack this entry.
                try {
                    getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeSelected(subSession, timestamp,
                            instance, nodeID, activity.getNodeIteration());
                } catch (DataSourceException ex) {
                    // Write error message into log file because of inconsistent adept system state
                    String msg = "Selecting node could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                    // Reads back the performer that was just set to the calling agent, for the log
                    // message.
                    QualifiedAgent performingAgent = instance.getPerformingAgent(nodeID);
                    msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
                            StateChange.NODE_SELECTED, performingAgent.getAgentID(), performingAgent.getOrgPositionID());
                    logger.log(Level.SEVERE, msg, ex);
                }

                subSession = service.subSession(privSession);
                // Assigns the worklist entry to the selecting agent and moves it to NS_SELECTED
                // before the instance is stored.
                worklistAccess.assignAndUpdateActivity(subSession, activity, NodeState.NS_SELECTED, agent);
                subSession = service.subSession(privSession);
                // Persists the changed instance. A LockException here or in the worklist call is
                // turned into an InternalServiceException below.
                getInstanceManager().setExecutableInstance(subSession, instance);

                successful = true;
            } catch (LockException le) {
                String msg = "selectActivity: Cannot store the executable instance '%1$s'. It is locked by another user. "
                        + "Aborting selecting activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    // If unlocking fails, the InternalServiceException thrown from this finally
                    // replaces any exception already propagating from the try block.
                    getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "selectActivity: Cannot unlock the instance '%1$s' for execution. Another method "
                            + "may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }

            // fire node state change after release of the execution instance
            Instance inst = instance;
            // Listeners are notified outside the lock and only when the instance was stored, so a
            // failed selection produces no event.
            if (successful) {
                SessionToken subSession = service.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
                        NodeState.NS_SELECTED, logger);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Returns a selected activity to the activated state, clears its performer and runtime
     * manager, logs the change and stores the instance. The state-change event carries the actual
     * new state.
     */
    @Override
    public void deselectActivity(SessionToken parentSession, EBPInstanceReference activity)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
        ArgChecks.notNull(activity, "activity");
        super.sessionActive(parentSession);

        try {
            boolean successful = false;

            // Default target state. It switches to the suppressed variant below when the node was
            // selected in suppressed form.
            NodeState newState = NodeState.NS_ACTIVATED;
            
            QualifiedAgent agent = service.getTopLevelAgent(parentSession);
            SessionToken privSession = service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "deselect activity", activity.getNodeID(),
                        activity.getInstanceID());
            }
            try {
                int nodeID = activity.getNodeID();
                UUID instanceID = activity.getInstanceID();

                SessionToken subSession = service.subSession(privSession);
                InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession,
                        activity.getInstanceID());

                ActivityExecutionTools.checkEBPInstanceReference(activity, service.getMergedUris(), instance);
                ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Deselecting", nodeID,
                        activity.getInstanceID(), logger);

                boolean svSysRole = service.sessionHasOneCapability(parentSession, "SupervisorRole",
                        "SystemRole");
                // Unlike selection, this check receives neither a session nor the worklist.
                ActivityExecutionTools.checkActivityForDeselection(instance, activity, agent, svSysRole, logger);
                
                // Example: a node in NS_SELECTED_SUPPR becomes NS_ACTIVATED_SUPPR, while a node in
                // NS_SELECTED becomes NS_ACTIVATED.
                if (NodeState.NS_SELECTED_SUPPR == instance.getNodeState(nodeID)) {
                    newState = NodeState.NS_ACTIVATED_SUPPR;
                }
                instance.setNodeState(nodeID, newState);

                // Captured before being cleared so the history failure message can still name the
                // previous performer.
                QualifiedAgent performingAgent = instance.getPerformingAgent(nodeID);
                // Clearing both the performer and the runtime manager lets the next selection or
                // start assign them fresh.
                instance.setPerformingAgent(nodeID, null);
                instance.setAssignedRuntimeManager(nodeID, null);

                subSession = service.subSession(privSession);

                // 'Log activity deselected'
                long timestamp = System.currentTimeMillis();
                try {
                    getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeDeselected(subSession,
                            timestamp, instance, nodeID, activity.getNodeIteration());
                } catch (DataSourceException ex) {
                    // Write error message into log file because of inconsistent adept system state
                    String msg = "Deselecting node could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                    // Both values fall back to null when no performer had been recorded, so the
                    // message can still be formatted.
                    Long agentID = performingAgent != null ? performingAgent.getAgentID() : null;
                    Long orgPositionID = performingAgent != null ? performingAgent.getOrgPositionID() : null;
                    msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
                            StateChange.NODE_DESELECTED, agentID, orgPositionID);
                    logger.log(Level.SEVERE, msg, ex);
                }

                // The worklist entry is updated only for the plain NS_ACTIVATED outcome; the
                // suppressed variant leaves the worklist untouched.
                if (NodeState.NS_ACTIVATED == newState) {
                    subSession = service.subSession(privSession);
                    worklistAccess.updateActivityState(subSession, activity, NodeState.NS_ACTIVATED);
                }

                subSession = service.subSession(privSession);
                getInstanceManager().setExecutableInstance(subSession, instance);

                successful = true;
            } catch (LockException le) {
                String msg = "deselectActivity: Cannot store the executable instance '%1$s'. It is locked by another "
                        + "user. Aborting deselect of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "deselectActivity: Cannot unlock the instance '%1$s' for execution. Another "
                            + "method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }

            // fire node state change after release of the execution instance
            Instance inst = instance;
            if (successful) {
                SessionToken subSession = service.subSession(privSession);
                // Reports newState, which may be the suppressed variant.
                ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst, newState,
                        logger);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Starts an activity in the given execution mode. VIEW_ONLY displays a completed iteration
     * without changing the node state. Every other mode moves the node to NS_RUNNING, assigns
     * performer and runtime manager, and updates the worklist. The runtime manager's startActivity
     * is invoked only after the instance is unlocked.
     */
    @Override
    public void startActivity(SessionToken parentSession, EBPInstanceReference activity, ExecutionMode executionMode)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException,
            AgentUnknownException {
        ArgChecks.notNull(activity, "activity");
        // executionMode is compared against VIEW_ONLY throughout, so a null value is rejected up
        // front.
        ArgChecks.notNull(executionMode, "executionMode");
        super.sessionActive(parentSession);

        try {
            boolean successful = false;
            
            int nodeID = activity.getNodeID();
            UUID instanceID = activity.getInstanceID();
            QualifiedAgent agent = service.getTopLevelAgent(parentSession);
            SessionToken privSession = service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "start activity", nodeID, instanceID);
            }
            ExecutionContext executionContext;
            RuntimeManager rtMgr;
            try {
                SessionToken subSession = service.subSession(privSession);
                // The node's input data container serves two purposes: resolving parameter
                // references in the node name for the history, and setting up the EBP instance.
                ProcessAwareAccess paa = getDataManager(subSession, instanceID).getProcessAwareAccess();
                InputDataContainer nodeDataContainer = paa.getNodeDataContainer(subSession, instance, nodeID);
                Template template = instance.getTemplate();

                NodeState nodeState = instance.getNodeState(nodeID);

                // View-only skips the running-instance and agent checks. It only requires that the
                // requested iteration has finished.
                if (executionMode.equals(ExecutionMode.VIEW_ONLY)) {

                    // Example: with the instance at iteration 3, a request for iteration 2 passes;
                    // iteration 3 passes only if the node is NS_COMPLETED or NS_ENQUIRED;
                    // iteration 4 is rejected as not yet completed.
                    if (instance.getNodeIteration(nodeID) < activity.getNodeIteration()
                            || (instance.getNodeIteration(nodeID) == activity.getNodeIteration()
                                    && (nodeState != NodeState.NS_COMPLETED && nodeState != NodeState.NS_ENQUIRED))) {
                        String msg = "Cannot display activity '%s' since it is not fully completed yet.";
                        msg = String.format(msg, activity);
                        throw new InvalidActivityStateException(msg, nodeState);
                    }

                    ActivityExecutionTools.checkEBPInstanceReference(activity, service.getMergedUris(), instance);

                } else {

                    // For every mode other than VIEW_ONLY the normal start checks apply:
                    // reference, running instance, then the agent-specific start rules.
                    InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceID);

                    ActivityExecutionTools.checkEBPInstanceReference(activity, service.getMergedUris(), instance);
                    ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Starting", nodeID, instanceID,
                            logger);

                    boolean svSysRole = service.sessionHasOneCapability(parentSession,
                            "SupervisorRole", "SystemRole");
                    ActivityExecutionTools.checkActivityForStarting(service.subSession(subSession), instance,
                            activity, agent, (skipActStartWlCheck ? null : worklistAccess), svSysRole, logger);

                }

                // Resolves the runtime manager before any state change, so an unknown manager
                // aborts the start with the instance still unmodified.
                RuntimeManager runtimeManager = null;
                try {
                    runtimeManager = checkAndGetRuntimeManager(subSession, activity);
                } catch (ServiceNotKnownException snke) {
                    String msg = "Could not retrieve runtime manager '%s'. Forwarding ServiceNotKnownException as "
                            + "InvalidActivityStateException.";
                    msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
                    logger.log(Level.INFO, msg, snke);
                    // Only the view-only path attaches the ServiceNotKnownException as cause to
                    // the thrown InvalidRuntimeManagerException.
                    if (executionMode.equals(ExecutionMode.VIEW_ONLY)) {
                        throw new InvalidRuntimeManagerException(activity, nodeState, snke);
                    } else {
                        throw new InvalidRuntimeManagerException(activity, nodeState);
                    }
                }

                // In view-only mode the node state, runtime manager, performer and mode stay as
                // they are, and no start is logged.
                if (!executionMode.equals(ExecutionMode.VIEW_ONLY)) {
                    URI[] runtimeManagerURIs = runtimeManager.getURIs();

                    instance.setNodeState(nodeID, NodeState.NS_RUNNING);
                    instance.setAssignedRuntimeManager(nodeID, runtimeManagerURIs);
                    instance.setPerformingAgent(nodeID, agent);
                    // The mode is stored per node; resumeActivity reads it back instead of taking
                    // a mode argument.
                    instance.setExecutionMode(nodeID, executionMode);

                    subSession = service.subSession(privSession);

                    // 'Log activity start'
                    long timestamp = System.currentTimeMillis();
                    // Builds the localized node names for the history. The null key holds the
                    // default name from the proxied node, and each plugin entry whose key starts
                    // with "Name." adds one locale. Example: the key "Name.de" is stored under the
                    // locale "de".
                    try {
                        Node node = template.getNode(nodeID);
                        // The proxy resolves parameter references in the node's attributes against
                        // the node data container, so the logged name carries resolved values.
                        node = ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, subSession,
                                service.getPluginRegistry(), service.getFormatterFactory());
                        Map<String, String> nodeName = new HashMap<String, String>();
                        nodeName.put(null, node.getName());
                        // The localisation plugin data is optional; without it only the default
                        // name is logged.
                        PluginData npd = node.getPluginData("ProcessLocalisation");

                        if (npd != null) {
                            Map<String, String> data = npd.getPluginData();
                            for (Map.Entry<String, String> entry : data.entrySet()) {
                                if (entry.getKey().startsWith("Name.")) {
                                    String locale = entry.getKey()
                                            .substring("Name.".length());
                                    nodeName.put(locale, entry.getValue());
                                }
                            }
                        }
                        // Logs the start with the map of names. A DataSourceException is logged as
                        // SEVERE and the start continues.
                        getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeStarted(subSession,
                                timestamp, instance, nodeID, nodeName, activity.getNodeIteration());
                    } catch (DataSourceException ex) {
                        // Write error message into log file because of inconsistent adept system state
                        String msg = "The node start could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                        QualifiedAgent performingAgent = instance.getPerformingAgent(nodeID);
                        msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
                                StateChange.NODE_STARTED, performingAgent.getAgentID(),
                                performingAgent.getOrgPositionID());
                        logger.log(Level.SEVERE, msg, ex);
                    }
                }

                // Runs in every mode, including view-only.
                instanceExecution.disableDecisionGroup(subSession, instance, nodeID);

                subSession = service.subSession(privSession);
                ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeID);
                subSession = service.subSession(privSession);
                // The two flags after the formatter factory are true and whether the mode is
                // VIEW_ONLY; the manual decision selection setting comes from the execution
                // manager.
                ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession,
                        activity, instance, getComponentFactory(), getExecutionFactory(), dataContext,
                        nodeDataContainer, service.getPluginRegistry(), service.getFormatterFactory(), true,
                        executionMode.equals(ExecutionMode.VIEW_ONLY), service.getManualDecisionSelection());

                // Only an ActivityInstance that reports view-only support can be displayed. Any
                // other EBP instance, such as a subprocess, gets an InvalidActivityStateException
                // in VIEW_ONLY mode.
                boolean supportsViewOnly = ebpInstance instanceof ActivityInstance
                        && ((ActivityInstance) ebpInstance).supportsViewOnly();
                if (!supportsViewOnly && executionMode.equals(ExecutionMode.VIEW_ONLY)) {
                    throw new InvalidActivityStateException("ViewOnly not supported!");
                }

                subSession = service.subSession(privSession);
                // A normal start works on the node's current data container. View-only
                // reconstructs the container of the requested iteration from the execution
                // history.
                DataContainer dataContainer;
                if (!executionMode.equals(ExecutionMode.VIEW_ONLY)) {
                    dataContainer = paa.getDataContainer(subSession, instance, nodeID);
                } else {
                    ExecutionHistory executionHistory = getExecutionHistory(subSession, instance.getID());
                    dataContainer = paa.getObsoleteDataContainer(subSession, executionHistory, instance, nodeID,
                            activity.getNodeIteration());
                }

                // The last element of the current enquiry list is passed on as the open enquiry.
                // It stays null when there are none.
                Enquiry currentEnquiry = null;
                List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeID);
                if (currentEnquiries.size() > 0) {
                    currentEnquiry = currentEnquiries.get(currentEnquiries.size() - 1);
                }

                // The context is created with resume set to false. The caller's agent is used even
                // in view-only mode.
                executionContext = getExecutionFactory().getExecutionContext(agent, ebpInstance, dataContainer,
                        executionMode, false, currentEnquiry, instance.getRepliedEnquiry(nodeID), null, null, null);

                try {
                    subSession = service.subSession(privSession);
                    // Looked up a second time. For subprocess references, this call also writes
                    // the resolved manager's URIs into the reference.
                    rtMgr = getAndAssignRuntimeManager(subSession, activity);
                } catch (ServiceNotKnownException snke) {
                    String msg = "Could not retrieve runtime manager '%s'. Forwarding ServiceNotKnownException as "
                            + "InvalidActivityStateException.";
                    msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
                    logger.log(Level.INFO, msg, snke);
                    // The cause is not attached here, and the reported state is NS_RUNNING
                    // regardless of mode.
                    throw new InvalidRuntimeManagerException(activity, NodeState.NS_RUNNING);
                }

                // No worklist assignment in view-only mode or for the template's start and end
                // nodes.
                if (!executionMode.equals(ExecutionMode.VIEW_ONLY) && template.getStartNode().getID() != nodeID
                        && template.getEndNode().getID() != nodeID) {
                    subSession = service.subSession(privSession);
                    worklistAccess.assignAndUpdateActivity(subSession, activity, NodeState.NS_RUNNING,
                            instance.getPerformingAgent(nodeID));
                }
                subSession = service.subSession(privSession);
                // Persists the running state. It is the last step before successful is set.
                getInstanceManager().setExecutableInstance(subSession, instance);
                
                successful = true;
            } catch (LockException le) {
                String msg = "startActivity: Cannot store the executable instance '%1$s'. It is locked by another user. "
                        + "Aborting start of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "startActivity: Cannot unlock the instance '%1$s' for execution. Another method"
                            + " may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }

            // fire node state change after releasing the execution instance
            Instance inst = instance;
            // executionContext and rtMgr are guaranteed to be assigned here, because every failing
            // path in the locked block throws. The runtime manager is contacted outside the lock,
            // then listeners get NS_RUNNING.
            if (successful) {
                SessionToken subSession = service.subSession(privSession);
                startActivityInRuntimeManager(subSession, activity, executionContext, rtMgr);
                subSession = service.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
                        NodeState.NS_RUNNING, logger);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Resumes a started activity. Unlike startActivity, it calls the runtime manager while the
     * instance is still locked and stores the instance afterwards. That way the runtime manager
     * assignment made during the hand-off is persisted in the same step.
     */
    @Override
    public void resumeActivity(SessionToken parentSession, EBPInstanceReference activity)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException,
            AgentUnknownException {
        ArgChecks.notNull(activity, "activity");
        super.sessionActive(parentSession);

        try {
            boolean successful = false;
            
            int nodeID = activity.getNodeID();
            UUID instanceID = activity.getInstanceID();
            QualifiedAgent agent = service.getTopLevelAgent(parentSession);
            // True when the session's calling component is this sub-service itself. An automatic
            // resume neither reassigns the performer nor moves successor nodes to the caller.
            boolean automaticResume = Arrays.equals(parentSession.getCallingComponent(), getURIs());
    
            SessionToken privSession = service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "resume activity", nodeID, instanceID);
            }
            try {
                SessionToken subSession = service.subSession(privSession);
                ProcessAwareAccess paa = getDataManager(subSession, instanceID).getProcessAwareAccess();
    
                InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceID);
                ActivityExecutionTools.checkEBPInstanceReference(activity, service.getMergedUris(), instance);
                ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Resuming", nodeID, instanceID, logger);
    
                boolean svSysRole = service.sessionHasOneCapability(parentSession, "SupervisorRole",
                        "SystemRole");
                // The final argument is false here and true in enquireActivity, which shares the
                // same check.
                ActivityExecutionTools.checkActivityForResumingOrEnquiring(service.subSession(subSession),
                        instance, activity, agent, (skipActStartWlCheck ? null : worklistAccess),
                        svSysRole, logger, false);
    
                URI[] runtimeManagerURIs = activity.getRuntimeManagerURIs();
    
                Template template = instance.getTemplate();
                Node tempNode = template.getNode(nodeID);
                // Finds the node's connector that writes the performing-agent system data. The
                // code treats Integer.MIN_VALUE as the absence of such a connector.
                int connectorID = tempNode.getConnector(
                        SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(),
                        AccessType.SYSTEM_WRITE);
    
                // On a manual resume, successor nodes that read the performing-agent data element,
                // are auto-start enabled and already have a runtime manager assigned are handed to
                // the resuming agent and this activity's runtime manager. Example: if node 7 reads
                // that element and has auto-start enabled, it gets the caller and these URIs.
                if (connectorID != Integer.MIN_VALUE && !automaticResume) {
                    DataElement dataElement = template.getDataElement(nodeID, connectorID);
                    int[] successors = template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_READ);
                    for (int succNodeID : successors) {
                        if (template.getNode(succNodeID).isAutoStartEnabled() && (instance.getAssignedRuntimeManager(succNodeID) != null)) {
                            instance.setPerformingAgent(succNodeID, agent);
                            instance.setAssignedRuntimeManager(succNodeID, runtimeManagerURIs);
                        }
                    }
                }
                // The performer is overwritten only on a manual resume; an automatic resume keeps
                // the recorded one.
                instance.setNodeState(nodeID, NodeState.NS_RUNNING);
                if (!automaticResume) {
                    instance.setPerformingAgent(nodeID, agent);
                }
    
                subSession = service.subSession(privSession);
    
                // 'Log resume activity'
                long timestamp = System.currentTimeMillis();
                // The history entry names the caller's agent, even when the resume is automatic.
                try {
                    getExecutionHistory(subSession, instanceID).getWriteAccess().logNodeResumed(subSession, timestamp,
                            instance, nodeID, activity.getNodeIteration());
                } catch (DataSourceException ex) {
                    // Write error message into log file because of inconsistent adept2 system state
                    String msg = "The node resume could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                    msg = String.format(msg, timestamp, instanceID, nodeID, activity.getNodeIteration(),
                            StateChange.NODE_RESUMED, agent.getAgentID(), agent.getOrgPositionID());
                    logger.log(Level.SEVERE, msg, ex);
                }
    
                instanceExecution.disableDecisionGroup(subSession, instance, nodeID);
    
                subSession = service.subSession(privSession);
                ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeID);
                subSession = service.subSession(privSession);
                // Set up without view-only and without manual decision selection.
                ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession,
                        activity, instance, getComponentFactory(), getExecutionFactory(), dataContext,
                        paa.getNodeDataContainer(subSession, instance, nodeID), service.getPluginRegistry(),
                        service.getFormatterFactory(), true, false, false);
    
                // Reuses the mode stored when the activity was started.
                ExecutionMode executionMode = instance.getExecutionMode(nodeID);
    
                subSession = service.subSession(privSession);
                DataContainer dataContainer = paa.getDataContainer(subSession, instance, nodeID);
    
                Enquiry currentEnquiry = null;
                List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeID);
                if (currentEnquiries.size() > 0) {
                    currentEnquiry = currentEnquiries.get(currentEnquiries.size() - 1);
                }
    
                // Built for the recorded performer, which differs from the caller on an automatic
                // resume, with resume set to true.
                ExecutionContext executionContext = getExecutionFactory().getExecutionContext(
                        instance.getPerformingAgent(nodeID), ebpInstance, dataContainer, executionMode, true,
                        currentEnquiry, instance.getRepliedEnquiry(nodeID), null, null, null);
    
                RuntimeManager rtMgr;
                try {
                    subSession = service.subSession(privSession);
                    rtMgr = getAndAssignRuntimeManager(subSession, activity);
                } catch (ServiceNotKnownException snke) {
                    String msg = "Could not retrieve runtime manager '%s'. Forwarding ServiceNotKnownException as "
                            + "InvalidActivityStateException.";
                    msg = String.format(msg, Arrays.toString(activity.getRuntimeManagerURIs()));
                    logger.log(Level.INFO, msg, snke);
                    // Unlike the start path, this passes the ServiceNotKnownException on as the
                    // cause.
                    throw new InvalidRuntimeManagerException(activity, NodeState.NS_RUNNING, snke);
                }
                
                subSession = service.subSession(privSession);
                worklistAccess.assignAndUpdateActivity(subSession, activity, NodeState.NS_RUNNING,
                        instance.getPerformingAgent(nodeID));
                subSession = service.subSession(privSession);
                // The hand-off happens inside the lock. That method also records the runtime
                // manager's URIs on the instance before it is stored below.
                resumeActivityInRuntimeManager(subSession, activity, executionContext, instance, rtMgr);
    
                try {
                    // Reuses the sub-session created for the runtime manager call.
                    getInstanceManager().setExecutableInstance(subSession, instance);
                    successful = true;
                } catch (LockException le) {
                    String msg = "resumeActivity: Cannot store the executable instance '%1$s'. It is locked by another"
                            + " user. Aborting resume of activity '%2$s'.";
                    msg = String.format(msg, instance.getID(), activity);
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            } finally {
                try {
                    // Unlocks on every path, including when the checks or the runtime manager
                    // hand-off threw.
                    getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "resumeActivity: Cannot unlock the instance '%1$s' for execution. Another method"
                            + " may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
    
            // fire node state change after release of the execution instance
            Instance inst = instance;
            // The event fires only if the instance was stored. At that point the runtime manager
            // has already been contacted.
            if (successful) {
                SessionToken subSession = service.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
                        NodeState.NS_RUNNING, logger);
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Drains the recipient iterator into a set, so an agent returned more than once appears once.
     * Data-consistency and data-source failures while reading become InternalServiceException
     * carrying the activity reference.
     */
    @Override
    public Set<QualifiedAgent> getEnquiryRecipients(SessionToken parentSession, EBPInstanceReference activity) {
        ArgChecks.notNull(activity, "activity");
        super.sessionActive(parentSession);

        try {
            RemoteIterator<List<QualifiedAgent>> it = getEnquiryRecipientsIterator(parentSession, activity);
            Set<QualifiedAgent> ret = new HashSet<QualifiedAgent>(it.getAll());
            // Releases the iterator once all its elements have been copied.
            it.drop();
            return ret;
        } catch (DataConsistencyException dce) {
            String msg = "There were consistency problems with the iterator when accessing the enquiry recipients "
                    + "of activity '%s'.";
            throw new InternalServiceException(String.format(msg, activity), dce);
        } catch (DataSourceException dse) {
            String msg = "There were problems accessing the datasource of the iterator for the enquiry recipients "
                    + "of activity '%s'.";
            throw new InternalServiceException(String.format(msg, activity), dse);
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Builds a staff assignment rule, fills in the caller's data, and resolves it into a recipient
     * iterator. When policy resolution fails, the error is logged and an empty iterator is
     * returned instead of throwing.
     */
    @Override
    public RemoteIterator<List<QualifiedAgent>> getEnquiryRecipientsIterator(SessionToken parentSession,
            EBPInstanceReference activity) {
        ArgChecks.notNull(activity, "activity");
        super.sessionActive(parentSession);

        try {
            QualifiedAgent agent = service.getTopLevelAgent(parentSession);

            // Supervisors keep this rule; only non-supervisors read the node configuration below.
            String staffAssignmentRule = "Agent()";
            RemoteIterator<List<QualifiedAgent>> ret = new EmptyRemoteIterator<QualifiedAgent>();
            if (!service.sessionHasOneCapability(parentSession, "SupervisorRole")) {
                SessionToken subSession = service.privilegedSubSession(parentSession);
                Instance instance = getInstanceManager().getInstance(subSession, activity.getInstanceID());
    
                // The node's "Enquiry" plugin data selects where the rule comes from. Without it,
                // the execution manager's default enquiry rule is used.
                PluginData pluginData = instance.getTemplate().getNode(activity.getNodeID()).getPluginData("Enquiry");
    
                if (pluginData != null) {
                    EnquiryData data = ModelViewer.createView(pluginData.getPluginData(), EnquiryData.class);
                    switch (data.getEnquiryRecipientMode()) {
                        // In this mode the rule is read from the plugin data.
                        case RecipientsFromSar:
                            staffAssignmentRule = data.getEnquiryRecipientsRule();
                            break;
                        default:
                            throw new RuntimeException("This feature is not yet implemented!");
                    }
                } else {
                    staffAssignmentRule = service.getDefaultEnquiryRecipientsSAR();
                }
            }
    
            // First substitution pass: the formatter fills the rule with the four agent
            // attributes.
            staffAssignmentRule = resolveStaffAssigmentRule(staffAssignmentRule, agent);
    
            // Second pass: the Originator placeholders are replaced by policy tokens. User and
            // position names are wrapped in single quotes and IDs are inserted bare; for a token
            // T, "Originator.agentUserName" becomes 'T'.
            String valueTempl = "'%s'";
            Map<String, String> values = new HashMap<String, String>();
            String value = OrgModelTools.toPolicyToken(agent.getAgentID());
            values.put("Originator.agentID", value);
            value = OrgModelTools.toPolicyToken(agent.getAgentUserName());
            values.put("Originator.agentUserName", String.format(valueTempl, value));
            value = OrgModelTools.toPolicyToken(agent.getOrgPositionID());
            values.put("Originator.orgPositionID", value);
            value = OrgModelTools.toPolicyToken(agent.getOrgPositionName());
            values.put("Originator.orgPositionName", String.format(valueTempl, value));
            staffAssignmentRule = VariableReplacer.replace(staffAssignmentRule, values);
    
            // Resolution runs in a new session rather than a sub-session.
            SessionToken newSession = service.newSession(parentSession);
            try {
                ret = service.getOrgModelManager().getPolicyResolution()
                        .resolvePolicyIterator(newSession, staffAssignmentRule);
            } catch (PolicyResolutionException e) {
                String msg = "Policy resolution exception while retrieving enquiry recipients, SAR='%s', node '%s'.";
                msg = String.format(msg, staffAssignmentRule, activity);
                logger.log(Level.SEVERE, msg, e);
            } catch (DataSourceException e) {
                String msg = "Data source problems while retrieving enquiry recipients, SAR='%s', node '%s'.";
                msg = String.format(msg, staffAssignmentRule, activity);
                logger.log(Level.SEVERE, msg, e);
            }
    
            // Either the resolver's iterator, or the initial empty one when resolution failed.
            return ret;
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Creates the org-policy formatter through the formatter factory and applies it to the rule
     * with the agent's ID, user name, position ID and position name. If the factory does not know
     * the formatter, a directly created instance is used and the failure is logged.
     */
    private String resolveStaffAssigmentRule(String staffAssignmentRule, QualifiedAgent agent) {
        // Sized for exactly the four attributes put below.
        Map<String, Serializable> value = new HashMap<String, Serializable>(4);
        value.put("agentID", agent.getAgentID());
        value.put("agentUserName", agent.getAgentUserName());
        value.put("orgPositionID", agent.getOrgPositionID());
        value.put("orgPositionName", agent.getOrgPositionName());
    
        SystemDataFormatter formatter;
        try {
            formatter = service.getFormatterFactory().createFormatter(OrgPolicySystemDataFormatter.class);
        } catch (UnknownFormatterException ex) {
            String msg = "A system data formatter for '%s' could not be instantiated. Using default implementation as fallback.";
            msg = String.format(msg, OrgPolicySystemDataFormatter.class.getSimpleName());
            logger.log(Level.SEVERE, msg, ex);
            formatter = new OrgPolicySystemDataFormatter();
        }
        return formatter.format(staffAssignmentRule, value);
    }

    /**
     * Adds an enquiry from the caller to the given recipients on the locked instance, stores it,
     * then informs the worklist. No state-change event is fired, and the recipients set must not
     * be empty.
     */
    @Override
    public void enquireActivity(SessionToken parentSession, EBPInstanceReference activity, Set<QualifiedAgent> recipients,
            String question) throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
        ArgChecks.notNull(activity, "activity");
        ArgChecks.notEmpty(recipients, "recipients");
        super.sessionActive(parentSession);

        try {
            QualifiedAgent agent = service.getTopLevelAgent(parentSession);
            SessionToken privSession = service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "enquire activity", activity.getNodeID(),
                        activity.getInstanceID());
            }
            try {
                int nodeID = activity.getNodeID();

                SessionToken subSession = service.subSession(privSession);
                InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession,
                        activity.getInstanceID());

                ActivityExecutionTools.checkEBPInstanceReference(activity, service.getMergedUris(), instance);
                ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Enquiring", nodeID,
                        activity.getInstanceID(), logger);

                boolean svSysRole = service.sessionHasOneCapability(parentSession, "SupervisorRole",
                        "SystemRole");
                ActivityExecutionTools.checkActivityForResumingOrEnquiring(service.subSession(subSession),
                        instance, activity, agent, (skipActStartWlCheck ? null : worklistAccess),
                        svSysRole, logger, true);

                Template template = instance.getTemplate();
                Node tempNode = template.getNode(nodeID);
                int connectorID = tempNode.getConnector(
                        SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(),
                        AccessType.SYSTEM_WRITE);

                // The inverse of the resume step. Successor nodes that read the performing-agent
                // data element and are auto-start enabled lose their runtime manager and
                // performer.
                if (connectorID != Integer.MIN_VALUE) {
                    DataElement dataElement = template.getDataElement(nodeID, connectorID);
                    int[] successors = template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_READ);
                    for (int succNodeID : successors) {
                        Node node = template.getNode(succNodeID);
                        if (node.isAutoStartEnabled()) {
                            instance.setAssignedRuntimeManager(succNodeID, null);
                            instance.setPerformingAgent(succNodeID, null);
                        }
                    }
                }
                // The enquiry records the asking agent, the recipients and the question.
                Enquiry enquiry = getExecutionFactory().createEnquiry(agent, recipients, question);

                instance.addEnquiry(nodeID, enquiry);

                subSession = service.subSession(privSession);
                getInstanceManager().setExecutableInstance(subSession, instance);

                // The worklist is updated after the store but while the lock is still held,
                // reusing the same sub-session.
                worklistAccess.enquireActivity(subSession, activity, enquiry);
            } catch (LockException le) {
                String msg = "enquireActivity: Cannot store the executable instance '%1$s'. It is locked by another "
                        + "user. Aborting enquiry of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "enquireActivity: Cannot unlock the instance '%1$s' for execution. Another method "
                            + "may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Records a reply to the node's open enquiry or, when no enquiry is open but one was answered,
     * completes the node. It then stores the instance while it is still locked.
     */
    @Override
    public void replyEnquiry(SessionToken parentSession, EBPInstanceReference activity, String reply)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
        ArgChecks.notNull(activity, "activity");
        super.sessionActive(parentSession);

        try {
            QualifiedAgent agent = service.getTopLevelAgent(parentSession);

            SessionToken privSession = service.privilegedSubSession(parentSession);
            ExecutableInstance instance;
            try {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            } catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "reply enquiry", activity.getNodeID(),
                        activity.getInstanceID());
            }
            try {
                int nodeID = activity.getNodeID();

                SessionToken subSession = service.subSession(privSession);
                InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession,
                        activity.getInstanceID());

                // When the node is NS_ENQUIRED the running-instance check is skipped, so replies
                // do not depend on the instance status.
                boolean checkState = (instance.getNodeState(nodeID) != NodeState.NS_ENQUIRED);

                ActivityExecutionTools.checkEBPInstanceReference(activity, service.getMergedUris(), instance);
                if (checkState) {
                    ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Replying", nodeID,
                            activity.getInstanceID(), logger);
                }

                boolean svSysRole = service.sessionHasOneCapability(parentSession, "SupervisorRole",
                        "SystemRole");
                ActivityExecutionTools.checkActivityForReplyingEnquiry(instance, activity, agent,
                        svSysRole, logger);

                subSession = service.subSession(privSession);
                // Example: with one open enquiry, the reply is stored and the worklist receives
                // the replied enquiry. With none open but a replied one recorded, the node becomes
                // NS_COMPLETED, its enquiries are dropped and the worklist entry is removed. With
                // neither, the instance is only stored.
                if (instance.getCurrentEnquiries(nodeID).size() > 0) {
                    instance.replyEnquiry(nodeID, reply, agent);
                    Enquiry enquiry = instance.getRepliedEnquiry(nodeID);
                    worklistAccess.replyActivity(subSession, activity, enquiry);
                } else if (instance.getCurrentEnquiries(nodeID).size() == 0 && instance.getRepliedEnquiry(nodeID) != null) {
                    instance.setNodeState(nodeID, NodeState.NS_COMPLETED);
                    instance.dropEnquiries(nodeID);
                    worklistAccess.removeActivity(subSession, activity);
                }

                subSession = service.subSession(privSession);
                // Persists the result of whichever branch ran.
                getInstanceManager().setExecutableInstance(subSession, instance);
            } catch (LockException le) {
                String msg = "replyEnquiry: Cannot store the executable instance '%1$s'. It is locked by another user. "
                        + "Aborting reply enquiry of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            } finally {
                try {
                    getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                } catch (LockException le) {
                    String msg = "replyEnquiry: Cannot unlock the instance '%1$s' for execution. Another method "
                            + "may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Resolves the caller's agent and delegates to the protected overload, wrapping it in the
     * session bracket.
     */
    @Override
    public ExecutionContext getExecutionContext(SessionToken parentSession, EBPInstanceReference activity)
            throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
        ArgChecks.notNull(activity, "activity");
        super.sessionActive(parentSession);

        try {
            QualifiedAgent reqAgent = service.getTopLevelAgent(parentSession);
            return getExecutionContext(parentSession, activity, reqAgent);
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Builds one context per reference and separates the results. Successes go into the first map
     * and failures into the second, keyed by reference. Each reference locks and unlocks its
     * instance on its own, so one failure does not stop the others.
     */
    @Override
    public Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> getExecutionContexts(
            SessionToken parentSession, Collection<EBPInstanceReference> activities) {
        ArgChecks.notEmpty(activities, "activities");
        super.sessionActive(parentSession);
        try {
            Map<EBPInstanceReference, ExecutionContext> ret1 = new HashMap<EBPInstanceReference, ExecutionContext>(
                    activities.size());
            Map<EBPInstanceReference, Throwable> ret2 = new HashMap<EBPInstanceReference, Throwable>(
                    activities.size());
            QualifiedAgent reqAgent = service.getTopLevelAgent(parentSession);
            for (EBPInstanceReference activity : activities) {
                try {
                    ret1.put(activity, getExecutionContext(parentSession, activity, reqAgent));
                } catch (Throwable t) {
                    // A VirtualMachineError ends the whole batch; every other Throwable is
                    // recorded for that activity only.
                    if (t instanceof VirtualMachineError) {
                        throw (VirtualMachineError) t;
                    }
                    ret2.put(activity, t);
                }
            }
            return Pair.pair(ret1, ret2);
        } finally {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Builds an execution context for reqAgent without changing state. The lock is taken on the
     * caller's session rather than a privileged sub-session. The instance is unlocked both when
     * building fails and when it succeeds.
     */
    protected ExecutionContext getExecutionContext(SessionToken parentSession, EBPInstanceReference activity,
            QualifiedAgent reqAgent)
            throws InvalidInstanceStateException, InvalidActivityStateException, WrongAgentException {
        int nodeId = activity.getNodeID();
        UUID instanceId = activity.getInstanceID();
        ExecutableInstance instance;
        try {
            instance = getInstanceManager().getAndLockInstanceForExecution(parentSession, instanceId);
        } catch (LockException e) {
            throw ActivityExecutionTools.wrapLockException(e, "get execution context", nodeId, instanceId);
        }
        ExecutionContext ret;
        try {
            SessionToken subSession = service.subSession(parentSession);

            ProcessAwareAccess paa = getDataManager(subSession, instanceId).getProcessAwareAccess();
            InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceId);
            ActivityExecutionTools.checkEBPInstanceReference(activity, service.getMergedUris(), instance);
            ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "GetExecutionContext", nodeId,
                    instanceId, logger);

            // The privileged session is used only for the retrieval check.
            SessionToken privSession = service.privilegedSubSession(subSession);
            boolean svSysRole = service.sessionHasOneCapability(parentSession, "SupervisorRole",
                    "SystemRole");
            ActivityExecutionTools.checkActivityForRetrievingContext(privSession, instance, activity, reqAgent,
                    (skipActStartWlCheck ? null : worklistAccess), svSysRole, ignoreAssignmentForGrouped, logger);

            ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeId);
            subSession = service.subSession(parentSession);
            ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession,
                    activity, instance, getComponentFactory(), getExecutionFactory(), dataContext,
                    paa.getNodeDataContainer(subSession, instance, nodeId),
                    service.getPluginRegistry(), service.getFormatterFactory());

            NodeState nodeState = instance.getNodeState(nodeId);
            // Example: a node in NS_ACTIVATED or NS_SELECTED gets resume set to false, as for a
            // fresh start. A node in NS_RUNNING or any other state gets true.
            boolean resume = nodeState != NodeState.NS_ACTIVATED && nodeState != NodeState.NS_SELECTED;

            subSession = service.subSession(parentSession);
            DataContainer dataContainer = paa.getDataContainer(subSession, instance, nodeId);

            Enquiry currentEnquiry = null;
            List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeId);
            if (currentEnquiries.size() > 0) {
                currentEnquiry = currentEnquiries.get(currentEnquiries.size() - 1);
            }
            // No execution mode is given here, unlike start and resume.
            ret = getExecutionFactory().getExecutionContext(reqAgent, ebpInstance, dataContainer, null, resume,
                    currentEnquiry, instance.getRepliedEnquiry(nodeId), null, null, null);
        } catch (Throwable e) {
            // Unlocks and rethrows the original failure. If the unlock itself fails, an
            // InternalServiceException is thrown instead.
            try {
                getInstanceManager().unlockExecutableInstance(parentSession, instance.getID());
            } catch (LockException le) {
                String msg = "getExecutionContext: Cannot unlock the instance '%1$s' for execution. Another method "
                        + "may have unlocked it.";
                msg = String.format(msg, instance.getID());
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            }
            throw e;
        }

        try {
            // Unlock on the success path. A failure here discards the built context and throws
            // InternalServiceException.
            getInstanceManager().unlockExecutableInstance(parentSession, instance.getID());
            return ret;
        } catch (LockException le) {
            String msg = "getExecutionContext: Cannot unlock the instance '%1$s' for execution. Another method "
                    + "may have unlocked it.";
            msg = String.format(msg, instance.getID());
            logger.log(Level.SEVERE, msg, le);
            throw new InternalServiceException(msg);
        }
    }

    /**
     * Resolves the manager as checkAndGetRuntimeManager does. For non-activity references it also
     * copies the manager's URIs into the reference so later steps address the same subprocess
     * manager.
     */
    private RuntimeManager getAndAssignRuntimeManager(SessionToken session, EBPInstanceReference ebpReference)
            throws ServiceNotKnownException {
        RuntimeManager ret = checkAndGetRuntimeManager(session, ebpReference);
        if (!ebpReference.getType().isActivity()) {
            ebpReference.setRuntimeManagerURIs(ret.getURIs());
        }
        return ret;
    }

    /**
     * Activities are started synchronously on a sub-session. Subprocesses are started on
     * subprocessExecutor with a new session. Failures are handled here: view-only failures are
     * only logged, and other failures lead to abortOrFail. Only AgentUnknownException is rethrown.
     */
    private void startActivityInRuntimeManager(SessionToken session, final EBPInstanceReference ebpReference,
            final ExecutionContext executionContext, final RuntimeManager runtimeManager) throws AgentUnknownException {
        try {
            if (ebpReference.getType().isActivity()) {
                runtimeManager.startActivity(service.subSession(session), ebpReference, executionContext);
            } else {
                // Exceptions thrown inside run occur on the executor's thread and do not reach the
                // catch below; only a failure to submit the task does.
                subprocessExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            runtimeManager.startActivity(
                                    service.newSession(session),
                                    ebpReference, executionContext);
                        } catch (AgentUnknownException aue) {
                            // Wraps the checked AgentUnknownException so it can leave run.
                            throw new RuntimeException("The subprocess manager must not throw an "
                                    + "AgentUnknownException when starting a subpocess", aue);
                        }
                    }

                });
            }
        } catch (Throwable t) {
            // A VirtualMachineError is logged, then handled like any other failure.
            if (t instanceof VirtualMachineError) {
                LoggerTools.logVirtualMachineErrorSafely((VirtualMachineError) t,
                        "VirtualMachineError in ExecutionManager.");
            }
            if (executionContext.getExecutionMode() == ExecutionMode.VIEW_ONLY) {
                String msg = "Could not start activity %s in view only mode due to an exception.";
                logger.log(Level.INFO, String.format(msg, ebpReference), t);
            } else {
                String msg = "Could not start activity %s due to an exception. Trying to fail this activity.";
                logger.log(Level.SEVERE, String.format(msg, ebpReference), t);
                abortOrFail(session, ebpReference, executionContext, false);
            }
            if (t instanceof AgentUnknownException) {
                throw (AgentUnknownException) t;
            }
        }
    }

    /**
     * Tries to abort the activity. If abortActivity throws, the finally marks it failed through
     * activityTermination instead. The flag selects the action text, error state and code. An
     * InvalidActivityStateException from either step is only logged; any other exception from
     * abortActivity propagates after the failure has been recorded.
     */
    private void abortOrFail(SessionToken session, EBPInstanceReference activity, ExecutionContext execContext,
            boolean resume) {
        String action;
        String errState;
        long errCode;
        // Resume failures use error code 7 and the resuming error state; start failures use code 6
        // and the starting error state.
        if (resume) {
            action = "resuming";
            errState = "ADEPT2:ExecutionManager:ActivityStarting:ProvideActivityForResumingFailed";
            errCode = 7;
        } else {
            action = "starting";
            errState = "ADEPT2:ExecutionManager:ActivityStarting:ProvideActivityForStartingFailed";
            errCode = 6;
        }

        try {
            // Stays true unless abortActivity returns normally, so the finally fails the activity
            // only when aborting threw.
            boolean fail = true;

            String msg = "Providing the activity for %s in the runtime manager failed!";
            msg = String.format(msg, action);
            try {
                activityExecution.abortActivity(session, activity, msg, errCode, true, true);
                logger.severe(String.format("Aborted activity %s in the runtime manager!", activity));
                // aborting succeeded, so the finally block must not fail the activity
                fail = false;
            } finally {
                if (fail) {
                    // The failure is recorded with the data container from the execution context
                    // that was handed to the runtime manager.
                    activityTermination.activityFailed(session, activity, execContext.getDataContainer(), msg,
                            errState, errCode);
                    logger.severe(String.format("Failed activity %s directly in the execution manager!", activity));
                }

            }
        } catch (InvalidActivityStateException iase) {
            String msg = "Could not abort/fail activity '%s' due to an invalid state. There seems to be a problem with "
                    + "inconsistent states. Cannot do anything about it, please check the activity state.";
            logger.log(Level.SEVERE, String.format(msg, activity), iase);
        }
    }

    /**
     * Records the runtime manager on the instance before the call, so the assignment is stored by
     * resumeActivity even if the hand-off fails. Only a RuntimeException leads to abortOrFail;
     * AgentUnknownException propagates to the caller.
     */
    private void resumeActivityInRuntimeManager(SessionToken session, EBPInstanceReference ebpReference,
            ExecutionContext executionContext, ExecutableInstance instance, RuntimeManager runtimeManager)
            throws AgentUnknownException {
        instance.setAssignedRuntimeManager(ebpReference.getNodeID(), runtimeManager.getURIs());

        try {
            runtimeManager.resumeActivity(session, ebpReference, executionContext);
        } catch (RuntimeException re) {
            String msg = "Could not resume activity %s due to an exception. Trying to fail this activity.";
            logger.log(Level.SEVERE, String.format(msg, ebpReference), re);
            abortOrFail(session, ebpReference, executionContext, true);
        }
    }

    /**
     * Activities are looked up in the registry by the reference's runtime manager URIs; other
     * references get the subprocess manager. In both cases RTServiceNotKnownException is unwrapped
     * so callers receive the checked ServiceNotKnownException.
     */
    private RuntimeManager checkAndGetRuntimeManager(SessionToken session, EBPInstanceReference ebpIR)
            throws ServiceNotKnownException {
        RuntimeManager ret;

        if (ebpIR.getType().isActivity()) {
            try {
            ret = registry.getService(session, ebpIR.getRuntimeManagerURIs(), RuntimeManager.class);
            } catch (RTServiceNotKnownException snke) {
                throw snke.getWrappedException();
            }
        } else {
            try {
            ret = getSubprocessManager(session, ebpIR);
            } catch (RTServiceNotKnownException snke) {
                throw snke.getWrappedException();
            }
        }

        return ret;
    }

    /**
     * This and the following accessors look up their collaborator through the execution manager on
     * every call instead of caching it.
     */
    protected ADEPT2DefaultComponentFactory getComponentFactory() {
        return service.getADEPT2DefaultComponentFactory();
    }

    protected ExecutionFactory getExecutionFactory() {
        return service.getExecutionFactory();
    }

    protected UpdateManager getUpdateManager(SessionToken session) {
        return service.getUpdateManager(session);
    }

    protected ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID) {
        return service.getExecutionHistory(session, instanceID);
    }

    protected DataManager getDataManager(SessionToken session, UUID instanceID) {
        return service.getResolvedDataManager(session, instanceID);
    }

    /**
     * Reached through the process manager.
     */
    protected InstanceManager getInstanceManager() {
        return service.getProcessManager().getInstanceManager();
    }

    /**
     * Delegates to the execution manager with the reference, so the manager chosen can depend on
     * the referenced instance.
     */
    protected RuntimeManager getSubprocessManager(SessionToken session, EBPInstanceReference ebpInstanceRef) {
        return service.getSubprocessManager(session, ebpInstanceRef);
    }
}
