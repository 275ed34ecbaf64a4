package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A parameter of a template, of an executable business process or a system parameter of a node.
 */
public interface ProcessModelParameter extends Parameter, LocalisedString, Serializable {

	/**
	 * @return the name of the parameter
	 */
	String getName();

	/**
	 * @return the description of the parameter
	 */
	String getDescription();

	/**
	 * @return the data type of the parameter
	 */
	AdeptDataType getDataType();

	/**
	 * @return the name of the user-defined type or <code>null</code>
	 */
	String getUDTName();

	/**
	 * @return the identifier ID of the parameter
	 */
	UUID getIdentifierID();

	/**
	 * @return whether the parameter is optional
	 */
	boolean isOptional();

	/**
	 * @return whether the parameter is virtual
	 */
	boolean isVirtual();

	/**
	 * @return whether the parameter is a failure parameter
	 */
	boolean isFailure();

	/**
	 * @return the default value of the parameter or <code>null</code>
	 */
	String getDefaultValue();

	/**
	 * @return the configuration of the parameter or <code>null</code>
	 */
	ActivityConfiguration getConfiguration();

	@Override
	PluginData getPluginData(String pluginID);

	/**
	 * Must keep a return type compatible with the PluginDataContainer declaration it redeclares.
	 */
	@Override
	Map<String, PluginData> getPluginDatas();

	/**
	 * Redeclared from PluginDataContainer. Note that getUserAttributes below overrides nothing
	 * here, since this interface does not extend UserAttributeContainer.
	 */
	@Override
	Map<String, Set<String>> getSupportedPlugins();

	/**
	 * @return the user attributes of the parameter
	 */
	Map<String, String> getUserAttributes();
}
