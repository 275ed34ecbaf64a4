/*
 * Holds one question from an originating agent to a set of recipient agents, with an optional
 * reply and the agent who gave it. All five values are set once in the constructor and never
 * changed afterwards. The recipient set is copied in and handed out read-only. Equality covers all
 * five values and accepts any Enquiry implementation, while the hash uses only the originator and
 * the question.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.execution.Enquiry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Default implementation of {@link Enquiry}.
 */
public class DefaultEnquiry implements Enquiry
{
	private static final long serialVersionUID = 1L;

	private final QualifiedAgent originator;
	private final HashSet<QualifiedAgent> recipients;
	private final String question;
	private final String reply;
	private final QualifiedAgent replier;

	/**
	 * @param originator the agent who asks
	 * @param recipients the agents asked (copied)
	 * @param question the question
	 * @param reply the reply, null if not yet replied
	 * @param replier the agent who replied, null if not yet replied
	 */
	public DefaultEnquiry(QualifiedAgent originator, Set<QualifiedAgent> recipients, String question, String reply,
			QualifiedAgent replier)
	{
		this.originator = originator;
		// A null recipient set becomes an empty one, so getRecipients and equals never see null.
		this.recipients = null == recipients ? new HashSet<>() : new HashSet<>(recipients);
		this.question = question;
		this.reply = reply;
		this.replier = replier;
	}

	@Override
	public QualifiedAgent getOriginator()
	{
		return originator;
	}

	@Override
	public Set<QualifiedAgent> getRecipients()
	{
		return Collections.unmodifiableSet(recipients);
	}

	@Override
	public String getQuestion()
	{
		return question;
	}

	@Override
	public String getReply()
	{
		return reply;
	}

	@Override
	public QualifiedAgent getReplier()
	{
		return replier;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof Enquiry))
		{
			return false;
		}
		Enquiry o = (Enquiry) obj;
		// Recipients are compared as sets with whatever the other implementation returns, so their
		// order does not matter.
		return Objects.equals(originator, o.getOriginator()) && Objects.equals(recipients, o.getRecipients())
				&& Objects.equals(question, o.getQuestion()) && Objects.equals(reply, o.getReply())
				&& Objects.equals(replier, o.getReplier());
	}

	@Override
	public int hashCode()
	{
		// Both hashed values take part in equals, so equal enquiries always hash equally; adding a
		// reply does not change the hash.
		return Objects.hash(originator, question);
	}

	@Override
	public String toString()
	{
		// The reply part is added only when a replier is set, whatever the reply itself holds.
		return "Enquiry[" + originator + " -> " + recipients + ": " + question + (null == replier ? "" : " / " + replier + ": " + reply) + "]";
	}
}
