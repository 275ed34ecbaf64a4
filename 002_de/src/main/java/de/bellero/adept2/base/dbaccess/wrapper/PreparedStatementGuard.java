/*
 * Wraps a JDBC prepared statement so that each parameter setter, execution and metadata call is
 * forwarded to the statement returned by unwrapStatement. Any SQLException from the driver is
 * passed through the extended connection guard's generaliseSQLException, and the exception that
 * method returns is thrown in its place. The class declares no fields, and every method resolves
 * its target again through getStatement, so subclasses alone decide which concrete statement is
 * used. Query results take one extra step: the driver's ResultSet is handed to the connection
 * guard's wrapResultSet, so callers receive a ResultSetGuard instead of the raw set.
 */
package de.bellero.adept2.base.dbaccess.wrapper;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.util.Calendar;

/**
 * Defines a simple guard wrapping a {@link PreparedStatement}, which delegates all calls to the
 * wrapped statement.
 * <p/>
 * Additionally, it generalises SQLExceptions. Closing hands the statement back to the connection
 * guard, which may keep it for the next statement with the same SQL.
 */
public abstract class PreparedStatementGuard extends StatementGuard implements PreparedStatement {

	/** Creates a new PreparedStatement guard */
	protected PreparedStatementGuard(ExtendedConnectionGuard conn, boolean unwrapAllowed) {
		// Both arguments go straight to StatementGuard; because this class adds no fields, every
		// catch block below reaches the connection guard through the inherited
		// getExtendedConnectionGuard accessor.
		super(conn, unwrapAllowed);
	}

	/**
	 * Narrows the statement type so every delegating method below can call PreparedStatement
	 * methods without a cast.
	 */
	@Override
	protected PreparedStatement getStatement() {
		// unwrapStatement is called on every use instead of being cached here, so whatever
		// statement a subclass returns at that moment is the one each delegated call reaches.
		return unwrapStatement();
	}

	/**
	 * Subclasses supply the wrapped prepared statement.
	 */
	@Override
	protected abstract PreparedStatement unwrapStatement();

	/**
	 * The covariant return narrows PreparedStatement's ResultSet to ResultSetGuard, so code
	 * holding this guard gets the wrapped type without a cast.
	 */
	@Override
	public ResultSetGuard executeQuery() throws SQLException {
		try {
			// If the driver's executeQuery throws, wrapResultSet is never reached. An SQLException
			// thrown by wrapResultSet itself lands in the same catch and is generalised as well.
			return getExtendedConnectionGuard().wrapResultSet(getStatement().executeQuery());
		} catch (SQLException ex) {
			// generaliseSQLException returns the exception instead of throwing it, and the throw
			// keyword here lets the compiler treat this branch as ending the method. Every method
			// below repeats this catch-and-throw pattern unchanged.
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Unlike executeQuery, nothing is wrapped: the driver's update count is returned as it is.
	 */
	@Override
	public int executeUpdate() throws SQLException {
		try {
			return getStatement().executeUpdate();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		try {
			// sqlType is a java.sql.Types constant and passes through unchanged. For example,
			// setNull(2, Types.VARCHAR) binds SQL NULL to the second placeholder, since JDBC
			// numbers parameters from 1.
			getStatement().setNull(parameterIndex, sqlType);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			getStatement().setBoolean(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			getStatement().setByte(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			getStatement().setShort(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			getStatement().setInt(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The primitive setters from setBoolean to setDouble add no conversion or range check of their
	 * own. The value reaches the driver exactly as the caller passed it, and any type mismatch is
	 * reported by the driver and then generalised.
	 */
	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			getStatement().setLong(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			getStatement().setFloat(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			getStatement().setDouble(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		try {
			getStatement().setBigDecimal(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		try {
			getStatement().setString(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		try {
			getStatement().setBytes(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
		try {
			getStatement().setDate(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setTime(int parameterIndex, java.sql.Time x) throws SQLException {
		try {
			getStatement().setTime(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException {
		try {
			getStatement().setTimestamp(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * This int-length stream setter and its long-length and no-length overloads further down are
	 * distinct driver methods, and each forwards only to its own counterpart. A driver that lacks
	 * one variant throws SQLFeatureNotSupportedException, which, being an SQLException, is
	 * generalised like any other failure.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		try {
			getStatement().setAsciiStream(parameterIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * setUnicodeStream is deprecated in the JDBC interface, but it still needs a delegating body
	 * because this class implements PreparedStatement directly.
	 */
	@Override
	public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		try {
			getStatement().setUnicodeStream(parameterIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) throws SQLException {
		try {
			getStatement().setBinaryStream(parameterIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Bound values live only in the wrapped statement and this class keeps no copy, so forwarding
	 * is the only way clearing takes effect before parameters are bound again.
	 */
	@Override
	public void clearParameters() throws SQLException {
		try {
			getStatement().clearParameters();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		try {
			getStatement().setObject(parameterIndex, x, targetSqlType);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		try {
			getStatement().setObject(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The driver's flag is returned unchanged; under JDBC, true means the first result is a
	 * ResultSet. Unlike executeQuery, this method wraps nothing itself.
	 */
	@Override
	public boolean execute() throws SQLException {
		try {
			return getStatement().execute();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Adds the current parameter set to the wrapped statement's batch. executeBatch is not
	 * overridden in this class, so batch execution takes a path that is not defined here.
	 */
	@Override
	public void addBatch() throws SQLException {
		try {
			getStatement().addBatch();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) throws SQLException {
		try {
			getStatement().setCharacterStream(parameterIndex, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		try {
			getStatement().setRef(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		try {
			getStatement().setBlob(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		try {
			getStatement().setClob(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		try {
			getStatement().setArray(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The driver's metadata object is returned unwrapped. SQLExceptions thrown later by calls on
	 * it therefore do not pass through generaliseSQLException; only a failure while fetching it
	 * does.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		try {
			return getStatement().getMetaData();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The Calendar overloads tell the driver which time zone to use when converting the value.
	 * They are forwarded as they are, with no default supplied when the caller passes one.
	 */
	@Override
	public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
		try {
			getStatement().setDate(parameterIndex, x, cal);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException {
		try {
			getStatement().setTime(parameterIndex, x, cal);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws SQLException {
		try {
			getStatement().setTimestamp(parameterIndex, x, cal);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The typeName overload of setNull is the JDBC variant meant for user-defined and REF
	 * parameters. It is forwarded alongside the two-argument form and does not replace it.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		try {
			getStatement().setNull(parameterIndex, sqlType, typeName);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
		try {
			getStatement().setURL(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		// As with getMetaData, the ParameterMetaData comes back from the driver unwrapped, so
		// calls made on it later bypass the generalising catch.
		try {
			return getStatement().getParameterMetaData();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		try {
			getStatement().setRowId(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		try {
			// The N-prefixed setters are the JDBC national-character variants. Whether they differ
			// from their plain counterparts is up to the driver, because this layer forwards both
			// without change.
			getStatement().setNString(parameterIndex, value);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		try {
			getStatement().setNCharacterStream(parameterIndex, value, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		try {
			getStatement().setNClob(parameterIndex, value);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			getStatement().setClob(parameterIndex, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		try {
			getStatement().setBlob(parameterIndex, inputStream, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		try {
			getStatement().setNClob(parameterIndex, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		try {
			getStatement().setSQLXML(parameterIndex, xmlObject);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Under JDBC, scaleOrLength is the number of digits after the decimal point for DECIMAL or
	 * NUMERIC targets, and the length for stream or reader values. For example, setObject(1, new
	 * BigDecimal("3.14159"), Types.DECIMAL, 2) asks the driver for scale 2.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		try {
			getStatement().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
		try {
			getStatement().setAsciiStream(parameterIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
		try {
			getStatement().setBinaryStream(parameterIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length) throws SQLException {
		try {
			getStatement().setCharacterStream(parameterIndex, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The setters without a length let the driver read the stream or reader until it ends, so the
	 * caller does not need to know the size in advance.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException {
		try {
			getStatement().setAsciiStream(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException {
		try {
			getStatement().setBinaryStream(parameterIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, java.io.Reader reader) throws SQLException {
		try {
			getStatement().setCharacterStream(parameterIndex, reader);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		try {
			getStatement().setNCharacterStream(parameterIndex, value);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			getStatement().setClob(parameterIndex, reader);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		try {
			getStatement().setBlob(parameterIndex, inputStream);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		try {
			getStatement().setNClob(parameterIndex, reader);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * In PreparedStatement, the SQLType overloads are default methods that throw
	 * SQLFeatureNotSupportedException. Overriding them here sends the call on to the driver's own
	 * implementation instead.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		try {
			getStatement().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
		try {
			getStatement().setObject(parameterIndex, x, targetSqlType);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The interface's default executeLargeUpdate throws UnsupportedOperationException. Overriding
	 * it routes the call to the driver, which returns the count as a long so that updates
	 * affecting more than Integer.MAX_VALUE rows can be reported.
	 */
	@Override
	public long executeLargeUpdate() throws SQLException {
		try {
			return getStatement().executeLargeUpdate();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
}
