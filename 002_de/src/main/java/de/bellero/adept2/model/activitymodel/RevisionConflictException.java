package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.Revision;

/**
 * Thrown when a branch of the activity repository cannot be released since its base revision is
 * outdated and the branch cannot be updated to the latest revision without conflicts.
 */
public class RevisionConflictException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param baseRevision the base revision of the branch
	 * @param latestRevision the latest revision
	 */
	public RevisionConflictException(Revision baseRevision, Revision latestRevision) {
		// Each revision is checked for null so that a missing one shows as "null" in the message
		// instead of throwing from the constructor.
		super(String.format("The branch is based on revision %s, but the latest revision is %s.",
				(null == baseRevision) ? null : baseRevision.getRevision(), (null == latestRevision) ? null : latestRevision.getRevision()));
	}
}
