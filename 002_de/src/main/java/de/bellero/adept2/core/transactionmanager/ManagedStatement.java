package de.bellero.adept2.core.transactionmanager;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A statement of a {@link ManagedExtendedConnection}; it can only be used while the transaction
 * level it is used in is running.
 */
public interface ManagedStatement extends Statement {

	/**
	 * Every result set handed out is managed, so remote iterators can register at any of them.
	 */
	@Override
	ManagedResultSet executeQuery(String sql) throws SQLException;

	@Override
	ManagedResultSet getResultSet() throws SQLException;

	@Override
	ManagedResultSet getGeneratedKeys() throws SQLException;

	/**
	 * Narrowed so callers reach dropRecursionTable without casting the connection.
	 */
	@Override
	ManagedExtendedConnection getConnection() throws SQLException;
}
