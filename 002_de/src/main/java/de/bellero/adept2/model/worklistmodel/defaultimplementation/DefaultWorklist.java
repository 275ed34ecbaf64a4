/*
 * Keeps one agent's worklist items in several views that change together under a read-write lock.
 * The views are the full ordered item list, an index by item ID, a map from group ID to its
 * grouping item, a map from group ID to its member items, and a displayed list. The displayed list
 * hides group members while groups are aggregated and hides grouping items otherwise. Public
 * getters take the read lock and hand out list copies, and setAggregateGroups rebuilds the
 * displayed list under the write lock. The protected add, update and remove helpers keep every
 * view in step, and serialisation rebuilds the transient state and any index that is missing.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.GroupActivityReference;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic over the item type so subclasses can store richer worklist items. Two kinds of item
 * matter here: grouping items, which carry a GroupActivityReference that names a group, and group
 * items, whose own group ID is non-null.
 */
public class DefaultWorklist<T extends WorklistItem> extends SerialisableUserAttributeContainer implements Worklist<T>
{
    private static final long serialVersionUID = -3891656474867801419L;

    /**
     * Transient, so deserialisation leaves it null and readObject must create it again before
     * anything logs.
     */
    protected transient Logger logger = LoggerTools.getLogger(this);

    protected UUID worklistID;

    protected QualifiedAgent agent;

    /**
     * Master list in insertion order, holding grouping items and group items alike. Every other
     * view can be rebuilt from it with createItemIndex, readGroups and the two filter methods.
     */
    protected List<T> worklistItems;

    /**
     * Index of the worklist items by their ID.
     */
    protected Map<UUID, T> itemIndex;

    /**
     * Index that maps group IDs to the corresponding grouping items.
     */
    protected Map<UUID, T> groupingItems;

    /**
     * Separate index for items that belong to a group.
     * Maps each group ID to the items of the group.
     */
    protected Map<UUID, List<T>> groupItems;

    /**
     * Transient and never written; readObject always rebuilds it from worklistItems according to
     * aggregateGroups. Its order follows worklistItems because both the filters and
     * addItemInclIndexes keep relative order.
     */
    protected transient List<T> displayedItems;

    /**
     * When true, group items are hidden and only grouping items stand for their groups. When
     * false, grouping items are hidden and members appear flat. It starts as false.
     */
    protected boolean aggregateGroups;

    /**
     * Transient, so readObject builds a fresh lock; the constructors each create one as well.
     */
    protected transient ReentrantReadWriteLock updateLock;

    /**
     * Returned together with initDate as one DefaultWorklistRevision, read under the lock so the
     * pair stays consistent.
     */
    protected long revision;

    protected long initDate;

    /**
     * Collects problem messages from updateItemInclIndexes, but only when the current thread has
     * put a list into it. Without that list the messages go only to the logger.
     */
    protected transient ThreadLocal<List<String>> updProblems;


    /**
     * Sets up the lock and the thread-local but leaves every collection null, and it does not pass
     * user attributes to the superclass.
     */
    DefaultWorklist()
    {
        updateLock = new ReentrantReadWriteLock();
        initDate = 0;
        updProblems = new ThreadLocal<List<String>>();
    }

    /**
     * Takes a copy of the given items and builds every index from that one list. aggregateGroups
     * is still false here, so the displayed list starts flat with grouping items removed.
     */
    protected DefaultWorklist(UUID worklistID, QualifiedAgent agent, List<T> worklistItems, long initDate,
            long revision, Map<String, String> userAttributes)
    {
        super(userAttributes);
        this.worklistID = worklistID;
        this.agent = agent;
        updateLock = new ReentrantReadWriteLock();
        updProblems = new ThreadLocal<List<String>>();

        // Copied so later changes to the caller's list do not reach this worklist. The indexes
        // below read the caller's list, which holds the same elements.
        this.worklistItems = new ArrayList<>(worklistItems);
        itemIndex = createItemIndex(worklistItems);
        Pair<Map<UUID, T>, Map<UUID, List<T>>> pair = readGroups(worklistItems);
        groupingItems = pair.getFirst();
        groupItems = pair.getSecond();
        displayedItems = removeGroupingItems(worklistItems);
        this.revision = revision;
        this.initDate = initDate;
    }

    /**
     * Maps each item's ID to the item. If two items share an ID, the later one in the list
     * replaces the earlier one. An empty list gives an empty map.
     */
    protected Map<UUID, T> createItemIndex(List<T> items)
    {
        Map<UUID, T> ret = new HashMap<>(items.size());

        for (T item : items)
            ret.put(item.getID(), item);

        return ret;
    }

    @Override
    public UUID getID()
    {
        return worklistID;
    }

    @Override
    public QualifiedAgent getAgent()
    {
        return agent;
    }

    /**
     * Builds a new revision object on every call, so later updates do not change a value a caller
     * already holds.
     */
    @Override
    public WorklistRevision getRevision()
    {
        updateLock.readLock().lock();

        try {
            return new DefaultWorklistRevision(initDate, revision);
        } finally {
            updateLock.readLock().unlock();
        }
    }

    /**
     * Looks the ID up in itemIndex, so grouping items and hidden items are found too. Returns null
     * for an unknown ID.
     */
    @Override
    public T getWorklistItem(UUID itemID)
    {
        updateLock.readLock().lock();

        try {
            return itemIndex.get(itemID);
        } finally {
            updateLock.readLock().unlock();
        }
    }

    @Override
    public T getGroupingWorklistItem(UUID groupId)
    {
        updateLock.readLock().lock();

        try {
            return groupingItems.get(groupId);
        } finally {
            updateLock.readLock().unlock();
        }
    }

    /**
     * Returns a copy, so callers can iterate it after the read lock is released without seeing
     * concurrent changes.
     */
    @Override
    public List<T> getWorklistItems()
    {
        updateLock.readLock().lock();

        try {
            return new ArrayList<>(displayedItems);
        } finally {
            updateLock.readLock().unlock();
        }
    }

    /**
     * Returns null when the group ID has no list, and a copy of the member list otherwise. A group
     * with a grouping item but no members yet may have an empty list, depending on how it was
     * indexed.
     */
    @Override
    public List<T> getWorklistItemGroup(UUID groupId)
    {
        updateLock.readLock().lock();

        try {
            List<T> ret = groupItems.get(groupId);
            if (null != ret)
                ret = new ArrayList<>(ret);
            return ret;
        } finally {
            updateLock.readLock().unlock();
        }
    }

    @Override
    public boolean getAggregateGroups()
    {
        updateLock.readLock().lock();

        try {
            return aggregateGroups;
        } finally {
            updateLock.readLock().unlock();
        }
    }

    /**
     * Does nothing when the flag is unchanged. On a change, the displayed list is rebuilt from
     * worklistItems, not edited in place, so it also comes back in line with the master list.
     */
    @Override
    public void setAggregateGroups(boolean aggregate)
    {
        updateLock.writeLock().lock();

        try {
            if (aggregateGroups != aggregate)
            {
                aggregateGroups = aggregate;

                if (aggregate)
                {
                    displayedItems = removeGroupItems(worklistItems);

                    if (logger.isLoggable(Level.FINEST))
                    {
                        String msg = "Aggregating groups by removing group items from worklist %s. ";
                        msg += "Resulting displayed worklist: %s";
                        msg = String.format(msg, getID(), displayedItems);
                        logger.finest(msg);
                    }
                }
                else
                {
                    displayedItems = removeGroupingItems(worklistItems);

                    if (logger.isLoggable(Level.FINEST))
                    {
                        String msg = "Flattening groups by removing grouping items from worklist %s. ";
                        msg += "Resulting displayed worklist: %s";
                        msg = String.format(msg, getID(), displayedItems);
                        logger.finest(msg);
                    }
                }
            }
        } finally {
            updateLock.writeLock().unlock();
        }
    }

    /**
     * Always copies worklistItems. When grouping items are excluded, removeAll compares by equals
     * against every grouping item in the index. Example: with items [g, a, b], where g groups a
     * and b, passing false returns [a, b].
     */
    @Override
    public List<T> getWorklistItemsFlat(boolean includeGroupingItems)
    {
        updateLock.readLock().lock();

        try {
            List<T> ret = new ArrayList<>(worklistItems);
            if (!includeGroupingItems)
                ret.removeAll(groupingItems.values());

            if (logger.isLoggable(Level.FINEST))
            {
                String msg = "Retrieving flat items for worklist %s%s: %s";
                msg = String.format(msg, getID(), includeGroupingItems ? " including group items" : "", ret);
                logger.finest(msg);
            }

            return ret;
        } finally {
            updateLock.readLock().unlock();
        }
    }

    /**
     * Adds the item to the master list, the ID index, the displayed list when visible, and the
     * group maps. It takes no lock itself, unlike removeItemInclIndexes. It returns whether the
     * item became visible. For example, a grouping item added while aggregateGroups is false
     * returns false.
     */
    protected boolean addItemInclIndexes(T item, WorklistConstants.WorklistItemUpdateType type)
    {
        worklistItems.add(item);
        itemIndex.put(item.getID(), item);

        // && binds tighter than ||, so an item is hidden either when groups are aggregated and it
        // belongs to a group, or when they are not and it is a grouping item.
        boolean hidden = aggregateGroups && isGroupItem(item) || !aggregateGroups && isGroupingItem(item);
        if (!hidden)
            displayedItems.add(item);

        UUID groupId = null;
        boolean groupingItem = false;
        if (isGroupingItem(item))
        {
            groupingItem = true;
            GroupActivityReference gar = (GroupActivityReference) item.getActivityReference();
            groupId = gar.getGroupId();
            groupingItems.put(groupId, item);

            // Gives a new grouping item an empty member list, so getWorklistItemGroup returns an
            // empty list rather than null for a group with no members yet.
            boolean containsKey = groupItems.containsKey(groupId);

            if (!containsKey)
            {
                // group does not contain any items yet
                groupItems.put(groupId, new ArrayList<T>());
            }

            if (logger.isLoggable(Level.FINER))
            {
                String msg = "When adding item '%s' (group '%s') to worklist %s, the group items index has %sbeen changed.";
                msg = String.format(msg, item, groupId, getID(), containsKey ? "not " : "");
                logger.finer(msg);
            }
        }
        // Checked separately from the grouping case, so an item that is both kind of item goes
        // into both maps. Members may arrive before their grouping item, so the group list is
        // created on demand.
        if (isGroupItem(item))
        {
            groupId = item.getGroupId();
            List<T> group;
            if (!groupItems.containsKey(groupId))
            {
                group = new ArrayList<>();
                groupItems.put(groupId, group);
            }
            else
            {
                group = groupItems.get(groupId);
            }
            group.add(item);
        }

        // groupId is set only if one of the two group branches ran, so the message mentions a
        // group only for grouping items or group items.
        if (logger.isLoggable(Level.FINEST))
        {
            StringBuilder sb = new StringBuilder("Added item '").append(item);
            sb.append("' (state ").append(type).append(") to worklist ").append(worklistID).append(".");
            if (null != groupId)
            {
                sb.append(" This is a group");
                if (groupingItem)
                    sb.append("ing");
                sb.append(" item with group ID ").append(groupId).append(".");
            }
            if (hidden)
            {
                sb.append(" It is not added to the list of displayed items since it is currently ");
                if (aggregateGroups)
                    sb.append("aggregated.");
                else
                    sb.append("hidden.");
            }
            else
            {
                sb.append(" Also added to the list of displayed items.");
            }
            logger.finest(sb.toString());
        }

        return !hidden;
    }

    /**
     * Replaces oldItem by newItem, matching on ID, and returns (inconsistent, affectedDisplayed).
     * If no item in the master list has the old ID, the method logs a warning, changes no view and
     * reports inconsistent as true. It takes no lock itself.
     */
    protected Pair<Boolean, Boolean> updateItemInclIndexes(T oldItem, T newItem, WorklistConstants.WorklistItemUpdateType type)
    {
        int index = -1;
        boolean inconsistent = false;
        boolean affectedDisplayed = false;

        // The loop has no break, so if IDs repeat, the last matching position is used.
        for (int i = 0; worklistItems.size() > i; ++i)
            if (oldItem.getID().equals(worklistItems.get(i).getID()))
                index = i;

        if (0 > index)
        {
            String msg = "Worklist %s (agent: %s) should change old worklist item '%s'";
            msg += " to new worklist item '%s' with update type %s. However, the old worklist item was not found in";
            msg += " the current items of this worklist. Adding the item instead.";
            msg = String.format(msg, getID(), getAgent(), oldItem.getID(), newItem.getID(), type.name());
            logger.warning(msg);
            inconsistent = true;
        }
        else
        {
            worklistItems.set(index, newItem);

            // group items are hidden when aggregating, grouping items otherwise
            boolean hidden = aggregateGroups && isGroupItem(newItem) || !aggregateGroups && isGroupingItem(newItem);
            // The displayed list is an ordered subset of the master list, so the item cannot sit
            // later there than in the master list. Example: master index 5 with 3 displayed items
            // starts the search at 2. An empty displayed list gives -1, and the search loop is
            // skipped.
            index = Math.min(index, displayedItems.size() - 1);

            // the item may be missing from the displayed items although it should be there
            if (!hidden)
            {
                // Searches backwards by the new item's ID, which equals the old ID, and replaces
                // only the first match it reaches.
                for (int i = index; 0 <= i; --i)
                {
                    if (newItem.getID().equals(displayedItems.get(i).getID()))
                    {
                        displayedItems.set(i, newItem);
                        affectedDisplayed = true;
                        break;
                    }
                }
                if (!affectedDisplayed && logger.isLoggable(Level.INFO))
                {
                    String msg = "The updated item '%s' is not hidden in worklist %s but it was not found in";
                    msg += " the displayed items '%s'. Therefore the displayed items are not updated.";
                    msg += " The item was searched from index %,d to 0.";
                    msg = String.format(msg, newItem, getID(), displayedItems, index);
                    logger.info(msg);
                }
            }

            UUID groupId = null;
            boolean groupingItem = false;
            // A grouping item is re-registered under its group ID. If the old item was a grouping
            // item but the new one is not, the old group's entry in groupingItems is dropped
            // instead.
            if (isGroupingItem(newItem))
            {
                // update grouping index
                groupingItem = true;
                GroupActivityReference gar = (GroupActivityReference) newItem.getActivityReference();
                groupId = gar.getGroupId();
                groupingItems.put(groupId, newItem);
            }
            else if (isGroupingItem(oldItem)) {
                // the old item was a grouping item, remove it from the grouping index
                GroupActivityReference gar = (GroupActivityReference) oldItem.getActivityReference();
                groupId = gar.getGroupId();
                groupingItems.remove(groupId);
            }

            // When the group ID changed, updateGroupOfItem has already put newItem into its new
            // group. The in-place replacement below is then skipped.
            boolean groupChanged = updateGroupOfItem(newItem, oldItem.getGroupId());

            // The group ID is unchanged and the item is a member, so the old object must be
            // replaced at its position in the group list.
            if (!groupChanged && isGroupItem(newItem))
            {
                List<T> group = groupItems.get(newItem.getGroupId());
                if (null == group)
                {
                    // group of the new item is unknown, rebuild all indexes

                    if (logger.isLoggable(Level.FINE))
                    {
                        String msg = "Group %s of (new) item '%s' not found when updating worklist %s from (old) item '%s'. Rebuilding index.";
                        msg = String.format(msg, newItem.getGroupId(), newItem, getID(), oldItem);
                        logger.fine(msg);

                        List<String> probs = updProblems.get();
                        if (null != probs)
                            probs.add(msg);
                    }

                    // Full rebuild from worklistItems, which already holds newItem at this point.
                    // Every index and the displayed list are replaced, not just the missing group.
                    itemIndex = createItemIndex(worklistItems);
                    Pair<Map<UUID, T>, Map<UUID, List<T>>> pair = readGroups(worklistItems);
                    groupingItems = pair.getFirst();
                    groupItems = pair.getSecond();
                    // displayed items are rebuilt as well
                    if (aggregateGroups)
                        displayedItems = removeGroupItems(worklistItems);
                    else
                        displayedItems = removeGroupingItems(worklistItems);

                    group = groupItems.get(newItem.getGroupId());
                }

                // indexOf uses equals, so the old object is found only if the list holds it or an
                // item equal to it.
                if (null != group) {
                    int indexOf = group.indexOf(oldItem);
                    if (0 > indexOf)
                    {
                        // the old item is not in the group of the new item => rebuild all indexes

                        if (logger.isLoggable(Level.FINE))
                        {
                            String msg = "Group %s does not contain (old) item '%s' when updating worklist %s to (new) item '%s'. Rebuilding index.";
                            msg = String.format(msg, newItem.getGroupId(), oldItem, getID(), newItem);
                            logger.fine(msg);

                            List<String> probs = updProblems.get();
                            if (null != probs)
                                probs.add(msg);
                        }

                        // Second rebuild path, taken when the group exists but does not contain
                        // the old item. After it, the lookup and indexOf are tried once more, and
                        // any further failure is logged at SEVERE.
                        itemIndex = createItemIndex(worklistItems);
                        Pair<Map<UUID, T>, Map<UUID, List<T>>> pair = readGroups(worklistItems);
                        groupingItems = pair.getFirst();
                        groupItems = pair.getSecond();
                        // displayed items are rebuilt as well
                        if (aggregateGroups)
                            displayedItems = removeGroupItems(worklistItems);
                        else
                            displayedItems = removeGroupingItems(worklistItems);

                        group = groupItems.get(newItem.getGroupId());
                    }
                    if (null != group)
                    {
                        indexOf = group.indexOf(oldItem);
                        if (0 <= indexOf)
                        {
                            group.set(indexOf, newItem);
                        }
                        else
                        {
                            String msg = "Group %s does not contain (old) item '%s' when updating worklist %s to (new) item '%s' even after";
                            msg += " rebuilding index for group. This is a serious problem. Please restart your application.";
                            msg = String.format(msg, newItem.getGroupId(), oldItem, getID(), newItem);
                            logger.severe(msg);

                            List<String> probs = updProblems.get();
                            if (null != probs)
                                probs.add(msg);
                        }
                    }
                    else
                    {
                        String msg = "Group %s of (new) item '%s' not found when updating worklist %s from (old) item '%s' even after";
                        msg += " rebuilding index for group. This is a serious problem. Please restart your application.";
                        msg = String.format(msg, newItem.getGroupId(), newItem, getID(), oldItem);
                        logger.severe(msg);

                        List<String> probs = updProblems.get();
                        if (null != probs)
                            probs.add(msg);
                    }
                }
                else
                {
                    String msg = "Group %s of (new) item '%s' not found when updating worklist %s from (old) item '%s' even after";
                    msg += " rebuilding index for grouping item. This is a serious problem. Please restart your application.";
                    msg = String.format(msg, newItem.getGroupId(), newItem, getID(), oldItem);
                    logger.severe(msg);

                    List<String> probs = updProblems.get();
                    if (null != probs)
                        probs.add(msg);
                }
            }

            // groupId is non-null only when a grouping branch above ran, so member-only updates
            // log without a group note.
            if (logger.isLoggable(Level.FINEST))
            {
                StringBuilder sb = new StringBuilder("Updated item '").append(newItem);
                sb.append("' (state ").append(type).append(") in worklist ").append(worklistID).append(".");
                if (null != groupId)
                {
                    sb.append(" This is a group");
                    if (groupingItem)
                        sb.append("ing");
                    sb.append(" item with group ID ").append(groupId).append(".");
                }
                if (affectedDisplayed)
                {
                    sb.append(" It is also updated in list of displayed items.");
                }
                else
                {
                    sb.append(" It is not updated in list of displayed items since it is currently ");
                    if (hidden)
                    {
                        if (aggregateGroups)
                            sb.append("aggregated.");
                        else
                            sb.append("hidden.");
                    }
                    else
                    {
                        sb.append("not on the displayed list although it should be.");
                    }
                }
                logger.finest(sb.toString());
            }
        }

        return Pair.pair(inconsistent, affectedDisplayed);
    }

    /**
     * Moves the item from its old group list to its new one and reports whether the group ID
     * changed. Null to X, X to Y and X to null count as changes, while null to null and X to X do
     * not. Example: old null, new G adds the item to G's list, creating the list if needed.
     */
    protected boolean updateGroupOfItem(T item, UUID oldGroupId)
    {
        UUID newGroupId = item.getGroupId();

        boolean groupIdChanged = null == oldGroupId && null != newGroupId
                || null != oldGroupId && !oldGroupId.equals(newGroupId);

        if (groupIdChanged)
        {
            if (logger.isLoggable(Level.FINER))
            {
                String msg = "Updating group of item '%s' in worklist %s from %s to %s.";
                msg = String.format(msg, item, getID(), oldGroupId, newGroupId);
                logger.finer(msg);
            }

            // Removal uses the item's equals, so the passed item must equal the instance stored in
            // the old group list.
            if (null != oldGroupId)
            {
                // The old group may have no list, e.g. after its grouping item was removed.
                List<T> group = groupItems.get(oldGroupId);
                if (null != group)
                    group.remove(item);
            }

            if (null != newGroupId)
            {
                List<T> group;
                if (!groupItems.containsKey(newGroupId))
                {
                    group = new ArrayList<>();
                    groupItems.put(newGroupId, group);
                }
                else
                {
                    group = groupItems.get(newGroupId);
                }
                group.add(item);
            }
        }

        return groupIdChanged;
    }

    /**
     * Unlike the add and update helpers, this method takes the write lock itself; the lock is
     * reentrant for a thread that already holds the write lock. It returns (removed,
     * affectedDisplayed), where removed is true if the item was in the ID index or in the master
     * list.
     */
    protected Pair<Boolean, Boolean> removeItemInclIndexes(T item, WorklistConstants.WorklistItemUpdateType type)
    {
        boolean affectedDisplayed = false;

        updateLock.writeLock().lock();
        boolean removed;
        try {
            UUID itemId = item.getID();
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "Removing worklist item '%s' from worklist %s.";
                logger.fine(String.format(msg, itemId, getID()));
            }

            // The index is keyed by ID, but the master list removes by equals. The two can
            // therefore disagree, and the XOR warns when exactly one of them held the item.
            boolean remInd = null != itemIndex.remove(item.getID());
            boolean remItems = worklistItems.remove(item);
            if (remInd ^ remItems)
            {
                String msg = "Worklist %s (agent: %s) should remove worklist item '%s'";
                msg += " with update type %s. However, the worklist item was %sfound in the index cache but";
                msg += " %sin the current items of this worklist.";
                msg = String.format(msg, getID(), getAgent(), item.getID(), type.name(), remInd ? "" : "not ", remItems ? "" : "not ");
                logger.warning(msg);
            }
            removed = remInd || remItems;

            if (removed)
            {
                // group items are hidden when aggregating, grouping items otherwise
                boolean hidden = aggregateGroups && isGroupItem(item) || !aggregateGroups && isGroupingItem(item);

                // the item may be missing from the displayed items although it should be there
                if (!hidden)
                {
                    // The iterator allows in-place removal. Only the first displayed entry with a
                    // matching ID is removed.
                    Iterator<T> it = displayedItems.iterator();
                    while (it.hasNext())
                    {
                        T curr = it.next();
                        if (item.getID().equals(curr.getID()))
                        {
                            it.remove();
                            affectedDisplayed = true;
                            break;
                        }
                    }
                    if (!affectedDisplayed && logger.isLoggable(Level.INFO))
                    {
                        String msg = "The removed item '%s' is not hidden in worklist %s but it was not found in";
                        msg += " the displayed items '%s'. Therefore the displayed items are not updated.";
                        msg = String.format(msg, item, getID(), displayedItems);
                        logger.info(msg);
                    }
                }

                // Only this member's entry is removed from its group. If the group has no list,
                // the case is only logged, at FINER.
                if (isGroupItem(item))
                {
                    List<T> group = groupItems.get(item.getGroupId());
                    String msg;
                    if (null != group) {
                        group.remove(item);
                        // Positional format arguments let both message variants share one argument
                        // order in the format call below.
                        msg = "Removed item '%2$s' from group %1$s on worklist %3$s.";
                    }
                    else
                    {
                        msg = "Group %1$s not found when removing item '%2$s' from worklist %3$s.";
                    }

                    if (logger.isLoggable(Level.FINER))
                    {
                        msg = String.format(msg, item.getGroupId(), item, getID());
                        logger.finer(msg);
                    }
                }

                // Removing a grouping item drops its whole member list from groupItems. The
                // members stay in worklistItems and itemIndex, and a later update of a member may
                // then find no group and rebuild the indexes.
                if (isGroupingItem(item))
                {
                    GroupActivityReference gar = (GroupActivityReference) item.getActivityReference();
                    T remGrouping = groupingItems.remove(gar.getGroupId());
                    List<T> remGroup = groupItems.remove(gar.getGroupId());

                    if (logger.isLoggable(Level.FINER))
                    {
                        String msg = "When removing grouping item '%s' (group %s) from worklist %s";
                        msg += " the grouping items index was %schanged and the group items index was %schanged.";
                        msg = String.format(msg, item, gar.getGroupId(), getID(), null == remGrouping ? "not " : "",
                                null == remGroup ? "not " : "");
                        logger.finer(msg);
                    }
                }

                if (logger.isLoggable(Level.FINEST))
                {
                    StringBuilder sb = new StringBuilder("Removed item '").append(item);
                    sb.append("' (state ").append(type).append(") from worklist ").append(worklistID);
                    sb.append(" from ");
                    if (remItems)
                    {
                        sb.append("items");
                        if (remInd)
                            sb.append(" and index.");
                        else
                            sb.append(" only.");
                    }
                    else
                    {
                        sb.append("index only.");
                    }
                    if (affectedDisplayed)
                    {
                        sb.append(" Also removed from list of displayed items.");
                    }
                    else
                    {
                        sb.append(" Not removed from list of displayed items since ");
                        if (hidden)
                        {
                            if (aggregateGroups)
                                sb.append("aggregated.");
                            else
                                sb.append("hidden.");
                        }
                        else
                        {
                            sb.append("not on the list of displayed items although it should be.");
                        }
                    }
                    logger.finest(sb.toString());
                }
            }
            else if (logger.isLoggable(Level.FINEST))
            {
                StringBuilder sb = new StringBuilder("Not removed item '").append(item);
                sb.append("' (state ").append(type).append(") from worklist ").append(worklistID);
                sb.append(" since it is not on the worklist.");
                logger.finest(sb.toString());
            }
        } finally {
            updateLock.writeLock().unlock();
        }

        return Pair.pair(removed, affectedDisplayed);
    }

    /**
     * Keeps every item that is not a grouping item, in its original order. Used when groups are
     * shown flat.
     */
    protected List<T> removeGroupingItems(List<T> items)
    {
        List<T> ret = new ArrayList<>(items.size());

        for (T item : items)
            if (!isGroupingItem(item))
                ret.add(item);

        return ret;
    }

    /**
     * Keeps every item without a group ID, in its original order. Used when groups are aggregated.
     */
    protected List<T> removeGroupItems(List<T> items)
    {
        List<T> ret = new ArrayList<>(items.size());

        for (T item : items)
            if (!isGroupItem(item))
                ret.add(item);

        return ret;
    }

    /**
     * Delegates to the static equality rule on the Worklist interface.
     */
    @Override
    public boolean equals(Object obj)
    {
        return Worklist.equals(this, obj);
    }

    /**
     * Hashes only the worklist ID, seeded with the Worklist interface class, so the hash stays
     * fixed while items are added or removed.
     */
    @Override
    public int hashCode()
    {
        HashCalc hash = new HashCalc(Worklist.class);
        hash.feed(getID());
        return hash.hashCode();
    }

    /**
     * Rebuilds both group maps in one pass over the items. Members are collected by their own
     * group ID, in item order. Grouping items are recognised by an instanceof check on their
     * activity reference. A grouping item with no members gets no list here, so its group lookup
     * returns null after a rebuild.
     */
    protected Pair<Map<UUID, T>, Map<UUID, List<T>>> readGroups(Collection<T> items)
    {
        Map<UUID, T> groupings = new HashMap<>();
        Map<UUID, List<T>> groups = new HashMap<>();

        for (T item : items)
        {
            UUID groupId = item.getGroupId();

            if (null != groupId)
            {
                List<T> currGroup;
                if (!groups.containsKey(groupId))
                {
                    currGroup = new ArrayList<>();
                    groups.put(groupId, currGroup);
                }
                else
                {
                    currGroup = groups.get(groupId);
                }
                currGroup.add(item);
            }

            if (item.getActivityReference() instanceof GroupActivityReference)
            {
                groupings.put(((GroupActivityReference)item.getActivityReference()).getGroupId(), item);
            }
        }

        return Pair.pair(groupings, groups);
    }

    /**
     * Classifies by the reference type string, not by the reference's Java class as readGroups
     * does. A null reference or null type string would fail or return false respectively.
     */
    protected boolean isGroupingItem(WorklistItem item)
    {
        String refType = item.getActivityReference().getActivityReferenceType();
        // Compares by equals, so any string instance with the same content matches.
        return "de.bellero.ActivityGroupReference".equals(refType);
    }

    /**
     * Any item with a non-null group ID counts as a member, whether or not a matching grouping
     * item exists.
     */
    protected boolean isGroupItem(WorklistItem item)
    {
        return null != item.getGroupId();
    }

    /**
     * Holds the read lock during default serialisation so no writer changes the lists while they
     * are written. Transient fields, including the displayed list, are not written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        updateLock.readLock().lock();

        try {
            out.defaultWriteObject();
        } finally {
            updateLock.readLock().unlock();
        }
    }

    /**
     * Transient fields come back null after deserialisation, so the logger, lock and thread-local
     * are recreated first. Any index absent from the stream is then rebuilt from worklistItems,
     * and the displayed list is always derived again from aggregateGroups.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        logger = LoggerTools.getLogger(this);
        updateLock = new ReentrantReadWriteLock();
        updProblems = new ThreadLocal<List<String>>();
        in.defaultReadObject();

        // rebuild indexes missing from the serialised form
        if (null == itemIndex)
            itemIndex = createItemIndex(worklistItems);
        if (null == groupingItems)
        {
            Pair<Map<UUID, T>, Map<UUID, List<T>>> pair = readGroups(worklistItems);
            groupingItems = pair.getFirst();
            groupItems = pair.getSecond();
        }
        if (aggregateGroups)
            displayedItems = removeGroupItems(worklistItems);
        else
            displayedItems = removeGroupingItems(worklistItems);
    }
}
