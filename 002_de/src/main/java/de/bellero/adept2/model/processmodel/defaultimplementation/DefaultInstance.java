package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Default implementation of {@link Instance}. A node whose state has not been set is not
 * activated and in iteration 0.
 */
public class DefaultInstance extends DefaultPluginDataContainer implements Instance {

	private static final long								serialVersionUID	= 1L;

	/** The ID. */
	private UUID											id;

	/** The log ID. */
	private final UUID										logID;

	/** The name. */
	private String											name;

	/** The ID of the base template. */
	private final UUID										baseTemplateID;

	/** The template. */
	private Template										template;

	/** The creation time. */
	private final long										creationTime;

	/** The supervisor agent. */
	private QualifiedAgent									supervisorAgent;

	/** The initiator agent. */
	private QualifiedAgent									initiatorAgent;

	/** The reference to the EBP of the parent instance. */
	private EBPInstanceReference							parentEBPReference;

	/** Whether the instance has been changed. */
	private boolean											modified;

	/** The states of the nodes. */
	private final Map<Integer, NodeState>					nodeStates			= new HashMap<>();

	/** The iterations of the nodes. */
	private final Map<Integer, Integer>						nodeIterations		= new HashMap<>();

	/** The execution modes of the nodes. */
	private final Map<Integer, ExecutionMode>				executionModes		= new HashMap<>();

	/** The agents who performed the nodes. */
	private final Map<Integer, QualifiedAgent>				nodeAgents			= new HashMap<>();

	/** The IDs of the sub-process instances by node and iteration. */
	private final Map<Integer, Map<Integer, List<UUID>>>	lwpInstanceIDs		= new HashMap<>();

	/**
	 * Creates an instance; its ID is the log ID until it is set.
	 * @param template the template of the instance
	 * @param logID the log ID
	 * @param baseTemplateID the ID of the base template
	 * @param creationTime the creation time
	 */
	public DefaultInstance(Template template, UUID logID, UUID baseTemplateID, long creationTime) {
		this.template = template;
		this.logID = logID;
		// getID returns the log ID until setID is called. logID itself is final and keeps the
		// original value after that.
		this.id = logID;
		this.baseTemplateID = baseTemplateID;
		this.creationTime = creationTime;
	}

	@Override
	public UUID getID() {
		return this.id;
	}

	/**
	 * @param id the new ID
	 */
	public void setID(UUID id) {
		this.id = id;
	}

	@Override
	public UUID getLogID() {
		return this.logID;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public UUID getBaseTemplateID() {
		return this.baseTemplateID;
	}

	@Override
	public Template getTemplate() {
		return this.template;
	}

	/**
	 * @param template the new template
	 */
	protected void setTemplate(Template template) {
		this.template = template;
	}

	@Override
	public long getCreationTime() {
		return this.creationTime;
	}

	@Override
	public QualifiedAgent getSupervisorAgent() {
		return this.supervisorAgent;
	}

	/**
	 * @param supervisorAgent the new supervisor agent
	 */
	public void setSupervisorAgent(QualifiedAgent supervisorAgent) {
		this.supervisorAgent = supervisorAgent;
	}

	@Override
	public QualifiedAgent getInitiatorAgent() {
		return this.initiatorAgent;
	}

	/**
	 * @param initiatorAgent the initiator agent
	 */
	public void setInitiatorAgent(QualifiedAgent initiatorAgent) {
		this.initiatorAgent = initiatorAgent;
	}

	@Override
	public EBPInstanceReference getParentEBPReference() {
		return this.parentEBPReference;
	}

	/**
	 * @param parentEBPReference the reference to the EBP of the parent instance or
	 *        <code>null</code>
	 */
	public void setParentEBPReference(EBPInstanceReference parentEBPReference) {
		this.parentEBPReference = parentEBPReference;
	}

	@Override
	public boolean isModified() {
		return this.modified;
	}

	/**
	 * @param modified whether the instance has been changed
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	@Override
	public boolean isStructurallyModified() {
		// Both the flag and a differing template ID are needed. A null template, or a template
		// whose ID equals the base template ID, counts as not structurally modified even when the
		// flag is set.
		return this.modified && this.template != null && !this.template.getID().equals(this.baseTemplateID);
	}

	@Override
	public NodeState getNodeState(int nodeID) {
		NodeState state = this.nodeStates.get(Integer.valueOf(nodeID));
		// An unknown node reads as not activated, and so does a node set to null through
		// setNodeState. Reading never adds an entry.
		return state == null ? NodeState.NS_NOT_ACTIVATED : state;
	}

	/**
	 * @param nodeID the ID of a node
	 * @param state the new state of the node
	 */
	public void setNodeState(int nodeID, NodeState state) {
		this.nodeStates.put(Integer.valueOf(nodeID), state);
	}

	@Override
	public int getNodeIteration(int nodeID) {
		Integer iteration = this.nodeIterations.get(Integer.valueOf(nodeID));
		// A node with no stored iteration is in iteration 0, as the class rule says.
		return iteration == null ? 0 : iteration.intValue();
	}

	/**
	 * @param nodeID the ID of a node
	 * @param iteration the new iteration of the node
	 */
	public void setNodeIteration(int nodeID, int iteration) {
		this.nodeIterations.put(Integer.valueOf(nodeID), Integer.valueOf(iteration));
	}

	@Override
	public ExecutionMode getExecutionMode(int nodeID) {
		return this.executionModes.get(Integer.valueOf(nodeID));
	}

	/**
	 * @param nodeID the ID of a node
	 * @param executionMode the execution mode of the node or <code>null</code>
	 */
	public void setExecutionMode(int nodeID, ExecutionMode executionMode) {
		// Null removes the entry instead of storing it, so the getter returns null again rather
		// than a stale mode.
		if (executionMode == null) {
			this.executionModes.remove(Integer.valueOf(nodeID));
		} else {
			this.executionModes.put(Integer.valueOf(nodeID), executionMode);
		}
	}

	@Override
	public QualifiedAgent getPerformingAgent(int nodeID) {
		return this.nodeAgents.get(Integer.valueOf(nodeID));
	}

	/**
	 * @param nodeID the ID of a node
	 * @param agent the agent who performed the node or <code>null</code>
	 */
	public void setNodeAgent(int nodeID, QualifiedAgent agent) {
		// Null removes the agent, so getPerformingAgent returns null for that node again.
		if (agent == null) {
			this.nodeAgents.remove(Integer.valueOf(nodeID));
		} else {
			this.nodeAgents.put(Integer.valueOf(nodeID), agent);
		}
	}

	@Override
	public List<UUID> getNodeLWPInstanceID(int nodeID) {
		// This uses the node's current iteration, which is 0 for a node never given one.
		return getNodeLWPInstanceID(nodeID, getNodeIteration(nodeID));
	}

	/**
	 * Returns the IDs of the sub-process instances started at a node in an iteration; the list is
	 * the one held by this instance.
	 * @param nodeID the ID of a node
	 * @param iteration an iteration of the node
	 * @return the IDs, empty if no sub-process instance was started
	 * @throws IllegalArgumentException if the template has no node with this ID
	 */
	@Override
	public List<UUID> getNodeLWPInstanceID(int nodeID, int iteration) {
		// The node check runs only when a template is set. Without one, any node ID is accepted
		// and yields an empty list.
		if (this.template != null && this.template.getNode(nodeID) == null) {
			throw new IllegalArgumentException("The template of instance " + this.id + " has no node " + nodeID);
		}
		Map<Integer, List<UUID>> iterations = this.lwpInstanceIDs.get(Integer.valueOf(nodeID));
		List<UUID> ids = iterations == null ? null : iterations.get(Integer.valueOf(iteration));
		// The stored list itself is returned, so caller changes alter this instance. The empty
		// result is the immutable Collections.emptyList().
		return ids == null ? Collections.emptyList() : ids;
	}

	/**
	 * Sets the IDs of the sub-process instances started at a node in an iteration.
	 * @param nodeID the ID of a node
	 * @param iteration an iteration of the node
	 * @param instanceIDs the IDs (copied) or <code>null</code> to remove them
	 */
	public void setNodeLWPInstanceID(int nodeID, int iteration, List<UUID> instanceIDs) {
		// computeIfAbsent runs even on removal, so a null call can leave an empty per-node map
		// behind. Reads still return an empty list.
		Map<Integer, List<UUID>> iterations = this.lwpInstanceIDs.computeIfAbsent(Integer.valueOf(nodeID),
				k -> new HashMap<>());
		if (instanceIDs == null) {
			iterations.remove(Integer.valueOf(iteration));
		} else {
			// The copy keeps later changes to the caller's list out of this instance.
			iterations.put(Integer.valueOf(iteration), new ArrayList<>(instanceIDs));
		}
	}

	@Override
	public String toString() {
		// The name is null until setName, so this prints "null" followed by the ID in brackets.
		return this.name + " (" + this.id + ")";
	}
}
