package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

/**
 * The management interface of a process manager: counts of the stored instances and their nodes.
 */
public interface ProcessManagerMXBean {

	/**
	 * @param nodeType
	 *            The node type code to count (see the node types of the process model).
	 * @param states
	 *            The node states to count.
	 * @return The number of nodes of the type that are in one of the states.
	 */
	public long getCountNodeState(int nodeType, NodeState[] states);

	/**
	 * @param instType
	 *            The kind of instances to count.
	 * @param statuses
	 *            The execution statuses to count.
	 * @return The number of instances of the kind that have one of the statuses.
	 */
	public long getCountInstanceExecutionStatus(int instType, InstanceExecutionStatus[] statuses);
}
