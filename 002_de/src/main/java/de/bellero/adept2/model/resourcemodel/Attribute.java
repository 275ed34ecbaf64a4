package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;

/**
 * An attribute of a resource.
 */
public interface Attribute extends Serializable {
	/**
	 * @return the name of the attribute
	 */
	String getName();

	/**
	 * @return the description of the attribute, <code>null</code> if none
	 */
	String getDescription();
}
