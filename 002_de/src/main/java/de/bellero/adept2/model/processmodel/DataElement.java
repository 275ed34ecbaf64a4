package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A data element of a process template.
 */
public interface DataElement extends PluginDataContainer, UserAttributeContainer, LocalisedString, Serializable {

	/**
	 * @return the ID of the data element, unique within its template
	 */
	int getID();

	/**
	 * @return the name
	 */
	String getName();

	/**
	 * @return the description
	 */
	String getDescription();

	/**
	 * @return the data type
	 */
	AdeptDataType getDataType();

	/**
	 * @return the name of the user-defined type or <code>null</code>
	 */
	String getUDTName();

	/**
	 * @return the ID of the icon or <code>null</code>
	 */
	UUID getIconID();

	/**
	 * @return the identifier ID of the data element
	 */
	UUID getIdentifierID();

	/**
	 * @return whether the data element is public
	 */
	boolean isPublic();

	/**
	 * @return whether the data element is virtual
	 */
	boolean isVirtual();

	/**
	 * Redeclared from PluginDataContainer; plugin data of a data element is looked up by plugin
	 * ID.
	 */
	@Override
	PluginData getPluginData(String pluginID);

	/**
	 * All plugin data of the data element, keyed by plugin ID.
	 */
	@Override
	Map<String, PluginData> getPluginDatas();

	/**
	 * Redeclared from PluginDataContainer to keep the data element contract complete.
	 */
	@Override
	Map<String, Set<String>> getSupportedPlugins();

	/**
	 * User attributes of the data element as string pairs.
	 */
	@Override
	Map<String, String> getUserAttributes();
}
