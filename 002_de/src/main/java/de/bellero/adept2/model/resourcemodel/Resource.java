package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;
import java.util.Map;

/**
 * A resource of the resource model: named attributes and sub resources.
 */
public interface Resource extends Serializable {
	/**
	 * @return the ID of the resource
	 */
	String getId();

	/**
	 * @return the name of the resource
	 */
	String getName();

	/**
	 * @return the description of the resource, <code>null</code> if none
	 */
	String getDescription();

	/**
	 * @return the attributes (name to attribute) in the order they were added
	 */
	Map<String, Attribute> getAttributes();

	/**
	 * @return the sub resources (name to resource) in the order they were added
	 */
	Map<String, Resource> getSubresources();
}
