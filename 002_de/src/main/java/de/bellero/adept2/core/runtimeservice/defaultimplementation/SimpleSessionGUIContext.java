package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

import java.io.Serializable;

/**
 * The GUI context of an activity executed by a client of the runtime service: the client shows the
 * user interface itself, so the context only holds the session context the client got for the
 * activity. It is released (closed) when the activity terminated.
 */
public class SimpleSessionGUIContext implements GUIContext, Serializable
{
	private static final long serialVersionUID = 1L;

	/** The session context of the activity, <code>null</code> once the context is closed. */
	private volatile SimpleSessionContext sessionContext;

	/** The ID of the execution session. */
	private final String sessionID;

	/**
	 * @param sessionContext
	 *            the session context of the activity
	 */
	public SimpleSessionGUIContext(SimpleSessionContext sessionContext)
	{
		this.sessionContext = sessionContext;
		// The ID is kept separately so it stays readable after close clears the context. A null
		// context gives a null ID.
		this.sessionID = (null == sessionContext) ? null : sessionContext.getSessionID();
	}

	/**
	 * @return the session context of the activity, <code>null</code> if the context is closed
	 */
	public SimpleSessionContext getSimpleSessionContext()
	{
		return sessionContext;
	}

	/**
	 * @return the ID of the execution session
	 */
	public String getSessionID()
	{
		return sessionID;
	}

	/**
	 * @return whether the context is closed
	 */
	public boolean isClosed()
	{
		// Closed and "context is null" are the same condition.
		return null == sessionContext;
	}

	@Override
	public void close()
	{
		// Only drops the reference. Closing again changes nothing.
		sessionContext = null;
	}

	@Override
	public String toString()
	{
		return "SimpleSessionGUIContext[" + sessionID + (isClosed() ? ", closed" : "") + "]";
	}
}
