package de.bellero.filero.datasource;

/**
 * Signalizes that the attemted login failed because the given credentials were invalid, or the user does not have
 * permission to authenticate with FILERO.
 */
public class FileroAuthenticationException extends FileroException {

	private static final long serialVersionUID = -2776287463140040180L;

	/**
	 * Creates a new authentication exception.
	 * 
	 * @param message the error message in English language
	 */
	public FileroAuthenticationException(String message) {
		// No status code is set for authentication failures.
		super(message);
	}

}
