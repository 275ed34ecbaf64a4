package de.bellero.adept2.model.common;

import java.util.Map;
import java.util.Set;

/**
 * A model element that holds plug-in data. The supported plug-ins are registered per extension
 * point; the data is held per plug-in.
 */
public interface PluginDataContainer {

	/**
	 * @param pluginID the ID of the plug-in
	 * @return the data of the plug-in, <code>null</code> if there is none
	 */
	PluginData getPluginData(String pluginID);

	/**
	 * @return the data of all plug-ins (plug-in ID to data); never <code>null</code>
	 */
	Map<String, PluginData> getPluginDatas();

	/**
	 * @return the supported plug-ins (extension point to the IDs of the plug-ins); never
	 *         <code>null</code>
	 */
	Map<String, Set<String>> getSupportedPlugins();
}
