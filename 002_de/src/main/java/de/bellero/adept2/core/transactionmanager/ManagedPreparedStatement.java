package de.bellero.adept2.core.transactionmanager;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A prepared statement of a {@link ManagedExtendedConnection}.
 */
public interface ManagedPreparedStatement extends ManagedStatement, PreparedStatement {

	/**
	 * Narrowed so remote iterators can register at the result set without a cast.
	 */
	@Override
	ManagedResultSet executeQuery() throws SQLException;
}
