/*
 * Builds a copy of an executable instance through an execution factory. Each node's runtime state
 * is read from the source into fresh maps keyed by node ID, and these maps are handed to the
 * factory together with the instance's identifying data. The template used is the instance's own,
 * a passed one, or a serialized copy of either.
 */
package de.bellero.adept2.model.execution.tools;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers for the execution model.
 */
public final class ExecutionModelTools
{
	private ExecutionModelTools()
	{
	}

	/**
	 * Clones an executable instance, so that changes to the clone do not affect the original.
	 *
	 * @param instance the instance to clone
	 * @param copyTemplate whether the template is copied too (else the clone shares it)
	 * @param factory the execution factory creating the clone
	 * @param template the template of the clone, null for the template of the instance
	 * @return the clone, with no changes tracked
	 */
	public static ExecutableInstance cloneExecutableInstance(ExecutableInstance instance, boolean copyTemplate,
			ExecutionFactory factory, Template template)
	{
		// A passed template replaces the instance's own, and the node loop below walks whichever
		// is chosen.
		Template tmpl = null == template ? instance.getTemplate() : template;
		if (copyTemplate)
		{
			try
			{
				// Deep copy by serializing to bytes and reading back, so the clone shares no
				// template objects with the source. A failure is rethrown unchecked, naming the
				// instance ID.
				tmpl = StreamTools.cloneViaByteArray(tmpl, Template.class);
			}
			catch (IOException | ClassNotFoundException e)
			{
				throw new IllegalStateException(String.format("Cannot copy the template of instance '%s'.", instance.getID()), e);
			}
		}
		Map<Integer, NodeState> states = new HashMap<>();
		Map<Integer, ExecutionMode> modes = new HashMap<>();
		Map<Integer, Integer> iterations = new HashMap<>();
		Map<Integer, Map<Integer, List<UUID>>> lwpIDs = new HashMap<>();
		Map<Integer, QualifiedAgent> agents = new HashMap<>();
		Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<>();
		Map<Integer, Enquiry> repliedEnquiries = new HashMap<>();
		Map<Integer, URI[]> runtimeManagers = new HashMap<>();
		// Walks the nodes of the chosen template; nodes the instance's own template lacks are
		// skipped, so the instance is never asked about them.
		for (Node node : tmpl.getNodes())
		{
			int nodeID = node.getID();
			if (null == instance.getTemplate().getNode(nodeID))
			{
				continue;
			}
			states.put(nodeID, instance.getNodeState(nodeID));
			int iteration = instance.getNodeIteration(nodeID);
			iterations.put(nodeID, iteration);
			ExecutionMode mode = instance.getExecutionMode(nodeID);
			// Modes, agents, replies and runtime managers are stored only when non-null, so a node
			// without them has no key in the map rather than a null value.
			if (null != mode)
			{
				modes.put(nodeID, mode);
			}
			QualifiedAgent agent = instance.getPerformingAgent(nodeID);
			if (null != agent)
			{
				agents.put(nodeID, agent);
			}
			Map<Integer, List<UUID>> byIteration = new HashMap<>();
			// Collects light-weight process instance IDs for every iteration from 0 up to and
			// including the current one; iteration 2 queries 0, 1 and 2. Iterations without IDs
			// are left out, and each list is copied.
			for (int it = 0; it <= iteration; it++)
			{
				List<UUID> ids = instance.getNodeLWPInstanceID(nodeID, it);
				if (null != ids)
				{
					byIteration.put(it, new ArrayList<>(ids));
				}
			}
			if (!byIteration.isEmpty())
			{
				lwpIDs.put(nodeID, byIteration);
			}
			List<Enquiry> current = instance.getCurrentEnquiries(nodeID);
			// getCurrentEnquiries must return a list here, since isEmpty is called on it. An empty
			// list leaves the node out of the map.
			if (!current.isEmpty())
			{
				currentEnquiries.put(nodeID, current);
			}
			Enquiry replied = instance.getRepliedEnquiry(nodeID);
			if (null != replied)
			{
				repliedEnquiries.put(nodeID, replied);
			}
			URI[] rtMgr = instance.getAssignedRuntimeManager(nodeID);
			if (null != rtMgr)
			{
				runtimeManagers.put(nodeID, rtMgr);
			}
		}
		// The user attributes are put into a new map, and the remaining values go to the factory
		// as the instance returns them.
		return factory.createExecutableInstanceLwpIts(instance.getID(), instance.getLogID(), instance.getName(),
				instance.isModified(), instance.getBaseTemplateID(), tmpl, instance.getSupervisorAgent(),
				instance.getInitiatorAgent(), instance.getParentEBPReference(), instance.getCreationTime(), states, modes,
				iterations, lwpIDs, agents, currentEnquiries, repliedEnquiries, instance.getInstanceStateListener(),
				runtimeManagers, instance.getSupportedPlugins(), instance.getPluginDatas(),
				new HashMap<>(instance.getUserAttributes()));
	}
}
