package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.model.logmanagement.LogEntry;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/**
 * An entry of the work history: a step an agent completed, with the times of its activation and completion.
 */
public class WorkHistoryEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Long id;

	private final UUID instanceLogID;

	private final Integer nodeID;

	private final Integer nodeIteration;

	private final Long activationTime;

	private final Long completionTime;

	private final Long agentID;

	private final Long agentOrgPosID;

	private final String templateName;

	private final String instanceName;

	private final String nodeName;

	private final Boolean supportViewOnly;

	private final URI[] executionManagerURIs;

	/**
	 * Creates an entry.
	 */
	public WorkHistoryEntry(long id, UUID instanceLogID, int nodeID, int nodeIteration, long activationTime,
			long completionTime, long agentID, long agentOrgPosID, String templateName, String instanceName,
			String nodeName, boolean supportViewOnly, URI[] executionManagerURIs)
	{
		// Every numeric field here is boxed from a primitive, so it is never null. With the
		// LogEntry constructor, any of them may be null.
		this.id = Long.valueOf(id);
		this.instanceLogID = instanceLogID;
		this.nodeID = Integer.valueOf(nodeID);
		this.nodeIteration = Integer.valueOf(nodeIteration);
		this.activationTime = Long.valueOf(activationTime);
		this.completionTime = Long.valueOf(completionTime);
		this.agentID = Long.valueOf(agentID);
		this.agentOrgPosID = Long.valueOf(agentOrgPosID);
		this.templateName = templateName;
		this.instanceName = instanceName;
		this.nodeName = nodeName;
		this.supportViewOnly = Boolean.valueOf(supportViewOnly);
		this.executionManagerURIs = null == executionManagerURIs ? null : executionManagerURIs.clone();
	}

	/**
	 * Creates the entry from a log entry of a completed step: an execution history entry of the finishing of a node
	 * (its timestamp is the completion time) which may carry the column <code>activationTime</code>.
	 *
	 * @param entry
	 *            the log entry
	 * @throws URISyntaxException
	 *             if the execution manager URIs cannot be parsed
	 */
	public WorkHistoryEntry(LogEntry entry) throws URISyntaxException
	{
		this.id = Long.valueOf(entry.getID());
		// No column helper exists for UUIDs, so presence and null are checked inline, as in
		// ExecutionHistoryEntry.
		this.instanceLogID = LogEntryColumns.has(entry, "instanceLogID") && !entry.isNull("instanceLogID")
				? entry.getUUID("instanceLogID") : null;
		this.nodeID = LogEntryColumns.integer(entry, "nodeID");
		this.nodeIteration = LogEntryColumns.integer(entry, "iteration");
		// activationTime is not a column of ExecutionHistory.SCHEMA, so it is set only when the
		// log entry carries that extra column; otherwise it stays null.
		this.activationTime = LogEntryColumns.timestamp(entry, "activationTime");
		// An explicit completionTime column wins. Without it, the entry's own timestamp is used,
		// because a finishing entry's timestamp is the completion time. A row with only timestamp
		// 1000 gives completionTime 1000.
		Long completion = LogEntryColumns.timestamp(entry, "completionTime");
		this.completionTime = null != completion ? completion : LogEntryColumns.timestamp(entry, "timestamp");
		this.agentID = LogEntryColumns.longValue(entry, "agentID");
		this.agentOrgPosID = LogEntryColumns.longValue(entry, "agentOrgPositionID");
		this.templateName = LogEntryColumns.string(entry, "templateName");
		this.instanceName = LogEntryColumns.string(entry, "instanceName");
		this.nodeName = LogEntryColumns.string(entry, "nodeName");
		this.supportViewOnly = LogEntryColumns.bool(entry, "supportsViewOnly");
		// A null column gives a null array, and a malformed part throws URISyntaxException out of
		// this constructor.
		this.executionManagerURIs = ExecutionHistoryTools
				.splitExecutionManagerURIs(LogEntryColumns.string(entry, "executionManagerURIs"));
	}

	public Long getId()
	{
		return id;
	}

	public UUID getInstanceLogID()
	{
		return instanceLogID;
	}

	public Integer getNodeID()
	{
		return nodeID;
	}

	public Integer getNodeIteration()
	{
		return nodeIteration;
	}

	/** @return the time the step was activated, {@code null} if unknown */
	public Long getActivationTime()
	{
		return activationTime;
	}

	/** @return the time the step was completed */
	public Long getCompletionTime()
	{
		return completionTime;
	}

	public Long getAgentID()
	{
		return agentID;
	}

	public Long getAgentOrgPosID()
	{
		return agentOrgPosID;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public String getNodeName()
	{
		return nodeName;
	}

	public Boolean getSupportViewOnly()
	{
		return supportViewOnly;
	}

	public URI[] getExecutionManagerURIs()
	{
		return null == executionManagerURIs ? null : executionManagerURIs.clone();
	}

	@Override
	public String toString()
	{
		return String.format("WorkHistoryEntry[%d: %s node %s/%s by %s]", id, instanceLogID, nodeID, nodeIteration,
				agentID);
	}
}
