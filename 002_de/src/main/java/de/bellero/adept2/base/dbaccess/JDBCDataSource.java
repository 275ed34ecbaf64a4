package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.model.common.collection.RemoteIterator;

import java.sql.SQLException;

/**
 * The service handing out the {@link ExtendedConnection}s to a database.
 */
public interface JDBCDataSource extends ADEPT2Service {

	/**
	 * Returns a new connection. A read-only connection uses auto commit; a writable connection
	 * does not.
	 * 
	 * @param readOnly
	 *            Whether the connection is read-only.
	 * @return The connection, to be closed by the caller.
	 * @throws SQLException
	 *             If no connection can be established.
	 */
	ExtendedConnection getConnection(boolean readOnly) throws SQLException;

	/**
	 * Returns a new connection with a transaction isolation level.
	 * 
	 * @param readOnly
	 *            Whether the connection is read-only.
	 * @param isolation
	 *            The isolation level (see {@link java.sql.Connection}).
	 * @return The connection, to be closed by the caller.
	 * @throws SQLException
	 *             If no connection can be established.
	 */
	ExtendedConnection getConnection(boolean readOnly, int isolation) throws SQLException;

	/**
	 * Returns a new read-only connection for the result sets of remote iterators.
	 * 
	 * @return The connection, to be closed by the caller.
	 * @throws SQLException
	 *             If no connection can be established.
	 */
	ExtendedConnection getIteratorConnection() throws SQLException;

	/**
	 * Registers a remote iterator that is dropped once it has not been used for its alive time.
	 * 
	 * @param iterator
	 *            The iterator.
	 * @param aliveTime
	 *            The time in milliseconds after which an unused iterator is dropped.
	 */
	void registerRemoteIterator(RemoteIterator<?> iterator, long aliveTime);
}
