package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

/**
 * A {@link TxManager} that is able to handle one transaction per {@link SessionToken} and per instance of the using {@link ADEPT2Service}.
 */
public class SessionTokenTxManager extends AbstractTxManager<SessionToken>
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
	public SessionTokenTxManager(AbstractADEPT2Service service, JDBCDataSource dataSource, boolean cacheStatements, boolean unwrapAllowed) throws SQLException, InvocationTargetException
	{
		// Transactions are keyed by SessionToken, and the equals and hashCode overrides below
		// define when two tokens are the same key.
		super(service, dataSource, cacheStatements, unwrapAllowed, SessionToken.class);
	}

	@Override
	protected boolean equals(SessionToken o1, SessionToken o2)
	{
		// Tokens are matched by session ID alone, so different token objects for the same session
		// share one transaction. A null session ID throws a NullPointerException.
		return o1.getSessionID().equals(o2.getSessionID());
	}

	@Override
	protected int hashCode(SessionToken o)
	{
		return o.getSessionID().hashCode();
	}

}
