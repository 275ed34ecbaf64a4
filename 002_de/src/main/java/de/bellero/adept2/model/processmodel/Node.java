package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A node of a process template. A node may carry an executable business process (activity or
 * sub-process); the parameters of that EBP and the system parameters of the node are connected
 * to data elements through the node's connectors.
 */
public interface Node extends PluginDataContainer, UserAttributeContainer, LocalisedString, Serializable {

	/**
	 * @return the ID of the node, unique within its template
	 */
	int getID();

	/**
	 * @return the name of the node
	 */
	String getName();

	/**
	 * @return the description of the node
	 */
	String getDescription();

	/**
	 * @return the ID of the icon of the node or <code>null</code>
	 */
	UUID getIconID();

	/**
	 * @return the staff assignment rule of the node
	 */
	String getStaffAssignmentRule();

	/**
	 * @return the executable business process of the node or <code>null</code>
	 */
	ExecutableBusinessProcess getExecutableBusinessProcess();

	/**
	 * @return whether the node is started automatically when it is activated
	 */
	boolean isAutoStartEnabled();

	/**
	 * @return the name of the group of the node or <code>null</code>
	 */
	String getGroupName();

	/**
	 * @return the group execution context of the node or <code>null</code>
	 */
	String getGroupExecutionContext();

	/**
	 * Returns the connector of the parameter with the given name and access type.
	 * @param parameterName the name of the parameter
	 * @param type the access type of the parameter
	 * @return the connector ID or <code>Integer.MIN_VALUE</code> if the parameter is not mapped
	 */
	int getConnector(String parameterName, AccessType type);

	/**
	 * @param type an access type
	 * @return the mapping of the names of the parameters of this access type to their connectors
	 */
	Map<String, Integer> getConnectorMapping(AccessType type);

	/**
	 * @param connectorID a connector ID of this node
	 * @return the name of the parameter mapped to the connector or <code>null</code>
	 */
	String getParameterName(int connectorID);

	/**
	 * @param name the name of a system parameter
	 * @param type {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}
	 * @return the system parameter or <code>null</code>
	 */
	ProcessModelParameter getSystemParameter(String name, AccessType type);

	/**
	 * @param type {@link AccessType#SYSTEM_READ} or {@link AccessType#SYSTEM_WRITE}
	 * @return the system parameters of the node with this access type
	 */
	Set<ProcessModelParameter> getSystemParameters(AccessType type);

	@Override
	PluginData getPluginData(String pluginID);

	/**
	 * Must keep the same return type as the PluginDataContainer method it redeclares, or a
	 * covariant subtype of it.
	 */
	@Override
	Map<String, PluginData> getPluginDatas();

	/**
	 * Redeclared from PluginDataContainer. Implementations must satisfy both declarations at once.
	 */
	@Override
	Map<String, Set<String>> getSupportedPlugins();

	/**
	 * Redeclared from UserAttributeContainer. getUserAttributeValue below is declared only here,
	 * not on the supertype.
	 */
	@Override
	Map<String, String> getUserAttributes();

	/**
	 * @param name the name of a user attribute
	 * @return the value of the user attribute or <code>null</code>
	 */
	String getUserAttributeValue(String name);

	/**
	 * Declared by LocalisedString with an Object result. Implementations may narrow the return
	 * type, but callers of Node still see Object.
	 */
	@Override
	Object toLocalisedString(LocalisationFactory locFac, Locale loc);
}
