/*
 * Creates the default model objects of the execution layer, mostly by passing arguments straight
 * to the matching constructors. Its main work is building DefaultExecutableInstance objects. Each
 * path creates the instance from a template, sets identity and agents, fills node data through the
 * instance's tracked setters and ends with clearChangedProperties, so a new instance reports no
 * changes. copyInstance and copyRuntimeData serve the paths that start from an existing instance,
 * while the long createExecutableInstanceLwpIts overload builds an instance from separate maps and
 * restores enquiries through the package-private setEnquiries. The overloads of
 * createTopLevelProcessInstance and getExecutionContext fill in defaults and delegate to the
 * fullest form.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.MergingConfiguration;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfiguration;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.DecisionActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.ProcessNodeContext;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of the {@link ExecutionFactory}, the model factory "ExecutionFactory".
 */
public class DefaultExecutionFactory implements ExecutionFactory
{
	/**
	 * @param configuration the configuration of the model factory (not used)
	 */
	public DefaultExecutionFactory(org.apache.commons.configuration2.Configuration configuration)
	{
		// nothing is configurable
	}

	@Override
	public ExecutableInstance createExecutableInstance(UUID instanceID, UUID logID, String instanceName,
			UUID baseTemplateID, Template template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
			EBPInstanceReference parentReference, long creationTime)
	{
		DefaultExecutableInstance ret = new DefaultExecutableInstance(template, logID, baseTemplateID, creationTime);
		ret.setID(instanceID);
		// setName is used rather than setInstanceName, so no localisation plug-in data are
		// written.
		ret.setName(instanceName);
		ret.setSupervisorAgent(supervisorAgent);
		ret.setInitiatorAgent(initiatorAgent);
		ret.setParentEBPReference(parentReference);
		// The clear must stay last; a setter called after it would leave its flag behind.
		ret.clearChangedProperties();
		return ret;
	}

	@Override
	public ExecutableInstance createExecutableInstance(Instance instance)
	{
		// The instance's own template is used, so every node of it is copied. Runtime data are
		// taken over only when the source is itself executable; otherwise the new instance has
		// none.
		DefaultExecutableInstance ret = copyInstance(instance, instance.getTemplate());
		if (instance instanceof ExecutableInstance)
		{
			copyRuntimeData((ExecutableInstance) instance, ret);
		}
		ret.clearChangedProperties();
		return ret;
	}

	/**
	 * The execution data (node states etc.) are those of the changed instance; the runtime data
	 * (runtime managers, enquiries, state listener) are taken over from the old instance for the
	 * nodes the changed instance still has.
	 */
	@Override
	public ExecutableInstance createExecutableInstance(Instance changedInstance, ExecutableInstance oldInstance)
	{
		// Unlike the one-argument form, the runtime data come from oldInstance rather than from
		// changedInstance, and only for nodes both templates contain. A null oldInstance leaves
		// them empty.
		DefaultExecutableInstance ret = copyInstance(changedInstance, changedInstance.getTemplate());
		if (null != oldInstance)
		{
			copyRuntimeData(oldInstance, ret);
		}
		ret.clearChangedProperties();
		return ret;
	}

	/** Copies the instance data (not the runtime data) to a new executable instance. */
	DefaultExecutableInstance copyInstance(Instance instance, Template template)
	{
		// Node data are read for the node IDs of the given template, so the source instance is
		// asked about exactly those IDs.
		DefaultExecutableInstance ret = new DefaultExecutableInstance(template, instance.getLogID(),
				instance.getBaseTemplateID(), instance.getCreationTime());
		ret.setID(instance.getID());
		ret.setName(instance.getName());
		// The modified flag is copied here but not in the first createExecutableInstance, which
		// has no such argument.
		ret.setModified(instance.isModified());
		ret.setSupervisorAgent(instance.getSupervisorAgent());
		ret.setInitiatorAgent(instance.getInitiatorAgent());
		ret.setParentEBPReference(instance.getParentEBPReference());
		for (Node node : template.getNodes())
		{
			int nodeID = node.getID();
			ret.setNodeState(nodeID, instance.getNodeState(nodeID));
			int iteration = instance.getNodeIteration(nodeID);
			ret.setNodeIteration(nodeID, iteration);
			ret.setExecutionMode(nodeID, instance.getExecutionMode(nodeID));
			ret.setNodeAgent(nodeID, instance.getPerformingAgent(nodeID));
			// LWP instance IDs are copied for each iteration from 0 up to and including the
			// current one; iteration 2 copies iterations 0, 1 and 2. Iterations with a null list
			// are skipped.
			for (int it = 0; it <= iteration; it++)
			{
				List<UUID> ids = instance.getNodeLWPInstanceID(nodeID, it);
				if (null != ids)
				{
					ret.setNodeLWPInstanceID(nodeID, it, ids);
				}
			}
		}
		// Plug-ins are added one by one through addSupportedPlugin, and the user attributes
		// replace the whole map.
		copyPluginData(instance, ret);
		ret.setUserAttributes(instance.getUserAttributes());
		return ret;
	}

	/** Copies the runtime data of the nodes the target has. */
	private static void copyRuntimeData(ExecutableInstance source, DefaultExecutableInstance target)
	{
		// The listener is copied even when null, which leaves the target without one.
		target.setInstanceStateListener(source.getInstanceStateListener());
		for (Node node : target.getTemplate().getNodes())
		{
			int nodeID = node.getID();
			// Nodes that the target has but the source template lacks get no runtime managers or
			// enquiries, and nodes only the source has are dropped.
			if (null != source.getTemplate().getNode(nodeID))
			{
				target.setAssignedRuntimeManager(nodeID, source.getAssignedRuntimeManager(nodeID));
				// A null runtime manager removes the entry, and setEnquiries flags the node even
				// when both enquiry values are empty; the callers clear these flags afterwards.
				target.setEnquiries(nodeID, source.getCurrentEnquiries(nodeID), source.getRepliedEnquiry(nodeID));
			}
		}
	}

	private static void copyPluginData(PluginDataContainer source, DefaultExecutableInstance target)
	{
		setPluginData(target, source.getSupportedPlugins(), source.getPluginDatas());
	}

	private static void setPluginData(DefaultExecutableInstance target, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas)
	{
		// Each plug-in ID is registered under its extension point with the data stored under the
		// same ID. Plug-in data whose ID is not listed in supportedPlugins are not taken over, and
		// a null pluginDatas map passes null data.
		if (null != supportedPlugins)
		{
			for (Map.Entry<String, Set<String>> e : supportedPlugins.entrySet())
			{
				for (String pluginID : e.getValue())
				{
					target.addSupportedPlugin(e.getKey(), pluginID, null == pluginDatas ? null : pluginDatas.get(pluginID));
				}
			}
		}
	}

	@Override
	public ExecutableInstance createExecutableInstanceLwpIts(UUID instanceID, UUID logID, String instanceName,
			boolean modified, UUID baseTemplateID, Template template, QualifiedAgent supervisorAgent,
			QualifiedAgent initiatorAgent, EBPInstanceReference parentReference, long creationTime,
			Map<Integer, NodeState> nodeStates, Map<Integer, ExecutionMode> executionModes,
			Map<Integer, Integer> nodeIterations, Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs,
			Map<Integer, QualifiedAgent> performingAgents, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
	{
		// Same as the full overload, but with no enquiries, no instance state listener and no
		// runtime managers.
		return createExecutableInstanceLwpIts(instanceID, logID, instanceName, modified, baseTemplateID, template,
				supervisorAgent, initiatorAgent, parentReference, creationTime, nodeStates, executionModes,
				nodeIterations, nodeLwpInstanceIDs, performingAgents, null, null, null, null, supportedPlugins,
				pluginDatas, userAttributes);
	}

	@Override
	public ExecutableInstance createExecutableInstanceLwpIts(UUID instanceID, UUID logID, String instanceName,
			boolean modified, UUID baseTemplateID, Template template, QualifiedAgent supervisorAgent,
			QualifiedAgent initiatorAgent, EBPInstanceReference parentReference, long creationTime,
			Map<Integer, NodeState> nodeStates, Map<Integer, ExecutionMode> executionModes,
			Map<Integer, Integer> nodeIterations, Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs,
			Map<Integer, QualifiedAgent> performingAgents, Map<Integer, List<Enquiry>> currentEnquiries,
			Map<Integer, Enquiry> repliedEnquiries, URI[] instanceStateListener,
			Map<Integer, URI[]> assignedRuntimeManagers, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
	{
		// Each map may be null and is then skipped. Node data are applied in the order state,
		// execution mode, iteration, LWP instance IDs, agent, and only for the node IDs the maps
		// contain.
		DefaultExecutableInstance ret = new DefaultExecutableInstance(template, logID, baseTemplateID, creationTime);
		ret.setID(instanceID);
		ret.setName(instanceName);
		ret.setModified(modified);
		ret.setSupervisorAgent(supervisorAgent);
		ret.setInitiatorAgent(initiatorAgent);
		ret.setParentEBPReference(parentReference);
		if (null != nodeStates)
		{
			nodeStates.forEach((n, s) -> ret.setNodeState(n, s));
		}
		if (null != executionModes)
		{
			executionModes.forEach((n, m) -> ret.setExecutionMode(n, m));
		}
		if (null != nodeIterations)
		{
			nodeIterations.forEach((n, i) -> ret.setNodeIteration(n, i));
		}
		if (null != nodeLwpInstanceIDs)
		{
			for (Map.Entry<Integer, Map<Integer, List<UUID>>> e : nodeLwpInstanceIDs.entrySet())
			{
				// A null inner map of iterations is skipped for that node only.
				if (null != e.getValue())
				{
					e.getValue().forEach((it, ids) -> ret.setNodeLWPInstanceID(e.getKey(), it, ids));
				}
			}
		}
		if (null != performingAgents)
		{
			performingAgents.forEach((n, a) -> ret.setNodeAgent(n, a));
		}
		// The keys of both enquiry maps are merged so that setEnquiries sets both values of a node
		// in one call. For example, current {3=[a]} and replied {5=r} give setEnquiries(3, [a],
		// null) and setEnquiries(5, null, r).
		Set<Integer> enquiryNodes = new HashSet<>();
		if (null != currentEnquiries)
		{
			enquiryNodes.addAll(currentEnquiries.keySet());
		}
		if (null != repliedEnquiries)
		{
			enquiryNodes.addAll(repliedEnquiries.keySet());
		}
		for (Integer n : enquiryNodes)
		{
			ret.setEnquiries(n, null == currentEnquiries ? null : currentEnquiries.get(n),
					null == repliedEnquiries ? null : repliedEnquiries.get(n));
		}
		// Called even with null, which stores no listener.
		ret.setInstanceStateListener(instanceStateListener);
		if (null != assignedRuntimeManagers)
		{
			assignedRuntimeManagers.forEach((n, u) -> ret.setAssignedRuntimeManager(n, u));
		}
		setPluginData(ret, supportedPlugins, pluginDatas);
		ret.setUserAttributes(userAttributes);
		// Drops every flag the setters above recorded, so the restored instance starts with no
		// changes.
		ret.clearChangedProperties();
		return ret;
	}

	@Override
	public ActivityInstance createActivityInstance(UUID id, String processType, String processTemplateVersion,
			String processTemplateName, String processInstanceName, String executableComponentName,
			String operationName, String configurationName, String activityName, String name, String description,
			String implementationClass, Map<ActivityModelEntityType, List<String>> classPath,
			ClassLoaderUsage classLoaderUsage, byte[] systemComponent, String guiContextID,
			ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, UUID iconID,
			Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
			String groupExecutionContext, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// All values are passed through unchanged; nothing is checked here.
		return new DefaultActivityInstance(id, processType, processTemplateVersion, processTemplateName,
				processInstanceName, executableComponentName, operationName, configurationName, activityName, name,
				description, implementationClass, classPath, classLoaderUsage, systemComponent, guiContextID,
				executionControlProperties, supportsViewOnly, iconID, attributeOrigins, configuration, inputParameters,
				outputParameters, attachedDataContext, groupName, groupExecutionContext, pluginData, userAttributes);
	}

	@Override
	public DecisionActivityInstance createDecisionActivityInstance(ActivityInstance activity,
			ProcessModelParameter decisionParameter, Collection<DecisionStatement> decisionStatements)
	{
		// The instance indexes the statements by decision ID, so with duplicate IDs the last
		// statement wins.
		return new DefaultDecisionActivityInstance(activity, decisionParameter, decisionStatements);
	}

	@Override
	public LightWeightProcessInstance createLightWeightProcessInstance(UUID templateID, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName, String name,
			String description, UUID iconID, ExecutionControlProperties executionControlProperties,
			Configuration configuration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
			String groupExecutionContext, PluginDataContainer pluginData, Map<String, String> userAttributes,
			boolean fork, boolean embedded)
	{
		return new DefaultLightWeightProcessInstance(templateID, processType, processTemplateVersion,
				processTemplateName, processInstanceName, name, description, iconID, executionControlProperties,
				configuration, inputParameters, outputParameters, attachedDataContext, groupName, groupExecutionContext,
				pluginData, userAttributes, fork, embedded);
	}

	@Override
	public ExecutableBusinessProcessInstance createTopLevelProcessInstance(UUID templateID, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName, String name,
			String description, UUID iconID, ExecutionControlProperties executionControlProperties,
			Configuration configuration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
			String groupExecutionContext, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// Delegates with null additional plug-in data.
		return createTopLevelProcessInstance(templateID, processType, processTemplateVersion, processTemplateName,
				processInstanceName, name, description, iconID, executionControlProperties, configuration,
				inputParameters, outputParameters, attachedDataContext, groupName, groupExecutionContext, pluginData,
				null, userAttributes);
	}

	@Override
	public ExecutableBusinessProcessInstance createTopLevelProcessInstance(UUID templateID, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName, String name,
			String description, UUID iconID, ExecutionControlProperties executionControlProperties,
			Configuration configuration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
			String groupExecutionContext, PluginDataContainer pluginData, Map<String, PluginData> additionalPluginData,
			Map<String, String> userAttributes)
	{
		return new DefaultTopLevelProcessInstance(templateID, processType, processTemplateVersion, processTemplateName,
				processInstanceName, name, description, iconID, executionControlProperties, configuration,
				inputParameters, outputParameters, attachedDataContext, groupName, groupExecutionContext, pluginData,
				additionalPluginData, userAttributes);
	}

	@Override
	public Enquiry createEnquiry(QualifiedAgent originator, Set<QualifiedAgent> recipients, String question)
	{
		// A null reply and replier make the enquiry open; DefaultEnquiry copies the recipients and
		// turns null into an empty set.
		return new DefaultEnquiry(originator, recipients, question, null, null);
	}

	@Override
	public Enquiry createEnquiry(QualifiedAgent originator, Set<QualifiedAgent> recipients, String question,
			String reply, QualifiedAgent replier)
	{
		return new DefaultEnquiry(originator, recipients, question, reply, replier);
	}

	@Override
	public ParameterDataContext createParameterDataContext(Map<String, AdeptDataType> parameters,
			Map<String, Serializable> values, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
	{
		return new DefaultParameterDataContext(parameters, values, supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public ProcessNodeContext createProcessNodeContext(UUID instanceID, int nodeID, Integer nodeIteration,
			ParameterDataContext paramDataContext, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
	{
		// Identifies the instance by ID only; the constructor's instance argument is null.
		return new DefaultProcessNodeContext(instanceID, null, nodeID, nodeIteration, paramDataContext,
				supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public ProcessNodeContext createProcessNodeContext(Instance instance, int nodeID, Integer nodeIteration,
			ParameterDataContext paramDataContext, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
	{
		// The instance object is given here, and the constructor's ID argument is null.
		return new DefaultProcessNodeContext(null, instance, nodeID, nodeIteration, paramDataContext, supportedPlugins,
				pluginDatas, userAttributes);
	}

	@Override
	public ExecutionContext getExecutionContext(QualifiedAgent agent, ExecutableBusinessProcessInstance ebpInstance,
			DataContainer dataContainer, ExecutionMode executionMode, boolean resume, Enquiry currentEnquiry,
			Enquiry repliedEnquiry, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		return new DefaultExecutionContext(agent, ebpInstance, dataContainer, executionMode, resume, currentEnquiry,
				repliedEnquiry, supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public ExecutionContext getExecutionContext(QualifiedAgent agent, ExecutableBusinessProcessInstance ebpInstance,
			DataContainer dataContainer, Enquiry currentEnquiry, Enquiry repliedEnquiry,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		// Defaults to production mode without resume.
		return getExecutionContext(agent, ebpInstance, dataContainer, ExecutionMode.PRODUCTION, false, currentEnquiry,
				repliedEnquiry, supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public ExecutionContext getExecutionContext(QualifiedAgent agent, DataContainer dataContainer,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		// Also passes no process instance and no enquiries.
		return getExecutionContext(agent, null, dataContainer, ExecutionMode.PRODUCTION, false, null, null,
				supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Takes the entries of the server configuration (as strings) with the given configuration ID.
	 */
	@Override
	public Configuration createConfigurationWrapper(org.apache.commons.configuration2.Configuration configuration,
			String configurationID)
	{
		// Every key of the commons configuration is read with getString, so all values are stored
		// as strings. Each key is tagged with configurationID; with a null ID the ID map stays
		// empty.
		Map<String, String> values = new HashMap<>();
		Map<String, String> ids = new HashMap<>();
		Iterator<String> keys = configuration.getKeys();
		while (keys.hasNext())
		{
			String key = keys.next();
			values.put(key, configuration.getString(key));
			if (null != configurationID)
			{
				ids.put(key, configurationID);
			}
		}
		return new DefaultConfiguration(values, null, ids);
	}

	@Override
	public ActivityConfiguration createActivityConfiguration(Configuration configuration)
	{
		return new DefaultActivityConfiguration(configuration);
	}

	@Override
	public MergingConfiguration createMergingConfiguration(Configuration configuration)
	{
		return new DefaultMergingConfiguration(configuration);
	}
}
