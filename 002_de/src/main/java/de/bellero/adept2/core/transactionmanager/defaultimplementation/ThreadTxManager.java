package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A {@link TxManager} that is able to handle one transaction per {@link Thread} and per instance of the using {@link ADEPT2Service}.
 */
public class ThreadTxManager extends AbstractTxManager<Thread>
{

	/**
	 * The constructor of the transaction manager. It receives the using service, the data source, and the precondition for retrieving a connection.
	 * 
	 * @param service
	 *        The service to access a connection from.
	 * @param dataSource
	 *        The data source to access the connection from.
	 * @param cacheStatements
	 *        Indicates whether statements shall be cached.
	 * @param unwrapAllowed
	 *        Indicates whether unwrapping of the used native JDBC-modules can be unwrapped by a client.
	 * @throws SQLException
	 *         if the precondition fails or the connection cannot be established
	 * @throws InvocationTargetException
	 *         if a precondition will be thrown
	 */
	public ThreadTxManager(AbstractADEPT2Service service, JDBCDataSource dataSource, boolean cacheStatements, boolean unwrapAllowed) throws SQLException, InvocationTargetException
	{
		// Transactions are keyed by Thread, using Thread's own identity-based equals and hashCode.
		super(service, dataSource, cacheStatements, unwrapAllowed, Thread.class);
	}

	@Override
	protected boolean equals(Thread o1, Thread o2)
	{
		return o1.equals(o2);
	}

	@Override
	protected int hashCode(Thread o)
	{
		return o.hashCode();
	}

	/**
	 * Reserves this thread a connection. Only one reservation is allowed per thread.
	 * 
	 * @param readOnly
	 *        Indicates whether the connection should be read-only.
	 * @throws SQLException
	 *         if no new transaction is allowed at this time.
	 */
	public void reserveConnection(boolean readOnly) throws SQLException
	{
		// Every method below uses the calling thread as the key, so reservations and transactions
		// must be started and ended on the same thread.
		super.reserveConnection(Thread.currentThread(), readOnly);
	}

	/**
	 * Reserves this thread a connection. Only one reservation is allowed per thread.
	 * 
	 * @param readOnly
	 *        Indicates whether the connection should be read-only.
	 * @param hierarchical
	 *        Indicates whether the transactions should be hierarchical.
	 * @throws SQLException
	 *         if no new transaction is allowed at this time.
	 */
	public void reserveConnection(boolean readOnly, boolean hierarchical) throws SQLException
	{
		super.reserveConnection(Thread.currentThread(), readOnly, hierarchical);
	}

	/**
	 * Reserves this thread a connection with the specified transaction isolation mode. Only one reservation is allowed per thread.
	 * 
	 * @param readOnly
	 *        Indicates whether the connection should be read-only.
	 * @param isolation
	 *        The transaction isolation mode to be applied.
	 * @throws SQLException
	 *         if no new transaction is allowed at this time.
	 */
	public void reserveConnection(boolean readOnly, int isolation) throws SQLException
	{
		super.reserveConnection(Thread.currentThread(), readOnly, isolation);
	}

	/**
	 * Reserves this thread a connection with the specified transaction isolation mode. Only one reservation is allowed per thread.
	 * 
	 * @param readOnly
	 *        Indicates whether the connection should be read-only.
	 * @param hierarchical
	 *        Indicates whether the transactions should be hierarchical.
	 * @param isolation
	 *        The transaction isolation mode to be applied.
	 * @throws SQLException
	 *         if no new transaction is allowed at this time.
	 */
	public void reserveConnection(boolean readOnly, boolean hierarchical, int isolation) throws SQLException
	{
		super.reserveConnection(Thread.currentThread(), readOnly, hierarchical, isolation);
	}

	/**
	 * Removes the connection reservation of this thread. If a remote iterator is still open, the reservation is kept. After the last remote iterator was closed, the connection is marked as free.
	 * 
	 * @throws SQLException
	 *         if no connection is reserved or an open transaction is associated with this thread
	 */
	public void unreserveConnection() throws SQLException
	{
		// The reservation is kept while remote iterators are still open. The connection becomes
		// free only after the last one is dropped.
		super.unreserveConnection(Thread.currentThread());
	}

	/**
	 * Starts a new transaction for this thread or, if a connection was reserved for this thread via {@link #reserveConnection(boolean)}, uses the reserved connection.
	 * 
	 * @param readOnly
	 *        Indicates whether the transaction should be read-only.
	 * @return The transaction's common connection object.
	 * @throws SQLException
	 *         if the transaction cannot be started
	 * */
	public ExtendedConnection startTransaction(boolean readOnly) throws SQLException
	{
		// If this thread has a reservation, the transaction runs on the reserved connection.
		// Otherwise a new one is obtained.
		return super.startTransaction(Thread.currentThread(), readOnly);
	}

	/**
	 * Starts a new transaction for this thread or, if a connection was reserved for this thread via {@link #reserveConnection(boolean, boolean)}, uses the reserved connection.
	 * 
	 * @param readOnly
	 *        Indicates whether the transaction should be read-only.
	 * @param hierarchical
	 *        Indicates whether the transactions should be hierarchical.
	 * @return The transaction's common connection object.
	 * @throws SQLException
	 *         if the transaction cannot be started
	 * */
	public ExtendedConnection startTransaction(boolean readOnly, boolean hierarchical) throws SQLException
	{
		return super.startTransaction(Thread.currentThread(), readOnly, hierarchical);
	}

	/**
	 * Starts a new transaction for this thread or, if a connection was reserved for this thread via {@link #reserveConnection(boolean, int)}, uses the reserved connection.
	 * 
	 * @param readOnly
	 *        Indicates whether the transaction should be read-only.
	 * @param isolation
	 *        The transaction isolation mode to be applied.
	 * @return The transaction's common connection object.
	 * @throws SQLException
	 *         if the transaction cannot be started
	 * */
	public ExtendedConnection startTransaction(boolean readOnly, int isolation) throws SQLException
	{
		return super.startTransaction(Thread.currentThread(), readOnly, isolation);
	}

	/**
	 * Starts a new transaction for this thread or, if a connection was reserved for this thread via {@link #reserveConnection(boolean, boolean, int)}, uses the reserved connection.
	 * 
	 * @param readOnly
	 *        Indicates whether the transaction should be read-only.
	 * @param hierarchical
	 *        Indicates whether the transactions should be hierarchical.
	 * @param isolation
	 *        The transaction isolation mode to be applied.
	 * @return The transaction's common connection object.
	 * @throws SQLException
	 *         if the transaction cannot be started
	 * */
	public ExtendedConnection startTransaction(boolean readOnly, boolean hierarchical, int isolation) throws SQLException
	{
		return super.startTransaction(Thread.currentThread(), readOnly, hierarchical, isolation);
	}

	/**
	 * Commits all pending changes of the transaction associated with this thread.
	 * 
	 * @return The connection of the transaction.
	 * @throws SQLException
	 *         if no transaction exists for this thread
	 * */
	public ExtendedConnection commitTransaction() throws SQLException
	{
		return super.commitTransaction(Thread.currentThread());
	}

	/**
	 * Rolls back all pending changes of the transaction associated with this thread.
	 * 
	 * @return The connection of the transaction.
	 * @throws SQLException
	 *         if no transaction exists for this thread
	 * */
	public ExtendedConnection rollbackTransaction() throws SQLException
	{
		return super.rollbackTransaction(Thread.currentThread());
	}

	/**
	 * Finishes an open transaction associated with this thread.
	 * 
	 * @throws SQLException
	 *         if no open transaction exists for this thread
	 * */
	public void finishTransaction() throws SQLException
	{
		// Unlike the closeTransaction methods, finishing declares SQLException and reports a
		// missing open transaction to the caller.
		super.finishTransaction(Thread.currentThread());
	}

	/**
	 * Finishes an open transaction associated with this thread after terminating the provided statement.
	 * 
	 * @param stmt
	 *        The statement to terminate.
	 * @throws SQLException
	 *         if no open transaction exists for this thread
	 * */
	public void finishTransaction(Statement stmt) throws SQLException
	{
		// The statement, and in the next method the result set as well, is terminated before the
		// transaction is finished.
		super.finishTransaction(stmt, Thread.currentThread());
	}

	/**
	 * Finishes an open transaction associated with this thread after terminating the provided result set and statement.
	 * 
	 * @param rs
	 *        The result set to terminate.
	 * @param stmt
	 *        The statement to terminate.
	 * @throws SQLException
	 *         if no open transaction exists for this thread
	 * */
	public void finishTransaction(ResultSet rs, Statement stmt) throws SQLException
	{
		super.finishTransaction(rs, stmt, Thread.currentThread());
	}

	/**
	 * Closes a transaction associated with this thread.
	 * */
	public void closeTransaction()
	{
		// The close methods declare no checked exception, so they can be called from finally
		// blocks.
		super.closeTransaction(Thread.currentThread());
	}

	/**
	 * Closes a transaction associated with this thread.
	 * 
	 * @param stmt
	 *        The statement to terminate.
	 * */
	public void closeTransaction(Statement stmt)
	{
		super.closeTransaction(stmt, Thread.currentThread());
	}

	/**
	 * Closes a transaction associated with this thread.
	 * 
	 * @param rs
	 *        The result set to terminate.
	 * @param stmt
	 *        The statement to terminate.
	 * */
	public void closeTransaction(ResultSet rs, Statement stmt)
	{
		super.closeTransaction(rs, stmt, Thread.currentThread());
	}

	/**
	 * Starts a new transaction associated with this thread that will be closed by an iterator.
	 * 
	 * @return The transaction's common connection object.
	 * 
	 * @throws SQLException
	 *         if the transaction cannot be started
	 */
	public ManagedExtendedConnection startIteratorTransaction() throws SQLException
	{
		// A transaction started here is finished through finishIteratorTransaction once the last
		// registered remote iterator on its connection is dropped.
		return super.startIteratorTransaction(Thread.currentThread());
	}

	/**
	 * Closes an iterator transaction associated with this thread.
	 */
	public void closeIteratorTransaction()
	{
		super.closeIteratorTransaction(Thread.currentThread());
	}

	/**
	 * Closes an iterator transaction associated with this thread.
	 * 
	 * @param stmt
	 *        The statement that shall be closed.
	 */
	public void closeIteratorTransaction(Statement stmt)
	{
		// The statement passed here is closed along with the iterator transaction, and in the next
		// method the result set as well.
		super.closeIteratorTransaction(stmt, Thread.currentThread());
	}

	/**
	 * Closes an iterator transaction associated with this thread.
	 * 
	 * @param rs
	 *        The result set that shall be closed.
	 * @param stmt
	 *        The statement that shall be closed.
	 */
	public void closeIteratorTransaction(ResultSet rs, Statement stmt)
	{
		super.closeIteratorTransaction(rs, stmt, Thread.currentThread());
	}

}
