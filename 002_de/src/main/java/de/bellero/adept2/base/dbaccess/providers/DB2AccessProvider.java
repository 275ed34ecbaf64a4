/*
 * Adapts the generic database access layer to DB2 by overriding the DefaultDBAccessProvider hooks.
 * It maps JDBC type codes to DB2 column types and builds DB2-specific SQL fragments for
 * comparisons and time arithmetic. It classifies SQLExceptions by SQLSTATE, reads sequences and
 * the current schema and time, and manages lock timeouts. Schema changes (add, rename or drop a
 * column, or change nullability) run a REORG through reorganiseTable after each change. Most query
 * methods close their statement and result set explicitly on success and again quietly in a
 * finally block, so an exception never leaks them.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DbUpdateTools;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.NullArgumentException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class DB2AccessProvider extends DefaultDBAccessProvider {

  /**
   * Both %s slots receive values already formatted as CHAR literals by sequenceExists, not bind
   * parameters.
   */
  private static final String SEQUENCE_EXISTS = "SELECT SEQNAME FROM syscat.sequences WHERE SEQSCHEMA = %s AND SEQNAME = %s";

  /**
   * The sequence name is inserted as given, without case adjustment or quoting.
   */
  private static final String NEXT_ID = "VALUES (NEXT VALUE FOR %s)";

  public DB2AccessProvider() {
    super();
  }

  @Override
  public DatabaseName getDatabaseName() {
    return DatabaseName.DB2;
  }

  @Override
  public boolean isSupportedConnectionURL(String subProtocol, String subName) {
    return "db2".equalsIgnoreCase(subProtocol);
  }

  @Override
  public void adaptProperties(Properties props) {
    // Overwrites any value the caller already set for this key.
    props.setProperty("deferPrepares", "false");
  }

  @Override
  public String getCurrentSchema(Connection con) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = con.prepareStatement("VALUES (CURRENT SCHEMA)");
      // At most one row is expected, so a small fetch size is enough.
      stmt.setFetchSize(2);
      rs = stmt.executeQuery();
      // The result of next() is not checked; a VALUES expression yields one row.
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
    // A null input is returned unchanged.
    String ret = s;
    if (null != s) {
      // Records, for each of four specific characters, every index where it occurs in the input,
      // so they can be put back after the base upper-casing.
      Map<Character, Collection<Integer>> pos = new HashMap<>(4);
      for (int i = 0; s.length() > i; ++i) {
        if ('\u0227' == s.charAt(i)) {
          if (false == pos.containsKey('\u0227')) pos.put('\u0227', new HashSet<Integer>());
          pos.get('\u0227').add(i);
        } else if ('\u0131' == s.charAt(i)) {
          if (false == pos.containsKey('\u0131')) pos.put('\u0131', new HashSet<Integer>());
          pos.get('\u0131').add(i);
        } else if ('\u0229' == s.charAt(i)) {
          if (false == pos.containsKey('\u0229')) pos.put('\u0229', new HashSet<Integer>());
          pos.get('\u0229').add(i);
        } else if ('\u022f' == s.charAt(i)) {
          if (false == pos.containsKey('\u022f')) pos.put('\u022f', new HashSet<Integer>());
          pos.get('\u022f').add(i);
        }
      }
      // Each recorded character is written back at its original index, so these four stay exactly
      // as in the input while everything else is upper-cased.
      StringBuilder sb = new StringBuilder(super.toUpperCase(s));

      for (Map.Entry<Character, Collection<Integer>> entry : pos.entrySet()) {
        for (Integer p : entry.getValue()) {
          sb.replace(p, (p + 1), entry.getKey().toString());
        }
      }
      ret = sb.toString();
    }
    return ret;
  }

  @Override
  public String getStringComparison(int type, String tableName, String columnName, String tableAlias, int length, boolean equal) {
    // Table name and length are only validated here; the CLOB and LONG VARCHAR branches below use
    // only the alias and column.
    ArgChecks.notEmpty(tableName, "tableName");
    ArgChecks.notEmpty(columnName, "columnName");
    ArgChecks.positive(length, "length");
    String ret;
    if (Types.CLOB == type || Types.NCLOB == type) {
      StringBuilder sb = new StringBuilder("DBMS_LOB.Compare(");
      if (null != tableAlias && tableAlias.length() > 0) {
        sb.append(tableAlias);
        sb.append(".");
      }
      sb.append(columnName);
      // The value to compare is bound later through the ? placeholder; equal selects "= 0" or "<>
      // 0" on the compare result.
      sb.append(", ?) ");
      if (equal) {
        sb.append(" = ");
      } else {
        sb.append(" <> ");
      }
      sb.append(" 0");
      ret = sb.toString();
    } else if (Types.LONGVARCHAR == type || Types.LONGNVARCHAR == type) {
      StringBuilder sb = new StringBuilder();
      if (null != tableAlias && tableAlias.length() > 0) {
        sb.append(tableAlias);
        sb.append(".");
      }
      sb.append(columnName);
      // For long character types equality is expressed as LIKE with a bound value; a value
      // containing wildcard characters would therefore match more than one string.
      sb.append(" LIKE ? ");

      if (false == equal) {
        // Wrapping gives e.g. "NOT (a.col LIKE ? )" for equal == false with alias "a".
        sb.insert(0, "NOT (");
        sb.append(")");
      }
      ret = sb.toString();
    } else {
      // All other types use the default comparison.
      ret = super.getStringComparison(type, tableName, columnName, tableAlias, length, equal);
    }

    return ret;
  }

  @Override
  public String getTimeDifference(String column, long seconds) {
    StringBuilder sb = new StringBuilder();
    sb.append(column);
    // The sign picks the operator and the absolute value is appended, e.g. column "t" with -30
    // gives "t - 30 SECOND", and with 0 gives "t + 0 SECOND".
    if (seconds >= 0) {
      sb.append(" + ");
    } else {
      sb.append(" - ");
    }
    sb.append(Math.abs(seconds));
    sb.append(" SECOND");
    return sb.toString();
  }

  @Override
  public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
    // Rejects invalid size and scale combinations before any mapping.
    checkTypeSizeAndScale(jdbcTypeCode, size, scale);
    String ret;
    switch (jdbcTypeCode) {
    case Types.BIT:
    case Types.TINYINT:
    case Types.SMALLINT:
      ret = "SMALLINT";
      break;

    case Types.BIGINT:
    case Types.DECIMAL:
    case Types.INTEGER:
    case Types.FLOAT:
    case Types.REAL:
    case Types.BOOLEAN:
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
      ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
      break;

    // The binary and character cases deliberately fall through when the size exceeds a limit: each
    // case tries the next larger type. For example BINARY with size 300 fails the 254 check and
    // becomes "VARCHAR(300) FOR BIT DATA"; size 40000 fails every limit and ends as "BLOB (1G)".
    case Types.BINARY:
      if (size <= 254) {
        ret = String.format("CHAR(%d) FOR BIT DATA", size);
        break;
      }
    case Types.VARBINARY:
      if (size <= 32672) {
        ret = String.format("VARCHAR(%d) FOR BIT DATA", size);
        break;
      }
    case Types.LONGVARBINARY:
      if (size <= 32700) {
        ret = "LONG VARCHAR FOR BIT DATA";
        break;
      }
    case Types.BLOB:
      ret = "BLOB (1G)";
      break;

    // Same cascade for character data, e.g. CHAR with size 500 becomes "VARCHAR(500)", and VARCHAR
    // with size 32680 becomes "LONG VARCHAR".
    case Types.CHAR:
      if (size <= 254) {
        ret = String.format("CHAR(%d)", size);
        break;
      }
    case Types.VARCHAR:
      if (size <= 32672) {
        ret = String.format("VARCHAR(%d)", size);
        break;
      }
    case Types.LONGVARCHAR:
      if (size <= 32700) {
        ret = "LONG VARCHAR";
        break;
      }
    case Types.CLOB:
      ret = "CLOB (1G)";
      break;

    case Types.SQLXML:
      ret = "XML";
      break;

    case Types.NUMERIC:
      // Size is used as precision, so size 10 and scale 2 give "DECIMAL(10,2)".
      ret = String.format("DECIMAL(%d,%d)", size, scale);
      break;

    case Types.DOUBLE:
      ret = "DOUBLE";
      break;
    default:
      // Unmapped type codes yield null, so callers must handle a missing mapping.
      ret = null;
      break;
    }

    return ret;
  }

  @Override
  public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notEmpty(oldName, "oldName");
    ArgChecks.notEmpty(newName, "newName");

    DatabaseMetaData meta = con.getMetaData();
    String catalog = con.getCatalog();
    String schema = con.getSchema();

    // Keys are read before renaming, because afterwards they can no longer be looked up under the
    // old name.
    PrimaryKey pk = MetaDataTools.readPrimaryKey(meta, catalog, schema, oldName);
    ForeignKey[] expKeys = MetaDataTools.readExportedKeys(meta, catalog, schema, oldName);
    ForeignKey[] impKeys = MetaDataTools.readForeignKeys(meta, catalog, schema, oldName);

    // Exported keys now reference the new table; a self-referencing key also gets its own table
    // renamed.
    for (int i = 0; i < expKeys.length; ++i) {
      expKeys[i].setPkTable(newName);
      if (oldName.equalsIgnoreCase(expKeys[i].getTable())) {
        expKeys[i].setTable(newName);
      }
    }

    // Imported keys now belong to the new table; when they point back at the old table itself,
    // that target is renamed too.
    for (int i = 0; i < impKeys.length; ++i) {
      impKeys[i].setTable(newName);
      if (oldName.equalsIgnoreCase(impKeys[i].getPkTable())) {
        impKeys[i].setPkTable(newName);
      }
    }

    // Statements are built from the primary key with empty key lists, and the RENAME is appended
    // so both run in one batch.
    List<String> stmts = DbUpdateTools.updateConstraints(con, null, pk, Collections.<ForeignKey> emptyList(), Collections.<ForeignKey> emptyList(), null);
    stmts.add(String.format("RENAME TABLE %s TO %s", oldName, newName));
    SQLTools.executeSQLStatements(con, stmts, false);
    // After the rename the constraints are rebuilt against the new name, this time with the
    // rewritten exported and imported keys.
    pk.setTable(newName);
    List<ForeignKey> expKeyList = Arrays.asList(expKeys);
    List<ForeignKey> impKeyList = Arrays.asList(impKeys);
    stmts = DbUpdateTools.updateConstraints(con, null, pk, expKeyList, impKeyList, null);
    SQLTools.executeSQLStatements(con, stmts, false);
  }

  @Override
  public void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns) throws SQLException {
    ArgChecks.notNull(con, "con");
    ArgChecks.notEmpty(tableName, "tableName");
    ArgChecks.notNull(columns, "columns");

    DatabaseMetaData metaData = con.getMetaData();
    tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);

    // The doubled %% survives the first format as a %s slot for the column, e.g. table T with
    // nullable true gives "ALTER TABLE T ALTER COLUMN %s DROP NOT NULL".
    final String alter = String.format("ALTER TABLE %s ALTER COLUMN %%s %s NOT NULL", tableName, (nullable ? "DROP" : "SET"));

    Set<UniqueConstraint> dropUc;

    // Only when columns become nullable are unique constraints that contain any of them collected
    // for dropping; the set holds a constraint spanning several listed columns once.
    if (nullable) {
      UniqueConstraint[] uniConsts = MetaDataTools.readUniqueConstraints(this.getDatabaseName(), metaData, con.getCatalog(), con.getSchema(), tableName);
      dropUc = new HashSet<UniqueConstraint>(uniConsts.length);
      for (String column : columns) {
        // Names are case-adjusted before matching, but the ALTER below uses the names as passed.
        column = MetaDataTools.adjustIdentifierCase(metaData, column);
        for (UniqueConstraint uniConst : uniConsts) {
          if (uniConst.containsColumn(column)) {
            dropUc.add(uniConst);
          }
        }
      }
    } else {
      dropUc = Collections.emptySet();
    }

    Statement stmt = con.createStatement();
    try {
      for (UniqueConstraint uniqueConstraint : dropUc) {
        stmt.addBatch(StatementBuilder.dropConstraint(metaData, false, uniqueConstraint));
      }
      // Runs even when no constraint was added, i.e. for an empty batch.
      stmt.executeBatch();

      for (String column : columns) {
        stmt.execute(String.format(alter, column));
        // A REORG follows each single column change, so a long column list costs one
        // reorganisation per column.
        this.reorganiseTable(con, tableName);
      }
      stmt = JDBCTools.close(stmt);
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

  @Override
  public int adaptResultSetType(int resultSetType, int resultSetConcurrency) {
    // A forward-only cursor is not kept when updatable concurrency is requested; it becomes
    // scroll-sensitive, and every other combination passes through unchanged.
    if (ResultSet.TYPE_FORWARD_ONLY == resultSetType && ResultSet.CONCUR_UPDATABLE == resultSetConcurrency) {
      resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
    }
    return resultSetType;
  }

  @Override
  public boolean isTableMissing(SQLException ex) {
    // Each classifier compares only the SQLSTATE; a null state matches none of them.
    return "42704".equals(ex.getSQLState());
  }

  @Override
  public boolean isUniqueViolation(SQLException ex) {
    return "23505".equals(ex.getSQLState());
  }

  @Override
  public boolean isForeignKeyViolation(SQLException ex) {
    return "23503".equals(ex.getSQLState());
  }

  // SQLSTATE 40001: deadlock or lock timeout occurred
  @Override
  public boolean isLockTimeout(SQLException ex) {
    return "40001".equals(ex.getSQLState());
  }

  @Override
  public boolean isSyntaxError(SQLException ex) {
    return "42601".equals(ex.getSQLState());
  }

  @Override
  public Timestamp getCurrentTime(ExtendedConnection con) throws SQLException {
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = con.createStatement();
      rs = stmt.executeQuery("VALUES CURRENT_TIMESTAMP");
      if (!rs.next()) {
        throw new SQLException("Cannot retrieve current timestamp");
      }

      // The timestamp is read with a UTC calendar, so it is not shifted into the JVM's default
      // time zone.
      Timestamp ret = rs.getTimestamp(1, JDBCTools.createUTCCalendar());
      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);
      return ret;
    } finally {
      JDBCTools.closeQuietly(stmt, rs);
    }
  }

  @Override
  public boolean sequenceExists(ExtendedConnection connection, String origSequenceName) throws SQLException {
    // The message names 'sequenceName' although the parameter is origSequenceName.
    if (null == origSequenceName) {
      throw new NullArgumentException("The parameter 'sequenceName' must not be null!");
    }
    // The name is case-adjusted to the metadata's identifier rules, then turned into a CHAR
    // literal for the catalog query.
    String sequenceName = MetaDataTools.adjustIdentifierCase(connection.getMetaData(), origSequenceName);
    sequenceName = connection.formatValue(sequenceName, Types.CHAR);
    String query = DB2AccessProvider.SEQUENCE_EXISTS;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The sequence is looked up only in the connection's current schema.
      stmt = connection.prepareStatement("values current schema");
      stmt.setFetchSize(2);
      rs = stmt.executeQuery();
      rs.next();
      String sequenceSchema = connection.formatValue(rs.getString(1), Types.CHAR);
      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);
      query = String.format(query, sequenceSchema, sequenceName);
      stmt = connection.prepareStatement(query);
      stmt.setFetchSize(2);
      rs = stmt.executeQuery();
      // Any returned row means the sequence exists; no row means it does not.
      boolean exists = rs.next();
      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);
      return exists;
    } finally {
      JDBCTools.closeQuietly(stmt, rs);
    }
  }

  @Override
  public long nextID(ExtendedConnection connection, String sequenceName) throws SQLException {
    if (null == sequenceName) {
      throw new NullArgumentException("The parameter 'sequenceName' must not be null!");
    }
    String query = String.format(DB2AccessProvider.NEXT_ID, sequenceName);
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
    // Validates the auto-commit state before anything is locked.
    ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

    Statement stmt = null;
    try {
      stmt = con.createStatement();
      try {
        // The lock timeout set here remains on the connection after the method returns.
        this.setLockTimeout(con, timeout);
        String query = String.format("LOCK TABLE %s IN EXCLUSIVE MODE", tableName);
        stmt.execute(query);
      } catch (SQLException sqle) {
        // Only SQLSTATE 40001 becomes a TimeoutException; every other failure is rethrown
        // unchanged.
        if (this.isLockTimeout(sqle)) {
          String msg = String.format("Retrieved a timeout while trying to acquire the table lock '%s' with a timeout of %d.", tableName, timeout);
          throw new TimeoutException(msg);
        } else {
          throw sqle;
        }
      }
      stmt = JDBCTools.close(stmt);
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

  /**
   * Returns the previous lock timeout in milliseconds so a caller can restore it, and installs the
   * new one in whole seconds.
   */
  @Override
  public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException {
    PreparedStatement stmt = null;
    try {
      stmt = con.prepareStatement("VALUES(CURRENT LOCK TIMEOUT)");

      long ret;
      ResultSet rs = null;
      try {
        rs = stmt.executeQuery();
        if (rs.next()) {
          ret = rs.getLong(1);
          // The special register holds seconds, hence the factor 1000; a NULL value or no row
          // reports 0.
          ret *= 1000;
          if (rs.wasNull()) {
            ret = 0;
          }
        } else {
          ret = 0;
        }
        rs = JDBCTools.close(rs);
      } finally {
        JDBCTools.closeQuietly(rs);
      }
      stmt = JDBCTools.close(stmt);

      // Any negative timeout becomes -1; otherwise milliseconds are rounded up to seconds, e.g.
      // 1500 gives 2, 1 gives 1 and 0 stays 0.
      if (timeout < 0) {
        timeout = -1;
      } else {
        timeout = (long) Math.ceil(((double) timeout) / 1000.0);
      }
      stmt = con.prepareStatement(String.format("SET CURRENT LOCK TIMEOUT %d", timeout));
      stmt.execute();
      stmt = JDBCTools.close(stmt);
      return ret;
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

  @Override
  public void setDefaultLockTimeout(ExtendedConnection con) throws SQLException {
    PreparedStatement stmt = null;
    try {
      // Resets the register to NULL rather than to a number.
      stmt = con.prepareStatement("SET CURRENT LOCK TIMEOUT NULL");
      stmt.execute();
      stmt = JDBCTools.close(stmt);
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

  @Override
  public void addColumn(ExtendedConnection con, String tableName, String columnName, String correspondingDbType) throws SQLException {
    super.addColumn(con, tableName, columnName, correspondingDbType);

    // Each column change from the base class is followed by a REORG of the table.
    this.reorganiseTable(con, tableName);
  }

  @Override
  public void renameColumn(ExtendedConnection con, String tableName, String oldColumnName, String newColumnName) throws SQLException {
    super.renameColumn(con, tableName, oldColumnName, newColumnName);

    this.reorganiseTable(con, tableName);
  }

  @Override
  public void dropColumn(ExtendedConnection con, String tableName, String columnName) throws SQLException {
    super.dropColumn(con, tableName, columnName);
    this.reorganiseTable(con, tableName);
  }

  /**
   * Runs REORG through the SYSPROC.ADMIN_CMD procedure; the table name goes into the command text
   * unquoted and as given.
   */
  protected void reorganiseTable(ExtendedConnection eCon, String tableName) throws SQLException {
    PreparedStatement stmt = null;
    try {
      String sql = String.format("CALL SYSPROC.ADMIN_CMD('REORG TABLE %s')", tableName);
      stmt = eCon.prepareStatement(sql);
      stmt.execute();
      stmt = JDBCTools.close(stmt);
    } finally {
      JDBCTools.closeQuietly(stmt);
    }
  }

}
