package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeState;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Instance;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A process instance as the execution manager runs it: the node states and iterations, the
 * performing agents, runtime managers and execution modes, the enquiries and the sub-process
 * instances of its nodes can be changed.
 */
public interface ExecutableInstance extends Instance
{
	public void setInstanceName(String name, Map<String, String> localisedNames);

	/**
	 * Edge states are derived from node states, so this also changes the states of the adjacent
	 * edges.
	 */
	public void setNodeState(int nodeID, NodeState state);

	/** @return the IDs of the nodes in one of the states */
	public int[] getNodesInState(NodeState... states);

	/** Increases the iteration of the node (loops). */
	public void increaseNodeIteration(int nodeID);

	/** @return the state of the edge between the nodes, derived from the node states */
	public EdgeState getEdgeState(int sourceNodeID, int destinationNodeID, EdgeType edgeType);

	public void setExecutionMode(int nodeID, ExecutionMode executionMode);

	public void setPerformingAgent(int nodeID, QualifiedAgent agent);

	/** @return the runtime manager the node is started at, or null */
	public URI[] getAssignedRuntimeManager(int nodeID);

	/**
	 * Counterpart of getAssignedRuntimeManager, which returns null for a node with no runtime
	 * manager.
	 */
	public void setAssignedRuntimeManager(int nodeID, URI[] runtimeManager);

	/** Adds the ID of a sub-instance started at the node in its current iteration. */
	public void addNodeLWPInstanceID(int nodeID, UUID lwpInstanceID);

	/**
	 * Counterpart of addNodeLWPInstanceID for a sub-instance started at the node.
	 */
	public void removeNodeLWPInstanceID(int nodeID, UUID lwpInstanceID);

	/** @return the instance state listener of the instance, or null */
	public URI[] getInstanceStateListener();

	public void setInstanceStateListener(URI[] instanceStateListener);

	/** @return the open enquiries about the node, oldest first */
	public List<Enquiry> getCurrentEnquiries(int nodeID);

	/**
	 * Enquiries are kept oldest first and replyEnquiry answers the latest open one, so the order
	 * of adding decides which enquiry gets a reply.
	 */
	public void addEnquiry(int nodeID, Enquiry enquiry);

	/** Replies the latest open enquiry about the node. */
	public void replyEnquiry(int nodeID, String reply, QualifiedAgent replier);

	/** @return the latest replied enquiry about the node, or null */
	public Enquiry getRepliedEnquiry(int nodeID);

	/** Drops the enquiries about the node. */
	public void dropEnquiries(int nodeID);

	/**
	 * Removes the value of the named user attribute from the instance.
	 */
	public void removeUserAttributeValue(String name);
}
