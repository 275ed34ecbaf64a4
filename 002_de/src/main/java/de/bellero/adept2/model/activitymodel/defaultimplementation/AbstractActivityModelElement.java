package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the objects of the activity model: plug-in data and user attributes plus helpers for
 * copying the values passed to the constructors.
 */
public abstract class AbstractActivityModelElement extends DefaultPluginDataContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * @param pluginData the plug-in data, copied; <code>null</code> for none
	 * @param userAttributes the user attributes, copied; <code>null</code> for none
	 */
	protected AbstractActivityModelElement(PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// A null container passes null for both the supported plug-ins and their data, so the two
		// always agree.
		super((null == pluginData) ? null : pluginData.getSupportedPlugins(), (null == pluginData) ? null : pluginData.getPluginDatas(),
				userAttributes);
	}

	/**
	 * @param list a list, may be <code>null</code>
	 * @return an unmodifiable copy, empty for <code>null</code>
	 */
	protected static <T> List<T> copy(List<T> list) {
		// Lists come back unmodifiable, unlike maps; a null list becomes an empty list, never
		// null.
		return (null == list) ? Collections.<T> emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
	}

	/**
	 * @param map a map, may be <code>null</code>
	 * @return a modifiable copy, empty for <code>null</code>; <code>null</code> values are kept
	 */
	protected static <K, V> Map<K, V> copy(Map<K, V> map) {
		// The copy is a modifiable HashMap, so callers handed it directly can change the stored
		// state.
		return (null == map) ? new HashMap<>() : new HashMap<>(map);
	}

	/**
	 * @param bytes an array, may be <code>null</code>
	 * @return a copy, <code>null</code> for <code>null</code>
	 */
	protected static byte[] copy(byte[] bytes) {
		// Null stays null, so a null array can still mean that the value is inherited.
		return (null == bytes) ? null : bytes.clone();
	}
}
