package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.model.processmodel.InstanceReference;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Default implementation of {@link InstanceNode}.
 */
public class DefaultInstanceNode implements InstanceNode {

	private static final long								serialVersionUID	= 1L;

	/** The instance. */
	private final InstanceReference							instRef;

	/** The base template of the instance. */
	private final UUID										baseTemplId;

	/** The iteration of the parent node. */
	private final int										iteration;

	/** The children by node ID and iteration. */
	private final Map<Integer, Map<Integer, InstanceNode>>	children			= new TreeMap<>();

	/** The next variable parallelism sibling. */
	private InstanceNode									varParSibling;

	/** Whether the tree matches the filters. */
	private boolean											filterMatches;

	/**
	 * @param instRef the instance
	 * @param baseTemplId the base template of the instance
	 * @param iteration the iteration of the parent node (<code>Integer.MIN_VALUE</code> for a root)
	 * @param varParIndex the index among the variable parallelism siblings (read by no caller, not
	 *        kept)
	 */
	public DefaultInstanceNode(InstanceReference instRef, UUID baseTemplId, int iteration, int varParIndex) {
		this.instRef = instRef;
		this.baseTemplId = baseTemplId;
		this.iteration = iteration;
	}

	@Override
	public InstanceReference getInstRef() {
		return this.instRef;
	}

	@Override
	public UUID getBaseTemplId() {
		return this.baseTemplId;
	}

	@Override
	public int getIteration() {
		return this.iteration;
	}

	@Override
	public Map<Integer, Map<Integer, InstanceNode>> getChildren() {
		return this.children;
	}

	@Override
	public Map<Integer, InstanceNode> getChildAt(int nodeID) {
		return this.children.get(Integer.valueOf(nodeID));
	}

	@Override
	public void addChild(int nodeID, InstanceNode child) {
		// Children are keyed by the child's own iteration. A second child with the same node ID
		// and iteration replaces the first.
		this.children.computeIfAbsent(Integer.valueOf(nodeID), k -> new HashMap<>()).put(
				Integer.valueOf(child.getIteration()), child);
	}

	@Override
	public InstanceNode getVarParSibling() {
		return this.varParSibling;
	}

	@Override
	public InstanceNode addVarParSibling(InstanceNode sibling) {
		// Siblings form a singly linked chain and the new one is appended at its end. Adding this
		// node, or one already later in the chain, changes nothing.
		if (sibling != this) {
			if (this.varParSibling == null) {
				this.varParSibling = sibling;
			} else if (this.varParSibling != sibling) {
				// This recurses once per chain link, so the stack depth grows with the number of
				// siblings.
				this.varParSibling.addVarParSibling(sibling);
			}
		}
		// This returns the node it was called on, not the sibling, so calls can be chained from
		// the same start node.
		return this;
	}

	@Override
	public boolean filterMatches() {
		return this.filterMatches;
	}

	@Override
	public void setFilterMatches(boolean filterMatches) {
		this.filterMatches = filterMatches;
	}

	@Override
	public String toString() {
		return "instance node " + this.instRef + " (iteration " + this.iteration + ")";
	}
}
