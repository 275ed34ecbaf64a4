package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;

/**
 * Matches the objects that all operands match.
 */
public class AndFilter extends AbstractMultipleFilterFilter {

	private static final long serialVersionUID = 1L;

	/**
	 * @param operands the operands
	 */
	public AndFilter(Filter... operands) {
		super(operands);
	}

	@Override
	public boolean matches(Object object) {
		// Evaluation stops at the first operand that fails. No operands means every object
		// matches.
		for (Filter f : operands) {
			if (!f.matches(object)) {
				return false;
			}
		}
		return true;
	}
}
