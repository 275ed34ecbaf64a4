package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A result set of a {@link ManagedExtendedConnection}. Remote iterators reading it register at it,
 * which keeps the connection of an iterator transaction open until they are dropped.
 */
public interface ManagedResultSet extends ResultSet {

	/**
	 * Narrowed return type: releasing an iterator goes from this statement to its managed
	 * connection to drop the recursion tables.
	 */
	@Override
	ManagedStatement getStatement() throws SQLException;

	/**
	 * @see ManagedExtendedConnection#registerRemoteIterator(RemoteIterator, long)
	 */
	void registerRemoteIterator(RemoteIterator<?> iterator, long aliveTime);

	/**
	 * @see ManagedExtendedConnection#remoteIteratorDropped(RemoteIterator)
	 */
	void remoteIteratorDropped(RemoteIterator<?> iterator);
}
