package de.bellero.adept2.base.mailservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.mail.Email;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;

import java.util.List;
import java.util.Map;

/**
 * <p>This interface has to be implemented by all classes that want to provide the ability to send E-Mails.</p>
 * 
 * @see ADEPT2Service
 * 
 */
@ProxyAllow
public interface MailService extends ADEPT2Service
{
	/**
	 * <p>Sends the mail given by a mail text to mail addresses.</p>
	 * 
	 * @param session
	 *            the session token.
	 * @param mailAddresses
	 *            the list of the mail addresses to which the mail will be sent.
	 * @param subject
	 *            the subject of the E-Mail.
	 * @param body
	 *            the mail text.
	 * @param isHTML
	 *            the flag that indicates if the message content is HTML.
	 * 
	 * @return the result of the mail sending attempt.
	 */
	public EmailResult sendMail(SessionToken session, List<String> mailAddresses, String subject, String body, boolean isHTML);

	/**
	 * <p>Sends the mail given by a mail text with replacement attributes to mail addresses.</p>
	 * 
	 * @param session
	 *            the session token.
	 * @param mailAddresses
	 *            the list of the mail addresses to which the mail will be sent.
	 * @param subject
	 *            the subject of the E-Mail.
	 * @param body
	 *            the mail text.
	 * @param sustituationMap
	 *            map which contains substitution identifier-value mappings.
	 * @param isHTML
	 *            the flag that indicates if the message content is HTML.
	 * 
	 * @return the result of the mail sending attempt.
	 */
	public EmailResult sendMail(SessionToken session, List<String> mailAddresses, String subject, String body,
								Map<String, String> sustituationMap, boolean isHTML);
	
	/**
	 * <p>Sends the mail given by a mail text with replacement attributes to mail addresses.</p>
	 * 
	 * @param session
	 *            the session token.
	 * @param mailAddresses
	 *            the list of the mail addresses to which the mail will be sent.
	 * @param ccAddresses
	 *            the list of mail addresses in cc.
	 * @param bccAddresses
	 *            the list of mail addresses in bcc.
	 * @param subject
	 *            the subject of the E-Mail.
	 * @param body
	 *            the mail text.
	 * @param sustituationMap
	 *            map which contains substitution identifier-value mappings.
	 * @param isHTML
	 *            the flag that indicates if the message content is HTML.
	 * 
	 * @return the result of the mail sending attempt.
	 */
	public EmailResult sendMail(SessionToken session, List<String> mailAddresses, List<String> ccAddresses,
							List<String> bccAddresses, String subject, String body,
							Map<String, String> sustituationMap, boolean isHTML);
	
	/**
	 * <p>Sends an E-Mail given by a mail text, sender mail address, recipient mail addresses, and cc list.</p>
	 * 
	 * 
	 * @param session
	 *            session token needed to validate that the user who calls the method is logged in and has a valid session.
	 * @param mailSender
	 * 			  the mail address of the sender.
	 * @param mailRecipient
	 * 			  a list containing the mail addresses of the recipient.
	 * @param mailCCRecipient
	 * 			  a list containing the mail addresses of the cc recipients.
	 * @param mailBCCRecipient
	 * 			  a list containing the mail addresses of the bcc recipients.
	 * @param subject
	 *            the subject of the E-Mail.
	 * @param body
	 *            the mail text.
	 * @param isHTML
	 *            a flag indicating if the message content is in HTML format.
	 * 
	 * @return an {@link EmailResult} that contains the recipients (TO) of the successful sent mails, a boolean flag which indicates whether the email
	 * was passed on to mail server to send later. If it returns true, {@link #getEmails()} and {@link #getInvalidEmails()} returns null.
	 */
	public EmailResult sendMail(SessionToken session, String mailSender, List<String> mailRecipient, List<String> mailCCRecipient,
							List<String> mailBCCRecipient, String subject, String body, boolean isHTML);
	
	/**
	 * <p>Sends an E-Mail given by a mail text, sender mail address, recipient mail addresses, and cc list.</p>
	 * 
	 * 
	 * @param session
	 *            session token needed to validate that the user who calls the method is logged in and has a valid session.
	 * @param mailSender
	 * 			  the mail address of the sender.
	 * @param mailRecipient
	 * 			  a list containing the mail addresses of the recipient.
	 * @param mailCCRecipient
	 * 			  a list containing the mail addresses of the cc recipients.
	 * @param mailBCCRecipient
	 * 			  a list containing the mail addresses of the bcc recipients.
	 * @param subject
	 *            the subject of the E-Mail.
	 * @param body
	 *            the mail text.
	 * @param attachments
	 * 			  the attachments as a list of {@link SerialisableAttachment}.
	 * @param substitutions
	 *            map which contains substitution identifier-value mappings.
	 * @param isHTML
	 *            a flag indicating if the message content is in HTML format.
	 * 
	 * @return an {@link EmailResult} that contains the recipients (TO) of the successful sent mails, a boolean flag which indicates whether the email
	 * was passed on to mail server to send later. If it returns true, {@link #getEmails()} and {@link #getInvalidEmails()} returns null.
	 */
	public EmailResult sendMail(SessionToken session, String mailSender, List<String> mailRecipient, List<String> mailCCRecipient,
							List<String> mailBCCRecipient, String subject, String body, List<SerialisableAttachment> attachments,
							Map<String, String> substitutions, boolean isHTML);
	
	/**
	 * <p>Sends an Email that is generated by using the given mail object.</p>
	 * 
	 * @param session
	 * 			  session token needed to validate that the user who calls the method is logged in and has a valid session.
	 * @param mail
	 *           an email object that contains all necessary data like recipient, sender etc.
	 * @param isHTML
	 *            a flag indicating if the message content is in HTML format.
	 *
	 * @return an {@link EmailResult} that contains the recipients (TO) of the successful sent mails, a boolean flag which indicates whether the email
     * was passed on to mail server to send later. If it returns true, {@link #getEmails()} and {@link #getInvalidEmails()} returns null.
	 */
	public EmailResult sendMail(SessionToken session, Email mail, boolean isHTML);
	
	/**
	 * <p>Sends an Email that is generated by using the given mail object and the given attributes for replacement.</p>
	 * 
	 * @param session
	 * 			  session token needed to validate that the user who calls the method is logged in and has a valid session.
	 * @param mail
	 *            an email object that contains all necessary data like recipient, sender etc.
	 * @param substitutions
	 *            map which contains substitution identifier-value mappings.
	 * @param isHTML
	 *            a flag indicating if the message content is in HTML format.
	 *
	 * @return an {@link EmailResult} that contains the recipients (TO) of the successful sent mails, a boolean flag which indicates whether the email
     * was passed on to mail server to send later. If it returns true, {@link #getEmails()} and {@link #getInvalidEmails()} returns null.
	 */
	public EmailResult sendMail(SessionToken session, Email mail, Map<String, String> substitutions, boolean isHTML);

}
