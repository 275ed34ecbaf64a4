/*
 * Builds the update a client worklist sends its listeners after the aggregation of groups was
 * switched, turning the items hidden by the switch and the items it revealed into item updates for
 * DefaultWorklistUpdate. Hidden items become REMOVED entries ahead of the revealed ones as ADDED
 * entries. The maximum priority comes only from the revealed items, and the revision is passed
 * unchanged as the source.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.globals.WorklistConstants.Priority;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The update a client worklist passes to its listeners when the aggregation of groups was
 * switched: the items hidden now are removed, the items visible now are added; the revision stays.
 */
public class AggregationWorklistUpdate extends DefaultWorklistUpdate
{
	private static final long serialVersionUID = 1L;

	public AggregationWorklistUpdate(UUID worklistID, WorklistRevision revision, Collection<ClientWorklistItem> hiddenNow,
			Collection<ClientWorklistItem> visibleNow, Map<String, String> userAttributes)
	{
		// The target revision is the source revision's own update count, so applying this update
		// does not move the worklist forward a revision.
		super(worklistID, revision, revision.getUpdateCount(), maxPriority(visibleNow), toUpdates(hiddenNow, visibleNow),
				userAttributes);
	}

	private static int maxPriority(Collection<ClientWorklistItem> items)
	{
		// NORMAL is only the result when no item is visible; the first item replaces it outright,
		// so priorities 1 and 3 give 3 and a lone item with priority 1 gives 1 whatever NORMAL is.
		int ret = Priority.NORMAL.getPriority();
		boolean first = true;
		for (ClientWorklistItem item : items)
		{
			ret = first ? item.getPriority() : Math.max(ret, item.getPriority());
			first = false;
		}
		return ret;
	}

	private static List<WorklistItemUpdate<ClientWorklistItem>> toUpdates(Collection<ClientWorklistItem> hiddenNow,
			Collection<ClientWorklistItem> visibleNow)
	{
		List<WorklistItemUpdate<ClientWorklistItem>> ret = new ArrayList<>();
		// Removals are added before additions, so listeners see the hidden items go before the
		// visible ones arrive.
		for (ClientWorklistItem item : hiddenNow)
		{
			ret.add(new WorklistItemUpdate<>(item, WorklistItemUpdateType.REMOVED));
		}
		for (ClientWorklistItem item : visibleNow)
		{
			ret.add(new WorklistItemUpdate<>(item, WorklistItemUpdateType.ADDED));
		}
		return ret;
	}
}
