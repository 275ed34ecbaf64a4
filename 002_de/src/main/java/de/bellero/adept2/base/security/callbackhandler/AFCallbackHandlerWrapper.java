package de.bellero.adept2.base.security.callbackhandler;

import de.bellero.adept2.base.security.AFCallbackHandler;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Presents an {@link AFCallbackHandler} as JAAS {@link CallbackHandler}. The wrapped handler
 * answers the callbacks passed by JAAS in place.
 */
public class AFCallbackHandlerWrapper implements CallbackHandler
{
	private final AFCallbackHandler handler;

	/**
	 * @param handler
	 *            the wrapped handler, may be <code>null</code> if no callback can be answered
	 */
	public AFCallbackHandlerWrapper(AFCallbackHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
	{
		if (null == handler)
		{
			// Without a handler nothing can be answered, so the first callback is rejected; an
			// empty array passes.
			if (callbacks.length > 0)
				throw new UnsupportedCallbackException(callbacks[0]);
			return;
		}
		// The returned array is ignored. Answers must be set on the callbacks passed in, because
		// JAAS reads them there.
		handler.handle(callbacks);
	}
}
