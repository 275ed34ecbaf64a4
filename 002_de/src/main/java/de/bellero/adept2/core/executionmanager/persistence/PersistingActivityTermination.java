/*
 * Forwards activity termination calls (finished, suspended, reset, reset to a savepoint, failed,
 * flush) to the ActivityTermination of the activity's execution manager, which it looks up in the
 * registry. When forwarding fails for a reason isTemporary accepts, it writes the call as an XML
 * document into a ClientPersistence directory instead of losing it. An UnpersistCall task,
 * submitted to the terminator executor, reads those files back, replays each call under a
 * substitute session token and deletes the file once the call is handled. The monitor of
 * persistedActs is shared by calling threads and the retry task: it guards unpersistor, which
 * keeps at most one retry run queued or running, and rewrittenActs, which stops a run from
 * deleting a file rewritten while it runs. Retry runs start in start and after every successfully
 * forwarded call, so init must be called before start. Without a data directory nothing is
 * persisted and failures reach the caller.
 */
package de.bellero.adept2.core.executionmanager.persistence;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLConstants;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLConstants.ActTerminationPersistence;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLExport;
import de.bellero.adept2.core.executionmanager.persistence.xml.PersActTermXMLImport;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This implementation of the interface {@link ActivityTermination} persists calls to the
 * corresponding operations that could not be carried out successfully with a temporary cause.
 */
public class PersistingActivityTermination extends AbstractSubService<AbstractADEPT2Service>
    implements ActivityTermination {

    /**
     * Type codes are handed to the XML export with each persisted call and matched against the
     * stored type in UnpersistCall.run, so files already on disk depend on these values. FLUSH
     * serves both flush operations, which the replay tells apart by whether the stored savepoint
     * is null.
     */
    private static final byte FINISHED = 0;
    private static final byte SUSPENDED = 1;
    private static final byte RESET = 2;
    private static final byte FAILED = 3;
    private static final byte RESET_TO = 5;
    private static final byte FLUSH = 6;

    /** The registry to use for retrieving the execution manager to forward calls to */
    protected final Registry registry;

    /**
     * The session factory to get system session from
     */
    protected SessionFactory sessionFactory;

    /** The directory for persisted calls or <code>null</code> if no data directory is available */
    protected final File dir;

    /** Executor for retrying persisted activity termination calls */
    protected ExecutorService terminator;

    /** Set of all persisted activities */
    protected final Set<EBPInstanceReference> persistedActs;

    /** Reference to a started {@link UnpersistCall} object */
    protected UnpersistCall unpersistor;

    /**
     * Read from the registry once at construction and written into every persisted file; the retry
     * run compares each file's stored name with the registry's current name, not with this field.
     */
    private final String clusterName;

    /** Activities persisted again while a retry run was queued or running; guarded by persistedActs */
    private final Set<EBPInstanceReference> rewrittenActs = new HashSet<>();


    /**
     * Creates a new instance of {@link PersistingActivityTermination}.
     * 
     * @param service The parent service
     * @param registry The registry to use for retrieving the execution manager to forward calls to
     * @param dataDir a data directory for persisted calls or <b>null</b> for not persisting calls
     * @throws ConfigurationException The given data directory does not exist and could not be created
     */
    public PersistingActivityTermination(AbstractADEPT2Service service, Registry registry, String dataDir)
        throws ConfigurationException {
        super(service);

        this.registry = registry;

        // Without a data directory, dir and persistedActs both stay null and every other method
        // treats that as persistence being off. Failures are rethrown or wrapped instead of
        // written, and checkPersistedCalls is never reached, since it synchronizes on
        // persistedActs.
        if (null != dataDir) {
            // init variables
            this.dir = this.getDir(dataDir);
            // The synchronized set also serves as the lock for unpersistor and rewrittenActs, so
            // it must exist whenever dir is non-null.
            this.persistedActs = Collections.synchronizedSet(new HashSet<EBPInstanceReference>());
        } else {
            this.dir = null;
            this.persistedActs = null;
        }
        this.unpersistor = null;
        // A null cluster name is kept as is; the retry run filters by cluster only when both the
        // registry's name and the file's stored name are non-null.
        this.clusterName = this.registry.getClusterName();
    }

    /**
     * Sets the session factory and creates the executor for retrying persisted calls.
     * 
     * @param sFactory The session factory to get system sessions from
     */
    public void init(SessionFactory sFactory) {
        // Must run before start and before any termination call when persistence is enabled,
        // because checkPersistedCalls submits to terminator and the retry run takes its system
        // session from sessionFactory.
        this.sessionFactory = sFactory;
        // Only one UnpersistCall is ever submitted at a time, because checkPersistedCalls submits
        // only while unpersistor is null.
        this.terminator = ExecutorTools.createExecutor(1, "PersistedActivityTerminator", this.logger, false);
    }

    @Override
    public void start() throws AbortServiceException {
        // Read in files containing persisted activities as early as possible
        if (this.dir != null) {
            // Passing true loads the activities of files left from earlier runs into
            // persistedActs, so getPersistedActivities reports them before any new failure. Later
            // calls pass false because those activities are already in the set.
            this.checkPersistedCalls(true);
        }
    }

    @Override
    public void shutdown(boolean emergency) {
        // An emergency shutdown uses shutdownNow, which interrupts a running retry and drops a
        // queued one. Files whose calls were not completed are not deleted, so they are read again
        // at the next start.
        if (emergency) {
            this.terminator.shutdownNow();
        } else {
            this.terminator.shutdown();
        }
        ExecutorTools.awaitTermination(this.terminator);
    }

    /**
     * Retrieves the directory for persisted objects (i.e. it is created if it does not yet exist).
     * 
     * @param dataDir The data directory to use
     * @return The persistence directory
     * @throws ConfigurationException The given data directory does not exist and could not be created
     */
    protected File getDir(String dataDir) throws ConfigurationException {
        // Calls are kept in a fixed "ClientPersistence" subdirectory of the given data directory;
        // mkdirs also creates any missing parents.
        File ret = new File(dataDir, "ClientPersistence");
        try {
            if (!ret.exists()) {
                boolean success = ret.mkdirs();
                // Both a false result from mkdirs and a SecurityException from the file checks
                // become a ConfigurationException, so the service cannot be constructed with an
                // unusable directory.
                if (!success) {
                    String msg =
                        "The client persistence directory '%s' could not be created and does not exist yet either!";
                    throw new ConfigurationException(String.format(msg, ret));
                }
            }
        } catch (SecurityException se) {
            String msg =
                "The client persistence directory '%s' could not be accessed and  does not exist yet either!";
            throw new ConfigurationException(String.format(msg, ret));
        }
        return ret;
    }

    /**
     * Retrieves an activity termination from the given execution manager.
     * 
     * @param session The calling session
     * @param activity The activity to retrieve the termination for
     * @param persisted <code>true</code> if the retrieval is not because of a service call but
     *            because of processing a persisted call, <code>false</code> otherwise
     * @return The activity termination or <code>null</code>
     */
    protected ActivityTermination getActivityTermination(SessionToken session, EBPInstanceReference activity,
        boolean persisted) {
        ActivityTermination ret = null;
        try {
            // The lookup is repeated on every call and nothing about the manager is cached here,
            // so each call, including each replay, resolves the activity's execution manager URIs
            // afresh.
            ret =
                this.registry.getService(session, activity.getExecutionManagerURIs(), ExecutionManager.class)
                    .getActivityTermination();
        } catch (ServiceNotKnownException snke) {
            // Only ServiceNotKnownException is handled; any other exception from the lookup
            // reaches the caller. For a live call without a data directory the failure is wrapped
            // and thrown. With a directory it is logged and null is returned, which the caller
            // persists with a null cause that isTemporary counts as temporary. During a replay it
            // is silent and returns null, so run keeps that file.
            if (!persisted) {
                if (this.dir == null) {
                    String msg =
                        "Could not signal the termination of activity '%s' since the corresponding execution manager"
                            + " could not be retrieved, possibly due to a misconfiguration.";
                    throw new InternalServiceException(String.format(msg, activity), snke);
                } else {
                    String msg =
                        "Could not signal the termination of activity '%s' since the corresponding execution manager"
                            + " could not be retrieved, possibly due to a misconfiguration.";
                    this.logger.log(Level.INFO, String.format(msg, activity), snke);
                }
            }
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public void activityFinished(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer)
        throws InvalidActivityStateException {
        // Set only after the forwarded call returns, so only a real delivery triggers a retry run.
        boolean successful = false;
        ActivityTermination at = this.getActivityTermination(session, activity, false);
        // A null result only occurs with a data directory, because without one
        // getActivityTermination throws; the call is then persisted with no cause.
        if (at == null) {
            String msg = "Could not retrieve activity termination.";
            // Long.MIN_VALUE fills the error-code slot for every type except FAILED. The
            // termination time is taken when the call is first attempted, so the replay can later
            // report how long delivery was delayed.
            this.persistCallIfAppropriate(PersistingActivityTermination.FINISHED, session, activity, dataContainer,
                null, null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
        } else {
            try {
                // An InvalidActivityStateException is not caught here, so it reaches the caller
                // without being persisted; only runtime failures go through
                // persistCallIfAppropriate.
                at.activityFinished(session, activity, dataContainer);
                successful = true;
            } catch (ServiceConnectionException sce) {
                String msg =
                    "Could not signal activity '%s' finished since no connection could be established to the"
                        + " corresponding execution manager '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FINISHED, session, activity, dataContainer,
                    null, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, activity, Arrays.toString(
                        activity.getExecutionManagerURIs()));
            } catch (InvalidServiceStateException isse) {
                String msg =
                    "Could not signal activity '%s' finished since the execution manager '%s' is shutting down.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FINISHED, session, activity, dataContainer,
                    null, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, activity,
                    Arrays.toString(activity.getExecutionManagerURIs()));
            } catch (RuntimeException re) {
                String msg =
                    "Could not signal activity '%s' finished due to unexpected problems in the execution manager"
                        + " '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FINISHED, session, activity, dataContainer,
                    null, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, activity,
                    Arrays.toString(activity.getExecutionManagerURIs()));
            }
        }
        // A successful delivery shows the manager can be reached, so all persisted calls are
        // retried, for any activity. checkPersistedCalls does nothing if a run is already queued
        // or running.
        if (successful && this.dir != null) {
            this.checkPersistedCalls(false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void activitySuspended(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer)
        throws InvalidActivityStateException {
        // Delegates with a null savepoint, which is stored in the arbitrary-message slot like any
        // other savepoint.
        this.activitySuspended(session, activity, dataContainer, null);
    }

    /** {@inheritDoc} */
    @Override
    public void activitySuspended(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer,
        String savepoint) throws InvalidActivityStateException {
        boolean successful = false;
        ActivityTermination at = this.getActivityTermination(session, activity, false);
        if (at == null) {
            String msg = "Could not retrieve activity termination.";
            // The savepoint travels in the arbMsg slot, and run passes it back to
            // activitySuspended from there.
            this.persistCallIfAppropriate(PersistingActivityTermination.SUSPENDED, session, activity, dataContainer,
                savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
        } else {
            try {
                at.activitySuspended(session, activity, dataContainer, savepoint);
                successful = true;
            } catch (ServiceConnectionException sce) {
                String msg =
                    "Could not signal activity '%s' suspended since no connection could be established to the"
                        + " corresponding execution manager '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.SUSPENDED, session, activity, dataContainer,
                    savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, activity, Arrays
                        .toString(activity.getExecutionManagerURIs()));
            } catch (InvalidServiceStateException isse) {
                String msg =
                    "Could not signal activity '%s' suspended since the execution manager '%s' is shutting down.";
                this.persistCallIfAppropriate(PersistingActivityTermination.SUSPENDED, session, activity, dataContainer,
                    savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, activity,
                    Arrays.toString(activity.getExecutionManagerURIs()));
            } catch (RuntimeException re) {
                String msg =
                    "Could not signal activity '%s' suspended due to unexpected problems in the execution manager"
                        + " '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.SUSPENDED, session, activity, dataContainer,
                    savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, activity,
                    Arrays.toString(activity.getExecutionManagerURIs()));
            }
        }
        if (successful && this.dir != null) {
            this.checkPersistedCalls(false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void activityReset(SessionToken session, EBPInstanceReference activity)
        throws InvalidActivityStateException {
        boolean successful = false;
        ActivityTermination at = this.getActivityTermination(session, activity, false);
        if (at == null) {
            String msg = "Could not retrieve activity termination.";
            // A reset carries no data container or message, so only session, activity and time are
            // stored.
            this.persistCallIfAppropriate(PersistingActivityTermination.RESET, session, activity, null, null, null,
                Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
        } else {
            try {
                at.activityReset(session, activity);
                successful = true;
            } catch (ServiceConnectionException sce) {
                String msg =
                    "Could not signal activity '%s' reset since no connection could be established to the"
                        + " corresponding execution manager '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.RESET, session, activity, null, null, null,
                    Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, activity, Arrays.toString(activity
                        .getExecutionManagerURIs()));
            } catch (InvalidServiceStateException isse) {
                String msg = "Could not signal activity '%s' reset since the execution manager '%s' is shutting down.";
                this.persistCallIfAppropriate(PersistingActivityTermination.RESET, session, activity, null, null, null,
                    Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, activity,
                    Arrays.toString(activity.getExecutionManagerURIs()));
            } catch (RuntimeException re) {
                String msg =
                    "Could not signal activity '%s' reset due to unexpected problems in the execution manager '%s'"
                        + ".";
                this.persistCallIfAppropriate(PersistingActivityTermination.RESET, session, activity, null, null, null,
                    Long.MIN_VALUE, System.currentTimeMillis(), re, msg, activity,
                    Arrays.toString(activity.getExecutionManagerURIs()));
            }
        }
        if (successful && this.dir != null) {
            this.checkPersistedCalls(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activityResetTo(SessionToken session, EBPInstanceReference activity, String savepoint)
        throws InvalidActivityStateException {
        boolean successful = false;
        ActivityTermination at = this.getActivityTermination(session, activity, false);
        if (at == null) {
            String msg = "Could not retrieve activity termination.";
            // The target savepoint is stored as arbMsg and replayed through activityResetTo.
            this.persistCallIfAppropriate(PersistingActivityTermination.RESET_TO, session, activity, null, savepoint,
                null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
        } else {
            try {
                at.activityResetTo(session, activity, savepoint);
                successful = true;
            } catch (ServiceConnectionException sce) {
                String msg =
                    "Could not signal activity '%s' reset to '%s' since no connection could be established to the"
                        + " corresponding execution manager '%s'.";
                // The format arguments follow the message's order: activity, then savepoint, then
                // the manager URIs.
                this.persistCallIfAppropriate(PersistingActivityTermination.RESET_TO, session, activity, null,
                    savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, activity, savepoint, Arrays
                        .toString(activity.getExecutionManagerURIs()));
            } catch (InvalidServiceStateException isse) {
                String msg =
                    "Could not signal activity '%s' reset to '%s' since the execution manager '%s' is shutting down.";
                this.persistCallIfAppropriate(PersistingActivityTermination.RESET_TO, session, activity, null,
                    savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, activity, savepoint, Arrays
                        .toString(activity.getExecutionManagerURIs()));
            } catch (RuntimeException re) {
                String msg =
                    "Could not signal activity '%s' reset to '%s' due to unexpected problems in the execution manager"
                        + " '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.RESET_TO, session, activity, null,
                    savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, activity, savepoint, Arrays
                        .toString(activity.getExecutionManagerURIs()));
            }
        }
        if (successful && this.dir != null) {
            this.checkPersistedCalls(false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void activityFailed(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer,
        String errorMessage, String state, long errorCode) throws InvalidActivityStateException {
        boolean successful = false;
        ActivityTermination at = this.getActivityTermination(session, activity, false);
        if (at == null) {
            String msg = "Could not retrieve activity termination.";
            // Only this type stores a real state and error code; errorMessage takes the arbMsg
            // slot.
            this.persistCallIfAppropriate(PersistingActivityTermination.FAILED, session, activity, dataContainer,
                errorMessage, state, errorCode, System.currentTimeMillis(), null, msg);
        } else {
            try {
                at.activityFailed(session, activity, dataContainer, errorMessage, state, errorCode);
                successful = true;
            } catch (ServiceConnectionException sce) {
                String msg =
                    "Could not signal activity '%s' failed since no connection could be established to the"
                        + " corresponding execution manager '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FAILED, session, activity, dataContainer,
                    errorMessage, state, errorCode, System.currentTimeMillis(), sce, msg, activity, Arrays
                        .toString(activity.getExecutionManagerURIs()));
            } catch (InvalidServiceStateException isse) {
                String msg = "Could not signal activity '%s' failed since the execution manager '%s' is shutting down.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FAILED, session, activity, dataContainer,
                    errorMessage, state, errorCode, System.currentTimeMillis(), isse, msg, activity,
                    Arrays.toString(activity.getExecutionManagerURIs()));
            } catch (RuntimeException re) {
                String msg =
                    "Could not signal activity '%s' failed due to unexpected problems in the execution manager '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FAILED, session, activity, dataContainer,
                    errorMessage, state, errorCode, System.currentTimeMillis(), re, msg, activity,
                    Arrays.toString(activity.getExecutionManagerURIs()));
            }
        }
        if (successful && this.dir != null) {
            this.checkPersistedCalls(false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void flushSavepoint(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer,
        String savepoint) throws InvalidActivityStateException {
        boolean successful = false;
        ActivityTermination at = this.getActivityTermination(session, activity, false);
        if (at == null) {
            String msg = "Could not retrieve activity termination.";
            // A FLUSH with a non-null savepoint is replayed by run through flushSavepoint.
            this.persistCallIfAppropriate(PersistingActivityTermination.FLUSH, session, activity, dataContainer,
                savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
        } else {
            try {
                at.flushSavepoint(session, activity, dataContainer, savepoint);
                successful = true;
            } catch (ServiceConnectionException sce) {
                String msg =
                    "Could not flush savepoint '%s' of data container for activity '%s' since no connection"
                        + " could be established to the corresponding execution manager '%s'.";
                // This message names the savepoint before the activity, so the arguments are
                // ordered savepoint, activity, URIs to match.
                this.persistCallIfAppropriate(PersistingActivityTermination.FLUSH, session, activity, dataContainer,
                    savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, savepoint, activity, Arrays
                        .toString(activity.getExecutionManagerURIs()));
            } catch (InvalidServiceStateException isse) {
                String msg =
                    "Could not flush savepoint '%s' of data container for activity '%s' since the execution"
                        + " manager '%s' is shutting down.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FLUSH, session, activity, dataContainer,
                    savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, savepoint, activity, Arrays
                        .toString(activity.getExecutionManagerURIs()));
            } catch (RuntimeException re) {
                String msg =
                    "Could not flush savepoint '%s' of data container for activity '%s' due to unexpected problems"
                        + " in the execution manager '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FLUSH, session, activity, dataContainer,
                    savepoint, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, savepoint, activity, Arrays
                        .toString(activity.getExecutionManagerURIs()));
            }
        }
        if (successful && this.dir != null) {
            this.checkPersistedCalls(false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void flushDataContainer(SessionToken session, EBPInstanceReference activity, DataContainer dataContainer)
        throws InvalidActivityStateException {
        boolean successful = false;
        ActivityTermination at = this.getActivityTermination(session, activity, false);
        if (at == null) {
            String msg = "Could not retrieve activity termination.";
            // Shares the FLUSH code with flushSavepoint; the null arbMsg is what makes run choose
            // flushDataContainer on replay.
            this.persistCallIfAppropriate(PersistingActivityTermination.FLUSH, session, activity, dataContainer, null,
                null, Long.MIN_VALUE, System.currentTimeMillis(), null, msg);
        } else {
            try {
                at.flushDataContainer(session, activity, dataContainer);
                successful = true;
            } catch (ServiceConnectionException sce) {
                String msg =
                    "Could not flush data container for activity '%s' since no connection could be established to"
                        + " the corresponding execution manager '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FLUSH, session, activity, dataContainer,
                    null, null, Long.MIN_VALUE, System.currentTimeMillis(), sce, msg, activity, Arrays
                        .toString(activity.getExecutionManagerURIs()));
            } catch (InvalidServiceStateException isse) {
                String msg =
                    "Could not flush data container for activity '%s' since the execution manager '%s' is shutting"
                        + " down.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FLUSH, session, activity, dataContainer,
                    null, null, Long.MIN_VALUE, System.currentTimeMillis(), isse, msg, activity,
                    Arrays.toString(activity.getExecutionManagerURIs()));
            } catch (RuntimeException re) {
                String msg =
                    "Could not flush data container for activity '%s' due to unexpected problems in the execution"
                        + " manager '%s'.";
                this.persistCallIfAppropriate(PersistingActivityTermination.FLUSH, session, activity, dataContainer,
                    null, null, Long.MIN_VALUE, System.currentTimeMillis(), re, msg, activity,
                    Arrays.toString(activity.getExecutionManagerURIs()));
            }
        }
        if (successful && this.dir != null) {
            this.checkPersistedCalls(false);
        }
    }

    /**
     * Retrieves all activities whose calls could not be completed successfully due to temporary causes.
     * 
     * @return A (non-modifiable) collection of all activities having persisted calls
     */
    public Collection<EBPInstanceReference> getPersistedActivities() {
        Collection<EBPInstanceReference> ret;
        // With persistence off, an empty set is returned. Otherwise the result is a read-only view
        // of the live set, so later persist and retry steps show through it.
        if (null == this.persistedActs) {
            ret = Collections.emptySet();
        } else {
            ret = Collections.unmodifiableCollection(this.persistedActs);
        }
        return ret;
    }

    /**
     * Returns true if the cause seems to be of a temporary nature.
     * 
     * @param cause The causing exception, may be <code>null</code>
     * @return <code>true</code> if the given exception seems to be of a temporary nature and the call shall be retried
     *         later, <code>false</code> otherwise
     */
    protected boolean isTemporary(Throwable cause) {
        // A null cause comes only from a missing activity termination and counts as temporary, as
        // do a failed connection and a service that is shutting down.
        boolean ret = null == cause;
        ret = ret || (cause instanceof ServiceConnectionException);
        ret = ret || (cause instanceof InvalidServiceStateException);

        // Very rough distinction between Database or lock errors, where retrying later may be a chance
        // and other errors, which are permanent
        if (!ret && cause instanceof InternalServiceException) {
            Throwable innerCause = cause.getCause();
            ret = null != innerCause && (innerCause instanceof SQLException || innerCause instanceof LockException);
        }

        return ret;
    }

    /**
     * Persists the given call to activity termination if appropriate; sometimes also rethrows exceptions. If the
     * call seems to be of a temporary nature and data directory is availabe, it is persisted so that it can be retried
     * later.
     * 
     * @param type the type of termination call that was persisted
     * @param session The calling session
     * @param activity The activity the caller wants to terminate
     * @param dataContainer The data container to use for terminating the activity
     * @param arbMsg An arbitrary message associated with the call (for the types supporting it)
     * @param state A state (optional attribute) for the <code>FAILED</code> type
     * @param errorCode An error code (optional attribute) for the <code>FAILED</code> type
     * @param terminationTime The time of the activity being terminated
     * @param cause The causing exception, may be <code>null</code>
     * @param logMsg The message format String for the log message
     * @param args The arguments to insert into the log message
     * @throws RuntimeException The given cause if it needs to be rethrown or no data directory is available
     */
    protected void persistCallIfAppropriate(byte type, SessionToken session, EBPInstanceReference activity,
        DataContainer dataContainer, String arbMsg, String state, long errorCode, long terminationTime,
        RuntimeException cause, String logMsg, Object... args) {
        boolean persist = true;
        Level level = Level.INFO;
        String persistMsg;
        // The directory check comes first, so without a directory nothing is written even for a
        // temporary cause. Both refusals are logged at WARNING, a persisted call only at INFO.
        if (this.dir == null) {
            persistMsg = "Cannot persist call to activity termination, no data directory!";
            persist = false;
            level = Level.WARNING;
        } else if (!this.isTemporary(cause)) {
            persistMsg = "Not persisting call to activity termination, cause is permanent!";
            persist = false;
            level = Level.WARNING;
        } else {
            persistMsg = "Persisting call to activity termination to retry it later.";
        }
        // The caller's format and arguments are turned into text only when the chosen level is
        // enabled, and the decision message is put in front on its own line.
        if (this.logger.isLoggable(level)) {
            String msg = String.format(logMsg, args);
            msg = String.format("%s\n%s", persistMsg, msg);
            this.logger.log(level, msg, cause);
        }
        // When not persisting, the original exception is rethrown so the public method fails as
        // the forwarded call did. With a null cause the call is dropped after the log entry.
        if (!persist) {
            if (null != cause) {
                throw cause;
            }
            return;
        }
        // Create filename
        StringBuilder builder = new StringBuilder();
        // The name joins instance ID, node ID and node iteration; for example, instance I, node 4
        // and iteration 2 give "I_4_2.xml". A later persisted call for the same activity iteration
        // therefore overwrites the earlier file, leaving only the newest call.
        builder.append(activity.getInstanceID());
        builder.append("_");
        builder.append(activity.getNodeID());
        builder.append("_");
        builder.append(activity.getNodeIteration());
        builder.append(".xml");
        String filename = builder.toString();
        // Create XML file
        try {
            // Session token, cluster name and every call argument go into one document, written
            // with the same schema that readTerminatedActivties reads with.
            Document doc = PersActTermXMLExport.getDocumentForActTerminationPersistence(type, session, activity,
                this.clusterName, dataContainer, arbMsg, state, errorCode, terminationTime);
            Schema schema = PersActTermXMLConstants.getActTerminationPersistenceSchema();
            // The write, the add to persistedActs and the mark in rewrittenActs happen under one
            // lock, so the retry run cannot delete the file between them. While a run is queued or
            // running, the activity is marked so that run keeps the new file instead of deleting
            // it after replaying an older call.
            synchronized (this.persistedActs) {
                XMLHelperTools.writeDocumentToFile(doc, new File(this.dir, filename), schema);
                this.persistedActs.add(activity);
                if (this.unpersistor != null) {
                    this.rewrittenActs.add(activity);
                }
            }
        } catch (IOException ioe) {
            // A write failure becomes an InternalServiceException, so the caller sees a failure
            // even though the cause was temporary; persistedActs is not updated in that case.
            String msg = "An IOException occurred while trying to persist an activity termination call for activity"
                + " '%s'!";
            msg = String.format(msg, activity);
            throw new InternalServiceException(msg, ioe);
        } catch (SAXException saxe) {
            String msg = "A SAXException occurred while trying to persist an activity termination call for activity"
                + " '%s'!";
            msg = String.format(msg, activity);
            throw new InternalServiceException(msg, saxe);
        } catch (XMLFormatException xfe) {
            String msg = "An XMLFormatException occurred while trying to persist an activity termination call for"
                + " activity '%s'!";
            msg = String.format(msg, activity);
            throw new InternalServiceException(msg, xfe);
        }
    }

    /**
     * Start a unpersist call if there is no one already running!
     * 
     * @param fillActSet if true, initially stored activities are read into persistedActs
     */
    protected void checkPersistedCalls(boolean fillActSet) {
        // The check, the file scan and the submit all happen under the lock, so concurrent callers
        // start at most one run. Threads persisting a call wait while the directory is read.
        synchronized (this.persistedActs) {
            if (this.unpersistor == null) {
                // Find all persisted activities
                Map<ActTerminationPersistence, File> acts = this.readTerminatedActivties();

                if (fillActSet) {
                    for (ActTerminationPersistence act : acts.keySet()) {
                        this.persistedActs.add(act.getActivity());
                    }
                }
                // Set before submitting and cleared only in run's finally block, so no second run
                // starts until this one ends.
                this.unpersistor = new UnpersistCall(acts);
                this.terminator.submit(this.unpersistor);
            }
        }
    }

    /**
     * Reads all persisted activity termination calls from the disk.
     * 
     * @return Map where the key is the persisted activity termination call and the value the file it was read from
     */
    protected Map<ActTerminationPersistence, File> readTerminatedActivties() {
        // Only files ending in ".xml" are considered. Each file is read on its own, so one
        // unreadable file is logged and skipped without stopping the others, and it stays on disk
        // for the next run.
        File[] files = this.dir.listFiles(new FileSuffixFilter(".xml"));
        Map<ActTerminationPersistence, File> ret = new HashMap<>(files.length);
        for (File f : files) {
            // Read in file containing persisted call
            Document doc;
            try {
                Schema schema = PersActTermXMLConstants.getActTerminationPersistenceSchema();
                doc = XMLHelperTools.getDocumentFromFile(f, schema, null);
            } catch (FileNotFoundException fnfe) {
                String msg = "Cannot retrieve file '%s' containing a persisted termination. Retrying later.";
                this.logger.log(Level.INFO, String.format(msg, f), fnfe);
                continue;
            } catch (XMLFormatException xmlfe) {
                Level level;
                String msg;
                // A SAXParseException cause is logged at WARNING with its own message; other XML
                // format errors are logged at INFO.
                if (xmlfe.getCause() instanceof SAXParseException) {
                    msg = "Cannot read the file '%s' containing a persisted termination. Ignoring file and retrying"
                        + " later. Maybe the file has been created by a version before 2.0.0. In this case please"
                        + " contact BelleRo GmbH.";
                    level = Level.WARNING;
                } else {
                    msg = "Cannot read the file '%s' containing a persisted termination. Ignoring file and retrying"
                        + " later.";
                    level = Level.INFO;
                }
                this.logger.log(level, String.format(msg, f), xmlfe);
                continue;
            } catch (IOException ioe) {
                String msg =
                    "Cannot read the file '%s' containing a persisted termination. Ignoring file and retrying later.";
                this.logger.log(Level.INFO, String.format(msg, f), ioe);
                continue;
            } catch (SAXException saxe) {
                String msg =
                    "Cannot parse the file '%s' containing a persisted termination. Ignoring file and retrying"
                        + " later.";
                this.logger.log(Level.INFO, String.format(msg, f), saxe);
                continue;
            }
            // Get model factory
            ProcessModelFactory factory;
            try {
                // The factory is looked up for every file. If it is not available, the map built
                // so far is returned and the remaining files wait for a later run.
                factory = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
            } catch (ServiceNotKnownException snke) {
                String msg =
                    "Cannot retrieve the process model factory for unpersisting the activity termination call in"
                        + " file '%s'. Retrying later.";
                this.logger.log(Level.INFO, String.format(msg, f), snke);
                return ret;
            }
            // Create activity termination instance from Document
            try {
                // A file whose embedded data cannot be decoded is logged and left out of the map,
                // so it is neither replayed nor deleted.
                ret.put(PersActTermXMLImport.getActTerminationPersistenceFromDocument(doc, factory), f);
            } catch (ClassNotFoundException | IOException e) {
                String msg =
                    "Cannot get persisted termination from XML file '%s'. Decoding binary data from Base64 failed."
                        + " Ignoring file and retrying later.";
                this.logger.log(Level.INFO, String.format(msg, f), e);
            }
        }
        return ret;
    }

    /**
     * Class used to retry persisted calls read from disk.
     */
    protected class UnpersistCall implements Runnable {

        /** Map of activities for enforcing the corresponding activity termination */
        protected final Map<ActTerminationPersistence, File> acts;

        /**
         * Set the persisted calls up.
         * 
         * @param acts the map indicating the activities that need to be terminated
         */
        protected UnpersistCall(Map<ActTerminationPersistence, File> acts) {
            // The map is a snapshot read under the lock in checkPersistedCalls; files written
            // after that are handled only by a later run.
            this.acts = acts;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            // The finally block clears unpersistor however the run ends, so a later
            // checkPersistedCalls can start another run.
            try {
                // Loop over all persisted calls
                for (Map.Entry<ActTerminationPersistence, File> entry : this.acts.entrySet()) {
                    // Get system token
                    SessionToken callerSession =
                        PersistingActivityTermination.this.sessionFactory
                            .getSessionToken(PersistingActivityTermination.this.getURIs());
                    EBPInstanceReference activity = entry.getKey().getActivity();
                    DataContainer dataContainer = entry.getKey().getDataContainer();
                    // Get substitute token for the persisted token
                    SessionToken session;
                    try {
                        Map<String, String> attributes = new HashMap<>();
                        // For example, a stored termination time of 10000 and a current time of
                        // 13500 give a delay of 3500 ms. If the stored time lies in the future,
                        // the delay stays 0 instead of becoming negative.
                        long delay = 0; // time difference between storing the call with the caller's system and
                                        // processing the persisted call

                        long currentTime = System.currentTimeMillis();
                        if (currentTime > entry.getKey().getTerminationTime()) {
                            delay = currentTime - entry.getKey().getTerminationTime();
                        }
                        attributes.put("TerminationSignalDelay", Long.toString(delay));

                        // The persisted caller token is replaced by a substitute derived from the
                        // system session, and the delay travels along as the
                        // TerminationSignalDelay attribute.
                        session =
                            PersistingActivityTermination.this.sessionFactory.getSubstituteSessionToken(callerSession,
                                entry.getKey().getToken(), attributes);
                    } catch (SecurityTokenIntegrityException stie) {
                        String msg =
                            "Cannot retrieve a substitute session token for processing persisted termination of"
                                + " activity '%s'. Retrying later.";
                        PersistingActivityTermination.this.logger.log(Level.INFO, String.format(msg, activity), stie);
                        // A token failure ends the whole run, not just this entry, so this file
                        // and all later ones stay on disk for the next run.
                        return;
                    }
                    // If clustering is enabled, only resend calls for activities which have been terminated from
                    // the same cluster.
                    if (null != PersistingActivityTermination.this.registry.getClusterName()
                        && null != entry.getKey().getClusterName()
                        && !PersistingActivityTermination.this.registry.getClusterName().equals(
                            entry.getKey().getClusterName())) {
                        // An entry is skipped only when both the current and the stored cluster
                        // names are present and differ; its file and set entry are kept, so the
                        // call stays persisted here.
                        String msg = "Found persisted termination for activity '%s' terminated in cluster '%s'. The"
                            + " current cluster is '%s' therefore I do not forward the activity termination but"
                            + " keep it persisted.";
                        msg = String.format(msg, activity, entry.getKey().getClusterName(),
                            PersistingActivityTermination.this.registry.getClusterName());
                        PersistingActivityTermination.this.logger.info(msg);
                        continue;
                    }
                    // Get wrapped activity termination
                    ActivityTermination at =
                        PersistingActivityTermination.this.getActivityTermination(session, activity, true);
                    if (at != null) {
                        // Perform the call depending on its type
                        try {
                            // The stored byte code is matched against the class constants, so a
                            // file's type must equal the value used when it was written.
                            switch (entry.getKey().getType()) {
                                case FINISHED:
                                    at.activityFinished(session, activity, dataContainer);
                                    break;
                                case SUSPENDED:
                                    at.activitySuspended(session, activity, dataContainer,
                                        entry.getKey().getArbMessage());
                                    break;
                                case RESET:
                                    at.activityReset(session, activity);
                                    break;
                                case FAILED:
                                    at.activityFailed(session, activity, dataContainer,
                                        entry.getKey().getArbMessage(), entry.getKey().getState(),
                                        entry.getKey().getErrorCode());
                                    break;
                                case RESET_TO:
                                    at.activityResetTo(session, activity, entry.getKey().getArbMessage());
                                    break;
                                case FLUSH:
                                    // FLUSH files keep the savepoint in arbMsg: null means the
                                    // whole data container is flushed, anything else means a
                                    // savepoint flush.
                                    String savepoint = entry.getKey().getArbMessage();
                                    if (null == savepoint) {
                                        at.flushDataContainer(session, activity, dataContainer);
                                    } else {
                                        at.flushSavepoint(session, activity, dataContainer, savepoint);
                                    }
                                    break;
                                // An unknown type is only logged; the code after the switch then
                                // deletes its file as if the call had been processed.
                                default:
                                    String msg =
                                        "The activity '%s' has the unknown activity termination type '%s'. Deleting"
                                            + " persisted data.";
                                    msg =
                                        String.format(msg, activity, entry.getKey().getType());
                                    PersistingActivityTermination.this.logger.warning(msg);
                                    break;
                            }
                        } catch (InvalidActivityStateException iase) {
                            // The persisted activity termination has not been performed, probably due to some reset
                            String msg = "An InvalidActivityStateException occurred while trying to retry the persisted"
                                + " activity termination call for activity %s. Probably the activity has been"
                                + " reset or executed otherwise.";
                            msg = String.format(msg, activity);
                            // A call rejected because of the activity's state still counts as
                            // handled, so its file is deleted below. Other exceptions, such as a
                            // connection that is still missing, leave the loop and end the run
                            // through the finally block, keeping this file and all later ones.
                            PersistingActivityTermination.this.logger.log(Level.INFO, msg, iase);
                        }
                        // Under the lock, removing the set entry and deleting the file cannot
                        // interleave with persistCallIfAppropriate writing a new file for the same
                        // activity.
                        synchronized (PersistingActivityTermination.this.persistedActs) {
                            // A newer call was persisted for this activity, keep its file and entry.
                            if (PersistingActivityTermination.this.rewrittenActs.remove(activity)) {
                                continue;
                            }
                            // The call has been processed, so the activity is no longer persisted.
                            PersistingActivityTermination.this.persistedActs.remove(activity);
                            // Delete file; this means that the call has been performed!
                            boolean deleted = entry.getValue().delete();
                            // If the file cannot be deleted, it is read and replayed again on the
                            // next run.
                            if (!deleted) {
                                String msg = "The client persistence file '%s' for activity '%s' could not be deleted!"
                                    + " The activity termination call may be processed again, probably failing with"
                                    + " an InvalidActivityStateException.";
                                msg = String.format(msg, entry.getValue(), activity);
                                PersistingActivityTermination.this.logger.severe(msg);
                            }
                        }
                    }
                }
            } finally {
                // Allow a new unpersist call to be started
                synchronized (PersistingActivityTermination.this.persistedActs) {
                    // Clearing rewrittenActs also drops marks for activities this run never
                    // reached; their files are simply read again on the next run.
                    PersistingActivityTermination.this.unpersistor = null;
                    PersistingActivityTermination.this.rewrittenActs.clear();
                }
            }
        }
    }
}
