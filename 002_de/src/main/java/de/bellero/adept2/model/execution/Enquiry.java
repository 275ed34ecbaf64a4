package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Set;

/**
 * An enquiry about an activity: a question of the originator to the recipients and, once
 * replied, the reply and the replier.
 */
public interface Enquiry extends Serializable
{
	public QualifiedAgent getOriginator();

	/**
	 * A set, so each agent is a recipient at most once.
	 */
	public Set<QualifiedAgent> getRecipients();

	public String getQuestion();

	/** @return the reply, null if not yet replied */
	public String getReply();

	/** @return the agent who replied, null if not yet replied */
	public QualifiedAgent getReplier();
}
