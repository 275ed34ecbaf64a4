/*
 * Controls the life cycle of process instances for the execution manager: building data
 * containers, starting top-level and sub-process instances, listing the templates a caller may
 * start, and checking, suspending, resuming and aborting instances. Most public methods call
 * sessionActive on the incoming session and sessionFinished in a finally block. Between those
 * calls they usually take a fresh sub-session, often derived from a privileged sub-session, before
 * each call into the template, instance, data, org-model, log or update managers reached through
 * executionManager. State-changing methods take the instance's execution lock from the instance
 * manager, read and write the execution status while holding it, and release it in a finally
 * block. Starting an instance stores and unlocks it before the start-node Runnable returned by
 * instanceExecution is run. The shared resuming set keeps two concurrent resumes of the same
 * instance from both doing work.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.instancecontrol;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.ParameterRefResolver;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.WorklistAccess;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceExecutionTools;
import de.bellero.adept2.core.executionmanager.instanceexecution.InstanceNotificationManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.CommonConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.TemplateReferenceComparator;
import de.bellero.adept2.model.worklistmodel.WorklistModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Default Implementation of a {@link DefaultInstanceControl} manages the instance execution.
 * 
 * 
 */
public class DefaultInstanceControl extends AbstractSubService<DefaultExecutionManager> implements InstanceControl
{
    /**
     * Owning service and the single entry point to sessions, capability checks and the sibling
     * managers; it is also handed to the superclass constructor as the parent service.
     */
    protected final DefaultExecutionManager                executionManager;

    /**
     * Receives the suspended, resumed and failed notifications, but only after the execution
     * status has actually been written under the execution lock.
     */
    protected final InstanceNotificationManager           notificationManager;

    /**
     * Does the node-level work: activating start nodes, fixing inconsistencies, finding nodes by
     * effective state, suspending or aborting running activity instances, and rescheduling
     * activities on resume.
     */
    protected final InstanceExecution                      instanceExecution;

    /**
     * Worklist side of the life cycle: a supervising entry is added on top-level start, items are
     * suppressed on suspend and removed on abort.
     */
    protected final WorklistAccess                         worklistAccess;

    /**
     * Collection of UUID with instance which a in the process of resuming.
     */
    protected final Collection<UUID>                       resuming;

    
    /**
     * Creates an instance.
     * 
     * @param executionManager
     *            Execution manager
     * @param notificationManager
     *            Notification manager
     * @param instanceExecution
     *            Instance execution
     * @param worklistAccess
     *            Worklist Access
     */
    public DefaultInstanceControl(DefaultExecutionManager executionManager, InstanceNotificationManager notificationManager, InstanceExecution instanceExecution, WorklistAccess worklistAccess)
    {
        // The second array names the managers this class later reaches through executionManager;
        // the first array is passed empty.
        super(new String[] {}, new String[] { "ProcessManager", "DataManager", "OrgModelManager", "LogManager", "UpdateManager" }, executionManager);
        this.executionManager = executionManager;
        this.notificationManager = notificationManager;
        this.instanceExecution = instanceExecution;
        this.worklistAccess = worklistAccess;
        // Wrapped with Collections.synchronizedCollection so that each add and remove from
        // concurrent resumeInstance calls is atomic; add returning false is how a second resume of
        // the same ID detects that one is already underway.
        this.resuming = Collections.synchronizedCollection(new HashSet<UUID>());
    }

    /**
     * Creates an empty data container shaped by the template; no instance exists yet, so the data
     * manager is resolved with CommonConstants.UUID_NOT_EXISTING instead of an instance ID.
     */
    @Override
    public InstanceDataContainer createInstanceDataContainer(SessionToken parentSession, UUID processTemplateID)
    {
        ArgChecks.notNull(processTemplateID, "processTemplateID");
        // sessionActive here is always matched by sessionFinished in the finally block, so the
        // parent session is closed out even when the template lookup throws.
        super.sessionActive(parentSession);
        try
        {
            // All downstream calls use a derived sub-session rather than the caller's token.
            SessionToken subSession = executionManager.subSession(parentSession);
            Template template = getTemplateManager().getTemplate(subSession, processTemplateID);

            return getDataManager(subSession, CommonConstants.UUID_NOT_EXISTING).createInstanceDataContainer(subSession, template);
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Loads the instance, resolves the data manager that belongs to that instance, and returns the
     * public data context from its process-unaware access.
     */
    @Override
    public ParameterDataContext getPublicDataContext(SessionToken parentSession, final UUID instanceID)
    {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(parentSession);
        try
        {
            SessionToken subSession = executionManager.subSession(parentSession);
            Instance instance = getInstanceManager().getInstance(subSession, instanceID);

            // The data manager is resolved per instance, since different instances may use
            // different data managers.
            DataManager dm = getDataManager(subSession, instanceID);

            // A new sub-session is taken for the data manager call instead of reusing the one
            // spent on the instance and data-manager lookups, matching the pattern used throughout
            // this class.
            subSession = executionManager.subSession(parentSession);
            return dm.getProcessUnawareAccess().getPublicDataContext(subSession, instance);
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Convenience overload: builds an execution context for the top-level agent with a null data
     * container and nulls for the other context parts, then delegates to the five-argument
     * overload using the calling component of the session as rtMgr.
     */
    @Override
    @SuppressWarnings({ "null" })
    public UUID createAndStartInstance(SessionToken parentSession, UUID templateID, URI[] stateListener) throws InvalidTemplateStateException, InvalidDataContainerException
    {
        ArgChecks.notNull(templateID, "templateID");
        super.sessionActive(parentSession);
        try
        {
            SessionToken subSession = executionManager.subSession(parentSession);
            // With a null data container, the name resolution and dataManager.instanceStarted in
            // the delegate receive null as the container.
            ExecutionContext executionContext = getExecutionFactory().getExecutionContext(executionManager.getTopLevelAgent(parentSession), (DataContainer) null, null, null, null);

            // The calling component of the session becomes rtMgr, which the delegate forwards to
            // activateStartNode.
            URI[] rtMgr = parentSession.getCallingComponent();

            // The delegate is given the sub-session, so its own sessionActive/sessionFinished
            // bracket and its top-level agent lookup work on that sub-session.
            return createAndStartInstance(subSession, templateID, executionContext, rtMgr, stateListener);
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Same as the previous overload except that the caller supplies rtMgr instead of taking it
     * from the session's calling component.
     */
    @Override
    @SuppressWarnings({ "null" })
    public UUID createAndStartInstance(SessionToken parentSession, UUID templateID, URI[] rtMgr, URI[] stateListener) throws InvalidTemplateStateException, InvalidDataContainerException
    {
        ArgChecks.notNull(templateID, "templateID");
        super.sessionActive(parentSession);
        try
        {
            SessionToken subSession = executionManager.subSession(parentSession);
            ExecutionContext executionContext = getExecutionFactory().getExecutionContext(executionManager.getTopLevelAgent(parentSession), (DataContainer) null, null, null, null);

            return createAndStartInstance(subSession, templateID, executionContext, rtMgr, stateListener);
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Starts a top-level instance in a fixed order: template status checks, starter-rule
     * permission, parameter check, naming, creation, history log, listener, input data, activation
     * event, supervising worklist entry, start-node preparation, storing, unlocking, and finally
     * running the start node. Returns the new instance ID.
     */
    @Override
    public UUID createAndStartInstance(SessionToken parentSession, UUID templateID, ExecutionContext executionContext, URI[] rtMgr, URI[] stateListener) throws InvalidTemplateStateException, InvalidDataContainerException
    {
        ArgChecks.notNull(templateID, "templateID");
        ArgChecks.notNull(executionContext, "executionContext");
        super.sessionActive(parentSession);
        try
        {
            // The agent is taken from the caller's session before switching to the privileged
            // sub-session, so the permission check uses the real caller while the manager calls
            // below run privileged.
            QualifiedAgent callingAgent = executionManager.getTopLevelAgent(parentSession);
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            SessionToken subSession = executionManager.subSession(privSession);
            TemplateStatus templateStatus = getTemplateManager().getTemplateStatus(subSession, templateID);
            // A template must be usable at top level and instantiable (with the false flag) before
            // any instance is created; either failure throws InvalidTemplateStateException.
            if (!templateStatus.isTopLevelUsable())
            {
                throw new InvalidTemplateStateException(String.format("The template with ID %s is not top level usable.", templateID));
            }
            if (!templateStatus.isInstantiable(false))
            {
                throw new InvalidTemplateStateException(String.format("The template with ID %s not instantiable.", templateID));
            }
            // The starter rule is the policy the caller must satisfy to start this template.
            String starterRule = templateStatus.getStarterRule();
            boolean isMember;
            // Callers with the SupervisorRole capability skip the starter-rule evaluation
            // altogether.
            if (isPrivilegedAgent(parentSession))
            {
                isMember = true;
            }
            else
            {
                // Policy-resolution and data-source failures are logged as severe and rethrown as
                // InternalServiceException, so a rule that cannot be evaluated aborts the start
                // instead of counting as non-membership.
                try
                {
                    subSession = executionManager.subSession(privSession);
                    PolicyResolution policyResolution = executionManager.getOrgModelManager().getPolicyResolution();
                    // Membership is evaluated for the caller's org position and user name against
                    // the template's starter rule.
                    isMember = policyResolution.isMember(subSession, callingAgent.getOrgPositionID(), callingAgent.getAgentUserName(), starterRule);
                }
                catch (PolicyResolutionException e)
                {
                    String msg = "PolicyResolutionException while resolving the starter rule '%s' of the template status of the template with ID %s.";
                    msg = String.format(msg, starterRule, templateID);
                    logger.log(Level.SEVERE, msg, e);
                    throw new InternalServiceException(msg, e);
                }
                catch (DataSourceException e)
                {
                    String msg = "DataSourceException while resolving the starter rule '%s' of the template status of the template with ID %s.";
                    msg = String.format(msg, starterRule, templateID);
                    logger.log(Level.SEVERE, msg, e);
                    throw new InternalServiceException(msg, e);
                }
            }

            // A non-member is refused with ServiceAccessControlException before anything is
            // created.
            if (!isMember)
            {
                String msg = "You do not have the permission to instantiate the template %s.";
                throw new ServiceAccessControlException(String.format(msg, templateID));
            }

            subSession = executionManager.subSession(privSession);
            Template template = getTemplateManager().getTemplate(subSession, templateID);
            // The execution context's data is checked against the template parameters before the
            // instance exists, so a failure here leaves no instance to unlock or clean up.
            InstanceExecutionTools.checkDataContextForTemplateParameters(subSession, executionContext, template);

            // retrieve name
            String defInstanceName = getInstanceName(subSession, template, executionContext.getDataContainer());
            // Locale-keyed names built from the template's ProcessLocalisation plugin data; the
            // map is empty when that plugin data is absent.
            Map<String, String> locInstanceNames = getLocalisedInstanceName(subSession, template, executionContext.getDataContainer());

            ExecutableInstance instance;
            try
            {
                // createInstanceOf hands back an instance that the finally block below unlocks. A
                // LockException here means the template is locked for a template-status update,
                // and it is reported as InvalidTemplateStateException.
                instance = getInstanceManager().createInstanceOf(privSession, templateID, defInstanceName, template.getSupervisorAgent(), System.currentTimeMillis());
                instance.setInstanceName(defInstanceName, locInstanceNames);
            }
            catch (LockException le)
            {
                String msg = "The template '%1$s' is currently locked for updating the template status.";
                throw new InvalidTemplateStateException(String.format(msg, templateID));
            }

            UUID ret;
            Runnable startNodeRunner;
            try
            {
                // The timestamp is taken once so the history entry and any error message carry the
                // same value.
                long timestamp = System.currentTimeMillis();
                try
                {
                    subSession = executionManager.subSession(privSession);
                    // A DataSourceException from the history log is only logged as severe; the
                    // start goes on without the history entry.
                    getExecutionHistory(subSession, instance.getID()).getWriteAccess().logInstanceStarted(subSession, timestamp, instance);
                }
                catch (DataSourceException ex)
                {
                    String msg = "The instance start could not be logged to the execution history! [Timestamp(%s), Instance(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                    QualifiedAgent agent = instance.getInitiatorAgent();
                    msg = String.format(msg, timestamp, instance.getID(), ExecutionHistory.StateChange.INSTANCE_STARTED, agent.getAgentID(), agent.getOrgPositionID());
                    logger.log(Level.SEVERE, msg, ex);
                }

                // Subscribe listener for state changes of new instance
                if (stateListener != null)
                {
                    // Without a listener argument, no listener is set on the new instance at this
                    // point.
                    instance.setInstanceStateListener(stateListener);
                }

                // move input data from instance data container input mapping into main data container
                subSession = executionManager.subSession(privSession);
                // The data manager is resolved by the new instance's ID; instanceStarted receives
                // the caller's container, which may be null when one of the shorter overloads was
                // used.
                DataManager dataManager = getDataManager(subSession, instance.getID());
                dataManager.instanceStarted(subSession, instance, executionContext.getDataContainer());

                // change state of instance into activated
                subSession = executionManager.subSession(privSession);
                // Publishes the activated event for the new instance through the update manager.
                InstanceExecutionTools.fireInstanceEvent(getUpdateManager(subSession), instance, UpdateManager.InstanceProperties.INSTANCE_ACTIVATED);

                // Add to worklist and delegate management to worklist
                addInstanceToSupervisingWorklist(subSession, instance);

                // The supervising worklist entry added just above reuses the sub-session of the
                // activation event; a new sub-session is taken here for activating the start node.
                subSession = executionManager.subSession(privSession);
                // activateStartNode returns a Runnable instead of running the node. It is executed
                // only after the instance has been stored and the finally block has unlocked it.
                startNodeRunner = instanceExecution.activateStartNode(subSession, executionContext, instance, rtMgr);
                subSession = executionManager.subSession(privSession);
                // Stores the instance with its listener, activation and start-node changes; a
                // LockException here means the execution lock taken at creation is no longer held.
                getInstanceManager().setExecutableInstance(subSession, instance);
            }
            catch (LockException le)
            {
                // The finally block still runs, so the unlock is attempted even when storing
                // failed.
                String msg = "createAndStartInstance: Cannot store the newly created instance '%1$s' of template '%2$s! This is a serious problem since we have instantiated and locked it recently! Another method may have unlocked it. Aborting start.";
                msg = String.format(msg, instance.getID(), templateID);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            }
            finally
            {
                // ret is assigned in the finally block so the ID is known on every path. If the
                // unlock throws, its InternalServiceException replaces any exception from the try
                // block.
                ret = instance.getID();
                try
                {
                    getInstanceManager().unlockExecutableInstance(privSession, ret);
                }
                catch (LockException le)
                {
                    String msg = "createAndStartInstance: Cannot unlock the newly created instance '%1$s' of template '%2$s! This is a serious problem since we have instantiated it recently! Another method may have unlocked it.";
                    msg = String.format(msg, ret, templateID);
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }

            // Activate start node
            startNodeRunner.run();
            // Reached only after the start node ran without throwing.
            return ret;
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Starts a sub-process instance for the activity referenced by superInstanceActivity. Which
     * checks apply depends on the LightWeightProcessInstance's fork and embedded flags. No
     * starter-rule membership check is made here.
     */
    @Override
    public UUID createAndStartSubInstance(SessionToken parentSession, EBPInstanceReference superInstanceActivity, ExecutionContext executionContext, URI[] stateListener) throws InvalidTemplateStateException, InvalidDataContainerException
    {
        ArgChecks.notNull(superInstanceActivity, "superInstanceActivity");
        ArgChecks.notNull(executionContext, "executionContext");
        super.sessionActive(parentSession);
        try
        {
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            SessionToken subSession = executionManager.subSession(privSession);

            ExecutableBusinessProcessInstance ebp = executionContext.getEBPInstance();
            // Only a LightWeightProcessInstance carries the template ID and flags needed below;
            // any other EBP type is logged and rejected with IllegalArgumentException.
            if (!(ebp instanceof LightWeightProcessInstance))
            {
                String msg = "The passed ebp '%s' is not of type LightWeightProcess, so no subprocess to instantiate can be derived!";
                msg = String.format(msg, ebp);
                logger.severe(msg);

                throw new IllegalArgumentException(msg);
            }

            LightWeightProcessInstance lwp = (LightWeightProcessInstance) ebp;
            boolean fork = lwp.fork();
            UUID templateID = lwp.getTemplateID();

            TemplateStatus templateStatus = getTemplateManager().getTemplateStatus(subSession, templateID);
            // Non-embedded sub-processes must be instantiable, with the flag set to !fork.
            // Example: non-fork, non-embedded calls isInstantiable(true); fork, non-embedded calls
            // isInstantiable(false); an embedded one skips this check entirely.
            if (!lwp.isEmbedded() && !templateStatus.isInstantiable(!fork))
            {
                String msg = "The requested template with ID = '%s' is not allowed to be instantiated as a subprocess due to its template status!";
                msg = String.format(msg, templateID);
                throw new InvalidTemplateStateException(msg);
            }

            // check, whether to use the requested subprocess should be instantiated depending on usage restrictions
            ProcessConstants.TemplateUsage templateUsage = templateStatus.getUsageAsSubprocess();
            // Only a referenced sub-process (neither forked nor embedded) is subject to the usage
            // restriction; usage NO_SUBPROCESS or AS_COPY rejects it.
            if (!fork && !lwp.isEmbedded() && (ProcessConstants.TemplateUsage.NO_SUBPROCESS.equals(templateUsage) || ProcessConstants.TemplateUsage.AS_COPY.equals(templateUsage)))
            {
                String msg = "The requested template with ID = '%s' cannot be instantiated as a referenced subprocess due to template usage restrictions.";
                msg = String.format(msg, templateID);
                throw new InvalidTemplateStateException(msg);
            }

            // A forked process must also be usable at top level, whether embedded or not.
            if (fork && !templateStatus.isTopLevelUsable())
            {
                String msg = "The requested template with ID = '%s' cannot be instantiated as a forked process due to template usage restrictions.";
                msg = String.format(msg, templateID);
                throw new InvalidTemplateStateException(msg);
            }

            subSession = executionManager.subSession(privSession);
            Template template = getTemplateManager().getTemplate(subSession, templateID);

            // As for top-level starts, the context data is checked against the template parameters
            // before the instance is created.
            InstanceExecutionTools.checkDataContextForTemplateParameters(subSession, executionContext, template);

            // retrieve name
            String defInstanceName = getInstanceName(subSession, template, executionContext.getDataContainer());
            Map<String, String> locInstanceNames = getLocalisedInstanceName(subSession, template, executionContext.getDataContainer());

            ExecutableInstance subprocessInstance = null;
            // Creation is retried while the template is locked: at most five attempts with 1000 ms
            // between them. Example: four lock failures sleep about four seconds in total, and a
            // fifth failure throws. The loop exits only by break after a successful create or by
            // an exception, so subprocessInstance is non-null afterwards.
            for (int retries = 5, millis = 1000; retries > 0;)
            {
                try
                {
                    subprocessInstance = getInstanceManager().createSubInstanceOf(privSession, templateID, defInstanceName, template.getSupervisorAgent(), superInstanceActivity, System.currentTimeMillis());
                    subprocessInstance.setInstanceName(defInstanceName, locInstanceNames);
                    break;
                }
                catch (LockException le)
                {
                    // retries is decremented only here; the for header has no update clause.
                    --retries;
                    String msg = "The template '%s' is currently locked for updating the template status. Retries left: %s.";
                    msg = String.format(msg, templateID, retries);
                    // The last failure throws without logging or sleeping; earlier failures are
                    // logged as warnings.
                    if (retries <= 0)
                    {
                        throw new InvalidTemplateStateException(msg);
                    }
                    logger.log(Level.WARNING, msg, le);
                    // Sleep some time before retrying
                    try
                    {
                        // The wait is always the same one second; millis is never changed.
                        Thread.sleep(millis);
                    }
                    catch (InterruptedException e)
                    {
                        msg = "Interrupted while waiting for template status lock of template %s.";
                        msg = String.format(msg, templateID);
                        // An interrupt during the wait ends the start with
                        // InternalServiceException carrying the InterruptedException.
                        throw new InternalServiceException(msg, e);
                    }
                }
            }

            UUID ret;
            Runnable startNodeRunner;
            try
            {
                long timestamp = System.currentTimeMillis();
                try
                {
                    subSession = executionManager.subSession(privSession);
                    // As for top-level starts, a history logging failure is only logged and the
                    // start continues.
                    getExecutionHistory(subSession, subprocessInstance.getID()).getWriteAccess().logInstanceStarted(subSession, timestamp, subprocessInstance);
                }
                catch (DataSourceException ex)
                {
                    String msg = "The subinstance start could not be logged to the execution history! [Timestamp(%s), Instance(%s), StateChange(%s), AgentID(%s), AgentOrgPositionID(%s)]";
                    QualifiedAgent agent = subprocessInstance.getInitiatorAgent();
                    msg = String.format(msg, timestamp, subprocessInstance.getID(), ExecutionHistory.StateChange.INSTANCE_STARTED, agent.getAgentID(), agent.getOrgPositionID());
                    logger.log(Level.SEVERE, msg, ex);
                }

                // A forked instance gets no state listener. A non-forked one always has
                // stateListener set, even when the argument is null.
                if (!fork)
                {
                    // Subscribe listener for state changes of new instance
                    subprocessInstance.setInstanceStateListener(stateListener);
                }

                // move the sub-instances input data into its data container
                subSession = executionManager.subSession(privSession);
                DataManager dataManager = getDataManager(subSession, subprocessInstance.getID());
                // Moves the sub-instance's input data from the execution context's container into
                // its data container.
                dataManager.instanceStarted(subSession, subprocessInstance, executionContext.getDataContainer());

                // change state of instance into activated
                subSession = executionManager.subSession(privSession);
                InstanceExecutionTools.fireInstanceEvent(getUpdateManager(subSession), subprocessInstance, UpdateManager.InstanceProperties.INSTANCE_ACTIVATED);

                subSession = executionManager.subSession(privSession);
                // Passed a null rtMgr. Unlike the top-level start, no supervising worklist entry
                // is created for a sub-instance.
                startNodeRunner = instanceExecution.activateStartNode(subSession, executionContext, subprocessInstance, null);
                subSession = executionManager.subSession(privSession);
                // Storing must happen before the finally block unlocks the instance; the Runnable
                // is run afterwards.
                getInstanceManager().setExecutableInstance(subSession, subprocessInstance);
            }
            catch (LockException le)
            {
                String msg = "createAndStartSubInstance: Cannot store the newly created sub-instance '%1$s' of template '%2$s! This is a serious problem since we have instantiated and locked it recently! Another method may have unlocked it. Aborting start.";
                msg = String.format(msg, subprocessInstance.getID(), templateID);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg);
            }
            finally
            {
                // Same pattern as the top-level start: unlock on every path, and an unlock failure
                // replaces any earlier exception.
                ret = subprocessInstance.getID();
                try
                {
                    getInstanceManager().unlockExecutableInstance(privSession, ret);
                }
                catch (LockException le)
                {
                    String msg = "createAndStartSubInstance: Cannot unlock the newly created sub-instance '%1$s' of template '%2$s! This is a serious problem since we have instantiated  it recently! Another method may have unlocked it. Aborting start.";
                    msg = String.format(msg, ret, templateID);
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg);
                }
            }

            // Activate start node
            startNodeRunner.run();
            // Reached only after the start node ran without throwing.
            return ret;
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Returns the IDs of templates the caller could start at top level, sorted by UUID. A template
     * is kept if it is usable at top level, instantiable (false), not outdated unless
     * includeOutdated is true, and the caller is privileged or satisfies its starter rule.
     */
    @Override
    public Set<UUID> getInstantiableTemplates(SessionToken parentSession, boolean includeOutdated)
    {
        super.sessionActive(parentSession);
        try
        {
            QualifiedAgent callingAgent = executionManager.getTopLevelAgent(parentSession);
            SessionToken session = executionManager.subSession(parentSession);
            // TreeSet sorts by UUID natural order and drops duplicate IDs.
            Set<UUID> instantiableTemplates = new TreeSet<UUID>();
            // Fetched once and reused for every template in the loop.
            PolicyResolution policyResolution = executionManager.getOrgModelManager().getPolicyResolution();
            for (UUID templateID : getTemplateManager().getAllTemplateIDs(session))
            {
                TemplateStatus templateStatus = getTemplateManager().getTemplateStatus(session, templateID);
                if (templateStatus.isTopLevelUsable() && templateStatus.isInstantiable(false))
                {
                    // Example: an outdated template is listed when includeOutdated is true and
                    // skipped when it is false.
                    if ((includeOutdated || (!templateStatus.isOutdated(false))))
                    {
                        // A SupervisorRole caller gets every template that passes the status
                        // filters, without any rule evaluation.
                        boolean isMember = isPrivilegedAgent(parentSession);
                        if (!isMember)
                        {
                            try
                            {
                                isMember = policyResolution.isMember(session, callingAgent.getOrgPositionID(), callingAgent.getAgentUserName(), templateStatus.getStarterRule());
                            }
                            catch (PolicyResolutionException e)
                            {
                                // Unlike createAndStartInstance, a resolution failure only logs
                                // and skips this template, so one bad rule does not fail the whole
                                // listing.
                                String msg = "PolicyResolutionException while resolving the starter rule '%s' of the template status of the template with ID %s.";
                                msg = String.format(msg, templateStatus.getStarterRule(), templateID);
                                logger.log(Level.SEVERE, msg, e);
                                // try next one
                                continue;
                            }
                            catch (DataSourceException e)
                            {
                                String msg = "DataSourceException while resolving the starter rule '%s' of the template status of the template with ID %s.";
                                msg = String.format(msg, templateStatus.getStarterRule(), templateID);
                                logger.log(Level.SEVERE, msg, e);
                                // try next one
                                continue;
                            }
                        }
                        if (isMember)
                        {
                            instantiableTemplates.add(templateID);
                        }
                    }
                }
            }
            return instantiableTemplates;
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    @Override
    public RemoteIterator<List<UUID>> getInstantiableTemplatesIterator(SessionToken session, boolean includeOutdated)
    {
        // The full list is computed and copied into a new sorted set before the iterator is built,
        // so the iterator reflects the moment of this call.
        Set<UUID> ret = new TreeSet<UUID>(getInstantiableTemplates(session, includeOutdated));
        return new MemoryBasedCopyingRemoteIterator<UUID>(ret);
    }

    /**
     * Plain pass-through to the template manager; this method opens no
     * sessionActive/sessionFinished bracket of its own.
     */
    @Override
    public TemplateReference getTemplateReference(SessionToken session, UUID templateID)
    {
        return getTemplateManager().getTemplateReference(session, templateID);
    }

    /**
     * Same filtering as getInstantiableTemplates, but over template references. The usability,
     * instantiability and outdated flags are read from each reference, and the full template
     * status is fetched only when a starter rule has to be evaluated.
     */
    @Override
    public Set<TemplateReference> getInstantiableTemplateReferences(SessionToken parentSession, boolean includeOutdated)
    {
        super.sessionActive(parentSession);
        try
        {
            QualifiedAgent callingAgent = executionManager.getTopLevelAgent(parentSession);
            SessionToken session = executionManager.subSession(parentSession);
            // Ordering and duplicate detection come from TemplateReferenceComparator, not from
            // reference equality.
            Set<TemplateReference> instantiableTemplates = new TreeSet<TemplateReference>(new TemplateReferenceComparator());
            PolicyResolution policyResolution = executionManager.getOrgModelManager().getPolicyResolution();
            for (TemplateReference templateRef : getTemplateManager().getAllTemplateReferences(session))
            {
                if (templateRef.isTopLevelUsable() && templateRef.isInstantiable(false))
                {
                    if ((includeOutdated || (!templateRef.isOutdated(false))))
                    {
                        boolean isMember = isPrivilegedAgent(parentSession);
                        if (!isMember)
                        {
                            UUID templateID = templateRef.getID();
                            // Loaded inside the non-privileged branch only, because the reference
                            // itself supplies the other flags.
                            TemplateStatus templateStatus = getTemplateManager().getTemplateStatus(session, templateID);
                            try
                            {
                                isMember = policyResolution.isMember(session, callingAgent.getOrgPositionID(), callingAgent.getAgentUserName(), templateStatus.getStarterRule());
                            }
                            catch (PolicyResolutionException e)
                            {
                                // A failed rule evaluation logs and skips the reference, as in
                                // getInstantiableTemplates.
                                String msg = "PolicyResolutionException while resolving the starter rule '%s' of the template status of the template with ID %s.";
                                msg = String.format(msg, templateStatus.getStarterRule(), templateID);
                                logger.log(Level.SEVERE, msg, e);
                                // try next one
                                continue;
                            }
                            catch (DataSourceException e)
                            {
                                String msg = "DataSourceException while resolving the starter rule '%s' of the template status of the template with ID %s.";
                                msg = String.format(msg, templateStatus.getStarterRule(), templateID);
                                logger.log(Level.SEVERE, msg, e);
                                // try next one
                                continue;
                            }
                        }
                        if (isMember)
                        {
                            instantiableTemplates.add(templateRef);
                        }
                    }
                }
            }
            return instantiableTemplates;
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    @Override
    public RemoteIterator<List<TemplateReference>> getInstantiableTemplateReferencesIterator(SessionToken session, boolean includeOutdated)
    {
        // Rebuilt with the same comparator so the iterator sees the same ordering as the returned
        // set.
        Set<TemplateReference> ret = new TreeSet<TemplateReference>(new TemplateReferenceComparator());
        ret.addAll(getInstantiableTemplateReferences(session, includeOutdated));
        return new MemoryBasedCopyingRemoteIterator<TemplateReference>(ret);
    }
    
    /**
     * Returns a pair: whether an inconsistency was found (and then stored), and the execution
     * status read afterwards. Requires the SupervisorRole capability and works under the
     * instance's execution lock.
     */
    @Override
    public SerialisablePair<Boolean, ProcessConstants.InstanceExecutionStatus> checkForAndFixInconsistencies(SessionToken parentSession, UUID instId, boolean considerRunning) throws DataConsistencyException
    {
        ArgChecks.notNull(instId, "instId");
        super.sessionActive(parentSession);
        try
        {
            // Same capability that isPrivilegedAgent tests; callers without it are refused before
            // any lock is taken.
            if (!executionManager.sessionHasOneCapability(parentSession, "SupervisorRole"))
            {
                String msg = "You need the capability 'supervisor role' to check for and fix inconsistencies in a process instance";
                throw new ServiceAccessControlException(msg);
            }
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            // locked and stored record how far the work got, and the LockException handler uses
            // them to choose its message. Example: failing to acquire the lock leaves locked false
            // and yields the "cannot get the execution lock" text.
            boolean locked = false;
            boolean stored = false;
            boolean inconsFound = false;
            InstanceStatus status;
            SerialisablePair<Boolean, ProcessConstants.InstanceExecutionStatus> pair;
            try
            {
                ExecutableInstance inst = getInstanceManager().getAndLockInstanceForExecution(privSession, instId);
                locked = true;
                try
                {
                    SessionToken subSession = executionManager.subSession(privSession);
                    status = getInstanceManager().getInstanceStatus(subSession, instId);

                    // Checking happens for running, softly suspended and softly aborted instances,
                    // or for any status when considerRunning is true. For any other status the
                    // pair is (false, current status).
                    if ((ProcessConstants.InstanceExecutionStatus.IE_RUNNING == status.getExecutionStatus()) ||
                        (ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED == status.getExecutionStatus()) ||
                        (ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED == status.getExecutionStatus()) || considerRunning)
                    {
                        // check for inconsistencies
                        subSession = executionManager.subSession(privSession);
                        // The instance is written back only when fixInconsistency reports that it
                        // found something.
                        inconsFound = instanceExecution.fixInconsistency(subSession, inst, true, considerRunning);
                        if (inconsFound)
                        {
                            // something was fixed
                            subSession = executionManager.subSession(privSession);
                            getInstanceManager().setExecutableInstance(subSession, inst);
                            stored = true;
                        }
                        subSession = executionManager.subSession(privSession);
                        // The status is read again because a fix may have changed it.
                        status = getInstanceManager().getInstanceStatus(subSession, instId);
                    }
                    // The pair is built inside the try block, before the finally block releases
                    // the lock.
                    pair = new SerialisablePair<Boolean, ProcessConstants.InstanceExecutionStatus>(inconsFound, status.getExecutionStatus());
                }
                finally
                {
                    // Unlocking in finally releases the lock even when fixing or storing throws.
                    getInstanceManager().unlockExecutableInstance(privSession, instId);
                }
            }
            catch (LockException le)
            {
                String msg;
                if (!locked)
                {
                    msg = "checkForAndFixInconsistencies: Cannot check instance '%1$s', because we cannot get the execution lock.";
                }
                else if (!stored)
                {
                    msg = "checkForAndFixInconsistencies: Cannot store instance '%1$s', because we seem not to have the execution lock although we successfully acquired it recently.";
                }
                else
                {
                    msg = "checkForAndFixInconsistencies: Cannot unlock instance '%1$s' after checking for inconsistencies. Another method may have unlocked it.";
                }
                msg = String.format(msg, instId);
                throw new InternalServiceException(msg, le);
            }
            return pair;
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Suspends an instance in two steps: first an intermediate IE_SOFTLY_SUSPENDED (or directly
     * IE_SUSPENDED when nothing is running) with worklist items suppressed, then the final status
     * once running activities are handled. Returns true when every running activity is stopped.
     */
    @Override
    public boolean suspendInstance(SessionToken parentSession, UUID instanceID, boolean propagateToRunningActs) throws InvalidInstanceStateException
    {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(parentSession);

        try
        {
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            ProcessConstants.InstanceExecutionStatus newStatus = ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED;
            boolean allRunningActivitiesStopped;
            ExecutableInstance instance;
            try
            {
                // The execution lock is held for the whole method and released in the outer
                // finally block, including on the early return.
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
            }
            catch (LockException le)
            {
                String msg = String.format("suspendInstance: Cannot suspend instance '%1$s', because we cannot get the execution lock. This is a serious problem since we have the lock on the instance status. Trying to unlock the instance status.", instanceID);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg, le);
            }
            try
            {
                try
                {
                    SessionToken subSession = executionManager.subSession(privSession);
                    InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceID);
                    ProcessConstants.InstanceExecutionStatus formerExecutionStatus = instanceStatus.getExecutionStatus();

                    // A false result from checkIsInstanceSuspendable is read as "already
                    // suspended"; that case skips the status change and worklist suppression.
                    boolean alreadySuspended = !InstanceExecutionTools.checkIsInstanceSuspendable(instanceID, formerExecutionStatus, getInstanceManager());
                    if (alreadySuspended)
                    {
                        // A softly suspended instance falls through so running activities can
                        // still be handled on a repeated call. Any other already-suspended state
                        // returns immediately with true only for IE_SUSPENDED.
                        if (formerExecutionStatus == ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED)
                        {
                            // continue suspending as this is not a final state
                        }
                        else
                        {
                            // final state reached, return final suspension state
                            return formerExecutionStatus == ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED;
                        }
                    }
                    else
                    {
                        EBPInstanceReference parent = instance.getParentEBPReference();
                        if (parent != null)
                        {
                            // For a sub-instance, the parent's status, the parent instance and the
                            // calling node are checked; any exception this throws ends the suspend
                            // before any status is written.
                            instanceStatus = getInstanceManager().getInstanceStatus(subSession, parent.getInstanceID());
                            Instance parentInstance = getInstanceManager().getInstance(subSession, parent.getInstanceID());
                            InstanceExecutionTools.checkIsInstanceSuspendable(instanceID, parentInstance, parent.getNodeID(), instanceStatus.getExecutionStatus(), getInstanceManager());
                        }
                        
                        // Example: with zero running nodes the status goes straight to
                        // IE_SUSPENDED. With two running nodes it stays IE_SOFTLY_SUSPENDED for
                        // now.
                        if (instance.getNodesInState(ProcessConstants.NodeState.NS_RUNNING).length == 0)
                        {
                            // set to final state message if no running activity has to be stopped
                            newStatus = ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED;
                        }
                        {
                            // avoid offering new activities for this instance by setting execution state to intermediate state
                            String msg = String.format("Handling suspend request for instance %s with%s  propagation to running activities. Setting intermediately to IE_SOFTLY_SUSPENDED.", instanceID, (propagateToRunningActs ? "" : "out"));
                            getInstanceManager().setExecutionStatus(subSession, instanceID, newStatus, msg);
    
                            // now it should be safe to delete all activated/selected etc. nodes
                            subSession = executionManager.subSession(privSession);
                            // The same set is passed for two of the output parameters, so both
                            // kinds of node collected by findNodesInEffectiveState end up in one
                            // set. Their worklist items in activated, selected or suspended states
                            // (and the suppressed variants) are then suppressed.
                            Set<Integer> notActivated = new HashSet<Integer>(5);
                            instanceExecution.findNodesInEffectiveState(instance, notActivated, notActivated, null, null, null, null);
                            worklistAccess.suppressActivities(subSession, instanceID, notActivated, ProcessConstants.NodeState.NS_ACTIVATED, ProcessConstants.NodeState.NS_ACTIVATED_SUPPR,
                                                             ProcessConstants.NodeState.NS_SELECTED, ProcessConstants.NodeState.NS_SELECTED_SUPPR, ProcessConstants.NodeState.NS_SUSPENDED, ProcessConstants.NodeState.NS_SUSPENDED_SUPPR);
    
                        }
                    }
                    if (!propagateToRunningActs)
                    {
                        // if not planned to change the running activities, check running nodes
                        int[] runningActivities = instance.getNodesInState(ProcessConstants.NodeState.NS_RUNNING);
                        // Without propagation, the result is true only if no node is running right
                        // now; running activities are left alone.
                        allRunningActivitiesStopped = runningActivities.length == 0;
                    }
                    else
                    {
                        subSession = executionManager.subSession(privSession);
                        // With propagation, instanceExecution tries to suspend each running
                        // activity instance and reports whether all of them stopped.
                        allRunningActivitiesStopped = instanceExecution.suspendRunningActivityInstances(subSession, instance, propagateToRunningActs);
                    }

                    // Example: a running instance with two running nodes and no propagation ends
                    // as IE_SOFTLY_SUSPENDED and the method returns false.
                    newStatus = (allRunningActivitiesStopped ? ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED : newStatus);
                    // A LockException from this status write is only logged and the method
                    // continues, unlike the LockException handler around the whole block, which
                    // aborts.
                    try
                    {
                        // this should never happen
                        getInstanceManager().setExecutionStatus(subSession, instanceID, newStatus, "");
                    }
                    catch (LockException le)
                    {
                        String msg = String.format("suspendInstance: LockException while setting execution status of instance ('%1$s'). An execution lock is missing although we have retrieved an executable instance. Please set the execution state manually! Continuing.", instanceID);
                        logger.log(Level.SEVERE, msg, le);
                    }
                    // A notification is sent only when the status actually changed. Example: a
                    // repeated call on a softly suspended instance that again cannot stop its
                    // activities sends none.
                    if (formerExecutionStatus != newStatus)
                    {
                        subSession = executionManager.subSession(privSession);
                        notificationManager.instanceSuspended(subSession, instance);
                    }
                }
                catch (LockException le)
                {
                    String msg = String.format("suspendInstance: LockException while setting execution status of instance ('%1$s'). Suspending is aborted.", instanceID);
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg, le);
                }
                catch (DataConsistencyException dce)
                {
                    // A DataConsistencyException raised while suspending is rethrown as
                    // InternalServiceException; the finally block still unlocks.
                    String msg = "Instance '%s' is in an inconsistent state. Cannot suspend it. Please investigate.";
                    msg = String.format(msg, instanceID);
                    throw new InternalServiceException(msg, dce);
                }
            }
            finally
            {
                try
                {
                    getInstanceManager().unlockExecutableInstance(privSession, instanceID);
                }
                catch (LockException le)
                {
                    String msg = String.format("suspendInstance: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.", instanceID);
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg, le);
                }
            }
            // The early return for already-final states bypasses this line; that path returns
            // whether the state is IE_SUSPENDED.
            return allRunningActivitiesStopped;
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    @Override
    public void resumeInstance(SessionToken parentSession, UUID instanceID) throws InvalidInstanceStateException
    {
        // Passing null keeps the instance's existing state listeners.
        resumeInstance(parentSession, instanceID, null);
    }
    
    /**
     * Resumes an instance under its execution lock. The status is set to IE_RUNNING, activities
     * are rescheduled, listeners are notified and the instance is stored. A call for an ID already
     * being resumed returns at once without error and without doing anything.
     */
    @Override
    public void resumeInstance(SessionToken parentSession, UUID instanceID, URI[] stateListener) throws InvalidInstanceStateException
    {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(parentSession);
        try
        {
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);
            // add returns false when another thread is resuming the same ID; that call then skips
            // the whole body.
            if (resuming.add(instanceID))
            {
                try
                {
                    ExecutableInstance instance;
                    try
                    {
                        // Any failure to acquire the lock is logged as severe and rethrown as
                        // InternalServiceException.
                        instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
                    }
                    catch (LockException le)
                    {
                        String msg = "resumeInstance: Cannot resume instance '%1$s', because we cannot get the execution lock. This is a serious problem since we have the lock on the instance status. Trying to unlock the instance status.";
                        msg = String.format(msg, instanceID);
                        logger.log(Level.SEVERE, msg, le);
                        throw new InternalServiceException(msg, le);
                    }
                    try
                    {
                        try
                        {
                            SessionToken subSession = executionManager.subSession(privSession);
                            EBPInstanceReference parent = instance.getParentEBPReference();
                            if (parent != null)
                            {
                                InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, parent.getInstanceID());
                                ProcessConstants.InstanceExecutionStatus formerExecutionStatus = instanceStatus.getExecutionStatus();
                                Instance parentInstance = getInstanceManager().getInstance(subSession, parent.getInstanceID());
                                // For a sub-instance, resumability is first checked against the
                                // parent's status and the calling node.
                                InstanceExecutionTools.checkIsInstanceResumeable(instanceID, parentInstance, parent.getNodeID(), formerExecutionStatus, getInstanceManager());
                            }

                            InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceID);
                            ProcessConstants.InstanceExecutionStatus formerExecutionStatus = instanceStatus.getExecutionStatus();
                            // A sub-instance whose own status is still IE_RUNNING returns without
                            // changes; the finally blocks still unlock it and clear its resuming
                            // entry.
                            if (parent != null && formerExecutionStatus == ProcessConstants.InstanceExecutionStatus.IE_RUNNING)
                            {
                                // parent not yet resumed, can do nothing for the moment
                                return;
                            }

                            // Own resumability check; anything it throws happens before the status
                            // or listeners are touched.
                            InstanceExecutionTools.checkIsInstanceResumeable(instanceID, formerExecutionStatus, getInstanceManager());
                            // The listeners in place before any replacement are kept and handed to
                            // instanceResumed below.
                            URI[] oldListener = instance.getInstanceStateListener();
                            if (null != stateListener)
                            {
                                // Subscribe optionally passed new listeners for state changes of the instance
                                instance.setInstanceStateListener(stateListener);
                            }

                            // The status is set to running before activities are rescheduled.
                            getInstanceManager().setExecutionStatus(subSession, instanceID, ProcessConstants.InstanceExecutionStatus.IE_RUNNING, "");
                            subSession = executionManager.subSession(privSession);
                            instanceExecution.rescheduleActivities(subSession, instance, true);
                            subSession = executionManager.subSession(privSession);
                            notificationManager.instanceResumed(subSession, instance, oldListener);
                            // the instance state has to be updated as well (see setting of a new state listener above)
                            subSession = executionManager.subSession(privSession);
                            // Stored last so that a listener replaced above is persisted along
                            // with the other instance changes.
                            getInstanceManager().setExecutableInstance(subSession, instance);
                        }
                        catch (LockException le)
                        {
                            String msg = "resumeInstance: LockException while storing instance or execution status of instance '%1$s'. An execution lock is missing although we have retrieved an executable instance. Aborting resume since the instance state is wrong.";
                            msg = String.format(msg, instanceID);
                            logger.log(Level.SEVERE, msg, le);
                            throw new InternalServiceException(msg, le);
                        }
                        catch (DataConsistencyException dce)
                        {
                            // should not happen
                            String msg = "Instance '%s' is in an inconsistent state. Cannot resume it. Please investigate.";
                            msg = String.format(msg, instanceID);
                            throw new InternalServiceException(msg, dce);
                        }
                    }
                    finally
                    {
                        try
                        {
                            // Unlocking in finally also covers the early return for a sub-instance
                            // whose own status is still IE_RUNNING.
                            getInstanceManager().unlockExecutableInstance(privSession, instanceID);
                        }
                        catch (LockException le)
                        {
                            String msg = "resumeInstance: Cannot unlock the instance '%1$s' for execution. Another method may have unlocked it.";
                            msg = String.format(msg, instanceID);
                            logger.log(Level.SEVERE, msg, le);
                            throw new InternalServiceException(msg, le);
                        }
                    }
                }
                finally
                {
                    // Cleared in finally so a failed or early-returning resume does not block
                    // later resumes of this instance.
                    resuming.remove(instanceID);
                }
            }
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    /**
     * Aborts an instance under its execution lock: intermediate IE_SOFTLY_ABORTED (or IE_ABORTED
     * when nothing runs), removal of worklist items, optional abort of running activities, then
     * the final status and an instanceFailed notification carrying errorCode, state and
     * errorMessage.
     */
    @Override
    public void stopAndAbortInstance(SessionToken parentSession, UUID instanceID, boolean propagateToRunningActs, String errorMessage, String state, long errorCode) throws InvalidInstanceStateException
    {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(parentSession);
        try
        {
            SessionToken privSession = executionManager.privilegedSubSession(parentSession);

            ProcessConstants.InstanceExecutionStatus newStatus = ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED;

            ExecutableInstance instance;
            try
            {
                instance = getInstanceManager().getAndLockInstanceForExecution(privSession, instanceID);
            }
            catch (LockException le)
            {
                String msg = String.format("stopAndAbortInstance: Cannot stop instance '%1$s', because we cannot get the execution lock.", instanceID);
                logger.log(Level.SEVERE, msg, le);
                throw new InternalServiceException(msg, le);
            }

            try
            {
                try
                {
                    SessionToken subSession = executionManager.subSession(privSession);

                    InstanceStatus instanceStatus = getInstanceManager().getInstanceStatus(subSession, instanceID);
                    ProcessConstants.InstanceExecutionStatus formerExecutionStatus = instanceStatus.getExecutionStatus();

                    // A false result from checkIsInstanceAbortable is read as "already aborted".
                    // Softly aborted instances continue so running activities can be handled; any
                    // other already-aborted state returns with no further work.
                    boolean alreadyAborted = !InstanceExecutionTools.checkIsInstanceAbortable(instanceID, formerExecutionStatus, getInstanceManager());
                    if (alreadyAborted)
                    {
                        if (formerExecutionStatus == ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED)
                        {
                            // continue aborting
                        }
                        else
                        {
                            // final state reached, return final aborting state
                            return;
                        }
                    }
                    else
                    {

                        {
                            // Check parent instance (if available)
                            EBPInstanceReference parent = instance.getParentEBPReference();
                            if (parent != null)
                            {
                                instanceStatus = getInstanceManager().getInstanceStatus(subSession, parent.getInstanceID());
                                Instance parentInstance = getInstanceManager().getInstance(subSession, parent.getInstanceID());
                                // For a sub-instance, abortability is checked against the
                                // instance's former status, the parent's status and the calling
                                // node.
                                InstanceExecutionTools.checkIsInstanceAbortable(instanceID, formerExecutionStatus, parentInstance, parent.getNodeID(), instanceStatus.getExecutionStatus(), getInstanceManager());
                            }
                        }
                        // With no running nodes the status goes directly to IE_ABORTED; otherwise
                        // it stays softly aborted until running activities are dealt with.
                        if (instance.getNodesInState(ProcessConstants.NodeState.NS_RUNNING).length == 0)
                        {
                            // set to final state message if no running activity has to be stopped
                            newStatus = ProcessConstants.InstanceExecutionStatus.IE_ABORTED;
                        }

                        // avoid offering new activities for this instance by setting execution state to intermediate state
                        // set execution status of instance to termination
                        String msg = String.format("Handling abort request (error code: %s, error state: %s, error message: %s) for instance %s with%s  propagation to running activities. Setting intermediately to IE_SOFTLY_ABORTED.", errorCode, state, errorMessage, instanceID, (propagateToRunningActs ? "" : "out"));
                        // Written before the worklist clean-up, as in suspendInstance.
                        getInstanceManager().setExecutionStatus(subSession, instanceID, newStatus, msg);

                        {
                            subSession = executionManager.subSession(privSession);
                            // now it should be safe to delete all activated/selected nodes
                            Set<Integer> notActivated = new HashSet<Integer>(5);
                            try
                            {
                                // A DataConsistencyException here is only logged at warning level.
                                // The removal below then runs with whatever nodes were collected,
                                // possibly none.
                                instanceExecution.findNodesInEffectiveState(instance, notActivated, notActivated, null, null, null, null);
                            }
                            catch (DataConsistencyException dce)
                            {
                                if (logger.isLoggable(Level.WARNING))
                                {
                                    msg = "Instance '%s' to be aborted is in an inconsistent state which cannot be automatically fixed. Aborting may leave some worklist items of the instance behind.";
                                    msg = String.format(msg, instance);
                                    logger.log(Level.WARNING, msg, dce);
                                }
                            }
                            // Unlike suspend, the items are removed rather than suppressed, and
                            // NS_FAILED items are included.
                            worklistAccess.removeActivitiesFromWorklist(subSession, instanceID, notActivated, ProcessConstants.NodeState.NS_ACTIVATED, ProcessConstants.NodeState.NS_ACTIVATED_SUPPR,
                                    ProcessConstants.NodeState.NS_SELECTED, ProcessConstants.NodeState.NS_SELECTED_SUPPR, ProcessConstants.NodeState.NS_SUSPENDED, ProcessConstants.NodeState.NS_SUSPENDED_SUPPR, ProcessConstants.NodeState.NS_FAILED);
                        }
                    }

                    // abort all running activities (if requested)
                    if (propagateToRunningActs)
                    {
                        // Running activity instances are aborted only when propagation is
                        // requested.
                        instanceExecution.abortRunningActivityInstances(subSession, instance, propagateToRunningActs);
                    }

                    String msg = String.format("Aborted instance %s with%s propagation to running activities. Reason:\nerror code: %s\nerror state: %s\nerror message: %s.", instanceID, (propagateToRunningActs ? "" : "out"), errorCode, state, errorMessage);
                    // Propagation always forces IE_ABORTED. Example: a softly aborted instance
                    // aborted again without propagation keeps IE_SOFTLY_ABORTED, equal to its
                    // former status, so nothing is written and no notification is sent.
                    newStatus = (propagateToRunningActs ? ProcessConstants.InstanceExecutionStatus.IE_ABORTED : newStatus);
                    // Status and instanceFailed notification are issued only on a real change,
                    // using the reused sub-session.
                    if (formerExecutionStatus != newStatus)
                    {
                        getInstanceManager().setExecutionStatus(subSession, instanceID, newStatus, msg);
                        notificationManager.instanceFailed(subSession, instance, errorCode, state, errorMessage);
                    }
                }
                catch (LockException le)
                {
                    String msg = String.format("stopAndAbortInstance: LockException while setting execution status of instance ('%1$s'). Abortion is aborted.", instanceID);
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg, le);
                }
            }
            finally
            {
                try
                {
                    // Runs on every path, including the early return for an already-aborted
                    // instance.
                    getInstanceManager().unlockExecutableInstance(privSession, instanceID);
                }
                catch (LockException le)
                {
                    String msg = String.format("stopAndAbortInstance: Cannot unlock the instance '%1$s' for execution. Another method may have  unlocked it.", instanceID);
                    logger.log(Level.SEVERE, msg, le);
                    throw new InternalServiceException(msg, le);
                }
            }
        }
        finally
        {
            super.sessionFinished(parentSession);
        }
    }

    @Override
    public Vote prepareCommitInstance(SessionToken session, UUID instanceID) throws InvalidInstanceStateException
    {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);
        try
        {
            throw new RuntimeException("Not yet implemented!");
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    @Override
    public void commitInstance(SessionToken session, UUID instanceID) throws InvalidInstanceStateException
    {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);
        try
        {
            throw new RuntimeException("Not yet implemented!");
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    @Override
    public void rollbackInstance(SessionToken session, UUID instanceID) throws InvalidInstanceStateException
    {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);
        try
        {
            throw new RuntimeException("Not yet implemented!");
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    @SuppressWarnings({ "null", "unused" })
    protected ExecutionHistory getExecutionHistory(SessionToken session, UUID instanceID)
    {
        // Resolved per instance ID, so each instance's start is logged to the history that
        // executionManager returns for that ID.
        return executionManager.getExecutionHistory(session, instanceID);
    }

    @SuppressWarnings("null")
    protected ExecutionFactory getExecutionFactory()
    {
        return executionManager.getExecutionFactory();
    }

    @SuppressWarnings("null")
    protected InstanceManager getInstanceManager()
    {
        // Looked up through the process manager on every call rather than cached in a field.
        return executionManager.getProcessManager().getInstanceManager();
    }

    @SuppressWarnings("null")
    protected TemplateManager getTemplateManager()
    {
        return executionManager.getProcessManager().getTemplateManager();
    }

    @SuppressWarnings("null")
    protected UpdateManager getUpdateManager(SessionToken session)
    {
        return executionManager.getUpdateManager(session);
    }

    @SuppressWarnings("null")
    protected DataManager getDataManager(SessionToken session, UUID instanceID)
    {
        // The data manager depends on the instance ID; createInstanceDataContainer passes
        // CommonConstants.UUID_NOT_EXISTING because no instance exists yet.
        return executionManager.getResolvedDataManager(session, instanceID);
    }

    /**
     * Adds a running worklist entry for a new top-level instance, assigned to its initiator. Only
     * createAndStartInstance calls this.
     */
    private void addInstanceToSupervisingWorklist(SessionToken session, ExecutableInstance instance)
    {
        Template template = instance.getTemplate();
        // All three control properties are passed as false.
        ExecutionControlProperties ecp = new ExecutionControlProperties(false, false, false);
        Map<String, PluginData> localisationData = WorklistModelTools.mergeTlpiLocalisation(instance);
        // The instance name is passed twice, and read and write parameters come from the template.
        // The parameter data context is created with all five arguments null.
        ExecutableBusinessProcessInstance ebpi = getExecutionFactory().createTopLevelProcessInstance(
                template.getID(), template.getProcessType(), template.getVersion(), template.getName(), instance.getName(), instance.getName(),
                template.getDescription(), null, ecp, null, template.getParameters(ActivityConstants.AccessType.READ), template.getParameters(ActivityConstants.AccessType.WRITE),
                getExecutionFactory().createParameterDataContext(null, null, null, null, null), null, null, template, localisationData, instance.getUserAttributes());
        EBPInstanceReference ebpIR = executionManager.getEbpIRForInstance(instance);
        QualifiedAgent initiator = instance.getInitiatorAgent();
        // Policy naming exactly the initiator. Example: org position P and agent A give
        // "OrgPosition(id=P).getAgents(id=A)".
        String initiatorPolicy = String.format("OrgPosition(id=%s).getAgents(id=%s)", initiator.getOrgPositionID(), initiator.getAgentID());
        // The entry is added in state NS_RUNNING and assigned to the initiator.
        worklistAccess.addAndAssignActivity(session, ebpi, ProcessConstants.NodeState.NS_RUNNING, false, ebpIR, initiatorPolicy, initiator);
    }

    /**
     * SupervisorRole is the only capability tested; it lets a caller bypass starter rules when
     * starting or listing templates.
     */
    private boolean isPrivilegedAgent(SessionToken session)
    {
        return executionManager.sessionHasOneCapability(session, "SupervisorRole");
    }
    
    /**
     * Returns the template's instance-name template resolved against the data container. When the
     * template has none, or only whitespace, or the resolved value is null, it falls back to "name
     * (date)".
     */
    private String getInstanceName(SessionToken session, Template template, DataContainer dataContainer)
    {
        String ret = null;
        String instanceNameTemplate = template.getInstanceNameTemplate();
        if (null != instanceNameTemplate && instanceNameTemplate.trim().length() > 0)
        {
            // A proxy of the template built by ParameterRefResolver from the data container,
            // session, plugin registry and formatter factory supplies the resolved instance-name
            // template.
            Template templateRes = ParameterRefResolver.getProxy(template, Template.class, dataContainer, session, executionManager.getPluginRegistry(), executionManager.getFormatterFactory());
            ret = templateRes.getInstanceNameTemplate();
        }
        if (ret == null)
        {
            // new SimpleDateFormat() uses the default locale's short date and time pattern.
            // Example: a template named Order yields "Order (" plus the current date and time plus
            // ")".
            ret = String.format("%1$s (%2$s)", template.getName(), new SimpleDateFormat().format(new Date()));
        }
        return ret;
    }
    
    /**
     * Builds a locale-to-name map from the ProcessLocalisation plugin data: resolved per-locale
     * instance-name templates first, then "name (date)" for locales that only have a plain name.
     * Returns an empty map when the plugin data is absent.
     */
    @SuppressWarnings("null")
    private Map<String, String> getLocalisedInstanceName(SessionToken session, Template template, DataContainer dataContainer)
    {
        Map<String, String> ret = new HashMap<String, String>();
        if (null != template.getPluginData("ProcessLocalisation"))
        {
            // The first pass reads the resolved proxy, so instance-name templates come back with
            // parameter references resolved.
            Template templateRes = ParameterRefResolver.getProxy(template, Template.class, dataContainer, session, executionManager.getPluginRegistry(), executionManager.getFormatterFactory());
            PluginData pluginData = templateRes.getPluginData("ProcessLocalisation");
            // Copied into a new HashMap before iterating.
            Map<String, String> data = new HashMap<String, String>(pluginData.getPluginData());

            // First add instance name templates
            for (Map.Entry<String, String> entry : data.entrySet())
            {
                //One has to consider entries like (InstanceNameTemplate.de, 1$s {2$s})
                if (entry.getKey().startsWith("InstanceNameTemplate."))
                {
                    // The locale is everything after the first dot. Example:
                    // "InstanceNameTemplate.de" gives "de", and "InstanceNameTemplate.de.AT" gives
                    // "de.AT".
                    String locale = entry.getKey().substring(entry.getKey().indexOf('.') + 1);
                    ret.put(locale, entry.getValue());
                }
            }
            // Add name templates, if no instance name templates are available for a locale
            pluginData = template.getPluginData("ProcessLocalisation");
            data = new HashMap<String, String>(pluginData.getPluginData());
            // One formatter is shared by all entries, but a new Date is taken for each name.
            DateFormat df = new SimpleDateFormat();
            for (Map.Entry<String, String> entry : data.entrySet())
            {
                //One has to consider entries like (Name.de, SD2345)
                if (entry.getKey().startsWith("Name."))
                {
                    String locale = entry.getKey().substring(entry.getKey().indexOf('.') + 1);
                    // An existing instance-name entry wins. Example: with InstanceNameTemplate.de,
                    // Name.de and Name.en present, "de" keeps the resolved template and "en" gets
                    // the Name.en value followed by the date in parentheses.
                    if (!ret.containsKey(locale))
                    {
                        String name = String.format("%1$s (%2$s)", entry.getValue(), df.format(new Date()));
                        ret.put(locale, name);
                    }
                }
            }
        }
        return ret;
    }

}
