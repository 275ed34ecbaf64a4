/*
 * Stores and queries the execution history of process instances as rows of the ExecutionHistory
 * log table, with optional error rows and per-locale name rows in sub-tables joined by refId. The
 * read methods build SQL by hand or go through the inherited read, count and delete helpers. Each
 * public read is wrapped in sessionActive and sessionFinished on the log manager. Writing happens
 * through the object returned by getWriteAccess, where every log call builds one entry, fills the
 * timestamp, instance, node, agent and name columns through shared helpers, and writes it.
 * getMBean exposes a management bean only when the constructor flag allows it.
 */
package de.bellero.adept2.core.logmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryMXBean;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryTools;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LocaleTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This is the default implementation of an execution history.</p>
 */
public class DefaultExecutionHistory extends AbstractDefaultLog implements ExecutionHistory, MBeanProvider {

  /**
   * The Logger.
   */
  protected final Logger        logger;

  /**
   * When false, getMBean returns null instead of creating a management bean.
   */
  protected final boolean enableMxBean;

  /**
   * Creates a new execution history.
   *
   * @param logManager
   *          the log manager
   * 
   */
  public DefaultExecutionHistory(DefaultLogManager logManager, boolean enableMxBean) {
    // Registers this log under the table name "ExecutionHistory"; the SQL built below uses the
    // same table name as a literal.
    super(logManager, "ExecutionHistory", SCHEMA);
    // Obtained from the log manager rather than created directly, so all log output of this class
    // goes through the manager's logging setup.
    this.logger = logManager.getClassSpecificJulLogger(getClass());
    this.enableMxBean = enableMxBean;
  }


  /**
   * Restricts the generic history query to one instance by turning the placeholder
   * "{c:instanceLogID}" into a condition with formatCondition. All paging and locale arguments are
   * passed through unchanged to readHistory.
   */
  @Override
  public List<ExecutionHistoryEntry> readInstanceHistory(SessionToken session, UUID instanceLogID, long startEntryID, boolean newerEntries, int maxEntries,
      boolean sortAscending, Locale... preferredLocales) throws DataSourceException {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(instanceLogID, "instanceLogID");
    ArgChecks.notNegative(maxEntries, "maxEntries");

    // The "{c:...}" form is a column placeholder that formatCondition resolves together with the
    // value instanceLogID.
    String where = String.format("{c:%s}", "instanceLogID");
    where = formatCondition(session, where, instanceLogID);
    return readHistory(session, where, startEntryID, newerEntries, maxEntries, sortAscending, preferredLocales);
  }


  /**
   * Pages through history entries starting at startEntryId, in either direction, and returns at
   * most maxEntries entries. An inner query filters the base table and adds the error columns. An
   * outer query then chooses localised names from one joined l10n row per locale in the fallback
   * sequence. The SQL order follows newerEntries, so the row limit keeps the entries nearest the
   * start ID. The list is reversed afterwards when the requested sort order differs from that
   * direction.
   */
  @Override
  public List<ExecutionHistoryEntry> readHistory(SessionToken session, String whereClause, long startEntryId, boolean newerEntries, int maxEntries,
      boolean sortAscending, Locale... preferredLocales) throws DataSourceException {
    ArgChecks.notNull(session, "session");
    ArgChecks.nullOrNotEmpty(whereClause, "whereClause");
    ArgChecks.notNegative(maxEntries, "maxEntries");

    // Marks the session as busy for the whole read; the outer finally below always ends it, even
    // when the query fails.
    getLogManager().sessionActive(session);
    try {
      // Complex SQL query required to get locale related versions of the texts
      StringBuilder sql = new StringBuilder();

      // The outer query works on the derived table "eh", the inner query reads the base table as
      // "hist", and "err" is the joined error row.
      final String exHistAlias = "eh";
      final String innerExHistAlias = "hist";
      final String errAlias = "err";

      sql.append("SELECT ").append(exHistAlias).append(".");
      sql.append("id").append(", ");
      sql.append(exHistAlias).append(".").append("timestamp").append(", ");
      sql.append(exHistAlias).append(".").append("instanceLogID").append(", ");
      sql.append(exHistAlias).append(".").append("nodeID").append(", ");
      sql.append(exHistAlias).append(".").append("iteration").append(", ");
      sql.append(exHistAlias).append(".").append("stateChange").append(", ");
      sql.append(exHistAlias).append(".").append("agentID").append(", ");
      sql.append(exHistAlias).append(".").append("agentOrgPositionID").append(", ");
      sql.append(exHistAlias).append(".").append("clientTimestamp").append(", ");
      sql.append(exHistAlias).append(".").append("arbitraryString").append(", ");
      sql.append(exHistAlias).append(".").append("supportsViewOnly").append(", ");
      sql.append(exHistAlias).append(".").append("executionManagerURIs").append(", ");
      sql.append(exHistAlias).append(".").append("code").append(", ");
      sql.append(exHistAlias).append(".").append("state").append(", ");
      sql.append(exHistAlias).append(".").append("message");

      // An empty fallback sequence means no l10n tables are joined and the plain names of the main
      // table are selected.
      List<Locale> fallbackSequence = LocaleTools.getFallbackSequence(preferredLocales);
      if (!fallbackSequence.isEmpty()) {
        // Each name column becomes COALESCE over the locale joins in fallback order, with the main
        // table value last. With two locales this gives "COALESCE(loc1.templateName,
        // loc2.templateName, eh.templateName) AS templateName", so the first locale that has a
        // non-null name wins.
        String[] l10nColumnNames = { "templateName", "instanceName", "nodeName" };
        for (String colName : l10nColumnNames) {
          sql.append(", COALESCE(");
          for (int i = 0; i < fallbackSequence.size(); i++) {
            if (i > 0) {
              sql.append(", ");
            }
            sql.append("loc").append(i + 1).append(".").append(colName);
          }
          sql.append(", ").append(exHistAlias).append(".").append(colName);
          sql.append(") AS ").append(colName);
        }
      } else {
        // Without locales the same three names are selected under their own column names, so the
        // result set reading below works for both branches.
        sql.append(", ").append(exHistAlias).append(".");
        sql.append("templateName").append(", ");
        sql.append(exHistAlias).append(".").append("instanceName").append(", ");
        sql.append(exHistAlias).append(".").append("nodeName");
      }

      // The inner query applies the ID range and the caller's condition before the locale joins,
      // which keeps the l10n joins limited to the rows that are actually wanted.
      sql.append(" FROM (SELECT ").append(innerExHistAlias).append(".");
      sql.append("id").append(", ");
      sql.append(innerExHistAlias).append(".").append("timestamp").append(", ");
      sql.append(innerExHistAlias).append(".").append("instanceLogID").append(", ");
      sql.append(innerExHistAlias).append(".").append("nodeID").append(", ");
      sql.append(innerExHistAlias).append(".").append("iteration").append(", ");
      sql.append(innerExHistAlias).append(".").append("stateChange").append(", ");
      sql.append(innerExHistAlias).append(".").append("agentID").append(", ");
      sql.append(innerExHistAlias).append(".").append("agentOrgPositionID").append(", ");
      sql.append(innerExHistAlias).append(".").append("clientTimestamp").append(", ");
      sql.append(innerExHistAlias).append(".").append("arbitraryString").append(", ");
      sql.append(innerExHistAlias).append(".").append("nodeName").append(", ");
      sql.append(innerExHistAlias).append(".").append("instanceName").append(", ");
      sql.append(innerExHistAlias).append(".").append("templateName").append(", ");
      sql.append(innerExHistAlias).append(".").append("supportsViewOnly").append(", ");
      sql.append(innerExHistAlias).append(".").append("executionManagerURIs").append(", ");
      sql.append(errAlias).append(".").append("code").append(", ");
      sql.append(errAlias).append(".").append("state").append(", ");
      sql.append(errAlias).append(".").append("message");

      sql.append(" FROM ExecutionHistory ").append(innerExHistAlias);
      // A LEFT JOIN keeps entries that have no error row; for those the code, state and message
      // columns come back as SQL NULL.
      sql.append(" LEFT JOIN ExecutionHistory_error ").append(errAlias);
      sql.append(" ON ").append(innerExHistAlias).append(".id = ");
      sql.append(errAlias).append(".refId");
      // The start entry itself is included in both directions, because the comparisons are >= and
      // <=.
      sql.append(" WHERE ").append(innerExHistAlias).append(".id ");
      if (newerEntries) {
        sql.append(">= ").append(startEntryId);
      } else {
        sql.append("<= ").append(startEntryId);
      }
      // The caller's condition is wrapped in parentheses so that any OR inside it cannot escape
      // the AND with the ID range.
      if (whereClause != null) {
        sql.append(" AND (").append(whereClause).append(")");
      }
      sql.append(") ").append(exHistAlias);

      // One LEFT JOIN per fallback locale, named loc1, loc2 and so on, matching the aliases used
      // in the COALESCE expressions above. The locale is written into the SQL as the text of
      // Locale.toString().
      for (int i = 0; i < fallbackSequence.size(); i++) {
        Locale l = fallbackSequence.get(i);
        String locAlias = "loc" + (i + 1);
        sql.append(" LEFT JOIN ExecutionHistory_l10n ").append(locAlias);
        sql.append(" ON ").append(exHistAlias).append(".id = ");
        sql.append(locAlias).append(".refId AND ");
        sql.append(locAlias).append(".").append("locale");
        sql.append(" = '").append(l).append("'");
      }
      // Older entries are read in descending order so the row limit returns the entries just below
      // the start ID and not the oldest ones in the table.
      sql.append(" ORDER BY ").append(exHistAlias).append(".id ");
      if (newerEntries) {
        sql.append("ASC");
      } else {
        sql.append("DESC");
      }

      ResultSet rs = null;
      try {
        // maxEntries is handed to localQuery as the row limit; the list capacity below uses the
        // same value, which the argument check keeps non-negative.
        rs = localQuery(session, sql.toString(), maxEntries);
        List<ExecutionHistoryEntry> entries = new ArrayList<>(maxEntries);
        Calendar utcCalendar = JDBCTools.createUTCCalendar();
        while (rs.next()) {
          long id = rs.getLong("id");
          long timestamp = rs.getTimestamp("timestamp", utcCalendar).getTime();
          UUID instanceLogId = UUID.fromString(rs.getString("instanceLogID"));
          // getInt returns 0 for SQL NULL, so wasNull is checked after each numeric read to tell a
          // real 0 from a missing value. The same pattern is used for the iteration, agent, client
          // timestamp, view-only and error code columns.
          Integer nodeID = rs.getInt("nodeID");
          if (rs.wasNull())
            nodeID = null;
          Integer nodeIteration = rs.getInt("iteration");
          if (rs.wasNull())
            nodeIteration = null;
          // The stored byte code is mapped back to the StateChange constant that the write methods
          // stored through getCode.
          StateChange stateChange = StateChange.valueOf(rs.getByte("stateChange"));
          Long agentID = rs.getLong("agentID");
          if (rs.wasNull())
            agentID = null;
          Long agentOrgPosID = rs.getLong("agentOrgPositionID");
          if (rs.wasNull())
            agentOrgPosID = null;
          Long clientDelay = rs.getLong("clientTimestamp");
          if (rs.wasNull())
            clientDelay = null;
          String arbitraryString = SQLTools.getString(rs, "arbitraryString", null);
          String templateName = SQLTools.getString(rs, "templateName", null);
          String instanceName = SQLTools.getString(rs, "instanceName", null);
          String nodeName = SQLTools.getString(rs, "nodeName", null);
          Boolean supportsViewOnly = rs.getBoolean("supportsViewOnly");
          if (rs.wasNull()) {
            supportsViewOnly = null;
          }
          Long errorCode = rs.getLong("code");
          if (rs.wasNull()) {
            errorCode = null;
          }
          String errorState = SQLTools.getString(rs, "state", null);
          String errorMessage = SQLTools.getString(rs, "message", null);
          String exManString = SQLTools.getString(rs, "executionManagerURIs", null);
          URI[] executionManagerURIs = null;
          // A value that cannot be parsed is logged and leaves the URIs null, so one bad row does
          // not make the whole read fail.
          if (exManString != null) {
            try {
              executionManagerURIs = ExecutionHistoryTools.splitExecutionManagerURIs(exManString);
            } catch (URISyntaxException ex) {
              String msg = "The execution manager URIs of execution history entry %d could not be parsed.";
              msg = String.format(msg, id);
              logger.log(Level.SEVERE, msg, ex);
            }
          }

          ExecutionHistoryEntry entry = new ExecutionHistoryEntry(id, timestamp, instanceLogId, nodeID, nodeIteration, stateChange, agentID, agentOrgPosID,
              clientDelay, arbitraryString, templateName, instanceName, nodeName, supportsViewOnly, errorCode, errorState, errorMessage, executionManagerURIs);

          entries.add(entry);
        }
        // The result set is closed as soon as it has been read, and the returned value is stored
        // back in rs before the finally block's quiet close runs.
        rs = JDBCTools.close(rs);
        // Reverses the list when the SQL direction differs from the requested order. Example:
        // start ID 100, newerEntries false, sortAscending true and maxEntries 3 give rows 100, 99,
        // 98 from the query, and the caller receives 98, 99, 100.
        if (newerEntries != sortAscending)
          Collections.reverse(entries);
        return entries;
      } catch (SQLException ex) {
        String msg = "Could not retrieve the requested instance history.";
        // SQL failures reach the caller as DataSourceException, with the SQLException as the
        // cause.
        throw new DataSourceException(msg, ex);
      } finally {
        JDBCTools.closeQuietly(rs);
      }
    } finally {
      getLogManager().sessionFinished(session);
    }
  }


  /**
   * Counts all history rows of one instance with the same instance condition that
   * readInstanceHistory uses, inside the same session bracketing.
   */
  @Override
  public long countInstanceHistoryEntries(SessionToken session, UUID instanceLogID) throws DataSourceException {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(instanceLogID, "instanceLogID");

    getLogManager().sessionActive(session);
    try {
      String where = String.format("{c:%s}", "instanceLogID");
      where = formatCondition(session, where, instanceLogID);
      return count(session, where);
    } finally {
      getLogManager().sessionFinished(session);
    }
  }


  /**
   * Works in two steps. It first finds the entry at which the given node iteration finished. It
   * then reads every NODE_FINISHED entry of the same instance that has a smaller ID, newest first.
   * Returns null when that node iteration has no finished entry.
   */
  @Override
  public LogEntrySet readPreviousSteps(SessionToken session, UUID instanceLogID, int nodeID, int iteration) throws DataSourceException {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(instanceLogID, "instanceLogID");

    getLogManager().sessionActive(session);
    try {
      // Get the ID of the entry at which the node finished
      String where = "{c:%s} AND {c:%s} AND {c:%s} AND {c:%s}";
      where = String.format(where, "instanceLogID", "nodeID", "iteration", "stateChange");
      where = formatCondition(session, where, instanceLogID, nodeID, iteration, ExecutionHistory.StateChange.NODE_FINISHED.getCode());

      // The ID DESC ordering puts the latest matching finish first, and that is the entry used
      // when several match.
      LogEntrySet result = read(session, where, "id DESC", 0, "instanceLogID");
      LogEntrySet.Cursor cursor = result.getCursor();
      if (!cursor.nextEntry()) {
        return null;
      }
      // More than one finish for the same node and iteration is only logged; the method continues
      // with the newest one.
      if (result.getEntryCount() > 1) {
        String msg = String.format("Only one log entry is expected here, but %s entries are available!", result.getEntryCount());
        logger.warning(msg);
      }
      // The entry ID, not the timestamp, is the cutoff, so entries with equal timestamps are still
      // ordered by insertion.
      long entryId = cursor.getID();

      // Read all steps of the instance that finished before that entry
      where = "{c:instanceLogID} AND {c:stateChange} AND {c:id <}";
      where = formatCondition(session, where, instanceLogID, ExecutionHistory.StateChange.NODE_FINISHED.getCode(), entryId);
      // "{c:id <}" compares the ID column against entryId, so only steps finished strictly before
      // the node's own finish are returned.
      return read(session, where, "id DESC", 0, getColNames(true, "l10n"));

    } finally {
      getLogManager().sessionFinished(session);
    }
  }


  /**
   * Wraps the single org position in a one-element list and delegates to the collection-based
   * time-range variant.
   */
  @Override
  public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, long orgPositionID, long fromTimestamp, long toTimestamp, int maxEntries,
      boolean sortAscending, Locale... preferredLocales) {
    return readCompletedSteps(session, agentID, Arrays.<Long>asList(orgPositionID), fromTimestamp, toTimestamp, maxEntries, sortAscending, preferredLocales);
  }


  /**
   * Time-range variant: passes null for the start entry and direction, which makes the private
   * method filter by timestamps.
   */
  @Override
  public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, Collection<Long> orgPositionIDs, long fromTimestamp, long toTimestamp,
      int maxEntries, boolean sortAscending, Locale... preferredLocales) {
    return readCompletedSteps(session, agentID, orgPositionIDs, null, null, fromTimestamp, toTimestamp, maxEntries, sortAscending, preferredLocales);
  }


  /**
   * Wraps the single org position in a list and delegates to the collection-based entry-ID
   * variant.
   */
  @Override
  public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, long orgPositionID, long startEntryID, boolean newerEntries,
      int maxEntries, boolean sortAscending, Locale... preferredLocales) {
    return readCompletedSteps(session, agentID, Arrays.<Long>asList(orgPositionID), startEntryID, newerEntries, maxEntries, sortAscending, preferredLocales);
  }


  /**
   * Entry-ID variant: passes null timestamps, which makes the private method filter by entry ID.
   */
  @Override
  public List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, Collection<Long> orgPositionIDs, long startEntryID, boolean newerEntries,
      int maxEntries, boolean sortAscending, Locale... preferredLocales) {
    return readCompletedSteps(session, agentID, orgPositionIDs, startEntryID, newerEntries, null, null, maxEntries, sortAscending, preferredLocales);
  }


  /**
   * Shared implementation for both paging modes. When startEntryID is null it filters by the time
   * range; otherwise it filters by entry ID in the direction of newerEntries. The public overloads
   * always set either the ID and direction pair or both timestamps, which the unboxing below
   * relies on. Each completed step is a NODE_FINISHED entry of the agent, returned with its
   * activation time.
   */
  private List<WorkHistoryEntry> readCompletedSteps(SessionToken session, long agentID, Collection<Long> orgPositionIDs, Long startEntryID,
      Boolean newerEntries, Long fromTimestamp, Long toTimestamp, int maxEntries, boolean sortAscending, Locale... preferredLocales) {
    ArgChecks.notNull(session, "session");
    // A null collection is allowed and means no org position filter; a non-null one must not
    // contain null elements.
    if (null != orgPositionIDs) {
      ArgChecks.noNulls(orgPositionIDs, "orgPositionIDs");
    }

    getLogManager().sessionActive(session);
    try {
      List<Locale> fallbackSequence = LocaleTools.getFallbackSequence(preferredLocales);

      StringBuilder sql = new StringBuilder();

      // activationTime comes from the grouped subquery "a"; all other columns come from eh3, the
      // finished entry itself.
      sql.append("SELECT eh3.id, eh3.instanceLogID, eh3.nodeID, eh3.iteration, ");
      sql.append("a.activationTime, eh3.timestamp AS completionTime, eh3.agentID, ");
      sql.append("eh3.agentOrgPositionID, eh3.supportsViewOnly, eh3.executionManagerURIs");

      if (!fallbackSequence.isEmpty()) {
        String[] l10nColumnNames = { "templateName", "instanceName", "nodeName" };
        for (String colName : l10nColumnNames) {
          sql.append(", COALESCE(");
          for (int i = 0; i < fallbackSequence.size(); i++) {
            if (i > 0) {
              sql.append(", ");
            }
            sql.append("loc").append(i + 1).append(".").append(colName);
          }
          sql.append(", eh3.").append(colName).append(") AS ").append(colName);
        }
      } else {
        sql.append(", eh3.templateName, eh3.instanceName, eh3.nodeName");
      }

      sql.append(" FROM (");

      // Self-join: every finish row eh1 is paired with all NODE_ACTIVATED rows eh2 of the same
      // instance, node and iteration. MIN then takes the earliest activation as the step's
      // activation time. A finish that has no activation row is dropped by the inner join.
      sql.append("SELECT eh1.id, MIN(eh2.timestamp) AS activationTime");
      sql.append(" FROM ExecutionHistory eh1 JOIN ExecutionHistory eh2 ON ");
      sql.append("eh1.instanceLogID = eh2.instanceLogID AND eh1.nodeID = ");
      sql.append("eh2.nodeID AND eh1.iteration = eh2.iteration");

      // The state change codes are written into the SQL as numbers, the same byte codes that the
      // write methods store.
      sql.append(" WHERE eh1.stateChange = ").append(StateChange.NODE_FINISHED.getCode());
      sql.append(" AND eh2.stateChange = ").append(StateChange.NODE_ACTIVATED.getCode());

      // Entry-ID paging includes the start entry in both directions, as readHistory does.
      if (startEntryID != null) {
        sql.append(" AND eh1.id");
        if (newerEntries) {
          sql.append(" >= ");
        } else {
          sql.append(" <= ");
        }
        sql.append(startEntryID);
      } else {
        // A reversed range is accepted and normalised. Example: from 2000 and to 1000 become from
        // 1000 and to 2000, so the inclusive range still matches entries between the two.
        if (fromTimestamp > toTimestamp) {
          // Swap parameters
          long temp = fromTimestamp;
          fromTimestamp = toTimestamp;
          toTimestamp = temp;
        }

        // The bounds are written as JDBC timestamp escape literals ({ts '...'}), which the driver
        // converts into its own SQL date syntax; both bounds are inclusive.
        sql.append(" AND eh1.timestamp >= {ts '");
        sql.append(JDBCTools.toString(JDBCTools.trim(new Timestamp(fromTimestamp))));
        sql.append("'} AND eh1.timestamp <= {ts '");
        sql.append(JDBCTools.toString(JDBCTools.trim(new Timestamp(toTimestamp))));
        sql.append("'}");
      }

      // Only steps finished by this agent are selected; the agent ID in each returned entry is
      // this argument, not a value read from the row.
      sql.append(" AND eh1.agentID = ").append(agentID);

      // Org positions are combined with OR. Example: IDs 3 and 7 give " AND
      // (eh1.agentOrgPositionID = 3 OR eh1.agentOrgPositionID = 7)". An empty collection adds no
      // condition at all.
      if (orgPositionIDs != null && orgPositionIDs.size() > 0) {
        sql.append(" AND (");
        boolean first = true;
        for (long orgPosID : orgPositionIDs) {
          if (first)
            first = false;
          else
            sql.append(" OR ");
          sql.append("eh1.agentOrgPositionID = ").append(orgPosID);
        }
        sql.append(")");
      }

      // Grouping by the finish row's columns yields exactly one row per finished entry, carrying
      // its earliest activation.
      sql.append(" GROUP BY eh1.id, eh1.timestamp, eh1.instanceLogID, ");
      sql.append("eh1.nodeID, eh1.iteration) a");

      // Joining back on the ID fetches the name and URI columns of the finished entry that are not
      // part of the grouped result.
      sql.append(" JOIN ExecutionHistory eh3 ON a.id = eh3.id");

      for (int i = 0; i < fallbackSequence.size(); i++) {
        Locale l = fallbackSequence.get(i);
        String locAlias = "loc" + (i + 1);
        sql.append(" LEFT JOIN ExecutionHistory_l10n ").append(locAlias);
        sql.append(" ON eh3.id = ").append(locAlias).append(".refId AND ");
        sql.append(locAlias).append(".locale = '").append(l).append("'");
      }

      sql.append(" ORDER BY eh3.id ");
      // Entry-ID paging orders by its direction so the row limit keeps the entries nearest the
      // start; time-range queries have no direction and use sortAscending directly.
      if ((newerEntries != null) ? newerEntries : sortAscending) {
        sql.append("ASC");
      } else {
        sql.append("DESC");
      }

      ResultSet rs = null;
      try {
        // maxEntries is the row limit for the query and the initial capacity of the list.
        rs = localQuery(session, sql.toString(), maxEntries);
        List<WorkHistoryEntry> entries = new ArrayList<>(maxEntries);
        Calendar utcCalendar = JDBCTools.createUTCCalendar();
        while (rs.next()) {
          long id = rs.getLong("id");
          UUID instanceLogID = UUID.fromString(rs.getString("instanceLogID"));
          // These columns are read as primitives without wasNull checks, because the join
          // conditions above only match rows that have node, iteration and activation values.
          int nodeID = rs.getInt("nodeID");
          int nodeIteration = rs.getInt("iteration");
          long activationTime = rs.getTimestamp("activationTime", utcCalendar).getTime();
          long completionTime = rs.getTimestamp("completionTime", utcCalendar).getTime();
          long agentOrgPosID = rs.getLong("agentOrgPositionID");
          String templateName = rs.getString("templateName");
          String instanceName = rs.getString("instanceName");
          String nodeName = rs.getString("nodeName");
          boolean supportsViewOnly = rs.getBoolean("supportsViewOnly");
          String exManString = rs.getString("executionManagerURIs");

          URI[] executionManagerURIs;
          try {
            // Failing URI parsing is logged and leaves the URIs null for this entry only; the
            // remaining rows are still read.
            executionManagerURIs = ExecutionHistoryTools.splitExecutionManagerURIs(exManString);
          } catch (URISyntaxException ex) {
            executionManagerURIs = null;
            String msg = "The execution manager URIs of execution history entry %d could not be parsed.";
            msg = String.format(msg, id);
            logger.log(Level.SEVERE, msg, ex);
          }

          WorkHistoryEntry entry = new WorkHistoryEntry(id, instanceLogID, nodeID, nodeIteration, activationTime, completionTime, agentID, agentOrgPosID,
              templateName, instanceName, nodeName, supportsViewOnly, executionManagerURIs);

          entries.add(entry);
        }
        rs = JDBCTools.close(rs);
        // Reversing only applies in entry-ID mode; in time-range mode the SQL order already is
        // sortAscending.
        if (newerEntries != null && newerEntries != sortAscending) {
          Collections.reverse(entries);
        }
        return entries;
      } catch (SQLException ex) {
        String msg = "Could not retrieve the requested completed steps.";
        // This method declares no checked exceptions, so SQL failures are wrapped in
        // InternalServiceException instead of DataSourceException.
        throw new InternalServiceException(msg, ex);
      } finally {
        JDBCTools.closeQuietly(rs);
      }
    } finally {
      getLogManager().sessionFinished(session);
    }
  }


  /**
   * Looks up the INSTANCE_FAILED entry of an instance and returns its error sub-entry, or null
   * when the instance has no such entry.
   */
  @Override
  public LogEntry readInstanceErrorInformation(SessionToken session, UUID instanceLogID) throws DataSourceException {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(instanceLogID, "instanceLogID");

    getLogManager().sessionActive(session);
    try {
      String where = "{c:%s} AND {c:%s}";
      where = String.format(where, "instanceLogID", "stateChange");
      where = formatCondition(session, where, instanceLogID, ExecutionHistory.StateChange.INSTANCE_FAILED.getCode());

      // Only the "error" sub-column is requested, together with no ordering and a limit argument
      // of 0.
      LogEntrySet result = read(session, where, null, 0, "error");
      LogEntrySet.Cursor cursor = result.getCursor();
      // getCursor(0) positions directly on the first error row of the first failure entry.
      return !cursor.nextEntry() ? null : cursor.getEntrySet("error").getCursor(0);
    } finally {
      getLogManager().sessionFinished(session);
    }
  }


  /**
   * Returns the error of the most recent NODE_FAILED entry of one node iteration, or null when
   * there is none or when it has no error row.
   */
  @Override
  public LogEntry readNodeErrorInformation(SessionToken session, UUID instanceLogID, int nodeID, int nodeIteration) throws DataSourceException {
    ArgChecks.notNull(session, "session");

    getLogManager().sessionActive(session);
    try {
      LogEntry ret = null;

      String where = "{c:%s} AND {c:%s} AND {c:%s} AND {c:%s}";
      where = String.format(where, "instanceLogID", "nodeID", "iteration", "stateChange");
      where = formatCondition(session, where, instanceLogID, nodeID, nodeIteration, ExecutionHistory.StateChange.NODE_FAILED.getCode());

      // "id DESC" with limit 1 selects only the latest failure of that iteration.
      LogEntrySet result = read(session, where, "id DESC", 1, "error");
      LogEntrySet.Cursor cursor = result.getCursor();
      // Both cursors have to advance: first to the failure entry, then to the first row of its
      // error sub-set.
      if (cursor.nextEntry()) {
        cursor = cursor.getEntrySet("error").getCursor();
        if (cursor.nextEntry()) {
          ret = cursor;
        }
      }

      return ret;
    } finally {
      getLogManager().sessionFinished(session);
    }
  }


  /**
   * Returns every NODE_FAILED entry of one node iteration with its error sub-set, newest first.
   */
  @Override
  public LogEntrySet readAllNodeErrorInformation(SessionToken session, UUID instanceLogId, int nodeId, int iteration) throws DataSourceException {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(instanceLogId, "instanceLogId");

    getLogManager().sessionActive(session);
    try {
      String where = "{c:%s} AND {c:%s} AND {c:%s} AND {c:%s}";
      where = String.format(where, "instanceLogID", "nodeID", "iteration", "stateChange");
      where = formatCondition(session, where, instanceLogId, nodeId, iteration, ExecutionHistory.StateChange.NODE_FAILED.getCode());
      // Integer.MAX_VALUE is passed as the limit so that all failures are returned.
      return read(session, where, "id DESC", Integer.MAX_VALUE, "error");
    } finally {
      getLogManager().sessionFinished(session);
    }
  }

  /**
   * Each call returns a new writer object; it has no state of its own and reaches the schema,
   * write and delete helpers and the log manager of this history. Every log method builds a fresh
   * one-entry set from the schema, so entries are never shared between calls.
   */
  @Override
  public ExecutionHistoryWriteAccess getWriteAccess() {
    return new ExecutionHistoryWriteAccess() {
      // Cuts over-long text so that it fits exactly: the first length minus 3 characters plus
      // "...". Example: length 10 and a 15-character text "abcdefghijklmno" give "abcdefg...".
      // Null and short texts are returned unchanged.
      protected String stripString(String s, int length) {
        if (s != null && s.length() > length) {
          StringBuilder stripped = new StringBuilder(s);
          stripped.delete(length - 3, s.length());
          stripped.append("...");
          s = stripped.toString();
        }
        return s;
      }

      // Instance events leave the node and iteration columns unset and record the agent of the
      // calling session.
      @Override
      public void logInstanceStarted(SessionToken session, long timestamp, Instance instance) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_STARTED, session);
        write(session, entry);
      }


      @Override
      public void logInstanceSuspended(SessionToken session, long timestamp, Instance instance) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_SUSPENDED, session);
        write(session, entry);
      }


      @Override
      public void logInstanceResumed(SessionToken session, long timestamp, Instance instance) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_RESUMED, session);
        write(session, entry);
      }


      @Override
      public void logInstanceFinished(SessionToken session, long timestamp, Instance instance) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_FINISHED, session);
        write(session, entry);
      }


      @Override
      public void logInstanceFailed(SessionToken session, long timestamp, Instance instance, long errorCode, String errorState, String errorMessage)
          throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_FAILED, session);
        fillErrorColumn(entry, errorCode, errorState, errorMessage);
        write(session, entry);
      }


      @Override
      public void logInstanceChanged(SessionToken session, long timestamp, Instance instance) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonInstanceColumns(entry, timestamp, instance, StateChange.INSTANCE_CHANGED, session);
        write(session, entry);
      }


      // Shared by all instance-level events. The agent comes from the session token, not from a
      // node, so the caller's identity is checked here and may raise an access control exception.
      private void fillCommonInstanceColumns(LogEntry entry, long timestamp, Instance instance, StateChange stateChange, SessionToken session) {
        entry.setTimestamp("timestamp", new Timestamp(timestamp));
        entry.setUUID("instanceLogID", instance.getLogID());
        entry.setByte("stateChange", stateChange.getCode());
        fillAgentColumns(entry, getAgentFromSession(session));
      }


      // Activation entries never name an agent: the performing agent set by fillCommonNodeColumns
      // is overwritten with nulls right afterwards.
      @Override
      public void logNodeActivated(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, iteration, StateChange.NODE_ACTIVATED);
        // Must come after fillCommonNodeColumns, because that method sets agent columns from the
        // instance that this call clears again.
        fillAgentColumns(entry, null);
        write(session, entry);
      }


      @Override
      public void logNodeSelected(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, iteration, StateChange.NODE_SELECTED);
        write(session, entry);
      }


      @Override
      public void logNodeDeselected(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, iteration, StateChange.NODE_DESELECTED);
        write(session, entry);
      }


      // Start entries also store the template, instance and node names, including the localised
      // variants, like finish entries do.
      @Override
      public void logNodeStarted(SessionToken session, long timestamp, Instance instance, int nodeID, Map<String, String> nodeName, int iteration)
          throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, iteration, StateChange.NODE_STARTED);
        // Writes the unlocalised names into the main row and attaches an l10n sub-set when any
        // locale is known.
        fillNameColumns(entry, instance, nodeName);
        write(session, entry);
      }


      @Override
      public void logNodeSuspended(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, int iteration)
          throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, clientDelay, instance, nodeID, iteration, StateChange.NODE_SUSPENDED);
        write(session, entry);
      }


      @Override
      public void logNodeResumed(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, iteration, StateChange.NODE_RESUMED);
        write(session, entry);
      }


      // Soft reset, reset-to and hard reset share _logNodeReset; a soft reset stores no savepoint
      // and a hard reset has no client delay.
      @Override
      public void logNodeResetSoft(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, int iteration)
          throws DataSourceException {
        _logNodeReset(session, timestamp, clientDelay, instance, nodeID, iteration, StateChange.NODE_RESET_SOFT, null);
      }


      @Override
      public void logNodeResetTo(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeId, int iteration, String savepoint)
          throws DataSourceException {
        _logNodeReset(session, timestamp, clientDelay, instance, nodeId, iteration, StateChange.NODE_RESET_TO, savepoint);
      }


      @Override
      public void logNodeResetHard(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration, String savepoint)
          throws DataSourceException {
        _logNodeReset(session, timestamp, null, instance, nodeID, iteration, StateChange.NODE_RESET_HARD, savepoint);
      }


      // Reset entries record the agent of the session that triggered the reset and not the node's
      // performing agent.
      private void _logNodeReset(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, int iteration, StateChange state,
          String savepoint) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, clientDelay, instance, nodeID, iteration, state);
        // Overwrites the agent columns that fillCommonNodeColumns took from
        // instance.getPerformingAgent.
        fillAgentColumns(entry, getAgentFromSession(session));
        // The savepoint is kept in the general-purpose arbitraryString column; without one that
        // column is left unset.
        if (savepoint != null) {
          entry.setString("arbitraryString", savepoint);
        }
        write(session, entry);
      }


      @Override
      public void logNodeSkipped(SessionToken session, long timestamp, Instance instance, int nodeID, int iteration) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, null, instance, nodeID, iteration, StateChange.NODE_SKIPPED);
        write(session, entry);
      }


      // Finish entries are the rows that readCompletedSteps and readPreviousSteps select. Besides
      // the names they store the view-only flag of the node's activity and the execution manager
      // URIs as one joined string.
      @Override
      public void logNodeFinished(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, Map<String, String> nodeName,
          int iteration, @Deprecated URI[] executionManagerURIs) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, clientDelay, instance, nodeID, iteration, StateChange.NODE_FINISHED);
        fillNameColumns(entry, instance, nodeName);
        // Only an Activity can report view-only support; any other executable business process is
        // recorded as false.
        ExecutableBusinessProcess ebp = instance.getTemplate().getNode(nodeID).getExecutableBusinessProcess();
        if (ebp instanceof Activity) {
          Activity activity = (Activity) ebp;
          entry.setBoolean("supportsViewOnly", activity.supportsViewOnly());
        } else {
          entry.setBoolean("supportsViewOnly", false);
        }
        // The joined URI text is cut to the column's size hint with stripString, so a long list
        // ends in "..." instead of being rejected.
        int maxLength = getSchema().getColumn("executionManagerURIs").getSizeHint();
        StringBuilder urisString = new StringBuilder();
        boolean first = true;
        // URIs are joined with "::". Example: two URIs a and b give "a::b", which is the text that
        // ExecutionHistoryTools.splitExecutionManagerURIs parses when reading.
        for (URI uri : executionManagerURIs) {
          if (first) {
            first = false;
          } else {
            urisString.append("::");
          }
          urisString.append(uri.toString());
        }
        // A cut string can end in a broken URI, which the read side then reports as a parse error.
        entry.setString("executionManagerURIs", stripString(urisString.toString(), maxLength));
        write(session, entry);
      }


      @Override
      public void logNodeFailed(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeID, int iteration, long errorCode,
          String errorState, String errorMessage) throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, clientDelay, instance, nodeID, iteration, StateChange.NODE_FAILED);
        fillErrorColumn(entry, errorCode, errorState, errorMessage);
        write(session, entry);
      }


      // Suppress and promote entries store the node state as its enum name in arbitraryString.
      @Override
      public void logNodeSuppressed(SessionToken session, long timestamp, Instance instance, int nodeId, int iteration, ProcessConstants.NodeState prevState)
          throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, null, instance, nodeId, iteration, StateChange.NODE_SUPPRESSED);
        // name() returns the constant's exact identifier, so the text can be mapped back to the
        // constant with NodeState.valueOf.
        entry.setString("arbitraryString", prevState.name());
        write(session, entry);
      }


      @Override
      public void logNodePromoted(SessionToken session, long timestamp, Instance instance, int nodeId, int iteration, ProcessConstants.NodeState promState)
          throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, null, instance, nodeId, iteration, StateChange.NODE_PROMOTED);
        entry.setString("arbitraryString", promState.name());
        write(session, entry);
      }


      // Records a DATA_FLUSHED entry for a node iteration, with the savepoint name in
      // arbitraryString.
      @Override
      public void logSavepointFlushed(SessionToken session, long timestamp, Long clientDelay, Instance instance, int nodeId, int iteration, String savepoint)
          throws DataSourceException {
        LogEntry entry = new DefaultLogEntrySet(getSchema()).appendEntry();
        fillCommonNodeColumns(entry, timestamp, clientDelay, instance, nodeId, iteration, StateChange.DATA_FLUSHED);
        entry.setString("arbitraryString", savepoint);
        write(session, entry);
      }


      // Removes every history row of the instance through the inherited delete helper with the
      // same instance condition that the readers use.
      @Override
      public void archiveInstance(SessionToken session, UUID instanceLogID) throws DataSourceException {
        String cond = String.format("{c:%s}", "instanceLogID");
        cond = formatCondition(session, cond, instanceLogID);
        delete(session, cond);
      }


      // Reads the top-level agent from the session through the log manager's session factory and
      // turns an integrity failure into ServiceAccessControlException, so callers see an access
      // error.
      private QualifiedAgent getAgentFromSession(SessionToken session) {
        try {
          return getLogManager().getSessionFactory().checkAndGetTopLevelAgent(session);
        } catch (SecurityTokenIntegrityException ex) {
          String msg = "Failed to verify the security token providing the agent. The user is not authenticated properly at the corresponding security manager.";
          throw new ServiceAccessControlException(msg, ex);
        }
      }


      // Fills the columns shared by all node events; agent columns come from the performing agent
      // of the node, which some callers then overwrite.
      private void fillCommonNodeColumns(LogEntry entry, long timestamp, Long clientDelay, Instance instance, int nodeID, int iteration, StateChange stateChange) {
        entry.setTimestamp("timestamp", new Timestamp(timestamp));
        // The client delay is stored in the clientTimestamp column; null is written as an explicit
        // NULL, which readHistory turns back into null through wasNull.
        if (clientDelay != null) {
          entry.setLong("clientTimestamp", clientDelay);
        } else {
          entry.setNull("clientTimestamp");
        }
        entry.setUUID("instanceLogID", instance.getLogID());
        entry.setInteger("nodeID", nodeID);
        entry.setInteger("iteration", iteration);
        entry.setByte("stateChange", stateChange.getCode());
        // A null performing agent leaves both agent columns NULL.
        fillAgentColumns(entry, instance.getPerformingAgent(nodeID));
      }


      // Agent ID and org position are always set or cleared together, so a row never has one
      // without the other.
      private void fillAgentColumns(LogEntry entry, QualifiedAgent agent) {
        if (agent != null) {
          entry.setLong("agentID", agent.getAgentID());
          entry.setLong("agentOrgPositionID", agent.getOrgPositionID());
        } else {
          entry.setNull("agentID");
          entry.setNull("agentOrgPositionID");
        }
      }


      // Writes the unlocalised names into the main row, then one l10n sub-entry per known locale.
      // The locales come from "Name.<locale>" keys in the ProcessLocalisation plugin data of the
      // template and of the instance, and from the keys of the node name map. A name missing for a
      // locale stays null in that sub-entry, and readHistory's COALESCE then falls back to the
      // next locale.
      private void fillNameColumns(LogEntry entry, Instance instance, Map<String, String> nodeNames) {
        // The node name fallback name is the one that is needed for compatibility.
        // It does not have a locale and is stored in the main table.
        fillNameColumns(entry, instance.getTemplate().getName(), instance.getName(), nodeNames.get(null));

        Map<String, String> templatePluginData;
        // Missing plugin data is replaced by an empty map, so the loops below need no null checks.
        PluginData locPd = instance.getTemplate().getPluginData("ProcessLocalisation");
        if (null != locPd) {
          templatePluginData = locPd.getPluginData();
        } else {
          templatePluginData = Collections.emptyMap();
        }
        Map<String, String> instancePluginData;
        locPd = instance.getPluginData("ProcessLocalisation");
        if (null != locPd) {
          instancePluginData = locPd.getPluginData();
        } else {
          instancePluginData = Collections.emptyMap();
        }
        // Retrieve names for all available localisations, using nulls for any
        // names that are not available (no fallbacks)
        Set<String> locales = new HashSet<>();
        // Only keys starting with "Name." count. Example: "Name.de_DE" loses its five-character
        // prefix and is parsed from "de_DE"; keys that do not parse are ignored.
        for (String key : templatePluginData.keySet()) {
          if (key.startsWith("Name.")) {
            // Parsed locales are stored through Locale.toString, so locale texts from the template
            // and the instance end up in one form in the set.
            Locale locale = LocaleTools.parseLocaleString(key.substring(5));
            if (null != locale) {
              locales.add(locale.toString());
            }
          }
        }
        for (String key : instancePluginData.keySet()) {
          if (key.startsWith("Name.")) {
            Locale locale = LocaleTools.parseLocaleString(key.substring(5));
            if (null != locale) {
              locales.add(locale.toString());
            }
          }
        }
        // Node name keys are added as they are, without parsing.
        locales.addAll(nodeNames.keySet());
        // The null key stands for the unlocalised node name already written to the main row, so it
        // must not become an l10n entry.
        locales.remove(null);
        if (locales.size() > 0) {
          // Write localised names to exec history
          Column l10nColumn = getSchema().getColumn("l10n");
          // The sub-set uses the l10n column's sub-schema; readHistory joins these rows as
          // ExecutionHistory_l10n by refId and locale.
          DefaultLogEntrySet l10n = new DefaultLogEntrySet(l10nColumn.getSubSchema());
          for (String locale : locales) {
            String templateName = templatePluginData.get("Name." + locale);
            String instanceName = instancePluginData.get("Name." + locale);
            String nodeName = nodeNames.get(locale);
            LogEntry localeEntry = l10n.appendEntry();
            localeEntry.setString("locale", locale);
            fillNameColumns(localeEntry, templateName, instanceName, nodeName);
          }
          entry.setEntrySet("l10n", l10n);
        }
      }


      // Each name is cut to the size hint of its own column in the main schema; this also applies
      // to the l10n sub-entries, which use the same column names.
      private void fillNameColumns(LogEntry entry, String templateName, String instanceName, String nodeName) {
        int maxLength = getSchema().getColumn("nodeName").getSizeHint();
        entry.setString("nodeName", stripString(nodeName, maxLength));
        maxLength = getSchema().getColumn("instanceName").getSizeHint();
        entry.setString("instanceName", stripString(instanceName, maxLength));
        maxLength = getSchema().getColumn("templateName").getSizeHint();
        entry.setString("templateName", stripString(templateName, maxLength));
      }


      // Attaches a one-row "error" sub-set that readHistory later reads through its LEFT JOIN on
      // ExecutionHistory_error.
      private void fillErrorColumn(LogEntry entry, long errorCode, String errorState, String errorMessage) {
        Column errCol = getSchema().getColumn("error");

        // Fill in error
        DefaultLogEntrySet error = new DefaultLogEntrySet(errCol.getSubSchema());
        // The error code is stored as given; only the state and message texts are cut to the size
        // hints of the error sub-schema.
        LogEntry errorEntry = error.appendEntry();
        errorEntry.setLong("code", errorCode);

        int maxLength = errCol.getSubSchema().getColumn("state").getSizeHint();
        errorEntry.setString("state", stripString(errorState, maxLength));
        maxLength = errCol.getSubSchema().getColumn("message").getSizeHint();
        errorEntry.setString("message", stripString(errorMessage, maxLength));

        entry.setEntrySet("error", error);
      }
    };
  }


  /**
   * Returns null when the bean is disabled; otherwise each call creates a new bean that is bound
   * to the log manager's data source.
   */
  @Override
  public ExecutionHistoryMXBean getMBean() {
    ExecutionHistoryMXBean ret = null;
    if(enableMxBean) {
      ret = new DefaultExecutionHistoryMXBean(getLogManager().getDataSource(), getLogManager());
    }
    return ret;
  }
}
