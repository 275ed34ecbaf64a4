package de.bellero.adept2.model.common;

import java.util.Map;

/**
 * A model element that holds user attributes, i.e. free name-value pairs.
 */
public interface UserAttributeContainer {

	/**
	 * @return the user attributes (name to value); never <code>null</code>
	 */
	Map<String, String> getUserAttributes();

	/**
	 * @param attributeName the name of the attribute
	 * @return the value of the attribute, <code>null</code> if it is not set
	 */
	String getUserAttributeValue(String attributeName);

	/**
	 * Sets a user attribute.
	 *
	 * @param attributeName the name of the attribute
	 * @param attributeValue the value of the attribute
	 */
	void setUserAttributeValue(String attributeName, String attributeValue);
}
