package de.bellero.adept2.core.processmanager.filter;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;

/**
 * Filter for instances having at least one node with NS_RUNNING state.
 */
public final class InstancesWithRunningNodesFilter extends NodeStateAllFilter {

	/**
	 * Constructor for this filter.
	 * @param ignoreRefProcs	Indicates if nodes with referenced sub-processes should be ignored or not.
	 */
	public InstancesWithRunningNodesFilter(boolean ignoreRefProcs) {
		// Embedded sub-processes are not ignored by default; only referenced ones are optional
		// here.
		this(ignoreRefProcs, false);
	}

	/**
	 * Constructor for this filter.
	 * @param ignoreRefProcs	Indicates if nodes with referenced sub-processes should be ignored or not.
	 * @param ignoreEmbeddedProcs	Indicates if nodes with embedded sub-processes should be ignored or not.
	 */
	public InstancesWithRunningNodesFilter(boolean ignoreRefProcs, boolean ignoreEmbeddedProcs) {
		// One state with one operator satisfies the superclass rule that both arrays have equal
		// length; matches compares NS_RUNNING directly instead of reading them.
		super(new NodeState[] {NodeState.NS_RUNNING}, new ComparisonOperator[] {ComparisonOperator.EQUALS}, ignoreRefProcs,
				ignoreEmbeddedProcs);
	}


	/**
	 * For Serializable
	 */
	private static final long serialVersionUID = 2405234858435096046L;


	@Override
	public boolean matches(Object obj) {
		// Anything that is not an Instance, including null, never matches.
		if (!(obj instanceof Instance)) {
			return false;
		}
		Instance inst = (Instance) obj;
		for (Node node : inst.getTemplate().getNodes()) {
			// A running node counts unless its executable process is a referenced or embedded
			// process whose kind is set to be ignored.
			if (NodeState.NS_RUNNING == inst.getNodeState(node.getID())
					&& !(ignoreReferencedSubs() && node.getExecutableBusinessProcess() instanceof ReferencedProcess)
					&& !(ignoreEmbeddedSubs() && node.getExecutableBusinessProcess() instanceof EmbeddedProcess)) {
				// One counted running node is enough, so the loop stops at the first.
				return true;
			}
		}
		return false;
	}

}
