package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;

/**
 * Default implementation of {@link ChangeableActivityConfiguration}: a copy of a configuration
 * for a changeable model element.
 */
public class DefaultChangeableActivityConfiguration extends DefaultActivityConfiguration implements ChangeableActivityConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * @param template the configuration to copy, may be <code>null</code>
	 */
	public DefaultChangeableActivityConfiguration(Configuration template) {
		// This class adds no state, but equals compares exact classes. So it never equals a
		// DefaultActivityConfiguration with the same content.
		super(template);
	}
}
