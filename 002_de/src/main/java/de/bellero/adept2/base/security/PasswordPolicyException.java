package de.bellero.adept2.base.security;

/**
 * Signals that a new password does not fulfil the password policy.
 */
public class PasswordPolicyException extends Exception
{
	/**
	 * Fixed serial version; change it only when the serialised form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            describes the violated rule
	 */
	public PasswordPolicyException(String message)
	{
		super(message);
	}
}
