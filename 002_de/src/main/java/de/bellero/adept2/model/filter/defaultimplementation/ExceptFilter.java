package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;

/**
 * Matches the objects that the first operand matches and the second does not.
 */
public class ExceptFilter extends AbstractMultipleFilterFilter {

	private static final long serialVersionUID = 1L;

	/**
	 * @param included the filter whose objects are included
	 * @param excluded the filter whose objects are excluded
	 */
	public ExceptFilter(Filter included, Filter excluded) {
		super(included, excluded);
	}

	@Override
	public boolean matches(Object object) {
		// Relies on the superclass keeping the constructor order, so that index 0 is included and
		// index 1 is excluded. The excluded filter runs only for objects the included filter
		// matches.
		return operands[0].matches(object) && !operands[1].matches(object);
	}
}
