/*
 * Adapts the database access layer to SQL Server. It maps JDBC type codes to SQL Server column
 * types, writes string literals with NCHAR(...) for non-Latin-1 characters, and runs schema
 * changes through sp_rename and ALTER COLUMN. It also tells error kinds apart by vendor error
 * code, reads and draws from native sequences, and takes exclusive table locks.
 * updateColumnsNullable queues dependent drops, the column alters and the recreations into one
 * batch. lockTable sets the session lock timeout through setLockTimeout and uses isLockTimeout to
 * turn a timeout into a TimeoutException. upgradeTo5 replaces old sequence tables with native
 * sequences, seeding each one from an insert into the old table.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

public class SQLServerAccessProvider extends DefaultDBAccessProvider {

  @Override
  public DatabaseName getDatabaseName() {
    return DatabaseName.SQL_SERVER;
  }

  @Override
  public boolean isSupportedConnectionURL(String subProtocol, String subName) {
    // Only the sub-protocol is checked, ignoring case, so a URL with sub-protocol SQLSERVER
    // matches while subName plays no part.
    return "sqlserver".equalsIgnoreCase(subProtocol);
  }

  @Override
  public void adaptProperties(Properties props) {
    // The base settings are applied first, so a non-null applicationName overrides any value they
    // set. A null one leaves the property untouched.
    super.adaptProperties(props);

    if (applicationName != null)
      props.setProperty("applicationName", applicationName);
  }

  @Override
  public String getCurrentSchema(Connection con) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // SCHEMA_NAME() returns the default schema of the current user. The code reads the first
      // column of the single expected row.
      stmt = con.prepareStatement("SELECT SCHEMA_NAME()");
      stmt.setFetchSize(2);
      rs = stmt.executeQuery();
      rs.next();

      String schema = rs.getString(1);
      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);

      return schema;
    } finally {
      JDBCTools.closeQuietly(stmt, rs);
    }
  }

  @Override
  public String toUpperCase(String s) {
    String ret = s;
    if (null != s) {
      // remember the positions of 'ȩ' so they stay unchanged after upper-casing
      Set<Integer> pos = new HashSet<>();
      for (int i = 0; s.length() > i; i++) {
        if ('ȩ' == s.charAt(i)) {
          pos.add(i);
        }
      }
      // The positions recorded in the original string are reused in the upper-cased copy, which
      // holds only while super.toUpperCase keeps one char per char. For example, "aȩb" becomes
      // "AȩB".
      StringBuilder sb = new StringBuilder(super.toUpperCase(s));
      for (Integer i : pos) {
        sb.replace(i, i + 1, "ȩ");
      }
      ret = sb.toString();
    }

    return ret;
  }

  @Override
  public String getTimeDifference(String column, long seconds) {
    StringBuilder sb = new StringBuilder();
    // DATEADD with the ss unit adds the given number of seconds to the column, so ("created", 60)
    // gives "DATEADD(ss, 60, created)". A negative count moves the value back.
    sb.append("DATEADD(ss, ");
    sb.append(seconds);
    sb.append(", ");
    sb.append(column);
    sb.append(')');

    return sb.toString();
  }

  @Override
  public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
    checkTypeSizeAndScale(jdbcTypeCode, size, scale);
    // Every character type ends with the same case-sensitive, accent-sensitive Latin-1 collation,
    // so CHAR size 10 gives "NCHAR(10) COLLATE SQL_Latin1_General_Cp1_CS_AS".
    String collation = " COLLATE SQL_Latin1_General_Cp1_CS_AS";
    String ret;
    // The CHAR and BINARY groups fall through on purpose. If size is over 4000, CHAR fails the
    // NVARCHAR check as well and ends at NVARCHAR(MAX). BINARY goes to VARBINARY(MAX) the same
    // way when size is over 8000.
    switch (jdbcTypeCode) {
      case Types.CHAR:
      case Types.NCHAR:
        if (size <= 4000) {
          ret = String.format("NCHAR(%d)%s", Integer.valueOf(size), collation);
          break;
        }
      case Types.VARCHAR:
      case Types.NVARCHAR:
        if (size <= 4000) {
          ret = String.format("NVARCHAR(%d)%s", Integer.valueOf(size), collation);
          break;
        }
      case Types.LONGNVARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
      case Types.LONGVARCHAR:
        ret = "NVARCHAR(MAX)" + collation;
        break;
      case Types.BIGINT:
        ret = "BIGINT";
        break;
      case Types.BIT:
        ret = "BIT";
        break;
      case Types.BINARY:
        if (size <= 8000) {
          ret = String.format("BINARY(%d)", Integer.valueOf(size));
          break;
        }
      case Types.VARBINARY:
        if (size <= 8000) {
          ret = String.format("VARBINARY(%d)", Integer.valueOf(size));
          break;
        }
      case Types.BLOB:
      case Types.LONGVARBINARY:
        ret = "VARBINARY(MAX)";
        break;
      case Types.TINYINT:
        ret = "TINYINT";
        break;
      case Types.SMALLINT:
        ret = "SMALLINT";
        break;
      case Types.INTEGER:
        ret = "INTEGER";
        break;
      case Types.FLOAT:
        // FLOAT takes size as its precision and ignores scale. NUMERIC and DECIMAL below use both,
        // so NUMERIC size 10 scale 2 gives "NUMERIC(10,2)".
        ret = String.format("FLOAT(%d)", Integer.valueOf(size));
        break;
      case Types.DOUBLE:
        ret = "DOUBLE PRECISION";
        break;
      case Types.NUMERIC:
        ret = String.format("NUMERIC(%d,%d)", Integer.valueOf(size), Integer.valueOf(scale));
        break;
      case Types.DECIMAL:
        ret = String.format("DECIMAL(%d,%d)", Integer.valueOf(size), Integer.valueOf(scale));
        break;
      case Types.REAL:
        ret = "REAL";
        break;
      case Types.BOOLEAN:
        // BOOLEAN shares the BIT column type with Types.BIT, since both map to the same single-bit
        // type.
        ret = "BIT";
        break;
      case Types.DATE:
        ret = "DATE";
        break;
      case Types.TIMESTAMP:
        ret = "DATETIME2";
        break;
      case Types.TIME:
        ret = "TIME";
        break;
      case Types.SQLXML:
        ret = "XML";
        break;
      default:
        // Codes without a mapping, such as Types.ARRAY, give null, and callers get no type string
        // for them.
        ret = null;
    }

    return ret;
  }

  @Override
  public String formatValue(Object value, int typeCode) {
    String ret = null;

    switch (typeCode) {
    case Types.VARCHAR:
    case Types.LONGNVARCHAR:
    case Types.NVARCHAR:
    case Types.CLOB:
    case Types.NCLOB:
    case Types.LONGVARCHAR:
    case Types.CHAR:
    case Types.NCHAR:
      // value must be non-null here because toString is called on it. Quotes are doubled first, so
      // the positions gathered below refer to the escaped text.
      ret = value.toString().replace("'", "''");
      // characters beyond Latin-1 are inserted via NCHAR(...)
      SortedMap<Integer, Integer> replacement = new TreeMap<>();
      // Characters are tested per UTF-16 unit, so a character outside the BMP shows up as two
      // entries and later as two NCHAR calls.
      for (int pos = 0; ret.length() > pos; pos++) {
        int unicode = (int) ret.charAt(pos);
        if (255 < unicode)
          replacement.put(Integer.valueOf(pos), Integer.valueOf(unicode));
      }

      if (!replacement.isEmpty()) {
        int curr = 0;
        StringBuilder sb = new StringBuilder();
        // Each run of plain text before a replaced position becomes a quoted literal, followed by
        // a concatenated NCHAR(code). For example, "aĀb" records {1=256} and builds "'a' +
        // NCHAR(256) + 'b'", and "Āb" gives "'' + NCHAR(256) + 'b'".
        for (Map.Entry<Integer, Integer> entry : replacement.entrySet()) {
          sb.append('\'').append(ret.substring(curr, entry.getKey().intValue()));
          sb.append("' + NCHAR(").append(entry.getValue()).append(") + ");
          curr = entry.getKey().intValue() + 1;
        }
        if (sb.length() > curr)
          sb.append('\'').append(ret.substring(curr)).append('\'');
        else
          sb.delete(sb.length() - 3, sb.length());
        ret = sb.toString();
      }
      else
        ret = "'" + ret + "'";
      break;
    default:
      // Non-character types use the base class formatting unchanged.
      ret = super.formatValue(value, typeCode);
    }

    return ret;
  }

  @Override
  public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notEmpty(oldName, "oldName");
    ArgChecks.notEmpty(newName, "newName");

    String sql = "EXEC sp_rename '%s', '%s'";

    Statement stmt = null;
    try {
      stmt = con.createStatement();
      // sp_rename takes the current name first and the new name second. Unlike the column methods,
      // the names are not case-adjusted.
      stmt.executeUpdate(String.format(sql, oldName, newName));
      stmt = JDBCTools.close(stmt);
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

  @Override
  public void updateColumnType(ExtendedConnection con, String tableName, String columnName, String correspondingDbType)
      throws SQLException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notEmpty(tableName, "tableName");
    ArgChecks.notEmpty(columnName, "columnName");
    ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");

    DatabaseMetaData metaData = con.getMetaData();
    // Case-adjusting the names makes the metadata lookup below match how the database stores
    // identifiers.
    tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
    columnName = MetaDataTools.adjustIdentifierCase(metaData, columnName);

    ResultSet rs = null;
    // If the column is not found in the metadata, this false default makes the statement end with
    // NOT NULL.
    boolean nullable = false;

    try {
      rs = metaData.getColumns(con.getCatalog(), con.getSchema(), tableName, columnName);
      if (rs.next())
        nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
    } finally {
      JDBCTools.closeQuietly(rs);
    }

    // The column's current nullability is restated so that only the type changes. A nullable
    // column C of table T with NVARCHAR(50) gives "ALTER TABLE T ALTER COLUMN C NVARCHAR(50)
    // NULL".
    String alter = String.format("ALTER TABLE %s ALTER COLUMN %s %s %sNULL", tableName, columnName, correspondingDbType,
        nullable ? "" : "NOT ");

    Statement stmt = con.createStatement();
    try {
      stmt.execute(alter);
      stmt = JDBCTools.close(stmt);
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

  @Override
  public void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns)
      throws SQLException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notEmpty(tableName, "tableName");
    ArgChecks.notNull(columns, "columns");

    DatabaseMetaData metaData = con.getMetaData();
    tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);

    // The doubled %% survives this first format as %s, leaving two slots for column and type. With
    // nullable false this gives "ALTER TABLE T ALTER COLUMN %s %s NOT NULL".
    String alter = String.format("ALTER TABLE %s ALTER COLUMN %%s %%s %sNULL", tableName, nullable ? "" : "NOT ");

    // Indexes and unique constraints are read once, before anything is changed, so the later
    // recreate statements use their original definitions.
    Set<Index> indexes = MetaDataTools.readIndexes(metaData, con.getCatalog(), con.getSchema(), tableName);
    UniqueConstraint[] uniConsts =
        MetaDataTools.readUniqueConstraints(getDatabaseName(), metaData, con.getCatalog(), con.getSchema(), tableName);

    Set<Index> dropInd = new HashSet<>(indexes.size());
    Set<UniqueConstraint> dropUc = new HashSet<>(uniConsts.length);

    ResultSet rs = null;

    for (String column : columns) {
      column = MetaDataTools.adjustIdentifierCase(metaData, column);
      for (Index index : indexes) {
        // An index that holds a listed column is handled through its unique constraint when one
        // has the same name and column set. Otherwise the index itself is dropped and recreated.
        // The sets keep each object once even when it covers several listed columns.
        if (index.containsColumn(column)) {
          boolean matchedUnique = false;
          for (UniqueConstraint uniConst : uniConsts) {
            if (uniConst.matchesColumnSet(index.getColumns()) && uniConst.getName().equals(index.getName())) {
              dropUc.add(uniConst);
              matchedUnique = true;
              break;
            }
          }
          if (!matchedUnique)
            dropInd.add(index);
        }
      }
    }

    Statement stmt = con.createStatement();
    try {
      // The batch order matters: constraints and indexes are dropped first, then the columns are
      // altered, then everything is recreated in reverse order. This lets ALTER COLUMN run on
      // columns that nothing depends on.
      for (UniqueConstraint uniqueConstraint : dropUc) {
        stmt.addBatch(StatementBuilder.dropConstraint(metaData, false, uniqueConstraint));
      }

      for (Index index : dropInd) {
        stmt.addBatch(StatementBuilder.dropIndex(getDatabaseName(), metaData, false, index));
      }

      for (String column : columns) {
        try {
          rs = metaData.getColumns(con.getCatalog(), con.getSchema(), tableName, column);
          if (rs.next()) {
            // The column type is rebuilt from its current metadata so that only nullability
            // changes. For example, a VARCHAR of size 40 is written back as NVARCHAR(40) with the
            // collation. A column missing from the metadata gets no ALTER statement.
            String type = con.getCorrespondingDBType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs
                .getInt("DECIMAL_DIGITS"));
            stmt.addBatch(String.format(alter, column, type));
            rs = JDBCTools.close(rs);
          }
        } finally {
          JDBCTools.closeQuietly(rs);
        }
      }

      for (Index index : dropInd) {
        stmt.addBatch(StatementBuilder.createIndex(metaData, false, index));
      }

      for (UniqueConstraint uniqueConstraint : dropUc) {
        stmt.addBatch(StatementBuilder.addUniqueConstraint(metaData, false, uniqueConstraint));
      }

      stmt.executeBatch();
      stmt = JDBCTools.close(stmt);
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

  @Override
  public void renameColumn(ExtendedConnection con, String tableName, String oldColumnName, String newColumnName)
      throws SQLException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notEmpty(tableName, "tableName");
    ArgChecks.notEmpty(oldColumnName, "oldColumnName");
    ArgChecks.notEmpty(newColumnName, "newColumnName");

    // sp_rename needs the table-qualified old name and the 'COLUMN' object type to rename a
    // column. For example, ("T", "A", "B") gives "EXEC sp_rename 'T.A', 'B', 'COLUMN'".
    String alter = String.format("EXEC sp_rename '%s.%s', '%s', 'COLUMN'", tableName, oldColumnName, newColumnName);

    PreparedStatement stmt = null;
    try {
      stmt = con.prepareStatement(alter);
      stmt.execute();
      stmt = JDBCTools.close(stmt);
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

  @Override
  public boolean isTableMissing(SQLException ex) {
    // SQL Server raises error 208 for an invalid object name and error 3701 when a dropped object
    // does not exist.
    return (208 == ex.getErrorCode()) || (3701 == ex.getErrorCode());
  }

  @Override
  public boolean isUniqueViolation(SQLException ex) {
    // Error 2627 is SQL Server's unique-constraint violation. The SQL state is checked as well.
    return ("23000".equals(ex.getSQLState()) && ex.getErrorCode() == 2627);
  }

  @Override
  public boolean isForeignKeyViolation(SQLException ex) {
    // Error 547 is SQL Server's constraint-conflict error, checked together with SQL state 23000.
    return ("23000".equals(ex.getSQLState()) && ex.getErrorCode() == 547);
  }

  @Override
  public boolean isLockTimeout(SQLException ex) {
    // Error 1222 means the lock request waited longer than the session lock timeout. lockTable
    // relies on this test.
    return (ex.getErrorCode() == 1222);
  }

  @Override
  public boolean isSyntaxError(SQLException ex) {
    return (102 == ex.getErrorCode());
  }

  /**
   * The two %s slots take literals that are already quoted, the schema first and then the sequence
   * name.
   */
  private static final String SEQUENCE_EXISTS = "SELECT seq.name FROM sys.sequences AS seq "
      + "JOIN sys.schemas AS s ON seq.schema_id = s.schema_id " + "WHERE s.name = %s AND seq.name = %s";

  @Override
  public boolean sequenceExists(ExtendedConnection connection, String sequenceName) throws SQLException {
    ArgChecks.notNull(connection, "connection");
    ArgChecks.notNull(sequenceName, "sequenceName");

    sequenceName = MetaDataTools.adjustIdentifierCase(connection.getMetaData(), sequenceName);
    // formatValue with CHAR quotes and escapes the name, so SEQ_A becomes 'SEQ_A'. The search is
    // limited to the connection's current schema.
    sequenceName = connection.formatValue(sequenceName, Types.CHAR);
    String schemaName = connection.formatValue(connection.getSchema(), Types.CHAR);

    String query = SEQUENCE_EXISTS;
    Statement stmt = null;
    ResultSet rs = null;

    try {
      query = String.format(query, schemaName, sequenceName);
      stmt = connection.createStatement();
      stmt.setFetchSize(2);
      rs = stmt.executeQuery(query);

      // Any returned row counts as existing. No column of the row is read.
      boolean exists = rs.next();
      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);

      return exists;
    } finally {
      JDBCTools.closeQuietly(stmt, rs);
    }
  }

  private static final String NEXT_ID = "SELECT NEXT VALUE FOR %s";

  @Override
  public long nextID(ExtendedConnection connection, String sequenceName) throws SQLException {
    ArgChecks.notNull(connection, "connection");
    ArgChecks.notNull(sequenceName, "sequenceName");

    // The sequence name goes in as given, without case adjustment or quoting, so "SEQ_A" gives
    // "SELECT NEXT VALUE FOR SEQ_A".
    String query = String.format(NEXT_ID, sequenceName);
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = connection.prepareStatement(query);
      stmt.setFetchSize(2);
      rs = stmt.executeQuery();
      rs.next();

      long id = rs.getLong(1);
      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);

      return id;
    } finally {
      JDBCTools.closeQuietly(stmt, rs);
    }
  }

  @Override
  public void lockTable(ExtendedConnection con, String tableName, long timeout) throws SQLException, TimeoutException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notNull(tableName, "tableName");
    ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

    Statement stmt = null;

    try {
      stmt = con.createStatement();
      try {
        // The timeout is set on the session before the lock is taken. The previous value it
        // returns is discarded, so the new timeout stays on the connection afterwards.
        setLockTimeout(con, timeout);
        // TABLOCKX takes an exclusive table lock and HOLDLOCK keeps it until the transaction ends.
        // TOP 1 1 reads at most one row just to take the lock.
        String msg = "SELECT TOP 1 1 FROM %s WITH (TABLOCKX, HOLDLOCK)";
        String query = String.format(msg, tableName);
        stmt.execute(query);
      } catch (SQLException sqle) {
        // Only a lock timeout becomes a TimeoutException. Every other SQLException is rethrown
        // unchanged.
        if (isLockTimeout(sqle)) {
          String msg =
              String.format("Retrieved a timeout while trying to acquire the" + " table lock '%s' with a timeout of %d.",
                  tableName, Long.valueOf(timeout));

          throw new TimeoutException(msg);
        }

        throw sqle;
      }

      stmt = JDBCTools.close(stmt);
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

  @Override
  public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException {
    Statement stmt = null;
    try {
      stmt = con.createStatement();
      ResultSet rs = null;
      long ret;
      try {
        // @@LOCK_TIMEOUT gives the session's current value. A missing row or NULL is reported as
        // 0.
        rs = stmt.executeQuery("SELECT @@LOCK_TIMEOUT");
        if (rs.next()) {
          ret = rs.getLong(1);
          if (rs.wasNull())
            ret = 0L;
        }
        else
          ret = 0;
        rs = JDBCTools.close(rs);
      } finally {
        JDBCTools.closeQuietly(rs);
      }
      // SET LOCK_TIMEOUT counts in milliseconds and treats -1 as waiting without limit. Any
      // negative input is normalised to -1, so -5 becomes "SET LOCK_TIMEOUT -1" and 2000 waits two
      // seconds.
      if (timeout < 0)
        timeout = -1;
      stmt.execute(String.format("SET LOCK_TIMEOUT %d", Long.valueOf(timeout)));
      stmt = JDBCTools.close(stmt);

      // The previous timeout is returned so that a caller can restore it later.
      return ret;
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

  @Override
  public void setDefaultLockTimeout(ExtendedConnection con) throws SQLException {
    // -1 goes through the normalising path above and removes the wait limit.
    setLockTimeout(con, -1);
  }

  public void upgradeTo5(ExtendedConnection connection) throws SQLException {
    convertSequences(connection);
  }

  protected void convertSequences(ExtendedConnection connection) throws SQLException {
    Statement stmt = null;
    ResultSet rs = null;

    try {
      stmt = connection.createStatement();

      for (String seqTable : getSequenceTables(connection, "ID")) {

        if (connection.tableExists(seqTable)) {

          // One insert into the old table yields its next value, which becomes the new sequence's
          // start. This has to happen before the table is dropped.
          long start = nextIDOld(connection, seqTable);

          stmt.execute(String.format("DROP TABLE %s", seqTable));

          // the sequence name is the table name without its 4-character prefix
          seqTable = seqTable.substring(4);
          // The sequence is created only if missing, with the start value read above.
          if (!connection.sequenceExists(seqTable))
            createSequence(stmt, seqTable, start, 1);
        }
      }

      stmt = JDBCTools.close(stmt);
    } finally {
      JDBCTools.closeQuietly(stmt, rs);
    }
  }

  protected long nextIDOld(ExtendedConnection connection, String tableName) throws SQLException {
    ArgChecks.notNull(connection, "connection");
    ArgChecks.notNull(tableName, "tableName");

    Statement stmt = null;
    ResultSet rs = null;

    try {
      // DEFAULT VALUES inserts a row holding only defaults, so the generated key read back is the
      // table's next id.
      String query = String.format("INSERT INTO %s DEFAULT VALUES", tableName);
      stmt = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
      ((PreparedStatement) stmt).executeUpdate();
      rs = stmt.getGeneratedKeys();
      rs.next();

      long id = rs.getLong(1);
      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);

      return id;
    } finally {
      JDBCTools.closeQuietly(stmt, rs);
    }
  }

}
