package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.util.Map;
import java.util.TreeMap;

/**
 * Default implementation of {@link WorklistUpdateConfiguration}: updates of items with a priority
 * of at least the update mode threshold are pushed, with the interval of the greatest priority
 * threshold not above the priority (0: at once, negative: not pushed); updates with at least the
 * incremental update threshold of item updates are sent incrementally (negative: the default of
 * the worklist manager).
 */
public class DefaultWorklistUpdateConfiguration extends SerialisableUserAttributeContainer
		implements WorklistUpdateConfiguration
{
	private static final long serialVersionUID = 1L;

	private final int updateModeThreshold;
	private final TreeMap<Integer, Long> updateIntervals;
	private final int incrementalUpdateThreshold;
	private final Filter worklistFilter;

	public DefaultWorklistUpdateConfiguration(int updateModeThreshold, Map<Integer, Long> updateIntervals,
			int incrementalUpdateThreshold, Filter worklistFilter, Map<String, String> userAttributes)
	{
		super(userAttributes);
		this.updateModeThreshold = updateModeThreshold;
		// The intervals are copied into a TreeMap ordered by threshold, so floorEntry can look
		// them up and later changes to the caller's map do not reach it. Null means no intervals.
		this.updateIntervals = null == updateIntervals ? new TreeMap<>() : new TreeMap<>(updateIntervals);
		this.incrementalUpdateThreshold = incrementalUpdateThreshold;
		this.worklistFilter = worklistFilter;
	}

	@Override
	public int getUpdateModeThreshold()
	{
		return updateModeThreshold;
	}

	@Override
	public int[] getUpdateIntervalThresholds()
	{
		// Thresholds come out in ascending order, e.g. keys {5, 0, 10} give [0, 5, 10].
		int[] ret = new int[updateIntervals.size()];
		int i = 0;
		for (Integer t : updateIntervals.keySet())
		{
			ret[i++] = t;
		}
		return ret;
	}

	/**
	 * @return the interval of the greatest threshold not above the priority; -1 (not pushed) if
	 *         there is none
	 */
	@Override
	public long getUpdateInterval(int priority)
	{
		// E.g. with intervals {0: 1000, 5: 0}, priority 3 gives 1000 and priority 7 gives 0 (at
		// once). Priority -2 finds no entry and gives -1. A null interval value also gives -1.
		Map.Entry<Integer, Long> e = updateIntervals.floorEntry(priority);
		return null == e || null == e.getValue() ? -1L : e.getValue();
	}

	@Override
	public int getIncrementalUpdateThreshold()
	{
		return incrementalUpdateThreshold;
	}

	@Override
	public Filter getWorklistFilter()
	{
		return worklistFilter;
	}

	@Override
	public String toString()
	{
		return "WorklistUpdateConfiguration[mode >= " + updateModeThreshold + ", intervals " + updateIntervals
				+ ", incremental >= " + incrementalUpdateThreshold + ", filter " + worklistFilter + "]";
	}
}
