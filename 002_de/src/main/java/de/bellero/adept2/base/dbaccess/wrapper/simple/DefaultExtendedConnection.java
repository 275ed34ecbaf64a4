/*
 * Wraps a JDBC Connection together with a DBAccessProvider, so that callers get one
 * ExtendedConnection for both plain JDBC work and database-specific SQL and schema operations.
 * Standard Connection calls are passed to the wrapped connection. Dialect questions, DDL,
 * sequences, locking and recursion tables are passed to the provider, which receives this wrapper
 * as its connection argument. Almost every SQLException raised on the way is passed through
 * JDBCTools.generalise with this wrapper's logger, and the result is what gets thrown. Table and
 * column lookups use DatabaseMetaData scoped to getCatalog() and the provider-supplied
 * getSchema(). Schema version bookkeeping reads and writes a SchemaVersions table through this
 * wrapper's own prepareStatement.
 */
package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.DBAccessProvider;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.util.ArgChecks;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * A default implementation of the ExtendedConnection interface that simply relays all method invocations to the underlying database connection
 * or the database access provider.
 *
 */
public class DefaultExtendedConnection implements ExtendedConnection {

	/** The logger of this connection */
	protected final Logger logger;

	/**
	 * The wrapped JDBC connection that receives the relayed Connection calls; the constructor
	 * rejects null and it is never replaced afterwards.
	 */
	private final Connection connection;

	/**
	 * Supplies database-specific behaviour (SQL fragments, DDL, sequences, locks, exception
	 * classification); the constructor rejects null, and most provider calls receive this wrapper
	 * rather than the raw connection.
	 */
	private final DBAccessProvider dbAccessProvider;

	/** The database specific maximum statement length. */
	private final int maxStatementLength;

	/** The database specific maximum parameter count. */
	private final int maxParameterCount;

	/** The database specific maximum parameter count for IN Operator */
	private final int maxInOperatorParameterCount;

	/**
	 * Creates a new <code>DefaultExtendedConnection</code> wrapping the given database connection.
	 * 
	 * @param connection           The basic connection that is used in this connection wrapper.
	 * @param dbAccessProvider     The <code>DBAccessProvider</code> of the database that uses this connection wrapper.
	 * @param maxStatementLength   The database specific maximum statement length.
	 * @param maxParameterCount    The database specific maximum parameter count.
	 * @param maxInOperatorParameterCount The database specific maximum parameter count for the IN operator.
	 * @param logger               The <code>Logger</code> to use for each operation upon this connection.
	 */
	public DefaultExtendedConnection(Connection connection, DBAccessProvider dbAccessProvider, int maxStatementLength, int maxParameterCount,
			int maxInOperatorParameterCount, Logger logger) {
		// Only the three object arguments are checked for null; the three limits are stored
		// exactly as given, with no range check, and returned unchanged by the matching getters.
		ArgChecks.notNull(connection, "connection");
		ArgChecks.notNull(dbAccessProvider, "dbAccessProvider");
		ArgChecks.notNull(logger, "logger");
		this.connection = connection;
		this.dbAccessProvider = dbAccessProvider;
		this.logger = logger;
		this.maxStatementLength = maxStatementLength;
		this.maxParameterCount = maxParameterCount;
		this.maxInOperatorParameterCount = maxInOperatorParameterCount;
	}

	/**
	 * @return The <code>Connection</code> that is embedded in this wrapper.
	 */
	protected Connection getConnection() {
		// Every relaying method in this class reads the connection through this accessor rather
		// than the field, so a subclass that overrides it redirects all relayed calls at once.
		return this.connection;
	}

	/**
	 * @return The <code>DBAccessProvider</code> of the database that uses this connection wrapper.
	 */
	protected DBAccessProvider getDbAccessProvider() {
		// As with getConnection, every provider call in this class goes through this accessor, so
		// overriding it replaces the provider for all delegated operations.
		return this.dbAccessProvider;
	}
	

	@Override
	public Statement createStatement() throws SQLException {
		try {
			// Pattern used by nearly every method below: the driver call runs inside try, and any
			// SQLException is handed to JDBCTools.generalise with this wrapper's logger, and
			// whatever that returns is thrown instead of the original.
			return this.getConnection().createStatement();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			return this.getConnection().prepareStatement(sql);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		try {
			return this.getConnection().prepareCall(sql);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		try {
			return this.getConnection().nativeSQL(sql);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			this.getConnection().setAutoCommit(autoCommit);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		try {
			return this.getConnection().getAutoCommit();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void commit() throws SQLException {
		try {
			this.getConnection().commit();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void rollback() throws SQLException {
		try {
			this.getConnection().rollback();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			this.getConnection().close();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		try {
			return this.getConnection().isClosed();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			return this.getConnection().getMetaData();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			this.getConnection().setReadOnly(readOnly);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		try {
			return this.getConnection().isReadOnly();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		try {
			this.getConnection().setCatalog(catalog);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public String getCatalog() throws SQLException {
		try {
			return this.getConnection().getCatalog();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		try {
			this.getConnection().setTransactionIsolation(level);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		try {
			return this.getConnection().getTransactionIsolation();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		try {
			return this.getConnection().getWarnings();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void clearWarnings() throws SQLException {
		try {
			this.getConnection().clearWarnings();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		// The provider may replace the requested result set type based on the requested
		// concurrency before the driver sees it; this runs outside the try block, so only failures
		// of the driver call itself go through generalise.
		resultSetType = this.getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
		try {
			return this.getConnection().createStatement(resultSetType, resultSetConcurrency);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		// Same result set type adaptation as createStatement(int, int), applied before the
		// statement is prepared so that the driver receives the provider's choice.
		resultSetType = this.getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
		try {
			return this.getConnection().prepareStatement(sql, resultSetType, resultSetConcurrency);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		// Callable statements get the same provider adaptation of the result set type; the
		// concurrency value is passed on unchanged.
		resultSetType = this.getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
		try {
			return this.getConnection().prepareCall(sql, resultSetType, resultSetConcurrency);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		try {
			return this.getConnection().getTypeMap();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		try {
			this.getConnection().setTypeMap(map);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		try {
			this.getConnection().setHoldability(holdability);
		} catch (SQLException sqle) {
			throw JDBCTools.generalise(sqle, this.logger);
		}
	}

	@Override
	public int getHoldability() throws SQLException {
		try {
			return this.getConnection().getHoldability();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		try {
			return this.getConnection().setSavepoint();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			return this.getConnection().setSavepoint(name);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			this.getConnection().rollback(savepoint);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			this.getConnection().releaseSavepoint(savepoint);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// The holdability overloads adapt only the type as well; concurrency and holdability reach
		// the driver exactly as the caller gave them.
		resultSetType = this.getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
		try {
			return this.getConnection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		resultSetType = this.getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
		try {
			return this.getConnection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		resultSetType = this.getDbAccessProvider().adaptResultSetType(resultSetType, resultSetConcurrency);
		try {
			return this.getConnection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			// Overloads without a result set type are relayed unchanged, with no provider
			// adaptation.
			return this.getConnection().prepareStatement(sql, autoGeneratedKeys);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		try {
			return this.getConnection().prepareStatement(sql, columnIndexes);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		try {
			return this.getConnection().prepareStatement(sql, columnNames);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public Clob createClob() throws SQLException {
		try {
			return this.getConnection().createClob();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public Blob createBlob() throws SQLException {
		try {
			return this.getConnection().createBlob();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public NClob createNClob() throws SQLException {
		try {
			return this.getConnection().createNClob();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		try {
			return this.getConnection().createSQLXML();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		try {
			return this.getConnection().isValid(timeout);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		try {
			this.getConnection().setClientInfo(name, value);
		} catch (SQLClientInfoException ex) {
			// These overloads are declared to throw only SQLClientInfoException, so they use the
			// dedicated generalise variant, which keeps that exception type within the signature.
			throw JDBCTools.generaliseSQLClientInfoException(ex, this.logger);
		}
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		try {
			this.getConnection().setClientInfo(properties);
		} catch (SQLClientInfoException ex) {
			throw JDBCTools.generaliseSQLClientInfoException(ex, this.logger);
		}
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		try {
			return this.getConnection().getClientInfo(name);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		try {
			return this.getConnection().getClientInfo();
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		try {
			return this.getConnection().createArrayOf(typeName, elements);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		try {
			return this.getConnection().createStruct(typeName, attributes);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSchema() throws SQLException {
		try {
			// The schema name comes from the provider, which receives this wrapper, not from
			// Connection.getSchema of the driver; every metadata lookup below uses this value as
			// its schema filter.
			return this.getDbAccessProvider().getCurrentSchema(this);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void abort(java.util.concurrent.Executor executor) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	/**
	 * Despite its name, this method may also unwrap this connection to the underlying database access provider or connection.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			// Resolution order matters: the wrapped connection's own class is tried first, then
			// the provider's class, and only then is the request passed to the driver's unwrap.
			T ret = null;

			Connection conn = this.getConnection();
			DBAccessProvider provider = this.getDbAccessProvider();

			// isAssignableFrom on the runtime class means a broad interface matches directly; for
			// example, unwrap(Connection.class) returns the wrapped connection itself, and
			// unwrap(DBAccessProvider.class) returns the provider.
			if (iface.isAssignableFrom(conn.getClass())) {
				ret = iface.cast(conn);
			} else if (iface.isAssignableFrom(provider.getClass())) {
				ret = iface.cast(provider);
			} else {
				// Anything matched by neither object is left to the driver, which either returns
				// its own implementation or throws, and that exception is then generalised.
				ret = conn.unwrap(iface);
			}

			return ret;
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	/**
	 * Despite its name, this method may also determine whether this connection is wrapping the underlying database access provider or connection.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try {
			Connection conn = this.getConnection();
			DBAccessProvider provider = this.getDbAccessProvider();

			// Mirrors the three checks in unwrap in the same order and short-circuits, so the
			// driver's isWrapperFor is consulted only when neither the connection class nor the
			// provider class matches.
			return iface.isAssignableFrom(conn.getClass()) || iface.isAssignableFrom(provider.getClass()) || conn.isWrapperFor(iface);

		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	// Methods from the ExtendedConnection interface are delegated to the DBAccessProvider:

	@Override
	public DatabaseName getDatabaseName() {
		return this.getDbAccessProvider().getDatabaseName();
	}

	@Override
	public String getEXCEPTKeyword() {
		return this.getDbAccessProvider().getEXCEPTKeyword();
	}

	@Override
	public String toUpperCase(String s) {
		return this.getDbAccessProvider().toUpperCase(s);
	}

	@Override
	public boolean supportsIntersect() {
		return this.getDbAccessProvider().supportsIntersect();
	}

	@Override
	public boolean supportsSqlXml() {
		return this.getDbAccessProvider().supportsSqlXml();
	}

	@Override
	public String getStringComparison(String tableName, String columnName, String tableAlias, int type, int length, boolean equal) {
		// The provider's method takes the type code first, so the arguments are reordered here
		// rather than passed in the interface's order; keep both orders in mind when changing
		// either signature.
		return this.getDbAccessProvider().getStringComparison(type, tableName, columnName, tableAlias, length, equal);
	}

	@Override
	public String getTimeDifference(String column, long seconds) {
		return this.getDbAccessProvider().getTimeDifference(column, seconds);
	}

	@Override
	public String getDropForeignKeyConstraintKeyword() {
		return this.getDbAccessProvider().getDropForeignKeyConstraintKeyword();
	}

	@Override
	public String getAddForeignKey(ForeignKey fk, boolean quoteIdentifiers) throws SQLException {
		// The provider receives this wrapper, so any SQL it runs to build the statement goes
		// through the generalising methods of this class.
		return this.getDbAccessProvider().getAddForeignKey(this, fk, quoteIdentifiers);
	}

	@Override
	public String getCorrespondingDBType(int jdbcTypeCode) {
		return this.getDbAccessProvider().getCorrespondingDBType(jdbcTypeCode);
	}

	@Override
	public String getCorrespondingDBType(int jdbcTypeCode, int size) {
		return this.getDbAccessProvider().getCorrespondingDBType(jdbcTypeCode, size);
	}

	@Override
	public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale) {
		return this.getDbAccessProvider().getCorrespondingDBType(jdbcTypeCode, size, scale);
	}

	@Override
	public String formatValue(Object value, int typeCode) {
		return this.getDbAccessProvider().formatValue(value, typeCode);
	}

	@Override
	public boolean tableExists(String tableName) throws SQLException {

		ArgChecks.notNull(tableName, "tableName");

		ResultSet rs = null;
		try {
			// The name is passed through MetaDataTools.adjustIdentifierCase using this metadata,
			// and the adjusted name is what getTables is asked for.
			DatabaseMetaData metaData = this.getMetaData();

			tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
			// Both tables and views count; any returned row within the current catalog and
			// provider schema means the name exists, and the row contents are not inspected.
			rs = metaData.getTables(this.getCatalog(), this.getSchema(), tableName, new String[] { "TABLE", "VIEW" });
			boolean exists = rs.next();
			// The explicit close on the success path is assigned back to rs; the quiet close in
			// finally covers the paths where an earlier step threw.
			rs = JDBCTools.close(rs);
			return exists;
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		} finally {
			JDBCTools.closeQuietly(rs);
		}
	}

	@Override
	public void renameTable(String oldName, String newName) throws SQLException {
		this.getDbAccessProvider().renameTable(this, oldName, newName);
	}

	@Override
	public Collection<String> getAllTableNames() throws SQLException {
		// A TreeSet returns the names sorted in natural String order, with duplicate TABLE_NAME
		// values collapsed into one entry.
		Collection<String> ret = new TreeSet<String>();
		ResultSet rs = null;
		try {
			DatabaseMetaData metaData = this.getMetaData();

			// The pattern "%" matches every name, so the result holds every table and view that
			// the metadata reports for the current catalog and schema.
			rs = metaData.getTables(this.getCatalog(), this.getSchema(), "%", new String[] { "TABLE", "VIEW" });
			while (rs.next()) {
				ret.add(rs.getString("TABLE_NAME"));
			}

			rs = JDBCTools.close(rs);
			return ret;
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		} finally {
			JDBCTools.closeQuietly(rs);
		}
	}

	@Override
	public boolean columnExists(String columnName, String tableName) throws SQLException {

		ArgChecks.notNull(columnName, "columnName");
		ArgChecks.notNull(tableName, "tableName");

		ResultSet rs = null;
		try {
			// Table and column names are both case-adjusted before getColumns; any matching row
			// means the column exists, and the table type is not checked.
			DatabaseMetaData metaData = this.getConnection().getMetaData();

			tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
			columnName = MetaDataTools.adjustIdentifierCase(metaData, columnName);
			rs = metaData.getColumns(this.getCatalog(), this.getSchema(), tableName, columnName);
			boolean exists = rs.next();
			rs = JDBCTools.close(rs);
			return exists;
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		} finally {
			JDBCTools.closeQuietly(rs);
		}

	}

	@Override
	public void addColumn(String tableName, String columnName, String correspondingDbType) throws SQLException {
		try {
			this.getDbAccessProvider().addColumn(this, tableName, columnName, correspondingDbType);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void updateColumnType(String tableName, String columnName, String correspondingDbType) throws SQLException {
		try {
			this.getDbAccessProvider().updateColumnType(this, tableName, columnName, correspondingDbType);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void updateColumnsNullable(String tableName, boolean nullable, String... columns) throws SQLException {

		// An empty table name or an empty column array is rejected before any metadata is read.
		ArgChecks.notEmpty(tableName, "tableName");
		ArgChecks.notEmpty(columns, "columnName");

		try {
			DatabaseMetaData metaData = this.getMetaData();
			tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
			// Collects only the columns whose current nullability differs from the requested one,
			// so the provider receives no column that is already in the target state.
			List<String> changeCols = new ArrayList<String>(columns.length);
			ResultSet rs = null;
			for (String column : columns) {
				column = MetaDataTools.adjustIdentifierCase(metaData, column);
				try {
					rs = metaData.getColumns(this.getCatalog(), this.getSchema(), tableName, column);
					// A column without a metadata row is skipped silently rather than reported,
					// and it is not passed on to the provider.
					if (rs.next()) {
						int oldNullable = rs.getInt("NULLABLE");
						// For example, with nullable true, a column reporting columnNoNulls or
						// columnNullableUnknown is added, and one reporting columnNullable is
						// skipped; with nullable false, anything other than columnNoNulls is
						// added.
						if ((nullable && oldNullable != DatabaseMetaData.columnNullable) || (!nullable && oldNullable != DatabaseMetaData.columnNoNulls)) {
							changeCols.add(column);
						}
						// Closed inside the branch on the success path; when no row was found, the
						// inner finally closes the result set quietly before the next column is
						// read.
						rs = JDBCTools.close(rs);
					}
				} finally {
					JDBCTools.closeQuietly(rs);
				}
			}
			// The provider is called even when no column needs a change, in which case it receives
			// an empty array; names are passed in their case-adjusted form.
			this.getDbAccessProvider().updateColumnsNullable(this, tableName, nullable, changeCols.toArray(new String[changeCols.size()]));
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}

	}

	@Override
	public void renameColumn(String tableName, String oldColumnName, String newColumnName) throws SQLException {
		try {
			this.getDbAccessProvider().renameColumn(this, tableName, oldColumnName, newColumnName);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void dropColumn(String tableName, String columnName) throws SQLException {
		try {
			this.getDbAccessProvider().dropColumn(this, tableName, columnName);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public String[] getColumnNames(String tableName) throws SQLException {

		ArgChecks.notNull(tableName, "tableName");

		ResultSet rs = null;
		try {
			// A null column pattern asks getColumns for every column of the table.
			DatabaseMetaData metaData = this.getConnection().getMetaData();
			tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
			rs = metaData.getColumns(this.getCatalog(), this.getSchema(), tableName, null);
			// Keyed by ORDINAL_POSITION so that the returned array follows column position rather
			// than the order in which metadata rows arrive; for example, rows (3,C),(1,A),(2,B)
			// yield [A,B,C].
			Map<Integer, String> columnNames = new TreeMap<Integer, String>();

			while (rs.next()) {
				int ordPos = rs.getInt("ORDINAL_POSITION");
				String name = rs.getString("COLUMN_NAME");
				// If two rows report the same ordinal position, the later name replaces the
				// earlier one, so the array can be shorter than the number of rows.
				columnNames.put(ordPos, name);
			}

			rs = JDBCTools.close(rs);
			return columnNames.values().toArray(new String[columnNames.size()]);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		} finally {
			JDBCTools.closeQuietly(rs);
		}
	}

	@Override
	public int getColumnType(String columnName, String tableName) throws SQLException {

		ArgChecks.notNull(columnName, "columnName");
		ArgChecks.notNull(tableName, "tableName");

		ResultSet rs = null;

		try {
			DatabaseMetaData metaData = this.getConnection().getMetaData();
			tableName = MetaDataTools.adjustIdentifierCase(metaData, tableName);
			columnName = MetaDataTools.adjustIdentifierCase(metaData, columnName);

			rs = metaData.getColumns(this.getCatalog(), this.getSchema(), tableName, columnName);
			rs.next();
			// DATA_TYPE holds a java.sql.Types code for the column, which is returned as is.
			int type = rs.getInt("DATA_TYPE");
			rs = JDBCTools.close(rs);
			return type;

		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		} finally {
			JDBCTools.closeQuietly(rs);
		}
	}

	@Override
	public int getMaxStatementLength() {
		// These three limits are fixed at construction and never read from the database; callers
		// that split statements or IN lists rely on them.
		return this.maxStatementLength;
	}

	@Override
	public int getMaxParameterCount() {
		return this.maxParameterCount;
	}

	@Override
	public int getMaxInOperatorParameterCount() {
		return this.maxInOperatorParameterCount;
	}

	@Override
	public boolean isTableMissing(SQLException ex) {
		// Exception classification is left to the provider; these methods do not generalise or
		// log, so they can be used inside catch blocks, as setSchemaVersion and dropSchemaVersion
		// do.
		return this.getDbAccessProvider().isTableMissing(ex);
	}

	@Override
	public boolean isUniqueViolation(SQLException ex) {
		return this.getDbAccessProvider().isUniqueViolation(ex);
	}

	@Override
	public boolean isForeignKeyViolation(SQLException ex) {
		return this.getDbAccessProvider().isForeignKeyViolation(ex);
	}

	@Override
	public boolean isLockTimeout(SQLException ex) {
		return this.getDbAccessProvider().isLockTimeout(ex);
	}

	@Override
	public boolean isSyntaxError(SQLException ex) {
		return this.getDbAccessProvider().isSyntaxError(ex);
	}

	@Override
	public Timestamp getCurrentTime() throws SQLException {
		try {
			// The timestamp is obtained by the provider through this wrapper, so it reflects
			// whatever clock source the provider queries rather than the local JVM time.
			return this.getDbAccessProvider().getCurrentTime(this);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void createSequence(String sequenceName, long start, long increment) throws SQLException {
		try {
			// Sequence operations pass the wrapper and the caller's values to the provider
			// unchanged; start and increment are not checked here.
			this.getDbAccessProvider().createSequence(this, sequenceName, start, increment);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void dropSequence(String sequenceName) throws SQLException {
		try {
			this.getDbAccessProvider().dropSequence(this, sequenceName);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public boolean sequenceExists(String sequenceName) throws SQLException {
		try {
			return this.getDbAccessProvider().sequenceExists(this, sequenceName);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public long nextID(String sequenceName) throws SQLException {
		try {
			// The ID is produced by the provider for the named sequence; a failure is generalised
			// like any other SQLException.
			return this.getDbAccessProvider().nextID(this, sequenceName);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void lockTable(String tableName, long timeout) throws SQLException, TimeoutException {
		try {
			// Only SQLException is generalised; a TimeoutException from the provider passes to the
			// caller unchanged.
			this.getDbAccessProvider().lockTable(this, tableName, timeout);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public String useLockTimeout(String query, long timeout) throws SQLException {
		try {
			return this.getDbAccessProvider().useLockTimeout(this, query, timeout);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public long setLockTimeout(long timeout) throws SQLException {
		try {
			// Returns whatever long the provider reports for the new timeout setting.
			return this.getDbAccessProvider().setLockTimeout(this, timeout);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void setDefaultLockTimeout() throws SQLException {
		try {
			this.getDbAccessProvider().setDefaultLockTimeout(this);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public int getSchemaVersion(String serviceName) throws SQLException {

		// The existence check runs before any statement is prepared, so a missing table is
		// reported as an SQLException whose cause is an UnsupportedOperationException carrying the
		// service name.
		if (!this.tableExists("SchemaVersions")) {
			String msg = "The table schema versions does not exist. Cannot determine the schema version of service '%s'. Does it have the correct JDBCDataSource and is it allowed to perform a meta data update?";
			msg = String.format(msg, serviceName);
			throw new SQLException(new UnsupportedOperationException(msg));
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		int ret;
		try {
			String sql = "SELECT version FROM SchemaVersions WHERE serviceName = ?";
			// Uses this wrapper's own prepareStatement, so preparation failures are generalised
			// once there and again by the catch below.
			stmt = this.prepareStatement(sql);
			stmt.setString(1, serviceName);

			rs = stmt.executeQuery();
			// -1 if no version is stored for the service
			if (!rs.next()) {
				ret = -1;
			} else {
				// Only the first matching row is read; any further rows for the same service are
				// ignored.
				ret = rs.getInt("version");
			}
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		} finally {
			JDBCTools.closeQuietly(stmt, rs);
		}
		return ret;
	}

	@Override
	public void setSchemaVersion(String serviceName, int version) throws SQLException {

		PreparedStatement stmt = null;

		// Same precondition as getSchemaVersion, checked before the update is attempted.
		if (!this.tableExists("SchemaVersions")) {
			String msg = "The table schema versions does not exist. Cannot set the schema version of service '%s'. Does it have the correct JDBCDataSource and is it allowed to perform a meta data update?";
			msg = String.format(msg, serviceName);
			throw new SQLException(new UnsupportedOperationException(msg));
		}

		try {
			// Update first, then insert only when no row was touched; for example, the first call
			// for a service updates 0 rows and inserts, and a later call updates 1 row and skips
			// the insert.
			String sql = "UPDATE SchemaVersions SET version = ? WHERE serviceName = ?";
			stmt = this.prepareStatement(sql);
			stmt.setInt(1, version);
			stmt.setString(2, serviceName);

			int rowCount = stmt.executeUpdate();
			// The update statement is closed before the insert statement is assigned to the same
			// variable, so the finally block only ever has one statement left to close.
			stmt = JDBCTools.close(stmt);

			if (rowCount == 0) {
				sql = "INSERT INTO SchemaVersions (serviceName, version) VALUES (?, ?)";
				stmt = this.prepareStatement(sql);
				stmt.setString(1, serviceName);
				stmt.setInt(2, version);
				try {
					stmt.executeUpdate();
				} catch (SQLException ex3) {
					// a concurrent insert of the same service is tolerated
					if (!this.isUniqueViolation(ex3)) {
						// A unique violation is swallowed, in which case the row keeps the version
						// written by the competing insert rather than the value passed here.
						throw JDBCTools.generalise(ex3, this.logger);
					}
				}
			}

			stmt = JDBCTools.close(stmt);
		} catch (SQLException sqle) {
			throw JDBCTools.generalise(sqle, this.logger);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}

	}

	@Override
	public void dropSchemaVersion(String serviceName) throws SQLException {

		ArgChecks.notNull(serviceName, "serviceName");

		PreparedStatement stmt = null;

		// Same precondition as the other schema version methods, checked after the service name
		// has been tested for null.
		if (!this.tableExists("SchemaVersions")) {
			String msg = "The table schema versions does not exist. Cannot drop the schema version of service '%s'. Does it have the correct JDBCDataSource and is it allowed to perform a meta data update?";
			msg = String.format(msg, serviceName);
			throw new SQLException(new UnsupportedOperationException(msg));
		}

		try {

			String sql = "DELETE FROM SchemaVersions WHERE serviceName = ?";
			stmt = this.prepareStatement(sql);
			stmt.setString(1, serviceName);

			// The update count is ignored, so deleting a service that has no stored version
			// completes without error.
			stmt.executeUpdate();

			stmt = JDBCTools.close(stmt);

		} catch (SQLException ex) {
			// A failure that the provider classes as a missing table is ignored, so the call then
			// returns normally; every other failure is generalised and thrown.
			if (!this.isTableMissing(ex)) {
				throw JDBCTools.generalise(ex, this.logger);
			}
		} finally {
			JDBCTools.closeQuietly(stmt);
		}

	}

	// Recursion Table

	@Override
	public String createRecursionTable(String[] selectAttributes, String tableName, String startCondition,
			ParentToChildConnection[] parentToChildConnections, int maxDepth) throws SQLException {
		try {
			// The provider builds the recursion table through this wrapper and returns a String,
			// which is passed straight back to the caller.
			return this.getDbAccessProvider().createRecursionTable(this, selectAttributes, tableName, startCondition, parentToChildConnections,
					maxDepth);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public String createRecursionTable(String[] selectAttributes, String[] rootAttributes, String tableName, String startCondition,
			ParentToChildConnection[] parentToChildConnections) throws SQLException {
		try {
			// This overload takes root attributes instead of a maximum depth; both overloads only
			// relay to the matching provider method and generalise failures.
			return this.getDbAccessProvider().createRecursionTable(this, selectAttributes, rootAttributes, tableName, startCondition,
					parentToChildConnections);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void dropAllRecursionTables() throws SQLException {
		try {
			// Dropping is left entirely to the provider, which receives this wrapper; the two drop
			// methods differ only in whether one named table or all of them are targeted.
			this.getDbAccessProvider().dropAllRecursionTables(this);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	@Override
	public void dropRecursionTable(String tableName) throws SQLException {
		try {
			this.getDbAccessProvider().dropRecursionTable(this, tableName);
		} catch (SQLException ex) {
			throw JDBCTools.generalise(ex, this.logger);
		}
	}

	/**
	 * No state is kept here, so calls to registerIterator and deregisterIterator need not be
	 * paired on this base class.
	 */
	@Override
	public void registerIterator() {
		// to be overwritten by subclasses
	}

	@Override
	public void deregisterIterator() {
		// to be overwritten by subclasses
	}

}
