/*
 * Sends email over SMTP with Apache Commons Email, using settings read once from the service
 * configuration, and reports each outcome as an EmailResult. Every public sendMail overload checks
 * its arguments and then goes through internalSendMail. That method builds an Email model, applies
 * any configured redirect, chooses a SimpleEmail, MultiPartEmail or HtmlEmail, fills in content,
 * addresses and headers, tunes the JavaMail session, sends, and turns the sent MIME message into a
 * SerialisedEmail. When a send fails for a temporary network reason, the mail is rescheduled on a
 * one-thread executor that init creates and shutdown stops. Each later attempt runs with one retry
 * fewer.
 */
package de.bellero.adept2.base.mailservice.simplemailservice;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.mailservice.MailService;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.mail.Email;
import de.bellero.adept2.model.mail.EmailAddress;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.model.mail.SerialisableAttachmentDataSource;
import de.bellero.adept2.model.mail.SerialisedEmail;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.OvertrustfulSSLSocketFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;

/**
 * Declares the configuration keys the constructor reads, with their types, defaults and whether
 * they are required.
 */
@ConfigurationDescription(
        properties = {
                @Property(name = BaseMailService.CFG_FROM, isRequired = true,
                        description = "The sender used for sending mails."),
                @Property(name = BaseMailService.CFG_HOSTNAME, isRequired = true,
                        description = "The host name of the SMTP server."),
                @Property(name = BaseMailService.CFG_SMTPPORT, type = Type.INT, defaultValue = "25",
                        description = "The port for of the SMTP server."),
                @Property(name = BaseMailService.CFG_USETLS, type = Type.BOOLEAN, defaultValue = "false",
                        description = "Whether TLS should be used for the connection to the SMTP server."),
                @Property(name = BaseMailService.CFG_USESSL, type = Type.BOOLEAN, defaultValue = "false",
                        description = "Whether SSL should be used for the connection to the SMTP server."),
                @Property(name = BaseMailService.CFG_OVERTRUSTFUL, type = Type.BOOLEAN, defaultValue = "false",
                        description = "Whether every certificate will be trusted."),
                @Property(name = BaseMailService.CFG_USERNAME,
                        description = "The user name for the SMTP server."),
                @Property(name = BaseMailService.CFG_PASSWORD,
                        description = "The password for the SMTP server."),
                @Property(name = BaseMailService.CFG_RETRIES, type = Type.INT, defaultValue = "3",
                        description = "The number of retries that will be started."),
                @Property(name = BaseMailService.CFG_RETRY_WAIT_TIME, type = Type.LONG, defaultValue = "300",
                        description = "The time in seconds that will be waited before the next retry."),
                @Property(name = BaseMailService.CFG_REDIRECT_MAILS_TO, defaultNull = true,
                        description = "A list of mail addresses, all mails will be redirected to, instead of using the real mail addresses."
                                + " This simplifies testing."),
                @Property(name = BaseMailService.CFG_CONNECTION_TIMEOUT, defaultValue = "30000", type = Type.LONG,
                        description = "The socket connection timeout in milliseconds. Use 0 to wait indefinitely."),
                @Property(name = BaseMailService.CFG_TIMEOUT, defaultValue = "30000", type = Type.LONG,
                        description = "The socket read timeout in milliseconds. Use 0 to wait indefinitely."),
                @Property(name = BaseMailService.CFG_WRITE_TIMEOUT, defaultValue = "0", type = Type.LONG,
                        description = "The socket write timeout in milliseconds. Use 0 to wait indefinitely.")
        })
public class BaseMailService extends AbstractADEPT2Service implements de.bellero.adept2.core.mailservice.MailService
{
  // constants --------------------------------------------------------------------------------- //

  protected static final String CFG_FROM = "From";

  protected static final String CFG_HOSTNAME = "Host";

  protected static final String CFG_SMTPPORT = "Port";

  protected static final String CFG_USETLS = "UseTLS";

  protected static final String CFG_USESSL = "UseSSL";

  // When true and TLS or SSL is on, configureMailSession installs OvertrustfulSSLSocketFactory as
  // the session's SSL socket factory.
  protected static final String CFG_OVERTRUSTFUL = "Overtrustful";

  protected static final String CFG_USERNAME = "User";

  protected static final String CFG_PASSWORD = "Password";

  // Number of extra attempts after the first failed send; with 3, a mail that keeps failing
  // temporarily is tried four times in all.
  protected static final String CFG_RETRIES = "ErrorRetries";

  protected static final String CFG_RETRY_WAIT_TIME = "ErrorRetryWaitTime";

  // When this list is non-empty, handleRedirect replaces every To, Cc and Bcc recipient of each
  // mail with its entries.
  protected static final String CFG_REDIRECT_MAILS_TO = "RedirectMailsTo";

  protected static final String CFG_CONNECTION_TIMEOUT = "ConnectionTimeout";

  protected static final String CFG_TIMEOUT = "Timeout";

  protected static final String CFG_WRITE_TIMEOUT = "WriteTimeout";

  // Header written from the mail's priority value in internalSendMail.
  protected static final String HEADER_PRIORITY = "X-Priority";

  // JavaMail session property keys; a caller can override each one per mail by passing the same
  // key in addAttributes.
  public static final String CONNECTION_TIMEOUT = "mail.smtp.connectiontimeout";

  public static final String TIMEOUT = "mail.smtp.timeout";

  public static final String WRITE_TIMEOUT = "mail.smtp.writetimeout";

  // JavaMail property naming the class used to create SSL sockets; set only in overtrustful mode.
  protected static final String SOCKET_FACTORY = "mail.smtp.ssl.socketFactory.class";

  // Order must match timeoutValues: index 0 is the connection timeout, 1 the read timeout and 2
  // the write timeout, because configureMailSession pairs them by index.
  private static final String[] smtpTimeoutPropertyKeys =
    { CONNECTION_TIMEOUT, TIMEOUT, WRITE_TIMEOUT };

  // fields --------------------------------------------------------------------------------- //

  private final String mailFrom;

  private final String mailHost;

  private final int smtpPort;

  private final String mailUsername;

  private final String mailPassword;

  private final boolean useTLS;

  private final boolean useSSL;

  private boolean overtrustful;

  // Created in init, not in the constructor, so retries can only be scheduled after init has run.
  private LoggingScheduledThreadPoolExecutor executorService;

  private int retries;

  // Delay between attempts, in seconds; it is passed to schedule with TimeUnit.SECONDS.
  private long retrySleepTime;

  private final List<String> redirectMailsTo;

  // Timeouts in milliseconds, filled in the same order as smtpTimeoutPropertyKeys; 0 is passed on
  // to JavaMail as-is.
  private final long[] timeoutValues;

  // constructors ---------------------------------------------------------------------------- //

  public BaseMailService(Configuration configuration, Registry registry) throws ConfigurationException
  {
    super(configuration, registry, MailService.class);

    this.mailFrom = configuration.getString(CFG_FROM);
    this.mailHost = configuration.getString(CFG_HOSTNAME);

    // Only the host is checked here; a missing From is caught at send time, when no sender can be
    // found.
    if (!StringTools.hasValue(mailHost))
    {
      throw new ConfigurationException("The SMTP hostname for emails must be set!");
    }

    smtpPort = configuration.getInt(CFG_SMTPPORT);

    useTLS = configuration.getBoolean(CFG_USETLS);
    useSSL = configuration.getBoolean(CFG_USESSL);

    overtrustful = configuration.getBoolean(CFG_OVERTRUSTFUL);

    mailUsername = configuration.getString(CFG_USERNAME);

    // A password that cannot be parsed stops construction with a ConfigurationException, so the
    // service never starts half configured.
    try
    {
      mailPassword = ConfigurationTools.parsePassword(configuration, CFG_PASSWORD);
    }
    catch (GeneralSecurityException e)
    {
      throw new ConfigurationException("The password could not be parsed! Maybe it is not set.", e);

    }

    retries = configuration.getInt(CFG_RETRIES);
    retrySleepTime = configuration.getLong(CFG_RETRY_WAIT_TIME);

    redirectMailsTo = ConfigurationTools.getList(configuration, CFG_REDIRECT_MAILS_TO);

    // Indexes 0 to 2 line up with CONNECTION_TIMEOUT, TIMEOUT and WRITE_TIMEOUT in
    // smtpTimeoutPropertyKeys.
    timeoutValues = new long[3];

    timeoutValues[0] = configuration.getLong(CFG_CONNECTION_TIMEOUT);
    timeoutValues[1] = configuration.getLong(CFG_TIMEOUT);
    timeoutValues[2] = configuration.getLong(CFG_WRITE_TIMEOUT);
  }

  // public methods -------------------------------------------------------------------------- //

  @Override
  public void init(URI[] localExportedURIs, URI[] globalExportedURIs) throws AbortServiceException
  {
    super.init(localExportedURIs, globalExportedURIs);

    // A single thread means retries run one at a time, in the order their delays expire.
    executorService = ExecutorTools.createScheduledExecutor(1, "SimpleMailService.RetryThread", logger, true);
  }

  // A normal shutdown stops new tasks from being accepted. An emergency shutdown uses shutdownNow,
  // which per the ExecutorService contract also drops queued retries. In both cases the call then
  // waits for the executor to finish.
  @Override
  public void shutdown(boolean emergency)
  {
    super.shutdown(emergency);

    if (!emergency)
    {
      executorService.shutdown();
    }
    else
    {
      executorService.shutdownNow();
    }

    ExecutorTools.awaitTermination(executorService);
  }

  // Sends from the configured sender to the To list only. The HTML choice reaches internalSendMail
  // as the UseHtml attribute.
  @Override
  public EmailResult sendMail(SessionToken session, List<String> to, String subject, String body, boolean isHTML)
  {
    // The session is marked active before the checks, and the finally block always marks it
    // finished, even when a check throws.
    super.sessionActive(session);

    try
    {
      // These checks sit outside the inner try, so bad arguments surface as exceptions to the
      // caller instead of as a failed EmailResult.
      ArgChecks.notEmpty(to, "to");
      ArgChecks.notNull(subject, "subject");
      ArgChecks.notNull(body, "body");

      EmailResult ret;

      try
      {
        SerialisedEmail email = internalSendMail(this.mailFrom, ArrayTools.toArray(to, String.class), null, null, subject, body,
                                                 null, withHtml(null, isHTML), this.retries);

        ret = new EmailResult(email);
      }
      catch (Throwable t)
      {
        // Any failure becomes a result object, and isTemporary marks whether the cause was a
        // network problem that might pass.
        ret = new EmailResult(t, Boolean.valueOf(isTemporary(t)));
      }

      return ret;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  // Same as the To-only overload, but with Cc, Bcc and caller attributes such as BounceAddress or
  // per-mail timeouts.
  @Override
  public EmailResult sendMail(SessionToken session, List<String> to, List<String> cc, List<String> bcc, String subject,
                              String body,
                              Map<String, String> addAttributes, boolean isHTML)
  {
    super.sessionActive(session);

    try
    {
      ArgChecks.notEmpty(to, "to");
      ArgChecks.notNull(subject, "subject");
      ArgChecks.notNull(body, "body");

      EmailResult ret;

      try
      {
        // The cc and bcc lists go through ArrayTools.toArray before internalSendMail, which skips
        // null arrays and empty entries.
        SerialisedEmail email = internalSendMail(this.mailFrom, ArrayTools.toArray(to, String.class),
                                                 ArrayTools.toArray(cc, String.class), ArrayTools.toArray(bcc, String.class),
                                                 subject, body, null, withHtml(addAttributes, isHTML), this.retries);

        ret = new EmailResult(email);
      }
      catch (Throwable t)
      {
        ret = new EmailResult(t, Boolean.valueOf(isTemporary(t)));
      }

      return ret;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  @Override
  public EmailResult sendMail(SessionToken session, List<String> to, String subject, String body,
                              Map<String, String> addAttributes, boolean isHTML)
  {
    // the additional attributes (e.g. BounceAddress) are passed on, not dropped
    return sendMail(session, to, null, null, subject, body, addAttributes, isHTML);
  }

  // Delegates with no attachments and no extra attributes.
  @Override
  public EmailResult sendMail(SessionToken session, String from, List<String> to, List<String> cc, List<String> bcc,
                              String subject, String body,
                              boolean isHTML)
  {
    return sendMail(session, from, to, cc, bcc, subject, body, null, null, isHTML);
  }

  // The only overload that takes an explicit sender and attachments; from must pass notBlank,
  // because it replaces the configured sender.
  @Override
  public EmailResult sendMail(SessionToken session, String from, List<String> to, List<String> cc, List<String> bcc,
                              String subject, String body,
                              List<SerialisableAttachment> attachments, Map<String, String> addAttributes,
                              boolean isHTML)
  {
    super.sessionActive(session);

    try
    {
      ArgChecks.notBlank(from, "from");
      ArgChecks.notEmpty(to, "to");
      ArgChecks.notNull(subject, "subject");
      ArgChecks.notNull(body, "body");

      EmailResult ret = null;

      try
      {
        // If a temporary failure schedules a retry, internalSendMail returns null, and that null
        // is wrapped in the returned EmailResult.
        SerialisedEmail email = internalSendMail(from, ArrayTools.toArray(to, String.class),
                                                 ArrayTools.toArray(cc, String.class), ArrayTools.toArray(bcc, String.class),
                                                 subject, body, attachments, withHtml(addAttributes, isHTML), this.retries);

        ret = new EmailResult(email);
      }
      catch (Throwable t)
      {
        ret = new EmailResult(t, Boolean.valueOf(isTemporary(t)));
      }

      return ret;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  // Delegates with no extra attributes.
  @Override
  public EmailResult sendMail(SessionToken session, Email mail, boolean isHTML)
  {
    return sendMail(session, mail, null, isHTML);
  }

  // Sends a prepared Email model directly, skipping the string-based building step.
  @Override
  public EmailResult sendMail(SessionToken session, Email mail, Map<String, String> addAttributes, boolean isHTML)
  {
    super.sessionActive(session);

    try
    {
      ArgChecks.notNull(mail, "mail");

      EmailResult ret = null;

      try
      {
        // Changes the caller's Email object: a plain-text body is turned into the HTML body when
        // HTML is requested.
        if (isHTML && !mail.isHtml())
        {
          mail.html(mail.getText());
        }
        SerialisedEmail email = internalSendMail(mail, addAttributes, this.retries);
        ret = new EmailResult(email);
      }
      catch (Throwable t)
      {
        ret = new EmailResult(t, Boolean.valueOf(isTemporary(t)));
      }

      return ret;
    }
    finally
    {
      super.sessionFinished(session);
    }
  }

  // protected methods -------------------------------------------------------------------------- //

  /**
   * Adds the flag whether the body is HTML to the additional attributes (as attribute <code>UseHtml</code>); an HTML flag
   * already set in the attributes is kept.
   *
   * @param addAttributes
   *            the additional attributes, may be <code>null</code>
   * @param isHTML
   *            whether the body is HTML
   * @return the attributes including the flag
   */
  protected Map<String, String> withHtml(Map<String, String> addAttributes, boolean isHTML)
  {
    // A copy is always returned, so adding UseHtml never changes the caller's map. For example,
    // {BounceAddress=x} with isHTML true becomes {BounceAddress=x, UseHtml=true}.
    Map<String, String> ret = (null == addAttributes) ? new HashMap<>() : new HashMap<>(addAttributes);
    if (isHTML)
    {
      ret.put("UseHtml", Boolean.TRUE.toString());
    }
    return ret;
  }

  // Turns loose string arguments into an Email model and hands it to the model-based
  // internalSendMail with the same attributes and retry count.
  protected SerialisedEmail internalSendMail(String from, String[] to, String[] cc, String[] bcc, String subject, String body,
                                             List<SerialisableAttachment> attachments, Map<String, String> addAttributes,
                                             int retriesLeft)
  {
    Email mail = new Email();

    // Sender
    set(from, mail::from);

    // The BounceAddress attribute becomes the mail's bounce-to address, which is later set as the
    // envelope sender.
    if (null != addAttributes)
    {
      set(addAttributes.get("BounceAddress"), mail::bounceTo);
    }

    // Receivers
    set(to, mail::to);
    set(cc, mail::cc);
    set(bcc, mail::bcc);

    // Metadata
    set(subject, mail::subject);

    // Body
    boolean html = (null != addAttributes && Boolean.parseBoolean(addAttributes.get("UseHtml")));
    // Reads the UseHtml flag added by withHtml; a missing or non-"true" value gives a plain-text
    // body.
    if (html)
    {
      set(body, mail::html);
    }
    else
    {
      set(body, mail::text);
    }

    // Attachments
    if (null != attachments)
    {
      // Attachments are added in list order; a null list means none.
      for (SerialisableAttachment att: attachments)
      {
        mail.attachment(att);
      }
    }

    // The attributes are passed on as well, so timeout overrides in them still reach
    // configureMailSession.
    return internalSendMail(mail, addAttributes, retriesLeft);
  }

  /**
   * Only sets the value if it has an actual value.
   */
  private void set(String value, Consumer<String> cons)
  {
    // Values that StringTools.hasValue rejects are skipped, so empty recipients or subjects never
    // reach the Email model.
    if (StringTools.hasValue(value))
    {
      cons.accept(value);
    }
  }

  /**
   * Only sets the values that have an actual value.
   * 
   * Basically calls {@link #set(String, Consumer)} for each item in given array
   */
  protected void set(String[] values, Consumer<String> cons)
  {
    // A null array counts as no values.
    if (null != values)
    {
      for (String s: values)
      {
        set(s, cons);
      }
    }
  }

  // Core send path, shared by the public methods and by retries. Within this method the steps are:
  // redirect, build the Commons Email object, send, serialise. It returns null only when a retry
  // has been scheduled.
  protected SerialisedEmail internalSendMail(Email mail, Map<String, String> addAttributes, int retriesLeft)
  {
    // Redirect is applied before anything is read from the mail, so all later steps see the
    // replaced recipients, subject and body.
    handleRedirect(mail);

    // Works on a private copy, so the map the retry task holds cannot be changed by the caller
    // afterwards.
    if (null != addAttributes)
    {
      addAttributes = new HashMap<>(addAttributes);
    }
    else
    {
      addAttributes = new HashMap<>();
    }

    SerialisedEmail ret;
    try
    {
      org.apache.commons.mail.Email mailer;

      // Set content
      try
      {
        String body = mail.getText();

        // Regular attachments and images are handled together; which path each one takes depends
        // only on the HTML flag and its inline name.
        List<SerialisableAttachment> atts = new ArrayList<>(mail.getAttachments());
        atts.addAll(mail.getImages());

        // Class choice: no attachments gives HtmlEmail or SimpleEmail; with attachments, HTML
        // gives HtmlEmail and text gives MultiPartEmail. HtmlEmail extends MultiPartEmail, so the
        // attach cast below works for both.
        if (atts.isEmpty())
        {
          // No attachments, send a simple message
          if (mail.isHtml())
          {
            mailer = new HtmlEmail();
          }
          else
          {
            mailer = new SimpleEmail();
          }
        }
        else
        {
          // Setup mail depending on html/text and has attachments
          if (mail.isHtml())
          {
            mailer = new HtmlEmail();
          }
          else
          {
            mailer = new MultiPartEmail();
          }

          for (SerialisableAttachment att: atts)
          {
            // Only HTML mails can embed inline parts; in a text mail an attachment with an inline
            // name is simply attached.
            if (mail.isHtml() && (null != att.getInlineName()))
            {
              DataSource ds = new SerialisableAttachmentDataSource(att);
              String id = ((HtmlEmail)mailer).embed(ds, att.getName());

              // Every occurrence of the inline name in the body is replaced by a cid reference.
              // For example, src="logo.png" becomes src="cid:" followed by the id returned by
              // embed, which links the img tag to the embedded part.
              body = body.replace(att.getInlineName(), "cid:" + id);
            }
            else
            {
              DataSource ds = new SerialisableAttachmentDataSource(att);
              ((MultiPartEmail)mailer).attach(ds, att.getName(), att.getDescription());
            }
          }
        }

        // Set common properties
        mailer.setCharset("UTF-8");

        // The body is set after embedding, so it already holds the cid replacements.
        if (mail.isHtml())
        {
          ((HtmlEmail)mailer).setHtmlMsg(body);
        }
        else
        {
          mailer.setMsg(body);
        }

        mailer.setHostName(this.mailHost);
        // A port of 0 or below leaves the library's default port; with SSL the port is set as the
        // SSL SMTP port instead of the plain one.
        if (this.smtpPort > 0)
        {
          if (this.useSSL)
          {
            mailer.setSslSmtpPort(Integer.toString(this.smtpPort));
          }
          else
          {
            mailer.setSmtpPort(this.smtpPort);
          }
        }

        mailer.setStartTLSEnabled(this.useTLS);
        mailer.setSSLOnConnect(this.useSSL);

        // Authentication is set only when both a user name and a password are present; otherwise
        // the mail is sent without logging in.
        if (StringTools.hasValue(this.mailUsername) && (null != this.mailPassword))
        {
          mailer.setAuthentication(this.mailUsername, this.mailPassword);
        }

        // Set addresses
        EmailAddress ea = mail.getFrom();
        // Falls back to the configured sender when the mail has none. If that is also empty, an
        // IllegalArgumentException is raised; it has no cause, so isTemporary treats it as final.
        if ((null == ea) || !StringTools.hasValue(ea.getAddress()))
        {
          if (!StringTools.hasValue(this.mailFrom))
          {
            String msg = "Cannot send email without a valid sender ('from' address).";
            throw new IllegalArgumentException(msg);
          }

          // The fallback is written into the mail itself, so a later retry of the same object
          // already has a sender.
          mail.from(this.mailFrom);
          ea = mail.getFrom();
        }

        if (StringTools.hasValue(ea.getName()))
        {
          mailer.setFrom(ea.getAddress(), ea.getName());
        }
        else
        {
          mailer.setFrom(ea.getAddress());
        }

        // The bounce address is optional and is applied only when it has an address.
        ea = mail.getBounceTo();
        if ((null != ea) && StringTools.hasValue(ea.getAddress()))
        {
          mailer.setBounceAddress(ea.getAddress());
        }

        // Entries that are null or have no address are skipped; a name, when present, becomes the
        // display name.
        List<EmailAddress> eas = mail.getTo();
        if (null == eas)
        {
          String msg = "Cannot send email without a valid receiver ('to' addresses).";
          throw new IllegalArgumentException(msg);
        }

        for (EmailAddress a: eas)
        {
          if ((null != a) && StringTools.hasValue(a.getAddress()))
          {
            if (StringTools.hasValue(a.getName()))
            {
              mailer.addTo(a.getAddress(), a.getName());
            }
            else
            {
              mailer.addTo(a.getAddress());
            }
          }
        }

        eas = mail.getCc();
        for (EmailAddress a: eas)
        {
          if ((null != a) && StringTools.hasValue(a.getAddress()))
          {
            if (StringTools.hasValue(a.getName()))
            {
              mailer.addCc(a.getAddress(), a.getName());
            }
            else
            {
              mailer.addCc(a.getAddress());
            }
          }
        }

        eas = mail.getBcc();
        for (EmailAddress a: eas)
        {
          if ((null != a) && StringTools.hasValue(a.getAddress()))
          {
            if (StringTools.hasValue(a.getName()))
            {
              mailer.addBcc(a.getAddress(), a.getName());
            }
            else
            {
              mailer.addBcc(a.getAddress());
            }
          }
        }

        // Priority is written as the X-Priority header; custom headers follow and are added after
        // it.
        mailer.setSubject(mail.getSubject());

        if (null != mail.getPriority())
        {
          mailer.addHeader(HEADER_PRIORITY, Integer.toString(mail.getPriority().value()));
        }

        for (Map.Entry<String, String> header: mail.getHeaders().entrySet())
        {
          mailer.addHeader(header.getKey(), header.getValue());
        }

        // getMailSession builds the JavaMail session from the host, port, TLS, SSL and
        // authentication settings above, so those must be set first. The properties added here
        // then apply to this send.
        configureMailSession(mailer.getMailSession(), addAttributes);

        mailer.send();
      }
      catch (EmailException | IllegalArgumentException e)
      {
        // The warning log holds the full mail text, and the wrapping exception keeps the original
        // as its cause, so isTemporary can still find a network cause in the chain.
        String msg =
          "Sending the following email failed:\nFrom: %s\nTo: %s\nCc: %s\nBcc: %s\nSubject: %s\n\n%s\n\nSee mail service log for details.";
        msg = String.format(msg, mail.getFrom(), mail.getTo(), mail.getCc(), mail.getBcc(), mail.getSubject(), mail.getText());
        logger.log(Level.WARNING, msg, e);

        // the cause tells whether the failure is temporary (a retry is scheduled below)
        throw new InternalServiceException(msg, e);
      }

      // The MIME message is read after send, because Commons Email builds it during sending.
      ret = serialiseEmail(mailer.getMimeMessage());
    }
    catch (RuntimeException ee)
    {
      // Only network-type failures are retried, and only while attempts remain. For example, with
      // retriesLeft 3 a ConnectException schedules a task with 2. When retriesLeft is 0 the
      // exception is rethrown.
      if ((retriesLeft > 0) && isTemporary(ee))
      {
        String msg =
          "An exception occurred when sending the message '%s' from '%s' to '%s'. Retrying it %d times every %d seconds.";
        msg = String.format(msg, mail.getSubject(), mail.getFrom(), mail.getTo(), Integer.valueOf(retriesLeft),
                            Long.valueOf(this.retrySleepTime));
        logger.log(Level.INFO, msg, ee);

        // The same Email object and attribute copy are reused, so the retry sends exactly what was
        // prepared here, after retrySleepTime seconds.
        executorService.schedule(new EmailRunnable(mail, addAttributes, retriesLeft - 1), this.retrySleepTime,
                                 TimeUnit.SECONDS, true, true);
        // Null tells the caller that the send is still pending, not that it succeeded.
        ret = null;
      }
      else
      {
        // Failures that are permanent, or that come after the last retry, reach the public
        // sendMail, which turns them into a failed EmailResult.
        throw ee;
      }
    }

    return ret;
  }

  // Changes the given mail in place and returns it: the subject gets a prefix, the body starts
  // with the original recipients, and those recipients are replaced by the redirect list.
  private Email handleRedirect(Email mail)
  {
    if (!this.redirectMailsTo.isEmpty())
    {
      StringBuilder sb = new StringBuilder();

      sb.append("[Redirected] ");
      sb.append(mail.getSubject());

      // The builder is reused for the body text, so it is cleared after the subject is taken from
      // it.
      mail.subject(sb.toString());
      sb.delete(0, sb.length());

      sb.append("Mail redirected. Original recipients:");

      List<EmailAddress> list = mail.getTo();
      if (!list.isEmpty())
      {
        sb.append("\nTo:  ");
        sb.append(list);
      }

      list = mail.getCc();
      if (!list.isEmpty())
      {
        sb.append("\nCc:  ");
        sb.append(list);
      }

      list = mail.getBcc();
      if (!list.isEmpty())
      {
        sb.append("\nBcc:  ");
        sb.append(list);
      }

      // A separator line divides the recipient summary from the original text, which is appended
      // unchanged.
      sb.append("\n\n------\n");
      sb.append(mail.getText());

      mail.text(sb.toString());

      // To is cleared before the redirect addresses are added, so no original To recipient
      // remains.
      mail.clearTo();
      for (String rd: this.redirectMailsTo)
      {
        mail.to(rd);
      }

      // Cc and Bcc are only emptied; the redirect targets go into To alone.
      mail.clearCc();
      mail.clearBcc();
    }

    return mail;
  }

  // Changes the properties of the session the mail is sent on: it sets the SSL socket factory in
  // overtrustful mode and all three SMTP timeouts.
  private void configureMailSession(Session session, Map<String, String> addAttributes)
  {
    Properties properties = session.getProperties();

    // Possibility to add certificate exception by configuration - overtrustful mode
    if (this.overtrustful && (useTLS || useSSL))
    {
      // Applies only when TLS or SSL is in use, because the socket factory matters only for
      // encrypted connections.
      properties.setProperty(SOCKET_FACTORY, OvertrustfulSSLSocketFactory.class.getName());
    }

    // Configure timeouts
    for (int i = 0; i < smtpTimeoutPropertyKeys.length; i++ )
    {
      final String key = smtpTimeoutPropertyKeys[i];
      String value;

      // A per-mail attribute wins over configuration. For example, {mail.smtp.timeout=5000} with
      // defaults gives a connection timeout of 30000, a read timeout of 5000 and a write timeout
      // of 0.
      if (addAttributes.containsKey(key))
      {
        value = addAttributes.get(key);
      }
      else
      {
        value = Long.toString(this.timeoutValues[i]);
      }

      properties.setProperty(smtpTimeoutPropertyKeys[i], value);
    }
  }

  // Walks down the cause chain and is true if any link is a ConnectException, UnknownHostException
  // or SocketTimeoutException. For example, an exception whose cause chain ends in a
  // ConnectException counts as temporary.
  protected boolean isTemporary(Throwable t)
  {
    boolean ret;

    if ((t instanceof ConnectException) || (t instanceof UnknownHostException) || (t instanceof SocketTimeoutException))
    {
      ret = true;
    }
    else if (t.getCause() != null && t != t.getCause())
    {
      // The check that t is not its own cause stops endless recursion on a self-caused exception.
      ret = isTemporary(t.getCause());
    }
    else
    {
      ret = false;
    }

    return ret;
  }

  // inner classes --------------------------------------------------------------------------- //

  private class EmailRunnable implements Runnable
  {
    // fields ------------------------------------------------------------------------------ //

    private final Email mail;

    /**
     * The attribute copy made in internalSendMail, so timeout overrides also apply to the retry.
     */
    private final Map<String, String> addAttributes;

    /**
     * The retry budget for the attempt this task makes; if it is 0, a further failure is rethrown
     * instead of rescheduled.
     */
    private final int nextRetries;

    // constructors ------------------------------------------------------------------------ //

    EmailRunnable(Email mail, Map<String, String> addAttributes, int nextRetries)
    {
      this.mail = mail;
      this.addAttributes = addAttributes;
      this.nextRetries = nextRetries;
    }

    // public methods ---------------------------------------------------------------------- //

    @Override
    public void run()
    {
      try
      {
        // Runs the full send path again, which may schedule yet another task with one retry fewer.
        internalSendMail(mail, addAttributes, nextRetries);
      }
      catch (RuntimeException e)
      {
        String msg =
          "An exception occurred while trying to send the following email:\nFrom: %s\nTo: %s\nCc: %s\nBcc: %s\nSubject: %s\n\n%s\n\nIgnoring %s attachments!\n%s retries left.";

        msg =
          String.format(msg, mail.getFrom(), mail.getTo(), mail.getCc(), mail.getBcc(), mail.getSubject(), mail.getText(),
                         Integer.valueOf(mail.getAttachments().size()), Integer.valueOf(nextRetries));
        // A failure here has no caller to return to, so it ends as a SEVERE log entry holding the
        // mail details and the retries left.
        getLogger().log(Level.SEVERE, msg, e);
      }
    }
  }

  // private methods ------------------------------------------------------------------------ //

  private SerialisedEmail serialiseEmail(Message message)
  {
    // Stays null when serialising fails; sending has already succeeded, so only the result details
    // are lost.
    SerialisedEmail ret = null;

    try (ByteArrayOutputStream os = new ByteArrayOutputStream())
    {
      try
      {
        // The full MIME message is written into memory, and the raw bytes go into SerialisedEmail
        // together with the extracted fields.
        message.writeTo(os);
        byte[] data = os.toByteArray();
        os.close();

        // getAllRecipients merges To, Cc and Bcc into one array, so the serialised recipient list
        // does not tell them apart.
        String[] from = convertAddresses(message.getFrom());
        String[] to = convertAddresses(message.getAllRecipients());
        String contentType = message.getContentType();
        String subject = message.getSubject();
        // For multipart mails getContent returns a MimeMultipart, which convertContent reduces to
        // readable text.
        Object content = message.getContent();

        ret = new SerialisedEmail(from, to, contentType, subject, convertContent(content), data);
      }
      catch (IOException | MessagingException e)
      {
        // Extraction errors are logged as warnings and swallowed, so a sent mail is never reported
        // as failed because of serialisation.
        if (logger.isLoggable(Level.WARNING))
        {
          String msg =
            "Serialising the email '%s' failed, sending succeeded. Some fields may be missing in the mail result.";
          msg = String.format(msg, message);
          logger.log(Level.WARNING, msg, e);
        }
      }
    }
    catch (IOException ioe)
    {
      // This outer catch handles only an IOException from closing the stream, which is logged at
      // INFO.
      if (logger.isLoggable(Level.INFO))
      {
        String msg = "Closing the message stream for serialising message '%s' failed. Ignoring.";
        msg = String.format(msg, message);
        logger.log(Level.INFO, msg, ioe);
      }
    }

    return ret;
  }

  // A null array gives an empty array instead of null.
  private String[] convertAddresses(Address[] addresses)
  {
    if (addresses == null)
    {
      return new String[0];
    }

    String[] ret = new String[addresses.length];

    for (int i = 0; i < addresses.length; i++ )
    {
      Address a = addresses[i];

      // Internet addresses keep only the bare address and drop any display name; other address
      // types use their toString form.
      if (a instanceof InternetAddress)
      {
        ret[i] = ((InternetAddress)a).getAddress();
      }
      else
      {
        ret[i] = a.toString();
      }
    }

    return ret;
  }

  // Reduces message content to text: strings are returned as-is, and multiparts are reduced
  // through their first part, recursively.
  private String convertContent(Object content)
  {
    String ret;

    if (null == content)
    {
      ret = null;
    }
    else if (content instanceof String)
    {
      ret = (String)content;
    }
    else if (content instanceof MimeMultipart)
    {
      MimeMultipart mmp = (MimeMultipart)content;
      try
      {
        // Only part 0 is used; in a mail with attachments or embedded images that is the body, or
        // a nested multipart that the recursion descends into.
        ret = convertContent(mmp.getBodyPart(0).getContent());
      }
      catch (MessagingException me)
      {
        if (logger.isLoggable(Level.INFO))
        {
          String msg = "The content of the MimeMultipart '%s' could not be converted!";
          msg = String.format(msg, content);
          logger.log(Level.INFO, msg, me);
        }

        // If a part cannot be read, the multipart's toString is used, so the result is never null
        // for non-null content.
        ret = content.toString();
      }
      catch (IOException ioe)
      {
        if (logger.isLoggable(Level.INFO))
        {
          String msg = "The content of the MimeMultipart '%s' could not be retrieved!";
          msg = String.format(msg, content);
          logger.log(Level.INFO, msg, ioe);
        }

        ret = content.toString();
      }
    }
    else
    {
      if (logger.isLoggable(Level.WARNING))
      {
        String msg = "Unexpected content: %s";
        msg = String.format(msg, content);
        logger.warning(msg);
      }

      // Other content types, such as streams, are logged as unexpected and kept as their toString.
      ret = content.toString();
    }

    return ret;
  }
}
