package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * A node of an instance tree: an instance with the sub-process instances started at its nodes.
 * Instances started at the same node and iteration by variable parallelism are chained as
 * siblings.
 */
public interface InstanceNode extends Serializable {

	/**
	 * @return the reference of the instance
	 */
	InstanceReference getInstRef();

	/**
	 * @return the ID of the base template of the instance
	 */
	UUID getBaseTemplId();

	/**
	 * @return the iteration of the parent node the instance was started in
	 *         (<code>Integer.MIN_VALUE</code> for a root)
	 */
	int getIteration();

	/**
	 * @return the children by node ID and iteration
	 */
	Map<Integer, Map<Integer, InstanceNode>> getChildren();

	/**
	 * @param nodeID the ID of a node of the instance
	 * @return the children started at the node by iteration or <code>null</code>
	 */
	Map<Integer, InstanceNode> getChildAt(int nodeID);

	/**
	 * Adds a child under its iteration at the given node, replacing a child of the same
	 * iteration.
	 * @param nodeID the ID of the node of this instance the child was started at
	 * @param child the child
	 */
	void addChild(int nodeID, InstanceNode child);

	/**
	 * @return the next variable parallelism sibling or <code>null</code>
	 */
	InstanceNode getVarParSibling();

	/**
	 * Appends a variable parallelism sibling to the end of the chain of this node.
	 * @param sibling the sibling
	 * @return this node (the head of the chain)
	 */
	InstanceNode addVarParSibling(InstanceNode sibling);

	/**
	 * @return whether the instance tree matches the filters it was built with
	 */
	boolean filterMatches();

	/**
	 * @param filterMatches whether the instance tree matches the filters
	 */
	void setFilterMatches(boolean filterMatches);
}
