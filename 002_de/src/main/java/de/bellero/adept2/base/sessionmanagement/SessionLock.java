package de.bellero.adept2.base.sessionmanagement;

import de.bellero.adept2.util.locking.LockCount;
import de.bellero.adept2.util.locking.LockNotification;
import de.bellero.adept2.util.locking.ReentrantLock;

import java.util.logging.Logger;

/**
 * A reentrant lock owned by sessions. Which sessions share a hold is decided by the lock count:
 * the sessions of the same call chain ({@link SessionIdLockCount}), the child sessions of the
 * holding session ({@link UpwardSubtreeLockCount}) or its parent sessions
 * ({@link DownwardSubtreeLockCount}).
 */
public class SessionLock extends ReentrantLock<SessionToken>
{
	/**
	 * Shares a hold among the sessions of one call chain, i.e. the sessions with the same session ID.
	 */
	public static class SessionIdLockCount extends LockCount<SessionToken>
	{
		@Override
		public boolean isSharedBy(SessionToken holder, SessionToken requester)
		{
			return holder.getSessionID().equals(requester.getSessionID());
		}
	}

	/**
	 * Shares a hold with the holding session and its descendants: a requester may enter if the holder is found
	 * upwards in the requester's chain of parent sessions.
	 */
	public static class UpwardSubtreeLockCount extends LockCount<SessionToken>
	{
		@Override
		public boolean isSharedBy(SessionToken holder, SessionToken requester)
		{
			return requester.isInSubtreeOf(holder);
		}
	}

	/**
	 * Shares a hold with the holding session and its ancestors: a requester may enter if it is found upwards in the
	 * holder's chain of parent sessions.
	 */
	public static class DownwardSubtreeLockCount extends LockCount<SessionToken>
	{
		@Override
		public boolean isSharedBy(SessionToken holder, SessionToken requester)
		{
			return holder.isInSubtreeOf(requester);
		}
	}

	/**
	 * @param lockCount
	 *            decides which sessions share a hold
	 * @param notification
	 *            is told about locking and unlocking, may be <code>null</code>
	 * @param logger
	 *            the logger
	 */
	public SessionLock(LockCount<SessionToken> lockCount, LockNotification<SessionToken> notification, Logger logger)
	{
		super(lockCount, notification, logger);
	}
}
