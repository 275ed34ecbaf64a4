package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklistListener;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateFailedException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basic worklist handler for client workers that handle ADEPT2 activities. Provides the thread and worklist aspects and
 * leaves the processing of items up to subclasses.
 */
public abstract class AbstractWorklistHandler extends Thread implements ClientWorklistListener {

    private static final String VM_ERROR_OUTPUT = "VirtualMachineError in WorklistHandler-Thread.";

    /** Configuration parameter: priority of the worker */
    public static final String CONF_WORKER_PRIORITY = "WorkerPriority";

    /** Configuration parameter: interval for pinging worklist manager */
    public static final String CONF_PING_WLM_INTERVAL = "PingWLM";

    /** Configuration parameter: interval for reconnecting to worklist manager */
    public static final String CONF_RECONNECT_WLM_INTERVAL = "ReconnectWLM";

    /** Configuration parameter: log level for reconnecting to worklist manager */
    public static final String CONF_RECONNECT_LOG_LEVEL = "ReconnectLogLevel";

    /** Configuration parameter: update interval */
    public static final String CONF_UPDATE_INTERVAL = "UpdateInterval";

    /** Configuration parameter: resume only */
    public static final String CONF_RESUME_ONLY = "ResumeOnly";

    /** Configuration parameter: number of silent worklist creation tries */
    protected static final String CONF_CREATE_WORKLIST_SILENT_COUNT = "CreateWorklistSilentCount";

    /** Number of silent worklist creation tries */
    protected final int createWorklistSilentCount;

    /** Configuration parameter: interval between two worklist creation tries */
    protected static final String CONF_CREATE_WORKLIST_RETRY_DELAY = "CreateWorklistRetryDelay";

    /** Interval between two worklist creation tries */
    protected final long createWorklistRetryDelay;

    /** Logger */
    protected final Logger logger;

    /** Worklist manager */
    protected final WorklistManager wlm;

    /** Lock for working with the worklist. If this is locked the worklist must not be modified. */
    protected final ReadWriteLock worklistLock;

    /** Worklist the work items of which shall be processed */
    protected ClientWorklist worklist;

    /**
     * Recheck time [ms]: Maximum sleep time while waiting for the next item from the update queue. Is only used to ping
     * the service in order to detect whether there have been some updates ignored.
     */
    protected final long recheckTime;

    /**
     * Enables "drain the worklist model": Process each {@link ClientWorklist} as long as new items are available and
     * until the worklist is empty also considering subsequently added items.
     */
    protected final boolean drainWork;

    /** Flag whether the handling is currently running. */
    protected boolean active;

    /** Flag whether to log off from the worklist manager when the handling ends. */
    private boolean wlLogoff;

    /** Update configuration to use for updating the single worklist */
    protected final WorklistUpdateConfiguration updateConfiguration;

    /**
     * Queue of updates to process. Just empty the queue to skip all remaining updates.
     */
    protected final BlockingQueue<WorklistUpdate> updateQueue;

    /** Flag whether an update with source revision 0 has to be processed. */
    protected volatile boolean update0pending;

    /** The items for processing with the next processCompleteUpdate(). */
    protected final Collection<ClientWorklistItem> update0Items;

    /** Flag whether we are requested to stop. */
    protected volatile boolean stopRequested;

    /** Flag whether we have received a worklist update. */
    protected volatile boolean receivedUpdate;

    /** Recheck time [ms]: Maximum sleep time while waiting for reconnection. */
    protected final long reconnectRecheckTime;

    /** Log level for reconnect messages. */
    protected final Level reconnectLogLevel;

    /**
     * Initialises the generic parts of the worklist handling.
     *
     * @param name
     *            name of the handler
     * @param wlm
     *            worklist manager
     * @param updateConfiguration
     *            update configuration to use for updating the single worklist
     * @param recheckTime
     *            sleep time [ms] while waiting for the next update
     * @param createWorklistSilentCount
     *            number of silent worklist creation tries.
     * @param createWorklistRetryDelay
     *            minimum number of milliseconds to sleep while waiting for the worklist creation retries.
     * @param drainWork
     *            Activates "drain the worklist model": Process each {@link ClientWorklist} as long as new
     *            work items are available and until the worklist is empty, also considering subsequently generated
     *            items.
     * @param reconnectRecheckTime
     *            Recheck time [ms]: Maximum sleep time while waiting for reconnection.
     * @param reconnectLogLevel
     *            Log level for reconnect messages.
     * @param logService
     *            the log service
     */
    public AbstractWorklistHandler(final String name, final WorklistManager wlm,
            final WorklistUpdateConfiguration updateConfiguration, final long recheckTime,
            final int createWorklistSilentCount, final long createWorklistRetryDelay,
            final boolean drainWork, final long reconnectRecheckTime,
            final Level reconnectLogLevel, final LogService logService) {
        super(name);
        ArgChecks.notNull(wlm, "wlm"); //$NON-NLS-1$
        ArgChecks.notNull(updateConfiguration, "updateConfiguration"); //$NON-NLS-1$
        this.logger = logService.getClassSpecificJulLogger(this.getClass());
        this.worklistLock = new ReentrantReadWriteLock();
        this.wlm = wlm;
        this.active = false;
        this.wlLogoff = true;
        this.updateConfiguration = updateConfiguration;
        this.recheckTime = recheckTime;
        this.updateQueue = new LinkedBlockingQueue<>();
        this.update0pending = false;
        this.update0Items = new ArrayList<>();
        this.stopRequested = false;
        this.createWorklistSilentCount = createWorklistSilentCount;
        this.createWorklistRetryDelay = createWorklistRetryDelay;
        this.drainWork = drainWork;
        this.receivedUpdate = false;
        this.reconnectRecheckTime = reconnectRecheckTime;
        this.reconnectLogLevel = reconnectLogLevel;
    }

    /**
     * This method is the threads' entry point. It logs off from the worklist manager before it ends its execution.
     */
    @Override
    public void run() {
        try {
            synchronized (this) {
                this.active = true;
            }
            try {
                WorklistUpdate update;
                try {
                    // not connected yet? Then do now (and wait if necessary)!
                    connectAndHandleWL();
                    long lastReconnect = System.currentTimeMillis();
                    this.logger.fine("Starting update processing loop."); //$NON-NLS-1$
                    while (!this.stopRequested) {
                        // update0Items is filled by worklistUpdated on a null update; handling it
                        // here before polling the queue makes the complete reset take priority
                        // over queued incremental updates.
                        if (!this.update0Items.isEmpty()) {
                            try {

                                if (this.logger.isLoggable(Level.FINEST)) {
                                    this.logger.finest("Try to get the worklist lock for writing interruptibly."); //$NON-NLS-1$
                                }
                                // while waiting for the worklist lock, maybe a shutdown is requested
                                this.worklistLock.writeLock().lockInterruptibly();
                                UUID worklistID;
                                Collection<ClientWorklistItem> worklistItems;
                                try {
                                    // now remove/prepare processing of all the previously stored (and correct)
                                    // updates although this will abort other processing updates
                                    this.update0pending = false;
                                    prepareCompleteUpdate();
                                    worklistID = this.worklist.getID();
                                    // Create a (shallow) copy of the worklist items
                                    worklistItems = new ArrayList<>(this.update0Items);
                                    this.update0Items.clear();
                                } finally {
                                    if (this.logger.isLoggable(Level.FINEST)) {
                                        this.logger.finest(
                                                "Try to release/unlock the worklist lock for writing."); //$NON-NLS-1$
                                    }
                                    this.worklistLock.writeLock().unlock();
                                }
                                // From here on, the thread is interruptible again
                                processCompleteUpdate(worklistItems, worklistID);
                            } catch (InterruptedException ie) {
                                final String msg = "Interrupted while waiting to lock worklist for processing " //$NON-NLS-1$
                                        + "complete update (null). This may be due to shutdown or another " //$NON-NLS-1$
                                        + "complete update."; //$NON-NLS-1$
                                this.logger.finer(msg);
                            }
                        }

                        // Take a worklist update, wait at most recheckTime
                        // If no update is available, test and maybe recover the connection to the worklist manager
                        try {
                            // The timeout bounds the wait so the connection can be checked even
                            // when no pushes arrive; an interrupt from stopWlHandling or a null
                            // update ends the wait early.
                            update = this.updateQueue.poll(this.recheckTime, TimeUnit.MILLISECONDS);

                            // if we've got one, process it
                            if (update != null) {
                                processUpdate(update);
                            }
                            // else check the connection to the worklist manager
                            else {
                                // Reconnect is forced only if no push has arrived since logon and
                                // reconnectRecheckTime has passed since the last forced reconnect;
                                // for example with 60000 ms and the last reconnect at t=0, the
                                // first forced reconnect can happen once the clock passes t=60000.
                                if (!this.receivedUpdate
                                        && lastReconnect + this.reconnectRecheckTime < System.currentTimeMillis()) {
                                    String message = "Reconnecting to the worklist manager will be forced since "; //$NON-NLS-1$
                                    message += "we received no update"; //$NON-NLS-1$
                                    message += " for the last %d milliseconds and never received any push update since logon."; //$NON-NLS-1$
                                    message = String.format(message, Long.valueOf(this.reconnectRecheckTime));
                                    this.logger.log(this.reconnectLogLevel, message);
                                    // A null worklist ID makes checkAndReconnect skip the
                                    // registration check and reconnect at once.
                                    checkAndReconnect(null, 0);
                                    // The timer is reset only on a forced reconnect, so with no
                                    // pushes at all a reconnect is forced at most once per
                                    // reconnectRecheckTime.
                                    lastReconnect = System.currentTimeMillis();
                                } else {
                                    // Once pushes have arrived, only the registration is checked;
                                    // a reconnect follows only if the worklist manager no longer
                                    // knows this client worklist or cannot be reached.
                                    checkAndReconnect(this.worklist.getID(),
                                            this.worklist.getClientWorklistId());
                                }
                            }
                        } catch (InterruptedException e) {
                            // do nothing
                        } catch (RuntimeException re) {
                            final String msg = "An unexpected exception occured while handling a worklist update. " //$NON-NLS-1$
                                    + "Continuing with worklist updates."; //$NON-NLS-1$
                            this.logger.log(Level.INFO, msg, re);
                        } catch (VirtualMachineError vme) {
                            // Catching VirtualMachineError keeps the handler thread alive; the
                            // loop then continues with the next update.
                            LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
                        }
                    }
                } finally {
                    if (this.logger.isLoggable(Level.FINEST)) {
                        this.logger.finest("Try to get the worklist lock for writing."); //$NON-NLS-1$
                    }
                    // Deregistration takes the uninterruptible lock because this cleanup must run
                    // even after the stop interrupt.
                    this.worklistLock.writeLock().lock();
                    try {
                        if (this.worklist != null) {
                            // should always be true, except if no connection to the worklist manager could be
                            // established yet
                            this.worklist.removeWorklistListener(this);
                            // This uses a new session from the subclass rather than the one used
                            // at logon.
                            SessionToken session = createSession();
                            wlm.getWorklistUpdateManager().removeUpdateableClientWorklist(session, this.worklist);
                            final String msg2 = String.format("Deregistered client worklist %s.", //$NON-NLS-1$
                                    this.worklist.getID());
                            this.logger.fine(msg2);
                            // Resetting the flag makes a later reconnect start again in the "no
                            // push since logon" mode.
                            this.receivedUpdate = false;
                        }
                    } finally {
                        if (this.logger.isLoggable(Level.FINEST)) {
                            this.logger.finest("Try to release/unlock the worklist lock for writing."); //$NON-NLS-1$
                        }
                        this.worklistLock.writeLock().unlock();
                    }
                }
            } catch (RuntimeException re) {
                final String msg = "An unexpected exception occured while shutting down " //$NON-NLS-1$
                        + "worklist handler. Log is just for information purpose."; //$NON-NLS-1$
                this.logger.log(Level.INFO, msg, re);
            }
        } finally {
            // active and wlLogoff are read and changed under the instance monitor, the same one
            // used by stopWlHandling and terminate, so a logoff request is never lost between
            // these lines.
            synchronized (this) {
                this.active = false;
                if (this.wlLogoff) {
                    // With active already false, terminate logs off right away.
                    terminate();
                }
            }
        }
    }

    /**
     * Logs on the worklist manager and (obtains and) processes the client worklist. Regards the property
     * <code>createWorklistSilentCount</code> when logging exceptions during the connect to the worklist manager.
     */
    protected void connectAndHandleWL() {
        // One session serves all connection attempts of this call.
        final SessionToken session = createSession();
        int currentTry = 0;
        boolean connected = false;
        if (this.logger.isLoggable(Level.FINEST)) {
            String msg = "Connect to worklist manager, stopRequested = %s."; //$NON-NLS-1$
            msg = String.format(msg, Boolean.valueOf(this.stopRequested));
            this.logger.finest(msg);
        }
        // Retries without limit until connected or a stop is requested; only a stop ends the loop
        // early.
        while (!this.stopRequested && !connected) {
            ++currentTry;
            if (this.logger.isLoggable(Level.FINER)) {
                String msg = "Connect to worklist manager, try %d, previously connected = %s, stopRequested = %s."; //$NON-NLS-1$
                msg = String.format(msg, Integer.valueOf(currentTry), Boolean.valueOf(connected),
                        Boolean.valueOf(this.stopRequested));
                this.logger.finer(msg);
            }
            try {
                if (this.logger.isLoggable(Level.FINEST)) {
                    this.logger.finest("Try to get the worklist lock for writing interruptibly."); //$NON-NLS-1$
                }
                // while waiting for the worklist lock, maybe a shutdown is requested
                this.worklistLock.writeLock().lockInterruptibly();
                try {
                    UUID worklistID = this.wlm.logon(session);
                    if (this.logger.isLoggable(Level.FINER)) {
                        this.logger.finer("Logon at worklist manager successful."); //$NON-NLS-1$
                    }
                    WorklistUpdateManager wum = this.wlm.getWorklistUpdateManager();
                    this.worklist = wum.createClientWorklist(session, worklistID, this.updateConfiguration,
                            true);
                    // Fetches the changes since the revision of the newly created worklist so it
                    // is current before it is registered for pushes.
                    IncrementalWorklistUpdate incUpdate = wum.getWorklistUpdatesIncrementally(session,
                            worklistID, this.worklist.getRevision(),
                            this.worklist.getWorklistUpdateConfiguration().getWorklistFilter());
                    try {
                        this.worklist.updateWorklist(incUpdate);
                    } catch (WorklistUpdateFailedException wufe) {
                        String msg = "Updating client worklist '%s'. Have a look at the corresponding " //$NON-NLS-1$
                                + "severe messages in the worklist model log."; //$NON-NLS-1$
                        msg = String.format(msg, this.worklist.getID());
                        this.logger.log(Level.INFO, msg, wufe);
                    }
                    String msg = String.format("Retrieved client worklist %s.", this.worklist.getID()); //$NON-NLS-1$
                    this.logger.fine(msg);
                    // register the client worklist for updates
                    wum.addUpdateableClientWorklist(session, this.worklist);
                    try {
                        this.worklist.addWorklistListener(this);
                    } catch (RuntimeException re) {
                        wum.removeUpdateableClientWorklist(session, this.worklist);
                        throw re;
                    } catch (Error e) {
                        msg = "Unable to add the worklist listener '%s' to the client worklist %s. " //$NON-NLS-1$
                                + "An error occurred, try to logoff."; //$NON-NLS-1$
                        msg = String.format(msg, this, this.worklist.getID());
                        this.logger.log(Level.SEVERE, msg, e);
                        this.worklist.updateWorklist(null);
                        this.worklist.removeWorklistListener(this);
                        wum.removeUpdateableClientWorklist(session, this.worklist);
                        this.wlm.logoff(session);
                        throw e;
                    }
                } finally {
                    if (this.logger.isLoggable(Level.FINEST)) {
                        this.logger.finest("Try to release/unlock the worklist lock for writing."); //$NON-NLS-1$
                    }
                    this.worklistLock.writeLock().unlock();
                }

                // From here on, the thread is interruptible again.
                // Handle initial work items.
                if (!Thread.interrupted() && !this.stopRequested) {
                    this.logger.fine("Executing items from initial worklist."); //$NON-NLS-1$

                    // keep the lock only for obtaining the initial items exclusively
                    if (this.logger.isLoggable(Level.FINEST)) {
                        this.logger.finest("Try to get the worklist lock for reading interruptibly."); //$NON-NLS-1$
                    }
                    // while waiting for the worklist lock, maybe a shutdown is requested
                    this.worklistLock.readLock().lockInterruptibly();
                    Collection<ClientWorklistItem> worklistItems;
                    UUID worklistID;
                    try {
                        worklistItems = this.worklist.getWorklistItems();
                        worklistID = this.worklist.getID();
                    } finally {
                        if (this.logger.isLoggable(Level.FINEST)) {
                            this.logger.finest("Try to release/unlock the worklist lock for reading."); //$NON-NLS-1$
                        }
                        this.worklistLock.readLock().unlock();
                    }

                    // From here on, the initial worklist items
                    // have to be processed, whatever happens (except
                    // shutdown)!
                    processCompleteUpdate(worklistItems, worklistID);
                }
                // Set even if the initial items were skipped because of an interrupt; the loop
                // then ends anyway on stopRequested.
                connected = true;
            } catch (InterruptedException ie) {
                final String msg = "Interrupted while waiting to lock worklist for connecting to the " //$NON-NLS-1$
                        + "worklist manager. This may be due to shutdown."; //$NON-NLS-1$
                this.logger.finer(msg);
            } catch (RuntimeException re) {
                // The first createWorklistSilentCount failures are not logged; after that one
                // SEVERE entry is logged and the count starts over, so e.g. with a count of 5
                // every fifth failure is logged.
                if (currentTry >= this.createWorklistSilentCount) {
                    String msg = "Tried %d times to retrieve a client worklist silently. " //$NON-NLS-1$
                            + "Logging exception and retrying again."; //$NON-NLS-1$
                    this.logger.log(Level.SEVERE, String.format(msg, Integer.valueOf(currentTry)), re);
                    currentTry = 0;
                }

                // Sleep for at least createWorklistRetryDelay before the
                // next try
                try {
                    // An interrupt during this sleep only logs a warning; the while condition then
                    // decides whether to retry.
                    Thread.sleep(this.createWorklistRetryDelay);
                } catch (InterruptedException ie) {
                    if (!this.stopRequested) {
                        String msg = "Interrupted while waiting for the next try (%d) to retrieve " //$NON-NLS-1$
                                + "a client worklist. Giving up now due to the interrupt. The " //$NON-NLS-1$
                                + "worklist handler will not be working any more."; //$NON-NLS-1$
                        this.logger.log(Level.WARNING, String.format(msg, Integer.valueOf(currentTry + 1)), re);
                    }
                }
            }
        }
    }

    /**
     * Checks whether the client worklist is still registered for updates at the worklist manager. If not (or if no
     * worklist id is given), deregisters the previous client worklist and reconnects to the worklist manager.
     *
     * @param worklistId
     *            worklist id
     * @param clientWorklistId
     *            client worklist id
     * @return <code>true</code> if the client worklist is still registered or reconnection succeeded;
     *         <code>false</code> otherwise.
     */
    protected boolean checkAndReconnect(final UUID worklistId, final long clientWorklistId) {
        // A null worklist ID means no registration check: the worklist is reconnected without
        // asking the manager.
        boolean ret = (null != worklistId);
        // disconnect previous connection
        boolean disconnect = true;
        if (ret) {
            if (this.logger.isLoggable(Level.FINER)) {
                final String msg = "Rechecking whether the worklist manager is still available."; //$NON-NLS-1$
                this.logger.finer(msg);
            }
            try {
                SessionToken session = createSession();
                ret = this.wlm.getWorklistUpdateManager().isRegisteredForUpdates(session, worklistId,
                        clientWorklistId);
                if (!ret && this.logger.isLoggable(Level.INFO)) {
                    final String msg = "Worklist manager has been restarted; we are no longer registered " //$NON-NLS-1$
                            + "for updates. Trying to re-register."; //$NON-NLS-1$
                    this.logger.info(msg);
                }
            } catch (ServiceConnectionException sce) {
                if (this.logger.isLoggable(Level.INFO)) {
                    this.logger.log(Level.INFO, "Worklist manager unavailable. Trying to reconnect.", sce); //$NON-NLS-1$
                }
                ret = false; // trigger reconnect
                // The manager cannot be reached, so no deregistration call is made; only the local
                // listener is removed.
                disconnect = false; // nothing to disconnect any more
            }
        }
        if (!ret) {
            // try to reconnect and process items now
            if (this.logger.isLoggable(Level.FINEST)) {
                this.logger.finest("Try to get the worklist lock for writing interruptibly."); //$NON-NLS-1$
            }
            try {
                // while waiting for the worklist lock, maybe a shutdown is requested
                this.worklistLock.writeLock().lockInterruptibly();
                try {
                    // remove the previous listener, if any
                    if (this.worklist != null) {
                        if (this.logger.isLoggable(Level.FINER)) {
                            this.logger.finer("Try to remove the worklist listener."); //$NON-NLS-1$
                        }
                        this.worklist.removeWorklistListener(this);
                        // and disconnect previous connection
                        if (disconnect) {
                            wlm.getWorklistUpdateManager().removeUpdateableClientWorklist(createSession(),
                                    this.worklist);
                            final String msg = String.format("Deregistered client worklist %s.", //$NON-NLS-1$
                                    this.worklist.getID());
                            this.logger.fine(msg);
                        }
                        // A fresh connection has not received any push yet.
                        this.receivedUpdate = false;
                    }
                    try {
                        connectAndHandleWL();
                        ret = true;
                    } catch (ServiceConnectionException sce) {
                        if (this.logger.isLoggable(Level.INFO)) {
                            String msg = "Reconnection to worklist manager required but reconnecting" //$NON-NLS-1$
                                    + " failed. Remaining unconnected and retrying to connect."; //$NON-NLS-1$
                            this.logger.log(Level.INFO, msg, sce);
                        }
                    }
                } finally {
                    if (this.logger.isLoggable(Level.FINEST)) {
                        this.logger.finest("Try to release/unlock the worklist lock for writing."); //$NON-NLS-1$
                    }
                    this.worklistLock.writeLock().unlock();
                }
            } catch (InterruptedException ie) {
                if (this.logger.isLoggable(Level.FINER)) {
                    final String msg = "Interrupted while waiting to lock worklist for reconnecting to the " //$NON-NLS-1$
                            + "worklist manager. This may be due to shutdown."; //$NON-NLS-1$
                    this.logger.finer(msg);
                }
            }
        }
        return ret;
    }

    /**
     * Handles a complete update (reset) of the given worklist. Aborts if the handling is stopped or another complete
     * update is pending.
     *
     * @param items
     *            worklist items of the updated worklist.
     * @param worklistID
     *            worklist id of the updated worklist.
     */
    protected void processCompleteUpdate(final Collection<ClientWorklistItem> items, final UUID worklistID) {
        final String startMsg = String.format("Processing initial worklist items of worklist %s", //$NON-NLS-1$
                worklistID);
        this.logger.finer(startMsg);
        // The item loop stops at the next item on a stop, an interrupt or a newer complete update;
        // the item being processed is always finished first.
        for (ClientWorklistItem item : items) {
            // Thread.interrupted() clears the flag, so an interrupt that only signals a null
            // update does not also end later waits.
            if (Thread.interrupted() || this.stopRequested) {
                final String msg = String.format("Interrupted while processing initial worklist items of " //$NON-NLS-1$
                        + "worklist %s.", worklistID); //$NON-NLS-1$
                this.logger.finer(msg);
                break;
            }
            // stop processing the update if the worklist has just received a new update
            else if (this.update0pending) {
                final String msg = String.format("Retrieved an update with source revision 0, aborting " //$NON-NLS-1$
                        + "initial processing of items of worklist %s.", worklistID); //$NON-NLS-1$
                this.logger.finer(msg);
                break;
            }
            if (itemProcessable(item)) {
                processCompleteUpdate(item, this.drainWork);
            }
        }
    }

    /**
     * Handles a worklist update. Aborts if the handling is stopped or a complete update is pending. An update with
     * source revision 0 is handled as a complete update.
     *
     * @param update
     *            The worklist update
     */
    protected void processUpdate(final WorklistUpdate update) {
        final WorklistRevision srcRev = update.getSourceRevision();
        String msg;
        if (this.logger.isLoggable(Level.FINEST)) {
            msg = "Processing worklist update (from revision '%1$s' to %2$,d) " //$NON-NLS-1$
                    + "for worklist %3$s: %4$s"; //$NON-NLS-1$
            msg = String.format(msg, srcRev, Long.valueOf(update.getTargetRevision()),
                    update.getWorklistID(), update.toString());
            this.logger.finest(msg);
        } else {
            msg = "Processing worklist update (from revision '%1$s' to %2$,d) for worklist %3$s"; //$NON-NLS-1$
            msg = String.format(msg, srcRev, Long.valueOf(update.getTargetRevision()),
                    update.getWorklistID());
            this.logger.finer(msg);
        }
        // if the source revision ID (= last revision ID) is zero, the
        // update is a complete update, thus update all worklist
        // items
        if (0L != srcRev.getUpdateCount()) {
            // This update is regular/incremental---not complete---, so we may
            // handle it now
            for (WorklistItemUpdate<ClientWorklistItem> innerItemUpdate : update.getAll()) {
                if (Thread.interrupted() || this.stopRequested) {
                    msg = "Interrupted while processing worklist update (from revision '%1$s " //$NON-NLS-1$
                            + "to %2$,d) for worklist %3$s."; //$NON-NLS-1$
                    msg = String.format(msg, srcRev, Long.valueOf(update.getTargetRevision()),
                            update.getWorklistID());
                    this.logger.finer(msg);
                    break;
                }
                // stop processing the update if the worklist has just received a new update
                else if (this.update0pending) {
                    msg = "Retrieved an update with source revision %1$,d, aborting " //$NON-NLS-1$
                            + "processing worklist update (from revision '%2$s') for " //$NON-NLS-1$
                            + "worklist %3$s."; //$NON-NLS-1$
                    msg = String.format(msg, Long.valueOf(0L), srcRev,
                            update.getWorklistID());
                    this.logger.finer(msg);
                    break;
                }
                ClientWorklistItem updatedItem = innerItemUpdate.getWorklistItem();
                msg = "Examining worklist item %s (%s), current state : '%s', update type: '%s')."; //$NON-NLS-1$
                msg = String.format(msg, updatedItem.getActivityReference(), updatedItem.getID(),
                        updatedItem.getState(), innerItemUpdate.getUpdateType());
                this.logger.finest(msg);
                if (itemProcessable(updatedItem)) {
                    processItemUpdate(innerItemUpdate, this.drainWork);
                }
            }
            msg = "Finished processing worklist update (from revision '%1$s " //$NON-NLS-1$
                    + "to %2$,d) for worklist %3$s."; //$NON-NLS-1$
            msg = String.format(msg, srcRev, Long.valueOf(update.getTargetRevision()),
                    update.getWorklistID());
            this.logger.finest(msg);
        }
        // The update is not regular, so we have to handle it like a complete update.
        else {
            try {
                if (this.logger.isLoggable(Level.FINEST)) {
                    this.logger.finest("Try to get the worklist lock for writing interruptibly."); //$NON-NLS-1$
                }
                // while waiting for the worklist lock, maybe a shutdown is requested
                this.worklistLock.writeLock().lockInterruptibly();
                try {
                    // currently, no complete update is pending
                    this.update0pending = false;
                    prepareCompleteUpdate();
                } finally {
                    if (this.logger.isLoggable(Level.FINEST)) {
                        this.logger.finest("Try to release/unlock the worklist lock for writing."); //$NON-NLS-1$
                    }
                    this.worklistLock.writeLock().unlock();
                }
                // From here on, the thread is interruptible again
                final Collection<WorklistItemUpdate<ClientWorklistItem>> itemUpdates = update.getAll();
                // A set removes duplicate items in case one item appears in several item updates.
                final Collection<ClientWorklistItem> items = new HashSet<>(itemUpdates.size());
                for (WorklistItemUpdate<ClientWorklistItem> updateItem : itemUpdates) {
                    items.add(updateItem.getWorklistItem());
                }
                processCompleteUpdate(items, update.getWorklistID());
            } catch (InterruptedException ie) {
                msg = "Interrupted while waiting to lock worklist for processing a " //$NON-NLS-1$
                        + "complete update. This may be due to shutdown or another " //$NON-NLS-1$
                        + "complete update."; //$NON-NLS-1$
                this.logger.finer(msg);
            }
        }
    }

    /**
     * Tells whether the current instance of {@link ClientWorklistItem} can be processed by this concrete implementation.
     * By default all ADEPT2ActivityReferences whose GUI context is the NullContext are accepted.
     *
     * @param item
     *            The {@link ClientWorklistItem} to test
     * @return <code>true</code> if the item can be processed by this instance; <code>false</code> else
     */
    protected boolean itemProcessable(final ClientWorklistItem item) {
        // The type string is checked before the cast, so the cast to ADEPT2EBPReference is reached
        // only for ADEPT2 activity references.
        boolean ret = false;
        String activityReferenceType = item.getActivityReference().getActivityReferenceType();
        if ("de.bellero.ADEPT2ActivityReference".equals(activityReferenceType)) { //$NON-NLS-1$
            // The constant is compared against the value, so a null GUI context ID throws
            // NullPointerException here.
            ret = ((ADEPT2EBPReference) item.getActivityReference()).getGUIContextID()
                    .equals("NullContext"); //$NON-NLS-1$
        }
        return ret;
    }

    /**
     * @param ebpInstanceReference
     *            The reference to the EBP instance in question.
     * @return The {@link ClientWorklistItem} matching the given {@link EBPInstanceReference}, if the client worklist
     *         contains such an item. Otherwise <code>null</code> is returned.
     */
    public ClientWorklistItem getWorklistItem(final EBPInstanceReference ebpInstanceReference) {
        ClientWorklistItem ret = null;
        if (this.logger.isLoggable(Level.FINEST)) {
            this.logger.finest("Try to get the worklist lock for reading."); //$NON-NLS-1$
        }
        this.worklistLock.readLock().lock();
        Collection<ClientWorklistItem> items;
        try {
            // (shallow) copy the work list to proceed outside a lock
            items = new ArrayList<>(this.worklist.getWorklistItems());
        } finally {
            if (this.logger.isLoggable(Level.FINEST)) {
                this.logger.finest("Try to release/unlock the worklist lock for reading."); //$NON-NLS-1$
            }
            this.worklistLock.readLock().unlock();
        }
        for (ClientWorklistItem item : items) {
            final String activityReferenceType = item.getActivityReference().getActivityReferenceType();
            // only ADEPT2 and LWP references are considered
            if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference") //$NON-NLS-1$
                    || activityReferenceType.equals("de.bellero.LWPActivityReference")) { //$NON-NLS-1$
                ActivityReference activityReference = item.getActivityReference();
                // Matching uses the equals method of the given reference against the item's
                // activity reference; the first match in iteration order wins.
                if (ebpInstanceReference.equals(activityReference)) {
                    ret = item;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Requests to stop the worklist handling.
     *
     * @param logoff
     *            true if the handler shall log off from the worklist manager when the worklist handling is stopped;
     *            false if it shall stay logged on.
     */
    public synchronized void stopWlHandling(final boolean logoff) {
        if (this.logger.isLoggable(Level.FINER)) {
            this.logger.finer("The worklist handling is requested to stop."); //$NON-NLS-1$
        }
        // The flag is set before the interrupt; run reads it under the same monitor in its finally
        // block, so the latest choice is used.
        this.wlLogoff = logoff;
        this.stopRequested = true;
        // wake up the thread if it is sleeping...
        interrupt();
    }

    /**
     * Try to terminate the worklist handling: If the thread is active, then it shall terminate now, so just remind
     * that it must logoff. If it is not active, log off now.
     */
    public synchronized void terminate() {
        // While the thread runs, logoff is put off to its end; note that this also overrides an
        // earlier stopWlHandling(false).
        if (this.active) {
            this.wlLogoff = true;
        } else {
            this.wlm.logoff(createSession());
        }
    }

    @Override
    public void worklistUpdated(final ClientWorklist clientWorklist, final WorklistUpdate worklistUpdate) {
        UUID wlID;
        if (this.logger.isLoggable(Level.FINEST)) {
            this.logger.finest("Try to get the worklist lock for reading."); //$NON-NLS-1$
        }
        // The read lock keeps the worklist field from being swapped by a reconnect while its ID is
        // read.
        this.worklistLock.readLock().lock();
        try {
            wlID = this.worklist.getID();
        } finally {
            if (this.logger.isLoggable(Level.FINEST)) {
                this.logger.finest("Try to release/unlock the worklist lock for reading."); //$NON-NLS-1$
            }
            this.worklistLock.readLock().unlock();
        }
        // Updates must come only from the worklist this handler registered with; with assertions
        // disabled a mismatch passes unnoticed.
        assert (clientWorklist.getID().equals(wlID));
        // remove all updates from the queue to not have to process too much
        if (worklistUpdate == null || 0L == worklistUpdate.getSourceRevision().getUpdateCount()) {
            if (this.logger.isLoggable(Level.FINEST)) {
                this.logger.finest("Try to get the worklist lock for writing."); //$NON-NLS-1$
            }
            // A lock is required to ensure consistent access to the pending items and update queue.
            this.worklistLock.writeLock().lock();
            try {
                this.update0pending = true;
                this.updateQueue.clear();
                // on a null update, remember all current items for processing
                if (worklistUpdate == null) {
                    this.update0Items.addAll(clientWorklist.getWorklistItems());
                    // with no items there is nothing for the handler thread to process and reset
                    this.update0pending = !this.update0Items.isEmpty();
                }
            } finally {
                if (this.logger.isLoggable(Level.FINEST)) {
                    this.logger.finest("Try to release/unlock the worklist lock for writing."); //$NON-NLS-1$
                }
                this.worklistLock.writeLock().unlock();
            }
        }
        // null updates are not queued; the handler thread is interrupted instead
        String msg;
        if (worklistUpdate != null) {
            boolean offered = this.updateQueue.offer(worklistUpdate);
            if (!offered) {
                msg = "The worklist update for worklist %s could not be added to the update queue!"; //$NON-NLS-1$
                msg = String.format(msg, clientWorklist.getID());
                this.logger.severe(msg);
            }
            msg = "from revision %1$,d (init date: %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS.%2$tL) to " //$NON-NLS-1$
                    + "revision %3$,d"; //$NON-NLS-1$
            WorklistRevision revision = worklistUpdate.getSourceRevision();
            msg = String.format(msg, Long.valueOf(revision.getUpdateCount()),
                    Long.valueOf(revision.getInitialisationDate()),
                    Long.valueOf(worklistUpdate.getTargetRevision()));
        } else {
            // A null update is never queued, so the handler thread might sleep in poll() for up to
            // recheckTime; the interrupt wakes it so the pending items in update0Items are handled
            // on the next loop pass.
            interrupt();
            msg = "null"; //$NON-NLS-1$
        }
        // Any update, including null, counts as a push; the run loop uses this to choose between
        // checking the existing registration and forcing a full reconnect.
        this.receivedUpdate = true;
        msg = String.format("Received worklist update (%s) for worklist %s.", msg, clientWorklist.getID()); //$NON-NLS-1$
        this.logger.finer(msg);
    }

    /**
     * @return A {@link SessionToken} object to log on to the worklist manager.
     */
    protected abstract SessionToken createSession();

    /**
     * Does whatever has to be done for a {@link ClientWorklistItem} of a complete update.
     *
     * @param itemToAdd
     *            The client worklist item to add
     * @param continueUpdate
     *            <code>true</code> if the item update shall be executed if possible
     */
    protected abstract void processCompleteUpdate(ClientWorklistItem itemToAdd, boolean continueUpdate);

    /**
     * Does whatever has to be done to prepare a complete update.
     */
    protected abstract void prepareCompleteUpdate();

    /**
     * Does whatever has to be done for a {@link ClientWorklistItem} that was updated.
     *
     * @param itemUpdate
     *            The client worklist item update
     * @param continueUpdate
     *            <code>true</code> if the item update shall be executed if possible
     */
    protected abstract void processItemUpdate(WorklistItemUpdate<ClientWorklistItem> itemUpdate,
            boolean continueUpdate);
}
