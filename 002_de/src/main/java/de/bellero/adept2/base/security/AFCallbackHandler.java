package de.bellero.adept2.base.security;

import java.io.IOException;
import java.io.Serializable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the questions (callbacks) of an authentication method. Unlike a JAAS callback handler it
 * returns the handled callbacks, so it can also be used remotely.
 */
public interface AFCallbackHandler extends Serializable
{
	/**
	 * @param callbacks
	 *            the questions
	 * @return the answered callbacks, in the same order
	 * @throws IOException
	 *             if the answers cannot be retrieved
	 * @throws UnsupportedCallbackException
	 *             if a required callback is not supported
	 */
	public Callback[] handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException;
}
