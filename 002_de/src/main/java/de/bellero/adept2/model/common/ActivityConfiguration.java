package de.bellero.adept2.model.common;

/**
 * The configuration of an activity. Besides a value, an entry may get its value from an input
 * parameter of the activity or from an entry of the process configuration.
 */
public interface ActivityConfiguration extends Configuration {

	/**
	 * @param entry the name of the entry
	 * @return the name of the input parameter the entry gets its value from, <code>null</code> if
	 *         none
	 */
	String fromInputParameter(String entry);

	/**
	 * @param entry the name of the entry
	 * @return the name of the process configuration entry the entry gets its value from,
	 *         <code>null</code> if none
	 */
	String fromProcessConfiguration(String entry);
}
