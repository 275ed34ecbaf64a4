package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultStatementGuard;
import de.bellero.adept2.core.transactionmanager.ManagedStatement;
import de.bellero.adept2.core.transactionmanager.TransactionFinishedException;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A class that encapsulates a {@link Statement}. By default, all method calls are passed on to the encapsulated JDBC-statement. When a method is invoked, it is logged in order to control its desired use. A {@link TransactionClient} is able to retrieve the
 * actual used JDBC-statement by unwrapping it and use it at his own risk.
 */
public class ManagedStatementGuard extends DefaultStatementGuard implements ManagedStatement
{

	/**
	 * Creates the statement using logging.
	 * 
	 * @param stmt
	 *        the statement to encapsulate
	 * @param conn
	 *        the using connection
	 * @param unwrapAllowed
	 *        indicates whether the statement can be unwrapped
	 */
	ManagedStatementGuard(Statement stmt, ManagedExtendedConnectionGuard conn, boolean unwrapAllowed)
	{
		super(stmt, conn, unwrapAllowed);
	}

	@Override
	protected ManagedExtendedConnectionGuard getExtendedConnectionGuard()
	{
		return (ManagedExtendedConnectionGuard) super.getExtendedConnectionGuard();
	}

	@Override
	protected Statement getStatement()
	{
		// Each access is checked against the current top of the connection's level stack, not the
		// level the statement was created on.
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

		return super.getStatement();
	}

	@Override
	protected Statement unwrapStatement()
	{
		return super.unwrapStatement();
	}

	@Override
	public void close() throws SQLException
	{
		// Closing goes through the connection guard, which handles the statement, so caching there
		// can apply. The statement is not closed directly.
		getExtendedConnectionGuard().closeStatement(this);
	}

	@Override
	public ManagedResultSetGuard executeQuery(String sql) throws SQLException
	{
		// The cast holds only because the managed connection wraps every result set as
		// ManagedResultSetGuard.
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

}
