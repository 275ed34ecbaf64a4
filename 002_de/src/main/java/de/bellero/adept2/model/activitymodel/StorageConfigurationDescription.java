package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import java.io.Serializable;
import java.util.Map;

/**
 * A configuration description as it is stored.
 */
public interface StorageConfigurationDescription extends Serializable {
	/**
	 * @return the descriptions of the entries
	 */
	Map<String, ConfigurationEntry> getEntries();
}
