package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;

/**
 * Management bean of the execution manager: counts of state changes in the execution history.
 */
public interface ExecutionManagerMXBean
{
	/** @return for each time span (ms back from now), the number of node state changes of the given kinds */
	public long[] getCountNodeStateChange(long[] timespans, int nodeType, ExecutionHistory.StateChange... stateChanges);

	/** @return for each time span (ms back from now), the number of instance state changes of the given kinds */
	public long[] getCountInstanceExecutionStatusChange(long[] timespans, int instType,
			ExecutionHistory.StateChange... stateChanges);
}
