/*
 * Fills the output parameters of an activity from a received mail when a mail event arrives. The
 * constructor reads whether the handler is critical and, if configured, prepares a writable
 * directory in fileStore that is later handed to MailTools for message and attachment storage.
 * processEvent walks the activity's output parameters; for each it uses handleField when a
 * MailEvent.Field setting is valid, otherwise handleRegEx when a MailEvent.Regex setting is valid,
 * and otherwise logs a warning. MessagingException, IOException and InvalidDataTypeException
 * become ApplicationFailedException with the state names and codes declared here. Conversion
 * problems in the regex path are only logged and leave the parameter unwritten.
 */
package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.ActivityEventManager;
import de.bellero.adept2.core.eventmanager.common.AbstractActivityEventHandler;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.configuration2.Configuration;

/**
 * The constructor reads IsCritical and FileStorePath from the handler configuration. The three
 * MailEvent.* entries are documentation only: they are read per output parameter through
 * ActivityData and the parameter configuration, and the Field restriction list matches the names
 * that handleField compares against.
 */
@ConfigurationDescription(properties = {
		@Property(name = "IsCritical", type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether the event handler is critical and problems handling the event should abort all handling of the current event."),
		@Property(name = "FileStorePath", defaultNull = true, description = "File system path for storing mails, e.g. in case URI parameters are used for storing the message. If this is not set, temporary files will be created."),
		@Property(name = "MailEvent.Field", documentationOnly = true, restrictions = "oneof: Subject, From, To, Sent Date, Body, Message, Attachments", description = "This is a configuration value at an output parameter of the corresponding activity. "
				+ "The name refers to the field of the mail which to store as value of the corresponding output parameter."),
		@Property(name = "MailEvent.Regex", documentationOnly = true, description = "This is a configuration value at an output parameter of the corresponding activity. "
				+ "The regular expression against which the content of the mail will be matched. "
				+ "The matching group will then be stored as value of the corresponding output parameter."),
		@Property(name = "MailEvent.Group", type = Property.Type.LONG, documentationOnly = true, description = "This is a configuration value at an output parameter of the corresponding activity. "
				+ "The matching group of the regular expression (\"MailEvent.Regex\") which will be stored as value of the corresponding output parameter.") }
)
public class MailEventActivityHandler extends AbstractActivityEventHandler {

	/** Name of the event handler exception state code */
	public static final String HANDLER_MAIL_MESSAGING_EXCEPTION_STATE = "BelleRo:ActivityEventHandler:MailEvent:MessagingException";

	/** Code of the event handler exception */
	public static final long HANDLER_MAIL_MESSAGING_EXCEPTION_CODE = 1300001;

	/** Name of the event handler exception state code */
	public static final String HANDLER_MAIL_IO_EXCEPTION_STATE = "BelleRo:ActivityEventHandler:MailEvent:IOException";

	/** Code of the event handler exception */
	public static final long HANDLER_MAIL_IO_EXCEPTION_CODE = 1200001;

	/** Name of the event handler exception state code */
	public static final String HANDLER_MAIL_INVALID_DATA_TYPE_EXCEPTION_STATE = "BelleRo:ActivityEventHandler:MailEvent:InvalidDataTypeException";

	/** Code of the event handler exception */
	public static final long HANDLER_MAIL_INVALID_DATA_TYPE_EXCEPTION_CODE = 1100001;

	/**
	 * Prefix in the activity configuration file indicating parameter configurations.
	 */
	public static final String PARAM_AC_PREFIX = "MailEvent.";

	/**
	 * Parameter configuration key: mail field.
	 */
	public static final String PAC_MAIL_EVENT_FIELD = PARAM_AC_PREFIX + "Field";

	/**
	 * Parameter configuration key: mail regular expression.
	 */
	public static final String PAC_MAIL_EVENT_REGEX = PARAM_AC_PREFIX + "Regex";

	/**
	 * Parameter configuration key: mail regular expression group index.
	 */
	public static final String PAC_MAIL_EVENT_REGEX_GROUP = PARAM_AC_PREFIX + "Group";

	/**
	 * Directory in which to store mail messages. Can be null (use temp files).
	 */
	protected final File fileStore;

	/**
	 * Intended to be called by the framework.
	 *
	 * @param conf
	 * @param eventManager
	 * @param registry
	 * @throws ConfigurationException
	 */
	public MailEventActivityHandler(Configuration conf,
			ActivityEventManager eventManager, Registry registry) throws ConfigurationException {
		// The super call has to come first, so IsCritical is read and eventManager is passed on
		// before eventManager is checked for null.
		super(registry, true, false, conf.getBoolean("IsCritical"), eventManager);
		ArgChecks.notNull(eventManager, "eventManager");
		// If FileStorePath is absent, fileStore is null. If it is present, the path must end up as
		// an existing writable directory, or construction fails with a ConfigurationException.
		if (conf.containsKey("FileStorePath")) {
			String fileStorePath = conf.getString("FileStorePath");
			this.fileStore = new File(fileStorePath);
			// An existing path is accepted only if it is both writable and a directory. A writable
			// plain file at that path is rejected here.
			if (this.fileStore.exists()) {
				if (!fileStore.canWrite() || !fileStore.isDirectory()) {
					String msg = "File store path can not be written or is not a directory '%s'.";
					msg = String.format(msg, fileStorePath);
					throw new ConfigurationException(msg);
				}
			} else {
				// A missing path is created together with any missing parent directories. mkdirs
				// returns false on failure, which is reported as a configuration error.
				if (!fileStore.mkdirs()) {
					String msg = "Unable to create file store path directory '%s'.";
					msg = String.format(msg, fileStorePath);
					throw new ConfigurationException(msg);
				}
			}
			// OK, writable directory
		} else {
			// fileStore is final, so this branch must assign it. The null is passed unchanged to
			// MailTools for the Message and Attachments fields.
			this.fileStore = null;
		}
	}

	@Override
	protected boolean canHandle(Event event, boolean otherHandlerExecuted) {
		// Accepts only MailEvent instances, and only while no other handler has executed for the
		// event. The handler also declines when the current thread has a pending interrupt;
		// isInterrupted only reads that flag and does not clear it.
		return (event instanceof MailEvent && !otherHandlerExecuted
				&& !Thread.currentThread().isInterrupted());
	}

	@Override
	protected boolean processEvent(Event event, ActivityInstance activity, DataContext dataContext) {
		String msg = "Filling data context for activity while handling mail event '%s/%s/%s/%s'.";
		msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(),
				event.getID());
		logger.finest(msg);

		// --- get event with correct class as well as the activityConfiguration ---
		MailEvent meve = (MailEvent) event;
		// All reads of parameter configuration and all writes of output values in this class go
		// through this ActivityData wrapper around the activity and its data context.
		ActivityData ad = new ActivityData(activity, dataContext, logger);

		try {
			// Each output parameter is handled independently. A MessagingException or IOException
			// from any parameter leaves the loop immediately, so the remaining parameters are not
			// processed.
			for (Parameter param : ad.getOutputParams()) {
				// --- check the mail event parameter configuration:
				String field = ad.getParamConfString(ActivityConstants.AccessType.WRITE, param.getName(),
						PAC_MAIL_EVENT_FIELD, null);
				String regex = ad.getParamConfString(ActivityConstants.AccessType.WRITE, param.getName(),
						PAC_MAIL_EVENT_REGEX, null);

				// Field takes precedence over Regex. If a parameter has both settings, the regular
				// expression is never evaluated.
				if (ConfigurationTools.stringValid(field)) {
					handleField(field, param, meve, ad);
				} else if (ConfigurationTools.stringValid(regex)) {
					handleRegEx(regex, param, meve, ad);
				} else {
					msg = "The parameter configuration for output parameter '%s' does neither provide"
							+ " a field nor a regular expression to get a value"
							+ "from event '%s/%s/%s/%s' (service: %s). Ignoring and continuing with further parameter.";
					msg = String.format(msg, param.getName(), event.getEventType(),
							event.getSourceType(), event.getSourceID(), event.getID(),
							Arrays.toString(event.getEventManager()));
					logger.warning(msg);
				}
			}

			msg = "Filled data context for activity while handling mail event '%s/%s/%s/%s'.";
			msg = String.format(msg, event.getEventType(), event.getSourceType(),
					event.getSourceID(), event.getID());
			logger.finer(msg);
		} catch (MessagingException me) {
			msg = "A mail exception occurred when handling the mail event '%s/%s/%s/%s' "
					+ "(service: %s). We fail the corresponding activity.";
			msg = String.format(msg, event.getEventType(), event.getSourceType(),
					event.getSourceID(), event.getID(), Arrays.toString(event.getEventManager()));
			throw new ApplicationFailedException(msg, HANDLER_MAIL_MESSAGING_EXCEPTION_STATE,
					HANDLER_MAIL_MESSAGING_EXCEPTION_CODE, me);
		} catch (IOException ioe) {
			msg = "An IOexception occurred when handling the mail event '%s/%s/%s/%s' "
					+ "(service: %s). We fail the corresponding activity.";
			msg = String.format(msg, event.getEventType(), event.getSourceType(),
					event.getSourceID(), event.getID(), Arrays.toString(event.getEventManager()));
			throw new ApplicationFailedException(msg, HANDLER_MAIL_IO_EXCEPTION_STATE,
					HANDLER_MAIL_IO_EXCEPTION_CODE, ioe);
		}

		// Every path that does not throw returns false.
		return false;
	}

	/**
	 * Handles a mail event when a field is defined.
	 *
	 * @param field
	 *            Field defined by the activity handler.
	 * @param param
	 *            Parameter which to fill.
	 * @param event
	 *            The mail event that caused the handling.
	 * @param data
	 *            Accessor for the process instance in which the activity was created.
	 */
	protected void handleField(String field, Parameter param, MailEvent event, ActivityData data)
			throws IOException, MessagingException {
		// String forms come from the event's stored values (subject, senders, recipients, date),
		// while UDT and file conversions work on the raw javax.mail Message.
		Message message = event.getMessage();
		String paramName = param.getName();
		ProcessConstants.AdeptDataType dataType = param.getDataType();
		try {
			// Field names are compared exactly and case-sensitively, so "subject" or "SentDate"
			// falls through to the unknown-field branch.
			if (field.equals("Subject")) {
				data.writeOutputString(paramName, event.getSubject());
			} else if (field.equals("From")) {
				if (dataType == ProcessConstants.AdeptDataType.STRING) {
					// write concatenated string of all sender addresses
					String addresses = StringTools.join(", ", event.getSenders());
					data.writeOutputString(paramName, addresses);
				} else { // UDT or MailAddressList-UDT
					// Any data type other than STRING takes the UDT path; the Address array from
					// the message is converted by MailTools.
					UDTValue listUDT = MailTools.addressListToUDT(param, message.getFrom(), logger);
					data.writeOutputUDT(paramName, listUDT);
				}
			} else if (field.equals("To")) {
				// Recipients are handled the same way as senders: a joined string for STRING
				// parameters, otherwise a UDT built from all recipient addresses of the message.
				if (dataType == ProcessConstants.AdeptDataType.STRING) {
					// write concatenated string of all recipient addresses
					String addresses = StringTools.join(", ", event.getAllRecipients());
					data.writeOutputString(paramName, addresses);
				} else { // UDT / MailAddressList UDT
					UDTValue listUDT = MailTools.addressListToUDT(param,
							message.getAllRecipients(), logger);
					data.writeOutputUDT(paramName, listUDT);
				}
			} else if (field.equals("Sent Date")) {
				Date sentDate = event.getSentDate();
				data.writeOutputDate(paramName, sentDate);
			} else if (field.equals("Body")) {
				// MailTools extracts the body text from the message; the same call supplies the
				// text that handleRegEx matches against.
				String bodyString = MailTools.getStringContentOfMessage(message);
				data.writeOutputString(paramName, bodyString);
			} else if (field.equals("Message")) {
				// Only USERDEFINED parameters receive the message as a UDT. Every other data type
				// receives the URI of a file written by MailTools.
				if (dataType == ProcessConstants.AdeptDataType.USERDEFINED) {
					UDTValue udtValue;
					// The choice depends only on the UDT name: "File" or "FileUDT" selects the
					// file-based conversion that uses fileStore. Any other UDT name gets a generic
					// ADEPT2UDTValue built from the message input stream.
					if ("File".equals(param.getUDTName()) || "FileUDT".equals(param.getUDTName())) {
						// FIXME: this hack assumes that if the user has a UDT "File" or "FileUDT",
						// this UDT is a FileUDT.
						udtValue = MailTools.getMessageAsFileUDT(event, fileStore, logger);
					} else {
						// use the general UDT, not specific FileUDT
						udtValue = new ADEPT2UDTValue(param.getUDTName(), message.getInputStream());
					}
					data.writeOutputUDT(paramName, udtValue);
				} else {
					File file = MailTools.writeMessageToFile(event, false, fileStore, logger);
					// The parameter holds a file URI pointing to the written message, not the
					// message content itself.
					data.writeOutputURI(paramName, file.toURI());
				}
			} else if (field.equals("Attachments")) {
				// Attachments always go through the UDT conversion, whatever the parameter's data
				// type, and may use fileStore.
				UDTValue attachmentUDT = MailTools.attachmentsToUDT(param, event, fileStore,
						logger);
				data.writeOutputUDT(paramName, attachmentUDT);
			} else {
				// An unrecognised field name is logged at info level and skipped. It does not fail
				// the activity.
				String msg = "The parameter configuration '%s' for output parameter '%s' does not "
						+ "specify a valid attribute of a mail for mail event '%s/%s/%s/%s' "
						+ "(service: %s). Ignoring and continuing with further parameter.";
				msg = String.format(msg, field, paramName, event.getEventType(),
						event.getSourceType(), event.getSourceID(), event.getID(),
						Arrays.toString(event.getEventManager()));
				logger.info(msg);
			}
		} catch (InvalidDataTypeException idte) {
			String msg = "An InvalidDataTypeException occurred when converting value of field '%s' "
					+ "of mail event '%s/%s/%s/%s' (service: %s) to UDT. We fail the corresponding activity.";
			msg = String.format(msg, field, event.getEventType(), event.getSourceType(),
					event.getSourceID(), event.getID(), Arrays.toString(event.getEventManager()));
			throw new ApplicationFailedException(msg,
					HANDLER_MAIL_INVALID_DATA_TYPE_EXCEPTION_STATE,
					HANDLER_MAIL_INVALID_DATA_TYPE_EXCEPTION_CODE, idte);
		}
	}

	/**
	 * Handles a mail event when a regular expression is defined.
	 *
	 * @param regex
	 *            Regular expression defined by the activity handler.
	 * @param param
	 *            Parameter which to fill.
	 * @param event
	 *            The mail event that caused the handling.
	 * @param data
	 *            Facade for the process instance in which the activity was created.
	 */
	protected void handleRegEx(String regex, Parameter param, MailEvent event, ActivityData data)
			throws MessagingException, IOException {
		Message message = event.getMessage();
		String paramName = param.getName();
		ProcessConstants.AdeptDataType dataType = param.getDataType();

		// Get matching group (1 if not present):
		Long groupConf = param.getConfiguration().getInteger(MailEventActivityHandler.PAC_MAIL_EVENT_REGEX_GROUP);
		// The group index comes from the parameter's own MailEvent.Group setting as a Long and is
		// narrowed to int; it defaults to 1 when the setting is absent.
		int group;
		if (groupConf != null) {
			group = groupConf.intValue();
		} else {
			group = 1;
		}
		String msg = "Found regex '%s' for parameter '%s' using group #%s for event '%s/%s/%s/%s' (service: %s).";
		msg = String.format(msg, regex, paramName, group, event.getEventType(),
				event.getSourceType(), event.getSourceID(), event.getID(),
				Arrays.toString(event.getEventManager()));
		logger.finest(msg);

		// Evaluate the regular expression.
		Pattern pattern = Pattern.compile(regex, Pattern.DOTALL | Pattern.MULTILINE);
		String bodyString = MailTools.getStringContentOfMessage(message);
		// The pattern is compiled with DOTALL and MULTILINE, so "." also matches line breaks and
		// "^" and "$" match at line boundaries within the body.
		Matcher matcher = pattern.matcher(bodyString);
		String matchedString = null;
		// matches() requires the whole body to match, not just a part of it. For example,
		// ".*Order: (\d+).*" against "Hi\nOrder: 42\nBye" matches, and group 1 is "42".
		boolean matches = matcher.matches();
		// A group index above groupCount leaves matchedString null instead of throwing. Group 0
		// stands for the whole match.
		if (matches && matcher.groupCount() >= group) {
			// The captured text is trimmed. A group that took no part in the match yields null.
			matchedString = matcher.group(group) != null ? matcher.group(group).trim() : null;
		}

		// A BOOLEAN parameter only records whether the whole body matched. The group is ignored,
		// and false is written when there is no match.
		if (dataType == ProcessConstants.AdeptDataType.BOOLEAN) {
			// Data type boolean: only check if things match and write the result.
			data.writeOutputBoolean(paramName, matches);
		} else {
			// Other data types, so we need to write the matching group as string.
			if (!matches || matchedString == null) {
				// An optional parameter is simply left unwritten when there is no usable match.
				if (param.isOptional()) {
					return; // nothing more to do in case of still success
				} else {
					// For a mandatory parameter the failure is only logged. Nothing is written and
					// the method returns normally, so any failure arises outside this method.
					msg = "Parameter '%s' is mandatory but regex '%s' did not match"
							+ "or did not have a group #%s for event '%s/%s/%s/%s' (service: %s). "
							+ "This will probably fail the activity.";
					msg = String.format(msg, paramName, regex, group, event.getEventType(),
							event.getSourceType(), event.getSourceID(), event.getID(),
							Arrays.toString(event.getEventManager()));
					logger.severe(msg);
					return;
				}
			}

			// convert the matched string according to the data type of the parameter
			switch (dataType) {
			case DATE:
				// The default SimpleDateFormat uses the default locale's short date-time pattern.
				// That pattern is captured first so it can be logged, and leniency lets
				// out-of-range fields roll over.
				SimpleDateFormat sdf = new SimpleDateFormat();
				String dateFormatPattern = sdf.toPattern();
				try {
					sdf.setLenient(true);
					Date value = sdf.parse(matchedString);
					data.writeOutputDate(paramName, value);
				} catch (ParseException pe) {
					msg = "Could not parse the date with pattern '%s' for matched string '%s' for parameter '%s' for "
							+ "event '%s/%s/%s/%s' (service: %s). This may fail the activity.";
					msg = String.format(msg, dateFormatPattern, matchedString, paramName,
							event.getEventType(), event.getSourceType(), event.getSourceID(),
							event.getID(), Arrays.toString(event.getEventManager()));
					// Parse failures in this switch are logged with the exception attached. The
					// parameter stays unwritten and no exception leaves the method.
					logger.log(Level.WARNING, msg, pe);
				}
				break;
			case FLOAT:
				try {
					// Double.parseDouble accepts forms such as "3.5" or "1e3". Whitespace around
					// the value was already removed by trim.
					double value = Double.parseDouble(matchedString);
					data.writeOutputFloat(paramName, value);
				} catch (NumberFormatException nfe) {
					msg = "Could not parse a double for matched string '%s' for parameter '%s' for "
							+ "event '%s/%s/%s/%s' (service: %s). This may fail the activity.";
					msg = String
							.format(msg, matchedString, paramName, event.getEventType(),
									event.getSourceType(), event.getSourceID(), event.getID(),
									Arrays.toString(event.getEventManager()));
					logger.log(Level.WARNING, msg, nfe);
				}
				break;
			case INTEGER:
				try {
					// Long.parseLong accepts only integral text: "42" becomes 42, while "42.0" or
					// a value outside the long range throws NumberFormatException, which is
					// logged.
					long value = Long.parseLong(matchedString);
					data.writeOutputInteger(paramName, value);
				} catch (NumberFormatException nfe) {
					msg = "Could not parse a long for matched string '%s' for parameter '%s' for "
							+ "event '%s/%s/%s/%s' (service: %s). This may fail the activity.";
					msg = String
							.format(msg, matchedString, paramName, event.getEventType(),
									event.getSourceType(), event.getSourceID(), event.getID(),
									Arrays.toString(event.getEventManager()));
					logger.log(Level.WARNING, msg, nfe);
				}
				break;
			case STRING:
				// The trimmed group text is written unchanged.
				data.writeOutputString(paramName, matchedString);
				break;
			case URI:
				try {
					// The URI constructor only checks syntax; the URI is not resolved or accessed.
					URI value = new URI(matchedString);
					data.writeOutputURI(paramName, value);
				} catch (URISyntaxException urise) {
					msg = "Could not parse a URI for matched string '%s' for parameter '%s' for "
							+ "event '%s/%s/%s/%s' (service: %s). This may fail the activity.";
					msg = String
							.format(msg, matchedString, paramName, event.getEventType(),
									event.getSourceType(), event.getSourceID(), event.getID(),
									Arrays.toString(event.getEventManager()));
					logger.log(Level.WARNING, msg, urise);
				}
				break;
			default:
				// Data types not listed in this switch, such as USERDEFINED, cannot receive a
				// regex result. They are logged as severe and left unwritten.
				msg = "Parameter '%s' has the unsupported data type '%s' when handling event '%s/%s/%s/%s' (service: %s).";
				msg = String.format(msg, paramName, dataType.name(), event.getEventType(),
						event.getSourceType(), event.getSourceID(), event.getID(),
						Arrays.toString(event.getEventManager()));
				logger.severe(msg);
				break;
			}
		}
	}
}
