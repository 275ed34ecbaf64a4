package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.model.common.ModelLocalisation;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.GroupAttributeAggregator;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Works out the attribute values of a group item from its member items; every value is computed
 * once, in the constructor.
 */
public class DefaultGroupAttributeAggregator implements GroupAttributeAggregator
{
	protected final String title;
	protected final Map<Locale, String> titleLocs;
	protected final String description;
	protected final Map<Locale, String> descriptionLocs;
	protected final String processInstanceName;
	protected final Map<Locale, String> processInstanceNameLocs;
	protected final WorklistItemState state;
	protected final int priority;
	protected final long assignmentDate;
	protected final long escalationDate;
	protected final String escalationHandlingId;
	protected final long dueDate;
	protected final boolean needsSuppression;
	
	public DefaultGroupAttributeAggregator(final InternalWorklistItem changedItem,
		final InternalWorklistItem group, final Collection<InternalWorklistItem> groupItems)
	{
		this.title = group.getTitle(); // just copy the group's title
		
		this.titleLocs = null;		
		this.description = group.getDescription();
		this.descriptionLocs = null;

		final String templ = "<%s>";
		// The instance name is the localised text placed in angle brackets. Each entry of the
		// returned map is replaced through put while the map is being iterated, so the map must
		// allow values to be replaced during that iteration.
		this.processInstanceName = String.format(templ, ModelLocalisation.get(Locale.ROOT, 1));
		this.processInstanceNameLocs = ModelLocalisation.get(1);
		for (Entry<Locale, String> entry : this.processInstanceNameLocs.entrySet())
		{
			this.processInstanceNameLocs.put(entry.getKey(), String.format(templ, entry.getValue()));
		}

		// find the state of the group's items closest to ENQUIRED
		WorklistItemState wis = WorklistItemState.AVAILABLE;
		for (InternalWorklistItem item : groupItems)
		{
			WorklistItemState currState = item.getState();
			// Precedence from lowest to highest is AVAILABLE < ASSIGNED < SUSPENDED < STARTED <
			// ENQUIRED; other states leave the result as it is. For example, {ASSIGNED, STARTED,
			// SUSPENDED} gives STARTED.
			switch (currState)
			{
				case STARTED:
					switch (wis)
					{
						case STARTED:
							break;
						default:
							wis = currState;
							break;
					}
					break;
				case SUSPENDED:
					switch (wis)
					{
						case STARTED:
						case SUSPENDED:
							break;
						default:
							wis = currState;
							break;
					}
					break;
				case ASSIGNED:
					switch (wis)
					{
						case STARTED:
						case SUSPENDED:
						case ASSIGNED:
							break;
						default:
							wis = currState;
							break;
					}
					break;
				case ENQUIRED:
					wis = currState;
					break;
				default:
					break;
			}
			if (WorklistItemState.ENQUIRED == wis) // nothing can be closer to the ENQUIRED state => break
			{
				break;
			}
		}
		this.state = wis;

		// find the maximum priority of all work items of the group
		int prio = Integer.MIN_VALUE;
		for (InternalWorklistItem item : groupItems)
		{
			prio = Math.max(prio, item.getPriority());
		}
		this.priority = prio;
		
		// find the earliest (non-zero) assignment date of all work items of the group
		long ad = 0L;
		for (InternalWorklistItem item : groupItems)
		{
			if (0L != item.getAssignmentDate())
			{
				if (0L == ad)
				{
					ad = item.getAssignmentDate();
					continue;
				}
				if (ad > item.getAssignmentDate())
				{
					ad = item.getAssignmentDate();
				}
			}
		}
		this.assignmentDate = ad;
		
		// find the earliest (non-zero) escalation date of all work items of the group
		long ed = 0L;
		String eh = null;
		for (InternalWorklistItem item : groupItems)
		{
			if (0L != item.getEscalationDate())
			{
				if (0L == ed)
				{
					ed = item.getEscalationDate();
					eh = item.getEscalationHandlingProcedureID();
					continue;
				}
				if (ed > item.getEscalationDate())
				{
					ed = item.getEscalationDate();
					eh = item.getEscalationHandlingProcedureID();// NOTE conflicting escalation handling procedures are ignored:
												// 		the escalation handling procedure of the item with the
												// 		earliest escalation date is used
				}
			}
		}
		this.escalationDate = ed;
		this.escalationHandlingId = eh;

		// find the earliest (non-zero) due date of all work items of the group
		long dd = 0L;
		for (InternalWorklistItem item : groupItems)
		{
			if (0L != item.getDueDate())
			{
				if (0L == dd)
				{
					dd = item.getDueDate();
					continue;
				}
				if (dd > item.getDueDate())
				{
					dd = item.getDueDate();
				}
			}
		}
		this.dueDate = dd;

		// needs suppression only if all items need suppression
		boolean needsSuppr = true;
		for (InternalWorklistItem item : groupItems)
		{
			if (!item.isSuppressed() && !item.isAboutToBeSuppressed())
			{
				needsSuppr = false;
				break;
			}
		}

		// if no items, just read the info from the changed item...
		if (0 >= groupItems.size())
		{
			needsSuppr = changedItem.isAboutToBeSuppressed();
		}
		// ... if only the changed item, don't suppress
		else if (needsSuppr && 1 >= groupItems.size() && groupItems.contains(changedItem))
		{
			needsSuppr = false;
		}
		this.needsSuppression = needsSuppr;
	}
	
	@Override
	public String getTitle()
	{
		return this.title;
	}
	
	@Override
	public Map<Locale, String> getTitleLocalisations()
	{
		return (null == this.titleLocs ? null : Collections.unmodifiableMap(this.titleLocs));
	}

	@Override
	public String getDescription()
	{
		return this.description;
	}


	@Override
	public Map<Locale, String> getDescriptionLocalisations()
	{
		return (null == this.descriptionLocs ? null : Collections.unmodifiableMap(this.descriptionLocs));
	}


	@Override
	public String getProcessInstanceName()
	{
		return this.processInstanceName;
	}

	@Override
	public Map<Locale, String> getProcessInstanceNameLocalisations()
	{
		return (null == this.processInstanceNameLocs ? null : Collections.unmodifiableMap(this.processInstanceNameLocs));
	}

	@Override
	public WorklistItemState getState()
	{
		return this.state;
	}

	@Override
	public int getPriority()
	{
		return this.priority;
	}

	@Override
	public long getAssignmentDate()
	{
		return this.assignmentDate;
	}

	@Override
	public long getEscalationDate()
	{
		return this.escalationDate;
	}

	@Override
	public String getEscalationHandlingId()
	{
		return this.escalationHandlingId;
	}
	
	@Override
	public long getDueDate()
	{
		return this.dueDate;
	}

	@Override
	public boolean needsSuppression()
	{
		return this.needsSuppression;
	}
}
