/*
 * Supplies PostgreSQL-specific behaviour on top of DefaultDBAccessProvider: it maps JDBC type
 * codes to PostgreSQL column types, recognises PostgreSQL SQLSTATE codes, creates and reads
 * sequences, and locks tables with timeouts. Lock handling reads the server version from
 * connection metadata on every call. Servers from 9.3 on use the lock_timeout setting, applied
 * with SET LOCAL inside the caller's transaction. Older servers either fall back to the superclass
 * or poll with NOWAIT, sleeping LOCK_TABLE_POLL_TIME between attempts, so init must run before
 * lockTable polls. Everything not overridden here is handled by the superclass.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.util.ArgChecks;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * A {@link de.bellero.adept2.base.dbaccess.DBAccessProvider DBAccessProvider} for PostgreSQL
 * databases.
 */
public class PostgreSQLAccessProvider extends DefaultDBAccessProvider {

    /** The interval in milliseconds between attempts to acquire a table lock when lock timeouts are not supported. */
    protected long LOCK_TABLE_POLL_TIME;

    /**
     * Filled in order as name, start and increment; for example ("seq_a", 1, 1) gives "CREATE
     * SEQUENCE seq_a START WITH 1 INCREMENT BY 1". The name is inserted verbatim.
     */
    private static final String CREATE_SEQUENCE    = "CREATE SEQUENCE %s START WITH %d INCREMENT BY %d";

    /**
     * The sequence name becomes a single-quoted string literal passed to nextval.
     */
    private static final String NEXT_ID            = "SELECT nextval('%s')";


    /**
     * Default Constructor
     */
    public PostgreSQLAccessProvider() {
        super();
    }


    @Override
    public DatabaseName getDatabaseName() {
        return DatabaseName.POSTGRES;
    }


    @Override
    public void init(Configuration conf, String appName) {
        super.init(conf, appName);
        // A configuration is read for the poll interval with no fallback in this code; only a null
        // configuration gets the inherited default.
        if (conf != null)
            LOCK_TABLE_POLL_TIME = conf.getLong("LockTablePollTime");
        else
            LOCK_TABLE_POLL_TIME = DEFAULT_LOCK_TABLE_POLL_TIME;
    }


    @Override
    public boolean isSupportedConnectionURL(String subProtocol, String subName) {
        // Only the subprotocol decides, case-insensitively, so "PostgreSQL" also matches; subName
        // is ignored.
        return "postgresql".equalsIgnoreCase(subProtocol);
    }


    @Override
    public String getCurrentSchema(Connection con) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("SELECT current_schema()");
            stmt.setFetchSize(2);
            rs = stmt.executeQuery();
            rs.next();
            String schema = rs.getString(1);
            // The finally block closes quietly on paths where an earlier step threw before these
            // closes ran.
            rs = JDBCTools.close(rs);
            stmt = JDBCTools.close(stmt);
            return schema;
        } finally {
            JDBCTools.closeQuietly(stmt, rs);
        }
    }


    @Override
    public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {

        // Size and scale are validated before any mapping, so rejected combinations fail here even
        // for types handled below; getColumnTypeString relies on this by catching
        // IllegalArgumentException and retrying.
        checkTypeSizeAndScale(jdbcTypeCode, size, scale);

        switch (jdbcTypeCode) {

            // National character types get null, meaning this provider offers no corresponding
            // column type for them.
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.NCLOB:
                return null;

            // PostgreSQL has no one-byte integer, so BIT and TINYINT widen to SMALLINT.
            case Types.BIT:
            case Types.TINYINT:
                return "SMALLINT";

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                return "BYTEA";

            case Types.LONGVARCHAR:
            case Types.CLOB:
                return "TEXT";

            default:
                // Every other type code, including numeric, date and plain character types, uses
                // the superclass mapping.
                return super.getCorrespondingDBType(jdbcTypeCode, size, scale);
        }

    }


    @Override
    public String formatValue(Object value, int sqlType) {

        if (value == null) {
            // Null becomes the unquoted SQL literal null regardless of sqlType.
            return "null";
        }

        switch (sqlType) {

            case Types.BOOLEAN:
                String ret;
                // Boolean objects become unquoted true or false; any other value uses its toString
                // unchanged, so the string "t" stays "t".
                if (value instanceof Boolean) {
                    ret = ((Boolean) value).booleanValue() ? "true" : "false";
                } else {
                    ret = value.toString();
                }
                return ret;

            default:
                return super.formatValue(value, sqlType);
        }
    }


    @Override
    public void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns)
            throws SQLException {
        ArgChecks.notNull(con, "con");
        ArgChecks.notEmpty(tableName, "tableName");
        ArgChecks.notNull(columns, "columns");

        // Two-stage formatting: %%s survives the first pass as %s. For table "orders" with
        // nullable false this yields "ALTER TABLE orders ALTER COLUMN %s SET NOT NULL", which the
        // loop fills once per column; nullable true gives DROP NOT NULL.
        String alter = String.format("ALTER TABLE %s ALTER COLUMN %%s %s NOT NULL",
                tableName, (nullable ? "DROP" : "SET"));

        Statement stmt = con.createStatement();
        try {
            // One statement per column goes into a single batch; an empty columns array produces
            // an empty batch.
            for (String column : columns) {
                stmt.addBatch(String.format(alter, column));
            }
            stmt.executeBatch();
            stmt = JDBCTools.close(stmt);
        } finally {
            JDBCTools.closeQuietly(stmt);
        }

    }


    @Override
    public boolean isTableMissing(SQLException ex) {
        // 42P01 is PostgreSQL's undefined_table state.
        return "42P01".equals(ex.getSQLState());
    }


    @Override
    public boolean isUniqueViolation(SQLException ex) {
        // 23505 is PostgreSQL's unique_violation state.
        return "23505".equals(ex.getSQLState());
    }


    @Override
    public boolean isForeignKeyViolation(SQLException ex) {
        // 23503 is PostgreSQL's foreign_key_violation state.
        return "23503".equals(ex.getSQLState());
    }


    @Override
    public boolean isLockTimeout(SQLException ex) {
        // 55P03 is lock_not_available, raised both by NOWAIT and by an expired lock_timeout;
        // lockTable depends on this.
        return "55P03".equals(ex.getSQLState());
    }


    @Override
    public boolean isSyntaxError(SQLException ex) {
        // 42601 is PostgreSQL's syntax_error state.
        return "42601".equals(ex.getSQLState());
    }


    @Override
    protected void createSequence(Statement stmt, String sequenceName, long start, long increment) throws SQLException {
        // Runs on the caller's statement, which the caller keeps owning and closing.
        String query = String.format(CREATE_SEQUENCE, sequenceName, start, increment);
        stmt.executeUpdate(query);
    }


    @Override
    public long nextID(ExtendedConnection connection, String sequenceName) throws SQLException {
        ArgChecks.notNull(sequenceName, "sequenceName");
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // nextval advances the sequence even if the surrounding transaction later rolls back.
            stmt = connection.prepareStatement(String.format(NEXT_ID, sequenceName));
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

        DatabaseMetaData md = con.getMetaData();
        // True from 9.3 on: 9.2 gives false, 9.3 and 10.0 give true. Only then is lock_timeout
        // available.
        boolean supportsTimeout = ((md.getDatabaseMajorVersion() == 9 && md.getDatabaseMinorVersion() >= 3)
                || md.getDatabaseMajorVersion() > 9);

        ArgChecks.notNull(con, "con");
        ArgChecks.notNull(tableName, "tableName");
        // LOCK TABLE holds only until the transaction ends and SET LOCAL lasts only for the
        // transaction, so autocommit would release both immediately.
        ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

        Statement stmt = null;

        String wait = "";
        // NOWAIT is used for timeout 0 (fail at once) and for old servers with a positive timeout
        // (poll). A negative timeout on an old server blocks without limit.
        if (timeout == 0 || (!supportsTimeout && timeout > 0)) {
            wait = " NOWAIT";
        }

        boolean locked = false;

        // The loop repeats only while unlocked and the elapsed time is below timeout, so zero or
        // negative timeouts make exactly one attempt.
        long startTime = System.currentTimeMillis();
        do {
            try {
                stmt = con.createStatement();

                try {
                    // On 9.3+ the timeout is reapplied before each attempt because the rollback
                    // after a failure discards SET LOCAL; timeout 0 relies on NOWAIT instead.
                    if (timeout != 0 && supportsTimeout) {
                        setLockTimeout(con, timeout);
                    }

                    String query = String.format("LOCK TABLE %s IN ACCESS EXCLUSIVE MODE%s", tableName, wait);
                    stmt.execute(query);
                    locked = true;
                } catch (SQLException sqle) {
                    if (isLockTimeout(sqle)) {
                        // PostgreSQL aborts the transaction on this error and rejects further
                        // statements until rollback, so rollback must come first.
                        con.rollback();

                        // A 9.3+ server has already waited the full lock_timeout, so there is
                        // nothing left to retry.
                        if (supportsTimeout) {
                            String msg = "Retrieved a timeout while trying to acquire the table lock '%s' with a timeout of %d.";
                            throw new TimeoutException(String.format(msg, tableName, timeout));
                        } else {
                            try {
                                // Sleeps the remaining time, capped at the poll interval. With
                                // timeout 5000, poll time 1000 and 4600 ms elapsed, rem is 400,
                                // and the loop ends after that sleep. A negative timeout always
                                // uses the poll interval.
                                long rem = (startTime + timeout) - System.currentTimeMillis();
                                if (rem > LOCK_TABLE_POLL_TIME || timeout < 0) {
                                    rem = LOCK_TABLE_POLL_TIME;
                                }
                                if (rem > 0)
                                    Thread.sleep(rem);
                            } catch (InterruptedException e) {
                                String msg = "Retrieved an interrupt while trying to acquire the table lock '%s' with a timeout of %d.";
                                throw new TimeoutException(String.format(msg, tableName, timeout));
                            }
                        }
                    } else {
                        throw sqle;
                    }
                }

                // The statement is recreated on each pass, so it is closed here before the next
                // attempt.
                stmt = JDBCTools.close(stmt);
            } finally {
                JDBCTools.closeQuietly(stmt);
            }
        } while (!locked && (System.currentTimeMillis() - startTime) < timeout);

        // Only old servers can leave the loop unlocked without an exception, for example after
        // timeout 0 fails once with NOWAIT.
        if (!supportsTimeout && !locked) {
            String msg = "The timeout of %d occurred while polling for the table lock '%s'.";
            throw new TimeoutException(String.format(msg, timeout, tableName));
        }
    }


    @Override
    public String useLockTimeout(ExtendedConnection con, String query, long timeout) throws SQLException {
        StringBuilder ret = new StringBuilder(query);
        // Only timeout 0 changes the query, for example "... FOR UPDATE" becomes "... FOR UPDATE
        // NOWAIT"; any other timeout returns the query unchanged.
        if (timeout == 0)
            ret.append(" NOWAIT");
        return ret.toString();
    }


    @Override
    public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        long ret;
        // Servers before 9.3 lack lock_timeout and use the superclass.
        if ((md.getDatabaseMajorVersion() == 9 && md.getDatabaseMinorVersion() < 3)
                || md.getDatabaseMajorVersion() < 9) {
            ret = super.setLockTimeout(con, timeout);
        } else {
            PreparedStatement stmt = null;

            try {
                stmt = con.prepareStatement("SHOW lock_timeout");

                ResultSet rs = null;
                try {
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        String value = rs.getString(1);
                        // A null value or no row counts as 0, the same value PostgreSQL uses for
                        // no limit.
                        if (rs.wasNull()) {
                            ret = 0;
                        } else {
                            ret = parseLockTimeout(value);
                        }
                    } else {
                        ret = 0;
                    }
                    rs = JDBCTools.close(rs);

                } finally {
                    JDBCTools.closeQuietly(rs);
                }

                stmt = JDBCTools.close(stmt);

                // A negative timeout becomes 0, which PostgreSQL treats as waiting forever. Zero
                // becomes 1 ms, so a request for no wait still fails almost at once instead of
                // meaning unlimited.
                if (timeout < 0)
                    timeout = 0;
                else if (timeout == 0)
                    timeout = 1;
                // The previous value, read above in milliseconds, is returned so a caller can
                // restore it later.
                internalSetLockTimeout(con, timeout);

            } finally {
                JDBCTools.closeQuietly(stmt);
            }
        }

        return ret;
    }


    /**
     * Parses the default lock timeout returned by the server for different units.
     * 
     * @param value
     *            the string value representing the default lock timeout.
     * @return the parsed value in milliseconds.
     * @throws SQLException
     *             if the string could not be parsed.
     */
    protected long parseLockTimeout(String value) throws SQLException {

        // Digits followed by an optional unit; without a unit the number is taken as milliseconds.
        // "5s" gives 5000, "2min" gives 120000 and "0" gives 0. Spaces or other units make the
        // match fail.
        Pattern pattern = Pattern.compile("^(\\d+)(ms|s|min|h|d)?$");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            long ret = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);

            if ("s".equals(unit)) {
                ret *= 1000;
            } else if ("min".equals(unit)) {
                ret *= 60 * 1000;
            } else if ("h".equals(unit)) {
                ret *= 60 * 60 * 1000;
            } else if ("d".equals(unit)) {
                ret *= 24 * 60 * 60 * 1000;
            }

            return ret;
        } else {
            String msg = "The string '%s' for the lock timeout cannot be parsed to a valid long value. Maybe the time unit is wrong.";
            throw new SQLException(String.format(msg, value));
        }
    }


    @Override
    public void setDefaultLockTimeout(ExtendedConnection con) throws SQLException {

        DatabaseMetaData md = con.getMetaData();
        // On 9.3+ this passes 0, which setLockTimeout turns into a 1 ms lock_timeout; the previous
        // value it returns is discarded.
        if ((md.getDatabaseMajorVersion() == 9 && md.getDatabaseMinorVersion() < 3)
                || md.getDatabaseMajorVersion() < 9) {
            super.setDefaultLockTimeout(con);
        } else {
            setLockTimeout(con, 0);
        }
    }


    protected void internalSetLockTimeout(ExtendedConnection con, long timeout) throws SQLException {
        PreparedStatement stmt = null;

        try {
            // A unitless integer for lock_timeout is in milliseconds. SET LOCAL has no lasting
            // effect outside a transaction block.
            stmt = con.prepareStatement(String.format("SET LOCAL lock_timeout = %d", timeout));
            stmt.execute();
            stmt = JDBCTools.close(stmt);
        } finally {
            JDBCTools.closeQuietly(stmt);
        }
    }


    @Override
    protected String createRecursionTableInternal(ExtendedConnection connection, String[] selectAttributes,
            String[] rootAttributes, String tableName, String startCondition,
            ParentToChildConnection[] parentToChildConnections, Integer maxDepth)
            throws SQLException {
        // Forwards every argument unchanged to createRecursionTable.
        return createRecursionTable(connection, selectAttributes, rootAttributes, tableName, startCondition,
                parentToChildConnections, maxDepth);
    }


    @Override
    protected String getColumnTypeString(ExtendedConnection con, String tableName, String columnName)
            throws SQLException {

        String ret = null;

        DatabaseMetaData metaData = con.getMetaData();

        // Names are adjusted to the case reported by the metadata before lookup, because
        // getColumns matches names as stored.
        tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
        columnName = MetaDataTools.adjustIdentifierCase(metaData, columnName);

        ResultSet rs = metaData.getColumns(con.getCatalog(), con.getSchema(),
                tableName, columnName);

        logger.fine(String.format("Queried columname '%1$s.%2$s'.", tableName, columnName));

        // If several rows match, the last one wins; with no match the result stays null.
        while (rs.next()) {
            int jdbcType = rs.getInt("DATA_TYPE");
            // Boolean columns can be reported as BIT, so a type name starting with "bool" is
            // treated as BOOLEAN.
            if (jdbcType == Types.BIT) {
                // check for some kind of boolean
                String jdbcTypeString = rs.getString("TYPE_NAME");
                if (jdbcTypeString.toLowerCase(Locale.ENGLISH).startsWith("bool")) {
                    jdbcType = Types.BOOLEAN;
                }
            }
            // A missing size or scale becomes -1, which getCorrespondingDBType receives as "not
            // given".
            int size = rs.getInt("COLUMN_SIZE");
            if (rs.wasNull())
                size = -1;
            int scale = rs.getInt("DECIMAL_DIGITS");
            if (rs.wasNull())
                scale = -1;

            // Fallbacks when values are rejected: first retry without the scale, then without both
            // size and scale. A third rejection propagates to the caller.
            try {
                ret = getCorrespondingDBType(jdbcType, size, scale);
            } catch (IllegalArgumentException ex) {
                try {
                    ret = getCorrespondingDBType(jdbcType, size, -1);
                } catch (IllegalArgumentException ex2) {
                    ret = getCorrespondingDBType(jdbcType, -1, -1);
                }
            }
        }

        return ret;
    }


    @Override
    public void dropRecursionTable(ExtendedConnection connection, String tableName)
            throws SQLException {
        // Forwards to dropRecursionTableTable with the same arguments.
        dropRecursionTableTable(connection, tableName);
    }

}
