package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;

/**
 * Answers the question for the name of the agent.
 */
public class NameHandler extends ChainingCallbackHandler
{
	private static final long serialVersionUID = 1L;

	private final String name;

	/**
	 * @param name
	 *            the name of the agent
	 */
	public NameHandler(String name)
	{
		// Without a next handler, a callback other than the name, application name or user session
		// ID is rejected.
		this(name, null);
	}

	/**
	 * @param name
	 *            the name of the agent
	 * @param next
	 *            answers the other callbacks, may be <code>null</code>
	 */
	public NameHandler(String name, AFCallbackHandler next)
	{
		super(next);
		this.name = name;
	}

	@Override
	protected boolean answer(Callback callback)
	{
		// A null name leaves the name callback to the next handler.
		if (callback instanceof NameCallback && null != name)
		{
			((NameCallback) callback).setName(name);
			return true;
		}
		return false;
	}
}
