package de.bellero.adept2.core.orgmodelmanager;

import java.util.Locale;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.DataSourceException;

/**
 * Lets an agent administer its own data: the agent is the top-level agent of the given session.
 */
public interface ClientAdministration {

	/**
	 * @param session the session of the agent
	 * @param oldPassword the current password, to authenticate the agent again
	 * @param newPassword the new password
	 * @throws AuthenticationException if the current password is wrong
	 * @throws PasswordPolicyException if the new password does not satisfy the password policy
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	void changePassword(SessionToken session, String oldPassword, String newPassword)
			throws AuthenticationException, PasswordPolicyException, DataSourceException;

	/**
	 * @param session the session of the agent
	 * @return the mail address of the agent
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	String getMailAddress(SessionToken session) throws DataSourceException;

	/**
	 * @param session the session of the agent
	 * @param mailAddress the new mail address
	 * @return the agent with its new data
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	RichAgent changeMailAddress(SessionToken session, String mailAddress) throws DataSourceException;

	/**
	 * @param session the session of the agent
	 * @return the preferred locale of the agent
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	Locale getPreferredLocale(SessionToken session) throws DataSourceException;

	/**
	 * @param session the session of the agent
	 * @param locale the new preferred locale
	 * @return the agent with its new data
	 * @throws DataSourceException if the org model cannot be accessed
	 */
	RichAgent changePreferredLocale(SessionToken session, Locale locale) throws DataSourceException;
}
