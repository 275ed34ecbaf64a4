package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ConfigurationDescription;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Default implementation of {@link ConfigurationDescription}; immutable.
 */
public class DefaultConfigurationDescription implements ConfigurationDescription {

	private static final long serialVersionUID = 1L;

	/** the descriptions of the entries, ordered by name */
	private final Map<String, ConfigurationEntry> entries;

	/**
	 * @param entries the descriptions of the entries, copied; may be <code>null</code>
	 */
	public DefaultConfigurationDescription(Map<String, ConfigurationEntry> entries) {
		// A TreeMap copy keeps the entries ordered by name. A null key in the given map makes the
		// copy throw.
		this.entries = (null == entries) ? new TreeMap<>() : new TreeMap<>(entries);
	}

	@Override
	public Map<String, ConfigurationEntry> getEntries() {
		return Collections.unmodifiableMap(entries);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is used, so a subclass instance with the same entries also counts as equal.
		return obj instanceof DefaultConfigurationDescription && entries.equals(((DefaultConfigurationDescription) obj).entries);
	}

	@Override
	public int hashCode() {
		return entries.hashCode();
	}

	@Override
	public String toString() {
		return entries.keySet().toString();
	}
}
