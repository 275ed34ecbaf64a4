package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The base of the {@link DBAccessProvider}s. It implements the operations with standard SQL and
 * JDBC, so a provider only overrides what its database does differently:
 * <ul>
 * <li>the mapping of JDBC types to column types ({@link #getCorrespondingDBType(int, int, int)},
 * checked by {@link #checkTypeSizeAndScale(int, int, int)}) and of values to literals;</li>
 * <li>DDL statements (columns, renaming, nullability);</li>
 * <li>sequences ({@link #createSequence(Statement, String, long, long)} and
 * {@link #dropSequence(Statement, String)}), and the helpers for databases simulating sequences
 * by tables ({@link #getTableNameForSequence(String)}, {@link #cleanSequence(Statement, String)});</li>
 * <li>table locks, polled every <code>LockTablePollTime</code> milliseconds;</li>
 * <li>recursion tables, filled level by level with <code>INSERT ... SELECT</code>.</li>
 * </ul>
 */
public abstract class DefaultDBAccessProvider implements DBAccessProvider {

	/** The name of the configuration property of the time between two attempts to lock a table. */
	public static final String CONF_LOCK_TABLE_POLL_TIME = "LockTablePollTime";

	/** The name of the configuration property of the rows a simulated sequence keeps. */
	public static final String CONF_MAX_SEQUENCE_COUNT = "MaxSequenceCount";

	/** The default time in milliseconds between two attempts to lock a table. */
	public static final long DEFAULT_LOCK_TABLE_POLL_TIME = 250;

	/** The default number of rows after which a simulated sequence is cleaned. */
	public static final long DEFAULT_MAX_SEQUENCE_COUNT = 10000;

	/** The prefix of the tables simulating sequences; the sequence name follows it. */
	protected static final String SEQUENCE_TABLE_PREFIX = "SEQ_";

	/** The prefix of the recursion tables. */
	protected static final String RECURSION_TABLE_PREFIX = "RECT_";

	/** The column of the recursion tables holding the level of a row (0 for the start rows). */
	protected static final String RECURSION_LEVEL_COLUMN = "RecLevel";

	/** The logger. */
	protected final Logger logger;

	/** The name of the application using the database, may be <code>null</code>. */
	protected String applicationName;

	/** The number of rows after which a simulated sequence is cleaned. */
	protected long maxSeqCount;

	/** The time in milliseconds between two attempts to lock a table. */
	protected long lockTablePollTime;

	/**
	 * Creates the provider; it is ready after {@link #init(Configuration, String)}.
	 */
	protected DefaultDBAccessProvider() {
		this.logger = LoggerTools.getLogger(this);
		this.maxSeqCount = DEFAULT_MAX_SEQUENCE_COUNT;
		this.lockTablePollTime = DEFAULT_LOCK_TABLE_POLL_TIME;
	}

	@Override
	public void init(Configuration conf, String appName) {
		this.applicationName = appName;
		// Values present in the configuration replace the defaults set by the constructor; absent
		// ones keep them. The application name is set even without a configuration.
		if (conf != null) {
			if (conf.containsKey(CONF_MAX_SEQUENCE_COUNT)) {
				this.maxSeqCount = conf.getLong(CONF_MAX_SEQUENCE_COUNT);
			}
			if (conf.containsKey(CONF_LOCK_TABLE_POLL_TIME)) {
				this.lockTablePollTime = conf.getLong(CONF_LOCK_TABLE_POLL_TIME);
			}
		}
		// a count of 0 or less would clean a simulated sequence on every ID
		if (this.maxSeqCount <= 0) {
			this.maxSeqCount = DEFAULT_MAX_SEQUENCE_COUNT;
		}
	}

	/**
	 * Drops the recursion tables left behind and commits this, if the connection does not use auto
	 * commit.
	 */
	@Override
	public void terminate(ExtendedConnection con) {
		try {
			dropAllRecursionTables(con);
			// With auto commit off, the drops are committed before returning.
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException ex) {
			// Failures while cleaning up are only logged, so terminate never throws.
			String msg = "Cleaning up the database of %s failed. Ignoring it.";
			this.logger.log(Level.WARNING, String.format(msg, getDatabaseName()), ex);
		}
	}

	/**
	 * Leaves the properties unchanged; providers add the properties their driver understands (e.g.
	 * the application name).
	 */
	@Override
	public void adaptProperties(Properties props) {
		ArgChecks.notNull(props, "props");
	}

	/**
	 * Keeps the requested type; providers replace types their database does not support.
	 */
	@Override
	public int adaptResultSetType(int resultSetType, int resultSetConcurrency) {
		// The concurrency is ignored here; only providers use it.
		return resultSetType;
	}

	/**
	 * Asks the driver connection for its schema (JDBC 4.1), or the meta data for the user name,
	 * which is the default schema of most databases.
	 */
	@Override
	public String getCurrentSchema(Connection con) throws SQLException {
		String ret = null;
		// the schema of an extended connection is asked from this provider, so the driver connection
		// beneath it has to be asked
		Connection driverCon = (con instanceof ExtendedConnection) ? con.unwrap(Connection.class) : con;
		// If unwrap yields another extended connection, its schema is not asked for, and the user
		// name serves instead.
		if (driverCon != null && !(driverCon instanceof ExtendedConnection)) {
			ret = driverCon.getSchema();
		}
		if (ret == null) {
			ret = con.getMetaData().getUserName();
		}
		return ret;
	}

	@Override
	public String getEXCEPTKeyword() {
		return "EXCEPT";
	}

	@Override
	public String toUpperCase(String s) {
		// The fixed locale keeps upper-casing independent of the default locale, under which, e.g.
		// in Turkish, i maps differently.
		return null == s ? null : s.toUpperCase(Locale.ENGLISH);
	}

	@Override
	public boolean supportsIntersect() {
		return true;
	}

	@Override
	public boolean supportsSqlXml() {
		return true;
	}

	@Override
	public String getStringComparison(int type, String tableName, String columnName, String tableAlias, int length,
			boolean equal) {
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(columnName, "columnName");
		ArgChecks.positive(length, "length");

		StringBuilder sb = new StringBuilder();
		if (tableAlias != null && tableAlias.length() > 0) {
			sb.append(tableAlias).append('.');
		}
		sb.append(columnName);
		sb.append(equal ? " = ?" : " <> ?");
		return sb.toString();
	}

	/**
	 * Uses the JDBC escape function <code>TIMESTAMPADD</code>.
	 */
	@Override
	public String getTimeDifference(String column, long seconds) {
		// Example: column c with -60 gives {fn TIMESTAMPADD(SQL_TSI_SECOND, -60, c)}. A negative
		// number moves back in time.
		return String.format("{fn TIMESTAMPADD(SQL_TSI_SECOND, %d, %s)}", seconds, column);
	}

	@Override
	public String getDropForeignKeyConstraintKeyword() {
		return "CONSTRAINT";
	}

	@Override
	public String getAddForeignKey(ExtendedConnection con, ForeignKey fk, boolean quoteIdentifiers) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(fk, "fk");

		DatabaseMetaData metaData = con.getMetaData();

		StringBuilder stmt = new StringBuilder();
		stmt.append("ALTER TABLE ");
		stmt.append(StatementBuilder.formatIdentifier(metaData, fk.getTable(), quoteIdentifiers));
		stmt.append(" ADD ");
		stmt.append(StatementBuilder.getForeignKeyDefinition(metaData, quoteIdentifiers, fk));
		return stmt.toString();
	}

	@Override
	public String getCorrespondingDBType(int jdbcTypeCode) {
		return getCorrespondingDBType(jdbcTypeCode, -1, -1);
	}

	@Override
	public String getCorrespondingDBType(int jdbcTypeCode, int size) {
		return getCorrespondingDBType(jdbcTypeCode, size, -1);
	}

	/**
	 * Maps the JDBC types to the types of standard SQL. A size or scale of <code>-1</code> is not
	 * set; types without a size (e.g. <code>INTEGER</code>) accept none, see
	 * {@link #checkTypeSizeAndScale(int, int, int)}. The precision of times is left to the
	 * database.
	 * 
	 * @return The type or <code>null</code> if the JDBC type is not supported.
	 */
	@Override
	public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
		checkTypeSizeAndScale(jdbcTypeCode, size, scale);

		boolean sizeSet = size > -1;
		boolean scaleSet = scale > -1;

		String ret;
		switch (jdbcTypeCode) {
		case Types.BIT:
			ret = "BIT";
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
		case Types.BIGINT:
			ret = "BIGINT";
			break;
		case Types.FLOAT:
			ret = sizeSet ? String.format("FLOAT(%d)", size) : "FLOAT";
			break;
		case Types.REAL:
			ret = "REAL";
			break;
		case Types.DOUBLE:
			ret = "DOUBLE PRECISION";
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			ret = (jdbcTypeCode == Types.NUMERIC) ? "NUMERIC" : "DECIMAL";
			// The check above rejects a scale without a precision, so no branch is needed for a
			// scale alone.
			if (sizeSet && scaleSet) {
				ret = String.format("%s(%d,%d)", ret, size, scale);
			} else if (sizeSet) {
				ret = String.format("%s(%d)", ret, size);
			}
			break;
		case Types.CHAR:
			ret = sizeSet ? String.format("CHAR(%d)", size) : "CHAR";
			break;
		case Types.VARCHAR:
			ret = sizeSet ? String.format("VARCHAR(%d)", size) : "VARCHAR";
			break;
		case Types.NCHAR:
			ret = sizeSet ? String.format("NCHAR(%d)", size) : "NCHAR";
			break;
		case Types.NVARCHAR:
			ret = sizeSet ? String.format("NVARCHAR(%d)", size) : "NVARCHAR";
			break;
		case Types.LONGVARCHAR:
		case Types.CLOB:
			ret = sizeSet ? String.format("CLOB(%d)", size) : "CLOB";
			break;
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			ret = sizeSet ? String.format("NCLOB(%d)", size) : "NCLOB";
			break;
		case Types.BINARY:
			ret = sizeSet ? String.format("BINARY(%d)", size) : "BINARY";
			break;
		case Types.VARBINARY:
			ret = sizeSet ? String.format("VARBINARY(%d)", size) : "VARBINARY";
			break;
		case Types.LONGVARBINARY:
		case Types.BLOB:
			ret = sizeSet ? String.format("BLOB(%d)", size) : "BLOB";
			break;
		case Types.BOOLEAN:
			ret = "BOOLEAN";
			break;
		case Types.DATE:
			ret = "DATE";
			break;
		case Types.TIME:
			ret = "TIME";
			break;
		case Types.TIMESTAMP:
			ret = "TIMESTAMP";
			break;
		case Types.SQLXML:
			ret = "XML";
			break;
		default:
			ret = null;
		}
		return ret;
	}

	/**
	 * Checks whether a size and a scale fit a JDBC type: the character, binary and large object
	 * types, <code>FLOAT</code>, the times and <code>SQLXML</code> may have a size (a positive one for
	 * the character and binary types); <code>NUMERIC</code> and <code>DECIMAL</code> may have a size
	 * (precision) and a scale not greater than it; all other types have neither. <code>-1</code>
	 * means not set.
	 * 
	 * @param jdbcTypeCode
	 *            The JDBC type ({@link Types}).
	 * @param size
	 *            The size, <code>-1</code> if not set.
	 * @param scale
	 *            The scale, <code>-1</code> if not set.
	 * @throws IllegalArgumentException
	 *             If the size or the scale does not fit the type.
	 */
	protected void checkTypeSizeAndScale(int jdbcTypeCode, int size, int scale) {
		// Values below -1 are rejected first, so the checks below only see -1 (not set) or 0 and
		// above.
		if (size < -1) {
			throw new IllegalArgumentException(String.format("The size %d is neither set (-1) nor valid.", size));
		}
		if (scale < -1) {
			throw new IllegalArgumentException(String.format("The scale %d is neither set (-1) nor valid.", scale));
		}

		boolean sizeRequired;
		boolean sizeAllowed;
		boolean scaleAllowed;
		switch (jdbcTypeCode) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.BINARY:
		case Types.VARBINARY:
			sizeRequired = true;
			sizeAllowed = true;
			scaleAllowed = false;
			break;
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARBINARY:
		case Types.BLOB:
		case Types.SQLXML:
		case Types.FLOAT:
		case Types.TIME:
		case Types.TIMESTAMP:
			sizeRequired = false;
			sizeAllowed = true;
			scaleAllowed = false;
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			sizeRequired = false;
			sizeAllowed = true;
			scaleAllowed = true;
			break;
		default:
			sizeRequired = false;
			sizeAllowed = false;
			scaleAllowed = false;
		}

		String type = MetaDataTools.typeCodeToString(jdbcTypeCode);
		// Only an explicit 0 is rejected here. A size of -1 passes, and the type then comes out
		// without a size, e.g. VARCHAR.
		if (sizeRequired && size == 0) {
			throw new IllegalArgumentException(String.format("The type %s requires a positive size, not %d.", type, size));
		}
		if (!sizeAllowed && size != -1) {
			throw new IllegalArgumentException(String.format("The type %s has no size, but %d is given.", type, size));
		}
		if (!scaleAllowed && scale != -1) {
			throw new IllegalArgumentException(String.format("The type %s has no scale, but %d is given.", type, scale));
		}
		// A scale without a precision is rejected, e.g. DECIMAL with size -1 and scale 2, as is
		// scale 11 with precision 10; DECIMAL(10,2) passes. getCorrespondingDBType therefore never
		// builds a type with only a scale.
		if (scaleAllowed && scale != -1 && (size == -1 || scale > size)) {
			throw new IllegalArgumentException(String.format("The scale %d of the type %s exceeds its precision %d.", scale, type,
					size));
		}
	}

	/**
	 * Writes a value as SQL literal: <code>NULL</code>, quoted strings (with doubled quotes),
	 * numbers, booleans as <code>1</code> and <code>0</code> and dates and times as JDBC escapes.
	 */
	@Override
	public String formatValue(Object value, int typeCode) {
		if (value == null) {
			return "NULL";
		}

		String ret;
		switch (typeCode) {
		case Types.BIT:
		case Types.BOOLEAN:
			if (value instanceof Boolean) {
				// Booleans are written as 1 and 0, not TRUE and FALSE. Other values for these
				// types are written with toString.
				ret = ((Boolean) value).booleanValue() ? "1" : "0";
			} else {
				ret = value.toString();
			}
			break;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			// Numbers are written unquoted with toString, e.g. a BigDecimal 1.50 as 1.50.
			ret = value.toString();
			break;
		case Types.DATE:
			// Any java.util.Date, including a Timestamp, is cut down to a date through its
			// milliseconds. Other values, such as strings, are quoted as given.
			ret = (value instanceof java.util.Date)
					? String.format("{d '%s'}", JDBCTools.toString(new Date(((java.util.Date) value).getTime())))
					: quote(value.toString());
			break;
		case Types.TIME:
			ret = (value instanceof java.util.Date)
					? String.format("{t '%s'}", JDBCTools.toString(new Time(((java.util.Date) value).getTime())))
					: quote(value.toString());
			break;
		case Types.TIMESTAMP:
			// Timestamp is tested before java.util.Date because it is a subclass. Converting it
			// through getTime would keep only milliseconds and drop the nanoseconds.
			if (value instanceof Timestamp) {
				ret = String.format("{ts '%s'}", JDBCTools.toString((Timestamp) value));
			} else if (value instanceof java.util.Date) {
				ret = String.format("{ts '%s'}", JDBCTools.toString(new Timestamp(((java.util.Date) value).getTime())));
			} else {
				ret = quote(value.toString());
			}
			break;
		default:
			ret = quote(value.toString());
		}
		return ret;
	}

	/**
	 * @return The string as SQL string literal.
	 */
	protected static String quote(String s) {
		// Example: O'Neil becomes 'O''Neil'. s must not be null; formatValue handles null before
		// calling this.
		return "'" + s.replace("'", "''") + "'";
	}

	@Override
	public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(oldName, "oldName");
		ArgChecks.notEmpty(newName, "newName");

		// Names are inserted as given, without quoting, so callers pass them in the form the
		// database expects.
		execute(con, String.format("ALTER TABLE %s RENAME TO %s", oldName, newName));
	}

	@Override
	public void addColumn(ExtendedConnection con, String tableName, String columnName, String correspondingDbType)
			throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(columnName, "columnName");
		ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");

		execute(con, String.format("ALTER TABLE %s ADD %s %s", tableName, columnName, correspondingDbType));
	}

	@Override
	public void updateColumnType(ExtendedConnection con, String tableName, String columnName, String correspondingDbType)
			throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(columnName, "columnName");
		ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");

		execute(con, String.format("ALTER TABLE %s ALTER COLUMN %s SET DATA TYPE %s", tableName, columnName,
				correspondingDbType));
	}

	@Override
	public void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns)
			throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notNull(columns, "columns");

		// With no columns, no statement is created or executed.
		if (columns.length == 0) {
			return;
		}

		// The %%s survives the first format as %s, which the second format fills with each column.
		// Example: table T, not nullable, column A gives ALTER TABLE T ALTER COLUMN A NOT NULL.
		String alter = String.format("ALTER TABLE %s ALTER COLUMN %%s %sNULL", tableName, nullable ? "" : "NOT ");
		Statement stmt = null;
		try {
			stmt = con.createStatement();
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
	public void renameColumn(ExtendedConnection con, String tableName, String oldColumnName, String newColumnName)
			throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(oldColumnName, "oldColumnName");
		ArgChecks.notEmpty(newColumnName, "newColumnName");

		execute(con, String.format("ALTER TABLE %s RENAME COLUMN %s TO %s", tableName, oldColumnName, newColumnName));
	}

	@Override
	public void dropColumn(ExtendedConnection con, String tableName, String columnName) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(columnName, "columnName");

		execute(con, String.format("ALTER TABLE %s DROP COLUMN %s", tableName, columnName));
	}

	/**
	 * Returns the column type of the database of an existing column, read from the meta data.
	 * 
	 * @param con
	 *            The connection.
	 * @param tableName
	 *            The table.
	 * @param columnName
	 *            The column.
	 * @return The column type, <code>null</code> if the column does not exist.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	protected String getColumnTypeString(ExtendedConnection con, String tableName, String columnName) throws SQLException {
		DatabaseMetaData metaData = con.getMetaData();
		// The names are adjusted to the stored case because the meta data lookup matches them as
		// stored.
		tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
		columnName = MetaDataTools.adjustIdentifierCase(metaData, columnName);

		String ret = null;
		ResultSet rs = null;
		try {
			rs = metaData.getColumns(con.getCatalog(), con.getSchema(), tableName, columnName);
			if (rs.next()) {
				int jdbcType = rs.getInt("DATA_TYPE");
				int size = rs.getInt("COLUMN_SIZE");
				// getInt returns 0 for NULL, so wasNull is needed. Without it, a missing size
				// would pass as 0, which the character types reject.
				if (rs.wasNull()) {
					size = -1;
				}
				int scale = rs.getInt("DECIMAL_DIGITS");
				if (rs.wasNull()) {
					scale = -1;
				}
				// the meta data reports sizes and scales also for types that have none
				try {
					// Example: an INTEGER column reported with size 10 and scale 0 fails twice and
					// becomes INTEGER. A VARCHAR column reported with size 50 and scale 0 fails
					// once and becomes VARCHAR(50).
					ret = getCorrespondingDBType(jdbcType, size, scale);
				} catch (IllegalArgumentException ex) {
					try {
						ret = getCorrespondingDBType(jdbcType, size, -1);
					} catch (IllegalArgumentException ex2) {
						ret = getCorrespondingDBType(jdbcType, -1, -1);
					}
				}
			}
			rs = JDBCTools.close(rs);
		} finally {
			JDBCTools.closeQuietly(rs);
		}
		return ret;
	}

	/**
	 * Checks the SQL state <code>42S02</code> (base table or view not found).
	 */
	@Override
	public boolean isTableMissing(SQLException ex) {
		return "42S02".equals(ex.getSQLState());
	}

	/**
	 * Checks the SQL state <code>23505</code> (unique violation).
	 */
	@Override
	public boolean isUniqueViolation(SQLException ex) {
		return "23505".equals(ex.getSQLState());
	}

	/**
	 * Checks the SQL state <code>23503</code> (foreign key violation).
	 */
	@Override
	public boolean isForeignKeyViolation(SQLException ex) {
		return "23503".equals(ex.getSQLState());
	}

	/**
	 * Checks the SQL state class <code>40</code> (transaction rollback, which lock timeouts and
	 * deadlocks cause).
	 */
	@Override
	public boolean isLockTimeout(SQLException ex) {
		String state = ex.getSQLState();
		// A null state counts as no lock timeout; any state of class 40, e.g. 40001, counts as
		// one.
		return state != null && state.startsWith("40");
	}

	/**
	 * Checks the SQL states <code>42000</code> and <code>42601</code> (syntax error).
	 */
	@Override
	public boolean isSyntaxError(SQLException ex) {
		return "42000".equals(ex.getSQLState()) || "42601".equals(ex.getSQLState());
	}

	@Override
	public Timestamp getCurrentTime(ExtendedConnection con) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		Timestamp ret;
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery("SELECT CURRENT_TIMESTAMP");
			if (!rs.next()) {
				throw new SQLException("Cannot retrieve current timestamp");
			}
			// the UTC calendar avoids a conversion to the local time zone
			ret = rs.getTimestamp(1, JDBCTools.createUTCCalendar());
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
		return ret;
	}

	// ---------------------------------------------------------------- sequences

	@Override
	public void createSequence(ExtendedConnection con, String sequenceName, long start, long increment) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(sequenceName, "sequenceName");

		Statement stmt = null;
		try {
			stmt = con.createStatement();
			createSequence(stmt, sequenceName, start, increment);
			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	/**
	 * Creates a sequence of <code>BIGINT</code> values.
	 * 
	 * @param stmt
	 *            The statement to use.
	 * @param sequenceName
	 *            The name of the sequence.
	 * @param start
	 *            The first value.
	 * @param increment
	 *            The increment.
	 * @throws SQLException
	 *             If the sequence cannot be created.
	 */
	protected void createSequence(Statement stmt, String sequenceName, long start, long increment) throws SQLException {
		// Example: name S, start 1 and increment 1 give CREATE SEQUENCE S AS BIGINT START WITH 1
		// INCREMENT BY 1.
		stmt.executeUpdate(String.format("CREATE SEQUENCE %s AS BIGINT START WITH %d INCREMENT BY %d", sequenceName, start,
				increment));
	}

	@Override
	public void dropSequence(ExtendedConnection con, String sequenceName) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(sequenceName, "sequenceName");

		Statement stmt = null;
		try {
			stmt = con.createStatement();
			dropSequence(stmt, sequenceName);
			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	/**
	 * Drops a sequence.
	 * 
	 * @param stmt
	 *            The statement to use.
	 * @param sequenceName
	 *            The name of the sequence.
	 * @throws SQLException
	 *             If the sequence cannot be dropped.
	 */
	protected void dropSequence(Statement stmt, String sequenceName) throws SQLException {
		stmt.executeUpdate(String.format("DROP SEQUENCE %s", sequenceName));
	}

	/**
	 * Looks the sequence up in the meta data (table type <code>SEQUENCE</code>).
	 */
	@Override
	public boolean sequenceExists(ExtendedConnection connection, String sequenceName) throws SQLException {
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notNull(sequenceName, "sequenceName");

		DatabaseMetaData metaData = connection.getMetaData();
		// The name is adjusted to the stored identifier case, because the meta data lookup matches
		// it as stored.
		String name = MetaDataTools.adjustIdentifierCase(metaData, sequenceName);
		ResultSet rs = null;
		try {
			rs = metaData.getTables(connection.getCatalog(), connection.getSchema(), name, new String[] { "SEQUENCE" });
			boolean exists = rs.next();
			rs = JDBCTools.close(rs);
			return exists;
		} finally {
			JDBCTools.closeQuietly(rs);
		}
	}

	/**
	 * Fetches the next value with the standard <code>NEXT VALUE FOR</code>.
	 */
	@Override
	public long nextID(ExtendedConnection connection, String sequenceName) throws SQLException {
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notEmpty(sequenceName, "sequenceName");

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The sequence name is part of the SQL text, since JDBC cannot bind identifiers as
			// parameters.
			stmt = connection.prepareStatement(String.format("VALUES (NEXT VALUE FOR %s)", sequenceName));
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException(String.format("The sequence '%s' returned no value.", sequenceName));
			}
			long id = rs.getLong(1);
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			return id;
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	/**
	 * For databases simulating sequences by tables: the name of the table of a sequence.
	 * 
	 * @param sequenceName
	 *            The name of the sequence.
	 * @return The name of its table.
	 */
	protected String getTableNameForSequence(String sequenceName) {
		ArgChecks.notEmpty(sequenceName, "sequenceName");
		return SEQUENCE_TABLE_PREFIX + sequenceName;
	}

	/**
	 * For databases simulating sequences by tables: the tables of the sequences, i.e. the tables
	 * named with the prefix of the sequence tables that have the counting column.
	 * 
	 * @param con
	 *            The connection.
	 * @param columnName
	 *            The counting column of the sequence tables.
	 * @return The names of the sequence tables.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	protected Iterable<String> getSequenceTables(ExtendedConnection con, String columnName) throws SQLException {
		DatabaseMetaData metaData = con.getMetaData();
		// The prefix is adjusted to the stored identifier case, because getTables matches the
		// pattern against the stored names.
		String pattern = MetaDataTools.adjustIdentifierCase(metaData, SEQUENCE_TABLE_PREFIX) + "%";
		List<String> candidates = new ArrayList<>();
		ResultSet rs = null;
		try {
			rs = metaData.getTables(con.getCatalog(), con.getSchema(), pattern, new String[] { "TABLE" });
			while (rs.next()) {
				String table = rs.getString("TABLE_NAME");
				// '_' is a wild card in the pattern, so the prefix is checked again
				if (table.regionMatches(true, 0, SEQUENCE_TABLE_PREFIX, 0, SEQUENCE_TABLE_PREFIX.length())) {
					candidates.add(table);
				}
			}
			rs = JDBCTools.close(rs);
		} finally {
			JDBCTools.closeQuietly(rs);
		}

		// The column check runs only after the meta data result set is closed, so no further query
		// runs while it is open.
		List<String> ret = new ArrayList<>(candidates.size());
		for (String table : candidates) {
			if (con.columnExists(columnName, table)) {
				ret.add(table);
			}
		}
		return ret;
	}

	/**
	 * For databases simulating sequences by tables: removes the rows of a sequence table except the
	 * one holding the highest value.
	 * 
	 * @param stmt
	 *            The statement to use.
	 * @param tableName
	 *            The sequence table.
	 * @throws SQLException
	 *             If the rows cannot be removed.
	 */
	protected void cleanSequence(Statement stmt, String tableName) throws SQLException {
		// Keeping the row with the highest id lets the sequence continue from its last value; all
		// older rows are removed.
		stmt.executeUpdate(String.format("DELETE FROM %1$s WHERE id < (SELECT MAX(id) FROM %1$s)", tableName));
	}

	/**
	 * For databases simulating sequences by tables: cleans all sequence tables. Problems are logged.
	 * 
	 * @param con
	 *            The connection.
	 */
	protected void cleanSequences(ExtendedConnection con) {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			// The counting column of the sequence tables is named id, the column cleanSequence
			// compares.
			for (String table : getSequenceTables(con, "id")) {
				cleanSequence(stmt, table);
			}
			stmt = JDBCTools.close(stmt);
		} catch (SQLException ex) {
			// A failure is logged and not thrown, so cleaning never fails the caller.
			this.logger.log(Level.WARNING, "Cleaning the sequence tables failed. Ignoring it.", ex);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	// ---------------------------------------------------------------- locks

	/**
	 * Locks the table with <code>LOCK TABLE ... IN EXCLUSIVE MODE</code>. A lock timeout of the
	 * database is retried every <code>LockTablePollTime</code> milliseconds until the timeout has
	 * passed; a negative timeout retries without limit.
	 */
	@Override
	public void lockTable(ExtendedConnection con, String tableName, long timeout) throws SQLException, TimeoutException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(tableName, "tableName");
		// the lock lasts until the transaction ends, so with auto commit it would end at once
		ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

		String query = String.format("LOCK TABLE %s IN EXCLUSIVE MODE", tableName);
		long startTime = System.currentTimeMillis();
		boolean locked = false;
		while (!locked) {
			Statement stmt = null;
			try {
				stmt = con.createStatement();
				stmt.execute(query);
				locked = true;
				stmt = JDBCTools.close(stmt);
			} catch (SQLException sqle) {
				// Any error other than a lock timeout is passed on at once without retrying.
				if (!isLockTimeout(sqle)) {
					throw sqle;
				}
				// rem is the time left until the deadline. Example: with a timeout of 1000 and a
				// poll time of 250, the loop sleeps 250 until less than that remains, then sleeps
				// the remainder. The wait never runs past the deadline by more than one attempt.
				long rem = startTime + timeout - System.currentTimeMillis();
				// A negative timeout never ends here; only an error other than a lock timeout, or
				// an interrupt, stops the loop.
				if (timeout >= 0 && rem <= 0) {
					String msg = "Retrieved a timeout while trying to acquire the table lock '%s' with a timeout of %d.";
					throw new TimeoutException(String.format(msg, tableName, timeout));
				}
				if (timeout < 0 || rem > this.lockTablePollTime) {
					rem = this.lockTablePollTime;
				}
				try {
					Thread.sleep(rem);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					String msg = "Retrieved an interrupt while trying to acquire the table lock '%s' with a timeout of %d.";
					throw new TimeoutException(String.format(msg, tableName, timeout));
				}
			} finally {
				// Each attempt uses its own statement, closed whether the attempt succeeded or
				// failed.
				JDBCTools.closeQuietly(stmt);
			}
		}
	}

	/**
	 * Standard SQL has no lock timeout clause, so the query is kept.
	 */
	@Override
	public String useLockTimeout(ExtendedConnection con, String query, long timeout) throws SQLException {
		return query;
	}

	/**
	 * Standard SQL and JDBC have no lock timeout of a session, so nothing is changed; providers of
	 * databases having one set it.
	 * 
	 * @return {@link Long#MIN_VALUE}: the previous timeout is not known.
	 */
	@Override
	public long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException {
		ArgChecks.notNull(con, "con");
		// Long.MIN_VALUE is used because -1 already means waiting without limit.
		return Long.MIN_VALUE;
	}

	/**
	 * Sets the lock timeout to waiting without limit (<code>-1</code>).
	 */
	@Override
	public void setDefaultLockTimeout(ExtendedConnection con) throws SQLException {
		// Going through setLockTimeout lets a provider override only that method.
		setLockTimeout(con, -1);
	}

	// ---------------------------------------------------------------- recursion tables

	@Override
	public String createRecursionTable(ExtendedConnection connection, String[] selectAttributes, String tableName,
			String startCondition, ParentToChildConnection[] parentToChildConnections, int maxDepth) throws SQLException {
		ArgChecks.notNegative(maxDepth, "maxDepth");
		return createRecursionTableInternal(connection, selectAttributes, null, tableName, startCondition,
				parentToChildConnections, Integer.valueOf(maxDepth));
	}

	@Override
	public String createRecursionTable(ExtendedConnection connection, String[] selectAttributes, String[] rootAttributes,
			String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections) throws SQLException {
		return createRecursionTableInternal(connection, selectAttributes, rootAttributes, tableName, startCondition,
				parentToChildConnections, null);
	}

	/**
	 * Creates and fills a recursion table; by default with
	 * {@link #createRecursionTable(ExtendedConnection, String[], String[], String, String, ParentToChildConnection[], Integer)}.
	 * 
	 * @param maxDepth
	 *            The maximum number of levels below the start rows, <code>null</code> for no limit.
	 * @see #createRecursionTable(ExtendedConnection, String[], String[], String, String,
	 *      ParentToChildConnection[], Integer)
	 */
	protected String createRecursionTableInternal(ExtendedConnection connection, String[] selectAttributes,
			String[] rootAttributes, String tableName, String startCondition,
			ParentToChildConnection[] parentToChildConnections, Integer maxDepth) throws SQLException {
		return createRecursionTable(connection, selectAttributes, rootAttributes, tableName, startCondition,
				parentToChildConnections, maxDepth);
	}

	/**
	 * Creates a recursion table and fills it level by level: first with the rows of the source
	 * table fulfilling the start condition (level 0), then with the rows connected to the rows of
	 * the previous level by all parent-to-child connections. The recursion table has the select
	 * attributes as columns (with the types they have in the source) and a column
	 * {@value #RECURSION_LEVEL_COLUMN}. A root attribute keeps the value of the start row a row
	 * descends from. A row already in the table (with the same values) is not added again, so cycles
	 * end.
	 * 
	 * @param connection
	 *            The connection.
	 * @param selectAttributes
	 *            The attributes of the source forming the columns of the recursion table.
	 * @param rootAttributes
	 *            The select attributes taking the values of the start rows, may be
	 *            <code>null</code>.
	 * @param tableName
	 *            The source table or view.
	 * @param startCondition
	 *            The SQL condition of the start rows.
	 * @param parentToChildConnections
	 *            The conditions connecting parent rows to child rows.
	 * @param maxDepth
	 *            The maximum number of levels below the start rows, <code>null</code> for no limit.
	 * @return The name of the recursion table.
	 * @throws SQLException
	 *             If the table cannot be created or filled.
	 */
	protected String createRecursionTable(ExtendedConnection connection, String[] selectAttributes, String[] rootAttributes,
			String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections, Integer maxDepth)
			throws SQLException {
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notEmpty(selectAttributes, "selectAttributes");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(startCondition, "startCondition");
		ArgChecks.notEmpty(parentToChildConnections, "parentToChildConnections");

		Set<String> roots = new HashSet<>();
		if (rootAttributes != null) {
			for (String root : rootAttributes) {
				// Root attributes are matched without regard to case. The fixed locale keeps the
				// lower-casing independent of the default locale.
				roots.add(root.toLowerCase(Locale.ENGLISH));
			}
		}

		String recTable = createRecursionTableName();

		// columns and their types, taken from the source
		StringBuilder create = new StringBuilder("CREATE TABLE ").append(recTable).append(" (");
		for (String attribute : selectAttributes) {
			// Each column takes the type its attribute has in the source. An attribute that is
			// missing or has an unmapped type fails here, before any table is created.
			String type = getColumnTypeString(connection, tableName, attribute);
			if (type == null) {
				String msg = "The attribute '%s' of '%s' for the recursion table cannot be found or has an unsupported type.";
				throw new SQLException(String.format(msg, attribute, tableName));
			}
			create.append(attribute).append(' ').append(type).append(", ");
		}
		// The level column takes its type from getCorrespondingDBType, so a provider mapping
		// INTEGER differently also changes this column.
		create.append(RECURSION_LEVEL_COLUMN).append(' ').append(getCorrespondingDBType(Types.INTEGER)).append(')');

		// Both inserts share this column list; its order matches their select lists, with the
		// level last.
		String columns = String.join(", ", selectAttributes) + ", " + RECURSION_LEVEL_COLUMN;

		// start rows
		StringBuilder start = new StringBuilder("INSERT INTO ").append(recTable).append(" (").append(columns).append(") ");
		start.append("SELECT ");
		for (String attribute : selectAttributes) {
			start.append("c.").append(attribute).append(", ");
		}
		// Start rows get level 0, the level the first pass of the loop reads.
		start.append("0 FROM ").append(tableName).append(" c WHERE ").append(startCondition);

		// the rows of the next level: children of the rows of the current level not yet in the table
		StringBuilder step = new StringBuilder("INSERT INTO ").append(recTable).append(" (").append(columns).append(") ");
		step.append("SELECT ");
		// The check compares against every row of the table, whatever its level, and leaves the
		// level column out. A row reached again on a longer path is therefore not added a second
		// time.
		StringBuilder notExists = new StringBuilder(" AND NOT EXISTS (SELECT 1 FROM ").append(recTable).append(" x WHERE ");
		boolean first = true;
		for (String attribute : selectAttributes) {
			// A root attribute is copied from the parent row in the recursion table instead of the
			// source row, so it carries the value of the start row down through every level.
			String source = roots.contains(attribute.toLowerCase(Locale.ENGLISH)) ? "p." : "c.";
			step.append(source).append(attribute).append(", ");
			if (!first) {
				notExists.append(" AND ");
			}
			first = false;
			// NULL values count as equal, so rows with NULL attributes cannot repeat endlessly
			notExists.append(String.format("(x.%1$s = %2$s%1$s OR (x.%1$s IS NULL AND %2$s%1$s IS NULL))", attribute, source));
		}
		notExists.append(')');
		// In the step, p is the recursion table holding the parent rows and c is the source table
		// holding the children. The placeholder is bound to the level of the parents on each pass.
		step.append("p.").append(RECURSION_LEVEL_COLUMN).append(" + 1 FROM ").append(tableName).append(" c, ").append(recTable)
				.append(" p WHERE p.").append(RECURSION_LEVEL_COLUMN).append(" = ?");
		for (ParentToChildConnection p2c : parentToChildConnections) {
			step.append(" AND ").append(p2c.toSQL("p", "c"));
		}
		step.append(notExists);

		Statement stmt = null;
		PreparedStatement pstmt = null;
		try {
			stmt = connection.createStatement();
			stmt.executeUpdate(create.toString());
			int inserted = stmt.executeUpdate(start.toString());
			stmt = JDBCTools.close(stmt);

			pstmt = connection.prepareStatement(step.toString());
			int level = 0;
			// Each pass adds the children of the rows at the current level as level + 1. So
			// maxDepth 2 runs the passes for levels 0 and 1 and yields rows up to level 2, and
			// maxDepth 0 keeps only the start rows. The loop also ends at the first pass that adds
			// nothing, which the NOT EXISTS check brings about for cycles.
			while (inserted > 0 && (maxDepth == null || level < maxDepth.intValue())) {
				pstmt.setInt(1, level);
				inserted = pstmt.executeUpdate();
				level++;
			}
			pstmt = JDBCTools.close(pstmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
			JDBCTools.closeQuietly(pstmt);
		}

		return recTable;
	}

	/**
	 * @return A new name for a recursion table, unique with high probability.
	 */
	protected String createRecursionTableName() {
		// Masking the sign bit keeps the number non-negative, so the name has no minus sign. In
		// base 36 it has at most 13 digits, which gives names of at most 18 characters.
		long random = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
		return RECURSION_TABLE_PREFIX + Long.toString(random, Character.MAX_RADIX).toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Drops a recursion table; by default with {@link #dropRecursionTableTable(ExtendedConnection, String)}.
	 */
	@Override
	public void dropRecursionTable(ExtendedConnection connection, String tableName) throws SQLException {
		dropRecursionTableTable(connection, tableName);
	}

	/**
	 * Drops the table of a recursion table.
	 * 
	 * @param connection
	 *            The connection.
	 * @param tableName
	 *            The name of the recursion table.
	 * @throws SQLException
	 *             If the table cannot be dropped.
	 */
	protected void dropRecursionTableTable(ExtendedConnection connection, String tableName) throws SQLException {
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notEmpty(tableName, "tableName");
		// Only tables starting with the recursion prefix, in any case, may be dropped; any other
		// name is refused.
		if (!tableName.regionMatches(true, 0, RECURSION_TABLE_PREFIX, 0, RECURSION_TABLE_PREFIX.length())) {
			throw new IllegalArgumentException(String.format("'%s' is no recursion table.", tableName));
		}
		execute(connection, String.format("DROP TABLE %s", tableName));
	}

	@Override
	public void dropAllRecursionTables(ExtendedConnection connection) throws SQLException {
		ArgChecks.notNull(connection, "connection");

		DatabaseMetaData metaData = connection.getMetaData();
		// The prefix is adjusted to the case in which the database stores identifiers, because
		// getTables matches the pattern against the stored names.
		String pattern = MetaDataTools.adjustIdentifierCase(metaData, RECURSION_TABLE_PREFIX) + "%";
		// The names are collected first and dropped only after the meta data result set is closed,
		// so no DDL runs while it is open.
		List<String> tables = new ArrayList<>();
		ResultSet rs = null;
		try {
			rs = metaData.getTables(connection.getCatalog(), connection.getSchema(), pattern, new String[] { "TABLE" });
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
			rs = JDBCTools.close(rs);
		} finally {
			JDBCTools.closeQuietly(rs);
		}

		for (String table : tables) {
			// '_' is a wild card in the pattern, so the prefix is checked again
			if (table.regionMatches(true, 0, RECURSION_TABLE_PREFIX, 0, RECURSION_TABLE_PREFIX.length())) {
				dropRecursionTableTable(connection, table);
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Executes a statement.
	 * 
	 * @param con
	 *            The connection.
	 * @param sql
	 *            The statement.
	 * @throws SQLException
	 *             If the statement fails.
	 */
	protected static void execute(Connection con, String sql) throws SQLException {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.execute(sql);
			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	@Override
	public String toString() {
		// Arrays.asList prints a null application name as null instead of failing.
		return String.format("%s[%s]", getClass().getSimpleName(), Arrays.asList(getDatabaseName(), this.applicationName));
	}
}
