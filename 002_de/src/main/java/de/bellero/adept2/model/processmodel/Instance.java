package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A process instance: its template and the execution data of its nodes (states, iterations,
 * execution modes, performing agents and the IDs of the sub-process instances started at them).
 */
public interface Instance extends PluginDataContainer, UserAttributeContainer, Serializable {

	/**
	 * @return the ID of the instance
	 */
	UUID getID();

	/**
	 * @return the ID of the instance in the logs; it stays the same when the instance is changed
	 */
	UUID getLogID();

	/**
	 * @return the name of the instance
	 */
	String getName();

	/**
	 * @return the ID of the template the instance was created from
	 */
	UUID getBaseTemplateID();

	/**
	 * @return the template of the instance (instance-specific if the instance was changed)
	 */
	Template getTemplate();

	/**
	 * @return the creation time in milliseconds
	 */
	long getCreationTime();

	/**
	 * @return the supervisor agent
	 */
	QualifiedAgent getSupervisorAgent();

	/**
	 * @return the agent who created the instance
	 */
	QualifiedAgent getInitiatorAgent();

	/**
	 * @return the reference to the EBP of the parent instance this instance was started for, or
	 *         <code>null</code> for a top-level instance
	 */
	EBPInstanceReference getParentEBPReference();

	/**
	 * @return whether the instance has been changed (its template is instance-specific)
	 */
	boolean isModified();

	/**
	 * @return whether the structure of the template of the instance has been changed
	 */
	boolean isStructurallyModified();

	/**
	 * @param nodeID the ID of a node
	 * @return the state of the node
	 */
	NodeState getNodeState(int nodeID);

	/**
	 * @param nodeID the ID of a node
	 * @return the iteration of the node (loops)
	 */
	int getNodeIteration(int nodeID);

	/**
	 * @param nodeID the ID of a node
	 * @return the execution mode of the node or <code>null</code>
	 */
	ExecutionMode getExecutionMode(int nodeID);

	/**
	 * @param nodeID the ID of a node
	 * @return the agent who performed the node or <code>null</code>
	 */
	QualifiedAgent getPerformingAgent(int nodeID);

	/**
	 * @param nodeID the ID of a node
	 * @return the IDs of the sub-process instances started at the node in its current iteration
	 */
	List<UUID> getNodeLWPInstanceID(int nodeID);

	/**
	 * @param nodeID the ID of a node
	 * @param iteration an iteration of the node
	 * @return the IDs of the sub-process instances started at the node in this iteration
	 */
	List<UUID> getNodeLWPInstanceID(int nodeID, int iteration);

	/**
	 * Redeclared from PluginDataContainer; plugin data of the instance is looked up by plugin ID.
	 */
	@Override
	PluginData getPluginData(String pluginID);

	/**
	 * All plugin data of the instance, keyed by plugin ID.
	 */
	@Override
	Map<String, PluginData> getPluginDatas();

	/**
	 * Redeclared from PluginDataContainer so the instance contract lists every accessor in one
	 * place.
	 */
	@Override
	Map<String, Set<String>> getSupportedPlugins();

	/**
	 * The full map of user attributes; getUserAttributeValue below reads a single value by name.
	 */
	@Override
	Map<String, String> getUserAttributes();

	/**
	 * @param name the name of a user attribute
	 * @return the value or <code>null</code>
	 */
	String getUserAttributeValue(String name);
}
