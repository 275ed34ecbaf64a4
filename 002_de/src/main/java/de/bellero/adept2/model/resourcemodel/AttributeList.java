package de.bellero.adept2.model.resourcemodel;

import java.util.List;

/**
 * An attribute holding a list of attributes of one kind.
 *
 * @param <T> the kind of the attributes in the list
 */
public interface AttributeList<T extends Attribute> extends Attribute {
	/**
	 * @return the attributes of the list
	 */
	List<T> getAttributes();

	/**
	 * @return how the list inherits the list of the same name of a parent resource
	 */
	ListInheritance getInheritance();

	/**
	 * @return the kind of the attributes in the list
	 */
	Class<T> getInnerType();

	/**
	 * How a list of a sub resource inherits the list of the same name of its parent resource.
	 */
	public static enum ListInheritance {
		/** the attributes are appended to those of the parent's list */
		APPEND,

		/** attributes of the same name replace those of the parent's list, others are appended */
		MERGE,

		/** the list replaces the parent's list */
		REPLACE
	}
}
