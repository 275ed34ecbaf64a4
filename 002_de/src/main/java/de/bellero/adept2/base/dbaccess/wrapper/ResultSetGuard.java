/*
 * Implements the JDBC ResultSet interface as a guard around a result set that a subclass supplies
 * through unwrapResultSet, fetched anew through getResultSet on each call. Most methods forward
 * their call unchanged. If the delegate throws an SQLException, they throw whatever the connection
 * guard's generaliseSQLException returns in its place, so callers see exceptions shaped by that
 * guard. getStatement hands the delegate's statement to the connection guard for wrapping. unwrap
 * and isWrapperFor expose the delegate only when the unwrapAllowed flag set at construction is
 * true. Closing runs through closeGuard, which has no catch, so nothing thrown there passes
 * through generaliseSQLException.
 */
package de.bellero.adept2.base.dbaccess.wrapper;

import de.bellero.adept2.base.dbaccess.JDBCTools;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Delegates all calls to the wrapped result set and generalises the thrown SQL
 * exceptions via the connection guard.
 */
public abstract class ResultSetGuard implements ResultSet {
	
	/**
	 * Connection guard that generalises every caught SQLException and wraps the statement returned
	 * by getStatement. It is private and final, so subclasses reach it only through
	 * getExtendedConnectionGuard.
	 */
	private final ExtendedConnectionGuard	conn;
	/**
	 * Fixed at construction and readable by subclasses. When false, unwrap yields null and
	 * isWrapperFor yields false for every interface, so these two methods never reveal the
	 * delegate.
	 */
	protected final boolean					unwrapAllowed;

	/**
	 * Stores both arguments without null checks. A null conn only shows up later, as a
	 * NullPointerException when a failed delegate call is to be generalised or when getStatement
	 * wraps a statement.
	 */
	protected ResultSetGuard(ExtendedConnectionGuard conn, boolean unwrapAllowed) {
		this.conn = conn;
		this.unwrapAllowed = unwrapAllowed;
	}

	/**
	 * Every catch block and getStatement go through this getter rather than the field. A subclass
	 * that overrides it therefore changes which guard generalises exceptions and wraps statements.
	 */
	protected ExtendedConnectionGuard getExtendedConnectionGuard() {
		return conn;
	}

	/**
	 * Single access point used by every forwarding method. Because it calls unwrapResultSet each
	 * time, nothing is cached here, and each operation uses whatever result set the subclass
	 * returns at that moment.
	 */
	protected ResultSet getResultSet() {
		return unwrapResultSet();
	}
	
	/**
	 * Stateful JDBC sequences only behave as expected if this returns the same result set across
	 * the calls. Examples are a getter followed by wasNull, or moveToInsertRow followed by updates
	 * and insertRow. closeGuard tolerates null here, but the forwarding methods then throw
	 * NullPointerException, which their SQLException catches do not convert.
	 */
	protected abstract ResultSet unwrapResultSet();
	
	/**
	 * The delegate's cursor starts before the first row, so the first call selects row 1. A return
	 * of false means the cursor has passed the last row. The guard keeps no position of its own.
	 */
	@Override
	public boolean next() throws SQLException {
		// Only SQLException is caught, so runtime exceptions from the delegate escape unchanged.
		// Since unwrapResultSet declares no checked exception, any SQLException here comes from
		// the delegate call.
		try {
			return getResultSet().next();
		} catch (SQLException ex) {
			// generaliseSQLException returns the replacement instead of throwing it, hence the
			// explicit throw. What of ex survives in the thrown exception is decided by the
			// connection guard.
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The public close stays fixed while subclasses extend closing by overriding closeGuard.
	 * Unlike the other methods there is no catch, so exceptions from closeGuard reach the caller
	 * as they are.
	 */
	@Override
	public void close() throws SQLException {
		closeGuard();
	}
	
	/**
	 * The guard keeps no closed flag of its own. Calling this twice hands the same delegate to
	 * JDBCTools.close twice, and isClosed reports only what the delegate says.
	 */
	protected void closeGuard() throws SQLException {
		// Read once into a local so that the null check and the close act on the same object, even
		// if a second call to unwrapResultSet would return something else.
		ResultSet unwrappedResultSet = unwrapResultSet();
		
		// A guard whose subclass returns no delegate closes as a no-op instead of failing.
		if(unwrappedResultSet != null) {
			JDBCTools.close(unwrappedResultSet);
		}
		
	}
	
	/**
	 * Reports on the last column read from the delegate, so it must follow a getter on the same
	 * delegate. For example, getInt returning 0 and then wasNull returning true means the column
	 * held SQL NULL rather than zero.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		try {
			return getResultSet().wasNull();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Column indexes are 1-based. Index 0, or one past the column count, makes the delegate throw
	 * SQLException, which reaches the caller generalised. SQL NULL comes back as null.
	 */
	@Override
	public String getString(int columnIndex) throws SQLException {
		try {
			return getResultSet().getString(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * A primitive getter cannot express SQL NULL. For NULL the delegate returns false, and wasNull
	 * tells the two cases apart.
	 */
	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		try {
			return getResultSet().getBoolean(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public byte getByte(int columnIndex) throws SQLException {
		try {
			return getResultSet().getByte(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public short getShort(int columnIndex) throws SQLException {
		try {
			return getResultSet().getShort(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * SQL NULL reads as 0. A value the delegate cannot convert to int raises SQLException there,
	 * which is generalised like any other failure.
	 */
	@Override
	public int getInt(int columnIndex) throws SQLException {
		try {
			return getResultSet().getInt(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public long getLong(int columnIndex) throws SQLException {
		try {
			return getResultSet().getLong(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public float getFloat(int columnIndex) throws SQLException {
		try {
			return getResultSet().getFloat(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * SQL NULL reads as 0.0, so a zero result needs wasNull to be interpreted.
	 */
	@Override
	public double getDouble(int columnIndex) throws SQLException {
		try {
			return getResultSet().getDouble(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The scale is passed on unchanged; how the delegate rounds or rejects the value at that scale
	 * is not influenced by the guard.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		try {
			return getResultSet().getBigDecimal(columnIndex, scale);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The array is whatever the delegate returns, or null for SQL NULL. The guard neither copies
	 * nor inspects it.
	 */
	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		try {
			return getResultSet().getBytes(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Without a Calendar the delegate builds the value in its default time zone. The Calendar
	 * overloads further down let the caller choose the zone instead.
	 */
	@Override
	public Date getDate(int columnIndex) throws SQLException {
		try {
			return getResultSet().getDate(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Time getTime(int columnIndex) throws SQLException {
		try {
			return getResultSet().getTime(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		try {
			return getResultSet().getTimestamp(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The returned stream is the delegate's own and is tied to the current row. It should be read
	 * fully before another column is read or the cursor moves, because the next getter call on the
	 * delegate closes it.
	 */
	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		try {
			return getResultSet().getAsciiStream(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		try {
			return getResultSet().getUnicodeStream(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The stream is not wrapped. Failures while reading it therefore surface as IOException from
	 * the driver's stream and never pass through generaliseSQLException.
	 */
	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		try {
			return getResultSet().getBinaryStream(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Label variants resolve the name inside the delegate, case-insensitively, taking the first
	 * match when several columns share a label. An unknown label raises SQLException, which is
	 * generalised.
	 */
	@Override
	public String getString(String columnLabel) throws SQLException {
		try {
			return getResultSet().getString(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		try {
			return getResultSet().getBoolean(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public byte getByte(String columnLabel) throws SQLException {
		try {
			return getResultSet().getByte(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public short getShort(String columnLabel) throws SQLException {
		try {
			return getResultSet().getShort(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The label lookup and the conversion happen in one delegate call, so a failing lookup and a
	 * failing conversion surface through the same catch.
	 */
	@Override
	public int getInt(String columnLabel) throws SQLException {
		try {
			return getResultSet().getInt(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public long getLong(String columnLabel) throws SQLException {
		try {
			return getResultSet().getLong(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public float getFloat(String columnLabel) throws SQLException {
		try {
			return getResultSet().getFloat(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public double getDouble(String columnLabel) throws SQLException {
		try {
			return getResultSet().getDouble(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		try {
			return getResultSet().getBigDecimal(columnLabel, scale);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		try {
			return getResultSet().getBytes(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Same default time zone handling as the index variant; only the column lookup differs.
	 */
	@Override
	public Date getDate(String columnLabel) throws SQLException {
		try {
			return getResultSet().getDate(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Time getTime(String columnLabel) throws SQLException {
		try {
			return getResultSet().getTime(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		try {
			return getResultSet().getTimestamp(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Like the index variant, the stream belongs to the current row and is closed by the next
	 * getter call on the delegate.
	 */
	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		try {
			return getResultSet().getAsciiStream(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		try {
			return getResultSet().getUnicodeStream(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		try {
			return getResultSet().getBinaryStream(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The warning chain itself is returned as is, not generalised. The catch only applies when
	 * reading the chain fails, for example on a closed result set.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		try {
			return getResultSet().getWarnings();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * After this, getWarnings returns null until a new warning is raised. The delegate also clears
	 * the chain when a new row is read.
	 */
	@Override
	public void clearWarnings() throws SQLException {
		try {
			getResultSet().clearWarnings();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The name is usable in positioned UPDATE or DELETE statements.
	 * SQLFeatureNotSupportedException is an SQLException, so drivers that lack named cursors are
	 * also reported through generaliseSQLException.
	 */
	@Override
	public String getCursorName() throws SQLException {
		try {
			return getResultSet().getCursorName();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The metadata object is the delegate's own. SQLExceptions thrown later by its methods do not
	 * pass through this guard.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		try {
			return getResultSet().getMetaData();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The delegate chooses the Java type from the column's SQL type and returns null for SQL NULL.
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException {
		try {
			return getResultSet().getObject(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Object getObject(String columnLabel) throws SQLException {
		try {
			return getResultSet().getObject(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Returns the 1-based index of the first column with this label. For example, in a result of
	 * columns id and name, findColumn of name yields 2.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException {
		try {
			return getResultSet().findColumn(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The Reader is tied to the current row in the same way as the byte streams above, and it is
	 * not wrapped.
	 */
	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		try {
			return getResultSet().getCharacterStream(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		try {
			return getResultSet().getCharacterStream(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Unlike the scale overload, the value keeps whatever scale the delegate produces from the
	 * column.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		try {
			return getResultSet().getBigDecimal(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		try {
			return getResultSet().getBigDecimal(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * On an empty result set the delegate reports false even before next is called, because there
	 * is no first row to be before.
	 */
	@Override
	public boolean isBeforeFirst() throws SQLException {
		try {
			return getResultSet().isBeforeFirst();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Likewise false for an empty result set, so a loop that stops on isAfterLast must also stop
	 * when next returns false.
	 */
	@Override
	public boolean isAfterLast() throws SQLException {
		try {
			return getResultSet().isAfterLast();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public boolean isFirst() throws SQLException {
		try {
			return getResultSet().isFirst();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public boolean isLast() throws SQLException {
		try {
			return getResultSet().isLast();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Scrolling calls require a scrollable delegate. On a TYPE_FORWARD_ONLY result set the
	 * delegate throws SQLException, which is generalised here like any other failure.
	 */
	@Override
	public void beforeFirst() throws SQLException {
		try {
			getResultSet().beforeFirst();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void afterLast() throws SQLException {
		try {
			getResultSet().afterLast();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Returns false when there are no rows, leaving no current row.
	 */
	@Override
	public boolean first() throws SQLException {
		try {
			return getResultSet().first();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public boolean last() throws SQLException {
		try {
			return getResultSet().last();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Gives the 1-based current row number, or 0 when there is no current row, for example before
	 * the first or after the last row.
	 */
	@Override
	public int getRow() throws SQLException {
		try {
			return getResultSet().getRow();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Negative arguments count from the end: absolute(-1) moves to the last row and absolute(1) to
	 * the first, while absolute(0) places the cursor before the first row. The result tells
	 * whether the cursor ended on a row.
	 */
	@Override
	public boolean absolute(int row) throws SQLException {
		try {
			return getResultSet().absolute(row);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Moves by an offset from the current row: relative(0) keeps the position and relative(-1)
	 * acts like previous. Overshooting either end leaves the cursor before first or after last and
	 * returns false.
	 */
	@Override
	public boolean relative(int rows) throws SQLException {
		try {
			return getResultSet().relative(rows);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * A forward-only delegate rejects this with SQLException.
	 */
	@Override
	public boolean previous() throws SQLException {
		try {
			return getResultSet().previous();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Takes ResultSet.FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN as a hint to the delegate. A
	 * forward-only result set rejects anything but FETCH_FORWARD.
	 */
	@Override
	public void setFetchDirection(int direction) throws SQLException {
		try {
			getResultSet().setFetchDirection(direction);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public int getFetchDirection() throws SQLException {
		try {
			return getResultSet().getFetchDirection();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Sets the number of rows fetched per round trip. A value of 0 leaves the choice to the
	 * driver, and a negative value makes the delegate throw SQLException.
	 */
	@Override
	public void setFetchSize(int rows) throws SQLException {
		try {
			getResultSet().setFetchSize(rows);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public int getFetchSize() throws SQLException {
		try {
			return getResultSet().getFetchSize();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The guard neither restricts nor widens the delegate's type or concurrency. The update
	 * methods below therefore only work where the delegate was created updatable.
	 */
	@Override
	public int getType() throws SQLException {
		try {
			return getResultSet().getType();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public int getConcurrency() throws SQLException {
		try {
			return getResultSet().getConcurrency();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Whether row changes are detectable depends on the delegate. Where it cannot detect them,
	 * this and the two methods below return false.
	 */
	@Override
	public boolean rowUpdated() throws SQLException {
		try {
			return getResultSet().rowUpdated();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public boolean rowInserted() throws SQLException {
		try {
			return getResultSet().rowInserted();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public boolean rowDeleted() throws SQLException {
		try {
			return getResultSet().rowDeleted();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Update methods change only the delegate's current row or insert row. Nothing reaches the
	 * database until updateRow or insertRow is called, and moving the cursor first discards the
	 * pending values.
	 */
	@Override
	public void updateNull(int columnIndex) throws SQLException {
		try {
			getResultSet().updateNull(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		try {
			getResultSet().updateBoolean(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		try {
			getResultSet().updateByte(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		try {
			getResultSet().updateShort(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		try {
			getResultSet().updateInt(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		try {
			getResultSet().updateLong(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		try {
			getResultSet().updateFloat(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		try {
			getResultSet().updateDouble(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		try {
			getResultSet().updateBigDecimal(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * A null value sets the column to SQL NULL in the pending row, with the same effect as
	 * updateNull.
	 */
	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		try {
			getResultSet().updateString(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		try {
			getResultSet().updateBytes(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		try {
			getResultSet().updateDate(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		try {
			getResultSet().updateTime(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		try {
			getResultSet().updateTimestamp(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The stream stays the caller's; the guard neither reads, wraps nor closes it. length tells
	 * the delegate how many bytes to take from it.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		try {
			getResultSet().updateAsciiStream(columnIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		try {
			getResultSet().updateBinaryStream(columnIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		try {
			getResultSet().updateCharacterStream(columnIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * For BigDecimal values scaleOrLength is the number of digits after the decimal point. For
	 * InputStream and Reader values it is the data length. Other types ignore it.
	 */
	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		try {
			getResultSet().updateObject(columnIndex, x, scaleOrLength);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The delegate chooses the target SQL type from the Java type of x.
	 */
	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		try {
			getResultSet().updateObject(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Label variants of the update methods resolve the column the same way as the label getters,
	 * with the first match taken when labels repeat.
	 */
	@Override
	public void updateNull(String columnLabel) throws SQLException {
		try {
			getResultSet().updateNull(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		try {
			getResultSet().updateBoolean(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		try {
			getResultSet().updateByte(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		try {
			getResultSet().updateShort(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		try {
			getResultSet().updateInt(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		try {
			getResultSet().updateLong(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		try {
			getResultSet().updateFloat(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		try {
			getResultSet().updateDouble(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		try {
			getResultSet().updateBigDecimal(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		try {
			getResultSet().updateString(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		try {
			getResultSet().updateBytes(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		try {
			getResultSet().updateDate(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		try {
			getResultSet().updateTime(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		try {
			getResultSet().updateTimestamp(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Same stream ownership rule as the index-based overload above.
	 */
	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		try {
			getResultSet().updateAsciiStream(columnLabel, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		try {
			getResultSet().updateBinaryStream(columnLabel, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		try {
			getResultSet().updateCharacterStream(columnLabel, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		try {
			getResultSet().updateObject(columnLabel, x, scaleOrLength);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		try {
			getResultSet().updateObject(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The delegate's cursor must be on the insert row, reached through moveToInsertRow. Elsewhere
	 * the delegate throws SQLException, which is generalised.
	 */
	@Override
	public void insertRow() throws SQLException {
		try {
			getResultSet().insertRow();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Writes the pending values of the current row to the database. The delegate rejects this
	 * while the cursor is on the insert row.
	 */
	@Override
	public void updateRow() throws SQLException {
		try {
			getResultSet().updateRow();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Removes the current row from the delegate and the database. It is not allowed on the insert
	 * row.
	 */
	@Override
	public void deleteRow() throws SQLException {
		try {
			getResultSet().deleteRow();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Reloads the current row from the database, discarding update values that were set but not
	 * yet written with updateRow.
	 */
	@Override
	public void refreshRow() throws SQLException {
		try {
			getResultSet().refreshRow();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Only affects values set since the last updateRow. After updateRow it has nothing left to
	 * undo.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException {
		try {
			getResultSet().cancelRowUpdates();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The delegate remembers the current position while on the insert row. Both steps, the updates
	 * and insertRow must reach the same delegate for the sequence to work.
	 */
	@Override
	public void moveToInsertRow() throws SQLException {
		try {
			getResultSet().moveToInsertRow();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Returns to the row remembered by moveToInsertRow. It has no effect when the cursor is not on
	 * the insert row.
	 */
	@Override
	public void moveToCurrentRow() throws SQLException {
		try {
			getResultSet().moveToCurrentRow();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Uses a covariant return: the delegate's statement goes through the connection guard's
	 * wrapStatement, so callers get a StatementGuard instead of the driver object. wrapStatement
	 * runs inside the try, so its SQLExceptions are generalised too.
	 */
	@Override
	public StatementGuard getStatement() throws SQLException {
		try {
			// The delegate may return null, for example for result sets not produced by a
			// statement. That null is passed to wrapStatement as is.
			Statement stmt = getResultSet().getStatement();
			return getExtendedConnectionGuard().wrapStatement(stmt);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The map links SQL user-defined type names to Java classes for custom mapping, and it is
	 * handed to the delegate unchanged.
	 */
	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		try {
			return getResultSet().getObject(columnIndex, map);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		try {
			return getResultSet().getRef(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * LOB and Ref objects come straight from the delegate. SQLExceptions raised later by their own
	 * methods bypass this guard.
	 */
	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		try {
			return getResultSet().getBlob(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		try {
			return getResultSet().getClob(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The Array is the delegate's object, so its getArray and getResultSet calls are not guarded
	 * either.
	 */
	@Override
	public Array getArray(int columnIndex) throws SQLException {
		try {
			return getResultSet().getArray(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		try {
			return getResultSet().getObject(columnLabel, map);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		try {
			return getResultSet().getRef(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		try {
			return getResultSet().getBlob(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		try {
			return getResultSet().getClob(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Array getArray(String columnLabel) throws SQLException {
		try {
			return getResultSet().getArray(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The delegate uses the time zone of cal to build the value when the database stores none. For
	 * example, a stored date read with a UTC calendar yields midnight UTC rather than local
	 * midnight.
	 */
	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		try {
			return getResultSet().getDate(columnIndex, cal);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		try {
			return getResultSet().getDate(columnLabel, cal);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		try {
			return getResultSet().getTime(columnIndex, cal);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		try {
			return getResultSet().getTime(columnLabel, cal);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Same calendar rule as for dates, applied to the full date and time value.
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		try {
			return getResultSet().getTimestamp(columnIndex, cal);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		try {
			return getResultSet().getTimestamp(columnLabel, cal);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * A value that is not a well-formed URL is reported by the delegate as SQLException, so it too
	 * arrives generalised.
	 */
	@Override
	public URL getURL(int columnIndex) throws SQLException {
		try {
			return getResultSet().getURL(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public URL getURL(String columnLabel) throws SQLException {
		try {
			return getResultSet().getURL(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Like the other update methods, this only changes the pending row until updateRow or
	 * insertRow is called.
	 */
	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		try {
			getResultSet().updateRef(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		try {
			getResultSet().updateRef(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		try {
			getResultSet().updateBlob(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		try {
			getResultSet().updateBlob(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		try {
			getResultSet().updateClob(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		try {
			getResultSet().updateClob(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The Array is passed to the delegate unchanged. It has to be one the delegate can store, such
	 * as one obtained from its own connection.
	 */
	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		try {
			getResultSet().updateArray(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		try {
			getResultSet().updateArray(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The RowId object is produced by the delegate, and its format is driver-specific.
	 */
	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		try {
			return getResultSet().getRowId(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		try {
			return getResultSet().getRowId(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		try {
			getResultSet().updateRowId(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		try {
			getResultSet().updateRowId(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Reports HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT as the delegate was created.
	 */
	@Override
	public int getHoldability() throws SQLException {
		try {
			return getResultSet().getHoldability();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The closed state is the delegate's. After closeGuard ran, this reports whatever the delegate
	 * says about itself.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		try {
			return getResultSet().isClosed();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The N variants target NCHAR, NVARCHAR and NCLOB columns, so the delegate uses national
	 * character set handling for the value.
	 */
	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		try {
			getResultSet().updateNString(columnIndex, nString);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		try {
			getResultSet().updateNString(columnLabel, nString);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		try {
			getResultSet().updateNClob(columnIndex, nClob);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		try {
			getResultSet().updateNClob(columnLabel, nClob);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Like getClob, but for national character set columns. The returned object is the delegate's
	 * own.
	 */
	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		try {
			return getResultSet().getNClob(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		try {
			return getResultSet().getNClob(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * The SQLXML object belongs to the delegate and is not wrapped.
	 */
	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		try {
			return getResultSet().getSQLXML(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		try {
			return getResultSet().getSQLXML(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		try {
			getResultSet().updateSQLXML(columnIndex, xmlObject);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		try {
			getResultSet().updateSQLXML(columnLabel, xmlObject);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	/**
	 * Returns null for SQL NULL, like getString, but reads the column as national character data.
	 */
	@Override
	public String getNString(int columnIndex) throws SQLException {
		try {
			return getResultSet().getNString(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public String getNString(String columnLabel) throws SQLException {
		try {
			return getResultSet().getNString(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	/**
	 * The Reader is tied to the current row and is closed by the next getter call on the delegate.
	 */
	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		try {
			return getResultSet().getNCharacterStream(columnIndex);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		try {
			return getResultSet().getNCharacterStream(columnLabel);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	/**
	 * Takes a long length for data larger than an int can count. Otherwise it matches the
	 * int-length stream overloads above.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		try {
			getResultSet().updateNCharacterStream(columnIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		try {
			getResultSet().updateNCharacterStream(columnLabel, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		try {
			getResultSet().updateAsciiStream(columnIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		try {
			getResultSet().updateBinaryStream(columnIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		try {
			getResultSet().updateCharacterStream(columnIndex, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		try {
			getResultSet().updateAsciiStream(columnLabel, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		try {
			getResultSet().updateBinaryStream(columnLabel, x, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		try {
			getResultSet().updateCharacterStream(columnLabel, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	/**
	 * Exactly length bytes of inputStream form the new BLOB value in the pending row. The stream
	 * stays owned by the caller.
	 */
	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		try {
			getResultSet().updateBlob(columnIndex, inputStream, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		try {
			getResultSet().updateBlob(columnLabel, inputStream, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	/**
	 * Same long-length convention for character data, counted in characters of the Reader.
	 */
	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		try {
			getResultSet().updateClob(columnIndex, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		try {
			getResultSet().updateClob(columnLabel, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		try {
			getResultSet().updateNClob(columnIndex, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		try {
			getResultSet().updateNClob(columnLabel, reader, length);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	/**
	 * Without a length the delegate reads until the end of the stream to obtain the value.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		try {
			getResultSet().updateNCharacterStream(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		try {
			getResultSet().updateNCharacterStream(columnLabel, reader);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	/**
	 * No-length overload: the delegate reads x until its end. The guard leaves the stream open.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		try {
			getResultSet().updateAsciiStream(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		try {
			getResultSet().updateBinaryStream(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		try {
			getResultSet().updateCharacterStream(columnIndex, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		try {
			getResultSet().updateAsciiStream(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		try {
			getResultSet().updateBinaryStream(columnLabel, x);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		try {
			getResultSet().updateCharacterStream(columnLabel, reader);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	/**
	 * The whole remaining content of inputStream becomes the BLOB value, as there is no length to
	 * stop at.
	 */
	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		try {
			getResultSet().updateBlob(columnIndex, inputStream);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		try {
			getResultSet().updateBlob(columnLabel, inputStream);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	/**
	 * Reads the Reader up to its end for the CLOB value, in the same way as the other no-length
	 * overloads.
	 */
	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		try {
			getResultSet().updateClob(columnIndex, reader);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		try {
			getResultSet().updateClob(columnLabel, reader);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		try {
			getResultSet().updateNClob(columnIndex, reader);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		try {
			getResultSet().updateNClob(columnLabel, reader);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}		
	}
	
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		/*
		 * FIXME implement
		 */
		throw new UnsupportedOperationException();
	}
	
	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		/*
		 * FIXME implement
		 */
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns null instead of throwing when unwrapping is disabled, so callers must check for
	 * null. Otherwise the checks run against the delegate, not the guard: unwrap(ResultSet.class)
	 * returns the raw delegate even though the guard itself is a ResultSet.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			T ret = null;
			if(unwrapAllowed) {
				ResultSet rs = getResultSet();
				// The delegate's own class is tested first, so a direct match returns it without
				// asking the driver. iface = ResultSet.class always matches here because the
				// delegate implements ResultSet. A null iface throws NullPointerException, which
				// the catch does not convert.
				if(iface.isAssignableFrom(rs.getClass())) {
					ret = iface.cast(rs);
				} else {
					// Otherwise the driver's unwrap searches its own wrapper chain and throws
					// SQLException when it cannot satisfy iface, which is then generalised.
					ret = rs.unwrap(iface);
				}
			}
			return ret;
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
	/**
	 * Mirrors unwrap, so the two stay consistent. It returns false whenever unwrapAllowed is
	 * false, the case in which unwrap returns null.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try {
			boolean ret = false;
			if(unwrapAllowed) {
				ResultSet rs= getResultSet();
				// Short-circuits, so the delegate's isWrapperFor is only asked when the delegate's
				// class does not already match iface.
				ret = iface.isAssignableFrom(rs.getClass()) || rs.isWrapperFor(iface);
			}
			return ret;
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
	
}
