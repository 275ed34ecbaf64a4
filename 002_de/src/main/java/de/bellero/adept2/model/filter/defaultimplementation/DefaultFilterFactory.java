/*
 * Builds filters by passing each call straight to the matching filter class of this package, with
 * no caching or checks of its own. The configuration given to the constructor is not read, so all
 * instances behave the same. Callers first build leaf filters (comparisons or contains-any) and
 * then pass them as operands to the and/or methods.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of {@link FilterFactory}.
 */
public class DefaultFilterFactory implements FilterFactory {

	/**
	 * The configuration is accepted but not read.
	 *
	 * @param configuration the configuration of this factory
	 */
	public DefaultFilterFactory(Configuration configuration) {
	}

	@Override
	public AttributeFactory createAttributeFactory(Class<?> cls) {
		// Each call returns a new attribute factory bound to the given class.
		return new DefaultAttributeFactory(cls);
	}

	@Override
	public Filter createComparisonFilter(Attribute attribute, ComparisonOperator operator, Comparable<?> value) {
		return new DefaultComparisonFilter(attribute, operator, value);
	}

	@Override
	public Filter createContainsAnyFilter(Attribute collectionAttribute, Filter elementFilter) {
		return new ContainsAnyFilter(collectionAttribute, elementFilter);
	}

	@Override
	public Filter createAndFilter(Filter... operands) {
		return new AndFilter(operands);
	}

	@Override
	public Filter createOrFilter(Filter... operands) {
		return new OrFilter(operands);
	}
}
