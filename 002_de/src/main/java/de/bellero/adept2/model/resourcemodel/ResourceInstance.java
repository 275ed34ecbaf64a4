package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A resource together with the attributes inherited from its parent resources.
 */
public interface ResourceInstance extends Serializable {
	/**
	 * @return the names of the resources from the topmost parent down to this one
	 */
	List<String> getPath();

	/**
	 * @return the name of the resource
	 */
	String getName();

	/**
	 * @return the description of the resource, <code>null</code> if none
	 */
	String getDescription();

	/**
	 * @return all attributes, own and inherited (name to attribute)
	 */
	Map<String, Attribute> getAllAttributes();

	/**
	 * @return the sub resources (name to resource), empty if not included
	 */
	Map<String, Resource> getSubresources();
}
