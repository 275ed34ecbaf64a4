package de.bellero.adept2.base.security;

/**
 * Names of authentication methods of the global security manager that need a further explanation
 * than their plain name.
 */
public final class GlobalAuthMethod
{
	/** JAAS authentication with a UTF-8 encoded password as authentication data. */
	public static final String	JAAS_UTF8_PASSWORD	= "JAAS_UTF-8_PASSWORD";
	/** JAAS authentication with a serialised {@link javax.security.auth.Subject} as authentication data. */
	public static final String	JAAS_SUBJECT		= "JAAS_SUBJECT";

	/**
	 * Holds only constants; the private constructor prevents instances.
	 */
	private GlobalAuthMethod()
	{
	}
}
