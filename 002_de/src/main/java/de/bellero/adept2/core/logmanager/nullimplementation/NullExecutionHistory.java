/*
 * Stands in for the execution history when no log storage is in use: reads and counts throw
 * UnsupportedOperationException, while getWriteAccess hands out a writer whose methods do nothing.
 * Name and schema are still answered, so code that only inspects or writes history keeps working,
 * and only code that reads history back fails at runtime.
 */
package de.bellero.adept2.core.logmanager.nullimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.DataSourceException;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Carries no fields, so instances are interchangeable and may be created freely, as NullLogManager
 * does on each request.
 */
public class NullExecutionHistory extends AbstractNullLog implements ExecutionHistory
{

    @Override
    public String getName()
    {
        return "ExecutionHistory";
    }

    /**
     * Returns the constant from the ExecutionHistory interface rather than an empty schema, so
     * callers that inspect it still get the interface's schema even though no query against it can
     * succeed.
     */
    @Override
    public Schema getSchema()
    {
        return ExecutionHistory.SCHEMA;
    }

    /**
     * Like the other reads here it throws UnsupportedOperationException, an unchecked exception,
     * whatever the condition, offset or sync flag, so a caller paging through history gets no
     * first page at all.
     */
    @Override
    public List<ExecutionHistoryEntry> readHistory(SessionToken sessiontoken, String condition, long offset, boolean before,
            int max, boolean sync, Locale... locales) throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public List<ExecutionHistoryEntry> readInstanceHistory(SessionToken sessiontoken, UUID instanceID, long offset,
            boolean before, int max, boolean sync, Locale... locales)
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    /**
     * Throws as well rather than returning 0, so a count cannot be mistaken for an instance with
     * an empty history.
     */
    @Override
    public long countInstanceHistoryEntries(SessionToken sessiontoken, UUID instanceID) throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    /**
     * The four readCompletedSteps overloads, single deleted actor or a collection, time range or
     * offset paging, all throw the same way; which overload is chosen changes nothing here.
     */
    @Override
    public List<WorkHistoryEntry> readCompletedSteps(SessionToken sessiontoken, long actorId, long deletedActorId,
            long fromTimestamp, long toTimestamp, int maxResults, boolean fetchAttributes, Locale... preferredLocales)
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public List<WorkHistoryEntry> readCompletedSteps(SessionToken sessiontoken, long actorId, Collection<Long> deletedActorIds,
            long fromTimestamp, long toTimestamp, int maxResults, boolean fetchAttributes, Locale... preferredLocales)
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public List<WorkHistoryEntry> readCompletedSteps(SessionToken sessiontoken, long actorId, long deletedActorId, long offset,
            boolean before, int max, boolean fetchAttributes, Locale... preferredLocales)
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public List<WorkHistoryEntry> readCompletedSteps(SessionToken sessiontoken, long actorId, Collection<Long> deletedActorIds,
            long offset, boolean before, int max, boolean fetchAttributes, Locale... preferredLocales)
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public LogEntrySet readPreviousSteps(SessionToken sessiontoken, UUID instanceID, int nodeID, int iteration)
            throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public LogEntry readInstanceErrorInformation(SessionToken sessiontoken, UUID instanceID) throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    @Override
    public LogEntry readNodeErrorInformation(SessionToken sessiontoken, UUID instanceID, int nodeID, int iteration)
            throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    /**
     * Neither limit is checked; the call throws before maxIterations or maxEntries are used.
     */
    @Override
    public LogEntrySet readAllNodeErrorInformation(SessionToken sessiontoken, UUID instanceID, int maxIterations, int maxEntries)
            throws DataSourceException
    {
        throw new UnsupportedOperationException("not supported in NullLogManager");
    }

    /**
     * Builds a new NullExecutionHistoryWriteAccess per call; that class holds no state, so callers
     * may keep or discard the result, and every write through it is dropped.
     */
    @Override
    public ExecutionHistoryWriteAccess getWriteAccess()
    {
        return new NullExecutionHistoryWriteAccess();
    }

}
