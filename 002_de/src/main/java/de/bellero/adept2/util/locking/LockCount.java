package de.bellero.adept2.util.locking;

/**
 * Decides for a {@link ReentrantLock} which owners share a hold of the lock: a hold counted for one
 * owner may be entered again and released by every owner that shares it (e.g. by the same thread, or
 * by a session and its child sessions). Subclasses need a public no-argument constructor to be
 * usable with the {@link OptimisticObjectLockManager}.
 *
 * @param <O> the type of the owners
 */
public abstract class LockCount<O> {

	/**
	 * @param holder an owner that holds the lock
	 * @param requester an owner that wants to enter or release the lock
	 * @return whether the hold of <code>holder</code> counts for <code>requester</code> as well
	 */
	public abstract boolean isSharedBy(O holder, O requester);

	/**
	 * A lock count by which each owner shares its holds with equal owners only: an owner may enter
	 * its lock again.
	 *
	 * @param <O> the type of the owners
	 */
	public static class EqualOwnerLockCount<O> extends LockCount<O> {

		/**
		 * The holder must not be null. Reentry rests on the owners' equals, so owners need an
		 * equals that matches their identity as owners.
		 */
		@Override
		public boolean isSharedBy(O holder, O requester) {
			return holder.equals(requester);
		}
	}

	/**
	 * A lock count by which no hold is shared: not even the holder itself may enter its lock again.
	 *
	 * @param <O> the type of the owners
	 */
	public static class UnsharedLockCount<O> extends LockCount<O> {

		/**
		 * With this count an owner asking again waits for its own hold to be released.
		 */
		@Override
		public boolean isSharedBy(O holder, O requester) {
			return false;
		}
	}
}
