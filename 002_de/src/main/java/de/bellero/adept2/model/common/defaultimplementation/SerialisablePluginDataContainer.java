package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;

import java.util.Map;
import java.util.Set;

/**
 * A plug-in data container for objects that are sent to clients, e.g. data containers.
 */
public class SerialisablePluginDataContainer extends DefaultPluginDataContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty container.
	 */
	public SerialisablePluginDataContainer() {
		super();
	}

	/**
	 * @param copyFrom the container whose plug-ins and plug-in data are copied, may be
	 *            <code>null</code>
	 */
	public SerialisablePluginDataContainer(PluginDataContainer copyFrom) {
		// Only the supported plug-ins and the plug-in data are copied. The new container starts
		// without user attributes, even if copyFrom has some.
		super(copyFrom);
	}

	/**
	 * @param supportedPlugins the supported plug-ins, may be <code>null</code>
	 * @param pluginDatas the plug-in data, may be <code>null</code>
	 * @param userAttributes the user attributes, may be <code>null</code>
	 */
	public SerialisablePluginDataContainer(Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes) {
		// The superclass copies all three maps, and a null for any of them gives an empty part.
		super(supportedPlugins, pluginDatas, userAttributes);
	}
}
