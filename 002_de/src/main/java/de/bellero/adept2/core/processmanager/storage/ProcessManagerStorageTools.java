package de.bellero.adept2.core.processmanager.storage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Class containing some tool functions for the storage of the process manager, for
 * instance converting instances, copying templates and checking whether templates and
 * instances may be removed.
 */
public class ProcessManagerStorageTools {

	/**
	 * Creates an executable instance from the given changeable instance.
	 * 
	 * @param inst
	 *          a valid changeable instance
	 * @param execInst
	 *          an executable instance or null
	 * @param registry
	 *          the given registry
	 * @return the executable instance representing the given changeable one
	 */
	public static ExecutableInstance changeableToExecutableInstance(ChangeableInstance inst,
			ExecutableInstance execInst, Registry registry) {
		ExecutionFactory ef;
		try {
			ef = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve execution model factory for creating an executable " +
					"instance from changeable instance '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, inst.getID()), snke);
		}

		// All per-node maps are keyed by the node IDs of the instance's own template, so every
		// node gets an entry even if its value is null.
		Set<Node> nodes = inst.getTemplate().getNodes();
		// instance parameters
		Map<Integer, ProcessConstants.NodeState> nodeStates = new HashMap<Integer, ProcessConstants.NodeState>();
		for (Node node : nodes) {
			nodeStates.put(node.getID(), inst.getNodeState(node.getID()));
		}

		Map<Integer, Integer> nodeIterations = new HashMap<Integer, Integer>();
		for (Node node : nodes) {
			nodeIterations.put(node.getID(), inst.getNodeIteration(node.getID()));
		}

		Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModes = new HashMap<Integer, ProcessConstants.ExecutionMode>();
		for (Node node : nodes) {
			nodeExecutionModes.put(node.getID(), inst.getExecutionMode(node.getID()));
		}

		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<Integer, Map<Integer, List<UUID>>>(
				nodes.size());
		for (Node node : nodes) {
			int nodeId = node.getID();
			int iteration = inst.getNodeIteration(nodeId);
			Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>(1 + iteration);
			// Iterations run from 0 up to and including the current one. For example, current
			// iteration 2 reads 0, 1 and 2, hence the capacity of 1 + iteration. Iterations with a
			// null or empty list get no key at all, so readers must treat a missing key as "no LWP
			// instances".
			for (int i = 0; iteration >= i; i++) {
				List<UUID> currIt = inst.getNodeLWPInstanceID(nodeId, i);
				if (null != currIt && 0 < currIt.size()) {
					// the list in the instance's map is modifiable, so we have to copy
					itMap.put(i, new ArrayList<UUID>(currIt));
				}
			}
			nodeLwpInstIds.put(nodeId, itMap);
		}

		Map<Integer, QualifiedAgent> activityAgents = new HashMap<Integer, QualifiedAgent>();
		for (Node node : nodes) {
			activityAgents.put(node.getID(), inst.getPerformingAgent(node.getID()));
		}

		UUID id = inst.getID();
		UUID logID = inst.getLogID();
		String name = inst.getName();
		boolean isModified = inst.isModified();
		UUID baseTemplateID = inst.getBaseTemplateID();
		Template template = inst.getTemplate();

		QualifiedAgent supervisorAgent = inst.getSupervisorAgent();
		QualifiedAgent initiatorAgent = inst.getInitiatorAgent();
		EBPInstanceReference ebpInstanceReference = inst.getParentEBPReference();
		long creationTime = inst.getCreationTime();
		Map<String, Set<String>> supportedPlugins = inst.getSupportedPlugins();
		Map<String, PluginData> pluginData = inst.getPluginDatas();
		Map<String, String> userAttributes = inst.getUserAttributes();

		ExecutableInstance ret = null;
		// With an existing executable instance, its enquiries, replied enquiries, assigned runtime
		// managers and state listeners are carried over; without one the factory overload creates
		// the instance with no such control values.
		if (execInst != null) {
			// instance control values
			Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<Integer, List<Enquiry>>();
			Map<Integer, Enquiry> repliedEnquiries = new HashMap<Integer, Enquiry>();
			Map<Integer, URI[]> runtimeManagerURIs = new HashMap<Integer, URI[]>();

			for (Node node : nodes) {
				int nID = node.getID();
				currentEnquiries.put(nID, execInst.getCurrentEnquiries(nID));
				repliedEnquiries.put(nID, execInst.getRepliedEnquiry(nID));
				runtimeManagerURIs.put(nID, execInst.getAssignedRuntimeManager(nID));
			}
			URI[] instanceTerminationCallbackURIs = execInst.getInstanceStateListener();

			ret = ef.createExecutableInstanceLwpIts(id, logID, name, isModified, baseTemplateID,
					template, supervisorAgent, initiatorAgent, ebpInstanceReference, creationTime,
					nodeStates, nodeExecutionModes, nodeIterations, nodeLwpInstIds, activityAgents,
					currentEnquiries, repliedEnquiries, instanceTerminationCallbackURIs,
					runtimeManagerURIs, supportedPlugins, pluginData, userAttributes);
		} else
			ret = ef.createExecutableInstanceLwpIts(id, logID, name, isModified, baseTemplateID,
					template, supervisorAgent, initiatorAgent, ebpInstanceReference, creationTime,
					nodeStates, nodeExecutionModes, nodeIterations, nodeLwpInstIds, activityAgents,
					supportedPlugins, pluginData, userAttributes);

		return ret;
	}

	/**
	 * Creates a changeable instance from the given executable instance.
	 * 
	 * @param inst
	 *          a valid executable instance
	 * @param registry
	 *          the given registry
	 * 
	 * @return the changeable instance representing the given executable one
	 * @throws InternalServiceException
	 *           if it was not possible to get the model factory
	 */
	public static ChangeableInstance executableToChangeableInstance(ExecutableInstance inst,
			Registry registry) throws InternalServiceException {

		ProcessModelFactory pmf;
		try {
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			// The factory's changeable flag must be true before createInstanceLwpIts, since the
			// result is cast to ChangeableInstance.
			pmf.setCreateChangeable(true);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve process model factory for creating a changeable " +
					"instance from an executable instance '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, inst.getID()), snke);
		}

		Set<Node> nodes = inst.getTemplate().getNodes();
		// instance parameters
		Map<Integer, ProcessConstants.NodeState> nodeStates = new HashMap<Integer, ProcessConstants.NodeState>();
		for (Node node : nodes) {
			nodeStates.put(node.getID(), inst.getNodeState(node.getID()));
		}

		Map<Integer, Integer> nodeIterations = new HashMap<Integer, Integer>();
		for (Node node : nodes) {
			nodeIterations.put(node.getID(), inst.getNodeIteration(node.getID()));
		}

		Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModes = new HashMap<Integer, ProcessConstants.ExecutionMode>();
		for (Node node : nodes) {
			nodeExecutionModes.put(node.getID(), inst.getExecutionMode(node.getID()));
		}

		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<Integer, Map<Integer, List<UUID>>>();
		for (Node node : nodes) {
			int nodeId = node.getID();
			int iteration = inst.getNodeIteration(nodeId);
			Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>(1 + iteration);
			for (int i = 0; iteration >= i; i++) {
				List<UUID> currIt = inst.getNodeLWPInstanceID(nodeId, i);
				if (null != currIt && 0 < currIt.size()) {
					// the list in the instance's map is modifiable, so we have to copy
					itMap.put(i, new ArrayList<UUID>(currIt));
				}
			}
			nodeLwpInstIds.put(nodeId, itMap);
		}

		Map<Integer, QualifiedAgent> activityAgents = new HashMap<Integer, QualifiedAgent>();
		for (Node node : nodes) {
			activityAgents.put(node.getID(), inst.getPerformingAgent(node.getID()));
		}

		UUID id = inst.getID();
		UUID logID = inst.getLogID();
		String name = inst.getName();
		boolean isModified = inst.isModified();
		UUID baseTemplateID = inst.getBaseTemplateID();
		Template template = inst.getTemplate();

		QualifiedAgent supervisorAgent = inst.getSupervisorAgent();
		QualifiedAgent initiatorAgent = inst.getInitiatorAgent();
		EBPInstanceReference ebpInstanceReference = inst.getParentEBPReference();
		long creationTime = inst.getCreationTime();
		Map<String, Set<String>> supportedPlugins = inst.getSupportedPlugins();
		Map<String, PluginData> pluginData = inst.getPluginDatas();
		Map<String, String> userAttributes = inst.getUserAttributes();

		// No instance control values are set
		return (ChangeableInstance) pmf.createInstanceLwpIts(id, logID, name, isModified,
				baseTemplateID, template, supervisorAgent, initiatorAgent, ebpInstanceReference,
				creationTime, nodeStates, nodeIterations, nodeExecutionModes, nodeLwpInstIds,
				activityAgents, supportedPlugins, pluginData, userAttributes);
	}

	/**
	 * Retrieve the default created template status from the given model factory.
	 * 
	 * @param templateID
	 *          the ID of the given template the status is to be generated for
	 * @param registry
	 *          the given registry
	 * @return the generated template status
	 */
	public static TemplateStatus getDefaultTemplateStatus(UUID templateID, Registry registry) {
		ProcessModelFactory pmf;
		try {
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			// The flag is reset to false because the registry factory keeps whatever setting the
			// last caller left.
			pmf.setCreateChangeable(false);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve process model factory for creating the status " +
					"for template '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, templateID), snke);
		}
		return pmf.createDefaultTemplateStatus(templateID);
	}

	/**
	 * Retrieve the default created instance status from the given model factory.
	 * 
	 * @param instanceID
	 *          the ID of the given instance the status is to be generated for
	 * @param registry
	 *          the given registry
	 * @return the generated instance status
	 */
	public static InstanceStatus getDefaultInstanceStatus(UUID instanceID, Registry registry) {
		ProcessModelFactory pmf;
		try {
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve process model factory for creating the status " +
					"for instance '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, instanceID), snke);
		}
		// A fresh instance status always starts as migratable and running.
		return pmf.createInstanceStatus(instanceID,
				ProcessConstants.InstanceMigrationStatus.IM_MIGRATABLE, "initial instance status",
				ProcessConstants.InstanceExecutionStatus.IE_RUNNING, "initial instance status");
	}

	/**
	 * Creates a copy of the given template having the new ID.
	 * 
	 * @param template
	 *          the template to be changed
	 * @param newID
	 *          the new ID
	 * @param registry
	 *          the given registry
	 * @return the new template
	 */
	public static Template changeTemplateValues(Template template, UUID newID, Registry registry) {
		ProcessModelFactory pmf;
		try {
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve process model factory for creating the template with " +
					"the new ID '%s' based on the template '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, newID, template.getID()), snke);
		}

		Map<Integer, ProcessModelFactory.StructuralNodeData> structuralNodeData = new HashMap<Integer, ProcessModelFactory.StructuralNodeData>();
		Map<Integer, List<Integer>> nodeDisabledConnectors = new HashMap<Integer, List<Integer>>();
		// For every node the structural data is rebuilt and the disabled connectors of all access
		// types are merged into one list per node; a node with none still gets an empty list.
		for (Node node : template.getNodes()) {
			int nodeID = node.getID();
			ProcessModelFactory.StructuralNodeData snd = pmf.createStructuralNodeData(nodeID,
					template.getNodeType(nodeID), template.getNodeTopologicalID(nodeID),
					template.getNodeBranchID(nodeID), template.getNodeSplitNodeID(nodeID),
					template.getNodeCorrespondingBlockNodeID(nodeID));
			structuralNodeData.put(nodeID, snd);
			List<Integer> disabledConnectors = new LinkedList<Integer>();
			for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
				for (int connector : template.getDisabledConnectors(nodeID, accessType))
					disabledConnectors.add(connector);
			}
			nodeDisabledConnectors.put(nodeID, disabledConnectors);
		}

		// Everything except the ID is taken over from the source template, so the copy differs
		// only in its identity.
		return pmf.createTemplate(newID, template.getName(),
				template.getDescription(), template.getConfigurationDescription(),
				template.getConfiguration(), template.getTestConfiguration(),
				template.getProcessType(), template.getSupervisorAgent(), template.getVersion(),
				template.getParameters(ActivityConstants.AccessType.READ),
				template.getParameters(ActivityConstants.AccessType.WRITE),
				template.getDeltaLayer(), template.getNodes(), template.getDataElements(),
				template.getEdgeStructure(), template.getDataEdgeStructure(), structuralNodeData,
				nodeDisabledConnectors, template.getStartNode().getID(), template.getEndNode()
						.getID(), template.getInstanceNameTemplate(), template
						.getSupportedPlugins(), template.getPluginDatas(), template
						.getUserAttributes());
	}

	/**
	 * Adapting the template of the given instance to the new template.
	 * 
	 * @param inst
	 *          the instance to be changed
	 * @param newTemplate
	 *          the new template
	 * @param registry
	 *          the given registry
	 * @return the new instance
	 */
	public static ExecutableInstance changeInstanceValues(Instance inst, Template newTemplate,
			Registry registry) {
		ExecutionFactory ef;
		try {
			ef = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve execution factory for creating an executable" +
					"instance having template '%s' being based on instance '%s'. Aborting.";
			msg = String.format(msg, newTemplate.getID(), inst.getID());
			throw new InternalServiceException(msg, snke);
		}

		// Node data is read from the old template's nodes while the result is built on
		// newTemplate; nodes only in newTemplate get no entries in these maps.
		Set<Node> nodes = inst.getTemplate().getNodes();
		// instance parameters
		Map<Integer, ProcessConstants.NodeState> nodeStates = new HashMap<Integer, ProcessConstants.NodeState>();
		for (Node node : nodes) {
			nodeStates.put(node.getID(), inst.getNodeState(node.getID()));
		}

		Map<Integer, Integer> nodeIterations = new HashMap<Integer, Integer>();
		for (Node node : nodes) {
			nodeIterations.put(node.getID(), inst.getNodeIteration(node.getID()));
		}

		Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModes = new HashMap<Integer, ProcessConstants.ExecutionMode>();
		for (Node node : nodes) {
			nodeExecutionModes.put(node.getID(), inst.getExecutionMode(node.getID()));
		}

		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<Integer, Map<Integer, List<UUID>>>(
				nodes.size());
		for (Node node : nodes) {
			int nodeId = node.getID();
			int iteration = inst.getNodeIteration(nodeId);
			Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>(1 + iteration);
			for (int i = 0; iteration >= i; i++) {
				List<UUID> currIt = inst.getNodeLWPInstanceID(nodeId, i);
				if (null != currIt && 0 < currIt.size()) {
					// the list in the instance's map is modifiable, so we have to copy
					itMap.put(i, new ArrayList<UUID>(currIt));
				}
			}
			nodeLwpInstIds.put(nodeId, itMap);
		}

		Map<Integer, QualifiedAgent> activityAgents = new HashMap<Integer, QualifiedAgent>();
		for (Node node : nodes) {
			activityAgents.put(node.getID(), inst.getPerformingAgent(node.getID()));
		}

		UUID id = inst.getID();
		UUID logID = inst.getLogID();
		String name = inst.getName();
		boolean isModified = inst.isModified();
		UUID baseTemplateID = inst.getBaseTemplateID();
		QualifiedAgent supervisorAgent = inst.getSupervisorAgent();
		QualifiedAgent initiatorAgent = inst.getInitiatorAgent();
		EBPInstanceReference ebpInstanceReference = inst.getParentEBPReference();
		long creationTime = inst.getCreationTime();
		Map<String, Set<String>> supportedPlugins = inst.getSupportedPlugins();
		Map<String, PluginData> pluginData = inst.getPluginDatas();
		Map<String, String> userAttributes = inst.getUserAttributes();

		// The instance keeps its ID and all runtime state; only the template reference is
		// replaced.
		return ef.createExecutableInstanceLwpIts(id, logID, name, isModified, baseTemplateID,
				newTemplate, supervisorAgent, initiatorAgent, ebpInstanceReference, creationTime,
				nodeStates, nodeExecutionModes, nodeIterations, nodeLwpInstIds, activityAgents,
				supportedPlugins, pluginData, userAttributes);
	}

	/**
	 * Creates a changeable copy of the given instance having the new ID and the new
	 * template.
	 * 
	 * @param inst
	 *          the instance to be changed
	 * @param newID
	 *          the new instance ID
	 * @param newTemplate
	 *          the new template
	 * @param registry
	 *          the given registry
	 * @return the new changeable instance
	 */
	public static ChangeableInstance changeInstanceValues(Instance inst, UUID newID,
			Template newTemplate, Registry registry) {
		ProcessModelFactory pmf;
		try {
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve process model factory for creating the changeable " +
					"instance with the new ID '%s' having the new template '%s' being based on " +
					"instance '%s'. Aborting.";
			msg = String.format(msg, newID, newTemplate.getID(), inst.getID());
			throw new InternalServiceException(msg, snke);
		}

		Set<Node> nodes = inst.getTemplate().getNodes();
		// instance parameters
		Map<Integer, ProcessConstants.NodeState> nodeStates = new HashMap<Integer, ProcessConstants.NodeState>();
		for (Node node : nodes) {
			nodeStates.put(node.getID(), inst.getNodeState(node.getID()));
		}

		Map<Integer, Integer> nodeIterations = new HashMap<Integer, Integer>();
		for (Node node : nodes) {
			nodeIterations.put(node.getID(), inst.getNodeIteration(node.getID()));
		}

		Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModes = new HashMap<Integer, ProcessConstants.ExecutionMode>();
		for (Node node : nodes) {
			nodeExecutionModes.put(node.getID(), inst.getExecutionMode(node.getID()));
		}

		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIds = new HashMap<Integer, Map<Integer, List<UUID>>>(
				nodes.size());
		for (Node node : nodes) {
			int nodeId = node.getID();
			int iteration = inst.getNodeIteration(nodeId);
			Map<Integer, List<UUID>> itMap = new HashMap<Integer, List<UUID>>(1 + iteration);
			for (int i = 0; iteration >= i; i++) {
				List<UUID> currIt = inst.getNodeLWPInstanceID(nodeId, i);
				if (null != currIt && 0 < currIt.size()) {
					// the list in the instance's map is modifiable, so we have to copy
					itMap.put(i, new ArrayList<UUID>(currIt));
				}
			}
			nodeLwpInstanceIds.put(nodeId, itMap);
		}

		Map<Integer, QualifiedAgent> activityAgents = new HashMap<Integer, QualifiedAgent>();
		for (Node node : nodes) {
			activityAgents.put(node.getID(), inst.getPerformingAgent(node.getID()));
		}

		// The source instance's ID is not taken over; the copy is created under newID.
		UUID logID = inst.getLogID();
		String name = inst.getName();
		boolean isModified = inst.isModified();
		UUID baseTemplateID = inst.getBaseTemplateID();
		QualifiedAgent supervisorAgent = inst.getSupervisorAgent();
		QualifiedAgent initiatorAgent = inst.getInitiatorAgent();
		EBPInstanceReference ebpInstanceReference = inst.getParentEBPReference();
		long creationTime = inst.getCreationTime();
		Map<String, Set<String>> supportedPlugins = inst.getSupportedPlugins();
		Map<String, PluginData> pluginData = inst.getPluginDatas();
		Map<String, String> userAttributes = inst.getUserAttributes();

		// The flag is switched to true only right before creation, because the result is cast to
		// ChangeableInstance; the earlier false setting does not affect this result. The factory
		// is shared through the registry, so every method here sets the flag itself instead of
		// relying on its previous value.
		pmf.setCreateChangeable(true);
		return (ChangeableInstance) pmf.createInstanceLwpIts(newID, logID, name, isModified,
				baseTemplateID, newTemplate, supervisorAgent, initiatorAgent, ebpInstanceReference,
				creationTime, nodeStates, nodeIterations, nodeExecutionModes, nodeLwpInstanceIds,
				activityAgents, supportedPlugins, pluginData, userAttributes);
	}

	/**
	 * Adapting the instance ID of the given instance's status (corresponding instance) to the
	 * given instance ID.
	 * 
	 * @param status
	 *          the instance status to be changed
	 * @param newInstanceID
	 *          the new instance ID
	 * @param registry
	 *          the given registry
	 * @return the new instance status
	 */
	public static InstanceStatus changeInstanceStatusValues(InstanceStatus status,
			UUID newInstanceID, Registry registry) {
		ProcessModelFactory pmf;
		try {
			pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
			pmf.setCreateChangeable(false);
		} catch (ServiceNotKnownException snke) {
			String msg = "Could not retrieve process model factory for creating the instance status " +
					"with the new ID '%s'. Aborting.";
			throw new InternalServiceException(String.format(msg, newInstanceID), snke);
		}
		// All status values, dates and comments are copied; only the instance ID changes.
		return pmf.createInstanceStatus(newInstanceID, status.getMigrationStatus(),
				status.getMigrationStatusDate(), status.getMigrationStatusComment(),
				status.getExecutionStatus(), status.getExecutionStatusDate(),
				status.getExecutionStatusComment());
	}

	/**
	 * Check the given template whether it can be removed.
	 * The following condition must be fulfilled for the template to be removed:
	 * <ul>
	 * <li>The template must be locked for updates by the given agent
	 * <li>If the template is NOT instance specific, its status (if available anyway) must
	 * be neither instantiable nor not outdated
	 * <li>There may be NO instances of the template (if this is an instance specific
	 * template, one instance is allowed)
	 * <li>There may be NO existing (direct) child templates of this template which are not
	 * child templates of its base template
	 * </ul>
	 * 
	 * @param template
	 *          the template to perform this check for
	 * @param agent
	 *          the agent having locked the template
	 * @param tStorage
	 *          the template storage
	 * @param iStorage
	 *          the instance storage
	 * @param instanceSpecific
	 *          if the template is instance specific or not
	 * @throws DataSourceException
	 *           if there was trouble accessing the templates on the underlying data source
	 * @throws DataConsistencyException
	 *           if it is not allowed to remove the template
	 */
	public static void checkTemplateRemoval(Template template, QualifiedAgent agent,
			TemplateStorage tStorage, InstanceStorage iStorage, boolean instanceSpecific)
			throws DataSourceException, DataConsistencyException {

		UUID templateID = template.getID();

		// is it locked?
		QualifiedAgent lockingAgent = tStorage.getUpdateLocks().get(templateID);

		// Removal requires the update lock to be held by exactly the given agent; an unlocked
		// template or one locked by any other agent is rejected before anything else is read.
		if (lockingAgent == null || !lockingAgent.equals(agent)) {
			String msg = "Cannot remove data of template '%s' since it is not locked for updates by '%s'. Aborting removal.";
			throw new DataConsistencyException(String.format(msg, templateID, agent));
		}

		UUID statusID = templateID;
		Template baseTemplate = null;
		// A negative template ID marks a subtemplate. Its status is kept under the parent
		// template's ID, so the status lookup below is redirected there.
		if (UUIDTools.isNegative(templateID)) {
			statusID = tStorage.getParentTemplateID(templateID);
			UUID baseTemplateID = tStorage.getBaseTemplateID(templateID);
			// Get base template, since this might still exist but not the subtemplate
			if (!baseTemplateID.equals(templateID))
				baseTemplate = tStorage.getTemplate(baseTemplateID);
		}

		// remove template and status?
		if (null != statusID && !instanceSpecific) {
			TemplateStatus templStatus = tStorage.getTemplateStatus(statusID, false);

			// the template may not be instantiable
			if (templStatus.isInstantiable(false) || templStatus.isInstantiable(true)) {
				String msg = "Cannot remove data of template '%s' since it is instantiable. Aborting removal.";
				throw new DataConsistencyException(String.format(msg, templateID));
			}

			// the template must be outdated
			if (!templStatus.isOutdated(false) || !templStatus.isOutdated(true)) {
				String msg = "Cannot remove data of template '%s' since it is not outdated. Aborting removal.";
				throw new DataConsistencyException(String.format(msg, templateID));
			}
		}

		// Instances are looked up by this template's own ID, not its base template's.
		Set<UUID> instOf = iStorage.getInstanceIdsForTemplate(templateID, false);

		// there may be NO instances of the template
		if (null != instOf && instOf.size() > 0) {
			// A subtemplate with a distinct base or an instance-specific template may still have
			// exactly its own single instance; two or more still block removal. A plain template
			// must have none at all.
			if (baseTemplate != null || instanceSpecific) {
				// If this is an instance specific subtemplate but more than one (meaning maybe
				// instances based on the base template) then this is also invalid
				if (instOf.size() > 1) {
					String msg = "Cannot remove data of template '%s' since there are still instances. Aborting removal.";
					throw new DataConsistencyException(String.format(msg, templateID));
				}
			}
			else {
				String msg = "Cannot remove data of template '%s' since there are still instances. Aborting removal.";
				throw new DataConsistencyException(String.format(msg, templateID));
			}
		}

		// Check for subtemplate dependencies
		Set<UUID> baseChildren;
		// Without a distinct base template this set is empty, so every existing child of the
		// template blocks removal.
		if (baseTemplate != null) {
			// Get the subtemplates as they are in the base template
			baseChildren = ProcessModelTools.getDirectChildTemplates(baseTemplate, true);
		} else {
			baseChildren = Collections.emptySet();
		}

		// cannot remove template as long as there are (subtemplates of) it
		for (UUID childTemplID : ProcessModelTools.getDirectChildTemplates(template, true)) {
			try {
				// a subtemplate not contained in the base template must not exist anymore;
				// a non-existing subtemplate leads to an IllegalArgumentException
				if (!baseChildren.contains(childTemplID)) {
					// This call is used purely as an existence probe: it throws
					// IllegalArgumentException for an unknown ID, which the empty catch below
					// turns into "child is gone, continue". Only that exception is caught, so the
					// DataConsistencyException thrown next still leaves the method.
					tStorage.getTemplate(childTemplID);
					String msg = "Cannot remove data of template '%s' since it has child templates that still exist. Aborting removal.";
					throw new DataConsistencyException(String.format(msg, templateID));
				}
			} catch (IllegalArgumentException iae) {
			}
		}
	}

	/**
	 * Check the given instance whether it can be removed.
	 * The following condition must be fulfilled for the instance to be removed:
	 * <ul>
	 * <li>The instance must be locked for changes by the given agent
	 * <li>There may be NO (direct) child instances of this instance
	 * <li>The status of the instance must be finished or aborted
	 * </ul>
	 * 
	 * @param inst
	 *          the instance to be checked
	 * @param agent
	 *          the agent having locked the instance
	 * @param storage
	 *          the instance storage
	 * @throws DataSourceException
	 *           if there was trouble accessing the instances on the underlying data source
	 * @throws DataConsistencyException
	 *           if it is not allowed to remove the instance
	 */
	public static void checkInstanceRemoval(Instance inst, QualifiedAgent agent,
			InstanceStorage storage) throws DataSourceException, DataConsistencyException {

		UUID instanceID = inst.getID();

		// is it locked?
		QualifiedAgent lockingAgent = storage.getChangeLocks().get(instanceID);
		// Removal requires the change lock held by exactly the given agent; this is checked before
		// the execution status is read.
		if (lockingAgent == null || !lockingAgent.equals(agent)) {
			String msg = "Cannot remove data of instance '%s' since it is not locked for changes by '%s'. Aborting removal.";
			throw new DataConsistencyException(String.format(msg, instanceID, agent));
		}

		// status must be finished or aborted
		ProcessConstants.InstanceExecutionStatus execStatus = storage.getInstanceStatus(instanceID, false)
				.getExecutionStatus();
		// Only finished or aborted instances may be removed; every other execution status is
		// refused.
		if (execStatus != ProcessConstants.InstanceExecutionStatus.IE_FINISHED
				&& execStatus != ProcessConstants.InstanceExecutionStatus.IE_ABORTED) {
			String msg = "Cannot remove data of instance '%s' since it is in state '%s' but it needs "
					+ "to be in IE_FINISHED or IE_ABORTED. Aborting removal.";
			throw new DataConsistencyException(String.format(msg, instanceID, execStatus));
		}

		// Child templates are the subprocess templates referenced by this instance's template. An
		// instance of such a template blocks removal only if its parent reference points back to
		// this instance.
		for (UUID templateID : ProcessModelTools.getDirectChildTemplates(inst.getTemplate(), false)) {

			// there may be NO (direct) child instances of this instance
			try {
				Set<UUID> instOf = storage.getInstanceIdsForTemplate(templateID, false);
				if (null != instOf && instOf.size() > 0) {
					for (UUID instID : instOf) {
						Instance subInstance = storage.getInstance(instID, false);
						EBPInstanceReference parentRef = subInstance.getParentEBPReference();
						if (parentRef != null && instanceID.equals(parentRef.getInstanceID())) {
							String msg = "Cannot remove data of instance '%s' since it has subprocess instances. One of these is '%s'. Aborting removal.";
							throw new DataConsistencyException(String.format(msg, instanceID, instID));
						}
					}
				}
			} catch (IllegalArgumentException iae) {
			}
		}
	}

}
