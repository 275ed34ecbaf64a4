package de.bellero.adept2.core.worklistmanager.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.LockException;

/**
 * Exception to be thrown if an improper or illegal (concurrent) access to a locked object is made.
 */
public class IllegalLockStateException extends LockException
{
	/**
	 * Fixed so serialized instances stay compatible across builds as long as the field layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = 8893860889695782720L;
	private final SessionToken accessingSession;

	/**
	 * Creates a new IllegalLockStateExcecpion for resource and the session requesting access.
	 * @param accessingSession session requesting access
	 * @param resource the resource that is affected
	 * @param reason the type of the lock
	 */
	public IllegalLockStateException(SessionToken accessingSession, Object resource, String reason)
	{
		// The resource and reason are held by the LockException base class; only the requesting
		// session is added here.
		super(resource, reason);
		this.accessingSession = accessingSession;
	}
	
	/**
	 * The session requesting access.
	 * @return the accessingSession
	 */
	public SessionToken getAccessingSession()
	{
		return accessingSession;
	}
}
