package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.core.eventmanager.common.AbstractEvent;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * This is a simple implementation of a received mail event. It may be used to notify waiting activities about a mail event.
 * 
 */
public class MailEventImpl extends AbstractEvent implements MailEvent {

	/** Message which corresponds to this event. */
	protected final Message message;

	/** String representation of the set of recipients. */
	protected final String[] recipients;

	/** String representation of the set of senders. */
	protected final String[] senders;

	/** Subject of the mail event. */
	protected final String subject;

	/** Received date of this event. */
	protected final Date receivedDate;

	/** Sent date of this event. */
	protected final Date sentDate;

	/** String content of the mail event. */
	protected final String content;

	/**
	 * Constructor for mail events.
	 * 
	 * @param managerURI
	 *            IDs and URIs of the event manager raising this event.
	 * @param eventType
	 *            Type of this event.
	 * @param sourceType
	 *            Service event source type.
	 * @param sourceID
	 *            Service event source ID.
	 * @param message
	 *            Received message.
	 * @throws MessagingException
	 *             In case the content can not be determined.
	 * @throws IOException
	 *             See {@link Message#getContent()}.
	 */
	@Deprecated
	public MailEventImpl(URI[] managerURI, String eventType, String sourceType, String sourceID, Message message)
	        throws MessagingException, IOException {
		// Superseded by the constructor that takes a logger; it uses the address conversion
		// without one.
		super(managerURI, eventType, sourceType, sourceID);
		ArgChecks.notNull(message, "message");
		this.message = message;
		this.recipients = MailTools.toString(message.getAllRecipients());
		this.senders = MailTools.toString(message.getFrom());
		this.subject = message.getSubject();
		this.receivedDate = message.getReceivedDate();
		this.sentDate = message.getSentDate();

		// remember the current state of the SEEN flag
		boolean previousSeen = message.isSet(Flags.Flag.SEEN);
		Object cont = message.getContent();
		// Only plain string content is kept. Multipart or stream content leaves it null, and
		// callers must read the message itself.
		if (cont instanceof String) {
			this.content = (String) cont;
		} else {
			this.content = null;
		}
		// reset the state of the SEEN flag because message.getContent() is destroying it
		message.setFlag(Flags.Flag.SEEN, previousSeen);
	}

	/**
	 * Constructor for mail events.
	 * 
	 * @param managerURI
	 *            IDs and URIs of the event manager raising this event.
	 * @param eventType
	 *            Type of this event.
	 * @param sourceType
	 *            Service event source type.
	 * @param sourceID
	 *            Service event source ID.
	 * @param message
	 *            Received message.
	 * @param logger
	 *            Logger to use for logging in case helper methods fail.
	 * @throws MessagingException
	 *             In case the content can not be determined.
	 * @throws IOException
	 *             See {@link Message#getContent()}.
	 */
	public MailEventImpl(URI[] managerURI, String eventType, String sourceType, String sourceID, Message message, Logger logger)
	        throws MessagingException, IOException {
		// Addresses and header values are copied here so later getters do not touch the mail store
		// again.
		super(managerURI, eventType, sourceType, sourceID);
		ArgChecks.notNull(message, "message");
		this.message = message;
		this.recipients = MailTools.toString(message.getAllRecipients(), logger);
		this.senders = MailTools.toString(message.getFrom(), logger);
		this.subject = message.getSubject();
		this.receivedDate = message.getReceivedDate();
		this.sentDate = message.getSentDate();

		// remember the current state of the SEEN flag
		boolean previousSeen = message.isSet(Flags.Flag.SEEN);
		Object cont = message.getContent();
		if (cont instanceof String) {
			this.content = (String) cont;
		} else {
			this.content = null;
		}
		// reset the state of the SEEN flag because message.getContent() is destroying it
		message.setFlag(Flags.Flag.SEEN, previousSeen);
	}

	@Override
	public String[] getAllRecipients() {
		// A copy is returned so callers cannot alter the stored addresses.
		return recipients.clone();
	}

	@Override
	public String[] getSenders() {
		return senders.clone();
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public Date getReceivedDate() {
		// Dates are mutable, so a copy is handed out. A missing date stays null.
		return receivedDate == null ? null : (Date) receivedDate.clone();
	}

	@Override
	public Date getSentDate() {
		return sentDate == null ? null : (Date) sentDate.clone();
	}

	@Override
	public String getStringContent() {
		return content;
	}

	@Override
	public Message getMessage() {
		return message;
	}
}
