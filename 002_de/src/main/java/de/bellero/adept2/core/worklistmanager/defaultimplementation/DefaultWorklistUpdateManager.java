/*
 * Handles a worklist's client-facing side: registering client worklists for pushed updates,
 * computing updates since a revision, rejecting items, creating client worklists (with logon if
 * needed), saving per-item settings, reading attached data, resolving which agents the caller may
 * mark absent, setting absence and presence, and mail notification settings. Most public
 * operations call sessionActive on the enclosing manager before their work and sessionFinished in
 * a finally block. Storage locks are released in finally blocks. Client notification runs
 * asynchronously after the lock is released. DataSourceException and LockException are rethrown as
 * InternalServiceException. Shared state is limited to the enclosing manager and four staff
 * assignment rules read once at construction.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.worklistmanager.DefaultAbsenceInformation;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.common.QualifiedAgentComparator;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateFailedException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of {@link WorklistUpdateManager}.
 * 
 */
public class DefaultWorklistUpdateManager implements WorklistUpdateManager
{
    /**
     * The config key for defining the staff assignment rule when resolving
     * possible absentees.
     */
    public static final String CFG_POSSIBLE_ABSENTEES = "possibleAbsentees";
    /**
     * The config key for defining the staff assignment rule when resolving
     * possible absentees of the global worklist agent (see
     * {@link WorklistManager#getGlobalWorklistAgent()}).
     */
    public static final String CFG_POSSIBLE_ABSENTEES_FOR_GLOBAL_WORKLIST_AGENT =
            "possibleAbsenteesGlobalWorklistAgent";
    /**
     * The config key for defining the staff assignment rule when resolving
     * possible absentees of the fallback worklist agent (see
     * {@link WorklistManager#getFallbackWorklistAgent()}).
     */
    public static final String CFG_POSSIBLE_ABSENTEES_FOR_FALLBACK_WORKLIST_AGENT =
            "possibleAbsenteesFallbackWorklistAgent";
    /**
     * The config key for defining the staff assignment rule when resolving
     * possible absentees of the supervisor worklist agent (see
     * {@link WorklistManager#getSupervisorWorklistAgent()}).
     */
    public static final String CFG_POSSIBLE_ABSENTEES_FOR_SUPERVISOR_WORKLIST_AGENT =
            "possibleAbsenteesSupervisorWorklistAgent";

    /** Log Manager-related. Use this instead of creating a new logger. */
    protected final Logger logger;
    /** The reference to the enclosing worklist manager. */
    private final AbstractWorklistManager worklistManager;

    /** The staff assignment rule to be used when resolving possible absentees. */
    private final String POSSIBLE_ABSENTEES;
    /**
     * The staff assignment rule to be used when resolving possible absentees of
     * the global worklist agent.
     */
    private final String POSSIBLE_ABSENTEES_FOR_GLOBAL_WORKLIST_AGENT;
    /**
     * The staff assignment rule to be used when resolving possible absentees of
     * the fallback worklist agent.
     */
    private final String POSSIBLE_ABSENTEES_FOR_FALLBACK_WORKLIST_AGENT;
    /**
     * The staff assignment rule to be used when resolving possible absentees of
     * the supervisor worklist agent.
     */
    private final String POSSIBLE_ABSENTEES_FOR_SUPERVISOR_WORKLIST_AGENT;


    /**
     * The instantiating constructor.
     * 
     * @param configuration
     *            a non-null configuration containing the staff assignment rules
     *            for the possible absentees
     * @param worklistManager
     *            a non-null reference to the enclosing
     *            {@link AbstractWorklistManager}
     */
    public DefaultWorklistUpdateManager(Configuration configuration,
            AbstractWorklistManager worklistManager)
    {
        // getClass() is the runtime class, so a subclass gets a logger under its own name rather
        // than this class's name.
        logger = worklistManager.getClassSpecificJulLogger(getClass());
        this.worklistManager = worklistManager;

        // Each rule is read once here, so later changes to the configuration are not seen by this
        // instance. getPossibleAbsentees picks one of the four rules depending on which agent is
        // calling.
        POSSIBLE_ABSENTEES = configuration.getString(CFG_POSSIBLE_ABSENTEES);
        // The three special rules belong to the global, fallback and supervisor worklist agents.
        // Every other agent uses POSSIBLE_ABSENTEES.
        POSSIBLE_ABSENTEES_FOR_GLOBAL_WORKLIST_AGENT =
                configuration.getString(CFG_POSSIBLE_ABSENTEES_FOR_GLOBAL_WORKLIST_AGENT);
        POSSIBLE_ABSENTEES_FOR_FALLBACK_WORKLIST_AGENT =
                configuration.getString(CFG_POSSIBLE_ABSENTEES_FOR_FALLBACK_WORKLIST_AGENT);
        POSSIBLE_ABSENTEES_FOR_SUPERVISOR_WORKLIST_AGENT =
                configuration.getString(CFG_POSSIBLE_ABSENTEES_FOR_SUPERVISOR_WORKLIST_AGENT);
    }


    /**
     * Attaches the client worklist to the internal worklist that has the same ID and then pushes
     * it its first update asynchronously. If no internal worklist exists for that ID, the call
     * fails with InternalServiceException and nothing is registered.
     */
    @Override
    public void addUpdateableClientWorklist(SessionToken session, ClientWorklist clientWorklist)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(clientWorklist, "clientWorklist");

        // sessionActive runs before the try, so sessionFinished in the finally block pairs only
        // with a successful activation.
        getWorklistManager().sessionActive(session);
        try {
            InternalWorklist<InternalWorklistItem> worklist;

            try {
                // The worklist is fetched read-only and no lock is taken. The registration below
                // is made on this unlocked instance.
                worklist =
                        getWorklistManager().getWorklistStorage()
                            .getInternalWorklistReadonly(clientWorklist.getID());

                // ensure that agent of client worklist is an agent in org model
                // and that there is a worklist for him
                if (null == worklist) {
                    String msg =
                            "Cannot add updateable client worklist '%s' since no internal worklist exists. The agent '%s' is not in the organisational model or has never been logged on. Aborting";
                    msg = String.format(msg, clientWorklist.getID(), clientWorklist.getAgent());
                    // InternalServiceException is not a DataSourceException, so the catch below
                    // does not rewrap it and it reaches the caller unchanged.
                    throw new InternalServiceException(msg);
                }
                worklist.addUpdateableClientWorklist(clientWorklist);
            }
            catch (DataSourceException e) {
                // A storage failure means the client is not registered, and the asynchronous
                // notification after this block is skipped.
                throw new InternalServiceException("Could not add updateable Clientworklist!", e);
            }

            // bring the freshly added client worklist up to date asynchronously
            getWorklistManager().asyncNotifyClientAboutUpdate(worklist, clientWorklist);
        }
        finally {
            // Runs on every exit path, including the exception thrown for a missing worklist.
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * Builds the update a client needs to catch up from sinceRevision. A revision has an
     * initialisation date and an update count. Only the count is used when the dates match;
     * otherwise the full state is returned.
     */
    @Override
    public WorklistUpdate getWorklistUpdates(SessionToken session,
            UUID worklistID,
            WorklistRevision sinceRevision,
            Filter worklistFilter)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(worklistID, "worklistID");
        // A null sinceRevision is allowed and leads to a full update from count 0. A non-null
        // revision must not have a negative date or count.
        if (null != sinceRevision) {
            ArgChecks.notNegative(sinceRevision.getInitialisationDate(),
                    "sinceRevision.getInitialisationDate()");
            ArgChecks.notNegative(sinceRevision.getUpdateCount(),
                    "sinceRevision.getUpdateCount()");
        }

        // Assigned on every normal path below, either as an incremental update or as a full
        // update.
        WorklistUpdate ret;
        getWorklistManager().sessionActive(session);
        try {
            try {
                InternalWorklist<InternalWorklistItem> worklist =
                        getWorklistManager().getWorklistStorage()
                            .getInternalWorklistReadonly(worklistID);

                // ensure that agent of client worklist is an agent in org model
                // and that there is a worklist for him
                if (null == worklist) {
                    String msg =
                            "Cannot retrieve updates for worklist '%s' since revision '%s', the worklist does not exist. Either the agent is not in the organisational model or has never been logged on.";
                    msg = String.format(msg, worklistID, sinceRevision);
                    throw new InternalServiceException(msg);
                }

                // The stored revision is compared only by initialisation date. Its update count is
                // not checked against the client's count here.
                WorklistRevision current = worklist.getRevision();
                // For example, if the stored revision is (date 1000, count 42) and the client
                // sends (1000, 40), getUpdates(40, filter) is called. If the client sends (900,
                // 40), the dates differ and the else branch asks for everything.
                if (null != sinceRevision
                        && current.getInitialisationDate() == sinceRevision.getInitialisationDate()) {
                    ret = worklist.getUpdates(sinceRevision.getUpdateCount(),
                            worklistFilter);
                }
                else {
                    // A full update from count 0 covers both a missing revision and one taken from
                    // a different initialisation of the worklist.
                    ret = worklist.getUpdates(0L, worklistFilter);
                }
            }
            catch (DataSourceException e) {
                throw new InternalServiceException("Could not retrieve update!", e);
            }
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
        return ret;
    }


    /**
     * Has no argument checks of its own; getWorklistUpdates checks the arguments. The session is
     * marked active here and again inside getWorklistUpdates, and each activation has its own
     * sessionFinished.
     */
    @Override
    public IncrementalWorklistUpdate getWorklistUpdatesIncrementally(SessionToken session,
            UUID worklistID, WorklistRevision sinceRevision, Filter worklistFilter)
    {
        getWorklistManager().sessionActive(session);
        try {
            WorklistUpdate updts = getWorklistUpdates(session, worklistID, sinceRevision, worklistFilter);
            // The model factory turns the complete WorklistUpdate into its incremental form. The
            // update is fetched before the factory is called.
            return getWorklistManager().getWorklistModelFactory()
                    .createWorklistUpdateIncrementally(updts);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * Removes one item from one agent's worklist. Only the item is locked; the worklist is
     * read-only. An item that no longer exists is logged at INFO and is not treated as an error.
     */
    @Override
    public void rejectWorklistItem(SessionToken session, UUID worklistId, UUID itemId)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(worklistId, "worklistId");
        ArgChecks.notNull(itemId, "itemId");

        getWorklistManager().sessionActive(session);
        try {
            InternalWorklist<InternalWorklistItem> worklist =
                    getWorklistManager().getWorklistStorage()
                        .getInternalWorklistReadonly(worklistId);
            // A missing worklist is reported as IllegalArgumentException. None of the catch blocks
            // below handle that type, so it reaches the caller as is.
            if (null == worklist) {
                String msg =
                        "Cannot reject worklist item '%s' in worklist '%s' The worklist does not exist. Either the agent is not in the organisational model or has never been logged on.";
                msg = String.format(msg, itemId, worklistId);
                throw new IllegalArgumentException(msg);
            }

            // When the item exists, it is now locked for this session. The unlock in the inner
            // finally block runs only on this non-null path.
            InternalWorklistItem worklistItem =
                    getWorklistManager().getWorklistItemStorage()
                        .getAndLockInternalWorklistItem(session, itemId);
            if (worklistItem != null) {
                try {
                    ActivityReference actRef = worklistItem.getActivityReference();
                    // Grouping items cannot be rejected. Throwing inside the try still releases
                    // the item lock through the finally block. The worklist notification after the
                    // finally block is skipped.
                    if ("de.bellero.ActivityGroupReference".equals(actRef.getActivityReferenceType())) {
                        throw new IllegalArgumentException("Cannot reject a grouping item.");
                    }
                    // The removal also covers the item's group item, and it runs before the
                    // escalation manager is told, so the escalation manager sees the item already
                    // removed.
                    worklistManager.removeItemFromWorklistInclGroupItem(session, worklistItem, worklistId);
                    getWorklistManager().getEscalationManager()
                            .worklistItemRemovedFromWorklist(worklistItem, worklist);
                    // If this item is not on any users worklist anymore, we
                    // need to escalate the item to the instance
                    // supervisor.

                    if (worklistItem.getWorklistIDs().length <= 1) {
                        String msg =
                                "This item was rejected by the last agent that had it in their worklist.";
                        getWorklistManager().escalateToInstanceSupervisor(session,
                                worklistItem, msg);
                    }

                    // All changes to the item are stored while the item is still locked. If any
                    // step above throws, nothing is stored, but the unlock still runs.
                    getWorklistManager().getWorklistItemStorage()
                            .updateInternalWorklistItem(session, worklistItem);
                }
                finally {
                    // Always releases the item lock. This runs before the asynchronous client
                    // notification, so clients are told only after the item has been unlocked.
                    getWorklistManager().getWorklistItemStorage()
                            .unlockInternalWorklistItem(session, itemId);
                }

                // the clients of the worklist need to see the removed item
                getWorklistManager().asyncNotifyClientsAboutUpdate(worklist);
            }
            else {
                // The item no longer exists, this does not need to be treated
                // as an exception
                if (logger.isLoggable(Level.INFO)) {
                    // The message is built only when INFO is enabled, which avoids formatting work
                    // otherwise.
                    String msg =
                            "Could not reject worklist item '%1$s' for worklist '%2$s'. Reason: Item no longer exists.";
                    logger.info(String.format(msg, itemId, worklistId));
                }
            }
        }
        catch (DataSourceException e) {
            // Storage errors from either storage lookup or the update end up here, after the item
            // lock has already been released by the inner finally block.
            throw new InternalServiceException("DataSourceException while rejecting worklist item!",
                    e);
        }
        catch (LockException e) {
            // Thrown when the item lock cannot be acquired or released. The caller cannot tell
            // from this exception whether the item was changed.
            throw new InternalServiceException("LockException while rejecting worklist item!",
                    e);
        }
        catch (InvalidWorklistItemStateException e) {
            throw new InternalServiceException("InvalidWorklistItemStateException while rejecting worklist item!",
                    e);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * Reverses addUpdateableClientWorklist. It deregisters the client, cancels any delayed update
     * still pending for it, and passes it a null update. If the internal worklist is missing, only
     * a warning is logged.
     */
    @Override
    public void removeUpdateableClientWorklist(SessionToken session,
            ClientWorklist clientWorklist)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(clientWorklist, "clientWorklist");

        getWorklistManager().sessionActive(session);
        try {
            InternalWorklist<InternalWorklistItem> worklist =
                    getWorklistManager().getWorklistStorage()
                        .getInternalWorklistReadonly(clientWorklist.getID());
            if (null != worklist) {
                // Deregistration comes before cancelling the delayed update. This keeps an update
                // that is produced between the two calls from being queued for this client again.
                worklist.removeUpdateableClientWorklist(clientWorklist);
                // Pending delayed updates would otherwise still be sent to a client that is no
                // longer registered.
                getWorklistManager().getDelayedUpdateHandler().cancelUpdate(clientWorklist);
                // The client worklist receives a null update as the last call after it has been
                // deregistered.
                clientWorklist.updateWorklist(null);
            }
            else if (logger.isLoggable(Level.WARNING)) {
                String msg =
                        "Trying to remove updateable client worklist '%s'. The corresponding internal worklist does not exist. The corresponding agent '%s' of this worklist is not in the organisational model. Ignoring removal.";
                msg = String.format(msg, clientWorklist.getID(), clientWorklist.getAgent());
                logger.warning(msg);
            }
        }
        catch (DataSourceException e) {
            throw new InternalServiceException("DataSourceException while removing updateable clientworklist!",
                    e);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * Reports whether the worklist's map of updateable client worklists has an entry for this
     * client ID.
     */
    @Override
    public boolean isRegisteredForUpdates(SessionToken session,
            UUID worklistId,
            long clientWorklistId)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(worklistId, "worklistId");
        ArgChecks.notNull(clientWorklistId, "clientWorklistId");

        getWorklistManager().sessionActive(session);
        try {
            InternalWorklist<InternalWorklistItem> worklist =
                    getWorklistManager().getWorklistStorage()
                        .getInternalWorklistReadonly(worklistId);

            // The map is keyed by Long, so the primitive ID is boxed before the lookup.
            return worklist.getUpdateableClientWorklists()
                    .containsKey(Long.valueOf(clientWorklistId));
        }
        catch (DataSourceException e) {
            throw new InternalServiceException("DataSourceException while checking for present updateable client worklist.",
                    e);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * Creates a client worklist for a known worklist ID. The protected worker does the creation,
     * and this method adds the session bracket and wraps storage failures.
     */
    @Override
    public ClientWorklist createClientWorklist(SessionToken session,
            UUID worklistID,
            WorklistUpdateConfiguration configuration,
            boolean emptyWorklist)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(worklistID, "worklistID");

        ClientWorklist ret;
        getWorklistManager().sessionActive(session);
        try {
            // The worklist ID is checked as non-null above, so the worker never runs logon when
            // called from here.
            ret = logonAndCreateClientWorklist(session, worklistID,
                    configuration, emptyWorklist);
        }
        catch (DataSourceException e) {
            throw new InternalServiceException("DataSourceException while creating client worklist!",
                    e);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }

        return ret;
    }


    /**
     * Creates a client worklist and allocates its ID. The internal worklist stays locked for the
     * whole creation, and the client optionally receives the full current state. Callers must
     * bracket the call with the session and handle DataSourceException.
     */
    protected ClientWorklist logonAndCreateClientWorklist(SessionToken session,
            UUID worklistId,
            WorklistUpdateConfiguration configuration,
            boolean emptyWorklist) throws DataSourceException
    {
        QualifiedAgent agent = getWorklistManager().getTopLevelAgent(session);
        // Only the public overload without a worklist ID passes null here. In that case logon
        // supplies the ID of the caller's worklist.
        if (worklistId == null) {
            // no worklist id given --> call logon
            worklistId = getWorklistManager().logon(session);
        }

        // If no configuration is given, the default pull configuration is used. Its filter hides
        // grouped top-level activity instances.
        WorklistUpdateConfiguration config =
                null != configuration ? configuration
                        : createDefaultWorklistConfiguration();
        // The client worklist starts with an empty map of user attributes.
        Map<String, String> userAttributes =
                new HashMap<String, String>();

        // create client worklist
        ClientWorklist clientWorklist;
        try {
            // The lock is held until the finally block below. The ID allocation, the store call
            // and the initial update all happen under the same lock.
            InternalWorklist<InternalWorklistItem> worklist =
                    getWorklistManager().getWorklistStorage()
                        .getAndLockInternalWorklist(session, worklistId);
            try {
                /*
                 * get agent of worklist after logon, since it's not available
                 * when there is no worklist yet!
                 */
                agent = worklist.getAgent();

                // The next client worklist ID comes from the internal worklist itself. Because the
                // worklist is stored while still locked, the change is kept before another client
                // can take an ID.
                long clientWorklistId = worklist.getNextClientWorklistId();
                // The client starts at revision (initialisation date of the worklist, count 0). A
                // later getWorklistUpdates call with this revision therefore matches the date and
                // asks for updates from count 0.
                clientWorklist = getWorklistManager().getWorklistModelFactory()
                        .createClientWorklist(worklistId, clientWorklistId, agent,
                                worklist.getRevision().getInitialisationDate(),
                                0L, config, userAttributes);
                // Stored while still locked and before the optional initial update, so the
                // allocated client ID is kept even if pushing the update fails.
                getWorklistManager().getWorklistStorage().updateInternalWorklist(session, worklist);

                // if asked, provide a complete empty worklist, i.e. just an init update
                if (!emptyWorklist) {
                    // get complete worklist
                    WorklistUpdate update = worklist.getUpdates(0L, config.getWorklistFilter());

                    // update client worklist
                    try {
                        // Pushes the complete state, built with the configured filter, to the
                        // client. With emptyWorklist set, this step is skipped and the client only
                        // has its starting revision.
                        clientWorklist.updateWorklist(update);
                    }
                    catch (WorklistUpdateFailedException wufe) {
                        // A failure on the client side is logged as a warning and not rethrown.
                        // The client worklist is still returned and stays allocated.
                        String msg = "Updating client worklist '%s' failed at client-side.";
                        msg = String.format(msg, worklist.getID());
                        logger.log(Level.WARNING, msg, wufe);
                    }
                }
            }
            finally {
                // Releases the worklist lock on every path, including when a LockException or
                // DataSourceException comes from the calls above.
                getWorklistManager().getWorklistStorage().unlockInternalWorklist(session, worklistId);
            }
        }
        catch (LockException le) {
            // A DataSourceException is not caught here but passes to the caller. Each public
            // caller wraps it.
            throw new InternalServiceException("LockException while creating client worklist!",
                    le);
        }

        return clientWorklist;
    }


    /**
     * Logs the caller on to obtain their worklist ID and then creates a client worklist for it.
     */
    @Override
    public ClientWorklist logonAndCreateClientWorklist(SessionToken session,
            WorklistUpdateConfiguration configuration, boolean emptyWorklist)
    {
        ArgChecks.notNull(session, "session");
        getWorklistManager().sessionActive(session);
        try {
            // Passes a null worklist ID so that the worker calls logon.
            return logonAndCreateClientWorklist(session, null, configuration, emptyWorklist);
        }
        catch (DataSourceException e) {
            throw new InternalServiceException("DataSourceException while creating client worklist!",
                    e);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * Package-private factory for the configuration used when a caller passes none. It is a pull
     * configuration whose only setting here is the filter.
     */
    WorklistUpdateConfiguration createDefaultWorklistConfiguration()
    {
        // DEFAULT FILTER: do NOT show (grouped) top-level activity instances
        Filter filter =
                WorklistFilters.noTopLevelInstances(worklistManager.getFilterFactory());
        // Reaches the filter factory through the field and the model factory through the getter.
        return getWorklistManager().getWorklistModelFactory().createPullWorklistConfiguration(filter);
    }


    /**
     * Copies one client item's individual settings into the stored item and into its worklist,
     * informs the escalation manager, and stores the item. Returns true when these steps complete,
     * and false when the item no longer exists.
     */
    @Override
    public boolean updateIndividualSettings(SessionToken session, ClientWorklistItem clientItem)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(clientItem, "clientItem");

        // Note: only the item is locked, not the worklist.
        getWorklistManager().sessionActive(session);
        try {
            try {
                // Stays false when the item is missing. On success it becomes true only after the
                // item has been stored.
                boolean ret = false;

                InternalWorklist<InternalWorklistItem> worklist =
                    getWorklistManager().getWorklistStorage()
                        .getInternalWorklistReadonly(clientItem.getWorklistID());
                // A missing worklist is reported as IllegalArgumentException, which the catch
                // blocks below do not handle.
                if (null == worklist) {
                    String msg =
                            "Cannot update individual settings of worklist item '%s'. Its worklist '%s' does not exist any more. The corresponding agent of this worklist is not in the organisational model.";
                    msg = String.format(msg, clientItem, clientItem.getWorklistID());
                    throw new IllegalArgumentException(msg);
                }

                InternalWorklistItem item =
                    getWorklistManager().getWorklistItemStorage()
                        .getAndLockInternalWorklistItem(session, clientItem.getID());
                if (item != null) {
                    try {
                        // The stored item is updated first, then the worklist's copy, then the
                        // escalation manager. The item is stored last, while it is still locked.
                        item.updateIndividualWorklistItemSettings(clientItem);
                        worklist.updateIndividualSettings(clientItem);
                        getWorklistManager().getEscalationManager().clientWorklistItemUpdated(clientItem);
                        getWorklistManager().getWorklistItemStorage().updateInternalWorklistItem(session, item);
                        ret = true;
                    }
                    finally {
                        // The item lock is released before the clients are notified, and it is
                        // also released when any of the four steps throws.
                        getWorklistManager().getWorklistItemStorage()
                        .unlockInternalWorklistItem(session, clientItem.getID());
                    }

                    // notify the clients of the worklist about the changed
                    // settings
                    getWorklistManager().asyncNotifyClientsAboutUpdate(worklist);
                }
                else {
                    /*
                     * The item no longer exists, this does not need to be
                     * treated as an exception.
                     */
                    logger.info(String.format(
                            "Could not Update Individual Settings for Client Worklist Item '%1$s'. Reason: Worklist Item no longer exists!",
                            clientItem.getID()));
                }
                // Reached only when the worklist exists. Both the missing-item path and the
                // success path return here.
                return ret;
            }
            catch (DataSourceException e) {
                throw new InternalServiceException("DataSourceException while updating individual worklist item settings!",
                        e);
            }
            catch (LockException e) {
                throw new InternalServiceException("LockException while updating individual worklist item settings!",
                        e);
            }
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * Returns the data context attached to the item, or null when the item does not exist. The
     * item is read without a lock.
     */
    @Override
    public ParameterDataContext getAttachedDataContext(SessionToken session, UUID worklistItemID)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(worklistItemID, "worklistItemID");

        ParameterDataContext dataContext = null;
        getWorklistManager().sessionActive(session);
        try {
            InternalWorklistItem item =
                getWorklistManager().getWorklistItemStorage()
                    .getInternalWorklistItemReadonly(worklistItemID);
            if (item != null) {
                dataContext = item.getAttachedDataContext();
            }
        }
        catch (DataSourceException e) {
            throw new InternalServiceException("DataSourceException while retrieving attached data context!",
                    e);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }

        return dataContext;
    }


    /**
     * The result depends only on the sign of the item ID's most significant 64 bits, not on any
     * stored item.
     */
    @Override
    public List<ResourceInstance> getAttachedResources(SessionToken session, UUID worklistItemId)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(worklistItemId, "worklistItemId");

        List<ResourceInstance> ret;
        getWorklistManager().sessionActive(session);
        try {
            // For example, an ID whose high bits equal 1 is positive and gets the list. An ID
            // whose first hex digit is 8 to f has its sign bit set, is negative, and gets the
            // empty list. An ID whose high bits are 0 also gets the empty list.
            long type = worklistItemId.getMostSignificantBits();
            if (0L < type) {
                // The caller receives a new ArrayList holding the manager's resInsts, so adding to
                // or removing from it leaves resInsts unchanged.
                ret = new ArrayList<ResourceInstance>(worklistManager.resInsts);
            }
            else {
                // The empty list is immutable, so callers must not add to what this method
                // returns.
                ret = Collections.emptyList();
            }
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }

        return ret;
    }



    /**
     * Resolves the set of agents the calling agent may mark absent or present. The rule is chosen
     * by the caller's identity, filled in for that agent, and resolved against the organisational
     * model. The global and fallback worklist agents are then removed.
     */
    @Override
    public Set<QualifiedAgent> getPossibleAbsentees(SessionToken session)
    {
        ArgChecks.notNull(session, "session");

        Set<QualifiedAgent> possibleAbsentees;
        getWorklistManager().sessionActive(session);
        try {

            QualifiedAgent agent = getWorklistManager().getTopLevelAgent(session);
            String possibleAbsenteesRule;
            try {
                // The special agents are checked in a fixed order: global, fallback, then
                // supervisor. An agent equal to more than one of them uses the rule of the first
                // match. All other agents get the default rule.
                if (agent.equals(getWorklistManager().getGlobalWorklistAgent())) {
                    possibleAbsenteesRule =
                            OrgModelTools.fillStaffAssigmentRule(POSSIBLE_ABSENTEES_FOR_GLOBAL_WORKLIST_AGENT,
                                    agent,
                                    worklistManager.getFormatterFactory());
                }
                else if (agent.equals(getWorklistManager().getFallbackWorklistAgent())) {
                    possibleAbsenteesRule =
                            OrgModelTools.fillStaffAssigmentRule(POSSIBLE_ABSENTEES_FOR_FALLBACK_WORKLIST_AGENT,
                                    agent,
                                    worklistManager.getFormatterFactory());
                }
                else if (agent.equals(getWorklistManager().getSupervisorWorklistAgent())) {
                    possibleAbsenteesRule =
                            OrgModelTools.fillStaffAssigmentRule(POSSIBLE_ABSENTEES_FOR_SUPERVISOR_WORKLIST_AGENT,
                                    agent,
                                    worklistManager.getFormatterFactory());
                }
                else {
                    possibleAbsenteesRule =
                            OrgModelTools.fillStaffAssigmentRule(POSSIBLE_ABSENTEES, agent,
                                    worklistManager.getFormatterFactory());
                }
            }
            catch (IllegalArgumentException e) {
                // Errors raised while filling in the chosen rule are logged as SEVERE and rethrown
                // as InternalServiceException, and the message points to the configuration.
                String message =
                        "Could not Parse the Possible Absentees Rule due to a Illegal Argument Exception! Please check the Configuration!";
                logger.log(Level.SEVERE, message, e);
                throw new InternalServiceException(message, e);
            }

            try {
                // Resolution uses the session, so the result is computed for each call and is not
                // cached.
                possibleAbsentees =
                        OrgModelTools.resolveStaffAssignmentRule(session, getWorklistManager().getOrgModelManager(),
                                possibleAbsenteesRule,
                                logger);
                // The global and fallback agents are removed from every result, whichever rule
                // produced it. The supervisor worklist agent is not removed.
                possibleAbsentees.remove(getWorklistManager().getGlobalWorklistAgent());
                possibleAbsentees.remove(getWorklistManager().getFallbackWorklistAgent());
            }
            catch (DataSourceException e) {
                // Storage and policy errors during resolution are each logged as SEVERE before
                // being wrapped, so the cause is recorded even if the caller discards the
                // exception.
                String message =
                        "Could not resolve Possible Absentees due to a Data Source Exception";
                logger.log(Level.SEVERE, message, e);
                throw new InternalServiceException(message, e);
            }
            catch (PolicyResolutionException e) {
                String message =
                        "Could not resolve Possible Absentees due to a Policy Resolution Exception";
                logger.log(Level.SEVERE, message, e);
                throw new InternalServiceException(message, e);
            }
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }

        return possibleAbsentees;
    }


    /**
     * Returns the possible absentees in the order defined by QualifiedAgentComparator. The sorted
     * set is handed to a memory-based iterator.
     */
    @Override
    public RemoteIterator<List<QualifiedAgent>> getPossibleAbsenteesIterator(SessionToken session)
    {
        // The TreeSet orders agents only by the comparator. Two agents the comparator treats as
        // equal collapse into one entry, even if equals tells them apart.
        Set<QualifiedAgent> ret =
                new TreeSet<QualifiedAgent>(
                        new QualifiedAgentComparator());
        // Session checks and activation happen inside getPossibleAbsentees, so this method does
        // not bracket the session itself.
        ret.addAll(getPossibleAbsentees(session));

        return new MemoryBasedCopyingRemoteIterator<>(ret);
    }


    /**
     * Sets or updates an absence period and substitution rule on another agent's worklist. The
     * caller must be allowed to mark that agent absent. The stored data is written only when
     * something differs, and notification is sent after the lock is released.
     */
    @Override
    public void setAbsent(SessionToken session, QualifiedAgent absentee, long from, long to,
            String substitutionRule)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(absentee, "absentee");
        // no check for absentee group or role!!!
        ArgChecks.notNegative(from, "from");
        // A value of 0 is allowed for both bounds. For from it means now, and for to it disables
        // the ordering check below.
        ArgChecks.notNegative(to, "to");

        // Note: the lock is taken on the absent agent's worklist, not on the
        // calling agent's own worklist.
        getWorklistManager().sessionActive(session);
        try {
            QualifiedAgent agent = getWorklistManager().getTopLevelAgent(session);

            // -------------------------------------------------------------------
            // check parameters
            if (from == 0L) {
                // A from of 0 becomes the current time. For example, from 0 and to 5000 fails the
                // check below, because to is then smaller than the current epoch milliseconds.
                // From 0 and to 0 always passes.
                from = System.currentTimeMillis();
            }
            if (to != 0L && to < from) {
                throw new IllegalArgumentException(
                        "To-Time cannot be smaller than from time. Change and try again!");
            }
            // A substitution rule is checked against the org model only when it has a value. A
            // null or blank rule skips verification and is stored as given.
            if (StringTools.hasValue(substitutionRule)
                    && !OrgModelTools.verifyStaffAssignmentRule(session, substitutionRule,
                            getWorklistManager().getOrgModelManager(), logger)) {
                throw new IllegalArgumentException(
                        "Substitution Rule not valid! Please verify the staff assignment rule!");
            }

            // This check runs before any lock is taken. getPossibleAbsentees opens a nested
            // session activation of its own.
            if (!getPossibleAbsentees(session).contains(absentee)) {
                throw new IllegalArgumentException(String.format(
                        "Agent '%s' cannot set Agent '%s' absent!", agent, absentee));
            }
            // -------------------------------------------------------------------

            UUID worklistId = getWorklistManager().getWorklistID(absentee);
            // Agents without a worklist ID are skipped with a warning. No exception is thrown and
            // nothing is stored.
            if (null != worklistId) {
                // only proceed if agent has worklist
                /*
                 * lock the future absent agent's own worklist, not the worklist
                 * of the agent who calls this method
                 */
                InternalWorklist<InternalWorklistItem> worklist =
                        getWorklistManager().getWorklistStorage()
                            .getAndLockInternalWorklist(session, worklistId);
                // From here until the finally block, the absentee's worklist is locked by this
                // session.
                if (null != worklist) {
                    // The previous rule is read before setAbsent replaces it. The notification
                    // steps after the lock is released use it to decide whether to call
                    // setPresent.
                    String prevSubstRule = worklist.getSubstitutionRule();
                    boolean substitutionRuleChanged;
                    boolean changed = true;

                    try {

                        // verify, if anything changed
                        substitutionRuleChanged =
                                null != substitutionRule
                                        && !substitutionRule.equals(prevSubstRule)
                                        || null == substitutionRule && null != prevSubstRule;
                        // Cases for the rule: a null rule changes a non-null stored one; a
                        // non-null rule changes anything it does not equal; null over null does
                        // not. For example, stored dates (1000, 2000) and a call with (1000, 3000)
                        // count as a change even when the rule is the same. Calls with from 0
                        // usually count as a change, because from becomes the current time.
                        changed =
                                from != worklist.getAbsenceFromDate()
                                        || to != worklist.getAbsenceToDate()
                                        || substitutionRuleChanged;

                        // Unchanged absences are not stored again, and the notifications after the
                        // finally block are skipped as well.
                        if (changed) {
                            // change the worklist's substitution rule and the
                            // from and to dates
                            worklist.setAbsent(from, to, substitutionRule);
                            getWorklistManager().getWorklistStorage()
                                    .updateInternalWorklist(session, worklist);
                        }
                    }
                    finally {
                        // Releases the lock on every path. Notification and availability updates
                        // run after this, without the lock.
                        getWorklistManager().getWorklistStorage().unlockInternalWorklist(session, worklistId);
                    }


                    // now handle the notification
                    if (changed) {
                        // Clients of the absentee's worklist are notified asynchronously about the
                        // changed absence.
                        getWorklistManager().asyncNotifyClientsAboutUpdate(worklist);
                        if (substitutionRuleChanged) {
                            // set the worklist present again
                            if (null == prevSubstRule || 0 < prevSubstRule.length()) {
                                getWorklistManager().getAvailabilityManager()
                                        .setPresent(session, absentee);
                            }
                        }
                        // The availability manager always receives the new period last, including
                        // after a presence reset on the line above.
                        getWorklistManager().getAvailabilityManager().setAbsent(absentee, from,
                                to);
                    }
                }
                else if (logger.isLoggable(Level.WARNING)) {
                    // from and to are longs, and the %t conversions read them as epoch
                    // milliseconds. A to of 0 is printed as the epoch start.
                    String msg =
                        "Trying to set an absence for '%1$s' from %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS to %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS "
                            + "with substitution rule '%4$s'. However, the agent has no worklist. Either the agent is not in the organisational model or has never been logged on.";
                    msg = String.format(msg, absentee, from, to, substitutionRule);
                    logger.warning(msg);
                }
            }
            else if (logger.isLoggable(Level.WARNING)) {
                String msg =
                    "Trying to set an absence for '%1$s' from %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS to %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS "
                        + "with substitution rule '%4$s'. However, the agent has no worklist. Either the agent is not in the organisational model or has never been logged on.";
                msg = String.format(msg, absentee, from, to, substitutionRule);
                logger.warning(msg);
            }
        }
        catch (DataSourceException e) {
            // Both storage and lock failures are logged as SEVERE here before being wrapped. A
            // lock failure can come from acquiring or releasing the worklist lock.
            String msg = "Could not set worklist absent due to a DataSourceException";
            logger.log(Level.SEVERE, msg, e);
            throw new InternalServiceException(msg, e);
        }
        catch (LockException e) {
            String msg = "Could not set worklist absent due to a LockException";
            logger.log(Level.SEVERE, msg, e);
            throw new InternalServiceException(msg, e);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * Clears the absence even when it has not started yet.
     */
    @Override
    public void dropAbsence(SessionToken session, QualifiedAgent absentee)
    {
        setPresent(session, absentee, true);
    }


    /**
     * Clears the absence only when the agent is absent at this moment. An absence that is only
     * planned is left in place.
     */
    @Override
    public void setPresent(SessionToken session, QualifiedAgent absentee)
    {
        setPresent(session, absentee, false);
    }


    /**
     * Abstraction from {@link #dropAbsence(SessionToken, QualifiedAgent)} and
     * {@link #setPresent(SessionToken, QualifiedAgent)}.
     * 
     * @param session
     *            a non-null {@link SessionToken}
     * @param absentee
     *            the qualified agent to set present
     * @param dropFutureAbsence
     *            whether an absence that is not yet active should be dropped
     *            as well
     * @throws InternalServiceException
     *             if there is a problem with the data source or the lock
     */
    protected void setPresent(SessionToken session, QualifiedAgent absentee,
            boolean dropFutureAbsence)
    {
        // param checks
        ArgChecks.notNull(session, "session");
        // The permission check comes before any lock. Only agents in the caller's possible
        // absentees can be set present.
        ArgChecks.notNull(absentee, "absentee");

        getWorklistManager().sessionActive(session);
        try {
            QualifiedAgent agent = getWorklistManager().getTopLevelAgent(session);
            // PRE-LOCK: check if absentee is a possible absentee of session
            // agent
            if (!getPossibleAbsentees(session).contains(absentee)) {
                // Raised outside the catch blocks below, so it reaches the caller as
                // IllegalArgumentException.
                String msg = "Agent '%s' cannot set Agent '%s' present!";
                throw new IllegalArgumentException(String.format(msg, agent, absentee));
            }
            // Agents without a worklist ID, or whose worklist cannot be found, only produce a
            // warning.
            UUID worklistId = getWorklistManager().getWorklistID(absentee);
            if (null != worklistId) {
                // gain exclusive access to the worklist of the absentee
                InternalWorklist<InternalWorklistItem> worklist =
                        getWorklistManager().getWorklistStorage()
                            .getAndLockInternalWorklist(session, worklistId);
                if (null != worklist) {

                    // Captured under the lock. It decides both whether to store a change and which
                    // notification to send after the lock is released.
                    boolean wasAbsentNow;
                    try {
                        // verify, if anything changed
                        wasAbsentNow = !worklist.isPresentNow();
                        // Cases: if the agent is absent now, the absence is cleared and stored. If
                        // the agent is not absent now but dropFutureAbsence is set, it is cleared
                        // and stored as well. If neither is true, nothing is written.
                        if (wasAbsentNow || dropFutureAbsence) {
                            // reset the absence of the worklist
                            worklist.setPresent();
                            // The change is stored while the lock is still held, so another
                            // session sees either the old state or the fully reset state.
                            getWorklistManager().getWorklistStorage()
                                    .updateInternalWorklist(session, worklist);
                        }
                    }
                    finally {
                        // The worklist lock is released before clients or the availability manager
                        // are contacted.
                        getWorklistManager().getWorklistStorage().unlockInternalWorklist(session, worklistId);
                    }

                    // now handle the notification
                    if (wasAbsentNow) {
                        // Only an absence that was active right now changes what clients see, so
                        // only that case notifies clients and marks the agent present in the
                        // availability manager.
                        getWorklistManager().asyncNotifyClientsAboutUpdate(worklist);
                        getWorklistManager().getAvailabilityManager().setPresent(session, absentee);
                    }
                    // if only the future absence had to be removed, then
                    // without notification
                    else if (dropFutureAbsence) {
                        // A removed future absence is only cancelled in the availability manager,
                        // and clients are not notified.
                        getWorklistManager().getAvailabilityManager().cancelAbsentFuture(absentee);
                    }
                }
                else if (logger.isLoggable(Level.WARNING)) {
                    String msg =
                            "Trying to set agent '%1$s' present but the agent has no worklist. "
                                    + "Either the agent is not in the organisational model or has never been logged on.";
                    msg = String.format(msg, absentee);
                    logger.warning(msg);
                }
            }
            else if (logger.isLoggable(Level.WARNING)) {
                String msg =
                        "Trying to set agent '%1$s' present but the agent has no worklist. "
                                + "Either the agent is not in the organisational model or has never been logged on.";
                msg = String.format(msg, absentee);
                logger.warning(msg);
            }
        }
        catch (DataSourceException e) {
            String message = "Could not set worklist present due to a DataSourceException";
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        }
        catch (LockException e) {
            String message = "Could not set worklist present due to a LockException";
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * Returns the absence data stored on the agent's worklist without checking the caller's
     * permission. Returns null if there is no worklist ID, no worklist, or a zero-length
     * substitution rule.
     */
    @Override
    public AbsenceInformation getAbsenceInformation(SessionToken session,
            QualifiedAgent absentee)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(absentee, "absentee");
        // looking for a specific absent user, hence no check

        AbsenceInformation absenceInformation;
        getWorklistManager().sessionActive(session);
        try {
            UUID worklistId = getWorklistManager().getWorklistID(absentee);
            if (null != worklistId) {
                InternalWorklist<InternalWorklistItem> worklist =
                    getWorklistManager().getWorklistStorage()
                        .getInternalWorklistReadonly(worklistId);
                if (null != worklist) { // only proceed if agent has worklist
                    // A null rule still yields absence information, with a null rule. Only a
                    // zero-length rule leads to null.
                    String substRule = worklist.getSubstitutionRule();
                    if (null == substRule || 0 < substRule.length()) {
                        // The dates are copied exactly as stored. This method does not check
                        // whether the absence is currently active.
                        absenceInformation =
                                new DefaultAbsenceInformation(absentee, worklist.getAbsenceFromDate(),
                                        worklist.getAbsenceToDate(), substRule);
                    }
                    else {
                        absenceInformation = null;
                    }
                }
                else {
                    if (logger.isLoggable(Level.INFO)) {
                        String msg =
                                "No AbsenceInformation for agent '%s' since the agent has no worklist. "
                                        + "Either the agent is not in the organisational model or has never been logged on.";
                        msg = String.format(msg, absentee);
                        logger.info(msg);
                    }
                    absenceInformation = null;
                }
            }
            else {
                if (logger.isLoggable(Level.INFO)) {
                    String msg =
                            "No AbsenceInformation for agent '%s' since the agent has no worklist. "
                                    + "Either the agent is not in the organisational model or has never been logged on.";
                    msg = String.format(msg, absentee);
                    logger.info(msg);
                }
                absenceInformation = null;
            }
        }
        catch (DataSourceException e) {
            // Storage failures are logged as SEVERE and wrapped, unlike a missing worklist, which
            // returns null.
            String msg = "DataSourceException while retrieving absence information!";
            logger.log(Level.SEVERE, msg, e);
            throw new InternalServiceException(msg, e);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }

        return absenceInformation;

    }


    /**
     * Enables or disables mail notification for the receiver's worklist by passing the receiver
     * and configuration to the manager's mailing client worklist handling.
     */
    @Override
    public void setMailNotification(SessionToken session, RichAgent mailReceiver,
            boolean mailNotify, WorklistUpdateConfiguration configuration)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(mailReceiver, "mailReceiver");
        // A mail address is required only when enabling notification. Disabling accepts a receiver
        // with no address.
        if (mailNotify) {
            ArgChecks.notBlank(mailReceiver.getMailAddress(), "mailReceiver.getMailAddress()");
        }
        // (re)defining where to send the mail notification about client
        // worklist changes, no check necessary

        getWorklistManager().sessionActive(session);
        try {
            // 1. find for which worklist the mail address of the given agent is
            // valid
            UUID worklistID = getWorklistManager().getWorklistID(mailReceiver.getQualifiedAgent());

            // 2. fill in mail address
            if (null != worklistID) {
                // The worklist is found through the receiver's qualified agent, not the session
                // agent. Receivers without a worklist only produce a warning.
                getWorklistManager().addMailingClientWorklist(session, worklistID, mailNotify, configuration,
                        mailReceiver);
            }
            else if (logger.isLoggable(Level.WARNING)) {
                String msg =
                        "Setting mail notification for agent '%1$s' for mail address '%2$s' failed "
                                + "since the agent has no worklist. Either the agent is not in the organisational model "
                                + " or has never been logged on.";
                msg =
                        String.format(msg, mailReceiver.getQualifiedAgent(),
                                mailReceiver.getMailAddress());
                logger.warning(msg);
            }
        }
        catch (DataSourceException e) {
            // Logged as SEVERE and then wrapped, the same as the other storage failures in the
            // absence methods.
            String message = "Could not update Mail Notification due to a Data Source Exception!";
            logger.log(Level.SEVERE, message, e);
            throw new InternalServiceException(message, e);
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * Returns the stored mailing configuration for the agent's worklist. Returns null when the
     * agent has no worklist ID, and otherwise whatever the storage returns for that worklist.
     */
    @Override
    public WorklistUpdateConfiguration getMailNotificationInformation(SessionToken session,
            QualifiedAgent mailReceiver)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(mailReceiver, "mailReceiver");
        // no check, since qualified agent searched for is given as
        // param

        getWorklistManager().sessionActive(session);
        try {
            UUID worklistID;
            // Starts as null so the return value is null when no worklist ID is found.
            WorklistUpdateConfiguration config = null;
            try {
                worklistID = getWorklistManager().getWorklistID(mailReceiver);
                if (null != worklistID) {
                    config =
                            getWorklistManager().getWorklistStorage()
                                .getMailingClientWorklistConfig(worklistID);
                }
            }
            catch (DataSourceException e) {
                String message =
                        "Could retrieve Mail Notification information due to a Data Source Exception!";
                logger.log(Level.SEVERE, message, e);
                throw new InternalServiceException(message, e);
            }

            // Returned inside the outer try, so sessionFinished still runs after the value has
            // been computed.
            return config;
        }
        finally {
            getWorklistManager().sessionFinished(session);
        }
    }


    /**
     * @return the reference to the worklist manager
     */
    protected AbstractWorklistManager getWorklistManager()
    {
        // Several methods read the worklistManager field directly instead of calling this getter,
        // so a subclass that overrides it changes only the calls that go through the getter.
        return worklistManager;
    }

}
