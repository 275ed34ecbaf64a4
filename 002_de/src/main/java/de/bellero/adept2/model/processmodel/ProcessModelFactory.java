package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * Factory for the objects of the process model: templates and their elements, instances,
 * references, statuses and trees.
 */
public interface ProcessModelFactory extends CommonModelFactory {

	/**
	 * The structural data of a node of a template.
	 */
	interface StructuralNodeData extends Serializable {

		/**
		 * @return the ID of the node
		 */
		int getNodeID();

		/**
		 * @return the type of the node
		 */
		ProcessConstants.NodeType getNodeType();

		/**
		 * @return the topological ID of the node
		 */
		int getTopologicalID();

		/**
		 * @return the ID of the branch the node lies on
		 */
		int getBranchID();

		/**
		 * @return the ID of the split node of the branch the node lies on
		 */
		int getSplitNodeID();

		/**
		 * @return the ID of the corresponding block node
		 */
		int getCorrespondingBlockNodeID();
	}

	/**
	 * Sets whether templates and instances created afterwards are changeable.
	 * @param changeable whether to create changeable objects
	 */
	void setCreateChangeable(boolean changeable);

	/**
	 * Creates a node.
	 * @param id the ID
	 * @param name the name
	 * @param description the description
	 * @param staffAssignmentRule the staff assignment rule
	 * @param executableBusinessProcess the executable business process or <code>null</code>
	 * @param autoStart the auto start flag
	 * @param iconID the icon ID or <code>null</code>
	 * @param groupName the group name or <code>null</code>
	 * @param groupExecutionContext the group execution context or <code>null</code>
	 * @param parameterConnectorMapping the connectors of the parameters by access type or <code>null</code>
	 * @param systemParameters the system parameters by access type or <code>null</code>
	 * @param supportedPlugins the supported plugins by extension point or <code>null</code>
	 * @param pluginData the plugin data by plugin ID
	 * @param userAttributes the user attributes or <code>null</code>
	 * @return the node
	 */
	Node createNode(int id, String name, String description, String staffAssignmentRule,
			ExecutableBusinessProcess executableBusinessProcess, boolean autoStart, UUID iconID, String groupName,
			String groupExecutionContext,
			Map<ActivityConstants.AccessType, Map<String, Integer>> parameterConnectorMapping,
			Map<ActivityConstants.AccessType, Set<ProcessModelParameter>> systemParameters,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates an edge.
	 * @param type the type
	 * @param edgeCode the edge code
	 * @param userAttributes the user attributes or <code>null</code>
	 * @return the edge
	 */
	Edge createEdge(ProcessConstants.EdgeType type, long edgeCode, Map<String, String> userAttributes);

	/**
	 * Creates a template (changeable if so set).
	 * @return the template
	 */
	@SuppressWarnings("javadoc")
	Template createTemplate(UUID id, String name, String description,
			ConfigurationDescription configurationDescription, Configuration configuration,
			Configuration testConfiguration, String processType, QualifiedAgent supervisorAgent, String version,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			TemplateDeltaLayer deltaLayer, Collection<Node> nodes, Collection<DataElement> dataElements,
			Set<StructuredEdge> edges, Set<StructuredDataEdge> dataEdges,
			Map<Integer, StructuralNodeData> structuralNodeData, Map<Integer, List<Integer>> nodeDisabledConnectors,
			int startNodeID, int endNodeID, String instanceNameTemplate, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes);

	/**
	 * Creates a template reference.
	 * @return the template reference
	 */
	@SuppressWarnings("javadoc")
	TemplateReference createTemplateReference(UUID templateID, String processType, String version, String name,
			String description, QualifiedAgent supervisorAgent, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes, boolean topLevelUsable,
			ProcessConstants.TemplateUsage usageAsSubprocess, ProcessConstants.TemplateBuildtimeState buildtimeState,
			boolean derivable, boolean spOutdated, boolean tlOutdated, boolean spInstantiable, boolean tlInstantiable,
			boolean spMigratable, boolean tlMigratable, boolean spChangeable, boolean tlChangeable);

	/**
	 * Creates the root of a template tree.
	 * @param templRef the template
	 * @param dataElements the data elements of the template
	 * @return the root node
	 */
	WritableTemplateNode createRootTemplateNode(TemplateReference templRef, Set<DataElement> dataElements);

	/**
	 * Creates a node of a template tree.
	 * @param templRef the template
	 * @param dataElements the data elements of the template
	 * @param nodeId the ID of the node of the parent template that uses the template
	 * @return the node
	 */
	WritableTemplateNode createTemplateNode(TemplateReference templRef, Set<DataElement> dataElements, int nodeId);

	/**
	 * Creates the root of an instance tree.
	 * @param instRef the instance
	 * @param baseTemplId the ID of the base template of the instance
	 * @return the node
	 */
	InstanceNode createInstanceNode(InstanceReference instRef, UUID baseTemplId);

	/**
	 * Creates a node of an instance tree.
	 * @param instRef the instance
	 * @param baseTemplId the ID of the base template of the instance
	 * @param iteration the iteration of the parent node
	 * @return the node
	 */
	InstanceNode createInstanceNode(InstanceReference instRef, UUID baseTemplId, int iteration);

	/**
	 * Creates a node of an instance tree for an instance of a variable parallelism EBP.
	 * @param instRef the instance
	 * @param baseTemplId the ID of the base template of the instance
	 * @param iteration the iteration of the parent node
	 * @param varParIndex the index of the instance among its siblings
	 * @return the node
	 */
	InstanceNode createVarParInstanceNode(InstanceReference instRef, UUID baseTemplId, int iteration, int varParIndex);

	/**
	 * Creates the status of a new template.
	 * @param templateID the ID of the template
	 * @return the status
	 */
	TemplateStatus createDefaultTemplateStatus(UUID templateID);

	/**
	 * Creates a template status.
	 * @return the status
	 */
	@SuppressWarnings("javadoc")
	TemplateStatus createTemplateStatus(UUID templateID, ProcessConstants.TemplateBuildtimeState buildtimeState,
			ProcessConstants.TemplateUsage subprocessUsage, boolean topLevelUsage, boolean derivable,
			String derivableComment, boolean tlOutdated, String tlOutdatedComment, boolean spOutdated,
			String spOutdatedComment, boolean tlInstantiable, String tlInstantiableComment, boolean spInstantiable,
			String spInstantiableComment, boolean tlInstancesMigratableTo, String tlInstancesMigratableComment,
			boolean spInstancesMigratableTo, String spInstancesMigratableComment, boolean tlInstancesChangeable,
			String tlInstancesChangeableComment, boolean spInstancesChangeable, String spInstancesChangeableComment,
			String starterRule);

	/**
	 * Creates a template proxy of the process repository.
	 * @return the proxy
	 */
	@SuppressWarnings("javadoc")
	TemplateProxy createTemplateProxy(TemplateReference templRef, UUID parent, List<UUID> children,
			Set<URI[]> deployedPm, long creationTime, long modificationTime, String internalVersion,
			QualifiedAgent lockingAgent);

	/**
	 * Creates a process type.
	 * @param name the name
	 * @param templateProxy the root template
	 * @return the process type
	 */
	ProcessType createProcessType(String name, TemplateProxy templateProxy);

	/**
	 * Creates a parameter.
	 * @return the parameter
	 */
	@SuppressWarnings("javadoc")
	ProcessModelParameter createProcessModelParameter(String name, String description,
			ProcessConstants.AdeptDataType dataType, String udtName, UUID identifierID, boolean isOptional,
			boolean isVirtual, boolean isFailure, String defaultValue, ActivityConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Creates a referenced process.
	 * @return the referenced process
	 */
	@SuppressWarnings("javadoc")
	ReferencedProcess createReferencedProcess(UUID templateID, boolean fork, Configuration configuration,
			Configuration testConfiguration, ExecutionControlProperties executionControlProperties,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Creates an embedded process; its parameters are the parameters of the embedded template.
	 * @return the embedded process
	 */
	@SuppressWarnings("javadoc")
	EmbeddedProcess createEmbeddedProcess(Template embeddedTemplate, UUID parentTemplateID, UUID ownInternalID,
			Configuration configuration, Configuration testConfiguration,
			ExecutionControlProperties executionControlProperties, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates a variable parallelism EBP.
	 * @return the EBP
	 */
	@SuppressWarnings("javadoc")
	VariableParallelismEBP createVariableParallelismEBP(LightWeightProcess lwp,
			Set<ProcessModelParameter> indexedInputParameters, Configuration configuration,
			Configuration testConfiguration, ExecutionControlProperties executionControlProperties,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			PluginDataContainer pluginData, Map<String, String> userAttributes);

	/**
	 * Creates an activity.
	 * @return the activity
	 */
	@SuppressWarnings("javadoc")
	Activity createActivity(UUID id, String executableComponentDescriptionName, String operationName,
			String configurationSetName, String name, String description, String implementationClass,
			Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedClassPaths,
			ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
			ExecutionControlProperties executionControlProperties, boolean supportsViewOnly,
			boolean supportsTestExecution, UUID iconID,
			Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration, ActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates a decision activity.
	 * @return the decision activity
	 */
	@SuppressWarnings("javadoc")
	DecisionActivity createDecisionActivity(UUID id, String executableComponentDescriptionName,
			String operationName, String configurationSetName, String name, String description,
			String implementationClass, Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedClassPaths,
			ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
			ExecutionControlProperties executionControlProperties, boolean supportsViewOnly,
			boolean supportsTestExecution, UUID iconID,
			Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration, ActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginData,
			Map<String, String> userAttributes, ProcessModelParameter decisionParameter,
			Map<Long, Collection<DecisionStatement>> decisionMapping);

	/**
	 * Creates a decision activity from an activity.
	 * @param act the activity
	 * @param decisionParameter the decision parameter
	 * @param decisionMapping the decision statements by edge code
	 * @return the decision activity
	 */
	DecisionActivity createDecisionActivity(Activity act, ProcessModelParameter decisionParameter,
			Map<Long, Collection<DecisionStatement>> decisionMapping);

	/**
	 * Creates a decision statement.
	 * @return the statement
	 */
	@SuppressWarnings("javadoc")
	DecisionStatement createDecisionStatement(String branchLabel, String expression, long branchID,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates an empty changeable template with a start and an end node.
	 * @param supervisorAgent the supervisor agent
	 * @return the template
	 */
	Template createNullTemplate(QualifiedAgent supervisorAgent);

	/**
	 * Creates a data element.
	 * @return the data element
	 */
	@SuppressWarnings("javadoc")
	DataElement createDataElement(int id, String name, ProcessConstants.AdeptDataType type, String description,
			String userDefinedType, UUID iconID, UUID identifierID, boolean isPublic, boolean isVirtual,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates a data edge.
	 * @param type the access type
	 * @param optional whether the access is optional
	 * @param userAttributes the user attributes or <code>null</code>
	 * @return the data edge
	 */
	DataEdge createDataEdge(ActivityConstants.AccessType type, boolean optional, Map<String, String> userAttributes);

	/**
	 * Creates a structured edge.
	 * @param edge the edge
	 * @param sourceNodeID the source node
	 * @param destinationNodeID the destination node
	 * @return the structured edge
	 */
	StructuredEdge createStructuredEdge(Edge edge, int sourceNodeID, int destinationNodeID);

	/**
	 * Creates a structured data edge.
	 * @param dataEdge the data edge
	 * @param nodeID the node
	 * @param connectorID the connector
	 * @param dataElementID the data element
	 * @return the structured data edge
	 */
	StructuredDataEdge createStructuredDataEdge(DataEdge dataEdge, int nodeID, int connectorID, int dataElementID);

	/**
	 * Creates structural node data.
	 * @return the structural node data
	 */
	@SuppressWarnings("javadoc")
	StructuralNodeData createStructuralNodeData(int nodeID, ProcessConstants.NodeType nodeType, int topologicalID,
			int branchID, int splitNodeID, int correspondingBlockNodeID);

	/**
	 * Creates an EBP instance reference.
	 * @return the reference
	 */
	@SuppressWarnings("javadoc")
	EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceId, UUID instanceLogId,
			UUID baseTemplateId, int nodeId, int nodeIteration, URI[] executionManagerUris);

	/**
	 * Creates an EBP instance reference with runtime managers.
	 * @return the reference
	 */
	@SuppressWarnings("javadoc")
	EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceId, UUID instanceLogId,
			UUID baseTemplateId, int nodeId, int nodeIteration, URI[] executionManagerUris, URI[] runtimeManagerUris);

	/**
	 * Creates an EBP instance reference for a node of an instance in its current iteration.
	 * @param nodeID the ID of the node
	 * @param instance the instance
	 * @param executionManagerURIs the URIs of the execution managers
	 * @return the reference
	 */
	EBPInstanceReference createEBPInstanceReference(int nodeID, Instance instance, URI[] executionManagerURIs);

	/**
	 * Creates an instance (changeable if so set) with its execution data.
	 * @return the instance
	 */
	@SuppressWarnings("javadoc")
	Instance createInstanceLwpIts(UUID id, UUID logId, String name, boolean isModified, UUID baseTemplateId,
			Template template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
			EBPInstanceReference ebpInstanceReference, long creationTime,
			Map<Integer, ProcessConstants.NodeState> nodeStates, Map<Integer, Integer> nodeIterations,
			Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModes,
			Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIds, Map<Integer, QualifiedAgent> activityAgents,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates an instance reference.
	 * @return the reference
	 */
	@SuppressWarnings("javadoc")
	InstanceReference createInstanceReference(UUID id, UUID logID, String name, boolean isModified,
			TemplateReference template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
			long creationTime, UUID parentInstanceID, ProcessConstants.InstanceExecutionStatus executionStatus,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes);

	/**
	 * Creates an instance status set at the current time.
	 * @return the status
	 */
	@SuppressWarnings("javadoc")
	InstanceStatus createInstanceStatus(UUID instanceID, ProcessConstants.InstanceMigrationStatus migrationStatus,
			String migrationStatusDescription, ProcessConstants.InstanceExecutionStatus executionStatus,
			String executionStatusDescription);

	/**
	 * Creates an instance status.
	 * @return the status
	 */
	@SuppressWarnings("javadoc")
	InstanceStatus createInstanceStatus(UUID instanceID, ProcessConstants.InstanceMigrationStatus migrationStatus,
			long migrationStatusSetAt, String migrationStatusDescription,
			ProcessConstants.InstanceExecutionStatus executionStatus, long executionStatusSetAt,
			String executionStatusDescription);

	/**
	 * Creates the histories of an instance.
	 * @param instanceID the ID of the instance
	 * @param executionHistoryXML the execution history
	 * @param changeHistoryXML the change history
	 * @return the histories
	 */
	InstanceHistories createInstanceHistories(UUID instanceID, Document executionHistoryXML, Document changeHistoryXML);

	/**
	 * Creates plugin data.
	 * @param pluginID the ID of the plugin
	 * @param pluginData the data
	 * @return the plugin data
	 */
	PluginData createPluginData(String pluginID, Map<String, String> pluginData);

	/**
	 * Creates a changeable copy of an activity configuration.
	 * @param template the configuration to copy
	 * @return the copy
	 */
	ChangeableActivityConfiguration createConfiguration(ActivityConfiguration template);

	/**
	 * Creates a changeable activity configuration from a configuration.
	 * @param template the configuration to copy
	 * @return the copy
	 */
	ChangeableActivityConfiguration createConfiguration(Configuration template);
}
