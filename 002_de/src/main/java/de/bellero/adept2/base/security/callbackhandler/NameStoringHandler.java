package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Passes the callbacks to another handler and remembers the name of the agent it answers.
 */
public class NameStoringHandler implements AFCallbackHandler
{
	private static final long serialVersionUID = 1L;

	private final AFCallbackHandler	delegate;
	/**
	 * Volatile, so getName sees the latest name even from another thread than the one handling the
	 * callbacks.
	 */
	private volatile String			name;

	/**
	 * @param delegate
	 *            the handler answering the callbacks
	 */
	public NameStoringHandler(AFCallbackHandler delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public Callback[] handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
	{
		// Names are read from the callbacks the delegate returns, not from the array passed in.
		Callback[] ret = delegate.handle(callbacks);
		for (Callback callback : ret)
		{
			// A null name never overwrites an earlier one, and with several name callbacks the
			// last non-null one wins.
			if (callback instanceof NameCallback && null != ((NameCallback) callback).getName())
				this.name = ((NameCallback) callback).getName();
		}
		return ret;
	}

	/**
	 * @return the name of the agent answered last or <code>null</code>
	 */
	public String getName()
	{
		return name;
	}
}
