package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collection;
import java.util.UUID;

/**
 * Helpers relating the execution status of (sub-)instances to the state of the node in the parent
 * instance that executes them.
 */
public final class ProcessManagerTools {

	private ProcessManagerTools() {
		// static helpers only
	}

	/**
	 * Aggregates the execution statuses of instances executed by one node (e.g. the branches of a
	 * variable parallelism): an aborted (or aborting) instance makes the aggregate
	 * {@link InstanceExecutionStatus#IE_ABORTED}; otherwise a running one
	 * {@link InstanceExecutionStatus#IE_RUNNING}; otherwise a suspended (or suspending) one
	 * {@link InstanceExecutionStatus#IE_SUSPENDED}; otherwise, all instances having finished (or
	 * none being given), it is {@link InstanceExecutionStatus#IE_FINISHED}.
	 * 
	 * @param session
	 *            The session.
	 * @param instanceIDs
	 *            The IDs of the instances.
	 * @param instanceManager
	 *            The instance manager keeping them.
	 * @return The aggregated status.
	 */
	public static InstanceExecutionStatus aggregateStatus(SessionToken session, Collection<UUID> instanceIDs,
			InstanceManager instanceManager) {
		// The session is not checked here; it is passed to the instance manager as given.
		ArgChecks.notNull(instanceIDs, "instanceIDs");
		ArgChecks.notNull(instanceManager, "instanceManager");

		boolean running = false;
		boolean suspended = false;
		// The first aborted or softly aborted instance ends the loop, and the remaining statuses
		// are not read.
		for (UUID instanceID : instanceIDs) {
			InstanceStatus status = instanceManager.getInstanceStatus(session, instanceID);
			switch (status.getExecutionStatus()) {
			case IE_ABORTED:
			case IE_SOFTLY_ABORTED:
				return InstanceExecutionStatus.IE_ABORTED;
			case IE_RUNNING:
				running = true;
				break;
			case IE_SUSPENDED:
			case IE_SOFTLY_SUSPENDED:
				suspended = true;
				break;
			case IE_FINISHED:
				break;
			// A status not listed here is an error rather than being counted as finished.
			default:
				throw new IllegalStateException(String.format("The execution status '%s' of the instance '%s' is unknown.",
						status.getExecutionStatus(), instanceID));
			}
		}

		InstanceExecutionStatus ret;
		// Running outranks suspended, which outranks finished. {FINISHED, SUSPENDED, RUNNING}
		// gives RUNNING, {FINISHED, SUSPENDED} gives SUSPENDED, and an empty collection gives
		// FINISHED.
		if (running) {
			ret = InstanceExecutionStatus.IE_RUNNING;
		} else if (suspended) {
			ret = InstanceExecutionStatus.IE_SUSPENDED;
		} else {
			ret = InstanceExecutionStatus.IE_FINISHED;
		}
		return ret;
	}

	/**
	 * Aggregates the execution statuses of the sub-instances of a node into the state the node is
	 * to have (see {@link #aggregateStatus(SessionToken, Collection, InstanceManager)} and
	 * {@link #mapToNodeState(InstanceExecutionStatus)}).
	 * 
	 * @param session
	 *            The session.
	 * @param subInstanceIDs
	 *            The IDs of the sub-instances.
	 * @param instanceManager
	 *            The instance manager keeping them.
	 * @return The node state.
	 */
	public static NodeState aggregateSubprocessStatuses(SessionToken session, Collection<UUID> subInstanceIDs,
			InstanceManager instanceManager) {
		// An empty collection of sub-instances yields NS_COMPLETED.
		return mapToNodeState(aggregateStatus(session, subInstanceIDs, instanceManager));
	}

	/**
	 * Maps the execution status of a sub-instance to the state of the node executing it: running to
	 * {@link NodeState#NS_RUNNING}, (softly) suspended to {@link NodeState#NS_SUSPENDED}, finished to
	 * {@link NodeState#NS_COMPLETED} and (softly) aborted to {@link NodeState#NS_FAILED}.
	 * 
	 * @param instanceExecutionStatus
	 *            The execution status.
	 * @return The node state.
	 * @throws IllegalArgumentException
	 *             If the status is <code>null</code>.
	 */
	public static NodeState mapToNodeState(InstanceExecutionStatus instanceExecutionStatus) {
		// Rejected before the switch, which would otherwise fail on null with a less telling
		// exception.
		ArgChecks.notNull(instanceExecutionStatus, "instanceExecutionStatus");

		NodeState ret;
		switch (instanceExecutionStatus) {
		case IE_RUNNING:
			ret = NodeState.NS_RUNNING;
			break;
		case IE_SUSPENDED:
		case IE_SOFTLY_SUSPENDED:
			ret = NodeState.NS_SUSPENDED;
			break;
		case IE_FINISHED:
			ret = NodeState.NS_COMPLETED;
			break;
		case IE_ABORTED:
		case IE_SOFTLY_ABORTED:
			ret = NodeState.NS_FAILED;
			break;
		// A status added to the enum without a case here fails at run time instead of getting a
		// node state.
		default:
			throw new IllegalArgumentException(String.format("The execution status '%s' has no node state.",
					instanceExecutionStatus));
		}
		return ret;
	}
}
