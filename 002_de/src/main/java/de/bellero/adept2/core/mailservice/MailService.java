/*
 * Declares the mail service interface of the core layer on top of the base mail service, offering
 * overloads of sendMail that each return an EmailResult. The overloads differ in how much the
 * caller supplies: recipients alone, copy and blind-copy lists, an explicit sender, attachments, a
 * per-call config map, or a ready Email object.
 */
package de.bellero.adept2.core.mailservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.mail.Email;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;

import java.util.List;
import java.util.Map;

/**
 * ADEPT2 mailservice interface
 *
 */
@ProxyAllow
public interface MailService extends de.bellero.adept2.base.mailservice.MailService
{

    /**
     * The simplest form takes only recipients, subject and body; sender and settings are left to
     * the implementation.
     */
    public EmailResult sendMail(SessionToken sessionToken, List<String> to, String subject, String text, boolean isHTML);

    public EmailResult sendMail(SessionToken sessionToken, List<String> to, String subject, String text, Map<String, String> config,
            boolean isHTML);

    public EmailResult sendMail(SessionToken sessionToken, List<String> to, List<String> cc, List<String> bcc, String subject,
            String text, Map<String, String> config, boolean isHTML);

    public EmailResult sendMail(SessionToken sessionToken, String from, List<String> to, List<String> cc, List<String> bcc,
            String subject, String text, boolean isHTML);

    /**
     * The fullest form, taking sender, all three recipient lists, attachments and config in one
     * call.
     */
    public EmailResult sendMail(SessionToken sessionToken, String from, List<String> to, List<String> cc, List<String> bcc,
            String subject, String text, List<SerialisableAttachment> attachments, Map<String, String> config, boolean isHTML);

    public EmailResult sendMail(SessionToken sessionToken, Email email, boolean isHTML);

    /**
     * Sends a prepared Email object using the supplied config; isHTML is given separately on every
     * overload.
     */
    public EmailResult sendMail(SessionToken sessionToken, Email mailThread, Map<String, String> config, boolean isHTML);
}
