package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link UserAttributeContainer}, the base of the model elements
 * holding user attributes.
 */
public class DefaultUserAttributeContainer implements UserAttributeContainer, Serializable {

	private static final long serialVersionUID = 1L;

	/** the user attributes */
	private Map<String, String> userAttributes;

	/**
	 * Creates a container without user attributes.
	 */
	public DefaultUserAttributeContainer() {
		this.userAttributes = new HashMap<>();
	}

	/**
	 * @param userAttributes the user attributes, copied; <code>null</code> for none
	 */
	public DefaultUserAttributeContainer(Map<String, String> userAttributes) {
		// The map is copied, so later changes to the caller's map do not reach this container.
		this.userAttributes = (null == userAttributes) ? new HashMap<>() : new HashMap<>(userAttributes);
	}

	@Override
	public Map<String, String> getUserAttributes() {
		// This is a read-only view of the current map. After setUserAttributes replaces the field,
		// views returned earlier still show the old map.
		return Collections.unmodifiableMap(userAttributes);
	}

	@Override
	public String getUserAttributeValue(String attributeName) {
		return userAttributes.get(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue) {
		// A null value is stored as an entry, not removed. getUserAttributeValue then returns
		// null, the same as for an absent attribute.
		userAttributes.put(attributeName, attributeValue);
	}

	/**
	 * Removes a user attribute.
	 *
	 * @param attributeName the name of the attribute
	 */
	public void removeUserAttributeValue(String attributeName) {
		userAttributes.remove(attributeName);
	}

	/**
	 * Replaces all user attributes.
	 *
	 * @param userAttributes the new user attributes, copied; <code>null</code> for none
	 */
	public void setUserAttributes(Map<String, String> userAttributes) {
		// The field is replaced rather than cleared, so views returned by getUserAttributes before
		// this call keep showing the old entries.
		this.userAttributes = (null == userAttributes) ? new HashMap<>() : new HashMap<>(userAttributes);
	}

	/**
	 * @param other another container
	 * @return whether the other container holds the same user attributes
	 */
	protected boolean userAttributesEqual(DefaultUserAttributeContainer other) {
		return userAttributes.equals(other.userAttributes);
	}
}
