package de.bellero.adept2.model.events;

import java.util.Date;

import javax.mail.Message;

/**
 * The event that a mail message was found in a watched mail folder.
 */
public interface MailEvent extends Event
{
	/** @return the addresses of all recipients of the mail */
	public String[] getAllRecipients();

	/** @return the addresses of the senders of the mail */
	public String[] getSenders();

	/** @return the subject of the mail */
	public String getSubject();

	/** @return the date the mail was received, may be {@code null} */
	public Date getReceivedDate();

	/** @return the date the mail was sent, may be {@code null} */
	public Date getSentDate();

	/** @return the text content of the mail */
	public String getStringContent();

	/** @return the mail message itself */
	public Message getMessage();
}
