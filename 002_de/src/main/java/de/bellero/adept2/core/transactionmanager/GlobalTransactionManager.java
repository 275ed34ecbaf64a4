package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * The service creating the {@link TxManager}s of the services working on a
 * {@link JDBCDataSource}.
 */
public interface GlobalTransactionManager extends ADEPT2Service {

	/**
	 * Creates a transaction manager keeping one transaction per session.
	 * 
	 * @param dataSource
	 *            The data source the transactions use.
	 * @return The transaction manager.
	 */
	TxManager<SessionToken> getTxManager(JDBCDataSource dataSource);
}
