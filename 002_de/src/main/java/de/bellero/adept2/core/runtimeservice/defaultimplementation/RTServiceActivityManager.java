package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ActivityManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;

/**
 * Implementation of the {@link ActivityManager} for the runtime service.
 * <p>
 * Connected activities are additionally stored internally and periodically checked whether they are still alive.
 *
 */
public class RTServiceActivityManager extends ActivityManager implements SessionChecker {

    /** The session factory for checking sessions. */
    protected final SessionFactory sessionFactory;

    /**
     * The URIs of the calling service. All URIs are used in the sessionFactory to get a session token with
     * sessionFactory.getSessionToken(rsURIs)
     */
    protected final URI[] rsURIs;
    
    /** The currently registered sessions for execution environments. */
    protected final Map<String, Pair<SessionToken,EBPInstanceReference>> sessions;

    /**
     * The period in seconds between two checks whether the contained execution sessions are still alive.
     *
     */
    protected final long checkAlivePeriod;

    /**
     * The number of failed alive checks tolerated before the corresponding activity is terminated.
     *
     */
    protected final int checkAliveRetries;

    /**
     * The maximum time to wait for a reply message in order to check the 'aliveness' of the corresponding execution
     * session.
     * <p>
     * Only relevant if {@link #checkAlivePeriod} and {@link #checkAliveRetries} are not negative.
     *
     */
    protected final long checkAliveTimeout;

    /**
     * Null when alive checking is disabled, which happens when the period or the retries are
     * negative; incompleteChecks and failedTries are null then as well.
     */
    protected final LoggingScheduledThreadPoolExecutor aliveChecker;

    /**
     * The number of incomplete and currently running checks of activity alive states.
     *
     */
    protected final AtomicInteger incompleteChecks;

    /**
     * All execution sessions that failed to report their alive signals the last few times. The value is the number of
     * counted failed tries.
     * <p>
     * If the value exceeds {@link #checkAliveRetries}, then the execution corresponding to its sessionID will be terminated.
     *
     */
    protected final ConcurrentMap<String, AtomicInteger> failedTries;

    /**
     * See {@link #createStartAliveCheck()}.
     *
     */
    protected ScheduledFuture<?> aliveCheckStarter;

    /**
     * Set in init, not in the constructor; it stays null until init has run.
     */
    protected DefaultRemoteRuntimeEnvironment runtimeEnvironments;

    protected DefaultRemoteProgressMonitor monitors;

    /**
     * Constructor
     *
     * @param service    provides the non static methods which are routed through the corresponding connection
     *                   configuration.
     * @param registry   A registry to query for resources necessary for the operation of the management service.
     * @param factory       used for querying and un-/wrapping {@link SessionToken SessionTokens}
     * @param corePoolSize  the minimum number of threads to stay all the time in the threadPool
     * @param maxPoolSize   the maximal number of threads in the threadPool
     * @param aliveCheckPeriod  the period in seconds between 2 alive checks of the started executions
     * @param aliveRetries  the maximal number of failed retries to communicate with the execution before it is terminated
     * @param aliveTimeout  the maximum time to wait for a reply message
     * @param poolSize   the number of threads to use for the aliveChecker pool (at least 2)
     */
    protected RTServiceActivityManager(AbstractADEPT2Service    service,
                                       Registry                 registry,
                                       SessionFactory           factory,
                                       int                      corePoolSize,
                                       int                      maxPoolSize,
                                       long                     aliveCheckPeriod,
                                       int                      aliveRetries,
                                       long                     aliveTimeout,
                                       int                      poolSize)
    {
        super(registry, service, corePoolSize, maxPoolSize);
        
        this.sessionFactory = factory;
        // The array is cloned so later changes to the service's array do not affect the URIs used
        // for fresh session tokens.
        this.rsURIs = service.getURIs().clone();
        this.sessions = new HashMap<>();

        checkAlivePeriod = aliveCheckPeriod;
        checkAliveRetries = aliveRetries;
        checkAliveTimeout = aliveTimeout;

        if ((0 <= aliveCheckPeriod) && (0 <= aliveRetries)) {
            // At least two threads, so the periodic starter task cannot take up the pool and
            // starve the check tasks it schedules.
            aliveChecker = ExecutorTools.createScheduledExecutor(Math.max(2, poolSize), "ActivityAliveChecker", logger, true);
            incompleteChecks = new AtomicInteger();
            failedTries = new ConcurrentHashMap<>();
        } else {
            aliveChecker = null;
            incompleteChecks = null;
            failedTries = null;
        }
    }

    /**
     * Must be called after construction; the alive check needs runtimeEnvironments, so it is
     * scheduled only after the fields are set. A period of zero would make scheduleAtFixedRate
     * throw.
     */
    protected void init(DefaultRemoteRuntimeEnvironment runtimeEnvironments, DefaultRemoteProgressMonitor monitors) {
        this.runtimeEnvironments = runtimeEnvironments;
        this.monitors = monitors;
        super.init();

        if (null != aliveChecker) {
            aliveCheckStarter =
                aliveChecker.scheduleAtFixedRate(createStartAliveCheck(),
                                                 checkAlivePeriod,
                                                 checkAlivePeriod,
                                                 TimeUnit.SECONDS);
        }
    }

    @Override
    public void shutdown(boolean emergency) {
        if (null != aliveChecker) {
            // The starter is cancelled first so no new checks are queued while the pool shuts
            // down.
            aliveCheckStarter.cancel(true);
            aliveChecker.shutdownNow();
        }

        super.shutdown(emergency);

        if (null != aliveChecker) {
            ExecutorTools.awaitTermination(aliveChecker);
        }
    }

    /**
     * Creates a new instance of the alive starter.
     *
     * @return a new instance of the alive starter
     */
    protected StartAliveCheck createStartAliveCheck() {
        return new StartAliveCheck();
    }

    @Override
    public void activityInitialising(
    		SessionToken rsSessionToken,
    		EBPInstanceReference ebpiRef, 
    		String executionSessionID,
    		GUIContext guiContext) {

		// Only the token is checked; a null executionSessionID would be stored as a key of the
		// session map.
		ArgChecks.notNull(rsSessionToken, "session");
    	
        // mark the session as active
        super.sessionActive(rsSessionToken);
        try {

            Lock writeLock = rwLock.writeLock();
            writeLock.lock();
            try {
                // register the session in the activity manager
                sessions.put(executionSessionID, Pair.pair(rsSessionToken,ebpiRef));
                
                // The session is stored before the superclass call, under the same write lock, so
                // the alive checker and checkSessions never see the activity without its session.
                super.activityInitialising(rsSessionToken, ebpiRef, executionSessionID, guiContext);
 
            } finally {
                writeLock.unlock();
            }
        } finally {
            super.sessionFinished(rsSessionToken);
        }
    }

    @Override
    public void activityTerminated(SessionToken rsSessionToken, EBPInstanceReference activity, TerminatedActivityState state)
    {
        // mark the session as active
        super.sessionActive(rsSessionToken);
        try {
            Lock writeLock = rwLock.writeLock();
            writeLock.lock();
            try {
                // May be null for an unknown activity; the else branch then only logs.
                String sessionID = getSessionID(rsSessionToken, activity);
                
                // Remove an entry from the failedTries, if it exists.
                if (null != failedTries && null != sessionID) {
                    failedTries.remove(sessionID);
                }

                super.activityTerminated(rsSessionToken, activity, state);

                // remove from the session map if this is a known session
                if (sessionID != null) {
                    try {
                        // get a fresh session token of this service
                        SessionToken token = sessionFactory.getSessionToken(rsURIs);

                        sessions.remove(sessionID);

                        if (null != monitors) {
                            monitors.remove(sessionID);
                        }

                        if (null != runtimeEnvironments) {
                            // Remove messageReceiver + runtime env.
                        	ExecutionMessageReceiver receiver;
                        	receiver = runtimeEnvironments.getMessageReceiver(token, sessionID);
                            // Wakes or cancels any threads still waiting for replies from this
                            // execution before the runtime environment is dropped.
                            receiver.sessionTerminated(sessionID);
                            runtimeEnvironments.remove(rsSessionToken, sessionID);
                        }
                    } catch (UnknownSessionException use) {
                        String msg = "Could not remove message exchange and runtime environment for execution session '%s' of activity '%s'. Ignoring and continuing with its termination.";
                        logger.log(Level.INFO, String.format(msg, sessionID, activity), use);
                    }
                } else {
                    String msg = "Could not remove data structures for execution session of activity '%s'. Ignoring and continuing with its termination.";
                    logger.info(String.format(msg, activity));
                }
            } finally {
                writeLock.unlock();
            }
        } finally {
            super.sessionFinished(rsSessionToken);
        }
    }

    @Override
    public void checkSessions(SessionToken rsSessionToken, String executionSessionID)
            throws UnknownSessionException {
        // this is a read operation, therefore the service is still active
        super.sessionActive(rsSessionToken);
        try {
            Lock readLock = rwLock.readLock();
            readLock.lock();
            try {
                // Both tokens are validated before comparing; an invalid token leads to an
                // access-control exception.
                QualifiedAgent tlAgent = sessionFactory.checkAndGetTopLevelAgent(rsSessionToken);
    
                Pair<SessionToken, EBPInstanceReference> pair = sessions.get(executionSessionID);
    
                if (null == pair) {
                    throw new UnknownSessionException(executionSessionID);
                }
    
                SessionToken startToken = pair.getFirst();
                QualifiedAgent startTLAgent = sessionFactory.checkAndGetTopLevelAgent(startToken);
    
                // The caller must match the token that registered the session in three ways:
                // top-level agent, session ID and calling component.
                if (!tlAgent.equals(startTLAgent)                              ||
                    !rsSessionToken.getSessionID().equals(startToken.getSessionID()) ||
                    !Arrays.equals(rsSessionToken.getCallingComponent(), startToken.getCallingComponent()))
                {
                    String msg = "The designated session token '%s' is not valid for the execution session '%s'.";
                    msg = String.format(msg, rsSessionToken, executionSessionID);
                    throw new ServiceAccessControlException(msg);
                }
            } catch (SecurityTokenIntegrityException stie) {
                String msg = "The session token '%s' is not valid. The user is not authenticated properly at the corresponding security manager. Access denied.";
                throw new ServiceAccessControlException(String.format(msg, rsSessionToken), stie);
            }
            finally {
                readLock.unlock();
            }
        }
        finally {
            super.sessionFinished(rsSessionToken);
        }
    }

    /**
     * Responsible for starting the alive checks of activities (and their execution sessions).
     */
    protected class StartAliveCheck implements Runnable {

        @Override
        public void run() {
            // Overlapping rounds are avoided: a new round starts only when every check of the
            // previous round has finished.
            int incChecks = incompleteChecks.get();
            // check alive sessions are not finished yet
            if (0 < incChecks) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg =
                        "Currently %3$,d alive checks are incomplete. Skipping the planned alive check at"
                            + " %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. Checking for activities being alive takes longer than the"
                            + " configured period of %2$,d seconds between 2 checks. Consider increasing this period.";
                    logger.warning(String.format(msg, System.currentTimeMillis(), checkAlivePeriod, incChecks));
                }

                // skip this check
                return;
            }

            long start = System.currentTimeMillis();

            if (logger.isLoggable(Level.FINER)) {
                String msg = "Starting alive check at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
                logger.finer(String.format(msg, start));
            }

            // copy relevant sessions
            Set<String> sessionIds;

            // The key set is copied under a short read lock so the lock is not held while checks
            // are submitted.
            rwLock.readLock().lock();
            try {
                // hold the lock only shortly
                sessionIds = new HashSet<>(sessions.keySet());
            } finally {
                rwLock.readLock().unlock();
            }

            // iterate over the snapshot copy; sessions might have been terminated/added in the meantime
            for (String sessionId : sessionIds) {
                // get the corresponding activity unless the session has been terminated in the meantime
                Pair<SessionToken, EBPInstanceReference> pair = null;
                rwLock.readLock().lock();
                try {
                    // Looked up again under the lock because the session may have been terminated
                    // since the snapshot was taken.
                    pair = sessions.get(sessionId);
                } finally {
                    rwLock.readLock().unlock();
                }

                if (null != pair) {
                    // The counter is incremented after submitting, so a very fast check may drop
                    // it below zero for a moment; the next round only tests for a value above
                    // zero.
                    aliveChecker.execute(new CheckActivityAlive(sessionId, pair.getFirst(), pair.getSecond()), true);
                    // count the running check tasks
                    incompleteChecks.incrementAndGet();
                }
            }

            if (logger.isLoggable(Level.FINER)) {
                String msg = "Successfully started alive check at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
                logger.finer(String.format(msg, start));
            }
        }
    }

    /**
     * Tests an execution session whether it is still alive.
     */
    protected class CheckActivityAlive implements Runnable {

        protected final String sessionId;

        protected final SessionToken sessionToken;

        protected final EBPInstanceReference activity;

        protected CheckActivityAlive(String sessionId, SessionToken sessionToken, EBPInstanceReference activity) {
            super();
            this.sessionId = sessionId;
            this.sessionToken = sessionToken;
            this.activity = activity;
        }

        @Override
        public void run() {
            Boolean alive = null;

            // The outer finally always decrements the counter, so every submitted check is counted
            // as finished.
            try {
                try {
                    ExecutionMessageReceiver receiver = runtimeEnvironments.getMessageReceiver(sessionToken, sessionId);

                    long messageId = runtimeEnvironments.getNextMessageID();

                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Sending alive signal to execution session '%s' (activity: '%s'). Message has ID: %,d.";
                        logger.fine(String.format(msg, sessionId, activity, messageId));
                    }

                    // the alive check signal
                    ReplyMessage<Boolean> message = new SignalMessage(659966, messageId, sessionId, true);

                    // Result handling: TRUE means alive; FALSE or an unknown session terminates
                    // the activity at once; null, meaning no answer or a null reply, counts as a
                    // failed try.
                    Pair<ReplyMessage<?>, Boolean> reply = receiver.sendMessageToExecution(message, checkAliveTimeout);

                    ReplyMessage<?> replyMsg = reply.getFirst();
                    if (replyMsg instanceof BooleanReplyMessage) {
                        Boolean booleanReply = ((BooleanReplyMessage) replyMsg).getReply();

                        if (null != booleanReply) {
                            alive = booleanReply;
                        }
                    }

                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "Sent alive signal to execution session '%s' (activity: '%s'), reply: %s.";
                        logger.fine(String.format(msg, sessionId, activity, alive));
                    }
                } catch (UnknownSessionException use) {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg =
                            "The execution session '%s' is no longer known. Probably the activity '%s' has terminated and is no longer alive.";
                        logger.log(Level.FINE, String.format(msg, sessionId, activity), use);
                    }
                    alive = false;
                } catch (ServiceConnectionException sce) {
                    if (logger.isLoggable(Level.INFO)) {
                        String msg =
                            "Cannot connect to the receiver for the execution session '%s' (activity '%s')."
                                + " Its state is doubtful.";
                        logger.log(Level.INFO, String.format(msg, sessionId, activity), sce);
                    }
                    // A connection problem counts as a failed try rather than as proof that the
                    // session is dead.
                    alive = null;
                } catch (InterruptedException ie) {
                    if (logger.isLoggable(Level.INFO)) {
                        String msg =
                            "Interrupted while waiting for alive signal of execution session '%s' (activity '%s')."
                                + " Aborting alive checking.";
                        logger.log(Level.INFO, String.format(msg, sessionId, activity), ie);
                    }
                    // propagate the interruption
                    Thread.currentThread().interrupt();
                }

                // only react if not interrupted
                if (!Thread.interrupted()) {

                    AtomicInteger newCount;

                    if (null == alive) {
                        // no connection to an existing presumably alive session
                        newCount = new AtomicInteger(1);
                        // putIfAbsent and incrementAndGet keep the count correct even if two
                        // checks for the same session overlap.
                        AtomicInteger count = failedTries.putIfAbsent(sessionId, newCount);

                        if (null != count) {
                            // instance is already in the map
                            count.incrementAndGet();
                            newCount = count;
                        }

                        if (logger.isLoggable(Level.INFO)) {
                            String msg =
                                "Execution session '%s' (activity '%s') has not sent an alive signal."
                                    + " %,d failed connect tries yet, %,d retries remaining before resetting the activity.";
                            // Example: with 3 retries and a count of 1, 3 retries remain;
                            // termination happens once the count reaches 4.
                            msg = String.format(msg, sessionId, activity, newCount.get(), checkAliveRetries - newCount.get() + 1);
                            logger.info(msg);
                        }
                    } else {
                        // no failed retry
                        newCount = new AtomicInteger(0);

                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "Execution session '%s' (activity '%s') sent alive signal %s.";
                            msg = String.format(msg, sessionId, activity, alive);
                            logger.fine(msg);
                        }
                    }

                    // successfully checked
                    if ((null != alive) && alive) {
                        failedTries.remove(sessionId);
                    }
                    // unsuccessfully checked and time to retire
                    else if (((null != alive) && !alive) || (checkAliveRetries < newCount.get())) {

                        rwLock.writeLock().lock();
                        try {
                            // check whether the execution has been terminated in the meantime
                            if (sessions.containsKey(sessionId)) {

                                // Note that failedTries.remove(sessionId) is done in the activityTerminated(...) method.

                                // terminate the activity forcibly
                                activityTerminated(sessionToken, activity, new TerminatedActivityState(67768830));

                                if (logger.isLoggable(Level.INFO)) {
                                    String msg =
                                        "Execution session '%s' (activity '%s')"
                                            + " has been forcibly terminated in the activity manager since it did not respond to alive signals.";
                                    logger.info(String.format(msg, sessionId, activity));
                                }
                            }
                        } finally {
                            rwLock.writeLock().unlock();
                        }
                    }
                }
            } finally {
                incompleteChecks.decrementAndGet();
            }
        }
    }
}
