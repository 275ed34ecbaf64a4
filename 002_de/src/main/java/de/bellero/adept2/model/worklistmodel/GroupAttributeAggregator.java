package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;

import java.util.Locale;
import java.util.Map;

/**
 * Aggregates the attributes of the items of a group for the item that stands for the group.
 */
public interface GroupAttributeAggregator
{
	/**
	 * The values the grouping item shows, taken together from the items of its group.
	 */
	public String getTitle();

	public Map<Locale, String> getTitleLocalisations();

	public String getDescription();

	public Map<Locale, String> getDescriptionLocalisations();

	public String getProcessInstanceName();

	public Map<Locale, String> getProcessInstanceNameLocalisations();

	public WorklistItemState getState();

	public int getPriority();

	/**
	 * Dates are long values, as on the work items themselves.
	 */
	public long getAssignmentDate();

	public long getEscalationDate();

	public String getEscalationHandlingId();

	public long getDueDate();

	/** @return whether the grouping item is to be suppressed */
	public boolean needsSuppression();
}
