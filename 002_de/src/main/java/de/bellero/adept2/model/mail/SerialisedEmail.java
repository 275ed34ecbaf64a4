package de.bellero.adept2.model.mail;

import java.io.Serializable;

/**
 * A sent mail message in serialised form (RFC 822) together with its main fields.
 */
public class SerialisedEmail implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String[] from;

	private final String[] to;

	private final String contentType;

	private final String subject;

	private final String content;

	private final byte[] data;

	/**
	 * @param from
	 *            the sender addresses
	 * @param to
	 *            all recipient addresses
	 * @param contentType
	 *            the content type of the message
	 * @param subject
	 *            the subject
	 * @param content
	 *            the text content (of the first part)
	 * @param data
	 *            the whole message as written by the mail API
	 */
	public SerialisedEmail(String[] from, String[] to, String contentType, String subject, String content, byte[] data)
	{
		this.from = null == from ? new String[0] : from.clone();
		this.to = null == to ? new String[0] : to.clone();
		this.contentType = contentType;
		this.subject = subject;
		this.content = content;
		this.data = null == data ? new byte[0] : data.clone();
	}

	/** @return the sender addresses */
	public String[] getFrom()
	{
		return from.clone();
	}

	/** @return all recipient addresses */
	public String[] getTo()
	{
		return to.clone();
	}

	/** @return the content type */
	public String getContentType()
	{
		return contentType;
	}

	/** @return the subject */
	public String getSubject()
	{
		return subject;
	}

	/** @return the text content */
	public String getContent()
	{
		return content;
	}

	/** @return the whole message (RFC 822) */
	public byte[] getData()
	{
		return data.clone();
	}
}
