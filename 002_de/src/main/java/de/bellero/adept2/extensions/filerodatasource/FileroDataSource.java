package de.bellero.adept2.extensions.filerodatasource;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroException;

/**
 * The service that connects the platform to a FILERO document server (component type
 * {@link de.bellero.adept2.extensions.ComponentTypes#COMPONENT_TYPE_FILERO_DATA_SOURCE}).
 */
public interface FileroDataSource extends ADEPT2Service {

	/**
	 * @return a connection as the configured (default) user; it must be closed after use
	 * @throws FileroException if no connection can be made
	 */
	FileroConnection getConnection() throws FileroException;

	/**
	 * Checks the credentials of a FILERO user by logging in.
	 *
	 * @param user the user name
	 * @param password the password
	 * @return whether FILERO accepts the credentials
	 * @throws FileroException if the login fails for another reason than refused credentials
	 */
	boolean authenticate(String user, String password) throws FileroException;
}
