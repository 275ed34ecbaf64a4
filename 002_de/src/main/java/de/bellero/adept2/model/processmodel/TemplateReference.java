package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The description of a template and its status without its graph.
 */
public interface TemplateReference extends PluginDataContainer, UserAttributeContainer, Serializable {

	/**
	 * @return the ID of the template
	 */
	UUID getID();

	/**
	 * @return the process type
	 */
	String getProcessType();

	/**
	 * @return the version
	 */
	String getVersion();

	/**
	 * @return the name
	 */
	String getName();

	/**
	 * @return the description
	 */
	String getDescription();

	/**
	 * @return the supervisor agent
	 */
	QualifiedAgent getSupervisorAgent();

	/**
	 * @return the input parameters of the template
	 */
	Set<ProcessModelParameter> getInputParameters();

	/**
	 * @return the output parameters of the template
	 */
	Set<ProcessModelParameter> getOutputParameters();

	/**
	 * @return whether the template can be used at top level
	 */
	boolean isTopLevelUsable();

	/**
	 * @return how the template can be used as a sub-process
	 */
	TemplateUsage getUsageAsSubprocess();

	/**
	 * @return the buildtime state
	 */
	TemplateBuildtimeState getBuildtimeState();

	/**
	 * @return whether new templates may be derived from the template
	 */
	boolean isDerivable();

	/**
	 * @param subprocessScope <code>true</code> for the use as sub-process, <code>false</code> for
	 *        the use at top level
	 * @return whether the template is outdated in this scope
	 */
	boolean isOutdated(boolean subprocessScope);

	/**
	 * @param subprocessScope <code>true</code> for the use as sub-process, <code>false</code> for
	 *        the use at top level
	 * @return whether the template can be instantiated in this scope
	 */
	boolean isInstantiable(boolean subprocessScope);

	/**
	 * @param subprocessScope <code>true</code> for the use as sub-process, <code>false</code> for
	 *        the use at top level
	 * @return whether instances may be migrated to the template in this scope
	 */
	boolean areInstancesMigratableTo(boolean subprocessScope);

	/**
	 * @param subprocessScope <code>true</code> for the use as sub-process, <code>false</code> for
	 *        the use at top level
	 * @return whether instances of the template may be changed in this scope
	 */
	boolean areInstancesChangeable(boolean subprocessScope);

	/**
	 * Template does not extend TemplateReference. Both declare these plugin and user-attribute
	 * members separately, so a signature change must be made in both. Only the parameter name
	 * differs from Template (pluginID here, pluginType there), and parameter names are not part of
	 * the signature.
	 */
	@Override
	PluginData getPluginData(String pluginID);

	/**
	 * This is checked against PluginDataContainer. Removing the method there breaks this line.
	 */
	@Override
	Map<String, PluginData> getPluginDatas();

	/**
	 * The return type must stay Map<String, Set<String>> to match the inherited declaration.
	 */
	@Override
	Map<String, Set<String>> getSupportedPlugins();

	/**
	 * This is checked against UserAttributeContainer.
	 */
	@Override
	Map<String, String> getUserAttributes();
}
