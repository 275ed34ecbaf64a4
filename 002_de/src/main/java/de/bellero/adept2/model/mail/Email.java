package de.bellero.adept2.model.mail;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A mail to be sent, assembled with chained calls, e.g.
 * <code>new Email().from("me@example.com").to("you@example.com").subject("Hi").text("Hello")</code>. Addresses may be
 * written as <code>address</code> or <code>Name &lt;address&gt;</code>. Attachments with an inline name are the
 * embedded images of an HTML mail.
 */
public class Email implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The priority of a mail (header <code>X-Priority</code>).
	 */
	public static enum Priority
	{
		HIGHEST(1), HIGH(2), NORMAL(3), LOW(4), LOWEST(5);

		private final int value;

		private Priority(int value)
		{
			this.value = value;
		}

		/** @return the value of the header */
		public int value()
		{
			return value;
		}
	}

	private EmailAddress from;

	private EmailAddress bounceTo;

	private final List<EmailAddress> to = new ArrayList<>();

	private final List<EmailAddress> cc = new ArrayList<>();

	private final List<EmailAddress> bcc = new ArrayList<>();

	private String subject = "";

	private String text = "";

	private boolean html = false;

	private Priority priority;

	private final Map<String, String> headers = new LinkedHashMap<>();

	private final List<SerialisableAttachment> attachments = new ArrayList<>();

	/** Creates an empty mail. */
	public Email()
	{
	}

	/** Sets the sender. */
	public Email from(String address)
	{
		this.from = EmailAddress.parse(address);
		return this;
	}

	/** Sets the address bounces are sent to. */
	public Email bounceTo(String address)
	{
		this.bounceTo = EmailAddress.parse(address);
		return this;
	}

	/** Adds a recipient. */
	public Email to(String address)
	{
		to.add(EmailAddress.parse(address));
		return this;
	}

	/** Adds a recipient of a copy. */
	public Email cc(String address)
	{
		cc.add(EmailAddress.parse(address));
		return this;
	}

	/** Adds a recipient of a blind copy. */
	public Email bcc(String address)
	{
		bcc.add(EmailAddress.parse(address));
		return this;
	}

	/** Removes all recipients. */
	public Email clearTo()
	{
		to.clear();
		return this;
	}

	/** Removes all recipients of copies. */
	public Email clearCc()
	{
		cc.clear();
		return this;
	}

	/** Removes all recipients of blind copies. */
	public Email clearBcc()
	{
		bcc.clear();
		return this;
	}

	/** Sets the subject. */
	public Email subject(String subject)
	{
		this.subject = null == subject ? "" : subject;
		return this;
	}

	/** Sets a plain text body. */
	public Email text(String text)
	{
		this.text = null == text ? "" : text;
		this.html = false;
		return this;
	}

	/** Sets an HTML body. */
	public Email html(String html)
	{
		this.text = null == html ? "" : html;
		this.html = true;
		return this;
	}

	/** Sets the priority. */
	public Email priority(Priority priority)
	{
		this.priority = priority;
		return this;
	}

	/** Adds a header. */
	public Email header(String name, String value)
	{
		headers.put(ArgChecks.notNull(name, "name"), ArgChecks.notNull(value, "value"));
		return this;
	}

	/** Adds an attachment (an embedded image if it has an inline name). */
	public Email attachment(SerialisableAttachment attachment)
	{
		attachments.add(ArgChecks.notNull(attachment, "attachment"));
		return this;
	}

	/** @return the sender, {@code null} if not set */
	public EmailAddress getFrom()
	{
		return from;
	}

	/** @return the bounce address, {@code null} if not set */
	public EmailAddress getBounceTo()
	{
		return bounceTo;
	}

	/** @return the recipients */
	public List<EmailAddress> getTo()
	{
		return Collections.unmodifiableList(new ArrayList<>(to));
	}

	/** @return the recipients of copies */
	public List<EmailAddress> getCc()
	{
		return Collections.unmodifiableList(new ArrayList<>(cc));
	}

	/** @return the recipients of blind copies */
	public List<EmailAddress> getBcc()
	{
		return Collections.unmodifiableList(new ArrayList<>(bcc));
	}

	/** @return the subject */
	public String getSubject()
	{
		return subject;
	}

	/** @return the body */
	public String getText()
	{
		return text;
	}

	/** @return whether the body is HTML */
	public boolean isHtml()
	{
		return html;
	}

	/** @return the priority, {@code null} if not set */
	public Priority getPriority()
	{
		return priority;
	}

	/** @return the additional headers */
	public Map<String, String> getHeaders()
	{
		return Collections.unmodifiableMap(new LinkedHashMap<>(headers));
	}

	/** @return the attachments without inline name */
	public List<SerialisableAttachment> getAttachments()
	{
		List<SerialisableAttachment> ret = new ArrayList<>();
		for (SerialisableAttachment att : attachments)
			if (null == att.getInlineName())
				ret.add(att);
		return ret;
	}

	/** @return the attachments with inline name (embedded images) */
	public List<SerialisableAttachment> getImages()
	{
		List<SerialisableAttachment> ret = new ArrayList<>();
		for (SerialisableAttachment att : attachments)
			if (null != att.getInlineName())
				ret.add(att);
		return ret;
	}

	@Override
	public String toString()
	{
		return String.format("Email[from %s to %s, subject '%s']", from, to, subject);
	}
}
