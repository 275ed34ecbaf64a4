package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.callbacks.AppNameCallback;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;

/**
 * Answers the questions for the name of the agent and the name of the application.
 */
public class NameAppNameHandler extends ChainingCallbackHandler
{
	private static final long serialVersionUID = 1L;

	private final String	name;
	private final String	appName;

	/**
	 * @param name
	 *            the name of the agent
	 * @param appName
	 *            the name of the application
	 */
	public NameAppNameHandler(String name, String appName)
	{
		// Ends the chain: an unanswered callback is rejected unless it asks for the user session
		// ID.
		super(null);
		this.name = name;
		this.appName = appName;
	}

	@Override
	protected boolean answer(Callback callback)
	{
		// With a null name the name callback stays unanswered and is rejected, because there is no
		// next handler.
		if (callback instanceof NameCallback && null != name)
		{
			((NameCallback) callback).setName(name);
			return true;
		}
		// The application name is set even when it is null.
		if (callback instanceof AppNameCallback)
		{
			((AppNameCallback) callback).setName(appName);
			return true;
		}
		return false;
	}
}
