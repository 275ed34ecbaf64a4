package de.bellero.adept2.model.common.defaultimplementation;

import java.util.Map;

/**
 * A user attribute container for objects that are sent to clients, e.g. worklists.
 */
public class SerialisableUserAttributeContainer extends DefaultUserAttributeContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a container without user attributes.
	 */
	public SerialisableUserAttributeContainer() {
		super();
	}

	/**
	 * @param userAttributes the user attributes, copied; <code>null</code> for none
	 */
	public SerialisableUserAttributeContainer(Map<String, String> userAttributes) {
		// The map is copied, and null gives a container without attributes.
		super(userAttributes);
	}
}
