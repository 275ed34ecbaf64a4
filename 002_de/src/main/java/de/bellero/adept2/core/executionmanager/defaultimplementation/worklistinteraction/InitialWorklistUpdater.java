/*
 * Rebuilds the worklist entries of one process instance when run as a task. It locks the instance
 * for execution and skips it if it is aborted, softly aborted or finished. A top-level instance
 * also gets a running entry assigned to its initiator. Nodes in each relevant state are then
 * pushed to the WorklistNotification, activated and failed nodes without an agent, all others with
 * their performing agent and enquiries. The session is marked active for the whole run and
 * finished on every exit, and the instance lock is released whenever it was obtained.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityExecutionTools;
import de.bellero.adept2.core.worklistmanager.WorklistNotification;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.model.worklistmodel.WorklistModelTools;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Updates the worklist of the given {@link WorklistNotification} for the instance with the
 * given instanceId of the template with the given templateId.
 */
class InitialWorklistUpdater implements Runnable {

  /**
   * Obtained from the execution manager for this class, so log levels follow that manager's
   * configuration.
   */
  protected final Logger logger;
  protected final SessionToken session;
  protected final UUID templateId;
  protected final UUID instanceId;
  /**
   * Passed unchanged into every EBPInstanceReference this task creates for a node.
   */
  protected final URI[] uris;
  /**
   * Receives every entry this task produces; all calls on it pass true as their last argument.
   */
  protected final WorklistNotification wlm;
  protected final DefaultExecutionManager execMgr;

  /**
   * Updates the worklist of the given {@link WorklistNotification} with the given
   * instance of the given template.
   *
   * @param session the session with which to do the worklist update
   * @param worklistManager a handle to the worklist manager
   * @param templateId the template id
   * @param instanceId the instance id
   * @param uris the uris
   * @param executionManager a reference to the execution manager
   */
  public InitialWorklistUpdater(SessionToken session, WorklistNotification worklistManager, UUID templateId, UUID instanceId, URI[] uris, DefaultExecutionManager executionManager) {
    this.logger = executionManager.getClassSpecificJulLogger(getClass());
    this.session = session;
    this.templateId = templateId;
    this.instanceId = instanceId;
    this.uris = uris;
    this.wlm = worklistManager;
    this.execMgr = executionManager;
  }

  @Override
  public void run() {
    // Paired with sessionFinished in the outermost finally, so early returns such as a failed lock
    // or a terminal status still end the session.
    execMgr.sessionActive(session);
    try {
      ExecutableInstance instance;
      try {
        // If the lock cannot be taken the task returns here, before the try whose finally unlocks,
        // so no unlock is attempted and the "Finished" message is not logged.
        instance = execMgr.getProcessManager().getInstanceManager().getAndLockInstanceForExecution(session, instanceId);
      } catch (LockException e) {
        String msg = "Cannot get a lock for the instance '%s' of template '%s'! Ignoring instance.";
        msg = String.format(msg, instanceId, templateId);
        logger.log(Level.WARNING, msg, e);
        return;
      }
      try {
        if (logger.isLoggable(Level.FINER)) {
          String msg = "Locked instance '%s' of template '%s'.";
          logger.finer(String.format(msg, instanceId, templateId));
        }

        try {
          // A derived sub-session is used for the status query, while lock and unlock use the
          // caller's session itself.
          SessionToken subSession = execMgr.subSession(session);
          InstanceStatus instanceStatus = execMgr.getProcessManager().getInstanceManager().getInstanceStatus(subSession, instanceId);
          Template template = instance.getTemplate();

          ProcessConstants.InstanceExecutionStatus execStatus = instanceStatus.getExecutionStatus();
          // Terminal statuses produce no entries; the return still passes through the finally
          // below, so the lock is released.
          if (ProcessConstants.InstanceExecutionStatus.IE_ABORTED == execStatus || ProcessConstants.InstanceExecutionStatus.IE_FINISHED == execStatus
                  || ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED == execStatus) {
            if (logger.isLoggable(Level.FINER)) {
              String msg = "Ignoring instance '%s' of template '%s' since it has execution status '%s'.";
              logger.finer(String.format(msg, instanceId, templateId, instanceStatus.getExecutionStatus()));
            }
            return;
          }

          // An instance without a parent EBP reference is top-level and gets an extra entry that
          // represents the whole instance.
          if (instance.getParentEBPReference() == null) {
            if (logger.isLoggable(Level.FINER)) {
              String msg = "Instance '%s' of template '%s' is a top-level instance.";
              logger.finer(String.format(msg, instanceId, templateId));
            }
            EBPInstanceReference ebpIR = execMgr.getEbpIRForInstance(instance);
            Map<String, PluginData> localisationData = WorklistModelTools.mergeTlpiLocalisation(instance);
            ExecutionControlProperties ecp = new ExecutionControlProperties(false, false, false);
            // Builds a synthetic process instance from the template's id, type, version, name,
            // description and read and write parameters. The instance name is passed twice, and
            // the parameter data context is created with all null arguments.
            ExecutableBusinessProcessInstance tlpi = execMgr.getExecutionFactory().createTopLevelProcessInstance(template.getID(), template.getProcessType(),
                    template.getVersion(), template.getName(), instance.getName(), instance.getName(), template.getDescription(), null, ecp,
                    null, template.getParameters(ActivityConstants.AccessType.READ), template.getParameters(ActivityConstants.AccessType.WRITE), execMgr.getExecutionFactory().createParameterDataContext(null, null, null, null, null),
                    null, null, template, localisationData, instance.getUserAttributes());
            QualifiedAgent initiator = instance.getInitiatorAgent();
            // The staff rule names exactly the initiator. For position P and agent A it reads
            // OrgPosition(id=P).getAgents(id=A), and the entry is assigned straight to that
            // initiator in state NS_RUNNING.
            String initiatorPolicy = String.format("OrgPosition(id=%s).getAgents(id=%s)", initiator.getOrgPositionID(), initiator.getAgentID());
            wlm.addAndAssignActivity(tlpi, ProcessConstants.NodeState.NS_RUNNING, false, ebpIR, initiatorPolicy, initiator, true);
            if (logger.isLoggable(Level.FINEST)) {
              String msg = "Added activity for top-level instance '%s' of template '%s'.";
              logger.finest(String.format(msg, instanceId, templateId));
            }

          }

          // Any status that passed the terminal check above but is not IE_RUNNING marks the
          // ordinary states as suppressed.
          boolean suppressed = ProcessConstants.InstanceExecutionStatus.IE_RUNNING != execStatus;

          // Only plain NS_ACTIVATED follows the instance's suppression. The suppressed variant and
          // failed nodes are always added as suppressed, and all three are added without a
          // specific agent.
          addActivatedNodesInState(instance, ProcessConstants.NodeState.NS_ACTIVATED, suppressed);
          addActivatedNodesInState(instance, ProcessConstants.NodeState.NS_ACTIVATED_SUPPR, true);
          addActivatedNodesInState(instance, ProcessConstants.NodeState.NS_FAILED, true);

          // These states go through addNodesInStates, which also assigns the node's performing
          // agent and replays its enquiries.
          ProcessConstants.NodeState[] nodeStates = {
                  ProcessConstants.NodeState.NS_SELECTED, ProcessConstants.NodeState.NS_RUNNING, ProcessConstants.NodeState.NS_SUSPENDED, ProcessConstants.NodeState.NS_ENQUIRED
          };

          addNodesInStates(instance, nodeStates, suppressed);

          // The suppressed variants of selected and suspended are always added as suppressed,
          // whatever the instance status.
          nodeStates = new ProcessConstants.NodeState[]{
                  ProcessConstants.NodeState.NS_SELECTED_SUPPR,
                  ProcessConstants.NodeState.NS_SUSPENDED_SUPPR
          };

          addNodesInStates(instance, nodeStates, true);

        } finally {
          try {
            // If unlocking fails, the InternalServiceException thrown here replaces any exception
            // still propagating from the try block above.
            execMgr.getProcessManager().getInstanceManager().unlockExecutableInstance(session, instanceId);
          } catch (LockException le) {
            String msg = "addWorklistManager: Cannot unlock the instance '%s' for execution. Another method may have unlocked it.";
            logger.log(Level.SEVERE, String.format(msg, instanceId), le);
            throw new InternalServiceException(msg);
          }
          if (logger.isLoggable(Level.FINER)) {
            String msg = "Unlocked instance '%s' of template '%s'.";
            logger.finer(String.format(msg, instanceId, templateId));
          }
        }

      } finally {
        // Runs on every path after the lock was taken, including the early return for terminal
        // statuses.
        if (logger.isLoggable(Level.FINE)) {
          String msg = "Finished initial worklist update for instances of template '%s'.";
          logger.fine(String.format(msg, templateId));
        }
      }
    } finally {
      execMgr.sessionFinished(session);
    }
  }

  /**
   * For each node in the given state, this builds a reference from the node's current iteration
   * and the task's URIs. It loads the node's public data context and input container, sets up the
   * activity instance, and adds it unassigned under the node's resolved staff rule. A
   * RuntimeException on one node is logged and the loop moves on, but an interrupt stops the
   * method.
   */
  protected void addActivatedNodesInState(ExecutableInstance instance, ProcessConstants.NodeState nodeState, boolean suppressed) {
    int[] affectedNodeIDs = instance.getNodesInState(nodeState);
    if (logger.isLoggable(Level.FINER)) {
      String msg = "Instance '%s' of template '%s' has %,d nodes in state %s.";
      msg = String.format(msg, instanceId, templateId, affectedNodeIDs.length, nodeState);
      logger.finer(msg);
    }

    // Add all activities of activated nodes
    SessionToken subSession = execMgr.subSession(session);
    ProcessModelFactory pmf = execMgr.getProcessModelFactory();
    // The data manager and its process-aware access are resolved once per call and shared by all
    // nodes of this state.
    DataManager dm = execMgr.getResolvedDataManager(subSession, instance.getID());

    ProcessAwareAccess paa = dm.getProcessAwareAccess();
    for (int nodeID : affectedNodeIDs) {
      // isInterrupted does not clear the flag, so later add calls in run also stop at the first
      // node they reach.
      if (Thread.currentThread().isInterrupted()) {
        String msg = "Interrupted while iterating node %d in state %s of instance '%s' of template '%s'. Aborting.";
        logger.fine(String.format(msg, nodeID, nodeState.name(), instanceId, templateId));

        return;
      }

      try {
        Node affectedNode = instance.getTemplate().getNode(nodeID);
        // Reaching the template's start or end node returns from the whole method, so nodes listed
        // after it in this state are not added.
        if (nodeID == instance.getTemplate().getStartNode().getID() || nodeID == instance.getTemplate().getEndNode().getID()) {
          return;
        }

        ExecutableBusinessProcess ebp = affectedNode.getExecutableBusinessProcess();
        EBPType ebpType = ProcessModelTools.getEBPType(ebp);
        int nodeIteration = instance.getNodeIteration(nodeID);
        // A fresh sub-session is derived before each group of collaborator calls instead of
        // reusing one for the whole node.
        subSession = execMgr.subSession(session);
        EBPInstanceReference ebpIR = pmf.createEBPInstanceReference(ebpType, instance.getID(), instance.getLogID(), instance.getBaseTemplateID(), nodeID, nodeIteration, uris);

        ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeID);
        InputDataContainer nodeDataContainer = paa.getNodeDataContainer(subSession, instance, nodeID);

        subSession = execMgr.subSession(session);
        ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, ebpIR, instance, execMgr.getADEPT2DefaultComponentFactory(), execMgr.getExecutionFactory(), dataContext, nodeDataContainer, execMgr.getPluginRegistry(), execMgr.getFormatterFactory());

        subSession = execMgr.subSession(session);
        // The proxy resolves parameter references in the node against its data container, so
        // getStaffAssignmentRule returns the rule with instance data filled in.
        Node resolvingAffectedNode = ParameterRefResolver.getProxy(affectedNode, Node.class, nodeDataContainer, subSession, execMgr.getPluginRegistry(), execMgr.getFormatterFactory());
        // Activated and failed entries carry only the staff rule, and no agent is assigned here.
        wlm.addActivity(ebpInstance, nodeState, suppressed, ebpIR, resolvingAffectedNode.getStaffAssignmentRule(), true);
        if (logger.isLoggable(Level.FINER)) {
          String msg = "Added node %d in state %s of instance '%s' of template '%s'.";
          logger.finer(String.format(msg, nodeID, nodeState.name(), instanceId, templateId));
        }
      } catch (RuntimeException re) {
        String msg = "A RuntimeException occurred while adding node %d in state %s of instance '%s' to the worklist manager. Continuing with the next node.";
        msg = String.format(msg, nodeID, nodeState.name(), instanceId);
        logger.log(Level.WARNING, msg, re);
      }
    }
  }

  /**
   * Handles nodes that already have a performer. For each state it creates a reference that also
   * carries the node's assigned runtime manager URIs, then adds the activity assigned to the
   * node's performing agent and replays the node's current and replied enquiries. Interrupts and
   * per-node RuntimeExceptions behave as in addActivatedNodesInState.
   */
  protected void addNodesInStates(ExecutableInstance instance, ProcessConstants.NodeState[] nodeStates, boolean suppressed) {
    // Add all activities of nodes in the given states
    for (ProcessConstants.NodeState nodeState : nodeStates) {

      int[] affectedNodeIDs = instance.getNodesInState(nodeState);
      if (logger.isLoggable(Level.FINER)) {
        String msg = "Instance '%s' of template '%s' has %,d nodes in state %s.";
        logger.finer(String.format(msg, instanceId, templateId, affectedNodeIDs.length, nodeState.name()));
      }

      SessionToken subSession = execMgr.subSession(session);
      ProcessModelFactory pmf = execMgr.getProcessModelFactory();
      // The data manager is resolved once per state, not once per node.
      DataManager dm = execMgr.getResolvedDataManager(subSession, instance.getID());

      ProcessAwareAccess paa = dm.getProcessAwareAccess();
      for (int nodeId : affectedNodeIDs) {
        if (Thread.currentThread().isInterrupted()) {
          String msg = "Interrupted while iterating node %d in state %s of instance '%s' of template '%s'. Aborting.";
          msg = String.format(msg, nodeId, nodeState.name(), instanceId, templateId);
          logger.fine(msg);

          return;
        }

        try {
          Node affectedNode = instance.getTemplate().getNode(nodeId);
          ExecutableBusinessProcess ebp = affectedNode.getExecutableBusinessProcess();
          EBPType ebpType = ProcessModelTools.getEBPType(ebp);
          int nodeIteration;
          // Enquired nodes are referenced with their iteration minus one. A node whose
          // getNodeIteration returns 3 gets a reference with iteration 2.
          if (nodeState == ProcessConstants.NodeState.NS_ENQUIRED) {
            nodeIteration = instance.getNodeIteration(nodeId) - 1;
          } else {
            nodeIteration = instance.getNodeIteration(nodeId);
          }

          // Unlike activated nodes, the reference here includes the runtime managers assigned to
          // the node.
          URI[] runtimeManagerURIs = instance.getAssignedRuntimeManager(nodeId);
          subSession = execMgr.subSession(session);
          EBPInstanceReference ebpIR = pmf.createEBPInstanceReference(ebpType, instance.getID(), instance.getLogID(), instance.getBaseTemplateID(), nodeId, nodeIteration, uris, runtimeManagerURIs);

          ParameterDataContext dataContext = paa.getPublicDataContext(subSession, instance, nodeId);
          InputDataContainer nodeDataContainer = paa.getNodeDataContainer(subSession, instance, nodeId);

          subSession = execMgr.subSession(session);
          ExecutableBusinessProcessInstance ebpInstance = ActivityExecutionTools.setUpEBPInstance(subSession, ebpIR, instance, execMgr.getADEPT2DefaultComponentFactory(), execMgr.getExecutionFactory(), dataContext, nodeDataContainer, execMgr.getPluginRegistry(), execMgr.getFormatterFactory());

          subSession = execMgr.subSession(session);
          Node resolvingAffectedNode = ParameterRefResolver.getProxy(affectedNode, Node.class, nodeDataContainer, subSession, execMgr.getPluginRegistry(), execMgr.getFormatterFactory());
          // The performing agent recorded on the instance for this node becomes the assignee,
          // alongside the resolved staff rule.
          wlm.addAndAssignActivity(ebpInstance, nodeState, suppressed, ebpIR, resolvingAffectedNode.getStaffAssignmentRule(), instance.getPerformingAgent(nodeId), true);

          // Each open enquiry is re-registered against the same reference, so the rebuilt entry
          // shows it again.
          for (Enquiry enquiry : instance.getCurrentEnquiries(nodeId)) {
            wlm.enquireActivity(ebpIR, enquiry, true);
          }

          // A replied enquiry is first registered and then answered, reproducing both steps in
          // that order for the worklist.
          Enquiry repliedEnquiry = instance.getRepliedEnquiry(nodeId);
          if (repliedEnquiry != null) {
            wlm.enquireActivity(ebpIR, repliedEnquiry, true);
            wlm.replyEnquiry(ebpIR, repliedEnquiry, true);
          }

          if (logger.isLoggable(Level.FINER)) {
            String msg = "Added node %d in state %s of instance '%s' of template '%s'.";
            msg = String.format(msg, nodeId, nodeState.name(), instanceId, templateId);
            logger.finer(msg);
          }
        } catch (RuntimeException re) {
          // The message names the node, state and instance but not the template, unlike the other
          // messages.
          String msg = "A RuntimeException occurred while adding node %d in state %s of instance '%s' to the worklist manager. Continuing with the next node.";
          msg = String.format(msg, nodeId, nodeState.name(), instanceId);
          logger.log(Level.WARNING, msg, re);
        }
      }
    }
  }

}
