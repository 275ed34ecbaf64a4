package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

/**
 * A JDBC connection extended by database independent helpers: type mapping, DDL operations,
 * sequences, table locks, recursion tables and the schema versions of the services using the
 * database. The database specific parts are supplied by the {@link DBAccessProvider} of the
 * database.
 */
public interface ExtendedConnection extends Connection {

	/**
	 * @return The database management system of this connection.
	 */
	DatabaseName getDatabaseName();

	/**
	 * @return The keyword of the set difference operator (<code>EXCEPT</code> or <code>MINUS</code>).
	 */
	String getEXCEPTKeyword();

	/**
	 * Converts a string to upper case the way the database does.
	 * 
	 * @param s
	 *            The string, may be <code>null</code>.
	 * @return The converted string.
	 */
	String toUpperCase(String s);

	/**
	 * @return Whether the database supports the <code>INTERSECT</code> operator.
	 */
	boolean supportsIntersect();

	/**
	 * @return Whether the database supports columns of the type <code>SQLXML</code>.
	 */
	boolean supportsSqlXml();

	/**
	 * Returns a condition comparing a column with a statement parameter (<code>?</code>), also for
	 * long text types which cannot be compared directly by all databases.
	 * 
	 * @param tableName
	 *            The table of the column.
	 * @param columnName
	 *            The column.
	 * @param tableAlias
	 *            The alias of the table in the statement, may be <code>null</code>.
	 * @param type
	 *            The JDBC type of the column ({@link java.sql.Types}).
	 * @param length
	 *            The maximum length of the compared values.
	 * @param equal
	 *            <code>true</code> for equality, <code>false</code> for inequality.
	 * @return The SQL condition.
	 */
	String getStringComparison(String tableName, String columnName, String tableAlias, int type, int length, boolean equal);

	/**
	 * Returns an SQL expression adding seconds to a timestamp column.
	 * 
	 * @param column
	 *            The column (or expression).
	 * @param seconds
	 *            The seconds to add.
	 * @return The SQL expression.
	 */
	String getTimeDifference(String column, long seconds);

	/**
	 * @return The keyword following <code>DROP</code> when dropping a foreign key.
	 */
	String getDropForeignKeyConstraintKeyword();

	/**
	 * Returns the statement adding a foreign key.
	 * 
	 * @param fk
	 *            The foreign key.
	 * @param quoteIdentifiers
	 *            Whether the identifiers are quoted.
	 * @return The DDL statement.
	 * @throws SQLException
	 *             If the meta data cannot be read or the key is not supported.
	 */
	String getAddForeignKey(ForeignKey fk, boolean quoteIdentifiers) throws SQLException;

	/**
	 * Returns the column type of the database for a JDBC type.
	 * 
	 * @param jdbcTypeCode
	 *            The JDBC type ({@link java.sql.Types}).
	 * @return The database type or <code>null</code> if not supported.
	 */
	String getCorrespondingDBType(int jdbcTypeCode);

	/**
	 * Returns the column type of the database for a JDBC type with a size.
	 * 
	 * @param jdbcTypeCode
	 *            The JDBC type ({@link java.sql.Types}).
	 * @param size
	 *            The size (length or precision), <code>-1</code> if not set.
	 * @return The database type or <code>null</code> if not supported.
	 */
	String getCorrespondingDBType(int jdbcTypeCode, int size);

	/**
	 * Returns the column type of the database for a JDBC type with a size and a scale.
	 * 
	 * @param jdbcTypeCode
	 *            The JDBC type ({@link java.sql.Types}).
	 * @param size
	 *            The size (length or precision), <code>-1</code> if not set.
	 * @param scale
	 *            The scale, <code>-1</code> if not set.
	 * @return The database type or <code>null</code> if not supported.
	 */
	String getCorrespondingDBType(int jdbcTypeCode, int size, int scale);

	/**
	 * Formats a value as an SQL literal of the given type.
	 * 
	 * @param value
	 *            The value.
	 * @param typeCode
	 *            The JDBC type ({@link java.sql.Types}).
	 * @return The SQL literal.
	 */
	String formatValue(Object value, int typeCode);

	/**
	 * @param tableName
	 *            The name of a table or view.
	 * @return Whether the table or view exists in the current schema.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	boolean tableExists(String tableName) throws SQLException;

	/**
	 * Renames a table.
	 * 
	 * @param oldName
	 *            The current name.
	 * @param newName
	 *            The new name.
	 * @throws SQLException
	 *             If renaming fails.
	 */
	void renameTable(String oldName, String newName) throws SQLException;

	/**
	 * @return The names of all tables and views in the current schema.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	Collection<String> getAllTableNames() throws SQLException;

	/**
	 * @param columnName
	 *            The column.
	 * @param tableName
	 *            The table.
	 * @return Whether the column exists.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	boolean columnExists(String columnName, String tableName) throws SQLException;

	/**
	 * Adds a (nullable) column to a table.
	 * 
	 * @param tableName
	 *            The table.
	 * @param columnName
	 *            The new column.
	 * @param correspondingDbType
	 *            The database type of the column (see {@link #getCorrespondingDBType(int)}).
	 * @throws SQLException
	 *             If the column cannot be added.
	 */
	void addColumn(String tableName, String columnName, String correspondingDbType) throws SQLException;

	/**
	 * Changes the type of a column.
	 * 
	 * @param tableName
	 *            The table.
	 * @param columnName
	 *            The column.
	 * @param correspondingDbType
	 *            The new database type.
	 * @throws SQLException
	 *             If the type cannot be changed.
	 */
	void updateColumnType(String tableName, String columnName, String correspondingDbType) throws SQLException;

	/**
	 * Makes columns nullable or not nullable.
	 * 
	 * @param tableName
	 *            The table.
	 * @param nullable
	 *            The new nullability.
	 * @param columns
	 *            The columns.
	 * @throws SQLException
	 *             If the columns cannot be changed.
	 */
	void updateColumnsNullable(String tableName, boolean nullable, String... columns) throws SQLException;

	/**
	 * Renames a column.
	 * 
	 * @param tableName
	 *            The table.
	 * @param oldColumnName
	 *            The current name.
	 * @param newColumnName
	 *            The new name.
	 * @throws SQLException
	 *             If renaming fails.
	 */
	void renameColumn(String tableName, String oldColumnName, String newColumnName) throws SQLException;

	/**
	 * Drops a column.
	 * 
	 * @param tableName
	 *            The table.
	 * @param columnName
	 *            The column.
	 * @throws SQLException
	 *             If dropping fails.
	 */
	void dropColumn(String tableName, String columnName) throws SQLException;

	/**
	 * @param tableName
	 *            The table.
	 * @return The column names of the table in column order.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	String[] getColumnNames(String tableName) throws SQLException;

	/**
	 * @param columnName
	 *            The column.
	 * @param tableName
	 *            The table.
	 * @return The JDBC type ({@link java.sql.Types}) of the column.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	int getColumnType(String columnName, String tableName) throws SQLException;

	/**
	 * @return The maximum length of statements that should be respected when creating statements.
	 */
	int getMaxStatementLength();

	/**
	 * @return The maximum number of parameters of a prepared statement.
	 */
	int getMaxParameterCount();

	/**
	 * @return The maximum number of parameters within an <code>IN</code> operator.
	 */
	int getMaxInOperatorParameterCount();

	/**
	 * @param ex
	 *            An exception of this connection.
	 * @return Whether it reports a missing table.
	 */
	boolean isTableMissing(SQLException ex);

	/**
	 * @param ex
	 *            An exception of this connection.
	 * @return Whether it reports a violated unique or primary key constraint.
	 */
	boolean isUniqueViolation(SQLException ex);

	/**
	 * @param ex
	 *            An exception of this connection.
	 * @return Whether it reports a violated foreign key.
	 */
	boolean isForeignKeyViolation(SQLException ex);

	/**
	 * @param ex
	 *            An exception of this connection.
	 * @return Whether it reports a lock timeout.
	 */
	boolean isLockTimeout(SQLException ex);

	/**
	 * @param ex
	 *            An exception of this connection.
	 * @return Whether it reports a syntax error.
	 */
	boolean isSyntaxError(SQLException ex);

	/**
	 * @return The current time of the database (UTC).
	 * @throws SQLException
	 *             If the time cannot be read.
	 */
	Timestamp getCurrentTime() throws SQLException;

	/**
	 * Creates a sequence.
	 * 
	 * @param sequenceName
	 *            The name of the sequence.
	 * @param start
	 *            The first value.
	 * @param increment
	 *            The increment.
	 * @throws SQLException
	 *             If the sequence cannot be created.
	 */
	void createSequence(String sequenceName, long start, long increment) throws SQLException;

	/**
	 * Drops a sequence.
	 * 
	 * @param sequenceName
	 *            The name of the sequence.
	 * @throws SQLException
	 *             If the sequence cannot be dropped.
	 */
	void dropSequence(String sequenceName) throws SQLException;

	/**
	 * @param sequenceName
	 *            The name of the sequence.
	 * @return Whether the sequence exists.
	 * @throws SQLException
	 *             If the database cannot be asked.
	 */
	boolean sequenceExists(String sequenceName) throws SQLException;

	/**
	 * @param sequenceName
	 *            The name of the sequence.
	 * @return The next value of the sequence.
	 * @throws SQLException
	 *             If the value cannot be fetched.
	 */
	long nextID(String sequenceName) throws SQLException;

	/**
	 * Locks a table exclusively until the end of the current transaction.
	 * 
	 * @param tableName
	 *            The table.
	 * @param timeout
	 *            The time to wait in milliseconds; <code>0</code> does not wait, a negative value
	 *            waits without limit.
	 * @throws SQLException
	 *             If locking fails.
	 * @throws TimeoutException
	 *             If the lock could not be acquired in time.
	 */
	void lockTable(String tableName, long timeout) throws SQLException, TimeoutException;

	/**
	 * Adapts a locking query (e.g. <code>SELECT ... FOR UPDATE</code>) to a lock timeout.
	 * 
	 * @param query
	 *            The query.
	 * @param timeout
	 *            The timeout in milliseconds.
	 * @return The adapted query.
	 * @throws SQLException
	 *             If the database cannot be asked.
	 */
	String useLockTimeout(String query, long timeout) throws SQLException;

	/**
	 * Sets the lock timeout of this connection.
	 * 
	 * @param timeout
	 *            The timeout in milliseconds; a negative value waits without limit.
	 * @return The previous lock timeout in milliseconds.
	 * @throws SQLException
	 *             If the timeout cannot be set.
	 */
	long setLockTimeout(long timeout) throws SQLException;

	/**
	 * Restores the default lock timeout of this connection.
	 * 
	 * @throws SQLException
	 *             If the timeout cannot be set.
	 */
	void setDefaultLockTimeout() throws SQLException;

	/**
	 * @param serviceName
	 *            The name of a service.
	 * @return The schema version stored for the service or <code>-1</code> if there is none.
	 * @throws SQLException
	 *             If the version table is missing or cannot be read.
	 */
	int getSchemaVersion(String serviceName) throws SQLException;

	/**
	 * Stores the schema version of a service.
	 * 
	 * @param serviceName
	 *            The name of a service.
	 * @param version
	 *            The version.
	 * @throws SQLException
	 *             If the version table is missing or cannot be written.
	 */
	void setSchemaVersion(String serviceName, int version) throws SQLException;

	/**
	 * Removes the schema version of a service.
	 * 
	 * @param serviceName
	 *            The name of a service.
	 * @throws SQLException
	 *             If the version table is missing or cannot be written.
	 */
	void dropSchemaVersion(String serviceName) throws SQLException;

	/**
	 * Creates and fills a recursion table: starting with the rows of a table fulfilling a start
	 * condition, the rows connected to rows already in the recursion table are added level by
	 * level.
	 * 
	 * @param selectAttributes
	 *            The attributes of the table that form the columns of the recursion table.
	 * @param tableName
	 *            The table (or view) to walk through.
	 * @param startCondition
	 *            The SQL condition of the start rows.
	 * @param parentToChildConnections
	 *            The conditions connecting a parent row to its child rows.
	 * @param maxDepth
	 *            The maximum number of levels below the start rows.
	 * @return The name of the created recursion table.
	 * @throws SQLException
	 *             If the table cannot be created or filled.
	 */
	String createRecursionTable(String[] selectAttributes, String tableName, String startCondition,
			ParentToChildConnection[] parentToChildConnections, int maxDepth) throws SQLException;

	/**
	 * Creates and fills a recursion table without a depth limit; the attributes in
	 * <code>rootAttributes</code> keep the values of the start row the rows descend from.
	 * 
	 * @param selectAttributes
	 *            The attributes of the table that form the columns of the recursion table.
	 * @param rootAttributes
	 *            The attributes taken from the start row, may be <code>null</code>.
	 * @param tableName
	 *            The table (or view) to walk through.
	 * @param startCondition
	 *            The SQL condition of the start rows.
	 * @param parentToChildConnections
	 *            The conditions connecting a parent row to its child rows.
	 * @return The name of the created recursion table.
	 * @throws SQLException
	 *             If the table cannot be created or filled.
	 */
	String createRecursionTable(String[] selectAttributes, String[] rootAttributes, String tableName, String startCondition,
			ParentToChildConnection[] parentToChildConnections) throws SQLException;

	/**
	 * Drops all recursion tables.
	 * 
	 * @throws SQLException
	 *             If a table cannot be dropped.
	 */
	void dropAllRecursionTables() throws SQLException;

	/**
	 * Drops a recursion table.
	 * 
	 * @param tableName
	 *            The name returned when the table was created.
	 * @throws SQLException
	 *             If the table cannot be dropped.
	 */
	void dropRecursionTable(String tableName) throws SQLException;

	/**
	 * Notes that a remote iterator uses this connection.
	 */
	void registerIterator();

	/**
	 * Notes that a remote iterator no longer uses this connection.
	 */
	void deregisterIterator();
}
