package de.bellero.adept2.model.filter;

/**
 * A predicate on objects, e.g. for selecting templates, instances or worklist items.
 */
public interface Filter {

	/**
	 * @param object the object
	 * @return whether the object matches the filter
	 */
	boolean matches(Object object);
}
