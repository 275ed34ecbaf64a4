package de.bellero.adept2.model.execution;

import java.util.Set;

/**
 * Tracks which properties of an executable instance changed since the last clearing, so that a
 * store writes only those.
 */
public interface ExecutableInstancePropertyTracker
{
	/** The properties of the instance. */
	public enum ExecutableInstanceProperty
	{
		INSTANCE_NAME,
		INSTANCE_STATE_LISTENER,
		PLUGIN_DATA,
		USER_ATTRIBUTES
	}

	/** The properties of a node of the instance. */
	public enum ExecutableInstanceNodeProperty
	{
		/**
		 * Node properties are tracked per node ID, so a change marks only that node.
		 * getChangedNodes lists the IDs that have any of these set.
		 */
		NODE_STATE,
		NODE_ITERATION,
		EXECUTION_MODE,
		PERFORMING_AGENT,
		ASSIGNED_RUNTIME_MANAGER,
		ENQUIRIES,
		LWP_INSTANCE_ID
	}

	/** @return the instance properties changed */
	public Set<ExecutableInstanceProperty> getChangedProperties();

	/** @return the IDs of the nodes with changed properties */
	public Set<Integer> getChangedNodes();

	/** @return the changed properties of the node */
	public Set<ExecutableInstanceNodeProperty> getChangedNodeProperties(int nodeID);

	/** Forgets the changes. */
	public void clearChangedProperties();
}
