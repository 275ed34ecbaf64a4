package de.bellero.adept2.model.mail;

import de.bellero.adept2.util.ArgChecks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * The data source reading the content of an attachment, for adding it to a mail message.
 */
public class SerialisableAttachmentDataSource implements DataSource
{
	private final SerialisableAttachment attachment;

	/**
	 * @param attachment
	 *            the attachment
	 */
	public SerialisableAttachmentDataSource(SerialisableAttachment attachment)
	{
		this.attachment = ArgChecks.notNull(attachment, "attachment");
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return new ByteArrayInputStream(attachment.getData());
	}

	/** An attachment is read-only. */
	@Override
	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException("The attachment '" + attachment.getName() + "' is read-only.");
	}

	@Override
	public String getContentType()
	{
		return attachment.getContentType();
	}

	@Override
	public String getName()
	{
		return attachment.getName();
	}
}
