package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultExtendedConnectionGuard;
import de.bellero.adept2.base.service.InvalidServiceUsageException;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.TransactionFinishedException;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * A class that inherits from all classes of the database access package that usually can be received via a JDBC-connection. It encapsulates the native JDBC-components, eliminates calls to some critical methods (e.g. {@link Connection#commit()},
 * {@link Connection#rollback()}), and logs undesired behavior. A {@link TransactionClient} is able to unwrap the actual used JDBC-connection, statement, prepared statement, callable statement, result set, and meta data and use them at his own risk.
 */
public class ManagedExtendedConnectionGuard extends DefaultExtendedConnectionGuard implements ManagedExtendedConnection
{

	/** The used {@link TxManager}. */
	protected final TxManager<?>							txManager;

	/** The {@link JDBCDataSource} for registration of remote iterators. */
	protected final JDBCDataSource							dataSource;

	/** Remote iterators whose closing will decrement the open iteration count. */
	protected final Set<RemoteIterator<?>>					registeredIterator;

	/** The levels of the transaction managed by this instance. */
	protected final Stack<LevelData>						levels;

	/** Indicates whether the nested transactions should be hierarchical. */
	protected final boolean									hierarchical;

	/** The level of the top level transaction. */
	protected int											topLevel;

	/**
	 * The constructor for the managed connection.
	 * 
	 * @param txManager
	 *        the using transaction manager
	 * @param dataSource
	 *        The JDBC-data source for registration of remote iterators.
	 * @param connection
	 *        the connection to encapsulate
	 * @param cacheStatements
	 *        indicates whether statements of the underlying JDBC-driver should be cached
	 * @param unwrapAllowed
	 *        indicates whether the native JDBC-modules can be retrieved, otherwise an {@link SecurityException} will be thrown
	 * @param hierarchical
	 *        Indicates whether the transactions should be hierarchical.
	 * @param logger
	 *        the logger to be notified
	 */
	protected ManagedExtendedConnectionGuard(TxManager<?> txManager, JDBCDataSource dataSource, ExtendedConnection connection, boolean cacheStatements, boolean unwrapAllowed,
			boolean hierarchical, Logger logger)
	{
		// Delegate creation and unwrap permission to the base guard. The fields below stay empty
		// until a transaction or reservation is pushed.
		super(connection, cacheStatements, unwrapAllowed, logger);
		this.txManager = txManager;
		this.dataSource = dataSource;
		this.registeredIterator = new HashSet<>();
		this.levels = new Stack<>();
		this.hierarchical = hierarchical;
		// -1 means no top-level transaction is open. pushTransaction sets it to the level of the
		// first transaction, and popLevel resets it once that level is removed.
		this.topLevel = -1;
	}

	public boolean isHierarchical()
	{
		return hierarchical;
	}

	/**
	 * Creates a new transaction on the next nesting level. If requested, a savepoint has been set.
	 * 
	 * @param readOnly
	 *        indicates whether the transaction is read-only
	 * @return the inserted level data
	 * @throws SQLException
	 *         if a savepoint cannot be set
	 */
	protected LevelData pushTransaction(boolean readOnly) throws SQLException
	{
		LevelData ret;

		synchronized (levels)
		{
			Savepoint sp = null;
			ExtendedConnection con = super.getConnection();
			// A savepoint is set only when the level may write, auto-commit is off and nesting is
			// hierarchical. Otherwise sp stays null and the level has nothing to roll back to.
			if (!readOnly && !con.getAutoCommit() && hierarchical)
				sp = con.setSavepoint();

			// Only the first transaction pushed while topLevel is negative becomes the top level.
			// For example, with a reservation at index 0, the first transaction gets level 1 and
			// topLevel becomes 1.
			boolean newTopLevel = topLevel < 0;
			// The level number is the stack size before the push, so levels count from 0 in push
			// order. The third argument records whether this level can write.
			ret = new LevelData(levels.size(), newTopLevel, !readOnly && !con.getAutoCommit(), sp);
			levels.push(ret);
			if (newTopLevel)
				topLevel = ret.getLevel();
		}

		return ret;
	}

	/**
	 * Creates a new connection reservation on the next nesting level.
	 * 
	 * @return the inserted level data
	 */
	protected LevelData pushReservation()
	{
		LevelData ret;

		synchronized (levels)
		{
			// A reservation carries no savepoint and never changes topLevel, so it can sit below
			// or above transactions without ending the top-level one.
			ret = new LevelData(levels.size());
			levels.push(ret);
		}

		return ret;
	}

	/**
	 * Gets the data of the current level without removing it. Do not use this method without the {@link #levels} object monitor being intrinsically locked.
	 * 
	 * @return the queried level data
	 */
	protected LevelData peekLevel()
	{
		// Throws EmptyStackException when no level has been pushed. Callers must hold the levels
		// monitor.
		return levels.peek();
	}

	/**
	 * Removes the current level from this stack. Any remote iterators of the current level are independent of the removed level. Hence, repeated creation of iterators in nested transactions will increase the number of still open iterators. Resources opened
	 * during the level remain open.
	 * 
	 * @return the data of the removed level
	 */
	protected LevelData popLevel()
	{
		LevelData ret;

		synchronized (levels)
		{
			ret = levels.pop();

			// Once the stack shrinks to the top level's index or below, the top-level transaction
			// is gone. For example, with topLevel 1 and a size of 1 after the pop, topLevel resets
			// to -1 and the next pushTransaction starts a new top level.
			if (levels.size() <= topLevel)
				topLevel = -1;
		}

		return ret;
	}

	/**
	 * The transaction manager using this guard.
	 * 
	 * @return the transaction manager
	 */
	protected TxManager<?> getTxManager()
	{
		return txManager;
	}

	@Override
	protected ExtendedConnection getConnection()
	{
		// Every JDBC access goes through this check. A reservation level or a finished level
		// rejects the call before the raw connection is reached.
		LevelData curr = peekLevel();

		if (curr.isReservation())
		{
			// There is no transaction to work with.
			String msg = "There is no transaction to use on level %,d but only a connection reservation.";
			msg = String.format(msg, curr.getLevel());
			throw new TransactionFinishedException(msg);
		}

		if (curr.hasFinished())
		{
			// The transaction is finished. Its JDBC-connection must not be used any more.
			String msg = "The transaction has already been finished on level %,d. It cannot be used any more.";
			msg = String.format(msg, curr.getLevel());
			throw new TransactionFinishedException(msg);
		}

		return super.getConnection();
	}

	@Override
	protected void closeStatements()
	{
		super.closeStatements();
	}

	/**
	 * Unwraps this connection. Note that the method is not logged.
	 * 
	 * @return the encapsulated connection
	 */
	@Override
	protected ExtendedConnection unwrapConnection()
	{
		return super.unwrapConnection();
	}

	@Override
	protected ManagedStatementGuard wrapStatement(Statement stmt)
	{
		return new ManagedStatementGuard(stmt, this, unwrapAllowed);
	}

	@Override
	protected ManagedPreparedStatementGuard wrapPreparedStatement(PreparedStatement stmt)
	{
		return new ManagedPreparedStatementGuard(stmt, this, unwrapAllowed);
	}

	@Override
	protected ManagedCallableStatementGuard wrapCallableStatement(CallableStatement stmt)
	{
		return new ManagedCallableStatementGuard(stmt, this, unwrapAllowed);
	}

	@Override
	protected ManagedDatabaseMetaDataGuard wrapDatabaseMetaData(DatabaseMetaData metaData)
	{
		return new ManagedDatabaseMetaDataGuard(metaData, this, unwrapAllowed);
	}

	@Override
	protected ManagedResultSetGuard wrapResultSet(ResultSet rs)
	{
		// A null result set stays null rather than being wrapped, so callers can test for an
		// absent result as with plain JDBC.
		return null == rs ? null : new ManagedResultSetGuard(rs, this, unwrapAllowed);
	}

	// ----------------- methods of connection not allowed -----------------

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// All of the following operations change transaction state that the transaction manager
		// owns. They throw even when unwrapping is allowed; only the unwrapped native connection
		// bypasses this.
		String msg = "Changing auto-commit is not allowed for a managed connection.";
		throw new InvalidServiceUsageException(msg);
	}

	@Override
	public void commit() throws SQLException
	{
		String msg = "Committing a managed connection is not allowed. Use the corresponding transaction manager instead.";
		throw new InvalidServiceUsageException(msg);
	}

	@Override
	public void rollback() throws SQLException
	{
		String msg = "Rolling back a managed connection is not allowed. Use the corresponding transaction manager instead.";
		throw new InvalidServiceUsageException(msg);
	}

	@Override
	public void close() throws SQLException
	{
		String msg = "Closing a managed connection is not allowed. Use the corresponding transaction manager instead.";
		throw new InvalidServiceUsageException(msg);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		String msg = "Changing read-only for a managed connection is not allowed. Use the corresponding transaction manager instead.";
		throw new InvalidServiceUsageException(msg);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException
	{
		String msg = "Changing the transaction level of a managed connection is not  allowed. Use the corresponding transaction manager instead.";
		throw new InvalidServiceUsageException(msg);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException
	{
		String msg = "Setting a savepoint for a managed connection is not allowed. Use the corresponding transaction manager instead.";
		throw new InvalidServiceUsageException(msg);
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException
	{
		String msg = "Setting a savepoint for a managed connection is not allowed. Use the corresponding transaction manager instead.";
		throw new InvalidServiceUsageException(msg);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException
	{
		String msg = "Rolling back a managed connection is not allowed. Use the corresponding transaction manager instead.";
		throw new InvalidServiceUsageException(msg);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		String msg = "Releasing a savepoint for a managed connection is not allowed. Use the corresponding transaction manager instead.";
		throw new InvalidServiceUsageException(msg);
	}

	/**
	 * {@inheritDoc} The maximum open time of the remote iterator (given by {@code aliveTime}) must be smaller or equal to the idle timeout of the used JDBC-connection. The remote iterator is only valid until the {@link TxManager} calls
	 * {@link #remoteIteratorDropped(RemoteIterator)} with this remote iterator (if the used JDBC-connection is shared by several users, the notification is considered as viable).
	 * 
	 * @param iterator
	 *        The iterator to keep open.
	 * @param aliveTime
	 *        The maximum time the JDBC-connection to the shared data source may remain idle.
	 */
	@Override
	public void registerRemoteIterator(RemoteIterator<?> iterator, long aliveTime)
	{
		// Adding to the set, bumping the base iterator count and registering with the data source
		// happen under one lock. This keeps them in step with remoteIteratorDropped, which undoes
		// them under the same lock.
		synchronized (registeredIterator)
		{
			// Registering the same iterator twice still bumps the base count twice, but the set
			// keeps it only once, so a single drop decrements the count only once.
			registeredIterator.add(iterator);
			super.registerIterator();

			dataSource.registerRemoteIterator(iterator, aliveTime);
		}
	}

	@Override
	public int getRemoteIteratorCount()
	{
		int size;
		synchronized (registeredIterator)
		{
			size = registeredIterator.size();
		}
		return size;
	}

	@Override
	public void remoteIteratorDropped(RemoteIterator<?> iterator)
	{
		synchronized (registeredIterator)
		{
			// Unknown or already dropped iterators are ignored, so a repeated drop neither
			// decrements twice nor finishes the transaction twice.
			if (registeredIterator.remove(iterator))
			{
				super.deregisterIterator();

				// When the last open iterator is dropped, the iterator transaction is handed back
				// to the manager for finishing. This happens while the set is still locked.
				if (registeredIterator.isEmpty())
					txManager.finishIteratorTransaction(this);
			}
		}
	}

	// ============================ methods for a managed statement ============================

	@Override
	public ManagedStatementGuard createStatement() throws SQLException
	{
		// The casts rely on the wrap* overrides above, which always produce the Managed guard
		// types.
		return (ManagedStatementGuard) super.createStatement();
	}

	@Override
	public ManagedPreparedStatementGuard prepareStatement(String sql) throws SQLException
	{
		return (ManagedPreparedStatementGuard) super.prepareStatement(sql);
	}

	@Override
	public ManagedCallableStatementGuard prepareCall(String sql) throws SQLException
	{
		return (ManagedCallableStatementGuard) super.prepareCall(sql);
	}

	@Override
	public ManagedDatabaseMetaDataGuard getMetaData() throws SQLException
	{
		return (ManagedDatabaseMetaDataGuard) super.getMetaData();
	}

	@Override
	public ManagedStatementGuard createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return (ManagedStatementGuard) super.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public ManagedPreparedStatementGuard prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return (ManagedPreparedStatementGuard) super.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public ManagedCallableStatementGuard prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return (ManagedCallableStatementGuard) super.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public ManagedStatementGuard createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return (ManagedStatementGuard) super.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public ManagedPreparedStatementGuard prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return (ManagedPreparedStatementGuard) super.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public ManagedCallableStatementGuard prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return (ManagedCallableStatementGuard) super.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public ManagedPreparedStatementGuard prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return (ManagedPreparedStatementGuard) super.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public ManagedPreparedStatementGuard prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return (ManagedPreparedStatementGuard) super.prepareStatement(sql, columnIndexes);
	}

	@Override
	public ManagedPreparedStatementGuard prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return (ManagedPreparedStatementGuard) super.prepareStatement(sql, columnNames);
	}

}
