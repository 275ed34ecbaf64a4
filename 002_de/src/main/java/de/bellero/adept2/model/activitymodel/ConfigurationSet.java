package de.bellero.adept2.model.activitymodel;

/**
 * A configuration set as given to clients.
 */
public interface ConfigurationSet extends StorageConfigurationSet {
}
