package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.sql.SQLException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Contains basic infrastructure for a <i>sync and remove</i> service.
 *
 * @param <T>
 *            the type of the parent service
 */
public abstract class AbstractSyncService<T extends AbstractAuthenticatedService> extends AbstractSubService<T> {
    /** the descriptive name of the sync type (e.g., 'external user synchronisation') */
    protected final String                                               syncType;
    /**
     * the id for a sequence for the synchronisation ids. If the id is <code>null</code>, the sequence is not needed and the generation of ids
     * will be done in memory
     */
    protected final String                                               sequenceId;
    /** the internal sequence for generating the ids for the synchronisation runs */
    protected final AtomicLong                                           sequence;
    /** the initial delay in milliseconds */
    protected final long                                                 initDelay;
    /** the period in milliseconds */
    protected long                                                       period;
    /** the executor service for the synchronisation */
    protected LoggingScheduledThreadPoolExecutor                         executorService;
    /** the scheduled future for the scheduled synchronisation */
    protected ScheduledFuture<?>                                         synchronisation;
    /** the transaction manager to use for the sync service */
    protected final TxManager<de.bellero.adept2.base.sessionmanagement.SessionToken> txManager;

    /**
     * Creates a new {@link AbstractSyncService}. This constructor does not prepare a sequence for identifying the different synchronisation
     * runs.
     *
     * @param omm
     *            the parent service
     * @param txManager
     *            the transaction manager for this service
     * @param syncType
     *            the type of the synchronisation (what to synchronise)
     * @param initDelay
     *            the initial delay in milliseconds before sync starts
     * @param syncPeriod
     *            the sync period in milliseconds
     */

    public AbstractSyncService(T omm, final TxManager<SessionToken> txManager, final String syncType, final long initDelay, final long syncPeriod) {
        // This constructor leaves sequenceId null, so run ids come from the in-memory counter and
        // restart at 1 after every restart.
        super(omm);

        this.sequenceId = null;
        this.syncType = syncType;
        this.initDelay = initDelay;
        this.period = syncPeriod;
        this.sequence = new AtomicLong();
        this.txManager = txManager;
    }

    /**
     * Creates a new {@link AbstractSyncService}.
     *
     * @param omm
     *            the parent service
     * @param txManager
     *            the transaction manager for this service
     * @param syncType
     *            the type of the synchronisation (what to synchronise)
     * @param initDelay
     *            the initial delay in milliseconds before sync starts
     * @param syncPeriod
     *            the sync period in milliseconds
     * @param sequenceId
     *            the id for a sequence for identifying the different synchronisation runs
     */
    public AbstractSyncService(T omm, final TxManager<SessionToken> txManager, final String syncType, final long initDelay, final long syncPeriod, final String sequenceId) {
        super(omm);

        this.syncType = syncType;
        this.initDelay = initDelay;
        this.period = syncPeriod;
        this.sequenceId = sequenceId;
        this.sequence = new AtomicLong();
        this.txManager = txManager;
    }

    @Override
    public void init() throws AbortServiceException {
        super.init();

        // create key seq if needed
        if (StringTools.hasValue(this.sequenceId)) {
            final SessionToken session = createSession();
            try {
                final ExtendedConnection con = this.txManager.startTransaction(session, false);
                try {
                    if (!con.sequenceExists(this.sequenceId)) {
                        // The sequence starts at 1 and increments by 1.
                        con.createSequence(this.sequenceId, 1L, 1L);
                    }
                    // The transaction is finished before it is closed in the finally block. If an
                    // exception skips finishTransaction, closeTransaction still runs.
                    this.txManager.finishTransaction(session);
                } finally {
                    this.txManager.closeTransaction(session);
                }
            } catch (final SQLException sqle) {
                String msg = "Could not create sequence '%s' for identifying the different synchronisation runs.";
                msg = String.format(msg, this.sequenceId);
                throw new AbortServiceException(msg, sqle);
            }
        }
        // The executor has a single thread, so scheduled and one-time runs never execute
        // concurrently with each other.
        this.executorService = ExecutorTools.createScheduledExecutor(1, this.syncType, this.logger, true);
    }

    @Override
    public void start() throws AbortServiceException {
        // A period of 0 or less means no regular synchronisation; one-time requests via startSync
        // still work.
        if (this.period > 0) {
            scheduleSync(createSession(), System.currentTimeMillis() + this.initDelay, this.period);
        }
    }

    @Override
    public void shutdown(boolean emergency) {
        super.shutdown(emergency);
        if (emergency) {
            // An emergency shutdown interrupts running syncs, whereas a normal shutdown lets
            // queued tasks finish. In both cases the call blocks until termination.
            this.executorService.shutdownNow();
        } else {
            this.executorService.shutdown();
        }
        ExecutorTools.awaitTermination(this.executorService);
    }

    /**
     * Request the execution of this method as soon as possible. It is possible to schedule the synchronisation parallel to this request. The
     * logging can be parameterised individually for each synchronisation request.
     *
     * @param session
     *            the session on which this operations is called
     *
     * @param logException
     *            if errors during the synchronisation should be logged
     *
     * @return the future, which returns <code>true</code> if everything worked fine and <code>false</code> if there were problems to
     *         synchronise the entries.
     */
    public Future<Boolean> startSync(final SessionToken session, final boolean logException) {
        super.sessionActive(session);
        try {
            // Locking on the executor serialises submissions with the scheduling changes made in
            // scheduleSync.
            synchronized (this.executorService) {
                if (this.logger.isLoggable(Level.FINE)) {
                    String msg = "Submitting one-time synchronisation for '%s'.";
                    msg = String.format(msg, this.syncType);
                    this.logger.fine(msg);
                }
                return this.executorService.submit(createSyncRunnable(), Boolean.TRUE, logException);
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    /**
     * Request the execution of this method after the specified delay. It is possible to schedule the synchronisation parallel to this
     * request. The logging can be parameterised individually for each synchronisation request.
     *
     * @param session
     *            the session on which this operations is called
     *
     * @param delayMillis
     *            the delay in milliseconds
     * @param logException
     *            whether or not to log exceptions
     * @param rethrow
     *            whether exceptions should be rethrown
     *
     * @return the future for the delayed synchronisation
     */
    public ScheduledFuture<?> startDelayedSync(final SessionToken session, final long delayMillis, final boolean logException, final boolean rethrow) {
    	 super.sessionActive(session);
    	 try {
	        synchronized (this.executorService) {
	            if (this.logger.isLoggable(Level.FINE)) {
	                String msg = "Submitting one-time synchronisation for '%s', delayed by %sms.";
	                msg = String.format(msg, this.syncType, delayMillis);
	                this.logger.fine(msg);
	            }
	            return this.executorService.schedule(createSyncRunnable(), delayMillis, TimeUnit.MILLISECONDS, logException, rethrow);
	        }
    	 } finally {
    		 super.sessionFinished(session);
    	 }
    }

    /**
     * Enable or update scheduling of the synchronisation with default logging behaviour. An already scheduled synchronisation is cancelled
     * before.
     *
     * @param session
     *            the session on which this operations is called
     * @param start
     *            the start date and time in milliseconds
     * @param period
     *            the period in milliseconds
     */
    public void scheduleSync(final SessionToken session, final long start, final long period) {
        super.sessionActive(session);
        try {
        	// This rejects periods of 0 or less before anything is cancelled, so an invalid call
        	// keeps the existing schedule.
        	ArgChecks.check(period <= 0,"period", "Period needs to be greater than 0");
	        
	        long initialDelay = start - System.currentTimeMillis();
	        // a start in the past is moved to the next point in time of the period
	        if (initialDelay < 0) {
	            // For example, with a start 25,000ms ago and a period of 10,000ms, -25000 % 10000
	            // = -5000, plus 10000 gives a delay of 5000ms, which keeps the original phase. A
	            // start exactly one period back yields a full period rather than 0.
	            initialDelay = initialDelay % period + period;
	        }
	        synchronized (this.executorService) {
	            if (this.synchronisation != null) {
	                // cancel(false) lets a run already in progress complete; only future
	                // executions are dropped.
	                this.synchronisation.cancel(false);
	                if (this.logger.isLoggable(Level.FINE)) {
	                    this.logger.fine(String.format("Cancelling regular %s.", this.syncType));
	                }
	                this.synchronisation = null;
	            }
	            if (this.logger.isLoggable(Level.FINE)) {
	                String msg = "Scheduling regular (starting in %,d ms, each %,d ms) synchronisation for '%s'.";
	                msg = String.format(msg, initialDelay, period, this.syncType);
	                this.logger.fine(msg);
	            }
	            // With a fixed rate, a run that overruns the period makes the next one start
	            // immediately afterwards. On a single thread the runs never overlap.
	            this.synchronisation = this.executorService.scheduleAtFixedRate(createSyncRunnable(), initialDelay, period, TimeUnit.MILLISECONDS);
	        }
        } finally {
        	super.sessionFinished(session);
        }
    }

    /**
     * Gets a runId for a synchronisation run.
     *
     * @param session
     *            the session on which this operations is called
     * @return the runId
     */
    public long getRunId(final SessionToken session) {
        final long ret;
        // The database sequence keeps run ids unique across restarts; without it ids come from
        // memory.
        if (StringTools.hasValue(this.sequenceId)) {
            ExtendedConnection con = null;
            try {
                // get id
                con = this.txManager.startTransaction(session, false);
                try {
                    ret = con.nextID(this.sequenceId);
                    // A run id is obtained from the database only on success; an SQLException
                    // becomes an InternalServiceException.
                    this.txManager.finishTransaction(session);
                } finally {
                    this.txManager.closeTransaction(session);
                }
            } catch (final SQLException sqle) {
                String msg = "Cannot get the ID for the next synchronisation run. There have been problems with the database sequence.";
                throw new InternalServiceException(msg, sqle);
            }
        } else {
            // The first in-memory id is 1.
            ret = this.sequence.incrementAndGet();
        }
        return ret;
    }

    protected SessionToken createSession() {
     // The cast requires the parent service to be an AbstractAuthenticatedService, which the type
     // bound guarantees.
     return ((AbstractAuthenticatedService)this.service).createSession();   
    }
    
    /**
     * @return a new runnable instance for the synchronisation
     */
    protected abstract Runnable createSyncRunnable();
    

}
