package de.bellero.adept2.model.common;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

/**
 * The properties shared by the different representations of an activity.
 */
public interface AbstractActivity {

	/**
	 * @return the configuration of the activity
	 */
	ActivityConfiguration getConfiguration();

	/**
	 * @param name the name of the parameter
	 * @param accessType the access type of the parameter
	 * @return the parameter, <code>null</code> if the activity has no such parameter
	 */
	Parameter getParameter(String name, AccessType accessType);
}
