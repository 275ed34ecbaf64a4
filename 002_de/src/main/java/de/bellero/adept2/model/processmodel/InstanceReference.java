package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The description of an instance without its execution data.
 */
public interface InstanceReference extends PluginDataContainer, UserAttributeContainer, Serializable {

	/**
	 * @return the ID of the instance
	 */
	UUID getID();

	/**
	 * @return the log ID of the instance
	 */
	UUID getLogID();

	/**
	 * @return the name of the instance
	 */
	String getName();

	/**
	 * @return whether the instance has been changed
	 */
	boolean isModified();

	/**
	 * @return the reference of the template of the instance
	 */
	TemplateReference getTemplate();

	/**
	 * @return the supervisor agent
	 */
	QualifiedAgent getSupervisorAgent();

	/**
	 * @return the agent who created the instance
	 */
	QualifiedAgent getInitiatorAgent();

	/**
	 * @return the creation time in milliseconds
	 */
	long getCreationTime();

	/**
	 * @return the ID of the parent instance or <code>null</code>
	 */
	UUID getParentInstanceID();

	/**
	 * @return the execution status of the instance
	 */
	InstanceExecutionStatus getExecutionStatus();

	/**
	 * Redeclared from PluginDataContainer; plugin data of the referenced instance is looked up by
	 * plugin ID.
	 */
	@Override
	PluginData getPluginData(String pluginID);

	@Override
	Map<String, PluginData> getPluginDatas();

	/**
	 * Redeclared to keep the reference contract complete alongside the instance contract.
	 */
	@Override
	Map<String, Set<String>> getSupportedPlugins();

	/**
	 * User attributes of the referenced instance as string pairs.
	 */
	@Override
	Map<String, String> getUserAttributes();
}
