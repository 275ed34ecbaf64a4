/*
 * Controls single running activities of a process instance: it lists their savepoints, suspends
 * them, aborts them and hard-resets them. Each call marks its session active and finished through
 * the parent subservice and derives sub-sessions or privileged sub-sessions from the execution
 * manager for each call into another service. Reset and abort lock the executable instance through
 * the instance manager and always unlock it in a finally block. Reset drops the instance lock
 * while it handles a still-running activity through its runtime manager, then relocks, rechecks
 * and writes the new node state. Suspend and reset can wait on a termination latch from the
 * signalling object, bounded by the execution manager's abortion timeout.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.datamanager.SessionStateManager;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Default implementation of {@link ActivityExecutionControl}.<br>
 * <br>
 * Subservice dependencies:<br>
 * - ProcessManager<br>
 * - DataManager<br>
 * - RuntimeManager<br>
 * - UpdateManager<br>
 */
public class DefaultActivityExecutionControl extends AbstractSubService<DefaultExecutionManager> implements ActivityExecutionControl {

    /**
     * Parent service; it supplies sessions, the data, runtime, process and update managers, the
     * execution history and the abortion timeout used for every wait.
     */
    protected final DefaultExecutionManager executionManager;
    /**
     * Source of the per-activity latches that suspend and reset wait on to learn that the runtime
     * side has terminated the activity.
     */
    protected final InternalActivityTerminationSignalling terminationSignalling;
    /**
     * Computes and applies the instance-level state change after a node has been reset.
     */
    protected final InstanceExecution instanceExecution;

    /**
     * Creates a new <code>DefaultActivityExecutionControl</code>.
     * 
     * @param executionManager the parent service
     * @param terminationSignalling sends flags when activity is terminated
     * @param instanceExecution used for instance state changes
     */
    public DefaultActivityExecutionControl(DefaultExecutionManager executionManager,
        InternalActivityTerminationSignalling terminationSignalling,
        InstanceExecution instanceExecution) {
        // The four names in the second array match the subservice dependencies listed in the class
        // comment.
        super(new String[0], new String[] { "ProcessManager", "DataManager", "RuntimeManager", "UpdateManager" }, executionManager);

        this.executionManager = executionManager;
        this.terminationSignalling = terminationSignalling;
        this.instanceExecution = instanceExecution;
    }

    /**
     * Reads the savepoints through the session state manager of the data manager resolved for the
     * activity's instance, keyed by instance log ID, node ID and node iteration.
     */
    @Override
    public List<String> getSavepoints(SessionToken parentSession, EBPInstanceReference activity) throws InvalidActivityStateException {

        // Every public entry point pairs sessionActive with sessionFinished in a finally block, so
        // the session is released even when a check throws.
        super.sessionActive(parentSession);
        try {
            UUID instId = activity.getInstanceID();
            UUID instLogId = activity.getInstanceLogId();
            int nodeId = activity.getNodeID();
            int iteration = activity.getNodeIteration();

            // A privileged sub-session is used for data access; plain sub-sessions are derived
            // from it for each service call.
            SessionToken privSession = this.executionManager.privilegedSubSession(parentSession);
            SessionToken subSession = this.executionManager.subSession(privSession);
            DataManager dm = this.executionManager.getResolvedDataManager(subSession, instId);
            SessionStateManager ssm = dm.getSessionStateManager();
            // The sub-session used to resolve the data manager is not reused; a fresh one is
            // derived for the savepoint query.
            subSession = this.executionManager.subSession(privSession);

            return ssm.getSavepoints(subSession, instLogId, nodeId, iteration);
        }
        finally {

            super.sessionFinished(parentSession);
        }
    }

    /**
     * Public entry point; loads the plain instance and hands over to the protected overload, which
     * does the checks and the runtime call.
     */
    @Override
    public boolean suspendActivity(SessionToken parentSession, EBPInstanceReference activity, boolean waitForAcknowledgement, boolean propagate)
        throws InvalidActivityStateException {

        super.sessionActive(parentSession);
        try {
            SessionToken subSession = this.executionManager.subSession(parentSession);

            Instance inst = getInstanceManager().getInstance(subSession, activity.getInstanceID());
            return suspendActivity(subSession, inst, activity, waitForAcknowledgement, propagate);
        }
        finally {

            super.sessionFinished(parentSession);
        }
    }

    /**
     * Returns true only when waitForAcknowledgement is set and the activity's termination latch is
     * counted down within the abortion timeout; otherwise it returns false, including every call
     * without waiting. Throws InvalidActivityStateException when the reference or the activity
     * state does not allow suspension or no runtime manager is found.
     */
    protected boolean suspendActivity(SessionToken parentSession, Instance instance, EBPInstanceReference activity, boolean waitForAcknowledgement,
        boolean propagate) throws InvalidActivityStateException {

        // The reference is checked against the manager's merged URIs and the instance before any
        // runtime manager is contacted.
        ActivityExecutionTools.checkEBPInstanceReference(activity, this.executionManager.getMergedUris(), instance);
        ActivityExecutionTools.checkActivityForSuspension(instance, activity, this.logger, true);

        boolean ret = false;
        SessionToken privSession = this.executionManager.privilegedSubSession(parentSession);
        SessionToken subSession = this.executionManager.subSession(privSession);
        RuntimeManager runtimeManager = this.executionManager.getRuntimeManager(subSession, activity);

        // A null runtime manager means the activity cannot be addressed, so suspension is refused
        // rather than silently ignored.
        if (runtimeManager == null) {
            String msg = String.format("Activity cannot be suspended since the runtime manager cannot be determined. Are you sure the "
                + "activity of node '%s' of instance '%s' is still running?", activity.getNodeID(), activity.getInstanceID());
            throw new InvalidActivityStateException(msg);
        }

        if (waitForAcknowledgement) {
            try {
                // The latch is fetched before the suspend request is sent, so a termination
                // signalled while the request is in progress is still caught by the await.
                CountDownLatch waitLatch = this.terminationSignalling.getFlagForActivityTermination(activity);
                runtimeManager.getExecutionControlManager().suspendActivity(subSession, activity, propagate);

                // await returns false when the timeout elapses first; resetActivity uses that
                // false to fall back to aborting.
                ret = waitLatch.await(this.executionManager.getAbortionTimeout(), TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ie) {
                // The interrupt flag is restored and the method returns false, as if no
                // acknowledgement had come.
                Thread.currentThread().interrupt();
            }
        }
        else {
            // Fire-and-forget: the request is sent and false is returned without knowing the
            // outcome.
            runtimeManager.getExecutionControlManager().suspendActivity(subSession, activity, propagate);
        }

        return ret;
    }

    /**
     * Full reset: neither the previous savepoint nor an explicit savepoint is used, so written
     * values of the iteration are dropped and the node returns to a not-activated state.
     */
    @Override
    public void resetActivity(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset)
        throws InvalidActivityStateException, InvalidInstanceStateException {

        resetActivity(parentSession, activity, forceReset, false, null);
    }

    /**
     * Resets back to the savepoint chosen from the activity's savepoint list and returns its name,
     * or null when no savepoint applied and a full reset was done.
     */
    @Override
    public String resetToPrevSavepoint(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset)
        throws InvalidActivityStateException, InvalidInstanceStateException {

        return resetActivity(parentSession, activity, forceReset, true, null);
    }

    /**
     * Resets back to the named savepoint; a null name behaves like the full reset.
     */
    @Override
    public void resetActivity(SessionToken parentSession, EBPInstanceReference activity, boolean forceReset, String savepoint)
        throws InvalidActivityStateException, InvalidInstanceStateException {

        resetActivity(parentSession, activity, forceReset, false, savepoint);
    }

    /**
     * Runs in two locked phases. Phase one validates the instance and activity under lock, reads
     * the node state and assigned runtime managers and resolves the savepoint. Unlocked, a running
     * activity is then reset, suspended or aborted on its runtime manager. Phase two relocks,
     * rechecks, drops written data values, updates node state, agents and attributes, logs the
     * reset, stores the instance and finally fires a state-change event. Returns the savepoint
     * used, which may be null.
     */
    protected String resetActivity(SessionToken session, EBPInstanceReference activity, boolean forceReset, boolean prevSp, String savepoint)
        throws InvalidActivityStateException, InvalidInstanceStateException {

        super.sessionActive(session);
        try {
            // The resetting agent is fetched only for the error message when the history entry
            // cannot be written.
            QualifiedAgent resettingAgent = this.executionManager.getTopLevelAgent(session);

            SessionToken privSession = this.executionManager.privilegedSubSession(session);

            UUID instanceId = activity.getInstanceID();
            int nodeId = activity.getNodeID();

            // checks about state of instance and activity are made at this place
            ExecutableInstance instance;
            try {
                // Lock failures are turned into the exception produced by the shared wrapping
                // helper, naming the operation, node and instance.
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceId);
            }
            catch (LockException e1) {
                throw ActivityExecutionTools.wrapLockException(e1, "reset activity", nodeId, instanceId);
            }

            NodeState nodeState;
            URI[] rtMgr;
            try {
                SessionToken subSession = this.executionManager.subSession(privSession);
                InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceId);
                ActivityExecutionTools.checkEBPInstanceReference(activity, this.executionManager.getMergedUris(), instance);
                // Suspended or softly suspended instances may be reset; any other status must pass
                // the running check.
                if (instanceStatus.getExecutionStatus() != InstanceExecutionStatus.IE_SOFTLY_SUSPENDED
                    && instanceStatus.getExecutionStatus() != InstanceExecutionStatus.IE_SUSPENDED) {
                    ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Resetting", nodeId, instanceId, this.logger);
                }
                // forceReset is passed negated to the hard-reset check.
                ActivityExecutionTools.checkActivityForHardReset(instance, activity, this.logger, !forceReset);

                // The node state and runtime manager URIs are read while locked, because the
                // runtime side is contacted after the lock is released.
                nodeState = instance.getNodeState(nodeId);
                rtMgr = instance.getAssignedRuntimeManager(nodeId);

                // if we have to reset to the previous savepoint, we determine the savepoint to reset to here
                if (prevSp) {
                    subSession = this.executionManager.subSession(privSession);

                    List<String> sps = getSavepoints(subSession, activity);
                    // Worked example with savepoints [a, b, c]: a node not suspended resets to c,
                    // the latest one; a suspended node resets to b, since c is presumably where it
                    // is resting. A suspended node with only [a] keeps savepoint as passed in,
                    // which is null from resetToPrevSavepoint, so a full reset follows.
                    if (sps.size() > 0) {
                        if (NodeState.NS_SUSPENDED != nodeState && NodeState.NS_SUSPENDED_SUPPR != nodeState) {
                            savepoint = sps.get(sps.size() - 1);
                        }
                        else {
                            if (sps.size() > 1) {
                                savepoint = sps.get(sps.size() - 2);
                            }
                        }
                    }
                }
            }
            finally {
                try {
                    // The unlock runs even when a check above throws; an unlock failure becomes an
                    // InternalServiceException.
                    getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
                }
                catch (LockException le) {
                    String msg = "activityReset: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                    msg = String.format(msg, instance.getID());
                    throw new InternalServiceException(msg);
                }
            }

            Instance inst = instance;

            // a running activity is reset, suspended or aborted while the instance is not locked
            SessionToken subSession;
            // Only a running node needs its runtime side stopped first; nodes in other states go
            // straight to phase two.
            if (NodeState.NS_RUNNING == nodeState) {
                long errorCode = 4;
                String errorMessage = "Resetting the activity.";

                subSession = this.executionManager.subSession(privSession);
                activity.setRuntimeManagerURIs(rtMgr);
                // A node that already has LWP instance IDs is aborted at once, with no reset or
                // suspend attempt.
                if (null != inst.getNodeLWPInstanceID(nodeId) && !inst.getNodeLWPInstanceID(nodeId).isEmpty()) {
                    abortActivity(subSession, inst, activity, errorMessage, errorCode, forceReset, true);
                }
                else {
                    // try resetting first, then suspending, and abort only if neither responded
                    try {
                        ExecutableBusinessProcess ebp = inst.getTemplate().getNode(nodeId).getExecutableBusinessProcess();
                        ExecutionControlProperties ecp = ebp.getExecutionControlProperties();
                        boolean responded = false;
                        // An in-place reset on the runtime manager is tried only for a full reset
                        // (no savepoint) of an activity whose execution control properties declare
                        // it resettable.
                        if (null == savepoint && ecp.isResettable()) {
                            RuntimeManager runtimeManager = this.executionManager.getRuntimeManager(subSession, activity);
                            if (null == runtimeManager) {
                                String msg = "Activity cannot be reset since the runtime manager cannot "
                                    + "be determined. Are you sure the activity of node '%s' of instance "
                                    + "'%s' is still running?";
                                msg = String.format(msg, activity.getNodeID(), activity.getInstanceID());
                                throw new InvalidActivityStateException(msg);
                            }
                            try {
                                CountDownLatch waitLatch = this.terminationSignalling.getFlagForActivityTermination(activity);
                                runtimeManager.getExecutionControlManager().resetActivity(subSession, activity);
                                // responded is true only if the activity reported termination
                                // within the abortion timeout.
                                responded = waitLatch.await(this.executionManager.getAbortionTimeout(), TimeUnit.MILLISECONDS);
                            }
                            catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        // Suspension is tried only if reset did not respond in time and the
                        // activity is suspensible; it waits and propagates.
                        if (!responded && ecp.isSuspensible()) {
                            responded = suspendActivity(subSession, inst, activity, true, true);
                        }
                        // Abort is the final step, so a running activity is always reset,
                        // suspended or aborted before phase two.
                        if (!responded) {
                            try {
                                abortActivity(subSession, inst, activity, errorMessage, errorCode, forceReset, true);
                            }
                            catch (InvalidActivityStateException iaseAb) {
                                throw iaseAb;
                            }
                        }
                    }
                    catch (InvalidActivityStateException iase) {
                        // Any InvalidActivityStateException from the attempts above, including a
                        // missing runtime manager, also ends in an abort; an exception from that
                        // abort reaches the caller.
                        try {
                            abortActivity(subSession, inst, activity, errorMessage, errorCode, forceReset, true);
                        }
                        catch (InvalidActivityStateException iaseAb) {
                            throw iaseAb;
                        }
                    }
                    catch (RuntimeException re) {
                        // Unexpected runtime errors from the reset or suspend attempt also lead to
                        // an abort.
                        try {
                            abortActivity(subSession, inst, activity, errorMessage, errorCode, forceReset, true);
                        }
                        catch (InvalidActivityStateException iaseAb) {
                            throw iaseAb;
                        }
                    }
                }
            }

            boolean successful;
            NodeState newState;
            try {
                // The instance is loaded again under a new lock, since it may have changed while
                // unlocked and the earlier object is out of date.
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceId);
                successful = false;
                newState = null;
            }
            catch (LockException le) {
                throw ActivityExecutionTools.wrapLockException(le, "reset activity, re-get instance", nodeId, instanceId);
            }

            try {

                // checks about state of instance and activity are made with new instance and locked
                subSession = this.executionManager.subSession(privSession);
                InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceId);
                ActivityExecutionTools.checkEBPInstanceReference(activity, this.executionManager.getMergedUris(), instance);
                if (instanceStatus.getExecutionStatus() != InstanceExecutionStatus.IE_SOFTLY_SUSPENDED
                    && instanceStatus.getExecutionStatus() != InstanceExecutionStatus.IE_SUSPENDED) {
                    ActivityExecutionTools.checkIsInstanceRunning(instanceStatus, "Resetting", nodeId, instanceId, this.logger);
                }
                // The post-reset check validates the activity against the freshly loaded instance.
                ActivityExecutionTools.checkActivityAfterReset(instance, activity, this.logger);

                subSession = this.executionManager.subSession(privSession);
                DataManager dataManager = this.executionManager.getResolvedDataManager(subSession, instanceId);
                ProcessAwareAccess paa = dataManager.getProcessAwareAccess();

                // The node state is read again here, because handling the running activity may
                // have changed it; this value is passed to adaptStateAfterResetted.
                nodeState = instance.getNodeState(nodeId);

                // Without a savepoint all values written by this node iteration are dropped; with
                // one only values written after that savepoint are dropped.
                if (null == savepoint) {
                    paa.dropWrittenValues(subSession, instance, nodeId, activity.getNodeIteration());
                }
                else {
                    paa.dropWrittenValuesBackTo(subSession, instance, nodeId, activity.getNodeIteration(), savepoint);
                }

                // now we have to determine whether we have to reset the successor nodes as well. This is the case when
                // this node wrote the activity performing agent. So as first, we check whether this node writes the
                // data element PERFORMING_AGENT_ID and then we check the successor activities which read this data
                // element
                Template template = instance.getTemplate();
                Node tempNode = template.getNode(nodeId);
                // Integer.MIN_VALUE is the no-connector result: the node has no system-write
                // connector for the performing agent ID, so no successor needs clearing.
                int connectorID = tempNode.getConnector(SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(), AccessType.SYSTEM_WRITE);

                if (Integer.MIN_VALUE != connectorID) {
                    DataElement dataElement = template.getDataElement(nodeId, connectorID);
                    int[] successors = template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_READ);
                    for (int succNodeID : successors) {
                        Node node = template.getNode(succNodeID);

                        // Successors that read the performing agent ID and are auto-start enabled
                        // lose their runtime manager and performing agent, so they are reassigned
                        // based on the new agent.
                        if (node.isAutoStartEnabled()) {
                            instance.setAssignedRuntimeManager(succNodeID, null);
                            instance.setPerformingAgent(succNodeID, null);
                        }
                    }
                }

                // Log the activity reset
                subSession = this.executionManager.subSession(privSession);
                long timestamp = System.currentTimeMillis();
                // A failure to write the history entry is only logged as SEVERE; the reset itself
                // carries on.
                try {
                    this.executionManager.getExecutionHistory(subSession, instance.getID()).getWriteAccess()
                        .logNodeResetHard(subSession, timestamp, instance, nodeId, activity.getNodeIteration(), savepoint);
                }
                catch (DataSourceException ex) {
                    String msg = "The node reset could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), "
                        + "Iteration(%s), StateChange(%s), PerformingAgentID(%s), Performing AgentOrgPositionID(%s), ResettingAgentID(%s), "
                        + "Resetting AgentOrgPositionID(%s)]";
                    QualifiedAgent qa = instance.getPerformingAgent(nodeId);
                    msg = String.format(msg, timestamp, instanceId, nodeId, activity.getNodeIteration(), StateChange.NODE_RESET_HARD,
                        qa.getAgentID(), qa.getOrgPositionID(), resettingAgent.getAgentID(), resettingAgent.getOrgPositionID());
                    this.logger.log(Level.SEVERE, msg, ex);
                }

                // if the only control predecessor is a deferred XOR split, the node gets a suppressed state
                int[] pred = template.getPredByEdgeType(nodeId, EdgeType.ET_CONTROL);

                // Example: control predecessors [7] where node 7 is a deferred XOR split gives
                // suppress true; two predecessors, or one that is not a deferred XOR split, give
                // false.
                boolean suppress = (pred.length == 1 && NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(pred[0]));

                QualifiedAgent assignedAgent;
                // Resetting to a savepoint leaves the node suspended (or suspended-suppressed) and
                // keeps its performing agent, who can resume from the savepoint.
                if (null != savepoint) {
                    if (suppress) {
                        instance.setNodeState(nodeId, NodeState.NS_SUSPENDED_SUPPR);
                    }
                    else {
                        instance.setNodeState(nodeId, NodeState.NS_SUSPENDED);
                    }

                    assignedAgent = instance.getPerformingAgent(nodeId);
                }
                else {
                    if (suppress) {
                        instance.setNodeState(nodeId, NodeState.NS_ACTIVATED_SUPPR);
                    }
                    else {
                        instance.setNodeState(nodeId, NodeState.NS_NOT_ACTIVATED);
                    }

                    // A full reset clears the performing agent and removes all LWP instance IDs of
                    // the node.
                    assignedAgent = null;
                    instance.setPerformingAgent(nodeId, null);

                    if (null != instance.getNodeLWPInstanceID(nodeId)) {
                        // The IDs are copied into a new set first, so the loop iterates over a
                        // snapshot while removeNodeLWPInstanceID changes the instance.
                        Set<UUID> subInstanceIDs = new HashSet<UUID>(instance.getNodeLWPInstanceID(nodeId));
                        for (UUID subInstanceID : subInstanceIDs) {
                            instance.removeNodeLWPInstanceID(nodeId, subInstanceID);
                        }
                    }
                }

                // In both branches the node loses its runtime manager assignment and its
                // enquiries.
                instance.setAssignedRuntimeManager(nodeId, null);
                instance.dropEnquiries(nodeId);

                // remove auto-start enqueued time if set
                String key = String.format("%s.%s", "AutoStartTime", nodeId);
                // The key is the node ID prefixed by "AutoStartTime.", e.g. "AutoStartTime.12" for
                // node 12.
                if (null != instance.getUserAttributeValue(key)) {
                    instance.removeUserAttributeValue(key);
                }

                subSession = this.executionManager.subSession(privSession);
                // The instance-level state is adapted with the assigned agent (null on a full
                // reset) and the node state read after relocking.
                newState = this.instanceExecution.adaptStateAfterResetted(subSession, instance, activity, assignedAgent, nodeState);

                subSession = this.executionManager.subSession(privSession);
                getInstanceManager().setExecutableInstance(subSession, instance);
                // Set only after the instance has been stored, so the event below fires only for a
                // stored reset.
                successful = true;

            }
            catch (LockException le) {
                // A LockException here means the instance could not be stored; the reset is
                // aborted with an InternalServiceException.
                String msg =
                    "resetActivity: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting reset of activity '%2$s'.";
                msg = String.format(msg, instance.getID(), activity);
                this.logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            }
            finally {
                try {
                    // The second lock is released by instance ID whether phase two succeeded or
                    // threw.
                    getInstanceManager().unlockExecutableInstance(privSession, instanceId);
                }
                catch (LockException le) {
                    String msg = "resetActivity: Cannot unlock the instance '%1$s' for execution." + " Another method may have unlocked it.";
                    msg = String.format(msg, instanceId);
                    this.logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }

            // now do inform about state change.
            inst = instance;
            // The event goes out after unlocking, so listeners can access the instance without
            // waiting on this lock.
            if (successful) {
                subSession = this.executionManager.subSession(privSession);
                ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst, newState, this.logger);
            }

            // Savepoint actually used; null means a full reset was done.
            return savepoint;
        }
        finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Locks the instance, points the activity reference at the runtime managers currently assigned
     * to its node, and delegates to the protected abort. Throws InvalidActivityStateException when
     * the activity cannot be aborted.
     */
    @Override
    public void abortActivity(SessionToken parentSession, EBPInstanceReference activity, String errorMessage, long errorCode, boolean force,
        boolean propagate) throws InvalidActivityStateException {

        super.sessionActive(parentSession);
        try {
            SessionToken lockingSession = this.executionManager.subSession(parentSession);

            UUID instanceID = activity.getInstanceID();
            // Tracks whether the lock was obtained, so the finally block unlocks only a lock this
            // call holds.
            boolean locked = false;
            try {

                ExecutableInstance instance = getInstanceManager().getAndLockInstanceForExecution(lockingSession, instanceID);
                locked = true;

                // the activity is addressed via the runtime managers currently assigned to its node
                activity.setRuntimeManagerURIs(instance.getAssignedRuntimeManager(activity.getNodeID()));

                SessionToken subSession = this.executionManager.subSession(lockingSession);
                // The lock is held across the whole abort, including any direct failure of the
                // activity.
                abortActivity(subSession, instance, activity, errorMessage, errorCode, force, propagate);
            }
            catch (LockException e) {
                throw ActivityExecutionTools.wrapLockException(e, "abort activity", activity.getNodeID(), instanceID);
            }
            finally {

                try {
                    // On a failed lock nothing is unlocked and only the wrapped lock exception
                    // reaches the caller.
                    if (locked) {
                        getInstanceManager().unlockExecutableInstance(lockingSession, instanceID);
                    }
                }
                catch (LockException le) {

                    String msg = String.format(
                        "abortActivity: Cannot unlock the instance '%1$s' for execution." + " Another method may have unlocked it.",
                        instanceID);
                    this.logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }
        }
        finally {

            super.sessionFinished(parentSession);
        }
    }

    /**
     * Caller must have set the runtime manager URIs on the reference. Asks the runtime manager to
     * abort; when it is missing, unreachable or rejects the activity, the activity is failed
     * directly unless its node is suspended. With force the abortion timeout is passed to the
     * runtime manager, otherwise 0.
     */
    protected void abortActivity(SessionToken parentSession, Instance instance, EBPInstanceReference activity, String errorMessage, long errorCode,
        boolean force, boolean propagate) throws InvalidActivityStateException {

        SessionToken privSession = this.executionManager.privilegedSubSession(parentSession);

        SessionToken subSession = this.executionManager.subSession(privSession);
        ActivityExecutionTools.checkEBPInstanceReference(activity, this.executionManager.getMergedUris(), instance);
        // Both checks run before any runtime call and may throw InvalidActivityStateException to
        // the caller.
        ActivityExecutionTools.checkActivityForAbortion(instance, activity, this.logger);

        String logMsg = null;
        String state = null;
        try {

            RuntimeManager runtimeManager = this.executionManager.getRuntimeManager(subSession, activity);
            if (null != runtimeManager) {
                // Example: with force and an abortion timeout of 5000, the runtime manager
                // receives 5000; without force it receives 0.
                runtimeManager.getExecutionControlManager().abortActivity(subSession, activity, force ? this.executionManager.getAbortionTimeout() : 0,
                    propagate);
            }
            else {
                // A null runtime manager is handled like one that no longer knows the activity.
                logMsg = "The runtime manager for the activity '%s' cannot be determined. "
                    + "Obviously it does not execute the activity any more, setting the activity to failed.";
                state = "ADEPT2:ExecutionManager:ExecutionControlManager:RuntimeManagerActivityUnknown";
            }
        }
        catch (ServiceConnectionException sce) {
            logMsg = "The runtime manager for the activity '%s' is unreachable, setting the activity to failed.";
            state = "ADEPT2:ExecutionManager:ExecutionControlManager:RuntimeManagerUnreachable";

        }
        catch (IllegalArgumentException iae) {

            // This catch must precede the RuntimeException catch, because IllegalArgumentException
            // is a subclass and Java rejects a catch made unreachable by its superclass.
            logMsg = "The runtime manager for the activity '%s' does not execute the activity any more or is not available, "
                + "setting the activity to failed.";
            state = "ADEPT2:ExecutionManager:ExecutionControlManager:RuntimeManagerActivityUnknown";
        }
        // any other runtime problem is treated like an unreachable runtime manager
        catch (RuntimeException re) {

            logMsg = "The runtime manager for the activity '%s' cannot be determined or cannot be reached or is not "
                + "available any more, setting the activity to failed.";
            state = "ADEPT2:ExecutionManager:ExecutionControlManager:RuntimeManagerUnreachable";
        }

        // logMsg is set only when the runtime manager could not be used; a successful abort
        // request leaves it null and nothing more happens here.
        if (null != logMsg) {
            NodeState nodeState = instance.getNodeState(activity.getNodeID());
            // A suspended node is left untouched, so a suspended activity is not turned into a
            // failed one by a failed abort.
            if (NodeState.NS_SUSPENDED != nodeState) {
                this.logger.info(String.format(logMsg, activity));
                failDirectly(subSession, instance, activity, errorMessage, state, errorCode);
            }
        }
    }

    /**
     * Marks the activity failed without contacting its runtime manager, reporting the node's
     * current data container with the error message, state string and error code to the activity
     * termination handler.
     */
    protected void failDirectly(SessionToken parentSession, Instance instance, EBPInstanceReference activity, String errorMessage, String state,
        long errorCode) throws InvalidActivityStateException {

        SessionToken subSession = this.executionManager.subSession(parentSession);
        ProcessAwareAccess paa = this.executionManager.getResolvedDataManager(subSession, activity.getInstanceID()).getProcessAwareAccess();
        // The data container is read from the process-aware access of the data manager resolved
        // for the activity's instance.
        DataContainer dataContainer = paa.getDataContainer(subSession, instance, activity.getNodeID());

        subSession = this.executionManager.subSession(parentSession);
        // Routing through activity termination lets the normal failure handling, and any latch
        // waiting on this activity, see the failure.
        this.executionManager.getActivityTermination().activityFailed(subSession, activity, dataContainer, errorMessage, state, errorCode);
    }

    /**
     * Resolves the update manager from the parent for the given session; used to fire activity
     * state-change events.
     */
    protected UpdateManager getUpdateManager(SessionToken session) {
        return this.executionManager.getUpdateManager(session);
    }

    /**
     * Resolved through the process manager on every call rather than cached in a field.
     */
    protected InstanceManager getInstanceManager() {
        return this.executionManager.getProcessManager().getInstanceManager();
    }
}
