/*
 * Holds one plug-in's ID and a read-only map of string entries that is built once in the
 * constructor and never changed. Equality and hashing both combine the ID with the entries.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link PluginData}; immutable.
 */
public class DefaultPluginData implements PluginData {

	private static final long serialVersionUID = 1L;

	/** the ID of the plug-in */
	private final String pluginID;

	/** the entries */
	private final Map<String, String> pluginData;

	/**
	 * @param pluginID the ID of the plug-in
	 * @param pluginData the entries, copied; <code>null</code> for none
	 */
	public DefaultPluginData(String pluginID, Map<String, String> pluginData) {
		this.pluginID = ArgChecks.notNull(pluginID, "pluginID");
		// A null map becomes an empty map; otherwise a HashMap copy is wrapped read-only, so the
		// caller's later changes don't show through and getPluginData can return the field itself.
		this.pluginData = (null == pluginData) ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(pluginData));
	}

	@Override
	public String getPluginID() {
		return pluginID;
	}

	@Override
	public Map<String, String> getPluginData() {
		return pluginData;
	}

	@Override
	public String getPluginDataEntry(String name) {
		// Yields null for a name with no entry.
		return pluginData.get(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DefaultPluginData)) {
			return false;
		}
		DefaultPluginData other = (DefaultPluginData) obj;
		return pluginID.equals(other.pluginID) && pluginData.equals(other.pluginData);
	}

	@Override
	public int hashCode() {
		// Mixes the same two fields that equals compares, keeping equal objects' hashes equal.
		return 31 * pluginID.hashCode() + pluginData.hashCode();
	}

	@Override
	public String toString() {
		// The ID is followed directly by the map's text, e.g. "P{a=1}".
		return pluginID + pluginData;
	}
}
