package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;

/**
 * Management bean of the execution history: counts of state changes.
 */
public interface ExecutionHistoryMXBean
{
	/** @return for each time span (ms back from now), the number of the given node state changes */
	public long[] getCountNodeStateChange(long[] timespans, StateChange... stateChanges);

	/** @return for each time span (ms back from now), the number of the given instance state changes */
	public long[] getCountInstanceExecutionStatusChange(long[] timespans, StateChange... stateChanges);
}
