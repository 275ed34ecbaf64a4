package de.bellero.adept2.model.filter;

/**
 * A filter comparing an attribute of an object with a value.
 */
public interface ComparisonFilter extends Filter {

	/**
	 * @return the attribute compared
	 */
	Attribute getLeftHandSide();

	/**
	 * @return the operator
	 */
	ComparisonOperator getOperator();

	/**
	 * @return the value the attribute is compared with, may be <code>null</code>
	 */
	Comparable<?> getRightHandSide();
}
