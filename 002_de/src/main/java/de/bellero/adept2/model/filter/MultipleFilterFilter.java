package de.bellero.adept2.model.filter;

/**
 * A filter combining several other filters.
 */
public interface MultipleFilterFilter extends Filter {

	/**
	 * @return the operands
	 */
	Filter[] getOperands();
}
