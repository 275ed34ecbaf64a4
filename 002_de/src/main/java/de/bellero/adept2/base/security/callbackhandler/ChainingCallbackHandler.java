package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.callbacks.AppNameCallback;
import de.bellero.adept2.base.security.callbacks.UserSessionIDCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Base of the callback handlers answering a fixed set of callbacks. Callbacks a handler cannot
 * answer are passed to the next handler; without a next handler a required callback is rejected,
 * while the optional application name and user session callbacks stay unanswered.
 */
abstract class ChainingCallbackHandler implements AFCallbackHandler
{
	private static final long serialVersionUID = 1L;

	/** The handler for the callbacks this handler cannot answer, may be <code>null</code>. */
	protected final AFCallbackHandler next;

	protected ChainingCallbackHandler(AFCallbackHandler next)
	{
		this.next = next;
	}

	@Override
	public Callback[] handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
	{
		// Unanswered callbacks keep their original order for the next handler.
		List<Callback> unhandled = new ArrayList<Callback>();
		for (Callback callback : callbacks)
		{
			if (!answer(callback))
				unhandled.add(callback);
		}
		if (!unhandled.isEmpty())
		{
			if (null != next)
			{
				// The next handler answers the same callback objects, so its returned array is not
				// needed.
				next.handle(unhandled.toArray(new Callback[unhandled.size()]));
			}
			else
			{
				for (Callback callback : unhandled)
				{
					// At the end of the chain, an unanswered application name or user session ID
					// is allowed; any other callback is rejected.
					if (!(callback instanceof AppNameCallback) && !(callback instanceof UserSessionIDCallback))
						throw new UnsupportedCallbackException(callback);
				}
			}
		}
		// The given array is returned with the answers set in place, in the original order.
		return callbacks;
	}

	/**
	 * Answers the callback if this handler knows the answer.
	 * 
	 * @param callback
	 *            the callback
	 * @return <code>true</code> if the callback has been answered
	 */
	protected abstract boolean answer(Callback callback);
}
