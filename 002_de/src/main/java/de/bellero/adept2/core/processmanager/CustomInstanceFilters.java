package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.core.processmanager.filter.InstancesWithRunningNodesFilter;
import de.bellero.adept2.model.filter.Filter;

/**
 * Supplies the filters on instances that the filter factory cannot express: instances with nodes in
 * a given state. The SQL storage translates them into queries on the node states.
 */
public final class CustomInstanceFilters {

	private CustomInstanceFilters() {
		// static helpers only
	}

	/**
	 * @param ignoreRefProcs
	 *            Whether nodes of referenced sub-processes are ignored.
	 * @param ignoreEmbeddedProcs
	 *            Whether nodes of embedded sub-processes are ignored.
	 * @return The filter of instances having at least one running node.
	 */
	public static Filter getInstancesWithRunningNodesFilter(boolean ignoreRefProcs, boolean ignoreEmbeddedProcs) {
		// A new filter on each call. Both flags are handed on unchanged for the storage to use
		// when it translates the filter.
		return new InstancesWithRunningNodesFilter(ignoreRefProcs, ignoreEmbeddedProcs);
	}
}
