package de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityActivation;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityExecutionTools;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/**
 * This class realizes proceeding process instances. It runs through the
 * template model after a node has finished and decides which nodes are to be
 * activated. It also handles the suppression and promotion of activities
 * within deferred decision groups.
 */
public class InstanceProceeding extends AbstractSubService<DefaultExecutionManager> {

	/** the execution manager */
	protected final DefaultExecutionManager executionManager;

	/** This service realizes procedures for activating activities. */
	protected ActivityActivation activityActivation;

	/** This service performs worklist publication of activities. */
	protected final WorklistAccess worklistAccess;

	/** executor delivered by the execution manager */
	protected ExecutorService executorService;

	/** the agent set as performer of automatically completed nodes */
	protected QualifiedAgent nodeExecutor;

	/**
	 * Creates the instance proceeding sub service.
	 *
	 * @param startupRequiredServices
	 *            services required for startup
	 * @param runtimeRequiredServices
	 *            services required at runtime
	 * @param executionManager
	 *            the owning execution manager
	 * @param worklistAccess
	 *            the access to the worklists
	 */
	public InstanceProceeding(String[] startupRequiredServices, String[] runtimeRequiredServices, DefaultExecutionManager executionManager, WorklistAccess worklistAccess) {
		super(ArrayTools.join(new String[][] { startupRequiredServices, { "ProcessManager", "DataManager", "UpdateManager" } }), runtimeRequiredServices, executionManager);

		this.executionManager = executionManager;
		this.worklistAccess = worklistAccess;
	}

	/**
	 * Sets the services used for proceeding instances.
	 *
	 * @param activityActivation
	 *            that can be accessed later to activate activities
	 * @param nodeExecutor
	 *            the executing agent
	 * @param executorService
	 *            the executor
	 * @throws AbortServiceException
	 *             if initialization fails
	 */
	public void init(ActivityActivation activityActivation, QualifiedAgent nodeExecutor, ExecutorService executorService) throws AbortServiceException {
		this.activityActivation = activityActivation;
		this.nodeExecutor = nodeExecutor;
		this.executorService = executorService;
	}

	/**
	 * Proceeds a process instance after the finishing of a node.
	 *
	 * @param session
	 *            regarding the authenticated user or agent
	 * @param instanceID
	 *            identifier of the related process instance
	 * @param nodeID
	 *            identifier of the finished node
	 * @param afterReset
	 *            indicates whether this method is called from reset mechanism
	 *            or not
	 */
	void proceedProcessInstance(final SessionToken session, final UUID instanceID, final int nodeID, final boolean afterReset) {
		super.sessionActive(session);
		try {
			final SessionToken newSession = executionManager.newSession(session);
			super.privilegeSession(session, newSession);

			executorService.execute(new Runnable() {

				@Override
				public void run() {
					InstanceProceeding.this.sessionActive(newSession);
					try {
						ExecutableInstance instance;
						try {
							instance = getInstanceManager().getAndLockInstanceForExecution(newSession, instanceID);
						} catch (LockException e) {
							Level level;
							String msg;
							if (e.getLockType().equals("InstanceChangeLock")) {
								level = Level.INFO;
								msg = String.format("Cannot proceed instance '%s', because it is currently locked for changes. It will be proceeded when resuming when releasing the change lock.", instanceID);
							} else {
								level = Level.SEVERE;
								msg = String.format("Cannot proceed instance '%s', because cannot get a lock on it! Proceeding is aborted. You need to re-activate the instance.", instanceID);
							}
							logger.log(level, msg, e);
							return;
						}

						try {
							SessionToken proceedSession;
							proceedSession = executionManager.subSession(newSession);
							InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(executionManager.subSession(proceedSession), instance.getID());
							ProcessConstants.InstanceExecutionStatus instanceExecutionStatus = instanceStatus.getExecutionStatus();
							if (instanceExecutionStatus == ProcessConstants.InstanceExecutionStatus.IE_RUNNING) {
								InstanceProceeding.this.proceedProcessInstance(proceedSession, instance, nodeID, afterReset);
								getInstanceManager().setExecutableInstance(newSession, instance);
							}
						} catch (DataConsistencyException dce) {
							String msg = "proceedProcessInstance: The executed instance '%1$s' is in an invalid state. Please check and adapt it manually. The instance will not proceed.";
							msg = String.format(msg, instanceID);
							logger.log(Level.SEVERE, msg, dce);
						} catch (LockException le) {
							String msg = "proceedProcessInstance: Cannot store the executed instance '%1$s'. The instance will be in an inconsistent state.";
							msg = String.format(msg, instanceID);
							logger.log(Level.SEVERE, msg, le);
						} finally {
							try {
								getInstanceManager().unlockExecutableInstance(newSession, instanceID);
							} catch (LockException le) {
								String msg = "proceedProcessInstance: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
								msg = String.format(msg, instanceID);
								logger.log(Level.SEVERE, msg, le);
							}
						}

					} finally {
						InstanceProceeding.this.sessionFinished(newSession);
					}
				}
			});
		} finally {
			super.sessionFinished(session);
		}
	}

	void proceedProcessInstance(SessionToken session, ExecutableInstance instance, int nodeID, boolean afterReset) throws DataConsistencyException {
		Template template = instance.getTemplate();

		int[] nodeCandidatesForActivation = new int[0];

		switch (template.getNodeType(nodeID)) {
		case NT_STARTFLOW:
		case NT_NORMAL:
		case NT_AND_JOIN:
		case NT_STARTLOOP:
		case NT_XOR_JOIN:
			nodeCandidatesForActivation = handleNode(session, instance, nodeID);
			break;
		case NT_ENDLOOP:
			nodeCandidatesForActivation = handleEndLoopNode(session, nodeID, instance);
			break;
		case NT_XOR_SPLIT:
			nodeCandidatesForActivation = handleXORSplitNode(session, nodeID, afterReset, instance);
			break;
		case NT_DFRD_XOR_SPLIT:
			nodeCandidatesForActivation = handleDeferredXorSplitNode(session, instance, nodeID);
			break;
		case NT_AND_SPLIT:
			nodeCandidatesForActivation = handleAndSplitNode(instance, nodeID);
			break;
		default:
			break;
		}

		ProcessConstants.NodeType currType = template.getNodeType(nodeID);

		// check all nodes whether they can be activated
		for (int nodeCandidate : nodeCandidatesForActivation) {
			activateNode(session, instance, nodeCandidate, nodeID, currType);
		}
	}

	private int[] handleNode(SessionToken session, ExecutableInstance instance, int nodeId) {
		Template template = instance.getTemplate();
		// get successors by control and sync edges
		int[] ret = template.getSuccByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL, ProcessConstants.EdgeType.ET_SYNC);

		if (ProcessConstants.NodeType.NT_NORMAL == template.getNodeType(nodeId)) {
			// special handling for a finished node of a deferred decision
			// group: the branches of the other nodes in the group are skipped

			int[] predIds = template.getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL);
			if (1 == predIds.length && ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(predIds[0])) {
				Set<Integer> outSyncSucc = new HashSet<>();
				int predId = template.getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL)[0];
				int[] decGroup = template.getSuccByEdgeType(predId, ProcessConstants.EdgeType.ET_CONTROL);
				for (int decNode : decGroup) {
					if (nodeId != decNode) {

						outSyncSucc.addAll(skipBranch(session, instance, predId, decNode));
					}
				}
				if (!outSyncSucc.isEmpty()) {
					// merge set of gathered outgoing nodes from the decision
					// group with those for this node
					int[] newRet = new int[ret.length + outSyncSucc.size()];
					System.arraycopy(ret, 0, newRet, 0, ret.length);
					int i = ret.length;
					for (Integer node : outSyncSucc) {
						newRet[i++] = node;
					}
					ret = newRet;
				}
			}
		}
		return ret;
	}

	private int[] handleEndLoopNode(SessionToken session, int loopEndNodeID, ExecutableInstance instance) {
		Template template = instance.getTemplate();
		int loopStartNodeID = template.getNodeCorrespondingBlockNodeID(loopEndNodeID);

		long edgeToActivate = getEdgeToActivate(session, loopEndNodeID, instance);

		// check wether a loop or skip edge has been chosen
		Edge loopEdge = template.getEdge(loopEndNodeID, loopStartNodeID, ProcessConstants.EdgeType.ET_LOOP);
		if (loopEdge.getEdgeCode() == edgeToActivate) {
			// loop edge
			resetLoop(session, instance, loopStartNodeID, loopEndNodeID);
			return new int[] { loopStartNodeID };

		} else {
			// skip edge
			return template.getSuccByEdgeType(loopEndNodeID, ProcessConstants.EdgeType.ET_CONTROL);
		}
	}

	private int[] handleXORSplitNode(SessionToken session, int nodeID, boolean afterReset, ExecutableInstance instance) {
		Template template = instance.getTemplate();
		Node xorSplit = template.getNode(nodeID);

		// find edge to activate
		long edgeToActivate = getEdgeToActivate(session, nodeID, instance);

		int[] successors = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL);
		boolean isSuccessorToActivateFound = false;

		// for all nodes that are determined for activation check
		// whether the activation conditions are fulfilled
		Set<Integer> nodesForActivationCheck = new HashSet<>();

		// set outgoing edges and skip branches that will not be
		// proceeded
		for (int successor : successors) {
			Edge edge = template.getEdge(xorSplit.getID(), successor, ProcessConstants.EdgeType.ET_CONTROL);

			if (edge.getEdgeCode() == edgeToActivate) {
				// edge is the one to activate
				isSuccessorToActivateFound = true;
				nodesForActivationCheck.add(successor);
			} else if (!afterReset) {
				// skip the branch
				nodesForActivationCheck.addAll(skipBranch(session, instance, nodeID, successor));
			}

		}

		// check if successor to activate has been found
		if (!isSuccessorToActivateFound) {
			String errorMessage = String.format("Cannot determine the successor to activate for the XOR  split '%s (ID='%s')', because the edgeCode '%s' is unknown.", xorSplit.getName(), xorSplit.getID(), edgeToActivate);
			logger.severe(errorMessage);
			throw new InternalServiceException(errorMessage);
		}

		// Include the successors that are connected to this node
		// via sync edges
		int[] successorsBySyncEdges = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_SYNC);
		int[] nodeSet = new int[nodesForActivationCheck.size() + successorsBySyncEdges.length];

		int i = 0;
		for (Integer nodeToCheck : nodesForActivationCheck) {
			nodeSet[i] = nodeToCheck;
			i++;
		}
		System.arraycopy(successorsBySyncEdges, 0, nodeSet, i, successorsBySyncEdges.length);
		return nodeSet;
	}

	private int[] handleAndSplitNode(ExecutableInstance inst, int nodeId) {
		Template templ = inst.getTemplate();
		int[] cSucc = templ.getSuccByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL);
		Set<Integer> toActivate = new HashSet<>(cSucc.length);
		for (int succ : cSucc) {
			ProcessConstants.NodeState state = inst.getNodeState(succ);
			if (ProcessConstants.NodeState.NS_NOT_ACTIVATED == state) {
				toActivate.add(succ);
			}
		}
		int[] ret = templ.getSuccByEdgeType(nodeId, ProcessConstants.EdgeType.ET_SYNC);
		if (!toActivate.isEmpty()) {
			int[] newRet = new int[ret.length + toActivate.size()];
			System.arraycopy(ret, 0, newRet, 0, ret.length);
			int i = ret.length;
			for (Integer node : toActivate) {
				newRet[i++] = node;
			}
			ret = newRet;
		}
		return ret;
	}

	private int[] handleDeferredXorSplitNode(SessionToken session, ExecutableInstance inst, int nodeId) throws DataConsistencyException {

		Template templ = inst.getTemplate();
		int[] ret = null;

		// get affected control successors of this node
		int[] cSucc = templ.getSuccByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL);

		// only not activated nodes are added to this set
		Set<Integer> toActivate = new HashSet<>(cSucc.length);

		int running = Integer.MIN_VALUE;
		int completed = Integer.MIN_VALUE;
		for (int succ : cSucc) {
			ProcessConstants.NodeState state = inst.getNodeState(succ);
			if (ProcessConstants.NodeState.NS_RUNNING == state) {
				running = succ;
			} else if (ProcessConstants.NodeState.NS_NOT_ACTIVATED == state) {
				toActivate.add(succ);
			}
		}

		if (Integer.MIN_VALUE != running) {
			if (Integer.MIN_VALUE != completed) {
				String msg = "Cannot proceed deferred XOR split node '%s' of instance '%s' (log-ID: %s) since there is at least one node running (%,d) and one completed (%,d). This is an inconsistent state that cannot be fixed automatically.";
				msg = String.format(msg, nodeId, inst.getID(), inst.getLogID(), running, completed);
				throw new DataConsistencyException(msg);
			}

			// take out the running node and suppress the others
			disableDecisionGroup(session, inst, running);

		} else if (Integer.MIN_VALUE != completed) {
			// get the successors of the completed node
			ret = handleNode(session, inst, completed);
		} else {
			// switch to running/running mode and allow again *all*
			// activities inside the decision group
			enableComplDecisionGroup(session, inst, nodeId);
		}

		if (ret == null) {
			ret = templ.getSuccByEdgeType(nodeId, ProcessConstants.EdgeType.ET_SYNC);
			if (!toActivate.isEmpty()) {
				int[] newRet = new int[ret.length + toActivate.size()];
				System.arraycopy(ret, 0, newRet, 0, ret.length);
				int i = ret.length;
				for (Integer node : toActivate) {
					newRet[i++] = node;
				}
				ret = newRet;
			}
		}

		return ret;
	}

	/**
	 * Sets the branch starting at the given node to node state skipped, from
	 * its start node up to its end node.
	 *
	 * @param session
	 *            currently used session
	 * @param instance
	 *            the model of process behavior
	 * @param splitNodeID
	 *            the XOR (data or deferred) split node the branch belongs to
	 * @param branchStartId
	 *            start node of the branch
	 * @return the successor nodes via sync edges of the skipped nodes
	 */
	private Set<Integer> skipBranch(SessionToken session, ExecutableInstance instance, int splitNodeID, int branchStartId) {

		Template template = instance.getTemplate();
		Set<Integer> candidates = new HashSet<>();
		if (template.getNodeType(branchStartId).equals(ProcessConstants.NodeType.NT_XOR_JOIN)) {
			// the other branch is directly joined to the data or deferred
			// decision group join (xorJoin) -> do not set any node skipped
			return candidates;
		}

		SessionToken subSession = executionManager.subSession(session);
		ExecutionHistoryWriteAccess exHist = executionManager.getExecutionHistory(subSession, instance.getID()).getWriteAccess();
		long now = System.currentTimeMillis();
		int iter = instance.getNodeIteration(branchStartId);
		instance.setNodeState(branchStartId, ProcessConstants.NodeState.NS_SKIPPED);
		try {
			exHist.logNodeSkipped(subSession, now, instance, branchStartId, iter);
		} catch (DataSourceException ex) {
			String msg = "Skipping the node could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s)]";
			msg = String.format(msg, now, instance.getID(), branchStartId, iter, ExecutionHistory.StateChange.NODE_SKIPPED);
			logger.log(Level.SEVERE, msg, ex);
		}
		instance.increaseNodeIteration(branchStartId);
		fireNodeStateChangedEvent(executionManager.subSession(session), template, branchStartId);
		int[] syncSuccessors = template.getSuccByEdgeType(branchStartId, ProcessConstants.EdgeType.ET_SYNC);
		for (int i = 0; i < syncSuccessors.length; i++) {
			candidates.add(syncSuccessors[i]);
		}
		int branchEndId = ProcessModelTools.getBranchEndNode(template, splitNodeID, template.getNodeBranchID(branchStartId));

		// check if branch consists of more than one node
		if (branchEndId != branchStartId) {
			// get all nodes in searched branch
			int[] area = template.getNodeIDsInArea(branchStartId, branchEndId, true);
			for (int nodeId : area) {
				iter = instance.getNodeIteration(nodeId);
				instance.setNodeState(nodeId, ProcessConstants.NodeState.NS_SKIPPED);
				try {
					exHist.logNodeSkipped(subSession, now, instance, nodeId, iter);
				} catch (DataSourceException ex) {
					String msg = "Skipping the node could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s)]";
					msg = String.format(msg, now, instance.getID(), nodeId, iter, ExecutionHistory.StateChange.NODE_SKIPPED);
					logger.log(Level.SEVERE, msg, ex);
				}
				instance.increaseNodeIteration(nodeId);
				subSession = executionManager.subSession(session);
				fireNodeStateChangedEvent(subSession, template, nodeId);
				// store possibly synced successors
				syncSuccessors = template.getSuccByEdgeType(nodeId, ProcessConstants.EdgeType.ET_SYNC);
				for (int i = 0; i < syncSuccessors.length; i++) {
					candidates.add(syncSuccessors[i]);
				}
			}

			// skip the branch end node
			iter = instance.getNodeIteration(branchEndId);
			instance.setNodeState(branchEndId, ProcessConstants.NodeState.NS_SKIPPED);
			try {
				exHist.logNodeSkipped(subSession, now, instance, branchEndId, iter);
			} catch (DataSourceException ex) {
				String msg = "Skipping the node could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s)]";
				msg = String.format(msg, now, instance.getID(), branchEndId, iter, ExecutionHistory.StateChange.NODE_SKIPPED);
				logger.log(Level.SEVERE, msg, ex);
			}
			instance.increaseNodeIteration(branchEndId);
			subSession = executionManager.subSession(session);
			fireNodeStateChangedEvent(subSession, template, branchEndId);
			// store possibly synced successors
			syncSuccessors = template.getSuccByEdgeType(branchEndId, ProcessConstants.EdgeType.ET_SYNC);
			for (int i = 0; i < syncSuccessors.length; i++) {
				candidates.add(syncSuccessors[i]);
			}
		}
		return candidates;
	}

	/**
	 * Set loop start and end node and all nodes between them states to
	 * NS_NOT_ACTIVATED
	 *
	 * @param session
	 *            currently used session
	 * @param instance
	 *            the model of process behavior
	 * @param loopStartNodeID
	 *            ID of the loop start node
	 * @param loopEndNodeID
	 *            ID of the loop end node
	 */
	private void resetLoop(SessionToken session, ExecutableInstance instance, int loopStartNodeID, int loopEndNodeID) {
		Template template = instance.getTemplate();
		// assert whether node and loopEnd are indeed a pair block
		if (template.getNodeBranchID(loopStartNodeID) != template.getNodeBranchID(loopEndNodeID)) {
			String message = "try to reset a loop which is not a loop";
			// throw runtime exception type
			throw new IllegalArgumentException(message);
		}
		// reset loop end node by setting it to NOT-ACTIVATED
		instance.setNodeState(loopEndNodeID, ProcessConstants.NodeState.NS_NOT_ACTIVATED);
		fireNodeStateChangedEvent(executionManager.subSession(session), template, loopEndNodeID);

		// reset all nodes which are situated inside the loop
		int[] nodesInLoop = instance.getTemplate().getNodeIDsInArea(loopStartNodeID, loopEndNodeID, true);
		for (int nodeID : nodesInLoop) {

			// withdraw enquired activities of internal loop nodes from
			// worklist
			if (instance.getNodeState(nodeID).equals(ProcessConstants.NodeState.NS_ENQUIRED)) {
				Node node = template.getNode(nodeID);
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
				EBPType ebpType = ProcessModelTools.getEBPType(ebp);
				int nodeIteration = instance.getNodeIteration(nodeID) - 1;
				URI[] runtimeManagerURIs = instance.getAssignedRuntimeManager(nodeID);
				EBPInstanceReference activity = executionManager.getProcessModelFactory().createEBPInstanceReference(ebpType, instance.getID(), instance.getLogID(), instance.getBaseTemplateID(), nodeID, nodeIteration, getURIs(), runtimeManagerURIs);
				worklistAccess.removeActivity(session, activity);
			}

			// reset node
			instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_NOT_ACTIVATED);
			instance.dropEnquiries(nodeID);
			instance.setPerformingAgent(nodeID, null);
			fireNodeStateChangedEvent(executionManager.subSession(session), template, nodeID);
		}
		// reset the loop start node
		instance.setNodeState(loopStartNodeID, ProcessConstants.NodeState.NS_NOT_ACTIVATED);
		fireNodeStateChangedEvent(executionManager.subSession(session), template, loopStartNodeID);
	}

	/**
	 * Retrieves the edgeCode from the specified decision activity - these edge
	 * code is used to determine the next branch after the decision activity
	 *
	 * @param session
	 *            currently used session
	 * @param nodeID
	 *            ID of the decision activity
	 * @param instance
	 *            the model of process behavior
	 * @return the edge code of the branch to activate
	 */
	private long getEdgeToActivate(SessionToken session, int nodeID, ExecutableInstance instance) {
		Template template = instance.getTemplate();
		Node node = template.getNode(nodeID);
		DecisionActivity activity = (DecisionActivity) node.getExecutableBusinessProcess();

		DataManager dataManager = getDataManager(session, instance.getID());
		ProcessAwareAccess processAwareAccess = dataManager.getProcessAwareAccess();

		int connector = node.getConnector(activity.getDecisionParameter().getName(), ActivityConstants.AccessType.WRITE);
		DataElement dataElement = template.getDataElement(nodeID, connector);

		long decisionID;
		try {
			if (processAwareAccess.isNull(session, instance.getID(), nodeID, instance.getNodeIteration(nodeID), dataElement.getID())) {
				String errorMessage = String.format("Cannot determine the successor to activate for the XOR split '%s (ID='%s')', because the chosen decisionID was never written to the parameter '%s' specified as the decision parameter or was explicitly set to null.", node.getName(), node.getID(), activity.getDecisionParameter().getName());
				logger.severe(errorMessage);
				throw new InternalServiceException(errorMessage);
			}

			decisionID = processAwareAccess.retrieveInteger(session, instance.getID(), nodeID, instance.getNodeIteration(nodeID), dataElement.getID());
		} catch (InvalidDataTypeException e) {
			String errorMessage = String.format("Cannot determine the successor to activate for the XOR split '%s (ID='%s')', because the specified decision  parameter '%s' is not of the expected type '%s' specified within the decision activity.", node.getName(), node.getID(), activity.getDecisionParameter().getName(), activity.getDecisionParameter().getDataType());
			logger.severe(errorMessage);
			throw new InternalServiceException(errorMessage, e);
		}

		return activity.getEdgeCode(decisionID);
	}

	/**
	 * Activates candidate nodes if three conditions are fulfilled: - node is
	 * in state not-activated - node is fulfilled at the control edges and -
	 * all sync edges (if existing) are signaled
	 *
	 * @param session
	 *            current session
	 * @param instance
	 *            the model of process behavior
	 * @param nodeId
	 *            id of the activation candidate
	 * @param prevId
	 *            id of the previously finished node
	 *
	 * @param prevType
	 *            the node type of the finished predecessor
	 */
	void activateNode(SessionToken session, ExecutableInstance instance, int nodeId, int prevId, ProcessConstants.NodeType prevType) {

		if (!nodeCanBeActivated(instance, nodeId, prevId, prevType)) {
			String msg = String.format("Cannot activate the activity with ID = '%s' of instance with ID = '%s', because not all conditions for activating the activity are fulfilled!", nodeId, instance.getID());
			logger.finer(msg);
			return;
		}

		Template templ = instance.getTemplate();

		// set the node state to activated
		instance.setNodeState(nodeId, ProcessConstants.NodeState.NS_ACTIVATED);

		Node node = templ.getNode(nodeId);
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

		// if result of node's EBP is null, this is an AND join or a
		// structural activity which is completed automatically
		if (ebp == null) {
			switch (templ.getNodeType(nodeId)) {
			case NT_AND_JOIN:
			case NT_STARTLOOP:
			case NT_XOR_JOIN:
			case NT_DFRD_XOR_SPLIT:
			case NT_AND_SPLIT: {
				// change node state
				instance.setNodeState(nodeId, ProcessConstants.NodeState.NS_COMPLETED);
				// the iteration that is completed now; it is logged below (not the increased one, not 0)
				int completedIteration = instance.getNodeIteration(nodeId);
				instance.increaseNodeIteration(nodeId);
				instance.setPerformingAgent(nodeId, nodeExecutor);
				instance.setExecutionMode(nodeId, ProcessConstants.ExecutionMode.PRODUCTION);

				// proceed with the instance
				proceedProcessInstance(session, instance.getID(), nodeId, false);
				SessionToken subSession = executionManager.subSession(session);
				ProcessAwareAccess paa = getDataManager(subSession, instance.getID()).getProcessAwareAccess();
				InputDataContainer nodeDataContainer = paa.getNodeDataContainer(subSession, instance, nodeId);
				Node resNode = ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, subSession, executionManager.getPluginRegistry(), executionManager.getFormatterFactory());

				Map<String, String> nodeName = new HashMap<>();
				nodeName.put(null, resNode.getName());
				PluginData npd = resNode.getPluginData("ProcessLocalisation");
				if (npd != null) {
					Map<String, String> data = npd.getPluginData();
					for (Map.Entry<String, String> entry : data.entrySet()) {
						if (entry.getKey().startsWith("Name.")) {
							String locale = entry.getKey().substring("Name.".length());
							nodeName.put(locale, entry.getValue());
						}
					}
				}
				long now = System.currentTimeMillis();
				ExecutionHistoryWriteAccess execHistWriteAccess = executionManager.getExecutionHistory(subSession, instance.getID()).getWriteAccess();
				try {
					execHistWriteAccess.logNodeStarted(subSession, now, instance, nodeId, nodeName, completedIteration);
				} catch (DataSourceException ex) {
					String msg = "The node start could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
					QualifiedAgent performingAgent = instance.getPerformingAgent(nodeId);
					msg = String.format(msg, now, instance.getID(), nodeId, completedIteration, ExecutionHistory.StateChange.NODE_STARTED, performingAgent.getAgentID(), performingAgent.getOrgPositionID());
					logger.log(Level.SEVERE, msg, ex);
				}

				try {
					execHistWriteAccess.logNodeFinished(subSession, now, null, instance, nodeId, nodeName, completedIteration, executionManager.getURIs());
				} catch (DataSourceException ex) {
					String msg = "The node finish could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
					QualifiedAgent qa = instance.getPerformingAgent(nodeId);
					msg = String.format(msg, now, instance.getID(), nodeId, completedIteration, ExecutionHistory.StateChange.NODE_FINISHED, qa.getAgentID(), qa.getOrgPositionID());
					logger.log(Level.SEVERE, msg, ex);
				}

				fireNodeStateChangedEvent(executionManager.subSession(session), templ, nodeId);
				return;
			}
			case NT_NORMAL:
			case NT_ENDFLOW:
			case NT_ENDLOOP:
			case NT_STARTFLOW:
				// Do nothing here because activity will be handled below!
			}
		}

		EBPType ebpType = ProcessModelTools.getEBPType(ebp);
		EBPInstanceReference activityToActivate = executionManager.getProcessModelFactory().createEBPInstanceReference(ebpType, instance.getID(), instance.getLogID(), instance.getBaseTemplateID(), nodeId, instance.getNodeIteration(nodeId), getURIs());
		try {
			activityActivation.activateActivity(session, instance, activityToActivate);
		} catch (InvalidActivityStateException iase) {
			// We can throw an exception here because we don't expect
			// concurrent changes of activity state other than from this
			// activation thread. If the activity has been changed to some
			// other state, this indicates some programming bug...
			String msg = String.format("The activity '%1$s' of instance '%2$s' should be in state ACTIVATED but it is in state %3$s. This state was already checked shortly. Since it has changed meanwhile there is a concurrency problem with activity state changes when activating!", nodeId, instance.getID(), iase.getActivityState());
			logger.severe(msg);
			throw new InternalServiceException(msg, iase);
		} catch (InvalidInstanceStateException iise) {
			// again this should never occur because it was checked before
			String msg = String.format("The activity '%1$s' of instance '%2$s' can not be activated since the instance is in state %3$s which prevents the activation. This is a serious problem since the activation should not be tried at all in this case!", nodeId, instance.getID(), iise.getPreventingState());
			logger.severe(msg);
			throw new InternalServiceException(msg, iise);
		}
	}

	/**
	 * @param inst
	 *            the model of process behavior
	 * @param nodeId
	 *            id of the node
	 * @param prevId
	 *            predecessor node of the current candidate
	 * @param prevType
	 *            node type of the finished predecessor
	 * @return <code>true</code> if the node can be activated, <code>false</code>
	 *         else
	 */
	private boolean nodeCanBeActivated(ExecutableInstance inst, int nodeId, int prevId, ProcessConstants.NodeType prevType) {
		ProcessConstants.NodeState nodeState = inst.getNodeState(nodeId);

		if (ProcessConstants.NodeState.NS_NOT_ACTIVATED != nodeState) {
			if (ProcessConstants.NodeType.NT_AND_JOIN == inst.getTemplate().getNodeType(nodeId)) {
				// cannot be activated twice
				return false;
			} else {
				String msg = String.format("The node '%1$s' of instance '%2$s' should be in state NS_NOT_ACTIVATED for activation but it is in state %3$s. This can be caused by a very short suspend-resume cycle of the instance, in case the 'rescheduleActivities has overtaken this instance proceeding thread!", nodeId, inst.getID(), nodeState.name());
				logger.info(msg);
				return false;
			}
		}

		Template template = inst.getTemplate();
		ProcessConstants.NodeType nodeType = template.getNodeType(nodeId);
		switch (nodeType) {
		case NT_NORMAL:
		case NT_AND_JOIN:
		case NT_STARTLOOP:
		case NT_ENDLOOP:
		case NT_XOR_SPLIT:
		case NT_DFRD_XOR_SPLIT:
		case NT_AND_SPLIT:
		case NT_ENDFLOW: {
			// check whether activation conditions are fulfilled: for all
			// predecessors: are all edges fulfilled (==true signaled)?

			int[] predecessors = inst.getTemplate().getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL);
			for (int predecessorID : predecessors) {
				ProcessConstants.EdgeState edgeState = inst.getEdgeState(predecessorID, nodeId, ProcessConstants.EdgeType.ET_CONTROL);
				if (!edgeState.equals(ProcessConstants.EdgeState.ES_TRUE)) {
					return false;
				}
			}
			break;
		}
		case NT_XOR_JOIN: {
			// all incoming edges have to be signaled, at least one of them
			// true signaled
			boolean isOneTrueSignaledEdgeExisting = false;

			int[] predecessors = inst.getTemplate().getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL);
			for (int predecessorID : predecessors) {
				ProcessConstants.EdgeState edgeState = inst.getEdgeState(predecessorID, nodeId, ProcessConstants.EdgeType.ET_CONTROL);
				switch (edgeState) {
				case ES_NS:
					return false;
				case ES_TRUE:
					isOneTrueSignaledEdgeExisting = true;
					break;
				default:
					break;
				}
			}
			if (!isOneTrueSignaledEdgeExisting) {
				return false;
			}
			break;
		}
		default:
			break; // do nothing
		}

		// check whether all sync edges are signaled
		int[] predecessors = inst.getTemplate().getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_SYNC);
		for (int predecessorID : predecessors) {
			ProcessConstants.EdgeState edgeState = inst.getEdgeState(predecessorID, nodeId, ProcessConstants.EdgeType.ET_SYNC);
			if (edgeState.equals(ProcessConstants.EdgeState.ES_NS)) {
				return false;
			}
		}
		return true;
	}

	protected void suppressActivity(SessionToken session, ExecutableInstance inst, int nodeId) {
		UUID instId = inst.getID();
		ProcessConstants.NodeState state = inst.getNodeState(nodeId);

		if (logger.isLoggable(Level.FINER)) {
			String msg = "Suppressing node %,d instance '%s' (log-ID: '%s') currently in state %s.";
			msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
			logger.finer(msg);
		}

		ProcessConstants.NodeState newState;
		switch (state) {
		case NS_ACTIVATED:
			newState = ProcessConstants.NodeState.NS_ACTIVATED_SUPPR;
			break;
		case NS_SELECTED:
			newState = ProcessConstants.NodeState.NS_SELECTED_SUPPR;
			break;
		case NS_SUSPENDED:
			newState = ProcessConstants.NodeState.NS_SUSPENDED_SUPPR;
			break;
		default:
			// all node states except the three above are not suppressible
			if (logger.isLoggable(Level.INFO)) {
				String msg = "Cannot suppress node %,d of instance '%s' (log-ID: '%s') because it is in state %s. Ignoring suppression.";
				msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
				logger.info(msg);
			}
			return;
		}

		// suppress activity (node)
		inst.setNodeState(nodeId, newState);
		SessionToken subSession = executionManager.subSession(session);

		long now = System.currentTimeMillis();
		int iteration = inst.getNodeIteration(nodeId);
		ExecutionHistoryWriteAccess execHistWriteAccess = executionManager.getExecutionHistory(subSession, instId).getWriteAccess();
		try {
			execHistWriteAccess.logNodeSuppressed(subSession, now, inst, nodeId, iteration, state);
		} catch (DataSourceException ex) {
			String msg = "The suppression of the node could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), prevState(%s)]";
			msg = String.format(msg, now, instId, nodeId, iteration, ExecutionHistory.StateChange.NODE_SUPPRESSED, state);
			logger.log(Level.WARNING, msg, ex);
		}

		// retrieve activity
		Template template = inst.getTemplate();
		Node node = template.getNode(nodeId);
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		EBPType ebpType = ProcessModelTools.getEBPType(ebp);

		URI[] runtimeManagerURIs = inst.getAssignedRuntimeManager(nodeId);
		EBPInstanceReference activity = executionManager.getProcessModelFactory().createEBPInstanceReference(ebpType, instId, inst.getLogID(), inst.getBaseTemplateID(), nodeId, iteration, getURIs(), runtimeManagerURIs);

		subSession = executionManager.subSession(session);
		worklistAccess.suppressActivity(subSession, activity);

		subSession = executionManager.subSession(session);
		ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst, newState, logger);

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Suppressed node %,d instance '%s' (log-ID: '%s') to state %s.";
			msg = String.format(msg, nodeId, instId, inst.getLogID(), newState);
			logger.fine(msg);
		}
	}

	protected void promoteActivity(SessionToken session, ExecutableInstance inst, int nodeId) {
		UUID instId = inst.getID();
		ProcessConstants.NodeState state = inst.getNodeState(nodeId);

		if (logger.isLoggable(Level.FINER)) {
			String msg = "Promoting node %,d instance '%s' (log-ID: '%s') currently in state %s.";
			msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
			logger.finer(msg);
		}

		ProcessConstants.NodeState newState;
		switch (state) {
		case NS_ACTIVATED_SUPPR:
			newState = ProcessConstants.NodeState.NS_ACTIVATED;
			break;
		case NS_SELECTED_SUPPR:
			newState = ProcessConstants.NodeState.NS_SELECTED;
			break;
		case NS_SUSPENDED_SUPPR:
			newState = ProcessConstants.NodeState.NS_SUSPENDED;
			break;
		default:
			// all node states except the three above are not promotable
			if (logger.isLoggable(Level.INFO)) {
				String msg = "Cannot promote node %,d of instance '%s' (log-ID: '%s') because it is in state %s. Ignoring promotion.";
				msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
				logger.info(msg);
			}
			return;
		}

		// promote activity (node)
		inst.setNodeState(nodeId, newState);
		SessionToken subSession = executionManager.subSession(session);

		long now = System.currentTimeMillis();
		int iteration = inst.getNodeIteration(nodeId);
		ExecutionHistoryWriteAccess execHistWriteAccess = executionManager.getExecutionHistory(subSession, instId).getWriteAccess();
		try {
			execHistWriteAccess.logNodePromoted(subSession, now, inst, nodeId, iteration, newState);
		} catch (DataSourceException ex) {
			String msg = "The promotion of the node could not be logged to the execution history! [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s), promState(%s)]";
			msg = String.format(msg, now, instId, nodeId, iteration, ExecutionHistory.StateChange.NODE_PROMOTED, newState);
			logger.log(Level.WARNING, msg, ex);
		}

		// retrieve activity
		Template template = inst.getTemplate();
		Node node = template.getNode(nodeId);
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		EBPType ebpType = ProcessModelTools.getEBPType(ebp);
		int nodeIteration = inst.getNodeIteration(nodeId);

		URI[] rtUris = inst.getAssignedRuntimeManager(nodeId);
		EBPInstanceReference activity = executionManager.getProcessModelFactory().createEBPInstanceReference(ebpType, instId, inst.getLogID(), inst.getBaseTemplateID(), nodeId, nodeIteration, getURIs(), rtUris);

		// resolve references anew
		subSession = executionManager.subSession(session);

		ProcessAwareAccess paa = executionManager.getResolvedDataManager(subSession, inst.getID()).getProcessAwareAccess();
		InputDataContainer nodeDataContainer = paa.getNodeDataContainer(subSession, inst, nodeId);
		Node resolvingNode = ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, subSession, executionManager.getPluginRegistry(), executionManager.getFormatterFactory());

		subSession = executionManager.subSession(session);
		worklistAccess.promoteActivity(subSession, newState, activity, resolvingNode.getStaffAssignmentRule(), inst.getPerformingAgent(nodeId));

		subSession = executionManager.subSession(session);
		ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst, newState, logger);

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Promoted node %,d instance '%s' (log-ID: '%s') to state %s.";
			msg = String.format(msg, nodeId, instId, inst.getLogID(), newState);
			logger.fine(msg);
		}
	}

	public void disableDecisionGroup(SessionToken session, ExecutableInstance inst, int nodeId) {
		UUID instId = inst.getID();
		Template templ = inst.getTemplate();
		ProcessConstants.NodeState state = inst.getNodeState(nodeId);

		int[] predIds = templ.getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL);
		if (1 == predIds.length && ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == templ.getNodeType(predIds[0])) {
			if (logger.isLoggable(Level.FINER)) {
				String msg = "Disabling the decision group of node %,d in instance '%s' (log-ID: '%s') without the node itself.";
				msg = String.format(msg, nodeId, instId, inst.getLogID());
				logger.finer(msg);
			}
			int splitNode = templ.getPredByEdgeType(nodeId, ProcessConstants.EdgeType.ET_CONTROL)[0];

			// switch to running/suppressed mode and allow only the running
			// activity
			int[] decGroup = templ.getSuccByEdgeType(splitNode, ProcessConstants.EdgeType.ET_CONTROL);
			for (int decNode : decGroup) {
				if (nodeId != decNode) {
					SessionToken subSession = executionManager.subSession(session);
					state = inst.getNodeState(decNode);
					if (ProcessConstants.NodeState.NS_ACTIVATED_SUPPR != state && ProcessConstants.NodeState.NS_SELECTED_SUPPR != state && ProcessConstants.NodeState.NS_SUSPENDED_SUPPR != state && ProcessConstants.NodeState.NS_FAILED != state) {
						suppressActivity(subSession, inst, decNode);
					}
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Disabled the decision group of node %,d in instance '%s' (log-ID: '%s') without the node itself.";
				msg = String.format(msg, nodeId, instId, inst.getLogID());
				logger.fine(msg);
			}
		} else {
			if (logger.isLoggable(Level.FINEST)) {
				String msg = "Not disabling decision group since node %,d in instance '%s' (log-ID: '%s') in state '%s' is not in a decision group.";
				msg = String.format(msg, nodeId, instId, inst.getLogID(), state);
				logger.finer(msg);
			}
		}
	}

	protected void enableComplDecisionGroup(SessionToken session, ExecutableInstance inst, int splitNode) {
		UUID instId = inst.getID();
		Template templ = inst.getTemplate();

		if (logger.isLoggable(Level.FINER)) {
			String msg = "Enabling the decision group after deferred XOR split node %,d in instance '%s' (log-ID: '%s').";
			msg = String.format(msg, splitNode, instId, inst.getLogID());
			logger.finer(msg);
		}

		// switch from running/suppressed to running/running mode and allow
		// *all* activities inside the decision group
		int[] decGroup = templ.getSuccByEdgeType(splitNode, ProcessConstants.EdgeType.ET_CONTROL);
		for (int decNode : decGroup) {
			SessionToken subSession = executionManager.subSession(session);
			ProcessConstants.NodeState state = inst.getNodeState(decNode);
			// ignore failed activities
			if (ProcessConstants.NodeState.NS_ACTIVATED_SUPPR == state || ProcessConstants.NodeState.NS_SELECTED_SUPPR == state || ProcessConstants.NodeState.NS_SUSPENDED_SUPPR == state || ProcessConstants.NodeState.NS_NOT_ACTIVATED == state) {
				promoteActivity(subSession, inst, decNode);
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Enabled the decision group after deferred XOR split node %,d in instance '%s' (log-ID: '%s') without the node itself.";
			msg = String.format(msg, splitNode, instId, inst.getLogID());
			logger.fine(msg);
		}
	}

	private void fireNodeStateChangedEvent(SessionToken session, Template template, int nodeID) {
		UpdateManager updateManager = getUpdateManager(session);
		if (updateManager == null) {
			return;
		}

		// node
		Node node = template.getNode(nodeID);
		updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_STATE);

		// control-edges
		for (int succ : template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL)) {
			updateManager.firePropertyChange(template.getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_CONTROL), UpdateManager.EdgeProperties.EDGE_STATE);
		}

		// sync-edges
		for (int succ : template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_SYNC)) {
			updateManager.firePropertyChange(template.getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_SYNC), UpdateManager.EdgeProperties.EDGE_STATE);
		}

		// data-elements
		int[] writtenDataElements = template.getDataElementsForNode(nodeID, ActivityConstants.AccessType.WRITE);
		for (int dataElementID : writtenDataElements) {
			updateManager.firePropertyChange(template.getDataElement(dataElementID), UpdateManager.DataElementProperties.DE_NAME);
		}

		// send node changes
		updateManager.sendPropertyChanges();
	}

	protected DataManager getDataManager(SessionToken session, UUID instanceID) {
		return executionManager.getResolvedDataManager(session, instanceID);
	}

	protected UpdateManager getUpdateManager(SessionToken session) {
		return executionManager.getUpdateManager(session);
	}

	protected InstanceManager getInstanceManager() {
		return executionManager.getProcessManager().getInstanceManager();
	}
}
