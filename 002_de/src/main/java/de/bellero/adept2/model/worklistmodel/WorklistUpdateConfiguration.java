package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.filter.Filter;

import java.io.Serializable;

/**
 * How a client wants its worklist to be updated: the minimum update mode, the update intervals
 * per mode, from how many changes on updates are sent incrementally, and the filter of the items.
 */
public interface WorklistUpdateConfiguration extends UserAttributeContainer, Serializable
{
	/** @return the minimum update mode the client accepts */
	public int getUpdateModeThreshold();

	/** @return the update modes an interval is given for, ascending */
	public int[] getUpdateIntervalThresholds();

	/** @return the update interval (ms) for the update mode */
	public long getUpdateInterval(int updateMode);

	/** @return the number of changes from which on updates are sent incrementally */
	public int getIncrementalUpdateThreshold();

	/** @return the filter of the items, null for all */
	public Filter getWorklistFilter();
}
