/*
 * Extends a process instance with runtime data kept per node ID (assigned runtime managers, open
 * and replied enquiries) and an instance state listener, and records which properties change. The
 * setters first apply their value, either through the superclass or in the local maps. They then
 * add a flag to changedProperties for instance data, or through nodeChanged to the node's entry in
 * changedNodeProperties. Callers read the flags with getChangedProperties, getChangedNodes and
 * getChangedNodeProperties and reset them with clearChangedProperties. The factory clears them
 * right after building an instance. URI arrays and enquiry lists passed in or handed out are
 * copied, so callers never hold the stored ones.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeState;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultInstance;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link ExecutableInstance}: a process instance with the runtime data
 * of its nodes. It tracks which of its properties changed since the changes were last cleared.
 */
public class DefaultExecutableInstance extends DefaultInstance
		implements ExecutableInstance, ExecutableInstancePropertyTracker
{
	private static final long serialVersionUID = 1L;

	/** the plug-in that holds the localised names */
	static final String LOCALISATION_PLUGIN = "ProcessLocalisation";

	/** the prefix of the keys of the localised names in the localisation plug-in data */
	static final String NAME_PREFIX = "Name.";

	/** the runtime managers the nodes are started at */
	private final HashMap<Integer, URI[]> assignedRuntimeManagers = new HashMap<>();

	/** the open enquiries about the nodes, oldest first */
	private final HashMap<Integer, ArrayList<Enquiry>> currentEnquiries = new HashMap<>();

	/** the latest replied enquiry about the nodes */
	private final HashMap<Integer, Enquiry> repliedEnquiries = new HashMap<>();

	/** the instance state listener */
	private URI[] instanceStateListener;

	/** the changed instance properties */
	private final EnumSet<ExecutableInstanceProperty> changedProperties = EnumSet.noneOf(ExecutableInstanceProperty.class);

	/** the changed node properties */
	private final HashMap<Integer, EnumSet<ExecutableInstanceNodeProperty>> changedNodeProperties = new HashMap<>();

	/**
	 * Creates an instance of the template.
	 *
	 * @param template the template of the instance
	 * @param logID the log ID
	 * @param baseTemplateID the ID of the base template
	 * @param creationTime the creation time
	 */
	public DefaultExecutableInstance(Template template, UUID logID, UUID baseTemplateID, long creationTime)
	{
		super(template, logID, baseTemplateID, creationTime);
	}

	@Override
	public void setInstanceName(String name, Map<String, String> localisedNames)
	{
		setName(name);
		// The localisation plug-in data are rebuilt rather than edited. Old entries without the
		// Name. prefix are kept, every old Name. entry is dropped, and the new names are added
		// with the prefix; null keys or values are skipped. Example: old {Name.de=A, Other=B} with
		// names {en=C} gives {Other=B, Name.en=C}.
		PluginData old = getPluginData(LOCALISATION_PLUGIN);
		Map<String, String> data = new HashMap<>();
		if (null != old)
		{
			for (Map.Entry<String, String> e : old.getPluginData().entrySet())
			{
				if (!e.getKey().startsWith(NAME_PREFIX))
				{
					data.put(e.getKey(), e.getValue());
				}
			}
		}
		if (null != localisedNames)
		{
			for (Map.Entry<String, String> e : localisedNames.entrySet())
			{
				if (null != e.getKey() && null != e.getValue())
				{
					data.put(NAME_PREFIX + e.getKey(), e.getValue());
				}
			}
		}
		// If no entries remain, the plug-in is removed only when it existed before. In that case,
		// and in the add branch, the overridden plug-in methods also flag PLUGIN_DATA; with no old
		// data and no names nothing is flagged.
		if (data.isEmpty())
		{
			if (null != old)
			{
				removeSupportedPlugin(LOCALISATION_PLUGIN);
			}
		}
		else
		{
			addSupportedPlugin(LOCALISATION_PLUGIN, LOCALISATION_PLUGIN, new DefaultPluginData(LOCALISATION_PLUGIN, data));
		}
		// INSTANCE_NAME is flagged even when neither the name nor the localised names differ from
		// before.
		changedProperties.add(ExecutableInstanceProperty.INSTANCE_NAME);
	}

	/**
	 * The superclass stores the state first and the node is flagged afterwards; iteration,
	 * execution mode, agent and LWP instance IDs follow the same pattern.
	 */
	@Override
	public void setNodeState(int nodeID, NodeState state)
	{
		super.setNodeState(nodeID, state);
		nodeChanged(nodeID, ExecutableInstanceNodeProperty.NODE_STATE);
	}

	@Override
	public int[] getNodesInState(NodeState... states)
	{
		// A null or empty argument leaves the wanted set empty, so the result is an empty array.
		// Only nodes of the template are examined, and their IDs are sorted ascending: nodes 9, 2
		// and 5 with 9 and 2 matching yield [2, 9].
		Set<NodeState> wanted = EnumSet.noneOf(NodeState.class);
		if (null != states)
		{
			wanted.addAll(Arrays.asList(states));
		}
		List<Integer> ids = new ArrayList<>();
		for (Node node : getTemplate().getNodes())
		{
			if (wanted.contains(getNodeState(node.getID())))
			{
				ids.add(node.getID());
			}
		}
		Collections.sort(ids);
		int[] ret = new int[ids.size()];
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = ids.get(i);
		}
		return ret;
	}

	@Override
	public void increaseNodeIteration(int nodeID)
	{
		// Goes through setNodeIteration so the increment is flagged; iteration n becomes n + 1.
		setNodeIteration(nodeID, getNodeIteration(nodeID) + 1);
	}

	@Override
	public void setNodeIteration(int nodeID, int iteration)
	{
		super.setNodeIteration(nodeID, iteration);
		nodeChanged(nodeID, ExecutableInstanceNodeProperty.NODE_ITERATION);
	}

	/**
	 * Derives the state of the edge from the states of its nodes: an edge is true signalled when
	 * its source completed and its destination is not skipped, false signalled when its source or
	 * (on a completed source) its destination is skipped, and not signalled otherwise.
	 */
	@Override
	public EdgeState getEdgeState(int sourceNodeID, int destinationNodeID, EdgeType edgeType)
	{
		NodeState src = getNodeState(sourceNodeID);
		EdgeState ret;
		if (NodeState.NS_SKIPPED == src)
		{
			ret = EdgeState.ES_FALSE;
		}
		else if (NodeState.NS_COMPLETED == src)
		{
			// A sync edge from a completed source is true even when its destination is skipped;
			// any other edge type from a completed source to a skipped destination is false.
			ret = NodeState.NS_SKIPPED == getNodeState(destinationNodeID) && EdgeType.ET_SYNC != edgeType
					? EdgeState.ES_FALSE : EdgeState.ES_TRUE;
		}
		else
		{
			// Any source state other than skipped or completed leaves the edge not signalled,
			// whatever the destination's state.
			ret = EdgeState.ES_NS;
		}
		return ret;
	}

	@Override
	public void setExecutionMode(int nodeID, ExecutionMode executionMode)
	{
		super.setExecutionMode(nodeID, executionMode);
		nodeChanged(nodeID, ExecutableInstanceNodeProperty.EXECUTION_MODE);
	}

	@Override
	public void setPerformingAgent(int nodeID, QualifiedAgent agent)
	{
		// Delegates to setNodeAgent, so both entry points flag PERFORMING_AGENT.
		setNodeAgent(nodeID, agent);
	}

	@Override
	public void setNodeAgent(int nodeID, QualifiedAgent agent)
	{
		super.setNodeAgent(nodeID, agent);
		nodeChanged(nodeID, ExecutableInstanceNodeProperty.PERFORMING_AGENT);
	}

	@Override
	public URI[] getAssignedRuntimeManager(int nodeID)
	{
		URI[] ret = assignedRuntimeManagers.get(nodeID);
		// The stored array is cloned, so callers cannot alter it; null means no runtime manager is
		// recorded for the node.
		return null == ret ? null : ret.clone();
	}

	@Override
	public void setAssignedRuntimeManager(int nodeID, URI[] runtimeManager)
	{
		// Null removes the node's entry instead of storing null; the node is flagged in both
		// cases.
		if (null == runtimeManager)
		{
			assignedRuntimeManagers.remove(nodeID);
		}
		else
		{
			assignedRuntimeManagers.put(nodeID, runtimeManager.clone());
		}
		nodeChanged(nodeID, ExecutableInstanceNodeProperty.ASSIGNED_RUNTIME_MANAGER);
	}

	@Override
	public void addNodeLWPInstanceID(int nodeID, UUID lwpInstanceID)
	{
		// Works on the node's current iteration and builds a new list instead of changing the
		// stored one, so the value passes through setNodeLWPInstanceID and gets flagged. An ID
		// already present is not added twice, but the list is still written back and the node
		// flagged.
		int iteration = getNodeIteration(nodeID);
		List<UUID> ids = getNodeLWPInstanceID(nodeID, iteration);
		List<UUID> newIds = null == ids ? new ArrayList<>() : new ArrayList<>(ids);
		if (!newIds.contains(lwpInstanceID))
		{
			newIds.add(lwpInstanceID);
		}
		setNodeLWPInstanceID(nodeID, iteration, newIds);
	}

	@Override
	public void removeNodeLWPInstanceID(int nodeID, UUID lwpInstanceID)
	{
		int iteration = getNodeIteration(nodeID);
		List<UUID> ids = getNodeLWPInstanceID(nodeID, iteration);
		// Nothing is written or flagged when the ID is absent; removing the last ID stores null
		// instead of an empty list.
		if (null != ids && ids.contains(lwpInstanceID))
		{
			List<UUID> newIds = new ArrayList<>(ids);
			newIds.remove(lwpInstanceID);
			setNodeLWPInstanceID(nodeID, iteration, newIds.isEmpty() ? null : newIds);
		}
	}

	@Override
	public void setNodeLWPInstanceID(int nodeID, int iteration, List<UUID> instanceIDs)
	{
		super.setNodeLWPInstanceID(nodeID, iteration, instanceIDs);
		nodeChanged(nodeID, ExecutableInstanceNodeProperty.LWP_INSTANCE_ID);
	}

	@Override
	public URI[] getInstanceStateListener()
	{
		return null == instanceStateListener ? null : instanceStateListener.clone();
	}

	@Override
	public void setInstanceStateListener(URI[] instanceStateListener)
	{
		// The array is cloned on the way in as well as out; INSTANCE_STATE_LISTENER is flagged
		// even for null.
		this.instanceStateListener = null == instanceStateListener ? null : instanceStateListener.clone();
		changedProperties.add(ExecutableInstanceProperty.INSTANCE_STATE_LISTENER);
	}

	@Override
	public List<Enquiry> getCurrentEnquiries(int nodeID)
	{
		List<Enquiry> ret = currentEnquiries.get(nodeID);
		// Never returns null: a node without open enquiries gets a new empty list, and otherwise a
		// copy of the stored list.
		return null == ret ? new ArrayList<>() : new ArrayList<>(ret);
	}

	@Override
	public void addEnquiry(int nodeID, Enquiry enquiry)
	{
		// New enquiries are appended, so each node's list stays oldest first.
		currentEnquiries.computeIfAbsent(nodeID, k -> new ArrayList<>()).add(enquiry);
		nodeChanged(nodeID, ExecutableInstanceNodeProperty.ENQUIRIES);
	}

	/**
	 * Replies the latest open enquiry about the node: it becomes the replied enquiry of the node.
	 *
	 * @throws IllegalStateException if there is no open enquiry
	 */
	@Override
	public void replyEnquiry(int nodeID, String reply, QualifiedAgent replier)
	{
		ArrayList<Enquiry> open = currentEnquiries.get(nodeID);
		if (null == open || open.isEmpty())
		{
			throw new IllegalStateException(String.format("There is no open enquiry about node %d of instance '%s'.",
					nodeID, getID()));
		}
		// The newest open enquiry, at the end of the list, is the one replied. With [a, b] open, b
		// is replied and a stays open.
		Enquiry enquiry = open.remove(open.size() - 1);
		if (open.isEmpty())
		{
			// An emptied list is removed, so the map holds only nodes that still have open
			// enquiries.
			currentEnquiries.remove(nodeID);
		}
		// A new enquiry carrying the reply is stored and replaces any earlier replied enquiry of
		// the node; the open enquiry object is left as it was.
		repliedEnquiries.put(nodeID,
				new DefaultEnquiry(enquiry.getOriginator(), enquiry.getRecipients(), enquiry.getQuestion(), reply, replier));
		nodeChanged(nodeID, ExecutableInstanceNodeProperty.ENQUIRIES);
	}

	@Override
	public Enquiry getRepliedEnquiry(int nodeID)
	{
		return repliedEnquiries.get(nodeID);
	}

	@Override
	public void dropEnquiries(int nodeID)
	{
		// The non-short-circuit |= makes the second removal run even when the first found
		// something. The node is flagged only if at least one map held an entry.
		boolean changed = null != currentEnquiries.remove(nodeID);
		changed |= null != repliedEnquiries.remove(nodeID);
		if (changed)
		{
			nodeChanged(nodeID, ExecutableInstanceNodeProperty.ENQUIRIES);
		}
	}

	/**
	 * Sets the enquiries of the node (used when the instance is restored).
	 */
	void setEnquiries(int nodeID, List<Enquiry> current, Enquiry replied)
	{
		// Replaces both enquiry values of the node in one call. A null or empty list, or a null
		// reply, removes the entry, and the node is flagged even when nothing changed.
		if (null == current || current.isEmpty())
		{
			currentEnquiries.remove(nodeID);
		}
		else
		{
			currentEnquiries.put(nodeID, new ArrayList<>(current));
		}
		if (null == replied)
		{
			repliedEnquiries.remove(nodeID);
		}
		else
		{
			repliedEnquiries.put(nodeID, replied);
		}
		nodeChanged(nodeID, ExecutableInstanceNodeProperty.ENQUIRIES);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue)
	{
		super.setUserAttributeValue(attributeName, attributeValue);
		changedProperties.add(ExecutableInstanceProperty.USER_ATTRIBUTES);
	}

	@Override
	public void removeUserAttributeValue(String name)
	{
		super.removeUserAttributeValue(name);
		changedProperties.add(ExecutableInstanceProperty.USER_ATTRIBUTES);
	}

	@Override
	public void setUserAttributes(Map<String, String> userAttributes)
	{
		super.setUserAttributes(userAttributes);
		changedProperties.add(ExecutableInstanceProperty.USER_ATTRIBUTES);
	}

	@Override
	public void addSupportedPlugin(String extensionPointID, String pluginID, PluginData pluginData)
	{
		super.addSupportedPlugin(extensionPointID, pluginID, pluginData);
		changedProperties.add(ExecutableInstanceProperty.PLUGIN_DATA);
	}

	@Override
	public void removeSupportedPlugin(String pluginID)
	{
		super.removeSupportedPlugin(pluginID);
		changedProperties.add(ExecutableInstanceProperty.PLUGIN_DATA);
	}

	@Override
	public Set<ExecutableInstanceProperty> getChangedProperties()
	{
		// Copies are returned, so later flags or a clear do not alter a set already handed out.
		return EnumSet.copyOf(changedProperties);
	}

	@Override
	public Set<Integer> getChangedNodes()
	{
		// Only nodes with at least one flagged property are keys, because an entry is created on
		// the first flag.
		return new HashSet<>(changedNodeProperties.keySet());
	}

	@Override
	public Set<ExecutableInstanceNodeProperty> getChangedNodeProperties(int nodeID)
	{
		EnumSet<ExecutableInstanceNodeProperty> ret = changedNodeProperties.get(nodeID);
		// Returns null rather than an empty set for a node with no recorded change.
		return null == ret ? null : EnumSet.copyOf(ret);
	}

	@Override
	public void clearChangedProperties()
	{
		changedProperties.clear();
		changedNodeProperties.clear();
	}

	/** Records the change of a node property. */
	private void nodeChanged(int nodeID, ExecutableInstanceNodeProperty property)
	{
		// the super constructor may set values before the fields are initialised
		if (null != changedNodeProperties)
		{
			// The node's set is created on first use, so the node appears in getChangedNodes from
			// its first change until the next clear.
			changedNodeProperties.computeIfAbsent(nodeID, k -> EnumSet.noneOf(ExecutableInstanceNodeProperty.class))
					.add(property);
		}
	}
}
