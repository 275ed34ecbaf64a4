package de.bellero.adept2.core.processmanager.filter;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

/**
 * Performs a check for all NodeStates associated with this filter. This filter returns <code>true</code> if the condition for all
 * NodeStates is valid. If any of the conditions for any NodeState is wrong it returns <code>false</code>.
 */
public abstract class NodeStateAllFilter implements Filter, Serializable {

	/**
	 * For Serializable.
	 */
	private static final long serialVersionUID = 8185172060606286055L;

	/**
	 * All NodeStates which will be checked when the filter will be applied to an object.
	 */
	protected final NodeState[] nodeStates;

	/**
	 * All operators associated with {@link #nodeStates}. This array must have the same size as nodeStates.
	 */
	protected final ComparisonOperator[] operators;

	/**
	 * Indicates if nodes with referenced subprocesses should be ignored or not.
	 */
	protected final boolean ignoreReferencedSubs;

	/**
	 * Indicates if nodes with embedded subprocesses should be ignored or not.
	 */
	protected final boolean ignoreEmbeddedSubs;


	/**
	 * The constructor for this filter.
	 * @param states	The NodeStates which will be checked. Note that this array must have the same size as the operators array.
	 * @param operators	The operators for the specified NodeStates. Note that this array must have the same size as the NodeStates
	 * 					array.
	 * @param ignoreRefProcs	Indicates if nodes with referenced sub-processes should be ignored or not.
	 */
	protected NodeStateAllFilter(NodeState[] states, ComparisonOperator[] operators, boolean ignoreRefProcs) {
		// Embedded sub-processes are not ignored when this constructor is used.
		this(states, operators, ignoreRefProcs, false);
	}

	/**
	 * The constructor for this filter.
	 * @param states	The NodeStates which will be checked. Note that this array must have the same size as the operators array.
	 * @param operators	The operators for the specified NodeStates. Note that this array must have the same size as the NodeStates
	 * 					array.
	 * @param ignoreRefProcs	Indicates if nodes with referenced sub-processes should be ignored or not.
	 * @param ignoreEmbeddedProcs	Indicates if nodes with embedded sub-processes should be ignored or not.
	 */
	protected NodeStateAllFilter(NodeState[] states, ComparisonOperator[] operators, boolean ignoreRefProcs, boolean ignoreEmbeddedProcs) {
		// Rejects a null array or null entries before anything is stored, so the fields always
		// hold complete arrays.
		ArgChecks.noNulls(states, "nodeStates");
		ArgChecks.noNulls(operators, "operators");
		// Each state is paired with the operator at the same index, so both arrays must have the
		// same length; for example two states need exactly two operators.
		ArgChecks.length(operators, states.length, "operators");

		// The passed arrays are kept as given, so a caller changing them afterwards changes this
		// filter; the getters hand out clones so callers cannot do the same through them.
		this.nodeStates = states;
		this.operators = operators;
		this.ignoreReferencedSubs = ignoreRefProcs;
		this.ignoreEmbeddedSubs = ignoreEmbeddedProcs;
	}


	/**
	 * @return A clone of the nodeStates from this filter.
	 */
	public NodeState[] getNodeStates() {
		// A clone keeps callers from altering the states this filter holds.
		return nodeStates.clone();
	}

	/**
	 * @return A clone of the operators from this filter.
	 */
	public ComparisonOperator[] getOperators() {
		// A clone keeps callers from altering the operators this filter holds.
		return operators.clone();
	}

	/**
	 * @return Indicates if nodes with referenced subprocesses should be ignored or not.
	 */
	public boolean ignoreReferencedSubs() {
		return ignoreReferencedSubs;
	}

	/**
	 * @return Indicates if nodes with embedded subprocesses should be ignored or not.
	 */
	public boolean ignoreEmbeddedSubs() {
		return ignoreEmbeddedSubs;
	}
}
