/*
 * Keeps one agent's server-side worklist and records each add, change and remove of an item as an
 * entry in a bounded history, raising the inherited revision by one per entry. Clients call
 * getUpdates with the revision they last saw; the history since then is folded into one update
 * type per item, optionally through a filter. If the requested revision lies beyond the stored
 * history, a full update listing every current item as added is built instead. Mutating methods
 * hold the inherited write lock and getUpdates holds the read lock, so the item indexes, the
 * updates list and the revision change together. The class also hands out client worklist IDs,
 * keeps a registry of client worklists and holds absence dates with a substitution rule, and it
 * refuses Java serialization.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.common.changetracking.PropertyTracker;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.globals.WorklistConstants.Priority;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItemProperties;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Items are stored through the inherited indexes (itemIndex, groupItems, worklistItems); this
 * class adds the update history and the bookkeeping that getUpdates and the absence checks read.
 */
public class DefaultInternalWorklist extends DefaultWorklist<InternalWorklistItem> implements InternalWorklist<InternalWorklistItem>
{
    private static final long serialVersionUID = 1L;
    /**
     * Cap on the updates list. With 500 entries kept, a request more than 500 revisions behind the
     * current one cannot be answered from history and gets a full update.
     */
    private static final int MAX_UPDATE_HISTORY_SIZE = 500;

    // holding this map in memory all the time may be costly
    private final Map<Long, ClientWorklist> clientWorklists;

    /**
     * Start of absence in epoch milliseconds; -1 (set by setPresent) means no absence, which
     * isPresentNow checks through getAbsenceFromDate.
     */
    private long absentFrom;

    /**
     * End of absence in epoch milliseconds; isPresentNow treats 0 as an open end.
     */
    private long absentTo;

    private String substitutionRule;

    /**
     * Item ID to the group ID last recorded for that item, seeded in the constructors and kept in
     * step on add, update and remove; internalUpdateWorklistItem passes the stored value to
     * updateGroupOfItem to detect a group change.
     */
    protected final Map<UUID, UUID> itemGroups;

    /**
     * Counter behind getNextClientWorklistId; atomic so that concurrent callers never receive the
     * same ID.
     */
    private final AtomicLong nextClientWorklistID;

    /**
     * Ordered history of update entries, oldest first, written only under the write lock. The last
     * entry belongs to the current revision, so the entry at index size-k belongs to revision
     * revision-k+1.
     */
    final List<UpdateEntry> updates;

    /**
     * Used to build client items, revisions and update objects; transient because instances throw
     * on serialization anyway.
     */
    private transient final WorklistModelFactory worklistModelFactory;

    /**
     * One history record: the item reference and whether it was added, changed or removed at that
     * revision.
     */
    private static class UpdateEntry
    {
        public final InternalWorklistItem item;
        public final WorklistConstants.WorklistItemUpdateType state;

        UpdateEntry(InternalWorklistItem item, WorklistItemUpdateType state)
        {
            this.item = item;
            this.state = state;
        }

        @Override
        public String toString()
        {
            return item.getID() + " => " + state;
        }
    }

    /**
     * Starts with an empty history, so until new entries arrive any request for a revision below
     * the given one falls through to a full update; itemGroups is seeded from the initial items.
     */
    public DefaultInternalWorklist(WorklistModelFactory worklistModelFactory, UUID worklistID, long nextClientWorklistId, QualifiedAgent agent,
            long revision, List<InternalWorklistItem> worklistItems, String substitutionRule, long absenceFrom, long absenceTo,
            Map<String, String> userAttributes)
    {
        super(worklistID, agent, worklistItems, System.currentTimeMillis(), revision, userAttributes);

        this.worklistModelFactory = worklistModelFactory;
        this.clientWorklists = Collections.synchronizedMap(new HashMap<Long, ClientWorklist>());
        this.nextClientWorklistID = new AtomicLong(nextClientWorklistId);
        this.itemGroups = new HashMap<>(worklistItems.size());
        for (InternalWorklistItem item : worklistItems)
        {
            this.itemGroups.put(item.getID(), item.getGroupId());
        }

        this.substitutionRule = substitutionRule;
        this.absentFrom = absenceFrom;
        this.absentTo = absenceTo;

        // internal worklists build their update lists from the modification (add, change, remove) of individual items
        this.updates = new ArrayList<>();
    }

    /**
     * Same as the first constructor, but begins with a copy of the given client worklist map, so
     * later changes to the caller's map do not reach this worklist.
     */
    public DefaultInternalWorklist(WorklistModelFactory worklistModelFactory, UUID worklistID, long nextClientWorklistId, QualifiedAgent agent,
            long revision, List<InternalWorklistItem> worklistItems, String substitutionRule, long absenceFrom, long absenceTo,
            Map<String, String> userAttributes, Map<Long, ClientWorklist> clientWorklists)
    {
        super(worklistID, agent, worklistItems, System.currentTimeMillis(), revision, userAttributes);

        this.worklistModelFactory = worklistModelFactory;
        this.clientWorklists = Collections.synchronizedMap(new HashMap<>(clientWorklists));
        this.nextClientWorklistID = new AtomicLong(nextClientWorklistId);
        this.itemGroups = new HashMap<>(worklistItems.size());
        for (InternalWorklistItem item : worklistItems)
        {
            this.itemGroups.put(item.getID(), item.getGroupId());
        }

        this.substitutionRule = substitutionRule;
        this.absentFrom = absenceFrom;
        this.absentTo = absenceTo;

        // internal worklists build their update lists from the modification (add, change, remove) of individual items
        this.updates = new ArrayList<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addWorklistItem(InternalWorklistItem item)
    {
        // True means the item was newly added; false means it was already present and was updated
        // instead.
        boolean ret = true;
        this.updateLock.writeLock().lock();
        try
        {
            UUID itemId = item.getID();
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "Adding worklist item %s ('%s', '%s') to worklist '%s'.";
                logger.fine(String.format(msg, itemId, item.getTitle(), item.getProcessInstanceName(), getID()));
            }
            // An existing ID turns the add into an update, so adding the same item twice records a
            // CHANGED entry at most, never a second ADDED.
            if (itemIndex.containsKey(itemId))
            {
                // update the item and merge its groups, if not to be suppressed
                ret = false;

                if (logger.isLoggable(Level.FINE))
                {
                    String msg = "Tried to add worklist item (%s) to worklist '%s' which was already in the worklist. Updating item instead!";
                    logger.fine(String.format(msg, itemId, getID()));
                }

                // Method 1: Just update the item
                internalUpdateWorklistItem(item);

                // Items about to be suppressed are updated but not put into a group list.
                if (!item.isAboutToBeSuppressed())
                {
                    // add the item to the groups it provides
                    UUID groupId = item.getGroupId();
                    // The item is only appended to a group list that already exists in groupItems;
                    // no new group is created here, and the contains check keeps the list free of
                    // duplicates.
                    if (null != groupId && groupItems.containsKey(groupId))
                    {
                        List<InternalWorklistItem> group = groupItems.get(groupId);
                        if (!group.contains(item))
                        {
                            group.add(item);
                        }
                    }
                }
            }
            else
            {
                // A new item that is about to be suppressed is not added and leaves no history
                // entry.
                internalAddWorklistItem(item);
            }
        }
        finally
        {
            this.updateLock.writeLock().unlock();
        }
        return ret;
    }

    private void internalAddWorklistItem(InternalWorklistItem item)
    {
        if (!item.isAboutToBeSuppressed())
        {
            addItemInclIndexes(item, WorklistItemUpdateType.ADDED);
            itemGroups.put(item.getID(), item.getGroupId());
            doUpdate(new UpdateEntry(item, WorklistConstants.WorklistItemUpdateType.ADDED));
        }
    }

    @Override
    public void updateWorklistItem(InternalWorklistItem item)
    {
        this.updateLock.writeLock().lock();
        try
        {
            UUID itemId = item.getID();
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "Updating worklist item '%s' ('%s', '%s') in worklist '%s'";
                logger.fine(String.format(msg, itemId, item.getTitle(), item.getProcessInstanceName(), getID()));
            }
            // An unknown item is added instead of rejected, so callers need not know whether the
            // item is already present.
            if (itemIndex.containsKey(itemId))
            {
                internalUpdateWorklistItem(item);
            }
            else
            {
                // intentionally add instead of throwing an exception
                if (logger.isLoggable(Level.FINE))
                {
                    String msg = "Tried to update worklist item %s which didn't exists in the worklist %s. Adding the item instead!";
                    logger.fine(String.format(msg, itemId, getID()));
                }
                internalAddWorklistItem(item);
            }
        }
        finally
        {
            this.updateLock.writeLock().unlock();
        }
    }

    /**
     * Records a CHANGED entry unless the only tracked change is the item's worklist reference.
     * Both callers hold the write lock.
     */
    private void internalUpdateWorklistItem(InternalWorklistItem item)
    {
        // check if general item properties have changed or just the reference to the worklist has changed
        boolean changed = true;
        // Items that do not track properties always count as changed. For trackers, an empty set
        // or a set holding only WORKLIST gives false: with {WORKLIST} size is 1 and contains is
        // true, so changed is false; with {WORKLIST, TITLE} size is 2, so changed is true.
        if (item instanceof PropertyTracker)
        {
            Set<ChangedProperty<? extends Serializable>> properties = ((PropertyTracker)item).getChangedProperties(false);
            changed = (properties.size() > 1) ||
                    (properties.size() == 1 && !properties.contains(InternalWorklistItemProperties.WORKLIST));
        }

        // keep the group mapping up to date
        if (updateGroupOfItem(item, itemGroups.get(item.getID())))
        {
            itemGroups.put(item.getID(), item.getGroupId());
        }

        // Boolean.valueOf gives true only for the text "true" in any case; a missing attribute
        // gives false.
        if (changed ||
            // the item may also be explicitly marked as changed via a user attribute
            Boolean.valueOf(item.getUserAttributeValue("arflow.WorklistItemChanged")))
        {
            doUpdate(new UpdateEntry(item, WorklistConstants.WorklistItemUpdateType.CHANGED));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeWorklistItem(InternalWorklistItem item)
    {
        this.updateLock.writeLock().lock();
        try
        {
            // getFirst() of the result tells whether the item was present; only then are its group
            // mapping dropped and a REMOVED entry recorded, so removing an absent item leaves the
            // revision unchanged.
            if (removeItemInclIndexes(item, WorklistItemUpdateType.REMOVED).getFirst())
            {
                itemGroups.remove(item.getID());
                doUpdate(new UpdateEntry(item, WorklistConstants.WorklistItemUpdateType.REMOVED));
            }
            // only log missing items which are not about to be suppressed
            else if (!item.isAboutToBeSuppressed() && logger.isLoggable(Level.FINE))
            {
                String msg = "Tried to remove worklist item (%s) from worklist '%s' which did not contain the item!";
                logger.fine(String.format(msg, item.getID(), getID()));
            }
        }
        finally
        {
            this.updateLock.writeLock().unlock();
        }
    }

    /**
     * Single point where the revision grows: each call appends exactly one entry and raises the
     * revision by one, keeping the index-to-revision mapping of the updates list. Takes the write
     * lock itself as well.
     */
    protected void doUpdate(UpdateEntry updateEntry)
    {
        this.updateLock.writeLock().lock();
        try
        {
            this.updates.add(updateEntry);
            this.revision++;

            if (logger.isLoggable(Level.FINEST))
            {
                logger.finest(String.format("Adding Update (%s) as revision %d in update position %d to worklist %s",
                        updateEntry, this.revision, this.updates.size() - 1, getID()));
            }

            // remove the oldest update from the updates list, if the history size is reached
            // this can lead to loss of update notifications and lead to creating a full worklist update
            if (this.updates.size() > MAX_UPDATE_HISTORY_SIZE)
            {
                DefaultInternalWorklist.UpdateEntry removed = this.updates.remove(0);

                if (logger.isLoggable(Level.FINEST))
                {
                    logger.finest(String.format("Removed Update entry (%s) from Worklist %s because Max History Size has been reached",
                            removed, getID()));
                }
            }

        }
        finally
        {
            this.updateLock.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorklistUpdate getUpdates(long sinceRevision, Filter worklistFilter)
    {
        this.updateLock.readLock().lock();

        WorklistRevision wlRev = getRevision();
        if (logger.isLoggable(Level.FINER))
        {
            String msg = "Requested update for internal worklist '%1$s' from revision %2$,d (current revision %3$,d, init date: %4$tY-%4$tm-%4$td %4$tH:%4$tM:%4$tS.%4$tL).";
            msg = String.format(msg, getID(), sinceRevision, wlRev.getUpdateCount(), wlRev.getInitialisationDate());
            logger.finer(msg);
        }

        try
        {
            WorklistUpdate result = null;

            // The throw happens inside the try block, so the finally clause still releases the
            // read lock.
            if (this.revision < sinceRevision)
            {
                throw new IllegalArgumentException("Since Revision cannot be bigger than the current Revision");
            }

            // No revisions have passed; the update carries no items, NORMAL priority and an empty
            // attribute map.
            if (this.revision == sinceRevision)
            {
                if (logger.isLoggable(Level.FINER))
                {
                    logger.finer(String.format("Creating empty update for worklist '%s'", getID()));
                }
                result = worklistModelFactory.createWorklistUpdate(getID(), wlRev, this.revision, Priority.NORMAL.getPriority(),
                        new HashMap<ClientWorklistItem, WorklistConstants.WorklistItemUpdateType>(),
                        new HashMap<String, String>());
            }
            else if (this.revision - sinceRevision <= this.updates.size())
            {
                // Index of the first entry after sinceRevision. Example: revision 120, 500 entries
                // stored and sinceRevision 100 give 20 entries to replay, so start = 500 - 20 =
                // 480.
                int start = this.updates.size() - (int)(this.revision - sinceRevision);
                if (logger.isLoggable(Level.FINER))
                {
                    String msg = "Creating update from revision %1$,d (init date: %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS.%2$tL) to %3$,d of worklist %4$s, using update entries %5$,d to %6$,d.";
                    msg = String.format(msg, sinceRevision, wlRev.getInitialisationDate(), wlRev.getUpdateCount(), getID(), start, this.updates.size());
                    logger.finer(msg);
                }

                // Collects one update type per item over the replayed range; it is set to null
                // further down when the filtered view cannot be settled, which selects the full
                // update.
                Map<InternalWorklistItem, WorklistItemUpdateType> rawItemUpdates = new HashMap<>();

                if (worklistFilter == null)
                {
                    // Simply Iterate over all Updates and apply the changes
                    for (int i = start; i < this.updates.size(); i++)
                    {
                        UpdateEntry entry = this.updates.get(i);

                        if (logger.isLoggable(Level.FINEST))
                        {
                            logger.finest(String.format("Processing Update (%s) (Worklist %s)", entry, getID()));
                        }

                        // remove takes the item's earlier type out of the map; each branch below
                        // puts back the combined type, so a branch that puts nothing leaves the
                        // item out of the result.
                        WorklistItemUpdateType oldState = rawItemUpdates.remove(entry.item);
                        if (oldState != null)
                        {
                            // Added + Changed(Update) -> Added
                            if (oldState == WorklistItemUpdateType.ADDED && entry.state == WorklistItemUpdateType.CHANGED)
                            {
                                rawItemUpdates.put(entry.item, WorklistItemUpdateType.ADDED);
                            }
                            // Added + Removed -> Nothing (remove from list)
                            else if (oldState == WorklistItemUpdateType.ADDED && entry.state == WorklistItemUpdateType.REMOVED)
                            {
                                // An item added and removed within the range never reached the
                                // client, so nothing is reported; its earlier entry was already
                                // taken out by remove.
                                continue;
                            }
                            // Changed(Update) + Changed(Update) -> Changed(Update)
                            else if (oldState == WorklistItemUpdateType.CHANGED && entry.state == WorklistItemUpdateType.CHANGED)
                            {
                                rawItemUpdates.put(entry.item, WorklistItemUpdateType.CHANGED);
                            }
                            // Changed(Update) + Removed -> Removed
                            else if (oldState == WorklistItemUpdateType.CHANGED && entry.state == WorklistItemUpdateType.REMOVED)
                            {
                                rawItemUpdates.put(entry.item, WorklistItemUpdateType.REMOVED);
                            }
                            // Removed + Added -> Changed
                            else if (oldState == WorklistItemUpdateType.REMOVED && entry.state == WorklistItemUpdateType.ADDED)
                            {
                                // The client saw the item before it was removed, so removing and
                                // adding it again in the same range reaches the client as a
                                // change.
                                rawItemUpdates.put(entry.item, WorklistItemUpdateType.CHANGED);
                            }
                            // Unknown
                            else
                            {
                                // Covers pairs such as ADDED then ADDED or CHANGED then ADDED; the
                                // item's earlier type was already removed above and is not put
                                // back.
                                logger.severe(String.format(
                                        "Unexpected combination of Worklist Item Update States: %s -> %s. Omitting last Change! (Worklist %s)",
                                        oldState, entry.state, getID()));
                            }
                        }
                        else
                        {
                            rawItemUpdates.put(entry.item, entry.state);
                        }
                    }
                }
                else
                {
                    // Filtered path. An item may enter or leave the filtered view without being
                    // added or removed, so each item's type is chosen by comparing whether it
                    // matches now with whether it matched at the client's revision.
                    Map<InternalWorklistItem, Boolean> visibleNows = new HashMap<>();

                    int i = this.updates.size() - 1;
                    // iterate backwards through the list to look up the item's latest state marked in updates
                    for (; i >= start; i--)
                    {
                        UpdateEntry entry = this.updates.get(i);

                        if (!visibleNows.containsKey(entry.item))
                        {
                            if (entry.state == WorklistItemUpdateType.REMOVED)
                            {
                                visibleNows.put(entry.item, Boolean.FALSE);
                            }
                            else
                            {
                                ClientWorklistItem cwi = InternalClientWorklistItemProxy.create(entry.item, this.worklistID);
                                visibleNows.put(entry.item, worklistFilter.matches(cwi));
                            }
                        }
                    }

                    // i == start - 1
                    for (; i >= 0; i--)
                    {
                        UpdateEntry entry = this.updates.get(i);
                        boolean visibleThen;
                        if (visibleNows.containsKey(entry.item)) // then visibleNow is available
                        {
                            if (entry.state == WorklistItemUpdateType.REMOVED)
                            {
                                visibleThen = false;
                            }
                            else
                            {
                                ClientWorklistItem cwi = InternalClientWorklistItemProxy.create(entry.item, this.worklistID);
                                visibleThen = worklistFilter.matches(cwi);
                            }

                            boolean visibleNow = visibleNows.remove(entry.item);
                            // Example: an item last CHANGED at index 490 and matching the filter,
                            // whose latest entry before start was an ADDED that did not match, has
                            // visibleNow true and visibleThen false, so it reaches the client as
                            // ADDED.
                            if (visibleNow) // then item has to appear in the update
                            {
                                if (visibleThen) // item has already been present in the client's list
                                {
                                    rawItemUpdates.put(entry.item, WorklistItemUpdateType.CHANGED);
                                }
                                else // item is not yet in the client's list
                                {
                                    rawItemUpdates.put(entry.item, WorklistItemUpdateType.ADDED);
                                }
                            }
                            else if (visibleThen) // item has already been present in the client's list, but not anymore
                            {
                                rawItemUpdates.put(entry.item, WorklistItemUpdateType.REMOVED);
                            }
                            else // not visible now, and not visible then => skip this item
                            {
                                // thus, nothing to remember in visibleNows and just continue
                            }
                        }
                    }

                    // there are items whose state before the requested revision is unknown
                    if (0 < visibleNows.size())
                    {
                        for (i = this.updates.size() - 1; i >= start; i--)
                        {
                            UpdateEntry entry = this.updates.get(i);
                            if (visibleNows.containsKey(entry.item))
                            {
                                if (visibleNows.remove(entry.item))
                                {
                                    // visible now, unknown whether it has been visible before
                                    rawItemUpdates.put(entry.item, WorklistItemUpdateType.ADDED_OR_CHANGED);
                                }
                                else
                                {
                                    rawItemUpdates.put(entry.item, WorklistItemUpdateType.REMOVED_OR_NOTHING);
                                }
                            }
                        }
                    }

                    // there are items whose update type still cannot be determined
                    if (0 < visibleNows.size())
                    {
                        // out of sync items
                        rawItemUpdates = null;

                        // just pick one, formatString needn't be too long
                        InternalWorklistItem problem = visibleNows.keySet().iterator().next();
                        if (logger.isLoggable(Level.WARNING))
                        {
                            String msg = "Found %1$,d item(s) (e.g. '%2$s') of which the update type cannot be determined for worklist '%3$s' and update %4$,d (init date: %5$tY-%5$tm-%5$td %5$tH:%5$tM:%5$tS.%5$tL) to %6$,d. Creating and using a full update.";
                            msg = String.format(msg, visibleNows.size(), problem.getID(), getID(), sinceRevision, wlRev.getInitialisationDate(),
                                    wlRev.getUpdateCount());
                            logger.warning(msg);
                        }
                    }
                }

                // apply latest changes to the raw item updates and create an update object, given the raw item updates could be updated
                if (rawItemUpdates != null)
                {
                    Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates = new HashMap<>();
                    // A non-empty worklist starts at Integer.MIN_VALUE so the highest priority
                    // among the updated items wins; an empty worklist starts at NORMAL. If the
                    // worklist has items but none are in this update, MIN_VALUE is passed on.
                    int maxPriority = (this.worklistItems.size() > 0 ? Integer.MIN_VALUE : Priority.NORMAL.getPriority());
                    for (Entry<InternalWorklistItem, WorklistItemUpdateType> mapEntry : rawItemUpdates.entrySet())
                    {
                        ClientWorklistItem clientWorklistItem = createClientWorklistItem(mapEntry.getKey());
                        itemUpdates.put(clientWorklistItem, mapEntry.getValue());
                        maxPriority = Math.max(maxPriority, clientWorklistItem.getPriority());
                    }
                    // do not send a group mapping here as it can already be accessed by all items transferred via the update objects
                    wlRev = worklistModelFactory.createWorklistRevision(wlRev.getInitialisationDate(), sinceRevision);
                    result = worklistModelFactory.createWorklistUpdate(getID(), wlRev, this.revision, maxPriority, itemUpdates, null);
                }
            }

            // if above non-full-update approach could not be used (mostly if inconsistent wlRevisions or too old request for internal worklist)
            if (result == null)
            {
                // Create a full update

                if (logger.isLoggable(Level.FINER))
                {
                    String msg = "Creating full update for worklist %1$s (requested update from %2$,d (init date: %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS.%3$tL) to %4$,d).";
                    msg = String.format(msg, getID(), sinceRevision, wlRev.getInitialisationDate(), this.revision);
                    logger.finer(msg);
                }

                Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates = new HashMap<>();
                int maxPriority = (this.worklistItems.size() > 0 ? Integer.MIN_VALUE : Priority.NORMAL.getPriority());
                for (InternalWorklistItem item : this.worklistItems)
                {
                    ClientWorklistItem cwi;

                    // The proxy is built only when a filter exists; without one every current item
                    // is included.
                    if (worklistFilter != null)
                    {
                        cwi = InternalClientWorklistItemProxy.create(item, this.worklistID);
                    }
                    else
                    {
                        cwi = null;
                    }

                    if (worklistFilter == null || worklistFilter.matches(cwi))
                    {
                        ClientWorklistItem clientWorklistItem = createClientWorklistItem(item);
                        itemUpdates.put(clientWorklistItem, WorklistItemUpdateType.ADDED);
                        maxPriority = Math.max(maxPriority, clientWorklistItem.getPriority());
                    }
                }

                // do not send a group mapping here as it can already be accessed by all items transferred via the update objects
                wlRev = worklistModelFactory.createWorklistRevision(wlRev.getInitialisationDate(), 0);
                result = worklistModelFactory.createWorklistUpdate(getID(), wlRev, this.revision, maxPriority, itemUpdates, null);
            }

            if (logger.isLoggable(Level.FINEST))
            {
                String msg = "Returning worklist update for '%1$s' from revision '%2$s' to %3$,d: %4$s";
                msg = String.format(msg, getID(), wlRev, this.revision, result.toString());
                logger.finest(msg);
            }
            return result;
        }
        finally
        {
            this.updateLock.readLock().unlock();
        }
    }

    protected ClientWorklistItem createClientWorklistItem(InternalWorklistItem item)
    {
        // The settings and substitution-from set are read for this worklist's ID, so one internal
        // item can appear with different settings in different worklists.
        IndividualWorklistItemSettings settings = item.getIndividualWorklistItemSettings(getID());
        Set<QualifiedAgent> substitutionFrom = item.getSubstitutionFrom(getID());
        return this.worklistModelFactory.createClientWorklistItem(getID(), item, settings, substitutionFrom);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateIndividualSettings(ClientWorklistItem clientWorklistItem)
    {
        this.updateLock.writeLock().lock();
        try
        {
            String msg = "Updating settings of client worklist item (%s) from worklist '%s'.";
            if (logger.isLoggable(Level.FINE))
            {
                logger.fine(String.format(msg, clientWorklistItem.getID(), getID()));
            }

            // Settings changes are reported as a CHANGED entry for the internal item, so clients
            // receive them through the normal getUpdates path; the item itself is not modified
            // here.
            if (itemIndex.containsKey(clientWorklistItem.getID()))
            {
                InternalWorklistItem item = itemIndex.get(clientWorklistItem.getID());
                doUpdate(new UpdateEntry(item, WorklistConstants.WorklistItemUpdateType.CHANGED));
            }
            else
            {
                // An item removed in the meantime cannot be reported, so the update is only
                // logged; no history entry is written and the revision stays the same.
                msg = "Client worklist item '%1$s' in worklist '%2$s' has been updated but the worklist no longer contains the corresponding internal worklist item. Dropping Update!";
                logger.warning(String.format(msg, clientWorklistItem.getID(), clientWorklistItem.getWorklistID()));
            }
        }
        finally
        {
            this.updateLock.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getNextClientWorklistId()
    {
        // Consumes an ID: with the counter at 7 this returns 7 and leaves 8 for the next caller.
        return getNextClientWorklistId(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getNextClientWorklistId(boolean inc)
    {
        long ret;

        // With inc false the current value is only read, so the next consuming call returns the
        // same number.
        if (inc)
        {
            ret = this.nextClientWorklistID.getAndIncrement();
        }
        else
        {
            ret = this.nextClientWorklistID.get();
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUpdateableClientWorklist(ClientWorklist clientWorklist)
    {
        // Registering a second client worklist with the same ID replaces the first.
        synchronized (this.clientWorklists)
        {
            this.clientWorklists.put(clientWorklist.getClientWorklistId(), clientWorklist);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Long, ClientWorklist> getUpdateableClientWorklists()
    {
        synchronized (this.clientWorklists)
        {
            // Returns a copy taken under the map's lock, so callers can iterate it while other
            // threads register or remove client worklists.
            return new HashMap<>(this.clientWorklists);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeUpdateableClientWorklist(ClientWorklist clientWorklist)
    {
        synchronized (this.clientWorklists)
        {
            this.clientWorklists.remove(clientWorklist.getClientWorklistId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeUpdateableClientWorklist(long clientWorklistId)
    {
        synchronized (this.clientWorklists)
        {
            this.clientWorklists.remove(clientWorklistId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubstitutionRule()
    {
        return this.substitutionRule;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAbsent(long from, long to, String substitutionRule)
    {
        // Both dates are checked before any field is written.
        ArgChecks.notNegative(from, "from");
        ArgChecks.notNegative(to, "to");

        this.absentFrom = from;
        this.absentTo = to;

        // A substitution rule without a value is stored as null; a valued rule replaces the old
        // one.
        if (StringTools.hasValue(substitutionRule))
        {
            this.substitutionRule = substitutionRule;
        }
        else
        {
            this.substitutionRule = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPresent()
    {
        // -1 in absentFrom is what isPresentNow reads as "not absent".
        this.absentFrom = -1L;
        this.absentTo = -1L;
        this.substitutionRule = "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAbsenceFromDate()
    {
        return this.absentFrom;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAbsenceToDate()
    {
        return this.absentTo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPresentNow()
    {
        boolean present;

        // A negative start date means no absence is recorded.
        if (getAbsenceFromDate() >= 0)
        {
            long from = getAbsenceFromDate();
            long to = getAbsenceToDate();

            // An end date of 0 means the absence has no end. Example: from 1000 and to 0 give to =
            // Long.MAX_VALUE, so the agent counts as present only while the current time is below
            // 1000.
            if (to == 0)
            {
                to = Long.MAX_VALUE;
            }

            long currentTime = System.currentTimeMillis();

            // Both bounds are inclusive for absence: the agent is absent at exactly from and at
            // exactly to.
            present = (currentTime < from || currentTime > to);
        }
        else
        {
            present = true;
        }

        return present;
    }

    /**
     * Delegates to the superclass; this override compares none of the fields declared in this
     * class itself.
     */
    @Override
    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    /**
     * Prevent serialisation
     *
     * @param out
     * @throws NotSerializableException
     */
    private void writeObject(ObjectOutputStream out) throws NotSerializableException
    {
        throw new NotSerializableException(this.getClass().getName());
    }

    /**
     * Prevent de-serialisation
     *
     * @param in
     * @throws NotSerializableException
     */
    private void readObject(ObjectInputStream in) throws NotSerializableException
    {
        throw new NotSerializableException(this.getClass().getName());
    }

}
