package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultResultSetGuard;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.TransactionFinishedException;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A class that encapsulates a {@link ResultSet}. By default, all method calls are passed on to the encapsulated JDBC-result set. When a method is invoked, it is logged in order to control its desired use. A {@link TransactionClient} is able to retrieve the
 * actual used JDBC-result set by unwrapping it and use it at his own risk.
 */
class ManagedResultSetGuard extends DefaultResultSetGuard implements ManagedResultSet
{

	/**
	 * The constructor for the managed result set.
	 * 
	 * @param rs
	 *        the result set to encapsulate
	 * @param conn
	 *        the using managed connection
	 * @param unwrapAllowed
	 *        indicates whether the result set can be unwrapped
	 */
	ManagedResultSetGuard(ResultSet rs, ManagedExtendedConnectionGuard conn, boolean unwrapAllowed)
	{
		super(rs, conn, unwrapAllowed);
	}

	@Override
	protected ManagedExtendedConnectionGuard getExtendedConnectionGuard()
	{
		return (ManagedExtendedConnectionGuard) super.getExtendedConnectionGuard();
	}

	@Override
	public void registerRemoteIterator(RemoteIterator<?> iterator, long aliveTime)
	{
		// Iterator bookkeeping is kept on the connection rather than on the result set, so all
		// result sets of one connection share a single count.
		getExtendedConnectionGuard().registerRemoteIterator(iterator, aliveTime);
	}

	@Override
	public void remoteIteratorDropped(RemoteIterator<?> iterator)
	{
		getExtendedConnectionGuard().remoteIteratorDropped(iterator);
	}

	@Override
	protected ResultSet getResultSet()
	{
		// Like the statements, the result set checks the connection's current level on each
		// access. Rows cannot be read after the level is finished or when only a reservation is on
		// top.
		LevelData curr = getExtendedConnectionGuard().peekLevel();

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

		return super.getResultSet();
	}

	@Override
	protected ResultSet unwrapResultSet()
	{
		return super.unwrapResultSet();
	}

	@Override
	public ManagedStatementGuard getStatement() throws SQLException
	{
		// The cast assumes the owning statement was created by a managed connection guard.
		return (ManagedStatementGuard) super.getStatement();
	}

}
