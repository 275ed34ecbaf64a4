package de.bellero.adept2.model.common;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;

/**
 * A branch of the activity repository, in which entities are developed based on a revision.
 */
public class Branch implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the number of the branch */
	private final long branch;

	/** the revision the branch is based on */
	private final Revision baseRevision;

	/** when the branch was created */
	private final long creationTime;

	/** the comment of the branch */
	private final String comment;

	/**
	 * @param branch the number of the branch
	 * @param baseRevision the revision the branch is based on
	 * @param creationTime when the branch was created
	 * @param creationAgent the agent who created the branch (read by no caller, not kept)
	 * @param modificationTime when the branch was last modified (read by no caller, not kept)
	 * @param modificationAgent the agent who last modified the branch (read by no caller, not kept)
	 * @param comment the comment of the branch
	 */
	public Branch(long branch, Revision baseRevision, long creationTime, QualifiedAgent creationAgent, long modificationTime,
			QualifiedAgent modificationAgent, String comment) {
		// creationAgent, modificationTime and modificationAgent are accepted but dropped, so they
		// are neither readable nor serialized.
		this.branch = branch;
		this.baseRevision = baseRevision;
		this.creationTime = creationTime;
		this.comment = comment;
	}

	/**
	 * @return the number of the branch
	 */
	public long getBranch() {
		return branch;
	}

	/**
	 * @return the revision the branch is based on
	 */
	public Revision getBaseRevision() {
		return baseRevision;
	}

	/**
	 * @return when the branch was created
	 */
	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * @return the comment of the branch
	 */
	public String getComment() {
		return comment;
	}

	@Override
	public String toString() {
		// A null base revision prints as "null" instead of failing.
		return "Branch " + branch + " (based on " + (null == baseRevision ? null : baseRevision.getRevision()) + "): " + comment;
	}
}
