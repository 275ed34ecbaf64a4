package de.bellero.mail;

import de.bellero.adept2.base.mailservice.MailService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState.TerminatedState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The executable component "de.bellero.mail.SendMail": it sends an e-mail through the mail service
 * of the platform (so it is a system component, created with the registry). The mail is described
 * by entries of the activity configuration, each of which a string input parameter of the same name
 * overrides: <code>MailFrom</code> (the sender; the mail service's own sender if none),
 * <code>MailTo</code>, <code>MailCC</code>, <code>MailBCC</code> (addresses separated by commas or
 * semicolons), <code>MailSubject</code>, <code>MailBody</code> and <code>MailHTML</code> (whether
 * the body is HTML; a boolean input or configuration entry).
 */
public class SendMail implements ExecutableComponent
{
	/** The entry naming the sender. */
	public static final String MAIL_FROM = "MailFrom";

	/** The entry naming the recipients. */
	public static final String MAIL_TO = "MailTo";

	/** The entry naming the recipients of copies. */
	public static final String MAIL_CC = "MailCC";

	/** The entry naming the recipients of blind copies. */
	public static final String MAIL_BCC = "MailBCC";

	/** The entry holding the subject. */
	public static final String MAIL_SUBJECT = "MailSubject";

	/** The entry holding the text. */
	public static final String MAIL_BODY = "MailBody";

	/** The entry telling whether the text is HTML. */
	public static final String MAIL_HTML = "MailHTML";

	/** The state of a mail that could not be sent. */
	protected static final String STATE_NOT_SENT = "ADEPT2:SendMail:MailNotSent";

	/** The error code of a mail that could not be sent. */
	protected static final long ERROR_NOT_SENT = 300101L;

	/** The error code of a mail without recipients. */
	protected static final long ERROR_NO_RECIPIENT = 300102L;

	/** The error code of an unavailable mail service. */
	protected static final long ERROR_NO_MAIL_SERVICE = 300103L;

	/** The activity. */
	private final ActivityInstance activity;

	/** The registry. */
	private final Registry registry;

	/** The session context, set by {@link #init(SessionContext)}. */
	private SessionContext sessionContext;

	/**
	 * @param activity
	 *            the activity
	 * @param registry
	 *            the registry (to reach the mail service)
	 */
	public SendMail(ActivityInstance activity, Registry registry)
	{
		this.activity = activity;
		this.registry = registry;
	}

	@Override
	public void init(SessionContext sessionContext)
	{
		// execute relies on this having run first; without it sessionContext is null and execute
		// fails at the data context.
		this.sessionContext = sessionContext;
	}

	@Override
	public TerminatedState execute()
	{
		// The declared type of each read parameter is recorded by name. getString and isHTML read
		// a parameter only when its type matches, so an input of another type under an entry's
		// name is ignored in favour of the configuration.
		Map<String, AdeptDataType> inputs = new HashMap<String, AdeptDataType>();
		for (ProcessModelParameter input : activity.getParameters(AccessType.READ))
		{
			inputs.put(input.getName(), input.getDataType());
		}
		DataContext data = sessionContext.getDataContext();

		// Each value comes from a non-blank input parameter, else from the configuration entry;
		// blank values count as absent and yield null.
		String from = getString(data, inputs, MAIL_FROM);
		List<String> to = split(getString(data, inputs, MAIL_TO));
		List<String> cc = split(getString(data, inputs, MAIL_CC));
		List<String> bcc = split(getString(data, inputs, MAIL_BCC));
		String subject = getString(data, inputs, MAIL_SUBJECT);
		String body = getString(data, inputs, MAIL_BODY);
		boolean html = isHTML(data, inputs);

		// Any one of To, CC or BCC is enough. The check comes before the mail service lookup, so a
		// mail without recipients fails with ERROR_NO_RECIPIENT even when no mail service is
		// registered.
		if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty())
		{
			String msg = "The activity '%s' names no recipient of its mail (%s, %s or %s).";
			throw new ApplicationFailedException(String.format(msg, activity.getName(), MAIL_TO, MAIL_CC, MAIL_BCC),
					STATE_NOT_SENT, ERROR_NO_RECIPIENT);
		}

		SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();
		MailService mailService;
		try
		{
			// Looked up on each execution under the service type name, with the client session of
			// this context.
			mailService = registry.getServiceOfType(session, "MailService", MailService.class);
		}
		catch (ServiceNotKnownException snke)
		{
			throw new ApplicationEnvironmentException("The mail service is not available.", ERROR_NO_MAIL_SERVICE, snke);
		}

		EmailResult result;
		// Without a sender, the overload without one is used, so the mail service's own sender
		// applies; it takes an empty map as its extra argument.
		if (null == from)
		{
			// Subject and body are null when missing or blank, and are passed as empty texts.
			result = mailService.sendMail(session, to, cc, bcc, nullToEmpty(subject), nullToEmpty(body),
					Collections.<String, String> emptyMap(), html);
		}
		else
		{
			result = mailService.sendMail(session, from, to, cc, bcc, nullToEmpty(subject), nullToEmpty(body), html);
		}
		// A missing result counts as a failure; a cause is attached only when a result carries
		// one.
		if (null == result || !result.successful())
		{
			String msg = "The mail of activity '%s' could not be sent.";
			throw new ApplicationFailedException(String.format(msg, activity.getName()), STATE_NOT_SENT, ERROR_NOT_SENT,
					null == result ? null : result.getThrowable());
		}
		return TerminatedState.CLOSED;
	}

	/**
	 * @param data
	 *            the data of the activity
	 * @param inputs
	 *            the input parameters of the activity and their types
	 * @param entry
	 *            the name of the entry
	 * @return the value of the string input parameter of that name if it has one, else that of the
	 *         configuration entry; <code>null</code> if neither has a value
	 */
	private String getString(DataContext data, Map<String, AdeptDataType> inputs, String entry)
	{
		String ret = null;
		// Only a STRING-typed input is read. For any other type, or no input of that name, ret
		// stays null and the configuration decides.
		if (AdeptDataType.STRING == inputs.get(entry))
		{
			try
			{
				// A null input is not read, so it falls through to the configuration.
				if (!data.isNull(entry))
				{
					ret = data.retrieveStringParameterValue(entry);
				}
			}
			catch (NoSuchParameterException | InvalidDataTypeException e)
			{
				String msg = "The input parameter '%s' of activity '%s' cannot be read.";
				// Read failures carry ERROR_NOT_SENT; there is no separate code for them.
				throw new ApplicationEnvironmentException(String.format(msg, entry, activity.getName()), ERROR_NOT_SENT, e);
			}
		}
		// A blank input such as "  " does not hide the configuration entry.
		if (null == ret || ret.trim().isEmpty())
		{
			Configuration configuration = activity.getConfiguration();
			ret = (null == configuration) ? null : configuration.getString(entry);
		}
		// The configuration value is normalised the same way, so callers never get a blank string.
		// A non-blank value is returned untrimmed, e.g. " Hi " stays " Hi ".
		return (null == ret || ret.trim().isEmpty()) ? null : ret;
	}

	/**
	 * @param data
	 *            the data of the activity
	 * @param inputs
	 *            the input parameters of the activity and their types
	 * @return whether the text of the mail is HTML
	 */
	private boolean isHTML(DataContext data, Map<String, AdeptDataType> inputs)
	{
		// A BOOLEAN input with a value wins even when it is false; a null input, or none, defers
		// to the configuration.
		if (AdeptDataType.BOOLEAN == inputs.get(MAIL_HTML))
		{
			try
			{
				if (!data.isNull(MAIL_HTML))
				{
					return data.retrieveBooleanParameterValue(MAIL_HTML);
				}
			}
			catch (NoSuchParameterException | InvalidDataTypeException e)
			{
				String msg = "The input parameter '%s' of activity '%s' cannot be read.";
				throw new ApplicationEnvironmentException(String.format(msg, MAIL_HTML, activity.getName()), ERROR_NOT_SENT, e);
			}
		}
		Configuration configuration = activity.getConfiguration();
		Boolean ret = (null == configuration) ? null : configuration.getBoolean(MAIL_HTML);
		// A missing configuration or entry means plain text.
		return null != ret && ret.booleanValue();
	}

	/**
	 * @param addresses
	 *            addresses separated by commas or semicolons, may be <code>null</code>
	 * @return the addresses
	 */
	private static List<String> split(String addresses)
	{
		List<String> ret = new ArrayList<String>();
		if (null != addresses)
		{
			// Pieces are trimmed, and empty ones are dropped; duplicates are kept. For example,
			// "a@x; ;b@x," gives [a@x, b@x], and null gives an empty list.
			for (String address : addresses.split("[,;]"))
			{
				if (!address.trim().isEmpty())
				{
					ret.add(address.trim());
				}
			}
		}
		return ret;
	}

	/**
	 * @param value
	 *            a text, may be <code>null</code>
	 * @return the text, the empty text for <code>null</code>
	 */
	private static String nullToEmpty(String value)
	{
		return (null == value) ? "" : value;
	}

	/** @return <code>false</code>: the mail is sent at once, the component does not suspend */
	@Override
	public boolean suspend()
	{
		return false;
	}

	/** @return <code>false</code>: the component finishes when the mail is sent */
	@Override
	public boolean close()
	{
		return false;
	}

	/** @return <code>false</code>: a sent mail cannot be reset */
	@Override
	public boolean reset()
	{
		return false;
	}

	/** @return <code>false</code>: the component handles no signals */
	@Override
	public boolean signal(int signal)
	{
		return false;
	}

	/** @return {@link Vote#COMMIT}: the mail is sent when the component executes */
	@Override
	public Vote prepareCommit()
	{
		return Vote.COMMIT;
	}

	@Override
	public void commit()
	{
		// the mail was sent when the component executed, there is nothing to commit
	}

	@Override
	public void rollback()
	{
		// a sent mail cannot be taken back
	}
}
