package de.bellero.adept2.model.common;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;

/**
 * A revision of the activity repository: the state after a branch has been released.
 */
public class Revision implements Serializable {

	/**
	 * Stored or transmitted instances deserialize only while this value matches, so keep it when
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** the number of the revision */
	private final long revision;

	/** when the revision was created */
	private final long timestamp;

	/** the agent who created the revision */
	private final QualifiedAgent agent;

	/** the comment of the revision */
	private final String comment;

	/**
	 * @param revision the number of the revision
	 * @param timestamp when the revision was created
	 * @param agent the agent who created the revision
	 * @param comment the comment of the revision
	 */
	public Revision(long revision, long timestamp, QualifiedAgent agent, String comment) {
		// No checks here: agent and comment may be null, and timestamp is taken as given.
		this.revision = revision;
		this.timestamp = timestamp;
		this.agent = agent;
		this.comment = comment;
	}

	/**
	 * @return the number of the revision
	 */
	public long getRevision() {
		return revision;
	}

	/**
	 * @return when the revision was created
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the agent who created the revision
	 */
	public QualifiedAgent getAgent() {
		return agent;
	}

	/**
	 * @return the comment of the revision
	 */
	public String getComment() {
		return comment;
	}

	@Override
	public String toString() {
		// Example: revision 7, timestamp 1000 and comment "fix" give "Revision 7 (1000, <agent>):
		// fix", with the agent's own toString in the middle.
		return "Revision " + revision + " (" + timestamp + ", " + agent + "): " + comment;
	}
}
