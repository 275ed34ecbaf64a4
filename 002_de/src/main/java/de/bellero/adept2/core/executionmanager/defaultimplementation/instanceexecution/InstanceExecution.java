package de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityActivation;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityExecutionTools;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.StartEndNodeHandling;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceExecutionTools;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceNotificationManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * This is the most extensive class of the default Instance Execution
 * implementation. It is responsible for reactions to the different cases an
 * activated, a finished, a suspended, or a failed activity can cause in the
 * instance it is part of and calls the appropriate actions for it. Moreover, it
 * handles the activation of the start node and the consistency checks and
 * rescheduling of instances.
 */
public class InstanceExecution extends InstanceProceeding {
	protected final boolean						extConsChecks;
	protected ActivityExecutionControl			activityExecution;
	protected StartEndNodeHandling				startEndNodeHandling;
	protected InstanceControl					instanceControl;
	protected InstanceNotificationManager		instanceNotificationManager;

	/**
	 * Creates a new instance execution object and injects the given parameters. The
	 * init(...) method must be called afterwards to finalise the initialisation of
	 * the execution manager.
	 * 
	 * @param executionManager
	 *            The parent execution manager.
	 * @param worklistAccess
	 *            The worklist access to interact with the worklist management.
	 * @param extConsChecks
	 *            Specifies whether to perform extended consistency checks
	 *            regardless the instance's activation parameters
	 */
	public InstanceExecution(DefaultExecutionManager executionManager, WorklistAccess worklistAccess,
			boolean extConsChecks) {
		// Declares the DataManager as a needed service; no other service names are given.
		super(new String[0], new String[] { "DataManager" }, executionManager, worklistAccess);
		this.extConsChecks = extConsChecks;
	}

	/**
	 * Sets the remaining necessary managers after the default instance execution has
	 * been initialised.
	 * 
	 * @param activityActivation
	 *            The activity activation component.
	 * @param activityExecution
	 *            The activity execution component.
	 * @param startEndNodeHandling
	 *            The start and end node handling component.
	 * @param instanceControl
	 *            The instance control component.
	 * @param instanceNotificationManager
	 *            The instance notification manager component.
	 * @param nodeExecutor
	 *            The agent executing the nodes.
	 * @param executorService
	 *            The instance executor thread pool.
	 * @throws AbortServiceException
	 *             If the service must be aborted due to a fatal error.
	 */
	public void init(ActivityActivation activityActivation, ActivityExecutionControl activityExecution,
			StartEndNodeHandling startEndNodeHandling, InstanceControl instanceControl,
			InstanceNotificationManager instanceNotificationManager, QualifiedAgent nodeExecutor,
			ExecutorService executorService) throws AbortServiceException {
		// The superclass is initialised first; the fields set after it are used only by this
		// class.
		super.init(activityActivation, nodeExecutor, executorService);
		this.activityExecution = activityExecution;
		this.startEndNodeHandling = startEndNodeHandling;
		this.instanceControl = instanceControl;
		this.instanceNotificationManager = instanceNotificationManager;
	}

	/**
	 * Activates the start node of the given executable instance and returns a
	 * runnable which triggers the execution of the start node by calling
	 * {@link StartEndNodeHandling#executeStartActivity}.
	 * 
	 * @param parentSession
	 *            The threads session token.
	 * @param executionContext
	 *            The execution context of this instance.
	 * @param instance
	 *            The executable instance that is to be started.
	 * @param rtMgr
	 *            An array of runtime managers each at least one runtime manager that
	 *            can execute the activity. The empty array indicates that this
	 *            parameter can be neglected).
	 * @return The the Runnable that executes the start node. The sessions consumed
	 *         by this call are no longer needed after return.
	 */
	public Runnable activateStartNode(final SessionToken parentSession, final ExecutionContext executionContext,
			final ExecutableInstance instance, final URI[] rtMgr) {

		super.sessionActive(parentSession);
		try {
			SessionToken subSession = executionManager.subSession(parentSession);
			UUID instanceID = instance.getID();
			Node startNode = instance.getTemplate().getStartNode();
			int startNodeID = startNode.getID();
			// Integer.MIN_VALUE is passed as the predecessor argument, marking that the start node
			// has no predecessor.
			activateNode(subSession, instance, startNodeID, Integer.MIN_VALUE, null);

			final EBPInstanceReference startActivity = executionManager.getProcessModelFactory()
					.createEBPInstanceReference(EBPType.NULL, instanceID, instance.getLogID(),
							instance.getBaseTemplateID(), startNodeID, instance.getNodeIteration(startNodeID),
							getURIs());
			// A separate new session is created for the returned runnable, since the parent
			// session is finished when this method returns and the runnable may run later.
			final SessionToken startToken = executionManager.newSession(parentSession);

			return new Runnable() {

				@Override
				public void run() {
					try {
						startEndNodeHandling.executeStartActivity(startToken, parentSession, rtMgr, startActivity,
								executionContext.getExecutionMode(), executionContext.getDataContainer());
					} catch (InvalidActivityStateException e) {
						String errorMessage = "Cannot execute the start node of instance '%s' even though the instance was just started.";
						errorMessage = String.format(errorMessage, instance.getID());
						logger.log(Level.SEVERE, errorMessage, e);
					}
				}
			};
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Called after an activity has been finished. Resets the other nodes of the
	 * decision group of the activity. If the end node of the template has been
	 * reached,
	 * {@link InstanceNotificationManager#instanceFinished}
	 * will be called to finish the instance. Otherwise, the instance is proceeded
	 * from the finished node.
	 * 
	 * @param parentSession
	 *            The session token of the requesting thread.
	 * @param instance
	 *            The parent instance of the activity being executed.
	 * @param activity
	 *            The activity reference of the finished activity.
	 * @throws LockException
	 *             If the execution lock is not available.
	 */
	public void afterFinished(SessionToken parentSession, final ExecutableInstance instance,
			EBPInstanceReference activity) throws LockException {
		super.sessionActive(parentSession);
		try {
			NodeState nodeState = instance.getNodeState(activity.getNodeID());
			// Enquired counts as finished here, so enquiring activities also release their
			// decision group and proceed the instance.
			if (!(nodeState.equals(NodeState.NS_COMPLETED) || nodeState.equals(NodeState.NS_ENQUIRED))) {
				String msg = "The node '%1$s' of instance '%2$s' should be in state  NS_COMPLETED "
						+ "or NS_ENQUIRED for finishing but it is in state %3$s. This is a serious problem "
						+ "because the complete instance is in an inconsistent state!";
				msg = String.format(msg, activity.getNodeID(), instance.getID(), nodeState.name());
				this.logger.severe(msg);
				throw new InternalServiceException(msg);
			}

			SessionToken subSession = executionManager.subSession(parentSession);
			// Siblings in the decision group are reset before proceeding, so that the not-chosen
			// branches stop being offered.
			resetDecisionGroup(subSession, instance, activity.getNodeID());

			// check whether end node has been reached
			if (activity.getNodeID() == instance.getTemplate().getEndNode().getID()) {
				DataManager dataManager = getDataManager(subSession, instance.getID());
				final DataContainer instDc = dataManager.retrieveInstanceDataContainer(subSession, instance);

				try {
					subSession = executionManager.subSession(parentSession);
					instanceNotificationManager.instanceFinished(subSession, instance, instDc);
				} catch (InvalidInstanceStateException iise) {
					this.logger.log(Level.SEVERE, "Could not finish activity since instance was in wrong state.",
							iise);
				}
			} else {
				subSession = executionManager.subSession(parentSession);
				proceedProcessInstance(subSession, instance.getID(), activity.getNodeID(), false);
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Called upon suspension of an activity. Enables the decision group and thus
	 * may reactivate previously suppressed activities.
	 * 
	 * @param parentSession
	 *            The session token of the requesting thread.
	 * @param instance
	 *            The parent instance of the activity being executed.
	 * @param activity
	 *            The activity reference of the suspended activity.
	 * @param dataContainer
	 *            The data container of the activity.
	 * @param savepoint
	 *            The name of a savepoint that can be used for returning to the state
	 *            at that time, currently unused.
	 */
	public void afterSuspended(SessionToken parentSession, ExecutableInstance instance, EBPInstanceReference activity,
			DataContainer dataContainer, String savepoint) {
		super.sessionActive(parentSession);
		try {

			SessionToken subSession = executionManager.subSession(parentSession);
			NodeState nodeState = instance.getNodeState(activity.getNodeID());
			// Only a node that is really suspended may re-enable its decision group; any other
			// state is treated as a corrupt instance.
			if (!nodeState.equals(NodeState.NS_SUSPENDED)) {
				String msg = "The node '%1$s' of instance '%2$s' should be in state NS_SUSPENDED "
						+ "for being suspended finishing but it is in state %3$s. This is a serious problem "
						+ "because the complete instance is in an inconsistent state!";
				msg = String.format(msg, activity.getNodeID(), instance.getID(), nodeState.name());
				this.logger.severe(msg);
				throw new InternalServiceException(msg);
			}

			enableDecisionGroup(subSession, instance, activity.getNodeID());

		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Called upon reset of an activity. Adapts the state of the activity and its
	 * worklist items depending on whether it is assigned to an agent and whether it
	 * has to stay suppressed due to a running sibling in its decision group. If it
	 * is not assigned (and not the start node), the instance is proceeded from its
	 * predecessor.
	 * 
	 * @param parentSession
	 *            The session token of the requesting thread.
	 * @param inst
	 *            The parent instance of the node.
	 * @param activity
	 *            The activity reference whose state is adapted.
	 * @param assignedAgent
	 *            The agent the reset node is assigned to.
	 * @param prevState
	 *            The previous state of the activity.
	 * @return The new state of the activity.
	 */
	public NodeState adaptStateAfterResetted(SessionToken parentSession, ExecutableInstance inst,
			EBPInstanceReference activity, QualifiedAgent assignedAgent, NodeState prevState) {
		super.sessionActive(parentSession);
		try {
			int nodeId = activity.getNodeID();
			NodeState ret = inst.getNodeState(nodeId);
			SessionToken subSession = executionManager.subSession(parentSession);
			boolean staySuppressed = staySuppressedAfterReset(subSession, inst, nodeId);

			// An assigned node that need not stay suppressed gets its work item back; a
			// suspended-suppressed node becomes plain suspended first.
			if (null != assignedAgent && staySuppressed == false) {
				// make it newly available or even running again, if it was running...
				if (NodeState.NS_SUSPENDED_SUPPR == ret) {
					ret = NodeState.NS_SUSPENDED;
					inst.setNodeState(nodeId, ret);
				}
				// Nodes that were running, suspended or selected, or failed while now suspended or
				// selected, still have a work item that is only reassigned; all others get a new
				// one.
				if (NodeState.NS_RUNNING == prevState || NodeState.NS_SUSPENDED == prevState
						|| NodeState.NS_SELECTED == prevState
						|| (NodeState.NS_FAILED == prevState && (NodeState.NS_SUSPENDED == ret
								|| NodeState.NS_SELECTED == ret))) {
					worklistAccess.assignAndUpdateActivity(subSession, activity, ret, assignedAgent);
				} else {
					WorklistData data = getWorklistData(subSession, inst, nodeId);
					worklistAccess.addAndAssignActivity(subSession, data.ebpInstance, ret, false, activity,
							data.resolvingNode.getStaffAssignmentRule(), assignedAgent);
				}
			} else {
				subSession = executionManager.subSession(parentSession);
				// The suppress call uses the parent session, not the sub-session made just above.
				worklistAccess.suppressActivity(parentSession, activity);

				// An unassigned node other than the start node is re-triggered by proceeding from
				// its first control-flow predecessor.
				if (null == assignedAgent && inst.getTemplate().getStartNode().getID() != nodeId) {
					// Only the first control predecessor is used; an array with no entries would
					// throw here.
					int pred = inst.getTemplate().getPredByEdgeType(nodeId, EdgeType.ET_CONTROL)[0];
					proceedProcessInstance(subSession, inst.getID(), pred, true);
				}
			}
			return ret;
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Checks whether the activity must stay suppressed after reset as consequence of
	 * a running sibling in its decision group.
	 * 
	 * @param session
	 *            The session token.
	 * @param inst
	 *            The parent instance of the node.
	 * @param nodeId
	 *            The ID of the activity.
	 * @return The {@code true}, if the activity must stay suppressed, and
	 *         {@code false} otherwise.
	 */
	private boolean staySuppressedAfterReset(SessionToken session, ExecutableInstance inst, int nodeId) {

		// Defaults to true, so nodes of instances that are not running always stay suppressed.
		boolean ret = true;
		InstanceStatus instStatus = getInstanceManager().getInstanceStatus(session, inst.getID());
		if (InstanceExecutionStatus.IE_RUNNING == instStatus.getExecutionStatus()) {
			int runningSibling = Integer.MIN_VALUE;

			// Determine runningSibling.
			Template templ = inst.getTemplate();
			int[] predIds = templ.getPredByEdgeType(nodeId, EdgeType.ET_CONTROL);
			// Only nodes with exactly one control predecessor that is a deferred XOR split belong
			// to a decision group.
			if (1 == predIds.length && NodeType.NT_DFRD_XOR_SPLIT == templ.getNodeType(predIds[0])) {
				int[] siblings = templ.getSuccByEdgeType(predIds[0], EdgeType.ET_CONTROL);
				for (int sibl : siblings) {
					if (NodeState.NS_RUNNING == inst.getNodeState(sibl)) {
						runningSibling = sibl;
						break;
					}
				}
			}
			// Stays suppressed only if another sibling is running; if the node itself is the
			// running sibling, or none runs, it is released.
			ret = Integer.MIN_VALUE != runningSibling && nodeId != runningSibling;
		}
		return ret;
	}

	/**
	 * Called upon failure of an activity. Re-enables the other nodes of the decision
	 * group the activity is part of.
	 * 
	 * @param parentSession
	 *            The session token of the requesting thread.
	 * @param instance
	 *            The parent instance of the activity being executed.
	 * @param activity
	 *            The activity reference of the failed activity.
	 * @param dataContainer
	 *            The data container of the activity.
	 * @param errorCode
	 *            An application specific errorcode to categorize the failure (0 for
	 *            no code at all).
	 * @param state
	 *            The state of the failed activity.
	 * @param errorMessage
	 *            A detailed description of the failure.
	 */
	public void afterFailed(SessionToken parentSession, final ExecutableInstance instance,
			final EBPInstanceReference activity, DataContainer dataContainer, long errorCode, String state,
			String errorMessage) {
		super.sessionActive(parentSession);
		try {
			NodeState nodeState = instance.getNodeState(activity.getNodeID());
			// Unlike the other callbacks this does not log the error before throwing.
			if (!nodeState.equals(NodeState.NS_FAILED)) {
				String msg = "Node was expected to be in state '%s', but was in state '%s'.";
				msg = String.format(msg, NodeState.NS_FAILED, nodeState);
				throw new InternalServiceException(msg);
			}

			SessionToken subSession = executionManager.subSession(parentSession);
			enableDecisionGroup(subSession, instance, activity.getNodeID());

		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Aborts the activities of an instance in {@link NodeState#NS_RUNNING} as well
	 * as suspended (or suspended and suppressed) nodes which are no activities, for
	 * instance subprocesses.
	 * 
	 * @param parentSession
	 *            The session token of the requesting thread.
	 * @param instance
	 *            The parent instance of the activity being aborted.
	 * @param propagate
	 *            Indicates whether to propagate the abort to all currently running
	 *            subprocesses.
	 */
	public void abortRunningActivityInstances(SessionToken parentSession, ExecutableInstance instance,
			boolean propagate) {
		super.sessionActive(parentSession);
		try {
			int[] runnings = instance.getNodesInState(NodeState.NS_RUNNING);
			int[] susp = instance.getNodesInState(NodeState.NS_SUSPENDED);
			int[] suspSuppr = instance.getNodesInState(NodeState.NS_SUSPENDED_SUPPR);
			// Plain suspended and suspended-suppressed nodes are merged so both are checked
			// together.
			int[] suspendeds = new int[susp.length + suspSuppr.length];
			System.arraycopy(susp, 0, suspendeds, 0, susp.length);
			System.arraycopy(suspSuppr, 0, suspendeds, susp.length, suspSuppr.length);

			// Collect all nodes to kill.
			List<Integer> abortNodes = new ArrayList<Integer>(runnings.length + suspendeds.length);
			for (int nodeId : runnings) {
				abortNodes.add(nodeId);
			}
			// Of the suspended nodes only abort those which are no activities.
			Template tmpl = instance.getTemplate();
			for (int nodeId : suspendeds) {
				ExecutableBusinessProcess ebp = tmpl.getNode(nodeId).getExecutableBusinessProcess();
				// Suspended activities are left alone; only suspended non-activities, such as
				// subprocesses, are aborted along with the running nodes.
				if (null != ebp && !(ebp instanceof Activity)) {
					abortNodes.add(nodeId);
				}
			}

			// Perform killing.
			for (int nodeId : abortNodes) {
				ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeId).getExecutableBusinessProcess();
				EBPType ebpType = ProcessModelTools.getEBPType(ebp);

				EBPInstanceReference abortNode = executionManager.getProcessModelFactory()
						.createEBPInstanceReference(ebpType, instance.getID(), instance.getLogID(),
								instance.getBaseTemplateID(), nodeId, instance.getNodeIteration(nodeId), getURIs(),
								instance.getAssignedRuntimeManager(nodeId));
				SessionToken abortSession = executionManager.subSession(parentSession);
				try {
					String msg = "The instance this activity is assigned to was aborted.";
					// Error code 1 is passed as the abort code of every aborted node.
					activityExecution.abortActivity(abortSession, abortNode, msg, 1L, true, propagate);
				} catch (InvalidActivityStateException iase) {
					// An activity that has already failed counts as aborted and is only logged at
					// FINE.
					if (iase.getActivityState() == NodeState.NS_FAILED) {
						String msg = "When aborting the instance '%s' (%s) its running activity '%s' could not be aborted since it is already aborted. This log is just for information purpose.";
						msg = String.format(msg, instance.getName(), instance.getID(), abortNode);
						this.logger.log(Level.FINE, msg, iase);
					} else {
						String msg = "When aborting the instance '%s' (%s) its running activity '%s' could not be aborted. The instance will not be hard aborted.";
						msg = String.format(msg, instance.getName(), instance.getID(), abortNode);
						this.logger.log(Level.WARNING, msg, iase);
					}
				}
			}
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Suspends the activities of an instance in {@link NodeState#NS_RUNNING}.
	 * Returns whether all running activity instances could be suspended.
	 * 
	 * @param parentSession
	 *            The session token of the requesting thread.
	 * @param instance
	 *            The instance whose activities are to be suspended.
	 * @param propagate
	 *            Indicates whether to propagate the suspend to all currently running
	 *            subprocesses as well.
	 * @return {@code true} if all running activity instancess could be suspended,
	 *         {@code false} otherwise.
	 */
	public boolean suspendRunningActivityInstances(SessionToken parentSession, ExecutableInstance instance,
			boolean propagate) {

		boolean ret = true;

		super.sessionActive(parentSession);
		try {

			int[] runnings = instance.getNodesInState(NodeState.NS_RUNNING);
			for (int runningNodeID : runnings) {
				ExecutableBusinessProcess ebp = instance.getTemplate().getNode(runningNodeID)
						.getExecutableBusinessProcess();
				EBPType ebpType = ProcessModelTools.getEBPType(ebp);

				EBPInstanceReference suspendNode = executionManager.getProcessModelFactory()
						.createEBPInstanceReference(ebpType, instance.getID(), instance.getLogID(),
								instance.getBaseTemplateID(), runningNodeID, instance.getNodeIteration(runningNodeID),
								getURIs(), instance.getAssignedRuntimeManager(runningNodeID));

				SessionToken suspendSession = executionManager.subSession(parentSession);
				try {
					// The result is false as soon as one activity could not be suspended; the loop
					// still tries all the others.
					ret &= activityExecution.suspendActivity(suspendSession, suspendNode, true, propagate);
				} catch (InvalidActivityStateException iase) {
					// An activity that is already suspended counts as a success.
					boolean suspended = iase.getActivityState() == NodeState.NS_SUSPENDED
							|| iase.getActivityState() == NodeState.NS_SUSPENDED_SUPPR;
					ret &= suspended;
					if (suspended) {
						String msg = "When suspending the instance '%s' (%s) its running activity '%s' could not be suspended since it is already suspended. This log is just for information purpose.";
						msg = String.format(msg, instance.getName(), instance.getID(), suspendNode);
						this.logger.log(Level.FINE, msg, iase);
					} else {
						String msg = "When suspending the instance '%s' (%s) its running activity '%s' could not be suspended. The instance will not be hard suspended.";
						msg = String.format(msg, instance.getName(), instance.getID(), suspendNode);
						this.logger.log(Level.WARNING, msg, iase);
					}
				}
			}
			return ret;
		} finally {
			super.sessionFinished(parentSession);
		}
	}

	/**
	 * Enables the suppressed nodes of the decision group the given node belongs to
	 * again.
	 * 
	 * @param session
	 *            The session token.
	 * @param inst
	 *            The parent instance of the node.
	 * @param nodeId
	 *            The ID of the node whose decision group is to be enabled.
	 */
	protected void enableDecisionGroup(SessionToken session, ExecutableInstance inst, int nodeId) {

		UUID instId = inst.getID();
		Template templ = inst.getTemplate();
		NodeState state = inst.getNodeState(nodeId);

		int[] predIds = templ.getPredByEdgeType(nodeId, EdgeType.ET_CONTROL);
		// Only nodes directly behind a deferred XOR split have a decision group; others are
		// skipped and only logged.
		if (1 == predIds.length && NodeType.NT_DFRD_XOR_SPLIT == templ.getNodeType(predIds[0])) {
			// Log information
			if (this.logger.isLoggable(Level.FINER)) {
				String msg = "Enabling the decision group of node %,d in instance '%s' (log-ID: '%s') without the node itself.";
				msg = String.format(msg, nodeId, instId, inst.getLogID());
				this.logger.finer(msg);
			}
			SessionToken subSession;

			// Determine sibling.
			int splitNode = templ.getPredByEdgeType(nodeId, EdgeType.ET_CONTROL)[0];
			int[] decGroup = templ.getSuccByEdgeType(splitNode, EdgeType.ET_CONTROL);

			// Perform enabling.
			for (int decNode : decGroup) {
				if (nodeId != decNode) {
					subSession = executionManager.subSession(session);
					state = inst.getNodeState(decNode);
					// Only suppressed siblings are promoted; siblings in any other state are left
					// as they are.
					if (NodeState.NS_ACTIVATED_SUPPR == state || NodeState.NS_SELECTED_SUPPR == state
							|| NodeState.NS_SUSPENDED_SUPPR == state) {

						promoteActivity(subSession, inst, decNode);
					}
				}
			}

			if (this.logger.isLoggable(Level.FINE)) {
				String msg = "Enabled the decision group of node %,d in instance '%s' (log-ID: '%s') without the node itself.";
				msg = String.format(msg, nodeId, instId, inst.getLogID());
				this.logger.fine(msg);
			}
		} else {
			if (this.logger.isLoggable(Level.FINEST)) {
				String msg = "Not enabling decision group since node %,d in instance '%s' (log-ID: '%s') in state '%s' is not in a decision group.";
				msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
				this.logger.finer(msg);
			}
		}
	}

	/**
	 * Resets all other nodes in the decision group of the given node (as far as the
	 * node's state is not NS_FAILED).
	 * 
	 * @param session
	 *            The session token.
	 * @param inst
	 *            The parent instance of the node.
	 * @param nodeId
	 *            The ID of the node whose decision group is to be reset.
	 * @throws LockException
	 *             Indicates that we do not hold the lock anymore.
	 */
	protected void resetDecisionGroup(SessionToken session, ExecutableInstance inst, int nodeId) throws LockException {

		UUID instId = inst.getID();
		Template templ = inst.getTemplate();
		NodeState state = inst.getNodeState(nodeId);

		int[] predIds = templ.getPredByEdgeType(nodeId, EdgeType.ET_CONTROL);
		if (1 == predIds.length && NodeType.NT_DFRD_XOR_SPLIT == templ.getNodeType(predIds[0])) {
			// Log information.
			if (this.logger.isLoggable(Level.FINER)) {
				String msg = "Resetting the decision group of node %,d in instance '%s' (log-ID: '%s') without the node itself.";
				msg = String.format(msg, nodeId, instId, inst.getLogID());
				this.logger.finer(msg);
			}

			// Determine sibling.
			int splitNode = templ.getPredByEdgeType(nodeId, EdgeType.ET_CONTROL)[0];
			int[] decGroup = templ.getSuccByEdgeType(splitNode, EdgeType.ET_CONTROL);

			// Reset node.
			for (int decNode : decGroup) {
				// Failed siblings keep their state; all other siblings, even those not yet
				// started, are reset.
				if (nodeId != decNode && NodeState.NS_FAILED != inst.getNodeState(decNode)) {
					// A privileged sub-session is used here, unlike in enableDecisionGroup.
					SessionToken subSession = executionManager.privilegedSubSession(session);
					resetNode(subSession, inst, decNode);
				}
			}

			// Log information.
			if (this.logger.isLoggable(Level.FINE)) {
				String msg = "Reset the decision group of node %,d in instance '%s' (log-ID: '%s') without the node itself.";
				msg = String.format(msg, nodeId, instId, inst.getLogID());
				this.logger.fine(msg);
			}
		} else {
			if (this.logger.isLoggable(Level.FINEST)) {
				String msg = "Not resetting decision group since node %,d in instance '%s' (log-ID: '%s') in state '%s' is not in a decision group.";
				msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
				this.logger.finer(msg);
			}
		}
	}

	/**
	 * Resets a decision group node to state {@code NS_NOT_ACTIVATED}.
	 * 
	 * @param session
	 *            The session token.
	 * @param inst
	 *            The instance of the to be reset node.
	 * @param nodeId
	 *            The ID of the to be reset node.
	 * @throws LockException
	 *             Indicates that we do not hold the lock anymore.
	 */
	private void resetNode(SessionToken session, ExecutableInstance inst, int nodeId) throws LockException {

		QualifiedAgent resettingAgent = executionManager.getAgent(session);
		Template templ = inst.getTemplate();
		UUID instId = inst.getID();
		Node node = templ.getNode(nodeId);
		NodeState state = inst.getNodeState(nodeId);
		int iteration = inst.getNodeIteration(nodeId);
		// Log information.
		if (this.logger.isLoggable(Level.FINER)) {
			String msg = "Resetting node %,d of decision group in instance '%s' (log-ID: '%s') in state %s.";
			msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
			this.logger.finer(msg);
		}
		// A node that was only activated never ran, so it has no written values or performing
		// agent to drop.
		if (NodeState.NS_ACTIVATED != state) {
			SessionToken subSession = executionManager.subSession(session);
			DataManager dataManager = executionManager.getResolvedDataManager(subSession, instId);
			dataManager.getProcessAwareAccess().dropWrittenValues(subSession, inst, nodeId, iteration);

			// Drop assigned executor here is only necessary when the successor
			// node is automatically started.
			Node tempNode = templ.getNode(nodeId);
			// Integer.MIN_VALUE from getConnector means the node has no performing-agent output.
			int connectorID = tempNode.getConnector(SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(),
							ActivityConstants.AccessType.SYSTEM_WRITE);
			if (Integer.MIN_VALUE != connectorID) {
				DataElement dataElement = templ.getDataElement(nodeId, connectorID);

				int[] successors = templ.getNodesForDataElement(dataElement.getID(),
						ActivityConstants.AccessType.SYSTEM_READ);
				for (int succNodeID : successors) {
					// The check only depends on the reset node, so successors reading its
					// performing agent are cleared only if the reset node allows auto start.
					if (node.isAutoStartEnabled()) {
						inst.setAssignedRuntimeManager(succNodeID, null);
						inst.setPerformingAgent(succNodeID, null);
					}
				}
			}
		}

		SessionToken subSession = executionManager.subSession(session);
		long timestamp = System.currentTimeMillis();
		try {
			// A failed history write is only logged; the reset goes on regardless.
			executionManager.getExecutionHistory(subSession, instId).getWriteAccess().logNodeResetHard(subSession,
					timestamp, inst, nodeId, iteration, null);
		} catch (DataSourceException ex) {
			String msg = "The node reset could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), PerformingAgentID(%s), Performing AgentOrgPositionID(%s), ResettingAgentID(%s), Resetting AgentOrgPositionID(%s)]";
			// The performing agent is read before it is cleared below, so the log message can
			// still name it.
			QualifiedAgent qa = inst.getPerformingAgent(nodeId);
			msg = String.format(msg, timestamp, instId, nodeId, iteration, StateChange.NODE_RESET_HARD,
					qa.getAgentID(), qa.getOrgPositionID(), resettingAgent.getAgentID(),
					resettingAgent.getOrgPositionID());
			this.logger.log(Level.SEVERE, msg, ex);
		}

		// The order matters: the state is changed before the instance is stored and listeners are
		// told.
		inst.setNodeState(nodeId, NodeState.NS_NOT_ACTIVATED);
		inst.setPerformingAgent(nodeId, null);
		inst.setAssignedRuntimeManager(nodeId, null);
		inst.dropEnquiries(nodeId);
		// The key combines "AutoStartTime" and the node ID, e.g. "AutoStartTime.12" for node 12.
		String key = String.format("%s.%s", "AutoStartTime", nodeId);
		if (null != inst.getUserAttributeValue(key)) {
			inst.removeUserAttributeValue(key);
		}
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		EBPType ebpType = ProcessModelTools.getEBPType(ebp);
		// Read after the runtime manager was cleared above, so the reference is built with the
		// value as it is now.
		URI[] rtUris = inst.getAssignedRuntimeManager(nodeId);
		EBPInstanceReference activity = executionManager.getProcessModelFactory().createEBPInstanceReference(ebpType,
				instId, inst.getLogID(), inst.getBaseTemplateID(), nodeId, iteration, getURIs(), rtUris);

		subSession = executionManager.subSession(session);
		worklistAccess.removeActivity(subSession, activity);

		subSession = executionManager.subSession(session);
		getInstanceManager().setExecutableInstance(subSession, inst);
		subSession = executionManager.subSession(session);
		ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity,
				inst, NodeState.NS_NOT_ACTIVATED, this.logger);

		// Log information.
		if (this.logger.isLoggable(Level.FINE)) {
			String msg = "Reset node %,d of decision group in instance '%s' (log-ID: '%s') in state %s.";
			msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
			this.logger.finer(msg);
		}
	}

	/**
	 * Checks the consistency of the given instance.
	 * 
	 * @param session
	 *            The session under the the request has been received.
	 * @param instance
	 *            The instance that shall be checked.
	 * @param extendedCheck
	 *            Additional consistency checks shall be performed.
	 * @param considerRunning
	 *            Re-activate an instance that has been finished.
	 * @return {@code true} if the instance has been in an inconsistent state and was
	 *         fixed, {@code false} if it is still consistent.
	 * @throws LockException
	 *             if the instance execution lock is not available or had a timeout.
	 * @throws de.bellero.adept2.model.common.DataConsistencyException
	 *             if the re-scheduling of activities detects completed activities
	 *             that belong to an inconsistent execution path.
	 */
	public boolean fixInconsistency(SessionToken session, final ExecutableInstance instance, boolean extendedCheck,
			boolean considerRunning) throws LockException, DataConsistencyException {
		super.sessionActive(session);
		try {
			boolean ret = checkInconsistentState(session, instance, extendedCheck);

			if (ret) {
				SessionToken subSession = executionManager.subSession(session);

				InstanceManager im = getInstanceManager();
				InstanceStatus status = im.getInstanceStatus(subSession, instance.getID());

				// reactivate the instance, if we have detected inconsistencies
				if (InstanceExecutionStatus.IE_FINISHED == status.getExecutionStatus() && considerRunning) {
					im.setExecutionStatus(subSession, instance.getID(), InstanceExecutionStatus.IE_RUNNING,
							"Reactivated by inconsistency check.");
					status = null;
				}
				// Uses the outer session, not subSession, since reevaluate makes its own
				// sub-sessions.
				reevaluate(session, instance, false);
			}
			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Checks the consistency of the instance and reschedules its activities.
	 * 
	 * @param session
	 *            The session under the the request has been received.
	 * @param instance
	 *            The instance for which the check is performed.
	 * @param resumeSubprocesses
	 *            Specify whether to resume all suspended subprocesses and not only
	 *            embedded ones.
	 * @throws de.bellero.adept2.model.common.DataConsistencyException
	 *             if the re-scheduling of activities detects Completed activities
	 *             that belong to an inconsistent execution path.
	 */
	public void rescheduleActivities(SessionToken session, final ExecutableInstance instance,
			boolean resumeSubprocesses) throws DataConsistencyException {
		super.sessionActive(session);
		try {
			// The result is ignored: activities are always rescheduled here, whether or not the
			// instance was found inconsistent.
			checkInconsistentState(session, instance, false);

			reevaluate(session, instance, resumeSubprocesses);
		} finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Checks if an instance is in an inconsistent state. This means:
	 * <ul>
	 * <li>The start node is not in state NS_COMPLETED.</li>
	 * <li>A split, join or start loop node is in an active state.</li>
	 * <li>The end node is in an active state while no other node is.</li>
	 * <li>There is no node in any of the following states: NS_ACTIVATED,
	 * NS_ACTIVATED_SUPPR, NS_SELECTED, NS_SELECTED_SUPPR, NS_RUNNING,
	 * NS_SUSPENDED, NS_SUSPENDED_SUPPR, NS_FAILED.</li>
	 * <li>With extended checks: splits, joins or parent nodes of subprocesses are
	 * inconsistent.</li>
	 * </ul>
	 * <p>
	 * If the start node is not complete, the instance is assumed to be newly started
	 * and the start node is set to state NS_NOT_ACTIVATED. Active split, join and
	 * start loop nodes as well as an inconsistent end node are set to
	 * NS_NOT_ACTIVATED, too.
	 * <p>
	 * All inconsistencies are logged with log level INFO.
	 * 
	 * @param session
	 *            The session under the the request has been received.
	 * @param instance
	 *            The instance that shall be checked.
	 * @param extendedCheck
	 *            Additional consistency checks shall be performed.
	 * @return {@code true} if the instance has been in an inconsistent state and was
	 *         fixed, {@code false} if it is still consistent.
	 */
	protected boolean checkInconsistentState(SessionToken session, ExecutableInstance instance, boolean extendedCheck) {
		boolean ret = false;
		boolean activeNode = false;
		boolean endNodeInconsistent = false;
		// The extended checks run if they were configured for this execution or requested by the
		// caller.
		boolean extendedChecks = this.extConsChecks || extendedCheck;
		Template templ = instance.getTemplate();
		int startNodeId = templ.getStartNode().getID();
		int endNodeId = templ.getEndNode().getID();
		Collection<Node> inspSplits = new HashSet<Node>();
		Collection<Node> inspJoins = new HashSet<Node>();
		Map<Node, List<UUID>> subprocesses = new HashMap<Node, List<UUID>>();

		// only if the start node is completed, the instance is still running
		if (instance.getNodeState(startNodeId) == NodeState.NS_COMPLETED) {
			for (Node current : templ.getNodes()) {
				int id = current.getID();
				NodeType type = templ.getNodeType(id);
				switch (instance.getNodeState(id)) {
				case NS_ACTIVATED:
				case NS_ACTIVATED_SUPPR:
				case NS_SELECTED:
				case NS_SELECTED_SUPPR:
				case NS_RUNNING:
				case NS_SUSPENDED:
				case NS_SUSPENDED_SUPPR:
				case NS_FAILED:
					// the instance is in an acceptable state if there is an
					// active node,
					// which is no split, join or start loop node
					if (id == endNodeId) {
						endNodeInconsistent = true;
					} else if (NodeType.NT_AND_SPLIT == type || NodeType.NT_DFRD_XOR_SPLIT == type
							|| NodeType.NT_AND_JOIN == type || NodeType.NT_XOR_JOIN == type
							|| NodeType.NT_STARTLOOP == type) {
						// Split, join and start loop nodes must never stay in an active state;
						// they are reset and force rescheduling.
						ret = true;
						instance.setNodeState(id, NodeState.NS_NOT_ACTIVATED);
					} else {
						List<UUID> children = instance.getNodeLWPInstanceID(id);
						if (!children.isEmpty()) {
							subprocesses.put(current, children);
						}
						// A non-control node in an active state means the instance can go on; its
						// subprocess instances are kept for the parent checks.
						activeNode = true;
					}
					break;
				case NS_NOT_ACTIVATED:
				case NS_COMPLETED:
					// collect splits and joins for the extended checks
					if (NodeType.NT_AND_SPLIT == type || NodeType.NT_XOR_SPLIT == type
							|| NodeType.NT_DFRD_XOR_SPLIT == type || NodeType.NT_STARTLOOP == type) {
						inspSplits.add(current);
					} else if (NodeType.NT_AND_JOIN == type || NodeType.NT_XOR_JOIN == type
							|| NodeType.NT_ENDLOOP == type) {
						inspJoins.add(current);
					}
					break;
				default:
					break;
				}
				// Without extended checks, the scan stops at the first active ordinary node
				// because nothing more is needed to judge consistency.
				if (activeNode && !extendedChecks) {
					break;
				}
			}
			// Extended checks run in order and stop at the first that finds an inconsistency.
			if (extendedChecks && !ret && !inspSplits.isEmpty()) {
				ret = checkSplits(instance, inspSplits);
			}
			if (extendedChecks && !ret && !inspJoins.isEmpty()) {
				ret = checkJoins(instance, inspJoins);
			}
			if (extendedChecks && !ret && !subprocesses.isEmpty()) {
				ret = checkSupers(executionManager.subSession(session), instance, subprocesses);
			}

			// An active end node without any other active node means the instance appears finished
			// too early; the end node is reset so the instance is rescheduled.
			if (endNodeInconsistent && !activeNode) {
				// Instance is finished, but end node shall not be executed yet.
				instance.setNodeState(endNodeId, NodeState.NS_NOT_ACTIVATED);
				ret = true;
				String msg = "Instance '%s' (%s) has an end node in state %s. This is inconsistent. Set its state to not activated and "
						+ "rescheduling instance.";
				this.logger.info(String.format(msg, instance.getName(), instance.getID(), instance.getNodeState(endNodeId)));
			}
		} else {
			ret = true;
			instance.setNodeState(startNodeId, NodeState.NS_NOT_ACTIVATED);
			String msg = "Instance '%s' (%s) has a start node that was not completed. Set its state to not activated and "
					+ "rescheduling instance.";
			this.logger.info(String.format(msg, instance.getName(), instance.getID()));
		}

		// Also reached when the start node was reset: activeNode is then still false and the
		// message is logged in addition.
		if (!endNodeInconsistent && !activeNode) {
			ret = true;
			String msg = "Instance '%s' (%s) has no node in an active state (activated, selected, running, suspended, failed). This is inconsistent. "
					+ "Rescheduling instance.";
			this.logger.info(String.format(msg, instance.getName(), instance.getID()));
		}
		return ret;
	}

	/**
	 * Checks whether the execution states of splits match the states of their
	 * predecessors and successors. This means:
	 * <ul>
	 * <li>A split shall have the same state as its predecessors if one of them is
	 * in state NS_NOT_ACTIVATED or NS_COMPLETED or the split is in state
	 * NS_COMPLETED.</li>
	 * <li>Successor nodes shall be in state NS_NOT_ACTIVATED if the split node is in
	 * state NS_NOT_ACTIVATED as well.</li>
	 * <li>If the split node is in state NS_COMPLETED, no successor shall be in state
	 * NS_NOT_ACTIVATED and:
	 * <ul>
	 * <li>Successor nodes of an AND-split or a Start-Loop shall not be suppressed or
	 * skipped.</li>
	 * <li>Exactly one successor node of an XOR-split shall not be skipped.</li>
	 * <li>The successors of a deferred XOR-split shall either be completed and
	 * skipped, running and suppressed, or all be available.</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * Some inconsistent successor nodes are reset to state NS_NOT_ACTIVATED.
	 * 
	 * @param instance
	 *            The instance that shall be checked.
	 * @param splits
	 *            All correlating nodes shall be checked.
	 * @return {@code true} if the instance has been in an inconsistent state,
	 *         {@code false} if it is still consistent.
	 */
	protected boolean checkSplits(ExecutableInstance instance, Collection<? extends Node> splits) {
		boolean ret = false;
		Template templ = instance.getTemplate();

		for (Node split : splits) {
			int id = split.getID();
			NodeType type = templ.getNodeType(id);
			NodeState state = instance.getNodeState(id);
			// A split must match a predecessor that is not activated or completed, and a completed
			// split must match every predecessor; at most one mismatch is logged per split.
			for (int i : templ.getPredByEdgeType(id, EdgeType.ET_CONTROL)) {
				NodeState predState = instance.getNodeState(i);
				if ((NodeState.NS_NOT_ACTIVATED == predState || NodeState.NS_COMPLETED == predState
						|| NodeState.NS_COMPLETED == state) && predState != state) {
					ret = true;
					String msg = "Split node %d of type '%s' is in state '%s' while its predecessor %d is in state '%s'. Instance '%s' (%s) is inconsistent.";
					this.logger.info(String.format(msg, id, type, state, i, predState, instance.getName(),
							instance.getID()));
					break;
				}
			}
			// A split that is not activated must not have started any branch; successors are reset
			// directly, not only reported.
			if (NodeState.NS_NOT_ACTIVATED == state) {
				// check, if successors are all not activated
				for (int i : templ.getSuccByEdgeType(id, EdgeType.ET_CONTROL)) {
					NodeState succState = instance.getNodeState(i);
					if (NodeState.NS_NOT_ACTIVATED != succState) {
						ret = true;
						instance.setNodeState(i, NodeState.NS_NOT_ACTIVATED);
						String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. Instance '%s' (%s) is inconsistent.";
						this.logger.info(String.format(msg, id, type, state, i, succState, instance.getName(),
								instance.getID()));
					}
				}
			} else if (NodeState.NS_COMPLETED == state) {
				// check, if states of successors are valid
				byte decMode = 0;
				for (int i : templ.getSuccByEdgeType(id, EdgeType.ET_CONTROL)) {
					NodeState succState = instance.getNodeState(i);

					// A completed split must have activated every branch in some way; a
					// not-activated successor is only reported and the split loop ends.
					if (NodeState.NS_NOT_ACTIVATED == succState) {
						ret = true;
						String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. Instance '%s' (%s) is inconsistent.";
						this.logger.info(String.format(msg, id, type, state, i, succState, instance.getName(),
								instance.getID()));
						break;
					} else if ((NodeType.NT_AND_SPLIT == type || NodeType.NT_STARTLOOP == type)
							&& (NodeState.NS_ACTIVATED_SUPPR == succState || NodeState.NS_SELECTED_SUPPR == succState
									|| NodeState.NS_SUSPENDED_SUPPR == succState
									|| NodeState.NS_SKIPPED == succState)) {
						ret = true;
						instance.setNodeState(i, NodeState.NS_NOT_ACTIVATED);
						String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. Instance '%s' (%s) is inconsistent.";
						this.logger.info(String.format(msg, id, type, state, i, succState, instance.getName(),
								instance.getID()));
					} else if (NodeType.NT_XOR_SPLIT == type) {
						if (NodeState.NS_SKIPPED == succState) {
							// Bit 0x01 records a skipped branch and bit 0x02 a taken one; a second
							// taken branch finds decMode above 0x01 and is reported. Example:
							// skipped, taken, skipped yields 0x03, the only accepted final value.
							decMode |= 0x01;
						} else if (0x01 < decMode) {
							ret = true;
							String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. There is another successor which is not skipped (mode: %d). Instance '%s' (%s) is inconsistent.";
							this.logger.info(String.format(msg, id, type, state, i, succState, decMode,
									instance.getName(), instance.getID()));
							break;
						} else {
							decMode |= 0x02;
						}
					} else if (NodeType.NT_DFRD_XOR_SPLIT == type) {
						boolean unnecessaryRunning = NodeState.NS_COMPLETED == succState
								|| NodeState.NS_ENQUIRED == succState;
						if (NodeState.NS_SKIPPED == succState) {
							// The mask test 0x03 == (decMode | 0x03) holds only while decMode has
							// no bits above 0x03, so a skipped successor is accepted only if no
							// successor so far was suppressed (0x04), running (0x08) or available
							// (0x10).
							if (0x03 == (decMode | 0x03)) {
								decMode |= 0x01;
							} else {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. There is another "
										+ "successor which is currently deciding or which represents an open decision (mode: %d). "
										+ "Instance '%s' (%s) is inconsistent.";
								this.logger.info(String.format(msg, id, type, state, i, succState, decMode,
										instance.getName(), instance.getID()));
								break;
							}
						} else if (unnecessaryRunning) {
							// Accepts a completed or enquired successor only while decMode holds
							// at most the skipped bit 0x01; any earlier completed, suppressed,
							// running or available successor makes the split inconsistent.
							if (0x01 != (decMode | 0x01)) {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. There is another "
										+ "successor which has been chosen or which is currently deciding or which represents an open decision "
										+ "(mode: %d). Instance '%s' (%s) is inconsistent.";
								this.logger.info(String.format(msg, id, type, state, i, succState, decMode,
										instance.getName(), instance.getID()));
								break;
							} else {
								decMode |= 0x02;
							}
						} else if (NodeState.NS_ACTIVATED_SUPPR == succState
								|| NodeState.NS_SELECTED_SUPPR == succState
								|| NodeState.NS_SUSPENDED_SUPPR == succState) {
							// A suppressed successor is accepted only while decMode holds nothing
							// but 0x04 and 0x08, i.e. only alongside other suppressed successors
							// and the single running one.
							if (0x0C != (decMode | 0x0C)) {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. There is another "
										+ "successor which has been chosen or which represents an open decision (mode: %d). "
										+ "Instance '%s' (%s) is inconsistent.";
								this.logger.info(String.format(msg, id, type, state, i, succState, decMode,
										instance.getName(), instance.getID()));
								break;
							} else {
								decMode |= 0x04;
							}
						} else if (NodeState.NS_RUNNING == succState) {
							// A running successor is accepted only while decMode holds at most
							// 0x04, so a second running successor (0x08 already set) is rejected.
							// Example: suppressed, running, suppressed gives 0x04, 0x0C, 0x0C,
							// which passes the final check.
							if (0x04 != (decMode | 0x04)) {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. There is another "
										+ "successor which has been chosen or which is currently deciding "
										+ "or which represents an open decision (mode: %d). Instance '%s' (%s) is inconsistent.";
								this.logger.info(String.format(msg, id, type, state, i, succState, decMode,
										instance.getName(), instance.getID()));
								break;
							} else {
								decMode |= 0x08;
							}
						} else if (NodeState.NS_ACTIVATED == succState || NodeState.NS_SELECTED == succState
								|| NodeState.NS_SUSPENDED == succState || NodeState.NS_FAILED == succState) {
							// An available successor (activated, selected, suspended or failed) is
							// accepted only if every earlier one was available too; the final mode
							// is then exactly 0x10.
							if (0x10 != (decMode | 0x10)) {
								ret = true;
								String msg = "Split node %d of type '%s' is in state '%s' while its successor %d is in state '%s'. There is another "
										+ "successor which has been chosen or which is currently deciding (mode: %d). Instance '%s' (%s) is inconsistent.";
								this.logger.info(String.format(msg, id, type, state, i, succState, decMode,
										instance.getName(), instance.getID()));
								break;
							} else {
								decMode |= 0x10;
							}
						}
					}
				}
				// Catches both "no branch taken" (mode 0x01) and "only taken branches" (mode
				// 0x02); an XOR split with a single successor therefore never passes.
				if (NodeType.NT_XOR_SPLIT == type && 0x03 != decMode) {
					ret = true;
					String msg = "Split node %d of type '%s' is in state '%s'. No or several branches have been selected (mode: %d). "
							+ "Instance '%s' (%s) is inconsistent.";
					this.logger.info(String.format(msg, id, type, state, decMode, instance.getName(), instance.getID()));
				}
				// The only legal deferred XOR outcomes are 0x03 (one completed, rest skipped),
				// 0x0C (one running, rest suppressed) and 0x10 (all still available). A lone
				// running successor yields 0x08 and is flagged here.
				if (NodeType.NT_DFRD_XOR_SPLIT == type && 0x03 != decMode && 0x0C != decMode && 0x10 != decMode) {
					ret = true;
					String msg = "Split node %d of type '%s' is in state '%s'. The branches are in a mixture of illegal states (mode: %d). "
							+ "Instance '%s' (%s) is inconsistent.";
					this.logger.info(String.format(msg, id, type, state, decMode, instance.getName(), instance.getID()));
				}
				// Returns right after a completed split found inconsistent; a consistent one lets
				// the check go on with the next split.
				if (ret) {
					return ret;
				}
			}
			// Stops at the first inconsistent split; only the caller's rescheduling is expected to
			// repair the rest.
			if (ret) {
				// if a scheduling is required, the break is performed without performing
				// further consistency checks.
				break;
			}
		}
		return ret;
	}

	/**
	 * Checks whether the execution states of joins match the states of their
	 * predecessors and successors. This means:
	 * <ul>
	 * <li>Successor nodes shall be in state NS_NOT_ACTIVATED if the join node is in
	 * state NS_NOT_ACTIVATED as well; otherwise they are reset.</li>
	 * <li>All predecessor nodes of an AND-join or end-loop shall be in state
	 * NS_COMPLETED if the join node is in state NS_COMPLETED.</li>
	 * <li>Exactly one predecessor node of an XOR-join shall be in state
	 * NS_COMPLETED or NS_ENQUIRED and the others in state NS_SKIPPED if the join
	 * node is in state NS_COMPLETED.</li>
	 * <li>If the join node is in state NS_NOT_ACTIVATED, then there shall be no
	 * predecessor node in states NS_COMPLETED, NS_ENQUIRED, NS_SKIPPED or (for
	 * AND-joins and end-loops) any state suffixed by SUPPR.</li>
	 * </ul>
	 * 
	 * @param instance
	 *            The instance that shall be checked.
	 * @param joins
	 *            All correlating nodes shall be checked.
	 * @return {@code true} if the instance has been in an inconsistent state,
	 *         {@code false} if it is still consistent.
	 */
	protected boolean checkJoins(ExecutableInstance instance, Collection<? extends Node> joins) {
		boolean ret = false;
		Template templ = instance.getTemplate();

		for (Node join : joins) {
			int id = join.getID();
			NodeType type = templ.getNodeType(id);
			NodeState state = instance.getNodeState(id);

			// A not-activated join must not have started its successors; they are reset to not
			// activated.
			for (int i : templ.getSuccByEdgeType(id, EdgeType.ET_CONTROL)) {
				NodeState succState = instance.getNodeState(i);
				if (NodeState.NS_NOT_ACTIVATED == state && NodeState.NS_NOT_ACTIVATED != succState) {
					ret = true;
					instance.setNodeState(i, NodeState.NS_NOT_ACTIVATED);
					String msg = "Join node %d of type '%s' is in state '%s' while its succssor %d is in state '%s'. Instance '%s' (%s) is inconsistent.";
					this.logger.info(String.format(msg, id, type, state, i, succState, instance.getName(),
							instance.getID()));
				}
			}

			if (NodeState.NS_COMPLETED == state) {
				if (NodeType.NT_ENDLOOP == type || NodeType.NT_AND_JOIN == type) {
					for (int i : templ.getPredByEdgeType(id, EdgeType.ET_CONTROL)) {
						NodeState predState = instance.getNodeState(i);
						if (NodeState.NS_COMPLETED != predState) {
							ret = true;
							String msg = "Join node %d of type '%s' is in state '%s' while its predecessor %d is in state '%s'. Instance '%s' (%s) is inconsistent.";
							this.logger.info(String.format(msg, id, type, state, i, predState, instance.getName(),
									instance.getID()));
							break;
						}
					}
				} else if (NodeType.NT_XOR_JOIN == type) {
					byte decMode = 0;
					for (int i : templ.getPredByEdgeType(id, EdgeType.ET_CONTROL)) {
						NodeState predState = instance.getNodeState(i);
						if (NodeState.NS_SKIPPED == predState) {
							decMode |= 0x01;
						} else if (NodeState.NS_COMPLETED == predState || NodeState.NS_ENQUIRED == predState) {
							// Same two-bit scheme as for XOR splits: 0x01 for a skipped
							// predecessor, 0x02 for the completed or enquired one; a second
							// completed predecessor after a skipped one is rejected here.
							if (0x01 < decMode) {
								ret = true;
								String msg = "Join node %d of type '%s' is in state '%s' while its predecessor %d is in state '%s'. There is another "
										+ "successor which is not skipped (mode: %d). Instance '%s' (%s) is inconsistent.";
								this.logger.info(String.format(msg, id, type, state, i, predState, decMode,
										instance.getName(), instance.getID()));
								break;
							} else {
								decMode |= 0x02;
							}
						} else {
							ret = true;
							String msg = "Join node %d of type '%s' is in state '%s' while its predecessor %d is in state '%s'. Instance '%s' (%s) is inconsistent.";
							this.logger.info(String.format(msg, id, type, state, i, predState, instance.getName(),
									instance.getID()));
							break;
						}
					}
					// Requires at least one skipped and one completed predecessor; an XOR join
					// whose predecessors are all completed ends with mode 0x02 and is reported.
					if (0x03 != decMode) {
						ret = true;
						String msg = "Join node %d of type '%s' is in state '%s'. No or several branches have been selected (mode: %d). "
								+ "Instance '%s' (%s) is inconsistent.";
						this.logger.info(String.format(msg, id, type, state, decMode, instance.getName(),
								instance.getID()));
					}
				}
			} else if (NodeState.NS_NOT_ACTIVATED == state) {
				// A not-activated AND join or end loop must not have any predecessor that is
				// finished, skipped or suppressed, since that predecessor should already have
				// triggered it.
				if (NodeType.NT_ENDLOOP == type || NodeType.NT_AND_JOIN == type) {
					for (int i : templ.getPredByEdgeType(id, EdgeType.ET_CONTROL)) {
						NodeState predState = instance.getNodeState(i);

						if (NodeState.NS_COMPLETED == predState || NodeState.NS_ENQUIRED == predState
								|| NodeState.NS_SKIPPED == predState || NodeState.NS_ACTIVATED_SUPPR == predState
								|| NodeState.NS_SELECTED_SUPPR == predState || NodeState.NS_SUSPENDED_SUPPR == predState) {
							ret = true;
							String msg = "Join node %d of type '%s' is in state '%s' while its predecessor %d is in state '%s'. Instance '%s' (%s) is inconsistent.";
							this.logger.info(String.format(msg, id, type, state, i, predState, instance.getName(),
									instance.getID()));
							break;
						}
					}
				} else if (NodeType.NT_XOR_JOIN == type) {
					for (int i : templ.getPredByEdgeType(id, EdgeType.ET_CONTROL)) {
						NodeState predState = instance.getNodeState(i);
						if (NodeState.NS_COMPLETED == predState || NodeState.NS_ENQUIRED == predState
								|| NodeState.NS_SKIPPED == predState) {
							ret = true;
							String msg = "Join node %d of type '%s' is in state '%s' while its predecessor %d is in state '%s'. Instance '%s' (%s) is inconsistent.";
							this.logger.info(String.format(msg, id, type, state, i, predState, instance.getName(),
									instance.getID()));
							break;
						}
					}
				}
			}

			// Stops at the first inconsistent join so the caller reschedules before any further
			// joins are examined.
			if (ret) {
				// if a scheduling is required, the break is performed without performing
				// further consistency checks.
				break;
			}
		}
		return ret;
	}

	/**
	 * Checks whether the states of parent nodes match the aggregated execution
	 * statuses of the subprocess instances they trigger. Parent nodes with a
	 * different state are set to the aggregated state.
	 * 
	 * @param session
	 *            The session token.
	 * @param instance
	 *            The instance that shall be checked.
	 * @param subprocesses
	 *            The parent nodes and the IDs of their subprocess instances.
	 * @return {@code true} if the instance has been in an inconsistent state,
	 *         {@code false} if it is still consistent.
	 */
	protected boolean checkSupers(SessionToken session, ExecutableInstance instance,
			Map<Node, List<UUID>> subprocesses) {
		boolean ret = false;
		InstanceManager im = getInstanceManager();

		for (Entry<Node, List<UUID>> entry : subprocesses.entrySet()) {
			Node n = entry.getKey();
			int id = n.getID();
			NodeState actState = instance.getNodeState(id);
			List<UUID> list = entry.getValue();
			if (!list.isEmpty()) {
				SessionToken subSession = executionManager.subSession(session);
				NodeState expState = ProcessManagerTools.aggregateSubprocessStatuses(subSession, entry.getValue(), im);
				// The parent node takes the aggregated subprocess state. When it becomes
				// completed, its iteration is also advanced.
				if (actState != expState) {
					ret = true;
					instance.setNodeState(id, expState);
					if (NodeState.NS_COMPLETED == expState) {
						instance.increaseNodeIteration(id);
					}
					// Log inconsistency.
					if (this.logger.isLoggable(Level.INFO)) {
						// Chooses plural or singular word endings for the log message by the
						// number of subprocess instances.
						String simplPlur, plur, conj;
						if (1 < list.size()) {
							simplPlur = "s";
							plur = "es";
							conj = "";
						} else {
							simplPlur = "";
							plur = "";
							conj = "s";
						}
						String msg = "Parent node %1$d is in state %2$s while "
								+ "the execution state%6$s of its subprocess%7$s demand%8$s it to be in state %3$s. "
								+ "Adapted state appropriately. Instance '%4$s' (%5$s) is inconsistent.";
						this.logger.info(String.format(msg, id, actState, expState, instance.getName(),
								instance.getID(), simplPlur, plur, conj));
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Checks for all nodes in an effective state their current state (as indicated
	 * by {@link NodeState}) and treats them according to that state:
	 * <ul>
	 * <li><em>Activated</em>: The start node is executed again, the end node is
	 * notified as activated, other activities are added into the worklist.</li>
	 * <li><em>ActivatedSuppr</em>: Suppressed activities are added into the
	 * worklist.</li>
	 * <li><em>Selected</em>: Assigned (without suppression) activities are added
	 * into the worklist.</li>
	 * <li><em>SelectedSuppr</em>: Assigned (and suppressed) activities are added,
	 * too.</li>
	 * <li><em>Completed</em>: The instance is proceeded from these nodes by the
	 * {@link #proceedProcessInstance(SessionToken, ExecutableInstance, int, boolean)}
	 * method.</li>
	 * </ul>
	 * Subprocesses of nodes in state NS_SUSPENDED are resumed. Instances whose
	 * parent no longer waits for them are suspended instead.
	 * 
	 * @param session
	 *            The session token.
	 * @param instance
	 *            The instance to be rescheduled.
	 * @param resumeSubprocess
	 * 			  Switch whether all subprocesses and not only embedded ones should
	 *            be resumed
	 * @throws DataConsistencyException
	 * 			  if the re-scheduling of activities detects completed activities
	 *            that belong to an inconsistent execution path.
	 */
	protected void reevaluate(SessionToken session, ExecutableInstance instance, boolean resumeSubprocess)
			throws DataConsistencyException {
		SessionToken subSession = executionManager.subSession(session);
		final UUID instId = instance.getID();

		// Check instance status
		InstanceManager im = getInstanceManager();
		InstanceStatus status = im.getInstanceStatus(subSession, instId);
		boolean running = (status.getExecutionStatus() == InstanceExecutionStatus.IE_RUNNING);

		// Check whether the instance is an orphan of its parent, if so suspend it
		EBPInstanceReference parRef = instance.getParentEBPReference();
		if (running && parRef != null) {
			subSession = executionManager.subSession(session);
			Instance parent = getInstanceManager().getInstance(subSession, parRef.getInstanceID());
			// A running subprocess whose parent no longer waits for it is soft-suspended instead
			// of rescheduled; if suspending fails it is still treated as not running.
			if (InstanceExecutionTools.isOrphan(instId, parent, parRef.getNodeID(), parRef.getNodeIteration())) {
				running = false;
				try {
					this.instanceControl.suspendInstance(subSession, instId, false);
				} catch (InvalidInstanceStateException iise) {
					String msg = "When re-evaluating its state, instance '%s' ('%s') was found to be an orphan. "
							+ "However, soft-suspending it failed due to its execution status '%s'. Please suspend or "
							+ "abort the instance manually.";
					msg = String.format(msg, instance.getName(), instId, iise.getInstanceExecutionStatus());
					this.logger.log(Level.WARNING, msg, iise);
				}
			}
		}

		// Nothing is rescheduled for instances that are not running, including orphans that were
		// just suspended.
		if (!running) {
			return;
		}

		Set<Integer> activated = new HashSet<Integer>();
		Set<Integer> actSuppr = new HashSet<Integer>();
		Set<Integer> assigned = new HashSet<Integer>();
		Set<Integer> assSuppr = new HashSet<Integer>();
		Set<Integer> completed = new HashSet<Integer>();

		try {
			findNodesInEffectiveState(instance, null, activated, actSuppr, assigned, assSuppr, completed);
		} catch (DataConsistencyException dce) {
			try {
				subSession = executionManager.subSession(session);
				this.service.getProcessManager().getInstanceManager().setExecutableInstance(subSession, instance);
			} catch (LockException le) {
				String msg = "reevaluate: Cannot store instance '%1$s', because we "
						+ "seem not to have the execution lock although we successfully "
						+ "acquired it recently.";
				msg = String.format(msg, instId);
				// A lost lock is turned into an internal error, and the original consistency
				// exception is then not thrown.
				throw new InternalServiceException(msg, le);
			}
			throw dce;
		}

		for (int nodeID : activated) {

			// Start and end node are handled separately from the worklist: the start node is
			// activated and executed again with its latest current enquiry and any replied
			// enquiry.
			if (nodeID == instance.getTemplate().getStartNode().getID()) {
				subSession = executionManager.subSession(session);
				QualifiedAgent agent = instance.getPerformingAgent(nodeID);
				DataManager dataManager = getDataManager(subSession, instance.getID());

				DataContainer dataContainer = dataManager.retrieveInstanceDataContainer(subSession, instance);
				Enquiry currentEnquiry = null;
				Enquiry reply = null;

				List<Enquiry> currentEnquiries = instance.getCurrentEnquiries(nodeID);
				if (currentEnquiries.size() > 0) {
					// The last entry of the current enquiries is taken as the current one; with no
					// entries it stays null.
					currentEnquiry = currentEnquiries.get(currentEnquiries.size() - 1);
				}

				reply = instance.getRepliedEnquiry(nodeID);

				ExecutionContext context = getExecutionFactory().getExecutionContext(agent, null, dataContainer,
						currentEnquiry, reply, null, null, null);

				startEndNodeHandling.activateAndExecuteStartNode(subSession, context, instance, this);
				continue;
			}

			if (nodeID == instance.getTemplate().getEndNode().getID()) {
				subSession = executionManager.subSession(session);
				EBPInstanceReference endNodeActivity = executionManager.getProcessModelFactory().createEBPInstanceReference(
						EBPType.NULL, instance.getID(), instance.getLogID(), instance.getBaseTemplateID(), nodeID,
						instance.getNodeIteration(nodeID), getURIs());
				startEndNodeHandling.endActivityIsActivated(subSession, endNodeActivity);
				continue;
			}

			subSession = executionManager.subSession(session);
			WorklistData worklistData = getWorklistData(subSession, instance, nodeID);

			worklistAccess.addActivity(subSession, worklistData.ebpInstance, instance.getNodeState(nodeID), false,
					worklistData.ebpIR, worklistData.resolvingNode.getStaffAssignmentRule());
		}
		for (int nodeId : actSuppr) {
			subSession = executionManager.subSession(session);
			WorklistData worklistData = getWorklistData(subSession, instance, nodeId);

			worklistAccess.addActivity(subSession, worklistData.ebpInstance, instance.getNodeState(nodeId), true,
					worklistData.ebpIR, worklistData.resolvingNode.getStaffAssignmentRule());
		}
		for (int nodeID : assigned) {
			subSession = executionManager.subSession(session);
			WorklistData worklistData = getWorklistData(subSession, instance, nodeID);

			worklistAccess.addAndAssignActivity(subSession, worklistData.ebpInstance, instance.getNodeState(nodeID),
					false, worklistData.ebpIR, worklistData.resolvingNode.getStaffAssignmentRule(),
					instance.getPerformingAgent(nodeID));
		}
		for (int nodeId : assSuppr) {

			subSession = executionManager.subSession(session);
			WorklistData worklistData = getWorklistData(subSession, instance, nodeId);

			worklistAccess.addAndAssignActivity(subSession, worklistData.ebpInstance, instance.getNodeState(nodeId),
					true, worklistData.ebpIR, worklistData.resolvingNode.getStaffAssignmentRule(),
					instance.getPerformingAgent(nodeId));
		}

		// Resume suspended subprocesses (only embedded ones unless requested otherwise)
		subSession = executionManager.subSession(session);
		// Subprocesses are resumed before the instance is proceeded from completed nodes. The flag
		// is inverted because resumeSubProcesses takes embeddedOnly.
		resumeSubProcesses(subSession, instance, !resumeSubprocess);

		// Proceeding from completed nodes comes last, after all existing activities have been
		// re-added to the worklist.
		for (int nodeID : completed) {
			subSession = executionManager.subSession(session);
			proceedProcessInstance(subSession, instance, nodeID, false);
		}
	}

	/**
	 * Finds all nodes in an effective state in the {@link Instance} by following the
	 * control flow from the start node.
	 * 
	 * @param instance
	 *            the given instance
	 * @param notActivated
	 *            reference for the <b>not activated</b> nodes in the instance.
	 * @param activated
	 *            reference for the <b>activated</b> nodes in the instance.
	 * @param actSuppr
	 *            reference for the <b>activated-suppressed</b> nodes in the
	 *            instance.
	 * @param assigned
	 *            reference for the <b>assigned</b> nodes in the instance.
	 * @param assSuppr
	 *            reference for the <b>assinged-suppressed</b> nodes in the
	 *            instance.
	 * @param predCompleted
	 *            reference for the <b>completed</b> nodes in the instance from
	 *            which the instance needs to be proceeded.
	 * @throws DataConsistencyException
	 *             if the activity instances belong to an incosistent states.
	 */
	public void findNodesInEffectiveState(ExecutableInstance instance, Set<Integer> notActivated,
			Set<Integer> activated, Set<Integer> actSuppr, Set<Integer> assigned, Set<Integer> assSuppr,
			Set<Integer> predCompleted) throws DataConsistencyException {

		// Breadth-first walk from the start node. The two lists stay parallel: each successor
		// entry is paired with the node it was reached from at the same position.
		List<Integer> successors = new LinkedList<Integer>();
		List<Integer> predecessors = new LinkedList<Integer>();
		int startNodeId = instance.getTemplate().getStartNode().getID();

		successors.add(startNodeId);
		predecessors.add(startNodeId);
		boolean inconsistentState;

		// The walk continues only through completed, enquired and skipped nodes, so it stops at
		// the frontier of active nodes. A node reachable on several paths, e.g. behind an AND
		// join, can be visited more than once; the result sets absorb duplicates.
		while (!successors.isEmpty()) {
			int current = successors.remove(0);
			int pred = predecessors.remove(0);

			NodeState currState = instance.getNodeState(current);

			switch (currState) {
			case NS_ACTIVATED:
				if (null != activated) {
					activated.add(current);
				}
				break;
			case NS_ACTIVATED_SUPPR:
				if (null != actSuppr) {
					actSuppr.add(current);
				}
				break;
			case NS_SELECTED:
			case NS_RUNNING:
			case NS_SUSPENDED:
				if (null != assigned) {
					assigned.add(current);
				}
				break;
			case NS_SELECTED_SUPPR:
			case NS_SUSPENDED_SUPPR:
				if (null != assSuppr) {
					assSuppr.add(current);
				}
				break;
			case NS_NOT_ACTIVATED:
				// A not-activated start node means the instance has not really started, so it is
				// treated as activated and re-executed by reevaluate.
				if (current == startNodeId) {
					if (null != activated) {
						activated.add(current);
					}
				} else {
					// Join can only be activate in proper case
					// thus we need to check that all predecessors
					// of join node is in NS_COMPLETED, NS_ENQUIRED or
					// NS_SKIPPED state
					inconsistentState = true;
					// Only join nodes get this predecessor check; any other not-activated node
					// reached from a completed, enquired or skipped predecessor is always
					// collected.
					if (NodeType.NT_XOR_JOIN == instance.getTemplate().getNodeType(current)
							|| NodeType.NT_AND_JOIN == instance.getTemplate().getNodeType(current)) {
						int[] joinPreds = instance.getTemplate().getPredByEdgeType(current, EdgeType.ET_CONTROL);
						for (int joinPred : joinPreds) {
							if ((instance.getNodeState(joinPred) != NodeState.NS_COMPLETED
									&& instance.getNodeState(joinPred) != NodeState.NS_ENQUIRED
									&& instance.getNodeState(joinPred) != NodeState.NS_SKIPPED)) {
								// The flag stays true only when every predecessor of the join is
								// completed, enquired or skipped, meaning the join should already
								// have fired; then its predecessor is proceeded again.
								inconsistentState = false;
								break;
							}
						}

					}

					if (inconsistentState) {
						if (null != predCompleted) {
							// Records the predecessor through which this node was reached, not the
							// node itself; proceeding from it re-triggers this node.
							predCompleted.add(pred);
						}
						if (null != notActivated) {
							notActivated.add(current);
						}
					}
				}
				break;
			case NS_COMPLETED:
			case NS_ENQUIRED:
			case NS_SKIPPED:
				// Follow the control flow to the successors.
				int[] currSuccs = instance.getTemplate().getSuccByEdgeType(current, EdgeType.ET_CONTROL);

				boolean consistent = true;
				// The successors of a deferred XOR split need special handling. They
				// are consistent if:
				// 1. one successor is running, and the others are failed or suppressed.
				// 2. one successor is completed, and the others are failed or skipped.
				// 3. no successor is running or completed, and all are failed,
				//    activated or assigned.
				if (NodeType.NT_DFRD_XOR_SPLIT == instance.getTemplate().getNodeType(current)
						&& currState != NodeState.NS_SKIPPED) {
					Set<Integer> avail = new HashSet<Integer>(currSuccs.length);
					Set<Integer> ass = new HashSet<Integer>(currSuccs.length);
					Set<Integer> running = new HashSet<Integer>(currSuccs.length);
					Set<Integer> compl = new HashSet<Integer>(currSuccs.length);
					Set<Integer> failed = new HashSet<Integer>(currSuccs.length);
					Set<Integer> skipped = new HashSet<Integer>(currSuccs.length);
					Set<Integer> supprAct = new HashSet<Integer>(currSuccs.length);
					Set<Integer> supprAss = new HashSet<Integer>(currSuccs.length);

					for (int succ : currSuccs) {
						switch (instance.getNodeState(succ)) {
						case NS_ACTIVATED:
							avail.add(succ);
							break;
						case NS_ACTIVATED_SUPPR:
							supprAct.add(succ);
							break;
						case NS_SELECTED:
						case NS_SUSPENDED:
							ass.add(succ);
							break;
						case NS_SELECTED_SUPPR:
						case NS_SUSPENDED_SUPPR:
							supprAss.add(succ);
							break;
						case NS_RUNNING:
							running.add(succ);
							break;
						case NS_FAILED:
							failed.add(succ);
							break;
						case NS_COMPLETED:
						case NS_ENQUIRED:
							compl.add(succ);
							break;
						case NS_SKIPPED:
							skipped.add(succ);
							break;
						default:
							break;
						}
					}

					if (1 < running.size()) {
						String msg = "There are several running successors (%s) of the deferred XOR split %,d of instance '%s' (log-ID: %s). "
								+ "This is an inconsistent state that cannot be fixed automatically.";
						msg = String.format(msg, running, current, instance.getID(), instance.getLogID());
						throw new DataConsistencyException(msg);
					} else if (1 == running.size()) {
						if (0 < compl.size()) {
							String msg = "There is one running successor (%s) of the deferred XOR split %,d of instance '%s' (log-ID: %s) "
									+ "but also completed nodes: %s. This is an inconsistent state that cannot be fixed automatically.";
							msg = String.format(msg, running, current, instance.getID(), instance.getLogID(), compl);
							throw new DataConsistencyException(msg);
						} else if (0 < skipped.size()) {
							String msg = "There is one running successor (%s) of the deferred XOR split %,d of instance '%s' (log-ID: %s) "
									+ "but also skipped nodes: %s. This is an inconsistent state that cannot be fixed automatically.";
							msg = String.format(msg, running, current, instance.getID(), instance.getLogID(), skipped);
							throw new DataConsistencyException(msg);
						}

						// With one running successor the others must all be failed or suppressed;
						// otherwise the split itself is recorded as a completed predecessor so
						// that proceeding restarts from it, and its branches are not traversed.
						if (currSuccs.length != failed.size() + supprAct.size() + supprAss.size() + 1) {
							if (null != predCompleted) {
								predCompleted.add(current);
							}
							consistent = false;
						}
					} else { // no running successor
						if (1 < compl.size()) {
							String msg = "There are several completed successors (%s) of the deferred XOR split %,d of instance '%s' (log-ID: %s). "
									+ "This is an inconsistent state that cannot be fixed automatically.";
							// The extra skipped argument has no placeholder and is ignored by
							// String.format.
							msg = String.format(msg, compl, current, instance.getID(), instance.getLogID(), skipped);
							throw new DataConsistencyException(msg);
						} else if (1 == compl.size()) {
							if (0 < supprAct.size() + supprAss.size()) {
								String msg = "There is one completed successor (%s) of the deferred XOR split %,d of instance '%s' (log-ID: %s) "
										+ "but also suppressed nodes: %s and %s. This is an inconsistent state that cannot be fixed automatically.";
								msg = String.format(msg, compl, current, instance.getID(), instance.getLogID(),
										supprAct, supprAss);
								throw new DataConsistencyException(msg);
							}
							// With one completed successor the others must all be failed or
							// skipped. Example: four successors, one completed, one failed, one
							// skipped: 4 != 1 + 1 + 1, so the split is proceeded again.
							if (currSuccs.length != failed.size() + skipped.size() + 1) {
								if (null != predCompleted) {
									predCompleted.add(current);
								}
								consistent = false;
							}
						} else {
							if (0 < skipped.size()) {
								String msg = "There are no completed but skipped successors (%s) of the deferred XOR split %,d of instance '%s' (log-ID: %s). "
										+ "This is an inconsistent state that cannot be fixed automatically.";
								msg = String.format(msg, skipped, current, instance.getID(), instance.getLogID());
								throw new DataConsistencyException(msg);
							}
							// With nothing running or completed, every successor must be failed,
							// activated or assigned; suppressed or not-activated successors cause
							// the split to be proceeded again.
							if (currSuccs.length != failed.size() + avail.size() + ass.size()) {
								if (null != predCompleted) {
									predCompleted.add(current);
								}
								consistent = false;
							}
						}
					}
				}
				if (consistent) {
					// Traverses the successors only when the split was not already marked for
					// re-proceeding, so nodes behind an inconsistent deferred XOR split are not
					// scheduled twice.
					for (int i : currSuccs) {
						predecessors.add(current);
						successors.add(i);
					}
				}
				break;
			case NS_FAILED:
			default:
				break;
			}
		}
	}

	/**
	 * Resumes the subprocesses of all suspended nodes of this instance.
	 * 
	 * @param session
	 *            The session token.
	 * @param instance
	 *            The instance whose subprocesses are to be resumed.
	 * @param embeddedOnly
	 *            Switch whether to only consider embedded processes.
	 */
	protected void resumeSubProcesses(SessionToken session, final ExecutableInstance instance, boolean embeddedOnly) {
		for (int parent : instance.getNodesInState(NodeState.NS_SUSPENDED)) {
			ExecutableBusinessProcess ebp = instance.getTemplate().getNode(parent).getExecutableBusinessProcess();
			// Only lightweight subprocesses are resumed; with embeddedOnly set, only embedded
			// processes among them are.
			if (null != ebp && ebp.getType() == EBPType.LWP) {
				if (!embeddedOnly || (ebp instanceof EmbeddedProcess)) {
					for (final UUID lwpID : instance.getNodeLWPInstanceID(parent)) {
						// Each resume gets its own new session, because it runs in the pool after
						// this method has returned.
						final SessionToken resumeSession = executionManager.newSession(session);
						executorService.execute(new Runnable() {

							@Override
							public void run() {

								try {
									instanceControl.resumeInstance(resumeSession, lwpID);
								} catch (InvalidInstanceStateException iise) {
									// Subprocesses that are already running or finished need no
									// resume and are not logged.
									if (iise.getInstanceExecutionStatus() != InstanceExecutionStatus.IE_FINISHED
											&& iise.getInstanceExecutionStatus() != InstanceExecutionStatus.IE_RUNNING) {
										// Log in case of an error.
										String msg = "Cannot resume subprocess at node '%s' of instance '%s', "
												+ "because subprocess instance '%s' is in wrong state %s! "
												+ "Aborting resume. Try to resume manually.";
										msg = String.format(msg, parent, instance.getID(), lwpID,
												iise.getPreventingState());
										logger.warning(msg);
									}
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Holds what is needed to put a node on the worklist: the instance set up for execution, the
	 * node with its parameter references resolved, and its reference.
	 */
	protected static class WorklistData {
		public final ExecutableBusinessProcessInstance ebpInstance;
		public final Node resolvingNode;
		public final EBPInstanceReference ebpIR;

		protected WorklistData(ExecutableBusinessProcessInstance ebpInstance, Node resolvingNode,
				EBPInstanceReference ebpIR) {
			this.ebpInstance = ebpInstance;
			this.resolvingNode = resolvingNode;
			this.ebpIR = ebpIR;
		}
	}

	/**
	 * Builds worklist data for the node's current iteration from its public and node data
	 * containers.
	 */
	protected WorklistData getWorklistData(SessionToken session, ExecutableInstance instance, int nodeID) {
		Node node = instance.getTemplate().getNode(nodeID);
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		EBPType ebpType = ProcessModelTools.getEBPType(ebp);
		int nodeIteration = instance.getNodeIteration(nodeID);
		SessionToken subSession = executionManager.subSession(session);
		EBPInstanceReference ebpIR = executionManager.getProcessModelFactory()
				.createEBPInstanceReference(ebpType, instance.getID(), instance.getLogID(),
						instance.getBaseTemplateID(), nodeID, nodeIteration, getURIs());
		ProcessAwareAccess paa = executionManager.getResolvedDataManager(subSession, instance.getID())
				.getProcessAwareAccess();
		// The public data context is fetched with the passed session, not a sub-session.
		ParameterDataContext dataContext = paa.getPublicDataContext(session, instance, nodeID);
		InputDataContainer nodeDataContainer = paa.getNodeDataContainer(subSession, instance, nodeID);
		subSession = executionManager.subSession(session);
		ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, ebpIR,
				instance, getComponentFactory(), getExecutionFactory(), dataContext, nodeDataContainer, executionManager.getPluginRegistry(), executionManager.getFormatterFactory());
		subSession = executionManager.subSession(session);
		// The node is wrapped in a proxy that resolves parameter references from the node data, so
		// staff rules can depend on instance data.
		Node resolvingNode = ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, subSession, executionManager.getPluginRegistry(), executionManager.getFormatterFactory());
		return new WorklistData(ebpInstance, resolvingNode, ebpIR);
	}

	protected ADEPT2DefaultComponentFactory getComponentFactory() {
		return this.executionManager.getADEPT2DefaultComponentFactory();
	}

	protected ExecutionFactory getExecutionFactory() {
		return this.executionManager.getExecutionFactory();
	}
}
