/*
 * Builds the Default* implementations behind the process-model interfaces from plain argument
 * lists: nodes, edges, templates and their references, status and proxies, activities, embedded
 * and referenced processes, instances with their references and status, plugin data and
 * configurations. Most methods hand their arguments straight to a constructor, while the template,
 * node and instance builders create an empty object and fill it through setters and add calls,
 * flattening the nested maps they receive. A per-thread flag, set through setCreateChangeable
 * before calling createTemplate or createInstanceLwpIts on the same thread, decides whether those
 * two return changeable or plain objects. The instance-based createEBPInstanceReference reads its
 * values from an instance and delegates to the seven-argument overload.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.IDWrappingTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceHistories;
import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.WritableTemplateNode;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;

/**
 * Factory that is used for instantiation of Template* and Instance* interface objects.
 * 
 */
public class DefaultProcessModelFactory extends DefaultCommonModelFactory implements ProcessModelFactory {
	/**
	 * Stores whether to create changeable objects or not, per thread: the factory is shared by all
	 * services, and each caller sets the flag right before it creates objects.
	 * The statement is only applicable to Template* and Instance* classes.
	 */
	protected final ThreadLocal<Boolean> changeable = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * Creates a new factory with the given configuration.
	 * @param configuration
	 *            The configuration of this factory.
	 */
	public DefaultProcessModelFactory(Configuration configuration) {
		// Passes the configuration to DefaultCommonModelFactory; the only state this class adds is
		// the per-thread changeable flag.
		super(configuration);
	}
	
	/**
	 * Affects only the calling thread, because the flag is a ThreadLocal; other threads keep their
	 * own value, which starts as false. A thread that is reused keeps the last value set on it
	 * until this is called again, so callers set it right before each batch of creations.
	 */
	@Override
	public void setCreateChangeable(boolean changeable) {
		this.changeable.set(Boolean.valueOf(changeable));
	}
	
	/**
	 * Reads the calling thread's flag; withInitial guarantees a non-null Boolean, so booleanValue
	 * cannot throw even if setCreateChangeable was never called on this thread.
	 */
	public boolean createsChangeableObjects() {
		return this.changeable.get().booleanValue();
	}
	
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	//  N O D E
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	
	@Override
	public Node createNode(
			int id,
			String name,
			String description,
			String staffAssignmentRule,
			ExecutableBusinessProcess executableBusinessProcess,
			boolean autoStart,
			UUID iconID,
			String groupName,
			String groupExecutionContext,
			Map<ActivityConstants.AccessType, Map<String, Integer>> parameterConnectorMapping, 
			Map<ActivityConstants.AccessType, Set<ProcessModelParameter>> systemParameters,
			Map<String, Set<String>> supportedPlugins, 
	        Map<String, PluginData> pluginData,
	        Map<String, String> userAttributes
			) {
		// Only id, name, description and staff assignment rule go to the constructor; each
		// remaining setter below is called unconditionally, so null arguments are passed straight
		// through to the node.
		DefaultNode result = new DefaultNode(id, name, description, staffAssignmentRule);
		
		result.setExecutableBusinessProcess(executableBusinessProcess);
		result.setIconID(iconID);
		result.setAutoStart(autoStart);
		result.setGroupName(groupName);
		result.setGroupExecutionContext(groupExecutionContext);
		result.setUserAttributes(userAttributes);
		
		// Flattens the two-level mapping into one mapParameter call per parameter name, e.g.
		// {READ: {"a": 1, "b": 2}} gives mapParameter(READ, "a", 1) and mapParameter(READ, "b",
		// 2). A null outer map is skipped, but each inner map must be non-null.
		if(parameterConnectorMapping != null) {
			for(Map.Entry<ActivityConstants.AccessType, Map<String, Integer>> mapping: parameterConnectorMapping.entrySet()) {
				for(Map.Entry<String, Integer> entry: mapping.getValue().entrySet()) {
					result.mapParameter(mapping.getKey(), entry.getKey(), entry.getValue());			
				}
			}
		}
		
		// Adds each system parameter on its own under its access type; a null map adds nothing,
		// while a null set inside it is not allowed.
		if(systemParameters != null) {
			for(Map.Entry<ActivityConstants.AccessType, Set<ProcessModelParameter>> entry: systemParameters.entrySet()) {
				for(ProcessModelParameter param: entry.getValue()) {
					result.addSystemParameter(entry.getKey(), param);
				}
			}
		}

		// Each key of supportedPlugins lists plugin IDs; an ID is attached, together with its
		// data, only if pluginData contains it, and is dropped silently otherwise. For example
		// {"k": {"p1", "p2"}} with pluginData holding only p1 adds one supported plugin.
		// pluginData must be non-null whenever supportedPlugins holds any ID.
		if (supportedPlugins != null) {
			for (Map.Entry<String,Set<String>> pdcEntry : supportedPlugins.entrySet()) {
				for (String pluginID: pdcEntry.getValue()) {
					if (pluginData.containsKey(pluginID)) {
						result.addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));
					}
				}
			}
		}
		
		return result;
	}

 
	
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	//  E D G E
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	
	@Override
	public Edge createEdge(ProcessConstants.EdgeType type, long edgeCode, Map<String, String> userAttributes) {
		// The edge type and edge code go to the constructor; user attributes are set afterwards,
		// null included.
		DefaultEdge result = new DefaultEdge(type, edgeCode);
		result.setUserAttributes(userAttributes);
		return result;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	//  T E M P L A T E
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	
	@Override
	public Template createTemplate(UUID id, String name, String description, ConfigurationDescription configurationDescription, 
			de.bellero.adept2.model.common.Configuration configuration, de.bellero.adept2.model.common.Configuration testConfiguration, String processType, QualifiedAgent supervisorAgent, 
			String version, Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			TemplateDeltaLayer deltaLayer, Collection<Node> nodes, Collection<DataElement> dataElements,
			Set<StructuredEdge> edges, Set<StructuredDataEdge> dataEdges,
			Map<Integer, StructuralNodeData> structuralNodeData, Map<Integer, List<Integer>> nodeDisabledConnectors,
			int startNodeID, int endNodeID, String instanceNameTemplate,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String,String> userAttributes) {

		/* create an empty changeable template or a simple one */
		DefaultTemplate result = null;
		// The calling thread's flag picks the class: DefaultChangeableTemplate when true,
		// DefaultTemplate otherwise. Both take the same constructor arguments, and every step
		// below works through the DefaultTemplate type, so it applies to either.
		if (this.changeable.get().booleanValue()) {
			result = new DefaultChangeableTemplate(id, name, description, configurationDescription, configuration, testConfiguration);
		} else {
			result = new DefaultTemplate(id, name, description, configurationDescription, configuration, testConfiguration);
		}
		
		/* set the instance naming template */
		result.setInstanceNameTemplate(instanceNameTemplate);
		
		/* set the template properties */
		result.setProcessType(processType);
		result.setSupervisorAgent(supervisorAgent);		
		result.setDeltaLayer(deltaLayer);
		// Start and end node IDs are stored as given; nothing here checks them against the nodes
		// added below.
		result.setStartNodeID(startNodeID);
		result.setEndNodeID(endNodeID);
		result.setVersion(version);
		
		/* add the nodes, data elements and edges */
		result.addNodes(nodes);
		// Nodes are added before data elements, and both before the edges and data edges that
		// refer to node and data element IDs; per-node structure and disabled connectors, both
		// keyed by node ID, come after all of them.
		result.addDataElements(dataElements);
		result.addEdges(edges);
		result.addDataEdges(dataEdges);
		result.addNodeStructure(structuralNodeData);
		result.addNodeDisabledConnectors(nodeDisabledConnectors);
		
		// Same filtering as in createNode: only plugin IDs present in pluginData are attached, and
		// pluginData must be non-null whenever supportedPlugins holds any ID.
		if (supportedPlugins != null) {
			for (Map.Entry<String, Set<String>> pdcEntry : supportedPlugins.entrySet()) {
				for (String pluginID : pdcEntry.getValue()) {
					if (pluginData.containsKey(pluginID)) {
						result.addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));
					}
				}
			}
		}
		// add user attributes
		result.setUserAttributes(userAttributes);
		
		/* add parameters */
		result.addInputParameters(inputParameters);
		result.addOutputParameters(outputParameters);
		
		return result;
	}
	

	@Override
	public TemplateReference createTemplateReference(UUID templateID, String processType, String version, String name,
			String description, QualifiedAgent supervisorAgent, Set<ProcessModelParameter> inputParameters,
			Set<ProcessModelParameter> outputParameters, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes, boolean topLevelUsable,
			ProcessConstants.TemplateUsage usageAsSubprocess, ProcessConstants.TemplateBuildtimeState buildtimeState, boolean derivable, boolean spOutdated,
			boolean tlOutdated, boolean spInstantiable, boolean tlInstantiable, boolean spMigratable,
			boolean tlMigratable, boolean spChangeable, boolean tlChangeable
			) {
		// Every argument goes to DefaultTemplateReference in the same order. The sp and tl flag
		// pairs hold the subprocess and top-level variants, the same split that
		// createTemplateStatus passes to its setters as true and false.
		return new DefaultTemplateReference(
				templateID, processType, version, name, description, supervisorAgent, 
				inputParameters, outputParameters, supportedPlugins, pluginData, 
				userAttributes, topLevelUsable, usageAsSubprocess, buildtimeState, 
				derivable, spOutdated, tlOutdated, spInstantiable, tlInstantiable, 
				spMigratable, tlMigratable, spChangeable, tlChangeable);
	}

	
	@Override
	public WritableTemplateNode createRootTemplateNode(TemplateReference templRef, Set<DataElement> dataElements) {
		// A root node gets Integer.MIN_VALUE as its node ID, whereas createTemplateNode passes the
		// caller's node ID; the two methods differ only in this value.
		return new DefaultTemplateNode(templRef, dataElements, Integer.MIN_VALUE);
	}
	
	@Override
	public WritableTemplateNode createTemplateNode(TemplateReference templRef, Set<DataElement> dataElements, int nodeId) {
		return new DefaultTemplateNode(templRef, dataElements, nodeId);
	}
	
	
	@Override
	public InstanceNode createInstanceNode(InstanceReference instRef, UUID baseTemplId) {
		// Neither iteration nor variable-parallelism index is given here, so both are passed as
		// Integer.MIN_VALUE.
		return new DefaultInstanceNode(instRef, baseTemplId, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	@Override
	public InstanceNode createInstanceNode(InstanceReference instRef, UUID baseTemplId, int iteration) {
		// The iteration is passed through, and only the variable-parallelism index is left at
		// Integer.MIN_VALUE.
		return new DefaultInstanceNode(instRef, baseTemplId, iteration, Integer.MIN_VALUE);
	}

	@Override
	public InstanceNode createVarParInstanceNode(InstanceReference instRef, UUID baseTemplId, int iteration,
			int varParIndex) {
		// Of the three DefaultInstanceNode builders, only this one supplies all values; the other
		// two fill the missing ones with Integer.MIN_VALUE.
		return new DefaultInstanceNode(instRef, baseTemplId, iteration, varParIndex);
	}
	
	@Override
	public TemplateStatus createDefaultTemplateStatus(UUID templateID) {
		// The default status is released, not usable as a subprocess and usable at top level, with
		// every other flag set the permissive way: derivable, not outdated, and instantiable,
		// migratable and changeable for both the top-level and the subprocess part.
		ProcessConstants.TemplateBuildtimeState buildtimeState = ProcessConstants.TemplateBuildtimeState.RELEASED;
		ProcessConstants.TemplateUsage subprocessUsage = ProcessConstants.TemplateUsage.NO_SUBPROCESS;
		boolean topLevelUsage = true;
		boolean derivable = true;
		boolean tlOutdated = false;
		boolean spOutdated = false;
		boolean tlInstantiable = true;
		boolean spInstantiable = true;
		boolean tlInstancesMigratableTo = true;
		boolean spInstancesMigratableTo = true;
		boolean tlInstancesChangeable = true;
		boolean spInstancesChangeable = true;
		// Every status built by this method gets this fixed starter rule, whatever the template
		// ID.
		String starterRule = "Agent(username='supervisor')";
		String initialComment = "initial template status";
	
		// The arguments alternate flag and comment, with derivable first, so the single
		// initialComment string fills all eight comment slots; swapping two flags here would
		// silently move a value to the other part.
		return createTemplateStatus(templateID, buildtimeState, 
				subprocessUsage, topLevelUsage, derivable,  initialComment,  
				tlOutdated, initialComment, spOutdated, initialComment, 
				tlInstantiable, initialComment, spInstantiable, 
				initialComment, tlInstancesMigratableTo, initialComment, 
				spInstancesMigratableTo, initialComment, tlInstancesChangeable, 
				initialComment, spInstancesChangeable, initialComment, 
				starterRule);		
	}
	
	@Override
	public TemplateStatus createTemplateStatus(
            UUID templateID,
            ProcessConstants.TemplateBuildtimeState buildtimeState,
            ProcessConstants.TemplateUsage subprocessUsage,
            boolean topLevelUsage,
            boolean derivable,
            String derivableComment,
            boolean tlOutdated,
            String tlOutdatedComment,
            boolean spOutdated,
            String spOutdatedComment,
            boolean tlInstantiable,
            String tlInstantiableComment,
            boolean spInstantiable,
            String spInstantiableComment,
            boolean tlInstancesMigratableTo,
            String tlInstancesMigratableComment,
            boolean spInstancesMigratableTo,
            String spInstancesMigratableComment,
            boolean tlInstancesChangeable,
            String tlInstancesChangeableComment,
            boolean spInstancesChangeable,
            String spInstancesChangeableComment,
            String starterRule) {
		// The template ID, buildtime state, usage and starter rule are set through plain setters
		// before the try block, so they are in place even if one of the flag setters below throws.
		DefaultTemplateStatus templateStatus = new DefaultTemplateStatus();
		templateStatus.setTemplateID(templateID);
		templateStatus.setBuildtimeState(buildtimeState);
		templateStatus.setSubprocessUsage(subprocessUsage);
		templateStatus.setTopLevelUsage(topLevelUsage);
		templateStatus.setStarterRule(starterRule);
		
		// Each flag setter takes the value, then false for the top-level part or true for the
		// subprocess part, then its comment; setDerivable alone has no part argument.
		try {
			// set values for the top level and the subprocess part
			templateStatus.setOutdated(tlOutdated, false, tlOutdatedComment);
			templateStatus.setOutdated(spOutdated, true, spOutdatedComment);
			templateStatus.setInstantiable(tlInstantiable, false, tlInstantiableComment);
			templateStatus.setInstantiable(spInstantiable, true, spInstantiableComment);
			templateStatus.setInstancesChangeable(tlInstancesChangeable, false, tlInstancesChangeableComment);
			templateStatus.setInstancesChangeable(spInstancesChangeable, true, spInstancesChangeableComment);
			templateStatus.setInstancesMigratableTo(tlInstancesMigratableTo, false, tlInstancesMigratableComment);
			templateStatus.setInstancesMigratableTo(spInstancesMigratableTo, true, spInstancesMigratableComment);			
			templateStatus.setDerivable(derivable, derivableComment);
		} catch (InvalidTemplateStateException ex) {
			// If any setter throws InvalidTemplateStateException, the stack trace is printed, the
			// setters after it in the block are not run, and the status is still returned with the
			// values set up to that point.
			ex.printStackTrace();
		}
		
		return templateStatus;		
	}

	@Override
	public TemplateProxy createTemplateProxy(TemplateReference templRef, UUID parent, List<UUID> children, Set<URI[]> deployedPm,
			long creationTime, long modificationTime, String internalVersion, QualifiedAgent lockingAgent) {
		// Passes all arguments unchanged, in the same order, to DefaultTemplateProxy.
		return new DefaultTemplateProxy(templRef, parent, children, deployedPm, creationTime, modificationTime, internalVersion, lockingAgent);
	}

	@Override
	public ProcessType createProcessType(String name, TemplateProxy templateProxy) {
		// The process type only pairs a name with its template proxy.
		return new DefaultProcessType(name, templateProxy);
	}

	@Override
	public ProcessModelParameter createProcessModelParameter(String name,
			String description, ProcessConstants.AdeptDataType dataType, String udtName, UUID identifierID,
			boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
			ActivityConfiguration configuration, PluginDataContainer pluginData, 
			Map<String, String> userAttributes) {
		// Passes all arguments unchanged, in the same order, to DefaultProcessModelParameter.
		return new DefaultProcessModelParameter(name, description, dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue, configuration, pluginData, userAttributes);
	}

	@Override
	public ReferencedProcess createReferencedProcess(UUID templateID, boolean fork, de.bellero.adept2.model.common.Configuration configuration,
			de.bellero.adept2.model.common.Configuration testConfiguration, ExecutionControlProperties executionControlProperties,
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			PluginDataContainer pluginData, Map<String, String> userAttributes) {
		// The referenced template's ID and the fork flag are not constructor arguments, so they
		// are set on the object after construction.
		DefaultReferencedProcess lwp = new DefaultReferencedProcess(
				executionControlProperties, 
				configuration, 
				testConfiguration, 
				inputParameters, 
				outputParameters,
				pluginData, 
				userAttributes
				);
		lwp.setTemplateID(templateID);
		lwp.setFork(fork);
		return lwp;
	}

	@Override
	public EmbeddedProcess createEmbeddedProcess(
			Template embeddedTemplate, 
			UUID parentTemplateID, 
			UUID ownInternalID, 
			de.bellero.adept2.model.common.Configuration configuration, 
			de.bellero.adept2.model.common.Configuration testConfiguration, 
			ExecutionControlProperties executionControlProperties, 
			PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		
		// The embedded template's READ and WRITE parameter sets become this process's input and
		// output parameters, so embeddedTemplate must be non-null.
		DefaultEmbeddedProcess lwp = new DefaultEmbeddedProcess(
				executionControlProperties, 
				configuration, 
				testConfiguration, 
				embeddedTemplate.getParameters(ActivityConstants.AccessType.READ), 
				embeddedTemplate.getParameters(ActivityConstants.AccessType.WRITE),
				pluginData, 
				userAttributes
				);
		
		// Starts as the given template and is replaced only when a new IDWrappingTemplate has to
		// be created.
		Template wrappedTemplate =  embeddedTemplate;
		
		/*
		 * 	for embedded processes we have to ensure that the ID of the corresponding
		 *  template corresponds to the parent template's ID and not it's own ID anymore.
		 *  
		 *  A changeable template gets the new ID directly, an existing IDWrappingTemplate
		 *  gets the new ID set, any other template is wrapped by an IDWrappingTemplate object.
		 */
		if(!wrappedTemplate.getID().equals(parentTemplateID)) {
			// Example: embedded template ID A, parentTemplateID P, A differs from P. A
			// ChangeableTemplate gets updateID(P) and an existing IDWrappingTemplate gets
			// setTemplateID(P), both called on the caller's object itself; any other template is
			// wrapped as new IDWrappingTemplate(template, P). When A already equals P none of this
			// runs.
			if (wrappedTemplate instanceof ChangeableTemplate) {
				((ChangeableTemplate) wrappedTemplate).updateID(parentTemplateID);
			} else if (wrappedTemplate instanceof IDWrappingTemplate) {
				((IDWrappingTemplate) wrappedTemplate).setTemplateID(parentTemplateID);
			} else {
				// The wrapper is built around the original embeddedTemplate, the same object
				// wrappedTemplate still holds at this point.
				wrappedTemplate = new IDWrappingTemplate(embeddedTemplate, parentTemplateID);
			}
		}
		// The template, now carrying the parent's ID, is stored first; the ID set just below is
		// the process's own internal ID, a separate value from the template's ID.
		lwp.setTemplate(wrappedTemplate);
		
		// set the own internal ID of the embedded process
		lwp.setTemplateID(ownInternalID);
		return lwp;
	}

	@Override
	public VariableParallelismEBP createVariableParallelismEBP(
			LightWeightProcess lwp, 
			Set<ProcessModelParameter> indexedInputParameters, 
			de.bellero.adept2.model.common.Configuration configuration, 
			de.bellero.adept2.model.common.Configuration testConfiguration, 
			ExecutionControlProperties executionControlProperties,
			Set<ProcessModelParameter> inputParameters, 
			Set<ProcessModelParameter> outputParameters, 
			PluginDataContainer pluginData,
			Map<String, String> userAttributes) {
		
		// Built like the other light-weight processes from control properties, configurations,
		// parameters, plugin data and user attributes.
		DefaultVariableParallelismEBP ret = new DefaultVariableParallelismEBP(
				executionControlProperties, 
				configuration, 
				testConfiguration, 
				inputParameters, 
				outputParameters,
				pluginData, 
				userAttributes
				);
		// The wrapped light-weight process and the indexed subset of input parameters are not
		// constructor arguments, so they are set after construction.
		ret.setLwp(lwp);
		ret.setIndexedInputParameters(indexedInputParameters);
		
		return ret;
	}

	@Override
	public Activity createActivity(UUID id,
			String executableComponentDescriptionName,
			String operationName,
			String configurationSetName,
			String name, 
			String description,
			String implementationClass, 
			Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedClassPaths, 
			ClassLoaderUsage classLoaderUsage, 
			byte[] systemComponentSignature, 
			String guiContextID,
			ExecutionControlProperties executionControlProperties, 
			boolean supportsViewOnly, 
			boolean supportsTestExecution,
			UUID iconID,
			Map<ActivityConstants.LocallyOverrideableActivityAttribute,ActivityConstants.ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration,
			ActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, 
			Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			PluginDataContainer pluginData, 
			Map<String, String> userAttributes) {
		// EBPType.ACTIVITY fixes the type of every activity made here; all other arguments are
		// passed unchanged and in order.
		return new DefaultActivity(
				EBPType.ACTIVITY, 
				id, 
				executableComponentDescriptionName,
				operationName,
				configurationSetName,
				name, 
				description,
				implementationClass, 
				separatedClassPaths, 
				classLoaderUsage, 
				systemComponentSignature,
				guiContextID,
				executionControlProperties, 
				supportsViewOnly, 
				supportsTestExecution, 
				iconID, 
				attributeOrigins, 
				configuration,
				testConfiguration,
				parameterChangePolicy, 
				inputParameters, 
				outputParameters, 
				pluginData, 
				userAttributes
				);
	}

	@Override
	public DecisionActivity createDecisionActivity(
			UUID id,
			String executableComponentDescriptionName,
			String operationName,
			String configurationSetName,
			String name, 
			String description,
			String implementationClass, 
			Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedClassPaths, 
			ClassLoaderUsage classLoaderUsage, 
			byte[] systemComponentSignature,			
			String guiContextID,
			ExecutionControlProperties executionControlProperties, 
			boolean supportsViewOnly, 
			boolean supportsTestExecution,
			UUID iconID,	
			Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> attributeOrigins,
			ActivityConfiguration configuration,
			ActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, 
			Set<ProcessModelParameter> inputParameters, 
			Set<ProcessModelParameter> outputParameters,
			PluginDataContainer pluginData, 
			Map<String, String> userAttributes, 
			ProcessModelParameter decisionParameter,
			Map<Long, Collection<DecisionStatement>> decisionMapping) {	
		// Unlike createActivity, no EBPType is passed to DefaultDecisionActivity; the decision
		// parameter and a mapping keyed by long, the same type as a decision statement's branch
		// ID, are appended after the common activity arguments.
		return new DefaultDecisionActivity(
				id,
				executableComponentDescriptionName,
				operationName,
				configurationSetName,
				name, 
				description,
				implementationClass, 
				separatedClassPaths, 
				classLoaderUsage, 
				systemComponentSignature,
				guiContextID,
				executionControlProperties, 
				supportsViewOnly, 
				supportsTestExecution, 
				iconID, 
				attributeOrigins, 
				configuration,
				testConfiguration,
				parameterChangePolicy, 
				inputParameters, 
				outputParameters, 
				pluginData, 
				userAttributes, 
				decisionParameter, 
				decisionMapping
				);
	}
	
	@Override
	public DecisionActivity createDecisionActivity(
	        Activity act,
	        ProcessModelParameter decisionParameter,
	        Map<Long, Collection<DecisionStatement>> decisionMapping) {
	    // Builds a decision activity from an existing activity plus decision parameter and
	    // mapping, instead of listing every activity attribute.
	    return new DefaultDecisionActivity(act, decisionParameter, decisionMapping);
	}

    @Override
    public DecisionStatement createDecisionStatement(String branchLabel, String expression, long branchID,
            Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
            Map<String, String> userAttributes) {
        // Passes label, expression, branch ID, plugins and user attributes unchanged to
        // DefaultDecisionStatement.
        return new DefaultDecisionStatement(branchLabel, expression, branchID, supportedPlugins, pluginData,
                userAttributes);
    }

	@Override
	public Template createNullTemplate(QualifiedAgent supervisorAgent) {
		// Always builds a changeable template, whatever the thread's flag, with a new ID from
		// UUIDTools.createPositiveUUID, empty name and description, and null configuration
		// description and configurations.
		DefaultChangeableTemplate t = 
				new DefaultChangeableTemplate(UUIDTools.createPositiveUUID(), "", "", null,
				null, null);
		// Node 0 becomes the start node; addNode returns the Node whose ID is used for the edge
		// and structure calls below.
		Node start = t.addNode(new DefaultNode(0, "Start"));
		t.setNodeType(0, ProcessConstants.NodeType.NT_STARTFLOW);
		// Node 1 becomes the end node, so the smallest template is exactly two nodes.
		Node end = t.addNode(new DefaultNode(1, "End"));
		t.setNodeType(1, ProcessConstants.NodeType.NT_ENDFLOW);
		
		// A single control edge joins start to end, with Integer.MIN_VALUE as its edge code.
		t.addEdge(new DefaultEdge(ProcessConstants.EdgeType.ET_CONTROL, Integer.MIN_VALUE), start.getID(), end.getID());
		// Start and end name each other as corresponding block node, so the whole graph forms one
		// block.
		t.setCorrespondingBlockNode(start.getID(), end.getID());
		t.setCorrespondingBlockNode(end.getID(),start.getID());
		// Start and end lie on no branch of a split (Integer.MIN_VALUE, as in stored templates).
		t.setSplitNodeID(start.getID(), start.getID(), Integer.MIN_VALUE);
		t.setSplitNodeID(end.getID(), end.getID(), Integer.MIN_VALUE);
		// The template's start and end IDs are taken from the nodes just added, 0 and 1.
		t.setStartNodeID(start.getID());
		t.setEndNodeID(end.getID());
		
		// The supervisor agent is the only caller-supplied value in the null template.
		t.setSupervisorAgent(supervisorAgent);
		
		// An empty startTransaction and endTransaction pair is run once the graph is complete,
		// right before the template is returned.
		t.startTransaction();
		t.endTransaction();
		
		return t;
	}
	
	@Override
	public DataElement createDataElement(int id, String name, ProcessConstants.AdeptDataType type, String description, 
			String userDefinedType, UUID iconID, UUID identifierID, boolean isPublic, boolean isVirtual, 
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes) {
		// The constructor takes userDefinedType before description, the reverse of this method's
		// parameter order, so the two are swapped here on purpose of matching DefaultDataElement's
		// signature; keep this order when editing the call.
		return new DefaultDataElement(id, name, type, userDefinedType, description, iconID, identifierID, isPublic, isVirtual, 
				supportedPlugins, pluginData, userAttributes);
	}

	@Override
	public DataEdge createDataEdge(ActivityConstants.AccessType type, boolean optional, 
			Map<String,String> userAttributes) {
		// The access type and optional flag go to the constructor; user attributes are set
		// afterwards.
		DefaultDataEdge result = new DefaultDataEdge(type, optional);
		result.setUserAttributes(userAttributes);
		return result;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	//  S T R U C T U R E D   E D G E
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	
	@Override
	public StructuredEdge createStructuredEdge(Edge edge, int sourceNodeID, int destinationNodeID) {
		// Pairs an edge with the IDs of its source and destination nodes.
		return new DefaultStructuredEdge(edge, sourceNodeID, destinationNodeID);
	}

	@Override
	public StructuredDataEdge createStructuredDataEdge(DataEdge dataEdge, int nodeID, int connectorID, int dataElementID) {
		// Places a data edge between a node's connector and a data element, all given by ID.
		return new DefaultStructuredDataEdge(dataEdge, nodeID, connectorID, dataElementID);
	}

	@Override
	public StructuralNodeData createStructuralNodeData(int nodeID, ProcessConstants.NodeType nodeType,
			int topologicalID, int branchID, int splitNodeID, int correspondingBlockNodeID) {
		// Carries one node's structural values: node type, topological ID, branch, split node and
		// corresponding block node.
		return new DefaultStructuralNodeData(nodeID, nodeType, topologicalID,
				branchID, splitNodeID, correspondingBlockNodeID);
	}

	 
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	//  I N S T A N C E
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	
	@Override
	public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceId, UUID instanceLogId, 
			UUID baseTemplateId, int nodeId, int nodeIteration, URI[] executionManagerUris) {
		// Leaves out runtime manager URIs; the overload below adds them as its last argument.
		return new DefaultEBPInstanceReference(type, instanceId, instanceLogId, baseTemplateId, nodeId, nodeIteration, executionManagerUris);
	}
	
	
	@Override
	public EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceId, UUID instanceLogId, 
			UUID baseTemplateId, int nodeId, int nodeIteration, URI[] executionManagerUris, URI[] runtimeManagerUris) {
		return new DefaultEBPInstanceReference(type, instanceId, instanceLogId, baseTemplateId, nodeId, nodeIteration, executionManagerUris, runtimeManagerUris);
	}

	@Override
	public EBPInstanceReference createEBPInstanceReference(int nodeID,
			Instance instance, URI[] executionManagerURIs) {
		// The type comes from the executable business process of the node with nodeID in the
		// instance's template, so that node must exist and have one.
		ExecutableBusinessProcess ebp = instance.getTemplate().getNode(
				nodeID).getExecutableBusinessProcess();
		EBPType type = ebp.getType();
		UUID instanceID = instance.getID();
		UUID instanceLogId = instance.getLogID();
		UUID baseTemplateID = instance.getBaseTemplateID();
		// The iteration is the instance's current iteration for that node.
		int iteration = instance.getNodeIteration(nodeID);

		// Delegates to the seven-argument overload, so the reference carries execution manager
		// URIs but no runtime manager URIs.
		return this.createEBPInstanceReference(type, instanceID, instanceLogId, baseTemplateID, nodeID,
				iteration, executionManagerURIs);

	}


	@Override
	public DefaultInstance createInstanceLwpIts(
			UUID id, 
			UUID logId,
			String name,
			boolean isModified,
			UUID baseTemplateId,
			Template template,
			QualifiedAgent supervisorAgent,
			QualifiedAgent initiatorAgent,
			EBPInstanceReference ebpInstanceReference,
			long creationTime,
			Map<Integer, ProcessConstants.NodeState> nodeStates,
			Map<Integer, Integer> nodeIterations,
			Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModes,
			Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIds,
			Map<Integer, QualifiedAgent> activityAgents,
			Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData,
			Map<String, String> userAttributes) {
		
		DefaultInstance instance;
		// The calling thread's flag picks DefaultChangeableInstance or DefaultInstance; both start
		// empty from template, log ID, base template ID and creation time, and the instance ID is
		// set afterwards.
		if (this.changeable.get().booleanValue())
			// create an empty changeable instance
			instance = new DefaultChangeableInstance(template, logId, baseTemplateId, creationTime);
		else
			// create an empty static instance
			instance = new DefaultInstance(template, logId, baseTemplateId, creationTime);
		
		/* set ID, name, supervisor agent and initiator agent */
		instance.setID(id);
		instance.setName(name);
		instance.setSupervisorAgent(supervisorAgent);
		instance.setInitiatorAgent(initiatorAgent);
		
		/* set parent reference, plugins, user attributes, node states, iterations and execution modes */
		instance.setParentEBPReference(ebpInstanceReference);
		// Same plugin filtering as in createNode: IDs missing from pluginData are skipped, and
		// pluginData must be non-null whenever supportedPlugins holds any ID.
		if (supportedPlugins != null) {
			for (Map.Entry<String,Set<String>> pdcEntry : supportedPlugins.entrySet()) {
				for (String pluginID: pdcEntry.getValue()) {
					if (pluginData.containsKey(pluginID)) {
						instance.addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));
					}
				}
			}
		}
		instance.setUserAttributes(userAttributes);
		
		// Node states, iterations, execution modes and activity agents are looped without a null
		// check, so these four maps must be non-null, though empty maps are fine; each is keyed by
		// node ID.
		for (Map.Entry<Integer, ProcessConstants.NodeState> entry : nodeStates.entrySet()) {
			instance.setNodeState(entry.getKey(), entry.getValue());
		}
		
		for (Map.Entry<Integer, Integer> entry : nodeIterations.entrySet()) {
			instance.setNodeIteration(entry.getKey(), entry.getValue());
		}
		
		for (Map.Entry<Integer, ProcessConstants.ExecutionMode> entry : nodeExecutionModes.entrySet()) {
			instance.setExecutionMode(entry.getKey(), entry.getValue());
		}
		
		/* set LWP instance IDs */
		if (null != nodeLwpInstanceIds && 0 < nodeLwpInstanceIds.size()) {
			for (Map.Entry<Integer,Map<Integer,List<UUID>>> nodeEntry : nodeLwpInstanceIds.entrySet()) {
				if (null != nodeEntry.getValue()) {
					for (Map.Entry<Integer,List<UUID>> intEntry : nodeEntry.getValue().entrySet()) {
						instance.setNodeLWPInstanceID(nodeEntry.getKey(), intEntry.getKey(), intEntry.getValue());
					}
				}
				
			}
		}
		
		/* set activity agents */
		for (Map.Entry<Integer, QualifiedAgent> entry : activityAgents.entrySet()) {
			instance.setNodeAgent(entry.getKey(), entry.getValue());
		}
		
		/* set instance modification status */
		instance.setModified(isModified);
		
		return instance;
	}
	
	@Override
	public InstanceReference createInstanceReference(
			UUID id, 
			UUID logID, 
			String name,
			boolean isModified,
			TemplateReference template, 
			QualifiedAgent supervisorAgent,
			QualifiedAgent initiatorAgent, 
			long creationTime, 
			UUID parentInstanceID,
			ProcessConstants.InstanceExecutionStatus executionStatus, 
			Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, 
			Map<String, String> userAttributes) {
		// Passes all arguments unchanged, in the same order, to DefaultInstanceReference.
		return new DefaultInstanceReference(id, logID, name, isModified, template, supervisorAgent,
				initiatorAgent, creationTime, parentInstanceID, executionStatus, 
				supportedPlugins, pluginData, userAttributes);
	}



	@Override
	public InstanceStatus createInstanceStatus(
			UUID instanceID,
			ProcessConstants.InstanceMigrationStatus migrationStatus,
			String migrationStatusDescription, 
			ProcessConstants.InstanceExecutionStatus executionStatus,
			String executionStatusDescription) {
		// Takes no timestamps for the migration and execution status, unlike the overload below.
		return new DefaultInstanceStatus(instanceID, migrationStatus, migrationStatusDescription, executionStatus, executionStatusDescription);
	}


	@Override
	public InstanceStatus createInstanceStatus(
			UUID instanceID, 
			ProcessConstants.InstanceMigrationStatus migrationStatus, 
			long migrationStatusSetAt, 
			String migrationStatusDescription,
			ProcessConstants.InstanceExecutionStatus executionStatus, 
			long executionStatusSetAt, 
			String executionStatusDescription) {
		// Adds the time each status was set, placed right after its status value.
		return new DefaultInstanceStatus(
				instanceID, 
				migrationStatus, 
				migrationStatusSetAt, 
				migrationStatusDescription, 
				executionStatus, 
				executionStatusSetAt, 
				executionStatusDescription);
	}
	
	
	@Override
	public InstanceHistories createInstanceHistories(UUID instanceID, Document executionHistoryXML, Document changeHistoryXML) {
		return null;
	}

	@Override
	public PluginData createPluginData(String pluginID, Map<String, String> pluginData) {
		// Wraps a plugin ID and its key-value data.
		return new DefaultPluginData(pluginID, pluginData);
	}

	@Override
	public ChangeableActivityConfiguration createConfiguration(ActivityConfiguration template) {
		// Builds a changeable activity configuration from an existing activity configuration.
		return new DefaultChangeableActivityConfiguration(template);
	}
	
	@Override
	public ChangeableActivityConfiguration createConfiguration(de.bellero.adept2.model.common.Configuration template) {
		// Same result type as the overload above, built from a common-model Configuration instead.
		return new DefaultChangeableActivityConfiguration(template);
	}
	
}
