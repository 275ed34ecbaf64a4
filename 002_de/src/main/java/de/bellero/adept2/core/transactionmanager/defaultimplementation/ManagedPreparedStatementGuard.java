package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultPreparedStatementGuard;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.TransactionFinishedException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A class that encapsulates a {@link PreparedStatement}. By default, all method calls are passed on to the encapsulated JDBC-statement. When a method is invoked, it is logged in order to control its desired use. A {@link TransactionClient} is able to
 * retrieve the actual used JDBC-statement by unwrapping it and use it at his own risk.
 */
class ManagedPreparedStatementGuard extends DefaultPreparedStatementGuard implements ManagedPreparedStatement
{

	/**
	 * Creates the statement using logging.
	 * 
	 * @param stmt
	 *        the prepared statement to encapsulate
	 * @param conn
	 *        the using connection
	 * @param unwrapAllowed
	 *        indicates whether the prepared statement can be unwrapped
	 */
	ManagedPreparedStatementGuard(PreparedStatement stmt, ManagedExtendedConnectionGuard conn, boolean unwrapAllowed)
	{
		// The connection passed here must be the managed guard, because the
		// getExtendedConnectionGuard cast depends on it.
		super(stmt, conn, unwrapAllowed);
	}

	@Override
	protected ManagedExtendedConnectionGuard getExtendedConnectionGuard()
	{
		return (ManagedExtendedConnectionGuard) super.getExtendedConnectionGuard();
	}

	@Override
	protected PreparedStatement getStatement()
	{
		// The level is taken from the connection at call time rather than at creation time, so a
		// statement prepared in one transaction is rejected once the current level is a
		// reservation or finished.
		LevelData curr = getExtendedConnectionGuard().peekLevel();

		// The reservation check comes first, because a reservation level has no transaction to be
		// finished.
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

		return super.getStatement();
	}

	@Override
	protected PreparedStatement unwrapStatement()
	{
		return super.unwrapStatement();
	}

	@Override
	public ManagedResultSetGuard executeQuery(String sql) throws SQLException
	{
		// The cast holds because result sets are wrapped by the managed connection guard as
		// ManagedResultSetGuard, or are null.
		return (ManagedResultSetGuard) super.executeQuery(sql);
	}

	@Override
	public ManagedResultSetGuard getResultSet() throws SQLException
	{
		return (ManagedResultSetGuard) super.getResultSet();
	}

	@Override
	public ManagedExtendedConnectionGuard getConnection() throws SQLException
	{
		return (ManagedExtendedConnectionGuard) super.getConnection();
	}

	@Override
	public ManagedResultSetGuard getGeneratedKeys() throws SQLException
	{
		return (ManagedResultSetGuard) super.getGeneratedKeys();
	}

	@Override
	public ManagedResultSetGuard executeQuery() throws SQLException
	{
		return (ManagedResultSetGuard) super.executeQuery();
	}

}
