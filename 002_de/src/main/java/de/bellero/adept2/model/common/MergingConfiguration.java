package de.bellero.adept2.model.common;

/**
 * Merges several configurations; a configuration added later takes precedence over those added
 * before.
 */
public interface MergingConfiguration {

	/**
	 * Adds a configuration in front of all configurations added so far.
	 *
	 * @param configuration the configuration
	 */
	void addFirst(Configuration configuration);

	/**
	 * @return the merged configuration
	 */
	Configuration getMergedConfiguration();
}
