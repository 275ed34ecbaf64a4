/*
 * Manages process instances beside the inherited template management, backed by an
 * InstanceStorage: creating, locking, changing, querying and archiving them. Instances carry a
 * session-owned execution lock in instanceExecutionLocks and an agent-owned change lock in
 * instanceChangeLocks, mirrored in the storage; taking a change lock briefly holds the execution
 * lock, and another agent's change lock blocks execution locking. Instances fetched for execution
 * are cached per session in lockedInstances until LockCleanup sees their lock fully released.
 * Archiving checks and locks the hierarchy into caller-owned lists, then archives and deletes,
 * then releases the lists. Queries filter by hand whatever the storage rejects.
 */
package de.bellero.adept2.core.processmanager.abstractimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.storage.InstanceStorage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.LocalisedChangeReport;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.locking.AcquireLockException;
import de.bellero.adept2.util.locking.LockNotification;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.OptimisticObjectLockManager;
import de.bellero.adept2.util.locking.ReentrantLock;
import de.bellero.adept2.util.locking.ReleaseLockException;
import de.bellero.adept2.util.threading.ThreadTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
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
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Abstract implementation of the process manager.
 */
@ConfigurationDescription(
        properties = {
                @Property(
                        defaultValue = "60000", // default is one minute
                        description = "The time (in milliseconds) to wait for a lock.",
                        name = AbstractProcessManager.CONF_LOCK_TIMEOUT,
                        type = Property.Type.LONG),
                @Property(
                        defaultValue = "false",
                        description = "Specifies whether the locking related stacktraces should be logged for debugging reasons.",
                        name = AbstractProcessManager.CONF_LOG_STACKTRACES,
                        type = Property.Type.BOOLEAN),
                @Property(
                        defaultValue = "0",
                        description = "Specifies whether the cache instance retrieval stacktraces should be logged for debugging reasons "
                                + "and how many. This is only relevant when using a cache.",
                        name = AbstractProcessManager.CONF_LOG_CACHE_STACKS,
                        type = Property.Type.INT),
                @Property(
                        defaultValue = "false",
                        description = "Whether to enable the MXBean allowing to monitor current node states "
                                + "and instance execution statuses.",
                        name = AbstractProcessManager.CONF_ENABLE_MX_BEAN,
                        type = Property.Type.BOOLEAN)
        }
)
public abstract class AbstractProcessManager extends AbstractTemplateManager implements InstanceManager {

    /**
     * The configuration parameter to set the time locks are waited for in ms.
     */
    public static final String CONF_LOCK_TIMEOUT = "LockTimeout";


    /**
     * The configuration parameter to set whether to log locking related
     * stack traces.
     */
    public static final String CONF_LOG_STACKTRACES = "LogLockStacks";

    /**
     * The configuration parameter defining whether to log cache stack traces and how many.
     */
    public static final String CONF_LOG_CACHE_STACKS = "LogCacheStacks";

    /**
     * The configuration parameter whether to enable the MXBean for monitoring.
     */
    public static final String CONF_ENABLE_MX_BEAN = "EnableMXBean";


    /**
     * The time to wait for an instance lock.
     */
    protected final long LOCK_TIMEOUT;


    /**
     * Whether to log stacktraces of any instance locking operation.
     */
    private final boolean LOG_STACKTRACES;


    /**
     * Whether to log stacktraces for cache instance retrieval and how many.
     * This is only relevant when using a cache.
     */
    protected final int LOG_CACHE_STACKS;


    /**
     * The lock manager synchronising the creation of {@link Instance instances}
     * of {@link Template templates}.
     */
    protected final ObjectLockManager<UUID, SessionToken> instanceCreationLock;


    /**
     * The lock manager providing intermediate locks for updating certain
     * instance locks (like change lock) in parallel.
     */
    protected final ObjectEqualityLockManager<UUID> intermediateChangeLock;


    /**
     * The map of instance IDs to the agents who hold their locks for changes.
     */
    protected final ConcurrentMap<UUID, QualifiedAgent> instanceChangeLocks;


    /**
     * The map of instance IDs to the session locks used for locking instances
     * for execution.
     */
    protected final ConcurrentMap<UUID, ReentrantLock<SessionToken>> instanceExecutionLocks;


    /**
     * The map from session ID to the {@link ExecutableInstance instances} locked
     * for execution within that session, mapped by instance ID.
     * <p>
     * Whenever an {@link ExecutableInstance instance} is requested through
     * {@link #getAndLockInstanceForExecution(de.bellero.adept2.base.sessionmanagement.SessionToken, java.util.UUID) getAndLockInstanceForExecution}
     * it is remembered here. The entries are removed when the execution lock
     * of the instance has been released completely.
     */
    protected final Map<UUID, ConcurrentMap<UUID, ExecutableInstance>> lockedInstances;


    /**
     * The logger to use as argument in creation of the lock objects.
     */
    protected final Logger lockLogger;


    /**
     * The instance storage.
     */
    protected InstanceStorage instanceStorage;


    /**
     * The store of stored stack traces for acquiring locks on an instance.
     */
    protected final Map<UUID, List<StackTraceElement[]>> instanceLockStackTraces;


    /**
     * The store of stored stack traces for releasing locks on an instance.
     */
    protected final Map<UUID, List<StackTraceElement[]>> instanceUnlockStackTraces;


    /**
     * Creates a new process manager with the given configuration.
     *
     * @param configuration The configuration.
     * @param services The registry providing required services directly.
     *
     * @throws de.bellero.adept2.base.configuration.ConfigurationException
     */
    protected AbstractProcessManager(Configuration configuration, Registry services) throws ConfigurationException {
        // Empty arrays add no service types to the startup or runtime requirements handed to the
        // superclass.
        this(configuration, services, new String[0], new String[0]);
    }


    /**
     * Creates a new process manager with the given configuration and
     * service requirements.
     *
     * @param configuration The configuration.
     * @param services The registry providing required services directly.
     * @param startupRequired The service types required at startup.
     * @param runtimeRequired The service types required at runtime.
     *
     * @throws de.bellero.adept2.base.configuration.ConfigurationException
     */
    protected AbstractProcessManager(Configuration configuration,
            Registry services,
            String[] startupRequired,
            String[] runtimeRequired) throws ConfigurationException {
        // The superclass constructor must run first; the three keys read next are the ones
        // declared in the class annotation, which lists their defaults as 60000 ms, false and 0.
        super(configuration, services, startupRequired, runtimeRequired);

        // LOCK_TIMEOUT is the wait in milliseconds given to the execution-lock attempt in
        // lockInstanceForExecution; a wait that runs out ends in an InvalidServiceStateException
        // there.
        LOCK_TIMEOUT = configuration.getLong(CONF_LOCK_TIMEOUT);
        // LOG_STACKTRACES gates rememberCurrentStackTrace and the stack dumps written to
        // System.err when a lock operation fails.
        LOG_STACKTRACES = configuration.getBoolean(CONF_LOG_STACKTRACES);
        LOG_CACHE_STACKS = configuration.getInt(CONF_LOG_CACHE_STACKS);

        // instanceExecutionLocks is concurrent because lockers and LockCleanup update it without a
        // common monitor, relying on putIfAbsent and the two-argument remove to detect races.
        instanceExecutionLocks = new ConcurrentHashMap<>();
        // lockedInstances is a plain HashMap, so every access to it in this class, including
        // LockCleanup, is wrapped in synchronized (lockedInstances); the per-session inner maps
        // are concurrent and are read outside that block.
        lockedInstances = new HashMap<>(50);
        // instanceChangeLocks is written only while an intermediateChangeLock entry is held, in
        // lockInstanceForChanges, changeChangeLock and unlockInstanceForChanges, but it is read
        // without that lock.
        instanceChangeLocks = new ConcurrentHashMap<>();

        // The two stack-trace maps are plain HashMaps guarded by synchronizing on the map itself,
        // as rememberCurrentStackTrace and printStackTracesOfInstance do.
        instanceLockStackTraces = new HashMap<>();
        instanceUnlockStackTraces = new HashMap<>();

        // The SessionLock-specific logger is handed to each SessionLock created for an execution
        // lock.
        lockLogger = getClassSpecificJulLogger(SessionLock.class);
        try {
            Logger olmLogger = getClassSpecificJulLogger(OptimisticObjectLockManager.class);
            // The optimistic lock manager is handed the lock-count class and lock class and can
            // throw the InvocationTargetException caught below; it is keyed by template ID with
            // session tokens as owners, and createSubInstanceOf uses it to serialise instance
            // creation per template.
            instanceCreationLock = new OptimisticObjectLockManager<>(
                    SessionLock.DownwardSubtreeLockCount.class, SessionLock.class,
                    "process manager instance creation", olmLogger);

            olmLogger = getClassSpecificJulLogger(ObjectEqualityLockManager.class);
            // intermediateChangeLock is keyed by instance ID and brackets each storage change-lock
            // update together with the matching instanceChangeLocks update.
            intermediateChangeLock = new ObjectEqualityLockManager<>(
                    "process manager intermediate change lock", true, olmLogger);
        } catch (InvocationTargetException ite) {
            String msg = "Can not instantiate object lock manager for synchronising creation of instances. There were problems instantiating the lock count manager and/or the session locks.";
            logger.log(Level.SEVERE, msg, ite);
            // InternalServiceException is unchecked, as methods across this class throw it without
            // declaring it, so a failed lock-manager setup aborts construction without a
            // ConfigurationException.
            throw new InternalServiceException(msg, ite);
        }
    }


    /**
     * Returns {@code this} since this process manager is also the {@link InstanceManager instance manager}.
     *
     * @return {@code this}.
     */
    @Override
    public InstanceManager getInstanceManager() {
        // findRunningInstances calls back through this method, so template-side checks use the
        // instance queries defined below.
        return this;
    }












    // Archives an outdated, non-instantiable template together with its embedded templates and all
    // of its instances in three steps: check and lock everything via
    // checkConsistencyAndLockTopLevel, archive templates and then archive and delete the
    // instances, and finally delete the templates. The finally block releases whatever is still
    // listed as locked. The result pairs the archived template IDs with a map from archived
    // instance ID to log ID, so a template T with instances I1 and I2 yields the IDs ending in T
    // and the map I1 to L1, I2 to L2.
    @Override
    public SerialisablePair<Collection<UUID>, Map<UUID, UUID>> archiveTemplate(SessionToken parentSession, UUID templateID)
            throws InvalidTemplateStateException, InvalidInstanceStateException, LockException, DataConsistencyException {
        // sessionActive is paired with sessionFinished in the outer finally, which runs on every
        // exit path including exceptions.
        ArgChecks.notNull(templateID, "templateID");
        super.sessionActive(parentSession);

        // ret is assigned only when archiving completes; every other path leaves by an exception,
        // so an unassigned value is never returned.
        SerialisablePair<Collection<UUID>,Map<UUID,UUID>> ret;

        try {
            // Each phase runs under a fresh child session of parentSession, and each unlock below
            // creates yet another one; the lock and unlock calls receive these child tokens rather
            // than parentSession.
            SessionToken session = createChildSession(parentSession);

            // embdTemplates collects the embedded templates locked for archiving and, last, the
            // template itself; allInstances collects the locked instances including their child
            // instances; both are filled by checkConsistencyAndLockTopLevel.
            List<Template> embdTemplates = new ArrayList<>();
            List<Instance> allInstances = new ArrayList<>();

            // all needed locks for archiving have to be acquired
            // if the listed templates and instances are acquired but something else failed, the locks have to be released again. 
            Template template = templateStorage.getTemplate(templateID);
            // modTemplates is passed on as the isTempls list of checkConsistencyAndLock, so it
            // receives the modified and instance-specific templates locked for the instances.
            List<Template> modTemplates = new ArrayList<>();

            // The inner try lets the finally below release the locks whether archiving succeeds or
            // fails; when the check fails, the check methods have already released and removed
            // what they could, so this finally mainly retries entries whose release failed.
            try {
                // after successful locking and checking, the instances and templates have to be archived...
                // THATS WHY THE LOCKS SHOULD NOT BE RELEASED AT THIS POINT!!!
                checkConsistencyAndLockTopLevel(session, template, embdTemplates, allInstances, modTemplates);

                // if everything went as planned and above locking worked,
                // the things have to be archived, i.e. added to the storage and removed from the running process engine
                session = createChildSession(parentSession);
                // Templates are archived first; archiveAndDeleteInstances then archives and
                // deletes the templates in modTemplates before it removes the instance data.
                archiveTemplates(session, embdTemplates);
                archiveAndDeleteInstances(session, allInstances, modTemplates);
                // then the archived templates can be deleted
                session = createChildSession(parentSession);
                // Deletion runs after the instances are gone; the false flag differs from the true
                // passed where instance-specific templates are deleted.
                deleteTemplates(session, embdTemplates, false);

                // the return value can be collected from the lists
                Collection<UUID> retTempl = new ArrayList<>(embdTemplates.size());
                // embdTemplates ends with the archived template itself, appended by
                // checkConsistencyAndLockTopLevel after its children.
                for (Template templ : embdTemplates) {
                    retTempl.add(templ.getID());
                }

                // Each archived instance maps to its log ID; the map is sized by allInstances,
                // which already contains the child instances.
                Map<UUID, UUID> retInst = new HashMap<>(allInstances.size());
                for (Instance inst : allInstances) {
                    retInst.put(inst.getID(), inst.getLogID());
                }

                ret = new SerialisablePair<>(retTempl, retInst);
            } finally
            {
                // at last, the needed locks have to be freed again
                // so unlock the top level template and all needed embdTemplates and instances

                // unlock all modified templates that have been locked by the checkConsistencyAndLockTopLevel
                for (Template modTemplate : modTemplates) {
                    session = createChildSession(parentSession);

                    // A failed release is logged at SEVERE and the loop moves on, so one stuck
                    // lock does not keep the remaining templates and instances locked; the same
                    // pattern repeats for instances and embedded templates.
                    try {
                        unlockTemplateForUpdates(session, modTemplate.getID());
                    } catch (ReleaseLockException rle) {
                        String msg = "Releasing the lock of modified template '%1$s' "
                                + "after archiving template '%2$s' did not work. "
                                + "Continuing with unlocking other locked modified templates. "
                                + "However you need to unlock the template '%1$s' manually.";
                        msg = String.format(msg, modTemplate.getID(), templateID);
                        logger.log(Level.SEVERE, msg, rle);
                    }
                }

                // unlock all (child) instances that have been locked by the checkConsistencyAndLockTopLevel
                for (Instance locked : allInstances) {
                    // The change locks taken during the check are still registered in
                    // instanceChangeLocks for the archived instances and are released here.
                    session = createChildSession(parentSession);

                    try {
                        unlockInstanceForChanges(session, locked.getID());
                    } catch (ReleaseLockException rle) {
                        String msg = "Releasing the lock of (child) instance '%1$s'"
                                + " after archiving template '%2$s' did not work. "
                                + "Continuing with unlocking other archived (child) instances. "
                                + "However you need to unlock the instance '%1$s' manually.";
                        msg = String.format(msg, locked.getID(), templateID);
                        logger.log(Level.SEVERE, msg, rle);
                    }
                }

                // unlock all embedded templates that have been locked by the checkConsistencyAndLockTopLevel
                for (Template locked : embdTemplates) {
                    // Embedded templates, including the archived template itself, are released
                    // last, after the instances.
                    session = createChildSession(parentSession);

                    try {
                        unlockTemplateForUpdates(session, locked.getID());
                    } catch (ReleaseLockException rle) {
                        String msg = "Releasing the lock of (embedded) template '%1$s'"
                                + "after archiving template '%2$s' did not work. "
                                + "Continuing with unlocking other archived (embedded) templates. "
                                + "However you need to unlock the template '%s' manually.";
                        msg = String.format(msg, locked.getID(), templateID);
                        logger.log(Level.SEVERE, msg, rle);
                    }
                }
            }
        } catch (DataSourceException dse) {
            // Storage failures caught here, such as the template lookup at the start, are rethrown
            // as the unchecked InternalServiceException.
            String msg = "There were problems retrieving the template '%s' for archiving. Aborting.";
            msg = String.format(msg, templateID);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(parentSession);
        }
        return ret;
    }


    // Locks, in this order, every instance of the template together with its child instances and
    // templates, then the template itself, then each embedded child template, checking at each
    // step that archiving is allowed. On success the caller's three lists hold everything locked
    // and the caller must release it. If a failure occurs after the template itself is locked, the
    // finally releases the collected templates and instances and the template, removing each
    // successfully released entry from its list so the caller does not release it twice.
    protected void checkConsistencyAndLockTopLevel(SessionToken parentSession, Template template,
            List<Template> embdTemplates, List<Instance> allInstances, List<Template> modTemplates)
            throws LockException, DataConsistencyException, InvalidTemplateStateException, InvalidInstanceStateException {

        // logMethodEntry is paired with logMethodExit in the outer finally, so the exit is logged
        // on exceptions too.
        logMethodEntry("AbstractProcessManager.checkConsistencyAndLockTopLevel", parentSession, "method entry", template.getID(), null, null, null, null);
        try {
            UUID templateID = template.getID();
            // lockedCurrent is true only between locking the template and handing it to
            // embdTemplates; the finally uses it to decide whether a rollback is needed.
            boolean lockedCurrent = false;

            SessionToken session = createChildSession(parentSession);
            // the instances of the template are checked and locked first,
            // afterwards the template itself and then its embedded child templates

            logger.fine(String.format("Checking consistency and locking template '%s' for archiving.", templateID));
            try {
                // Instances are locked before the template, so a template whose instances cannot
                // all be locked is never locked itself.
                Set<UUID> instanceIds = instanceStorage.getInstanceIdsForTemplate(templateID, false);
                for (UUID instanceID : instanceIds) {
                    session = createChildSession(parentSession);

                    // if an instance of this template can't be locked, archiving fails too...
                    Instance instance = instanceStorage.getInstance(instanceID, false);

                    // when this instance has a parent, archiving is denied. It has to be archived with it's parent
                    if (instance.getParentEBPReference() != null) {
                        // An instance with a parent EBP reference is a sub-process of another
                        // instance, so the template is still in use there and the archive is
                        // refused, naming the referencing instance and its base template.
                        EBPInstanceReference parent = instance.getParentEBPReference();

                        String msg = "Cannot archive template '%s' since it is referenced by instance '%s' (template '%s').";
                        msg = String.format(msg, templateID, parent.getInstanceID(), parent.getBaseTemplateID());
                        throw new DataConsistencyException(msg);
                    }

                    // Called with topLevel true and instanceSpecific false; it locks the instance,
                    // its child instances and their instance-specific templates, and appends them
                    // to allInstances and modTemplates.
                    checkConsistencyAndLock(session, instance, allInstances, modTemplates, true, false);
                }
                // if everything went fine, the template itself can be locked now
                lockTemplateForUpdates(session, templateID);
                lockedCurrent = true;
                logger.finer(String.format("Template '%s' is now locked.", templateID));

                // if the template was locked correctly, checking of the (current) template itself can be done
                logger.fine(String.format("Checking status of template '%s' to be archived.", templateID));
                TemplateStatus status = getTemplateStatus(session, templateID);
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                // if it is instantiable, archiving fails...
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                if (status.isInstantiable(false) || status.isInstantiable(true)) {
                    String msg = "Cannot archive template '%s' since it is instantiable. Aborting archiving.";
                    msg = String.format(msg, templateID);
                    throw new InvalidTemplateStateException(msg);
                }
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                // if it is not outdated, archiving fails...
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                if (!status.isOutdated(false) || !status.isOutdated(true)) {
                    String msg = "Cannot archive template '%s' since it is not outdated. Aborting archiving.";
                    msg = String.format(msg, templateID);
                    throw new InvalidTemplateStateException(msg);
                }
                logger.finer(String.format("Template '%s' to be archived is in a valid state to be archived.", templateID));

                // now the consistency of the whole hierarchy is checked
                logger.fine(String.format("Checking consistency of hierarchy of template '%s' to be archived.", templateID));

                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                // if it is modified, archiving fails...
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                if (UUIDTools.isNegative(templateID)) {
                    String msg = "Cannot archive template '%s' since it is modified. Archive such a template by archiving its instance.";
                    msg = String.format(msg, templateID);
                    throw new DataConsistencyException(msg);
                }

                // a template that is still referenced by another template must not be archived
                session = createChildSession(parentSession);
                // Only the key set of findReferencingTemplates is used; any referencing template
                // aborts, and the message names whichever one the set's iterator returns first.
                Set<UUID> referencing = findReferencingTemplates(session, templateID).keySet();
                if (referencing.size() > 0) {
                    Template fstReferencing = getTemplate(session, referencing.iterator().next());
                    String msg = "Cannot archive template '%s' since it is referenced by the template '%s'.";
                    msg = String.format(msg, templateID, fstReferencing.getName());
                    throw new DataConsistencyException(msg);
                }

                logger.finer(String.format("Template '%s' itself is consistent to be archived. Checking state of complete hierarchy.", templateID));
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                // now that the template itself looks good, the hierarchy below this template has to be checked too...
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                Collection<UUID> tranisitveChildren = ProcessModelTools.getDirectChildTemplates(template, true);
                for (UUID childID : tranisitveChildren) {
                    session = createChildSession(parentSession);

                    // The false flag contrasts with the true passed by checkConsistencyAndLock and
                    // handleEmbeddedChildren, which lock instance-specific templates.
                    Template childTemplate = templateStorage.getTemplate(childID);

                    // check and lock the child template and its embedded children
                    checkConsistencyAndLockChildren(session, childTemplate, embdTemplates, false);
                }

                logger.fine(String.format("Template '%s' and all of its embedded templates and (child) instances can be archived. Locked them all.", templateID));
                // If everything went fine, the collection is returned here AND THE LOCKS HAVE TO BE RELEASED BY THE CALLER!
                if (lockedCurrent) // this is to prevent, that the template itself is added and unlocked *TWICE* 
                {
                    // Adding the template to embdTemplates hands its lock to the caller, and
                    // clearing lockedCurrent keeps the finally from releasing it too, so it is
                    // released once, by the caller.
                    embdTemplates.add(template);
                    lockedCurrent = false;
                }
            } catch (DataSourceException dse) {
                // A storage failure is rethrown as InternalServiceException; when it happened
                // after the template was locked, lockedCurrent is still true and the finally rolls
                // back.
                String msg = "There were problems checking and locking the template '%s' for archiving. Aborting.";
                msg = String.format(msg, templateID);
                throw new InternalServiceException(msg, dse);
            } finally {
                // Rollback releases modified templates, then instances, then embedded templates,
                // then the template itself; each entry that is released is removed through the
                // iterator so the caller's finally does not touch it again, while entries whose
                // release failed stay for the caller's attempt.
                if (lockedCurrent) {
                    logger.info(String.format("Checking and locking template '%s' failed. Aborting check and unlocking template.", templateID));

                    if (modTemplates.size() > 0) {
                        String msg = "Checking and locking template '%1$s' failed. Unlocking modified "
                                + "(and embedded children of modified) templates that are child templates of '%1$s' and already locked so far.";
                        logger.fine(String.format(msg, templateID));

                        for (Iterator<Template> it = modTemplates.iterator(); it.hasNext();) {
                            Template lockedTemplate = it.next();
                            try {
                                session = createChildSession(parentSession);

                                unlockTemplateForUpdates(session, lockedTemplate.getID());
                                it.remove();
                            } catch (ReleaseLockException rle) {
                                msg = "Releasing the lock of modified (or embedded child) template '%1$s' "
                                        + "since locking for archiving template '%2$s' failed. "
                                        + "Continuing with unlocking other locked modified templates. "
                                        + "However you need to unlock the template '%1$s'manually.";

                                logger.log(Level.SEVERE, String.format(msg, lockedTemplate.getID(), templateID), rle);
                            }
                        }
                    }
                    if (allInstances.size() > 0) {
                        logger.fine(String.format("Checking and locking template '%s' failed. Unlocking all (child) instances already locked so far.", templateID));
                        for (Iterator<Instance> it = allInstances.iterator(); it.hasNext();) {
                            Instance lockedInstance = it.next();
                            session = createChildSession(parentSession);
                            try {
                                unlockInstanceForChanges(session, lockedInstance.getID());
                                it.remove();
                            } catch (ReleaseLockException rle) {
                                String msg = "Releasing the lock of (child) instance '%1$s' since locking for archiving failed. Continuing with unlocking other locked (child) instances. However you need to unlock the instance '%1$s' manually.";
                                msg = String.format(msg, lockedInstance.getID());
                                logger.log(Level.SEVERE, msg, rle);
                            }
                        }
                    }

                    if (embdTemplates.size() > 0) {
                        logger.fine(String.format("Checking and locking template '%s' failed. Unlocking all embedded templates collected so far.", templateID));
                        for (Iterator<Template> it = embdTemplates.iterator(); it.hasNext();) {
                            Template lockedTemplate = it.next();
                            session = createChildSession(parentSession);
                            try {
                                unlockTemplateForUpdates(session, lockedTemplate.getID());
                                it.remove();
                            } catch (ReleaseLockException rle) {
                                String msg = "Releasing the update lock of (embedded) template" + "'%1$s' "
                                        + "since locking for archiving failed. "
                                        + "Continuing with unlocking other locked (embedded) templates. "
                                        + "However you need to unlock the template '%1$s' manually.";
                                msg = String.format(msg, lockedTemplate.getID());
                                logger.log(Level.SEVERE, msg, rle);
                            }
                        }
                    }

                    session = createChildSession(parentSession);
                    // The template's own lock is released last and separately, because during a
                    // rollback it is not in any of the three lists.
                    unlockTemplateForUpdates(session, templateID);
                }
            }
        } finally {
            logMethodExit("method exit");
        }
    }








    // Finds the instances of exactly this template, not recursively, whose execution status is
    // none of finished, softly aborted or aborted, by passing a status filter to
    // findInstanceRefsOf, which filters by hand if the storage cannot. The set for templateID is
    // taken from the returned map.
    @Override
    protected Set<InstanceReference> findRunningInstances(SessionToken session, UUID templateID) {
        // returns the running instances of exactly this template

        AttributeFactory afInstStat = filterFactory.createAttributeFactory(InstanceStatus.class);
        // The attribute names the getExecutionStatus getter of InstanceStatus, so the filter is
        // evaluated against status objects and goes into the instanceStatusFilter parameter.
        Attribute executionStatus = afInstStat.selectAttribute("getExecutionStatus");

        Filter runningInstanceFilter = filterFactory.createAndFilter(
                // a running instance is one that is
                // - not finished and
                filterFactory.createComparisonFilter(executionStatus, ComparisonOperator.NOTEQUALS, ProcessConstants.InstanceExecutionStatus.IE_FINISHED),
                // - not softly aborted and
                filterFactory.createComparisonFilter(executionStatus, ComparisonOperator.NOTEQUALS, ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED),
                // - not aborted
                filterFactory.createComparisonFilter(executionStatus, ComparisonOperator.NOTEQUALS, ProcessConstants.InstanceExecutionStatus.IE_ABORTED)
            );

        // Passing null as the instance filter leaves only the status filter; the and-filter
        // matches an instance only when all three inequality comparisons hold.
        return getInstanceManager().findInstanceRefsOf(session, new UUID[]{templateID}, false, null, runningInstanceFilter)
                .get(templateID);
    }





    // Maps a log ID to the logical instance ID; an IllegalArgumentException from the storage
    // yields null instead of propagating.
    @Override
    public UUID getLogicalInstanceID(SessionToken session, UUID logID) {
        ArgChecks.notNull(logID, "logID");
        super.sessionActive(session);

        UUID ret;
        try {
            try {
                ret = instanceStorage.getLogicalInstanceID(logID);
            } catch (IllegalArgumentException iae) {
                ret = null;
            }
        } finally {
            super.sessionFinished(session);
        }

        return ret;
    }


    // Returns the instance, preferring the object cached for this session by
    // getAndLockInstanceForExecution, so a session that holds the execution lock gets back the
    // same ExecutableInstance object it was given rather than a new read from storage; other
    // sessions and uncached IDs read the storage.
    @Override
    public Instance getInstance(SessionToken session, UUID instanceID) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);
        Instance ret = null;
        try {
            try {
                ConcurrentMap<UUID, ExecutableInstance> map = null;
                // The outer HashMap is read under its monitor; the concurrent inner map is then
                // read outside the block.
                synchronized (lockedInstances) {
                    UUID sessionId = session.getSessionID();
                    // check whether this session has locked instances
                    if (lockedInstances.containsKey(sessionId)) {
                        map = lockedInstances.get(sessionId);
                    }
                }
                if (map != null) {
                    ret = map.get(instanceID);
                }
                if (ret == null) {
                    // The false flag contrasts with the true used where the instance is fetched
                    // for execution.
                    ret = instanceStorage.getInstance(instanceID, false);
                }
            } catch (DataSourceException dse) {
                String msg = "Failed when accessing the instance storage for retrieval of instance '%1$s'.";
                msg = String.format(msg, instanceID);
                logger.log(Level.SEVERE, msg, dse);
                throw new InternalServiceException(msg, dse);
            }
        } finally {
            super.sessionFinished(session);
        }
        return ret;
    }


    @Override
    public InstanceReference getInstanceReference(SessionToken session, UUID instanceID) {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);

        InstanceReference reference;
        try {
            // The storage builds the reference and is given this process manager along with the
            // ID.
            reference = instanceStorage.getInstanceReference(instanceID, this);
        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the instance storage for retrieval of the status of instance '%1$s'.";
            msg = String.format(msg, instanceID);
            logger.log(Level.SEVERE, msg, dse);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }

        return reference;
    }


    // Delegates to the array form with a one-element array and unwraps the entry for templateId;
    // the recursively flag is passed through unchanged.
    @Override
    public Set<UUID> getAllInstanceIDsOf(SessionToken session, UUID templateId, boolean recursively) {
        ArgChecks.notNull(templateId, "templateId");
        Map<UUID, Set<UUID>> map = getAllInstanceIDsOf(session, new UUID[]{templateId}, recursively);
        return map.get(templateId);
    }


    @Override
    public Map<UUID, Set<UUID>> getAllInstanceIDsOf(SessionToken session, UUID[] templateIds, boolean recursively) {
        super.sessionActive(session);
        try {
            // A null array means all templates, resolved through the inherited getAllTemplateIDs
            // before the storage is queried.
            if (templateIds == null) {
                Set<UUID> templIDs = getAllTemplateIDs(session);
                templateIds = templIDs.toArray(new UUID[templIDs.size()]);
            }
            return instanceStorage.getInstanceIdsForTemplates(templateIds, recursively);
        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the instance storage for retrieving instance IDs of templates '%1$s'.";
            msg = String.format(msg, Arrays.toString(templateIds));
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Same as the map form but returns the storage's iterator, whose elements are lists of
    // template-ID and instance-ID pairs; a null array again means all templates.
    @Override
    public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getAllInstanceIDsOfIterator(SessionToken session, UUID[] templateIds, boolean recursively) {
        super.sessionActive(session);
        try {
            if (templateIds == null) {
                Set<UUID> templIDs = getAllTemplateIDs(session);
                templateIds = templIDs.toArray(new UUID[templIDs.size()]);
            }
            return instanceStorage.getInstanceIdsForTemplatesIterator(templateIds, recursively);
        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the instance storage for retrieving iterator for instance IDs of templates '%1$s'.";
            msg = String.format(msg, Arrays.toString(templateIds));
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Returns instance IDs per template, pushing as much filtering as possible into the storage.
    // Both filters are tried together first; if the storage rejects that, it tries the instance
    // filter alone, then the status filter alone, and finally no storage filter. A filter the
    // storage applied is set to null, so whatever is still non-null afterwards is applied by hand.
    // For example, if the storage only supports status filtering, the first two calls fail, the
    // third succeeds, and the instance filter is then checked instance by instance.
    @Override
    public Map<UUID, Set<UUID>> findInstanceIDsOf(SessionToken session, UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter) {
        super.sessionActive(session);
        try {
            try {
                if (templateIds == null) {
                    Set<UUID> templIDs = getAllTemplateIDs(session);
                    templateIds = templIDs.toArray(new UUID[templIDs.size()]);
                }

                Map<UUID, Set<UUID>> ret;
                // Without filters the plain query is used, so the storage is not asked to filter
                // at all.
                if (instanceFilter == null && instanceStatusFilter == null) {
                    ret = getAllInstanceIDsOf(session, templateIds, recursively);
                } else {
                    try {
                        ret = instanceStorage.getInstanceIdsForTemplates(templateIds, recursively, instanceFilter, instanceStatusFilter);
                        // Nulling both filters marks them as applied by the storage, which skips
                        // the manual pass below.
                        instanceStatusFilter = null;
                        instanceFilter = null;
                    } catch (FilterNotSupportedException fnse) {
                        // With both filters present the method falls back step by step instead of
                        // dropping straight to an unfiltered query.
                        if (instanceFilter != null && instanceStatusFilter != null) {
                            String msg = "Storage does not support filtering for at least one filter. Applying filter separately. This log is only for information purpose.";
                            logFilterNotSupportedException(msg, fnse);

                            try {
                                ret = instanceStorage.getInstanceIdsForTemplates(templateIds, recursively, instanceFilter, null);
                                instanceFilter = null;
                            } catch (FilterNotSupportedException fnse2) {
                                msg = "Storage does not support filtering for instances. Applying"
                                        + "this filter manually, trying instance status filter. This log is only for information purpose.";
                                logFilterNotSupportedException(msg, fnse);

                                try {
                                    ret = instanceStorage.getInstanceIdsForTemplates(templateIds, recursively, null, instanceStatusFilter);
                                    instanceStatusFilter = null;
                                } catch (FilterNotSupportedException fnse3) {
                                    msg = "Storage does not support filtering for both filters. Applying filter manually. This log is only for information purpose.";
                                    logFilterNotSupportedException(msg, fnse3);

                                    ret = getAllInstanceIDsOf(session, templateIds, recursively);
                                }
                            }
                        } else {
                            // Exactly one filter was given and the storage rejected it, so all IDs
                            // are fetched unfiltered and that filter is applied in the manual
                            // pass.
                            String msg;
                            if (instanceFilter != null) {
                                msg = "instances";
                            } else {
                                msg = "instance execution status";
                            }
                            msg = String.format("Storage does not support filtering of %s. Applying filter manually. This log is only for information purpose.", msg);
                            logger.log(Level.FINER, msg, fnse);

                            ret = getAllInstanceIDsOf(session, templateIds, recursively);
                        }
                    }
                }

                // In the manual pass the status filter is checked before the instance filter, so
                // an instance rejected by its status is never loaded in full.
                if (instanceStatusFilter != null || instanceFilter != null) {
                    // the filters were not supported and the corresponding instances need to be filtered manually
                    for (Map.Entry<UUID, Set<UUID>> entry : ret.entrySet()) {
                        Set<UUID> filtInstIDs = new HashSet<>(entry.getValue().size());
                        for (UUID instID : entry.getValue()) {
                            // get instance status and instance for manually applying the filters
                            if (instanceStatusFilter != null) {
                                InstanceStatus status = getInstanceStatus(session, instID);
                                if (!instanceStatusFilter.matches(status)) {
                                    continue;
                                }
                            }
                            if (instanceFilter != null) {
                                Instance instance = getInstance(session, instID);
                                if (!instanceFilter.matches(instance)) {
                                    continue;
                                }
                            }
                            filtInstIDs.add(instID);
                        }
                        // Each template keeps its entry, now holding only the matching IDs, which
                        // may be an empty set.
                        ret.put(entry.getKey(), filtInstIDs);
                    }
                }

                return ret;
            } catch (DataSourceException dse) {
                String msg = "Failed when accessing the instance storage for retrieving instance IDs of templates '%1$s' with filter.";
                msg = String.format(msg, Arrays.toString(templateIds));
                throw new InternalServiceException(msg, dse);
            }
        } finally {
            super.sessionFinished(session);
        }
    }


    // Iterator form of findInstanceIDsOf. When the storage can filter inside its iterator, that
    // iterator is returned as is; otherwise the fallback uses the map-returning storage queries,
    // applies the remaining filter by hand and wraps the result in a
    // MemoryBasedCopyingRemoteIterator. The fallback order of filter combinations matches
    // findInstanceIDsOf.
    @Override
    public RemoteIterator<List<SerialisablePair<UUID, UUID>>> findInstanceIDsOfIterator(SessionToken session, UUID[] templateIds, boolean recursively,
            Filter instanceFilter, Filter instanceStatusFilter) {
        super.sessionActive(session);
        try {
            try {
                if (templateIds == null) {
                    Set<UUID> templIDs = getAllTemplateIDs(session);
                    templateIds = templIDs.toArray(new UUID[templIDs.size()]);
                }

                // manApplRet is set only on a fallback path, and on each of those at least one
                // filter is still non-null, so the manual pass below replaces ret exactly when a
                // fallback was taken.
                RemoteIterator<List<SerialisablePair<UUID, UUID>>> ret = null;
                Map<UUID, Set<UUID>> manApplRet = null;
                if (instanceFilter == null && instanceStatusFilter == null) {
                    ret = getAllInstanceIDsOfIterator(session, templateIds, recursively);
                } else {
                    try {
                        ret = instanceStorage.getInstanceIdsForTemplatesIterator(templateIds, recursively, instanceFilter, instanceStatusFilter);
                        instanceStatusFilter = null;
                        instanceFilter = null;
                    } catch (FilterNotSupportedException fnse) {
                        if (instanceFilter != null && instanceStatusFilter != null) {
                            String msg = "Storage does not support filtering for at least one filter. Applying filter separately. This log is only for information purpose.";
                            logFilterNotSupportedException(msg, fnse);

                            try {
                                manApplRet = instanceStorage.getInstanceIdsForTemplates(templateIds, recursively, instanceFilter, null);
                                instanceFilter = null;
                            } catch (FilterNotSupportedException fnse2) {
                                msg = "Storage does not support filtering for instances. Applying"
                                        + "this filter manually, trying instance status filter. This log is only for information purpose.";
                                logFilterNotSupportedException(msg, fnse2);

                                try {
                                    manApplRet = instanceStorage.getInstanceIdsForTemplates(templateIds, recursively, null, instanceStatusFilter);
                                    instanceStatusFilter = null;
                                } catch (FilterNotSupportedException fnse3) {
                                    msg = "Storage does not support filtering for both filters. Applying filter manually. This log is only for information purpose.";
                                    logFilterNotSupportedException(msg, fnse3);

                                    manApplRet = getAllInstanceIDsOf(session, templateIds, recursively);
                                }
                            }
                        } else {
                            String msg;
                            if (instanceFilter != null) {
                                msg = "instances";
                            } else {
                                msg = "instance execution status";
                            }
                            msg = String.format("Storage does not support filtering of %s. Applying filter manually. This log is only for information purpose.", msg);
                            logFilterNotSupportedException(msg, fnse);

                            manApplRet = getAllInstanceIDsOf(session, templateIds, recursively);
                        }
                    }
                }

                if ((instanceStatusFilter != null || instanceFilter != null) && manApplRet != null) {
                    // the filters were not supported and the corresponding instances need to be filtered manually
                    List<SerialisablePair<UUID, UUID>> retList = new ArrayList<>(manApplRet.size());
                    List<UUID> templIDs = new ArrayList<>(manApplRet.keySet());
                    // Sorting the template IDs by UUID's natural order gives the fallback result a
                    // fixed template order; instance order within a template follows the set's
                    // iteration.
                    Collections.sort(templIDs);
                    for (UUID templID : templIDs) {
                        for (UUID instID : manApplRet.get(templID)) {
                            // get instance status and instance for manually applying the filters
                            if (instanceStatusFilter != null) {
                                InstanceStatus status = getInstanceStatus(session, instID);
                                if (!instanceStatusFilter.matches(status)) {
                                    continue;
                                }
                            }
                            if (instanceFilter != null) {
                                Instance instance = getInstance(session, instID);
                                if (!instanceFilter.matches(instance)) {
                                    continue;
                                }
                            }
                            retList.add(new SerialisablePair<>(templID, instID));
                        }
                    }
                    // The pairs are wrapped in a memory-based iterator so both paths return the
                    // same type.
                    ret = new MemoryBasedCopyingRemoteIterator<>(retList);
                }

                return ret;
            } catch (DataSourceException dse) {
                String msg = "Failed when accessing the instance storage for retrieving iterator for"
                        + " instance IDs of templates '%1$s' with filter.";
                msg = String.format(msg, Arrays.toString(templateIds));
                throw new InternalServiceException(msg, dse);
            }
        } finally {
            super.sessionFinished(session);
        }
    }


    // Returns instance references per template. Unlike the ID variants, the storage is asked first
    // even when both filters are null. When no storage query succeeds, ret stays null and
    // references are built one by one from getAllInstanceIDsOf and getInstanceReference with the
    // filters applied by hand; when the storage succeeded with only part of the filtering, the
    // returned references are filtered by hand instead.
    @Override
    public Map<UUID, Set<InstanceReference>> findInstanceRefsOf(SessionToken session, UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter) {
        super.sessionActive(session);
        try {
            try {
                if (templateIds == null) {
                    Set<UUID> templIDs = getAllTemplateIDs(session);
                    templateIds = templIDs.toArray(new UUID[templIDs.size()]);
                }

                Map<UUID, Set<InstanceReference>> ret;
                try {
                    ret = instanceStorage.getInstanceRefsForTemplates(templateIds, recursively, this, instanceFilter, instanceStatusFilter);
                    instanceStatusFilter = null;
                    instanceFilter = null;
                } catch (FilterNotSupportedException fnse) {
                    // A rejection even without filters leaves ret null, which triggers the
                    // per-instance construction below.
                    if (instanceFilter == null && instanceStatusFilter == null) {
                        ret = null;
                    } else if (instanceFilter != null && instanceStatusFilter != null) {
                        String msg = "Storage does not support filtering for at least one filter. Applying filter separately. This log is only for information purpose.";
                        logFilterNotSupportedException(msg, fnse);

                        try {
                            ret = instanceStorage.getInstanceRefsForTemplates(templateIds, recursively, this, instanceFilter, null);
                            instanceFilter = null;
                        } catch (FilterNotSupportedException fnse2) {
                            msg = "Storage does not support filtering for instances. Applying"
                                    + " this filter manually, trying instance status filter."
                                    + " This log is only for information purpose.";
                            logFilterNotSupportedException(msg, fnse2);

                            try {
                                ret = instanceStorage.getInstanceRefsForTemplates(templateIds, recursively, this, null, instanceStatusFilter);
                                instanceStatusFilter = null;
                            } catch (FilterNotSupportedException fnse3) {
                                msg = "Storage does not support filtering for both filters. Applying filter manually. This log is only for information purpose.";
                                logFilterNotSupportedException(msg, fnse3);

                                // With neither filter supported, ret is null and both filters stay
                                // set for the per-instance construction.
                                ret = null;
                            }
                        }
                    } else {
                        String msg;
                        if (instanceFilter != null) {
                            msg = "instances";
                        } else {
                            msg = "instance execution status";
                        }
                        msg = String.format("Storage does not support filtering of %s. Applying filter manually. This log is only for information purpose.", msg);
                        logger.log(Level.FINER, msg, fnse);

                        ret = null;
                    }
                }

                // For each template, IDs come from getAllInstanceIDsOf and each surviving ID costs
                // a separate getInstanceReference call.
                if (ret == null) {
                    ret = new HashMap<>();
                    for (UUID templateID : templateIds) {
                        Set<InstanceReference> instRefsPerTemp = new HashSet<>();
                        Set<UUID> instanceIds = getAllInstanceIDsOf(session, templateID, recursively);
                        for (UUID instanceID : instanceIds) {
                            // get instance status and instance for manually applying the filters
                            if (instanceStatusFilter != null) {
                                InstanceStatus status = getInstanceStatus(session, instanceID);
                                if (!instanceStatusFilter.matches(status)) {
                                    continue;
                                }
                            }
                            if (instanceFilter != null) {
                                Instance instance = getInstance(session, instanceID);
                                if (!instanceFilter.matches(instance)) {
                                    continue;
                                }
                            }
                            instRefsPerTemp.add(getInstanceReference(session, instanceID));
                        }
                        ret.put(templateID, instRefsPerTemp);
                    }
                } else if (instanceStatusFilter != null || instanceFilter != null) {
                    // the filters were not supported and the corresponding instances need to be filtered manually
                    for (Map.Entry<UUID, Set<InstanceReference>> entry : ret.entrySet()) {
                        // Here the storage returned references but one filter is still set; the
                        // references are kept or dropped without being rebuilt.
                        Set<InstanceReference> filtInstRefs = new HashSet<>(entry.getValue().size());
                        for (InstanceReference instRef : entry.getValue()) {
                            // get instance status and instance for manually applying the filters
                            if (instanceStatusFilter != null) {
                                InstanceStatus status = getInstanceStatus(session, instRef.getID());
                                if (!instanceStatusFilter.matches(status)) {
                                    continue;
                                }
                            }
                            if (instanceFilter != null) {
                                Instance instance = getInstance(session, instRef.getID());
                                if (!instanceFilter.matches(instance)) {
                                    continue;
                                }
                            }
                            filtInstRefs.add(instRef);
                        }
                        ret.put(entry.getKey(), filtInstRefs);
                    }
                }

                return ret;
            } catch (DataSourceException dse) {
                String msg = "Failed when accessing the instance storage for retrieving filtered instance IDs of templates '%1$s' with filter.";
                msg = String.format(msg, Arrays.toString(templateIds));
                throw new InternalServiceException(msg, dse);
            }
        } finally {
            super.sessionFinished(session);
        }
    }


    // Iterator form of findInstanceRefsOf. Without filters the storage's unfiltered iterator is
    // returned directly; with filters the filtering storage iterator is tried first, and on
    // rejection the map-returning queries are used, the remaining filter applied by hand, and the
    // sorted result wrapped in a MemoryBasedCopyingRemoteIterator.
    @Override
    public RemoteIterator<List<InstanceReference>> findInstanceRefsOfIterator(SessionToken session, UUID[] templateIds, boolean recursively, Filter instanceFilter, Filter instanceStatusFilter) {
        super.sessionActive(session);
        try {
            try {
                if (templateIds == null) {
                    Set<UUID> templIDs = getAllTemplateIDs(session);
                    templateIds = templIDs.toArray(new UUID[templIDs.size()]);
                }

                RemoteIterator<List<InstanceReference>> ret = null;
                Map<UUID, Set<InstanceReference>> manApplRet = null;
                if (instanceFilter == null && instanceStatusFilter == null) {
                    ret = instanceStorage.getInstanceRefsForTemplatesIterator(templateIds, recursively, this);
                } else {
                    try {
                        ret = instanceStorage.getInstanceRefsForTemplatesIterator(templateIds, recursively, this, instanceFilter, instanceStatusFilter);
                        instanceStatusFilter = null;
                        instanceFilter = null;
                    } catch (FilterNotSupportedException fnse) {
                        if (instanceFilter != null && instanceStatusFilter != null) {
                            String msg = "Storage does not support filtering for at least one filter. Applying filter separately. This log is only for information purpose.";
                            logFilterNotSupportedException(msg, fnse);

                            try {
                                manApplRet = instanceStorage.getInstanceRefsForTemplates(templateIds, recursively, this, instanceFilter, null);
                                instanceFilter = null;
                            } catch (FilterNotSupportedException fnse2) {
                                msg = "Storage does not support filtering for instances. Applying"
                                        + " this filter manually, trying instance status filter."
                                        + " This log is only for information purpose.";
                                logFilterNotSupportedException(msg, fnse2);

                                try {
                                    manApplRet = instanceStorage.getInstanceRefsForTemplates(templateIds, recursively, this, null, instanceStatusFilter);
                                    instanceStatusFilter = null;
                                } catch (FilterNotSupportedException fnse3) {
                                    msg = "Storage does not support filtering for both filters. Applying filter manually. This log is only for information purpose.";
                                    logFilterNotSupportedException(msg, fnse3);

                                    // When neither filter is supported, the unfiltered map query
                                    // supplies the references and both filters are applied in the
                                    // manual pass.
                                    manApplRet = instanceStorage.getInstanceRefsForTemplates(templateIds, recursively, this);
                                }
                            }
                        } else {
                            String msg;
                            if (instanceFilter != null) {
                                msg = "instances";
                            } else {
                                msg = "instance execution status";
                            }
                            msg = String.format("Storage does not support filtering of %s. Applying filter manually. This log is only for information purpose.", msg);
                            logger.log(Level.FINER, msg, fnse);

                            manApplRet = instanceStorage.getInstanceRefsForTemplates(templateIds, recursively, this);
                        }
                    }
                }

                if ((instanceStatusFilter != null || instanceFilter != null) && manApplRet != null) {
                    // the filters were not supported and the corresponding instances need to be filtered manually
                    List<InstanceReference> retList = new ArrayList<>(manApplRet.size());
                    List<UUID> templIDs = new ArrayList<>(manApplRet.keySet());
                    // Template IDs are sorted so the returned references are grouped per template
                    // in a fixed order.
                    Collections.sort(templIDs);
                    for (UUID templID : templIDs) {
                        for (InstanceReference instRef : manApplRet.get(templID)) {
                            // get instance status and instance for manually applying the filters
                            if (instanceStatusFilter != null) {
                                InstanceStatus status = getInstanceStatus(session, instRef.getID());
                                if (!instanceStatusFilter.matches(status)) {
                                    continue;
                                }
                            }
                            if (instanceFilter != null) {
                                Instance instance = getInstance(session, instRef.getID());
                                if (!instanceFilter.matches(instance)) {
                                    continue;
                                }
                            }
                            retList.add(instRef);
                        }
                    }
                    ret = new MemoryBasedCopyingRemoteIterator<>(retList);
                }

                return ret;
            } catch (DataSourceException dse) {
                String msg = "Failed when accessing the instance storage for retrieving iterator for"
                        + " instance IDs of templates '%1$s' with filter.";
                msg = String.format(msg, Arrays.toString(templateIds));
                throw new InternalServiceException(msg, dse);
            }
        } finally {
            super.sessionFinished(session);
        }
    }


    // Builds the instance trees whose roots belong to rootTempIds: each instance of selTemplIds
    // (all templates when null) is added with its missing ancestors to a shared node map, and a
    // newly created root is kept when its template or its instance's base template is one of the
    // root templates. Only roots whose filter flag is set are returned. A null or empty
    // rootTempIds yields an empty collection.
    @Override
    public Collection<InstanceNode> getInstanceTreesOf(SessionToken session, UUID[] rootTempIds, UUID[] selTemplIds, Filter instFilter, Filter instStatusFilter) {
        super.sessionActive(session);
        try {
            Set<InstanceNode> ret = new HashSet<>(); // the root nodes matching the filters
            Collection<InstanceNode> setOfInstNodes = new HashSet<>();  // the root nodes of the requested root templates
            if (null != rootTempIds && 0 < rootTempIds.length) {
                // The root template IDs become a set for the contains checks below.
                Collection<UUID> rootIds = ArrayTools.transformToSet(rootTempIds, Function.identity());

                // allInsts is shared across all addInstanceToTree calls, so each instance gets one
                // node and later instances attach to nodes already built.
                Map<UUID, InstanceNode> allInsts = new HashMap<>(); // temporary store for all instances already added to a tree

                // all instances of the selected templates:
                Map<UUID, Set<InstanceReference>> instRefsOf = findInstanceRefsOf(session, selTemplIds, false, null, null);
                // Instances are fetched unfiltered and non-recursively; the filters are evaluated
                // inside addInstanceToTree, where a match can mark the node at the top of the
                // walk.
                for (Set<InstanceReference> instRefs : instRefsOf.values()) {
                    for (InstanceReference instRef : instRefs) {
                        InstanceNode rootInst = addInstanceToTree(session, instRef, allInsts, instFilter, instStatusFilter);
                        // addInstanceToTree returns a root only from the call that created it, so
                        // each root is considered once.
                        if (null != rootInst) {
                            // only root instances of the requested root templates:
                            if (rootIds.contains(rootInst.getInstRef().getTemplate().getID())) {
                                setOfInstNodes.add(rootInst);
                            } else if (rootIds.contains(getInstance(session, rootInst.getInstRef().getID()).getBaseTemplateID())) {
                                // Reached when the reference's template is not a root template:
                                // the root instance is loaded and its base template ID is tested
                                // instead.
                                setOfInstNodes.add(rootInst);
                            }
                        }
                    }
                }
            }

            for (InstanceNode iN : setOfInstNodes) {
                // Only roots whose filter flag was set while building the trees are returned;
                // addInstanceToTree decides which node receives the flag.
                if (iN.filterMatches()) {
                    ret.add(iN);
                }
            }
            return ret;
        } finally {
            super.sessionFinished(session);
        }
    }


    // Creates a top-level instance after checking that the licence supports the template's process
    // type, then delegates to createSubInstanceOf without a super-instance activity; the returned
    // instance is already locked for execution by session.
    @Override
    public ExecutableInstance createInstanceOf(SessionToken session, UUID templateID, String instanceName, QualifiedAgent supervisorAgent, long creationTime) throws LockException {
        ArgChecks.notNull(templateID, "templateID");
        ArgChecks.notNull(supervisorAgent, "supervisorAgent");

        super.sessionActive(session);
        try {
            // the process type of the template must be supported by the licence
            Template template = templateStorage.getTemplate(templateID);
            String processType = template.getProcessType();
            if (!processTypeSupported(session, template.getProcessType())) {
                String msg = "Your licence does not support the process type '%s'. Creation of instance is aborted.";
                msg = String.format(msg, processType);
                // The licence failure is reported as an InternalServiceException carrying an
                // InvalidLicenceException as cause.
                throw new InternalServiceException(msg, new InvalidLicenceException(msg));
            }
            return createSubInstanceOf(session, templateID, instanceName, supervisorAgent, null, creationTime); // no super instance for a top-level instance
        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the template storage for creating a new (sub-)instance of template '%1$s'.";
            msg = String.format(msg, templateID);
            logger.log(Level.SEVERE, msg, dse);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Creates an instance under two locks taken in a fixed order: the per-template creation lock
    // and then the template's update lock. The update lock is released as soon as the storage has
    // created the instance; the instance is then locked for execution and returned through
    // getAndLockInstanceForExecution, so the caller holds its execution lock and releases it with
    // unlockExecutableInstance. The creation lock is released in the outer finally once acquired.
    @Override
    public ExecutableInstance createSubInstanceOf(SessionToken session, UUID templateID, String instanceName, QualifiedAgent supervisorAgent,
            EBPInstanceReference superInstanceActivity, long creationTime) throws LockException {
        ArgChecks.notNull(templateID, "templateID");
        ArgChecks.notNull(supervisorAgent, "supervisorAgent");

        super.sessionActive(session);
        try {
            // synchronise the creation of instances of this template
            instanceCreationLock.getLockForObject(true, session, templateID);
            try {
                // the template must not be updated while an instance of it is created
                lockTemplateForUpdates(session, templateID);
                // templateLocked records whether the finally still owes an unlock; it is cleared
                // right after the early unlock so the template is not released twice.
                boolean templateLocked = true;
                try {
                    // The creating agent is resolved from the session; a token that fails
                    // verification ends in the ServiceAccessControlException below.
                    ExecutableInstance ret = instanceStorage.createInstance(templateID, instanceName, supervisorAgent, getSessionFactory().checkAndGetTopLevelAgent(session),
                            superInstanceActivity, creationTime);

                    // the instance has been created, so the template lock is no longer needed
                    unlockTemplateForUpdates(session, templateID);
                    templateLocked = false;

                    try {
                        // The execution lock is requested after the template lock is gone, so
                        // waiting on it does not keep template updates blocked.
                        return getAndLockInstanceForExecution(session, ret.getID());
                    } catch (AcquireLockException ale) {
                        String msg = "Severe failure when acquiring an execution "
                                + "lock for the newly created (sub-) instance '%1$s'.";
                        msg = String.format(msg, ret.getID());
                        logger.severe(msg);
                        throw new InternalServiceException(msg, ale);
                    }
                } catch (SecurityTokenIntegrityException stie) {
                    String msg = "Failed to verify the security token providing the agent"
                            + " when creating a new (sub-)instance of template '%s'."
                            + " The user is not authenticated properly at the corresponding security manager.";
                    msg = String.format(msg, templateID);
                    logger.severe(msg);
                    throw new ServiceAccessControlException(msg, stie);
                } catch (DataSourceException dse) {
                    String msg = "Failed when accessing the instance storage for creating a new (sub-)instance of template '%1$s'.";
                    msg = String.format(msg, templateID);
                    logger.log(Level.SEVERE, msg, dse);
                    throw new InternalServiceException(msg, dse);
                } finally {
                    if (templateLocked) {
                        unlockTemplateForUpdates(session, templateID);
                    }
                }
            } finally {
                try {
                    // A failed release here is only logged, so it cannot hide an exception already
                    // propagating from the body.
                    instanceCreationLock.unlockObject(true, session, templateID);
                } catch (LockException le) {
                    // continue because the current thread locked that object successfully
                    String msg = "Cannot unlock intermediate lock for creating an instance"
                            + " of template '%s'. This is a serious problem since the"
                            + " current thread locked it recently! Continuing since we cannot do anything.";
                    logger.log(Level.SEVERE, String.format(msg, templateID), le);
                }
            }
        } catch (InterruptedException ie) {
            // Interruption while waiting for the creation lock, or in another wait inside the
            // body, aborts with InternalServiceException.
            String msg = "Interrupted while waiting for the lock for creating a (sub-) instance"
                    + " of template '%s'. Aborting.";
            throw new InternalServiceException(String.format(msg, templateID), ie);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Takes the execution lock for the session and returns the instance cached for that session,
    // loading it from storage with the execution flag and caching it on first use. A later call by
    // the same session returns the cached object, and the instance stays cached until LockCleanup
    // sees the lock fully released, that is not locked and with a lock count of zero or less, so
    // each successful call needs a matching unlockExecutableInstance.
    @Override
    public ExecutableInstance getAndLockInstanceForExecution(SessionToken session, UUID instanceId) throws AcquireLockException {
        ArgChecks.notNull(instanceId, "instanceId");
        super.sessionActive(session);

        try {
            lockInstanceForExecution(session, instanceId);
            try {
                ExecutableInstance ret = null;

                ConcurrentMap<UUID, ExecutableInstance> map;
                // The per-session map is created under the monitor so two threads of one session
                // cannot install competing maps.
                synchronized (lockedInstances) {
                    UUID sessionId = session.getSessionID();
                    if (lockedInstances.containsKey(sessionId)) {
                        map = lockedInstances.get(sessionId);
                    } else {
                        map = new ConcurrentHashMap<>();
                        lockedInstances.put(sessionId, map);
                    }
                }

                // If the entry vanishes between containsKey and get, ret stays null and the
                // instance is simply loaded again below.
                if (map.containsKey(instanceId)) {
                    ret = map.get(instanceId);
                }
                if (ret == null) {
                    ret = instanceStorage.getInstance(instanceId, true);

                    // @conc
                    // return the value already put by another thread
                    // if there is one
                    ExecutableInstance old = map.putIfAbsent(instanceId, ret);
                    if (old != null) {
                        ret = old;
                    }
                }
                return ret;

            } catch (DataSourceException dse) {
                String msg = "Failed when accessing the instance storage for retrieving the executed instance '%1$s'.";
                msg = String.format(msg, instanceId);
                logger.log(Level.SEVERE, msg, dse);
                try {
                    // On failure the execution lock just taken is released again so a failed load
                    // does not leave the instance locked; a failing release is logged and the
                    // original error is still thrown.
                    unlockInstanceForExecution(session, instanceId);
                } catch (ReleaseLockException rle) {
                    msg = "Failed to unlock instance '%s' for execution by thread '%s' due to a lock exception when trying to recover from a DataSourceException when retrieving the instance for execution.";
                    msg = String.format(msg, instanceId, Thread.currentThread());
                    if (LOG_STACKTRACES) {
                        System.err.println(String.format("%s Available stacktraces:", msg));
                        printStackTracesOfInstance(instanceId, System.err);
                    }
                    logger.log(Level.SEVERE, msg, rle);
                }
                throw new InternalServiceException(msg, dse);
            } catch (RuntimeException re) {
                String msg = "Failed when accessing the instance storage for retrieving the executed instance '%1$s'.";
                msg = String.format(msg, instanceId);
                logger.log(Level.SEVERE, msg, re);
                try {
                    unlockInstanceForExecution(session, instanceId);
                } catch (ReleaseLockException rle) {
                    msg = "Failed to unlock instance '%s' for execution by thread '%s' due to a lock exception when trying to recover from a RuntimeException when retrieving the instance for execution.";
                    msg = String.format(msg, instanceId, Thread.currentThread());
                    if (LOG_STACKTRACES) {
                        System.err.println(String.format("%s Available stacktraces:", msg));
                        printStackTracesOfInstance(instanceId, System.err);
                    }
                    logger.log(Level.SEVERE, msg, rle);
                }
                // Runtime failures get the same release and are rethrown unchanged.
                throw re;
            }
        } finally {
            super.sessionFinished(session);
        }
    }


    // Reloads the instance for execution from storage for a session that must already hold the
    // execution lock. The fresh object is returned without replacing the cached one, so
    // getInstance for this session still returns the object given out by
    // getAndLockInstanceForExecution.
    @Override
    public ExecutableInstance regetInstanceForExecution(SessionToken session, UUID instanceId) throws LockException {
        ArgChecks.notNull(instanceId, "instanceId");
        super.sessionActive(session);

        try {
            if (!hasExecutionLock(session, instanceId)) {
                String msg = "Tried to re-get the executable instance '%s' by thread '%s' for session %s (%s) that was not locked.";
                msg = String.format(msg, instanceId, Thread.currentThread(), session.getSessionID(), session.getChildSessionID());
                if (LOG_STACKTRACES) {
                    System.err.println(String.format("%s Available stacktraces:", msg));
                    printStackTracesOfInstance(instanceId, System.err);
                }
                logger.log(Level.SEVERE, msg);
                // A missing lock is reported as ReleaseLockException, the type this class uses for
                // operations attempted without holding the required lock.
                throw new ReleaseLockException(instanceId, false, session, "InstanceExecutionLock");
            }

            // always retrieve the instance from the storage
            return instanceStorage.getInstance(instanceId, true);

        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the instance storage for updating executed instance '%1$s'.";
            msg = String.format(msg, instanceId);
            logger.log(Level.SEVERE, msg, dse);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Writes the executed instance back to the storage; the session must hold the execution lock,
    // and the lock stays held afterwards.
    @Override
    public void setExecutableInstance(SessionToken session, ExecutableInstance executableInstance) throws ReleaseLockException {
        ArgChecks.notNull(executableInstance, "executableInstance");
        super.sessionActive(session);

        try {
            if (!hasExecutionLock(session, executableInstance.getID())) {
                String msg = "Tried to unlock the executable instance '%s' by thread '%s' that was not locked.";
                msg = String.format(msg, executableInstance.getID(), Thread.currentThread());
                if (LOG_STACKTRACES) {
                    System.err.println(String.format("%s Available stacktraces:", msg));
                    printStackTracesOfInstance(executableInstance.getID(), System.err);
                }
                logger.log(Level.SEVERE, msg);
                throw new ReleaseLockException(executableInstance.getID(), false, session, "InstanceExecutionLock");
            }

            instanceStorage.updateInstance(executableInstance);

        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the instance storage for updating executed instance '%1$s'.";
            msg = String.format(msg, executableInstance.getID());
            logger.log(Level.SEVERE, msg, dse);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Releases one hold of the execution lock; unlockInstanceForExecution performs the ownership
    // checks.
    @Override
    public void unlockExecutableInstance(SessionToken session, UUID instanceID) throws ReleaseLockException {
        ArgChecks.notNull(instanceID, "instanceID");

        super.sessionActive(session);
        try {
            unlockInstanceForExecution(session, instanceID);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Reads the registered change-lock holder without session checks; null means no change lock is
    // registered for the ID.
    @Override
    public QualifiedAgent getChangeLockingAgent(UUID instanceID) {
        return instanceChangeLocks.get(instanceID);
    }


    // Takes the change lock for the session's agent, then loads the changeable form of the
    // instance; if loading fails the change lock is released again before the error propagates. On
    // success the lock stays with the caller until changeAndUnlockInstance or
    // unlockChangeableInstance releases it.
    @Override
    public ChangeableInstance getAndLockInstanceForChanging(SessionToken session, UUID instanceID) throws LockException {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);
        ChangeableInstance instanceChangeable;

        try {
            lockInstanceForChanges(session, instanceID);
            try {
                instanceChangeable = instanceStorage.getInstanceChangeable(instanceID);
            } catch (DataSourceException dse) {
                String msg = "Failed when accessing the instance storage for retrieving the changeable instance '%1$s'.";
                msg = String.format(msg, instanceID);
                logger.log(Level.SEVERE, msg, dse);
                try {
                    unlockInstanceForChanges(session, instanceID);
                } catch (ReleaseLockException rle) {
                    msg = "Failed to unlock instance '%s' for changes by thread '%s' due to a lock exception when trying to recover from a DataSourceException when retrieving the instance for changing.";
                    msg = String.format(msg, instanceID, Thread.currentThread());
                    if (LOG_STACKTRACES) {
                        System.err.println(String.format("%s Available stacktraces:", msg));
                        printStackTracesOfInstance(instanceID, System.err);
                    }
                    logger.log(Level.SEVERE, msg, rle);
                }
                throw new InternalServiceException(msg, dse);
            } catch (RuntimeException re) {
                String msg = "Failed when accessing the instance storage for retrieving the changeable instance '%1$s'.";
                msg = String.format(msg, instanceID);
                logger.log(Level.SEVERE, msg, re);
                try {
                    unlockInstanceForChanges(session, instanceID);
                } catch (ReleaseLockException rle) {
                    msg = "Failed to unlock instance '%s' for changes by thread '%s' due to a lock exception when trying to recover from an exception when retrieving the instance for changing.";
                    msg = String.format(msg, instanceID, Thread.currentThread());
                    if (LOG_STACKTRACES) {
                        System.err.println(String.format("%s Available stacktraces:", msg));
                        printStackTracesOfInstance(instanceID, System.err);
                    }
                    logger.log(Level.SEVERE, msg, rle);
                }
                throw re;
            }
        } finally {
            super.sessionFinished(session);
        }

        return instanceChangeable;
    }


    @Override
    public ChangeReport changeInstance(SessionToken session, ChangeableInstance instance, Locale... locales) throws ReleaseLockException {
        // Keeps the change lock after a successful change; changeAndUnlockInstance below releases
        // it instead.
        return changeInstance(session, instance, false, locales);
    }


    @Override
    public ChangeReport changeAndUnlockInstance(SessionToken session, ChangeableInstance instance, Locale... locales) throws ReleaseLockException {
        return changeInstance(session, instance, true, locales);
    }


    // Applies a changed instance: the caller's agent must hold the change lock, the template
    // checks run into a report, and only when they succeed are embedded templates handled, the
    // instance stored, its change lock moved to the possibly new instance ID and, if asked,
    // released. When the checks fail nothing is stored and the lock stays held. The returned
    // report carries the check results and, on success, the new instance ID and changeable
    // instance.
    protected ChangeReport changeInstance(SessionToken parentSession, ChangeableInstance instance, boolean releaseLock, Locale... locales) throws ReleaseLockException {
        ArgChecks.notNull(instance, "instance");
        super.sessionActive(parentSession);

        ChangeReport ret;
        try {
            if (!hasChangeLock(parentSession, instance.getID())) {
                throw new ReleaseLockException(instance.getID(), false, parentSession, "InstanceChangeLock");
            }

            Template template = instance.getTemplate();

            SessionToken session = createChildSession(parentSession);
            // The checks are obtained for the instance's own template and run by a
            // ProcessTemplateCheckRunner.
            ProcessTemplateCheck[] checks = getChecks(session, new Template[]{template});
            ProcessTemplateCheckRunner checkRunner = new ProcessTemplateCheckRunner(checks);

            // The first of this service's URIs is the base for the report.
            URI base = getURIs()[0];
            // A localised report is built when more than one locale is given or exactly one that
            // is not null: no arguments give an empty array and a plain report, a single null
            // gives a plain report, and a single Locale.GERMAN gives a localised report over
            // GERMAN with ROOT appended.
            boolean localisedReport = null != locales && (1 < locales.length || 1 == locales.length && null != locales[0]);
            if (localisedReport) {
                // Locale.ROOT is appended when missing because the summaries logged below are
                // requested for ROOT.
                if (!ArrayTools.contains(locales, Locale.ROOT)) {
                    locales = ArrayTools.join(locales, ArrayTools.toArray(Locale.ROOT));
                }
                ret = new LocalisedChangeReport(base, instance.getID(), locFactory, locales);
            } else {
                ret = new ChangeReport(base, instance.getID());
            }

            // NodeRelations is built over the template for the checks, which write their findings
            // into ret and return overall success.
            boolean checkSuccess = checkRunner.performCheck(template, new NodeRelations(template), ret);

            if (checkSuccess) {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = String.format("Checks successful, changing instance %s.", instance.getID());
                    if (localisedReport) {
                        logger.log(Level.INFO, msg, ((LocalisedChangeReport) ret).getReportSummary(Locale.ROOT));
                    } else {
                        logger.log(Level.INFO, msg, ret.getReportSummary());
                    }
                }

                // handle added and removed embedded templates
                UUID parentID = getParentTemplateID(instance.getBaseTemplateID());
                // parentID, derived from the base template ID by the inherited
                // getParentTemplateID, is the parent under which newly added embedded templates
                // are stored.
                Map<Integer, ExecutableBusinessProcess> newEmbds = handleEmbeddedChildren(parentSession, instance, parentID);
                // The stored template is the instance's template wrapped together with the node-ID
                // map of newly stored embedded processes.
                Template embdReplacedTempl = new EBPWrappingTemplate(template, newEmbds);

                // The storage returns the instance ID after the update, which may differ from the
                // old one.
                UUID newInstanceID = instanceStorage.updateChangeableInstance(instance, embdReplacedTempl);

                ret.setNewInstanceID(newInstanceID);
                // The changeable form is reloaded under the new ID, and the change lock is moved
                // to that ID next, so later calls by the holder, such as the optional unlock, must
                // use newInstanceID.
                ret.setNewInstance(instanceStorage.getInstanceChangeable(ret.newInstanceID));

                // migrate lock for ID change
                changeChangeLock(ret.oldInstanceID, ret.newInstanceID);

                // When the derived parent differs from the base template ID, the embedded template
                // IDs of the instance's template are re-pointed to that parent.
                if (!parentID.equals(instance.getBaseTemplateID())) {
                    // need to set new embedded template IDs
                    templateStorage.updateEmbeddedTemplateIDs(template.getID(), parentID);
                }

                // release the lock when required:
                if (releaseLock) {
                    // Releasing uses the new ID because the lock was moved there.
                    unlockInstanceForChanges(parentSession, ret.newInstanceID);
                }
            } else if (logger.isLoggable(Level.INFO)) {
                // Failed checks are only logged when INFO is enabled; the instance is unchanged
                // and the change lock stays with the caller.
                String msg;
                if (localisedReport) {
                    msg = ((LocalisedChangeReport) ret).getReportSummary(Locale.ROOT);
                } else {
                    msg = ret.getReportSummary();
                }
                msg = String.format("The checks on instance %s failed! It will not be changed. Reason: %s", instance.getID(), msg);
                logger.info(msg);
            }
        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the instance storage for updating changeable instance '%1$s'.";
            msg = String.format(msg, instance.getID());
            logger.log(Level.SEVERE, msg, dse);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(parentSession);
        }

        return ret;
    }


    // Compares the stored, pre-change version of the instance with the changed one. For a
    // previously modified instance, embedded templates removed by the change that are not embedded
    // in the base template are locked, archived and deleted. Nodes that gained embedded templates
    // get them stored under parentID, and the result maps each such node ID to its stored embedded
    // process.
    protected Map<Integer, ExecutableBusinessProcess> handleEmbeddedChildren(SessionToken parentSession, ChangeableInstance inst, UUID parentID) {
        ArgChecks.notNull(parentID, "parentID");

        logMethodEntry("AbstractProcessManager.handleEmbeddedChildren", parentSession, "method entry", parentID, null, null, inst.getID(), null);
        try {
            try {
                // collect the nodes featuring embedded child templates that have 
                // been added and for modified instances remove the removed templates:

                String msg;
                // the previous state of the instance is compared with the changed one
                msg = String.format("Determining new and removed embedded child templates.");
                logger.fine(msg);
                // The storage still holds the state before the change, because changeInstance
                // calls this method before updateChangeableInstance.
                Instance prevInst = instanceStorage.getInstanceChangeable(inst.getID());
                List<Node> addEmbds = ProcessModelTools.getEmbdTmplNodesFromDeltaLayer(inst.getTemplate(), prevInst.getTemplate());

                msg = "Changing instance '%s' added embedded templates on the following nodes: %s.";
                logger.finer(String.format(msg, inst.getID(), addEmbds));

                // ================================================
                // archive the removed entries' templates
                // ================================================
                // only for modified instances removed instance-specific embedded templates are archived
                if (prevInst.isModified()) {
                    // retrieve all removed embedded templates (that are not already part of the base template):
                    Template baseTemplate = templateStorage.getTemplate(inst.getBaseTemplateID());
                    // Only a previously modified instance reaches this block; the base template's
                    // embedded IDs are gathered to keep templates shared with the base out of the
                    // removal.
                    Set<UUID> baseEmbds = ProcessModelTools.getDirectChildTemplates(baseTemplate, true);
                    Set<UUID> remEmbds = ProcessModelTools.getDirectChildTemplateIDsFromDeltaLayer(
                            prevInst.getTemplate(), inst.getTemplate(), true).getSecond();

                    msg = "Changing instance '%s' removed the following embedded templates: %s.";
                    logger.finer(String.format(msg, inst.getID(), remEmbds));

                    // Templates still embedded in the base template are kept; removing embedded
                    // templates A and B when the base template embeds B leaves only A to archive.
                    remEmbds.removeAll(baseEmbds);

                    msg = "From the removed embedded templates of instance '%s' the "
                            + "following have been instance-specific and need to be removed from the storage: %s.";
                    logger.finer(String.format(msg, inst.getID(), remEmbds));

                    List<Template> lockedEmbds = new ArrayList<>(remEmbds.size());
                    for (UUID remEmbd : remEmbds) {
                        SessionToken session = createChildSession(parentSession);

                        Template rem = templateStorage.getTemplate(remEmbd);
                        // Each removed template is locked together with its embedded children into
                        // lockedEmbds, with the true flag also used for other instance-specific
                        // templates.
                        checkConsistencyAndLockChildren(session, rem, lockedEmbds, true);

                        msg = "Locked instance-specific embedded template '%s' for deletion.";
                        logger.finer(String.format(msg, rem.getID()));
                    }

                    // all instance-specific embedded child templates could be locked,
                    // so they are archived and deleted
                    SessionToken session = createChildSession(parentSession);
                    // Archiving precedes deletion, as in archiveTemplate.
                    archiveTemplates(session, lockedEmbds);
                    deleteTemplates(session, lockedEmbds, true);

                    msg = "Archived and removed instance-specifically deleted (embedded) templates: %s.";
                    logger.finer(String.format(msg, lockedEmbds));
                }
                // ====================================================================
                // store added instance-specific child templates
                // ====================================================================
                Map<Integer, ExecutableBusinessProcess> ret = new HashMap<>(addEmbds.size());
                SessionToken session = createChildSession(parentSession);
                // storeAndGetEmbedded records the IDs of templates it stores in embdList, which
                // are afterwards pointed at parentID.
                Set<UUID> embdList = new HashSet<>();
                for (Node addEmbd : addEmbds) {
                    ExecutableBusinessProcess child = storeAndGetEmbedded(session, addEmbd, parentID, embdList);
                    if (child != null) {
                        ret.put(addEmbd.getID(), child);
                    }
                }

                msg = "Stored instance-specifically added (embedded) templates: %s.";
                logger.finer(String.format(msg, ret));

                for (UUID newID : embdList) {
                    templateStorage.updateEmbeddedTemplateIDs(newID, parentID);
                }

                return ret;
            } catch (DataSourceException dse) {
                String msg = "Retrieving the embedded templates failed when trying to store the changed instance '%s'. Aborting.";
                msg = String.format(msg, inst.getID());
                throw new InternalServiceException(msg, dse);
            } catch (InvalidTemplateStateException itse) {
                // Locking or state failures on the removed templates are rethrown as
                // InternalServiceException, since this method declares no checked exceptions.
                String msg = "Locking an embedded template that has been removed from the modified instance '%s' "
                        + "failed when trying to remove the template due to its state. Please check the state before modifying the instance.";
                msg = String.format(msg, inst.getID());
                throw new InternalServiceException(msg, itse);
            } catch (LockException le) {
                String msg = "Locking an embedded template that has been removed from the modified instance '%s' "
                        + "failed when trying to store them. This is a serious problem, since the template is instance-specific"
                        + " and therefore must not be locked while changing the corresponding instance.";
                msg = String.format(msg, inst.getID());
                throw new InternalServiceException(msg, le);
            }
        } finally {
            logMethodExit("method exit");
        }
    }


    // Releases the change lock taken by getAndLockInstanceForChanging.
    @Override
    public void unlockChangeableInstance(SessionToken session, UUID instanceID) throws ReleaseLockException {
        ArgChecks.notNull(instanceID, "instanceID");

        super.sessionActive(session);
        try {
            unlockInstanceForChanges(session, instanceID);
        } finally {
            super.sessionFinished(session);
        }
    }


    @Override
    public InstanceStatus getInstanceStatus(SessionToken session, UUID instanceID) {
        return getInstanceStatus(session, instanceID, false);
    }


    // forChanges is passed to the storage; true is used where the status is to be written back,
    // false for plain reads.
    protected InstanceStatus getInstanceStatus(SessionToken session, UUID instanceID, boolean forChanges) {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);

        try {
            return instanceStorage.getInstanceStatus(instanceID, forChanges);
        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the instance storage for retrieving the instance status of '%1$s'.";
            msg = String.format(msg, instanceID);
            logger.log(Level.SEVERE, msg, dse);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Sets the execution status under the execution lock, not the change lock: the status is read
    // with forChanges true, updated with the comment and written back.
    @Override
    public void setExecutionStatus(SessionToken session, UUID instanceID, ProcessConstants.InstanceExecutionStatus executionStatus, String comment) throws ReleaseLockException {
        ArgChecks.notNull(instanceID, "instanceID");
        ArgChecks.notNull(executionStatus, "executionStatus");
        super.sessionActive(session);

        try {
            if (!hasExecutionLock(session, instanceID)) {
                throw new ReleaseLockException(instanceID, false, session, "InstanceExecutionLock");
            }

            InstanceStatus status = getInstanceStatus(session, instanceID, true);

            status.setExecutionStatus(executionStatus, comment);
            instanceStorage.updateInstanceStatus(status);

        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the instance storage for updating execution status of '%1$s'.";
            msg = String.format(msg, instanceID);
            logger.log(Level.SEVERE, msg, dse);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Takes the change lock and returns the status read for changes; the caller writes it with
    // setInstanceStatus and releases with unlockInstanceStatus, which use the same change lock as
    // instance changes.
    @Override
    public InstanceStatus getAndLockInstanceStatus(SessionToken session, UUID instanceID) throws LockException {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);
        InstanceStatus instanceStatus;
        try {
            lockInstanceForChanges(session, instanceID);
            try {
                instanceStatus = instanceStorage.getInstanceStatus(instanceID, true);
            } catch (DataSourceException dse) {
                String msg = "Failed when accessing the instance storage for retrieving the instance status of '%1$s'.";
                msg = String.format(msg, instanceID);
                logger.log(Level.SEVERE, msg, dse);
                try {
                    // The change lock just taken is released again so a failed read does not leave
                    // the instance locked.
                    unlockInstanceForChanges(session, instanceID);
                } catch (ReleaseLockException le) {
                    msg = String.format("Failed to unlock instance '%1$s' for changes due"
                            + "to a lock exception when trying to recover from a DataSourceException when "
                            + "retrieving the instance status.", instanceID);
                    logger.log(Level.SEVERE, msg, le);
                }
                throw new InternalServiceException(msg, dse);
            } catch (RuntimeException re) {
                String msg = "Failed when accessing the instance storage for retrieving the instance status of '%1$s'.";
                msg = String.format(msg, instanceID);
                logger.log(Level.SEVERE, msg, re);
                try {
                    unlockInstanceForChanges(session, instanceID);
                } catch (ReleaseLockException rle) {
                    msg = String.format("Failed to unlock instance '%1$s' for changes due "
                            + "to a lock exception when trying to recover from an exception when retrieving"
                            + " the instance status.", instanceID);
                    logger.log(Level.SEVERE, msg, rle);
                }
                throw re;
            }
        } finally {
            super.sessionFinished(session);
        }

        return instanceStatus;
    }


    @Override
    public void setInstanceStatus(SessionToken session, InstanceStatus instanceStatus) throws ReleaseLockException {
        ArgChecks.notNull(instanceStatus, "instanceStatus");
        super.sessionActive(session);

        try {
            // Only the agent holding the change lock may write a status; any session of that agent
            // passes, since hasChangeLock compares agents.
            if (!hasChangeLock(session, instanceStatus.getInstanceID())) {
                throw new ReleaseLockException(instanceStatus.getInstanceID(), false, session, "InstanceStatusChangeLock");
            }
            instanceStorage.updateInstanceStatus(instanceStatus);
        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the instance storage for updating instance status of '%1$s'.";
            msg = String.format(msg, instanceStatus.getInstanceID());
            logger.log(Level.SEVERE, msg, dse);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }


    @Override
    public void unlockInstanceStatus(SessionToken session, UUID instanceID) throws ReleaseLockException {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);
        try {
            unlockInstanceForChanges(session, instanceID);
        } finally {
            super.sessionFinished(session);
        }
    }










    // Archives a finished or aborted top-level instance together with its child instances and
    // instance-specific templates: checkConsistencyAndLock locks and checks the hierarchy,
    // archiveAndDeleteInstances archives it, and the finally releases what was locked. The result
    // maps each archived instance ID, the given one included, to its log ID.
    @Override
    public Map<UUID, UUID> archiveInstance(SessionToken parentSession, UUID instanceID) throws InvalidInstanceStateException, LockException, DataConsistencyException {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(parentSession);

        Map<UUID, UUID> map;

        try {
            SessionToken session = createChildSession(parentSession);
            List<Instance> children = new ArrayList<>();
            Instance instance = instanceStorage.getInstance(instanceID, false);
            List<Template> isTempls = new ArrayList<>(); // the instance-specific templates that have to be archived!

            try {
                // On success children lists child instances before their parents and ends with the
                // given instance, because each level appends itself after its children.
                checkConsistencyAndLock(session, instance, children, isTempls, true, false);
                session = createChildSession(parentSession);
                archiveAndDeleteInstances(session, children, isTempls);

                Map<UUID, UUID> ret = new HashMap<>(children.size());
                for (Instance inst : children) {
                    ret.put(inst.getID(), inst.getLogID());
                }

                map = ret;
            } finally {
                // release all templates and instances locked in the try-block
                for (Template template : isTempls) {
                    // Templates are released before instances, as in archiveTemplate; failures are
                    // logged and the loops continue.
                    try {
                        session = createChildSession(parentSession);
                        unlockTemplateForUpdates(session, template.getID());
                    } catch (ReleaseLockException rle) {
                        String msg = "Releasing the lock of instance-specific template '%1$s' "
                                + "after archiving instance '%2$s' did not work. Continuing with unlocking other locked modified templates."
                                + " However you need to unlock the template '%1$s' manually.";
                        msg = String.format(msg, template.getID(), instanceID);
                        logger.log(Level.SEVERE, msg, rle);
                    }
                }
                for (Instance locked : children) {
                    session = createChildSession(parentSession);

                    try {
                        unlockInstanceForChanges(session, locked.getID());
                    } catch (ReleaseLockException rle) {
                        String msg = "Releasing the lock of (child) instance '%1$s' after archiving did not work. Continuing with unlocking other archived (child) instances. However you need to unlock the instance '%1$s' manually.";
                        logger.log(Level.SEVERE, String.format(msg, locked.getID()), rle);
                    }
                }
            }
        } catch (DataSourceException dse) {
            String msg = "There were problems retrieving the instance '%s' for archiving. Aborting.";
            throw new InternalServiceException(String.format(msg, instanceID), dse);
        } finally {
            super.sessionFinished(parentSession);
        }

        return map;
    }


    // Recursively checks and locks one instance and its descendants for archiving. The instance's
    // change lock comes first; then the top-level and status checks, the lock on its modified
    // template, the lock on its instance-specific base template, the instance-specific child
    // templates without instances, and the child instances recursively. On success it appends its
    // templates to isTempls and the instance to childInstances, after its descendants. On failure
    // it releases the entries collected in both lists, which may include ones added by earlier
    // calls sharing the lists, and the instance itself.
    protected void checkConsistencyAndLock(SessionToken parentSession, Instance instance,
            List<Instance> childInstances, List<Template> isTempls, boolean topLevel, boolean instanceSpecific)
            throws LockException, DataConsistencyException, InvalidInstanceStateException {

        logMethodEntry("AbstractProcessManager.checkConsistencyAndLock", parentSession, "method entry", null, null, null, instance.getID(), null);
        try {
            UUID instanceID = instance.getID();
            // lockedCurrent and the two template fields mark locks not yet handed to the lists;
            // the finally uses them to decide what to roll back.
            boolean lockedCurrent = false;
            Template lockedThisModifiedTemplate = null;
            Template lockedThisBaseEmbeddedTemplate = null;

            String msg = "Checking consistency and locking instance '%s' for archiving.";
            logger.fine(String.format(msg, instanceID));

            // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            // if the instance itself can't be locked, archiving fails...
            // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            SessionToken session = createChildSession(parentSession);
            // The checks below run while this change lock is held.
            lockInstanceForChanges(session, instanceID);
            lockedCurrent = true;
            try {
                msg = "Instance '%s' is now locked.";
                logger.finer(String.format(msg, instanceID));

                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                // a top-level instance must not have a parent
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                if (topLevel && instance.getParentEBPReference() != null) {
                    msg = "Cannot archive instance '%s' since it is not a top-level instance but a child instance of instance '%s'. Aborting archiving.";
                    msg = String.format(msg, instanceID, instance.getParentEBPReference().getInstanceID());
                    throw new DataConsistencyException(msg);
                }

                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                // if the instance is not finished or aborted, archiving fails...
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

                msg = "Checking execution status of instance '%s' to be archived.";
                logger.fine(String.format(msg, instanceID));
                ProcessConstants.InstanceExecutionStatus status = getInstanceStatus(session, instanceID).getExecutionStatus();
                // Exactly IE_FINISHED and IE_ABORTED are accepted; IE_SOFTLY_ABORTED, for example,
                // is refused here.
                if (status != ProcessConstants.InstanceExecutionStatus.IE_FINISHED && status != ProcessConstants.InstanceExecutionStatus.IE_ABORTED) {
                    msg = "Cannot archive instance '%s' since it is in state '%s' but it needs to be in IE_FINISHED or IE_ABORTED. Aborting archiving.";
                    msg = String.format(msg, instanceID, status);
                    throw new InvalidInstanceStateException(instanceID, status, msg);
                }
                msg = "Instance '%s' to be archived is in a valid state to be archived.";
                logger.finer(String.format(msg, instanceID));

                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                // if it is modified, the modified template must be locked too
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

                UUID templateID = instance.getTemplate().getID();
                // A negative template ID, as for modified templates elsewhere in this class, opens
                // the template locks below; the template is locked only when the instance also
                // reports isModified.
                if (UUIDTools.isNegative(templateID)) {
                    if (instance.isModified()) {
                        msg = "Instance '%s' is modified, locking corresponding template '%s'.";
                        logger.fine(String.format(msg, instanceID, templateID));
                        lockTemplateForUpdates(session, templateID);
                        lockedThisModifiedTemplate = instance.getTemplate();
                        msg = "Locked modified template '%s' of instance '%s'.";
                        logger.finer(String.format(msg, templateID, instanceID));
                    }

                    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                    // an instance-specific embedded (base) template needs to be locked for archiving too
                    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
                    UUID baseTemplateID = instance.getBaseTemplateID();
                    // The base template is locked only for instances reached as instance-specific
                    // children, and only when its ID is negative as well.
                    if (instanceSpecific && UUIDTools.isNegative(baseTemplateID)) {
                        msg = "Instance '%s' is of an embedded template which is instance-specific for the parent instance, locking corresponding (base) template '%s'.";
                        logger.fine(String.format(msg, instanceID, baseTemplateID));
                        lockTemplateForUpdates(session, baseTemplateID);
                        lockedThisBaseEmbeddedTemplate = templateStorage.getTemplate(baseTemplateID);
                        msg = "Locked instance-specific embedded (base) template '%s' of instance '%s' which is child of a modified instance.";
                        logger.finer(String.format(msg, baseTemplateID, instanceID));
                    }
                }

                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++
                // now if the status is fine, child templates and
                // instances must be locked too
                // +++++++++++++++++++++++++++++++++++++++++++++++++++++++
                Pair<Collection<Template>, Map<Instance, Boolean>> children = getDirectChildren(instance);

                // getDirectChildren supplies the instance-specific child templates without
                // instances and a map from child instance to whether its template is
                // instance-specific.
                for (Template directChild : children.getFirst()) {
                    try {
                        session = createChildSession(parentSession);
                        checkConsistencyAndLockChildren(session, directChild, isTempls, true);
                    } catch (InvalidTemplateStateException itse) {
                        // checkConsistencyAndLockChildren can throw InvalidTemplateStateException,
                        // which this method does not declare, so it is wrapped in
                        // DataConsistencyException.
                        msg = "Could not lock the child template '%s' of instance '%s'. "
                                + "This child template is instance-specific and has no instances.";
                        msg = String.format(msg, directChild.getID(), instanceID);
                        throw new DataConsistencyException(msg, itse);
                    }
                }

                for (Map.Entry<Instance, Boolean> directChild : children.getSecond().entrySet()) {
                    session = createChildSession(parentSession);
                    // Each child instance is handled recursively with topLevel false and its
                    // instance-specific flag, sharing the same two lists.
                    checkConsistencyAndLock(session, directChild.getKey(), childInstances, isTempls, false, directChild.getValue());
                }

                msg = "Instance '%s' and all of its child instances and templates can be archived. Locked them.";
                logger.fine(String.format(msg, instanceID));

                // if anything locked so far is locked successfully for this instance
                // add it to the collection
                if (lockedThisModifiedTemplate != null) {
                    // Templates are handed over before the instance, and each field is cleared so
                    // the finally does not treat it as pending.
                    isTempls.add(lockedThisModifiedTemplate);
                    lockedThisModifiedTemplate = null;
                }
                if (lockedThisBaseEmbeddedTemplate != null) {
                    isTempls.add(lockedThisBaseEmbeddedTemplate);
                    lockedThisBaseEmbeddedTemplate = null;
                }
                if (lockedCurrent) {
                    childInstances.add(instance);
                    lockedCurrent = false;
                }
            } catch (DataSourceException dse) {
                msg = "There were problems checking and locking the instance '%s' for archiving. Aborting.";
                throw new InternalServiceException(String.format(msg, instanceID), dse);
            } finally {
                // lockedCurrent still true means a failure came after the instance lock; the
                // shared lists are released, and each successful release is removed from its list.
                if (lockedCurrent) {
                    msg = "Checking and locking instance '%s' failed. Aborting check and unlocking instance.";
                    logger.info(String.format(msg, instanceID));
                    // A pending modified template joins isTempls first so the release loop handles
                    // it with the others.
                    if (lockedThisModifiedTemplate != null) {
                        isTempls.add(lockedThisModifiedTemplate);
                    }

                    if (isTempls.size() > 0) {
                        msg = "Checking and locking instance '%s' failed. Unlocking modified (and modified embedded children of modified) templates collected so far.";
                        logger.fine(String.format(msg, instanceID));

                        for (Iterator<Template> it = isTempls.iterator(); it.hasNext();) {
                            Template template = it.next();
                            try {
                                session = createChildSession(parentSession);
                                unlockTemplateForUpdates(session, template.getID());
                                it.remove();
                            } catch (ReleaseLockException rle) {
                                msg = "Releasing the lock of modified (or modified embedded child) "
                                        + "template '%1$s' since locking for archiving instance '%2$s' failed. "
                                        + "Continuing with unlocking other locked modified templates. "
                                        + "However you need to unlock the template '%1$s' manually.";
                                msg = String.format(msg, template.getID(), instance.getID());
                                logger.log(Level.SEVERE, msg, rle);
                            }
                        }
                    }
                    if (lockedThisBaseEmbeddedTemplate != null) {
                        isTempls.add(lockedThisBaseEmbeddedTemplate);
                    }

                    if (childInstances.size() > 0) {
                        msg = "Checking and locking instance '%s' failed. Unlocking child instances collected so far.";
                        logger.fine(String.format(msg, instanceID));
                        for (Iterator<Instance> it = childInstances.iterator(); it.hasNext();) {
                            Instance lockedInstance = it.next();
                            try {
                                session = createChildSession(parentSession);
                                unlockInstanceForChanges(session, lockedInstance.getID());
                                it.remove();
                            } catch (ReleaseLockException rle) {
                                msg = "Releasing the lock of (child) instance '%1$s' since locking for archiving failed. Continuing with unlocking other locked (child) instances. However you need to unlock the instance '%1$s' manually.";
                                msg = String.format(msg, lockedInstance.getID());
                                logger.log(Level.SEVERE, msg, rle);
                            }
                        }
                    }

                    // The instance's own lock is released last.
                    session = createChildSession(parentSession);
                    unlockInstanceForChanges(session, instanceID);
                }
            }
        } finally {
            logMethodExit("method exit");
        }
    }


    // Archives and deletes the instance-specific templates first, then removes the data of each
    // instance in list order on behalf of the session's top-level agent. A storage or consistency
    // failure stops the loop, so instances earlier in the list are already removed while later
    // ones are untouched.
    protected void archiveAndDeleteInstances(SessionToken parentSession, List<Instance> instances, List<Template> instSpecTempls) {
        logMethodEntry("AbstractProcessManager.archiveAndDeleteInstances", parentSession, "method entry");

        try {
            logger.fine("Archiving instances");
            // The agent is resolved once and passed to each removeInstanceData call.
            QualifiedAgent requestingAgent = getSessionFactory().checkAndGetTopLevelAgent(parentSession);

            // instance-specific templates have to be removed before the corresponding instances
            if (instSpecTempls != null) {
                // A null template list skips the template step.
                logger.fine("Archiving and deleting instance-specific templates and instance-specific embedded templates before "
                        + "archiving the corresponding instances.");
                SessionToken session = createChildSession(parentSession);
                archiveTemplates(session, instSpecTempls);
                deleteTemplates(session, instSpecTempls, true);
            }

            for (Instance instance : instances) {
                try {
                    String msg = "Removing data of instance '%s'.";
                    logger.fine(String.format(msg, instance.getID()));
                    instanceStorage.removeInstanceData(instance, requestingAgent);
                } catch (DataSourceException dse) {
                    String msg = "Failed to remove data of instance '%s'. Aborting archiving.";
                    msg = String.format(msg, instance.getID());
                    logger.log(Level.SEVERE, msg, dse);
                    throw new InternalServiceException(msg, dse);
                } catch (DataConsistencyException dce) {
                    // A consistency failure at this point is reported as internal, because the
                    // hierarchy was checked while it was locked.
                    String msg = "Failed to remove data of instance '%s' due to consistency problems. "
                            + "This should never happen since the consistency has been checked before. "
                            + "There seems to be a programming error with the consistency check. Aborting archiving.";
                    msg = String.format(msg, instance.getID());
                    logger.severe(msg);
                    throw new InternalServiceException(msg, dce);
                }
            }
        } catch (SecurityTokenIntegrityException stie) {
            String msg = "Failed to verify the session token when (change) locking instance '%1$s'"
                    + " for archiving. The user is not authenticated properly at the corresponding security manager.";
            msg = String.format(msg, instances.get(instances.size() - 1).getID());
            logger.severe(msg);
            throw new ServiceAccessControlException(msg, stie);
        } finally {
            logMethodExit("method exit");
        }
    }


    // Acquires the session's hold on the instance's execution lock, waiting up to LOCK_TIMEOUT ms.
    // A change lock held by another agent is checked both before and after acquiring. The lock
    // object is shared through instanceExecutionLocks, and the loop retries until the lock it
    // holds is the one in the map. Interruption and timeout end in InvalidServiceStateException.
    protected void lockInstanceForExecution(SessionToken session, UUID instanceID) throws AcquireLockException {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);

        try {
            ReentrantLock<SessionToken> lock = null;
            // The first check passes no lock because nothing is held yet, so a refusal has nothing
            // to release.
            checkForExistingChangeLock(session, instanceID, lock);
            try {
                ReentrantLock<SessionToken> oldLock;
                // With no lock in the map, oldLock is null, a new lock is locked, putIfAbsent
                // returns null and the loop ends. With lock L1 in the map and still there after
                // waiting, putIfAbsent returns L1 and the loop ends. If the map changed while
                // waiting, for example LockCleanup removed L1 or another thread installed a
                // different new lock, the values differ and the loop releases its lock and tries
                // again.
                do {
                    if (lock != null) {
                        // The lock taken in the previous round is released before retrying, so it
                        // is not left held by this session.
                        lock.writeLock().unlock(session);
                        if (logger.isLoggable(Level.FINER)) {
                            String msg = "Created new execution lock for "
                                    + "instance '%1$s', but it was not a valid "
                                    + "lock acquisition since it was not contained "
                                    + "in instanceExecutionLocks.";
                            msg = String.format(msg, instanceID);
                            logger.log(Level.FINER, msg);
                        }
                    }

                    oldLock = instanceExecutionLocks.get(instanceID);

                    if (oldLock != null) {
                        lock = oldLock;
                    } else {
                        // A new lock carries a LockCleanup for this instance, which removes the
                        // map entry and session cache once the lock is fully released.
                        lock = new SessionLock(new SessionLock.UpwardSubtreeLockCount(), new LockCleanup(instanceID), lockLogger);
                    }

                    // Blocks for at most LOCK_TIMEOUT milliseconds, 60000 by default; running out
                    // raises the TimeoutException handled below.
                    lock.writeLock().lock(session, LOCK_TIMEOUT);
                } // @conc: retry until the locked lock is the one contained in the map
                while (instanceExecutionLocks.putIfAbsent(instanceID, lock) != oldLock);

                // Rechecked with the lock held, because a change lock may have been registered
                // while waiting; on refusal the check releases the lock passed in.
                checkForExistingChangeLock(session, instanceID, lock);

                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Instance '%s' locked for execution by '%s'.";
                    msg = String.format(msg, instanceID, session);
                    logger.log(Level.FINE, msg);
                }

                // Records a stack trace only when LOG_STACKTRACES is set.
                rememberCurrentStackTrace(session, "exec_lock", instanceLockStackTraces, instanceID);

            } catch (InterruptedException ie) {
            	// reset the interrupted state
            	Thread.currentThread().interrupt();
                // The interrupt flag was restored above so callers can still see the interruption
                // after this exception.
                String msg = "Interrupted while retrieving an instance execution lock for instance '%s' for session '%s'.";
                msg = String.format(msg, instanceID, session);
                logger.log(Level.SEVERE, msg);
                throw new InvalidServiceStateException(msg, ie);
            } catch (TimeoutException te) {
                String msg = "Got a timeout while thread '%s' is waiting for the execution lock for instance '%s' for session '%s'. This is possibly a deadlock.";
                msg = String.format(msg, Thread.currentThread(), instanceID, session);
                if (LOG_STACKTRACES) {
                    System.err.println(String.format("%s Available stacktraces:", msg));
                    printStackTracesOfInstance(instanceID, System.err);
                }
                throw new InvalidServiceStateException(msg, te);
            }
        } finally {
            super.sessionFinished(session);
        }
    }


    // Refuses the execution lock when another agent holds the change lock: the holder is compared
    // with the session's top-level agent and a different agent gets an AcquireLockException. The
    // holder itself passes, so the agent holding a change lock can still lock the instance for
    // execution. If the check fails for any reason, the given execution lock, when not null, is
    // released in the finally.
    protected void checkForExistingChangeLock(SessionToken session, UUID instanceID, ReentrantLock<SessionToken> executionLock) throws AcquireLockException {
        QualifiedAgent changeLockingAgent = instanceChangeLocks.get(instanceID);
        boolean checkOK = false;
        try {
            if (changeLockingAgent != null) {
                // only the agent holding the change lock may lock the instance for execution
                QualifiedAgent requestingAgent = getSessionFactory().checkAndGetTopLevelAgent(session);
                if (!requestingAgent.equals(changeLockingAgent)) {
                    String msg = "Instance '%s' cannot be locked for execution "
                            + "by thread '%s'  since it is already locked for changes by '%s'.";
                    msg = String.format(msg, instanceID, Thread.currentThread(), changeLockingAgent);
                    if (LOG_STACKTRACES) {
                        System.err.println(String.format("%s Available stacktraces:", msg));
                        printStackTracesOfInstance(instanceID, System.err);
                    }
                    logger.log(Level.WARNING, msg);

                    throw new AcquireLockException(instanceID, changeLockingAgent,
                            "InstanceChangeLock", requestingAgent, "InstanceExecutionLock");
                }
            }
            checkOK = true;
        } catch (SecurityTokenIntegrityException stie) {
            String msg = "Failed to verify the session token when locking instance '%1$s'"
                    + " for execution. The user is not authenticated properly at"
                    + " the corresponding security manager.";
            msg = String.format(msg, instanceID);
            logger.severe(msg);
            throw new ServiceAccessControlException(msg, stie);
        } finally {
            // checkOK stays false for any exception, runtime ones included, so the release happens
            // on every failed check.
            if (!checkOK && executionLock != null) {
                executionLock.writeLock().unlock(session);
            }
        }
    }


    // Tests the session token through the lock's hasLock, whereas hasChangeLock compares agents; a
    // missing lock yields false.
    protected boolean hasExecutionLock(SessionToken session, UUID instanceID) {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);

        try {
            ReentrantLock<SessionToken> executionLock = instanceExecutionLocks.get(instanceID);
            return executionLock != null && executionLock.writeLock().hasLock(session);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Releases one hold of the execution lock after checking that a lock exists and that this
    // session holds it; either failure is logged and reported as ReleaseLockException. The release
    // can trigger LockCleanup, which drops the cache entry and possibly the map entry.
    protected void unlockInstanceForExecution(SessionToken session, UUID instanceID) throws ReleaseLockException {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);

        try {
            ReentrantLock<SessionToken> executionLock = instanceExecutionLocks.get(instanceID);
            String msg;
            if (executionLock == null) {
                msg = "Instance '%s' has no execution lock, unlocking by thread '%s'  impossible.";
                msg = String.format(msg, instanceID, Thread.currentThread());
                if (LOG_STACKTRACES) {
                    System.err.println(String.format("%s Available stacktraces:", msg));
                    printStackTracesOfInstance(instanceID, System.err);
                }
                logger.log(Level.SEVERE, msg);
                throw new ReleaseLockException(instanceID, false, session, "InstanceExecutionLock");
            }

            if (!executionLock.writeLock().hasLock(session)) {
                // The current holder is named in the exception so the conflict can be traced.
                String lockingObject = executionLock.writeLock().currentLockingObject();
                msg = "Instance '%s' has no execution lock by session '%s', but by '%s'. Unlocking by thread '%s' impossible.";
                msg = String.format(msg, instanceID, session, lockingObject, Thread.currentThread());
                if (LOG_STACKTRACES) {
                    System.err.println(String.format("%s Available stacktraces:", msg));
                    printStackTracesOfInstance(instanceID, System.err);
                }
                logger.log(Level.SEVERE, msg);
                throw new ReleaseLockException(instanceID, lockingObject, session, "InstanceExecutionLock");
            }
            executionLock.writeLock().unlock(session);

            if (logger.isLoggable(Level.FINE)) {
                msg = "Instance '%s' unlocked for execution by '%s'.";
                msg = String.format(msg, instanceID, session);
                logger.log(Level.FINE, msg);
            }

            rememberCurrentStackTrace(session, "exec_unlock", instanceUnlockStackTraces, instanceID);

        } finally {
            super.sessionFinished(session);
        }
    }


    // Takes the agent-level change lock. The request is refused while the instance's base template
    // has an update lock, or when any agent already holds the change lock, the requesting agent
    // included, so change locks are not reentrant here. While the lock is recorded, the execution
    // lock is held under a substitute session, whose acquisition also refuses another agent's
    // existing change lock; once acquired, that execution lock is released again in the finally.
    protected void lockInstanceForChanges(SessionToken session, UUID instanceID) throws LockException {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);

        try {
            String msg;
            // The agent is resolved first because both the storage and instanceChangeLocks record
            // the lock by agent.
            QualifiedAgent requestingAgent = getSessionFactory().checkAndGetTopLevelAgent(session);
            Instance instance = instanceStorage.getInstance(instanceID, false);

            // Any update lock on the base template blocks the change lock, whoever holds it.
            synchronized (intermediateTemplateLock) {
                if (templateUpdateLocks.containsKey(instance.getBaseTemplateID())) {
                    throw new AcquireLockException(instanceID, "TemplateUpdateLock", requestingAgent, "InstanceChangeLock");
                }
            }
            // the instance is locked for execution while the change lock is acquired
            SessionToken executionLockSession = getSessionFactory().getSubstituteSessionToken(session, session.getSecurityToken());
            lockInstanceForExecution(executionLockSession, instanceID);

            try {
                QualifiedAgent lockHoldingAgent = instanceChangeLocks.get(instanceID);
                if (lockHoldingAgent == null) {
                    // use an intermediate lock while updating the change lock in the storage
                    intermediateChangeLock.getLockForObject(true, instanceID);
                    try {
                        // The storage is updated before the map, so a storage failure leaves
                        // instanceChangeLocks without an entry.
                        instanceStorage.lockInstanceForChanging(instanceID, requestingAgent);
                        instanceChangeLocks.put(instanceID, requestingAgent);
                    } finally {
                        try {
                            intermediateChangeLock.unlockObject(true, instanceID);
                        } catch (LockException le) {
                            // continue because the current thread locked that object successfully
                            msg = "Cannot unlock intermediate lock for updating change locks "
                                    + "(lock) in instance storage for instance '%s'. "
                                    + "This is a serious problem since the current thread locked it recently! "
                                    + "Continuing since we cannot do anything.";
                            logger.log(Level.SEVERE, String.format(msg, instanceID), le);
                        }
                    }
                } else {
                    msg = "Instance '%s' is already locked for changes by '%s' and therefore cannot be locked by thread '%s'.";
                    msg = String.format(msg, instanceID, lockHoldingAgent, Thread.currentThread());
                    if (LOG_STACKTRACES) {
                        System.err.println(String.format("%s Available stacktraces:", msg));
                        printStackTracesOfInstance(instanceID, System.err);
                    }
                    logger.log(Level.WARNING, msg);
                    throw new AcquireLockException(instanceID, lockHoldingAgent, requestingAgent, "InstanceChangeLock");
                }

                rememberCurrentStackTrace(executionLockSession, "change_lock", instanceLockStackTraces, instanceID);

                msg = String.format("Instance '%1$s' locked for changes for '%2$s'.", instanceID, requestingAgent);
                logger.log(Level.FINE, msg);

            } catch (InterruptedException ie) {
                msg = "Interrupted while waiting to update change locks (lock) in instance storage for instance '%s'. Aborting.";
                throw new InternalServiceException(String.format(msg, instanceID), ie);

            } catch (DataSourceException dse) {
                msg = String.format("Failed to lock instance '%1$s' for changes for '%2$s'.", instanceID, requestingAgent);
                logger.log(Level.SEVERE, msg, dse);
                throw new InternalServiceException(msg, dse);
            } finally {
                // The execution lock is released whether the change lock was granted, refused or
                // failed.
                unlockInstanceForExecution(executionLockSession, instanceID);
            }
        } catch (SecurityTokenIntegrityException stie) {
            String msg = "Failed to verify the session token when locking instance '%1$s' for changes."
                    + " The user is not authenticated properly at the corresponding security manager.";
            msg = String.format(msg, instanceID);
            logger.log(Level.SEVERE, msg);
            throw new ServiceAccessControlException(msg, stie);
        } catch (DataSourceException dse) {
            String msg = "Failed when accessing the template storage when locking"
                    + " instance '%1$s' for changes.";
            msg = String.format(msg, instanceID);
            logger.log(Level.SEVERE, msg, dse);
            throw new InternalServiceException(msg, dse);
        } finally {
            super.sessionFinished(session);
        }
    }


    /**
     * Migrates the change lock of an instance whose ID has changed in the storage
     * to the given new ID.
     *
     * @param oldID  The old ID of the instance.
     * @param newID  The new ID of the same instance after the ID change.
     */
    private void changeChangeLock(UUID oldID, UUID newID) {
        // Under the intermediate lock of the old ID, the storage lock on the old ID is released,
        // which must leave a count of zero, the map entry is removed, and the same agent is locked
        // on the new ID in the storage and in the map. If relocking fails, the instance ends up
        // without a change lock, as the error message states.
        logMethodEntry("AbstractProcessManager.changeChangeLock", null, "method entry", null, oldID, null, newID, null);

        try {
            QualifiedAgent lockingAgent = instanceChangeLocks.get(oldID);

            // use an intermediate lock while updating the change lock in the storage
            intermediateChangeLock.getLockForObject(true, oldID);
            try {
                // The storage returns the remaining count; anything but zero aborts, since part of
                // the lock would stay on the old ID.
                int lockCount = instanceStorage.unlockInstanceForChanging(oldID);

                String msg;
                if (lockCount != 0) {
                    msg = String.format("The IDs of the instance '%1$s' (old: '%2$s') can not be changed since the change lock for the old ID is held "
                            + " %3$d times. This is a serious error, since change locks are not reentrant. Aborting.", newID, oldID, lockCount);
                    logger.severe(msg);
                    throw new InternalServiceException(msg);
                }

                // remove the change lock of the old ID
                instanceChangeLocks.remove(oldID);

                // Until the put below, the map holds no entry for either ID, while the
                // intermediate lock on the old ID is still held.
                try {
                    instanceStorage.lockInstanceForChanging(newID, lockingAgent);
                } catch (DataSourceException dse) {
                    msg = String.format("Failed to relock instance for ID change (new ID: '%1$s', "
                            + "old ID: '%2$s'. Aborting. Instance has no change lock any more.", newID, oldID);
                    logger.log(Level.SEVERE, msg, dse);
                    throw new InternalServiceException(msg, dse);
                }

                instanceChangeLocks.put(newID, lockingAgent);
            } catch (DataSourceException dse) {
                String msg = String.format("Failed to unlock instance for ID change (new ID: '%1$s', "
                        + "old ID: '%2$s'. Aborting.", newID, oldID);
                logger.log(Level.SEVERE, msg, dse);
                throw new InternalServiceException(msg, dse);
            } finally {
                try {
                    intermediateChangeLock.unlockObject(true, oldID);
                } catch (LockException le) {
                    // continue because the current thread locked that object successfully
                    String msg = "Cannot unlock intermediate lock for updating change locks "
                            + "in instance storage from instance ID '%s' to '%s'. "
                            + "This is a serious problem since the current thread locked it recently! "
                            + "Continuing since we cannot do anything.";
                    logger.log(Level.SEVERE, String.format(msg, oldID, newID), le);
                }
            }

            String msg = String.format("The lock for the ID change of instance '%1$s' (old: '%2$s') "
                    + "has successfully been migrated to the new ID.", newID, oldID);
            logger.fine(msg);

        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting to update change locks in instance storage from instance ID '%s' to '%s'. Aborting.";
            throw new InternalServiceException(String.format(msg, oldID, newID), ie);
        } finally {
            logMethodExit("method exit");
        }
    }


    // Compares agents, not sessions: any session whose top-level agent equals the holder counts as
    // holding the change lock.
    protected boolean hasChangeLock(SessionToken session, UUID instanceID) {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);

        try {
            QualifiedAgent lockingAgent = instanceChangeLocks.get(instanceID);
            if (lockingAgent == null) {
                return false;
            }
            QualifiedAgent requestingAgent = getSessionFactory().checkAndGetTopLevelAgent(session);
            return requestingAgent.equals(lockingAgent);
        } catch (SecurityTokenIntegrityException stie) {
            String msg = "Failed to verify the session token when checking for change lock on instance '%s'."
                    + " The user is not authenticated properly at the corresponding security manager.";
            msg = String.format(msg, instanceID);
            logger.severe(msg);
            throw new ServiceAccessControlException(msg, stie);
        } finally {
            super.sessionFinished(session);
        }
    }


    // Checks that a change lock is registered and that the session's agent holds it, then, under
    // the intermediate lock, releases one storage-level lock. The map entry is removed only when
    // the storage reports no remaining locks; a returned count of 1 keeps the agent registered and
    // the instance still locked.
    protected void unlockInstanceForChanges(SessionToken session, UUID instanceID) throws ReleaseLockException {
        ArgChecks.notNull(instanceID, "instanceID");
        super.sessionActive(session);

        try {
            String msg;
            if (!instanceChangeLocks.containsKey(instanceID)) {
                msg = "Instance '%s' has no change lock, unlocking by thread '%s' impossible.";
                msg = String.format(msg, instanceID, Thread.currentThread());
                if (LOG_STACKTRACES) {
                    System.err.println(String.format("%s Available stacktraces:", msg));
                    printStackTracesOfInstance(instanceID, System.err);
                }
                logger.severe(msg);
                throw new ReleaseLockException(instanceID, false, session, "InstanceChangeLock");
            }

            QualifiedAgent lockingAgent = instanceChangeLocks.get(instanceID);
            QualifiedAgent requestingAgent = getSessionFactory().checkAndGetTopLevelAgent(session);
            if (!requestingAgent.equals(lockingAgent)) {
                msg = "'%s' has not locked instance '%s' for changes. Refusing unlock by thread '%s'.";
                msg = String.format(msg, requestingAgent, instanceID, Thread.currentThread());
                if (LOG_STACKTRACES) {
                    System.err.println(String.format("%s Available stacktraces:", msg));
                    printStackTracesOfInstance(instanceID, System.err);
                }
                logger.severe(msg);
                throw new ReleaseLockException(instanceID, lockingAgent, session, "InstanceChangeLock");
            }

            intermediateChangeLock.getLockForObject(true, instanceID);
            try {
                int lockCount = instanceStorage.unlockInstanceForChanging(instanceID);

                // The trace is recorded even when locks remain.
                rememberCurrentStackTrace(session, "change_unlock", instanceUnlockStackTraces, instanceID);

                if (lockCount > 0) {
                    msg = "Instance '%1$s' is not unlocked for changes since '%2$s' still has %3$d change locks.";
                    msg = String.format(msg, instanceID, requestingAgent, lockCount);
                } else {
                    instanceChangeLocks.remove(instanceID);
                    msg = "Instance '%1$s' unlocked for changes for '%2$s'.";
                    msg = String.format(msg, instanceID, requestingAgent);
                }
                logger.fine(msg);
            } catch (DataSourceException dse) {
                msg = String.format("Failed to unlock instance '%1$s' for changes for '%2$s'.", instanceID, requestingAgent);
                logger.log(Level.SEVERE, msg, dse);
                throw new InternalServiceException(msg, dse);
            } finally {
                try {
                    intermediateChangeLock.unlockObject(true, instanceID);
                } catch (LockException le) {
                    // continue because the current thread locked that object successfully
                    msg = "Cannot unlock intermediate lock for updating change locks "
                            + "(unlock) in instance storage for instance '%s'. "
                            + "This is a serious problem since the current thread locked it recently! "
                            + "Continuing since we cannot do anything.";
                    logger.log(Level.SEVERE, String.format(msg, instanceID), le);
                }
            }
        } catch (SecurityTokenIntegrityException stie) {
            String msg = "Failed to verify the session token when unlocking instance '%s' for changes."
                    + " The user is not authenticated properly at the corresponding security manager.";
            msg = String.format(msg, instanceID);
            logger.severe(msg);
            throw new ServiceAccessControlException(msg, stie);
        } catch (InterruptedException ie) {
            String msg = "Interrupted while waiting to update change locks (unlock) in instance storage for instance '%s'. Aborting.";
            throw new InternalServiceException(String.format(msg, instanceID), ie);
        } finally {
            super.sessionFinished(session);
        }
    }


    /**
     * Returns the direct child templates and instances of the instance.
     *
     * The first component contains the instance-specific embedded child
     * templates of the instance that have no instances.
     * The second component is a map from the child (sub-process) instances of
     * this instance to a boolean indicating whether the child instance is of
     * an instance-specific template.
     *
     * @param instance  The instance to get the direct child templates and
     * instances for.
     *
     * @return The instance-specific child templates without instances and a map
     * of child instance to whether the child instance is of instance-specific template.
     */
    protected Pair<Collection<Template>, Map<Instance, Boolean>> getDirectChildren(Instance instance)
            throws DataSourceException {
        ArgChecks.notNull(instance, "instance");

        logMethodEntry("AbstractProcessManager.getDirectChildren", null, "method entry", null, null, null, instance.getID(), null);
        try {
            List<Template> templs = new ArrayList<>();
            Map<Instance, Boolean> insts = new HashMap<>();

            Template template = instance.getTemplate();
            Template baseTemplate = templateStorage.getTemplate(instance.getBaseTemplateID());

            // The delta-layer pair between the instance's template and its base template supplies
            // the child template IDs; its second set is what this method treats as
            // instance-specific when the instance is modified.
            Pair<Set<UUID>, Set<UUID>> allChildTemplates = ProcessModelTools.getDirectChildTemplateIDsFromDeltaLayer(template, baseTemplate, false);

            // only embedded templates of modified instances can be instance-specific
            Set<UUID> instSpecChildTemplates;
            if (instance.isModified()) {
                instSpecChildTemplates = allChildTemplates.getSecond();
            } else {
                instSpecChildTemplates = Collections.emptySet();
            }

            // Both sets are searched for child instances, so a child template found in either set
            // is checked.
            Set<UUID> allChildTemplateIDs = new HashSet<>();
            allChildTemplateIDs.addAll(allChildTemplates.getFirst());
            allChildTemplateIDs.addAll(allChildTemplates.getSecond());

            for (UUID childTemplate : allChildTemplateIDs) {
                Set<UUID> instIds;
                try {
                    instIds = instanceStorage.getInstanceIdsForTemplate(childTemplate, false);
                } catch (IllegalArgumentException iae) {
                    // A template the storage rejects with IllegalArgumentException is skipped
                    // rather than failing the whole walk.
                    continue;
                }
                if (instIds.size() > 0) {
                    for (UUID childID : instIds) {
                        Instance childInstance = instanceStorage.getInstance(childID, false);
                        EBPInstanceReference parent = childInstance.getParentEBPReference();

                        // Only instances whose parent reference points at this instance become
                        // children; instances of the same template under other parents are
                        // skipped, and containsKey prevents a second entry for an instance reached
                        // twice.
                        if (parent != null && instance.getID().equals(parent.getInstanceID()) && !insts.containsKey(childInstance)) {
                            // remember whether the child instance is of an instance-specific template
                            insts.put(childInstance, instSpecChildTemplates.contains(childTemplate));
                        }
                    }
                } else {
                    // if child has no instances and is instance-specific,
                    // add template for archiving too
                    if (instSpecChildTemplates.contains(childTemplate)) {
                        // A template without instances is returned for archiving only if it is
                        // instance-specific; others are left alone.
                        templs.add(templateStorage.getTemplate(childTemplate));
                    }
                }
            }

            return new SerialisablePair<>(templs, insts);
        } finally {
            logMethodExit("method exit");
        }
    }


    /**
     * Gets all transitive embedded child templates of <code>parent</code>.
     *
     * @param parent The parent template for which the child templates
     * are searched.
     * @return The IDs of the embedded child templates at <code>parent</code>.
     */
    public static Collection<UUID> getTransitiveEmbeddedChildTemplates(Template parent) {
        // IDs come in depth-first pre-order, each embedded template before its own embedded
        // children; T embedding E1, which embeds E2, gives E1 then E2. A template embedded twice
        // appears twice, as the list keeps duplicates.
        List<UUID> ret = new ArrayList<>();
        collectTransitiveEmbeddedChildTemplates(parent, ret);
        return ret;
    }


    /**
     * Collects all transitive embedded children of <code>parent</code>
     * to <code>children</code>.
     *
     * @param parent The template whose embedded children are collected.
     * @param children The collection the IDs of all transitive embedded children are added to.
     */
    static void collectTransitiveEmbeddedChildTemplates(Template parent, Collection<UUID> children) {
        // Only nodes whose process is of type LWP count; a variable-parallelism process is
        // unwrapped to its light-weight process, and only an EmbeddedProcess is recorded and
        // descended into.
        for (Node node : parent.getNodes()) {
            ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
            if (null != ebp && EBPType.LWP == ebp.getType()) {
                if (ebp instanceof VariableParallelismEBP)
                {
                    ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
                }
                if (ebp instanceof EmbeddedProcess) {
                    EmbeddedProcess embd = (EmbeddedProcess) ebp;
                    children.add(embd.getTemplateID());
                    collectTransitiveEmbeddedChildTemplates(embd.getTemplate(), children);
                }
            }
        }
    }


    // Adds the instance and any missing ancestors to the node forest in allInsts and links each
    // new node under its parent at the parent's node ID and iteration. It returns the root only
    // when this call created it; if the instance was already present, or the walk met an existing
    // ancestor, it returns null. Filter results along the walk are ORed and, when true, set on the
    // topmost node the walk reached.
    protected InstanceNode addInstanceToTree(SessionToken session, InstanceReference instRef, Map<UUID, InstanceNode> allInsts,
            Filter instFilter, Filter instStatusFilter) {
        UUID instId = instRef.getID();
        InstanceNode root = null;
        // An instance already in allInsts was linked earlier, so nothing is done and null is
        // returned.
        InstanceNode current = allInsts.get(instId);
        if (null == current) {
            Instance inst = getInstance(session, instId);
            boolean filterMatches = filterMatches(session, inst, instFilter, instStatusFilter);
            UUID baseTemplId = inst.getBaseTemplateID();
            EBPInstanceReference parentRef = inst.getParentEBPReference();
            // An instance without a parent reference is itself a root.
            if (null == parentRef) {
                // root
                current = pmf.createInstanceNode(instRef, baseTemplId);
                root = current;
                allInsts.put(instId, root);
            } else {
                // For a child instance the filter match of the child itself is kept and combined
                // with that of its parent instance.
                inst = getInstance(session, parentRef.getInstanceID());
                // The instance's own result is ORed with its parent's, so a match of either marks
                // the node where the walk ends.
                filterMatches = filterMatches || filterMatches(session, inst, instFilter, instStatusFilter);
                List<UUID> siblings = null;
                int nodeId = parentRef.getNodeID();
                int iteration = parentRef.getNodeIteration();
                try {
                    // The parent's LWP instance IDs at this node and iteration are the siblings;
                    // more than one means variable parallelism, and the instance's index in that
                    // list becomes its position.
                    siblings = inst.getNodeLWPInstanceID(nodeId, iteration);
                } catch (IllegalArgumentException iae) {
                    String msg = "Problems retrieving the parent LWP of (sub-) instance '%s' in parent instance '%s' at node %d, iteration %,d. This is an inconsistency in the instance tree, continuing assuming no siblings.";
                    logger.warning(String.format(msg, instId, parentRef.getInstanceID(), nodeId, iteration));
                    siblings = null;
                }
                if (null != siblings && 1 < siblings.size()) {
                    // variable parallelism instance node
                    current = pmf.createVarParInstanceNode(instRef, baseTemplId, iteration, siblings.indexOf(instId));
                } else {
                    // single sub-process instance node
                    current = pmf.createInstanceNode(instRef, baseTemplId, iteration);
                }
                allInsts.put(instId, current);

                // Walks upward one parent per round, creating missing ancestors, until it creates
                // a root or reaches a node that already exists.
                while (null != parentRef) {
                    nodeId = parentRef.getNodeID();
                    iteration = parentRef.getNodeIteration();
                    instId = parentRef.getInstanceID();
                    InstanceNode parent = allInsts.get(instId);
                    siblings = null;
                    if (null == parent) {
                        // not yet added; get more detailed info and add to tree:
                        inst = getInstance(session, instId);
                        baseTemplId = inst.getBaseTemplateID();
                        filterMatches = filterMatches || filterMatches(session, inst, instFilter, instStatusFilter);
                        parentRef = inst.getParentEBPReference();
                        // A created ancestor that has its own parent becomes a child node built
                        // the same way as the starting instance; otherwise it is the root.
                        if (null != parentRef) {
                            inst = getInstance(session, parentRef.getInstanceID());
                            siblings = inst.getNodeLWPInstanceID(parentRef.getNodeID(), parentRef.getNodeIteration());
                            if (null != siblings && 1 < siblings.size()) {
                                // variable parallelism instance node
                                parent = pmf.createVarParInstanceNode(getInstanceReference(session, instId), baseTemplId,
                                        parentRef.getNodeIteration(), siblings.indexOf(instId));
                            } else {
                                // single sub-process instance node
                                parent = pmf.createInstanceNode(getInstanceReference(session, instId), baseTemplId,
                                        parentRef.getNodeIteration());
                            }
                        } else {
                            // ultimate root
                            parent = pmf.createInstanceNode(getInstanceReference(session, instId), baseTemplId);
                        }
                        allInsts.put(instId, parent);
                        if (null == parentRef) {
                            root = parent;
                        }
                    } else {
                        // already present, so its ancestors are present too
                        parentRef = null;
                        // An existing ancestor ends the walk, and its own flag joins the match
                        // result.
                        filterMatches = filterMatches || parent.filterMatches();
                    }

                    // The iteration is copied to an effectively final local for the lambda.
                    int it = iteration;
                    // A node already present at this parent node and iteration means parallel
                    // siblings exist; the new node is then joined to it through addVarParSibling
                    // and the result stored as the child.
                    InstanceNode sibling = Optional.ofNullable(parent.getChildAt(nodeId))
                            .map(c -> c.get(it))
                            .orElse(null);
                    if (null == sibling) {
                        // no varPar instances in parent at that node
                        parent.addChild(nodeId, current);
                    } else {
                        parent.addChild(nodeId, sibling.addVarParSibling(current));
                    }
                    current = parent;
                }
            }
            // Only true is written, so an existing true flag is not cleared here, and the flag
            // lands on the node where the walk stopped, the root or an existing ancestor.
            if (filterMatches) {
                current.setFilterMatches(filterMatches);
            }
        }
        return root;
    }


    // A null filter matches everything; the status is fetched only when the instance filter passed
    // and a status filter exists, thanks to short-circuit evaluation.
    protected boolean filterMatches(SessionToken session, Instance inst,
            Filter instFilter, Filter instStatusFilter) {
        return (null == instFilter || instFilter.matches(inst))
                && (null == instStatusFilter || instStatusFilter.matches(getInstanceStatus(session, inst.getID())));
    }
    

    /**
     * This method is used to log {@link FilterNotSupportedException}s caused by unsupported instance filtering.
     * 
     * This method can be overridden to change the logging behaviour (e.g. log only once,
     * change the log level, completely omit logging, ...).
     * 
     * @param msg The log message.
     * @param fnse The {@link FilterNotSupportedException} thrown.
     */
    protected void logFilterNotSupportedException(String msg, FilterNotSupportedException fnse) {
        logger.log(Level.FINER, msg, fnse);
    }

    // Returns a shortened stack trace whose first element is a synthetic entry describing
    // lockDesc, the session and the current thread, followed by at most 10 frames after skipping
    // skips + 2 frames.
    protected StackTraceElement[] getCurrentStackTrace(SessionToken session, String lockDesc, int skips) {
        logMethodEntry("AbstractProcessManager.getCurrentStackTrace", null, "method entry");
        try {
            int numberOfElements = 10;
            // Index 0 of getStackTrace is this method, so skipping skips + 2 drops it, its caller
            // and skips further frames. With 30 frames and skips 2, frames 4 to 13 are kept, 10 in
            // all; with 8 frames and skips 2, 8 minus 4 gives 4 frames; fewer than skips + 2
            // frames keep none.
            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            // we do not want this method and calling method in stack trace
            if (stackTrace.length < numberOfElements + skips + 2) {
                numberOfElements = stackTrace.length - (skips + 2);
                if (numberOfElements < 0) {
                    numberOfElements = 0;
                }
            }
            Thread currentThread = Thread.currentThread();
	        // generate new stack trace with only specified number of elements
	        // and a description of the lock in the first stack trace element
            String description = String.format("%s for session %s using Thread %s (%s)",
                    lockDesc, session, currentThread.getName(), currentThread.getId());
            StackTraceElement additionalStackElement = new StackTraceElement(description, "", "", 0);
            StackTraceElement[] newStackTrace = new StackTraceElement[numberOfElements + 1];
            newStackTrace[0] = additionalStackElement;
            // Frames are copied only when more than one is kept.
            if (numberOfElements > 1) {
                System.arraycopy(stackTrace, skips + 2, newStackTrace, 1, numberOfElements);
            }
            return newStackTrace;
        } finally {
            logMethodExit("method exit");
        }
    }


    // Does nothing unless LOG_STACKTRACES is set; otherwise appends a trace to the per-ID list in
    // where, creating the list on first use, while synchronised on the map. Passing skips 2 drops
    // two more frames above this method as well.
    protected void rememberCurrentStackTrace(SessionToken session, String lockDesc,
            Map<UUID, List<StackTraceElement[]>> where, UUID id) {
        if (!LOG_STACKTRACES) {
            return;
        }

        logMethodEntry("AbstractProcessManager.rememberCurrentStackTrace", null, "method entry");
        try {
            synchronized (where) {
                List<StackTraceElement[]> stackList;
                if (where.containsKey(id)) {
                    stackList = where.get(id);
                } else {
                    stackList = new ArrayList<>();
                    where.put(id, stackList);
                }

                stackList.add(getCurrentStackTrace(session, lockDesc, 2));
            }
        } finally {
            logMethodExit("method exit");
        }
    }


    // Prints the recorded lock and unlock traces of the instance, joined by " and ", then dumps
    // the stacks of all threads to out.
    protected void printStackTracesOfInstance(UUID instanceID, PrintStream out) {
        if (!LOG_STACKTRACES) {
            out.println("No stacktraces available, because DEBUG mode is deactivated.");
        }

        logMethodEntry("AbstractProcessManager.printStackTracesOfInstance", null, "method entry", null, null, null, instanceID, null);
        try {
            // One Throwable is reused: setStackTrace replaces its frames before each print, so
            // each recorded trace prints under the same header line.
            Throwable t = new Throwable();
            out.print(String.format("Instance %s locked at ", instanceID));
            synchronized (instanceLockStackTraces) {
                if (instanceLockStackTraces.containsKey(instanceID)) {
                    boolean first = true;
                    for (StackTraceElement[] stack : instanceLockStackTraces.get(instanceID)) {
                        if (!first) {
                            out.print(" and ");
                        }
                        first = false;

                        if (stack.length > 0) {
                            t.setStackTrace(stack);
                            t.printStackTrace(out);
                        } else {
                            out.print("no stacktrace available");
                        }
                    }
                } else {
                    out.print("None.");
                }
            }
            out.print(String.format("Instance %s unlocked at ", instanceID));
            synchronized (instanceUnlockStackTraces) {
                if (instanceUnlockStackTraces.containsKey(instanceID)) {
                    boolean first = true;
                    for (StackTraceElement[] stack : instanceUnlockStackTraces.get(instanceID)) {
                        if (!first) {
                            out.print(" and ");
                        }
                        first = false;

                        if (stack.length > 0) {
                            t.setStackTrace(stack);
                            t.printStackTrace(out);
                        } else {
                            out.print("no stacktrace available");
                        }
                    }
                } else {
                    out.print("None.");
                }
            }

            out.println("Dumping the current stacks of all threads...");
            ThreadTools.dumpAllThreads(out);
        } finally {
            logMethodExit("method exit");
        }
    }








    /**
     * {@link LockNotification Lock notification} implementation cleaning up
     * the instance execution related locks in this process manager.
     */
    protected class LockCleanup implements LockNotification<SessionToken> {

        /**
         * The id of the instance of the related lock.
         */
        protected final UUID instanceId;


        /**
         * Creates a new lock cleanup for the instance with the given id.
         *
         * @param instanceId The id of the instance of the lock.
         */
        protected LockCleanup(UUID instanceId) {
            this.instanceId = instanceId;
        }


        /**
         * Acquiring needs no bookkeeping; all cleanup happens on release.
         */
        @Override
        public void locked(ReentrantLock<SessionToken> reLock, boolean writeLock, SessionToken lockingSession, int lockCount) {
        }


        /**
         * Runs after each release; once the lock is neither held nor counted, the session's cached
         * instance is dropped, its per-session map is removed when empty, and, if nobody waits,
         * the lock is removed from instanceExecutionLocks.
         */
        @Override
        public void unlocked(ReentrantLock<SessionToken> reLock, boolean writeLock,
                boolean isLocked, boolean waitersForLock, SessionToken lockingSession, int lockCount) {
            // when the lock has been released completely, the locked instance
            // of the session is forgotten and the lock is removed if nobody waits for it
            if (!isLocked && lockCount <= 0) {
                // The releasing session's ID selects which per-session cache is cleaned.
                UUID sessionId = lockingSession.getSessionID();
                synchronized (lockedInstances) {
                    ConcurrentMap<UUID, ExecutableInstance> map = lockedInstances.get(sessionId);
                    if (map != null) {
                        map.remove(instanceId);
                        if (0 >= map.size()) {
                            lockedInstances.remove(sessionId);
                        }
                    }
                }

                if (!waitersForLock) {
                    // The two-argument remove deletes the entry only if it still maps to this
                    // lock, so a newer lock installed for the instance survives; the retry loop in
                    // lockInstanceForExecution copes with an entry vanishing while it waits.
                    instanceExecutionLocks.remove(instanceId, reLock);
                }
            }
        }
    }

}
