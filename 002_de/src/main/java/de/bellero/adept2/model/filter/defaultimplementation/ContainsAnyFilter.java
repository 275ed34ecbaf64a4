package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Matches the objects whose collection (or array) attribute has at least one element that the
 * element filter matches.
 */
public class ContainsAnyFilter implements Filter, Serializable {

	private static final long serialVersionUID = 1L;

	/** the attribute giving the collection */
	private final Attribute collectionAttribute;

	/** the filter applied to the elements */
	private final Filter elementFilter;

	/**
	 * @param collectionAttribute the attribute giving the collection
	 * @param elementFilter the filter applied to the elements
	 */
	public ContainsAnyFilter(Attribute collectionAttribute, Filter elementFilter) {
		this.collectionAttribute = ArgChecks.notNull(collectionAttribute, "collectionAttribute");
		this.elementFilter = ArgChecks.notNull(elementFilter, "elementFilter");
	}

	@Override
	public boolean matches(Object object) {
		Object value;
		try {
			value = collectionAttribute.getValue(object);
		} catch (IllegalArgumentException e) {
			// An object without the collection attribute simply does not match.
			return false;
		}
		// A null value, or a value that is neither a collection nor an array, matches nothing. An
		// empty collection or array matches nothing too.
		if (value instanceof Collection<?>) {
			for (Object element : (Collection<?>) value) {
				if (elementFilter.matches(element)) {
					return true;
				}
			}
		} else if (null != value && value.getClass().isArray()) {
			// Reflection covers primitive arrays as well, and their elements reach the element
			// filter boxed.
			for (int i = 0; i < Array.getLength(value); i++) {
				if (elementFilter.matches(Array.get(value, i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "ContainsAny[" + collectionAttribute + ": " + elementFilter + "]";
	}
}
