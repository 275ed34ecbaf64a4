package de.bellero.adept2.base.security.callbacks;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Asks for the name of the application the agent logs on to.
 */
public class AppNameCallback implements Callback, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setName is called; setName also accepts null, which makes the name absent
	 * again.
	 */
	private String name;

	/**
	 * @return the name of the application or <code>null</code> if not given
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name
	 *            the name of the application
	 */
	public void setName(String name)
	{
		this.name = name;
	}
}
