package de.bellero.filero.datasource.ext;

import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.ws.Ticket;

/**
 * Extension for checking user credentials against FILERO and for handing tickets obtained elsewhere to a data source.
 */
public interface UserAuthentication {

	/**
	 * Checks the given credentials by logging in to FILERO.
	 *
	 * @param user the user name
	 * @param password the password
	 * @throws FileroException if the login is refused or fails
	 */
	void authenticate(String user, String password) throws FileroException;

	/**
	 * Replaces the pooled tickets of the ticket's user by the given ticket.
	 *
	 * @param adminTicket the ticket to use from now on
	 */
	void updateTickets(Ticket adminTicket);
}
