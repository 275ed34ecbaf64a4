package de.bellero.adept2.core.logmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.Log;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.DataType;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Default implementation of {@link Log} storing log entries in database tables
 * of the data source of the log manager.
 * 
 */
public abstract class AbstractDefaultLog implements Log
{
  /**
   * <p>
   * Creates a new {@link AbstractDefaultLog} object.
   * </p>
   * 
   * @param logManager
   *          The {@link DefaultLogManager} (mustn't be <code>null</code>)
   * @param logName
   *          The name of the new log (mustn't be blank) 
   * @param logSchema
   *          The schema of the new log (mustn't be <code>null</code>)
   */
  protected AbstractDefaultLog(DefaultLogManager logManager, String logName, Schema logSchema)
  {
    // All three values are required, and the name must not be blank, because the name doubles as
    // the table name in every SQL statement built here.
    ArgChecks.notNull(logManager, "logManager");
    ArgChecks.notBlank(logName, "logName");
    ArgChecks.notNull(logSchema, "logSchema");

    this.logManager = logManager;
    this.name = logName;
    this.schema = logSchema;
  }

  /**
   * <p>
   * Returns the value of the <code>logManager</code> attribute.
   * </p>
   * 
   * @return The value of the <code>logManager</code> attribute
   */
  protected DefaultLogManager getLogManager()
  {
    return logManager;
  }

  /**
   * <p>
   * Returns the data source the log manager is using.
   * </p>
   * 
   * @return The data source of the log manager (not <code>null</code>)
   */
  private JDBCDataSource getDataSource()
  {
    return (getLogManager().getDataSource());
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public Schema getSchema()
  {
    return schema;
  }

  /**
   * Returns the names of all columns in the log schema.
   * Names can be excluded.
   * 
   * @param includeId
   *          Indicates if it is required to include the 'id' column.
   * @param excludes
   *          Columns to exclude
   * @return The column names.
   */
  protected String[] getColNames(boolean includeId, String... excludes)
  {
    Column[] cols = getSchema().getColumns();
    // The array is sized on the assumption that every exclude names exactly one schema column. For
    // example, 5 columns, 2 excludes and includeId give 4 names, with the id column first.
    int length = cols.length - excludes.length;
    if (includeId)
      length += 1;

    String[] ret = new String[length];

    length = 0;
    if (includeId)
      ret[length++] = Column.ID_COLUMN.getName();

    for (int i = 0; cols.length > i; i++)
    {
      String colName = cols[i].getName();

      for (String excl : excludes)
      {
        if (colName.equals(excl))
        {
          // A null name marks the column as excluded for the check below.
          colName = null;
          break;
        }
      }
      if (null != colName)
      {
        ret[length++] = colName;
      }
    }

    return (ret);
  }

  /**
   * <p>
   * Writes the given log entry (including its nested entries) to this log.
   * </p>
   * 
   * @param session
   *          The session token
   * @param logEntry
   *          The log entry to write (mustn't be <code>null</code>)
   * @throws DataSourceException
   *           Thrown in order to indicate that a problem with the database
   *           occurred
   */
  protected void write(SessionToken session, LogEntry logEntry)
      throws DataSourceException
  {
    ArgChecks.notNull(logEntry, "logEntrySet");
    // The entry must use exactly this log's schema, because the insert columns are taken from the
    // entry's schema but written to this log's tables.
    if (!logEntry.getSchema().equals(getSchema()))
    {
      throw new RuntimeException("schemas don't match");
    }

    // Every path that passes sessionActive reaches sessionFinished in the outer finally block.
    // sessionActive itself is outside the try, so if it throws, sessionFinished is not called.
    logManager.sessionActive(session);

    try
    {
      ExtendedConnection con = null;
      try
      {
        con = getDataSource()
            .getConnection(false);

        // Top-level entries have no parent table. The parent id -1 is then ignored and no refId is
        // written.
        write(con, null, -1L, getName(), logEntry);

        con = JDBCTools.close(con);
      }
      catch (SQLException ex)
      {
        String msg = "The log entry could not be written!";
        throw new DataSourceException(msg, ex);
      }
      finally
      {
        // Closing quietly releases the connection on error paths without hiding the original
        // exception.
        JDBCTools.closeQuietly(con);
      }
    }
    finally
    {
      logManager.sessionFinished(session);
    }
  }

  /**
   * <p>
   * Inserts a set of database entries for a log entry into the database.
   * </p>
   * 
   * @param con
   *          The database connection to use (mustn't be <code>null</code>)
   * @param parentTableName
   *          The name of the parent table. This is <code>null</code> for primary log entries.
   * @param parentID
   *          The id of the parent log entry (or ignored for primary log entries)
   * @param tableName
   *          The name of the table the log entry is inserted to (mustn't be <code>null</code>)
   * @param logEntry
   *          The log entry object to insert (mustn't be <code>null</code>)
   * @throws SQLException
   *           Thrown in order to indicate that a problem with the database occurred
   */
  private void write(ExtendedConnection con, String parentTableName, long parentID, String tableName, LogEntry logEntry) throws SQLException
  {
    PreparedStatement stmt = null;

    try
    {
      // The id is drawn from a per-table sequence named "<table>_ID" before the insert, so that
      // nested entries written below can reference it as refId.
      long id = con.nextID(tableName + "_ID");

      int colCount = 0;
      StringBuilder sb = new StringBuilder();
      sb.append("INSERT INTO ");
      sb.append(tableName);
      sb.append(" (id");
      colCount++;

      if (parentTableName != null)
      {
        sb.append(", refId");
        colCount++;
      }

      // Complex columns have no column of their own in this table. They are collected and written
      // afterwards as rows of child tables.
      List<Column> complexColumns = new ArrayList<Column>();
      for (Column column : logEntry.getSchema().getColumns())
      {
        if (column.getDataType() == DataType.COMPLEX)
        {
          complexColumns.add(column);
        }
        else
        {
          sb.append(", ").append(column.getName());
          colCount++;
        }
      }
      sb.append(") VALUES (");
      // colCount - 1 placeholders with commas plus one closing placeholder. For example, colCount
      // 3 gives "?,?,?)".
      for (int i = 0; i < colCount - 1; i++)
        sb.append("?,");
      sb.append("?)");
      String update = sb.toString();

      stmt = con.prepareStatement(update);
      // Parameters are bound in the same order the column list was built: id, then refId for
      // nested entries only, then the non-complex columns in schema order. Both loops walk
      // getColumns() in the same order, which keeps the indexes aligned.
      int index = 0;
      index++;
      stmt.setLong(index, id);
      if (parentTableName != null)
      {
        index++;
        stmt.setLong(index, parentID);
      }
      for (Column column : logEntry.getSchema().getColumns())
      {
        if (column.getDataType() != DataType.COMPLEX)
        {
          index++;
          setParam(stmt, index, column, logEntry);
        }
      }
      stmt.executeUpdate();

      // The insert statement is closed before the nested entries are written, so at most one
      // insert statement is open at a time during the recursion.
      stmt = JDBCTools.close(stmt);

      for (Column complexCol : complexColumns)
      {
        LogEntrySet entries = logEntry.getEntrySet(complexCol.getName());
        if (entries != null)
        {
          for (LogEntry entry : entries)
          {
            // Nested entries go into the table "<table>_<column>" and are linked through this
            // entry's id. For example, table T with complex column C writes to T_C, whose ids come
            // from T_C_ID. The call recurses, so deeper levels extend the name again.
            write(con, tableName, id, tableName + "_" + complexCol.getName(),
                entry);
          }
        }
      }
    }
    finally
    {
      JDBCTools.closeQuietly(stmt);
    }
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   * 
   * @see de.bellero.adept2.core.logmanager.Log#read(SessionToken,long,
   *      String[])
   */
  @Override
  public LogEntry read(SessionToken session, long logEntryID, String... columnNames)
      throws DataSourceException
  {
    ArgChecks.noNulls(columnNames, "columnNames");

    logManager.sessionActive(session);

    try
    {
      // ------------------------------------------------------------
      // extract relevant columns
      // ------------------------------------------------------------
      Column[] selectedColumns;
      Schema selectedColumnsSchema;

      // An empty column list means all columns of the log schema.
      if (columnNames.length == 0)
      {
        selectedColumns = getSchema().getColumns();
        selectedColumnsSchema = getSchema();
      }
      else
      {
        selectedColumns = new Column[columnNames.length];

        for (int i = 0; i < columnNames.length; i++)
        {
          String columnName = columnNames[i];
          // Unlike the paged read, this lookup accepts only schema columns, so passing the id
          // column's name throws.
          Column column = getSchema().getColumn(columnName);
          if (column == null)
          {
            throw new IllegalArgumentException("unknown column: " + columnName);
          }
          selectedColumns[i] = column;
        }
        selectedColumnsSchema = new Schema(selectedColumns);
      }

      // ------------------------------------------------------------
      // query the entry
      // ------------------------------------------------------------
      ExtendedConnection con = null;

      try
      {
        con = getDataSource().getConnection(true);
        con.setAutoCommit(true);

        // The id is a long, so concatenating it always yields a numeric literal.
        String sqlWhereClause = "id = " + logEntryID;
        // Reads at most one top-level entry, starting at the first row.
        LogEntrySet logEntrySet = read(con, Long.MIN_VALUE,
            selectedColumnsSchema, selectedColumns, getName(), sqlWhereClause,
            null, 1, 1);

        con = JDBCTools.close(con);

        // Returns null when no entry has this id.
        return logEntrySet.getEntryCount() == 0 ? null : logEntrySet.getCursor(0);
      }
      catch (SQLException ex)
      {
        String msg = "The log entries could not be read!";
        throw new DataSourceException(msg, ex);
      }
      finally
      {
        JDBCTools.closeQuietly(con);
      }
    }
    finally
    {
      logManager.sessionFinished(session);
    }
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   * 
   * @see de.bellero.adept2.core.logmanager.Log#read(SessionToken,String,
   *      String, int, String[])
   */
  @Override
  public LogEntrySet read(SessionToken session, String sqlWhereClause,
      String sqlOrderByClause, int maxEntries, String... columnNames)
      throws DataSourceException
  {
    // Reading starts at the first entry.
    return (read(session, sqlWhereClause, sqlOrderByClause, 1, maxEntries,
        columnNames));
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   * 
   * @see de.bellero.adept2.core.logmanager.Log#read(SessionToken,String,
   *      String, int, int, String[])
   */
  @Override
  public LogEntrySet read(SessionToken session, String sqlWhereClause,
      String sqlOrderByClause, int startEntry, int maxEntries, String... columnNames)
      throws DataSourceException
  {
    // Clauses may be null, meaning none, but not empty. startEntry counts from 1, and a maxEntries
    // of 0 means unlimited.
    ArgChecks.nullOrNotEmpty(sqlWhereClause, "sqlWhereClause");
    ArgChecks.nullOrNotEmpty(sqlOrderByClause, "sqlOrderByClause");
    ArgChecks.positive(startEntry, "startEntry");
    ArgChecks.notNegative(maxEntries, "maxEntries");
    ArgChecks.noNulls(columnNames, "columnNames");

    logManager.sessionActive(session);

    try
    {
      // ------------------------------------------------------------
      // extract relevant columns
      // ------------------------------------------------------------

      Column[] selectedColumns;
      Schema selectedColumnsSchema;

      if (columnNames.length == 0)
      {
        selectedColumns = getSchema().getColumns();
        selectedColumnsSchema = getSchema();
      }
      else
      {
        selectedColumns = new Column[columnNames.length];

        for (int i = 0; i < columnNames.length; i++)
        {
          String columnName = columnNames[i];
          Column column = getSchema().getColumn(columnName);
          if (null == column)
          {
            // The id column is accepted by name here even though the schema lookup doesn't return
            // it. Any other unknown name is rejected.
            column = Column.ID_COLUMN;
            if (!column.getName().equals(columnName))
            {
              throw new IllegalArgumentException("unknown column: "
                  + columnName);
            }
          }
          selectedColumns[i] = column;
        }
        selectedColumnsSchema = new Schema(selectedColumns);
      }

      // ------------------------------------------------------------
      // query the entries
      // ------------------------------------------------------------

      ExtendedConnection con = null;

      try
      {
        con = getDataSource().getConnection(true);
        con.setAutoCommit(true);

        LogEntrySet logEntrySet = read(con, Long.MIN_VALUE,
            selectedColumnsSchema, selectedColumns, getName(), sqlWhereClause,
            sqlOrderByClause, startEntry, maxEntries);

        con = JDBCTools.close(con);

        return logEntrySet;
      }
      catch (SQLException ex)
      {
        String msg = "The log entries could not be read!";
        throw new DataSourceException(msg, ex);
      }
      finally
      {
        JDBCTools.closeQuietly(con);
      }
    }
    finally
    {
      logManager.sessionFinished(session);
    }
  }

  /**
   * <p>
   * Selects a set of database entries for a log entry from the database.
   * </p>
   * 
   * @param con
   *          The database connection to use
   * @param parentID
   *          The ID of the parent log entry or <code>Long.MIN_VALUE</code>
   *          for primary log entries
   * @param schema
   *          The schema of the prospective log entry set
   * @param columns
   *          The columns the entries are supposed to have
   * @param tableName
   *          The name of the table results will be read from
   * @param sqlWhereClause
   *          The WHERE clause of the results which are supposed to be read (may
   *          be <code>null</code>)
   * @param sqlOrderByClause
   *          The ORDER BY clause of the results which are supposed to be read
   *          (may be <code>null</code>)
   * @param startEntry
   *          The top entry, starting with 1
   * @param maxEntries
   *          The maximum amount of entries which shall be read (zero means
   *          unlimited)
   * @return The entry, complete with entry sets etc.
   * @throws SQLException
   *           Thrown in order to indicate that a problem with the database
   *           occurred
   */
  @SuppressWarnings("resource")
  private LogEntrySet read(ExtendedConnection con, long parentID, Schema schema,
      Column[] columns, String tableName, String sqlWhereClause,
      String sqlOrderByClause, int startEntry, int maxEntries)
      throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");

    // Long.MIN_VALUE marks a top-level read. Any other parentID selects nested rows by refId, and
    // then the caller's WHERE and ORDER BY clauses are ignored.
    if (parentID > Long.MIN_VALUE)
    {
      sb.append("refId, ");
    }

    boolean idColFound = false;
    for (Column column : columns)
    {
      if (column.getDataType() != DataType.COMPLEX)
      {
        idColFound |= Column.ID_COLUMN.equals(column);
        sb.append(column.getName()).append(", ");
      }
    }
    // The id column is always selected, even when not requested, because each row's id is read
    // below and keys the nested reads.
    if (!idColFound)
      sb.append("id, ");

    // drop the comma of the last ", "
    sb.deleteCharAt(sb.length() - 2);

    // Removing only the comma leaves the trailing space, which separates the last column from
    // FROM.
    sb.append("FROM ");
    sb.append(tableName);

    if (parentID > Long.MIN_VALUE)
    {
      sb.append(" WHERE refId = ?");
    }
    else if (sqlWhereClause != null)
    {
      sb.append(" WHERE ");
      sb.append(sqlWhereClause);
    }

    // Top-level reads are always ordered, by id when no clause is given, so that skipping to
    // startEntry counts rows in a fixed order. Nested reads add no ORDER BY and come back in
    // whatever order the database returns them.
    if (parentID == Long.MIN_VALUE)
    {
      sb.append(" ORDER BY ");
      if (sqlOrderByClause == null)
      {
        sb.append("id");
      }
      else
      {
        sb.append(sqlOrderByClause);
      }
    }

    String query = sb.toString();

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      if (startEntry > 1)
      {
        // relative() is only available on a scrollable result set, so skipping rows needs this
        // type; a plain forward-only statement suffices when reading starts at row 1.
        stmt = con.prepareStatement(query,
            ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
      }
      else
      {
        stmt = con.prepareStatement(query);
      }

      if (parentID > Long.MIN_VALUE)
      {
        stmt.setLong(1, parentID);
      }

      // The skipped rows before startEntry are part of the result set,
      // so the row limit has to include them
      int maxRows = maxEntries > 0 ? startEntry - 1 + maxEntries : 0;

      if (maxRows > 0)
      {
        // A value of 0 means no limit in JDBC, so the limit is set only for a positive row count.
        // For example, startEntry 3 and maxEntries 10 give maxRows 12.
        stmt.setMaxRows(maxRows);
      }

      // Fetch at most 25 rows at once
      int fetchSize = 25;

      if (maxEntries > 0)
      {
        fetchSize = Math.min(maxEntries, fetchSize);
      }

      // The statement's fetch size is only ever raised here, never lowered below the driver's own
      // setting.
      if (stmt.getFetchSize() < fetchSize)
      {
        stmt.setFetchSize(fetchSize);
      }

      rs = stmt.executeQuery();
      DefaultLogEntrySet logEntrySet = new DefaultLogEntrySet(schema);

      boolean hasEntries;

      if (startEntry > 1)
      {
        // move to the first row, then skip the rows before startEntry
        hasEntries = rs.next();

        if (hasEntries)
        {
          // The cursor is on row 1 after next(), so moving relative(startEntry - 1) lands on row
          // startEntry. For example, startEntry 3 moves from row 1 by 2 to row 3. The call returns
          // false when that row lies past the end, and the result is then empty.
          hasEntries = rs.relative(startEntry - 1);
        }
      }
      else
      {
        // next() call fetches first row
        hasEntries = rs.next();
      }

      if (hasEntries)
      {
        do
        {
          // ----------------------------------------------------------------
          // create an entry object
          // ----------------------------------------------------------------

          LogEntrySet.Cursor cursor = logEntrySet.appendEntry();

          long id = rs.getLong("id");
          cursor.setID(id);

          // ----------------------------------------------------------------
          // load entry sets and set attributes
          // ----------------------------------------------------------------

          for (Column selCol : schema.getColumns())
          {
            if (selCol.getDataType() == DataType.COMPLEX)
            {
              // Each complex column is loaded from the child table named "<table>_<column>",
              // restricted to this row's id and unlimited in size. The nested query runs on the
              // same connection while the outer result set is still open, one query per complex
              // column per row.
              LogEntrySet nested = read(con, id,
                  selCol.getSubSchema(),
                  selCol.getSubSchema().getColumns(),
                  tableName + "_" + selCol.getName(), null, null, 1, 0);

              cursor.setEntrySet(selCol.getName(), nested);
            }
            else
            {
              fromDBFormat(rs, cursor, selCol.getName());
            }
          }
        }
        while (rs.next());
      }

      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);

      return logEntrySet;
    }
    finally
    {
      // Closing a closed resource is fine, so no need to check
      // if the resource really was closed
      JDBCTools.closeQuietly(stmt, rs);
    }
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   * 
   * @see de.bellero.adept2.core.logmanager.Log#count(SessionToken,String)
   */
  @Override
  public long count(SessionToken session, String sqlWhereClause)
      throws DataSourceException
  {
    logManager.sessionActive(session);

    try
    {
      // ------------------------------------------------------------
      // construct statement
      // ------------------------------------------------------------
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT count(id) FROM ");
      sb.append(getName());
      if (sqlWhereClause != null)
      {
        sb.append(" WHERE ");
        sb.append(sqlWhereClause);
      }
      String query = sb.toString();

      // ------------------------------------------------------------
      // count the entries
      // ------------------------------------------------------------

      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try
      {
        con = getDataSource().getConnection(true);
        con.setAutoCommit(true);

        stmt = con.prepareStatement(query);
        rs = stmt.executeQuery();

        // A count query always yields exactly one row.
        rs.next();
        long result = rs.getLong(1);

        rs = JDBCTools.close(rs);
        stmt = JDBCTools.close(stmt);
        con = JDBCTools.close(con);

        return result;
      }
      catch (SQLException ex)
      {
        String msg = "The log entries could not be read!";
        throw new DataSourceException(msg, ex);
      }
      finally
      {
        JDBCTools.closeQuietly(con, stmt, rs);
      }
    }
    finally
    {
      logManager.sessionFinished(session);
    }
  }

  /**
   * <p>
   * Deletes log entries from the table.
   * </p>
   * 
   * @param session
   *          The session token
   * @param sqlWhereClause
   *          The WHERE clause for deleting the log entries (mustn't be
   *          <code>null</code> !!!)
   * @throws DataSourceException
   *           Thrown in order to indicate that a problem with the database
   *           occurred
   */
  protected void delete(SessionToken session, String sqlWhereClause)
      throws DataSourceException
  {
    // A non-empty condition is required, so this method never issues a DELETE without a WHERE
    // clause. Only rows of this log's own table are affected by the statement.
    ArgChecks.notEmpty(sqlWhereClause, "sqlWhereClause");
    logManager.sessionActive(session);

    try
    {
      StringBuilder sb = new StringBuilder();
      sb.append("DELETE FROM ");
      sb.append(getName());
      sb.append(" WHERE ");
      sb.append(sqlWhereClause);
      String update = sb.toString();

      ExtendedConnection con = null;
      PreparedStatement stmt = null;

      try
      {
        con = getDataSource()
            .getConnection(false);

        stmt = con.prepareStatement(update);
        stmt.executeUpdate();

        stmt = JDBCTools.close(stmt);
        con = JDBCTools.close(con);
      }
      catch (SQLException ex)
      {
        String msg = "The log entries could not be deleted!";
        throw new DataSourceException(msg, ex);
      }
      finally
      {
        JDBCTools.closeQuietly(con, stmt);
      }
    }
    finally
    {
      logManager.sessionFinished(session);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see de.bellero.adept2.core.logmanager.Log#query(SessionToken, String, int)
   */
  @Override
  public ResultSet query(SessionToken session, String sqlQuery, int maxEntries)
      throws SQLException
  {
    return (logManager.query(session, sqlQuery, maxEntries));
  }

  /**
   * <p>
   * Executes the given query via the local query of the log manager.
   * </p>
   * 
   * @param session
   *          The session token
   * @param sqlQuery
   *          The SQL query
   * @param maxEntries
   *          The maximum amount of entries
   * @return The result set of the query
   * @throws SQLException
   *           Thrown in order to indicate that a problem with the database
   *           occurred
   */
  protected ResultSet localQuery(SessionToken session, String sqlQuery, int maxEntries)
      throws SQLException
  {
    return (logManager.localQuery(session, sqlQuery, maxEntries));
  }

  /**
   * {@inheritDoc}
   * 
   * @see de.bellero.adept2.core.logmanager.Log#formatCondition(SessionToken, String, Serializable...)
   */
  @Override
  public String formatCondition(SessionToken session, String conditionFormat, Serializable... values)
      throws DataSourceException
  {
    return (logManager.formatCondition(session, this, conditionFormat, values));
  }

  /**
   * <p>
   * Sets a parameter of a prepared statement according to the data type of
   * given column.
   * </p>
   * 
   * @param stmt
   *          The <code>PreparedStatement</code> object (mustn't be
   *          <code>null</code>)
   * @param index
   *          The parameter index (starting with 1)
   * @param column
   *          The column (mustn't be <code>null</code>)
   * @param entry
   *          The log entry (mustn't be <code>null</code>)
   * @throws SQLException
   *           Thrown in order to indicate that a problem with the database
   *           occurred
   */
  protected static void setParam(PreparedStatement stmt, int index,
      Column column, LogEntry entry) throws SQLException
  {
    String columnName = column.getName();
    if (entry.isNull(columnName))
    {
      // NULL values are bound with the JDBC type code mapped from the column, since setNull needs
      // a type.
      stmt.setNull(index, DefaultLogManager.mapToJdbcTypeCode(column));
    }
    else
    {
      switch (column.getDataType())
      {
        case BOOLEAN:
          stmt.setBoolean(index, entry.getBoolean(columnName));
          break;
        case BYTE:
          stmt.setByte(index, entry.getByte(columnName));
          break;
        case SHORT:
          stmt.setShort(index, entry.getShort(columnName));
          break;
        case INTEGER:
          stmt.setInt(index, entry.getInteger(columnName));
          break;
        case LONG:
          stmt.setLong(index, entry.getLong(columnName));
          break;
        case FLOAT:
          stmt.setFloat(index, entry.getFloat(columnName));
          break;
        case DOUBLE:
          stmt.setDouble(index, entry.getDouble(columnName));
          break;
        case STRING:
          stmt.setString(index, entry.getString(columnName));
          break;
        case UUID:
          // UUIDs are stored in their string form, and fromDBFormat parses them back with
          // UUID.fromString.
          stmt.setString(index, entry.getUUID(columnName).toString());
          break;
        case TIMESTAMP:
          // Timestamps are written with a UTC calendar, matching the UTC calendar used when
          // reading them back.
          stmt.setTimestamp(index, entry.getTimestamp(columnName),
              JDBCTools.createUTCCalendar());
          break;
        case COMPLEX:
          throw new IllegalArgumentException("DataType.COMPLEX not allowed here");
        default:
          throw new AssertionError(column.getDataType());
      }
    }
  }

  /**
   * Returns a string that can be inserted in a sql statement.
   * The connection is used to format the value.
   * 
   * @param con
   *          The connection
   * @param entry
   *          The log entry with the value
   * @param resultSetColumnName
   *          The result set column name
   * @param logColumnName
   *          The log column name
   * @return The value of the column as string.
   */
  protected static String toDBFormat(ExtendedConnection con, LogEntry entry, String resultSetColumnName,
      String logColumnName)
  {
    // The type and null check come from the log column, while the value is fetched under
    // resultSetColumnName.
    Column column = entry.getSchema().getColumn(logColumnName);
    if (entry.isNull(logColumnName))
    {
      // A null value is formatted with the column's mapped JDBC type, so the connection can render
      // a typed NULL.
      return (con.formatValue(null, DefaultLogManager.mapToJdbcTypeCode(column)));
    }
    else
    {
      switch (column.getDataType())
      {
        case BOOLEAN:
          return (con.formatValue(entry.getBoolean(resultSetColumnName), DefaultLogManager.mapToJdbcTypeCode(column)));
        case BYTE:
          return (con.formatValue(entry.getByte(resultSetColumnName), DefaultLogManager.mapToJdbcTypeCode(column)));
        case SHORT:
          return (con.formatValue(entry.getShort(resultSetColumnName), DefaultLogManager.mapToJdbcTypeCode(column)));
        case INTEGER:
          return (con.formatValue(entry.getInteger(resultSetColumnName), DefaultLogManager.mapToJdbcTypeCode(column)));
        case LONG:
          return (con.formatValue(entry.getLong(resultSetColumnName), DefaultLogManager.mapToJdbcTypeCode(column)));
        case FLOAT:
          return (con.formatValue(entry.getFloat(resultSetColumnName), DefaultLogManager.mapToJdbcTypeCode(column)));
        case DOUBLE:
          return (con.formatValue(entry.getDouble(resultSetColumnName), DefaultLogManager.mapToJdbcTypeCode(column)));
        case STRING:
          return (con.formatValue(entry.getString(resultSetColumnName), DefaultLogManager.mapToJdbcTypeCode(column)));
        case UUID:
          return (con.formatValue(entry.getUUID(resultSetColumnName).toString(), DefaultLogManager.mapToJdbcTypeCode(column)));
        case TIMESTAMP:
          return (con.formatValue(entry.getTimestamp(resultSetColumnName), DefaultLogManager.mapToJdbcTypeCode(column)));
        case COMPLEX:
          throw new IllegalArgumentException("DataType.COMPLEX not allowed here");
        default:
          throw new AssertionError(column.getDataType());
      }
    }
  }

  /**
   * Returns a string that can be inserted in a sql statement.
   * The connection is used to format the value.
   * 
   * @param con
   *          The connection
   * @param entry
   *          The log entry with the value
   * @param columnName
   *          The column name
   * @return The value of the column as string.
   */
  protected static String toDBFormat(ExtendedConnection con, LogEntry entry, String columnName)
  {
    return (toDBFormat(con, entry, columnName, columnName));
  }

  /**
   * <p>
   * Reads a prepared statement parameter from the current row of a result set
   * according to the data type of given column and sets it appropriately in
   * the given log entry object.
   * </p>
   * 
   * @param rs
   *          The result set object (mustn't be <code>null</code>)
   * @param logEntry
   *          The log entry (mustn't be <code>null</code>)
   * @param resultSetColumnName 
   *          The column name in the result set (mustn't be <code>null</code>)
   * @param logColumnName
   *          The column name in the log entry (mustn't be <code>null</code>)
   * @throws SQLException
   *           Thrown in order to indicate that a problem with the database
   *           occurred
   */
  protected static void fromDBFormat(ResultSet rs, LogEntry logEntry,
      String resultSetColumnName, String logColumnName) throws SQLException
  {
    // The data type of the log column selects which result set getter is used.
    Column col = logEntry.getSchema().getColumn(logColumnName);

    switch (col.getDataType())
    {
      case BOOLEAN:
        // Primitive getters return 0 or false for SQL NULL, so wasNull() is checked afterwards to
        // turn such values back into null.
        logEntry.setBoolean(logColumnName, rs.getBoolean(resultSetColumnName));
        if (rs.wasNull())
        {
          logEntry.setNull(logColumnName);
        }
        break;
      case BYTE:
        logEntry.setByte(logColumnName, rs.getByte(resultSetColumnName));
        if (rs.wasNull())
        {
          logEntry.setNull(logColumnName);
        }
        break;
      case SHORT:
        logEntry.setShort(logColumnName, rs.getShort(resultSetColumnName));
        if (rs.wasNull())
        {
          logEntry.setNull(logColumnName);
        }
        break;
      case INTEGER:
        logEntry.setInteger(logColumnName, rs.getInt(resultSetColumnName));
        if (rs.wasNull())
        {
          logEntry.setNull(logColumnName);
        }
        break;
      case LONG:
        logEntry.setLong(logColumnName, rs.getLong(resultSetColumnName));
        if (rs.wasNull())
        {
          logEntry.setNull(logColumnName);
        }
        break;
      case FLOAT:
        logEntry.setFloat(logColumnName, rs.getFloat(resultSetColumnName));
        if (rs.wasNull())
        {
          logEntry.setNull(logColumnName);
        }
        break;
      case DOUBLE:
        logEntry.setDouble(logColumnName, rs.getDouble(resultSetColumnName));
        if (rs.wasNull())
        {
          logEntry.setNull(logColumnName);
        }
        break;
      case STRING:
        // getString returns null for SQL NULL directly, so no wasNull() check is needed.
        logEntry.setString(logColumnName, rs.getString(resultSetColumnName));
        break;
      case UUID:
      {
        String uuid = rs.getString(resultSetColumnName);
        if (uuid == null)
        {
          logEntry.setNull(logColumnName);
        }
        else
        {
          logEntry.setUUID(logColumnName, UUID.fromString(uuid));
        }
      }
      break;
      case TIMESTAMP:
      {
        Timestamp timestamp = rs.getTimestamp(resultSetColumnName,
            JDBCTools.createUTCCalendar());

        // replace driver-specific subclasses by a plain timestamp
        if (timestamp != null && timestamp.getClass() != java.sql.Timestamp.class)
        {
          // The Timestamp(long) constructor keeps only millisecond precision. Copying the nanos
          // restores the full fraction of a second.
          java.sql.Timestamp newTimestamp = new java.sql.Timestamp(timestamp.getTime());
          newTimestamp.setNanos(timestamp.getNanos());
          timestamp = newTimestamp;
        }
        logEntry.setTimestamp(logColumnName, timestamp);
      }
      break;
      case COMPLEX:
        throw new IllegalArgumentException("DataType.COMPLEX not allowed here");
      default:
        throw new AssertionError(col.getDataType());
    }
  }

  /**
   * <p>
   * Reads the value of the given column from the current row of a result set
   * and sets it in the given log entry object.
   * </p>
   * 
   * @param rs
   *          The result set object (mustn't be <code>null</code>)
   * @param logEntry
   *          The log entry (mustn't be <code>null</code>)
   * @param columnName
   *          The column name in both the result set and the log entry
   * @throws SQLException
   *           Thrown in order to indicate that a problem with the database
   *           occurred
   */
  protected static void fromDBFormat(ResultSet rs, LogEntry logEntry,
      String columnName) throws SQLException
  {
    fromDBFormat(rs, logEntry, columnName, columnName);
  }

  // ------------------------------------------------------------
  // attributes
  // ------------------------------------------------------------

  /** The log manager */
  private final DefaultLogManager logManager;

  /** The name of the log */
  private final String name;

  /** The schema of the log */
  private Schema schema;
}
