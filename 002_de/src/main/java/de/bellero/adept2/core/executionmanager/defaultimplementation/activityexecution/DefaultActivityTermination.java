/*
 * Ends the execution of one activity inside a process instance: finishing it, suspending it,
 * resetting it completely or back to a save point, or failing it, plus flushing its data without
 * ending it. The terminating operations share one pattern. They mark the caller's session active,
 * derive a privileged sub-session, lock the executable instance and verify the activity reference.
 * They then write data through the process-aware access, change the node state, log to the
 * execution history, adapt the instance execution status and update the worklists, then notify the
 * instance execution, release waiting threads, store the instance and unlock it in a finally
 * block. A failure may also start an error handling process on the executor given to init, and
 * waiting threads share a map of latches guarded by synchronizing on that map.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_ABORTED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_RUNNING;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ENQUIRED;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.plugindata.ErrorHandlingProcessData;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.MandatoryParameterValueNotSetException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmMarshaller;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Default implementation of the <code>ActivityTermination</code> interface.
 */
public class DefaultActivityTermination extends AbstractSubService<DefaultExecutionManager> implements
   ActivityTermination, InternalActivityTerminationSignalling
{
   /**
    * Latches for threads waiting for an activity to terminate, keyed by its reference.
    * getFlagForActivityTermination creates an entry lazily with a count of one, and
    * signalActivityTermination removes it and counts it down. Both do so inside a block
    * synchronized on this map, and because it is a plain HashMap, every further access must also
    * stay inside such a block.
    */
   private Map<EBPInstanceReference, CountDownLatch> waitersForTerminationAcknowledgement = new HashMap<EBPInstanceReference, CountDownLatch>();

   /**
    * Execution service used for asynchronous instantiation of error handling
    * processes
    */
   protected ExecutorService executorService;

   /**
    * The service registry to access other ADEPT2 services.
    */
   protected final Registry registry;

   /**
    * The execution manager used to acquire required sub services
    */
   protected final DefaultExecutionManager executionManager;

   /**
    * The instance control for the default execution manager used to create and
    * start error handling instances
    */
   protected InstanceControl instanceControl;

   /**
    * The instance execution to signal termination events of activities
    */
   protected final InstanceExecution instanceExecution;

   /**
    * The worklist access is used to update or remove <code>Activities</code> on
    * activity termination.
    */
   protected final WorklistAccess worklistAccess;

   /**
    * Default constructor
    * 
    * @param registry
    *           See {@link #registry}
    * @param executionManager
    *           See {@link #executionManager}
    * @param instanceControl
    *           See {@link #instanceControl}
    * @param instanceExecution
    *           See {@link #instanceExecution}
    * @param worklistAccess
    *           See {@link #worklistAccess}
    */
   public DefaultActivityTermination(Registry registry, DefaultExecutionManager executionManager,
      InstanceControl instanceControl, InstanceExecution instanceExecution, WorklistAccess worklistAccess)
   {
      // Hands the base class five service names, an empty second array and the execution manager
      // as parent. The fields below are assigned only after this call returns.
      super(new String[] { "ProcessManager", "DataManager", "OrgModelManager", "LogManager", "UpdateManager" },
         new String[0], executionManager);
      this.registry = registry;
      this.executionManager = executionManager;
      this.instanceControl = instanceControl;
      this.instanceExecution = instanceExecution;
      this.worklistAccess = worklistAccess;
   }

   /**
    * Initialises the <code>ActivityTermination</code> service.
    * 
    * @param executorService
    *           The executor service used for asynchronous instantiation of
    *           error handling processes
    */
   public void init(ExecutorService executorService) throws AbortServiceException
   {
      // The base initialisation runs before the executor is stored, and executorService stays null
      // until init has been called. activityFailed submits to it only when an error handling
      // template has been found for the failed activity.
      super.init();
      this.executorService = executorService;
   }

   /**
    * Called when the activity is finished. The data container and the system
    * data are stored, the written values are validated, the termination is
    * logged to the execution history and the node state, the worklists and the
    * instance are updated. If the validation fails, the activity is failed
    * instead.
    * 
    * @param parentSession
    *           A user session.
    * @param activity
    *           A reference to the activity which was finished. The reference is
    *           verified by calling
    *           {@link ActivityExecutionTools#checkEBPInstanceReference(EBPInstanceReference, URI[], ExecutableInstance)}.
    * @param dataContainer
    *           The data container filled with user data.
    * @throws InvalidActivityStateException
    *            Thrown if some sanity checks on the finishing activity or on the
    *            template failed.
    */
   @Override
   public void activityFinished(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer)
      throws InvalidActivityStateException
   {
      // Every way out of this method reaches the matching sessionFinished in the outer finally.
      // That includes exceptions and the validation failure path that calls activityFailed.
      super.sessionActive(parentSession);
      try
      {
         // All later steps take a fresh sub-session of this privileged session rather than using
         // the caller's session. Locking at the start and unlocking in the finally both use
         // privSession itself.
         SessionToken privSession = executionManager.privilegedSubSession(parentSession);
         try
         {
            // State carried out of the locked block. successful becomes true only after the
            // instance has been stored, and it decides whether the update manager is told.
            // newNodeState ends up COMPLETED or ENQUIRED and is the state reported, and
            // removeActivity records whether the worklist entry must go. savepoint starts null and
            // is replaced by the value flushDataContainer returns.
            boolean successful = false;
            ProcessConstants.NodeState newNodeState = null;
            boolean removeActivity = false;
            int nodeID = activity.getNodeID();
            String savepoint = null;
            ExecutableInstance instance;
            try
            {
               // lock the instance to prevent concurrent access
               instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
            }
            catch (LockException e)
            {
               // The lock was never obtained, so this throw happens before the try whose finally
               // unlocks. wrapLockException builds the reported exception from the action name,
               // the node and the instance.
               throw ActivityExecutionTools.wrapLockException(e, "finish activity", nodeID, activity.getInstanceID());
            }
            try
            {
               // Both checks run under the lock and before any data is written. If either rejects
               // the reference or the activity's state, the flush below never runs.
               ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
               SessionToken subSession = executionManager.subSession(privSession);
               ActivityExecutionTools.checkActivityForFinishing(subSession, instance, activity, logger, registry);

               // store user data
               subSession = executionManager.subSession(privSession);
               ProcessAwareAccess paa = getProcessAwareAccess(subSession, activity.getInstanceID());
               // The caller's data is flushed for the instance's current iteration of the node,
               // starting from a null save point. The returned save point is then used for every
               // system data store and for the validation below, so all of this termination's
               // values are written under the same save point.
               savepoint = paa.flushDataContainer(subSession, instance, nodeID, instance.getNodeIteration(nodeID),
                  dataContainer, savepoint);

               Template template = instance.getTemplate();
               Node node = template.getNode(nodeID);

               // The reference's iteration is used for the system data stores, the validation and
               // the history entry. The flush above used the instance's own iteration counter for
               // the node instead.
               int iteration = activity.getNodeIteration();

               // One timestamp serves three purposes: the NODE_TERMINATION_DATE system value, the
               // history entry, and the autostart time set for successor nodes once the client
               // delay has been subtracted.
               long terminationTime = System.currentTimeMillis();

               // store system data
               Set<? extends Parameter> parameters = node.getSystemParameters(AccessType.SYSTEM_WRITE);
               // Each system-write parameter of the node is filled from the producer that matches
               // its identifier ID. A parameter without a producer is logged at SEVERE and
               // skipped. One without a connector, signalled by Integer.MIN_VALUE, is skipped
               // silently, so neither case stops the termination.
               for (Parameter param : parameters)
               {
                  SystemDataProducer producer =
                     SystemDataProducer.getProducerForIdentifierID(param.getIdentifierID());
                  if (producer == null)
                  {
                     String msg =
                        "No matching SystemDataProducer found for the identifier ID %s of parameter '%s' at "
                           + "node #%d in instance '%s'!";
                     msg = String.format(msg, param.getIdentifierID(), param.getName(), nodeID, instance.getID());
                     logger.severe(msg);
                     continue;
                  }

                  int connectorID = node.getConnector(param.getName(), AccessType.SYSTEM_WRITE);
                  if (connectorID == Integer.MIN_VALUE)
                     continue;

                  DataElement dataElement = template.getDataElement(nodeID, connectorID);

                  // Integer.MIN_VALUE is the neutral starting value. Each case below sets either a
                  // numeric value, a staff assignment rule, or a millisecond time together with
                  // storeDate, and that choice decides which store call runs afterwards.
                  long integerValue = Integer.MIN_VALUE;
                  String staffAssignmentRule = null;
                  boolean storeDate = false;
                  switch (producer)
                  {
                  case TEMPLATE_SUPERVISOR_AGENT_ID:
                     integerValue = template.getSupervisorAgent().getAgentID();
                     break;
                  case TEMPLATE_SUPERVISOR_ORGPOSITION_ID:
                     integerValue = template.getSupervisorAgent().getOrgPositionID();
                     break;
                  case INSTANCE_INITIATOR_AGENT_ID:
                     integerValue = instance.getInitiatorAgent().getAgentID();
                     break;
                  case INSTANCE_INITIATOR_ORGPOSITION_ID:
                     integerValue = instance.getInitiatorAgent().getOrgPositionID();
                     break;
                  case INSTANCE_SUPERVISOR_AGENT_ID:
                     integerValue = instance.getSupervisorAgent().getAgentID();
                     break;
                  case INSTANCE_SUPERVISOR_ORGPOSITION_ID:
                     integerValue = instance.getSupervisorAgent().getOrgPositionID();
                     break;
                  case NODE_PERFORMING_AGENT_ID:
                     integerValue = instance.getPerformingAgent(nodeID).getAgentID();
                     break;
                  case NODE_PERFORMING_ORGPOSITION_ID:
                     integerValue = instance.getPerformingAgent(nodeID).getOrgPositionID();
                     break;
                  case NODE_STAFF_ASSIGNMENT_RULE:
                     subSession = executionManager.subSession(privSession);
                     // The node is wrapped in a proxy over the caller's data container. Parameter
                     // references inside the staff assignment rule are therefore resolved against
                     // the values this activity has just delivered, not against older stored data.
                     Node wrappedNode =
                        ParameterRefResolver.getProxy(node, Node.class, dataContainer, subSession,
                           executionManager.getPluginRegistry(), executionManager.getFormatterFactory());
                     staffAssignmentRule = wrappedNode.getStaffAssignmentRule();
                     break;
                  case NODE_TERMINATION_DATE:
                     integerValue = terminationTime;
                     storeDate = true;
                     break;
                  case INSTANCE_CREATION_DATE:
                     integerValue = instance.getCreationTime();
                     storeDate = true;
                     break;
                  default:
                     // Reached only for a producer constant that has no case above. The
                     // termination stops with an Error instead of storing a value of the wrong
                     // kind.
                     throw new AssertionError("unhandled system data producer: " + producer);
                  }

                  try
                  {
                     subSession = executionManager.subSession(privSession);
                     // The string branch is taken whenever a rule was resolved, the date branch
                     // for the two time producers, and the integer branch otherwise. For example,
                     // NODE_TERMINATION_DATE stores new Date(terminationTime) and
                     // INSTANCE_INITIATOR_AGENT_ID stores the initiator's agent ID as an integer,
                     // each under the save point returned by the flush.
                     if (staffAssignmentRule != null)
                        paa.storeString(subSession, instance.getID(), nodeID, iteration, dataElement.getID(), savepoint,
                           staffAssignmentRule);
                     else if (storeDate)
                        paa.storeDate(subSession, instance.getID(), nodeID, iteration, dataElement.getID(), savepoint,
                           new Date(integerValue));
                     else
                        paa.storeInteger(subSession, instance.getID(), nodeID, iteration, dataElement.getID(),
                           savepoint, integerValue);
                  }
                  catch (InvalidDataTypeException ex)
                  {
                     // A data type mismatch between the system parameter and its connected data
                     // element is only logged, with both types. The loop continues with the next
                     // parameter and nothing is rethrown from here.
                     String msg =
                        "System parameter '%s' at node #%d in instance '%s' does not have the same data type "
                           + "as the data element #%d it is connected to (%s <-> %s)! Activity will be failed!";
                     msg =
                        String.format(msg, param.getName(), nodeID, instance.getID(), dataElement.getID(),
                           param.getDataType(), dataElement.getDataType());
                     logger.log(Level.SEVERE, msg, ex);
                  }
               }

               // validate the written values
               subSession = executionManager.subSession(privSession);
               // A failed validation throws ValidationFailedException, which the outer handler
               // catches only after the inner finally has unlocked the instance. That order
               // matters because the handler calls activityFailed, which locks the same instance
               // again.
               paa.validateWrittenValues(subSession, instance, nodeID, activity.getNodeIteration(), savepoint);

               // now get node data container with refreshed values
               subSession = executionManager.subSession(privSession);
               // The node data container is read again after all writes. The node proxy built
               // below then resolves its name from the refreshed values, including the system data
               // just stored.
               InputDataContainer nodeDataContainer = paa.getNodeDataContainer(subSession, instance, nodeID);

               // The client delay is read once and passed to the history separately from the
               // unreduced termination time. Later it shortens only the autostart time.
               long clientDelay = ActivityExecutionTools.getTerminationSignalDelay(subSession);
               try
               {
                  node =
                     ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, subSession,
                        executionManager.getPluginRegistry(), executionManager.getFormatterFactory());
                  Map<String, String> nodeName = new HashMap<String, String>();
                  // The null key holds the default name. Plugin entries of the form
                  // "Name.<locale>" add localised names, so an entry "Name.de" is stored under the
                  // key "de"; entries with other prefixes are ignored.
                  nodeName.put(null, node.getName());
                  PluginData npd = node.getPluginData("ProcessLocalisation");
                  if (npd != null)
                  {
                     Map<String, String> data = npd.getPluginData();
                     for (Map.Entry<String, String> entry : data.entrySet())
                     {
                        if (entry.getKey().startsWith("Name."))
                        {
                           String locale = entry.getKey().substring("Name.".length());
                           nodeName.put(locale, entry.getValue());
                        }
                     }
                  }
                  // A history write failure is logged together with the performing agent and does
                  // not stop the termination. The node state and worklists are still updated.
                  getExecutionHistory(subSession, instance.getID()).getWriteAccess().logNodeFinished(subSession,
                     terminationTime, clientDelay, instance, activity.getNodeID(), nodeName,
                     activity.getNodeIteration(), activity.getExecutionManagerURIs());
               }
               catch (DataSourceException ex)
               {
                  String msg =
                     "The node finish could not be logged to the execution history!"
                        + " [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s),"
                        + " AgentID(%s), AgentOrgPositionID(%s)]";
                  QualifiedAgent qa = instance.getPerformingAgent(activity.getNodeID());
                  msg =
                     String.format(msg, terminationTime, instance.getID(), activity.getNodeID(),
                        activity.getNodeIteration(), ExecutionHistory.StateChange.NODE_FINISHED, qa.getAgentID(),
                        qa.getOrgPositionID());
                  logger.log(Level.SEVERE, msg, ex);
               }

               // set the state of the activity
               boolean completeNode = instance.getCurrentEnquiries(nodeID).size() == 0;
               // A node without pending enquiries completes. With enquiries it still completes
               // unless its business process is an Activity that supports view-only interaction,
               // and only that case leaves it ENQUIRED. For example, two enquiries on such an
               // Activity keep the node ENQUIRED, while two enquiries on a process that is not an
               // Activity complete it.
               if (!completeNode)
               {
                  // additionally check if one of the enquiries asks for view-only
                  // interaction
                  ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
                  completeNode =
                     !(ebp instanceof Activity) || !((Activity) ebp).supportsViewOnly();
               }

               if (completeNode)
               {
                  subSession = executionManager.subSession(privSession);
                  newNodeState = ProcessConstants.NodeState.NS_COMPLETED;
                  // Start and end nodes are set to COMPLETED but keep their enquiries and are not
                  // marked for worklist removal. Every other completed node has its enquiries
                  // dropped and its worklist entry removed below.
                  instance.setNodeState(nodeID, newNodeState);
                  // start and end node keep their enquiries
                  if ((nodeID != instance.getTemplate().getStartNode().getID())
                     && (nodeID != instance.getTemplate().getEndNode().getID()))
                  {
                     // completed activities are no longer in the worklists
                     instance.dropEnquiries(nodeID);
                     removeActivity = true;
                  }

                  // The names of the two performing-agent system parameters let
                  // checkAndSetAutostart find the connectors through which successor nodes read
                  // this node's agent and org position.
                  String sdpAgentID =
                     SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName();
                  String sdpOrgPosID =
                     SystemDataProducer.NODE_PERFORMING_ORGPOSITION_ID.getParameterProperties().getName();
                  URI[] runtimeManagerURIs = activity.getRuntimeManagerURIs();
                  // The autostart time stored for successors is the termination time moved back by
                  // the client delay. For example, 10000 ms with a delay of 250 ms stores 9750. A
                  // zero or negative delay leaves the time unchanged.
                  if (clientDelay > 0)
                     terminationTime = terminationTime - clientDelay;
                  subSession = executionManager.subSession(privSession);
                  checkAndSetAutostart(subSession, instance, activity, sdpAgentID, sdpOrgPosID, runtimeManagerURIs,
                     terminationTime);
               }
               else
               {
                  // set the state to enquired
                  newNodeState = ProcessConstants.NodeState.NS_ENQUIRED;
                  instance.setNodeState(nodeID, newNodeState);
               }
               // The iteration counter advances in both outcomes, after the new state has been
               // set. In the same step, any AutoStartTime marker that a predecessor stored for
               // this node is removed.
               instance.increaseNodeIteration(nodeID);
               removeAutostartUserAttributes(instance, activity);

               // update the instance name if it depends on written data elements
               if (!ProcessModelTools.isInParallelBranch(template, nodeID))
               {
                  subSession = executionManager.subSession(privSession);
                  Map<Integer, String> dataElements = ProcessModelTools.getWrittenDataElements(template, nodeID);
                  String instanceNameTemplate = template.getInstanceNameTemplate();
                  // Without a non-blank name template, a fallback made of the template name and
                  // the current date, formatted by a default SimpleDateFormat, is used instead.
                  if (instanceNameTemplate == null || instanceNameTemplate.trim().length() <= 0)
                     instanceNameTemplate =
                        String
                           .format("%1$s (%2$s)", template.getName(), new SimpleDateFormat().format(new Date()));
                  ParameterRef[] paramRefs = SystemDataTools.findParameterReferences(instanceNameTemplate);
                  boolean nameChanged = false;
                  // The written data elements map IDs to names, so containsValue compares each
                  // parameter reference name with a written data element name. The first match
                  // sets nameChanged and ends the scan.
                  for (int i = 0; i < paramRefs.length; i++)
                  {
                     ParameterRef ref = paramRefs[i];
                     if (dataElements.containsValue(ref.getName()))
                     {
                        nameChanged = true;
                        break;
                     }
                  }
                  if (nameChanged)
                  {
                     // Every data element named in the template's references is read through
                     // process-unaware access. The template is then proxied over those values, so
                     // getInstanceNameTemplate returns the resolved name instead of the raw
                     // template text.
                     ProcessUnawareAccess pua = getProcessUnawareAccess(subSession, instance.getID());
                     Set<String> names = new HashSet<String>(paramRefs.length);
                     for (int i = 0; i < paramRefs.length; i++)
                     {
                        ParameterRef ref = paramRefs[i];
                        names.add(ref.getName());
                     }
                     Set<Integer> allDataElements = ProcessModelTools.getDataElementIDsByName(template, names);
                     InputDataContainer puaContainer =
                        pua.getInputDataContainer(subSession, instance, allDataElements);
                     Template templateRes =
                        ParameterRefResolver.getProxy(template, Template.class, puaContainer, subSession,
                           executionManager.getPluginRegistry(), executionManager.getFormatterFactory());
                     String defInstanceName = templateRes.getInstanceNameTemplate();
                     Map<String, String> locInstanceNames = new HashMap<String, String>();
                     // Localised names come from "InstanceNameTemplate.<locale>" entries in the
                     // resolved template's plugin data. The locale is the text after the first
                     // dot, so "InstanceNameTemplate.fr" yields "fr". The entries are copied into
                     // a new map before they are iterated.
                     if (template.getPluginData("ProcessLocalisation") != null)
                     {
                        Map<String, String> data = new HashMap<String, String>(templateRes.getPluginData(
                           "ProcessLocalisation").getPluginData());
                        for (Map.Entry<String, String> entry : data.entrySet())
                        {
                           if (entry.getKey().startsWith("InstanceNameTemplate."))
                           {
                              String locale = entry.getKey().substring(entry.getKey().indexOf('.') + 1);
                              locInstanceNames.put(locale, entry.getValue());
                           }
                        }
                     }
                     instance.setInstanceName(defInstanceName, locInstanceNames);
                  }
               }

               // The pair stays null when adapting the status runs into a LockException. The
               // worklist decision below then depends on removeActivity alone.
               Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = null;
               try
               {
                  subSession = executionManager.subSession(privSession);
                  pair = adaptInstExecStatus(subSession, instance);
               }
               catch (LockException le)
               {
                  String msg =
                     "activityFinished: LockException while setting execution status of instance ('%1$s')."
                        + " An execution lock is missing although we have retrieved"
                        + " an executable instance. Please set the execution state manually! Continuing.";
                  msg = String.format(msg, instance.getID());
                  logger.log(Level.SEVERE, msg, le);
               } // adapting the execution status is not mandatory

               // If the instance is now softly aborted or aborted, this worklist entry is removed
               // even when the node only became ENQUIRED.
               removeActivity =
                  removeActivity
                     || (null != pair && ((IE_SOFTLY_ABORTED == pair.getSecond()) || (IE_ABORTED == pair.getSecond())));

               // There are three outcomes: removal, a state update to ENQUIRED, or no worklist
               // call at all. The last is what a completed start or end node gets while its
               // instance keeps running. This reuses the sub-session taken for the status
               // adaptation.
               if (removeActivity)
                  worklistAccess.removeActivity(subSession, activity);
               else
               // just the new state means that the activity has to be updated in the
               // worklists (and not removed)
               if (NS_ENQUIRED == newNodeState)
                  // set the new node state for the enquiries in the worklist
                  worklistAccess.updateActivityState(subSession, activity, newNodeState);

               // Notifying the instance execution, releasing the waiting threads and storing the
               // instance all happen while the lock is still held, in that order. Waiters are
               // released before setExecutableInstance runs.
               subSession = executionManager.subSession(privSession);

               // notify the instance execution about the termination event
               instanceExecution.afterFinished(subSession, instance, activity);

               // signal completion to registered waitingTasks
               signalActivityTermination(activity);

               subSession = executionManager.subSession(privSession);
               // A LockException while storing is turned into an InternalServiceException by the
               // handler below. successful then stays false, so no update manager event is fired.
               getInstanceManager().setExecutableInstance(subSession, instance);
               successful = true;
            }
            catch (InvalidDataContainerException e)
            {
               // The data container could not be flushed. The failure is reported as an
               // InternalServiceException, and the finally block still unlocks the instance.
               String msg =
                  "activityFinished: InvalidDataContainerException while"
                     + " flushing the data container for node '%s', iteration '%s' of instance '%s'.";
               msg =
                  String.format(msg, nodeID, instance.getNodeIteration(nodeID), instance.getID());
               logger.log(Level.SEVERE, msg, e);
               throw new InternalServiceException(msg);
            }
            catch (LockException le)
            {
               String msg =
                  "activityFinished: Cannot store the executable instance '%1$s'."
                     + " It is locked by another user. Aborting finishing of activity '%2$s'.";
               msg = String.format(msg, instance.getID(), activity);
               logger.log(Level.SEVERE, msg, le);
               throw new InternalServiceException(msg);
            }
            finally
            {
               try
               {
                  // This runs on every path out of the locked block. If unlocking fails, the
                  // InternalServiceException thrown here replaces any exception already
                  // propagating from the try.
                  getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
               }
               catch (LockException le)
               {
                  String msg =
                     "activityFinished: Cannot unlock the instance '%1$s' for execution."
                        + " Another method may have unlocked it.";
                  msg = String.format(msg, instance.getID());
                  logger.log(Level.SEVERE, msg, le);
                  throw new InternalServiceException(msg);
               }
            }

            // The update manager hears of the new node state only after the instance has been
            // unlocked, and only when every step inside the locked block succeeded.
            Instance inst = instance;
            SessionToken subSession = executionManager.subSession(privSession);
            /* update manager */
            if (successful)
               ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
                  newNodeState, logger);
         }
         catch (ValidationFailedException vfe)
         {
            // A validation failure turns the finish into a failure. The activity is failed with
            // the fixed DataValidationFailed state and error code 5, passing the same data
            // container, which activityFailed flushes again under a fresh lock.
            String msg = null;
            if (vfe instanceof MandatoryParameterValueNotSetException)
            {
               msg =
                  "Validation of the values written by the activity on node #%s in instance %s failed. "
                     + "At least one mandatory parameter has not been written by the activity.";
               msg = String.format(msg, activity.getNodeID(), activity.getInstanceID());
            }
            else
            {
               msg = "Validation of the values written by the activity on node #%s in instance %s failed.";
               msg = String.format(msg, activity.getNodeID(), activity.getInstanceID());
            }
            logger.log(Level.SEVERE, msg, vfe);
            SessionToken subSession = executionManager.subSession(privSession);
            activityFailed(subSession, activity, dataContainer, vfe.getMessage(),
               "ADEPT2:ExecutionManager:ActivityTermination:DataValidationFailed", 5L);
         }
      }
      finally
      {
         super.sessionFinished(parentSession);
      }
   }

   /**
    * Called if an activity is suspended and its execution should be continued
    * later on. The <code>activityFinished()</code> method will not be called for
    * this activity instance until the activity is resumed.
    * 
    * @param parentSession
    *           A user session.
    * @param activity
    *           A reference to the activity to be suspended. The reference is
    *           verified by calling
    *           {@link ActivityExecutionTools#checkEBPInstanceReference(EBPInstanceReference, URI[], ExecutableInstance)}.
    * @param dataContainer
    *           The data container filled with user data.
    * @throws InvalidActivityStateException
    *            Is thrown if the activity is in an invalid state (e.g. it wasn't
    *            started, already suspended, terminated).
    * @see #activitySuspended(SessionToken, EBPInstanceReference, DataContainer,
    *      String)
    */
   @Override
   public void activitySuspended(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer)
      throws InvalidActivityStateException
   {
      // Suspends without an explicit save point, so the data container is flushed against a null
      // save point.
      activitySuspended(parentSession, activity, dataContainer, null);
   }

   /**
    * Called if an activity is suspended and its execution should be continued
    * later on. The <code>activityFinished()</code> method will not be called for
    * this activity instance until the activity is resumed.
    * 
    * @param parentSession
    *           A user session.
    * @param activity
    *           A reference to the activity to be suspended. The reference is
    *           verified by calling
    *           {@link ActivityExecutionTools#checkEBPInstanceReference(EBPInstanceReference, URI[], ExecutableInstance)}.
    * @param dataContainer
    *           The data container filled with user data.
    * @param savepoint
    *           The active save point, may be <code>null</code>.
    * @throws InvalidActivityStateException
    *            Is thrown if the activity is in an invalid state (e.g. it wasn't
    *            started, already suspended, terminated).
    * @see #activityFinished(SessionToken, EBPInstanceReference, DataContainer)
    */
   @Override
   public void activitySuspended(SessionToken parentSession, EBPInstanceReference activity,
      DataContainer dataContainer, String savepoint) throws InvalidActivityStateException
   {
      super.sessionActive(parentSession);
      try
      {
         // Set only after the instance has been stored, and read after the unlock to decide
         // whether the update manager hears of the suspension.
         boolean successful = false;

         // The caller's top-level agent is used here only in the message for a failed history
         // write.
         QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
         SessionToken privSession = executionManager.privilegedSubSession(parentSession);
         ExecutableInstance instance;
         int nodeID = activity.getNodeID();

         try
         {
            // lock the instance to prevent concurrent access
            instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
         }
         catch (LockException e)
         {
            throw ActivityExecutionTools.wrapLockException(e, "suspend activity", nodeID, activity.getInstanceID());
         }

         try
         {
            ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
            // Both checks run under the lock before any data is flushed. The false argument is
            // passed unchanged to the suspension check.
            ActivityExecutionTools.checkActivityForSuspension(instance, activity, logger, false);
            SessionToken subSession = executionManager.subSession(privSession);
            // update user data
            getProcessAwareAccess(subSession, activity.getInstanceID()).flushDataContainer(subSession, instance,
               nodeID, instance.getNodeIteration(nodeID), dataContainer, savepoint);

            // update the state of the activity
            instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_SUSPENDED);
            // Drops the AutoStartTime marker for this node, if one was stored by
            // checkAndSetAutostart when a predecessor completed.
            removeAutostartUserAttributes(instance, activity);

            subSession = executionManager.subSession(privSession);
            long timestamp = System.currentTimeMillis();
            long clientDelay = ActivityExecutionTools.getTerminationSignalDelay(subSession);
            try
            {
               // Uses a fresh timestamp and the client delay. A data source failure is only
               // logged, with the suspending agent, and the suspension continues.
               getExecutionHistory(subSession, instance.getID()).getWriteAccess().logNodeSuspended(subSession,
                  timestamp, clientDelay, instance, activity.getNodeID(), activity.getNodeIteration());
            }
            catch (DataSourceException ex)
            {
               String msg =
                  "The node suspend could not be logged to the execution history!"
                     + " [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s),"
                     + " AgentID(%s), AgentOrgPositionID(%s)]";
               msg =
                  String.format(msg, timestamp, instance.getID(), activity.getNodeID(), activity.getNodeIteration(),
                     ExecutionHistory.StateChange.NODE_SUSPENDED, agent.getAgentID(), agent.getOrgPositionID());
               logger.log(Level.SEVERE, msg, ex);
            }

            Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = null;
            try
            {
               subSession = executionManager.subSession(privSession);
               pair = adaptInstExecStatus(subSession, instance);
            }
            catch (LockException le)
            {
               String msg =
                  "activitySuspended: LockException while setting execution status of instance ('%1$s')."
                     + " An execution lock is missing although we have retrieved"
                     + " an executable instance. Please set the execution state manually! Continuing.";
               msg = String.format(msg, instance.getID());
               logger.log(Level.SEVERE, msg, le);
            } // adapting the execution status is not mandatory

            subSession = executionManager.subSession(privSession);
            // Worklist handling follows the adapted status. If it is still RUNNING, the entry is
            // updated to SUSPENDED. If it is softly aborted or aborted, the entry is removed. Any
            // other result, including SUSPENDED or a null pair after a LockException, suppresses
            // the entry. For example, a softly suspended instance with no other running node
            // becomes SUSPENDED, so its entry is suppressed.
            if ((null != pair) && (IE_RUNNING == pair.getSecond()))
               worklistAccess.updateActivityState(subSession, activity, ProcessConstants.NodeState.NS_SUSPENDED);
            else if ((null != pair)
               && ((IE_SOFTLY_ABORTED == pair.getSecond()) || (IE_ABORTED == pair.getSecond())))
               worklistAccess.removeActivity(subSession, activity);
            else
               worklistAccess.suppressActivity(subSession, activity);

            // Unlike afterFinished, afterSuspended is given the data container and the save point,
            // and it runs before the waiters are released and the instance is stored.
            subSession = executionManager.subSession(privSession);
            // notify the instance execution about the termination event
            instanceExecution.afterSuspended(subSession, instance, activity, dataContainer, savepoint);
            // signal completion to registered waitingTasks
            signalActivityTermination(activity);
            subSession = executionManager.subSession(privSession);
            getInstanceManager().setExecutableInstance(subSession, instance);
            successful = true;
         }
         catch (InvalidDataContainerException e)
         {
            String msg =
               "activitySuspended: InvalidDataContainerException while"
                  + " flushing the data container for node '%s', iteration '%s' of instance '%s'.";
            msg =
               String.format(msg, nodeID, instance.getNodeIteration(nodeID), instance.getID());
            logger.log(Level.SEVERE, msg, e);
            throw new InternalServiceException(msg);
         }
         catch (LockException le)
         {
            String msg =
               "activitySuspended: Cannot store the executable instance '%1$s'."
                  + " It is locked by another user. Aborting finishing of activity '%2$s'.";
            msg = String.format(msg, instance.getID(), activity);
            logger.log(Level.SEVERE, msg, le);
            throw new InternalServiceException(msg);
         }
         finally
         {
            try
            {
               // Unlocking follows the same rule as in activityFinished: a failure here is logged
               // and rethrown, and it takes the place of any earlier exception from the try.
               getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
            }
            catch (LockException le)
            {
               String msg =
                  "activitySuspended: Cannot unlock the instance '%1$s' for execution."
                     + " Another method may have unlocked it.";
               msg = String.format(msg, instance.getID());
               logger.log(Level.SEVERE, msg, le);
               throw new InternalServiceException(msg);
            }
         }
         Instance inst = instance;

         SessionToken subSession;
         /* update manager */
         if (successful)
         {
            subSession = executionManager.subSession(privSession);
            // SUSPENDED is reported only after the unlock, and only if the instance was stored
            // successfully.
            ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
               ProcessConstants.NodeState.NS_SUSPENDED, logger);
         }
      }
      finally
      {
         super.sessionFinished(parentSession);
      }
   }

   /**
    * Called to roll back the state of the activity and of all values written
    * during its execution.
    * 
    * @param parentSession
    *           A user session.
    * @param activity
    *           A reference to the activity to be reset. The reference is
    *           verified by calling
    *           {@link ActivityExecutionTools#checkEBPInstanceReference(EBPInstanceReference, URI[], ExecutableInstance)}.
    * @throws InvalidActivityStateException
    *            Is thrown if the activity is in an invalid state to execute this
    *            command (e.g. the activity already terminated or it wasn't even
    *            started).
    * @see #activityResetTo(SessionToken, EBPInstanceReference, String)
    */
   @Override
   public void activityReset(SessionToken parentSession, EBPInstanceReference activity)
      throws InvalidActivityStateException
   {
      super.sessionActive(parentSession);
      try
      {
         // The resetting agent is checked by checkActivityForSoftReset and appears in the failure
         // message next to the performing agent.
         QualifiedAgent resettingAgent = executionManager.getTopLevelAgent(parentSession);

         SessionToken privSession = executionManager.privilegedSubSession(parentSession);
         UUID instanceID = activity.getInstanceID();
         ExecutableInstance instance;
         try
         {
            // lock the instance to prevent concurrent access
            instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
         }
         catch (LockException e)
         {
            throw ActivityExecutionTools.wrapLockException(e, "reset activity", activity.getNodeID(),
               activity.getInstanceID());
         }
         try
         {
            int nodeID = activity.getNodeID();
            ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
            // The soft reset check runs under the lock before any written value is dropped.
            ActivityExecutionTools.checkActivityForSoftReset(instance, activity, resettingAgent, logger);

            // drop all written values
            SessionToken subSession = executionManager.subSession(privSession);
            DataManager dataManager =
               executionManager.getResolvedDataManager(subSession, instanceID);
            int nodeIteration = activity.getNodeIteration();
            // Only the values written in the reference's node iteration are dropped; earlier
            // iterations keep theirs.
            dataManager.getProcessAwareAccess().dropWrittenValues(subSession, instance, nodeID, nodeIteration);

            // reset autostart agent if enabled
            Template template = instance.getTemplate();
            Node tempNode = template.getNode(nodeID);
            // If this node writes its performing agent to a data element, every successor that
            // reads that element and has autostart enabled loses the runtime manager and
            // performing agent that checkAndSetAutostart gave it when this node completed.
            int connectorID =
               tempNode.getConnector(
                  SystemDataProducer.NODE_PERFORMING_AGENT_ID.getParameterProperties().getName(), AccessType.SYSTEM_WRITE);
            if (connectorID != Integer.MIN_VALUE)
            {
               DataElement dataElement = template.getDataElement(nodeID, connectorID);
               int[] successors =
                  template.getNodesForDataElement(dataElement.getID(), AccessType.SYSTEM_READ);
               for (int succNodeID : successors)
               {
                  Node node = template.getNode(succNodeID);
                  if (node.isAutoStartEnabled())
                  {
                     instance.setAssignedRuntimeManager(succNodeID, null);
                     instance.setPerformingAgent(succNodeID, null);
                  }
               }
            }

            // set the state of the activity
            instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_NOT_ACTIVATED);
            // Removes this node's AutoStartTime marker, the same as the other terminating
            // operations.
            removeAutostartUserAttributes(instance, activity);
            subSession = executionManager.subSession(privSession);
            long timestamp = System.currentTimeMillis();
            long clientDelay = ActivityExecutionTools.getTerminationSignalDelay(subSession);
            try
            {
               getExecutionHistory(subSession, instance.getID()).getWriteAccess().logNodeResetSoft(subSession,
                  timestamp, clientDelay, instance, nodeID, nodeIteration);
            }
            catch (DataSourceException ex)
            {
               String msg =
                  "The node reset could not be logged to the execution history!"
                     + " [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s),"
                     + " PerformingAgentID(%s), PerformingAgentOrgPositionID(%s),"
                     + " ResettingAgentID(%s), ResettingAgentOrgPositionID(%s)]";
               // The performing agent is read for the message before it is cleared a few steps
               // below.
               QualifiedAgent qa = instance.getPerformingAgent(nodeID);
               msg =
                  String.format(msg, timestamp, instance.getID(), nodeID, nodeIteration,
                     ExecutionHistory.StateChange.NODE_RESET_SOFT, qa.getAgentID(), qa.getOrgPositionID(),
                     resettingAgent.getAgentID(), resettingAgent.getOrgPositionID());
               logger.log(Level.SEVERE, msg, ex);
            }

            // The performing agent and runtime manager are cleared only after the history write
            // and its failure message, which can still use the previous agent.
            instance.setPerformingAgent(nodeID, null);
            instance.setAssignedRuntimeManager(nodeID, null);

            Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = null;
            try
            {
               subSession = executionManager.subSession(privSession);
               pair = adaptInstExecStatus(subSession, instance);
            }
            catch (LockException le)
            {
               String msg =
                  "activityReset: LockException while setting execution status of instance ('%1$s')."
                     + " An execution lock is missing although we have retrieved"
                     + " an executable instance. Please set the execution state manually! Continuing.";
               msg = String.format(msg, instanceID);
               logger.log(Level.SEVERE, msg, le);
            } // adapting the execution status is not mandatory

            subSession = executionManager.subSession(privSession);
            // The state returned by adaptStateAfterResetted, not the NOT_ACTIVATED set above, is
            // what the update manager receives below.
            ProcessConstants.NodeState newState =
               instanceExecution.adaptStateAfterResetted(subSession, instance, activity, null, null);
            // The entry is removed when the status before adaptation was softly aborted, or the
            // status after it is aborted. In every other case, the worklist is not touched here.
            if ((null != pair)
               && ((IE_SOFTLY_ABORTED == pair.getFirst()) || (IE_ABORTED == pair.getSecond())))
               worklistAccess.removeActivity(subSession, activity);

            // signal completion to registered waitingTasks
            signalActivityTermination(activity);

            subSession = executionManager.subSession(privSession);
            // Unlike the other operations, the update manager is notified while the lock is still
            // held and before the instance is stored. There is no successful flag in this method.
            ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, instance,
               newState, logger);

            subSession = executionManager.subSession(privSession);
            // A LockException while storing becomes an InternalServiceException in the handler
            // below, after the update manager has already been told.
            getInstanceManager().setExecutableInstance(subSession, instance);
         }
         catch (LockException le)
         {
            String msg =
               "activityReset: Cannot store the executable instance '%1$s'."
                  + " It is locked by another user. Aborting reset of activity '%2$s'.";
            msg = String.format(msg, instance.getID(), activity);
            logger.log(Level.SEVERE, msg, le);
            throw new InternalServiceException(msg);
         }
         finally
         {
            try
            {
               // The unlock uses the instance ID taken from the reference, the same ID used for
               // locking.
               getInstanceManager().unlockExecutableInstance(privSession, instanceID);
            }
            catch (LockException le)
            {
               String msg =
                  "activityReset: Cannot unlock the instance '%1$s' for execution."
                     + " Another method may have unlocked it.";
               msg = String.format(msg, instance.getID());
               logger.log(Level.SEVERE, msg, le);
               throw new InternalServiceException(msg);
            }
         }
      }
      finally
      {
         super.sessionFinished(parentSession);
      }
   }

   /**
    * Called to reset an activity to a given save point. If the save point is
    * unknown or all written values are dropped, the activity is reset
    * completely.
    * 
    * @param parentSession
    *           A user session.
    * @param activity
    *           A reference to the activity to be reset. The reference is
    *           verified by calling
    *           {@link ActivityExecutionTools#checkEBPInstanceReference(EBPInstanceReference, URI[], ExecutableInstance)}.
    * @param savepoint
    *           A save point to which should be
    *           reset.
    * @throws InvalidActivityStateException
    *            Is thrown if the activity is in an invalid state to execute this
    *            command (e.g. the activity already terminated or it wasn't even
    *            started).
    * @see #activityReset(SessionToken, EBPInstanceReference)
    */
   @Override
   public void activityResetTo(SessionToken parentSession, EBPInstanceReference activity, String savepoint)
      throws InvalidActivityStateException
   {
      super.sessionActive(parentSession);
      try
      {
         boolean successful = false;

         // The caller's top-level agent is checked by the soft reset check and written into the
         // failure message as the resetting agent.
         QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
         SessionToken privSession = executionManager.privilegedSubSession(parentSession);
         UUID instId = activity.getInstanceID();
         // lock the instance to prevent concurrent access
         ExecutableInstance instance;
         int nodeId = activity.getNodeID();
         try
         {
            // lock the instance to prevent concurrent access
            instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instId);
         }
         catch (LockException e)
         {
            throw ActivityExecutionTools.wrapLockException(e, "reset activity to", nodeId, instId);
         }
         try
         {
            try
            {
               ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
               ActivityExecutionTools.checkActivityForSoftReset(instance, activity, agent, logger);

               SessionToken subSession = executionManager.subSession(privSession);
               DataManager dm = executionManager.getResolvedDataManager(subSession, instId);
               int nodeIteration = activity.getNodeIteration();

               // now check if the whole context should be deleted
               UUID logId = activity.getInstanceLogId();
               // The save points known for this node iteration are looked up through the session
               // state manager, keyed by the reference's instance log ID.
               List<String> savepoints = dm.getSessionStateManager().getSavepoints(subSession, logId, nodeId, nodeIteration);
               boolean resetCompletely = false;
               // A named save point that is not in the list resets the activity completely. A
               // known one, or null, is passed to dropWrittenValuesBackTo, and its result tells
               // whether everything was dropped. For example, with known save points "a" and "b",
               // a request for "c" resets completely, while "a" drops back to it.
               if (null != savepoint && !savepoints.contains(savepoint))
               {
                  resetCompletely = true;
               }
               else
               {
                  // drop all written values up to this savepoint
                  resetCompletely =
                     dm.getProcessAwareAccess().dropWrittenValuesBackTo(subSession, instance, nodeId, nodeIteration,
                        savepoint);
               }

               if (resetCompletely)
               {
                  // A complete reset is delegated to activityReset with the privileged session,
                  // while this call still holds its own lock. activityReset locks, stores and
                  // unlocks on its own, and the instance loaded here is not stored in this branch.
                  activityReset(privSession, activity);
               }
               else
               {
                  // set the state of the activity to suspended
                  instance.setNodeState(nodeId, ProcessConstants.NodeState.NS_SUSPENDED);
                  // In a partial reset the node becomes SUSPENDED rather than NOT_ACTIVATED, so
                  // execution can resume from the save point.
                  removeAutostartUserAttributes(instance, activity);

                  subSession = executionManager.subSession(privSession);
                  long timestamp = System.currentTimeMillis();
                  long clientDelay = ActivityExecutionTools.getTerminationSignalDelay(subSession);
                  try
                  {
                     getExecutionHistory(subSession, instance.getID()).getWriteAccess().logNodeResetTo(subSession,
                        timestamp, clientDelay, instance, nodeId, nodeIteration, savepoint);
                  }
                  catch (DataSourceException ex)
                  {
                     String msg =
                        "The node reset to could not be logged to the execution history!"
                           + " [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s),"
                           + " Savepoint(%s), PerformingAgentID(%s), PerformingAgentOrgPositionID(%s),"
                           + " ResettingAgentID(%s), ResettingAgentOrgPositionID(%s)]";
                     // The performing agent is read only for the failure message, which also names
                     // the resetting agent and the save point.
                     QualifiedAgent qa = instance.getPerformingAgent(nodeId);
                     msg =
                        String.format(msg, timestamp, instance.getID(), nodeId, nodeIteration,
                           ExecutionHistory.StateChange.NODE_RESET_SOFT, savepoint, qa.getAgentID(),
                           qa.getOrgPositionID(), agent.getAgentID(), agent.getOrgPositionID());
                     logger.log(Level.SEVERE, msg, ex);
                  }

                  Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = null;
                  try
                  {
                     subSession = executionManager.subSession(privSession);
                     pair = adaptInstExecStatus(subSession, instance);
                  }
                  catch (LockException le)
                  {
                     String msg =
                        "activityResetTo: LockException while setting execution status of instance ('%1$s')."
                           + " An execution lock is missing although we have retrieved"
                           + " an executable instance. Please set the execution state manually! Continuing.";
                     msg = String.format(msg, instId);
                     logger.log(Level.SEVERE, msg, le);
                  } // adapting the execution status is not mandatory

                  subSession = executionManager.subSession(privSession);
                  // The worklist rules are the same as in activitySuspended: RUNNING updates the
                  // entry, softly aborted or aborted removes it, and anything else suppresses it.
                  if ((null != pair) && (IE_RUNNING == pair.getSecond()))
                     worklistAccess.updateActivityState(subSession, activity,
                        ProcessConstants.NodeState.NS_SUSPENDED);
                  else if ((null != pair)
                     && ((IE_SOFTLY_ABORTED == pair.getSecond()) || (IE_ABORTED == pair.getSecond())))
                     worklistAccess.removeActivity(subSession, activity);
                  else
                     worklistAccess.suppressActivity(subSession, activity);

                  // signal completion to registered waitingTasks
                  subSession = executionManager.subSession(privSession);
                  // afterSuspended is given no data container here, only the save point the
                  // activity was reset to.
                  instanceExecution.afterSuspended(subSession, instance, activity, null, savepoint);
                  signalActivityTermination(activity);
                  subSession = executionManager.subSession(privSession);
                  getInstanceManager().setExecutableInstance(subSession, instance);
               }
               // Not set after a complete reset, since activityReset has already notified the
               // update manager of the state it determined.
               successful = !resetCompletely;
            }
            catch (LockException le)
            {
               String msg =
                  "activityResetTo: Cannot store the executable instance '%1$s'."
                     + " It is locked by another user. Aborting reset of activity '%2$s'.";
               msg = String.format(msg, instance.getID(), activity);
               logger.log(Level.SEVERE, msg, le);
               throw new InternalServiceException(msg);
            }
         }
         finally
         {
            try
            {
               // The unlock also runs after a complete reset, once activityReset has already done
               // its own unlocking.
               getInstanceManager().unlockExecutableInstance(privSession, instId);
            }
            catch (LockException le)
            {
               String msg =
                  "activityResetTo: Cannot unlock the instance '%1$s' for execution."
                     + " Another method may have unlocked it.";
               msg = String.format(msg, instance.getID());
               logger.log(Level.SEVERE, msg, le);
               throw new InternalServiceException(msg);
            }
         }

         Instance inst = instance;

         SessionToken subSession;
         if (successful)
         {
            subSession = executionManager.subSession(privSession);
            // Reports SUSPENDED only for a partial reset. After a complete reset, activityReset
            // has already sent its own event.
            ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
               ProcessConstants.NodeState.NS_SUSPENDED, logger);
         }
      }
      finally
      {
         super.sessionFinished(parentSession);
      }
   }

   /**
    * Called if there was a fatal error during the execution of an activity.<br>
    * After the failure has been recorded, an error handling process is started
    * asynchronously if one is configured.
    * 
    * @param parentSession
    *           A user session.
    * @param activity
    *           A reference to the activity reporting the failure. The reference
    *           is verified by calling
    *           {@link ActivityExecutionTools#checkEBPInstanceReference(EBPInstanceReference, URI[], ExecutableInstance)}.
    * @param dataContainer
    *           The data container filled with user data.
    * @param errorMessage
    *           An optional error message.
    * @param state
    *           An error state, by default the currently active state of the
    *           instance requesting the error handling process to be started. Can
    *           also be set to ADEPT2's internal error state.
    * @param errorCode
    *           The error code describing the failure.
    * 
    * @throws InvalidActivityStateException
    *            Is thrown if the activity is in a state where a failure cannot
    *            be reported (e.g. activity not yet started).
    */
   @Override
   public void activityFailed(SessionToken parentSession, EBPInstanceReference activity, DataContainer dataContainer,
      String errorMessage, String state, long errorCode) throws InvalidActivityStateException
   {
      super.sessionActive(parentSession);
      try
      {
         boolean successful = false;

         // The caller's top-level agent goes into the failure messages and is passed to the error
         // handling process as the executing agent.
         QualifiedAgent agent = executionManager.getTopLevelAgent(parentSession);
         SessionToken privSession = executionManager.privilegedSubSession(parentSession);
         int nodeID = activity.getNodeID();
         UUID instId = activity.getInstanceID();
         int nodeIter = activity.getNodeIteration();
         // lock the instance to prevent concurrent access
         ExecutableInstance instance;
         try
         {
            // lock the instance to prevent concurrent access
            instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instId);
         }
         catch (LockException e)
         {
            throw ActivityExecutionTools.wrapLockException(e, "fail activity", nodeID, instId);
         }
         try
         {
            ActivityExecutionTools.checkEBPInstanceReference(activity, executionManager.getMergedUris(), instance);
            // Both checks run under the lock before anything is flushed or logged.
            ActivityExecutionTools.checkActivityForFailing(instance, activity, logger);

            SessionToken subSession = executionManager.subSession(privSession);
            // The data container is flushed with a null save point. A flush failure is tolerated
            // only if the error code is one of the three listed values and the state starts with
            // the start or end node handling prefix; otherwise it is rethrown. For example, code
            // 1100004 with a state starting "ADEPT2:ExecutionManager:EndNodeHandling:" is only
            // logged, while the same code with a null state is rethrown.
            try
            {
               // update user data
               getProcessAwareAccess(subSession, instId).flushDataContainer(subSession, instance,
                  nodeID, nodeIter, dataContainer, null);
            }
            catch (InternalServiceException ise)
            {
               // only tolerated for these error codes of the start and end node
               // handling, otherwise rethrown
               if ((1100005L == errorCode || -401000L == errorCode || 1100004L == errorCode)
                  && null != state
                  && (state.startsWith("ADEPT2:ExecutionManager:StartNodeHandling:")
                     || state.startsWith("ADEPT2:ExecutionManager:EndNodeHandling:")))
               {
                  // The tolerated flush failure is logged with the performing agent, error code,
                  // state and message, and the failure handling carries on.
                  String msg =
                     "The node failure could not be written to the data container!"
                        + " The intermediate results may not have been stored."
                        + " This may become a problem for further error handling."
                        + " Instance(%s), Node(%s), Iteration(%s), StateChange(%s),"
                        + " AgentID(%s), AgentOrgPositionID(%s), ErrorCode(%d), ErrorState(%s), ErrorMessage(%s).";
                  QualifiedAgent qa = instance.getPerformingAgent(nodeID);
                  msg =
                     String.format(msg, instId, nodeID, nodeIter, ExecutionHistory.StateChange.NODE_FAILED,
                        qa.getAgentID(), qa.getOrgPositionID(), errorCode, state, errorMessage);
                  logger.log(Level.SEVERE, msg, ise);

               }
               else
                  throw ise;
            }

            // log activity failure and continue
            subSession = executionManager.subSession(privSession);
            // Each failure gets its own timestamp and client delay for the history entry. A data
            // source failure while logging is reported at SEVERE and does not stop the failure
            // handling.
            long timestamp = System.currentTimeMillis();
            long clientDelay = ActivityExecutionTools.getTerminationSignalDelay(subSession);
            try
            {
               final int maxLength =
                  ExecutionHistory.SCHEMA.getColumn("error").getSubSchema()
                     .getColumn("message").getSizeHint();
               if ((errorMessage != null) && (errorMessage.length() > maxLength))
               {
                  StringBuilder errMess = new StringBuilder(errorMessage);
                  int currLength = errMess.length();
                  int delCount = (currLength - maxLength + 1) / 2;
                  errMess.delete(currLength / 2 - delCount, currLength / 2 + delCount);
               }
               getExecutionHistory(subSession, instId).getWriteAccess().logNodeFailed(subSession,
                  timestamp, clientDelay, instance, nodeID, nodeIter, errorCode, state, errorMessage);
            }
            catch (DataSourceException ex)
            {
               String msg =
                  "The node failure could not be logged to the execution history!"
                     + " [Timestamp(%s), Instance(%s), Node(%s), Iteration(%s), StateChange(%s),"
                     + " AgentID(%s), AgentOrgPositionID(%s), ErrorCode(%d), ErrorState(%s), ErrorMessage(%s)]";
               QualifiedAgent qa = instance.getPerformingAgent(nodeID);
               msg =
                  String.format(msg, timestamp, instId, nodeID, nodeIter,
                     ExecutionHistory.StateChange.NODE_FAILED, qa.getAgentID(), qa.getOrgPositionID(), errorCode, state,
                     errorMessage);
               logger.log(Level.SEVERE, msg, ex);
            }

            // A failed node loses its autostart marker and all its enquiries. Unlike
            // activityFinished, the node iteration is not increased here.
            instance.setNodeState(nodeID, ProcessConstants.NodeState.NS_FAILED);
            removeAutostartUserAttributes(instance, activity);
            instance.dropEnquiries(nodeID);

            // The pair stays null on a LockException, and then the worklist entry is suppressed.
            // It is removed only when the status before adaptation was softly aborted or the
            // status after it is aborted. Both calls reuse the sub-session from the adaptation
            // step.
            Pair<InstanceExecutionStatus, InstanceExecutionStatus> pair = null;
            try
            {
               subSession = executionManager.subSession(privSession);
               pair = adaptInstExecStatus(subSession, instance);
            }
            catch (LockException le)
            {
               String msg =
                  "activityFailed: LockException while setting execution status of instance ('%1$s')."
                     + " An execution lock is missing although we have retrieved"
                     + " an executable instance. Please set the execution state manually! Continuing.";
               msg = String.format(msg, instId);
               logger.log(Level.SEVERE, msg, le);
            } // adapting the execution status is not mandatory

            // failed activities are removed from or suppressed in the worklists
            if ((null != pair)
               && ((IE_SOFTLY_ABORTED == pair.getFirst()) || (IE_ABORTED == pair.getSecond())))
               worklistAccess.removeActivity(subSession, activity);
            else
               worklistAccess.suppressActivity(subSession, activity);

            // notify the instance execution about the termination event
            instanceExecution.afterFailed(subSession, instance, activity, dataContainer, errorCode, state,
               errorMessage);

            // signal completion to registered waitingTasks
            signalActivityTermination(activity);

            // The instance is stored only after afterFailed has run and the waiters have been
            // released. successful follows only if storing succeeds.
            subSession = executionManager.subSession(privSession);
            getInstanceManager().setExecutableInstance(subSession, instance);
            successful = true;
         }
         catch (InvalidDataContainerException e)
         {
            String msg =
               "activityFinished: InvalidDataContainerException while"
                  + " flushing the data container for node '%s', iteration '%s' of instance '%s'";
            msg = String.format(msg, nodeID, nodeIter, instId);
            logger.log(Level.SEVERE, msg, e);
            // Unlike the similar handlers in this file, this one attaches the original exception
            // as the cause.
            throw new InternalServiceException(msg, e);
         }
         catch (LockException le)
         {
            String msg =
               "activityFailed: Cannot store the executable instance '%1$s'. It is locked by another user. Aborting failing of activity '%2$s'.";
            msg = String.format(msg, instId, activity);
            logger.log(Level.SEVERE, msg, le);
            throw new InternalServiceException(msg);
         }
         finally
         {
            try
            {
               getInstanceManager().unlockExecutableInstance(privSession, instId);
            }
            catch (LockException le)
            {
               String msg =
                  "activityFailed: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
               msg = String.format(msg, instId);
               logger.log(Level.SEVERE, msg, le);
               throw new InternalServiceException(msg);
            }
         }
         Instance inst = instance;

         SessionToken subSession;
         if (successful)
         {
            subSession = executionManager.subSession(privSession);
            // FAILED is reported after the unlock. Error handling is considered only when the
            // failure was recorded and stored successfully.
            ActivityExecutionTools.fireActivityStateChanged(getUpdateManager(subSession), activity, inst,
               ProcessConstants.NodeState.NS_FAILED, logger);

            // A new session derived from the sub-session carries the configuration lookup, the
            // data access and the asynchronous error handling. ErrorHandlingInstantiation marks it
            // active and finished itself.
            SessionToken errorHandlingSession = executionManager.newSession(subSession);
            // The error handling template is chosen in order: the node's ErrorHandlingProcessData,
            // then the template's, then the configured default. A later source is consulted only
            // while the ID is still null.
            UUID errorHandlingTemplateID = null;
            // The default is kept separately because the loop guard compares the failing
            // instance's base template with both the chosen and the default template. So a failure
            // inside the default handler never starts another handler, even one configured on a
            // node. UUID.equals(null) is false, so a missing ID never triggers the guard.
            UUID defaultErrorHandlingTemplateID = null;

            // get default error handling process
            String defaultIDString =
               executionManager.getConfigurationValue(errorHandlingSession,
                  "DefaultErrorHandlingProcess");
            // If the setting is absent, no default exists. A value that is not a UUID is logged
            // and likewise leaves the default null.
            if (defaultIDString != null)
            {
               try
               {
                  defaultErrorHandlingTemplateID = UUID.fromString(defaultIDString);
               }
               catch (IllegalArgumentException e)
               {
                  String message =
                     String.format("Illegal runtime configuration value for the error handling process: '%s' not a valid UUID.",
                        defaultIDString);
                  logger.log(Level.SEVERE, message, e);
               }
            }

            // get error handling process for the node
            subSession = executionManager.subSession(privSession);
            // The node is proxied over its current data, so the name and staff assignment rule
            // passed to the error handler are resolved values.
            Node node = inst.getTemplate().getNode(nodeID);
            ProcessAwareAccess paa = getProcessAwareAccess(errorHandlingSession, instId);
            InputDataContainer nodeDataContainer = paa.getNodeDataContainer(subSession, inst, nodeID);
            node =
               ParameterRefResolver.getProxy(node, Node.class, nodeDataContainer, subSession,
                  executionManager.getPluginRegistry(), executionManager.getFormatterFactory());
            String ecName = null;
            // An executable component name exists only when the node's business process is an
            // Activity; otherwise it stays null and is not set later.
            if (node.getExecutableBusinessProcess() instanceof Activity)
               ecName = ((Activity) node.getExecutableBusinessProcess()).getExecutableComponentName();

            // # 1. as plugindata in the node
            if (node.getPluginDatas().containsKey(
               "ErrorHandlingProcessData"))
            {
               ErrorHandlingProcessData data =
                  ModelViewer
                     .createView(
                        node.getPluginData("ErrorHandlingProcessData")
                           .getPluginData(), ErrorHandlingProcessData.class);
               errorHandlingTemplateID = data.getTemplateID();
            }

            // # 2. as plugindata in the template
            if (null == errorHandlingTemplateID
               && inst.getTemplate().getPluginDatas()
                  .containsKey("ErrorHandlingProcessData"))
            {
               ErrorHandlingProcessData data =
                  ModelViewer
                     .createView(
                        inst.getTemplate()
                           .getPluginData("ErrorHandlingProcessData")
                           .getPluginData(), ErrorHandlingProcessData.class);
               errorHandlingTemplateID = data.getTemplateID();
            }

            // # 3. or as default error handling process
            if (null == errorHandlingTemplateID)
               errorHandlingTemplateID = defaultErrorHandlingTemplateID;

            // do not loop
            if ((inst.getBaseTemplateID().equals(errorHandlingTemplateID))
               || inst.getBaseTemplateID().equals(defaultErrorHandlingTemplateID))
               handleErrorHandlingLoop();
            else if (null != errorHandlingTemplateID)
            {
               // start the template
               ExecutionHistory eh = getExecutionHistory(subSession, instId);
               int errCount;
               try
               {
                  LogEntrySet errors =
                     eh.readAllNodeErrorInformation(subSession, instance.getLogID(), nodeID, nodeIter);
                  // The count is read from the history after this failure's entry was written, and
                  // it covers the failure records of this node iteration.
                  errCount = errors.getEntryCount();
               }
               catch (DataSourceException dse)
               {
                  // When the history cannot be read, Integer.MIN_VALUE is passed as the error
                  // count and a warning is logged.
                  errCount = Integer.MIN_VALUE;
                  String msg =
                     "Could not retrieve the number of failures of node '%,d, iteration %,d of instance %s "
                        + "(log-ID: %s). Using Integer.MIN_VALUE (%,d) instead.";
                  msg =
                     String.format(msg, activity.getNodeID(), nodeIter, instId, activity.getInstanceLogId(),
                        errCount);
                  logger.log(Level.WARNING, msg, dse);
               }
               // The error handling instance is created and started on the executor, so this call
               // returns without waiting for it. executorService must have been set by init before
               // this point is reached.
               executorService.execute(new ErrorHandlingInstantiation(errorHandlingSession, activity, ecName,
                  errorHandlingTemplateID, inst.getName(), inst.getBaseTemplateID(), inst.getTemplate().getName(),
                  node.getName(), node.getStaffAssignmentRule(), dataContainer, agent, errorCode, state, errorMessage,
                  inst.getSupervisorAgent(), errCount, logger));
            }
            else
            {
               // No template was found anywhere, so the failure details are only logged at SEVERE.
               String msg =
                  "There is no default error handling process set!"
                     + " Setting an default error handling process is highly recommended!"
                     + " Logging the error instead:\n" + "Activity:        %s\n" + "Template name:   %s\n"
                     + "Instance name:   %s\n" + "Node name:       %s\n" + "ECName:          %s\n"
                     + "Executing agent: %s\n" + "Error message:   %s\n" + "Error state:     %s\n"
                     + "Error code:      %s\n";
               msg =
                  String.format(msg, activity, inst.getTemplate().getName(), inst.getName(), node.getName(), ecName,
                     agent, errorMessage, state, errorCode);
               logger.severe(msg);
            }
         }
      }
      finally
      {
         super.sessionFinished(parentSession);
      }
   }

   /**
    * Flushes the data container for the given save point.
    * 
    * @param parentSession
    *           A user session.
    * @param activity
    *           A reference to the activity which save point should be flushed.
    * @param dataContainer
    *           The data container filled with user data.
    * @param savepoint
    *           The name of the save point
    * @throws InvalidActivityStateException
    *            Thrown if the activity is in a state in which data access is not
    *            allowed (e.g. not started, already terminated).
    */
   @Override
   public void flushSavepoint(SessionToken parentSession, EBPInstanceReference activity,
      DataContainer dataContainer, String savepoint) throws InvalidActivityStateException
   {
      super.sessionActive(parentSession);
      try
      {
         // Unlike the terminating operations, this makes no reference or state check of its own.
         // It locks, flushes the named save point for the current node iteration and unlocks,
         // without changing node state, history, worklists or waiters.
         SessionToken privSession = executionManager.privilegedSubSession(parentSession);
         int nodeID = activity.getNodeID();
         // lock the instance to prevent concurrent access
         ExecutableInstance instance;
         try
         {
            // lock the instance to prevent concurrent access
            instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
         }
         catch (LockException e)
         {
            String msg = "flush savepoint '%s'";
            msg = String.format(msg, savepoint);
            // The lock failure report includes the save point name as part of the action
            // description.
            throw ActivityExecutionTools.wrapLockException(e, msg, nodeID, activity.getInstanceID());
         }
         try
         {
            SessionToken subSession = executionManager.subSession(privSession);
            getProcessAwareAccess(subSession, activity.getInstanceID()).flushSavepoint(subSession, instance,
               nodeID, instance.getNodeIteration(nodeID), dataContainer, savepoint);
         }
         catch (InvalidDataContainerException e)
         {
            String msg =
               "flushSavepoint: InvalidDataContainerException while flushing"
                  + " the savepoint '%s' of data container for node '%s', iteration '%s'"
                  + " of instance '%s'.";
            msg = String.format(msg, savepoint, nodeID, instance.getNodeIteration(nodeID), instance.getID());
            logger.log(Level.SEVERE, msg, e);
            throw new InternalServiceException(msg);
         }
         finally
         {
            try
            {
               getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
            }
            catch (LockException le)
            {
               String msg =
                  "flushSavepoint: Cannot unlock the instance '%1$s' for execution."
                     + " Another method may have unlocked it.";
               msg = String.format(msg, instance.getID());
               logger.log(Level.SEVERE, msg, le);
               throw new InternalServiceException(msg);
            }
         }
      }
      finally
      {
         super.sessionFinished(parentSession);
      }
   }

   /**
    * Flushes the data container using the {@code null} save point.
    * 
    * @param parentSession
    *           A user session.
    * @param activity
    *           A reference to the activity which data container should be
    *           flushed.
    * @param dataContainer
    *           The data container filled with user data.
    * @throws InvalidActivityStateException
    *            Is thrown if the activity is in a state in which data access is
    *            not allowed (e.g. not started, already terminated).
    */
   @Override
   public void flushDataContainer(SessionToken parentSession, EBPInstanceReference activity,
      DataContainer dataContainer) throws InvalidActivityStateException
   {
      super.sessionActive(parentSession);
      try
      {
         // Works like flushSavepoint but calls flushDataContainer with a null save point. Again
         // there is no reference check, no state change and no notification.
         SessionToken privSession = executionManager.privilegedSubSession(parentSession);
         int nodeID = activity.getNodeID();
         // lock the instance to prevent concurrent access
         ExecutableInstance instance;
         try
         {
            // lock the instance to prevent concurrent access
            instance = getInstanceManager().getAndLockInstanceForExecution(privSession, activity.getInstanceID());
         }
         catch (LockException e)
         {
            throw ActivityExecutionTools.wrapLockException(e, "flush data container", nodeID,
               activity.getInstanceID());
         }
         try
         {
            SessionToken subSession = executionManager.subSession(privSession);
            // update user data
            getProcessAwareAccess(subSession, activity.getInstanceID()).flushDataContainer(subSession, instance,
               nodeID, instance.getNodeIteration(nodeID), dataContainer, null);
         }
         catch (InvalidDataContainerException e)
         {
            String msg =
               "flushDataContainer: InvalidDataContainerException while flushing the data container"
                  + " for node '%s', iteration '%s' of instance '%s'.";
            msg = String.format(msg, nodeID, instance.getNodeIteration(nodeID), instance.getID());
            logger.log(Level.SEVERE, msg, e);
            throw new InternalServiceException(msg);
         }
         finally
         {
            try
            {
               getInstanceManager().unlockExecutableInstance(privSession, instance.getID());
            }
            catch (LockException le)
            {
               String msg =
                  "flushDataContainer: Cannot unlock the instance '%1$s' for execution."
                     + " Another method may have unlocked it.";
               msg = String.format(msg, instance.getID());
               logger.log(Level.SEVERE, msg, le);
               throw new InternalServiceException(msg);
            }
         }
      }
      finally
      {
         super.sessionFinished(parentSession);
      }
   }

   /**
    * Catch loops in error handling processes; the loop is only logged.
    */
   private void handleErrorHandlingLoop()
   {
      // Only logs. No error handling instance is started, and the failed activity's own failure
      // record stays as written.
      logger.severe("An activity in an error handling process failed and"
         + " the error handling process to be instantiated was of the"
         + " same type, ie. there is a direct cycle within the error handling process,"
         + " or the default error handling process has another error handling process configured.");
   }

   /**
    * Get the flag which is used by the specified activity to signal that it has
    * terminated. The flag is released and removed as soon as the activity
    * terminates.
    * 
    * @param activity
    *           A reference to a possibly running activity.
    * @return The flag used to signal activity-termination.
    */
   @Override
   public CountDownLatch getFlagForActivityTermination(EBPInstanceReference activity)
   {
      // A null reference is rejected before the map is touched, so null never becomes a key.
      if (null == activity)
         throw new NullArgumentException("Activity must be specified, i. e. null must not be passed to activity.");
      CountDownLatch latch;
      // Calls made before the activity terminates share one latch. Once it has been signalled, the
      // entry is gone, so a later call creates a new latch that only a later termination of an
      // equal reference releases. Which references count as equal follows EBPInstanceReference's
      // equals and hashCode.
      synchronized (waitersForTerminationAcknowledgement)
      {
         CountDownLatch latch_ = waitersForTerminationAcknowledgement.get(activity);
         if (null == latch_)
         {
            latch_ = new CountDownLatch(1);
            waitersForTerminationAcknowledgement.put(activity, latch_);
         }
         latch = latch_;
      }
      return latch;
   }

   /**
    * Terminating the last activity (or one of the last activities), which still
    * runs within an instance directly changes the execution state from 'softly
    * suspended / aborted' to 'suspended / aborted'.<br>
    * 
    * @param session
    *           A valid session, with the appropriate rights.
    * @param instance
    *           The {@code ExecutableInstance} to be checked.
    * @return The old and the new execution status of the instance.
    * @throws LockException
    *            If the execution status of the instance cannot be set.
    */
   public Pair<InstanceExecutionStatus, InstanceExecutionStatus> adaptInstExecStatus(SessionToken session,
      ExecutableInstance instance) throws LockException
   {
      // The current status is read through the instance manager with a fresh sub-session, not
      // taken from the instance object.
      SessionToken tmpSess = executionManager.subSession(session);
      InstanceStatus status = getInstanceManager().getInstanceStatus(tmpSess, instance.getID());
      InstanceExecutionStatus oldStatus = status.getExecutionStatus();
      InstanceExecutionStatus newStatus = oldStatus;
      // Only a softly suspended or softly aborted instance can change, and only when no node is
      // RUNNING any more. For example, a softly aborted instance with running node 4 stays softly
      // aborted, and with no running nodes it becomes ABORTED. Every other status returns a pair
      // of two equal values.
      if ((oldStatus == IE_SOFTLY_SUSPENDED) || (oldStatus == IE_SOFTLY_ABORTED))
      {
         // check if any running activities remain
         int[] runningNodes = instance.getNodesInState(ProcessConstants.NodeState.NS_RUNNING);
         if (runningNodes.length <= 0)
         {
            tmpSess = executionManager.subSession(session);
            switch (status.getExecutionStatus())
            {
            case IE_SOFTLY_SUSPENDED:
            {
               newStatus = IE_SUSPENDED;
               // The stored status comment is kept when the status moves from softly suspended to
               // suspended.
               getInstanceManager().setExecutionStatus(tmpSess, instance.getID(), newStatus,
                  status.getExecutionStatusComment());
             /* neither updateManager or instanceExecution fired!??? */
                  break;
               }
               case IE_SOFTLY_ABORTED:
               {
                  newStatus = IE_ABORTED;
                  getInstanceManager().setExecutionStatus(tmpSess, instance.getID(), newStatus,
                  status.getExecutionStatusComment());
             /* neither updateManager or instanceExecution fired!??? */
                  break;
               }
               default:
               {
                  String msg = String.format("Nonrelevant execution status '%s' found!", status.getExecutionStatus());
                  logger.finest(msg);
               }
            }
         }
      }
      // Callers compare getSecond, and in some places getFirst, with the running or aborted states
      // to choose worklist handling. A LockException from setExecutionStatus propagates to them,
      // and every caller in this file logs it and continues.
      return new Pair<InstanceExecutionStatus, InstanceExecutionStatus>(oldStatus, newStatus);
   }

   /**
    * Releases the threads waiting for this activity. It is called inside the locked block of each
    * terminating operation.
    */
   private void signalActivityTermination(EBPInstanceReference activity)
   {
      synchronized (waitersForTerminationAcknowledgement)
      {
         // The entry is removed under the same lock in which it is counted down, so each latch is
         // released once. If nobody asked for a latch, nothing happens.
         CountDownLatch latch = waitersForTerminationAcknowledgement.remove(activity);
         if (null != latch)
            latch.countDown();
      }
   }

   /**
    * Prepares the autostart of successors when a node completes. Each successor that reads this
    * node's performing agent and has autostart enabled gets the autostart time, and, when runtime
    * manager URIs are known, also the serialised session, the runtime managers and the completing
    * agent. activityReset undoes the runtime manager and agent part, and every terminating
    * operation removes the successor's own time marker.
    */
   protected void checkAndSetAutostart(SessionToken session, ExecutableInstance instance,
      EBPInstanceReference activity, String sdpAgentID, String sdpOrgPosID, URI[] runtimeManagerURIs,
      long terminationTime)
   {
      Template template = instance.getTemplate();
      int nodeID = activity.getNodeID();
      Node tempNode = template.getNode(nodeID);

      // check for autostart
      int[] agentAccessors = null;
      // If the node does not write its performing agent to any data element, agentAccessors stays
      // null and no successor is prepared.
      int agentConnectorID = tempNode.getConnector(sdpAgentID, AccessType.SYSTEM_WRITE);
      if (agentConnectorID != Integer.MIN_VALUE)
      {
         DataElement de1 = template.getDataElement(nodeID, agentConnectorID);
         agentAccessors = template.getNodesForDataElement(de1.getID(), AccessType.SYSTEM_READ);
      }

      if (agentAccessors != null)
      {
         // there is a node reading the current agent
         Set<Integer> orgPosAccessors = new HashSet<Integer>();
         int orgPosConnectorID = tempNode.getConnector(sdpOrgPosID, AccessType.SYSTEM_WRITE);
         if (orgPosConnectorID != Integer.MIN_VALUE)
         {
            DataElement de1 = template.getDataElement(nodeID, orgPosConnectorID);
            for (int accessingID : template.getNodesForDataElement(de1.getID(), AccessType.SYSTEM_READ))
            {
               orgPosAccessors.add(accessingID);
            }
         }

         // The try wraps the whole loop. A serialisation failure for one successor therefore skips
         // its remaining attributes and all later successors, and is logged at INFO.
         try
         {
            for (int accessingNodeID : agentAccessors)
            {
               Node accessingNode = template.getNode(accessingNodeID);

               if (accessingNode.isAutoStartEnabled())
               {
                  logger.fine("Prepared autostart for " + accessingNode);
                  QualifiedAgent agent = executionManager.getTopLevelAgent(session);

                  String keyTempl = "%s.%s";
                  // With no runtime manager URIs, only the time marker is stored. For example,
                  // successor 7 gets "AutoStartUserData.7" holding the serialised session, and
                  // "AutoStartTime.7" holding the termination time as a decimal string.
                  if (runtimeManagerURIs != null)
                  {
                     // store user session information in user data
                     String value = executionManager.serialiseSecurityToken(session);
                     String key = String.format(keyTempl, "AutoStartUserData", accessingNodeID);
                     instance.setUserAttributeValue(key, value);

                     // store the runtime manager URIs of the preceding activity in the
                     // instance
                     instance.setAssignedRuntimeManager(accessingNodeID, runtimeManagerURIs);

                     // and also the preceding agent
                     instance.setPerformingAgent(accessingNodeID, agent);
                  }

                  String key = String.format(keyTempl, "AutoStartTime", accessingNodeID);
                  instance.setUserAttributeValue(key, Long.toString(terminationTime));
               }
            }
         }
         catch (IOException | SecurityTokenIntegrityException ie)
         {
            String msg =
               "There were problems serialising the necessary information for setting"
                  + " the autostart for the successors of node '%s'. Ignoring autostart.";
            msg = String.format(msg, activity);
            logger.log(Level.INFO, msg, ie);
         }
      }
   }

   /**
    * Removes only the "AutoStartTime.<nodeID>" attribute of the terminating node and returns
    * whether it was present. The callers in this file ignore the result.
    */
   private boolean removeAutostartUserAttributes(ExecutableInstance instance, EBPInstanceReference activity)
   {
      boolean ret = false;
      String key = String.format("%s.%s", "AutoStartTime", activity.getNodeID());
      if (instance.getUserAttributeValue(key) != null)
      {
         instance.removeUserAttributeValue(key);
         ret = true;
      }
      return ret;
   }

   /**
    * Inner class to start the error handling process for a node if the error
    * handling has been delegated to a {@link java.util.concurrent.Executor}.
    */
   protected class ErrorHandlingInstantiation implements Runnable
   {
      /**
       * The session here is the one created in activityFailed for error handling. All fields are
       * captured when the task is submitted, so later changes to the failed instance do not reach
       * it.
       */
      private final SessionToken session;

      private final EBPInstanceReference activity;

      private final UUID errorHandlingTemplateID;

      private final DataContainer dataContainer;

      private final String errorMessage;

      private final String errorState;

      private final long errorCode;

      private final String instanceName;

      private final UUID baseTemplateID;

      private final QualifiedAgent executingAgent;

      private final String templateName;

      private final String nodeName;

      private final String nodeStaffAssignmentRule;

      private final Logger ehLogger;

      private final String executableComponentName;

      private final QualifiedAgent instanceSupervisor;

      /**
       * This is the number of failure entries read from the history, or Integer.MIN_VALUE when the
       * history could not be read.
       */
      private final int errCount;

      /**
       * Default constructor which sets the given parameters.
       * 
       * @param sessionToken
       * @param activity
       * @param ecName
       * @param errorHandlingTemplateID
       * @param instanceName
       * @param baseTemplateID
       * @param templateName
       * @param nodeName
       * @param nodeStaffAssignmentRule
       * @param dataContainer
       * @param executingAgent
       * @param errorCode
       * @param errorState
       * @param errorMessage
       * @param instanceSupervisor
       * @param errCount
       * @param logger
       */
      public ErrorHandlingInstantiation(SessionToken sessionToken, EBPInstanceReference activity,
         String ecName, UUID errorHandlingTemplateID, String instanceName, UUID baseTemplateID,
         String templateName, String nodeName, String nodeStaffAssignmentRule, DataContainer dataContainer,
         QualifiedAgent executingAgent, long errorCode, String errorState, String errorMessage,
         QualifiedAgent instanceSupervisor, int errCount, Logger logger)
      {
         // The ecName argument is stored as executableComponentName and the logger as ehLogger. No
         // argument is checked for null here.
         this.session = sessionToken;
         this.activity = activity;
         this.errorHandlingTemplateID = errorHandlingTemplateID;
         this.instanceName = instanceName;
         this.baseTemplateID = baseTemplateID;
         this.templateName = templateName;
         this.nodeName = nodeName;
         this.nodeStaffAssignmentRule = nodeStaffAssignmentRule;
         this.dataContainer = dataContainer;
         this.executingAgent = executingAgent;
         this.errorMessage = errorMessage;
         this.errorState = errorState;
         this.errorCode = errorCode;
         this.ehLogger = logger;
         this.executableComponentName = ecName;
         this.instanceSupervisor = instanceSupervisor;
         this.errCount = errCount;
      }

      /**
       * Instantiates the error handling process to handle the error which led
       * to the current call. The parameters of the erroneous activity itself
       * are also inserted into the error handling processes input container.
       * The instance is started for the top level agent of the session.
       */
      @Override
      public void run()
      {
         // This runs on an executor thread, so it does its own session accounting, and the finally
         // below always ends it.
         DefaultActivityTermination.this.sessionActive(session);
         try
         {
            // if the template is not available in the process manager, log and exit
            InstanceDataContainer errorDataContainer;
            try
            {
               // An IllegalArgumentException means the error handling template is not available.
               // In that case the whole failure is logged and no instance is created.
               errorDataContainer =
                  DefaultActivityTermination.this.instanceControl.createInstanceDataContainer(session,
                     errorHandlingTemplateID);
            }
            catch (IllegalArgumentException iae)
            {
               String msg =
                  "Error handling template '%s' configured, but not available in process manager! "
                     + "Logging the error instead:\n" + "Activity:        %s\n" + "Template name:   %s\n"
                     + "Instance name:   %s\n" + "Node name:       %s\n" + "ECName:          %s\n"
                     + "Executing agent: %s\n" + "Error message:   %s\n" + "Error state:     %s\n"
                     + "Error code:      %s\n" + "Error count:     %,d\n";
               msg =
                  String.format(msg, errorHandlingTemplateID, activity, templateName, instanceName, nodeName,
                     executableComponentName, executingAgent, errorMessage, errorState, errorCode, errCount);
               ehLogger.severe(msg);
               return;
            }

            try
            {
               // These parameters share one handler block. A missing parameter or a wrong data
               // type stops the rest of the block and is logged, and the instance is still created
               // with the values set so far.
               errorDataContainer.setInteger(ErrorHandlingProcessData.ErrorHandlingParameter.EBP_TYPE.parameterName,
                  activity.getType().getCode());

               // The executable component name is set only when the failed node's process was an
               // Activity.
               if (executableComponentName != null)
                  errorDataContainer.setString(ErrorHandlingProcessData.ErrorHandlingParameter.EC_NAME.parameterName,
                     executableComponentName);

               errorDataContainer.setString(ErrorHandlingProcessData.ErrorHandlingParameter.INSTANCE_ID.parameterName,
                  activity.getInstanceID().toString());

               errorDataContainer.setString(ErrorHandlingProcessData.ErrorHandlingParameter.INSTANCE_NAME.parameterName,
                  instanceName);

               errorDataContainer.setBoolean(ErrorHandlingProcessData.ErrorHandlingParameter.IS_ACTIVITY.parameterName,
                  activity.getType().isActivity());

               errorDataContainer.setInteger(ErrorHandlingProcessData.ErrorHandlingParameter.ITERATION_ID.parameterName,
                  activity.getNodeIteration());

               errorDataContainer.setInteger(ErrorHandlingProcessData.ErrorHandlingParameter.NODE_ID.parameterName,
                  activity.getNodeID());

               errorDataContainer.setString(ErrorHandlingProcessData.ErrorHandlingParameter.NODE_NAME.parameterName,
                  nodeName);

               errorDataContainer.setString(
                  ErrorHandlingProcessData.ErrorHandlingParameter.NODE_STAFF_ASSIGNMENT_RULE.parameterName,
                  nodeStaffAssignmentRule);

               errorDataContainer.setInteger(
                  ErrorHandlingProcessData.ErrorHandlingParameter.PERFORMING_AGENT_AGENT_ID.parameterName,
                  executingAgent.getAgentID());

               errorDataContainer.setInteger(
                  ErrorHandlingProcessData.ErrorHandlingParameter.PERFORMING_AGENT_ORG_POSITION_ID.parameterName,
                  executingAgent.getOrgPositionID());

               errorDataContainer.setString(ErrorHandlingProcessData.ErrorHandlingParameter.TEMPLATE_ID.parameterName,
                  baseTemplateID.toString());

               errorDataContainer.setString(ErrorHandlingProcessData.ErrorHandlingParameter.TEMPLATE_NAME.parameterName,
                  templateName);

               errorDataContainer.setInteger(ErrorHandlingProcessData.ErrorHandlingParameter.ERROR_CODE.parameterName,
                  errorCode);

               // The state and the message are set only when they are non-null. Both go through
               // truncErrString first, so a value longer than 4000 characters is shortened.
               if (errorState != null)
               {
                  String msg = truncErrString("error state", errorState);
                  errorDataContainer.setString(ErrorHandlingProcessData.ErrorHandlingParameter.ERROR_STATE.parameterName,
                     msg);
               }
               if (errorMessage != null)
               {
                  String msg = truncErrString("error message", errorMessage);
                  errorDataContainer.setString(ErrorHandlingProcessData.ErrorHandlingParameter.ERROR_MESSAGE.parameterName,
                     msg);
               }

               // The four parameters that follow are optional, and each has its own handler. An
               // error handling template that lacks one of them only causes a warning and does not
               // stop the remaining sets.
               try
               {
                  errorDataContainer.setInteger(
                     ErrorHandlingProcessData.ErrorHandlingParameter.INSTANCE_SUPERVISOR_AGENT_ID.parameterName,
                     instanceSupervisor.getAgentID());
               }
               catch (NoSuchParameterException e)
               {
                  String msg =
                     "The error handling template with ID %s, started for instance with ID %s, node with ID %s, is missing the parameter %s!";
                  msg =
                     String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID(),
                        ErrorHandlingProcessData.ErrorHandlingParameter.INSTANCE_SUPERVISOR_AGENT_ID.parameterName);
                  ehLogger.log(Level.WARNING, msg, e);
               }

               try
               {
                  errorDataContainer.setInteger(
                     ErrorHandlingProcessData.ErrorHandlingParameter.INSTANCE_SUPERVISOR_ORG_POSITION_ID.parameterName,
                     instanceSupervisor.getOrgPositionID());
               }
               catch (NoSuchParameterException e)
               {
                  String msg =
                     "The error handling template with ID %s, started for instance with ID %s, node with ID %s, is missing the parameter %s!";
                  msg =
                     String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID(),
                        ErrorHandlingProcessData.ErrorHandlingParameter.INSTANCE_SUPERVISOR_ORG_POSITION_ID.parameterName);
                  ehLogger.log(Level.WARNING, msg, e);
               }

               try
               {
                  errorDataContainer.setString(ErrorHandlingProcessData.ErrorHandlingParameter.INSTANCE_LOG_ID.parameterName,
                     activity.getInstanceLogId().toString());
               }
               catch (NoSuchParameterException e)
               {
                  String msg =
                     "The error handling template with ID %s, started for instance with ID %s, node with ID %s, is missing the parameter %s!";
                  msg =
                     String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID(),
                        ErrorHandlingProcessData.ErrorHandlingParameter.INSTANCE_LOG_ID.parameterName);
                  ehLogger.log(Level.WARNING, msg, e);
               }

               try
               {
                  errorDataContainer.setInteger(ErrorHandlingProcessData.ErrorHandlingParameter.ERROR_COUNT.parameterName,
                     errCount);
               }
               catch (NoSuchParameterException e)
               {
                  String msg =
                     "The error handling template with ID %s, started for instance with ID %s, node with ID %s, is missing the parameter %s!";
                  msg =
                     String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID(),
                        ErrorHandlingProcessData.ErrorHandlingParameter.ERROR_COUNT.parameterName);
                  ehLogger.log(Level.WARNING, msg, e);
               }

               // The failed activity's data container is serialised to XML bytes and stored as the
               // UDT value of the data context parameter.
               Document doc =
                  DtmMarshaller.getDocumentForDataContainer(session, dataContainer);
               byte[] data;
               try
               {
                  data = XMLHelperTools.getByteArrayForDocument(doc);
               }
               catch (IOException e)
               {
                  String msg =
                     String
                        .format(
                           "IO Exception while serialising the data container of the failed activity: %s. "
                              + "Will try to continue with an empty UDT stream.", e.getMessage());
                  ehLogger.log(Level.SEVERE, msg, e);
                  // When serialisation fails, an empty byte array is stored, so the error handling
                  // instance still starts without the failed activity's data.
                  data = new byte[0];
               }

               ADEPT2UDTValue value =
                  new ADEPT2UDTValue(ErrorHandlingProcessData.ErrorHandlingParameter.DATA_CONTEXT.udtName,
                     data);
               errorDataContainer.setUDT(
                  ErrorHandlingProcessData.ErrorHandlingParameter.DATA_CONTEXT.parameterName, value);
            }
            catch (InvalidDataTypeException e)
            {
               String msg =
                  "The error handling template with ID %s, started for instance with ID %s, node with ID %s, has a parameter with the wrong data type!";
               msg = String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID());
               ehLogger.log(Level.SEVERE, msg, e);
            }
            catch (NoSuchParameterException e)
            {
               String msg =
                  "The error handling template with ID %s, started for instance with ID %s, node with ID %s, is missing a parameter!";
               msg = String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID());
               ehLogger.log(Level.SEVERE, msg, e);
            }

            // instantiate the template with a given user
            QualifiedAgent systemAgent = DefaultActivityTermination.this.executionManager.getTopLevelAgent(session);

            // The execution context is built for the session's top-level agent with the filled
            // input container. The remaining three arguments are null.
            ExecutionContext executionContext =
               DefaultActivityTermination.this.executionManager.getExecutionFactory().getExecutionContext(systemAgent,
                  errorDataContainer, null, null, null);
            // Invalid template state and invalid input data are only logged. There is no retry and
            // no further report back to the failed instance.
            try
            {
               DefaultActivityTermination.this.instanceControl.createAndStartInstance(session,
                  errorHandlingTemplateID, executionContext, null, null);
            }
            catch (InvalidTemplateStateException e)
            {
               String msg =
                  "The error handling template with ID %s, started for instance with ID %s, node with ID %s,"
                     + " has an invalid state!";
               msg = String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID());
               ehLogger.log(Level.SEVERE, msg, e);
            }
            catch (InvalidDataContainerException e)
            {
               String msg =
                  "The error handling template with ID %s, started for instance with ID %s, node with ID %s, has an invalid"
                     + " set of input parameters, or the input data container could not set up correctly!";
               msg = String.format(msg, errorHandlingTemplateID, activity.getInstanceID(), activity.getNodeID());
               ehLogger.log(Level.SEVERE, msg, e);
            }
         }
         finally
         {
            DefaultActivityTermination.this.sessionFinished(session);
         }
      }

      /**
       * Truncate the given error string, in case it is too long.<br>
       * 
       * @param paramType
       *           what the given string represents, eg. error message.
       * @param msg
       *           the message to be truncated .. or not.
       * @return if the given string is overly long, truncate it and a notice to
       *         the log file. Otherwise, return the msg as it is.
       */
      protected String truncErrString(String paramType, String msg)
      {
         // A string longer than 4000 characters is logged in full, then replaced by
         // StringTools.trunc(msg, 3900) followed by a notice. For example, a 4001-character
         // message is shortened, while one of exactly 4000 characters is returned unchanged.
         String ret;
         if (4000 < msg.length())
         {
            String logMsg =
               "The %1$s of the failed activity '%2$s' is too long. It will be truncated to"
                  + " 4000 characters. The complete %1$s is:\n%3$s";
            logMsg = String.format(logMsg, paramType, activity, msg);
            DefaultActivityTermination.this.logger.severe(logMsg);
            ret =
               String.format("%s [...]\n\n<%s truncated since it is too long, please refer to the log file>",
                  StringTools.trunc(msg, 3900), paramType);
         }
         else
         {
            ret = msg;
         }
         return ret;
      }
   }

   /**
    * Convenience method to get the execution history service.
    * 
    * @param session
    * @param instanceID
    * @return the execution history for the given session and instance.
    */
   protected ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID)
   {
      // Each call asks the execution manager for the history of the given instance, so it is not
      // cached here.
      return executionManager.getExecutionHistory(session, instanceID);
   }

   /**
    * Convenience method to get the process aware access.
    * 
    * @param session
    * @param instanceID
    * @return the process aware access for the given session and instance.
    */
   protected ProcessAwareAccess getProcessAwareAccess(SessionToken session, UUID instanceID)
   {
      // The data manager is resolved anew for the instance on each call. activityFinished keeps
      // the result in a local variable for the whole termination.
      return executionManager.getResolvedDataManager(session, instanceID).getProcessAwareAccess();
   }

   /**
    * Convenience method to get the process unaware access.
    * 
    * @param session
    * @param instanceID
    * @return the process unaware access for the given session and instance.
    */
   protected ProcessUnawareAccess getProcessUnawareAccess(SessionToken session, UUID instanceID)
   {
      // This is used only for renaming the instance, where data elements are read outside the
      // node's own data context.
      return executionManager.getResolvedDataManager(session, instanceID).getProcessUnawareAccess();
   }

   /**
    * Convenience method to get the instance manager.
    * 
    * @return the obligatory instance manager object.
    */
   protected InstanceManager getInstanceManager()
   {
      // The lock, unlock, status and store calls all go through this instance manager of the
      // process manager.
      return executionManager.getProcessManager().getInstanceManager();
   }

   /**
    * Convenience method to get the update manager for the given session.
    * 
    * @param session
    * @return the obligatory update manager object.
    */
   protected UpdateManager getUpdateManager(SessionToken session)
   {
      // Takes the update manager for the session passed in; callers pass a fresh sub-session.
      return executionManager.getUpdateManager(session);
   }
}
