/*
 * Periodically checks that each activity node in running state is also known to the runtime
 * manager assigned to it, and resets or aborts activities that stay unknown for too long. A
 * fixed-rate StartRun task looks up the running instances and submits one CheckInstance per
 * instance to the worker pool. It then hands their futures to ProcessCheckResults on the start
 * executor. The runActive flag keeps runs from overlapping, and it is cleared only after
 * ProcessCheckResults finishes, or at once if a run never reaches it. The checkers share a per-run
 * cache of activity lists for each runtime manager and update the failedTries counters, which
 * persist across runs. ProcessCheckResults then drops counters for nodes that are no longer
 * running and submits a FailActivity for each counter above retries.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.processmanager.CustomInstanceFilters;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.threading.CleanupRunnable;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * A monitor for running activity instances. It regularly checks all running nodes in running instances whether the
 * assigned runtime manager knows a corresponding activity. If it does not, a failed try is counted for this activity.
 * <br/>
 * <br/>
 * Normally, an activity of an instance should be in state {@link ProcessConstants.NodeState#NS_RUNNING} if and only
 * if its assigned runtime manager knows the corresponding activity. If not, this indicates an error in the respective
 * runtime manager or a connection problem. Since such inconsistencies may vanish, an activity is only reset to its
 * previous savepoint or failed after more than the configured number of failed tries.<br/>
 */
public class ActivityExecutionMonitor extends AbstractSubService<DefaultExecutionManager> {

    /** The time span in seconds between two starts of monitor runs. */
    protected final long period;

    /**
     * The executor which regularly starts the monitor runs and processes their results.
     *
     * @see #period
     */
    protected final ScheduledExecutorService startExecutor;

    /**
     * Worker pool that runs the CheckInstance and FailActivity tasks. It is null when the monitor
     * is disabled by a negative period or retry count.
     */
    protected final ExecutorService executor;

    /**
     * True while a run is active, from the moment StartRun claims it by compareAndSet until
     * ResetRunActive clears it. A StartRun that finds it set skips its turn instead of queueing.
     */
    protected final AtomicBoolean runActive;

    /**
     * Shared ResetRunActive for runActive. It is either run directly by StartRun or wrapped around
     * ProcessCheckResults, so the flag is cleared exactly once per run.
     */
    protected final Runnable runActiveResetter;

    /**
     * The number of how often the internal models of the instances are checked, if they were not found in the runtime
     * manager the first time.
     */
    protected final int retries;

    /**
     * If false, a runtime manager that failed to connect is cached with an empty activity map for
     * the rest of the run. If true, each later activity on that manager tries to connect again.
     */
    protected final boolean retryFailedRtMgrConn;

    /**
     * Consecutive failed checks per activity, kept across runs. The value pairs the runtime
     * manager URIs of the last failed check with the miss count. The count restarts at 1 when the
     * activity shows up under different URIs.
     */
    protected final ConcurrentMap<EBPInstanceReference, Pair<URI[], Integer>> failedTries;

    /** The activity is either failed (false) or reset (true). */
    boolean resetActivity;

    /**
     * Handle of the fixed-rate schedule, set only by start() and cancelled in shutdown().
     */
    private ScheduledFuture<?> runStarter;

    /**
     * A negative period or negative retry count disables the monitor. In that case all executors,
     * the flag and the counter map stay null, and start() and shutdown() do nothing.
     */
    public ActivityExecutionMonitor(long period, int retries, boolean retryFailedRtMgrConn, boolean resetActivity,
            int poolSize, DefaultExecutionManager executionManager) {
        super(new String[0], new String[] { "ProcessManager" }, executionManager);
        this.period = period;
        this.retries = retries;
        this.retryFailedRtMgrConn = retryFailedRtMgrConn;
        this.resetActivity = resetActivity;
        if ((0 <= period) && (0 <= retries)) {
            this.startExecutor = ExecutorTools.createScheduledExecutor(1, "ActExecMonitorStarter", this.logger, true);
            this.executor = ExecutorTools.createCachedExecutor(0, poolSize, "ActExecMonitor", this.logger);
            this.runActive = new AtomicBoolean();
            this.runActiveResetter = new ResetRunActive(this.runActive);
            this.failedTries = new ConcurrentHashMap<>();
        } else {
            this.startExecutor = null;
            this.executor = null;
            this.runActive = null;
            this.runActiveResetter = null;
            this.failedTries = null;
        }
    }

    @Override
    public void start() {
        if (null != this.executor) {
            // The first run starts one full period after start(), not immediately. Later runs
            // start every period seconds, whether or not the previous run was skipped.
            this.runStarter = this.startExecutor.scheduleAtFixedRate(new StartRun(), this.period, this.period,
                    TimeUnit.SECONDS);
        }
    }

    @Override
    public void shutdown(boolean emergency) {
        // Stops the scheduling first so no new run begins. It then interrupts both pools, which
        // makes running checkers and ProcessCheckResults abort through their interrupt checks, and
        // waits for them to terminate.
        if (null != executor) {
            this.runStarter.cancel(true);
            this.startExecutor.shutdownNow();
            this.executor.shutdownNow();
            ExecutorTools.awaitTermination(this.startExecutor);
            ExecutorTools.awaitTermination(this.executor);
        }
    }

    /**
     * Starts one monitor run. It queries the running instances, submits a checker per distinct
     * instance, and schedules ProcessCheckResults, which waits for the checkers and acts on the
     * counters.
     */
    protected class StartRun implements Runnable {

        @Override
        public void run() {
            // Atomically claims the run. If a previous run is still busy checking or failing
            // activities, this tick is skipped entirely and only a warning is logged.
            if (!runActive.compareAndSet(false, true)) {
                if (logger.isLoggable(Level.WARNING)) {
                    String msg =
                            "Currently a monitor run is active. Skipping the planned monitor run at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS."
                                    + " Checking for running activities takes longer than the configured period of %2$,d seconds between 2 runs. Consider increasing this period.";
                    logger.warning(String.format(msg, System.currentTimeMillis(), period));
                }
                return;
            }

            // no other monitor run is active, start this one
            Runnable rar = runActiveResetter;
            // The finally block clears runActive whenever the run ends before ProcessCheckResults
            // has been handed off, for example on interruption or an exception from the instance
            // manager.
            try {
                long start = System.currentTimeMillis();
                if (logger.isLoggable(Level.FINER)) {
                    String msg = "Starting monitor run at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
                    logger.finer(String.format(msg, start));
                }

                SessionToken session = service.createSession();

                // find all running instances having running nodes
                Filter instFilter = CustomInstanceFilters.getInstancesWithRunningNodesFilter(true, true);
                Filter instStatusFilter = service.getRunningInstStatusFilter();
                // The map groups instance IDs into sets, and an instance may appear in more than
                // one set. The checkedInsts map below ensures each instance is still checked only
                // once.
                Map<UUID, Set<UUID>> insts =
                        getInstanceManager().findInstanceIDsOf(session, null, true, instFilter, instStatusFilter);

                // the activities known by each runtime manager, shared by all checkers
                ConcurrentMap<URI[], Map<EBPInstanceReference, ActivityState>> allActs =
                        new ConcurrentHashMap<>();

                // start the checks
                Map<UUID, Future<Boolean>> checkedInsts = new HashMap<>();
                // Snapshot of the activities that had failed tries before this run. Each checker
                // removes the running activities it meets, so whatever remains afterwards belongs
                // to nodes no longer running, and their counters are dropped. The set is
                // synchronized because many checker threads remove from it concurrently.
                Set<EBPInstanceReference> previouslyCounted = new HashSet<>(failedTries.keySet());
                previouslyCounted = Collections.synchronizedSet(previouslyCounted);
                loop_instsRtMgr: // label to break these 2 loops in case of interruption with inner break
                for (Set<UUID> instsOf : insts.values()) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    // submit a checker for each instance not checked yet
                    for (UUID inst : instsOf) {
                        if (Thread.currentThread().isInterrupted()) {
                            break loop_instsRtMgr;
                        }
                        if (!checkedInsts.containsKey(inst)) {
                            // Each checker gets its own session. All checkers share allActs and
                            // previouslyCounted so that each runtime manager is queried about once
                            // per run.
                            Callable<Boolean> checker = new CheckInstance(service.createSession(), inst, allActs,
                                    previouslyCounted);
                            checkedInsts.put(inst, executor.submit(checker));
                        }
                    }
                }

                // Thread.interrupted() also clears the interrupt flag of this scheduling thread.
                // Only an uninterrupted submission hands the futures on; otherwise the already
                // submitted checkers run without their results ever being processed.
                if (!Thread.interrupted()) {
                    Runnable pcr = new ProcessCheckResults(checkedInsts, previouslyCounted);
                    // CleanupRunnable pairs ProcessCheckResults with the runActive resetter. Since
                    // this runs on the start executor, the flag is cleared only after the whole
                    // run, including failing activities, is complete.
                    Runnable combined = new CleanupRunnable(pcr, rar, logger);
                    startExecutor.execute(combined);
                    rar = null; // to prevent that we reset runActive twice
                    if (logger.isLoggable(Level.FINER)) {
                        String msg = "Successfully started monitor run at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
                        logger.finer(String.format(msg, start));
                    }
                } else if (logger.isLoggable(Level.INFO)) {
                    String msg = "Interrupted while starting checkers of the runtime state of all running activities."
                            + " Aborting checking.";
                    logger.info(msg);
                }
            } finally {
                if (null != rar) {
                    rar.run();
                }
            }
        }
    }

    /**
     * Checks one instance while holding its execution lock. Every running activity node is looked
     * up in the activity list of its assigned runtime manager. A miss increments the node's
     * failedTries counter, and a hit removes the counter. The checker always returns TRUE, and the
     * caller only waits for it.
     */
    protected class CheckInstance implements Callable<Boolean> {

        protected final SessionToken session;

        protected final UUID instId;

        protected final ConcurrentMap<URI[], Map<EBPInstanceReference, ActivityState>> allActs;

        protected final Set<EBPInstanceReference> previouslyFailed;

        protected CheckInstance(SessionToken session, UUID instId,
                ConcurrentMap<URI[], Map<EBPInstanceReference, ActivityState>> allActs,
                Set<EBPInstanceReference> previouslyFailed) {
            this.session = session;
            this.instId = instId;
            this.allActs = allActs;
            this.previouslyFailed = previouslyFailed;
        }

        @Override
        public Boolean call() throws LockException {
            ProcessModelFactory pmf = service.getProcessModelFactory();
            // Locking keeps the set of running nodes stable during the check. The finally block
            // releases the lock even when a runtime manager lookup or counting throws.
            ExecutableInstance inst = getInstanceManager().getAndLockInstanceForExecution(this.session, this.instId);
            try {
                // get all running nodes
                int[] nodeIds = inst.getNodesInState(ProcessConstants.NodeState.NS_RUNNING);
                // cycle through all nodes, check whether the executing RtMgr also knows the activity
                for (int nodeId : nodeIds) {
                    EBPInstanceReference ref =
                            pmf.createEBPInstanceReference(nodeId, inst, ActivityExecutionMonitor.this.getURIs());

                    // Running nodes that are not activities are skipped, so they are never counted
                    // or removed from previouslyFailed.
                    if (ref.getType().isActivity()) {
                        RuntimeManager rtMgr = null;
                        URI[] uris = inst.getAssignedRuntimeManager(nodeId);
                        // Reuse an equal key already present, since array keys compare by identity.
                        for (URI[] known : allActs.keySet()) {
                            if (Arrays.equals(known, uris)) {
                                uris = known;
                                break;
                            }
                        }

                        // still a running node, so its failed tries are not removed after this run
                        previouslyFailed.remove(ref);

                        // Activities are fetched once per runtime manager per run and shared
                        // across checkers, keyed by the runtime manager URIs.
                        Map<EBPInstanceReference, ActivityState> currentActs = allActs.get(uris);
                        Map<EBPInstanceReference, ActivityState> stored = null;
                        // The interrupt check comes after the remove above, so the interrupted
                        // node no longer counts as previously failed. The rest of the instance's
                        // nodes are skipped, and the lock is released in finally.
                        if (Thread.currentThread().isInterrupted()) {
                            if (logger.isLoggable(Level.INFO)) {
                                String msg =
                                        "Interrupted while checking the runtime state of the running activities of "
                                                + " instance '%s'. Aborting checking.";
                                logger.info(String.format(msg, this.instId));
                            }
                            break;
                        } else if (null == currentActs) {
                            // Fetches all activities in every state from the runtime manager. When
                            // two checkers race for the same URIs, putIfAbsent keeps the first
                            // map, and the loser switches to it through stored below, so all
                            // checkers compare against one list.
                            try {
                                rtMgr = service.getRuntimeManager(session, uris);
                                currentActs = rtMgr.getExecutionControlManager()
                                        .getAllActivities(this.session, ActivityState.State.values());
                                stored = allActs.putIfAbsent(uris, currentActs);

                                if (logger.isLoggable(Level.FINER)) {
                                    String msg = "Retrieved activity states for runtime mananger '%s'.";
                                    logger.finer(String.format(msg, Arrays.toString(uris)));
                                }
                            } catch (ServiceNotKnownException snke) {
                                if (logger.isLoggable(Level.INFO)) {
                                    String msg = "Could not connect to runtime manager '%s' to get activity states."
                                            + " %s";
                                    if (retryFailedRtMgrConn) {
                                        msg = String.format(msg, Arrays.toString(uris),
                                                "Retrying it in this run with next activity.");
                                    } else {
                                        msg = String.format(msg, Arrays.toString(uris),
                                                "Ignoring runtime manager in this.");
                                    }
                                    logger.log(Level.INFO, msg, snke);
                                }

                                // no activities known, so the activity counts as a failed try
                                currentActs = Collections.emptyMap();
                                if (!retryFailedRtMgrConn) {
                                    // do not connect to this runtime manager again in this run
                                    stored = allActs.putIfAbsent(uris, currentActs);
                                }
                            } catch (ServiceConnectionException sce) {
                                if (logger.isLoggable(Level.INFO)) {
                                    String msg = "Could not connect to runtime manager '%s' to get activity states."
                                            + " %s";
                                    if (retryFailedRtMgrConn) {
                                        msg = String.format(msg, Arrays.toString(uris),
                                                "Retrying it in this run with next activity.");
                                    } else {
                                        msg = String.format(msg, Arrays.toString(uris),
                                                "Ignoring runtime manager in this.");
                                    }
                                    logger.log(Level.INFO, msg, sce);
                                }

                                // no activities known, so the activity counts as a failed try
                                currentActs = Collections.emptyMap();
                                if (!retryFailedRtMgrConn) {
                                    // do not connect to this runtime manager again in this run
                                    stored = allActs.putIfAbsent(uris, currentActs);
                                }
                            }
                        }
                        // Non-null only when another checker stored a map for these URIs first.
                        // Using that map keeps all checkers consistent within the run.
                        if (null != stored) {
                            currentActs = stored;
                        }

                        ActivityState state = currentActs.get(ref);
                        if (null == state) { // only record failed tries
                            Pair<URI[], Integer> newPair;
                            boolean counted;
                            // Lock-free counting. A first miss inserts (uris, 1). Otherwise the
                            // existing pair is replaced by a count plus one if the URIs match, or
                            // by (uris, 1) if the activity now belongs to another manager. If
                            // another checker changed the pair in between, replace fails and the
                            // loop retries. For example, with a stored pair (u, 2), a miss on u
                            // writes (u, 3).
                            do {
                                newPair = Pair.pair(uris, 1);
                                Pair<URI[], Integer> pair = failedTries.putIfAbsent(ref, newPair);
                                if (null != pair) {
                                    if (Arrays.equals(uris, pair.getFirst())) {
                                        newPair = Pair.pair(uris, pair.getSecond().intValue() + 1);
                                    }
                                    counted = failedTries.replace(ref, pair, newPair);
                                } else {
                                    counted = true;
                                }
                            } while (!counted);

                            if (logger.isLoggable(Level.INFO)) {
                                String msg = "Activity '%s' should be running on runtime manager '%s' but is not."
                                        + " %,d failed connect tries yet, %,d retries remaining before %s the activity.";
                                // The remaining count is retries minus count plus one, because
                                // failing happens only when the count exceeds retries. With
                                // retries 3, the first miss reports 3 remaining, and the fourth
                                // consecutive miss, count 4, triggers the reset or failure.
                                msg = String.format(msg, ref, Arrays.toString(uris), newPair.getSecond(),
                                        (retries - newPair.getSecond().intValue() + 1),
                                        (resetActivity) ? "resetting" : "failing");
                                logger.info(msg);
                            }
                        } else {
                            failedTries.remove(ref); // the activity is known by the runtime manager -> remove
                            // from failed list
                            if (logger.isLoggable(Level.FINE)) {
                                String msg = "Found activity '%s' in state '%s' on runtime manager '%s'.";
                                msg = String.format(msg, ref, state.getState().name(), Arrays.toString(uris));
                                logger.fine(msg);
                            }
                        }
                    }
                }
            } finally {
                getInstanceManager().unlockExecutableInstance(this.session, this.instId);
            }

            return Boolean.TRUE;
        }
    }

    /**
     * Runs on the start executor after a run's checkers were submitted. It waits for all of them,
     * prunes stale counters, then resets or fails every activity whose count exceeds retries, and
     * waits for those actions to finish as well.
     */
    protected class ProcessCheckResults implements Runnable {

        protected final Map<UUID, Future<Boolean>> checkedInsts;

        protected final Set<EBPInstanceReference> previouslyFailed;

        protected ProcessCheckResults(Map<UUID, Future<Boolean>> checkedInsts,
                Set<EBPInstanceReference> previouslyFailed) {
            this.checkedInsts = checkedInsts;
            this.previouslyFailed = previouslyFailed;
        }

        @Override
        public void run() {
            String action = (resetActivity) ? "reset" : "failed";

            // Waits for the futures in map order. A failed checker is logged and skipped. An
            // interrupt restores the flag and leaves the loop, which also makes every later stage
            // of this method do nothing.
            loop: for (Map.Entry<UUID, Future<Boolean>> entry : this.checkedInsts.entrySet()) {
                try {
                    entry.getValue().get(); // only wait, don't care about result
                    continue;
                } catch (ExecutionException ee) {
                    // may happen on major errors, such as internal ADEPT2 or database error.
                    // Activities of this instance will not be checked in this run.
                    if (logger.isLoggable(Level.INFO)) {
                        String msg = "Got an exception when trying to determine state of activities of instance '%s'."
                                + " The activities may be in a blocked state. Please check the exception for details"
                                + " and the activity state if required. The activities of the instance will be"
                                + " rechecked in the next run.";
                        logger.log(Level.INFO, String.format(msg, entry.getKey()), ee.getCause());
                    }
                    continue;
                } catch (InterruptedException ie) {
                    if (logger.isLoggable(Level.INFO)) {
                        String msg =
                                "Interrupted while waiting for the results of activity checkers. Aborting waiting,"
                                        + " no activities will be %s.";
                        msg = String.format(msg, action);
                        logger.log(Level.INFO, msg, ie);
                    }
                    Thread.currentThread().interrupt();
                }
                break loop;
            }

            // Removes counters of activities no checker saw as running in this run. This includes
            // activities of an instance whose checker threw before reaching them, so their count
            // restarts on a later miss.
            if (!Thread.currentThread().isInterrupted()) {
                // remove the failed tries of activities which are no running nodes anymore
                for (EBPInstanceReference prevFailed : previouslyFailed) {
                    failedTries.remove(prevFailed);
                }
            }

            Map<EBPInstanceReference, Future<String>> failedActivities = new HashMap<>();

            if (!Thread.currentThread().isInterrupted()) {
                // An activity is acted on once its count is strictly greater than retries. With
                // retries 0, a single miss is enough. Counters are left in failedTries here, so an
                // activity that stays running and unknown is counted and acted on again in later
                // runs.
                for (Map.Entry<EBPInstanceReference, Pair<URI[], Integer>> entry : failedTries.entrySet()) {
                    EBPInstanceReference act = entry.getKey();
                    URI[] uris = entry.getValue().getFirst();
                    int retried = entry.getValue().getSecond().intValue();
                    if (retries < retried) {
                        // retries of unavailable activity exceeded -> reset or fail it
                        Callable<String> failedAct =
                                new FailActivity(ActivityExecutionMonitor.this.service.createSession(), entry.getKey());
                        failedActivities.put(entry.getKey(), executor.submit(failedAct));

                        if (logger.isLoggable(Level.FINE)) {
                            String msg = "State of activity '%s' could not be retrieved from runtime manager"
                                    + " '%s' for %,d times. It is about to be %s.";
                            msg = String.format(msg, act, Arrays.toString(uris), retried, action);
                            logger.fine(msg);
                        }
                    }
                }
            }

            if (!Thread.currentThread().isInterrupted()) {
                // Waits for each reset or abort only to log its outcome. A failed action is logged
                // and the remaining ones are still awaited, while an interrupt restores the flag
                // and stops waiting.
                for (Map.Entry<EBPInstanceReference, Future<String>> entry : failedActivities.entrySet()) {
                    EBPInstanceReference act = entry.getKey();
                    try {
                        // For a reset this is the savepoint returned by the reset call. It is null
                        // when the activity was aborted.
                        String sp = entry.getValue().get();
                        if (logger.isLoggable(Level.INFO)) {
                            if (resetActivity) {
                                String msg =
                                        "Activity '%s' has been successfully reset to previous savepoint '%s' since"
                                                + " the corresponding runtime manager did no longer execute it or did"
                                                + " not respond at all.";
                                logger.info(String.format(msg, act, sp));
                            } else {
                                String msg =
                                        "Activity '%s' has been successfully failed since the corresponding runtime"
                                                + " manager did no longer execute it or did not respond at all.";
                                logger.info(String.format(msg, act));
                            }
                        }
                    } catch (ExecutionException ee) {
                        // may happen on major errors, such as internal ADEPT2 or database error.
                        // Activity will not be failed.
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg =
                                    "Got an exception when trying to %s activity '%s'. The activity may have"
                                            + " change the state in the meantime. It can be in a blocked state."
                                            + " Please check the exception for details.";
                            msg = String.format(msg, ((resetActivity) ? "reset" : "fail"), act);
                            logger.log(Level.WARNING, msg, ee.getCause());
                        }
                    } catch (InterruptedException ie) {
                        if (logger.isLoggable(Level.WARNING)) {
                            String msg = "Interrupted while waiting for the results of %s activities."
                                    + " Some activities may not be reset, some may.";
                            msg = String.format(msg, ((resetActivity) ? "resetting" : "failing"));
                            logger.log(Level.WARNING, msg, ie);
                        }
                        Thread.currentThread().interrupt(); // reset status
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears the shared runActive flag so that the next scheduled StartRun can claim a run.
     */
    protected static class ResetRunActive implements Runnable {

        private final AtomicBoolean runActive;

        public ResetRunActive(AtomicBoolean runActive) {
            this.runActive = runActive;
        }

        @Override
        public void run() {
            runActive.set(false);
        }
    }

    /**
     * Forces an unresponsive activity out of running state. If resetActivity is set, it resets the
     * activity to its previous savepoint; otherwise it aborts the activity. It returns the
     * savepoint from the reset, or null when the activity was aborted.
     */
    protected class FailActivity implements Callable<String> {

        protected final SessionToken session;

        protected final EBPInstanceReference ref;

        protected FailActivity(SessionToken session, EBPInstanceReference ref) {
            this.session = session;
            this.ref = ref;
        }

        @Override
        public String call() throws InvalidInstanceStateException, InvalidActivityStateException {
            String ret = null;
            String action = (resetActivity) ? "reset" : "fail";
            if (logger.isLoggable(Level.FINER)) {
                String msg = "Trying to forcely %s unresponding activity '%s' to previous savepoint.";
                logger.finer(String.format(msg, action, this.ref));
            }
            ActivityExecutionControl aec = service.getActivityExecutionControl();
            // If the reset is rejected because the instance is softly aborted, the activity is
            // aborted instead. Any other instance state error is rethrown and reaches
            // ProcessCheckResults as an ExecutionException.
            if (resetActivity) {
                try {
                    ret = aec.resetToPrevSavepoint(this.session, this.ref, true);
                } catch (InvalidInstanceStateException e) {
                    if (ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED == e.getInstanceExecutionStatus()) {
                        // reset is not possible since the instance is softly aborted
                        // -> force abort the activity in this case as well
                        aec.abortActivity(this.session, this.ref,
                                "ADEPT2:ExecutionManager:ActivityExecutionMonitor:AbortActivity", 40L, true, false);
                    } else {
                        throw e;
                    }
                }
            } else {
                aec.abortActivity(this.session, this.ref,
                        "ADEPT2:ExecutionManager:ActivityExecutionMonitor:AbortActivity", 40L, true, false);
            }
            if (logger.isLoggable(Level.FINE)) {
                String msg = "Successfully forcely %s unresponding activity '%s' to previous savepoint '%s'.";
                logger.fine(String.format(msg, action, this.ref, ret));
            }
            return ret;
        }
    }

    /**
     * Resolves the instance manager through the process manager on each call instead of caching
     * it. Both the run start and every checker go through here.
     */
    protected InstanceManager getInstanceManager() {
        return service.getProcessManager().getInstanceManager();
    }
}
