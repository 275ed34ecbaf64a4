/*
 * Holds the operand filters of a combining filter. The operands are checked and copied once, so
 * subclasses such as AndFilter can loop over the protected array in matches.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.MultipleFilterFilter;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base of the filters combining several filters.
 */
public abstract class AbstractMultipleFilterFilter implements MultipleFilterFilter, Serializable {

	private static final long serialVersionUID = 1L;

	/** the operands */
	protected final Filter[] operands;

	/**
	 * @param operands the operands
	 */
	protected AbstractMultipleFilterFilter(Filter... operands) {
		ArgChecks.notNull(operands, "operands");
		for (Filter f : operands) {
			ArgChecks.notNull(f, "operand");
		}
		// Copying stops later changes to the caller's varargs array from altering this filter. An
		// empty array is kept, and AndFilter then matches every object.
		this.operands = operands.clone();
	}

	@Override
	public Filter[] getOperands() {
		// Returns a copy so that callers cannot replace the operands of a filter in use.
		return operands.clone();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + Arrays.toString(operands);
	}
}
