package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;
import java.util.Objects;

/**
 * Default implementation of {@link ConfigurationEntry}.
 */
public class DefaultConfigurationEntry extends DefaultPluginDataContainer implements ConfigurationEntry {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final String description;

	private final AdeptDataType dataType;

	private final boolean optional;

	private final String[] restrictions;

	/**
	 * @param name the name of the entry
	 * @param description the description of the entry
	 * @param dataType the data type of the entry's value
	 * @param optional whether the entry is optional
	 * @param restrictions the restrictions of the entry's value, may be <code>null</code>
	 * @param pluginData the plug-in data of the entry, may be <code>null</code>
	 * @param userAttributes the user attributes of the entry, may be <code>null</code>
	 */
	public DefaultConfigurationEntry(String name, String description, AdeptDataType dataType, boolean optional, String[] restrictions,
			PluginDataContainer pluginData, java.util.Map<String, String> userAttributes) {
		// A null container passes null for both plug-in collections. Otherwise its supported
		// plug-ins and plug-in data are handed to the superclass.
		super(null == pluginData ? null : pluginData.getSupportedPlugins(), null == pluginData ? null : pluginData.getPluginDatas(),
				userAttributes);
		this.name = ArgChecks.notNull(name, "name");
		this.description = description;
		this.dataType = dataType;
		this.optional = optional;
		// The array is cloned here and in getRestrictions so callers cannot change the entry. null
		// becomes an empty array, so the getter never returns null.
		this.restrictions = (null == restrictions) ? new String[0] : restrictions.clone();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public AdeptDataType getDataType() {
		return dataType;
	}

	@Override
	public boolean isOptional() {
		return optional;
	}

	@Override
	public String[] getRestrictions() {
		return restrictions.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DefaultConfigurationEntry)) {
			return false;
		}
		DefaultConfigurationEntry other = (DefaultConfigurationEntry) obj;
		// dataType is an enum, so == compares it. Restrictions are compared element by element,
		// and pluginDataEqual covers the inherited data.
		return name.equals(other.name) && Objects.equals(description, other.description) && dataType == other.dataType
				&& optional == other.optional && Arrays.equals(restrictions, other.restrictions) && pluginDataEqual(other);
	}

	@Override
	public int hashCode() {
		// The hash uses the name alone, which equals always compares, so equal entries share a
		// hash.
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name + ": " + dataType + (optional ? " (optional)" : "");
	}
}
