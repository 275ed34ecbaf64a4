/*
 * Turns scheduled absence and presence of agents into worklist changes, using a scheduler and two
 * maps of pending futures per agent. setAbsent schedules an AbsentExecutor at the period start, or
 * runs it at once when the start is not positive or less than five seconds ahead, and schedules a
 * PresentExecutor at the end when one is given; setPresent runs a PresentExecutor at once. On
 * absence, each item of the agent's worklist that no longer sits in any present non-special
 * worklist is locked, passed through the manager's substitution rule and stored back. On presence,
 * the agent's items are locked one by one and taken off every substitute worklist whose originator
 * set contains the agent. Pending futures of an agent are cancelled before any new schedule is
 * set.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItemIdComparator;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * This class adds and removes items upon the absent or present state of users. It also applies the substitution rule to items that would otherwise get stuck
 * in worklists of absent users.
 *
 */
class AvailabilityManager extends AbstractSubService<AbstractWorklistManager>
{
    /**
     * A delay of 1 second which is added to the scheduled absent and present executors.
     */
    private static final long DELAY_EPSILON = 1000;

    /**
     * Handles the scheduling.
     */
    protected final LoggingScheduledThreadPoolExecutor scheduler;

    /**
     * Holds the absent schedules by user. The schedules are executed at the beginning of the time period in which the user is absent.
     */
    protected final Map<QualifiedAgent, ScheduledFuture<?>> absentFutures;

    /**
     * Holds the present schedules by user. The schedules are executed at the end of the time period in which the user is absent.
     */
    protected final Map<QualifiedAgent, ScheduledFuture<?>> presentFutures;

    /**
     * The same manager passed to the superclass constructor, held here with its own type so its
     * substitution and removal operations can be called directly.
     */
    private final AbstractWorklistManager worklistManager;

    /**
     * Executes the absent state of absent time periods.
     *
     */
    private final class AbsentExecutor implements Runnable
    {
        /**
         * The agent whose absence period starts; also the key removed from absentFutures when the
         * task begins.
         */
        private final QualifiedAgent qualifiedAgent;

        public AbsentExecutor(QualifiedAgent qualifiedAgent)
        {
            super();
            this.qualifiedAgent = qualifiedAgent;
        }

        @Override
        public void run()
        {
            // The task drops its own future first, so a later cancelAbsentFuture for this agent no
            // longer finds it and cannot interrupt this run.
            absentFutures.remove(qualifiedAgent);
            // None of the three checked failures is rethrown; each is logged at warning level and
            // the task ends.
            try
            {
                applySubstitutionRule(qualifiedAgent);
            }
            catch (DataSourceException e)
            {
                logger.log(Level.WARNING, "Could not set agent Absent due to a DataSourceException!", e);
            }
            catch (LockException e)
            {
                logger.log(Level.WARNING, "Could not set agent Absent due to a LockException!", e);
            }
            catch (InvalidWorklistItemStateException e)
            {
                logger.log(Level.WARNING, "Could not set agent Absent due to an InvalidWorklistItemStateException!", e);
            }
        }

        private void applySubstitutionRule(QualifiedAgent qualifiedAgent) throws DataSourceException, LockException, InvalidWorklistItemStateException
        {
            // A missing worklist ID or a missing stored worklist both end in a warning only, with
            // no item changed.
            UUID worklistId = getWorklistManager().getWorklistID(qualifiedAgent);
            if (null != worklistId)
            {
                WorklistItemStorage wis = getWorklistItemStorage();
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
                if (null != worklist)
                {
                    // Iterates a read-only view; each chosen item is then fetched again under a
                    // lock, so the substitution rule works on the stored state rather than on this
                    // view.
                    for (InternalWorklistItem worklistItem : worklist.getWorklistItemsFlat(false))
                    {
                        // Items still held by a present, non-special worklist are skipped, since a
                        // present agent can still work on them.
                        if (isItemLonely(worklistItem))
                        {
                            // Each item gets a fresh session, and that same session locks, updates
                            // and unlocks it.
                            SessionToken itemSession = getWorklistManager().createSession();
                            worklistItem = wis.getAndLockInternalWorklistItem(itemSession, worklistItem.getID());
                            try
                            {
                                worklistManager.applySubstitutionRule(itemSession, worklistItem);
                                wis.updateInternalWorklistItem(itemSession, worklistItem);
                            }
                            finally
                            {
                                // Unlocking in finally keeps an exception from the rule or the
                                // update from leaving the item locked.
                                wis.unlockInternalWorklistItem(itemSession, worklistItem.getID());
                            }
                        }
                    }

                    // Clients of the absent agent's worklist are notified once after all items,
                    // even when no item was lonely.
                    getWorklistManager().asyncNotifyClientsAboutUpdate(worklist);
                }
                else if (logger.isLoggable(Level.WARNING))
                {
                    String msg = "Applying the substitution rule to all items of the worklist of agent '%s' failed since the agent has no worklist. "
                            + "Either the agent is not in the organisational model or has never been logged on.";
                    msg = String.format(msg, qualifiedAgent);
                    logger.warning(msg);
                }
            }
            else if (logger.isLoggable(Level.WARNING))
            {
                String msg = "Applying the substitution rule to all items of the worklist of agent '%s' failed since the agent has no worklist. Either the "
                        + "agent is not in the organisational model or has never been logged on.";
                msg = String.format(msg, qualifiedAgent);
                logger.warning(msg);
            }

        }

    }

    /**
     * Executes the present state of absent time periods.
     *
     */
    public final class PresentExecutor implements Runnable
    {
        private final QualifiedAgent qualifiedAgent;

        public PresentExecutor(QualifiedAgent qualifiedAgent)
        {
            super();
            this.qualifiedAgent = qualifiedAgent;
        }

        @Override
        public void run()
        {
            // The task removes its own future first, so the cancelPresentFuture in
            // removeItemsFromSubstitutes does not interrupt this running task.
            presentFutures.remove(qualifiedAgent);
            try
            {
                // This session is the parent of the child sessions used to read the worklist and
                // to lock items.
                SessionToken setPresentSession = getWorklistManager().createSession();
                removeItemsFromSubstitutes(setPresentSession, qualifiedAgent);
            }
            catch (DataSourceException e)
            {
                logger.log(Level.WARNING, "Could not set agent Absent due to a DataSourceException!", e);
            }
            catch (LockException e)
            {
                logger.log(Level.WARNING, "Could not set agent Absent due to a LockException!", e);
            }
        }

        private void removeItemsFromSubstitutes(SessionToken session, QualifiedAgent presentAgent) throws DataSourceException, LockException
        {
            // Cancel the other futures. The state of the start and end time of a period might be close together
            // and both Futures may already run.
            cancelAbsentFuture(presentAgent);
            cancelPresentFuture(presentAgent);

            // Remember locking problems and rethrow after all items have been processed.
            LockException lockExc = null;
            SessionToken getWlSession = getWorklistManager().createChildSession(session);
            UUID worklistId = getWorklistManager().getWorklistID(presentAgent);
            if (null != worklistId)
            {
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistId);
                if (null != worklist)
                {
                    List<InternalWorklistItem> items = worklist.getWorklistItemsFlat(false);
                    // Items are locked one at a time in the order the ID comparator gives, not in
                    // the worklist's own order.
                    Collections.sort(items, new WorklistItemIdComparator());

                    SessionToken getWliSession = getWorklistManager().createChildSession(getWlSession);
                    for (InternalWorklistItem item : items)
                    {
                        try
                        {
                            // The item is read again under lock, replacing the list entry, so the
                            // originator check sees its stored state.
                            item = getWorklistItemStorage().getAndLockInternalWorklistItem(getWliSession, item.getID());
                            try
                            {
                                // Copied into a TreeMap so the loop walks a separate map, in key
                                // order, while removeSubstitution changes the item's own one.
                                // Example: originators {W1:{A}, W2:{B}} with A becoming present
                                // drop only W1 and take the item off worklist W1; W2 stays.
                                SortedMap<UUID, Set<QualifiedAgent>> originators = new TreeMap<>(item.getSubstitutionOriginators());
                                for (Map.Entry<UUID, Set<QualifiedAgent>> originator : originators.entrySet())
                                {
                                    if (originator.getValue().contains(presentAgent))
                                    {
                                        item.removeSubstitution(originator.getKey());
                                        InternalWorklist<InternalWorklistItem> substWl = getWorklistStorage().getInternalWorklistReadonly(originator.getKey());
                                        if (null != substWl)
                                        {
                                            // The item leaves the substitute worklist only if that
                                            // worklist still exists; otherwise the substitution is
                                            // still removed from the item and a warning logged.
                                            worklistManager.removeItemFromWorklistInclGroupItem(getWliSession, item, substWl.getID());
                                            getWorklistManager().asyncNotifyClientsAboutUpdate(substWl);
                                        }
                                        else if (logger.isLoggable(Level.WARNING))
                                        {
                                            String msg = "Trying to remove item '%s' from substitutes. It should be on worklist '%s' but this does not exist "
                                                    + "any more. The corresponding agent of this worklist is not in the organisational model. Ignoring removal.";
                                            msg = String.format(msg, item, originator.getKey());
                                            logger.warning(msg);
                                        }
                                    }
                                }
                                // The item is written back even when no originator matched the
                                // agent.
                                getWorklistItemStorage().updateInternalWorklistItem(getWliSession, item);
                            }
                            finally
                            {
                                getWorklistItemStorage().unlockInternalWorklistItem(getWliSession, item.getID());
                            }
                        }
                        catch (LockException le)
                        {
                            if (logger.isLoggable(Level.WARNING))
                            {
                                String msg = "Could not lock worklist item '%s' to check for whether it should be removed from substituting worklists while setting"
                                        + " agent '%s' to present. The item will remain as substitution item in all substituting worklists.";
                                msg = String.format(msg, item.getID(), presentAgent);
                                logger.log(Level.WARNING, msg, le);
                            }
                            // A lock failure on one item does not stop the loop; only the last
                            // such exception is kept and rethrown after every item has been tried.
                            lockExc = le;
                        }
                    }
                }
                else if (logger.isLoggable(Level.WARNING))
                {
                    String msg = "Removing the items from substitution when setting agent '%s' present failed since the agent has no worklist. Either the agent "
                            + "is not in the organisational model or has never been logged on.";
                    msg = String.format(msg, qualifiedAgent);
                    logger.warning(msg);
                }
            }
            else if (logger.isLoggable(Level.WARNING))
            {
                String msg = "Removing the items from substitution when setting agent '%s' present failed since the agent has no worklist. Either the agent "
                        + "is not in the organisational model or has never been logged on.";
                msg = String.format(msg, qualifiedAgent);
                logger.warning(msg);
            }

            if (null != lockExc)
            {
                throw lockExc;
            }
        }

    }

    /**
     * Creates the availability manager which manages absent schedules.
     *
     * @param worklistManager
     *        the worklist manager the service belongs to
     * @param threadName
     *        the name of the scheduler thread
     */
    public AvailabilityManager(final AbstractWorklistManager worklistManager, String threadName)
    {
        super(worklistManager);

        this.worklistManager = worklistManager;
        // One scheduler built here serves both absent and present tasks for all agents.
        scheduler = ExecutorTools.createScheduledExecutor(1, threadName, logger, true);
        // Hashtable synchronizes each call, as the scheduler thread removes entries while callers
        // of setAbsent and setPresent put and cancel them.
        absentFutures = new Hashtable<>();
        presentFutures = new Hashtable<>();
    }

    /**
     * Checks whether the given item is lonely, i.e. does not have any remaining present worklist.
     *
     * @param workItem
     *        the item in question
     * @return true if the item does not have any present worklist. False otherwise.
     * @throws DataSourceException
     *         if the UUID {@link InternalWorklist} in the item store does not deliver valid values
     */
    public boolean isItemLonely(InternalWorklistItem workItem) throws DataSourceException
    {
        // Starts true, so an item with no worklist IDs, or only special or unknown ones, counts as
        // lonely. Example: IDs {special S, W1 absent, W2 present} give false once W2 is reached;
        // {S, W1 absent} give true.
        boolean lonely = true;
        for (UUID worklistID : workItem.getWorklistIDs())
        {
            if (!worklistManager.isSpecialWorklist(worklistID))
            {
                InternalWorklist<InternalWorklistItem> worklist = getWorklistStorage().getInternalWorklistReadonly(worklistID);
                if (null != worklist)
                {
                    if (worklist.isPresentNow())
                    {
                        lonely = false;
                        break;
                    }
                }
            }
        }
        return lonely;
    }

    private void cancelPresentFuture(QualifiedAgent qualifiedAgent)
    {
        // Remove and cancel in one step, so a second call finds nothing and does nothing;
        // cancel(true) also interrupts a task already running.
        ScheduledFuture<?> presentFuture = presentFutures.remove(qualifiedAgent);
        if (presentFuture != null)
        {
            presentFuture.cancel(true);
        }
    }

    /**
     * Cancel an absent schedule of the given user if there is one.
     *
     * @param qualifiedAgent
     *        the user whose absent schedule should be canceled
     */
    public void cancelAbsentFuture(QualifiedAgent qualifiedAgent)
    {
        ScheduledFuture<?> absentFuture = absentFutures.remove(qualifiedAgent);
        if (absentFuture != null)
        {
            absentFuture.cancel(true);
        }
    }

    /**
     * Execute a present schedule for the given user.
     *
     * @param session
     *        the session of the user
     * @param qualifiedAgent
     *        the user who gets present
     */
    public void setPresent(SessionToken session, QualifiedAgent qualifiedAgent)
    {
        // Pending absence and presence tasks are both cancelled before the present task runs, so
        // an older schedule cannot undo it later.
        cancelAbsentFuture(qualifiedAgent);
        cancelPresentFuture(qualifiedAgent);
        // Execute immediately!
        scheduler.execute(new PresentExecutor(qualifiedAgent), true);
    }

    /**
     * Schedules the absent state for a given user at the given time period.
     *
     * @param qualifiedAgent
     *        the agent to whom this applies
     * @param from
     *        the start time
     * @param until
     *        the end time
     */
    public void setAbsent(QualifiedAgent qualifiedAgent, long from, long until)
    {
        cancelAbsentFuture(qualifiedAgent);
        cancelPresentFuture(qualifiedAgent);
        // A start that is zero, negative or under five seconds ahead runs the absent task at once;
        // a later one is delayed by the remaining time plus DELAY_EPSILON. Example: a start 60000
        // ms ahead gives a delay of about 61000 ms.
        if (from > 0 && from >= System.currentTimeMillis() + 5000)
        {
            ScheduledFuture<?> absentFuture = scheduler.schedule(new AbsentExecutor(qualifiedAgent), from - System.currentTimeMillis() + DELAY_EPSILON,
                    TimeUnit.MILLISECONDS, true, false);
            absentFutures.put(qualifiedAgent, absentFuture);
        }
        else
        {
            scheduler.execute(new AbsentExecutor(qualifiedAgent), true);
        }

        // An until of 0 or less schedules no end, so the absence lasts until setPresent or a new
        // setAbsent cancels it.
        if (until > 0)
        {
            ScheduledFuture<?> presentFuture = scheduler.schedule(new PresentExecutor(qualifiedAgent), until - System.currentTimeMillis() + DELAY_EPSILON,
                    TimeUnit.MILLISECONDS, true, false);
            presentFutures.put(qualifiedAgent, presentFuture);
        }
    }

    protected AbstractWorklistManager getWorklistManager()
    {
        return worklistManager;
    }

    private WorklistStorage getWorklistStorage()
    {
        return getWorklistManager().getWorklistStorage();
    }

    private WorklistItemStorage getWorklistItemStorage()
    {
        return getWorklistManager().getWorklistItemStorage();
    }

    @Override
    public void shutdown(boolean forced)
    {
        // Running tasks are interrupted and queued ones dropped; the wait for termination is
        // capped at 10 seconds and a longer wait is only logged.
        this.scheduler.shutdownNow();
        try
        {
            if (!this.scheduler.awaitTermination(10000, TimeUnit.MILLISECONDS))
            {
                logger.warning("Scheduler didn't terminate in time.");
            }
        }
        catch (InterruptedException e)
        {
        }
    }

}
