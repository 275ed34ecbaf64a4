package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The executable business process of a node: an activity or a (light-weight) sub-process.
 */
public interface ExecutableBusinessProcess extends PluginDataContainer, UserAttributeContainer, LocalisedString,
		Serializable {

	/**
	 * @return the type of this executable business process
	 */
	EBPType getType();

	/**
	 * @param type {@link AccessType#READ} for the input parameters, {@link AccessType#WRITE} for
	 *        the output parameters
	 * @return the parameters with the given access type
	 */
	Set<ProcessModelParameter> getParameters(AccessType type);

	/**
	 * @param name the name of a parameter
	 * @param type the access type of the parameter
	 * @return the parameter or <code>null</code>
	 */
	ProcessModelParameter getParameter(String name, AccessType type);

	/**
	 * @return the configuration
	 */
	Configuration getConfiguration();

	/**
	 * @return the test configuration
	 */
	Configuration getTestConfiguration();

	/**
	 * @return the execution control properties
	 */
	ExecutionControlProperties getExecutionControlProperties();

	/**
	 * Redeclared from PluginDataContainer; plugin data of the activity or sub-process is looked up
	 * by plugin ID.
	 */
	@Override
	PluginData getPluginData(String pluginID);

	/**
	 * All plugin data of this executable business process, keyed by plugin ID.
	 */
	@Override
	Map<String, PluginData> getPluginDatas();

	/**
	 * Redeclared to keep the executable business process contract complete.
	 */
	@Override
	Map<String, Set<String>> getSupportedPlugins();

	/**
	 * User attributes of this executable business process as string pairs.
	 */
	@Override
	Map<String, String> getUserAttributes();
}
