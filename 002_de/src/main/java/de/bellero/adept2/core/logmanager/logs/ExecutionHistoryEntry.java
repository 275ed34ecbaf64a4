/*
 * Holds one row of the execution history as an immutable, serializable value. It is built either
 * from explicit values or from a LogEntry read under ExecutionHistory.SCHEMA. The LogEntry
 * constructor reads each column through LogEntryColumns, so a column that is missing from the
 * entry's schema or holds null becomes a null field instead of an exception. The URI array is
 * cloned both when it is stored and when it is read, so no caller shares the stored array.
 */
package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.UUID;

/**
 * An entry of the execution history: a state change of an instance or of one of its nodes.
 */
public class ExecutionHistoryEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Long id;

	private final Long timestamp;

	private final UUID instanceLogID;

	private final Integer nodeID;

	private final Integer nodeIteration;

	private final StateChange stateChange;

	private final Long agentID;

	private final Long agentOrgPosID;

	private final Long clientDelay;

	private final String arbitraryString;

	private final String templateName;

	private final String instanceName;

	private final String nodeName;

	private final Boolean supportViewOnly;

	private final Long errorCode;

	private final String errorState;

	private final String errorMessage;

	/**
	 * Null stays null; otherwise this holds a private copy, made in each constructor and again in
	 * the getter.
	 */
	private final URI[] executionManagerURIs;

	/**
	 * Creates an entry.
	 */
	public ExecutionHistoryEntry(long id, long timestamp, UUID instanceLogID, Integer nodeID, Integer nodeIteration,
			StateChange stateChange, Long agentID, Long agentOrgPosID, Long clientDelay, String arbitraryString,
			String templateName, String instanceName, String nodeName, Boolean supportViewOnly, Long errorCode,
			String errorState, String errorMessage, URI[] executionManagerURIs)
	{
		// Here id and timestamp are primitives and so are never null, whereas the LogEntry
		// constructor can leave timestamp null.
		this.id = Long.valueOf(id);
		this.timestamp = Long.valueOf(timestamp);
		this.instanceLogID = instanceLogID;
		this.nodeID = nodeID;
		this.nodeIteration = nodeIteration;
		this.stateChange = stateChange;
		this.agentID = agentID;
		this.agentOrgPosID = agentOrgPosID;
		this.clientDelay = clientDelay;
		this.arbitraryString = arbitraryString;
		this.templateName = templateName;
		this.instanceName = instanceName;
		this.nodeName = nodeName;
		this.supportViewOnly = supportViewOnly;
		this.errorCode = errorCode;
		this.errorState = errorState;
		this.errorMessage = errorMessage;
		// The clone keeps later writes to the caller's array from reaching this entry.
		this.executionManagerURIs = null == executionManagerURIs ? null : executionManagerURIs.clone();
	}

	/**
	 * Creates the entry from a log entry of the execution history (schema {@link ExecutionHistory#SCHEMA}).
	 *
	 * @param entry
	 *            the log entry
	 * @throws URISyntaxException
	 *             if the execution manager URIs cannot be parsed
	 */
	public ExecutionHistoryEntry(LogEntry entry) throws URISyntaxException
	{
		this.id = Long.valueOf(entry.getID());
		// Converts the SQL Timestamp to milliseconds, or null if the column is absent or null.
		this.timestamp = LogEntryColumns.timestamp(entry, "timestamp");
		// Applies the same absent-or-null rule as LogEntryColumns, but inline, because
		// LogEntryColumns has no UUID reader.
		this.instanceLogID = LogEntryColumns.has(entry, "instanceLogID") && !entry.isNull("instanceLogID")
				? entry.getUUID("instanceLogID") : null;
		this.nodeID = LogEntryColumns.integer(entry, "nodeID");
		this.nodeIteration = LogEntryColumns.integer(entry, "iteration");
		// StateChange.valueOf(byte) returns null for a code that no constant carries (for example
		// 6 or 9), so this field can be null even when the column holds a value.
		this.stateChange = LogEntryColumns.has(entry, "stateChange") && !entry.isNull("stateChange")
				? StateChange.valueOf(entry.getByte("stateChange")) : null;
		this.agentID = LogEntryColumns.longValue(entry, "agentID");
		this.agentOrgPosID = LogEntryColumns.longValue(entry, "agentOrgPositionID");
		// The clientDelay field is filled from the column clientTimestamp.
		this.clientDelay = LogEntryColumns.longValue(entry, "clientTimestamp");
		this.arbitraryString = LogEntryColumns.string(entry, "arbitraryString");
		this.templateName = LogEntryColumns.string(entry, "templateName");
		this.instanceName = LogEntryColumns.string(entry, "instanceName");
		this.nodeName = LogEntryColumns.string(entry, "nodeName");
		this.supportViewOnly = LogEntryColumns.bool(entry, "supportsViewOnly");
		// Splits the column on "::" and skips empty parts, so "a::::b" gives two URIs. A null
		// column gives null, and an unparsable part throws URISyntaxException out of this
		// constructor.
		this.executionManagerURIs = ExecutionHistoryTools
				.splitExecutionManagerURIs(LogEntryColumns.string(entry, "executionManagerURIs"));

		// All three stay null when the error column is absent or null, or its set is null or
		// empty.
		Long code = null;
		String state = null;
		String message = null;
		if (LogEntryColumns.has(entry, "error") && !entry.isNull("error"))
		{
			LogEntrySet error = entry.getEntrySet("error");
			Iterator<LogEntry> it = null == error ? null : error.iterator();
			if (null != it && it.hasNext())
			{
				// Only the first row of the error set is read; any further rows are ignored.
				LogEntry e = it.next();
				code = LogEntryColumns.longValue(e, "code");
				state = LogEntryColumns.string(e, "state");
				message = LogEntryColumns.string(e, "message");
			}
		}
		this.errorCode = code;
		this.errorState = state;
		this.errorMessage = message;
	}

	public Long getId()
	{
		return id;
	}

	/** @return the time of the state change (milliseconds since 1970) */
	public Long getTimestamp()
	{
		return timestamp;
	}

	public UUID getInstanceLogID()
	{
		return instanceLogID;
	}

	/** @return the node, {@code null} for a state change of the instance */
	public Integer getNodeID()
	{
		return nodeID;
	}

	public Integer getNodeIteration()
	{
		return nodeIteration;
	}

	public StateChange getStateChange()
	{
		return stateChange;
	}

	public Long getAgentID()
	{
		return agentID;
	}

	public Long getAgentOrgPosID()
	{
		return agentOrgPosID;
	}

	/** @return the delay of the client reporting the change, {@code null} if unknown */
	public Long getClientDelay()
	{
		return clientDelay;
	}

	/** @return the additional information of the change, e.g. a savepoint or a previous state */
	public String getArbitraryString()
	{
		return arbitraryString;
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

	/** @return the error code of a failure, {@code null} if none */
	public Long getErrorCode()
	{
		return errorCode;
	}

	public String getErrorState()
	{
		return errorState;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public URI[] getExecutionManagerURIs()
	{
		// Returns a fresh copy on each call, so changing the result does not alter this entry.
		return null == executionManagerURIs ? null : executionManagerURIs.clone();
	}

	@Override
	public String toString()
	{
		// If timestamp is null, %d prints "null" instead of failing.
		return String.format("ExecutionHistoryEntry[%d: %s %s node %s/%s at %d]", id, instanceLogID, stateChange,
				nodeID, nodeIteration, timestamp);
	}
}
