/*
 * Wraps one JDBC result set together with the statement and connection it came from, so that one
 * close() call releases all three. Every ResultSet method except close, getStatement, unwrap and
 * isWrapperFor passes its arguments unchanged to the wrapped result set and returns its answer, so
 * cursor position, column values, warnings and pending updates all live in that object and not in
 * the wrapper. The wrapper keeps no state beyond its three final references. A caller that follows
 * the rule stated on Log.query and LogManager.query and closes only the result set it received
 * releases the statement and connection too, if that result set is this wrapper.
 */
package de.bellero.adept2.core.logmanager.defaultimplementation;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A result set that owns its statement and connection: it delegates to the wrapped result set, and closing it closes
 * the result set, the statement and the connection, so the caller of a query needs to close only the result set.
 */
class ResultSetWrapper implements ResultSet
{
	/** The connection. */
	private final Connection con;

	/** The statement. */
	private final Statement stmt;

	/** The wrapped result set. */
	private final ResultSet rs;

	/**
	 * @param con
	 *            the connection, closed with this result set
	 * @param stmt
	 *            the statement, closed with this result set
	 * @param rs
	 *            the wrapped result set
	 */
	ResultSetWrapper(Connection con, Statement stmt, ResultSet rs)
	{
		// The references are stored as given, with no null check. close() skips null entries, so a
		// wrapper built without a statement or connection still closes whatever it holds.
		this.con = con;
		this.stmt = stmt;
		this.rs = rs;
	}

	/**
	 * Closes the result set, the statement and the connection; all are closed even if closing one fails, the first
	 * failure is thrown.
	 */
	@Override
	public void close() throws SQLException
	{
		// Holds the first failure seen; later failures are attached to it as suppressed
		// exceptions, so none is lost while the loop goes on.
		SQLException failure = null;
		// The order runs from the innermost resource to the outermost: the result set depends on
		// the statement and the statement on the connection, so each one is closed while its
		// parent is still open. All three JDBC types extend AutoCloseable, which lets one loop
		// handle them.
		AutoCloseable[] all = { rs, stmt, con };
		for (AutoCloseable c : all)
		{
			// A null entry is skipped rather than closed. For example, a wrapper built with a null
			// statement closes only the result set and the connection.
			if (null == c)
				continue;
			// Each close gets its own try, so a failure on the result set still lets the statement
			// and the connection be closed after it.
			try
			{
				// AutoCloseable.close is declared to throw Exception, not SQLException, so the
				// call needs the second, broader catch as well.
				c.close();
			}
			catch (SQLException sqle)
			{
				// The first SQLException becomes the one thrown. Example: if rs.close throws A and
				// con.close throws B, the caller gets A, and A.getSuppressed() holds B.
				if (null == failure)
					failure = sqle;
				else
					failure.addSuppressed(sqle);
			}
			catch (Exception e)
			{
				// This branch takes any other exception, including runtime exceptions from a
				// driver. If it is the first failure, it is wrapped as the cause of a new
				// SQLException, because close() may throw only SQLException. If an earlier failure
				// exists, it is added to that failure unwrapped.
				if (null == failure)
					failure = new SQLException(e);
				else
					failure.addSuppressed(e);
			}
		}
		// The throw comes only after all three resources have had their close attempt. Under JDBC,
		// calling close on an object that is already closed does nothing, so a second close() of
		// the wrapper goes through this loop without effect.
		if (null != failure)
			throw failure;
	}

	/** @return the statement owned by this result set */
	@Override
	public Statement getStatement() throws SQLException
	{
		// Returns the statement held by the wrapper, the one that close() releases, instead of
		// asking the wrapped result set. It reads only the field, so it answers null if the
		// wrapper was built with a null statement.
		return stmt;
	}

	@Override
	public boolean next() throws SQLException
	{
		// Moves the cursor of the wrapped result set. All later getters read the row chosen here,
		// because the wrapper has no cursor of its own.
		return rs.next();
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		// Refers to the last column read. That read always went to the same wrapped result set, so
		// the answer stays consistent through the wrapper.
		return rs.wasNull();
	}

	@Override
	public String getString(int a0) throws SQLException
	{
		// Column indices are 1-based under JDBC and are passed on as given, so index 1 is the
		// first column of the query.
		return rs.getString(a0);
	}

	@Override
	public boolean getBoolean(int a0) throws SQLException
	{
		return rs.getBoolean(a0);
	}

	@Override
	public byte getByte(int a0) throws SQLException
	{
		return rs.getByte(a0);
	}

	@Override
	public short getShort(int a0) throws SQLException
	{
		return rs.getShort(a0);
	}

	@Override
	public int getInt(int a0) throws SQLException
	{
		return rs.getInt(a0);
	}

	@Override
	public long getLong(int a0) throws SQLException
	{
		return rs.getLong(a0);
	}

	@Override
	public float getFloat(int a0) throws SQLException
	{
		return rs.getFloat(a0);
	}

	@Override
	public double getDouble(int a0) throws SQLException
	{
		return rs.getDouble(a0);
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int a0, int a1) throws SQLException
	{
		// Deprecated overload kept only because the ResultSet interface still declares it; a1 is
		// the scale, and the single-argument getBigDecimal is the one to use.
		return rs.getBigDecimal(a0, a1);
	}

	@Override
	public byte[] getBytes(int a0) throws SQLException
	{
		return rs.getBytes(a0);
	}

	@Override
	public Date getDate(int a0) throws SQLException
	{
		return rs.getDate(a0);
	}

	@Override
	public Time getTime(int a0) throws SQLException
	{
		return rs.getTime(a0);
	}

	@Override
	public Timestamp getTimestamp(int a0) throws SQLException
	{
		return rs.getTimestamp(a0);
	}

	@Override
	public InputStream getAsciiStream(int a0) throws SQLException
	{
		// Under JDBC a column stream must be fully read before the next getter call or cursor
		// move. After close() it is also unusable, since its connection is then gone.
		return rs.getAsciiStream(a0);
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(int a0) throws SQLException
	{
		return rs.getUnicodeStream(a0);
	}

	@Override
	public InputStream getBinaryStream(int a0) throws SQLException
	{
		return rs.getBinaryStream(a0);
	}

	@Override
	public String getString(String a0) throws SQLException
	{
		// Lookup by column label, which JDBC matches without regard to case. Where two columns
		// share a label, the first of them is used.
		return rs.getString(a0);
	}

	@Override
	public boolean getBoolean(String a0) throws SQLException
	{
		return rs.getBoolean(a0);
	}

	@Override
	public byte getByte(String a0) throws SQLException
	{
		return rs.getByte(a0);
	}

	@Override
	public short getShort(String a0) throws SQLException
	{
		return rs.getShort(a0);
	}

	@Override
	public int getInt(String a0) throws SQLException
	{
		return rs.getInt(a0);
	}

	@Override
	public long getLong(String a0) throws SQLException
	{
		return rs.getLong(a0);
	}

	@Override
	public float getFloat(String a0) throws SQLException
	{
		return rs.getFloat(a0);
	}

	@Override
	public double getDouble(String a0) throws SQLException
	{
		return rs.getDouble(a0);
	}

	@Override
	@Deprecated
	public BigDecimal getBigDecimal(String a0, int a1) throws SQLException
	{
		return rs.getBigDecimal(a0, a1);
	}

	@Override
	public byte[] getBytes(String a0) throws SQLException
	{
		return rs.getBytes(a0);
	}

	@Override
	public Date getDate(String a0) throws SQLException
	{
		return rs.getDate(a0);
	}

	@Override
	public Time getTime(String a0) throws SQLException
	{
		return rs.getTime(a0);
	}

	@Override
	public Timestamp getTimestamp(String a0) throws SQLException
	{
		return rs.getTimestamp(a0);
	}

	@Override
	public InputStream getAsciiStream(String a0) throws SQLException
	{
		return rs.getAsciiStream(a0);
	}

	@Override
	@Deprecated
	public InputStream getUnicodeStream(String a0) throws SQLException
	{
		return rs.getUnicodeStream(a0);
	}

	@Override
	public InputStream getBinaryStream(String a0) throws SQLException
	{
		return rs.getBinaryStream(a0);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		// Returns only the warnings of the wrapped result set. Warnings kept on the statement or
		// the connection cannot be reached through this method.
		return rs.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		rs.clearWarnings();
	}

	@Override
	public String getCursorName() throws SQLException
	{
		return rs.getCursorName();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		// The metadata describes the columns of the wrapped query. JDBC does not guarantee that it
		// stays readable after close(), so read it first.
		return rs.getMetaData();
	}

	@Override
	public Object getObject(int a0) throws SQLException
	{
		return rs.getObject(a0);
	}

	@Override
	public Object getObject(String a0) throws SQLException
	{
		return rs.getObject(a0);
	}

	@Override
	public int findColumn(String a0) throws SQLException
	{
		// Maps a label to the 1-based index used by the int overloads, for example so that a loop
		// can read a column by index once its index is found.
		return rs.findColumn(a0);
	}

	@Override
	public Reader getCharacterStream(int a0) throws SQLException
	{
		return rs.getCharacterStream(a0);
	}

	@Override
	public Reader getCharacterStream(String a0) throws SQLException
	{
		return rs.getCharacterStream(a0);
	}

	@Override
	public BigDecimal getBigDecimal(int a0) throws SQLException
	{
		return rs.getBigDecimal(a0);
	}

	@Override
	public BigDecimal getBigDecimal(String a0) throws SQLException
	{
		return rs.getBigDecimal(a0);
	}

	@Override
	public boolean isBeforeFirst() throws SQLException
	{
		// The position methods only work if the wrapped result set is scrollable, which was fixed
		// when its statement was created. On a forward-only result set the driver may throw
		// SQLException from here.
		return rs.isBeforeFirst();
	}

	@Override
	public boolean isAfterLast() throws SQLException
	{
		return rs.isAfterLast();
	}

	@Override
	public boolean isFirst() throws SQLException
	{
		return rs.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException
	{
		return rs.isLast();
	}

	@Override
	public void beforeFirst() throws SQLException
	{
		rs.beforeFirst();
	}

	@Override
	public void afterLast() throws SQLException
	{
		rs.afterLast();
	}

	@Override
	public boolean first() throws SQLException
	{
		return rs.first();
	}

	@Override
	public boolean last() throws SQLException
	{
		return rs.last();
	}

	@Override
	public int getRow() throws SQLException
	{
		return rs.getRow();
	}

	@Override
	public boolean absolute(int a0) throws SQLException
	{
		// A negative argument counts from the end: absolute(-1) moves to the last row and
		// absolute(1) to the first, while absolute(0) puts the cursor before the first row.
		return rs.absolute(a0);
	}

	@Override
	public boolean relative(int a0) throws SQLException
	{
		// Moves by a number of rows counted from the current row. For example, relative(-2) on row
		// 5 goes to row 3, and a move past either end returns false.
		return rs.relative(a0);
	}

	@Override
	public boolean previous() throws SQLException
	{
		return rs.previous();
	}

	@Override
	public void setFetchDirection(int a0) throws SQLException
	{
		// Only a hint to the driver, which it may ignore. It takes the ResultSet FETCH_ constants.
		rs.setFetchDirection(a0);
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		return rs.getFetchDirection();
	}

	@Override
	public void setFetchSize(int a0) throws SQLException
	{
		// A hint for how many rows the driver fetches per round trip; 0 leaves the choice to the
		// driver.
		rs.setFetchSize(a0);
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		return rs.getFetchSize();
	}

	@Override
	public int getType() throws SQLException
	{
		// Returns the scroll type chosen when the wrapped statement was created. Check it before
		// using the position methods above.
		return rs.getType();
	}

	@Override
	public int getConcurrency() throws SQLException
	{
		// The update methods below work only when this reports CONCUR_UPDATABLE. Otherwise the
		// driver throws SQLException on the first update call.
		return rs.getConcurrency();
	}

	@Override
	public boolean rowUpdated() throws SQLException
	{
		return rs.rowUpdated();
	}

	@Override
	public boolean rowInserted() throws SQLException
	{
		return rs.rowInserted();
	}

	@Override
	public boolean rowDeleted() throws SQLException
	{
		return rs.rowDeleted();
	}

	@Override
	public void updateNull(int a0) throws SQLException
	{
		// Updates change only the current row held by the wrapped result set. They reach the
		// database on updateRow, or on insertRow while on the insert row.
		rs.updateNull(a0);
	}

	@Override
	public void updateBoolean(int a0, boolean a1) throws SQLException
	{
		rs.updateBoolean(a0, a1);
	}

	@Override
	public void updateByte(int a0, byte a1) throws SQLException
	{
		rs.updateByte(a0, a1);
	}

	@Override
	public void updateShort(int a0, short a1) throws SQLException
	{
		rs.updateShort(a0, a1);
	}

	@Override
	public void updateInt(int a0, int a1) throws SQLException
	{
		rs.updateInt(a0, a1);
	}

	@Override
	public void updateLong(int a0, long a1) throws SQLException
	{
		rs.updateLong(a0, a1);
	}

	@Override
	public void updateFloat(int a0, float a1) throws SQLException
	{
		rs.updateFloat(a0, a1);
	}

	@Override
	public void updateDouble(int a0, double a1) throws SQLException
	{
		rs.updateDouble(a0, a1);
	}

	@Override
	public void updateBigDecimal(int a0, BigDecimal a1) throws SQLException
	{
		rs.updateBigDecimal(a0, a1);
	}

	@Override
	public void updateString(int a0, String a1) throws SQLException
	{
		rs.updateString(a0, a1);
	}

	@Override
	public void updateBytes(int a0, byte[] a1) throws SQLException
	{
		rs.updateBytes(a0, a1);
	}

	@Override
	public void updateDate(int a0, Date a1) throws SQLException
	{
		rs.updateDate(a0, a1);
	}

	@Override
	public void updateTime(int a0, Time a1) throws SQLException
	{
		rs.updateTime(a0, a1);
	}

	@Override
	public void updateTimestamp(int a0, Timestamp a1) throws SQLException
	{
		rs.updateTimestamp(a0, a1);
	}

	@Override
	public void updateAsciiStream(int a0, InputStream a1, int a2) throws SQLException
	{
		rs.updateAsciiStream(a0, a1, a2);
	}

	@Override
	public void updateBinaryStream(int a0, InputStream a1, int a2) throws SQLException
	{
		rs.updateBinaryStream(a0, a1, a2);
	}

	@Override
	public void updateCharacterStream(int a0, Reader a1, int a2) throws SQLException
	{
		rs.updateCharacterStream(a0, a1, a2);
	}

	@Override
	public void updateObject(int a0, Object a1, int a2) throws SQLException
	{
		rs.updateObject(a0, a1, a2);
	}

	@Override
	public void updateObject(int a0, Object a1) throws SQLException
	{
		rs.updateObject(a0, a1);
	}

	@Override
	public void updateNull(String a0) throws SQLException
	{
		rs.updateNull(a0);
	}

	@Override
	public void updateBoolean(String a0, boolean a1) throws SQLException
	{
		rs.updateBoolean(a0, a1);
	}

	@Override
	public void updateByte(String a0, byte a1) throws SQLException
	{
		rs.updateByte(a0, a1);
	}

	@Override
	public void updateShort(String a0, short a1) throws SQLException
	{
		rs.updateShort(a0, a1);
	}

	@Override
	public void updateInt(String a0, int a1) throws SQLException
	{
		rs.updateInt(a0, a1);
	}

	@Override
	public void updateLong(String a0, long a1) throws SQLException
	{
		rs.updateLong(a0, a1);
	}

	@Override
	public void updateFloat(String a0, float a1) throws SQLException
	{
		rs.updateFloat(a0, a1);
	}

	@Override
	public void updateDouble(String a0, double a1) throws SQLException
	{
		rs.updateDouble(a0, a1);
	}

	@Override
	public void updateBigDecimal(String a0, BigDecimal a1) throws SQLException
	{
		rs.updateBigDecimal(a0, a1);
	}

	@Override
	public void updateString(String a0, String a1) throws SQLException
	{
		rs.updateString(a0, a1);
	}

	@Override
	public void updateBytes(String a0, byte[] a1) throws SQLException
	{
		rs.updateBytes(a0, a1);
	}

	@Override
	public void updateDate(String a0, Date a1) throws SQLException
	{
		rs.updateDate(a0, a1);
	}

	@Override
	public void updateTime(String a0, Time a1) throws SQLException
	{
		rs.updateTime(a0, a1);
	}

	@Override
	public void updateTimestamp(String a0, Timestamp a1) throws SQLException
	{
		rs.updateTimestamp(a0, a1);
	}

	@Override
	public void updateAsciiStream(String a0, InputStream a1, int a2) throws SQLException
	{
		rs.updateAsciiStream(a0, a1, a2);
	}

	@Override
	public void updateBinaryStream(String a0, InputStream a1, int a2) throws SQLException
	{
		rs.updateBinaryStream(a0, a1, a2);
	}

	@Override
	public void updateCharacterStream(String a0, Reader a1, int a2) throws SQLException
	{
		rs.updateCharacterStream(a0, a1, a2);
	}

	@Override
	public void updateObject(String a0, Object a1, int a2) throws SQLException
	{
		rs.updateObject(a0, a1, a2);
	}

	@Override
	public void updateObject(String a0, Object a1) throws SQLException
	{
		rs.updateObject(a0, a1);
	}

	@Override
	public void insertRow() throws SQLException
	{
		// Valid only after moveToInsertRow, once the columns of the insert row have been set by
		// the update methods.
		rs.insertRow();
	}

	@Override
	public void updateRow() throws SQLException
	{
		// Writes the pending column updates of the current row. Moving the cursor before this call
		// throws those updates away.
		rs.updateRow();
	}

	@Override
	public void deleteRow() throws SQLException
	{
		rs.deleteRow();
	}

	@Override
	public void refreshRow() throws SQLException
	{
		// Rereads the current row from the database, so any update made on this row but not yet
		// written is lost.
		rs.refreshRow();
	}

	@Override
	public void cancelRowUpdates() throws SQLException
	{
		// Discards the column updates made on the current row since the last updateRow. It has no
		// effect once updateRow has run.
		rs.cancelRowUpdates();
	}

	@Override
	public void moveToInsertRow() throws SQLException
	{
		// Switches to a buffer row for building a new row. moveToCurrentRow returns to the row the
		// cursor was on before.
		rs.moveToInsertRow();
	}

	@Override
	public void moveToCurrentRow() throws SQLException
	{
		rs.moveToCurrentRow();
	}

	@Override
	public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException
	{
		// The map gives Java classes for SQL user-defined types and is used instead of the
		// connection's own type map.
		return rs.getObject(a0, a1);
	}

	@Override
	public Ref getRef(int a0) throws SQLException
	{
		return rs.getRef(a0);
	}

	@Override
	public Blob getBlob(int a0) throws SQLException
	{
		// A Blob may depend on the open connection. Because close() also closes the connection,
		// read or copy it before closing the wrapper.
		return rs.getBlob(a0);
	}

	@Override
	public Clob getClob(int a0) throws SQLException
	{
		return rs.getClob(a0);
	}

	@Override
	public Array getArray(int a0) throws SQLException
	{
		return rs.getArray(a0);
	}

	@Override
	public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException
	{
		return rs.getObject(a0, a1);
	}

	@Override
	public Ref getRef(String a0) throws SQLException
	{
		return rs.getRef(a0);
	}

	@Override
	public Blob getBlob(String a0) throws SQLException
	{
		return rs.getBlob(a0);
	}

	@Override
	public Clob getClob(String a0) throws SQLException
	{
		return rs.getClob(a0);
	}

	@Override
	public Array getArray(String a0) throws SQLException
	{
		return rs.getArray(a0);
	}

	@Override
	public Date getDate(int a0, Calendar a1) throws SQLException
	{
		// The calendar supplies the time zone used to build the date when the database stores
		// none.
		return rs.getDate(a0, a1);
	}

	@Override
	public Date getDate(String a0, Calendar a1) throws SQLException
	{
		return rs.getDate(a0, a1);
	}

	@Override
	public Time getTime(int a0, Calendar a1) throws SQLException
	{
		return rs.getTime(a0, a1);
	}

	@Override
	public Time getTime(String a0, Calendar a1) throws SQLException
	{
		return rs.getTime(a0, a1);
	}

	@Override
	public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException
	{
		return rs.getTimestamp(a0, a1);
	}

	@Override
	public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException
	{
		return rs.getTimestamp(a0, a1);
	}

	@Override
	public URL getURL(int a0) throws SQLException
	{
		return rs.getURL(a0);
	}

	@Override
	public URL getURL(String a0) throws SQLException
	{
		return rs.getURL(a0);
	}

	@Override
	public void updateRef(int a0, Ref a1) throws SQLException
	{
		rs.updateRef(a0, a1);
	}

	@Override
	public void updateRef(String a0, Ref a1) throws SQLException
	{
		rs.updateRef(a0, a1);
	}

	@Override
	public void updateBlob(int a0, Blob a1) throws SQLException
	{
		rs.updateBlob(a0, a1);
	}

	@Override
	public void updateBlob(String a0, Blob a1) throws SQLException
	{
		rs.updateBlob(a0, a1);
	}

	@Override
	public void updateClob(int a0, Clob a1) throws SQLException
	{
		rs.updateClob(a0, a1);
	}

	@Override
	public void updateClob(String a0, Clob a1) throws SQLException
	{
		rs.updateClob(a0, a1);
	}

	@Override
	public void updateArray(int a0, Array a1) throws SQLException
	{
		rs.updateArray(a0, a1);
	}

	@Override
	public void updateArray(String a0, Array a1) throws SQLException
	{
		rs.updateArray(a0, a1);
	}

	@Override
	public RowId getRowId(int a0) throws SQLException
	{
		return rs.getRowId(a0);
	}

	@Override
	public RowId getRowId(String a0) throws SQLException
	{
		return rs.getRowId(a0);
	}

	@Override
	public void updateRowId(int a0, RowId a1) throws SQLException
	{
		rs.updateRowId(a0, a1);
	}

	@Override
	public void updateRowId(String a0, RowId a1) throws SQLException
	{
		rs.updateRowId(a0, a1);
	}

	@Override
	public int getHoldability() throws SQLException
	{
		return rs.getHoldability();
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		// Reports the state of the wrapped result set only. After a close() that succeeded it is
		// true, since the result set is closed first.
		return rs.isClosed();
	}

	@Override
	public void updateNString(int a0, String a1) throws SQLException
	{
		rs.updateNString(a0, a1);
	}

	@Override
	public void updateNString(String a0, String a1) throws SQLException
	{
		rs.updateNString(a0, a1);
	}

	@Override
	public void updateNClob(int a0, NClob a1) throws SQLException
	{
		rs.updateNClob(a0, a1);
	}

	@Override
	public void updateNClob(String a0, NClob a1) throws SQLException
	{
		rs.updateNClob(a0, a1);
	}

	@Override
	public NClob getNClob(int a0) throws SQLException
	{
		return rs.getNClob(a0);
	}

	@Override
	public NClob getNClob(String a0) throws SQLException
	{
		return rs.getNClob(a0);
	}

	@Override
	public SQLXML getSQLXML(int a0) throws SQLException
	{
		return rs.getSQLXML(a0);
	}

	@Override
	public SQLXML getSQLXML(String a0) throws SQLException
	{
		return rs.getSQLXML(a0);
	}

	@Override
	public void updateSQLXML(int a0, SQLXML a1) throws SQLException
	{
		rs.updateSQLXML(a0, a1);
	}

	@Override
	public void updateSQLXML(String a0, SQLXML a1) throws SQLException
	{
		rs.updateSQLXML(a0, a1);
	}

	@Override
	public String getNString(int a0) throws SQLException
	{
		return rs.getNString(a0);
	}

	@Override
	public String getNString(String a0) throws SQLException
	{
		return rs.getNString(a0);
	}

	@Override
	public Reader getNCharacterStream(int a0) throws SQLException
	{
		return rs.getNCharacterStream(a0);
	}

	@Override
	public Reader getNCharacterStream(String a0) throws SQLException
	{
		return rs.getNCharacterStream(a0);
	}

	@Override
	public void updateNCharacterStream(int a0, Reader a1, long a2) throws SQLException
	{
		// The long-length stream updates read that many units from the stream. The variants
		// without a length further down read to the end of the stream instead.
		rs.updateNCharacterStream(a0, a1, a2);
	}

	@Override
	public void updateNCharacterStream(String a0, Reader a1, long a2) throws SQLException
	{
		rs.updateNCharacterStream(a0, a1, a2);
	}

	@Override
	public void updateAsciiStream(int a0, InputStream a1, long a2) throws SQLException
	{
		rs.updateAsciiStream(a0, a1, a2);
	}

	@Override
	public void updateBinaryStream(int a0, InputStream a1, long a2) throws SQLException
	{
		rs.updateBinaryStream(a0, a1, a2);
	}

	@Override
	public void updateCharacterStream(int a0, Reader a1, long a2) throws SQLException
	{
		rs.updateCharacterStream(a0, a1, a2);
	}

	@Override
	public void updateAsciiStream(String a0, InputStream a1, long a2) throws SQLException
	{
		rs.updateAsciiStream(a0, a1, a2);
	}

	@Override
	public void updateBinaryStream(String a0, InputStream a1, long a2) throws SQLException
	{
		rs.updateBinaryStream(a0, a1, a2);
	}

	@Override
	public void updateCharacterStream(String a0, Reader a1, long a2) throws SQLException
	{
		rs.updateCharacterStream(a0, a1, a2);
	}

	@Override
	public void updateBlob(int a0, InputStream a1, long a2) throws SQLException
	{
		rs.updateBlob(a0, a1, a2);
	}

	@Override
	public void updateBlob(String a0, InputStream a1, long a2) throws SQLException
	{
		rs.updateBlob(a0, a1, a2);
	}

	@Override
	public void updateClob(int a0, Reader a1, long a2) throws SQLException
	{
		rs.updateClob(a0, a1, a2);
	}

	@Override
	public void updateClob(String a0, Reader a1, long a2) throws SQLException
	{
		rs.updateClob(a0, a1, a2);
	}

	@Override
	public void updateNClob(int a0, Reader a1, long a2) throws SQLException
	{
		rs.updateNClob(a0, a1, a2);
	}

	@Override
	public void updateNClob(String a0, Reader a1, long a2) throws SQLException
	{
		rs.updateNClob(a0, a1, a2);
	}

	@Override
	public void updateNCharacterStream(int a0, Reader a1) throws SQLException
	{
		rs.updateNCharacterStream(a0, a1);
	}

	@Override
	public void updateNCharacterStream(String a0, Reader a1) throws SQLException
	{
		rs.updateNCharacterStream(a0, a1);
	}

	@Override
	public void updateAsciiStream(int a0, InputStream a1) throws SQLException
	{
		// Reads the stream to its end. Some drivers support this only for some column types and
		// throw SQLException otherwise.
		rs.updateAsciiStream(a0, a1);
	}

	@Override
	public void updateBinaryStream(int a0, InputStream a1) throws SQLException
	{
		rs.updateBinaryStream(a0, a1);
	}

	@Override
	public void updateCharacterStream(int a0, Reader a1) throws SQLException
	{
		rs.updateCharacterStream(a0, a1);
	}

	@Override
	public void updateAsciiStream(String a0, InputStream a1) throws SQLException
	{
		rs.updateAsciiStream(a0, a1);
	}

	@Override
	public void updateBinaryStream(String a0, InputStream a1) throws SQLException
	{
		rs.updateBinaryStream(a0, a1);
	}

	@Override
	public void updateCharacterStream(String a0, Reader a1) throws SQLException
	{
		rs.updateCharacterStream(a0, a1);
	}

	@Override
	public void updateBlob(int a0, InputStream a1) throws SQLException
	{
		rs.updateBlob(a0, a1);
	}

	@Override
	public void updateBlob(String a0, InputStream a1) throws SQLException
	{
		rs.updateBlob(a0, a1);
	}

	@Override
	public void updateClob(int a0, Reader a1) throws SQLException
	{
		rs.updateClob(a0, a1);
	}

	@Override
	public void updateClob(String a0, Reader a1) throws SQLException
	{
		rs.updateClob(a0, a1);
	}

	@Override
	public void updateNClob(int a0, Reader a1) throws SQLException
	{
		rs.updateNClob(a0, a1);
	}

	@Override
	public void updateNClob(String a0, Reader a1) throws SQLException
	{
		rs.updateNClob(a0, a1);
	}

	@Override
	public <T> T getObject(int a0, Class<T> a1) throws SQLException
	{
		// Converts the column to the requested class; the conversions supported depend on the
		// driver behind the wrapped result set.
		return rs.getObject(a0, a1);
	}

	@Override
	public <T> T getObject(String a0, Class<T> a1) throws SQLException
	{
		return rs.getObject(a0, a1);
	}

	@Override
	public void updateObject(int a0, Object a1, SQLType a2, int a3) throws SQLException
	{
		// The SQLType overloads name the target SQL type directly, and a3 is the scale or length
		// as ResultSet defines it. Under JDBC a driver that does not support them throws
		// SQLFeatureNotSupportedException.
		rs.updateObject(a0, a1, a2, a3);
	}

	@Override
	public void updateObject(String a0, Object a1, SQLType a2, int a3) throws SQLException
	{
		rs.updateObject(a0, a1, a2, a3);
	}

	@Override
	public void updateObject(int a0, Object a1, SQLType a2) throws SQLException
	{
		rs.updateObject(a0, a1, a2);
	}

	@Override
	public void updateObject(String a0, Object a1, SQLType a2) throws SQLException
	{
		rs.updateObject(a0, a1, a2);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// The wrapper is checked first, so unwrap(ResultSet.class) returns this wrapper and its
		// close() still releases all three resources. Any other interface, such as a driver's own
		// result set type, comes from the wrapped result set.
		return iface.isInstance(this) ? iface.cast(this) : rs.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Gives the same answer as unwrap: true for any type the wrapper itself implements,
		// otherwise whatever the wrapped result set reports.
		return iface.isInstance(this) || rs.isWrapperFor(iface);
	}
}
