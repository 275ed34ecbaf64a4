/*
 * Adapts the shared database access layer to Oracle by overriding hooks of DefaultDBAccessProvider
 * with Oracle-specific SQL text, column type names, connection properties and error-code checks.
 * init runs first: it passes the configuration to the parent and sets the poll interval that
 * lockTable uses when the server cannot wait on a lock by itself. Most methods that run SQL open a
 * statement, run it and close it inside the try, then close quietly in finally for the error path.
 * Whether the server is at least 11.1 decides whether lock timeouts go into a WAIT clause or are
 * handled by polling and the parent's setLockTimeout.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.DefaultDBAccessProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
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
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>
 * This class provides additional database specific things for Oracle
 * databases.
 * <p>
 * Supported properties:
 * <ul>
 *   <li> LockTablePollTime: The time to wait between any poll if a lock can be acquired. (default is
 *   250ms)
 * </ul>
 *
 */
public class OracleAccessProvider extends DefaultDBAccessProvider
{

	////////////////////////////////////////////////////////////
	//// constants

	protected long LOCK_TABLE_POLL_TIME;

	/**
	 * MINVALUE is the smallest Java long, so a sequence can start at or count down into negative
	 * values; for example, start 1 and increment 1 give "START WITH 1 INCREMENT BY 1".
	 */
	private static final String CREATE_SEQUENCE = "CREATE SEQUENCE %s "
				+ "MINVALUE -9223372036854775808 START WITH %d INCREMENT BY %d";

	/**
	 * The name is spliced in through %s, so the caller must pass it already as a quoted SQL string
	 * literal, as sequenceExists does.
	 */
	private static final String SEQUENCE_EXISTS = "SELECT SEQUENCE_NAME FROM user_sequences WHERE SEQUENCE_NAME = %s";

	/**
	 * Selecting nextval from dual advances the sequence by one step on every execution.
	 */
	private static final String NEXT_ID = "SELECT %s.nextval from dual";


	////////////////////////////////////////////////////////////
	//// implementation

	@Override
	public DatabaseName getDatabaseName()
	{
		return DatabaseName.ORACLE;
	}

	@Override
	public void init(final Configuration conf, final String appName)
	{
		// The parent's init runs first; applicationName, which adaptProperties reads, is not set
		// in this class.
		super.init(conf, appName);
		if (conf != null)
		{
			// The 250 ms default is applied when the key is absent.
			LOCK_TABLE_POLL_TIME = conf.getLong("LockTablePollTime", DEFAULT_LOCK_TABLE_POLL_TIME);
		}
		else
		{
			LOCK_TABLE_POLL_TIME = DEFAULT_LOCK_TABLE_POLL_TIME;
		}
	}

	@Override
	public boolean isSupportedConnectionURL(final String subProtocol, final String subName)
	{
		// Only the sub-protocol is checked, so any "jdbc:oracle:..." URL matches in any letter
		// case, whatever the sub-name.
		return "oracle".equalsIgnoreCase(subProtocol);
	}

	@Override
	public void adaptProperties(final Properties props)
	{
		props.setProperty("oracle.jdbc.J2EE13Compliant", "true");

		if (null != applicationName)
		{
			// Names of 48 characters or fewer are used unchanged.
			String program = applicationName;

			// cut the program name if it's too big, rule: first 23 and last 22 characters
			if (48 < program.length())
			{
				StringBuilder sb = new StringBuilder(program);
				// The result is always 23 + 3 + 22 = 48 characters. A 60-character name loses
				// indexes 23 to 37, leaving 45 characters, and "..." then goes in at index 23.
				sb.delete(23, program.length() - 22);
				sb.insert(23, "...");
				program = sb.toString();
			}

			props.setProperty("v$session.program", program);
		}
	}


	@Override
	public String getCurrentSchema(final Connection con) throws SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = con.createStatement();
			// dual has one row, so the result is the session's current schema, which may differ
			// from the login user.
			rs = stmt.executeQuery("SELECT sys_context('USERENV','SESSION_SCHEMA') FROM dual");

			rs.next();
			String ret = rs.getString(1);

			// Closing inside the try lets close errors propagate on success; the finally block
			// covers paths where an exception skips these lines.
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);

			return ret;
		}
		finally
		{
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	@Override
	public String getEXCEPTKeyword()
	{
		// Oracle spells the set difference MINUS instead of EXCEPT.
		return "MINUS";
	}

	@Override
	public String getStringComparison(final int type, final String tableName, final String columnName, final String tableAlias,
			final int length, final boolean equal)
	{
			// tableName and length are checked even though only the parent's branch uses them.
			ArgChecks.notEmpty(tableName, "tableName");
			ArgChecks.notEmpty(columnName, "columnName");
			ArgChecks.positive(length, "length");

			String ret;

			if (     type == java.sql.Types.LONGVARCHAR
					|| type == java.sql.Types.LONGNVARCHAR
					|| type == java.sql.Types.CLOB
					|| type == java.sql.Types.NCLOB)
			{
				// LOB columns cannot be compared with = in Oracle; DBMS_LOB.Compare returns 0 for
				// equal content. With alias "t" and column "TXT", equal gives
				// "DBMS_LOB.Compare(t.TXT, ?)  =  0".
				StringBuilder sb = new StringBuilder("DBMS_LOB.Compare(");
				if (tableAlias != null && tableAlias.length() > 0)
				{
					sb.append(tableAlias);
					sb.append(".");
				}
				sb.append(columnName);
				sb.append(", ?) ");
				if (equal)
				{
					sb.append(" = ");
				}
				else
				{
					sb.append(" <> ");
				}
				sb.append(" 0");
				ret = sb.toString();
			}
			else if (type == java.sql.Types.CHAR || type == java.sql.Types.NCHAR)
			{
				StringBuilder sb = new StringBuilder();
				// CHAR values are blank-padded to their full length, so trailing blanks are
				// trimmed before comparing. This gives, for example, "TRIM(TRAILING FROM t.CODE) =
				// ?".
				sb.append("TRIM(TRAILING FROM ");
				if (tableAlias != null && tableAlias.length() > 0)
				{
					sb.append(tableAlias);
					sb.append(".");
				}
				sb.append(columnName).append(')');
				if (equal)
				{
					sb.append(" = ");
				}
				else
				{
					sb.append(" <> ");
				}
				sb.append("?");

				ret = sb.toString();
			}
			else
			{
				ret = super.getStringComparison(type, tableName, columnName, tableAlias, length, equal);
			}

			return ret;
	}

	@Override
	public String getCorrespondingDBType(final int jdbcTypeCode, final int size, final int scale)
	{
		checkTypeSizeAndScale(jdbcTypeCode, size, scale);

		String ret;
		// A size of -1 or less means no size was given; only the TIME and TIMESTAMP branches look
		// at this flag.
		final boolean sizeSet = size > -1;

		switch (jdbcTypeCode)
		{
			case Types.BIT:
				ret = "NUMBER(1)";
				break;

			case Types.TINYINT:
				ret = "NUMBER(3)";
				break;

			case Types.BIGINT:
				ret = "NUMBER(20)";
				break;

			case Types.VARBINARY:
			case Types.BINARY:
				// Without a break, sizes above 2000 fall through into the BLOB case: BINARY(4000)
				// becomes BLOB.
				if (size <= 2000)
				{
					ret = String.format("RAW(%d)", size);
					break;
				}

			case Types.LONGVARBINARY:
			case Types.BLOB:
				ret = "BLOB";
				break;

			case Types.INTEGER:
				ret = "NUMBER(10)";
				break;

			case Types.SMALLINT:
				ret = "NUMBER(5)";
				break;

			case Types.FLOAT:
				ret = "FLOAT";
				break;

			case Types.REAL:
				ret = "REAL";
				break;

			case Types.DOUBLE:
				ret = "DOUBLE PRECISION";
				break;

			case Types.BOOLEAN:
				ret = "NUMBER(1)";
				break;

			case Types.DECIMAL:
			case Types.NUMERIC:
				ret = String.format("NUMBER(%d,%d)", size, scale);
				break;

			case Types.CHAR:
				// Sizes above 2000 fall into the VARCHAR case, whose limit of 1000 is also
				// exceeded, so they end up as CLOB. CHAR(1500) stays CHAR(1500), while CHAR(2500)
				// becomes CLOB.
				if (size <= 2000)
				{
					ret = String.format("CHAR(%d)", size);
					break;
				}

			case Types.VARCHAR:
				// Lengths are counted in characters. VARCHAR(1000) becomes VARCHAR2(1000 CHAR),
				// and VARCHAR(1001) falls through to CLOB.
				if (size <= 1000)
				{
					ret = String.format("VARCHAR2(%d CHAR)", size);
					break;
				}

			case Types.LONGVARCHAR:
			case Types.CLOB:
				ret = "CLOB";
				break;

			case Types.DATE:
				ret = "DATE";
				break;

			case Types.TIME:
				if (!sizeSet)
				{
					ret = "TIMESTAMP";
					break;
				}

				ret = String.format("TIMESTAMP(%d)", size);
				break;

			case Types.TIMESTAMP:
				if (!sizeSet)
				{
					ret = "TIMESTAMP";
					break;
				}

				// The precision is raised to at least 9: a size of 3 yields TIMESTAMP(9), and 12
				// stays TIMESTAMP(12). TIME uses its size unchanged.
				ret = String.format("TIMESTAMP(%d)", Math.max(size, 9));
				break;

			default:
				if (jdbcTypeCode == Types.SQLXML)
				{
					ret = "XMLTYPE";
					break;
				}

				// JDBC types with no mapping here yield null rather than an exception.
				ret = null;
				break;
		}

		return ret;
	}

	@Override
	public String getAddForeignKey(final ExtendedConnection con, final ForeignKey fk, final boolean quoteIdentifiers)
			throws SQLException
	{
		DatabaseMetaData metaData = con.getMetaData();

		StringBuilder stmt = new StringBuilder();
		stmt.append("ALTER TABLE ");
		stmt.append(StatementBuilder.formatIdentifier(metaData, fk.getTable(), quoteIdentifiers));
		stmt.append(" ADD");
		if (fk.getName() != null)
		{
			stmt.append(" CONSTRAINT ");
			stmt.append(StatementBuilder.formatIdentifier(metaData, fk.getName(), quoteIdentifiers));
		}
		stmt.append(" FOREIGN KEY (");
		stmt.append(StatementBuilder.toList(metaData, quoteIdentifiers, fk.getColumns()));
		stmt.append(") REFERENCES ");
		stmt.append(StatementBuilder.formatIdentifier(metaData, fk.getPkTable(), quoteIdentifiers));
		stmt.append("(");
		stmt.append(StatementBuilder.toList(metaData, quoteIdentifiers, fk.getPkColumns()));
		stmt.append(")");
		// Integer.MIN_VALUE means no rule was set. Any other update rule except restrict and no
		// action is rejected; cascade passes too, as Oracle's meta data reports no update rule,
		// which reads as 0 (importedKeyCascade) for every key read back from it.
		if (fk.getUpdateRule() > Integer.MIN_VALUE && fk.getUpdateRule() != DatabaseMetaData.importedKeyRestrict
				&& fk.getUpdateRule() != DatabaseMetaData.importedKeyNoAction
				&& fk.getUpdateRule() != DatabaseMetaData.importedKeyCascade)
		{
			String msg = "Oracle does only support restrict or no action update rules.";
			throw new SQLException(msg);
		}
		// Restrict and no action add no clause, because Oracle checks the reference that way by
		// default when ON DELETE is omitted. Any other rule, such as cascade, gets the keyword
		// that StatementBuilder returns for it.
		if (fk.getDeleteRule() > Integer.MIN_VALUE && fk.getDeleteRule() != DatabaseMetaData.importedKeyRestrict
				&& fk.getDeleteRule() != DatabaseMetaData.importedKeyNoAction)
		{
			stmt.append(" ON DELETE ");
			stmt.append(StatementBuilder.getUpdateOrDeleteRuleKeyword(fk.getDeleteRule()));
		}

		return stmt.toString();
	}

	@Override
	public void renameTable(final ExtendedConnection con, final String oldName, final String newName)
			throws SQLException
	{
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(oldName, "oldName");
		ArgChecks.notEmpty(newName, "newName");

		// Oracle's RENAME statement; both names are inserted exactly as given, with no quoting or
		// case adjustment.
		String sql = "RENAME %s TO %s";
		Statement stmt = null;

		try
		{
			stmt = con.createStatement();

			stmt.executeUpdate(String.format(sql, oldName, newName));

			stmt = JDBCTools.close(stmt);
		}
		finally
		{
			JDBCTools.closeQuietly(stmt);
		}
	}

	@Override
	public void updateColumnType(final ExtendedConnection con, final String tableName, final String columnName,
			final String correspondingDbType) throws SQLException
	{
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(columnName, "columnName");
		ArgChecks.notEmpty(correspondingDbType, "correspondingDbType");

		// For example, table ORDERS, column NOTE and type "VARCHAR2(200 CHAR)" give "ALTER TABLE
		// ORDERS MODIFY NOTE VARCHAR2(200 CHAR)".
		String alter = String.format("ALTER TABLE %s MODIFY %s %s", tableName, columnName, correspondingDbType);
		PreparedStatement stmt = null;

		try
		{
			stmt = con.prepareStatement(alter);

			stmt.execute();

			stmt = JDBCTools.close(stmt);
		}
		finally
		{
			JDBCTools.closeQuietly(stmt);
		}
	}

	@Override
	public void updateColumnsNullable(final ExtendedConnection con, final String tableName, final boolean nullable,
			final String... columns) throws SQLException
	{
		ArgChecks.notNull(con, "con");
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notNull(columns, "columns");

		// The %%s survives the first format as %s so each column can be filled in later. nullable
		// false on ORDERS gives "ALTER TABLE ORDERS MODIFY %s NOT NULL".
		String alter = String.format("ALTER TABLE %s MODIFY %%s %sNULL", tableName, nullable ? "" : "NOT ");

		Statement stmt = con.createStatement();

		try
		{
			for (String column : columns)
			{
				// One ALTER per column, all sent together in a single batch; an empty columns
				// array sends an empty batch.
				stmt.addBatch(String.format(alter, column));
			}

			stmt.executeBatch();

			stmt = JDBCTools.close(stmt);
		}
		finally
		{
			JDBCTools.closeQuietly(stmt);
		}
	}

	@Override
	public boolean isTableMissing(final SQLException ex)
	{
		/* Sql State: 42000
		             Error Code: 942
		Vendor		ORA-00942: table or view does not exist */
		return "42000".equals(ex.getSQLState()) && ex.getErrorCode() == 942;
	}

	@Override
	public boolean isUniqueViolation(final SQLException ex)
	{
		/* Sql State: 23000
			          Error Code: 1
			Vendor		ORA-00001: unique constraint violated */
		return "23000".equals(ex.getSQLState()) && ex.getErrorCode() == 1;
	}

	@Override
	public boolean isForeignKeyViolation(final SQLException ex)
	{
		/* Sql State: 23000
			          Error Code: 2291
			Vendor		ORA-02291: integrity constraint violated - parent key not found */
		return "23000".equals(ex.getSQLState()) && ex.getErrorCode() == 2291;
	}

	@Override
	public boolean isLockTimeout(final SQLException ex)
	{
		/* Sql State: 61000
					Error Code: 54
			Vendor		ORA-00054: resource busy and acquire with NOWAIT specified

			Sql State: 99999
			Error Code: 30006
			ORA-30006: resource busy; acquire with WAIT timeout expired */
		return ("61000".equals(ex.getSQLState()) && ex.getErrorCode() == 54)
				|| ("99999".equals(ex.getSQLState()) && ex.getErrorCode() == 30006);
	}

	@Override
	public boolean isSyntaxError(final SQLException ex)
	{
		/*
			Sql State: 42000
			Error Code: 907
			Vendor		ORA-00907: missing right parenthesis

			Sql State: 42000
			Error Code: 922
			Vendor		ORA-00922: missing or invalid option */
		return ("42000".equals(ex.getSQLState()) && (907 == ex.getErrorCode() || 922 == ex.getErrorCode()));
	}

	@Override
	public Timestamp getCurrentTime(final ExtendedConnection con) throws SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;
		Timestamp ret;

		try
		{
			stmt = con.createStatement();
			rs = stmt.executeQuery("SELECT CURRENT_TIMESTAMP FROM dual");

			if (rs.next())
			{
				// The UTC calendar fixes how the server timestamp is turned into a Timestamp
				// instead of using the JVM's default zone.
				ret = rs.getTimestamp(1, JDBCTools.createUTCCalendar());
			}
			else
			{
				throw new SQLException("Cannot retrieve current timestamp");
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
		}
		finally
		{
			JDBCTools.closeQuietly(stmt, rs);
		}

		return ret;
	}

	@Override
	protected void createSequence(final Statement stmt, final String sequenceName, final long start, final long increment)
			throws SQLException
	{
		String query = String.format(CREATE_SEQUENCE,
				sequenceName, start, increment);
		stmt.executeUpdate(query);
	}

	@Override
	public boolean sequenceExists(final ExtendedConnection connection, String sequenceName) throws SQLException
	{
		ArgChecks.notNull(sequenceName, "sequenceName");

		// The name is first adjusted to the case the metadata says identifiers are stored in, then
		// turned into a CHAR literal so it fits the %s in SEQUENCE_EXISTS.
		sequenceName = MetaDataTools.adjustIdentifierCase(connection.getMetaData(), sequenceName);
		sequenceName = connection.formatValue(sequenceName, Types.CHAR);

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = connection.prepareStatement(String.format(SEQUENCE_EXISTS, sequenceName));
			stmt.setFetchSize(2);

			rs = stmt.executeQuery();

			// The result depends only on whether any row comes back; a fetch size of 2 keeps the
			// fetch small.
			boolean exists = rs.next();

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);

			return exists;
		}
		finally
		{
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	@Override
	public long nextID(final ExtendedConnection connection, final String sequenceName) throws SQLException
	{
		if (sequenceName == null)
		{
			throw new NullArgumentException("The parameter 'sequenceName' must not be null!");
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = connection.prepareStatement(String.format(NEXT_ID, sequenceName));
			stmt.setFetchSize(2);

			rs = stmt.executeQuery();
			rs.next();

			long id = rs.getLong(1);

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);

			return id;
		}
		finally
		{
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	@Override
	public void lockTable(final ExtendedConnection con, final String tableName, final long timeout)
			throws SQLException, TimeoutException
	{
		final DatabaseMetaData md = con.getMetaData();
		// True from version 11.1 onward: major above 11, or major 11 with minor 1 or higher. Older
		// servers cannot use WAIT on LOCK TABLE.
		final boolean supportsTimeout = !(md.getDatabaseMajorVersion() == 11 && md.getDatabaseMinorVersion() < 1)
				&& md.getDatabaseMajorVersion() >= 11;

		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(tableName, "tableName");
		// Rejects a connection with auto-commit on, which would release the lock at once.
		ArgChecks.check(con.getAutoCommit(), "con", "Auto Commit is not allowed");

		Statement stmt = null;

		String wait = "";

		// Milliseconds are rounded up to whole seconds: 1500 ms gives " WAIT 2". A negative
		// timeout adds no clause, so the lock statement blocks until the lock is granted.
		if (timeout > 0 && supportsTimeout)
		{
			wait = String.format(" WAIT %d", (long) Math.ceil((double) timeout / 1000));
		}
		else if (timeout == 0 || (!supportsTimeout && timeout > 0))
		{
			wait = " NOWAIT";
		}

		boolean locked = false;
		long startTime = System.currentTimeMillis();

		do
		{
			try
			{
				stmt = con.createStatement();

				try
				{
					String query = String.format("LOCK TABLE %s IN EXCLUSIVE MODE%s", tableName, wait);
					stmt.execute(query);
					locked = true;
				}
				catch (final SQLException sqle)
				{
					if (!isLockTimeout(sqle))
					{
						// Errors that are not lock contention go up to the caller unchanged.
						throw sqle;
					}
					else if (supportsTimeout)
					{
						String msg = "Retrieved a timeout while trying to acquire the table lock "
								+ "'%s' with a timeout of %d.";
						throw new TimeoutException(String.format(msg, tableName, timeout));
					}
					// poll until 'timeout' is reached
					else
					{
						try
						{
							// The sleep is the time left, capped at the poll interval. With a
							// timeout of 1000, a poll time of 250 and 900 ms gone, it sleeps 100
							// ms. A negative timeout always sleeps the full poll interval.
							long rem = startTime + timeout - System.currentTimeMillis();

							if (rem > LOCK_TABLE_POLL_TIME || timeout < 0)
							{
								rem = LOCK_TABLE_POLL_TIME;
							}
							if (rem > 0)
							{
								Thread.sleep(rem);
							}
						}
						catch (final InterruptedException e)
						{
							String msg = "Retrieved an interrupt while trying to acquire the table lock "
									+ "'%s' with a timeout of %d.";
							throw new TimeoutException(String.format(msg, tableName, timeout));
						}
					}
				}

				stmt = JDBCTools.close(stmt);
			}
			finally
			{
				JDBCTools.closeQuietly(stmt);
			}
		}
		while (!locked && System.currentTimeMillis() - startTime < timeout);

		// Only the polling path reaches here without the lock; on 11.1 and later a failed WAIT
		// already threw inside the loop.
		if (!supportsTimeout && !locked)
		{
			String msg = "The timeout of %d occurred while polling for the table lock '%s'.";
			throw new TimeoutException(String.format(msg, timeout, tableName));
		}
	}

	@Override
	public String useLockTimeout(final ExtendedConnection con, final String query, final long timeout)
			throws SQLException
	{
		StringBuilder ret = new StringBuilder(query);

		// The same rounding as lockTable: 2500 ms appends " WAIT 3", 0 appends " NOWAIT", and a
		// negative timeout leaves the query unchanged. No version check is made here.
		if (timeout > 0)
		{
			ret.append(" WAIT ");
			ret.append((long) Math.ceil((double) timeout / 1000));
		}
		else if (timeout == 0)
		{
			ret.append(" NOWAIT");
		}

		return ret.toString();
	}

	@Override
	public long setLockTimeout(final ExtendedConnection con, final long timeout) throws SQLException
	{
		final DatabaseMetaData md = con.getMetaData();
		final long ret;

		// This is the same version boundary as in lockTable. Below 11.1 the parent's handling is
		// used. From 11.1 on, the connection is left as it is and Long.MIN_VALUE is returned,
		// since WAIT clauses carry the timeout there.
		if ((md.getDatabaseMajorVersion() == 11 && md.getDatabaseMinorVersion() < 1)
				|| md.getDatabaseMajorVersion() < 11)
		{
			ret = super.setLockTimeout(con, timeout);
		}
		else
		{
			ret = Long.MIN_VALUE;
		}

		return ret;
	}
}
