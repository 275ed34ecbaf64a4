/*
 * Builds and runs the service that executes process instances. It reads its settings from a
 * configuration, creates a set of cooperating components through overridable create methods, and
 * starts and stops them in a fixed order. The constructor builds the components in dependency
 * order, because each create method hands earlier components to later ones. init then resolves
 * factories and services from the registry, wraps the process manager in a
 * ConsistencyProcessManager, runs a licence check, creates two shared thread pools and initialises
 * each component. start follows construction order, and shutdown runs in reverse. The class also
 * offers session helpers, lookups of peer services, archiving across process manager, data manager
 * and execution history, and settings where an "RTConf." key set at run time takes precedence over
 * the startup key.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.checks.processmodel.other.ErrorHandlingFilters;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.ExecutionManagerMXBean;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.WorklistInteraction;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityExecutionMonitor;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.ActivityExecutionTools;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultActivityActivation;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultActivityStarting;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultActivityTermination;
import de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution.DefaultStartEndNodeHandling;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.ADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.components.DefaultADEPT2DefaultComponentFactory;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instancechanging.DefaultInstanceChanging;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instancecontrol.DefaultInstanceControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instancecontrol.DefaultInstanceNotification;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.ConsistencyProcessManager;
import de.bellero.adept2.core.executionmanager.defaultimplementation.instanceexecution.InstanceExecution;
import de.bellero.adept2.core.executionmanager.defaultimplementation.worklistinteraction.DefaultWorklistInteraction;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.nullimplementation.NullLogManager;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.subprocessmanager.SubprocessManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares each startup property with its type and default; the constructor, the create methods
 * and the typed getters at the end of the class read these keys, while the run-time "RTConf."
 * variants are not declared here and exist only once setConfigurationValue stores them.
 */
@ConfigurationDescription(
    properties = { @Property(
        name = DefaultExecutionManager.CONF_SKIP_BLOCK_NODES,
        type = Property.Type.BOOLEAN,
        defaultValue = "true",
        description = "Specifies if block null nodes should be skipped."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_MANUAL_DECISION_SELECTION,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Specifies if decisions should be overridden by a decision activity that manually selects the branch. Note that this must only be used for" +
            " non-automatic activities."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_POSSIBLE_ENQUIRY_RECIPIENTS,
        type = Property.Type.STRING,
        defaultValue = "OrgPosition(id=%i:orgPositionID%).getOrgUnit() OR OrgPosition(id=%i:orgPositionID%).getOrgUnit().getSuperOrgUnit()",
        description = "Staff Assignment Rule to determine which agents the user is allowed to enquire. Escape ',' by using '\\,'."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_MAXIMUM_AUTOSTART_DELAY,
        type = Property.Type.LONG,
        defaultValue = "50000",
        description = "The maximum delay in milliseconds after which a node could be started automatic after the dependent (transitive) predecessor is finished."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_ABORTION_TIMEOUT,
        type = Property.Type.LONG,
        defaultValue = "10000",
        description =
            "The amount of time in milliseconds to wait until a component reacts to an abort or a suspend request. If it does not respond in case of an abort, " +
                "its threads will be stopped."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_CHANGING_AWAIT_SUSPEND,
        type = Property.Type.LONG,
        defaultValue = "5000",
        description = "The time in milliseconds to wait for the suspension of an instance when trying to lock it for changing. If the instance is still not " +
            "(hard) suspended after this time, changing the instance will be aborted."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_INTERACTION_POOL_SIZE,
        type = Property.Type.INT,
        defaultValue = "10",
        description = "The amount of threads used for worklist interaction."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_INSTANCE_EXECUTION_POOL_SIZE,
        type = Property.Type.INT,
        defaultValue = "20",
        description = "The amount of threads used for start and end node handling and for instance execution."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_INSTANCE_EXECUTION_QUEUE_LIMIT,
        type = Property.Type.INT,
        defaultValue = "50",
        description = "The amount of tasks in the instance execution queue that are allowed before executor warnings will be logged."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_STATE_FORWARDING_CORE_POOL_SIZE,
        type = Property.Type.INT,
        defaultValue = "5",
        description = "The minimum amount of threads to be used for starting subprocesses asynchronously, for starting error handling processes and for notifying " +
            "(top-level-instance) termination callback observers."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_STATE_FORWARDING_MAX_POOL_SIZE,
        type = Property.Type.INT,
        defaultValue = "10",
        description = "The maximum amount of threads to be used for starting subprocesses asynchronously, for starting error handling processes and for " +
            "notifying (top-level-instance) termination callback observers."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_AUTO_START_CORE_POOL_SIZE,
        type = Property.Type.INT,
        defaultValue = "5",
        description = "The minimum amount of threads used for automatic activity starting."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_AUTO_START_MAX_POOL_SIZE,
        type = Property.Type.INT,
        defaultValue = "10",
        description = "The maximum amount of threads used for automatic activity starting."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_ENABLE_MX_BEAN,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Whether to enable the MXBean allowing to monitor data from execution history and process manager combined. Note that this requires the " +
            "MXBeans of execution history and process manager to be enabled. If you want to combine historic data (previous node states) and node types, " +
            "you will need an SQL process manager."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_RUN_PERIOD,
        type = Property.Type.LONG,
        defaultValue = "900",
        description = "The amount of seconds between the start of two runs of the activity execution monitor. Each run checks all running activities for " +
            "their state. If the previous run is still active when starting another run, the second run will be skipped and a warning will suggest to " +
            "increase this period. A negative value disables the activity execution monitor."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_ACTIVITY_RETRY,
        type = Property.Type.INT,
        defaultValue = "-1",
        description = "The amount of retries to get the state of a running activity from the corresponding runtime manager. If this amount is exceeded, " +
            "the activity will be reset. Do not use 0 here since the implementation allows for a running activity to be falsely treated as unknown by the " +
            "runtime manager once. This will be corrected in the next run. A negative value disables the activity execution monitor."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_RETRY_RUNTIME_MANAGER_CONNECTION,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Whether the activity execution monitor should try to connect to a specific runtime manager several times within a run. If so, a run " +
            "of the activity execution manager may try to contact a runtime manager for every activity that is running on this runtime manager. If not, " +
            "each runtime manager will be contacted at most once per run."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_RESET_ACTIVITY,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Whether to reset an activity that does not respond to its last savepoint instead of failing it."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_ACTIVITY_EXECUTION_MONITOR_POOL_SIZE,
        type = Property.Type.INT,
        defaultValue = "20",
        description = "The pool size of the activity execution monitor which is also the amount of instances of which the running activities are checked concurrently."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_EXTENDED_CONSISTENCY_CHECKS,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Whether to run the extended consistency checks that verify the node states of predecessors and successors of split and join nodes."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_SKIP_WORKLIST_CHECK_FOR_ACTIVITY_STARTING,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Whether activity starting and execution context retrieval (including input parameter values) will be unchecked and therefore " +
            "every agent may perform this. Otherwise the activity has to be on the worklist of the agent. This will be removed in a future version."
    ),
    @Property(
        name = DefaultExecutionManager.CONF_IGNORE_ASSIGNMENT_FOR_EXECUTION_CONTEXT_FOR_GROUPED,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Whether execution context retrieval should ignore the assigned agent and the worklist check (see " +
            DefaultExecutionManager.CONF_SKIP_WORKLIST_CHECK_FOR_ACTIVITY_STARTING + ") for activated, suspended or enquired activities which are part of a group. This has been the " +
            "default behaviour before 4.0.0. This will be removed in a future version."
    ) }
)
public class DefaultExecutionManager
  extends AbstractConfigurableAuthenticatedService
  implements ExecutionManager, MBeanProvider
{
  public static final String VM_ERROR_OUTPUT = "VirtualMachineError in ExecutionManager.";

  // Not declared as a startup property; it can only be set at run time through
  // setConfigurationValue, which accepts a template UUID only after checking the template's input
  // parameters, status and starter rule.
  public static final String CONF_RUNTIME_DEFAULT_ERROR_HANDLING_PROCESS = "DefaultErrorHandlingProcess";

  public static final String CONF_SKIP_BLOCK_NODES = "SkipBlockNodes";

  // Run-time override of CONF_SKIP_BLOCK_NODES: when this key is present getSkipBlockNodes reads
  // it instead of the startup key, and setting it to an empty string removes it so the startup
  // value applies again; the other RT_CONF_ keys below follow the same pattern with their own
  // getters.
  public static final String RT_CONF_SKIP_BLOCK_NODES = "RTConf." + CONF_SKIP_BLOCK_NODES;

  public static final String CONF_MANUAL_DECISION_SELECTION = "ManualDecisionSelection";

  public static final String RT_CONF_MANUAL_DECISION_SELECTION = "RTConf." + CONF_MANUAL_DECISION_SELECTION;

  public static final String CONF_POSSIBLE_ENQUIRY_RECIPIENTS = "EnquiryRecipients";

  public static final String RT_CONF_POSSIBLE_ENQUIRY_RECIPIENTS = "RTConf." + CONF_POSSIBLE_ENQUIRY_RECIPIENTS;

  public static final String CONF_MAXIMUM_AUTOSTART_DELAY = "MaximumAutostartDelay";

  public static final String RT_CONF_MAXIMUM_AUTOSTART_DELAY = "RTConf." + CONF_MAXIMUM_AUTOSTART_DELAY;

  public static final String CONF_ABORTION_TIMEOUT = "AbortionTimeout";

  public static final String RT_CONF_ABORTION_TIMEOUT = "RTConf." + CONF_ABORTION_TIMEOUT;

  public static final String CONF_CHANGING_AWAIT_SUSPEND = "ChangingSuspendAwaitTimeout";

  public static final String RT_CONF_CHANGING_AWAIT_SUSPEND = "RTConf." + CONF_CHANGING_AWAIT_SUSPEND;

  // The pool size keys below are read once, in the constructor or in a create method, into final
  // fields or component constructors, so changing them in the configuration later has no effect on
  // the running service.
  public static final String CONF_INTERACTION_POOL_SIZE = "InteractionPoolSize";

  public static final String CONF_INSTANCE_EXECUTION_POOL_SIZE = "InstanceExecutionPoolSize";

  public static final String CONF_INSTANCE_EXECUTION_QUEUE_LIMIT = "InstanceExecutionQueueLimit";

  public static final String CONF_STATE_FORWARDING_CORE_POOL_SIZE = "StateForwardingCorePoolSize";

  public static final String CONF_STATE_FORWARDING_MAX_POOL_SIZE = "StateForwardingMaxPoolSize";

  public static final String CONF_AUTO_START_CORE_POOL_SIZE = "AutoStartCorePoolSize";

  public static final String CONF_AUTO_START_MAX_POOL_SIZE = "AutoStartMaxPoolSize";

  public static final String CONF_ENABLE_MX_BEAN = "EnableMXBean";

  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_RUN_PERIOD = "ActivityExecutionMonitorRunPeriod";

  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_ACTIVITY_RETRY = "ActivityExecutionMonitorActivityRetry";

  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_RETRY_RUNTIME_MANAGER_CONNECTION = "ActivityExecutionMonitorRetryRuntimeManagerConnection";

  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_RESET_ACTIVITY = "ActivityExecutionMonitorResetActivity";

  public static final String CONF_ACTIVITY_EXECUTION_MONITOR_POOL_SIZE = "ActivityExecutionMonitorPoolSize";

  public static final String CONF_EXTENDED_CONSISTENCY_CHECKS = "ExtendedConsistencyChecks";

  public static final String CONF_SKIP_WORKLIST_CHECK_FOR_ACTIVITY_STARTING = "SkipWorklistCheckForActivityStarting";

  public static final String CONF_IGNORE_ASSIGNMENT_FOR_EXECUTION_CONTEXT_FOR_GROUPED = "IgnoreAssignmentForExecutionContextRetrievalForGrouped";

  // Holds exactly the seven keys that setConfigurationValue accepts; it is wrapped as unmodifiable
  // because getChangeableConfigurationKeys hands the same instance to every caller.
  private final List<String> changeableConfigurationKeys;

  // The component fields are final and assigned only in the constructor, each from its create
  // method, so subclasses can substitute a component by overriding that method.
  protected final DefaultInstanceControl instanceControl;

  protected final DefaultInstanceNotification instanceNotification;

  protected final DefaultActivityStarting activityStarting;

  protected final DefaultActivityTermination activityTermination;

  protected final DefaultWorklistInteraction worklistInteraction;

  protected final DefaultActivityActivation activityActivation;

  protected final DefaultInstanceChanging instanceChanging;

  protected final DefaultActivityExecutionControl activityExecutionControl;

  protected final ActivityExecutionMonitor activityExecutionMonitor;

  // Assigned in init, so it stays null until the service has been initialised; getMergedUris
  // exposes the array itself.
  protected URI[] mergedUris;

  // Built in init from the execution and process model factories and set back to null by shutdown.
  protected ADEPT2DefaultComponentFactory adept2DefaultComponentFactory;

  protected final InstanceExecution instanceExecution;

  protected final DefaultStartEndNodeHandling startEndNodeHandling;

  // OK - lokale Referenzen auf andere Dienste

  protected OrgModelManager orgModelManager;

  // After init this holds the ConsistencyProcessManager wrapper, not the registry's process
  // manager; init casts it back to call the wrapper's init, and shutdown sets it to null, so
  // getProcessManager returns null before init and after shutdown.
  protected ProcessManager processManager;

  protected ExecutionFactory executionFactory;

  protected ProcessModelFactory processModelFactory;

  protected SystemDataFormatterFactory formatterFactory;

  protected FilterFactory filterFactory;

  // Lazily filled caches for the two required-service getters; null means the union of
  // dependencies has not been computed yet.
  protected String[] startupRequired;

  protected String[] runtimeRequired;

  private final int instanceExecutionPoolSize;

  private final int instanceExecutionQueueLimit;

  // Created in init and shared by instanceExecution and startEndNodeHandling; its queue limit only
  // controls when executor warnings are logged, as the property description states.
  private ExecutorService instanceExecutionService;

  private final int stateForwardingCorePoolSize;

  private final int stateForwardingMaxPoolSize;

  // Created in init with core and maximum sizes and shared by instanceNotification,
  // activityTermination and activityStarting; shutdown stops it together with the instance
  // execution pool.
  private ExecutorService stateForwardingService;

  // Cached by the private getDataManager on first successful lookup and reused for every later
  // session.
  private DataManager dataManager;

  // Takes the configuration already holding the declared defaults and the registry used to look up
  // peer services; throws ConfigurationException when a component cannot be created from the
  // configuration.
  public DefaultExecutionManager(final Configuration configuration, final Registry registry)
    throws ConfigurationException
  {
    // The first array names services needed at startup and the second services needed only at run
    // time; both are merged with the components' own lists by the two required-service getters.
    super(configuration, registry, new String[] { "LicenceManager", "OrgModelManager",
        "ProcessManager", "LogManager" }, new String[] { "DataManager", "RuntimeManager",
            "SubprocessManager", "UpdateManager" },
        ExecutionManager.class);

    // Initial capacity 7 matches the number of keys added below.
    final List<String> changeableKeys = new ArrayList<>(7);
    changeableKeys.add(CONF_RUNTIME_DEFAULT_ERROR_HANDLING_PROCESS);
    changeableKeys.add(RT_CONF_SKIP_BLOCK_NODES);
    changeableKeys.add(RT_CONF_MANUAL_DECISION_SELECTION);
    changeableKeys.add(RT_CONF_POSSIBLE_ENQUIRY_RECIPIENTS);
    changeableKeys.add(RT_CONF_MAXIMUM_AUTOSTART_DELAY);
    changeableKeys.add(RT_CONF_ABORTION_TIMEOUT);
    changeableKeys.add(RT_CONF_CHANGING_AWAIT_SUSPEND);
    changeableConfigurationKeys = Collections.unmodifiableList(changeableKeys);

    // Null marks both caches as not yet computed, so the first call of each getter builds the
    // union of all component dependencies.
    this.startupRequired = null;
    this.runtimeRequired = null;

    instanceExecutionPoolSize = configuration.getInt(CONF_INSTANCE_EXECUTION_POOL_SIZE);
    instanceExecutionQueueLimit = configuration.getInt(CONF_INSTANCE_EXECUTION_QUEUE_LIMIT);
    stateForwardingCorePoolSize = configuration.getInt(CONF_STATE_FORWARDING_CORE_POOL_SIZE);
    stateForwardingMaxPoolSize = configuration.getInt(CONF_STATE_FORWARDING_MAX_POOL_SIZE);
    // The order of these calls is required: each create method passes fields assigned on earlier
    // lines, for example createInstanceControl uses instanceNotification, instanceExecution and
    // worklistInteraction, so moving a call up would hand a null component to its constructor.
    worklistInteraction = createWorklistInteraction(configuration, registry);
    instanceExecution = createInstanceExecution(configuration, registry);
    instanceNotification = createInstanceNotification(configuration, registry);
    instanceControl = createInstanceControl(configuration, registry);
    instanceChanging = createInstanceChanging(configuration, registry);
    activityTermination = createActivityTermination(configuration, registry);
    startEndNodeHandling = createStartEndNodeHandling(configuration, registry);
    activityActivation = createActivityActivation(configuration, registry);
    activityExecutionControl = createActivityExecutionControl(configuration, registry);
    activityStarting = createActivityStarting(configuration, registry);
    activityExecutionMonitor = createActivityExecutionMonitor(configuration, registry);
  }

  // Overridable factory; the worklist interaction gets its own thread count from
  // CONF_INTERACTION_POOL_SIZE and is created first because most later components receive it.
  protected DefaultWorklistInteraction createWorklistInteraction(final Configuration configuration, final Registry registry)
  {
    final int interactionPoolSize = configuration.getInt(CONF_INTERACTION_POOL_SIZE);
    return new DefaultWorklistInteraction(this, interactionPoolSize);
  }

  // The boolean switches on the extra checks of node states around split and join nodes described
  // for CONF_EXTENDED_CONSISTENCY_CHECKS.
  protected InstanceExecution createInstanceExecution(final Configuration configuration, final Registry registry)
    throws ConfigurationException
  {
    return new InstanceExecution(this, worklistInteraction, configuration.getBoolean(CONF_EXTENDED_CONSISTENCY_CHECKS));
  }

  // Receives the registry as well as this service and the worklist interaction, so it must run
  // after createWorklistInteraction.
  protected DefaultInstanceNotification createInstanceNotification(final Configuration configuration, final Registry registry)
    throws ConfigurationException
  {
    return new DefaultInstanceNotification(registry, this, worklistInteraction);
  }

  // Depends on notification, execution and worklist interaction, all three of which must already
  // be assigned.
  protected DefaultInstanceControl createInstanceControl(final Configuration configuration, final Registry registry)
    throws ConfigurationException
  {
    return new DefaultInstanceControl(this, instanceNotification, instanceExecution, worklistInteraction);
  }

  // Changing works through instance control, so it is created right after it.
  protected DefaultInstanceChanging createInstanceChanging(final Configuration configuration, final Registry registry)
    throws ConfigurationException
  {
    return new DefaultInstanceChanging(this, instanceControl);
  }

  // Needs the registry plus control, execution and worklist interaction; start and end node
  // handling, execution control and starting all receive this object later.
  protected DefaultActivityTermination createActivityTermination(final Configuration configuration, final Registry registry)
    throws ConfigurationException
  {
    return new DefaultActivityTermination(registry, this, instanceControl, instanceExecution, worklistInteraction);
  }

  // Start and end node handling delegates to activity termination, which is why it is created
  // after it.
  protected DefaultStartEndNodeHandling createStartEndNodeHandling(final Configuration configuration, final Registry registry)
    throws ConfigurationException
  {
    return new DefaultStartEndNodeHandling(this, activityTermination);
  }

  // Automatic activity starting uses its own pool, sized between the core and maximum thread
  // counts read here.
  protected DefaultActivityActivation createActivityActivation(final Configuration configuration, final Registry registry)
    throws ConfigurationException
  {
    final int autoStartCorePoolSize = configuration.getInt(CONF_AUTO_START_CORE_POOL_SIZE);
    final int autoStartMaxPoolSize = configuration.getInt(CONF_AUTO_START_MAX_POOL_SIZE);
    return new DefaultActivityActivation(this, startEndNodeHandling, worklistInteraction, instanceNotification, autoStartCorePoolSize, autoStartMaxPoolSize);
  }

  protected DefaultActivityExecutionControl createActivityExecutionControl(final Configuration configuration, final Registry registry)
    throws ConfigurationException
  {
    return new DefaultActivityExecutionControl(this, activityTermination, instanceExecution);
  }

  // The two flags are passed through unchanged; per the property descriptions, the first skips the
  // worklist check when starting activities and the second ignores the assigned agent for grouped
  // activities when retrieving the execution context.
  protected DefaultActivityStarting createActivityStarting(final Configuration conf, final Registry registry)
    throws ConfigurationException
  {
    final boolean skipActStartWlCheck = conf.getBoolean(CONF_SKIP_WORKLIST_CHECK_FOR_ACTIVITY_STARTING);
    final boolean ignoreAssignmentForGrouped = conf.getBoolean(CONF_IGNORE_ASSIGNMENT_FOR_EXECUTION_CONTEXT_FOR_GROUPED);
    return new DefaultActivityStarting(registry, this, instanceExecution, activityExecutionControl, activityTermination, worklistInteraction,
        skipActStartWlCheck, ignoreAssignmentForGrouped);
  }

  // The run period is in seconds and the retry count is per activity; according to the property
  // descriptions a negative value for either disables the monitor, and the pool size bounds how
  // many instances are checked concurrently.
  protected ActivityExecutionMonitor createActivityExecutionMonitor(final Configuration conf, final Registry registry)
    throws ConfigurationException
  {
    final long period = conf.getLong(CONF_ACTIVITY_EXECUTION_MONITOR_RUN_PERIOD);
    final int retries = conf.getInt(CONF_ACTIVITY_EXECUTION_MONITOR_ACTIVITY_RETRY);
    final boolean retryFailedRtMgrConn = conf.getBoolean(CONF_ACTIVITY_EXECUTION_MONITOR_RETRY_RUNTIME_MANAGER_CONNECTION);
    final boolean resetActivity = conf.getBoolean(CONF_ACTIVITY_EXECUTION_MONITOR_RESET_ACTIVITY);
    final int poolSize = conf.getInt(CONF_ACTIVITY_EXECUTION_MONITOR_POOL_SIZE);
    return new ActivityExecutionMonitor(period, retries, retryFailedRtMgrConn, resetActivity, poolSize, this);
  }

  // Collects the names from the superclass and from every component into a HashSet, so a service
  // required by several parts appears once and the order is not kept; the result is cached and a
  // clone is returned so callers cannot alter the cache.
  @Override
  public String[] getStartupRequiredServices()
  {
    if (startupRequired == null)
    {
      final Set<String> ret = new HashSet<>();
      ret.addAll(Arrays.asList(super.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(worklistInteraction.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(instanceExecution.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(instanceNotification.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(instanceControl.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(instanceChanging.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(activityTermination.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(startEndNodeHandling.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(activityActivation.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(activityExecutionControl.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(activityStarting.getStartupRequiredServices()));
      ret.addAll(Arrays.asList(activityExecutionMonitor.getStartupRequiredServices()));
      startupRequired = ret.toArray(new String[ret.size()]);
    }
    return startupRequired.clone();
  }

  // Same union-and-cache scheme as getStartupRequiredServices, applied to the services needed only
  // at run time.
  @Override
  public String[] getRuntimeRequiredServices()
  {
    if (runtimeRequired == null)
    {
      final Set<String> ret = new HashSet<>();
      ret.addAll(Arrays.asList(super.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(worklistInteraction.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(instanceExecution.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(instanceNotification.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(instanceControl.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(instanceChanging.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(activityTermination.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(startEndNodeHandling.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(activityActivation.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(activityExecutionControl.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(activityStarting.getRuntimeRequiredServices()));
      ret.addAll(Arrays.asList(activityExecutionMonitor.getRuntimeRequiredServices()));
      runtimeRequired = ret.toArray(new String[ret.size()]);
    }
    return runtimeRequired.clone();
  }

  // Must run after construction and before start. Failing lookups or a licence violation abort the
  // start with AbortServiceException or an internal service exception.
  @Override
  public void init(final URI[] locUris, final URI[] globUris)
    throws AbortServiceException
  {
    super.init(locUris, globUris);

    // merge global and local URIs unless they are equal
    if (null != globUris && !Arrays.equals(globUris, locUris))
    {
      mergedUris = ArrayTools.join(globUris, locUris);
    }
    else
    {
      mergedUris = locUris.clone();
    }

    // The agent of this service's own session becomes nodeExecutor, which instanceExecution
    // receives below; the error message describes it as the agent that executes null nodes.
    final SessionToken session = createSession();
    final QualifiedAgent nodeExecutor;
    try
    {
      nodeExecutor = getSessionFactory().checkAndGetAgent(session);
    }
    catch (final SecurityTokenIntegrityException stie)
    {
      final String msg = "Cannot retrieve the agent for executing null nodes. This is a serious problem since the corresponding session factory has been " +
          "retrieved recently from the SecurityManager.";
      throw new InternalServiceException(msg, stie);
    }

    // The model factories and services are resolved here rather than in the constructor because
    // the registry session is only available once super.init has run.
    executionFactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
    processModelFactory = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
    formatterFactory = registry.getModelFactory("SystemDataFormatterFactory", SystemDataFormatterFactory.class);
    filterFactory = registry.getModelFactory("FilterFactory", FilterFactory.class);
    orgModelManager = registry.getServiceOfType(session, "OrgModelManager", OrgModelManager.class);
    final ProcessManager prMgr = registry.getServiceOfType(session, "ProcessManager", ProcessManager.class);

    // wrap the process manager in a consistency process manager
    final Logger pmLogger = getClassSpecificJulLogger(ConsistencyProcessManager.class);
    // Every later caller of getProcessManager gets this wrapper, which is given instance execution
    // and activity termination along with the registry's process manager.
    processManager = new ConsistencyProcessManager(prMgr, instanceExecution, activityTermination, pmLogger);

    // Uses the getters for the factories assigned just above, so it must stay after those lookups.
    adept2DefaultComponentFactory = new DefaultADEPT2DefaultComponentFactory(getProcessModelFactory(), getExecutionFactory());

    // The licence check runs before any executor is created, so an abort here leaves no thread
    // pools behind.
    if (checkLicenceViolation(session))
    {
      throw new AbortServiceException("You have violated against your licence. Aborting start.");
    }

    // The two pools are created before component init because instanceExecution,
    // instanceNotification, activityTermination, startEndNodeHandling and activityStarting receive
    // them there.
    instanceExecutionService = ExecutorTools.createExecutor(instanceExecutionPoolSize, "InstanceExecution", logger, false, instanceExecutionQueueLimit);
    stateForwardingService = ExecutorTools.createCachedExecutor(stateForwardingCorePoolSize, stateForwardingMaxPoolSize, "StateForwarding", logger);

    // Components are initialised in construction order; instanceExecution receives activation,
    // execution control, node handling, control, notification, the node executor and the execution
    // pool. The consistency process manager is initialised last, with a child session and the
    // filter from getInitialInstStatusFilter.
    worklistInteraction.init();
    instanceExecution.init(activityActivation, activityExecutionControl, startEndNodeHandling, instanceControl, instanceNotification, nodeExecutor,
        instanceExecutionService);
    instanceNotification.init(stateForwardingService);
    instanceControl.init();
    instanceChanging.init();
    activityTermination.init(stateForwardingService);
    startEndNodeHandling.init(instanceExecutionService);
    activityActivation.init();
    activityExecutionControl.init();
    activityStarting.init(stateForwardingService);
    activityExecutionMonitor.init();
    ((ConsistencyProcessManager) processManager).init(subSession(session), getInitialInstStatusFilter());
  }

  // Starts the superclass first and then each component in construction order, so every component
  // starts after those it was built from.
  @Override
  public void start()
    throws AbortServiceException
  {
    super.start();
    worklistInteraction.start();
    instanceExecution.start();
    instanceNotification.start();
    instanceControl.start();
    instanceChanging.start();
    activityTermination.start();
    startEndNodeHandling.start();
    activityActivation.start();
    activityExecutionControl.start();
    activityStarting.start();
    activityExecutionMonitor.start();
  }

  // Waits for active sessions before stopping anything, then shuts components down in the reverse
  // of start order.
  @Override
  public void shutdown(final boolean emergency)
  {
    super.awaitActiveSessions(emergency);
    activityExecutionMonitor.shutdown(emergency);
    activityStarting.shutdown(emergency);
    activityExecutionControl.shutdown(emergency);
    activityActivation.shutdown(emergency);
    startEndNodeHandling.shutdown(emergency);
    activityTermination.shutdown(emergency);
    instanceChanging.shutdown(emergency);
    instanceControl.shutdown(emergency);
    instanceNotification.shutdown(emergency);
    instanceExecution.shutdown(emergency);
    worklistInteraction.shutdown(emergency);
    // A normal shutdown lets queued tasks finish, while an emergency uses shutdownNow to interrupt
    // running tasks; in both cases the method waits for termination before the superclass shuts
    // down.
    if (!emergency)
    {
      instanceExecutionService.shutdown();
      stateForwardingService.shutdown();
    }
    else
    {
      instanceExecutionService.shutdownNow();
      stateForwardingService.shutdownNow();
    }
    ExecutorTools.awaitTermination(instanceExecutionService);
    ExecutorTools.awaitTermination(stateForwardingService);
    super.shutdown(emergency);

    // Clearing these references means getProcessManager, getExecutionFactory and
    // getADEPT2DefaultComponentFactory return null after shutdown.
    adept2DefaultComponentFactory = null;
    executionFactory = null;
    processManager = null;
  }

  // Delegates unchanged to the inherited capability check; the all-capabilities variant below does
  // the same.
  @Override
  public boolean sessionHasOneCapability(final SessionToken session, final String... capabilities)
  {
    return super.sessionHasOneCapability(session, capabilities);
  }

  @Override
  public boolean sessionHasAllCapabilities(final SessionToken session, final String... capabilities)
  {
    return super.sessionHasAllCapabilities(session, capabilities);
  }

  // Returns true only when the licence manager's logViolation reports a violation. It returns
  // false without checking when the execution log manager is a NullLogManager, when the licence
  // has no time limit, or when a service lookup or the SQL query fails, in which case a warning is
  // logged.
  private boolean checkLicenceViolation(final SessionToken session)
  {
    boolean ret = false;

    try
    {
      // Each remote call below gets a new child session derived from the previous one, so the
      // tokens form a chain starting from the session passed in.
      SessionToken subSession = createChildSession(session);

      final LicenceManager licMgr = registry.getServiceOfType(subSession, "LicenceManager", LicenceManager.class);
      final LogManager execLogMgr = registry.getService(session, getProcessManager().getExecutionLogManager(session), LogManager.class);

      // A NullLogManager keeps no execution history, so the time check has no data and the method
      // reports no violation.
      if (execLogMgr instanceof NullLogManager)
      {
        // check for violation not possible
        return ret;
      }

      LicenceInformation licInfo;
      try
      {
        licInfo = licMgr.getLicenceInformation();
      }
      catch (final UndeclaredThrowableException ute)
      {
        // An UndeclaredThrowableException from the parameterless call is taken as the sign of the
        // older licence model, and the call is repeated with the session.
        if (logger.isLoggable(Level.INFO))
        {
          final String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
          logger.log(Level.INFO, msg);
        }

        // retry with the session
        licInfo = licMgr.getLicenceInformation(session);
      }

      // check for the time inconsistency only if the licence is about a limited time span
      if (null != licInfo.getTimeLimit())
      {
        final ExecutionHistory history = execLogMgr.getExecutionHistory();
        subSession = createChildSession(subSession);
        // Builds a query for the latest timestamp in the execution history; the value is compared
        // by the licence manager against its own time records through logViolation.
        final String query = String.format("SELECT MAX(%s) FROM %s", "timestamp", "ExecutionHistory");
        final ResultSet rs = history.query(subSession, query, 1);
        try
        {
          Date lastDate = null;
          if (rs.next())
          {
            // The timestamp is read with a UTC calendar so the stored value is interpreted
            // independently of the server's default time zone.
            lastDate = rs.getTimestamp(1, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
          }
          subSession = createChildSession(subSession);
          // An empty history yields no row or a null maximum, which is passed on as 0
          // milliseconds.
          final long value = lastDate == null ? 0 : lastDate.getTime();
          ret = licMgr.logViolation(subSession, "TimeInconsistency", value);
        }
        finally
        {
          // A failure while closing the result set is logged at FINER and swallowed so it does not
          // replace the result or an exception from the check itself.
          try
          {
            rs.close();
          }
          catch (final SQLException sqle)
          {
            final String msg = "Closing the result set failed. Ignoring.";
            logger.log(Level.FINER, msg, sqle);
          }
        }
      }
    }
    catch (final ServiceNotKnownException snke)
    {
      // retrieval of a needed service failed - don't check now
      final String msg = "Could not retrieve a service for checking the licence violations. Ignoring it for now.";
      logger.log(Level.WARNING, msg, snke);
    }
    catch (final SQLException sqle)
    {
      // retrieval of needed data failed - don't check now
      final String msg = "Could not retrieve the necessary information for checking licence violations. Ignoring it for now.";
      logger.log(Level.WARNING, msg, sqle);
    }
    return ret;
  }

  @Override
  public ActivityStarting getActivityStarting()
  {
    return activityStarting;
  }

  @Override
  public ActivityTermination getActivityTermination()
  {
    return activityTermination;
  }

  @Override
  public ActivityExecutionControl getActivityExecutionControl()
  {
    return activityExecutionControl;
  }

  @Override
  public InstanceControl getInstanceControl()
  {
    return instanceControl;
  }

  @Override
  public WorklistInteraction getWorklistInteraction()
  {
    return worklistInteraction;
  }

  // The instance ID does not affect the result: every instance gets the URIs of the process
  // manager registered in the registry.
  @Override
  public URI[] getProcessManager(final SessionToken session, final UUID instanceID)
    throws ServiceNotKnownException
  {
    return getProcessManagerUris(session);
  }

  // Like getProcessManager, the log ID is not used and the same process manager URIs are returned.
  @Override
  public URI[] getProcessManagerLogId(final SessionToken session, final UUID instLogId)
    throws ServiceNotKnownException
  {
    return getProcessManagerUris(session);
  }

  // Marks the session active, verifies its token and returns the URIs of the registry's process
  // manager rather than the wrapper; sessionFinished in the finally block pairs with sessionActive
  // even when the lookup throws.
  @Deprecated
  private URI[] getProcessManagerUris(final SessionToken session)
    throws ServiceNotKnownException
  {
    super.sessionActive(session);
    try
    {
      checkAccessRights(session);
      final ProcessManager pm = registry.getServiceOfType(session, "ProcessManager", ProcessManager.class);
      return pm.getURIs();
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  // The instance ID is not used; the URIs come from the single cached data manager after the
  // caller's token has been verified.
  @Override
  public URI[] getDataManager(final SessionToken session, final UUID instanceID)
    throws ServiceNotKnownException
  {
    super.sessionActive(session);
    try
    {
      checkAccessRights(session);
      return getDataManager(session).getURIs();
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  // Resolves the data manager on first use and keeps it, so later calls with other sessions reuse
  // the first lookup and a failure is retried on the next call.
  private DataManager getDataManager(final SessionToken session)
    throws ServiceNotKnownException
  {
    if (dataManager == null)
    {
      dataManager = registry.getServiceOfType(session, "DataManager", DataManager.class);
    }
    return dataManager;
  }

  // The template manager archives the template and returns a pair whose second element maps
  // instance IDs to log IDs. For each entry the data manager archives the instance data and the
  // execution history archives the log ID, each with a fresh child session.
  @Override
  public SerialisablePair<Collection<UUID>, Map<UUID, UUID>> archiveTemplate(final SessionToken parentSession, final UUID templateID)
    throws InvalidTemplateStateException, InvalidInstanceStateException, DataConsistencyException
  {
    super.sessionActive(parentSession);
    try
    {
      try
      {
        SessionToken session = subSession(parentSession);
        final SerialisablePair<Collection<UUID>, Map<UUID, UUID>> ret = getProcessManager().getTemplateManager().archiveTemplate(session, templateID);

        // Example: with entries A to La and B to Lb, a DataSourceException while archiving A is
        // logged and B is still archived; the returned pair still lists A.
        for (final Map.Entry<UUID, UUID> instance : ret.getSecond().entrySet())
        {
          final UUID instanceID = instance.getKey();
          try
          {
            session = subSession(parentSession);
            final DataManager dataMgr = getResolvedDataManager(session, instanceID);
            dataMgr.archiveInstance(session, instanceID);

            session = subSession(parentSession);
            final ExecutionHistory execHistory = getExecutionHistory(session, instanceID);
            execHistory.getWriteAccess().archiveInstance(session, instance.getValue());
          }
          catch (final DataSourceException dse)
          {
            String msg =
                "Archiving the execution history of instance '%s' (log ID: '%s') failed. You have to remove this manually. Continuing to archive further " +
                    "instance execution histories.";
            msg = String.format(msg, instanceID, instance.getValue());
            logger.log(Level.WARNING, msg, dse);
          }
        }

        return ret;
      }
      catch (final LockException le)
      {
        final String msg = String.format("Cannot archive template '%s' due to a LockException.", templateID);
        throw new DataConsistencyException(msg, le);
      }
    }
    finally
    {
      super.sessionFinished(parentSession);
    }
  }

  // Same procedure as archiveTemplate for a single instance: the instance manager's map from
  // instance ID to log ID drives the per-entry archiving of data and execution history.
  @Override
  public Map<UUID, UUID> archiveInstance(final SessionToken parentSession, final UUID instanceID)
    throws InvalidInstanceStateException, DataConsistencyException
  {
    super.sessionActive(parentSession);
    try
    {
      try
      {
        SessionToken session = subSession(parentSession);
        final Map<UUID, UUID> ret = getProcessManager().getInstanceManager().archiveInstance(session, instanceID);

        // Each entry gets its own child sessions; a DataSourceException on one entry is logged as
        // a warning and the loop continues with the next.
        for (final Map.Entry<UUID, UUID> instance : ret.entrySet())
        {
          final UUID instID = instance.getKey();
          try
          {
            session = subSession(parentSession);
            final DataManager dataMgr = getResolvedDataManager(session, instID);
            dataMgr.archiveInstance(session, instID);

            session = subSession(parentSession);
            final ExecutionHistory execHistory = getExecutionHistory(session, instID);
            execHistory.getWriteAccess().archiveInstance(session, instance.getValue());
          }
          catch (final DataSourceException dse)
          {
            String msg =
                "Archiving the execution history of instance '%s' (log ID: '%s') failed. You have to remove this manually. Continuing to archive further " +
                    "instance execution histories.";
            msg = String.format(msg, instID, instance.getValue());
            logger.log(Level.WARNING, msg, dse);
          }
        }

        return ret;
      }
      catch (final LockException le)
      {
        final String msg = String.format("Cannot archive instance '%s' due to a LockException.", instanceID);
        throw new DataConsistencyException(msg, le);
      }
    }
    finally
    {
      super.sessionFinished(parentSession);
    }
  }

  // Turns the checked integrity failure into the runtime ServiceAccessControlException, so callers
  // need no throws clause for an invalid token.
  private final void checkAccessRights(final SessionToken sessionToken)
  {
    try
    {
      getSessionFactory().checkIntegrity(sessionToken);
    }
    catch (final SecurityTokenIntegrityException stie)
    {
      final String msg =
          "The designated session token failed the verification! The user is not authenticated properly at the corresponding security manager.";
      throw new ServiceAccessControlException(msg, stie);
    }
  }

  // Verifies the caller's token and then returns a new top-level session of this service, not a
  // child of the caller's session.
  public SessionToken newSession(final SessionToken parentSession)
  {
    checkAccessRights(parentSession);
    return createSession();
  }

  // Verifies the caller's token and creates a privileged child session bound to this service's
  // URIs.
  public SessionToken privilegedSubSession(final SessionToken parentSession)
  {
    checkAccessRights(parentSession);
    return getSessionFactory().getPrivilegedChildSession(parentSession, getURIs());
  }

  // Creates a child of parentSession bound to this service's URIs; the archiving methods call it
  // before each remote call so every call carries its own token.
  public SessionToken subSession(final SessionToken parentSession)
  {
    return getSessionFactory().getChildSession(parentSession, getURIs());
  }

  // Verifies the caller's token and requires a non-null substituted token before the session
  // factory builds the substitute session with the additional attributes passed through.
  public SessionToken newSubstituteSession(SessionToken session, final SignedSecurityToken substitutedSession, final Map<String, String> addAttrs)
    throws SecurityTokenIntegrityException
  {
    checkAccessRights(session);
    ArgChecks.notNull(substitutedSession, "substitutedSession");
    logger.info("Creating substituted session token.");
    return getSessionFactory().getSubstituteSessionToken(session, substitutedSession, addAttrs);
  }

  // checkAndGetTopLevelAgent throws SecurityTokenIntegrityException for an invalid token before
  // anything is encoded; only the top-level security token is serialised, not the session itself.
  public String serialiseSecurityToken(final SessionToken sessionToken)
    throws SecurityTokenIntegrityException, IOException
  {
    getSessionFactory().checkAndGetTopLevelAgent(sessionToken);
    return Base64.encodeObject(sessionToken.getTopLevelSecurityToken(), 2);
  }

  // Inverse of serialiseSecurityToken: decodes Base64, deserialises with the class set
  // StreamTools.PLATFORM_CLASSES and casts, so input of another type fails with a
  // ClassCastException.
  public SignedSecurityToken deserialiseSecurityToken(final String secToken)
    throws ClassNotFoundException, IOException
  {
    return (SignedSecurityToken) StreamTools.fromByteArray(Base64.decode(secToken), StreamTools.PLATFORM_CLASSES);
  }

  // Builds a reference of type EBPType.TLPI from the instance's ID, log ID and base template ID,
  // passing Integer.MIN_VALUE for both int arguments and this service's URIs.
  public EBPInstanceReference getEbpIRForInstance(final ExecutableInstance instance)
  {
    return processModelFactory.createEBPInstanceReference(EBPType.TLPI, instance.getID(), instance.getLogID(), instance.getBaseTemplateID(), Integer.MIN_VALUE,
        Integer.MIN_VALUE, getURIs());
  }

  public URI[] getMergedUris()
  {
    return mergedUris;
  }

  public ADEPT2DefaultComponentFactory getADEPT2DefaultComponentFactory()
  {
    return adept2DefaultComponentFactory;
  }

  public ExecutionFactory getExecutionFactory()
  {
    return executionFactory;
  }

  public ProcessModelFactory getProcessModelFactory()
  {
    return processModelFactory;
  }

  public SystemDataFormatterFactory getFormatterFactory()
  {
    return formatterFactory;
  }

  public OrgModelManager getOrgModelManager()
  {
    return orgModelManager;
  }

  public ProcessManager getProcessManager()
  {
    return processManager;
  }

  // The instance ID is not used; the log manager is found through the execution log manager URIs
  // the process manager reports, and a missing service becomes the runtime
  // RTServiceNotKnownException.
  public ExecutionHistory getExecutionHistory(final SessionToken session, final UUID instanceID)
  {
    try
    {
      return registry.getService(session, getProcessManager().getExecutionLogManager(session), LogManager.class).getExecutionHistory();
    }
    catch (final ServiceNotKnownException snke)
    {
      throw new RTServiceNotKnownException(snke);
    }
  }

  // Runtime-exception variant of the private getDataManager, bracketed by sessionActive and
  // sessionFinished; the instance ID does not select a different data manager.
  public DataManager getResolvedDataManager(final SessionToken session, final UUID instanceID)
  {
    super.sessionActive(session);
    try
    {
      return getDataManager(session);
    }
    catch (final ServiceNotKnownException snke)
    {
      throw new RTServiceNotKnownException(snke);
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  // Looks up the update manager by name on every call without caching and wraps a missing service
  // in RTServiceNotKnownException.
  public UpdateManager getUpdateManager(final SessionToken session)
  {
    super.sessionActive(session);
    try
    {
      return registry.getServiceOfType(session, "UpdateManager", UpdateManager.class);
    }
    catch (final ServiceNotKnownException snke)
    {
      throw new RTServiceNotKnownException(snke);
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  // Returns the registry's service named SubprocessManager typed as a RuntimeManager; the
  // reference argument does not take part in the lookup.
  public RuntimeManager getSubprocessManager(final SessionToken session, final EBPInstanceReference ebpInstanceRef)
  {
    super.sessionActive(session);
    try
    {
      return registry.getServiceOfType(session, "SubprocessManager", SubprocessManager.class);
    }
    catch (final ServiceNotKnownException snke)
    {
      throw new RTServiceNotKnownException(snke);
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  // Unlike the other lookups, a ServiceNotKnownException is passed on to the caller unchanged.
  public RuntimeManager getRuntimeManager(final SessionToken session, final URI[] uris)
    throws ServiceNotKnownException
  {
    super.sessionActive(session);
    try
    {
      return registry.getService(session, uris, RuntimeManager.class);
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  // Returns the runtime manager assigned to the referenced node, or null when none is assigned,
  // the reference is for another iteration, or the manager cannot be reached. The instance is
  // locked for execution while this is checked and unlocked in the finally block.
  public RuntimeManager getRuntimeManager(final SessionToken parentSession, final EBPInstanceReference ebpIR)
  {
    super.sessionActive(parentSession);
    final UUID instanceId = ebpIR.getInstanceID();
    final int nodeId = ebpIR.getNodeID();
    try
    {
      final InstanceManager im = getProcessManager().getInstanceManager();
      final ExecutableInstance instance = im.getAndLockInstanceForExecution(parentSession, instanceId);
      try
      {
        // get the assigned runtime manager and check whether it is reachable
        RuntimeManager ret;
        final URI[] rtMgr = instance.getAssignedRuntimeManager(nodeId);
        // Example: a reference with node iteration 2 for a node now in iteration 3 is outdated, so
        // the method returns null without contacting any runtime manager.
        if (rtMgr != null && rtMgr.length >= 1 && instance.getNodeIteration(nodeId) == ebpIR.getNodeIteration())
        {
          // normal case
          final SessionToken session = subSession(parentSession);
          try
          {
            ret = registry.getService(session, rtMgr, RuntimeManager.class);
            // The ping makes the method report only reachable managers: a lookup or connection
            // failure turns the result into null instead of an exception.
            ret.ping();
          }
          catch (final ServiceNotKnownException | ServiceConnectionException sce)
          {
            ret = null;
          }
        }
        else
        {
          ret = null;
        }
        return ret;
      }
      finally
      {
        // If unlocking fails, the InternalServiceException thrown here replaces the return value
        // or any exception from the try block.
        try
        {
          im.unlockExecutableInstance(parentSession, instanceId);
        }
        catch (final LockException le)
        {
          final String msg = "getRuntimeManager: Cannot unlock the instance '%1$s'for execution. Another method may have unlocked it.";
          throw new InternalServiceException(String.format(msg, instanceId));
        }
      }
    }
    catch (final LockException le)
    {
      // A LockException from acquiring the instance lock is wrapped by ActivityExecutionTools with
      // the node and instance IDs.
      final String msg = "get RuntimeManager for ExecutableInstanceReference";
      throw ActivityExecutionTools.wrapLockException(le, msg, nodeId, instanceId);
    }
    finally
    {
      super.sessionFinished(parentSession);
    }
  }

  @Override
  public InstanceChanging getInstanceChanging()
  {
    return instanceChanging;
  }

  // Exposes the registry itself through the ModelViewerProvider type.
  public ModelViewerProvider getPluginRegistry()
  {
    return registry;
  }

  /**
   * Creates a filter for instances that are running, suspended, softly suspended or softly aborted.
   *
   * @return A filter matching the instance status of these instances.
   */
  public Filter getInitialInstStatusFilter()
  {
    // The attribute is chosen by the getter name getExecutionStatus; this filter differs from
    // getRunningInstStatusFilter only by also matching IE_SUSPENDED, and init passes it to the
    // consistency process manager.
    final AttributeFactory afInstStat = filterFactory.createAttributeFactory(InstanceStatus.class);
    final Attribute execStatus = afInstStat.selectAttribute("getExecutionStatus");
    return filterFactory.createOrFilter(
            filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS, ProcessConstants.InstanceExecutionStatus.IE_RUNNING),
            filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS, ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED),
            filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS, ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED),
            filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS, ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED));
  }

  /**
   * Creates a filter for instances that are running, softly suspended or softly aborted.
   *
   * @return A filter matching the instance status of these instances.
   */
  public Filter getRunningInstStatusFilter()
  {
    // Same construction as getInitialInstStatusFilter without the IE_SUSPENDED comparison, so
    // hard-suspended instances are excluded.
    final AttributeFactory afInstStat = filterFactory.createAttributeFactory(InstanceStatus.class);
    final Attribute execStatus = afInstStat.selectAttribute("getExecutionStatus");
    return filterFactory.createOrFilter(
            filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS, ProcessConstants.InstanceExecutionStatus.IE_RUNNING),
            filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS, ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_SUSPENDED),
            filterFactory.createComparisonFilter(execStatus, ComparisonOperator.EQUALS, ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED));
  }

  // The session is not used; every caller receives the same unmodifiable list.
  @Override
  public List<String> getChangeableConfigurationKeys(final SessionToken session)
  {
    return changeableConfigurationKeys;
  }

  // Accepts only keys from changeableConfigurationKeys and otherwise throws
  // ConfigurationException. Values of keys other than the error handling process are stored as
  // given and converted by the typed getters, such as getLong, when read.
  @Override
  public void setConfigurationValue(final SessionToken session, final String key, final String value)
    throws ConfigurationException
  {
    super.sessionActive(session);
    try
    {
      if (!(changeableConfigurationKeys.contains(key)))
      {
        final String msg = "'%s' is not a key of a changeable configuration entry.";
        throw new ConfigurationException(String.format(msg, key));
      }

      // An empty value removes the key, so an RTConf key falls back to its startup key in the
      // getters, and the error handling process setting disappears entirely.
      if (value.equals(""))
      {
        configuration.clearProperty(key);
      }
      else
      {
        if (key.equals(CONF_RUNTIME_DEFAULT_ERROR_HANDLING_PROCESS))
        {
          final UUID handlingID;
          try
          {
            // The error handling process value must parse as a UUID; a malformed string becomes a
            // ConfigurationException naming the key.
            handlingID = UUID.fromString(value);
          }
          catch (final IllegalArgumentException iae)
          {
            final String msg = "The value '%s' is not a valid UUID for %s.";
            throw new ConfigurationException(String.format(msg, value, key), iae);
          }

          final FilterFactory factory;
          try
          {
            factory = registry.getModelFactory("FilterFactory", FilterFactory.class);
          }
          catch (final ServiceNotKnownException snke)
          {
            final String msg = "Could not retrieve filter for verifying template '%s' whether it has the needed error handling API.";
            throw new InternalServiceException(String.format(msg, value), snke);
          }
          // The filter factory is looked up again instead of using the field, and the two filters
          // it yields check the template's input parameters and its status.
          final Filter filter = ErrorHandlingFilters.getTemplateFilter(factory);
          final Filter statusFilter = ErrorHandlingFilters.getTemplateStatusFilter(factory);

          final Template template = getProcessManager().getTemplateManager().getTemplate(session, handlingID);
          final TemplateStatus templateStatus = getProcessManager().getTemplateManager().getTemplateStatus(session, handlingID);
          // A template whose input parameters do not fit the error handling API is rejected with
          // ConfigurationException, while a wrong status below is rejected with
          // IllegalArgumentException.
          if (!filter.matches(template))
          {
            final String msg = "The input parameters of template '%s' are not valid for an error handling template.";
            throw new ConfigurationException(String.format(msg, template.getID()));
          }

          if (!statusFilter.matches(templateStatus))
          {
            throw new IllegalArgumentException("The template has an invalid state, check the template status instantiation.");
          }

          // The starter rule is checked against this execution manager's own top-level agent,
          // obtained through a new session after the caller's token is verified, because the error
          // message requires that this service's user can instantiate the process.
          final String starterRule = templateStatus.getStarterRule();
          final SessionToken emSession = newSession(session);
          final QualifiedAgent emAgent = getTopLevelAgent(emSession);
          final PolicyResolution policyResolution;
          try
          {
            policyResolution = registry.getServiceOfType(emSession, "OrgModelManager", OrgModelManager.class).getPolicyResolution();
          }
          catch (final ServiceNotKnownException snke)
          {
            final String msg =
                "Could not retrieve policy resolution service for verifying the starter rule of (error handling) template '%s' to contain the user of this" +
                    " execution manager ('%s').";
            throw new InternalServiceException(String.format(msg, value, emAgent), snke);
          }

          // Both resolution failures are reported as InternalServiceException, keeping the starter
          // rule in the message; only a negative membership answer yields
          // IllegalArgumentException.
          final boolean isMember;
          try
          {
            isMember = policyResolution.isMember(emSession, emAgent.getAgentUserName(), starterRule);
          }
          catch (final PolicyResolutionException pre)
          {
            String msg = "PolicyResolutionException while resolving the starter rule '%s' of the template status. ";
            msg = String.format(msg, starterRule);
            throw new InternalServiceException(msg, pre);
          }
          catch (final DataSourceException dse)
          {
            String msg = "DataSourceException while resolving the starter rule '%s' of the template status.";
            msg = String.format(msg, starterRule);
            throw new InternalServiceException(msg, dse);
          }
          if (!isMember)
          {
            final String msg =
                "The provided error handling process is not instantiable by the user of this execution manager ('%s'), adapt the starter rule of the" +
                    " template appropriately.";
            throw new IllegalArgumentException(String.format(msg, emAgent));
          }
        }

        // Reached only after all checks passed for the error handling key, or directly for the
        // other changeable keys.
        configuration.setProperty(key, value);
      }
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  // Returns null when the MXBean is disabled or its construction fails. A failed log manager
  // lookup only leaves the log manager null, so the bean is still created without the execution
  // history.
  @Override
  public ExecutionManagerMXBean getMBean()
  {
    ExecutionManagerMXBean ret = null;
    LogManager lm = null;
    if (configuration.getBoolean(CONF_ENABLE_MX_BEAN))
    {
      try
      {
        final SessionToken session = createSession();
        lm = registry.getService(session, getProcessManager().getExecutionLogManager(session), LogManager.class);
      }
      catch (final ServiceNotKnownException snke)
      {
        final String msg =
            "Cannot retrieve the log manager for the execution manager MXBean. Trying to create it without the execution history.";
        logger.log(Level.WARNING, msg, snke);
      }
      try
      {
        ret = new DefaultExecutionManagerMXBean(this, lm);
      }
      catch (final AbortServiceException ase)
      {
        final String msg = "Instantiating the execution manager MXBean failed. No access to node and instance count via JMX will be available.";
        logger.log(Level.WARNING, msg, ase);
      }
    }
    return ret;
  }

  // The run-time key wins when present and the startup key is used otherwise. Example: with
  // SkipBlockNodes at its default true, storing "false" under RTConf.SkipBlockNodes makes this
  // return false, and clearing it restores true. The configuration is read on every call, so
  // changes take effect immediately; the getters below work the same way.
  public boolean getSkipBlockNodes()
  {
    boolean ret;
    if (configuration.containsKey(RT_CONF_SKIP_BLOCK_NODES))
    {
      ret = configuration.getBoolean(RT_CONF_SKIP_BLOCK_NODES);
    }
    else
    {
      ret = configuration.getBoolean(CONF_SKIP_BLOCK_NODES);
    }
    return ret;
  }

  public boolean getManualDecisionSelection()
  {
    boolean ret;
    if (configuration.containsKey(RT_CONF_MANUAL_DECISION_SELECTION))
    {
      ret = configuration.getBoolean(RT_CONF_MANUAL_DECISION_SELECTION);
    }
    else
    {
      ret = configuration.getBoolean(CONF_MANUAL_DECISION_SELECTION);
    }
    return ret;
  }

  // The delay is in milliseconds per the property description, 50000 by default unless overridden
  // at run time.
  public long getAutoStartDelay()
  {
    long ret;
    if (configuration.containsKey(RT_CONF_MAXIMUM_AUTOSTART_DELAY))
    {
      ret = configuration.getLong(RT_CONF_MAXIMUM_AUTOSTART_DELAY);
    }
    else
    {
      ret = configuration.getLong(CONF_MAXIMUM_AUTOSTART_DELAY);
    }
    return ret;
  }

  // Milliseconds to wait for a component to react to an abort or suspend request, 10000 by
  // default.
  public long getAbortionTimeout()
  {
    long ret;
    if (configuration.containsKey(RT_CONF_ABORTION_TIMEOUT))
    {
      ret = configuration.getLong(RT_CONF_ABORTION_TIMEOUT);
    }
    else
    {
      ret = configuration.getLong(CONF_ABORTION_TIMEOUT);
    }
    return ret;
  }

  // Milliseconds to wait for an instance to become suspended before changing it is aborted, 5000
  // by default.
  public long getChangingSuspendTimeout()
  {
    long ret;
    if (configuration.containsKey(RT_CONF_CHANGING_AWAIT_SUSPEND))
    {
      ret = configuration.getLong(RT_CONF_CHANGING_AWAIT_SUSPEND);
    }
    else
    {
      ret = configuration.getLong(CONF_CHANGING_AWAIT_SUSPEND);
    }
    return ret;
  }

  // Returns the staff assignment rule string unchanged; per the property description a comma
  // inside it is escaped as a backslash followed by a comma.
  public String getDefaultEnquiryRecipientsSAR()
  {
    String ret;
    if (configuration.containsKey(RT_CONF_POSSIBLE_ENQUIRY_RECIPIENTS))
    {
      ret = configuration.getString(RT_CONF_POSSIBLE_ENQUIRY_RECIPIENTS);
    }
    else
    {
      ret = configuration.getString(CONF_POSSIBLE_ENQUIRY_RECIPIENTS);
    }
    return ret;
  }
}
