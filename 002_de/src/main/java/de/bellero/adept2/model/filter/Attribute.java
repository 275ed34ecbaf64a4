package de.bellero.adept2.model.filter;

import java.io.Serializable;

/**
 * An attribute of the objects a filter is applied to, given by the path of getter methods that
 * lead from the object to the value.
 */
public interface Attribute extends Serializable {

	/**
	 * @return the names of the getter methods leading from the object to the value
	 */
	String[] getAttributePath();

	/**
	 * @return the (declared) type of the value
	 */
	Class<?> getValueType();

	/**
	 * Gets the value of the attribute of an object.
	 *
	 * @param object the object
	 * @return the value
	 * @throws IllegalArgumentException if the object has no such attribute, i.e. a getter on the
	 *             path is missing, gives <code>null</code> or an object of another type than
	 *             required
	 */
	Object getValue(Object object);
}
