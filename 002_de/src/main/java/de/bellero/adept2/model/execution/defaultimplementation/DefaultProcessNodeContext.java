/*
 * Bundles what identifies one node of a process instance (instance ID, instance, node ID and
 * iteration) with that node's parameter data context and the plug-in data of the container. All
 * values are fixed in the constructor. When an instance object is given, it overrides the passed
 * instance ID and supplies a missing iteration.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.ProcessNodeContext;
import de.bellero.adept2.model.processmodel.Instance;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link ProcessNodeContext}.
 */
public class DefaultProcessNodeContext extends DefaultPluginDataContainer implements ProcessNodeContext
{
	private static final long serialVersionUID = 1L;

	private final UUID instanceID;
	private final Instance instance;
	private final int nodeID;
	private final Integer nodeIteration;
	private final ParameterDataContext paramDataContext;

	/**
	 * @param instanceID the ID of the instance (taken from the instance if that is given)
	 * @param instance the instance, may be null
	 */
	public DefaultProcessNodeContext(UUID instanceID, Instance instance, int nodeID, Integer nodeIteration,
			ParameterDataContext paramDataContext, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
	{
		super(supportedPlugins, pluginDatas, userAttributes);
		// A given instance wins, and the instanceID argument is then ignored.
		this.instanceID = null == instance ? instanceID : instance.getID();
		this.instance = instance;
		this.nodeID = nodeID;
		// An explicit iteration is kept. It is looked up only when it is null and an instance
		// exists: null with an instance whose node 4 is in iteration 2 gives 2. With neither
		// given, the iteration stays null.
		this.nodeIteration = null == nodeIteration && null != instance ? Integer.valueOf(instance.getNodeIteration(nodeID))
				: nodeIteration;
		this.paramDataContext = paramDataContext;
	}

	@Override
	public UUID getInstanceID()
	{
		return instanceID;
	}

	@Override
	public Instance getInstance()
	{
		return instance;
	}

	@Override
	public int getNodeID()
	{
		return nodeID;
	}

	@Override
	public Integer getNodeIteration()
	{
		return nodeIteration;
	}

	@Override
	public ParameterDataContext getParamDataContext()
	{
		return paramDataContext;
	}
}
