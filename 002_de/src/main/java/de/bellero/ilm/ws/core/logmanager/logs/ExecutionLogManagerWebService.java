/*
 * Publishes the execution history of a LogManager as a root web resource. Each query converts the
 * ILM session token with the sessionmanagement Transformation. Most queries then read their
 * complete result from the service's ExecutionHistory into a list, wrap it in a
 * MemoryBasedCopyingRemoteIterator and pass it to init on one of three owned iterator services:
 * one for execution history entries, one for work history entries and one for error data. Each of
 * these services turns every element into its ILM form. Where it is caught, the service-layer
 * DataSourceException is rewrapped as the ILM DataSourceException.
 */
package de.bellero.ilm.ws.core.logmanager.logs;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.logmanager.logs.ErrorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecLogFilter;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class ExecutionLogManagerWebService extends AbstractRootResourceWebService<LogManager> {

    /**
     * Receives the lists built by readInstanceHistory, readHistory and readPreviousSteps.
     */
    protected final ExecHistEntryRemoteIteratorWebService eheriws;

    /**
     * Receives the lists built by both readCompletedSteps variants.
     */
    protected final WorkHistEntryRemoteIteratorWebService wheriws;

    /**
     * Receives the raw log entries read by readNodeErrorInformation.
     */
    protected final ErrorDataRemoteIteratorWebService edriws;

    public ExecutionLogManagerWebService(LogManager service, ServiceMetaData smd) throws ServiceNotKnownException {
        super(service, smd);
        this.eheriws = new ExecHistEntryRemoteIteratorWebService(this);
        this.wheriws = new WorkHistEntryRemoteIteratorWebService(this);
        this.edriws = new ErrorDataRemoteIteratorWebService(this);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        eheriws.shutdown();
        wheriws.shutdown();
        edriws.shutdown();
    }

    /**
     * Exposes the service whose init built the data returned by the execution history queries, so
     * callers can reach the iterators it holds.
     */
    public ExecHistEntryRemoteIteratorWebService getExecutionHistoryRemoteIteratorWebService() {
        return eheriws;
    }

    public WorkHistEntryRemoteIteratorWebService getWorkHistoryRemoteIteratorWebService() {
        return wheriws;
    }

    public ErrorDataRemoteIteratorWebService getErrorDataRemoteIteratorWebService() {
        return edriws;
    }

    @Valid
    public ExecHistEntryInitialRemoteIteratorData readInstanceHistory(@NotNull @Valid SessionToken session, @NotNull UUID instLogId,
            @Positive @Default("0") Long startEntryId, @Default("true") Boolean newerEntries, @Positive @Default("100") Integer maxEntries,
            @Default("false") Boolean sortAscending, List<String> preferredLocales, @Positive Integer count)
            throws ParameterException, DataSourceException, DataConsistencyException {

        // Null parameters are replaced with the values the @Default annotations declare, so the
        // method behaves the same whether or not a framework applied them; for example, null
        // maxEntries and sortAscending are passed on as 100 and false.
        if (null == startEntryId) {
            startEntryId = 0L;
        }
        if (null == newerEntries) {
            newerEntries = Boolean.TRUE;
        }
        if (null == maxEntries) {
            maxEntries = 100;
        }
        if (null == sortAscending) {
            sortAscending = Boolean.FALSE;
        }

        ExecutionHistory eh = this.getService().getExecutionHistory();
        // Each language tag is parsed with Locale.forLanguageTag into an array of Locale; for
        // example, "de-DE" becomes German (Germany).
        Locale[] locArr = ObjectTools.transformNullSafe(preferredLocales, l -> ArrayTools.transformToArray(l, Locale::forLanguageTag, Locale.class));
        try {
            // The whole result is read into a list here, before any iterator is created.
            List<ExecutionHistoryEntry> list = eh.readInstanceHistory(Transformation.fromIlm(this.getSessionFactory(), session), instLogId,
                    startEntryId, newerEntries, maxEntries, sortAscending, locArr);
            // count goes unchanged to init along with the wrapped list, and the toIlm of eheriws
            // converts the service-side entries.
            return eheriws.init(new MemoryBasedCopyingRemoteIterator(list), count);
        } catch (de.bellero.adept2.util.DataSourceException dse) {
            throw new DataSourceException(dse);
        }
    }

    @Valid
    public ExecHistEntryInitialRemoteIteratorData readHistory(@NotNull @Valid SessionToken session, @NotEmpty List<@Valid ExecLogFilter> disjointFilter,
            @Positive @Default("0") Long startEntryId, @Default("true") Boolean newerEntries, @Positive @Default("100") Integer maxEntries,
            @Default("false") Boolean sortAscending, List<String> preferredLocales, @Positive Integer count)
            throws ParameterException, DataSourceException, DataConsistencyException {

        if (null == startEntryId) {
            startEntryId = 0L;
        }
        if (null == newerEntries) {
            newerEntries = Boolean.TRUE;
        }
        if (null == maxEntries) {
            maxEntries = 100;
        }
        if (null == sortAscending) {
            sortAscending = Boolean.FALSE;
        }

        // The session is converted once because both formatCondition and readHistory need it.
        de.bellero.adept2.base.sessionmanagement.SessionToken jSession = Transformation.fromIlm(this.getSessionFactory(), session);

        ExecutionHistory eh = this.getService().getExecutionHistory();
        Locale[] locArr = ObjectTools.transformNullSafe(preferredLocales, l -> ArrayTools.transformToArray(l, Locale::forLanguageTag, Locale.class));
        // The filter list becomes a pair of a condition string and its serializable arguments, and
        // formatCondition turns both into the single condition string that readHistory takes.
        Pair<String, Serializable[]> filter = de.bellero.ilm.core.logmanager.logs.Transformation.fromIlm(disjointFilter);
        try {
            String formatCondition = eh.formatCondition(jSession, filter.getFirst(), filter.getSecond());
            List<ExecutionHistoryEntry> list = eh.readHistory(jSession, formatCondition, startEntryId, newerEntries, maxEntries, sortAscending, locArr);
            return eheriws.init(new MemoryBasedCopyingRemoteIterator(list), count);
        } catch (de.bellero.adept2.util.DataSourceException dse) {
            throw new DataSourceException(dse);
        }
    }

    @NotNull
    public Long countInstanceHistoryEntries(@NotNull @Valid SessionToken session, @NotNull UUID instLogId) throws ParameterException, DataSourceException {

        ExecutionHistory eh = this.getService().getExecutionHistory();
        try {
            // The service's count is returned directly, with no iterator involved; only the
            // exception is translated.
            return eh.countInstanceHistoryEntries(Transformation.fromIlm(this.getSessionFactory(), session), instLogId);
        } catch (de.bellero.adept2.util.DataSourceException dse) {
            throw new DataSourceException(dse);
        }
    }

    @Valid
    public ExecHistEntryInitialRemoteIteratorData readPreviousSteps(@NotNull @Valid SessionToken session, @NotNull UUID instLogId,
            @NotNull Integer nodeId, @NotNull Integer nodeIteration, @Positive Integer count)
            throws ParameterException, DataSourceException, DataConsistencyException {

        ExecutionHistory eh = this.getService().getExecutionHistory();
        try {
            // The steps come back as a LogEntrySet of raw entries, so each one is converted to
            // ExecutionHistoryEntry here before wrapping.
            LogEntrySet les = eh.readPreviousSteps(Transformation.fromIlm(this.getSessionFactory(), session), instLogId, nodeId, nodeIteration);
            List<ExecutionHistoryEntry> list = new ArrayList<>();
            Iterator<LogEntry> it = les.iterator();
            while (it.hasNext()) {
                LogEntry entry = it.next();
                // An entry whose execution manager URIs fail to parse is dropped and the rest are
                // kept; if five entries include one bad one, the iterator gets four.
                try {
                    list.add(new ExecutionHistoryEntry(entry));
                } catch (URISyntaxException urise) {
                    // The message, which reads the entry's URI string and its ID column, is built
                    // only when WARNING is loggable.
                    if (this.getLogger().isLoggable(Level.WARNING)) {
                        String msg = "Failed to convert the execution manager URIs '%s' of log entry '%s'. Ignoring this log entry and continuing with other log entries.";
                        msg = String.format(msg, entry.getString("executionManagerURIs"),
                                entry.getLong(Column.ID_COLUMN.getName()));
                        this.getLogger().log(Level.WARNING, msg, urise);
                    }
                }
            }
            return eheriws.init(new MemoryBasedCopyingRemoteIterator(list), count);
        } catch (de.bellero.adept2.util.DataSourceException dse) {
            throw new DataSourceException(dse);
        }
    }

    @Valid
    public WorkHistEntryInitialRemoteIteratorData readCompletedStepsTime(@NotNull @Valid SessionToken session, @NotNull Long agentId, List<Long> orgPosIds,
            @NotNull Long fromTimestamp, @NotNull Long toTimestamp, @Positive @Default("100") Integer maxEntries,
            @Default("false") Boolean sortAscending, List<String> preferredLocales, @Positive Integer count)
            throws ParameterException, DataSourceException, DataConsistencyException {

        // Only maxEntries and sortAscending get defaults here; both timestamps are required, and
        // there is no start entry or direction as in readCompletedStepsEntries.
        if (null == maxEntries) {
            maxEntries = 100;
        }
        if (null == sortAscending) {
            sortAscending = Boolean.FALSE;
        }

        ExecutionHistory eh = this.getService().getExecutionHistory();
        Locale[] locArr = ObjectTools.transformNullSafe(preferredLocales, l -> ArrayTools.transformToArray(l, Locale::forLanguageTag, Locale.class));

        // orgPosIds has no @NotNull and is passed to the service as given.
        List<WorkHistoryEntry> list = eh.readCompletedSteps(Transformation.fromIlm(this.getSessionFactory(), session), agentId,
                orgPosIds, fromTimestamp, toTimestamp, maxEntries, sortAscending, locArr);
        return wheriws.init(new MemoryBasedCopyingRemoteIterator(list), count);
    }

    @Valid
    public WorkHistEntryInitialRemoteIteratorData readCompletedStepsEntries(@NotNull @Valid SessionToken session, @NotNull Long agentId, List<Long> orgPosIds,
            @Positive @Default("0") Long startEntryId, @Default("true") Boolean newerEntries, @Positive @Default("100") Integer maxEntries,
            @Default("false") Boolean sortAscending, List<String> preferredLocales, @Positive Integer count)
            throws ParameterException, DataSourceException, DataConsistencyException {

        // These are the same defaults as readInstanceHistory; this overload of readCompletedSteps
        // selects entries by start id and direction instead of by timestamps.
        if (null == startEntryId) {
            startEntryId = 0L;
        }
        if (null == newerEntries) {
            newerEntries = Boolean.TRUE;
        }
        if (null == maxEntries) {
            maxEntries = 100;
        }
        if (null == sortAscending) {
            sortAscending = Boolean.FALSE;
        }

        ExecutionHistory eh = this.getService().getExecutionHistory();
        Locale[] locArr = ObjectTools.transformNullSafe(preferredLocales, l -> ArrayTools.transformToArray(l, Locale::forLanguageTag, Locale.class));
        List<WorkHistoryEntry> list = eh.readCompletedSteps(Transformation.fromIlm(this.getSessionFactory(), session), agentId,
                orgPosIds, startEntryId, newerEntries, maxEntries, sortAscending, locArr);
        return wheriws.init(new MemoryBasedCopyingRemoteIterator(list), count);
    }

    @Valid
    public ErrorData readInstanceErrorInformation(@NotNull @Valid SessionToken session, @NotNull UUID instLogId) throws ParameterException, DataSourceException {

        ExecutionHistory eh = this.getService().getExecutionHistory();
        try {
            // A single error entry is read for the instance, so no iterator is used; it is
            // converted directly with the logs Transformation.toIlm, which is written fully
            // qualified because the session Transformation is imported.
            LogEntry le = eh.readInstanceErrorInformation(Transformation.fromIlm(this.getSessionFactory(), session), instLogId);
            return ObjectTools.transformNullSafe(le, de.bellero.ilm.core.logmanager.logs.Transformation::toIlm);
        } catch (de.bellero.adept2.util.DataSourceException dse) {
            throw new DataSourceException(dse);
        }
    }

    @Valid
    public ErrorDataInitialRemoteIteratorData readNodeErrorInformation(@NotNull @Valid SessionToken session, @NotNull UUID instLogId, @NotNull Integer nodeId,
            @NotNull Integer nodeIteration, @Positive Integer count) throws ParameterException, DataSourceException, DataConsistencyException {

        ExecutionHistory eh = this.getService().getExecutionHistory();
        try {
            // The entries are copied from the set into a list so they can be wrapped like the
            // other queries; they stay raw LogEntry objects, and edriws converts each one to
            // ErrorData with its toIlm.
            LogEntrySet les = eh.readAllNodeErrorInformation(Transformation.fromIlm(this.getSessionFactory(), session), instLogId, nodeId, nodeIteration);

            List<LogEntry> list = new ArrayList<>();
            Iterator<LogEntry> it = les.iterator();
            while (it.hasNext()) {
                list.add(it.next());
            }
            return edriws.init(new MemoryBasedCopyingRemoteIterator(list), count);
        } catch (de.bellero.adept2.util.DataSourceException dse) {
            throw new DataSourceException(dse);
        }
    }
}
