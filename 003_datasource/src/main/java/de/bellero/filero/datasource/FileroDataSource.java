package de.bellero.filero.datasource;

import de.bellero.filero.datasource.ext.Extensible;

/**
 * A source of connections to a FILERO server. Connections must be closed after use; closing a connection returns its
 * resources to the data source.
 *
 * @see de.bellero.filero.datasource
 */
public interface FileroDataSource extends Extensible {

	/**
	 * Gets a connection for the default user of this data source.
	 *
	 * @return a new connection, never null
	 * @throws FileroException if no connection could be obtained
	 */
	FileroConnection getConnection() throws FileroException;

	/**
	 * Gets a connection that acts on behalf of the given user.
	 *
	 * @param userName the name of the FILERO user
	 * @return a new connection, never null
	 * @throws FileroException if no connection could be obtained
	 */
	FileroConnection getConnection(String userName) throws FileroException;
}
