package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;

/**
 * Answers the question for the password of the agent.
 */
public class PasswordHandler extends ChainingCallbackHandler
{
	private static final long serialVersionUID = 1L;

	private final String password;

	/**
	 * @param password
	 *            the password
	 */
	public PasswordHandler(String password)
	{
		this(password, null);
	}

	/**
	 * @param password
	 *            the password
	 * @param next
	 *            answers the other callbacks, may be <code>null</code>
	 */
	public PasswordHandler(String password, AFCallbackHandler next)
	{
		super(next);
		this.password = password;
	}

	/**
	 * Callbacks other than the password question, and every callback when the password is null,
	 * return false and stay unanswered by this handler.
	 */
	@Override
	protected boolean answer(Callback callback)
	{
		if (callback instanceof PasswordCallback && null != password)
		{
			((PasswordCallback) callback).setPassword(password.toCharArray());
			return true;
		}
		return false;
	}
}
