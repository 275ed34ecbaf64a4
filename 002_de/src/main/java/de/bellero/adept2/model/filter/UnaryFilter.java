package de.bellero.adept2.model.filter;

/**
 * A filter derived from one other filter.
 */
public interface UnaryFilter extends Filter {

	/**
	 * @return the operand
	 */
	Filter getOperand();
}
