package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.WorklistInteraction;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.worklistmanager.DelegationHandling;
import de.bellero.adept2.core.worklistmanager.DelegationManager;
import de.bellero.adept2.core.worklistmanager.DistributionHandling;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.ItemAssessment;
import de.bellero.adept2.core.worklistmanager.ReconnectionFailedException;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.changetracking.PropertyTracker;
import de.bellero.adept2.model.common.i18n.TranslationDataAdapter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.PoiAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.resourcemodel.SensorAttribute;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
import de.bellero.adept2.model.resourcemodel.builder.AttributeBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessStartRefBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceInstanceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ValueBuilder;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.GroupActivityReference;
import de.bellero.adept2.model.worklistmodel.GroupAttributeAggregator;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateFailedException;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.executor.ObjectOneWorkExecutor;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;

/**
 * This is a default implementation of the {@link WorklistManager} which implements an authenticated service.
 */
@ConfigurationDescription(properties =
{
        @Property(name = AbstractWorklistManager.CFG_FALLBACK_WORKLIST_AGENT, isRequired = true, description="The name of the agent assigned to the fallback worklist."),
        @Property(name = AbstractWorklistManager.CFG_FALLBACK_WORKLIST_ORGPOSITION_ID, type = Property.Type.INT, isRequired=true, description="The ID of the organisational position ID of the agent assigned to the fallback worklist."),
        @Property(name = AbstractWorklistManager.CFG_GLOBAL_WORKLIST_AGENT, isRequired=true, description="The name of the agent assigned to the global worklist."),
        @Property(name = AbstractWorklistManager.CFG_GLOBAL_WORKLIST_ORGPOSITION_ID, type = Property.Type.INT, isRequired=true, description="The ID of the organisational position ID of the agent assigned to the global worklist."),
        @Property(name = AbstractWorklistManager.CFG_SUPERVISOR_WORKLIST_AGENT, isRequired = true, description="The name of the agent assigned to the supervisor worklist."),
        @Property(name = AbstractWorklistManager.CFG_SUPERVISOR_WORKLIST_ORGPOSITION_ID, type = Property.Type.INT, isRequired=true, description="The ID of the organisational position ID of the agent assigned to the supervisor worklist."),
        @Property(name = AbstractWorklistManager.CFG_UNASSIGNED_WORKLIST, type = Property.Type.STRING, defaultNull = true, description="The org policy designating the worklist(s) that will receive all otherwise unassignable items."),
        @Property(name = "maximumDelegationLevel", type=Property.Type.INT, defaultValue = "1000", description="Maximum Delegation Level to Prevent loop Delegation"),
        @Property(name = "defaultDelegationRecipients", type=Property.Type.STRING, defaultValue="OrgPosition(ID=%i:orgPositionID%).getOrgUnit().getOrgPositions()", description="Staff Assignment Rule for Default Delegation Recipients. Escape ',' by using '\\,'."),
        @Property(name = "globalWorklistDelegationRecipients", type=Property.Type.STRING, defaultValue="Agent()", description="Staff Assignment Rule for Default Delegation Recipients in case the Delegating Agent is the Global Worklist Agent. Escape ',' by using '\\,'."),
        @Property(name = "fallbackWorklistDelegationRecipients", type=Property.Type.STRING, defaultValue="Agent()", description="Staff Assignment Rule for Default Delegation Recipients in case the Delegating Agent is the Fallback Worklist Agent. Escape ',' by using '\\,'."),
        @Property(name = "supervisorWorklistDelegationRecipients", type=Property.Type.STRING, defaultValue="Agent()", description="Staff Assignment Rule for Default Delegation Recipients in case the Delegating Agent is the Supervisor Agent. Escape ',' by using '\\,'."),
        @Property(name = "UnassignedWorklistDelegationRecipients", type = Property.Type.STRING, defaultValue="Agent()", description="Configuration constant for the staff assignment rule for the default delegation recipients in case the delegating agent is a target for unassignable worklist items. Escape ',' by using '\\,'."),
        @Property(name = AbstractWorklistManager.CFG_UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES, type = Property.Type.INT, defaultValue="3", description="Maximum Number of retries if a connection to the Client fails"),
        @Property(name = AbstractWorklistManager.CFG_UPDATE_REQUEST_CORE_THREAD_COUNT, type = Property.Type.INT, defaultValue="10", description="Number of Core Threads used for processing update Requests"),
        @Property(name = AbstractWorklistManager.CFG_UPDATE_REQUEST_MAX_THREAD_COUNT, type = Property.Type.INT, defaultValue="30", description="Maximum Number of Threads used for processing update Requests"),
        @Property(name = AbstractWorklistManager.CONF_INCREMENTAL_UPDATE_THRESHOLD, type = Property.Type.INT, defaultValue = "100", restrictions = "range: 0 to x", description = "The size of the worklist update from which to send incremental worklist updates instead of complete updates. This will only be used if not explicitly configured per worklist."),
        @Property(name = "RedistributionCoreThreadCount", type = Property.Type.INT, defaultValue = "20", description="Number of Core Threads used for redistribution"),
        @Property(name = "RedistributeTLPInstanceReferences", type = Property.Type.BOOLEAN, defaultValue = "false", description="Whether the TLPInstanceReference activities should be included in the redistribution."),
        @Property(name = AbstractWorklistManager.CFG_TEST_MODE, type = Property.Type.BOOLEAN, defaultValue = "false", description="Whether the Worklist Manager should be started in testmode. When in test mode, worklist items with empty SARs will be ignored."),
        @Property(name = AbstractWorklistManager.CFG_LOGON_TIMEOUT, type=Property.Type.LONG, defaultValue="86400000", description = "The period in milliseconds a logon remains valid."),
        @Property(name = "distributionHandlingID", type=Property.Type.STRING, defaultValue="BroadcastDistribution", description = "The ID of the Distribution Handling used by Default"),
        @Property(name = "delegationHandlingID", type=Property.Type.STRING, description = "The ID of the Delegation Handling used by Default"),
        @Property(name = "escalationProcedureID", type=Property.Type.STRING, description = "The ID of the Escalation Procedure used by Default"),
        @Property(name = "InitialWorklistNotificationQueueLimit", type=Property.Type.INT, defaultValue = "1000", description = "The number of tasks in the worklist notification queue that are allowed before executor infos will be logged (during initial update)."),
        @Property(name = "WorklistNotificationQueueLimit", type=Property.Type.INT, defaultValue = "1000", description = "The number of tasks in the worklist notification queue that are allowed before executor warnings will be logged."),
        @Property(name = "possibleAbsentees", type = Property.Type.STRING, defaultValue="Agent(id=%i:agentID%).getOrgPositions(id=%i:orgPositionID%).getOrgUnit()", description="Staff Assignment Rule to determine which worklists the user is allowed to set absent. Escape ',' by using '\\,'."),
        @Property(name = "possibleAbsenteesGlobalWorklistAgent", type = Property.Type.STRING, defaultValue = "Agent()", description="Configuration Constant for Possible Absentees Staff assignment Rule for the global worklist agent. Escape ',' by using '\\,'."),
        @Property(name = "possibleAbsenteesFallbackWorklistAgent", type = Property.Type.STRING, defaultValue = "Agent()", description="Configuration Constant for Possible Absentees Staff assignment Rule for the fallback worklist agent. Escape ',' by using '\\,'."),
        @Property(name = "possibleAbsenteesSupervisorWorklistAgent", type = Property.Type.STRING, defaultValue = "Agent()", description="Configuration Constant for Possible Absentees Staff assignment Rule for the supervisor. Escape ',' by using '\\,'."),
        @Property(name = AbstractWorklistManager.CFG_AGENT_VALID_PREDICATE, type=Property.Type.STRING, defaultNull=true, description = "The predicate as part of a staff assignment rule to whether a specific agent is valid."
                + " The resulting rule will look like Agent(ID=%id% & (%predicate%))."
                + " If no predicate is provided (the default) only the presence of the agent in the OM will be considererd."
                + " Escape ',' by using '\\,'."),
        @Property(name = AbstractWorklistManager.CFG_MAILNOTIFICATION_SUBJECT, type = Property.Type.STRING, description = "Text used as Subject for Notification Mails. Escape ',' by using '\\,'."),
        @Property(name = AbstractWorklistManager.CFG_MAILNOTIFICATION_BODY,type = Property.Type.STRING, description = "Text used as Body for Notification Mails. Escape ',' by using '\\,'."),
        @Property(name = AbstractWorklistManager.CFG_MAILNOTIFICATION_ITEM_TEXT,type = Property.Type.STRING, description = "Text used for each Item for Notification Mails. Escape ',' by using '\\,'."),
        
        @Property(name = AbstractWorklistManager.CONF_USE_ORDERED_MAILING_WORKLIST,type = Property.Type.BOOLEAN, defaultValue="true", description = "Whether to used the extended mailing worklist ordering items by their status."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".Subject",type = Property.Type.STRING, defaultValue = "Worklist for %s:agentUserName% (%s:orgPositionName%)", description = "The parameterised subject used for the ordering mailing worklist."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".Body",type = Property.Type.STRING, defaultValue = "Worklist for %s:agentUserName% (%s:orgPositionName%)\n"
                + " at %s:currentTime%\n"
                + "%s:items%\n"
                + "%i:itemsAdded% new tasks\\, %i:itemsChanged% changed tasks\\, %i:itemsRemoved% removed tasks"
                + " from worklist update from %i:sourceRevision.updateCount%"
                + " to %i:revision.updateCount%.",
                description = "The parameterised text for the mail body of the ordering mailing worklist."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".ItemText",type = Property.Type.STRING, defaultValue = "%s:title% (%s:individualTitle%)\\, %s:processInstanceName%\\, %s:processTemplateName%"
                + "\n"
                + "  available since %s:activationDate%"
                + " %s:dueDateLine%"
                + " %s:delegationLine%"
                + " %s:enquiryLine%"
                + " %s:replyLine%"
                + "\n"
                + "\n"
                + "|",
                description = "The parameterised text for one worklist item used of the ordering mailing worklist."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".AddedItemsHeader",type = Property.Type.STRING, defaultValue = "|\n"
                + "---- New Tasks ----",
                description = "The (non-parameterised) subheading for added worklist items used by the ordering mailing worklist."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".ChangedItemsHeader",type = Property.Type.STRING, defaultValue = "|\n"
                + "---- Changed Tasks ----",
                description = "The (non-parameterised) subheading for changed worklist items used by the ordering mailing worklist."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".RemovedItemsHeader",type = Property.Type.STRING, defaultValue = "|\n"
                + "---- Removed Tasks ----",
                description = "The (non-parameterised) subheading for removed worklist items used by the ordering mailing worklist."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".UnchangedItemsHeader",type = Property.Type.STRING, defaultValue = "|\n"
                + "---- Unchanged Tasks ----",
                description = "The (non-parameterised) subheading for unchanged worklist items used by the ordering mailing worklist."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".DueDateText",type = Property.Type.STRING, defaultValue = "|\n  due on %s:dueDate%",
                description = "The parameterised text for the due date"
                        + " of a worklist item of the ordering mailing worklist."
                        + " This will only be used"
                        + " if the worklist item has a due date."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".DelegationText",type = Property.Type.STRING, defaultValue = "|\n"
                + "  delegated by %s:delegation.agentUserName% (%s:delegation.orgPositionName%): %s:delegation.comment%|",
                description = "The parameterised text for the due date"
                        + " of a worklist item of the ordering mailing worklist."
                        + " This will only be used"
                        + " if the worklist item has a due date."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".EnquiryText",type = Property.Type.STRING, defaultValue = "|\n"
                + "  enquired by %s:currentEnquiry.originator.agentUserName%"
                + " (%s:currentEnquiry.originator.orgPositionName%): %s:currentEnquiry.question%|",
                description = "The parameterised text for the due date"
                        + " of a worklist item of the ordering mailing worklist."
                        + " This will only be used"
                        + " if the worklist item has a due date."),
        @Property(name = AbstractWorklistManager.ORDERED_MAILING_WORKLIST_PREFIX + ".ReplyText",type = Property.Type.STRING, defaultValue = "|\n"
                + "  replied by %s:repliedEnquiry.replier.agentUserName%"
                + " (%s:repliedEnquiry.replier.orgPositionName%):\n"
                + "    %s:repliedEnquiry.question%\n"
                + "    %s:repliedEnquiry.reply%|",
                description = "The parameterised text for the due date"
                        + " of a worklist item of the ordering mailing worklist."
                        + " This will only be used"
                        + " if the worklist item has a due date."),
})
public abstract class AbstractWorklistManager extends AbstractAuthenticatedService implements WorklistManager
{
    /** Config Constant for the agent assigned to the fallback worklist. */
    protected static final String CFG_FALLBACK_WORKLIST_AGENT = "FallbackWorklistAgent";
    /** Config Constant for the position ID of the agent assigned to the fallback worklist. */
    protected static final String CFG_FALLBACK_WORKLIST_ORGPOSITION_ID = "FallbackWorklistOrgPositionID";
    /** Configuration Constant for the agent assigned to the global worklist. */
    protected static final String CFG_GLOBAL_WORKLIST_AGENT = "GlobalWorklistAgent";
    /** Configuration Constant for the position ID of the agent assigned to the global worklist. */
    protected static final String CFG_GLOBAL_WORKLIST_ORGPOSITION_ID = "GlobalWorklistOrgPositionID";
    /** Config Constant for the agent assigned to the supervisor worklist. */
    protected static final String CFG_SUPERVISOR_WORKLIST_AGENT = "SupervisorWorklistAgent";
    /** Config Constant for the position ID of the agent assigned to the supervisor worklist. */
    protected static final String CFG_SUPERVISOR_WORKLIST_ORGPOSITION_ID = "SupervisorWorklistOrgPositionID";
    /** Configuration Constant for the worklist(s) for otherwise unassignable items. */
    protected static final String CFG_UNASSIGNED_WORKLIST = "UnassignedWorklist";
    /** Configuration Constant for the update request thread limit. */
    protected static final String CFG_UPDATE_REQUEST_MAX_THREAD_COUNT = "UpdateRequestMaxThreadCount";
    /** Configuration Constant for the update request thread core count. */
    protected static final String CFG_UPDATE_REQUEST_CORE_THREAD_COUNT = "UpdateRequestCoreThreadCount";
    /**
     * Configuration Constant for how often a connection is retried (upon connection failure). Use a value of 3 for 4
     * tries.
     */
    protected static final String CFG_UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES = "WorklistConnectionRetryCount";
    /** Property name for the incremental update configuration. */
    protected static final String CONF_INCREMENTAL_UPDATE_THRESHOLD = "InrcementalUpdateThreshold";
    /** Incremental update threshold to use. */
    protected final int INCREMENTAL_UPDATE_THRESHOLD;
    /** Constant describing the configuration attribute of the subject of the client worklist update mails. */
    public static final String CFG_MAILNOTIFICATION_SUBJECT = "mailNotification.subject";
    /** Constant describing the configuration attribute of the body of the client worklist update mails. */
    public static final String CFG_MAILNOTIFICATION_BODY = "mailNotification.body";
    /** Constant describing the configuration attribute of the list of worklist items of the client worklist update mails. */
    public static final String CFG_MAILNOTIFICATION_ITEM_TEXT = "mailNotification.itemText";
    /**
     * Constant describing the configuration attribute whether the worklist manager should be started in test mode. When
     * in test mode, worklist items with empty SARs will be ignored.
     */
    protected static final String CFG_TEST_MODE = "TestMode";
    /** Configuration name for the predicate within a SAR for whether an agent is valid. */
    protected static final String CFG_AGENT_VALID_PREDICATE = "AgentValidPredicate";
    /** Constant describing the configuration attribute of the logon timeout. */
    protected static final String CFG_LOGON_TIMEOUT = "LogonTimeout";
    /** Configuration key whether the ordered mailing worklist should be used */
    protected static final String CONF_USE_ORDERED_MAILING_WORKLIST = "UseOrderedMailNotification";
    /** Indication whether to use the extended mailing worklist ordering items by their status. */
    protected final boolean USE_ORDERED_MAILING_WORKLIST;

    /**
     * Prefix used to access the configuration constants of ordered mailing worklist. The properties inside
     * {@code OrderedMailNotification.*} are accessed by
     * <ul>
     * <li>subheader parameters for added items, changed items, removed items, and unchanged items.</li>
     * <li>due date parameters</li>
     * <li>delegation parameters</li>
     * <li>enquiries parameters</li>
     * </ul>
     */
    protected static final String ORDERED_MAILING_WORKLIST_PREFIX = "OrderedMailNotification";

    /** Name of the fallback worklist agent. */
    private final String FALLBACK_WORKLIST_AGENT;
    /** Position ID of the fallback worklist agent. */
    private final int FALLBACK_WORKLIST_ORGPOSITION_ID;
    /** Name of the global worklist agent. */
    private final String GLOBAL_WORKLIST_AGENT;
    /** Position ID of the global worklist agent. */
    private final int GLOBAL_WORKLIST_ORGPOSITION_ID;
    /** Name of the supervisor worklist agent. */
    private final String SUPERVISOR_WORKLIST_AGENT;
    /** Position ID of the supervisor worklist agent. */
    private final int SUPERVISOR_WORKLIST_ORGPOSITION_ID;
    /** The name of the worklist(s) for otherwise unassignable items. */
    private final String UNASSIGNED_WORKLIST;
    /** Maximum number of connection retries when updating a client worklist. */
    private final int UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES;
    /** The update request thread core count. */
    private final int UPDATE_REQUEST_CORE_THREAD_COUNT;
    /** The update request thread limit. */
    private final int UPDATE_REQUEST_MAX_THREAD_COUNT;
    /** The SAR expression for the test of an agent's presence. */
    String PRESENT_PREDICATE;
    /** The body text to use for the mail notification (the class' default). */
    final String MAIL_BODY;
    /** The item text to use for the mail notification (the class' default). */
    final String MAIL_ITEM_TEXT;
    /** The subject line to use for the mail notification (the class' default). */
    final String MAIL_SUBJECT;
    /** Constant describing whether the worklist manager is started in test mode or not. */
    private final boolean TEST_MODE;

    /** The period in milliseconds a logon remains valid. */
    private final long LOGON_TIMEOUT;
    /** Read write lock for the logon details. */
    protected final ReadWriteLock logonDetailsLock;
    /** Map of the logon details. */
    protected final Map<QualifiedAgent, Map<URI[], Long>> logonDetails;
    /** The computed assessment of the item for a single distribution. */
    final ThreadLocal<Map<QualifiedAgent, Integer>> assessment;
    /** Implementation of the administration interface. */
    protected DefaultWorklistAdministration worklistAdministration;
    /** Implementation of the delagation interface. */
    protected DelegationManager delegationManager;
    /** Implementation of the worklist update manager interface. */
    private DefaultWorklistUpdateManager worklistUpdateManager;
    /** Implementation of the worklist notification for the execution manager. */
    protected DefaultWorklistNotification worklistNotification;
    /** Reference to the Org Model Manager. */
    private OrgModelManager orgModelManager;
    /** Reference to the Execution Manager. */
    private ExecutionManager executionManager;
    /** The worklist storage. */
    private WorklistManagerStorage storage;
    /** Delays Updates */
    private DelayedUpdateHandler delayedUpdateHandler;
    /** ThreadPoolExecutor used to process ClientWorklist Updates. */
    protected ObjectOneWorkExecutor<String> updateExecutor;
    /** Escalation manager. */
    private DefaultEscalationManager escalationManager;
    /** Availability Manager. */
    private AvailabilityManager availabilityManager;
    /** Reference to the fallback worklist agent. */
    private QualifiedAgent fallbackWorklistAgent;
    /** Reference to the global worklist agent. */
    private QualifiedAgent globalWorklistAgent;
    /** The ID of the global worklist's UUID. */
    private UUID globalWorklistID;
    /** Reference to the supervisor worklist agent. */
    private QualifiedAgent supervisorWorklistAgent;
    /** Reference to the worklist model factory. */
    private WorklistModelFactory worklistModelFactory;
    /** Reference to the filter factory. */
    private FilterFactory filterFactory;
    /** Reference to the system data formatter factory. */
    private SystemDataFormatterFactory formatterFactory;
    /** List of test preconditions to apply instead of the process instances preconditions. */
    private List<String> preConds;
    /** The test resources and resource instances to apply instead of the worklist item's ones. */
    List<ResourceInstance> resInsts;

    /**
     * Creates a new WorklistManager plug-in.
     *
     * @param configuration   the configuration
     * @param registry        the service registry to work with
     * @throws ConfigurationException if the configuration is not valid
     */
    public AbstractWorklistManager(Configuration configuration, Registry registry) throws ConfigurationException {
        this(configuration, registry, new String[0], new String[0]);
    }

    /**
     * Creates a new WorklistManager plug-in.
     * 
     * @param configuration
     *            the configuration
     * @param registry
     *            the service registry to work with
     * @param startupRequiredServices
     *            the mandatory services that must be contained in the registry when the worklist manager is started for
     *            the first time; attention: the {@link OrgModelManager} is automatically marked as startup required
     * @param runtimeRequiredServices
     *            the mandatory services that must be contained in the registry when the worklist manager is started for
     *            the second or higher time
     * @throws ConfigurationException
     *             if the configuration is not valid
     */
    public AbstractWorklistManager(Configuration configuration, Registry registry, String[] startupRequiredServices,
            String[] runtimeRequiredServices) throws ConfigurationException {
        // OrgModelManager, ExecutionManager and ProcessManager are always added to the
        // startup-required services, whatever the caller passes.
        super(configuration, registry, ArrayTools
                .join(new String[][] { startupRequiredServices, { "OrgModelManager", "ExecutionManager", "ProcessManager" } }),
                runtimeRequiredServices, WorklistManager.class);
        // retrieve config values
        USE_ORDERED_MAILING_WORKLIST = configuration.getBoolean(CONF_USE_ORDERED_MAILING_WORKLIST);
        FALLBACK_WORKLIST_AGENT = configuration.getString(CFG_FALLBACK_WORKLIST_AGENT);
        FALLBACK_WORKLIST_ORGPOSITION_ID = configuration.getInt(CFG_FALLBACK_WORKLIST_ORGPOSITION_ID);
        GLOBAL_WORKLIST_AGENT = configuration.getString(CFG_GLOBAL_WORKLIST_AGENT);
        GLOBAL_WORKLIST_ORGPOSITION_ID = configuration.getInt(CFG_GLOBAL_WORKLIST_ORGPOSITION_ID);
        SUPERVISOR_WORKLIST_AGENT = configuration.getString(CFG_SUPERVISOR_WORKLIST_AGENT);
        SUPERVISOR_WORKLIST_ORGPOSITION_ID = configuration.getInt(CFG_SUPERVISOR_WORKLIST_ORGPOSITION_ID);
        UNASSIGNED_WORKLIST = configuration.getString(CFG_UNASSIGNED_WORKLIST);
        UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES = configuration.getInt(CFG_UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES);
        UPDATE_REQUEST_CORE_THREAD_COUNT = configuration.getInt(CFG_UPDATE_REQUEST_CORE_THREAD_COUNT);
        UPDATE_REQUEST_MAX_THREAD_COUNT = configuration.getInt(CFG_UPDATE_REQUEST_MAX_THREAD_COUNT);
        INCREMENTAL_UPDATE_THRESHOLD = configuration.getInt(CONF_INCREMENTAL_UPDATE_THRESHOLD);
        MAIL_SUBJECT = configuration.getString(AbstractWorklistManager.CFG_MAILNOTIFICATION_SUBJECT);
        MAIL_BODY = configuration.getString(AbstractWorklistManager.CFG_MAILNOTIFICATION_BODY);
        MAIL_ITEM_TEXT = configuration.getString(AbstractWorklistManager.CFG_MAILNOTIFICATION_ITEM_TEXT);
        TEST_MODE = configuration.getBoolean(CFG_TEST_MODE);

        String presentPredicate = configuration.getString(CFG_AGENT_VALID_PREDICATE);
        if (null != presentPredicate && 0 < presentPredicate.length())
        {
            // With a predicate "x" this yields the template "Agent(ID=%s & (x))". The doubled
            // percent survives this format as a single "%s", which isUserKnownInOm later fills
            // with the agent ID.
            PRESENT_PREDICATE = String.format("Agent(ID=%%s & (%s))", presentPredicate.replace("%", "%%"));
        }
        else
        {
            // Without a predicate, an agent is valid merely by being present under its ID in the
            // org model.
            PRESENT_PREDICATE = "Agent(ID=%s)";
        }
        LOGON_TIMEOUT = configuration.getLong(CFG_LOGON_TIMEOUT);
        this.logonDetailsLock = new ReentrantReadWriteLock();
        this.logonDetails = new HashMap<QualifiedAgent, Map<URI[], Long>>();
        this.assessment = new ThreadLocal<Map<QualifiedAgent, Integer>>();
    }

    /** {@inheritDoc} */
    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        super.init(localExportedUris, globalExportedUris);
        this.availabilityManager = new AvailabilityManager(this, "WorklistManager.AvailablilityScheduler");
        SessionToken initSession = createSession();

        this.worklistModelFactory = this.registry.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
        this.filterFactory = this.registry.getModelFactory("FilterFactory", FilterFactory.class);
        this.formatterFactory = this.registry.getModelFactory("SystemDataFormatterFactory", SystemDataFormatterFactory.class);
        this.storage = createStorageFacility(initSession, this.configuration);
        Logger tfLogger = getClassSpecificJulLogger(ObjectOneWorkExecutor.class);
        Adept2ThreadFactory tf = new Adept2ThreadFactory("WorklistManager.UpdateExecutor", 128, tfLogger);
        this.updateExecutor = new ObjectOneWorkExecutor<String>(false, UPDATE_REQUEST_CORE_THREAD_COUNT, UPDATE_REQUEST_MAX_THREAD_COUNT, true, tf);
        this.worklistAdministration = new DefaultWorklistAdministration(this.configuration, this);
        this.worklistNotification = new DefaultWorklistNotification(this.configuration, this);
        this.delegationManager = new DefaultDelegationManager(this.configuration, this);
        this.worklistUpdateManager = new DefaultWorklistUpdateManager(this.configuration, this);

        this.delayedUpdateHandler = new DelayedUpdateHandler("WorklistManager.DelayedTaskExecutor", this.storage.getWorklistStorage(),
                this);
        this.escalationManager = new DefaultEscalationManager(this);
        initSession = createSession();
        this.orgModelManager = this.registry.getServiceOfType(initSession, "OrgModelManager", OrgModelManager.class);

        try
        {
            this.fallbackWorklistAgent = getQualifiedAgentFor(FALLBACK_WORKLIST_AGENT, FALLBACK_WORKLIST_ORGPOSITION_ID);
        }
        catch (OrgModelException e)
        {
            String msg = "An OrgModelException occured while validating the configured agent for the fallback worklist!";
            throw new InternalServiceException(msg, e);
        }
        catch (PolicyResolutionException e)
        {
            String msg = "A PolicyResolutionException occured while validating the configured agent for the fallback worklist!";
            throw new InternalServiceException(msg, e);
        }
        catch (DataSourceException e)
        {
            String msg = "A DataSourceException occured while validating the configured agent for the fallback worklist!";
            throw new InternalServiceException(msg, e);
        }
        try
        {
            this.globalWorklistAgent = getQualifiedAgentFor(GLOBAL_WORKLIST_AGENT, GLOBAL_WORKLIST_ORGPOSITION_ID);
        }
        catch (OrgModelException e)
        {
            String msg = "An OrgModelException occured while validating the configured agent for the global worklist!";
            throw new InternalServiceException(msg, e);
        }
        catch (PolicyResolutionException e)
        {
            String msg = "A PolicyResolutionException occured while validating the configured agent for the global worklist!";
            throw new InternalServiceException(msg, e);
        }
        catch (DataSourceException e)
        {
            String msg = "A DataSourceException occured while validating the configured agent for the global worklist!";
            throw new InternalServiceException(msg, e);
        }
        try
        {
            // The global worklist is created eagerly, so getGlobalWorklistID is set for everything
            // after init.
            this.globalWorklistID = createWorklistForAgent(this.globalWorklistAgent);
        }
        catch (DataSourceException ex)
        {
            throw new InternalServiceException("Could not create Global Worklist!", ex);
        }
        try
        {
            this.supervisorWorklistAgent = getQualifiedAgentFor(SUPERVISOR_WORKLIST_AGENT,
                    SUPERVISOR_WORKLIST_ORGPOSITION_ID);
        }
        catch (OrgModelException e)
        {
            String msg = "An OrgModelException occured while validating the configured agent for the Supervisor worklist!";
            throw new InternalServiceException(msg, e);
        }
        catch (PolicyResolutionException e)
        {
            String msg = "A PolicyResolutionException occured while validating the configured agent for the Supervisor worklist!";
            throw new InternalServiceException(msg, e);
        }
        catch (DataSourceException e)
        {
            String msg = "A DataSourceException occured while validating the configured agent for the Supervisor worklist!";
            throw new InternalServiceException(msg, e);
        }

        if (null != UNASSIGNED_WORKLIST && 0 < UNASSIGNED_WORKLIST.length())
        {
            try
            {
                Set<QualifiedAgent> resolvePolicy = getOrgModelManager().getPolicyResolution().resolvePolicy(initSession,
                        UNASSIGNED_WORKLIST);

                // An empty result for the configured policy fails startup rather than failing
                // later at escalation time.
                if (0 == resolvePolicy.size())
                {
                    String msg = "The org policy '%s' of the configuration field '%s' must yield at least one result.";
                    msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                    throw new InternalServiceException(msg);
                }
            }
            catch (PolicyResolutionException ex)
            {
                String msg = "The org policy '%s' of the configuration field '%s' could not be resolved.";
                msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                throw new InternalServiceException(msg, ex);
            }
            catch (DataSourceException ex)
            {
                String msg = "The org policy '%s' of the configuration field '%s' could not be resolved.";
                msg = String.format(msg, UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                throw new InternalServiceException(msg, ex);
            }
        }
        this.worklistAdministration.init();
        this.worklistNotification.init();
        // Fixed preconditions and resource instances used for test purposes;
        // getDistributionRecipients passes them to assessing handlers instead of the item's own
        // data.
        this.preConds = new ArrayList<String>(2);
        this.preConds.add("pdgm:sensorValue('fillingMachine', 'SterilisationTemp') < 30");
        this.preConds.add("pdgm:sensorValue('fillingMachine', 'LabellingTemp') < 20");
        ResourceModelFactory rmf = registry.getModelFactory("ResourceModelFactory", ResourceModelFactory.class);
        this.resInsts = createTestResInsts(rmf);
    }

    /**
     * Returns the SAR for the then given QualifiedAgent.
     *
     * @param qa the Qualified Agent
     * @return the SAR
     */
    public String getSarForAgent(QualifiedAgent qa)
    {
        String ret = "OrgPosition(id=%s).getAgents(id=%s)";
        return String.format(ret, qa.getOrgPositionID(), qa.getAgentID());
    }

    /** Returns a QualifiedAgent according to the given agent and position information. */
    private QualifiedAgent getQualifiedAgentFor(String agentName, long orgPositionID)
            throws PolicyResolutionException, OrgModelException, DataSourceException
    {
        String initiatorPolicy = String.format("OrgPosition(id=%s).getAgents(userName='%s')", orgPositionID, agentName);
        SessionToken session = createSession();
        Set<QualifiedAgent> resolvePolicy = getOrgModelManager().getPolicyResolution().resolvePolicy(session, initiatorPolicy);

        if (0 == resolvePolicy.size())
        {
            String msg = "Agent name, Org. Position ID and/or their relation does not exist!";
            throw new OrgModelException(msg);
        }
        // If several agents match, an arbitrary one of the set is used.
        return resolvePolicy.iterator().next();
    }

    /** Creates a storage facility for worklists and worklist items. */
    protected abstract WorklistManagerStorage createStorageFacility(SessionToken session, Configuration configuration)
            throws ConfigurationException, ServiceNotKnownException;

    /** {@inheritDoc} */
    @Override
    public void start() throws AbortServiceException {
        super.start();
        SessionToken startSession = createSession();
        this.executionManager = this.registry.<ExecutionManager> getServiceOfType(startSession, "ExecutionManager",
                ExecutionManager.class);
        WorklistInteraction worklistInteraction = this.executionManager.getWorklistInteraction();
        this.worklistNotification.start();
        worklistInteraction.addWorklistManager(startSession, this.worklistNotification);
        this.worklistAdministration.start();
        // Logging on at start creates the worklist of the start session's agent. Logging off right
        // after removes the logon entry but keeps the worklist.
        logon(startSession);
        logoff(startSession);
    }

    /** {@inheritDoc} */
    @Override
    public void shutdown(boolean emergency) {
        // Active sessions are awaited before components are stopped, so running calls do not meet
        // released services.
        super.awaitActiveSessions(emergency);

        SessionToken shutdownSession = createSession();
        if (null != this.executionManager)
        {
            // Detached first so the execution manager stops sending notifications before the
            // notification component shuts down.
            this.executionManager.getWorklistInteraction().removeWorklistManager(shutdownSession, this.worklistNotification);
        }
        this.worklistNotification.shutdown(emergency);
        this.delayedUpdateHandler.shutdown();
        this.updateExecutor.shutdownNow();

        try
        {
            // shutdownNow interrupts running updates, which makes them stop retrying. At most 20
            // seconds are then waited.
            if (!this.updateExecutor.awaitTermination(20_000, TimeUnit.MILLISECONDS))
            {
                this.logger.warning("Scheduler didn't terminate in time.");
            }
        }
        catch (InterruptedException e)
        {
            // we have a timeout; exception not required
        }
        this.escalationManager.shutdown();
        this.availabilityManager.shutdown(emergency);
        this.worklistAdministration.shutdown(emergency);
        super.shutdown(emergency);
        // References are cleared only after all components that use them have stopped.
        this.orgModelManager = null;
        this.executionManager = null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean sessionHasOneCapability(SessionToken session, String... capabilities) {
        return super.sessionHasOneCapability(session, capabilities);
    }

    /** {@inheritDoc} */
    @Override
    public boolean sessionHasAllCapabilities(SessionToken session, String... capabilities) {
        return super.sessionHasAllCapabilities(session, capabilities);
    }

    /** {@inheritDoc} */
    @Override
    public UUID logon(SessionToken session) {
        sessionActive(session);
        try
        {
            QualifiedAgent qa = getTopLevelAgent(session);
            URI[] comp = session.getCallingComponent();
            UUID ret = createWorklistForAgent(qa);
            logonDetailsLock.writeLock().lock();
            try
            {
                Map<URI[], Long> map;
                if (!logonDetails.containsKey(qa))
                {
                    map = new HashMap<URI[], Long>();
                    logonDetails.put(qa, map);
                }
                else
                {
                    map = logonDetails.get(qa);
                }
                // URI[] keys hash by identity, so an equal array from a new call would become a
                // second entry. The scan reuses the stored key instance so one component keeps
                // exactly one logon timestamp.
                for (Map.Entry<URI[], Long> entry : map.entrySet())
                {
                    if (Arrays.equals(comp, entry.getKey()))
                    {
                        comp = entry.getKey();
                        break;
                    }
                }
                // Overwrites the timestamp of the reused key, so a repeated logon refreshes rather
                // than duplicates.
                map.put(comp, System.currentTimeMillis());
                return ret;
            }
            finally
            {
                logonDetailsLock.writeLock().unlock();
            }
        }
        catch (DataSourceException e)
        {
            throw new de.bellero.adept2.base.service.InternalServiceException("Could not logon Agent!", e);
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void logoff(SessionToken session) {
        sessionActive(session);
        try
        {
            QualifiedAgent qa = getTopLevelAgent(session);
            URI[] comp = session.getCallingComponent();
            logonDetailsLock.writeLock().lock();
            try
            {
                if (logonDetails.containsKey(qa))
                {
                    Map<URI[], Long> map = logonDetails.get(qa);
                    Iterator<Map.Entry<URI[], Long>> it = map.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Map.Entry<URI[], Long> entry = it.next();
                        // Arrays.equals is needed because the stored key is a different array
                        // instance than the one from this call.
                        if (Arrays.equals(comp, entry.getKey()))
                        {
                            it.remove();
                        }
                    }
                    // Dropping an empty map keeps getLogonDetails returning null for agents with
                    // no logons left.
                    if (map.isEmpty())
                    {
                        logonDetails.remove(qa);
                    }
                }
            }
            finally
            {
                logonDetailsLock.writeLock().unlock();
            }
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getWorklistConfiguration(SessionToken session, UUID worklistID) {
        sessionActive(session);
        Map<String, String> result;
        try
        {
            result = getWorklistStorage().getWorklistConfiguration(worklistID);
        }
        catch (DataSourceException e)
        {
            logger.log(Level.SEVERE, "DataSource Exception while accessing Worklist Configuration", e);
            throw new de.bellero.adept2.base.service.InternalServiceException("DataSource Exception while accessing Worklist Configuration", e);
        }
        finally
        {
            sessionFinished(session);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void setWorklistConfiguration(SessionToken session, UUID worklistID, Map<String, String> worklistConfiguration) {
        sessionActive(session);
        try
        {
            getWorklistStorage().setWorklistConfiguration(worklistID, worklistConfiguration);
        }
        catch (DataSourceException e)
        {
            logger.log(Level.SEVERE, "DataSource Exception while accessing Worklist Configuration", e);
            throw new de.bellero.adept2.base.service.InternalServiceException("DataSource Exception while accessing Worklist Configuration", e);
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /** {@inheritDoc} */
    @Override
    public WorklistAdministration getAdministration() {
        return this.worklistAdministration;
    }

    /** {@inheritDoc} */
    @Override
    public DelegationManager getDelegationManager() {
        return this.delegationManager;
    }

    /** {@inheritDoc} */
    @Override
    public URI[] getOrgModelManager(SessionToken session) {
        sessionActive(session);
        try
        {
            return getOrgModelManager().getURIs();
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /** {@inheritDoc} */
    @Override
    public DefaultWorklistUpdateManager getWorklistUpdateManager() {
        return this.worklistUpdateManager;
    }

    /**
     * Returns the organisational model manager used by this implementation.
     *
     * @return the organisational model manager
     */
    protected OrgModelManager getOrgModelManager() {
        return this.orgModelManager;
    }

    /**
     * Returns the worklist manager storage facility of this worklist manager.
     *
     * @return the worklist manager storage facility of this worklist manager
     */
    protected WorklistManagerStorage getWorklistManagerStorage() {
        return this.storage;
    }

    /**
     * Returns the worklist storage facility of this worklist manager.
     *
     * @return the worklist storage facility of this worklist manager
     */
    protected WorklistStorage getWorklistStorage() {
        return this.storage.getWorklistStorage();
    }

    /** @see de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage. */
    public WorklistItemStorage getWorklistItemStorage() {
        return this.storage.getWorklistItemStorage();
    }

    /**
     * Returns the Session Factory.
     *
     * @return the session factory
     */
    @Override
    public SessionFactory getSessionFactory() {
        return super.getSessionFactory();
    }

    /**
     * Returns the Delayed Update Handler.
     *
     * @return the Delayed Update Handler
     */
    protected DelayedUpdateHandler getDelayedUpdateHandler() {
        return delayedUpdateHandler;
    }

    /**
     * Returns the Escalation Manager.
     *
     * @return the escalation manager
     */
    protected EscalationManager getEscalationManager() {
        return escalationManager;
    }

    /**
     * Returns the Availability Manager.
     *
     * @return the availability manager
     */
    public AvailabilityManager getAvailabilityManager() {
        return availabilityManager;
    }

    /**
     * Returns the Instance Manager.
     *
     * @param session a session
     * @return the instance manager
     */
    public InstanceManager getInstanceManager(SessionToken session) {
        return getProcessManager(session).getInstanceManager();
    }

    /**
     * Return the Process Manager.
     *
     * @param session a session
     * @return the processManager
     */
    protected ProcessManager getProcessManager(SessionToken session) {
        super.sessionActive(session);
        try
        {
            return this.registry.<ProcessManager> getServiceOfType(session, "ProcessManager", ProcessManager.class);
        }
        catch (ServiceNotKnownException snke)
        {
            throw new RTServiceNotKnownException(snke);
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    protected SessionToken getSessionToken() {
        return getSessionFactory().getSessionToken(getURIs());
    }

    /**
     * Returns the ID of the global worklist.
     *
     * @return the ID of the global worklist
     */
    protected UUID getGlobalWorklistID() {
        return this.globalWorklistID;
    }

    /**
     * Create a Worklist for the given Agent.
     *
     * @param qa the qualified agent
     * @return the id of the worklist
     * @throws DataSourceException if the data source encounters an error
     */
    protected UUID createWorklistForAgent(QualifiedAgent qa) throws DataSourceException {
        UUID ret = getWorklistStorage().getWorklistID(qa);
        if (null == ret)
        {
            long revision = 0l;
            Map<String, String> userAttributes = new HashMap<String, String>();
            InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().createInternalWorklist(qa, revision, userAttributes);
            ret = worklist.getID();
            String msg = "Created worklist '%s' for agent '%s'.";
            msg = String.format(msg, ret, qa);
            logger.fine(msg);
        }
        else
        {
            String msg = "Reusing worklist '%s' for agent '%s'.";
            msg = String.format(msg, ret, qa);
            logger.fine(msg);
        }
        return ret;
    }

    /**
     * Retrieve the Worklist Id for the given Agent. This method will only return Worklist IDs for existing Worklists
     * stored in the data source or for Agents that are included in the orgainsational model.
     *
     * @param qa the qualified agent
     * @return the id of the worklist
     * @throws DataSourceException if the data source encounters an error
     */
    protected UUID getWorklistID(QualifiedAgent qa) throws DataSourceException {
        UUID worklistID = getWorklistStorage().getWorklistID(qa);
        if (null == worklistID)
        {
            if (isUserKnownInOm(qa))
            {
                // this means if the user is not in the OM this method will not create a worklist but rather return null!
                return createWorklistForAgent(qa);
            }
        }
        return worklistID;
    }

    /**
     * Returns whether the worklist item of the given activity is on the worklist of the given agent.
     *
     * @param session  a session
     * @param activity the activity of the worklist item
     * @param agent    the agent whose worklist is checked
     * @return whether the item is on the worklist of the agent
     */
    protected boolean isOnWorklist(SessionToken session, EBPInstanceReference activity, QualifiedAgent agent) {
        sessionActive(session);
        try
        {
            boolean ret = false;
            WorklistItemStorage is = getWorklistItemStorage();
            UUID itemId = is.getInternalWorklistItemID(activity);
            if (null != itemId)
            {
                InternalWorklistItem item = is.getInternalWorklistItemReadonly(itemId);
                UUID[] wlIds = item.getWorklistIDs();
                WorklistStorage ws = getWorklistStorage();
                UUID wlId = ws.getWorklistID(agent);
                ret = ArrayTools.contains(wlIds, wlId);
            }
            return ret;
        }
        catch (DataSourceException dse)
        {
            throw new de.bellero.adept2.base.service.InternalServiceException("Could not retrieve worklist or item due to a DataSourceException", dse);
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /**
     * This method implements the worklist notification update changes are send to the client worklists of the given
     * internal worklist in asynchronous mode.
     *
     * @param worklist
     *            the internal worklist from which the client worklists shall be updated
     */
    public void asyncNotifyClientsAboutUpdate(InternalWorklist<InternalWorklistItem> worklist) {
        // Only client worklists currently registered as updateable are notified; none registered
        // means nothing is scheduled.
        logger.finer(String.format("Notifying client of worklist %s about updates", worklist.getID()));

        Map<Long, ClientWorklist> updateableClientWorklists = worklist.getUpdateableClientWorklists();
        if (updateableClientWorklists.size() > 0)
        {
            for (Map.Entry<Long, ClientWorklist> clientWorklist : updateableClientWorklists.entrySet())
            {
                Long clientWorklistId = clientWorklist.getKey();
                ClientWorklistUpdateRunnable updateRunnable = new ClientWorklistUpdateRunnable(worklist, clientWorklist.getValue());
                try
                {
                    // The key pairs internal and client worklist IDs, e.g. "<uuid>_7", so all
                    // updates for one client worklist are submitted under the same key.
                    String wlUpdateId = String.format("%s_%s", worklist.getID(), clientWorklistId);
                    updateExecutor.execute(wlUpdateId, updateRunnable);
                }
                catch (RejectedExecutionException e)
                {
                    logger.log(Level.SEVERE, "Update Executor Rejected new Update!\n"
                            + "Please have a look at the Update Request Configuration (e.g. increase UpdateRequestMaxThreadCount)", e);
                }
            }
        }
    }

    /**
     * Sends the update changes of the given internal worklist to the given client worklist in asynchronous mode.
     *
     * @param worklist
     *            the internal worklist from which the client worklist shall be updated
     * @param clientWorklist
     *            the client worklist to be updated
     */
    public void asyncNotifyClientAboutUpdate(InternalWorklist<InternalWorklistItem> worklist, ClientWorklist clientWorklist) {
        ClientWorklistUpdateRunnable updateRunnable = new ClientWorklistUpdateRunnable(worklist, clientWorklist);
        try
        {
            String wlUpdateId = String.format("%s_%s", worklist.getID(), clientWorklist.getClientWorklistId());
            updateExecutor.execute(wlUpdateId, updateRunnable);
        }
        catch (RejectedExecutionException e)
        {
            logger.log(Level.SEVERE, "Update Executor Rejected new Update!\n"
                    + "Please have a look at the Update Request Configuration (e.g. increase UpdateRequestMaxThreadCount)", e);
        }
    }

    /**
     * Notifies the clients of the global worklist (if requested) and updates the given item and its group on the global
     * worklist.
     *
     * @param session     a session
     * @param item        the changed item
     * @param forceUpdate whether the item is to be marked as changed during the notification
     * @param notify      whether the clients of the global worklist should be notified
     * @throws DataSourceException if a data source exception occurs
     * @throws LockException       if a lock exception occurs
     */
    protected void updateAndNotifyGlobalWorklist(SessionToken session, InternalWorklistItem item, boolean forceUpdate, boolean notify)
            throws DataSourceException, LockException
    {
        UUID gwlId = getGlobalWorklistID();
        InternalWorklist<InternalWorklistItem> globalWorklist = getWorklistStorage().getInternalWorklistReadonly(gwlId);
        if (forceUpdate)
        {
            // The marker attribute makes the item count as changed while clients build their
            // updates. It is removed in the finally block whether or not notifying succeeded.
            item.setUserAttributeValue("arflow.WorklistItemChanged", Boolean.TRUE.toString());
        }
        try
        {
            if (notify)
            {
                asyncNotifyClientsAboutUpdate(globalWorklist);
            }
        }
        finally
        {
            if (forceUpdate)
            {
                // Reading the changed properties with true resets change tracking, so removing the
                // marker itself is not recorded as a change.
                item.removeUserAttributeValue("arflow.WorklistItemChanged");
                ((PropertyTracker) item).getChangedProperties(true);
            }
        }
        // Runs after the notification is scheduled; the item's own about-to-be-suppressed flag
        // decides whether it is suppressed on the global worklist.
        updateItemAndGroup(session, item, item.isAboutToBeSuppressed(), gwlId);
    }

    /**
     * Updates the given item on all of its worklists and notifies their clients, if requested.
     *
     * @param item        the changed item
     * @param forceUpdate whether the item is to be marked as changed during the update
     * @param notify      whether the clients of the worklists should be notified
     * @throws DataSourceException if a data source exception occurs
     */
    protected void notifyWorklistsAboutUpdate(InternalWorklistItem item, boolean forceUpdate, boolean notify)
            throws DataSourceException
    {
        if (forceUpdate)
        {
            item.setUserAttributeValue("arflow.WorklistItemChanged", Boolean.TRUE.toString());
        }
        try
        {
            if (this.logger.isLoggable(Level.FINER))
            {
                this.logger.finer(String.format("Notifying worklist of item %s", item.getID()));
            }
            for (UUID worklistID : item.getWorklistIDs())
            {
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistID);
                // A worklist may have been deleted while the item still references it; such IDs
                // are skipped rather than failing the whole loop.
                if (null != worklist)
                {
                    worklist.updateWorklistItem(item);
                    if (notify)
                    {
                        asyncNotifyClientsAboutUpdate(worklist);
                    }
                }
                else if (this.logger.isLoggable(Level.WARNING))
                {
                    String msg = "Trying to notify worklists about update of worklist item '%s'. "
                            + "It should be on worklist '%s' but this does not exist any more. "
                            + "The corresponding agent of this worklist is not in the organisational model. "
                            + "Ignoring notification.";
                    msg = String.format(msg, item, worklistID);
                    this.logger.warning(msg);
                }
            }
        }
        finally
        {
            if (forceUpdate)
            {
                item.removeUserAttributeValue("arflow.WorklistItemChanged");
                ((PropertyTracker) item).getChangedProperties(true);
            }
        }
    }

    /**
     * This Runnable is used to run the client worklist updates in a ThreadPool
     */
    private class ClientWorklistUpdateRunnable implements Runnable
    {
        private final InternalWorklist<InternalWorklistItem> worklist;
        private final ClientWorklist clientWorklist;

        public ClientWorklistUpdateRunnable(InternalWorklist<InternalWorklistItem> worklist, ClientWorklist clientWorklist)
        {
            this.worklist = worklist;
            this.clientWorklist = clientWorklist;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            notifyClientAboutUpdate(worklist, clientWorklist, clientWorklist.getClientWorklistId());
        }
    }

    /**
     * This method implements the worklist notification update changes are send to the client worklist
     *
     * @param worklist
     *            the internal worklist from which the client worklist shall be updated
     * @param clientWorklist
     *            the client worklist to be updated
     * @param clientWorklistID
     *            the worklist ID of the given client worklist
     */
    protected void notifyClientAboutUpdate(InternalWorklist<InternalWorklistItem> worklist, ClientWorklist clientWorklist,
            long clientWorklistID) {
        try
        {
            int connectionRetry = 0;
            boolean retryConnection;
            do
            {
                try
                {
                    notifyClientAboutUpdate(worklist, clientWorklist);
                    retryConnection = false;
                }
                catch (ServiceConnectionException e)
                {
                    // An interrupt here means shutdownNow is running, so the update is abandoned
                    // instead of retried.
                    if (Thread.currentThread().isInterrupted())
                    {
                        String msg = "Aborting client worklist update. Reason: Shutting Down!";
                        logger.log(Level.INFO, msg);
                        retryConnection = false;
                    }
                    else if (this.UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES > connectionRetry)
                    {
                        // Retries only while the client worklist is still registered; if it was
                        // removed meanwhile, retrying is pointless.
                        retryConnection = worklist.getUpdateableClientWorklists().containsKey(clientWorklistID);
                        if (retryConnection)
                        {
                            connectionRetry++;
                            String msg = "Couldn't update the Client Worklist because the connection failed. %d retries left.";
                            msg = String.format(msg, this.UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES - connectionRetry);
                            logger.log(Level.INFO, msg, e);
                        }
                    }
                    else
                    {
                        // After the last retry the client worklist is deregistered so later
                        // updates stop targeting it.
                        String msg = "Removing client worklist after %d retries!";
                        msg = String.format(msg, this.UPDATE_REQUEST_MAXIMUM_CONNECTION_RETRIES);
                        logger.log(Level.INFO, msg, e);
                        SessionToken session = getSessionFactory().getSessionToken(getURIs());
                        try
                        {
                            clientWorklistTimedOut(session, worklist.getID(), clientWorklistID);
                        }
                        catch (DataSourceException e1)
                        {
                            msg = "Could not remove dead worklist due to DataSourceException.";
                            logger.log(Level.WARNING, msg, e1);
                        }
                        catch (LockException e1)
                        {
                            msg = "Could not remove dead worklist due to LockException.";
                            logger.log(Level.WARNING, msg, e1);
                        }
                        retryConnection = false;
                    }
                }
            } while (retryConnection);
        }
        catch (IllegalStateException e)
        {
            String msg = "Couldn't update the Client Worklist because the Update was outdated!";
            logger.log(Level.INFO, msg, e);
        }
        catch (IllegalArgumentException e)
        {
            String msg = "Couldn't update Client Worklist '%s' because it does not belong to the Internal Worklist '%s'.";
            msg = String.format(msg, clientWorklistID, worklist.getID());
            logger.log(Level.SEVERE, msg, e);
        }
    }

    /**
     * Pushes an update to a Client Worklist.
     *
     * @param worklist
     *            the worklist to update
     * @param update
     *            the update to push to the worklist
     */
    protected void applyUpdate(ClientWorklist worklist, WorklistUpdate update) {
        // A negative per-worklist threshold falls back to the service-wide
        // INCREMENTAL_UPDATE_THRESHOLD.
        int iut = worklist.getWorklistUpdateConfiguration().getIncrementalUpdateThreshold();
        if (0 > iut)
        {
            iut = INCREMENTAL_UPDATE_THRESHOLD;
        }
        // Size at or above the threshold selects incremental mode. For example, with threshold
        // 100, an update of 150 entries is sent incrementally and one of 40 as a whole. A
        // threshold of 0 always selects incremental.
        if (iut <= update.getAll().size())
        {
            IncrementalWorklistUpdate incUpdate;
            if (update instanceof IncrementalWorklistUpdate)
            {
                incUpdate = (IncrementalWorklistUpdate) update;
            }
            else
            {
                incUpdate = worklistModelFactory.createWorklistUpdateIncrementally(update);
            }
            try
            {
                worklist.updateWorklistIncrementally(incUpdate.getWorklistID(), incUpdate.getSourceRevision(), incUpdate.getTargetRevision(),
                        incUpdate.getMaxPriority(), incUpdate);
            }
            catch (WorklistUpdateFailedException wufe)
            {
                String msg = "Updating client worklist '%s' failed at client-side.";
                msg = String.format(msg, worklist.getID());
                logger.log(Level.WARNING, msg, wufe);
            }
        }
        else
        {
            try
            {
                worklist.updateWorklist(update);
            }
            catch (WorklistUpdateFailedException wufe)
            {
                String msg = "Updating client worklist '%s' failed at client-side.";
                msg = String.format(msg, worklist.getID());
                logger.log(Level.WARNING, msg, wufe);
            }
        }
    }

    /**
     * Removes the given client worklist from its corresponding internal worklist
     *
     * @param session            a session
     * @param worklistID         the worklist ID of the given client worklist
     * @param clientWorklistID   the client worklist ID of the client worklist
     * @throws DataSourceException if a data source exception occurs
     * @throws LockException       if a lock exception occurs
     */
    protected void clientWorklistTimedOut(SessionToken session, UUID worklistID, long clientWorklistID)
            throws DataSourceException, LockException {
        sessionActive(session);
        try
        {
            InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getAndLockInternalWorklist(session, worklistID);
            if (null != worklist)
            {
                try
                {
                    worklist.removeUpdateableClientWorklist(clientWorklistID);
                    getWorklistStorage().updateInternalWorklist(session, worklist);
                }
                finally
                {
                    getWorklistStorage().unlockInternalWorklist(session, worklistID);
                }
            }
            else if (logger.isLoggable(Level.WARNING))
            {
                String msg = "Client worklist '%s' timed out. "
                        + "Removing it from updates failed since the corresponding internal worklist '%s' does no longer exist. "
                        + "Ignoring removal.";
                msg = String.format(msg, clientWorklistID, worklistID);
                logger.warning(msg);
            }
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /**
     * This method implements the worklist notification update changes are send to the client worklist
     *
     * @param worklist
     *            the internal worklist from which the client worklist shall be updated
     * @param clientWorklist
     *            the client worklist to be updated
     */
    protected void notifyClientAboutUpdate(InternalWorklist<InternalWorklistItem> worklist, ClientWorklist clientWorklist) {
        UUID cwID = clientWorklist.getID();
        WorklistRevision intRev = worklist.getRevision();
        WorklistRevision cwRev = clientWorklist.getRevision();
        if (logger.isLoggable(Level.FINE))
        {
            String msg = "Sending update from internal worklist '%1$s' (revision %2$,d init date: %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS.%3$tL) "
                    + "to client worklist '%4s' (revision %5$,d).";
            msg = String.format(msg, worklist.getID(), intRev.getUpdateCount(), intRev.getInitialisationDate(), cwID, cwRev.getUpdateCount());
            logger.fine(msg);
        }
        int tries = 0;
        boolean retryUpdate;
        WorklistUpdateConfiguration wuc = clientWorklist.getWorklistUpdateConfiguration();
        int updateModeThreshold = wuc.getUpdateModeThreshold();
        do
        {
            intRev = worklist.getRevision();
            cwRev = clientWorklist.getRevision();
            long srcUpdtCnt = 0;
            // A differing initialisation date means the client's update count belongs to another
            // incarnation of the worklist. Counting from 0 then forces a complete update.
            if (intRev.getInitialisationDate() == cwRev.getInitialisationDate())
            {
                srcUpdtCnt = cwRev.getUpdateCount();
            }
            WorklistUpdate updates = worklist.getUpdates(srcUpdtCnt, wuc.getWorklistFilter());
            // An empty delta is skipped only when it is relative to a real revision. An update
            // from 0 is always sent, even if empty, so the client learns the current state.
            if (0 == updates.getAll().size() && 0 != updates.getSourceRevision().getUpdateCount())
            {
                /* no changes for this update */
                retryUpdate = false;
                logger.finer(String.format("Updates from internal worklist '%s' to client worklist '%s' was empty. Skipping it.", worklist.getID(),
                        cwID));
            }
            else
            {
                int maxPriority = updates.getMaxPriority();
                logger.finest(String.format("Maximum priority of updates from internal worklist '%s' to client worklist '%s' is %d, the threshold is %d.",
                        worklist.getID(), cwID, maxPriority, updateModeThreshold));
                // Priorities below the threshold are not pushed here at all; the client has to
                // pull them.
                if (maxPriority >= updateModeThreshold)
                {
                    long interval = wuc.getUpdateInterval(maxPriority);
                    // Interval 0 means push immediately. Any pending delayed push is cancelled
                    // first so the client does not get the same changes twice.
                    if (interval == 0)
                    {
                        try
                        {
                            if (logger.isLoggable(Level.INFO))
                            {
                                logger.info("Pushing update to Worklist");
                            }
                            delayedUpdateHandler.cancelUpdate(clientWorklist);
                            applyUpdate(clientWorklist, updates);
                            retryUpdate = false;
                        }
                        catch (IllegalStateException e)
                        {
                            /* another change occured between building the update and applying the update: */
                            if (logger.isLoggable(Level.INFO))
                            {
                                String msg = "Could not update the client worklist because the update was outdated!";
                                logger.log(Level.INFO, msg, e);
                            }
                            intRev = worklist.getRevision();
                            cwRev = clientWorklist.getRevision();
                            if (Thread.currentThread().isInterrupted())
                            {
                                if (logger.isLoggable(Level.INFO))
                                {
                                    String msg = "Aborting client worklist update. Reason: Shutting down!";
                                    logger.info(msg);
                                }
                                retryUpdate = false;
                            }
                            else if (intRev.getInitialisationDate() != cwRev.getInitialisationDate() || cwRev.getUpdateCount() < updates.getTargetRevision())
                            {
                                // if the revisions do not match or the revision of the client is still before changes being applied, do a retry
                                if (5 > tries++)
                                {
                                    /* there is still something to be sent to the client worklist */
                                    retryUpdate = true;
                                }
                                else
                                {
                                    throw e;
                                }
                            }
                            else
                            {
                                retryUpdate = false;
                            }
                        }
                    }
                    else if (interval < 0)
                    {
                        logger.log(Level.WARNING, String.format("WorklistUpdateConfiguration indicates PUSH for Priority '%d' "
                                + "but the update intervall indicates PULL. Assuming PULL for now. Please check the Configuration!", maxPriority));
                        retryUpdate = false;
                    }
                    else
                    {
                        logger.info(String.format("Delaying update for %d ms.", interval));
                        delayedUpdateHandler.scheduleUpdate(interval, clientWorklist);
                        retryUpdate = false;
                    }
                }
                else
                {
                    retryUpdate = false;
                }
            }
        } while (retryUpdate);
    }

    /**
     * This method implements the default Staff Assignment according to the default implementations. This method
     * retrieves all the interested agents from the org model manager regarding to the given staff assignment rule and
     * determines the recipients via the distribution handling procedure, after which the worklist item is added to the
     * corresponding internal worklists. Further the client worklists are updated accordingly.
     *
     * @param session the session token
     * @param worklistItem      the new worklist item.
     * @param staffAssignmentRule the staff assignment rule to be distributed.
     * @param notify whether the update should be notified
     *
     * @throws DataSourceException  if a data source exception occurs
     * @throws LockException        if a lock exception occurs
     * @throws InvalidWorklistItemStateException
     */
    protected void distribute(SessionToken session, InternalWorklistItem worklistItem, String staffAssignmentRule, boolean notify)
            throws DataSourceException, LockException, InvalidWorklistItemStateException {
        // if there is an imported assessment available, use it
        Map<QualifiedAgent, Integer> ass = assessment.get();
        // The thread-local assessment is set by getDistributionRecipients and read by
        // addItemToWorklist on the same thread.
        Set<QualifiedAgent> distributionAgents;
        try
        {
            // If no assessment was imported, the SAR is resolved here. Any assessment created
            // during this call is cleared in the finally block.
            if (null == ass)
            {
                // resolve the staff assignment rule to determine the possible recipients
                Set<QualifiedAgent> possibleAgents;
                try
                {
                    possibleAgents = OrgModelTools.resolveStaffAssignmentRule(createChildSession(session), getOrgModelManager(), staffAssignmentRule, this.logger);
                }
                catch (DataSourceException e)
                {
                    String msg;
                    if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference)
                    {
                        ADEPT2EBPReference ebpRef = (ADEPT2EBPReference) worklistItem.getActivityReference();
                        msg = "A DataSourceException occured while trying to resolve the Staff Assignment Rule at node #%d in instance '%s'!";
                        msg = String.format(msg, ebpRef.getNodeID(), ebpRef.getInstanceID());
                    }
                    else
                    {
                        msg = "A DataSourceException occured while trying to resolve a Staff Assignment Rule!";
                    }
                    this.logger.log(Level.SEVERE, msg, e);
                    msg = "The staff assignment rule of this worklist item could not be resolved.\n\n%s";
                    msg = String.format(msg, StackTraceTools.stackTraceToString(e));
                    this.worklistNotification.distributeToGlobalWorklist(createChildSession(session), worklistItem);
                    escalateToInstanceSupervisor(createChildSession(session), worklistItem, msg);
                    // On resolution failure the item goes to the global worklist and is escalated;
                    // it is not distributed normally.
                    return;

                }
                catch (PolicyResolutionException e)
                {
                    // In test mode a blank SAR only logs at INFO, but the item is still put on the
                    // global worklist and escalated below.
                    if (this.TEST_MODE && 0 == staffAssignmentRule.trim().length())
                    {
                        String msg;
                        if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference)
                        {
                            ADEPT2EBPReference ebpRef = (ADEPT2EBPReference) worklistItem.getActivityReference();
                            msg = "Ignoring blank Staff Assignment Rule at node #%d in instance '%s'.";
                            msg = String.format(msg, ebpRef.getNodeID(), ebpRef.getInstanceID());
                        }
                        else
                        {
                            msg = "Ignoring blank Staff Assignment Rule.";
                        }
                        this.logger.info(msg);
                    }
                    else
                    {
                        // Outside test mode an unresolvable SAR is SEVERE; in test mode it is only
                        // INFO.
                        Level level = this.TEST_MODE ? Level.INFO : Level.SEVERE;
                        String msg;
                        if (worklistItem.getActivityReference() instanceof ADEPT2EBPReference)
                        {
                            ADEPT2EBPReference ebpRef = (ADEPT2EBPReference) worklistItem.getActivityReference();
                            msg = "The Staff Assignment Rule of node #%d in instance '%s' was not resolvable!";
                            msg = String.format(msg, ebpRef.getNodeID(), ebpRef.getInstanceID());
                        }
                        else
                        {
                            msg = "Encountered a Staff Assignment Rule that was not resolvable!";
                        }
                        this.logger.log(level, msg, e);
                    }
                    String msg = "The staff assignment rule of this worklist item could not be resolved.\n\n%s";
                    msg = String.format(msg, StackTraceTools.stackTraceToString(e));
                    this.worklistNotification.distributeToGlobalWorklist(createChildSession(session), worklistItem);

                    escalateToInstanceSupervisor(createChildSession(session), worklistItem, msg);
                    return;
                }
                // determine the base recipients of the item
                distributionAgents = getDistributionRecipients(createChildSession(session), worklistItem, possibleAgents);
            }
            else
            {
                // An imported assessment replaces SAR resolution; its keys are the recipients.
                distributionAgents = assessment.get().keySet();
            }
            distributeToWorklists(createChildSession(session), worklistItem, distributionAgents, notify);
        }
        finally
        {
            // Only an assessment set during this call is removed. An imported one stays for the
            // caller that set it.
            if (null == ass)
            {
                assessment.remove();
            }
        }
    }

    /**
     * Computes and returns the recipients of the given item.
     *
     * @param session        a session
     * @param worklistItem   the item to distribute
     * @param possibleAgents the possible recipients based on the SAR of the item
     * @return the determined set of agents the item should be distributed to
     * @throws DataSourceException
     */
    protected Set<QualifiedAgent> getDistributionRecipients(SessionToken session, InternalWorklistItem worklistItem, Set<QualifiedAgent> possibleAgents)
            throws DataSourceException {
        Set<QualifiedAgent> ret;
        // No possible agents yields an empty set, which distributeToWorklists turns into an
        // escalation.
        if (null == possibleAgents || 0 >= possibleAgents.size())
        {
            ret = Collections.emptySet();
        }
        else
        {
            String distHandlId = worklistItem.getDistributionHandlingProcedureID();
            // Without a distribution handling ID, every possible agent is a recipient.
            if (!StringTools.hasValue(distHandlId))
            {
                ret = possibleAgents;
            }
            else
            {
                DistributionHandling distHandl = getDistributionHandling(distHandlId);
                // An ID naming no plug-in degrades to distributing to all possible agents instead
                // of failing.
                if (null == distHandl)
                {
                    String msg = "Couldn't find DistributionHandling with ID '%s'! "
                            + "Distributing to all possible agents";
                    logger.log(Level.WARNING, String.format(msg, distHandlId));
                    ret = possibleAgents;
                }
                else
                {
                    Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists = new HashMap<QualifiedAgent, Worklist<? extends WorklistItem>>(
                            possibleAgents.size());
                    Map<UUID, QualifiedAgent> wlReverse;
                    // The reverse map is only needed for assessing handlers, to map their worklist
                    // IDs back to agents.
                    if (distHandl instanceof ItemAssessment)
                    {
                        wlReverse = new HashMap<UUID, QualifiedAgent>(possibleAgents.size());
                    }
                    else
                    {
                        wlReverse = null;
                    }
                    for (QualifiedAgent agent : possibleAgents)
                    {
                        UUID worklistId = getWorklistID(agent);
                        // Agents unknown to the org model have no worklist and are left out of
                        // what the handler sees.
                        if (null != worklistId)
                        {
                            worklists.put(agent, getWorklistStorage().getInternalWorklistReadonly(worklistId));
                            if (null != wlReverse)
                            {
                                wlReverse.put(worklistId, agent);
                            }
                        }
                    }

                    if (null != wlReverse)
                    {
                        Map<UUID, Integer> currAssessment = ((ItemAssessment) distHandl).assess(session, worklistItem, this.preConds, this.resInsts, worklists);
                        // A null or empty assessment means no recipient, and so leads to
                        // escalation.
                        if (null == currAssessment || currAssessment.isEmpty())
                        {
                            ret = Collections.emptySet();
                        }
                        else
                        {
                            Map<QualifiedAgent, Integer> qaAssessment = new HashMap<QualifiedAgent, Integer>(currAssessment.size());
                            ret = new HashSet<QualifiedAgent>(currAssessment.size());
                            for (Map.Entry<UUID, Integer> entry : currAssessment.entrySet())
                            {
                                // Worklists rated null are excluded; only those with a weight
                                // become recipients.
                                if (null != entry.getValue())
                                {
                                    QualifiedAgent qa = wlReverse.get(entry.getKey());
                                    ret.add(qa);
                                    qaAssessment.put(qa, entry.getValue());
                                }
                            }
                            if (!qaAssessment.isEmpty())
                            {
                                // The weights are published on this thread so addItemToWorklist
                                // can store them as the "DistributionWeight" attribute.
                                assessment.set(qaAssessment);
                            }
                        }
                    }
                    else
                    {
                        ret = distHandl.distribute(createChildSession(session), worklistItem, worklists);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * @param session       a session
     * @param worklistItem  the worklist item
     * @return the agent representing the supervisor of the item's instance
     */
    private QualifiedAgent getInstanceSupervisor(SessionToken session, InternalWorklistItem worklistItem)
    {
        ActivityReference ar = worklistItem.getActivityReference();
        UUID instanceID;
        // Both EBP reference types carry the instance ID through EBPInstanceReference; every other
        // type is assumed to be a TLPInstanceReference.
        if (ar.getActivityReferenceType().equals("de.bellero.ADEPT2ActivityReference") || ar.getActivityReferenceType().equals("de.bellero.LWPActivityReference"))
        {
            instanceID = ((EBPInstanceReference) ar).getInstanceID();
        }
        else
        {
            instanceID = ((TLPInstanceReference) ar).getInstanceID();
        }
        InstanceReference instance = getInstanceManager(createChildSession(session)).getInstanceReference(createChildSession(session), instanceID);
        return instance.getSupervisorAgent();
    }

    /**
     * @param session       a session
     * @param worklistItem  the worklist item
     * @return the agent representing the supervisor of the template of the item's instance
     */
    private QualifiedAgent getTemplateSupervisor(SessionToken session, InternalWorklistItem worklistItem)
    {
        ActivityReference ar = worklistItem.getActivityReference();
        UUID instanceID;
        if (ar.getActivityReferenceType().equals("de.bellero.ADEPT2ActivityReference") || ar.getActivityReferenceType().equals("de.bellero.LWPActivityReference"))
        {
            instanceID = ((EBPInstanceReference) ar).getInstanceID();
        }
        else
        {
            instanceID = ((TLPInstanceReference) ar).getInstanceID();
        }
        InstanceReference instance = getInstanceManager(createChildSession(session)).getInstanceReference(createChildSession(session), instanceID);
        return instance.getTemplate().getSupervisorAgent();
    }

    /**
     * This method will escalate the given item to the worklist(s) for otherwise unassignable items if configured,
     * otherwise to the supervisor of the instance of this work item. If there is no instance supervisor, it escalates
     * the item to the template supervisor.
     *
     * @param session      a session
     * @param worklistItem the work item to escalate
     * @param cause        the cause of the escalation
     */
    protected void escalateToInstanceSupervisor(SessionToken session, InternalWorklistItem worklistItem, String cause) throws InvalidWorklistItemStateException
    {
        // The item is marked as escalated before a target is chosen. Each fallback step marks it
        // again.
        worklistItem.escalated();

        if (null != this.UNASSIGNED_WORKLIST && 0 < this.UNASSIGNED_WORKLIST.length())
        {
            boolean success = false;
            try {
                Set<QualifiedAgent> recipients = getOrgModelManager().getPolicyResolution().resolvePolicy(session, this.UNASSIGNED_WORKLIST);

                // An empty resolution at runtime does not fail; it falls through to the fallback
                // worklist below.
                if (0 < recipients.size())
                {
                    success = true;

                    String msg = "This item was escalated and delegated to the worklist(s) for otherwise unassignable items.\nReason: %s";
                    msg = String.format(msg, cause);
                    this.delegationManager.delegateWorkItem(session, worklistItem.getID(), recipients, msg);
                    worklistItem.setUserAttributeValue("EscalatedDueToProblems", msg);
                }
                else
                {
                    String msg = "The org policy '%s' of the configuration field '%s' no longer yields any results. Escalating to fallback worklist instead.";
                    msg = String.format(msg, this.UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                    logger.log(Level.SEVERE, msg);
                }
            } catch (PolicyResolutionException ex) {
                String msg ="The org policy '%s' of the configuration field '%s' can no longer be resolved. Escalating to fallback worklist instead.";
                msg = String.format(msg, this.UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                logger.log(Level.SEVERE, msg, ex);
            } catch (DataSourceException ex) {
                String msg ="The org policy '%s' of the configuration field '%s' can no longer be resolved. Escalating to fallback worklist instead.";
                msg = String.format(msg, this.UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST);
                logger.log(Level.SEVERE, msg, ex);
            }

            // Any failure with the unassigned worklist policy ends at the fallback worklist, not
            // at a supervisor.
            if (!success)
            {
                escalateToFallbackAgent(session, worklistItem, cause);
            }
        }
        else
        {
            QualifiedAgent instanceSupervisor = getInstanceSupervisor(session, worklistItem);
            if (instanceSupervisor != null)
            {
                Set<QualifiedAgent> recipients = new HashSet<QualifiedAgent>();
                recipients.add(instanceSupervisor);

                String msg = String.format("Escalation to Instance Supervisor! Cause: %s", cause);
                this.delegationManager.delegateWorkItem(session, worklistItem.getID(), recipients , msg);
                worklistItem.setUserAttributeValue("EscalatedDueToProblems", msg);
            }
            else
            {
                // A missing instance supervisor escalates one level up, to the template
                // supervisor.
                escalateToTemplateSupervisor(session, worklistItem, cause);
            }
        }
    }

    /**
     * This method will escalate the given item to the supervisor of the corresponding process template. If there is
     * no template supervisor, it escalates the item to the fallback worklist.
     *
     * @param session      a session
     * @param worklistItem the work item to escalate
     * @param cause        the cause of the escalation
     */
    private void escalateToTemplateSupervisor(SessionToken session, InternalWorklistItem worklistItem, String cause)
            throws InvalidWorklistItemStateException
    {
        worklistItem.escalated();
        QualifiedAgent templateSupervisor = getTemplateSupervisor(session, worklistItem);
        if (templateSupervisor != null)
        {
            Set<QualifiedAgent> recipients = new HashSet<QualifiedAgent>();
            recipients.add(templateSupervisor);

            String msg = String.format("Escalation to Template Supervisor! Cause: %s", cause);
            this.delegationManager.delegateWorkItem(session, worklistItem.getID(), recipients, msg);
            worklistItem.setUserAttributeValue("EscalatedDueToProblems", msg);
        }
        else
        {
            escalateToFallbackAgent(session, worklistItem, cause);
        }
    }

    /**
     * This method will escalate the given worklist item to the fallback worklist.
     *
     * @param session      a session
     * @param worklistItem the work item to escalate
     * @param cause        the cause of the escalation
     */
    private void escalateToFallbackAgent(SessionToken session, InternalWorklistItem worklistItem, String cause) throws InvalidWorklistItemStateException
    {
        worklistItem.escalated();
        Set<QualifiedAgent> recipients = new HashSet<QualifiedAgent>();
        // The fallback agent was validated in init, so this last step always has a recipient.
        recipients.add(this.fallbackWorklistAgent);

        String msg = String.format("Escalation to fallback worklist! Cause: %s", cause);
        this.delegationManager.delegateWorkItem(session, worklistItem.getID(), recipients, msg);
        worklistItem.setUserAttributeValue("EscalatedDueToProblems", msg);
    }

    /**
     * Adds the given worklist item to the given worklist.
     *
     * @param session            a session
     * @param worklistID         the ID of the internal worklist
     * @param worklistItem       the worklist item to add
     * @return whether the item has been added to the worklist
     * @throws DataSourceException if a data source exception occurs
     * @throws LockException       if a lock exception occurs
     */
    protected boolean addItemToWorklist(SessionToken session, UUID worklistID, InternalWorklistItem worklistItem)
            throws DataSourceException, LockException {
        return addItemToWorklist(session, worklistID, worklistItem, null);
    }

    /**
     * Adds the given worklist item to the given worklist.
     *
     * @param session
     *            a session
     * @param worklistID
     *            the ID of the internal worklist
     * @param worklistItem
     *            the worklist item to add
     * @param originator
     *            the addressed recipient of this item: this will be evaluated
     *            w.r.t. substitution
     * @return whether the item has been added to the worklist
     * @throws DataSourceException
     *             if a data source exception occurs
     * @throws LockException
     *             if a lock exception occurs
     */
    protected boolean addItemToWorklist(SessionToken session, UUID worklistID, InternalWorklistItem worklistItem,
                                        QualifiedAgent originator) throws DataSourceException, LockException
    {
        boolean ret = false;
        InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistID);
        if (null != worklist)
        {
            getWorklistItemStorage().lockInternalWorklistItem(session, worklistItem.getID());
            try
            {
                ret = isSatisfyingAssignmentToPresentWorklist(worklist);
                // An absent agent still receives the item when a substitution rule is set. The
                // return value stays false so that callers go on to substitution.
                if (ret || null != worklist.getSubstitutionRule())
                {

                    // store worklist item
                    addItemToWorklistInclGroupItem(session, worklistItem, worklistID, originator);
                    getEscalationManager().worklistItemAddedToWorklist(worklistItem, worklist);

                    // set the distribution weight
                    Map<QualifiedAgent, Integer> currAssessment = assessment.get();
                    // Only set when an assessing distribution handler ran on this thread; the
                    // weight is stored per worklist.
                    if (null != currAssessment && currAssessment.containsKey(worklist.getAgent()))
                    {
                        Integer weight = currAssessment.get(worklist.getAgent());
                        if (null != weight)
                        {
                            final IndividualWorklistItemSettings iwis = worklistItem.getIndividualWorklistItemSettings(worklistID);
                            iwis.setUserAttributeValue("DistributionWeight", Integer.toString(weight));
                            worklistItem.updateIndividualWorklistItemSettings(iwis);
                        }
                    }
                    getWorklistItemStorage().updateInternalWorklistItem(session, worklistItem);
                }
            }
            finally
            {
                getWorklistItemStorage().unlockInternalWorklistItem(session, worklistItem.getID());
            }
            // Suppressed items do not change what clients see, so no notification is sent for
            // them.
            if (!worklistItem.isAboutToBeSuppressed())
            {
                asyncNotifyClientsAboutUpdate(worklist);
            }
        }
        return ret;
    }

    /**
     * Adds the given item to the given worklist incl. adapting the group item if necessary.
     *
     * @param session    a session
     * @param item       the item to add to the given worklist
     * @param worklistId the id of the worklist
     * @param originator
     *            the addressed recipient of this item: this will be evaluated
     *            w.r.t. substitution
     * @return true if successful, false not successful
     * @throws DataSourceException if a data source exception occurs
     * @throws LockException       if a lock exception occurs
     */
    protected boolean addItemToWorklistInclGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId,
                                                     QualifiedAgent originator) throws DataSourceException, LockException
    {
        return addOrVerifyItemAndGroupItem(session, item, worklistId, originator, false);
    }

    /**
     * Verifies the group item of the given item on the given worklist for the item having been added.
     *
     * @param session    a session
     * @param item       the item added to the given worklist
     * @param worklistId the id of the worklist
     * @return true if successful, false not successful
     * @throws DataSourceException if a data source exception occurs
     * @throws LockException       if a lock exception occurs
     */
    protected boolean verifyGroupItemForItemAdded(SessionToken session, InternalWorklistItem item, UUID worklistId)
            throws DataSourceException, LockException
    {
        return addOrVerifyItemAndGroupItem(session, item, worklistId, null, true);
    }

    /**
     * Adds or verifies the item and the group item.
     *
     * @param session    a session
     * @param item       the item to be added
     * @param worklistId the id of the worklist
     * @param originator
     *            the addressed recipient of this item: this will be evaluated
     *            w.r.t. substitution
     * @param verifyOnly whether to only verify the group and add no item
     * @return true if successful, false not successful
     * @throws DataSourceException if a data source exception occurs
     * @throws LockException       if a lock exception occurs
     */
    protected boolean addOrVerifyItemAndGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId,
                                                  QualifiedAgent originator, boolean verifyOnly) throws DataSourceException, LockException
    {
        WorklistStorage ws = getWorklistStorage();
        WorklistItemStorage wis = getWorklistItemStorage();

        UUID itemId = item.getID();
        UUID groupId = item.getGroupId();
        if (!verifyOnly && this.logger.isLoggable(Level.FINE))
        {
            String msg = "Adding item '%s' with group '%s' to worklist '%s'.";
            msg = String.format(msg, itemId, groupId, worklistId);
            this.logger.fine(msg);
        }
        // adapt the grouping item of the new item

        InternalWorklist<InternalWorklistItem> worklist;
        // The worklist is locked only when a group item may have to change along with it;
        // ungrouped items use a read-only copy.
        if (null != groupId)
        {
            // Lock the worklist when adding it
            worklist = ws.getAndLockInternalWorklist(session, worklistId);
        }
        else
        {
            worklist = ws.getInternalWorklistReadonly(worklistId);
        }
        if (null == worklist)
        {
            return false;
        }
        try
        {
            boolean addItem = !verifyOnly;
            if (null != groupId)
            {
                boolean newGroupingItem = false;
                boolean readd = false;
                InternalWorklistItem grouping = worklist.getGroupingWorklistItem(groupId);
                SessionToken itemLockSession = createChildSession(session);
                // A group item not present on the worklist is looked up in storage first and
                // created only if storage has none either.
                if (null == grouping)
                {
                    grouping = wis.getAndLockInternalGroupingItem(itemLockSession, groupId, worklistId);

                    if (null == grouping)
                    {
                        // create Grouping Item
                        String sar = getSarForAgent(worklist.getAgent());
                        SessionToken subSession = createChildSession(session);
                        // getFirst is the created group item; it gets the SAR of the worklist's
                        // own agent, so it belongs to that worklist alone.
                        grouping = wis.createInternalGroupingItem(subSession, item, groupId, null, sar, worklistId, false).getFirst();
                        newGroupingItem = true;
                        if (!verifyOnly && this.logger.isLoggable(Level.INFO))
                        {
                            String msg = "Created group item '%s' for group '%s' for item '%s' on worklist '%s'.";
                            msg = String.format(msg, grouping.getID(), groupId, itemId, worklistId);
                            this.logger.info(msg);
                        }
                        // lock it again since it is saved unlocked
                        wis.lockInternalWorklistItem(itemLockSession, grouping.getID());
                    }
                    else
                    {
                        // A stored group item that is not suppressed has to be put back onto the
                        // in-memory worklist.
                        readd = !grouping.isSuppressed();
                    }
                }
                else
                {
                    wis.lockInternalWorklistItem(itemLockSession, grouping.getID());
                }
                try
                {

                    if (newGroupingItem || readd)
                    {
                        // save and add it
                        SessionToken subSession = createChildSession(itemLockSession);
                        // Recursion for the group item itself; it may in turn belong to an
                        // enclosing group.
                        addItemToWorklistInclGroupItem(subSession, grouping, worklistId, null);
                    }
                    else
                    {
                        if (!verifyOnly && this.logger.isLoggable(Level.FINE))
                        {
                            String msg = "Group item '%s' for group '%s' already existed for item '%s' on worklist '%s'.";
                            msg = String.format(msg, grouping.getID(), groupId, itemId, worklistId);
                            this.logger.fine(msg);
                        }
                    }
                    List<InternalWorklistItem> group = worklist.getWorklistItemGroup(groupId);
                    addItem = true;
                    // When only verifying, an item already in the group is not added a second
                    // time.
                    if (!newGroupingItem && verifyOnly && null != group)
                    {
                        for (InternalWorklistItem groupItem : group)
                        {
                            if (itemId.equals(groupItem.getID()))
                            {
                                // the item is already part of the group, so it must not be added
                                addItem = false;
                                break;
                            }
                        }
                    }
                    if (addItem)
                    {
                        // add it to the list
                        if (null == group)
                        {
                            /* create the group manually */
                            group = Collections.singletonList(item);
                        }
                        else
                        {
                            group.add(item);
                        }
                        SessionToken subSession = createChildSession(itemLockSession);
                        aggregateAndUpdateGroup(subSession, item, grouping, group, worklistId);
                        if (!verifyOnly && this.logger.isLoggable(Level.INFO))
                        {
                            String msg = "Added item '%s' to group item '%s' for group '%s' on worklist '%s'. It was not part of the group previously.";
                            msg = String.format(msg, itemId, grouping.getID(), groupId, worklistId);
                            this.logger.info(msg);
                        }
                    }
                    // Verification walks up the chain of nested group items.
                    if (!newGroupingItem && verifyOnly)
                    {
                        SessionToken subSession = createChildSession(itemLockSession);
                        verifyGroupItemForItemAdded(subSession, grouping, worklistId);
                    }
                    SessionToken subSession = createChildSession(itemLockSession);
                    wis.updateInternalWorklistItem(subSession, grouping);
                }
                finally
                {
                    wis.unlockInternalWorklistItem(itemLockSession, grouping.getID());
                }
            }
            if (addItem)
            {
                worklist.addWorklistItem(item);
                if (originator != null)
                {
                    item.addedToWorklist(worklistId, originator);
                }
                else
                {
                    item.addedToWorklist(worklistId);
                }
                if (this.logger.isLoggable(Level.FINE))
                {
                    String msg = "Added item '%s' to worklist '%s'.";
                    msg = String.format(msg, itemId, worklistId);
                    this.logger.fine(msg);
                }
            }
        }
        finally
        {
            if (null != groupId)
            {
                ws.unlockInternalWorklist(session, worklistId);
            }
        }
        return true;
    }

    /**
     * Updates the given item and its group item, if necessary.
     *
     * @param session  a session
     * @param item     the changed item
     * @param notify   whether the update should be notified
     * @throws DataSourceException if a data source exception occurs
     * @throws LockException       if a lock exception occurs
     */
    protected void updateItemAndGroup(SessionToken session, InternalWorklistItem item, boolean notify)
            throws DataSourceException, LockException {
        // update group item
        for (UUID worklistId : item.getWorklistIDs())
        {
            updateItemAndGroup(createChildSession(session), item, item.isAboutToBeSuppressed(), worklistId);
            if (notify)
            {
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
                if (null != worklist)
                {
                    asyncNotifyClientsAboutUpdate(worklist);
                }
                else if (this.logger.isLoggable(Level.WARNING))
                {
                    String msg = "Trying to notify worklist '%s' of update of item '%s'. "
                            + "However, the worklist does not exist any more. The corresponding agent of this worklist is not in the organisational model. "
                            + "Ignoring notification.";
                    msg = String.format(msg, worklistId, item);
                    this.logger.warning(msg);
                }
            }
        }
    }

    /**
     * Updates the given item and its group item, if necessary.
     *
     * @param session  a session
     * @param item     the changed item
     * @param suppress whether the item is going to be suppressed
     * @param worklistId the id of the worklist containing the item
     * @return true if successful, false otherwise
     * @throws DataSourceException if a data source exception occurs
     * @throws LockException       if a lock exception occurs
     */
    protected boolean updateItemAndGroup(SessionToken session, InternalWorklistItem item, boolean suppress, UUID worklistId)
            throws DataSourceException, LockException {
        WorklistStorage ws = getWorklistStorage();
        WorklistItemStorage wis = getWorklistItemStorage();

        /* Prerequisites:
         *  - this item has been fetched from the DB but NOT LOCKED for this operation
         */
        UUID groupId = item.getGroupId();
        // True only on the transition to suppression: not yet suppressed, flagged as about to be,
        // and the caller requests suppression.
        boolean remove = !item.isSuppressed() && item.isAboutToBeSuppressed() && suppress;
        InternalWorklist<InternalWorklistItem> worklist;
        if (null != groupId)
        {
            /* Lock the worklist when modifying it */
            worklist = ws.getAndLockInternalWorklist(session, worklistId);
        }
        else
        {
            worklist = ws.getInternalWorklistReadonly(worklistId);
        }
        if (null == worklist)
        {
            return false;
        }
        try
        {
            if (remove)
            {
                worklist.removeWorklistItem(item);
                if (this.logger.isLoggable(Level.FINE))
                {
                    String msg = "Removed item '%s' from worklist '%s' when updating it since it is not suppressed but is about to be.";
                    msg = String.format(msg, item.getID(), worklistId);
                    this.logger.fine(msg);
                }
            }
            if (null != groupId)
            {
                InternalWorklistItem grouping = worklist.getGroupingWorklistItem(groupId);
                List<InternalWorklistItem> group;
                boolean promoteGroupedItem = false;

                SessionToken itemLockSession = createChildSession(session);
                // A missing group item is fetched from storage only when the item is being
                // promoted. That item then forms the whole group, as the singleton list below.
                if (null == grouping && !suppress)
                {
                    // no grouping item on the worklist: fetch it from the storage and group only this item
                    promoteGroupedItem = true;
                    grouping = wis.getAndLockInternalGroupingItem(itemLockSession, groupId, worklistId);
                }
                else if (null != grouping)
                {
                    wis.lockInternalWorklistItem(itemLockSession, grouping.getID());
                }
                if (null != grouping)
                {
                    try
                    {
                        if (promoteGroupedItem)
                        {
                            group = Collections.singletonList(item);
                        }
                        else
                        {
                            group = worklist.getWorklistItemGroup(groupId);
                        }
                        SessionToken subSession = createChildSession(itemLockSession);
                        aggregateAndUpdateGroup(subSession, item, grouping, group, worklistId);
                        if (this.logger.isLoggable(Level.INFO))
                        {
                            String msg = "Updated item '%s' in group item '%s' of group '%s' on worklist '%s'.";
                            msg = String.format(msg, item.getID(), grouping.getID(), groupId, worklistId);
                            this.logger.info(msg);
                        }
                    }
                    finally
                    {
                        wis.unlockInternalWorklistItem(itemLockSession, grouping.getID());
                    }

                }

            }

            /* update item in the memory copy of the worklist */
            // set the updating flag becuase this is "virtual" of normal items because nothing really changed
            item.setUserAttributeValue("arflow.WorklistItemChanged", Boolean.TRUE.toString());
            try
            {
                // A suppressed item that is no longer to be suppressed is added back rather than
                // updated.
                if (item.isSuppressed() && !suppress)
                {
                    worklist.addWorklistItem(item);
                    if (this.logger.isLoggable(Level.FINE))
                    {
                        String msg = "Added item '%s' to worklist '%s' when updating it since it is suppressed but is about to be promoted.";
                        msg = String.format(msg, item.getID(), worklistId);
                        this.logger.fine(msg);
                    }
                }
                else if (suppress && (item.isSuppressed() || item.isAboutToBeSuppressed()))
                {
                    /* do nothing */
                }
                else
                {
                    worklist.updateWorklistItem(item);
                }
            }
            finally
            {
                item.removeUserAttributeValue("arflow.WorklistItemChanged");
            }
        }
        finally
        {
            if (null != groupId)
            {
                ws.unlockInternalWorklist(session, worklistId);
            }
        }
        /* update item in the DB */
        SessionToken subSession = createChildSession(session);
        wis.updateInternalWorklistItem(subSession, item);
        if (this.logger.isLoggable(Level.FINE))
        {
            String msg = "Updated item '%s' with group '%s' on worklist '%s'.";
            msg = String.format(msg, item.getID(), groupId, worklistId);
            this.logger.fine(msg);
        }
        return true;
    }

    /**
     * Removes the given worklist item from the given worklist incl. updating the group item if necessary.
     *
     * @param session       a session
     * @param item          the item to remove to the given worklist
     * @param worklistId    the id of the worklist
     *
     * @throws DataSourceException     if a data source exception occurs
     * @throws LockException           if a lock exception occurs
     */
    protected void removeItemFromWorklistInclGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId)
            throws DataSourceException, LockException
    {
        removeOrVerifyItemAndGroupItem(session, item, worklistId, false);
    }

    /**
     * Verifies the group item of the given item on the given worklist for the item having been removed.
     *
     * @param session       a session
     * @param item          the item removed from the given worklist
     * @param worklistId    the id of the worklist
     *
     * @throws DataSourceException     if a data source exception occurs
     * @throws LockException           if a lock exception occurs
     */
    protected void verifyGroupItemForItemRemoved(SessionToken session, InternalWorklistItem item, UUID worklistId)
            throws DataSourceException, LockException
    {
        removeOrVerifyItemAndGroupItem(session, item, worklistId, true);
    }

    /**
     * Removes or verifies the given worklist item from the given worklist incl. updating the group item if necessary.
     *
     * @param session       a session
     * @param item          the item to remove to the given worklist
     * @param worklistId    the id of the worklist
     * @param verifyOnly    whether to only verify the group and remove no item
     *
     * @return whether the worklist item was done successfully
     * @throws DataSourceException     if a data source exception occurs
     * @throws LockException           if a lock exception occurs
     */
    protected boolean removeOrVerifyItemAndGroupItem(SessionToken session, InternalWorklistItem item, UUID worklistId, boolean verifyOnly)
            throws DataSourceException, LockException
    {
        WorklistStorage ws = getWorklistStorage();
        WorklistItemStorage wis = getWorklistItemStorage();

        /* Pre-conditions:
         *  - this item has been fetched from the DB but NOT LOCKED for this operation
         */
        UUID itemId = item.getID();
        UUID groupId = item.getGroupId();
        InternalWorklist<InternalWorklistItem> worklist;
        if (null != groupId)
        {
            /* Lock the worklist when modifying it */
            worklist = ws.getAndLockInternalWorklist(session, worklistId);
        }
        else
        {
            worklist = ws.getInternalWorklistReadonly(worklistId);
        }
        if (null == worklist)
        {
            return false;
        }
        try
        {
            /* remove item from the memory copy of the worklist */
            if (!verifyOnly)
            {
                worklist.removeWorklistItem(item);
                item.removedFromWorklist(worklistId);
                // Group items exist only per worklist, so removing one from its worklist also
                // deletes it from storage.
                if (item.getActivityReference() instanceof GroupActivityReference)
                {
                    SessionToken subSession = createChildSession(session);
                    wis.removeInternalWorklistItem(subSession, item);
                    if (this.logger.isLoggable(Level.INFO))
                    {
                        GroupActivityReference gar = (GroupActivityReference) item.getActivityReference();
                        String msg = "Removed grouping item '%s' for group '%s' being itself part of group '%s' from worklist '%s'.";
                        msg = String.format(msg, item.getID(), gar.getGroupId(), item.getGroupId(), worklistId);
                        // The message is logged at FINE although the guard checks INFO.
                        this.logger.fine(msg);
                    }
                }
                else
                {
                    if (this.logger.isLoggable(Level.FINE))
                    {
                        String msg = "Removed item '%s' with group '%s' from worklist '%s'.";
                        msg = String.format(msg, item.getID(), item.getGroupId(), worklistId);
                        this.logger.fine(msg);
                    }
                }
            }
            // adapt the grouping item of the item

            if (null != groupId)
            {
                // update group item
                InternalWorklistItem grouping = worklist.getGroupingWorklistItem(groupId);
                SessionToken itemLockSession = createChildSession(session);
                if (null == grouping)
                {
                    // fetch and lock the grouping item from the storage
                    grouping = wis.getAndLockInternalGroupingItem(itemLockSession, groupId, worklistId);
                }
                else
                {
                    wis.lockInternalWorklistItem(itemLockSession, grouping.getID());
                }
                try
                {
                    if (null != grouping)
                    {
                        // create group list
                        List<InternalWorklistItem> group = worklist.getWorklistItemGroup(groupId);
                        // A group not in memory is loaded from storage so the group item can still
                        // be updated or removed.
                        if (null == group)
                        {
                            group = wis.getGroupItems(groupId, worklistId);
                        }
                        if (null != group)
                        {
                            int index = -1;
                            if (verifyOnly)
                            {
                                for (int i = 0; group.size() > i; i++)
                                {
                                    InternalWorklistItem groupItem = group.get(i);
                                    if (itemId.equals(groupItem.getID()))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                                if (-1 < index)
                                {
                                    group.remove(item);
                                }
                            }
                            // An in-memory group that became empty may be incomplete, so it is
                            // reloaded before the group item is deleted.
                            if (0 >= group.size())
                            {
                                // the group is empty: reload it from the storage
                                List<InternalWorklistItem> wisGroup = wis.getGroupItems(groupId, worklistId);
                                if (null != wisGroup)
                                {
                                    group = wisGroup;
                                    index = -1;
                                    for (int i = 0; group.size() > i; i++)
                                    {
                                        InternalWorklistItem groupItem = group.get(i);
                                        if (itemId.equals(groupItem.getID()))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                    if (-1 < index)
                                    {
                                        group.remove(item);
                                    }
                                }
                            }
                            // An empty group removes its group item as well, recursively up
                            // through enclosing groups.
                            if (0 >= group.size())
                            {
                                // remove empty group item
                                SessionToken subSession = createChildSession(itemLockSession);
                                removeItemFromWorklistInclGroupItem(subSession, grouping, worklistId);
                                if (!verifyOnly && this.logger.isLoggable(Level.INFO))
                                {
                                    String msg = "Removed empty group item '%s' for empty group '%s' for item '%s' from worklist '%s'.";
                                    msg = String.format(msg, grouping.getID(), groupId, itemId, worklistId);
                                    this.logger.info(msg);
                                }
                            }
                            else if (!verifyOnly || -1 < index)
                            {
                                SessionToken subSession = createChildSession(itemLockSession);
                                aggregateAndUpdateGroup(subSession, item, grouping, group, worklistId);
                                if (!verifyOnly && this.logger.isLoggable(Level.INFO))
                                {
                                    String msg = "Removed item '%s' from group item '%s' for group '%s' on worklist '%s'. It was previously part the group, the group is not empty.";
                                    msg = String.format(msg, itemId, grouping.getID(), groupId, worklistId);
                                    this.logger.info(msg);
                                }
                            }
                            if (verifyOnly && 0 < group.size())
                            {
                                SessionToken subSession = createChildSession(itemLockSession);
                                verifyGroupItemForItemRemoved(subSession, grouping, worklistId);
                            }
                        }
                    }
                }
                finally
                {
                    if (null != grouping)
                    {
                        wis.unlockInternalWorklistItem(itemLockSession, grouping.getID());
                    }
                }
            }
        }
        finally
        {
            if (null != groupId)
            {
                ws.unlockInternalWorklist(session, worklistId);
            }
        }
        return true;
    }

    /**
     * Aggregates the given worklist attributes of the given worklist item group and updates the given grouping item
     * with the aggregated information, if necessary.
     *
     * @param session      a session
     * @param changedItem  the recently changed item
     * @param grouping     the grouping item
     * @param group        the worklist items to be grouped
     * @param worklistId   the ID of the worklist owning the given items
     *
     * @throws DataSourceException if a data source exception occurs
     * @throws LockException       if a lock exception occurs
     */
    protected void aggregateAndUpdateGroup(SessionToken session, InternalWorklistItem changedItem, InternalWorklistItem grouping,
                                           List<InternalWorklistItem> group, UUID worklistId) throws DataSourceException, LockException
    {
        Pair<Boolean, Boolean> pair = aggregateGroupAttributes(changedItem, grouping, group);
        if (null != pair)
        {
            boolean needsSuppression = pair.getSecond();
            // Update when attributes changed, when suppression is needed, or when a suppressed
            // group item must be shown again.
            if (pair.getFirst() || needsSuppression || grouping.isSuppressed() && !needsSuppression)
            {
                // XOR: the suppression flag is only touched when the required state differs from
                // the current one.
                if (needsSuppression ^ grouping.isSuppressed())
                {
                    if (needsSuppression)
                    {
                        grouping.setAboutToBeSuppressed();
                    }
                    else
                    {
                        grouping.setSuppressed(false);
                    }
                }
                updateItemAndGroup(session, grouping, needsSuppression, worklistId);
                if (needsSuppression)
                {
                    // The suppressed flag is set only after updateItemAndGroup, which relies on
                    // the about-to-be-suppressed state to remove the item from the worklist.
                    grouping.setSuppressed(true);
                }
                getWorklistItemStorage().updateInternalWorklistItem(session, grouping);
            }
        }
    }

    /**
     * Returns whether the given user has logged on.
     *
     * @param qa the agent
     * @return whether the given user has logged on
     * @throws DataSourceException  if a data source exception occurs
     */
    protected boolean isUserLoggedOn(QualifiedAgent qa) throws DataSourceException {
        // The global and fallback agents always count as logged on.
        boolean ret = getGlobalWorklistAgent().equals(qa) || getFallbackWorklistAgent().equals(qa);
        if (!ret)
        {
            UUID worklistId = getWorklistID(qa);
            // always check with the Worklist Storage. If there was no logon entry, we will not create a worklist for the agent!
            if (null != worklistId)
            {
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
                // Any registered client worklist counts as logged on, regardless of logon
                // timestamps.
                ret = !worklist.getUpdateableClientWorklists().isEmpty();
                if (!ret)
                {
                    // With the default timeout of 86400000 ms (24 h), a logon 25 hours old is
                    // outdated and one 23 hours old is valid.
                    long validAfter = System.currentTimeMillis() - LOGON_TIMEOUT;
                    this.logonDetailsLock.readLock().lock();
                    try
                    {
                        Map<URI[], Long> map = this.logonDetails.get(qa);
                        if (null != map)
                        {
                            for (Long logonTime : map.values())
                            {
                                if (validAfter <= logonTime)
                                {
                                    ret = true;
                                    break;
                                }
                            }
                        }
                    }
                    finally
                    {
                        this.logonDetailsLock.readLock().unlock();
                    }
                    if (!ret)
                    {
                        // Outdated entries are pruned under the write lock only after the read
                        // lock is released, since a read lock cannot be upgraded.
                        cleanupLogonDetails(qa, validAfter);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Removes all outdated data.
     *
     * @param qa the qualified agent whos data shall be cleaned up
     * @param removeBefore the oldest time value which should be kept in the logon details
     */
    protected void cleanupLogonDetails(QualifiedAgent qa, long removeBefore)
    {
        this.logonDetailsLock.writeLock().lock();
        try
        {
            Map<URI[], Long> map = this.logonDetails.get(qa);
            if (null != map)
            {
                Iterator<Long> iterator = map.values().iterator();
                while (iterator.hasNext())
                {
                    Long logonTime = iterator.next();
                    // Entries exactly at removeBefore are kept, matching the <= test in
                    // isUserLoggedOn.
                    if (removeBefore > logonTime)
                    {
                        iterator.remove();
                    }
                }
                if (map.isEmpty())
                {
                    this.logonDetails.remove(qa);
                }
            }
        }
        finally
        {
            this.logonDetailsLock.writeLock().unlock();
        }
    }

    /**
     * Returns all logon details for the given agent.
     *
     * @param qa the agent
     * @return a collection of logon details of the given agent
     */
    protected Collection<URI[]> getLogonDetails(QualifiedAgent qa)
    {
        this.logonDetailsLock.readLock().lock();
        try
        {
            Collection<URI[]> ret = null;
            Map<URI[], Long> map = this.logonDetails.get(qa);
            if (null != map)
            {
                // Returns the live key set, not a copy. Use after the lock is released is not
                // guarded.
                ret = map.keySet();
            }
            return ret;
        }
        finally
        {
            this.logonDetailsLock.readLock().unlock();
        }
    }

    /**
     * Returns whether the given user is known in the organisational model of this ADEPT2 instance.
     *
     * @param qa the agent
     * @return whether the given user is known in the organisational model of this ADEPT2 instance
     * @throws DataSourceException  if a data source exception occurs
     */
    private boolean isUserKnownInOm(QualifiedAgent qa) throws DataSourceException {
        boolean ret = getGlobalWorklistAgent().equals(qa) || getFallbackWorklistAgent().equals(qa);
        if (!ret)
        {
            PolicyResolution resolution = getOrgModelManager().getPolicyResolution();
            // make sure that the IDs are those one specified in the qualified agent!
            String validPolicy = String.format(PRESENT_PREDICATE, qa.getAgentID());
            try
            {
                ret = resolution.isMember(getSessionToken(), qa.getOrgPositionID(), qa.getAgentUserName(), validPolicy);
            }
            catch (PolicyResolutionException pre)
            {
                // An invalid predicate makes every checked agent count as absent from the org
                // model.
                ret = false;
                String msg = "Could not determine whether the agent '%s' is valid with respect to the organisational "
                        + "model since the policy"
                        + " for this '%s' is not a valid policy. Expecting the agent to be invalid.";
                this.logger.log(Level.WARNING, String.format(msg, qa, validPolicy), pre);
            }
        }
        return ret;
    }

    /**
     * Adds the given item to the internal worklists of the given set of recipients (in sequence) incl. considering the
     * group item, if applicable.
     *
     * If none of the recipients is present, the item is added to the substitutes of the recipients with respect to
     * their substitution rules (or escalated if there are none).
     *
     * @param session       a session
     * @param worklistItem  the worklist item to be added
     * @param recipients    the future recipients of the item (trace of substitution)
     * @param originator    the originator of the add operation, may be <code>null</code>
     *
     * @throws DataSourceException  if a data source exception occurs
     * @throws LockException        if a lock exception occurs
     * @throws InvalidWorklistItemStateException
     */
    protected void addItemToWorklists(SessionToken session, InternalWorklistItem worklistItem, Set<QualifiedAgent> recipients,
                                      QualifiedAgent originator) throws DataSourceException, LockException, InvalidWorklistItemStateException
    {
        boolean userPresent = false;

        // add the new worklist item to the worklists of all recipients

        for (QualifiedAgent agent : recipients)
        {
            UUID worklistID = getWorklistID(agent);
            boolean currentPresent;
            if (null != worklistID)
            {
                currentPresent = addItemToWorklist(session, worklistID, worklistItem, originator);

                // One present recipient is enough to skip substitution for all of them.
                userPresent |= currentPresent;
            }
            else
            {
                // unknown user
                currentPresent = false;
            }
            String msg;
            if (null == worklistID)
            {
                msg = "Not added worklist item '%1$s' to internal worklist since user '%2$s' is unknown.";
            }
            else if (currentPresent)
            {
                msg = "Added worklist item '%1$s' to internal worklist '%3$s'.";
            }
            else
            {
                msg = "Not added worklist item '%1$s' to internal worklist '%3$s' since the user is absent.";
            }
            if (logger.isLoggable(Level.FINER))
            {
                logger.finer(String.format(msg, worklistItem.getID(), agent, worklistID));
            }
        }
        if (!userPresent)
        {
            Set<QualifiedAgent> substitutes = new HashSet<QualifiedAgent>();
            // Enquired items collect no substitutes, so they go straight to the escalation check
            // in addToSubstitutes.
            if (isSubstitutionAllowed(worklistItem))
            {
                for (QualifiedAgent agent : recipients)
                {
                    // If the user is unknown, we do not care!
                    UUID worklistId = getWorklistID(agent);
                    if (null != worklistId)
                    {
                        InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
                        if (null != worklist)
                        {
                            String substRule = worklist.getSubstitutionRule();
                            if (null != substRule)
                            {
                                substitutes.addAll(resolveStaffAssignmentRule(session, substRule));
                            }
                        }
                    }
                }
            }
            Map<QualifiedAgent, Set<QualifiedAgent>> substitutions = new HashMap<QualifiedAgent, Set<QualifiedAgent>>();
            if (originator != null)
            {
                substitutions.put(originator, substitutes);
            }
            for (QualifiedAgent originalRecipient : recipients)
            {
                // All recipients, and the originator if any, share one set of substitutes, so each
                // is recorded as the originator for the same agents.
                substitutions.put(originalRecipient, substitutes);
            }
            addToSubstitutes(session, worklistItem, substitutions);
        }
    }

    /**
     * Applies the substitution rule for the given worklist item.
     * <p>
     * The substitution rules of all absent agents having the item on their worklist (except the special worklists) are
     * resolved. If one of these agents is present, no substitution is applied.
     * <p>
     * After applying the substations to the item's assignment, it will be adapted accordingly based on the substitution
     * results.
     *
     * @param session      a session
     * @param worklistItem the worklist item for which the substitution rules shall be applied
     * @throws DataSourceException  if a data source exception occurs
     * @throws LockException        if a lock exception occurs
     * @throws InvalidWorklistItemStateException
     */
    public void applySubstitutionRule(SessionToken session, InternalWorklistItem worklistItem)
            throws DataSourceException, LockException, InvalidWorklistItemStateException {
        if (!isSubstitutionAllowed(worklistItem))
        {
            return;

        }
        Map<QualifiedAgent, Set<QualifiedAgent>> substitutions = new HashMap<QualifiedAgent, Set<QualifiedAgent>>();
        for (UUID worklistID : worklistItem.getWorklistIDs())
        {
            // The global worklist never takes part in substitution.
            if (!isSpecialWorklist(worklistID))
            {
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistID);
                if (null != worklist)
                {
                    if (worklist.isPresentNow())
                    {
                        // One worklist that is present and whose agent is logged on or valid
                        // aborts the whole substitution.
                        if (isUserLoggedOn(worklist.getAgent()) || isUserKnownInOm(worklist.getAgent()))
                        {
                            String msg = "Tried to do a substitution for item '%s' but worklist '%s' of agent '%s' is present! "
                                    + "Aborting!";
                            msg = String.format(msg, worklistItem, worklist.getID(), worklist.getAgent());
                            logger.warning(msg);
                            return;
                        }
                        else if (logger.isLoggable(Level.INFO))
                        {
                            String msg = String.format("Tried to apply a substitution for item '%s' for agent with worklist '%s'. "
                                    + "But the agent has not been logged on before. Ignoring worklist.",
                                    worklistItem, worklist);
                            logger.info(msg);
                        }
                    }
                    else
                    {
                        String substRule = worklist.getSubstitutionRule();
                        if (null != substRule)
                        {
                            substitutions.put(worklist.getAgent(), resolveStaffAssignmentRule(session, substRule));
                        }
                    }
                }
                else if (logger.isLoggable(Level.INFO))
                {
                    String msg = String.format("Tried to apply a substitution for item '%s' for agent with worklist '%s'. "
                            + "But the agent has not been logged on before. Ignoring worklist.", worklistItem, worklistID);
                    logger.info(msg);
                }
            }
        }

        addToSubstitutes(session, worklistItem, substitutions);
    }

    /**
     * Checks whether a substitution is allowed for a worklist item according to its state.
     *
     * @param worklistItem the worklist item for which the substitution shall be checked
     * @return <code>true</code> if the worklist item may be substituted; <code>false</code> if the worklist item may
     *         <em>not</em> be substituted
     */
    protected boolean isSubstitutionAllowed(InternalWorklistItem worklistItem) {
        return !WorklistConstants.WorklistItemState.ENQUIRED.equals(worklistItem.getState());
    }

    /**
     * Adds the given worklist item to the substitute worklists of the given agents. These substitutes may contain
     * substitution sets of multiple worklists.
     *
     * If there is no new substitute and all substitutes are absent, an escalation is performed on the worklist item.
     *
     *
     * @param session                   a session
     * @param worklistItem              the worklist item to be added
     * @param substitutions             the set of substitution rule sets leading to the implied set of substitution
     *                                  rules
     *
     * @throws DataSourceException  if a data source exception occurs
     * @throws LockException        if a lock exception occurs
     * @throws InvalidWorklistItemStateException
     */
    private void addToSubstitutes(SessionToken session, InternalWorklistItem worklistItem, Map<QualifiedAgent, Set<QualifiedAgent>> substitutions)
            throws DataSourceException, LockException, InvalidWorklistItemStateException {
        // now adapt the item as required
        if (WorklistConstants.WorklistItemState.ASSIGNED.equals(worklistItem.getState()))
        {
            // An assigned item is deselected first so that substitutes can select it.
            deselectItem("substituting", session, worklistItem);
        }
        Set<QualifiedAgent> unifiedSubstitutesSet = new HashSet<QualifiedAgent>();
        for (Set<QualifiedAgent> agentSet : substitutions.values())
        {
            unifiedSubstitutesSet.addAll(agentSet);
        }
        UUID[] sortedWorklists = worklistItem.getWorklistIds(true);
        // noNewAndAllAbsent uses binarySearch, which needs this array sorted.
        Arrays.sort(sortedWorklists);
        // Escalates only if no substitute is both present and new to the item; otherwise
        // substitution goes on.
        if (noNewAndAllAbsent(sortedWorklists, unifiedSubstitutesSet))
        {
            escalateSubstitutedToUnassigned(session, worklistItem, sortedWorklists, unifiedSubstitutesSet);
        }
        else
        {
            for (Map.Entry<QualifiedAgent, Set<QualifiedAgent>> substitutionEntry : substitutions.entrySet())
            {
                QualifiedAgent originator = substitutionEntry.getKey();
                Set<QualifiedAgent> substitutes = substitutionEntry.getValue();
                // An originator without substitutes adds nothing.
                if (null != substitutes && 0 < substitutes.size())
                {
                    addItemToWorklists(session, worklistItem, substitutes, originator);
                }
            }
        }
    }

    /**
     * Escalates the given worklist item if there are only non-notifying agents. This escalation excludes substitution
     * since escalation decides severe problems.
     *
     * @param session       a session
     * @param worklistItem  the worklist item that shall be escalated
     * @param unknownAgents all possible recipients of the worklist item for problem description
     *
     * @throws InvalidWorklistItemStateException
     * @throws DataSourceException  if a data source exception occurs
     */
    protected void escalateUnknownToUnassigned(SessionToken session, InternalWorklistItem worklistItem, Collection<QualifiedAgent> unknownAgents)
            throws InvalidWorklistItemStateException, DataSourceException {
        escalateSubstitutedToUnassigned(session, worklistItem, null, unknownAgents);
    }

    /**
     * Escalates the given worklist item if this worklist item needs to be substituted, but no substitutes have been
     * found. This escalation excludes substitution since escalation decides severe problems.
     *
     * @param session                   a session
     * @param worklistItem              the work item that shall be escalated
     * @param currentSortedWorklists    the currently addressed worklists sorted
     * @param allSubstitutes            all possible substitutes of the worklist item for problem description
     *
     * @throws InvalidWorklistItemStateException
     * @throws DataSourceException   if a data source exception occurs
     */
    protected void escalateSubstitutedToUnassigned(SessionToken session, InternalWorklistItem worklistItem, UUID[] currentSortedWorklists,
            Collection<QualifiedAgent> allSubstitutes) throws InvalidWorklistItemStateException, DataSourceException {
        String msg;
        // A null worklist array marks the call from escalateUnknownToUnassigned.
        if (null == currentSortedWorklists)
        {
            // escalate on unknown users
            msg = "The recipient(s) for item '%s' is/are currently not available: %s\n";
            msg = String.format(msg, worklistItem, allSubstitutes);
        }
        else if (0 >= allSubstitutes.size())
        {
            // escalate on found substitutes but no substitutes
            msg = "There is no recipient (no assigned agent and no substitutes logged on for item '%s' with SAR: %s.";
            msg = String.format(msg, worklistItem, worklistItem.getStaffAssignmentRule());
        }
        else
        {
            // escalate on found substitutes but no substitutes not being trivial loops
            msg = "The possible substitutes (%s) for item '%s' with original SAR '%s' (before substitution) are all absent.";
            msg = String.format(msg, allSubstitutes, worklistItem.getID(), worklistItem.getStaffAssignmentRule());
        }
        logger.info(msg + " Escalating!");

        if (null != UNASSIGNED_WORKLIST && 0 < UNASSIGNED_WORKLIST.length())
        {
            if (null == currentSortedWorklists)
            {
                // escalate on unknown users
                msg = "The recipient(s) for item '%s' is/are currently not available: %s\n The original staff assignment rule of this item is '%s'.";
                msg = String.format(msg, worklistItem, allSubstitutes, worklistItem.getStaffAssignmentRule());
            }
            else if (0 >= allSubstitutes.size())
            {
                // escalate on found substitutes but no substitutes
                msg = "There are currently no active recipients available for this item: assigned agents are absent and no substitutes are available."
                        + " The original staff assignment rule of this item is '%s'.";
                msg = String.format(msg, worklistItem.getStaffAssignmentRule());
            }
            else
            {
                // escalate on found substitutes but no substitutes not being trivial loops
                msg = "The involved substitution rules of absent agents for the item '%s' resolves to the agents %s who are all absent."
                        + " The original staff assignment rule (without substitution) of this item is '%s'.";
                msg = String.format(msg, worklistItem.getID(), allSubstitutes, worklistItem.getStaffAssignmentRule());
            }

            Set<QualifiedAgent> unassignedWorklistRecipients = null;
            try
            {
                unassignedWorklistRecipients = getOrgModelManager().getPolicyResolution().resolvePolicy(session, this.UNASSIGNED_WORKLIST);
            }
            catch (PolicyResolutionException ex)
            {
                msg = "The org policy '%s' of the configuration field '%s' failed to resolve. Escalating to fallback worklist instead.\n\n%s";
                msg = String.format(msg, this.UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST, StackTraceTools.stackTraceToString(ex));
                this.logger.log(Level.SEVERE, msg, ex);
                // After a resolution failure the recipients stay null, so the branch below is
                // skipped and the item is escalated only once.
                escalateToFallbackAgent(session, worklistItem, msg);
            }
            catch (DataSourceException ex)
            {
                msg = "The org policy '%s' of the configuration field '%s' failed to resolve. Escalating to fallback worklist instead.\n\n%s";
                msg = String.format(msg, this.UNASSIGNED_WORKLIST, CFG_UNASSIGNED_WORKLIST, StackTraceTools.stackTraceToString(ex));
                this.logger.log(Level.SEVERE, msg, ex);
                escalateToFallbackAgent(session, worklistItem, msg);
            }

            if (unassignedWorklistRecipients != null)
            {
                // With a null array any recipient who has a worklist counts as new, so the
                // fallback worklist is used only if none of them has a worklist.
                if (noNewAndAllAbsent(currentSortedWorklists, unassignedWorklistRecipients))
                {
                    // only in this case fallback worklist must be used
                    escalateToFallbackAgent(session, worklistItem, msg);
                }
                else
                {
                    escalateToInstanceSupervisor(session, worklistItem, msg);
                }
            }
        }
        else
        {
            QualifiedAgent instanceSupervisor = getInstanceSupervisor(session, worklistItem);

            if (instanceSupervisor != null)
            {
                // The instance supervisor is used only if present or not yet addressed; otherwise
                // escalation moves on to the template supervisor.
                if (!noNewAndAllAbsent(currentSortedWorklists, Collections.singleton(instanceSupervisor)))
                {
                    if (null == currentSortedWorklists)
                    {
                        // escalate on unknown users
                        msg = "The recipient(s) for item '%s' is/are currently not available: %s\n The original staff assignment rule of this item is '%s'.";
                        msg = String.format(msg, worklistItem, allSubstitutes, worklistItem.getStaffAssignmentRule());
                    }
                    else if (0 >= allSubstitutes.size())
                    {
                        // escalate on found substitutes but no substitutes
                        msg = "There are currently no active recipients available for this item: assigned agents are absent and no substitutes are available."
                                + " The original staff assignment rule of this item is '%s'.";
                        msg = String.format(msg, worklistItem.getStaffAssignmentRule());
                    }
                    else
                    {
                        // escalate on found substitutes but no substitutes not being trivial loops
                        msg = "The involved substitution rules of absent agents for this item"
                                + " contain a loop. The original staff assignment rule (without substitution) of this item is '%s'.";
                        msg = String.format(msg, worklistItem.getStaffAssignmentRule());
                    }
                    escalateToInstanceSupervisor(session, worklistItem, msg);
                    return;
                }
                else
                {
                    msg = "Could not escalate to Instance Supervisor because Instance Supervisor '%s' is absent. Trying Template Supervisor.";
                    msg = String.format(msg, instanceSupervisor);
                    logger.info(msg);
                }
                instanceSupervisor = getTemplateSupervisor(session, worklistItem);

                if (instanceSupervisor != null)
                {
                    if (!noNewAndAllAbsent(currentSortedWorklists, Collections.singleton(instanceSupervisor)))
                    {
                        escalateToTemplateSupervisor(session, worklistItem, msg);
                        return;
                    }
                    else
                    {
                        msg = "Could not escalate to Template Supervisor because Template Supervisor '%s' is absent. Trying fallback worklist.";
                        msg = String.format(msg, instanceSupervisor);
                        logger.info(msg);
                    }
                }
            }

            // Reached when no supervisor is usable; the fallback worklist is the final target.
            escalateToFallbackAgent(session, worklistItem, msg);
        }
    }

    private boolean noNewAndAllAbsent(UUID[] currentSortedWorklists, Collection<QualifiedAgent> substitutes)
            throws DataSourceException {
        boolean ret = true;
        // the result is false as soon as one of the agents is present or is not yet addressed by the current worklists
        for (QualifiedAgent substitute : substitutes)
        {
            UUID worklistId = getWorklistID(substitute);
            // Agents without a worklist are ignored. If all are unknown, the result stays true,
            // meaning all are absent.
            if (null == worklistId)
            {
                continue;
            }
            InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
            // False as soon as one substitute is present, or when its worklist is not among the
            // current ones, or no current worklists are given.
            if (isSatisfyingAssignmentToPresentWorklist(worklist) || null == currentSortedWorklists
                    || 0 > Arrays.binarySearch(currentSortedWorklists, worklistId))
            {
                // found logged on or new
                ret = false;
                break;
            }
        }
        return ret;
    }

    private boolean isSatisfyingAssignmentToPresentWorklist(InternalWorklist<InternalWorklistItem> worklist) throws DataSourceException {
        // Present means the worklist's availability says present now, and the agent is logged on
        // or valid in the org model.
        return null != worklist && worklist.isPresentNow() && (isUserLoggedOn(worklist.getAgent()) || isUserKnownInOm(worklist.getAgent()));
    }

    /**
     * Tries to deselect the given worklist item.
     *
     * @param reason    the reason for which this item has to be deselected
     * @param session   a session
     * @param workItem  the worklist item that shall be deselected
     * @return whether the item has a supported activity reference type and a deselection has been tried, however,
     *         there may be internal errors or failures against the context
     */
    protected boolean deselectItem(String reason, SessionToken session, WorklistItem workItem) {
        boolean ret = false;
        String activityReferenceType = workItem.getActivityReference().getActivityReferenceType();
        // Only the two EBP reference types can be deselected through an execution manager; others
        // just log a warning.
        if (!"de.bellero.ADEPT2ActivityReference".equals(activityReferenceType) && !"de.bellero.LWPActivityReference".equals(activityReferenceType))
        {
            String msg = "Cannot deselect item '%s' before %s since it has an unknown or unsupported activity reference type '%s'.";
            logger.warning(String.format(msg, workItem, reason, activityReferenceType));
        }
        else
        {
            ADEPT2EBPReference activity = (ADEPT2EBPReference) workItem.getActivityReference();
            try
            {
                // log for debug purposes
                logger.info(String.format("Deselecting item '%s' before %s.", workItem.getTitle(), reason));
                URI[] exMgrURIs = activity.getExecutionManagerURIs();
                ActivityStarting activityStarting = getExecutionManager(session, exMgrURIs).getActivityStarting();
                activityStarting.deselectActivity(session, activity);
            }
            catch (ServiceNotKnownException snke)
            {
                String msg = "Cannot deselect item '%s' before %s since its execution manager cannot be retrieved.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), snke);
            }
            catch (InvalidActivityStateException iase)
            {
                String msg = "Cannot deselect item '%s' before %s since it has the wrong state to be deselected.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), iase);
            }
            catch (InvalidInstanceStateException iise)
            {
                String msg = "Cannot deselect item '%s' before %s since its process instance has the wrong state.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), iise);
            }
            catch (WrongAgentException wae)
            {
                String msg = "Cannot deselect item '%s' before %s since has been selected by a different agent.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), wae);
            }
            // True means a deselection was attempted, even if one of the caught exceptions
            // occurred.
            ret = true;
        }
        return ret;
    }

    /**
     * Suspends the given worklist item in a best-effort way.
     *
     * @param reason
     *            the reason for which this item has to be suspended
     * @param session
     *            a session
     * @param workItem
     *            the worklist item that shall be suspended
     * @return whether the item has been suspended
     */
    protected boolean suspendItem(String reason, SessionToken session, WorklistItem workItem) {
        boolean ret = false;
        String activityReferenceType = workItem.getActivityReference().getActivityReferenceType();
        if (!"de.bellero.ADEPT2ActivityReference".equals(activityReferenceType) && !"de.bellero.LWPActivityReference".equals(activityReferenceType))
        {
            String msg = "Cannot suspend item '%s' before %s since it has an unknown or unsupported activity reference type '%s'.";
            logger.warning(String.format(msg, workItem, reason, activityReferenceType));
        }
        else
        {
            ADEPT2EBPReference activity = (ADEPT2EBPReference) workItem.getActivityReference();
            try
            {
                URI[] exMgrURIs = activity.getExecutionManagerURIs();
                ActivityExecutionControl aec = getExecutionManager(session, exMgrURIs).getActivityExecutionControl();
                // Returns the execution manager's result; a caught exception leaves it false.
                ret = aec.suspendActivity(session, activity, true, false);
            }
            catch (ServiceNotKnownException snke)
            {
                String msg = "Cannot suspend item '%s' before %s since its execution manager cannot be retrieved.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), snke);
            }
            catch (InvalidActivityStateException iase)
            {
                String msg = "Cannot suspend item '%s' before %s since it has the wrong state to be suspended.";
                logger.log(Level.WARNING, String.format(msg, workItem, reason), iase);
            }
        }
        return ret;
    }

    /**
     * Distribution to other worklists.
     *
     * @param session
     * @param worklistItem
     * @param agents
     * @param notify whether the update must be notified
     * @throws DataSourceException
     * @throws LockException
     * @throws InvalidWorklistItemStateException
     */
    protected void distributeToWorklists(SessionToken session, InternalWorklistItem worklistItem, Set<QualifiedAgent> agents, boolean notify)
            throws DataSourceException, LockException, InvalidWorklistItemStateException {
        // A non-empty recipient set replaces all previous assignment. Delegations are dropped, the
        // item is removed everywhere, put on the global worklist, then added for the recipients.
        if (null != agents && !agents.isEmpty())
        {
            // remove all delegations
            worklistItem.removeDelegations();
            // true removes the item from the global worklist as well, before it is added again
            // right after.
            removeItemFromWorklists(session, worklistItem, true, notify);
            this.worklistNotification.distributeToGlobalWorklist(createChildSession(session), worklistItem);
            addItemToWorklists(session, worklistItem, agents, null);
        }
        else
        {
            this.logger.info("No Agents given for Distribution! Escalating!");
            this.worklistNotification.distributeToGlobalWorklist(createChildSession(session), worklistItem);
            String msg = "The distribution did not yield any recipients for this worklist item.";
            escalateToInstanceSupervisor(session, worklistItem, msg);
        }
    }

    /**
     * Removes the given worklist item completely from the datasource and all internal worklists.
     *
     * @param session            a session
     * @param worklistItem       the worklist item to completely remove
     * @param notify             whether the update must be notified
     *
     * @throws DataSourceException  if a data source exception occurs
     * @throws LockException        if a lock exception occurs
     */
    protected void removeWorklistItemCompletely(SessionToken session, InternalWorklistItem worklistItem, boolean notify)
            throws DataSourceException, LockException {
        // The order matters: it is removed from the worklists and from escalation tracking before
        // the stored item is deleted.
        removeItemFromWorklists(session, worklistItem, true, notify);
        getEscalationManager().worklistItemRemoved(worklistItem);
        getWorklistItemStorage().removeInternalWorklistItem(session, worklistItem);
    }

    /**
     * Removes from the given worklist item from all internal worklists.
     *
     * @param session       a session
     * @param worklistItem  the worklist item to be removed
     * @param removeFromAll whether the item shall be removed from all internal worklists or not (e.g. the special
     *                      worklist such as the global worklist)
     * @param notify whether the update must be notified
     * @throws DataSourceException if a data source exception occurs
     * @throws LockException       if a lock exception occurs
     */
    protected void removeItemFromWorklists(SessionToken session, InternalWorklistItem worklistItem, boolean removeFromAll, boolean notify)
            throws DataSourceException, LockException
    {
        for (UUID worklistID : worklistItem.getWorklistIds(true))
        {
            // With removeFromAll false the global worklist keeps the item.
            if (removeFromAll || !isSpecialWorklist(worklistID))
            {
                // An item about to be suppressed is updated in place, not removed, so its group
                // item stays consistent.
                if (worklistItem.isAboutToBeSuppressed())
                {
                    updateItemAndGroup(session, worklistItem, true, worklistID);
                }
                else
                {
                    // still remove grouping items here
                    removeItemFromWorklistInclGroupItem(session, worklistItem, worklistID);
                }
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistID);
                if (null != worklist)
                {
                    getEscalationManager().worklistItemRemovedFromWorklist(worklistItem, worklist);
                    if (notify)
                    {
                        asyncNotifyClientsAboutUpdate(worklist);
                    }
                }
                else if (this.logger.isLoggable(Level.WARNING))
                {
                    String msg = "Trying to remove item '%s' from worklists. "
                            + "It should be on worklist '%s'"
                            + " but this does not exist any more."
                            + " The corresponding agent of this"
                            + " worklist is not in the organisational model. Ignoring removal.";
                    msg = String.format(msg, worklistItem, worklistID);
                    this.logger.warning(msg);
                }
                if (this.logger.isLoggable(Level.FINEST))
                {
                    String msg = "Removed worklist item '%s' from internal worklist '%s'.";
                    msg = String.format(msg, worklistItem.getID(), worklistID);
                    this.logger.finest(msg);
                }
            }
            else if (this.logger.isLoggable(Level.FINEST))
            {
                String msg = "Not removing worklist item '%s' from special internal worklist '%s'.";
                msg = String.format(msg, worklistItem.getID(), worklistID);
                this.logger.finest(msg);
            }
        }
    }

    /** Retrieve the distribution handling plug-in. */
    protected DistributionHandling getDistributionHandling(String distrHandling) {
        DistributionHandling ret = null;
        try
        {
            ret = this.registry.getConfiguredPlugin(createSession(), this, "DistributionHandling", DistributionHandling.class,
                    distrHandling);
        }
        catch (ServiceNotKnownException snke)
        {
            String msg = "Could not retrieve the distribution handling plug-in '%s' from the registry.";
            msg = String.format(msg, distrHandling);
            this.logger.log(Level.SEVERE, msg, snke);
        }
        return ret;
    }

    /** Retrieve the delegation handling plug-in. */
    protected DelegationHandling getDelegationHandling(String delgHandling) {
        DelegationHandling ret = null;
        try
        {
            ret = this.registry.getConfiguredPlugin(createSession(), this, "DelegationHandling", DelegationHandling.class,
                    delgHandling);
        }
        catch (ServiceNotKnownException snke)
        {
            String msg = "Could not retrieve the delegation handling plug-in '%s' from the registry.";
            msg = String.format(msg, delgHandling);
            this.logger.log(Level.SEVERE, msg, snke);
        }
        return ret;
    }

    /** Retrieve the escalation handling plug-in. */
    public EscalationHandling getEscalationHandling(String escHandling) {
        EscalationHandling plugin = null;
        try
        {
            plugin = this.registry.getConfiguredPlugin(createSession(), this, "EscalationHandling", EscalationHandling.class,
                    escHandling);
        }
        catch (ServiceNotKnownException snke)
        {
            String msg = "Could not retrieve the escalation handling plug-in '%s' from the registry.";
            msg = String.format(msg, escHandling);
            this.logger.log(Level.SEVERE, msg, snke);
        }
        return plugin;
    }

    /** Returns the registry of this worklist manager. */
    public Registry getRegistry() {
        return this.registry;
    }

    /** Return the Worklist Model Factory. */
    protected WorklistModelFactory getWorklistModelFactory() {
        return this.worklistModelFactory;
    }

    /** Return the Filter Factory. */
    protected FilterFactory getFilterFactory() {
        return this.filterFactory;
    }

    /** Return the Formatter Factory. */
    protected SystemDataFormatterFactory getFormatterFactory() {
        return this.formatterFactory;
    }

    /** Return the ExecutionManager. */
    public ExecutionManager getExecutionManager(SessionToken session, URI[] exMgrURIs) throws ServiceNotKnownException {
        return getRegistry().getService(session, exMgrURIs, ExecutionManager.class);
    }

    /** Resolves a Staff Assignment Rule */
    protected Set<QualifiedAgent> resolveStaffAssignmentRule(SessionToken session, String staffAssignmentRule) {
        try
        {
            return OrgModelTools.resolveStaffAssignmentRule(createChildSession(session), getOrgModelManager(), staffAssignmentRule, logger);
        }
        catch (DataSourceException e)
        {
            String message = "Unrecoverable DataSourceException while trying to resolve Staff Assignment Rule!";
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        }
        catch (PolicyResolutionException e)
        {
            String message = "Unrecoverable PolicyResolutionException while trying to resolve Staff Assignment Rule!";
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        }
    }

    /**
     * Returns the agent of the global worklist.
     *
     * @return the agent of the global worklist
     */
    protected QualifiedAgent getGlobalWorklistAgent() {
        return this.globalWorklistAgent;
    }

    /**
     * Returns the agent of the fallback worklist.
     *
     * @return the agent of the fallback worklist
     */
    protected QualifiedAgent getFallbackWorklistAgent() {
        return this.fallbackWorklistAgent;
    }

    /**
     * Returns the agent of the supervisor worklist.
     *
     * @return the agent of the supervisor worklist
     */
    protected QualifiedAgent getSupervisorWorklistAgent() {
        return this.supervisorWorklistAgent;
    }

    /**
     * Returns whether the given worklist is a special worklist, i.e. currently the global worklist.
     *
     * @param worklistID the ID of the worklist under test
     * @return whether the given worklist is a special worklist, i.e. currently the global worklist
     */
    protected boolean isSpecialWorklist(UUID worklistID) {
        // Only the global worklist counts as special; fallback and supervisor worklists do not.
        return worklistID.equals(getGlobalWorklistID());
    }

    /**
     * Add a MailingClientWorklist for the given Agent. If the agent does not have a mail address configured, a severe
     * message is logged, but no exception is thrown.
     *
     * @param session a session
     * @param worklistID id of the internal worklist of which updates should be stored
     * @param mailNotify whether the agent should receive mails with updates
     * @param wuc the worklist update config
     * @param agent to the agent to which the Mails should be send
     * @throws DataSourceException if a data source exception occurs
     */
    protected void addMailingClientWorklist(SessionToken session, UUID worklistID, boolean mailNotify, WorklistUpdateConfiguration wuc,
                                            QualifiedAgent agent)
            throws DataSourceException
    {
        RichAgent richAgent = getOrgModelManager().getModelExplorer().getRichAgent(session, agent);
        // A missing or empty address is only logged; no client worklist is added.
        if (richAgent.getMailAddress() == null || richAgent.getMailAddress().equals(""))
        {
            String msg = "Cannot set a mail notification for %s since there no mail address is provided.";
            msg = String.format(msg, richAgent);
            this.logger.severe(msg);
        }
        else
        {
            addMailingClientWorklist(session, worklistID, mailNotify, wuc, richAgent);
        }
    }

    /**
     * Add a MailingClientWorklist for the given Agent.
     *
     * @param session a session
     * @param worklistID id of the internal worklist of which updates should be stored
     * @param mailNotify whether the agent should receive mails with updates
     * @param conf the worklist update config
     * @param agent to the agent to which the Mails should be send
     * @throws DataSourceException if a data source exception occurs
     */
    protected void addMailingClientWorklist(SessionToken session, UUID worklistID, boolean mailNotify, WorklistUpdateConfiguration conf,
            RichAgent agent) throws DataSourceException
    {
        WorklistUpdateConfiguration oldConfig = getWorklistStorage().getMailingClientWorklistConfig(worklistID);
        // Long.MIN_VALUE remains the client worklist ID when no previous mailing configuration
        // existed.
        long clientWorklistId = Long.MIN_VALUE;
        InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistID);
        if (null == worklist)
        {
            String msg = "Cannot create mailing client worklist '%s'."
                    + " Either the agent is not in the organisational model or has never been logged on.";
            msg = String.format(msg, worklistID);
            // Worklists are only created for agents known to the org model or logged on, so an
            // unknown ID is rejected.
            throw new IllegalArgumentException(msg);
        }
        else if (oldConfig != null)
        {
            try
            {
                worklist = getWorklistStorage().getAndLockInternalWorklist(session, worklistID);
                try
                {
                    if (null != worklist)
                    {
                        // delete the old
                        Iterator<ClientWorklist> iterator = worklist.getUpdateableClientWorklists().values().iterator();
                        while (iterator.hasNext())
                        {
                            ClientWorklist cw = iterator.next();
                            if (cw instanceof MailingClientWorklist || cw instanceof OrderedMailingClientWorklist)
                            {
                                worklist.removeUpdateableClientWorklist(cw);
                                // Only the first mailing client worklist found is removed.
                                break;
                            }
                        }
                        // Incrementing and changing must be performed in one step..
                        clientWorklistId = worklist.getNextClientWorklistId();
                        getWorklistStorage().updateInternalWorklist(session, worklist);
                    }
                }
                finally
                {
                    getWorklistStorage().unlockInternalWorklist(session, worklistID);
                }
                // The old configuration is cleared even if mailNotify is false, which turns mail
                // notification off.
                getWorklistStorage().setMailingClientWorklistConfig(worklistID, null);
            }
            catch (LockException le)
            {
                throw new de.bellero.adept2.base.service.InternalServiceException("LockException while adding mailing client worklist!", le);
            }
        }
        if (mailNotify)
        {
            // Create the actual filter and add the new worklist
            WorklistUpdateConfiguration config;
            if (this.USE_ORDERED_MAILING_WORKLIST)
            {
                if (null != conf)
                {
                    Map<Integer, Long> updateInterval = new HashMap<Integer, Long>();
                    for (int priority : conf.getUpdateIntervalThresholds())
                    {
                        updateInterval.put(priority, conf.getUpdateInterval(priority));
                    }
                    // The ordered variant copies the update intervals per priority but fixes the
                    // incremental threshold at Integer.MAX_VALUE, so it never sends incremental
                    // updates.
                    config = getWorklistModelFactory().createWorklistConfiguration(conf.getUpdateModeThreshold(), updateInterval,
                            Integer.MAX_VALUE, null, conf.getUserAttributes());
                }
                else
                {
                    // no worklist configuration is given
                    config = getWorklistModelFactory().createPullWorklistConfiguration(null);
                }
            }
            else
            {
                if (null != conf)
                {
                    config = conf;
                }
                else
                {
                    Filter filter = WorklistFilters.noTopLevelInstances(getFilterFactory());
                    config = getWorklistModelFactory().createPullWorklistConfiguration(filter);
                }
            }
            long initDate = worklist.getRevision().getInitialisationDate();
            ClientWorklist clientWorklist;
            if (this.USE_ORDERED_MAILING_WORKLIST)
            {
                // add the configuration values
                CompositeConfiguration mailConf = ConfigurationTools.newCompositeConfiguration(null);
                List<String> locales = LocaleTools.getFallbackSequenceStrings(agent.getLocale());
                String infix = "%s.%s";
                // Locale-specific subsets are added first so they take precedence, e.g.
                // "OrderedMailNotification.de_DE", then "OrderedMailNotification.de", then the
                // unlocalised prefix.
                for (String locale : locales)
                {
                    String key = String.format(infix, ORDERED_MAILING_WORKLIST_PREFIX, locale);
                    mailConf.addConfiguration(BelleRoExpressionEngine.setExpressionEngine(configuration.subset(key)));
                }
                mailConf.addConfiguration(BelleRoExpressionEngine.setExpressionEngine(configuration.subset(ORDERED_MAILING_WORKLIST_PREFIX)));
                clientWorklist = new OrderedMailingClientWorklist(worklistID, clientWorklistId, agent, config, mailConf, initDate, 0l, null,
                        getSessionFactory(), getURIs(), this.registry);
            }
            else
            {
                Map<String, String> userAttributes = new HashMap<String, String>();
                // extract the configuration values
                userAttributes.put(CFG_MAILNOTIFICATION_SUBJECT, this.MAIL_SUBJECT);
                userAttributes.put(CFG_MAILNOTIFICATION_BODY, this.MAIL_BODY);
                userAttributes.put(CFG_MAILNOTIFICATION_ITEM_TEXT, this.MAIL_ITEM_TEXT);
                clientWorklist = new MailingClientWorklist(worklistID, clientWorklistId, agent, config, initDate, 0l, userAttributes,
                        getSessionFactory(), getURIs(), this.registry);
            }
            getWorklistStorage().setMailingClientWorklistConfig(worklistID, config);

            // Do the update
            String wlUpdateId = String.format("%s_mail", worklist.getID());
            this.updateExecutor.execute(wlUpdateId, new UpdateRunnable(worklist, clientWorklist, config.getWorklistFilter()));
        }
    }

    /**
     * Change the WorklistNotifier to be used by the Execution Manager for Notifying on changes in the Worklist Items.
     *
     * @param session session used for the reconnection
     * @throws ReconnectionFailedException If the something went wrong during the reconnection
     */
    protected void reconnectToExecutionManager(final SessionToken session) throws ReconnectionFailedException {
        WorklistInteraction worklistInteraction = this.executionManager.getWorklistInteraction();
        // Detached while the initial update is prepared, so no notifications arrive in the
        // meantime. It is reattached only on success.
        worklistInteraction.removeWorklistManager(session, this.worklistNotification);

        try
        {
            this.worklistNotification.prepareInitialUpdate().get();
        }
        catch (InterruptedException ie)
        {
            String msg = "Interrupted while waiting for the preparation of the initial worklist update. Aborting start.";
            throw new ReconnectionFailedException(msg, ie);
        }
        catch (ExecutionException ee)
        {
            String msg = "An exception occurred while preparing the initial worklist update. Aborting start.";
            Throwable cause = ee.getCause();
            // Reports the task's own exception; the wrapper is used only when no cause is present.
            if (null == cause)
            {
                cause = ee;
            }
            throw new ReconnectionFailedException(msg, cause);
        }

        worklistInteraction.addWorklistManager(session, this.worklistNotification);
    }

    /**
     * The {@link Runnable} to perform the actual update.
     *
     */
    private class UpdateRunnable implements Runnable {

        private InternalWorklist<InternalWorklistItem> worklist;
        private ClientWorklist clientWorklist;
        private Filter worklistFilter;

        /** Create a new Instance */
        UpdateRunnable(InternalWorklist<InternalWorklistItem> worklist, ClientWorklist clientWorklist, Filter worklistFilter) {
            this.worklist = worklist;
            this.clientWorklist = clientWorklist;
            this.worklistFilter = worklistFilter;
        }

        @Override
        public void run() {
            // Update all Items and send mail update!
            WorklistUpdate update = this.worklist.getUpdates(0l, worklistFilter);
            try {
                this.clientWorklist.updateWorklist(update);
            } catch (WorklistUpdateFailedException wufe) {
                String msg = "Updating client worklist '%s' failed at client-side.";
                msg = String.format(msg, this.worklist.getID());
                logger.log(Level.WARNING, msg, wufe);
            }
            // Add the ClientWorklist to the worklist updates
            this.worklist.addUpdateableClientWorklist(this.clientWorklist);
        }
    }

    /**
     * Aggregates and applies aggregation on the given group of worklist items to the grouping item.
     *
     * @param changedItem
     *            the recently changed item
     * @param grouping
     *            the grouping item
     * @param groupItems
     *            the worklist items to be grouped
     * @return the Pair(whether any attribute of the grouping item changed, whether the grouping item needs to be
     *         suppressed), or <code>null</code> if there is no grouping item or no aggregator
     * @throws DataSourceException
     *             if a data source exception occurs
     */
    protected Pair<Boolean, Boolean> aggregateGroupAttributes(InternalWorklistItem changedItem, InternalWorklistItem grouping,
            List<InternalWorklistItem> groupItems) throws DataSourceException {
        GroupAttributeAggregator gaa = null;
        if (null != grouping)
        {
            gaa = getGroupAttributeAggregator(changedItem, grouping, groupItems);
        }
        if (null != gaa && null != grouping)
        {
            boolean ret = false;

            // update title
            String s = gaa.getTitle();
            // Null-safe change test: changed if the new value is non-null and differs, or is null
            // while the old one is set.
            if (null != s && !s.equals(grouping.getTitle()) || null == s && null != grouping.getTitle())
            {
                ret = true;
                grouping.setTitle(s);
            }
            adaptLocalisation(grouping, "Title", gaa.getTitleLocalisations());
            // update description
            s = gaa.getDescription();
            if (null != s && !s.equals(grouping.getDescription()) || null == s && null != grouping.getDescription())
            {
                ret = true;
                grouping.setDescription(s);
            }
            adaptLocalisation(grouping, "Description", gaa.getDescriptionLocalisations());
            // update process instance name
            s = gaa.getProcessInstanceName();
            if (null != s && !s.equals(grouping.getProcessInstanceName())
                    || null == s && null != grouping.getProcessInstanceName())
            {
                ret = true;
                grouping.setProcessInstanceName(s);
            }
            adaptLocalisation(grouping, "ProcessInstanceName", gaa.getProcessInstanceNameLocalisations());
            // update worklist item state and overall priority
            WorklistConstants.WorklistItemState wiState = gaa.getState();
            if (wiState != grouping.getState())
            {
                ret = true;
                grouping.setState(wiState);
            }
            int i = gaa.getPriority();
            if (i != grouping.getPriority())
            {
                ret = true;
                grouping.setPriority(i);
            }
            long l = gaa.getAssignmentDate();
            if (l != grouping.getAssignmentDate())
            {
                ret = true;
                grouping.setAssignmentDate(l);
            }
            l = gaa.getEscalationDate();
            s = gaa.getEscalationHandlingId();
            // Escalation date and handling ID are compared together because setEscalation sets
            // both at once.
            if (l != grouping.getEscalationDate() || null != s && !s.equals(grouping.getEscalationHandlingProcedureID())
                    || null == s && null != grouping.getEscalationHandlingProcedureID())
            {
                ret = true;
                grouping.setEscalation(l, s);
            }
            l = gaa.getDueDate();
            if (l != grouping.getDueDate())
            {
                ret = true;
                grouping.setDueDate(l);
            }
            return Pair
                    .<Boolean, Boolean> pair(ret, gaa.needsSuppression());
        }
        return null;
    }

    /**
     * Returns the currently active instance of a group attribute aggregator.
     *
     * @param changedItem
     *            the recently changed item
     * @param groupingItem
     *            the item containing information about the group
     * @param groupItems
     *            the group items from which the group attributes shall be
     *            aggregated
     * @return the currently active instance of a group attribute aggregator
     * @throws DataSourceException
     *             if a data source exception occurs
     */
    protected GroupAttributeAggregator getGroupAttributeAggregator(InternalWorklistItem changedItem, InternalWorklistItem groupingItem,
            List<InternalWorklistItem> groupItems) throws DataSourceException {
        GroupAttributeAggregator ret = null;
        // Without a group list there is no aggregator, so aggregateGroupAttributes returns null
        // and nothing is updated.
        if (null != groupItems)
        {
            // create from class
            ret = new DefaultGroupAttributeAggregator(changedItem, groupingItem, groupItems);
        }
        return ret;
    }

    /**
     * Adapts the given item's localisation of the given attribute.
     *
     * @param grouping  the grouping item, for which the localisation shall be adapted
     * @param locAttr   the localised attribute name
     * @param locs      the new localisation
     */
    protected void adaptLocalisation(InternalWorklistItem grouping, String locAttr, Map<Locale, String> locs) {
        if (null != locs)
        {
            PluginData pd = grouping.getPluginData("ProcessLocalisation");
            Map<String, String> data;
            if (null != pd)
            {
                // The existing plugin data is copied, so the grouping item's old data is not
                // changed in place.
                data = new HashMap<String, String>(pd.getPluginData());
            }
            else
            {
                data = new HashMap<String, String>();
            }
            // remove all localisations for this attribute
            Iterator<String> keys = data.keySet().iterator();
            while (keys.hasNext())
            {
                String key = keys.next();
                // A prefix match: every key starting with the attribute name is dropped before the
                // new translations are written.
                if (null != key && key.startsWith(locAttr))
                {
                    keys.remove();
                }
            }
            // set the new localsiations
            TranslationDataAdapter tda = new TranslationDataAdapter("ProcessLocalisation", InternalWorklistItem.class, data);
            for (Map.Entry<Locale, String> entry : locs.entrySet())
            {
                tda.setValue(locAttr, entry.getValue(), entry.getKey());
            }
            pd = worklistModelFactory.createPluginData("ProcessLocalisation", data);
            grouping.setPluginData("ProcessLocalisation", pd);
        }
    }

    private static String FLOAT_PAIR_1 = "H4sIAAAAAAAAAFvzloG1uIjBICVVL7Eos7gkMS0nv1wvMSW1"
            + "oMRIr7QkM0evpLIgtVgvOLUoMzEnszgxKSc1IDGzaMbe+Q3VkazXmRkYKgqABghkJZYl6uUk5qXrueS"
            + "XAhU1bD7kpZn9m4WJgdGFgbUsMac0tQJFmV9pblJqUduaqbLcUx50M4HMcfAw4n2r0fO8uJChjoHJQf"
            + "kT27LHehYVAOtmc3qkAAAA";
    private static String FLOAT_PAIR_2 = "H4sIAAAAAAAAAFvzloG1uIjBICVVL7Eos7gkMS0nv1wvMSW1"
            + "oMRIr7QkM0evpLIgtVgvOLUoMzEnszgxKSc1IDGzaMbe+Q3VkazXmRkYKgqABghkJZYl6uUk5qXrueS"
            + "XAhU1bD7kpZn9m4WJgdGFgbUsMac0tQJFmV9pblJqUduaqbLcUx50M4HMcfDI9vAtWx1RXMhQx8DkoKK"
            + "akCyu1lsBALXn2HikAAAA";
    private static String LONG_1 = "H4sIAAAAAAAAAFvzloG1uIiBLyuxLFEvJzEvXc8nPy/duvvJh"
            + "DP9yveZGBi9GFjLEnNKUyuKGAQQivxKc5NSi9rWTJXlnvKgm4mBoaKAAQIYAe3enVFSAAAA";
    private static String LONG_2 = "H4sIAAAAAAAAAFvzloG1uIiBLyuxLFEvJzEvXc8nPy/duvvJh"
            + "DP9yveZGBi9GFjLEnNKUyuKGAQQivxKc5NSi9rWTJXlnvKgm4mBoaKAAQKYAFePlMhSAAAA";

    private static UDTValue createUdtValue(String udtName, String encValue) throws AbortServiceException {
        try
        {
            // An undecodable value aborts service start through AbortServiceException.
            byte[] val = Base64.decode(encValue);
            return new ADEPT2UDTValue(udtName, val);
        }
        catch (IOException ioe)
        {
            String msg = "Could not create UDT '%1$s' for resource instance test.";
            msg = String.format(msg, udtName);
            throw new AbortServiceException(msg, ioe);
        }
    }

    private List<ResourceInstance> createTestResInsts(ResourceModelFactory rmf) throws AbortServiceException {
        // create some testing resource instances
        List<ResourceInstance> ret = new ArrayList<ResourceInstance>(2);
        // create resource model
        ResourceBuilder r = rmf.createResource("a")
                .setName("Facility A")
                .setDescription("Facility at Site A");
        Resource facA = r;
        AttributeBuilder<?> ab = rmf.createAttribute(ValueAttribute.class).setName("City");
        ab.setValue(rmf.createValue(ProcessConstants.AdeptDataType.STRING).setString("Ulm"));
        r.addAttribute(ab.build());
        ab = rmf.createAttribute(ValueAttribute.class).setName("Acquisition Date");
        ZonedDateTime zdt = ZonedDateTime.of(2008, 1, 21, 0, 0, 0, 0, ZoneOffset.UTC);
        ab.setValue(rmf.createValue(ProcessConstants.AdeptDataType.DATE).setDate(zdt));
        r.addAttribute(ab.build());
        ab = rmf.createAttribute(PoiAttribute.class).setName("Location");
        IdentifiedUdtValue udt = rmf.createUdtValue("locFacA", createUdtValue("FloatPair", FLOAT_PAIR_1));
        ab.setPoi(rmf.createPoi(udt));
        r.addAttribute(ab.build());
        r = rmf.createResource("fillingMachine")
                .setName("Filling Machine");
        Resource filling = r;
        ab = rmf.createAttribute(ValueAttribute.class).setName("Address");
        ab.setValue(rmf.createValue(ProcessConstants.AdeptDataType.STRING).setString("Exampletown, Sample Road"));
        r.addAttribute(ab.build());
        ab = rmf.createAttribute(PoiAttribute.class).setName("Sterilisation");
        udt = rmf.createUdtValue("fillingMachineSterilisation", createUdtValue("java.util.Long", LONG_1));
        ab.setPoi(rmf.createPoi(udt));
        r.addAttribute(ab.build());
        ab = rmf.createAttribute(PoiAttribute.class).setName("Labelling");
        udt = rmf.createUdtValue("fillingMachineLabelling", createUdtValue("java.util.Long", LONG_2));
        ab.setPoi(rmf.createPoi(udt));
        r.addAttribute(ab.build());
        ab = rmf.createAttribute(SensorAttribute.class).setName("SterilisationTemp");
        SensorBuilder sb = rmf.createSensor()
            .setBroker(URI.create("mqtt://192.168.100.43"));
        ProcessTriggerBuilder ptb = rmf.createProcessTrigger();
        ptb.setOnRule("$sensor.value < 200")
            .setOffRule("$sensor.value > 250");
        ProcessTemplateRef template = rmf.createProcessTemplRefForType("LowTemp");
        ptb.setTemplate(template);
        ptb.addStartedInstance(UUID.fromString("24d0c040-2da3-4d5e-93be-317e9d31057c"));
        ptb.addStartedInstance(UUID.fromString("081c0a49-e3d2-4ae7-9a62-9d0c23fd6892"));
        sb.setTopic("FillingMachine/Sterialisation/Temperature");
        sb.setFormat(ProcessConstants.AdeptDataType.FLOAT, "Celsius")
            .setProcessTrigger(ptb);
        ab.setSensor(sb);
        r.addAttribute(ab.build());
        ab = rmf.createAttribute(SensorAttribute.class).setName("LabellingTemp");
        sb = rmf.createSensor()
                .setBroker(URI.create("mqtt://192.168.100.43"));
        ValueBuilder svb = rmf.createValue(ProcessConstants.AdeptDataType.INTEGER).setInteger(20L);
        sb.setTopic("FillingMachine/Labelling/Temperature");
        sb.setFormat(ProcessConstants.AdeptDataType.INTEGER, "R\u00f8mer")
            .setValue(svb);
        ab.setSensor(sb);
        r.addAttribute(ab.build());

        r = rmf.createResource("b")
                .setName("Facility B")
                .setDescription("Facility at Site B");
        Resource facB = r;
        ab = rmf.createAttribute(ValueAttribute.class).setName("City");
        ab.setValue(rmf.createValue(ProcessConstants.AdeptDataType.STRING).setString("Aalen"));
        r.addAttribute(ab.build());
        ab = rmf.createAttribute(PoiAttribute.class).setName("Location");
        udt = rmf.createUdtValue("locFacA", createUdtValue("FloatPair", FLOAT_PAIR_2));
        ab.setPoi(rmf.createPoi(udt));
        r.addAttribute(ab.build());
        ab = rmf.createAttribute(ProcessStartRefAttribute.class).setName("Packaging Problem");
        ProcessStartRefBuilder psr = rmf.createProcessStartReference();
        ProcessTemplateRef ptr = rmf.createProcessTemplRefForTempl(UUID.fromString("2e1bf679-b95f-42de-8608-947ba26d0226"));
        ab.setProcessStartRef(psr.setTemplate(ptr));
        r.addAttribute(ab.build());

        r = rmf.createResource("packagingMachine")
                .setName("Blister Packaging Machine");
        Resource packaging = r;

        ResourceInstanceBuilder rib = rmf.createResourceInstance();
        // Resources are attached as sub-resources, facility A with the filling machine and
        // facility B with the packaging machine.
        ret.add(rib.addSubResource(facA)
                .addSubResource(filling)
                .build(true));
        rib = rmf.createResourceInstance();
        ret.add(rib.addSubResource(facB)
                .addSubResource(packaging)
                .build(true));
        return ret;
    }

}
