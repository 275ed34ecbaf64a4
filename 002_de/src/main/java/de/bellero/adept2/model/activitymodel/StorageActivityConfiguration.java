package de.bellero.adept2.model.activitymodel;

import java.util.Map;

/**
 * An activity configuration as it is stored: entries may also get their values from input parameters or the process configuration.
 */
public interface StorageActivityConfiguration extends StorageConfiguration {
	/**
	 * @return the input parameters entries get their values from
	 */
	Map<String, String> getFromInputParameters();

	/**
	 * @return the process configuration entries entries get their values from
	 */
	Map<String, String> getFromProcessConfigurations();
}
