package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters of work items.
 */
public final class WorklistFilters
{
	/** the type of the activity reference of the items that stand for top-level instances */
	private static final String TLP_REFERENCE_TYPE = "de.bellero.TLPInstanceReference";

	/**
	 * Not to be instantiated: it holds only static methods.
	 */
	private WorklistFilters()
	{
	}

	/** @return the filter passing the items that do not stand for a top-level instance */
	public static Filter noTopLevelInstances(FilterFactory ff)
	{
		return ff.createComparisonFilter(referenceType(ff), ComparisonOperator.NOTEQUALS, TLP_REFERENCE_TYPE);
	}

	/** @return the filter passing the items that stand for a top-level instance */
	public static Filter onlyTopLevelInstances(FilterFactory ff)
	{
		return ff.createComparisonFilter(referenceType(ff), ComparisonOperator.EQUALS, TLP_REFERENCE_TYPE);
	}

	private static Attribute referenceType(FilterFactory ff)
	{
		// Compares item.getActivityReference().getActivityReferenceType() with the type name.
		return ff.createAttributeFactory(WorklistItem.class).goDownAndCast("getActivityReference", ActivityReference.class)
				.selectAttribute("getActivityReferenceType");
	}

	/**
	 * Creates the filter passing the items that fulfil all given comparisons.
	 *
	 * @param titleFilter the comparison of the title, null for none
	 * @param processTypeFilter the comparison of the process type, null for none
	 * @param processInstanceNameFilter the comparison of the name of the process instance, null for none
	 * @param priorityFilter the comparison of the priority, null for none
	 * @param activationDateFilter the comparison of the activation date, null for none
	 * @param dueDateFilter the comparison of the due date, null for none
	 * @param resubmissionDateFilter the comparison of the resubmission date (of client items), null for none
	 * @param includeTopLevelInstances whether the items that stand for top-level instances pass
	 * @return the filter, null if it passes all items
	 */
	public static Filter createFilter(FilterFactory ff, Pair<ComparisonOperator, String> titleFilter,
			Pair<ComparisonOperator, String> processTypeFilter, Pair<ComparisonOperator, String> processInstanceNameFilter,
			Pair<ComparisonOperator, Integer> priorityFilter, Pair<ComparisonOperator, Long> activationDateFilter,
			Pair<ComparisonOperator, Long> dueDateFilter, Pair<ComparisonOperator, Long> resubmissionDateFilter,
			boolean includeTopLevelInstances)
	{
		// Each set comparison adds one filter; all of them are combined below.
		List<Filter> filters = new ArrayList<>();
		AttributeFactory af = ff.createAttributeFactory(WorklistItem.class);
		add(ff, filters, af, "getTitle", titleFilter);
		add(ff, filters, af, "getProcessType", processTypeFilter);
		add(ff, filters, af, "getProcessInstanceName", processInstanceNameFilter);
		add(ff, filters, af, "getPriority", priorityFilter);
		add(ff, filters, af, "getActivationDate", activationDateFilter);
		add(ff, filters, af, "getDueDate", dueDateFilter);
		// The resubmission date exists only on client items, so it is read through
		// ClientWorklistItem.
		add(ff, filters, ff.createAttributeFactory(ClientWorklistItem.class), "getResubmissionDate",
				resubmissionDateFilter);
		// Items that stand for top-level instances are dropped unless they are asked for.
		if (!includeTopLevelInstances)
		{
			filters.add(noTopLevelInstances(ff));
		}
		Filter ret;
		// No filter gives null, meaning that every item passes. A single filter is used as it is,
		// without an and-filter. For example, only titleFilter set with includeTopLevelInstances
		// true gives the title comparison itself.
		switch (filters.size())
		{
			case 0:
				ret = null;
				break;
			case 1:
				ret = filters.get(0);
				break;
			default:
				// Two or more filters: an item must pass all of them.
				ret = ff.createAndFilter(filters.toArray(new Filter[filters.size()]));
		}
		return ret;
	}

	private static void add(FilterFactory ff, List<Filter> filters, AttributeFactory af, String getter,
			Pair<ComparisonOperator, ? extends Comparable<?>> comparison)
	{
		// A missing pair or operator skips the comparison; a null value with an operator is still
		// added.
		if (null != comparison && null != comparison.getFirst())
		{
			filters.add(ff.createComparisonFilter(af.selectAttribute(getter), comparison.getFirst(), comparison.getSecond()));
		}
	}
}
