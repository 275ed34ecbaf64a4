/*
 * Negates one filter: matches returns the opposite of the operand's result for the same object,
 * and the operand stays fixed after construction.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.UnaryFilter;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

/**
 * Matches the objects the operand does not match.
 */
public class NotFilter implements UnaryFilter, Serializable {

	private static final long serialVersionUID = 1L;

	/** the operand */
	private final Filter operand;

	/**
	 * @param operand the operand
	 */
	public NotFilter(Filter operand) {
		this.operand = ArgChecks.notNull(operand, "operand");
	}

	@Override
	public Filter getOperand() {
		return operand;
	}

	@Override
	public boolean matches(Object object) {
		return !operand.matches(object);
	}

	@Override
	public String toString() {
		// Wraps the operand's own toString, so nested negations print as nested brackets, for
		// example Not[Not[x]].
		return "Not[" + operand + "]";
	}
}
