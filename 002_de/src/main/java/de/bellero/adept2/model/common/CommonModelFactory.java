package de.bellero.adept2.model.common;

import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;
import java.util.Set;

/**
 * Factory for the objects shared by the models: configurations, configuration descriptions and
 * plug-in data.
 */
public interface CommonModelFactory {

	/**
	 * @param values the values of the entries
	 * @param fixed the names of the fixed entries
	 * @return the new configuration
	 */
	Configuration createConfiguration(Map<String, String> values, Set<String> fixed);

	/**
	 * @param values the values of the entries
	 * @param fixed the names of the fixed entries
	 * @param configurationIDs the IDs of the configurations the entries originate from
	 * @return the new configuration
	 */
	Configuration createConfiguration(Map<String, String> values, Set<String> fixed, Map<String, String> configurationIDs);

	/**
	 * @param values the values of the entries
	 * @param fromInputParameter the input parameters entries get their values from
	 * @param fromProcessConfiguration the process configuration entries entries get their values
	 *            from
	 * @param fixed the names of the fixed entries
	 * @return the new activity configuration
	 */
	ActivityConfiguration createActivityConfiguration(Map<String, String> values, Map<String, String> fromInputParameter,
			Map<String, String> fromProcessConfiguration, Set<String> fixed);

	/**
	 * @param values the values of the entries
	 * @param fromInputParameter the input parameters entries get their values from
	 * @param fromProcessConfiguration the process configuration entries entries get their values
	 *            from
	 * @param fixed the names of the fixed entries
	 * @param configurationIDs the IDs of the configurations the entries originate from
	 * @return the new activity configuration
	 */
	ActivityConfiguration createActivityConfiguration(Map<String, String> values, Map<String, String> fromInputParameter,
			Map<String, String> fromProcessConfiguration, Set<String> fixed, Map<String, String> configurationIDs);

	/**
	 * @param entries the descriptions of the entries
	 * @return the new configuration description
	 */
	ConfigurationDescription createConfigurationDescription(Map<String, ConfigurationEntry> entries);

	/**
	 * @param name the name of the entry
	 * @param description the description of the entry
	 * @param dataType the data type of the entry's value
	 * @param optional whether the entry is optional
	 * @param restrictions the restrictions of the entry's value
	 * @param pluginData the plug-in data of the entry, may be <code>null</code>
	 * @param userAttributes the user attributes of the entry, may be <code>null</code>
	 * @return the new entry description
	 */
	ConfigurationEntry createConfigurationEntry(String name, String description, AdeptDataType dataType, boolean optional,
			String[] restrictions, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * @param pluginID the ID of the plug-in
	 * @param pluginData the entries of the plug-in data
	 * @return the new plug-in data
	 */
	PluginData createPluginData(String pluginID, Map<String, String> pluginData);

	/**
	 * @param supportedPlugins the supported plug-ins (extension point to plug-in IDs)
	 * @param pluginDatas the data of the plug-ins (plug-in ID to data)
	 * @return the new plug-in data container
	 */
	PluginDataContainer createPluginDataContainer(Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas);
}
