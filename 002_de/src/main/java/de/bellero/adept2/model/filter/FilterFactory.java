package de.bellero.adept2.model.filter;

/**
 * Creates filters.
 */
public interface FilterFactory {

	/**
	 * @param cls the class of the objects to be filtered
	 * @return a factory for the attributes of the class
	 */
	AttributeFactory createAttributeFactory(Class<?> cls);

	/**
	 * @param attribute the attribute compared
	 * @param operator the operator
	 * @param value the value the attribute is compared with, may be <code>null</code>
	 * @return the filter
	 */
	Filter createComparisonFilter(Attribute attribute, ComparisonOperator operator, Comparable<?> value);

	/**
	 * @param collectionAttribute an attribute giving a collection or array
	 * @param elementFilter the filter applied to the elements
	 * @return a filter matching the objects of which at least one element matches the element
	 *         filter
	 */
	Filter createContainsAnyFilter(Attribute collectionAttribute, Filter elementFilter);

	/**
	 * @param operands the operands
	 * @return a filter matching the objects that all operands match
	 */
	Filter createAndFilter(Filter... operands);

	/**
	 * @param operands the operands
	 * @return a filter matching the objects that at least one operand matches
	 */
	Filter createOrFilter(Filter... operands);
}
