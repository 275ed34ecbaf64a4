package de.bellero.adept2.model.mail;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

/**
 * An attachment of a mail with its content. An attachment with an inline name is embedded into an HTML mail: the
 * occurrences of the inline name in the HTML text are replaced by the reference to the embedded content (e.g.
 * <code>&lt;img src="logo"&gt;</code> with the inline name <code>logo</code>).
 */
public class SerialisableAttachment implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;

	private final String description;

	private final String contentType;

	private final byte[] data;

	private final String inlineName;

	/**
	 * Creates an attachment.
	 *
	 * @param name
	 *            the file name of the attachment
	 * @param description
	 *            the description, may be {@code null}
	 * @param contentType
	 *            the MIME type, {@code null} for <code>application/octet-stream</code>
	 * @param data
	 *            the content
	 */
	public SerialisableAttachment(String name, String description, String contentType, byte[] data)
	{
		this(name, description, contentType, data, null);
	}

	/**
	 * Creates an attachment that may be embedded.
	 *
	 * @param name
	 *            the file name of the attachment
	 * @param description
	 *            the description, may be {@code null}
	 * @param contentType
	 *            the MIME type, {@code null} for <code>application/octet-stream</code>
	 * @param data
	 *            the content
	 * @param inlineName
	 *            the name by which an HTML text refers to the embedded attachment, {@code null} for a plain attachment
	 */
	public SerialisableAttachment(String name, String description, String contentType, byte[] data, String inlineName)
	{
		this.name = ArgChecks.notNull(name, "name");
		this.description = description;
		this.contentType = null == contentType ? "application/octet-stream" : contentType;
		this.data = ArgChecks.notNull(data, "data").clone();
		this.inlineName = inlineName;
	}

	/** @return the file name */
	public String getName()
	{
		return name;
	}

	/** @return the description, may be {@code null} */
	public String getDescription()
	{
		return description;
	}

	/** @return the MIME type */
	public String getContentType()
	{
		return contentType;
	}

	/** @return the content */
	public byte[] getData()
	{
		return data.clone();
	}

	/** @return the name by which an HTML text refers to the embedded attachment, {@code null} if not embedded */
	public String getInlineName()
	{
		return inlineName;
	}

	@Override
	public String toString()
	{
		return String.format("%s (%s, %,d bytes)", name, contentType, data.length);
	}
}
