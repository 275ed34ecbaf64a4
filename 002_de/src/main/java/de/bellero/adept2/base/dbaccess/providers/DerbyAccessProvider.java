/*
 * Adapts the generic database access provider to Apache Derby by building Derby SQL fragments and
 * statements and running small Derby queries. The SQL fragments cover type names, LOB comparisons,
 * timestamp arithmetic and rename statements. The queries read the current schema, the current
 * time and sequence values. Derby SQL states are mapped onto the error categories the base class
 * asks about. Every statement and result set opened here is closed on the success path and again
 * quietly in a finally block; connections always come from the caller and are never closed here.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.NullArgumentException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

/**
 * The {@link DBAccessProvider} for the Apache Derby database management system.
 */
public class DerbyAccessProvider extends DefaultDBAccessProvider {

	private static final String DROP_SEQUENCE_TABLE = "DROP TABLE %s";
	/**
	 * Used by dropSequence; the sequence name is inserted verbatim, so it must already be a valid
	 * Derby identifier.
	 */
	private static final String DROP_SEQUENCE = "DROP SEQUENCE %s RESTRICT";
	/**
	 * Filled with the sequence name in nextID; VALUES yields a one-row result holding the next
	 * sequence value.
	 */
	private static final String NEXT_ID = "VALUES NEXT VALUE FOR %s";
	/**
	 * The first placeholder takes the schema inside quotes. The second has no quotes of its own,
	 * so sequenceExists passes a CHAR literal already produced by formatValue.
	 */
	private static final String SEQUENCE_EXISTS = "VALUES SYSCS_UTIL.SYSCS_PEEK_AT_SEQUENCE('%s', %s)";

	@Override
	public DatabaseName getDatabaseName() {
		return DatabaseName.DERBY;
	}

	@Override
	public boolean isSupportedConnectionURL(String subProtocol, String subName) {
		return "derby".equalsIgnoreCase(subProtocol);
	}

	/**
	 * Extends {@link DefaultDBAccessProvider#getCurrentSchema(Connection)} with
	 * Derby-specific implementation.
	 * 
	 * @param con
	 *            connection for this instance
	 * 
	 * @return Schema name of the connection
	 * @throws SQLException
	 */
	@Override
	public String getCurrentSchema(Connection con) throws SQLException {
		// implementation for Derby
		PreparedStatement stmt = null;
		// The query returns a single row. rs.next() is not checked, so an empty result would
		// surface as an exception from getString.
		ResultSet rs = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("VALUES (CURRENT SCHEMA)");

			stmt = con.prepareStatement(sb.toString());
			stmt.setFetchSize(2);

			rs = stmt.executeQuery();
			rs.next();

			String schema = rs.getString(1);
			// Closing here lets close failures propagate. The finally block's closeQuietly covers
			// the paths where an exception skipped these lines.
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);

			return schema;
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	/**
	 * Converts a string to upper case.
	 * 
	 * @param s
	 *            String to convert
	 * @return converted string
	 */
	@Override
	public String toUpperCase(String s) {
		// A null input is returned unchanged. Locale.ENGLISH keeps the mapping independent of the
		// default locale, for example of the Turkish dotted and dotless i.
		String ret = s;
		if (null != s) {
			ret = s.toUpperCase(Locale.ENGLISH);
		}

		return ret;
	}

	/**
	 * Derby does not support XML as column type
	 */
	@Override
	public boolean supportsSqlXml() {
		return false;
	}

	@Override
	public String getStringComparison(int type, String tableName, String columnName, String tableAlias, int length,
			boolean equal) {
		// tableName is validated here but only passed on to the superclass; the CAST branch builds
		// its SQL from the alias and column alone.
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(columnName, "columnName");
		ArgChecks.positive(length, "length");

		String ret;
		// Only long and LOB character types are handled here: both sides are cast to VARCHAR
		// before the comparison. All other types use the superclass form.
		if (type == Types.CLOB || type == Types.LONGVARCHAR || type == Types.NCLOB || type == Types.LONGNVARCHAR) {
			StringBuilder sb = new StringBuilder("CAST (");
			if (tableAlias != null && tableAlias.length() > 0) {
				sb.append(tableAlias);
				sb.append(".");
			}
			sb.append(columnName);
			sb.append(" AS VARCHAR (%1$d)) ");

			if (equal) {
				sb.append(" = ");
			} else {
				sb.append(" <> ");
			}

			sb.append("CAST (? AS VARCHAR (%1$d))");
			ret = sb.toString();

			// Both %1$d placeholders receive length + 1. For example, alias "t", column "NAME",
			// length 10 and equal gives "CAST (t.NAME AS VARCHAR (11))  = CAST (? AS VARCHAR
			// (11))".
			ret = String.format(ret, length + 1);
		} else {
			ret = super.getStringComparison(type, tableName, columnName, tableAlias, length, equal);
		}

		return ret;
	}

	@Override
	public String getTimeDifference(String column, long seconds) {
		StringBuilder sb = new StringBuilder();
		// Builds a JDBC escape that shifts the column's timestamp by the given seconds. For
		// example, column "t.CREATED" and -3600 gives "{fn TIMESTAMPADD(SQL_TSI_SECOND, -3600,
		// t.CREATED)}", one hour earlier.
		sb.append("{fn TIMESTAMPADD(SQL_TSI_SECOND, ");
		sb.append(seconds);
		sb.append(", ");
		sb.append(column);
		sb.append(")}");

		return sb.toString();
	}

	/**
	 * Extends
	 * {@link DefaultDBAccessProvider#getCorrespondingDBType(int, int, int)} with
	 * Derby-specific implementation
	 */
	@Override
	public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
		checkTypeSizeAndScale(jdbcTypeCode, size, scale);

		// handover the corresponding type
		String ret;
		// is size set?
		boolean sizeSet = size > -1;

		// The binary and character cases fall through on purpose. A size above one type's limit
		// drops into the next larger type. For example, BINARY of size 40000 fails the 254, 32672
		// and 32700 checks and becomes "BLOB(40000)". VARCHAR of size 40000 becomes "CLOB(40000)".
		// A size of -1 on BLOB or CLOB leaves the length out.
		switch (jdbcTypeCode) {
		// binary
		// bit -> SMALLINT - can store a boolean value
		case Types.BIT:
			// tinyint -> SMALLINT - can store 0-255 (0 to 2^8-1)
		case Types.TINYINT:
			// smallint -> SMALLINT - can store -32,768 to 32,767
		case Types.SMALLINT:
			ret = "SMALLINT";
			break;
		case Types.BINARY:
			// Maximum width: 254
			if (size <= 254) {
				ret = String.format("CHAR(%d) FOR BIT DATA", size);
				break;
			}

		case Types.VARBINARY:
			// Maximum width: 32672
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
			if (sizeSet) {
				ret = String.format("BLOB(%d)", size);
			} else {
				ret = "BLOB";
			}
			break;

		// varchar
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
		// SQLXML is stored as a character LOB, matching supportsSqlXml returning false.
		case Types.SQLXML:
			if (sizeSet) {
				ret = String.format("CLOB(%d)", size);
			} else {
				ret = "CLOB";
			}
			break;

			// default values
			// int -> INTEGER - maximum value is 2147483647
		case Types.INTEGER:
			// bigint -> BIGINT
		case Types.BIGINT:
			// float -> FLOAT
		case Types.FLOAT:
			// real -> REAL
		case Types.REAL:
			// double -> DOUBLE - identical to DOUBLE PRECISION
		case Types.DOUBLE:
			// numeric -> DECIMAL(p,q)
		case Types.NUMERIC:
			// decimal -> DECIMAL
		case Types.DECIMAL:
			// char -> CHAR
		case Types.CHAR:
		case Types.BOOLEAN:
			// date -> DATE
		case Types.DATE:
			// time -> TIME
		case Types.TIME:
			// timestamp -> TIMESTAMP
		case Types.TIMESTAMP:
			// These types need nothing Derby-specific and use the superclass mapping, which
			// receives the original size and scale.
			ret = super.getCorrespondingDBType(jdbcTypeCode, size, scale);
			break;

		default:
			// Unlisted JDBC type codes produce null, so callers must expect a missing mapping.
			ret = null;
		}

		return ret;
	}

	@Override
	public String formatValue(Object value, int typeCode) {
		switch (typeCode) {
		// Boolean values become the literals true or false and null becomes NULL. Every other type
		// code is formatted by the superclass.
		case Types.BOOLEAN:
			String ret;
			if (value instanceof Boolean) {
				ret = ((Boolean) value).booleanValue() ? "true" : "false";
			} else if (value == null) {
				ret = "NULL";
			} else {
				// A non-Boolean value is written as its toString().
				ret = value.toString();
			}
			return ret;

		default:
			return super.formatValue(value, typeCode);
		}
	}

	/**
	 * Extends {@link DefaultDBAccessProvider#renameTable(ExtendedConnection,
	 * String, String)} with Derby-specific implementation.
	 */
	@Override
	public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(oldName, "oldName");
		ArgChecks.notEmpty(newName, "newName");

		// Both names are inserted into the SQL unquoted. The caller must pass identifiers in the
		// case and form Derby expects.
		String sql = "RENAME TABLE %s TO %s";

		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.executeUpdate(String.format(sql, oldName, newName));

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

		// Produces, for example, "RENAME COLUMN ORDERS.QTY TO AMOUNT" for table ORDERS, old column
		// QTY and new column AMOUNT.
		String alter = "RENAME COLUMN %s.%s TO %s";
		alter = String.format(alter, tableName, oldColumnName, newColumnName);

		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(alter);
			stmt.execute();

			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	/**
	 * To handle the Derby-specific behavior of TYPE_SCROLL_SENSITIVE and
	 * CONCUR_UPDATABLE, a TYPE_SCROLL_INSENSITIVE result set is used instead.
	 * 
	 * @see de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider#adaptResultSetType(int,
	 *      int)
	 */
	@Override
	public int adaptResultSetType(int resultSetType, int resultSetConcurrency) {
		// Only the pairing of scroll-sensitive with updatable is replaced. Its concurrency stays
		// CONCUR_UPDATABLE, and every other combination is returned as requested.
		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE && resultSetConcurrency == ResultSet.CONCUR_UPDATABLE) {
			resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
		return resultSetType;
	}

	@Override
	public boolean isTableMissing(SQLException ex) {
		// Any of the three listed Derby SQL states counts as a missing table; every other state
		// returns false. ex must not be null.
		return ("42Y07".equals(ex.getSQLState()) ||
				"42X05".equals(ex.getSQLState()) ||
				"42Y55".equals(ex.getSQLState()));
	}

	@Override
	public boolean isUniqueViolation(SQLException ex) {
		// Duplicate key (index or primary key)
		return "23505".equals(ex.getSQLState());
	}

	@Override
	public boolean isForeignKeyViolation(SQLException ex) {
		// Violation of a foreign key
		return "23503".equals(ex.getSQLState());
	}

	@Override
	public boolean isLockTimeout(SQLException ex) {
		// Lock timeout
		return ("40XL1".equals(ex.getSQLState()) ||
				"40XL2".equals(ex.getSQLState()));
	}

	@Override
	public boolean isSyntaxError(SQLException ex) {
		// Derby specific syntax error
		return "42X01".equals(ex.getSQLState());
	}

	@Override
	public Timestamp getCurrentTime(ExtendedConnection con) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		Timestamp ret;
		try {
			stmt = con.createStatement();
			// An empty result is turned into an SQLException instead of returning null.
			rs = stmt.executeQuery("VALUES CURRENT_TIMESTAMP");

			if (!rs.next()) {
				throw new SQLException("Cannot retrieve current timestamp");
			}

			// Now we have to use explicitly the UTC-calendar to avoid time zone mess-up
			ret = rs.getTimestamp(1, JDBCTools.createUTCCalendar());

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
		return ret;
	}

	@Override
	protected void dropSequence(Statement stmt, String sequenceName) throws SQLException {
		// The statement belongs to the caller and is neither created nor closed here.
		String query = String.format(DROP_SEQUENCE, sequenceName);
		stmt.executeUpdate(query);
	}

	/**
	 * Synchronized on the provider instance, so concurrent calls for any connection run one after
	 * another.
	 */
	@Override
	public synchronized long nextID(ExtendedConnection connection, String sequenceName) throws SQLException {
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notEmpty(sequenceName, "sequenceName");

		ExtendedConnection con = connection;

		// The previous auto-commit state is kept so that restoreAutoCommit and rollbackQuietly can
		// act on it later.
		Boolean autoCommit = JDBCTools.turnOffAutoCommit(con);

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(String.format(NEXT_ID, sequenceName));
			stmt.setFetchSize(2);

			rs = stmt.executeQuery();
			rs.next();

			long id = rs.getLong(1);
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			// Auto-commit is restored before returning. con is reassigned with the value
			// restoreAutoCommit returns, and that value is what rollbackQuietly receives in the
			// finally block.
			con = JDBCTools.restoreAutoCommit(con, autoCommit);

			return id;
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
			// Runs on every exit, including after an exception thrown before the auto-commit state
			// was restored.
			JDBCTools.rollbackQuietly(con, autoCommit);
		}
	}

	@Override
	public boolean sequenceExists(ExtendedConnection connection, String sequenceName) throws SQLException {

		// Only null is rejected explicitly; an empty name reaches the query unchanged.
		if (sequenceName == null) {
			throw new NullArgumentException("The parameter 'sequenceName' must not be null!");
		}

		// The name is adjusted to the case the metadata reports for stored identifiers before the
		// lookup.
		sequenceName = MetaDataTools.adjustIdentifierCase(connection.getMetaData(), sequenceName);

		// some databases must ask the metadata layer which way the identifier is stored
		// (which is reflected by
		// the method call above)
		sequenceName = connection.formatValue(sequenceName, Types.CHAR);

		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists;
		try {
			// The schema comes from the connection, so the lookup is limited to the connection's
			// current schema.
			String query = String.format(SEQUENCE_EXISTS, connection.getSchema(), sequenceName);
			stmt = connection.prepareStatement(query);
			stmt.setFetchSize(1);

			rs = stmt.executeQuery();
			// Any returned row means the sequence exists.
			exists = rs.next();

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
		} catch (SQLException sqle) {
			// SQL state X0X81 from the peek call is read as a sequence that does not exist. Every
			// other SQLException is rethrown.
			if ("X0X81".equals(sqle.getSQLState())) {
				exists = false;
			} else {
				throw sqle;
			}
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}

		return exists;
	}

	@Override
	protected String createRecursionTableInternal(ExtendedConnection connection, String[] selectAttributes,
			String[] rootAttributes, String tableName, String startCondition,
			ParentToChildConnection[] parentToChildConnections, Integer maxDepth) throws SQLException {
		// Derby uses the inherited createRecursionTable implementation unchanged.
		return createRecursionTable(connection, selectAttributes, rootAttributes, tableName, startCondition,
				parentToChildConnections, maxDepth);
	}

	@Override
	public void dropRecursionTable(ExtendedConnection connection, String tableName) throws SQLException {
		// Drops the table built by createRecursionTableInternal through the inherited table-based
		// helper.
		dropRecursionTableTable(connection, tableName);
	}

}
