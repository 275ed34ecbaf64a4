/*
 * Stores configuration entries by name in a private HashMap copied from the constructor argument.
 * getEntries hands out that same map, and equality and hashing depend on the entries alone.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * A stored configuration description; a <code>null</code> entry removes an inherited one.
 */
public class DefaultStorageConfigurationDescription implements StorageConfigurationDescription {

	private static final long serialVersionUID = 1L;

	private final Map<String, ConfigurationEntry> entries;

	/**
	 * @param entries the entries, copied; <code>null</code> for none
	 */
	public DefaultStorageConfigurationDescription(Map<String, ConfigurationEntry> entries) {
		this.entries = (null == entries) ? new HashMap<>() : new HashMap<>(entries);
	}

	@Override
	public Map<String, ConfigurationEntry> getEntries() {
		// Returns the live map, so a caller's changes alter this description and its hashCode.
		return entries;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also accepts subclasses, and a null argument is simply unequal.
		return (obj instanceof DefaultStorageConfigurationDescription) && entries.equals(((DefaultStorageConfigurationDescription) obj).entries);
	}

	@Override
	public int hashCode() {
		return entries.hashCode();
	}

	@Override
	public String toString() {
		// Prints only the keys, not the entries.
		return "entries=" + entries.keySet();
	}
}
