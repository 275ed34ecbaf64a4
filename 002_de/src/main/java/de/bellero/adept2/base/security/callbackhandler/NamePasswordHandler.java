package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**
 * Answers the questions for the name and the password of the agent.
 */
public class NamePasswordHandler extends ChainingCallbackHandler
{
	/**
	 * The serial version is fixed, so changing the fields of this class breaks stored or
	 * transmitted handlers written before the change.
	 */
	private static final long serialVersionUID = 1L;

	private final String	name;
	private final String	password;

	/**
	 * @param name
	 *            the name of the agent
	 * @param password
	 *            the password
	 */
	public NamePasswordHandler(String name, String password)
	{
		this(name, password, null);
	}

	/**
	 * @param name
	 *            the name of the agent
	 * @param password
	 *            the password
	 * @param next
	 *            answers the other callbacks, may be <code>null</code>
	 */
	public NamePasswordHandler(String name, String password, AFCallbackHandler next)
	{
		super(next);
		this.name = name;
		this.password = password;
	}

	/**
	 * Returns false for every other callback and whenever the matching value is null, so a null
	 * name or password leaves that callback unanswered by this handler.
	 */
	@Override
	protected boolean answer(Callback callback)
	{
		if (callback instanceof NameCallback && null != name)
		{
			((NameCallback) callback).setName(name);
			return true;
		}
		if (callback instanceof PasswordCallback && null != password)
		{
			((PasswordCallback) callback).setPassword(password.toCharArray());
			return true;
		}
		return false;
	}
}
