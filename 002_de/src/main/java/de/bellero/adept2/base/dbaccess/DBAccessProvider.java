package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration2.Configuration;

/**
 * Supplies the database specific SQL fragments and operations behind an {@link ExtendedConnection}.
 * One provider exists per database management system (see {@link DatabaseName}); it is created by
 * its no-argument constructor and initialised by {@link #init(Configuration, String)}.
 */
public interface DBAccessProvider {

	/**
	 * Initialises the provider.
	 * 
	 * @param conf
	 *            The configuration of the data source, may be <code>null</code>.
	 * @param appName
	 *            The name of the application using the database, may be <code>null</code>.
	 */
	void init(Configuration conf, String appName);

	/**
	 * Releases database resources of the provider, e.g. simulated sequences or left recursion
	 * tables. Problems are logged.
	 * 
	 * @param con
	 *            A connection to the database.
	 */
	void terminate(ExtendedConnection con);

	/**
	 * @return The database management system of this provider.
	 */
	DatabaseName getDatabaseName();

	/**
	 * @param subProtocol
	 *            The sub protocol of a JDBC URL (<code>jdbc:&lt;subProtocol&gt;:&lt;subName&gt;</code>).
	 * @param subName
	 *            The sub name of the JDBC URL.
	 * @return Whether this provider serves such URLs.
	 */
	boolean isSupportedConnectionURL(String subProtocol, String subName);

	/**
	 * Adds database specific properties to the properties a connection is opened with.
	 * 
	 * @param props
	 *            The connection properties.
	 */
	void adaptProperties(Properties props);

	/**
	 * Replaces a result set type the database does not support for the concurrency.
	 * 
	 * @param resultSetType
	 *            The requested type.
	 * @param resultSetConcurrency
	 *            The requested concurrency.
	 * @return The type to use.
	 */
	int adaptResultSetType(int resultSetType, int resultSetConcurrency);

	/**
	 * @param con
	 *            A connection.
	 * @return The current schema of the connection.
	 * @throws SQLException
	 *             If the schema cannot be determined.
	 */
	String getCurrentSchema(Connection con) throws SQLException;

	/** @see ExtendedConnection#getEXCEPTKeyword() */
	String getEXCEPTKeyword();

	/** @see ExtendedConnection#toUpperCase(String) */
	String toUpperCase(String s);

	/** @see ExtendedConnection#supportsIntersect() */
	boolean supportsIntersect();

	/** @see ExtendedConnection#supportsSqlXml() */
	boolean supportsSqlXml();

	/** @see ExtendedConnection#getStringComparison(String, String, String, int, int, boolean) */
	String getStringComparison(int type, String tableName, String columnName, String tableAlias, int length, boolean equal);

	/** @see ExtendedConnection#getTimeDifference(String, long) */
	String getTimeDifference(String column, long seconds);

	/** @see ExtendedConnection#getDropForeignKeyConstraintKeyword() */
	String getDropForeignKeyConstraintKeyword();

	/** @see ExtendedConnection#getAddForeignKey(ForeignKey, boolean) */
	String getAddForeignKey(ExtendedConnection con, ForeignKey fk, boolean quoteIdentifiers) throws SQLException;

	/** @see ExtendedConnection#getCorrespondingDBType(int) */
	String getCorrespondingDBType(int jdbcTypeCode);

	/** @see ExtendedConnection#getCorrespondingDBType(int, int) */
	String getCorrespondingDBType(int jdbcTypeCode, int size);

	/** @see ExtendedConnection#getCorrespondingDBType(int, int, int) */
	String getCorrespondingDBType(int jdbcTypeCode, int size, int scale);

	/** @see ExtendedConnection#formatValue(Object, int) */
	String formatValue(Object value, int typeCode);

	/** @see ExtendedConnection#renameTable(String, String) */
	void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException;

	/** @see ExtendedConnection#addColumn(String, String, String) */
	void addColumn(ExtendedConnection con, String tableName, String columnName, String correspondingDbType) throws SQLException;

	/** @see ExtendedConnection#updateColumnType(String, String, String) */
	void updateColumnType(ExtendedConnection con, String tableName, String columnName, String correspondingDbType)
			throws SQLException;

	/**
	 * @see ExtendedConnection#updateColumnsNullable(String, boolean, String...) The connection has
	 *      already left out the columns that have the requested nullability.
	 */
	void updateColumnsNullable(ExtendedConnection con, String tableName, boolean nullable, String... columns)
			throws SQLException;

	/** @see ExtendedConnection#renameColumn(String, String, String) */
	void renameColumn(ExtendedConnection con, String tableName, String oldColumnName, String newColumnName)
			throws SQLException;

	/** @see ExtendedConnection#dropColumn(String, String) */
	void dropColumn(ExtendedConnection con, String tableName, String columnName) throws SQLException;

	/** @see ExtendedConnection#isTableMissing(SQLException) */
	boolean isTableMissing(SQLException ex);

	/** @see ExtendedConnection#isUniqueViolation(SQLException) */
	boolean isUniqueViolation(SQLException ex);

	/** @see ExtendedConnection#isForeignKeyViolation(SQLException) */
	boolean isForeignKeyViolation(SQLException ex);

	/** @see ExtendedConnection#isLockTimeout(SQLException) */
	boolean isLockTimeout(SQLException ex);

	/** @see ExtendedConnection#isSyntaxError(SQLException) */
	boolean isSyntaxError(SQLException ex);

	/** @see ExtendedConnection#getCurrentTime() */
	Timestamp getCurrentTime(ExtendedConnection con) throws SQLException;

	/** @see ExtendedConnection#createSequence(String, long, long) */
	void createSequence(ExtendedConnection con, String sequenceName, long start, long increment) throws SQLException;

	/** @see ExtendedConnection#dropSequence(String) */
	void dropSequence(ExtendedConnection con, String sequenceName) throws SQLException;

	/** @see ExtendedConnection#sequenceExists(String) */
	boolean sequenceExists(ExtendedConnection connection, String sequenceName) throws SQLException;

	/** @see ExtendedConnection#nextID(String) */
	long nextID(ExtendedConnection connection, String sequenceName) throws SQLException;

	/** @see ExtendedConnection#lockTable(String, long) */
	void lockTable(ExtendedConnection con, String tableName, long timeout) throws SQLException, TimeoutException;

	/** @see ExtendedConnection#useLockTimeout(String, long) */
	String useLockTimeout(ExtendedConnection con, String query, long timeout) throws SQLException;

	/** @see ExtendedConnection#setLockTimeout(long) */
	long setLockTimeout(ExtendedConnection con, long timeout) throws SQLException;

	/** @see ExtendedConnection#setDefaultLockTimeout() */
	void setDefaultLockTimeout(ExtendedConnection con) throws SQLException;

	/** @see ExtendedConnection#createRecursionTable(String[], String, String, ParentToChildConnection[], int) */
	String createRecursionTable(ExtendedConnection connection, String[] selectAttributes, String tableName,
			String startCondition, ParentToChildConnection[] parentToChildConnections, int maxDepth) throws SQLException;

	/** @see ExtendedConnection#createRecursionTable(String[], String[], String, String, ParentToChildConnection[]) */
	String createRecursionTable(ExtendedConnection connection, String[] selectAttributes, String[] rootAttributes,
			String tableName, String startCondition, ParentToChildConnection[] parentToChildConnections) throws SQLException;

	/** @see ExtendedConnection#dropRecursionTable(String) */
	void dropRecursionTable(ExtendedConnection connection, String tableName) throws SQLException;

	/** @see ExtendedConnection#dropAllRecursionTables() */
	void dropAllRecursionTables(ExtendedConnection connection) throws SQLException;
}
