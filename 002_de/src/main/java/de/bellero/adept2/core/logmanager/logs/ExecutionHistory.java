package de.bellero.adept2.core.logmanager.logs;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.Log;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.DataType;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.DataSourceException;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The execution history: the log of the state changes of instances and their nodes.
 */
public interface ExecutionHistory extends Log
{
	/**
	 * The state changes recorded in the execution history; the code is stored.
	 */
	public enum StateChange
	{
		/**
		 * The codes are what the stateChange column stores, so a constant's code must never change
		 * or be given to another constant once entries exist. Instance changes use 0 to 5 and the
		 * others start at 10.
		 */
		INSTANCE_STARTED((byte) 0),
		INSTANCE_SUSPENDED((byte) 1),
		INSTANCE_RESUMED((byte) 2),
		INSTANCE_FINISHED((byte) 3),
		INSTANCE_FAILED((byte) 4),
		INSTANCE_CHANGED((byte) 5),
		NODE_ACTIVATED((byte) 10),
		NODE_SELECTED((byte) 11),
		NODE_DESELECTED((byte) 12),
		NODE_STARTED((byte) 13),
		NODE_SUSPENDED((byte) 14),
		NODE_RESUMED((byte) 15),
		NODE_RESET_SOFT((byte) 16),
		NODE_RESET_TO((byte) 17),
		NODE_RESET_HARD((byte) 18),
		NODE_SKIPPED((byte) 19),
		NODE_FINISHED((byte) 20),
		NODE_FAILED((byte) 21),
		NODE_SUPPRESSED((byte) 22),
		NODE_PROMOTED((byte) 23),
		DATA_FLUSHED((byte) 24);

		/** the code used for storing the value */
		private final byte code;

		private StateChange(byte code)
		{
			this.code = code;
		}

		/** @return the code used for storing the value */
		public byte getCode()
		{
			return code;
		}

		/**
		 * @param code a stored code
		 * @return the state change with the code, null if there is none
		 */
		public static StateChange valueOf(byte code)
		{
			// This is a linear scan that returns the first constant with the code, so codes must
			// stay unique. values() builds a new array on each call.
			for (StateChange v : values())
			{
				if (v.code == code)
				{
					return v;
				}
			}
			// An unknown code, e.g. 6 to 9 or a negative byte, gives null rather than an
			// exception, so callers must handle null.
			return null;
		}
	}

	/** the schema of the execution history */
	public static final Schema SCHEMA = new Schema(
			new Column("timestamp", DataType.TIMESTAMP),
			new Column("clientTimestamp", DataType.LONG),
			new Column("instanceLogID", DataType.UUID),
			new Column("nodeID", DataType.INTEGER),
			new Column("iteration", DataType.INTEGER),
			new Column("stateChange", DataType.BYTE),
			new Column("agentID", DataType.LONG),
			new Column("agentOrgPositionID", DataType.LONG),
			new Column("nodeName", DataType.STRING, 254),
			new Column("instanceName", DataType.STRING, 1000),
			new Column("templateName", DataType.STRING, 254),
			new Column("supportsViewOnly", DataType.BOOLEAN),
			new Column("executionManagerURIs", DataType.STRING, 1000),
			new Column("arbitraryString", DataType.STRING, 1000),
			new Column("error", new Schema(
					new Column("code", DataType.LONG),
					new Column("state", DataType.STRING, 254),
					new Column("message", DataType.STRING, 4000))),
			new Column("l10n", new Schema(
					new Column("locale", DataType.STRING, 15),
					new Column("nodeName", DataType.STRING, 254),
					new Column("instanceName", DataType.STRING, 1000),
					new Column("templateName", DataType.STRING, 254))));

	/**
	 * Reads the history of an instance.
	 *
	 * @param startEntryID the entry to start at
	 * @param newerEntries whether to read the entries from it on (else up to it)
	 * @param maxEntries the maximum number of entries
	 * @param sortAscending whether to sort ascending
	 */
	public List<ExecutionHistoryEntry> readInstanceHistory(SessionToken session, UUID instanceLogID, long startEntryID,
			boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales)
			throws DataSourceException;

	/** Reads the entries matching the where clause (see {@link #readInstanceHistory}). */
	public List<ExecutionHistoryEntry> readHistory(SessionToken session, String whereClause, long startEntryId,
			boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales)
			throws DataSourceException;

	/**
	 * The count covers only the entries of the given instance log ID.
	 */
	public long countInstanceHistoryEntries(SessionToken session, UUID instanceLogID) throws DataSourceException;

	/** @return the steps finished before the given node iteration finished */
	public LogEntrySet readPreviousSteps(SessionToken session, UUID instanceLogID, int nodeID, int iteration)
			throws DataSourceException;

	/** @return the steps the agent finished in the period */
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, long orgPositionID,
			long fromTimestamp, long toTimestamp, int maxEntries, boolean sortAscending, Locale... preferredLocales);

	/**
	 * This is like the overload taking one org position, but it matches entries for any of the
	 * given positions.
	 */
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, Collection<Long> orgPositionIDs,
			long fromTimestamp, long toTimestamp, int maxEntries, boolean sortAscending, Locale... preferredLocales);

	/** @return the steps the agent finished, from the entry on or up to it */
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, long orgPositionID,
			long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales);

	/**
	 * This is like the overload taking one org position, but it reads from the start entry for any
	 * of the given positions.
	 */
	public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, Collection<Long> orgPositionIDs,
			long startEntryID, boolean newerEntries, int maxEntries, boolean sortAscending, Locale... preferredLocales);

	/** @return the error of the failed instance, or null */
	public LogEntry readInstanceErrorInformation(SessionToken session, UUID instanceLogID) throws DataSourceException;

	/** @return the error of the failed node iteration, or null */
	public LogEntry readNodeErrorInformation(SessionToken session, UUID instanceLogID, int nodeID, int nodeIteration)
			throws DataSourceException;

	/** @return the errors of the failed node */
	public LogEntrySet readAllNodeErrorInformation(SessionToken session, UUID instanceLogID, int nodeID, int iteration)
			throws DataSourceException;

	/** @return the write access */
	public ExecutionHistoryWriteAccess getWriteAccess();
}
