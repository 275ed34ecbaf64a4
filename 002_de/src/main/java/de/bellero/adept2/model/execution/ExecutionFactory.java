/*
 * Builds the objects of the execution model from plain values: executable instances, the process
 * steps (activities, decision activities, light-weight sub-processes and top-level processes),
 * enquiries, parameter and node contexts, execution contexts and configuration wrappers. Most
 * creators end with supportedPlugins, pluginDatas and userAttributes, which become the plug-in and
 * user attribute data of the new object, while the step creators take their plug-in data from a
 * PluginDataContainer instead. Executable instances are made new from a template, from an existing
 * instance (optionally taking over the execution data of an old executable instance), or rebuilt
 * by the createExecutableInstanceLwpIts overloads from maps of node data such as states, modes,
 * iterations and performing agents.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.MergingConfiguration;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Creates the objects of the execution model.
 */
public interface ExecutionFactory
{
	/** Creates a new instance of a template. */
	public ExecutableInstance createExecutableInstance(UUID instanceID, UUID logID, String instanceName,
			UUID baseTemplateID, Template template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
			EBPInstanceReference parentReference, long creationTime);

	/** Creates an executable copy of an instance. */
	public ExecutableInstance createExecutableInstance(Instance instance);

	/**
	 * Creates an executable instance of a changed instance, taking over the execution data of the
	 * executable instance it was changed from.
	 */
	public ExecutableInstance createExecutableInstance(Instance changedInstance, ExecutableInstance oldInstance);

	/** Creates an executable instance with the given execution data. */
	public ExecutableInstance createExecutableInstanceLwpIts(UUID instanceID, UUID logID, String instanceName,
			boolean modified, UUID baseTemplateID, Template template, QualifiedAgent supervisorAgent,
			QualifiedAgent initiatorAgent, EBPInstanceReference parentReference, long creationTime,
			Map<Integer, NodeState> nodeStates, Map<Integer, ExecutionMode> executionModes,
			Map<Integer, Integer> nodeIterations, Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs,
			Map<Integer, QualifiedAgent> performingAgents, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/** Creates an executable instance with the given execution data, enquiries and runtime managers. */
	public ExecutableInstance createExecutableInstanceLwpIts(UUID instanceID, UUID logID, String instanceName,
			boolean modified, UUID baseTemplateID, Template template, QualifiedAgent supervisorAgent,
			QualifiedAgent initiatorAgent, EBPInstanceReference parentReference, long creationTime,
			Map<Integer, NodeState> nodeStates, Map<Integer, ExecutionMode> executionModes,
			Map<Integer, Integer> nodeIterations, Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs,
			Map<Integer, QualifiedAgent> performingAgents, Map<Integer, List<Enquiry>> currentEnquiries,
			Map<Integer, Enquiry> repliedEnquiries, URI[] instanceStateListener,
			Map<Integer, URI[]> assignedRuntimeManagers, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * Takes the same parameters, in the same order, as the DefaultActivityInstance constructor.
	 * The configuration must already be an ActivityConfiguration; createActivityConfiguration
	 * turns a plain Configuration into one. In DefaultActivityInstance the two parameter sets are
	 * copied and served by getParameters for READ and WRITE access, and the pluginData container
	 * supplies the supported plug-ins and plug-in datas of the step.
	 */
	public ActivityInstance createActivityInstance(UUID id, String processType, String processTemplateVersion,
			String processTemplateName, String processInstanceName, String executableComponentName,
			String operationName, String configurationName, String activityName, String name, String description,
			String implementationClass, Map<ActivityModelEntityType, List<String>> classPath,
			ClassLoaderUsage classLoaderUsage, byte[] systemComponent, String guiContextID,
			ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, UUID iconID,
			Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
			String groupExecutionContext, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/** Wraps the activity instance as a decision activity. */
	public DecisionActivityInstance createDecisionActivityInstance(ActivityInstance activity,
			ProcessModelParameter decisionParameter, Collection<DecisionStatement> decisionStatements);

	/**
	 * Takes the same parameters as createTopLevelProcessInstance plus fork and embedded; the two
	 * flags correspond to fork() and isEmbedded() of LightWeightProcessInstance, and templateID to
	 * its getTemplateID().
	 */
	public LightWeightProcessInstance createLightWeightProcessInstance(UUID templateID, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName, String name,
			String description, UUID iconID, ExecutionControlProperties executionControlProperties,
			Configuration configuration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
			String groupExecutionContext, PluginDataContainer pluginData, Map<String, String> userAttributes,
			boolean fork, boolean embedded);

	/** Creates the step that stands for a whole top-level instance (on the worklist of the initiator). */
	public ExecutableBusinessProcessInstance createTopLevelProcessInstance(UUID templateID, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName, String name,
			String description, UUID iconID, ExecutionControlProperties executionControlProperties,
			Configuration configuration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
			String groupExecutionContext, PluginDataContainer pluginData, Map<String, String> userAttributes);

	/** As above, with additional plug-in data (e.g. localisations) merged over those of the container. */
	public ExecutableBusinessProcessInstance createTopLevelProcessInstance(UUID templateID, String processType,
			String processTemplateVersion, String processTemplateName, String processInstanceName, String name,
			String description, UUID iconID, ExecutionControlProperties executionControlProperties,
			Configuration configuration, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, ParameterDataContext attachedDataContext, String groupName,
			String groupExecutionContext, PluginDataContainer pluginData, Map<String, PluginData> additionalPluginData,
			Map<String, String> userAttributes);

	/**
	 * Takes no reply and no replier, unlike the five-argument overload below, which takes both
	 * along with the same originator, recipients and question.
	 */
	public Enquiry createEnquiry(QualifiedAgent originator, Set<QualifiedAgent> recipients, String question);

	public Enquiry createEnquiry(QualifiedAgent originator, Set<QualifiedAgent> recipients, String question,
			String reply, QualifiedAgent replier);

	/**
	 * Both maps are keyed by parameter name: parameters gives the data type of each parameter, as
	 * ParameterDataContext.getParameters returns it, and values gives the values read back through
	 * the retrieve methods of InputDataContext. The values are typed Serializable, matching the
	 * Serializable InputDataContext.
	 */
	public ParameterDataContext createParameterDataContext(Map<String, AdeptDataType> parameters,
			Map<String, Serializable> values, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * Builds a node context from the instance ID alone; ProcessNodeContext.getInstance documents
	 * null for a context that knows only the ID. nodeIteration is a boxed Integer so that null can
	 * stand for no iteration given, and paramDataContext may be null.
	 */
	public ProcessNodeContext createProcessNodeContext(UUID instanceID, int nodeID, Integer nodeIteration,
			ParameterDataContext paramDataContext, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * Takes the whole Instance, for node contexts whose getInstance must return the instance
	 * rather than null.
	 */
	public ProcessNodeContext createProcessNodeContext(Instance instance, int nodeID, Integer nodeIteration,
			ParameterDataContext paramDataContext, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/** Creates the execution context of a step. */
	public ExecutionContext getExecutionContext(QualifiedAgent agent, ExecutableBusinessProcessInstance ebpInstance,
			DataContainer dataContainer, ExecutionMode executionMode, boolean resume, Enquiry currentEnquiry,
			Enquiry repliedEnquiry, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes);

	/** Creates the execution context of a step in production mode, not resumed. */
	public ExecutionContext getExecutionContext(QualifiedAgent agent, ExecutableBusinessProcessInstance ebpInstance,
			DataContainer dataContainer, Enquiry currentEnquiry, Enquiry repliedEnquiry,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes);

	/** Creates the execution context of the start of an instance with its input data. */
	public ExecutionContext getExecutionContext(QualifiedAgent agent, DataContainer dataContainer,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes);

	/**
	 * Wraps a server configuration as a model configuration.
	 *
	 * @param configuration the server configuration
	 * @param configurationID the ID the entries report as their configuration ID
	 */
	public Configuration createConfigurationWrapper(org.apache.commons.configuration2.Configuration configuration,
			String configurationID);

	/**
	 * Adapts a model Configuration to the ActivityConfiguration type that createActivityInstance
	 * demands; DefaultActivityInstance casts its stored configuration back to that type in
	 * getConfiguration.
	 */
	public ActivityConfiguration createActivityConfiguration(Configuration configuration);

	/** @return a merging configuration starting with the configuration */
	public MergingConfiguration createMergingConfiguration(Configuration configuration);
}
