package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link PluginDataContainer}, the base of the model elements holding
 * plug-in data and user attributes.
 */
public class DefaultPluginDataContainer extends DefaultUserAttributeContainer implements PluginDataContainer {

	private static final long serialVersionUID = 1L;

	/** the supported plug-ins: extension point to plug-in IDs */
	private final Map<String, Set<String>> supportedPlugins = new HashMap<>();

	/** the plug-in data: plug-in ID to data */
	private final Map<String, PluginData> pluginDatas = new HashMap<>();

	/**
	 * Creates an empty container.
	 */
	public DefaultPluginDataContainer() {
		super();
	}

	/**
	 * Creates a container holding the supported plug-ins and plug-in data of another container;
	 * the user attributes are not copied.
	 *
	 * @param copyFrom the container to copy, <code>null</code> for an empty container
	 */
	public DefaultPluginDataContainer(PluginDataContainer copyFrom) {
		super();
		if (null != copyFrom) {
			init(copyFrom.getSupportedPlugins(), copyFrom.getPluginDatas());
		}
	}

	/**
	 * @param supportedPlugins the supported plug-ins (extension point to plug-in IDs), copied;
	 *            may be <code>null</code>
	 * @param pluginDatas the plug-in data (plug-in ID to data), copied; may be <code>null</code>
	 * @param userAttributes the user attributes, copied; may be <code>null</code>
	 */
	public DefaultPluginDataContainer(Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes) {
		super(userAttributes);
		init(supportedPlugins, pluginDatas);
	}

	private void init(Map<String, Set<String>> supported, Map<String, PluginData> datas) {
		if (null != supported) {
			for (Map.Entry<String, Set<String>> e : supported.entrySet()) {
				// Each set is copied, so the source's sets are never shared. A null set becomes an
				// empty one, so getSupportedPlugins never wraps null.
				supportedPlugins.put(e.getKey(), null == e.getValue() ? new HashSet<>() : new HashSet<>(e.getValue()));
			}
		}
		if (null != datas) {
			for (Map.Entry<String, PluginData> e : datas.entrySet()) {
				// Null data entries are dropped. getPluginData then returns null both for an
				// absent plug-in and for one given with null data.
				if (null != e.getValue()) {
					// The PluginData object itself is kept as given, not copied.
					pluginDatas.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	@Override
	public PluginData getPluginData(String pluginID) {
		return pluginDatas.get(pluginID);
	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		// This is a read-only view, not a copy, so later additions and removals show through it.
		return Collections.unmodifiableMap(pluginDatas);
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		// A new outer map holds read-only wrappers of the inner sets. Callers cannot change the
		// registrations, but later changes to this container still show in the sets.
		Map<String, Set<String>> ret = new HashMap<>(supportedPlugins.size());
		for (Map.Entry<String, Set<String>> e : supportedPlugins.entrySet()) {
			ret.put(e.getKey(), Collections.unmodifiableSet(e.getValue()));
		}
		return Collections.unmodifiableMap(ret);
	}

	/**
	 * Registers a plug-in for an extension point and sets its data.
	 *
	 * @param extensionPointID the ID of the extension point
	 * @param pluginID the ID of the plug-in
	 * @param pluginData the data of the plug-in, <code>null</code> to remove it
	 */
	public void addSupportedPlugin(String extensionPointID, String pluginID, PluginData pluginData) {
		ArgChecks.notNull(extensionPointID, "extensionPointID");
		ArgChecks.notNull(pluginID, "pluginID");
		// An extension point's set is created the first time a plug-in is registered for it.
		supportedPlugins.computeIfAbsent(extensionPointID, k -> new HashSet<>()).add(pluginID);
		if (null == pluginData) {
			// Null data removes only the data. The plug-in stays registered for the extension
			// point.
			pluginDatas.remove(pluginID);
		} else {
			pluginDatas.put(pluginID, pluginData);
		}
	}

	/**
	 * Removes a plug-in from all extension points together with its data.
	 *
	 * @param pluginID the ID of the plug-in
	 */
	public void removeSupportedPlugin(String pluginID) {
		Iterator<Map.Entry<String, Set<String>>> it = supportedPlugins.entrySet().iterator();
		while (it.hasNext()) {
			Set<String> ids = it.next().getValue();
			ids.remove(pluginID);
			// Extension points left without plug-ins are dropped. A container that has had all its
			// plug-ins removed therefore equals one that never had any.
			if (ids.isEmpty()) {
				it.remove();
			}
		}
		// The data is removed even if the plug-in was registered under no extension point.
		pluginDatas.remove(pluginID);
	}

	/**
	 * @param other another container
	 * @return whether the other container holds the same plug-ins, plug-in data and user
	 *         attributes
	 */
	protected boolean pluginDataEqual(DefaultPluginDataContainer other) {
		return supportedPlugins.equals(other.supportedPlugins) && pluginDatas.equals(other.pluginDatas) && userAttributesEqual(other);
	}

	/**
	 * @return a hash code of the plug-ins, plug-in data and user attributes
	 */
	protected int pluginDataHashCode() {
		// Built from the same three parts as pluginDataEqual, so equal containers hash equally.
		return 31 * (31 * supportedPlugins.hashCode() + pluginDatas.hashCode()) + getUserAttributes().hashCode();
	}
}
