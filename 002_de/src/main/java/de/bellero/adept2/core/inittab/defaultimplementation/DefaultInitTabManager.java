/*
 * Keeps a table of process-start entries, grouped by type (BOOT, RESPAWN, SHUTDOWN) and ordered by
 * level, stored as "Entry.<id>" properties in the service's configuration. init loads that table
 * and looks up the execution services. start runs BOOT entries in level order on a single
 * background thread, then resumes or re-creates RESPAWN instances. The same object is the state
 * listener for the instances it starts: its finish and fail callbacks look an instance ID up in
 * instanceEntries, release any waiting latch and start a fresh RESPAWN instance. preShutdown
 * suspends RESPAWN instances and then runs SHUTDOWN entries, and one read-write lock guards the
 * table, instanceEntries and configuration writes.
 */
package de.bellero.adept2.core.inittab.defaultimplementation;

import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_ABORTED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_FINISHED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_RUNNING;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED;
import static de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus.IE_SUSPENDED;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.InstanceStateNotification;
import de.bellero.adept2.core.inittab.InitTabManager;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitTabFactory;
import de.bellero.adept2.model.inittab.InitType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * Provides the default implementation of an ADEPT2 init tab manager.
 * <p>
 * All init tab entries are kept inside the configuration object of this service.
 */
@ConfigurationDescription(
        documentationOnly = true,
        description = "Describes the format of init tab entries within the configuration itself.",
        properties =
        { @Property (name = "EntryFormatDescription", defaultValue = DefaultInitTabManager.FORMAT_DESCRIPTION) }
)
public class DefaultInitTabManager extends AbstractConfigurableAuthenticatedService
                                   implements InitTabManager, InstanceStateNotification
{

    // Key of the documentation-only property; the constructor fills it with FORMAT_DESCRIPTION
    // when the configuration lacks it.
    protected static final String CONF_ENTRY_FORMAT_DESCRIPTION = "EntryFormatDescription";

    // @formatter:off
    protected static final String FORMAT_DESCRIPTION =
    "Format\n"
        +"\n"
        +"Entry.<id> = <type>:<level>:<template>:<fork>:<description>:<enabled>:<instanceID>:<suspended>\n"
        +"type:        OFF, BOOT, SHUTDOWN, RESPAWN\n"
        +"level:       integer value\n"
        +"template:    the ID of the process template\n"
        +"fork:        for BOOT processes only: if set to true, the process will fork and the next process\n"
        +"             will be started immediately.\n"
        +"description: textual description/notes\n"
        +"enabled:     if set to false, the entry is disabled; true enables it\n"
        +"instanceID:  the ID of a running instance, remembered for respawns\n"
        +"suspended:   if set to true, it is counted as suspended by the user and not resumed on startup\n"
        +"             (respawn only), defaults to false\n"
        +"\n"
        +"For further information please refer to the API documentation of the InitTabManager.\n"
        +"\n"
        +"example for a re-spawning instance (\"fork\"-setting has no effect), disabled\n"
        +"Entry.1 = RESPAWN:0:00000000-0000-0007-0000-000000000000:false:This is some test:false\n"
        +"\n"
        +"process executed during boot, forking, enabled\n"
        +"Entry.2 = BOOT:0:00000000-0000-0007-0000-000000000000:true:This is some test:true\n"
        +"process executed during boot, not waiting for #0 since #0 forks, enabled\n"
        +"Entry.3 = BOOT:1:00000000-0000-0007-0000-000000000000:false:This is some test:true\n"
        +"process executed during boot, executed after #1 has finished, enabled\n"
        +"Entry.4 = BOOT:2:00000000-0000-0007-0000-000000000000:false:This is some test:true\n"
        +"\n"
        +"process executed during shutdown (\"fork\"-setting has no effect), enabled\n"
        +"Entry.5 = SHUTDOWN:0:00000000-0000-0007-0000-000000000000:false:Shutdown example:true\n"
        +"\n"
        +"Note that \"Entry.<id>\" is the configuration key, which is a separate column for a runtime\n"
        +"configuration stored in a DBMS.";
    // @formatter:on

    protected static final String CONF_ENTRY_PREFIX = "Entry.";
    // Names passed to the superclass as the services that must be available before this one
    // starts; start and init call into the ExecutionManager they provide.
    private static final String[] STARTUP_REQUIRED_SERVICES =
        new String[] { "SubprocessManager",
                       "DataManager",
                       "WorklistManager",
                       "ExecutionManager",
                       "ProcessManager" };

    // Passed as the last argument of suspendInstance in preShutdown, so shutdown suspension is
    // requested without propagating to running activities.
    private static final boolean PROPAGATE_TO_RUNNING_ACTIVITIES = false;

    // Write-locked by every method that changes entries, instanceEntries or configuration
    // properties; read-locked by lookups, and the write lock is also held across those lookups.
    protected final ReadWriteLock lock;

    // One TreeMap per InitType keyed by level, so each type holds at most one entry per level and
    // iterating values() yields ascending levels; the TreeMaps themselves are not concurrent and
    // are only touched under the lock.
    private final ConcurrentMap<InitType, TreeMap<Integer, InternalInitTabEntry>> initTab;

    // Obtained from the ExecutionManager in init and used to create, resume, suspend and abort
    // instances.
    protected InstanceControl instanceControl;
    private ExecutionFactory executionFactory;

    // Latches for waiting until awaited instances have terminated.
    protected final ConcurrentMap<UUID, CountDownLatch> awaiting;
    // For an instance ID we store the handle to the entry.
    protected final Map<UUID, InternalInitTabEntry> instanceEntries;
    // Single-threaded executor created in init; start submits the startup task to it, and
    // isShutdown() doubles as the "shutting down" flag that instanceFailed and instanceSuspended
    // check.
    private ExecutorService executorService;

    // Highest entry ID seen; reloadInitTab raises it to the largest ID in the configuration and
    // registerNewEntry takes incrementAndGet, so with entries 1 to 5 loaded the next new entry
    // gets ID 6.
    protected AtomicInteger lastID = new AtomicInteger();

    // Model factory used by getInitTab to build the entries returned to callers.
    protected final InitTabFactory itf;


    /**
     * Creates a new default init tab manager instance using the given configuration and associating this instance with
     * the specified serivce registry.
     *
     * @param conf the configuration for this service
     * @param registry the service registry to associate with this service
     *
     * @throws AbortServiceException if the service could not be created
     */
    public DefaultInitTabManager(Configuration conf, Registry registry) throws AbortServiceException
    {
        // Declares the startup services as required and no optional ones, registering the service
        // under the InitTabManager interface.
        super(conf, registry, STARTUP_REQUIRED_SERVICES, new String[] {}, InitTabManager.class);
        lock = new ReentrantReadWriteLock();

        initTab = new ConcurrentHashMap<>();
        awaiting = new ConcurrentHashMap<>();
        // A plain HashMap, unlike the other two maps, so every access to it happens while the
        // write lock is held.
        instanceEntries = new HashMap<>();

        // Obtained in the constructor rather than in init because only the registry is needed, not
        // a session.
        itf = registry.getModelFactory("InitTabFactory", InitTabFactory.class);

        // Only writes the description when absent, so an existing value in the configuration is
        // kept.
        if (!conf.containsKey(CONF_ENTRY_FORMAT_DESCRIPTION))
            conf.setProperty(CONF_ENTRY_FORMAT_DESCRIPTION, FORMAT_DESCRIPTION);
    }


    // Rebuilds the in-memory table from all configuration keys starting with "Entry."; keys
    // without that prefix, such as the description property, are ignored.
    protected void reloadInitTab(Configuration conf) throws ConfigurationException
    {
        lock.writeLock().lock();
        try
        {
            // Clears the table first so entries removed from the configuration do not survive a
            // reload.
            this.initTab.clear();
            Iterator<String> iter = conf.getKeys();
            while (iter.hasNext())
            {
                String key = iter.next();
                if (key.startsWith(CONF_ENTRY_PREFIX))
                {
                    int id = getID(key);
                    // Keeps lastID at the maximum seen so IDs handed out later never collide with
                    // loaded ones.
                    lastID.set(Math.max(lastID.get(), id));
                    InternalInitTabEntry entry = parseEntry(id, conf.getString(key));

                    // Two entries of the same type and level share one TreeMap slot, so the one
                    // read last replaces the earlier one.
                    getTabForType(entry.getInitType()).put(entry.getLevel(), entry);
                    if (logger.isLoggable(Level.FINER))
                    {
                        String msg = "Read init tab entry from configuration: %s";
                        msg = String.format(msg, entry);
                        logger.finer(msg);
                    }
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }


    /**
     * @param confKey the properties key
     * @return the id of the entry parsed from the key
     * @throws ConfigurationException if the ID cannot be parsed from the key
     */
    protected static int getID(String confKey) throws ConfigurationException
    {
        // Takes the part after the first dot, so "Entry.12" splits into "Entry" and "12" and
        // yields 12; a non-numeric part such as "Entry.x" becomes a ConfigurationException.
        try
        {
            // Pattern.quote is needed because split takes a regular expression in which a bare dot
            // matches any character.
            String[] parts = confKey.split(Pattern.quote("."));
            return Integer.parseInt(parts[1]);
        }
        catch (NumberFormatException nfe)
        {
            String msg = "Cannot parse the entry ID from '%s'. Please check the configuration of the InitTabManager.";
            throw new ConfigurationException(String.format(msg, confKey), nfe);
        }
    }


    /**
     * Should only be called in possession of the respective locks of the configuration.
     * 
     * @param entry the entry
     * @return the key for the entry that can be used in the properties
     */
    protected String getKey(InitTabEntry entry)
    {
        // Rebuilds the key from the entry ID, for example "Entry.6" for ID 6, matching the keys
        // registerNewEntry writes and getID parses.
        return String.format("%s%s", CONF_ENTRY_PREFIX, entry.getID());
    }


    /**
     * @param id the init tab entry ID
     * @param entry the init tab entry data string to parse
     * @return the parsed init tab entry
     * @throws ConfigurationException if there is an invalid entry from the configuration service
     */
    protected InternalInitTabEntry parseEntry(int id, String entry) throws ConfigurationException
    {
        // Fields are separated at every colon, so the description is exactly the text between the
        // fourth and fifth colon; fewer than six fields is rejected.
        String[] strings = entry.split(":");
        if (strings.length < 6)
        {
            String msg = String.format("Invalid entry found: '%s'.", entry);
            throw new ConfigurationException(msg);
        }
        InitType type;
        int level;
        UUID templateID;
        boolean isForking;
        boolean enabled;
        UUID instanceID = null;
        boolean suspendedByUser = false;
        try
        {
            // valueOf is case-sensitive and requires an exact InitType constant name after
            // trimming.
            type = InitType.valueOf(strings[0].trim());
            level = Integer.parseInt(strings[1].trim());
            templateID = UUID.fromString(strings[2].trim());
            // Boolean.valueOf yields true only for "true" in any case; any other text, including a
            // typo, silently becomes false.
            isForking = Boolean.valueOf(strings[3].trim());
            // The trim also strips the trailing newline that getEntryString appends, so a
            // six-field string written back by this class still parses as "true" or "false".
            enabled = Boolean.valueOf(strings[5].trim());
            // An empty seventh field, as produced by "...:true:" style values, leaves the instance
            // ID null.
            if (strings.length >= 7 && strings[6].length() > 0)
                instanceID = UUID.fromString(strings[6]);
            // With eight fields the last one carries the newline from getEntryString, which the
            // trim removes before parsing.
            if (strings.length >= 8)
                suspendedByUser = Boolean.valueOf(strings[7].trim());
        }
        catch (NumberFormatException e)
        {
            String msg = "Could not parse the level from value '%s' in entry '%s'.";
            msg = String.format(msg, strings[1].trim(), entry);
            throw new ConfigurationException(msg, e);
        }
        catch (IllegalArgumentException e)
        {
            String msg = "Could not parse the type, the template ID or the instance ID, from value '%s', '%s' or '%s' in entry '%s'.";
            msg =
                String.format(msg, strings[0].trim(), strings[2].trim(), strings.length >= 7 ? strings[6]
                                : "n/a", entry);
            throw new ConfigurationException(msg, e);
        }

        // Example: "RESPAWN:0:<template>:false:This is some test:false" gives a RESPAWN entry at
        // level 0, not forking, disabled, with no instance ID and suspendedByUser false.
        return createInternalInitTabEntry(id, type, level, templateID, isForking, strings[4], enabled,
                                       instanceID, suspendedByUser);
    }


    /**
     * Gets the tab for the given init type, initializing if needed.
     * <p>
     * Should only be called in possession of the respective locks of the configuration.
     * @param type The init type of interest.
     * @return The init tab entries of the type by level.
     */
    protected TreeMap<Integer, InternalInitTabEntry> getTabForType(InitType type)
    {
        // Creates an empty TreeMap on first use so callers never receive null, which is why
        // getInitTab reports every type even when no entry has it.
        TreeMap<Integer, InternalInitTabEntry> ret;
        // The read lock may be taken while the same thread holds the write lock, as happens in
        // registerNewEntry and removeInitTabEntry.
        lock.readLock().lock();
        try
        {
            if (!initTab.containsKey(type))
                initTab.putIfAbsent(type, new TreeMap<Integer, InternalInitTabEntry>());

            ret = initTab.get(type);
        }
        finally
        {
            lock.readLock().unlock();
        }

        return ret;
    }


    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
    {
        // The superclass init must run first so that createSession and registry lookups work.
        super.init(localExportedUris, globalExportedUris);

        SessionToken session = createSession();
        instanceControl = registry.getServiceOfType(session, "ExecutionManager", ExecutionManager.class)
                .getInstanceControl();
        executionFactory = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);

        // Created here rather than in start because start submits its task straight to this
        // executor and preShutdown shuts it down.
        this.executorService = ExecutorTools.createExecutor(1, "InitTabThread", logger, true);
        // The table is loaded before start, so the startup task sees the configured entries.
        reloadInitTab(configuration);
    }


    @Override
    public void start() throws AbortServiceException
    {
        // The startup work runs asynchronously on the init-tab thread, so start returns without
        // waiting for BOOT processes.
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Ascending level order; a non-forking entry makes the loop wait for that instance
                // to end before the next level starts, while a forking one lets the next level
                // start at once.
                Collection<InternalInitTabEntry> entries = getTabForType(InitType.BOOT).values();
                for (InternalInitTabEntry entry : entries)
                    try
                    {
                        // executeTemplate stores the new instance ID on the entry before it waits,
                        // so the interrupt handler below can read it.
                        executeTemplate(InitType.BOOT, entry, !entry.isForking());
                    }
                    catch (InterruptedException ie)
                    {
                        String msg = "Caught interrupt while executing boot processes. Ignoring interrupt.";
                        getLogger().log(Level.WARNING, msg, ie);
                        // On the first interrupt the running instance is still waited for on its
                        // latch; only a second interrupt aborts it with error code 1001.
                        if (entry.getInstanceID() != null)
                        {
                            CountDownLatch latch = null;
                            lock.readLock().lock();
                            try
                            {
                                if (awaiting.containsKey(entry.getInstanceID()))
                                    latch = awaiting.get(entry.getInstanceID());
                            }
                            finally
                            {
                                lock.readLock().unlock();
                            }

                            if (latch != null)
                                try
                                {
                                    // Await instance finished.
                                    latch.await();
                                }
                                catch (InterruptedException iie)
                                {
                                    String msg2 = "Caught second interrupt while waiting for finish, aborting instance %s.";
                                    msg2 = String.format(msg2, entry.getInstanceID());
                                    try
                                    {
                                        instanceControl.stopAndAbortInstance(createSession(), entry.getInstanceID(),
                                                                             true, msg2, "Abort due to second interrupt",
                                                                             1001);
                                    }
                                    catch (InvalidInstanceStateException iise)
                                    {
                                        logger.log(Level.INFO, "Could not stop instance.", iise);
                                    }
                                }
                                finally
                                {
                                    // The two-argument remove only drops the mapping if it still
                                    // points to this latch.
                                    awaiting.remove(entry.getInstanceID(), latch);
                                }
                        }
                        // Stops all further BOOT entries after an interrupt; the RESPAWN phase
                        // below still runs.
                        break;
                    }
                entries = getTabForType(InitType.RESPAWN).values();
                for (InternalInitTabEntry entry : entries)
                {
                    ProcessConstants.InstanceExecutionStatus instanceExecutionStatus;
                    // Decides per RESPAWN entry: a remembered instance not suspended by the user
                    // is resumed; one suspended by the user is left suspended; an entry with no
                    // remembered instance gets a fresh one.
                    if (entry.getInstanceID() != null)
                    {
                        if (!entry.isSuspendedByUser())
                        {
                            // Resuming does not check isEnabled; disabled entries are filtered
                            // only when a new instance would be created in executeTemplate.
                            try
                            {
                                // Only timeouts are retried: a timeout decrements retries and
                                // loops, success clears lastISSE and breaks, and any other
                                // InvalidServiceStateException breaks with lastISSE set. After
                                // five timeouts retries is 0 and lastISSE is non-null.
                                int retries = 5;

                                InvalidServiceStateException lastISSE = null;
                                while (retries > 0)
                                {
                                    try
                                    {
                                        instanceControl.resumeInstance(createSession(), entry.getInstanceID(),
                                                                       getURIs());
                                        lastISSE = null;
                                    }
                                    catch (InvalidServiceStateException isse)
                                    {
                                        lastISSE = isse;
                                        if (isse.getCause() instanceof TimeoutException)
                                        {
                                            retries--;
                                            continue;
                                        }
                                    }
                                    break;
                                }

                                // Either failure path marks the instance as suspended, which keeps
                                // the entry from being respawned below.
                                if (retries == 0 || lastISSE != null)
                                {
                                    instanceExecutionStatus = IE_SUSPENDED;
                                    String msg =
                                        "Could not resume the instance of init tab entry, '%s', because of an InvalidServiceStateException. Retries left: %s.";
                                    msg = String.format(msg, entry, retries);
                                    getLogger().log(Level.SEVERE, msg, lastISSE);
                                }
                                else
                                {
                                    instanceExecutionStatus = IE_RUNNING;

                                    lock.writeLock().lock();
                                    try
                                    {
                                        // Registering the resumed instance lets its later finish
                                        // or fail callbacks find this entry.
                                        instanceEntries.put(entry.getInstanceID(), entry);
                                    }
                                    finally
                                    {
                                        lock.writeLock().unlock();
                                    }
                                }

                            }
                            catch (IllegalArgumentException iae)
                            {
                                // A null status means the remembered instance is gone, so a new
                                // one is spawned below.
                                instanceExecutionStatus = null;
                                String msg =
                                    "Could not resume the instance of init tab entry, '%s', since the instance has been deleted!";
                                getLogger().warning(String.format(msg, entry));
                            }
                            catch (InvalidInstanceStateException iise)
                            {
                                // The instance's actual state decides the outcome: finished or
                                // aborted states lead to a respawn, while running or other states
                                // leave it as is.
                                instanceExecutionStatus = iise.getInstanceExecutionStatus();
                                if (IE_RUNNING == instanceExecutionStatus)
                                {
                                    String msg =
                                        "Could not resume the instance of init tab entry, '%s', since the instance was still running. Has there been an unclean shutdown?.";
                                    getLogger().warning(String.format(msg, entry));
                                }
                                else
                                {
                                    String msg =
                                        "Could not resume the instance of init tab entry, '%s', since the instance is in state %s.";

                                    msg = String.format(msg, entry, instanceExecutionStatus);
                                    getLogger().severe(msg);
                                }
                            }
                        }
                        else
                            instanceExecutionStatus = IE_SUSPENDED;
                    }
                    else
                        instanceExecutionStatus = null;

                    // A new instance is created only when there was none or the remembered one has
                    // ended; running or suspended instances are left alone.
                    if (null == instanceExecutionStatus
                        || IE_FINISHED == instanceExecutionStatus
                        || IE_ABORTED == instanceExecutionStatus
                        || IE_SOFTLY_ABORTED == instanceExecutionStatus)
                    {
                        try
                        {
                            executeTemplate(InitType.RESPAWN, entry, false);
                        }
                        catch (InterruptedException ie)
                        {
                            String msg = "Interrupted during startup while spawning instances.";
                            getLogger().log(Level.WARNING, msg, ie);
                            // Leaves the RESPAWN loop, so later entries get no instance from this
                            // startup pass.
                            break;
                        }
                    }
                }
            }
        });

        // Runs after the task has been submitted, while the BOOT and RESPAWN work may still be in
        // progress.
        super.start();
    }


    /**
     * The execution of init tab entries.
     *
     * @param type The type of the entry to be executed.
     * @param entry The entry... literally.
     * @param await if the method shall wait for its termination.
     * @throws InterruptedException if this method is interrupted
     */
    protected void executeTemplate(InitType type, InternalInitTabEntry entry, boolean await)
            throws InterruptedException
    {
        // Disabled entries are skipped entirely, without changing the stored instance ID.
        if (!entry.isEnabled())
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "Skipping disabled init tab entry for template '%s' as %s execution at level %,d.";
                msg = String.format(msg, entry.getTemplateID(), type, entry.getLevel());
                logger.fine(msg);
            }
        }
        else
        {
            // Forking BOOT entries get no state callbacks; for other types fork has no effect
            URI[] stateListener = entry.isForking() && type == InitType.BOOT ? null : getURIs();

            // Stays null if creation fails, in which case the method returns before touching the
            // entry.
            UUID instanceID = null;
            if (logger.isLoggable(Level.FINER))
            {
                String msg = "About to create and start instance of template '%s' as %s execution at level %,d with callback URIs '%s'.";
                msg =
                    String.format(msg, entry.getTemplateID(), type, entry.getLevel(),
                                  stateListener != null ? Arrays.toString(stateListener) : null);
                logger.finer(msg);
            }

            // Begin instance creation and start
            SessionToken session = createSession();
            // The instance is started on behalf of the service's top-level agent with the entry's
            // input data as context.
            QualifiedAgent qa = getTopLevelAgent(session);
            ExecutionContext executionContext =
                executionFactory.getExecutionContext(qa, entry.getInputData(), null, null, null);

            try
            {
                instanceID =
                    instanceControl.createAndStartInstance(createSession(), entry.getTemplateID(), executionContext,
                                                           null, stateListener);

                if (logger.isLoggable(Level.INFO))
                {
                    String msg =
                        "Started instance '%s' of template '%s' as %s execution at level %,d with callback URIs '%s'.";
                    msg =
                        String.format(msg, instanceID, entry.getTemplateID(), type, entry.getLevel(),
                                      stateListener != null ? Arrays.toString(stateListener) : null);
                    logger.info(msg);
                }
                if (InitType.SHUTDOWN == type && await && logger.isLoggable(Level.WARNING))
                {
                    String msg =
                        "Started instance '%s' of template '%s' as %s execution at level %,d with callback URIs '%s'. The server shutdown will wait until this instance is terminated!";
                    msg =
                        String.format(msg, instanceID, entry.getTemplateID(), type, entry.getLevel(),
                                      stateListener != null ? Arrays.toString(stateListener) : null);
                    logger.warning(msg);
                }
            }
            catch (InvalidTemplateStateException ivse)
            {
                // Both creation failures are logged and end the method, so the entry keeps its
                // previous instance ID and nothing is waited for.
                String msg = "Could not respawn instance '%s'. Its template has the wrong state.";
                logger.log(Level.SEVERE, String.format(msg, entry.getInstanceID()), ivse);
                return;
            }
            catch (InvalidDataContainerException e)
            {
                String msg = String.format("Found an invalid data container for entry '%s'!", entry);
                logger.log(Level.SEVERE, msg, e);
                return;
            }
            CountDownLatch latch = null;
            // End instance creation and start

            lock.writeLock().lock();
            try
            {
                // Resetting suspendedByUser means a freshly created instance always starts out as
                // not suspended.
                entry.setInstanceID(instanceID);
                entry.setSuspendedByUser(false);
                if (entry.getInitType() == InitType.RESPAWN)
                {
                    // Note: Only instances from RESPAWN entries are stored in properties;
                    String value = getEntryString(entry, entry.getInstanceID(), entry.isSuspendedByUser());
                    // Persists the new instance ID in the eight-field form so a restart can resume
                    // this instance instead of creating another.
                    configuration.setProperty(getKey(entry), value);
                    if (logger.isLoggable(Level.FINER))
                    {
                        String msg = "Updated init tab entry in configuration: %s";
                        msg = String.format(msg, entry);
                        logger.finer(msg);
                    }
                }
                // Remember the entry for the state callbacks of the new instance.
                instanceEntries.put(instanceID, entry);

                // The latch is created under the lock, and the callbacks count down the same latch
                // because both go through getOrInitialiseLatch with the instance ID.
                if (await)
                    latch = getOrInitialiseLatch(instanceID);
            }
            finally
            {
                lock.writeLock().unlock();
            }
            // Waiting happens after the write lock is released; the finish and fail callbacks need
            // that lock to count the latch down, so waiting inside it would block forever.
            if (null != latch)
            {
                latch.await();
                awaiting.remove(instanceID, latch);
            }
        }
    }


    @Override
    public InstanceStateNotification getInstanceStateNotification()
    {
        // The service itself receives instance state callbacks; getURIs passed as the state
        // listener in executeTemplate leads them here.
        return this;
    }


    // Called from the finish and fail callbacks; with await false executeTemplate never waits on a
    // latch, so no interrupt is expected.
    protected void respawnInstance(InternalInitTabEntry entry)
    {
        try
        {
            executeTemplate(InitType.RESPAWN, entry, false);
        }
        catch (InterruptedException ie)
        {
            assert false : "Unreachable code";
        }
    }


    // putIfAbsent guarantees that the waiting side and the callback side share one latch per
    // instance, whichever of them asks first; the returned latch has a count of 1, so one
    // countDown releases it.
    protected CountDownLatch getOrInitialiseLatch(UUID instanceID)
    {
        CountDownLatch latch = new CountDownLatch(1);
        CountDownLatch ret = awaiting.putIfAbsent(instanceID, latch);
        if (null == ret)
            ret = latch;
        return ret;
    }


    @Override
    public void preShutdown(boolean emergency)
    {
        // shutdownNow interrupts a still-running startup task, triggering the interrupt handling
        // in start, and makes isShutdown() true, which instanceSuspended and instanceFailed test.
        executorService.shutdownNow();

        // before we stop the service, let active sessions finish
        super.awaitActiveSessions(false);

        // stop RESPAWN processes (graceful)
        consoleLog("Stopping RESPAWN processes...");
        // Because isShutdown() is now true, instanceSuspended skips marking these suspensions as
        // user suspensions, so the next start resumes them.
        for (InternalInitTabEntry entry : getTabForType(InitType.RESPAWN).values())
        {
            if (entry.getInstanceID() == null)
            {
                // Only enabled entries are warned about, as disabled ones are expected to have no
                // instance.
                if (entry.isEnabled() && logger.isLoggable(Level.WARNING))
                {
                    String msg = "RESPAWN entry (level %s, template %s) did not have a running instance!";
                    msg = String.format(msg, entry.getLevel(), entry.getTemplateID());
                    logger.warning(msg);
                }
            }
            else if (entry.isSuspendedByUser())
            {
                if (logger.isLoggable(Level.INFO))
                {
                    String msg = "RESPAWN entry (level %s, template %s) was suspended by the user.";
                    msg = String.format(msg, entry.getLevel(), entry.getTemplateID());
                    logger.info(msg);
                }
            }
            else
            {
                try
                {
                    if (logger.isLoggable(Level.FINER))
                    {
                        String msg = "About to suspend %s instance '%s' of template '%s' at level %,d due to shutdown.";
                        msg =
                            String.format(msg, InitType.RESPAWN, entry.getInstanceID(), entry.getTemplateID(),
                                          entry.getLevel());
                        logger.finer(msg);
                    }
                    instanceControl.suspendInstance(createSession(), entry.getInstanceID(), PROPAGATE_TO_RUNNING_ACTIVITIES);
                }
                catch (InvalidInstanceStateException iae)
                {
                    logger.log(Level.INFO, "Instance not abortable any more.", iae);
                }
            }
        }
        // Waits for the startup task to end before SHUTDOWN entries run.
        ExecutorTools.awaitTermination(executorService);

        // execute SHUTDOWN processes
        consoleLog("Running SHUTDOWN processes...");
        // In a normal shutdown each entry is awaited in ascending level order; in an emergency all
        // are started without waiting.
        for (InternalInitTabEntry entry : getTabForType(InitType.SHUTDOWN).values())
            try
            {
                executeTemplate(InitType.SHUTDOWN, entry, !emergency);
            }
            catch (InterruptedException ie)
            {
                // The instance ID set by executeTemplate before it waited identifies the instance
                // to abort with error code 1001.
                UUID instanceID = entry.getInstanceID();
                if (instanceID != null)
                {
                    try
                    {
                        String msg = "The instance has been aborted since the init tab manager is shutting down and caught an interrupt.";
                        instanceControl.stopAndAbortInstance(createSession(), instanceID, false, msg,
                                                             "Interrupt On Shutdown", 1001);
                    }
                    catch (InvalidInstanceStateException iise2)
                    {
                        String msg =
                            "Invalid instance state while trying to stop an instance during interrupted shutdown, this may be just fine.";
                        logger.log(Level.INFO, msg, iise2);
                    }
                }
                // Remaining SHUTDOWN entries are not started after an interrupt.
                break;

            }

        // The superclass shutdown follows only after all SHUTDOWN entries have ended or been
        // started.
        super.preShutdown(emergency);
        consoleLog("Pre shut down complete");
    }


    /**
     * Creates an internal init tab entry; subclasses may override this to create a more specific entry.
     *
     * @param id The ID to be used for the new entry.
     * @param type The {@link InitType} of the entry.
     * @param level The level at which the entry is. To be unique among entries of the same type.
     * @param templateID The {@link UUID} of the underlying process template.
     * @param isForking Whether the process shall fork during its execution.
     * @param comment A human readable description of the purpose of this entry.
     * @param enabled If the entry is enabled.
     * @param instanceID The {@link UUID} of a running instance for this entry, if it is {@link InitType#RESPAWN}.
     * @param suspendedByUser If a {@link InitType#RESPAWN} init tab entry has been suspended by a user.
     * @return the new init tab entry
     */
    protected InternalInitTabEntry createInternalInitTabEntry(int id,
                                                              InitType type,
                                                              int level,
                                                              UUID templateID,
                                                              boolean isForking,
                                                              String comment,
                                                              boolean enabled,
                                                              UUID instanceID,
                                                              boolean suspendedByUser)
    {
        // The factory hook used by both parseEntry and registerNewEntry, so an override affects
        // loaded and newly registered entries alike.
        return new InternalInitTabEntry(id, type, level, templateID, isForking, comment, enabled, instanceID,
                suspendedByUser);
    }


    @Override
    public Map<InitType, TreeMap<Integer, InitTabEntry>> getInitTab(SessionToken session)
    {
        super.sessionActive(session);
        try
        {
            // Built fresh for each call with one TreeMap per InitType, including types that have
            // no entries.
            Map<InitType, TreeMap<Integer, InitTabEntry>> ret = new HashMap<>();

            lock.readLock().lock();
            try
            {
                InitTabEntry newEntry;
                for (InitType type : InitType.values())
                {
                    TreeMap<Integer, InitTabEntry> map = new TreeMap<>();
                    ret.put(type, map);

                    for (Entry<Integer, InternalInitTabEntry> entry : getTabForType(type).entrySet())
                    {
                        int level = entry.getKey();
                        int id = entry.getValue().getID();
                        UUID templateID = entry.getValue().getTemplateID();
                        boolean forking = entry.getValue().isForking();
                        String comment = entry.getValue().getComment();
                        boolean enabled = entry.getValue().isEnabled();
                        // Only the static fields are passed to the factory; the instance ID and
                        // suspended flag are not part of the returned entries.
                        newEntry =
                            itf.createInitTabEntry(id, type, level, templateID, forking, comment, enabled);

                        map.put(level, newEntry);
                    }
                }
            }
            finally
            {
                lock.readLock().unlock();
            }

            return ret;
        }
        finally
        {
            super.sessionFinished(session);
        }
    }


    @Override
    public DataContainer getInitTabInputData(SessionToken session, InitType type, int level)
    {
        super.sessionActive(session);
        try
        {
            // Always throws; input data is not supported by this service.
            throw new RuntimeException("Input data not yet supported.");
        }
        finally
        {
            super.sessionFinished(session);
        }
    }


    @Override
    public UUID getInstanceIDForEntry(SessionToken session, InitType type, int level)
    {
        super.sessionActive(session);
        try
        {
            lock.readLock().lock();
            try
            {
                // An unknown level raises IllegalArgumentException; a known entry with no instance
                // returns null.
                if (!getTabForType(type).containsKey(level))
                    throw new IllegalArgumentException(String.format("No entry for type '%s' in level %s.", type,
                                                                     level));

                return getTabForType(type).get(level).getInstanceID();
            }
            finally
            {
                lock.readLock().unlock();
            }
        }
        finally
        {
            super.sessionFinished(session);
        }
    }


    @Override
    public void registerNewEntry(SessionToken session, InitTabEntry entry, DataContainer inputData)
    {
        super.sessionActive(session);
        try
        {
            // Any non-null input data is rejected before the table is touched.
            if (inputData != null)
                throw new RuntimeException("Input data not yet supported.");

            InternalInitTabEntry internalEntry;
            lock.writeLock().lock();
            try
            {
                // Type and level together identify an entry, so a second registration at an
                // occupied level fails instead of replacing it.
                if (getTabForType(entry.getInitType()).containsKey(entry.getLevel()))
                {
                    String msg = "An entry of type %s at level %s exists already.";
                    msg = String.format(msg, entry.getInitType(), entry.getLevel());
                    throw new IllegalArgumentException(msg);
                }

                // New entries always start with no instance and not suspended; the ID comes from
                // lastID, so it follows the largest existing ID.
                internalEntry =
                    createInternalInitTabEntry(lastID.incrementAndGet(), entry.getInitType(), entry.getLevel(),
                                               entry.getTemplateID(), entry.isForking(), entry.getComment(),
                                               entry.isEnabled(), null, false);
                String entryString = getEntryString(internalEntry, null, false);

                getTabForType(entry.getInitType()).put(entry.getLevel(), internalEntry);
                String key = String.format("%s%s", CONF_ENTRY_PREFIX, internalEntry.getID());
                // Written to the configuration in the six-field form, so the entry survives a
                // restart.
                configuration.setProperty(key, entryString);
                if (logger.isLoggable(Level.INFO))
                {
                    String msg = "Registered new init tab entry %s.";
                    msg = String.format(msg, entry);
                    logger.info(msg);
                }
            }
            finally
            {
                lock.writeLock().unlock();
            }

            // Only enabled RESPAWN entries start an instance immediately, outside the lock; BOOT
            // and SHUTDOWN entries wait for the next start or shutdown.
            if (entry.isEnabled() && entry.getInitType() == InitType.RESPAWN)
                try
                {
                    executeTemplate(InitType.RESPAWN, internalEntry, false);
                }
                catch (InterruptedException ie)
                {
                    assert false : "Unreachable code!";
                }
        }
        finally
        {
            super.sessionFinished(session);
        }
    }


    // Produces the format parseEntry reads, with a trailing newline; example: RESPAWN at level 0,
    // not forking, enabled, with an instance gives
    // "RESPAWN:0:<template>:false:<comment>:true:<instance>:false" followed by a newline.
    private String getEntryString(InitTabEntry entry, UUID instanceID, boolean suspendedByUser)
    {
        String entryString;
        // Without an instance ID the suspended flag is dropped as well, and parseEntry then
        // defaults it to false.
        if (instanceID != null)
            entryString =
                String.format("%s:%s:%s:%s:%s:%s:%s:%s\n", entry.getInitType().name(), entry.getLevel(),
                              entry.getTemplateID(), entry.isForking(), entry.getComment(), entry.isEnabled(),
                              instanceID.toString(), suspendedByUser);
        else
            entryString =
                String.format("%s:%s:%s:%s:%s:%s\n", entry.getInitType().name(), entry.getLevel(),
                              entry.getTemplateID(), entry.isForking(), entry.getComment(), entry.isEnabled());
        return entryString;
    }


    @Override
    public void removeInitTabEntry(SessionToken session, InitType type, int level, boolean abortInstance)
    {
        super.sessionActive(session);
        try
        {
            UUID instanceID;

            lock.writeLock().lock();
            try
            {
                // Looks up the entry by type and level; a missing entry raises
                // IllegalArgumentException before anything changes.
                InternalInitTabEntry entry = getTabForType(type).get(level);

                if (entry == null)
                {
                    String msg = "No entry of type %s at level %s";
                    msg = String.format(msg, type, level);
                    throw new IllegalArgumentException(msg);
                }

                instanceID = entry.getInstanceID();

                configuration.clearProperty(getKey(entry));
                getTabForType(entry.getInitType()).remove(entry.getLevel());
                // Dropping the mapping makes later callbacks for this instance find no entry, so
                // it is never respawned and no configuration is rewritten for it.
                instanceEntries.remove(instanceID);

                if (logger.isLoggable(Level.INFO))
                {
                    String msg = "Removed init tab entry %s, instance %s.";
                    msg = String.format(msg, entry, abortInstance ? "to be aborted" : "keeping on running");
                    logger.info(msg);
                }
            }
            finally
            {
                lock.writeLock().unlock();
            }

            // The abort, with error code 1, runs after the lock is released and only when the
            // entry had an instance.
            if (abortInstance && instanceID != null)
            {
                try
                {
                    instanceControl.stopAndAbortInstance(createSession(), instanceID, false,
                                                         "User requested stop while removing the init tab entry.",
                                                         "Removed", 1);
                }
                catch (InvalidInstanceStateException iae)
                {
                    String msg = String.format("Instance not abortable any more.");
                    logger.log(Level.INFO, msg, iae);
                }
            }
        }
        finally
        {
            super.sessionFinished(session);
        }
    }


    @Override
    public List<String> getChangeableConfigurationKeys(SessionToken session)
    {
        super.sessionActive(session);
        try
        {
            // Nothing is changeable through the generic configuration interface; entries change
            // via registerNewEntry and removeInitTabEntry.
            return Collections.<String> emptyList();
        }
        finally
        {
            super.sessionFinished(session);
        }
    }


    @Override
    public void setConfigurationValue(SessionToken session, String key, String value) throws ConfigurationException
    {
        // Always rejects, so direct writes cannot bypass the in-memory table.
        String msg = "Cannot change the configuration of the InitTabManager directly. Use the appropriate methods.";
        throw new ConfigurationException(msg);
    }


    @Override
    public void instanceFailed(UUID instanceID,
                               DataContainer outputDataContainer,
                               String failureReason,
                               String failureNodeID,
                               long errorCode)
    {
        InternalInitTabEntry entry;
        lock.writeLock().lock();
        try
        {
            // Removing the mapping means a duplicate callback for the same instance finds no entry
            // and returns.
            entry = instanceEntries.remove(instanceID);

            if (entry == null)
                return;

            String msg = "The instance '%s' for init tab entry '%s' has failed!";
            logger.warning(String.format(msg, instanceID, entry));

            // Releases a BOOT or SHUTDOWN caller waiting in executeTemplate for this instance.
            getOrInitialiseLatch(instanceID).countDown();

            // Unlike instanceFinished, the failed instance ID is kept in the configuration, and
            // nothing is written once the executor has been shut down.
            if (entry.getInitType() == InitType.RESPAWN && !executorService.isShutdown())
            {
                entry.setSuspendedByUser(false);
                // Note: Only instances from RESPAWN entries are stored in properties;
                String value = getEntryString(entry, entry.getInstanceID(), entry.isSuspendedByUser());
                configuration.setProperty(getKey(entry), value);

                if (logger.isLoggable(Level.FINER))
                {
                    msg = "Updated init tab entry in configuration: %s";
                    msg = String.format(msg, entry);
                    logger.finer(msg);
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }

        // As in instanceFinished, only RESPAWN entries are started again. It runs outside the lock
        // for the same reason as in instanceFinished.
        if (entry.getInitType() == InitType.RESPAWN)
            respawnInstance(entry);
    }


    @Override
    public void instanceFinished(UUID instanceID, DataContainer outputDataContainer)
    {
        InternalInitTabEntry entry;
        lock.writeLock().lock();
        try
        {
            // Unknown instances, such as those of removed entries, return before any latch or
            // configuration change.
            entry = instanceEntries.remove(instanceID);

            if (entry == null)
                return;

            String msg = "The instance '%s' for init tab entry '%s' has finished";
            logger.info(String.format(msg, instanceID, entry));

            // Wakes a waiting BOOT or SHUTDOWN caller; for RESPAWN entries nobody waits and the
            // latch is only created and counted down.
            getOrInitialiseLatch(instanceID).countDown();

            if (entry.getInitType() == InitType.RESPAWN)
            {
                entry.setSuspendedByUser(false);
                // Clearing the ID writes the six-field form, so a restart before the respawn below
                // creates a new instance instead of resuming a finished one.
                entry.setInstanceID(null);
                // Note: Only instances from RESPAWN entries are stored in properties;
                String value = getEntryString(entry, entry.getInstanceID(), entry.isSuspendedByUser());
                configuration.setProperty(getKey(entry), value);

                if (logger.isLoggable(Level.FINER))
                {
                    msg = "Updated init tab entry in configuration: %s";
                    msg = String.format(msg, entry);
                    logger.finer(msg);
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }

        // The respawn runs after the write lock is released, keeping instance creation outside the
        // lock as executeTemplate itself does; executeTemplate then stores the new ID and rewrites
        // the configuration.
        if (entry.getInitType() == InitType.RESPAWN)
            respawnInstance(entry);
    }


    @Override
    public void instanceResumed(UUID instanceID, URI[] newListener)
    {
        logger.info(String.format("Instance %s has been resumed!", instanceID));
        InternalInitTabEntry entry;
        lock.writeLock().lock();
        try
        {
            // get rather than remove, because a resumed instance keeps running and must still be
            // found by later callbacks.
            entry = instanceEntries.get(instanceID);

            if (entry == null)
                return;

            if (entry.getInitType() == InitType.RESPAWN)
            {
                // A resume clears the user-suspension flag, so the next startup resumes this
                // instance again.
                entry.setSuspendedByUser(false);
                // Note: Only instances from RESPAWN entries are stored in properties;
                String value = getEntryString(entry, entry.getInstanceID(), entry.isSuspendedByUser());
                configuration.setProperty(getKey(entry), value);

                if (logger.isLoggable(Level.FINER))
                {
                    String msg = "Updated init tab entry in configuration: %s";
                    msg = String.format(msg, entry);
                    logger.finer(msg);
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }


    @Override
    public void instanceSuspended(UUID instanceID)
    {
        logger.info(String.format("Instance %s has been suspended!", instanceID));
        InternalInitTabEntry entry;
        lock.writeLock().lock();
        try
        {
            entry = instanceEntries.get(instanceID);

            // During shutdown the suspensions come from preShutdown itself, so they are not
            // recorded as user suspensions.
            if (entry == null || executorService.isShutdown())
                return;

            if (entry.getInitType() == InitType.RESPAWN)
            {
                // The persisted flag makes start leave this instance suspended and preShutdown
                // skip it.
                entry.setSuspendedByUser(true);
                // Note: Only instances from RESPAWN entries are stored in properties;
                String value = getEntryString(entry, entry.getInstanceID(), entry.isSuspendedByUser());
                configuration.setProperty(getKey(entry), value);

                if (logger.isLoggable(Level.FINER))
                {
                    String msg = "Updated init tab entry in configuration: %s";
                    msg = String.format(msg, entry);
                    logger.finer(msg);
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }


    // Intentionally ignored, since this listener has no auto-start handling.
    @Override
    public void autoStartPending(EBPInstanceReference ebpInstanceReference,
                                 long defaultFinalizeWaitingTimeout,
                                 QualifiedAgent finishedActivity,
                                 URI[] callbackManager,
                                 boolean localRTMsActive)
    {
        // do nothing
    }
}
