package de.bellero.adept2.core.orgmodelmanager.parser;

import java.util.ArrayList;
import java.util.List;

import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;

/**
 * A chain of entity types: a start type with an optional selection, followed by navigation
 * functions, each with an optional selection, e.g.
 * <code>OrgPosition(id=5).getOrgUnit().getOrgPositions()</code>. Position 0 of the chain is the
 * start type, position i &gt; 0 the target of the i-th function.
 */
public class AtomicEntityExpression extends EntityExpression {

	private final EntityType startType;
	private final Selection startSelection;
	/**
	 * Function i (counted from 0) leads to chain position i + 1.
	 */
	private final List<NavFunctionInstance> functions = new ArrayList<>();

	/**
	 * @param startType the start type
	 * @param startSelection the selection on the start type, may be <code>null</code>
	 */
	public AtomicEntityExpression(EntityType startType, Selection startSelection) {
		this.startType = startType;
		this.startSelection = startSelection;
	}

	/**
	 * @return the number of entity types of the chain (the functions plus the start type)
	 */
	public int getChainLength() {
		return functions.size() + 1;
	}

	/**
	 * @param index a position of the chain
	 * @return the entity type at the position
	 */
	public EntityType getEntityTypeAt(int index) {
		// For position p > 0, the type is the target of function p - 1. With two functions the
		// valid positions are 0 to 2; any other index throws from the list.
		return 0 == index ? startType : functions.get(index - 1).getFunction().target();
	}

	/**
	 * @param index a position of the chain
	 * @return the selection at the position or <code>null</code>
	 */
	public Selection getSelectionAt(int index) {
		return 0 == index ? startSelection : functions.get(index - 1).getSelection();
	}

	/**
	 * @return the entity type at the end of the chain
	 */
	public EntityType getEndOfChainEntityType() {
		// With no functions, this is the start type.
		return getEntityTypeAt(functions.size());
	}

	/**
	 * @return the number of functions
	 */
	public int getFunctionCount() {
		return functions.size();
	}

	/**
	 * @param index the number of the function, starting with 0
	 * @return the function
	 */
	public NavFunctionInstance getFunctionAt(int index) {
		return functions.get(index);
	}

	/**
	 * Appends a function to the chain.
	 *
	 * @param function the function; its source must be the entity type at the end of the chain
	 * @param transitivity how the function is applied
	 * @param selection the selection on the entities the function leads to, may be <code>null</code>
	 * @throws IllegalArgumentException if the function cannot be applied at the end of the chain
	 */
	public void appendFunction(NavFunction function, TransitivityType transitivity, Selection selection) {
		// Each function must start at the type where the chain currently ends, which keeps the
		// chain connected.
		if (function.source() != getEndOfChainEntityType()) {
			String msg = "The function %s cannot be applied to the entity type %s.";
			throw new IllegalArgumentException(String.format(msg, function, getEndOfChainEntityType()));
		}
		appendFunction(new NavFunctionInstance(function, transitivity, selection));
	}

	/**
	 * Appends a function instance to the chain.
	 *
	 * @param function the function instance
	 */
	void appendFunction(NavFunctionInstance function) {
		// This variant does not check the source of the function; callers in this package must
		// keep the chain connected themselves.
		functions.add(function);
	}

	/**
	 * @return a new expression with the same chain; the selections and function instances are
	 *         shared
	 */
	public AtomicEntityExpression duplicate() {
		AtomicEntityExpression ret = new AtomicEntityExpression(startType, startSelection);
		// The list is copied, so appending to the duplicate leaves this chain unchanged.
		ret.functions.addAll(functions);
		return ret;
	}
}
