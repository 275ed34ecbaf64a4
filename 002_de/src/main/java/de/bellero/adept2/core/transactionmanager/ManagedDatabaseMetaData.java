package de.bellero.adept2.core.transactionmanager;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * The meta data of a {@link ManagedExtendedConnection}.
 */
public interface ManagedDatabaseMetaData extends DatabaseMetaData {

	/**
	 * Narrowed return type, so callers reach the managed connection without a cast.
	 */
	@Override
	ManagedExtendedConnection getConnection() throws SQLException;
}
