package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Manages the transactions of transaction objects (e.g. sessions or threads) on a data source. A
 * transaction object has at most one connection; transactions started again for it while one is
 * running are nested on that connection (with savepoints if hierarchical) and only the outermost
 * one commits. A started transaction is ended by {@link #finishTransaction(Object)} (commit) and
 * always closed by {@link #closeTransaction(Object)} (rolling back if not finished):
 * 
 * <pre>
 * ExtendedConnection con = txManager.startTransaction(session, false);
 * try {
 * 	...
 * 	txManager.finishTransaction(session);
 * } finally {
 * 	txManager.closeTransaction(session);
 * }
 * </pre>
 * 
 * Iterator transactions hand their connection over to remote iterators reading result sets after
 * the transaction has ended.
 * 
 * @param <T>
 *            The type of the transaction objects.
 */
public interface TxManager<T> {

	/**
	 * Reserves a connection for the object without starting a transaction.
	 * 
	 * @param object
	 *            The transaction object.
	 * @param readOnly
	 *            Whether the connection is read-only.
	 * @throws SQLException
	 *             If no connection can be obtained.
	 */
	void reserveConnection(T object, boolean readOnly) throws SQLException;

	/**
	 * @see #reserveConnection(Object, boolean)
	 * @param hierarchical
	 *            Whether nested transactions use savepoints.
	 */
	void reserveConnection(T object, boolean readOnly, boolean hierarchical) throws SQLException;

	/**
	 * @see #reserveConnection(Object, boolean)
	 * @param transactionIsolation
	 *            The isolation level of the connection.
	 */
	void reserveConnection(T object, boolean readOnly, int transactionIsolation) throws SQLException;

	/**
	 * @see #reserveConnection(Object, boolean)
	 * @param hierarchical
	 *            Whether nested transactions use savepoints.
	 * @param transactionIsolation
	 *            The isolation level of the connection.
	 */
	void reserveConnection(T object, boolean readOnly, boolean hierarchical, int transactionIsolation) throws SQLException;

	/**
	 * Ends the current connection reservation of the object.
	 * 
	 * @param object
	 *            The transaction object.
	 * @throws SQLException
	 *             If the connection cannot be released.
	 */
	void unreserveConnection(T object) throws SQLException;

	/**
	 * Starts a (possibly nested) transaction for the object.
	 * 
	 * @param object
	 *            The transaction object.
	 * @param readOnly
	 *            Whether the transaction only reads.
	 * @return The connection of the transaction.
	 * @throws SQLException
	 *             If no connection can be obtained.
	 */
	ExtendedConnection startTransaction(T object, boolean readOnly) throws SQLException;

	/**
	 * @see #startTransaction(Object, boolean)
	 * @param hierarchical
	 *            Whether nested transactions use savepoints.
	 */
	ExtendedConnection startTransaction(T object, boolean readOnly, boolean hierarchical) throws SQLException;

	/**
	 * @see #startTransaction(Object, boolean)
	 * @param transactionIsolation
	 *            The isolation level of the connection.
	 */
	ExtendedConnection startTransaction(T object, boolean readOnly, int transactionIsolation) throws SQLException;

	/**
	 * @see #startTransaction(Object, boolean)
	 * @param hierarchical
	 *            Whether nested transactions use savepoints.
	 * @param transactionIsolation
	 *            The isolation level of the connection.
	 */
	ExtendedConnection startTransaction(T object, boolean readOnly, boolean hierarchical, int transactionIsolation)
			throws SQLException;

	/**
	 * Commits the current transaction level of the object without ending it.
	 * 
	 * @param object
	 *            The transaction object.
	 * @return The connection of the transaction.
	 * @throws SQLException
	 *             If committing fails.
	 */
	ManagedExtendedConnection commitTransaction(T object) throws SQLException;

	/**
	 * Rolls back the current transaction level of the object without ending it.
	 * 
	 * @param object
	 *            The transaction object.
	 * @return The connection of the transaction.
	 * @throws SQLException
	 *             If rolling back fails.
	 */
	ManagedExtendedConnection rollbackTransaction(T object) throws SQLException;

	/**
	 * Finishes (commits) the current transaction level of the object.
	 * 
	 * @param object
	 *            The transaction object.
	 * @throws SQLException
	 *             If committing fails.
	 */
	void finishTransaction(T object) throws SQLException;

	/**
	 * Closes the statement and finishes the current transaction level of the object.
	 * 
	 * @see #finishTransaction(Object)
	 */
	void finishTransaction(Statement stmt, T object) throws SQLException;

	/**
	 * Closes the result set and the statement and finishes the current transaction level of the
	 * object.
	 * 
	 * @see #finishTransaction(Object)
	 */
	void finishTransaction(ResultSet rs, Statement stmt, T object) throws SQLException;

	/**
	 * Closes the current transaction level of the object, rolling it back if it has not been
	 * finished. Problems are logged.
	 * 
	 * @param object
	 *            The transaction object.
	 */
	void closeTransaction(T object);

	/**
	 * Closes the statement quietly and the current transaction level of the object.
	 * 
	 * @see #closeTransaction(Object)
	 */
	void closeTransaction(Statement stmt, T object);

	/**
	 * Closes the result set and the statement quietly and the current transaction level of the
	 * object.
	 * 
	 * @see #closeTransaction(Object)
	 */
	void closeTransaction(ResultSet rs, Statement stmt, T object);

	/**
	 * Closes a statement.
	 * 
	 * @param stmt
	 *            The statement, may be <code>null</code>.
	 * @return <code>null</code>, to be assigned to the variable of the statement.
	 * @throws SQLException
	 *             If closing fails.
	 */
	<S extends Statement> S close(S stmt) throws SQLException;

	/**
	 * Closes a result set.
	 * 
	 * @param rs
	 *            The result set, may be <code>null</code>.
	 * @return <code>null</code>, to be assigned to the variable of the result set.
	 * @throws SQLException
	 *             If closing fails.
	 */
	<R extends ResultSet> R close(R rs) throws SQLException;

	/**
	 * Closes a statement, ignoring problems.
	 * 
	 * @param stmt
	 *            The statement, may be <code>null</code>.
	 */
	void closeQuietly(Statement stmt);

	/**
	 * Closes a result set, ignoring problems.
	 * 
	 * @param rs
	 *            The result set, may be <code>null</code>.
	 */
	void closeQuietly(ResultSet rs);

	/**
	 * Closes a result set and a statement, ignoring problems.
	 * 
	 * @param rs
	 *            The result set, may be <code>null</code>.
	 * @param stmt
	 *            The statement, may be <code>null</code>.
	 */
	void closeQuietly(ResultSet rs, Statement stmt);

	/**
	 * Starts a read-only transaction on its own connection whose result sets may be handed to
	 * remote iterators.
	 * 
	 * @param object
	 *            The transaction object.
	 * @return The connection of the iterator transaction.
	 * @throws SQLException
	 *             If no connection can be obtained.
	 */
	ManagedExtendedConnection startIteratorTransaction(T object) throws SQLException;

	/**
	 * Finishes an iterator transaction: its connection is released as soon as no remote iterator
	 * uses it any more.
	 * 
	 * @param guard
	 *            The connection of the iterator transaction.
	 * @return The connection if it has been released, <code>null</code> otherwise.
	 */
	<M extends ManagedExtendedConnection> M finishIteratorTransaction(M guard);

	/**
	 * Closes the iterator transaction of the object; a connection not handed to remote iterators
	 * is closed.
	 * 
	 * @param object
	 *            The transaction object.
	 */
	void closeIteratorTransaction(T object);

	/**
	 * @see #closeIteratorTransaction(Object)
	 */
	void closeIteratorTransaction(Statement stmt, T object);

	/**
	 * @see #closeIteratorTransaction(Object)
	 */
	void closeIteratorTransaction(ResultSet rs, Statement stmt, T object);
}
