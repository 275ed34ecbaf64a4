/*
 * Builds the default model objects: configurations, activity configurations, configuration
 * descriptions and entries, plug-in data and their containers. Each create method forwards its
 * arguments unchanged to the constructor of the matching default class, and the shorter overloads
 * pass null for the parameters they lack. The stored configuration is kept for subclasses and is
 * read by no method here.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link CommonModelFactory}, the base of the model factories.
 */
public class DefaultCommonModelFactory implements CommonModelFactory {

	/** the configuration of this factory */
	protected final org.apache.commons.configuration2.Configuration configuration;

	/**
	 * @param configuration the configuration of this factory
	 */
	public DefaultCommonModelFactory(org.apache.commons.configuration2.Configuration configuration) {
		// Stored without a null check.
		this.configuration = configuration;
	}

	@Override
	public Configuration createConfiguration(Map<String, String> values, Set<String> fixed) {
		// The constructor turns the null IDs into an empty map, so the result equals one built by
		// the three-argument overload with an empty ID map.
		return new DefaultConfiguration(values, fixed, null);
	}

	@Override
	public Configuration createConfiguration(Map<String, String> values, Set<String> fixed, Map<String, String> configurationIDs) {
		return new DefaultConfiguration(values, fixed, configurationIDs);
	}

	@Override
	public ActivityConfiguration createActivityConfiguration(Map<String, String> values, Map<String, String> fromInputParameter,
			Map<String, String> fromProcessConfiguration, Set<String> fixed) {
		// As above, the missing configuration IDs become an empty map, and null values or mappings
		// also become empty maps.
		return new DefaultActivityConfiguration(values, fromInputParameter, fromProcessConfiguration, fixed, null);
	}

	@Override
	public ActivityConfiguration createActivityConfiguration(Map<String, String> values, Map<String, String> fromInputParameter,
			Map<String, String> fromProcessConfiguration, Set<String> fixed, Map<String, String> configurationIDs) {
		return new DefaultActivityConfiguration(values, fromInputParameter, fromProcessConfiguration, fixed, configurationIDs);
	}

	@Override
	public ConfigurationDescription createConfigurationDescription(Map<String, ConfigurationEntry> entries) {
		// The entries are copied into a TreeMap, so later changes to the given map do not show and
		// the result lists entries by name; null gives no entries.
		return new DefaultConfigurationDescription(entries);
	}

	@Override
	public ConfigurationEntry createConfigurationEntry(String name, String description, AdeptDataType dataType, boolean optional,
			String[] restrictions, PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// The name must not be null; the restrictions are cloned, and only the supported plug-ins
		// and plug-in data of the container are taken over.
		return new DefaultConfigurationEntry(name, description, dataType, optional, restrictions, pluginData, userAttributes);
	}

	@Override
	public PluginData createPluginData(String pluginID, Map<String, String> pluginData) {
		return new DefaultPluginData(pluginID, pluginData);
	}

	@Override
	public PluginDataContainer createPluginDataContainer(Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas) {
		// The third argument is the user attributes, so a container built here has none.
		return new DefaultPluginDataContainer(supportedPlugins, pluginDatas, null);
	}
}
