package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.Parameter;

/**
 * A parameter of an activity template: the merged definitions of the operation and the
 * activity template definition.
 */
public interface ATParameter extends Parameter {

	/**
	 * @return the description for developers
	 */
	String getDeveloperDescription();

	/**
	 * @return the merged description of the configuration of the parameter
	 */
	ConfigurationDescription getConfigurationDescription();
}
