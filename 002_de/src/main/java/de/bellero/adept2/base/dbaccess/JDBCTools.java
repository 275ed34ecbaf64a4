package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JDBCTools {

    /**
     * The minimal timestamp supported by the JDBC adapter in milliseconds since the epoch, which is
     * <code>0001-01-01 00:00:00 (UTC)</code>.
     */
    public static final long MIN_TIMESTAMP = -62135769600000L;

    /**
     * The maximal timestamp supported by the JDBC adapter in milliseconds since the epoch, which is
     * <code>9999-12-31 23:59:59.999 (UTC)</code>.
     */
    public static final long MAX_TIMESTAMP = 253402300799999L;

    private static Logger logger = LoggerTools.getLogger(JDBCTools.class);

    /**
     * Deactivates the <em>auto commit</em> feature of the specified connection. This means that it is from now on part
     * of the responsibilities of the caller to commit all modifications as well as other modifications performed on
     * that connection in the past (as it would need to be anyways even if <em>auto commit</em> is enabled).
     *
     * @param con
     *            the connection
     * @return returns <code>true</code> if <em>auto commit</em> was enabled before and has been disabled by this
     *         method, <code>false</code> otherwise
     * @throws SQLException
     *             if the connection errors or is closed
     */
    public static Boolean turnOffAutoCommit(Connection con) throws SQLException {

        // The returned state is meant to be passed later to restoreAutoCommit or rollbackQuietly
        // so that auto commit is only switched back on if this call switched it off.
        boolean previousAutoCommitState = con.getAutoCommit();
        if (previousAutoCommitState) {
            con.setAutoCommit(false);
        }
        return previousAutoCommitState;
    }

    /**
     * Closes the resultset if it is not <code>null</code>.
     *
     * @param rs
     *            the resultset which should be closed
     * @return always returns <code>null</code> so that reassigning the resultset variable closes and invalidates it in
     *         one single line:
     *
     *         <pre>
     * rs = JDBCTools.close(rs);
     *         </pre>
     *
     * @throws SQLException
     *             if the call to rs.close() throws a SQLException
     */
    public static <R extends ResultSet> R close(R rs) throws SQLException {
        if (rs != null) {
            rs.close();
        }
        return null;
    }

    /**
     * Closes the statement if it is not <code>null</code>.
     *
     * @param stmt
     *            the statement which should be closed
     * @return always returns <code>null</code> so that reassigning the statement variable closes and invalidates it in
     *         one single line:
     *
     *         <pre>
     * stmt = JDBCTools.close(stmt);
     *         </pre>
     *
     * @throws SQLException
     *             if the call to stmt.close() throws a SQLException
     */
    public static <S extends Statement> S close(S stmt) throws SQLException {
        if (stmt != null) {
            stmt.close();
        }
        return null;
    }

    /**
     * Commits and closes the connection if it is not <code>null</code>.
     *
     * @param con
     *            the connection which should be closed
     * @return always returns <code>null</code> so that reassigning the connection variable closes and invalidates it in
     *         one single line:
     *
     *         <pre>
     * con = JDBCTools.close(con);
     *         </pre>
     *
     * @throws SQLException
     *             if the call to con.commit() or con.close() throws a SQLException
     */
    public static <C extends Connection> C close(C con) throws SQLException {
        if (null != con) {
            // Pending work is committed, not rolled back, before closing when auto commit is off.
            // closeQuietly(Connection) does the opposite and rolls back.
            if (!con.getAutoCommit()) {
                con.commit();
            }
            con.close();
        }
        return null;
    }

    /**
     * Commits modifications to a {@link Connection}.
     *
     * @param con
     *            the connection
     * @return always returns <code>null</code> so that reassigning the connection variable commits and invalidates it
     *         in one single line:
     *
     *         <pre>
     * con = JDBCTools.commit(con);
     *         </pre>
     *
     * @throws SQLException
     *             if the call to {@link Connection#commit()} throws a SQLException or the <code>con</code> variable is
     *             <code>null</code>
     */
    public static <C extends Connection> C commit(C con) throws SQLException {
        con.commit();
        return null;
    }

    /**
     * Commits modifications to a {@link Connection} and, after that, reverts changes done to it by calling
     * {@link Connection#setAutoCommit(boolean)} with a value <code>true</code>.
     *
     * @param con
     *            the connection
     * @param previousAutoCommitState
     *            a Boolean value which indicates that the <em>auto commit</em> feature of the specified
     *            connection<br>
     *            Passing in <code>true</code> indicates that the <em>auto commit</em> feature was active before
     *            deactivating it by calling
     *            {@link JDBCTools#turnOffAutoCommit(java.sql.Connection)}<br>
     *            Passing in <code>false</code> indicates that the <em>auto commit</em> feature was <b>not</b> active
     *            before (hence, no need to restore anything). <br>
     *            Passing in <code>null</code> indicates that this method should not restore the <em>auto
     *            commit</em> feature of the specified connection, at all.
     * @return always returns <code>null</code> so that reassigning the connection variable restores and invalidates it
     *         in one single line:
     *
     *         <pre>
     * con = JDBCTools.restoreAutoCommit(con, true);
     *         </pre>
     *
     * @throws SQLException
     *             if the call to {@link Connection#commit()} or {@link Connection#setAutoCommit(boolean)} throws a
     *             SQLException or the <code>con</code> variable is <code>null</code>
     */
    public static <C extends Connection> C restoreAutoCommit(C con, Boolean previousAutoCommitState) throws SQLException {

        // With false or null nothing happens and nothing is committed; the surrounding transaction
        // stays owned by whoever turned auto commit off.
        if (previousAutoCommitState != null && previousAutoCommitState) {
            con.commit();
            con.setAutoCommit(true);
        }
        return null;
    }

    /**
     * Restores the transaction based on a {@link Connection} and the previous state of the <em>auto commit</em>
     * state.
     * <ul>
     * <li>If the previous auto commit state is {@code true} the given connection is committed and the
     * <em>auto commit</em> state of the connection is set to {@code true} again.
     * <li>If the previous auto commit state is {@code false} given save point is released.
     * </ul>
     *
     * @param con
     *            the connection
     * @param sp
     *            the save point
     * @param previousAutoCommitState
     *            a Boolean value which indicates that the <em>auto commit</em> feature of the specified
     *            connection<br>
     *            Passing in <code>true</code> indicates that the <em>auto commit</em> feature was active before
     *            deactivating it by calling
     *            {@link JDBCTools#turnOffAutoCommit(java.sql.Connection)}<br>
     *            Passing in <code>false</code> indicates that the <em>auto commit</em> feature was <b>not</b> active
     *            before (hence, no need to restore anything). <br>
     *            Passing in <code>null</code> indicates that this method should not restore the <em>auto
     *            commit</em> feature of the specified connection, at all.
     * @return always returns <code>null</code> so that reassigning the connection variable restores and invalidates it
     *         in one single line:
     *
     *         <pre>
     * con = JDBCTools.restoreAutoCommit(con, sp, true);
     *         </pre>
     *
     * @throws SQLException
     *             if the call to {@link Connection#releaseSavepoint(Savepoint)} or {@link Connection#commit()} or
     *             {@link Connection#setAutoCommit(boolean)} throws a SQLException or the <code>con</code> variable is
     *             <code>null</code>
     */
    public static <C extends Connection> C restoreAutoCommit(C con, Savepoint sp, Boolean previousAutoCommitState) throws SQLException {

        // With false the caller was already inside a transaction, so only the savepoint is
        // released and the outer transaction keeps running. With true the whole transaction is
        // committed and the savepoint goes with it.
        if (previousAutoCommitState != null) {
            if (previousAutoCommitState) {
                con.commit();
                con.setAutoCommit(true);
            } else {
                con.releaseSavepoint(sp);
            }
        }
        return null;
    }

    /**
     * Quietly closes the connection, the statement and the result set if they are not <code>null</code>. Any
     * SQLException is ignored. If the connection needs to be closed but has an active transaction, the transaction is
     * rolled back.
     *
     * @param con
     *            the connection which should be closed
     * @param stmt
     *            the statement which should be closed
     * @param rs
     *            the result set which should be closed
     */
    public static void closeQuietly(Connection con, Statement stmt, ResultSet rs) {
        // Closing runs from the innermost resource outward, result set, statement, then
        // connection, so each one is closed before what it depends on.
        closeQuietly(rs);
        closeQuietly(stmt);
        closeQuietly(con);
    }

    /**
     * Quietly closes the connection and the statement if they are not <code>null</code>. Any SQLException is ignored.
     *
     * @param con
     *            the connection which should be closed
     * @param stmt
     *            the statement which should be closed
     */
    public static void closeQuietly(Connection con, Statement stmt) {
        closeQuietly(stmt);
        closeQuietly(con);
    }

    /**
     * Quietly closes the statement and the result set if they are not <code>null</code>. Any SQLException is ignored.
     *
     * @param stmt
     *            the statement which should be closed
     * @param rs
     *            the result set which should be closed
     */
    public static void closeQuietly(Statement stmt, ResultSet rs) {
        closeQuietly(rs);
        closeQuietly(stmt);
    }

    /**
     * Quietly closes the connection if it is not <code>null</code> and if it has not already been closed. Any
     * SQLException is ignored and the transaction is rolled back before closing a connection.
     *
     * @param con
     *            the connection which should be closed
     */
    public static void closeQuietly(Connection con) {
        try {
            // The closed check avoids calling getAutoCommit or rollback on a closed connection,
            // which would throw.
            if (con != null && !con.isClosed()) {
                try {
                    // The rollback failure is caught on its own so that close() is still attempted
                    // afterwards.
                    if (!con.getAutoCommit()) {
                        con.rollback();
                    }
                } catch (SQLException ex) {
                    String msg = "A exception occurred while trying to close a JDBC connection quietly.";
                    logger.log(Level.FINE, msg, ex);
                }
                con.close();
            }
        } catch (Exception ex) {
            String msg = "An exception occurred while trying to close a JDBC connection quietly.";
            logger.log(Level.FINE, msg, ex);
        }
    }

    /**
     * Quietly closes all statements in <tt>stmts</tt> that are not <code>null</code>. Any SQLException is ignored.
     *
     * @param stmts
     *            the statements which should be closed
     */
    public static void closeQuietly(Statement... stmts) {
        // A null array throws NullPointerException here; null elements are skipped by
        // closeQuietly(Statement).
        for (Statement stmt : stmts) {
            closeQuietly(stmt);
        }
    }

    /**
     * Quietly closes a JDBC statement. Any SQLException is ignored. Nothing happens if the statement is
     * <code>null</code>.
     *
     * @param stmt
     *            the statement which should be closed
     */
    public static void closeQuietly(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception ex) {
                String msg = String.format("The exception %s will be ignored.", ex);
                logger.finest(msg);
            }
        }
    }

    /**
     * Quietly closes a JDBC resultset. Any SQLException is ignored. Nothing happens if the resultset is
     * <code>null</code>.
     *
     * @param rs
     *            the resultset which should be closed
     */
    public static void closeQuietly(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception ex) {
                String msg = String.format("The exception %s will be ignored.", ex);
                logger.finest(msg);
            }
        }
    }

    /**
     * Quietly rolls a transaction back and re-activates <em>auto commit</em> on the connection.
     *
     * @param con
     *            the connection which should be rolled back
     */
    public static void rollbackQuietly(Connection con) {
        try {
            // Nothing is done while auto commit is on, because then there is no open transaction
            // to roll back. Auto commit is switched on afterwards whatever it was before the
            // transaction began.
            if (con != null && !con.isClosed() && !con.getAutoCommit()) {
                con.rollback();
                con.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            String msg = "An attempted rollback in the data source has failed!";
            logger.log(Level.WARNING, msg, ex);
        }
    }

    /**
     * Quietly rolls a transaction back and resets the connection <em>auto commit</em> to the specified previous
     * state.
     *
     * @param con
     *            the connection which should be rolled back
     * @param previousAutoCommitState
     *            a Boolean value which indicates the auto commit state to which the specified connection should be
     *            reset<br>
     *            Passing in <code>null</code> indicates that this method should not reset the <em>auto
     *            commit</em> feature of the specified connection. The <code>previousAutoCommitState</code> value
     *            should thus be the value of the actual execution scope.
     */
    public static void rollbackQuietly(Connection con, Boolean previousAutoCommitState) {
        if (con != null) {
            try {
                // The rollback and the auto-commit reset are in separate try blocks so that a
                // failed rollback still lets the auto-commit state be restored.
                if (!con.getAutoCommit()) {
                    con.rollback();
                }
            } catch (SQLException ex) {
                String msg = "A SQLException occurred while trying to rollback the previous action.";
                logger.log(Level.FINE, msg, ex);
            }
            if (previousAutoCommitState != null) {
                try {
                    con.setAutoCommit(previousAutoCommitState);
                } catch (SQLException e) {
                    String msg = String.format("A SQLException occurred while trying to set auto commit to %s.",
                            previousAutoCommitState);
                    logger.log(Level.FINE, msg, e);
                }
            }
        }
    }

    /**
     * Quietly rolls a transaction back to a certain savepoint and re-activates <em>auto commit</em> on the connection.
     *
     * @param con
     *            the connection which should be rolled back
     * @param sp
     *            the savepoint to roll back to
     */
    public static void rollbackQuietly(Connection con, Savepoint sp) {
        try {
            // With a null savepoint nothing is rolled back. Auto commit is only set back to true
            // when the rollback to the savepoint succeeded.
            if (con != null && sp != null && !con.getAutoCommit()) {
                con.rollback(sp);
                con.setAutoCommit(true);
            }
        } catch (SQLException ex) {
            String msg = "An attempted rollback in the data source has failed!";
            logger.log(Level.WARNING, msg, ex);
        }
    }

    /**
     * Quietly rolls a transaction back to a certain savepoint and resets the connection <em>auto commit</em> to the
     * specified previous state.
     *
     * @param con
     *            the connection which should be rolled back
     * @param sp
     *            the savepoint to roll back to
     * @param previousAutoCommitState
     *            a Boolean value which indicates the auto commit state to which the specified connection should be
     *            reset<br>
     *            Passing in <code>null</code> indicates that this method should not reset the <em>auto
     *            commit</em> feature of the specified connection. The <code>previousAutoCommitState</code> value
     *            should thus be the value of the actual execution scope.
     */
    public static void rollbackQuietly(Connection con, Savepoint sp, Boolean previousAutoCommitState) {
        // A null savepoint skips the whole method, including the auto-commit reset.
        if (con != null && sp != null) {
            try {
                if (!con.getAutoCommit()) {
                    con.rollback(sp);
                }
            } catch (SQLException ex) {
                String msg = "A SQLException occurred while trying to rollback the previous action.";
                logger.log(Level.FINE, msg, ex);
            }
            if (previousAutoCommitState != null) {
                try {
                    con.setAutoCommit(previousAutoCommitState);
                } catch (SQLException e) {
                    String msg = String.format("A SQLException occurred while trying to set auto commit to %s.",
                            previousAutoCommitState);
                    logger.log(Level.FINE, msg, e);
                }
            }
        }
    }

    /**
     * Returns a String representation of the date like <code>yyyy-MM-dd</code>. The string is independent of the
     * current timezone (all conversions are based on UTC).
     * <p>
     * Dates before <code>0001-01-01 00:00:00 (UTC)</code> and after <code>9999-12-31 23:59:59 (UTC)</code> are not
     * supported.
     * </p>
     *
     * @param d
     *            the date
     * @return the date as a String
     * @throws IllegalArgumentException
     *             if the provided date is invalid
     */
    public static String toString(Date d) {
        // A null date throws NullPointerException here. The range check uses milliseconds, so a
        // value within the last second of the upper bound still passes.
        if (d.getTime() < MIN_TIMESTAMP) {
            throw new IllegalArgumentException("the timestamp must not be before 0001-01-01 00:00:00 (UTC)");
        } else if (d.getTime() > MAX_TIMESTAMP) {
            throw new IllegalArgumentException("the timestamp must not be after 9999-12-31 23:59:59 (UTC)");
        } else {
            return df("yyyy-MM-dd").format(d);
        }
    }

    /**
     * Returns a String representation of the time like <code>HH:mm:ss</code>. The string is independent of the current
     * timezone (all conversions are based on UTC).
     *
     * @param t
     *            the time
     * @return the time as a String
     */
    public static String toString(Time t) {
        // No range check is applied to times; only the time of day in UTC is printed, so any
        // millisecond value formats.
        return df("HH:mm:ss").format(t);
    }

    /**
     * Returns a String representation of the timestamp like <code>yyyy-MM-dd HH:mm:ss.S</code>. The string is
     * independent of the current timezone (all conversions are based on UTC).
     * <p>
     * WARNING: A JDBC timestamp has a 0.000000001 sec resolution, while ansi sql timestamps and this JDBCTools
     * toString-method has a 0.000001 sec resolution
     * </p>
     * <p>
     * Timestamps before <code>0001-01-01 00:00:00 (UTC)</code> and after <code>9999-12-31 23:59:59 (UTC)</code> are not
     * supported.
     * </p>
     *
     * @param ts
     *            the timestamp
     * @return the timestamp as a String
     */
    public static String toString(Timestamp ts) {

        if (ts.getTime() < MIN_TIMESTAMP) {
            throw new IllegalArgumentException("the timestamp must not be before 0001-01-01 00:00:00 (UTC)");
        } else if (ts.getTime() > MAX_TIMESTAMP) {
            throw new IllegalArgumentException("the timestamp must not be after 9999-12-31 23:59:59 (UTC)");
        }

        // Whole seconds are formatted in UTC without milliseconds; the fraction is appended from
        // getNanos() below, because the pattern's millisecond field cannot show microseconds.
        String tsString = df("yyyy-MM-dd HH:mm:ss").format(ts);
        String nanoString;
        // A zero nano part is written as ".0" and not stripped to an empty fraction, so the output
        // always has at least one fractional digit.
        if (ts.getNanos() == 0) {
            nanoString = "0";
        } else {
            // Microseconds, zero-padded to six digits, then trailing zeros stripped. Example:
            // 120000000 nanos gives 120000, then "120000", then "12", so ".12". 5000 nanos gives
            // 5, then "000005", so ".000005". Sub-microsecond digits are dropped by the integer
            // division.
            nanoString = StringTools.rtrim(StringTools.lpad(Integer.toString(ts.getNanos() / 1000), 6, "0"), "0");
        }
        return tsString + "." + nanoString;
    }

    /**
     * Trims the specified {@link Date} to a valid date range. The range has the following boundaries:
     * <code>0001-01-01 00:00:00 (UTC)</code> and <code>9999-12-31 23:59:59 (UTC)</code>
     *
     * @param d
     *            the {@link Date} to be trimmed
     * @return a new instance of {@link Date} trimmed from the specified parameter.
     */
    public static Date trim(Date d) {
        // A copy is always returned, even for in-range dates, so the caller's instance is never
        // changed.
        Date nd = new Date(d.getTime());
        if (d.getTime() < MIN_TIMESTAMP) {
            nd.setTime(MIN_TIMESTAMP);
        } else if (d.getTime() > MAX_TIMESTAMP) {
            nd.setTime(MAX_TIMESTAMP);
        }
        return nd;
    }

    /**
     * Trims the specified {@link Timestamp} to a valid timestamp range. The range has the following boundaries:
     * <code>0001-01-01 00:00:00 (UTC)</code> and <code>9999-12-31 23:59:59 (UTC)</code>
     *
     * @param ts
     *            the {@link Timestamp} to be trimmed
     * @return a new instance of {@link Timestamp} trimmed from the specified parameter.
     */
    public static Timestamp trim(Timestamp ts) {
        Timestamp nts = new Timestamp(ts.getTime());
        // The Timestamp constructor only carries millisecond precision into the nanos, so the full
        // nano part is copied explicitly to keep sub-millisecond digits for in-range values.
        nts.setNanos(ts.getNanos());
        if (ts.getTime() < MIN_TIMESTAMP) {
            nts.setTime(MIN_TIMESTAMP);
            // setTime(MIN_TIMESTAMP) already leaves zero nanos; setting zero again keeps the lower
            // bound exact whatever the input's nanos were.
            nts.setNanos(0);
        } else if (ts.getTime() > MAX_TIMESTAMP) {
            nts.setTime(MAX_TIMESTAMP);
            // The upper bound is set to the last nanosecond of the final second, so a clamped
            // value compares at or after any in-range timestamp with the same millisecond.
            nts.setNanos(999999999);
        }
        return nts;
    }

    private static DateFormat df(String pattern) {
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe and
        // this class has only static members.
        DateFormat df = new SimpleDateFormat(pattern);
        // UTC is fixed so that the printed text does not depend on the JVM default time zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    /**
     * Creates a UTC based calendar that can be used to initialize database connections with. This makes sure that data
     * written to the database is normalized to UTC.
     *
     * @return the UTC based calendar
     */
    public static Calendar createUTCCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns the specified {@link SQLException} in a generalised form. A {@link SQLException} is generalised if:
     * <ul>
     * <li>its class is not from the packages <code>java.sql</code>, <code>javax.sql</code> or
     * <code>sun.jdbc</code></li>
     * <li>or it has a cause</li>
     * </ul>
     *
     * @param ex
     *            the {@link SQLException}
     * @param generalLogger
     *            an optional logger (not a JDBC one) that is used to indicate that an exception has been generalised.
     *            It can be <code>null</code>, in which nothing (special) happens
     * @return the specified SQL exception encoded in a generalised form.
     */
    public static SQLException generalise(SQLException ex, Logger generalLogger) {

        String className = ex.getClass().getName();
        // Exceptions from the standard JDBC packages without a cause are returned as they are. Any
        // other class, or any exception with a cause, is rebuilt as a plain SQLException so that
        // the exception class and its cause are not passed on.
        if ((className.startsWith("java.sql.") || className.startsWith("javax.sql.") || className.startsWith("sun.jdbc."))
                && ex.getCause() == null) {
            return ex;
        } else {
            // Only message, SQL state, vendor code and stack trace are copied; the cause is
            // deliberately dropped.
            SQLException result = new SQLException(ex.getMessage(), ex.getSQLState(), ex.getErrorCode());
            result.setStackTrace(ex.getStackTrace());
            if (generalLogger != null) {
                String msg = "generalising custom SQLException";
                generalLogger.log(Level.FINE, msg, ex);
            }
            if (ex.getNextException() != null) {
                // The next-exception chain is generalised recursively, so every element of the
                // chain follows the same rule. A very long chain means a deep recursion.
                result.setNextException(JDBCTools.generalise(ex.getNextException(), generalLogger));
            }
            return result;
        }
    }

    /**
     * Returns the specified {@link SQLClientInfoException} in a generalised form. A {@link SQLClientInfoException} is
     * generalised if:
     * <ul>
     * <li>its class is not from the packages <code>java.sql</code>, <code>javax.sql</code> or
     * <code>sun.jdbc</code></li>
     * <li>or it has a cause</li>
     * </ul>
     *
     * @param ex
     *            the {@link SQLClientInfoException}
     * @param generalLogger
     *            an optional logger (not a JDBC one) that is used to indicate that an exception has been generalised.
     *            It can be <code>null</code>, in which nothing (special) happens
     * @return the specified SQL exception encoded in a generalised form.
     */
    public static SQLClientInfoException generaliseSQLClientInfoException(SQLClientInfoException ex,
            Logger generalLogger) {

        String className = ex.getClass().getName();
        if ((className.startsWith("java.sql.") || className.startsWith("javax.sql.") || className.startsWith("sun.jdbc."))
                && ex.getCause() == null) {
            return ex;
        } else {
            SQLClientInfoException result = new SQLClientInfoException(ex.getMessage(), ex.getSQLState(),
                    ex.getErrorCode(), ex.getFailedProperties());
            result.setStackTrace(ex.getStackTrace());
            if (generalLogger != null) {
                String msg = "generalising custom SQLException";
                generalLogger.log(Level.FINE, msg, ex);
            }
            if (ex.getNextException() != null) {
                // The chained exceptions are generalised as plain SQLExceptions, not as
                // SQLClientInfoExceptions; only the head keeps its failed properties.
                result.setNextException(JDBCTools.generalise(ex.getNextException(), generalLogger));
            }
            return result;
        }
    }

    /**
     * Sets the highest supported transaction isolation level by the provided database connection. The transaction
     * isolation level is iterated from the specified level to the lowest levels until a level is found that is
     * supported.
     *
     * @param con
     *            the connection
     * @param isoLevel
     *            the isolation level that is requested. It is set to one of the supported levels, starting with the
     *            highest one
     * @return the set isolation level
     * @throws SQLException
     *             if retrieving the meta data or setting the isolation level fails
     */
    public static int setMaximumIsolationLevel(Connection con, int isoLevel) throws SQLException {

        DatabaseMetaData metaData = con.getMetaData();
        int ret = isoLevel;
        // The checks run from strongest to weakest and the first supported level not above the
        // request wins. This relies on the JDBC constants rising with strength (READ_UNCOMMITTED
        // 1, READ_COMMITTED 2, REPEATABLE_READ 4, SERIALIZABLE 8). Example: a request of 4 on a
        // database without REPEATABLE_READ gives 2.
        if (ret >= Connection.TRANSACTION_SERIALIZABLE && metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE)) {
            ret = Connection.TRANSACTION_SERIALIZABLE;
        } else if (ret >= Connection.TRANSACTION_REPEATABLE_READ && metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ)) {
            ret = Connection.TRANSACTION_REPEATABLE_READ;
        } else if (ret >= Connection.TRANSACTION_READ_COMMITTED && metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED)) {
            ret = Connection.TRANSACTION_READ_COMMITTED;
        } else if (ret >= Connection.TRANSACTION_READ_UNCOMMITTED && metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
            ret = Connection.TRANSACTION_READ_UNCOMMITTED;
        }

        // If no branch matched, for example a request of TRANSACTION_NONE or no supported level at
        // or below it, the requested value itself is passed to the driver unchanged.
        con.setTransactionIsolation(ret);

        return ret;
    }

    /**
     * Sets the lowest supported transaction isolation level by the provided database connection. The transaction
     * isolation level is iterated from the specified level to the highest levels until a level is found that is
     * supported.
     *
     * @param con
     *            the connection
     * @param isoLevel
     *            the isolation level that is requested. It is set to one of the supported levels starting with the
     *            lowest one
     * @return the set isolation level
     * @throws SQLException
     *             if retrieving the meta data or setting the isolation level fails
     */
    public static int setMinimumIsolationLevel(Connection con, int isoLevel) throws SQLException {

        DatabaseMetaData metaData = con.getMetaData();
        int ret = isoLevel;
        // The checks run from weakest upward and take the first supported level not below the
        // request. Example: a request of 2 on a database without READ_COMMITTED gives 4 if that is
        // supported.
        if (ret <= Connection.TRANSACTION_READ_UNCOMMITTED && metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED)) {
            ret = Connection.TRANSACTION_READ_UNCOMMITTED;
        } else if (ret <= Connection.TRANSACTION_READ_COMMITTED && metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED)) {
            ret = Connection.TRANSACTION_READ_COMMITTED;
        } else if (ret <= Connection.TRANSACTION_REPEATABLE_READ && metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ)) {
            ret = Connection.TRANSACTION_REPEATABLE_READ;
        } else if (ret <= Connection.TRANSACTION_SERIALIZABLE && metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE)) {
            ret = Connection.TRANSACTION_SERIALIZABLE;
        }

        // If no branch matched, for example a request above SERIALIZABLE, the requested value is
        // set unchanged and the driver decides whether it accepts it.
        con.setTransactionIsolation(ret);

        return ret;
    }

    private JDBCTools() {
        // do nothing
    }
}
