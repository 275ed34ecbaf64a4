package de.bellero.adept2.core.processmanager.filter;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;

/**
 * Filter for finding instances which have at least one failed node.
 */
public final class InstancesWithFailedNodesFilter extends NodeStateAllFilter {

	/**
	 * For Serializable
	 */
	private static final long serialVersionUID = -74457698102586854L;


	/**
	 * Constructor for this filter.
	 * @param ignoreRefProcs	Indicates if nodes with referenced sub-processes should be ignored or not.
	 */
	public InstancesWithFailedNodesFilter(boolean ignoreRefProcs) {
		// Embedded sub-processes are not ignored by default; only referenced ones are optional
		// here.
		this(ignoreRefProcs, false);
	}

	/**
	 * Constructor for this filter.
	 * @param ignoreRefProcs	Indicates if nodes with referenced sub-processes should be ignored or not.
	 * @param ignoreEmbeddedProcs	Indicates if nodes with embedded sub-processes should be ignored or not.
	 */
	public InstancesWithFailedNodesFilter(boolean ignoreRefProcs, boolean ignoreEmbeddedProcs) {
		// The single state/operator pair keeps the superclass rule that both arrays have equal
		// length, but matches below checks NS_FAILED directly and does not read these arrays.
		super(new NodeState[] {NodeState.NS_FAILED}, new ComparisonOperator[] {ComparisonOperator.EQUALS},
				ignoreRefProcs, ignoreEmbeddedProcs);
	}


	@Override
	public boolean matches(Object obj) {
		// Anything that is not an Instance, including null, never matches.
		if (!(obj instanceof Instance)) {
			return false;
		}
		Instance inst = (Instance) obj;
		for (Node node : inst.getTemplate().getNodes()) {
			// A failed node is skipped when its executable process is of an ignored kind; nodes
			// without a sub-process always count.
			if (NodeState.NS_FAILED == inst.getNodeState(node.getID())
					&& !(ignoreReferencedSubs() && node.getExecutableBusinessProcess() instanceof ReferencedProcess)
					&& !(ignoreEmbeddedSubs() && node.getExecutableBusinessProcess() instanceof EmbeddedProcess)) {
				// The first counted failed node decides the result, so the remaining nodes are not
				// examined.
				return true;
			}
		}
		// Also reached for a template without nodes.
		return false;
	}

}
