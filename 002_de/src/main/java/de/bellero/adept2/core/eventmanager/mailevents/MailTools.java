package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.InvalidUDTException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Methods for customization of {@link MailEvent}s and {@link Message}s.
 */
public class MailTools {

	/**
	 * {@link ProcessConstants.AdeptDataType#STRING STRING} list type name.
	 */
	protected static final String STRING_LIST_TYPE = SystemDataConstants.getUdtNameListOfSimpleType(ProcessConstants.AdeptDataType.STRING);
	
	/**
	 * {@link ProcessConstants.AdeptDataType#URI URI} list type name.
	 */
	protected static final String URI_LIST_TYPE = SystemDataConstants.getUdtNameListOfSimpleType(ProcessConstants.AdeptDataType.URI);
	
	/**
	 * The maximal length of a file name created for storage of a mail event. 
	 */
	public static final int MAX_FILE_NAME_LENGTH = 250;
	
	/** Parameter name constant for the full message file UDT related to {@link MailEvent}. */
	public static final String PARAM_MESSAGE = "Message";
	
	/** Parameter name constant for the attachment list UDT related to {@link MailEvent}. */
	public static final String PARAM_ATTACHMENTS = "Attachments";
	
	/** Parameter name constant for the body string of the message related to {@link MailEvent}. */
	public static final String PARAM_BODY = "Body";
	
	/** Parameter name constant for the To-mail-addresses string list of the message related to {@link MailEvent}. */
	public static final String PARAM_TO = "To";
	
	/** Parameter name constant for the CC-mail-addresses string list of the message related to {@link MailEvent}. */
	public static final String PARAM_CC = "CC";
	
	/** Parameter name constant for the BCC-mail-addresses string list of the message related to {@link MailEvent}. */
	public static final String PARAM_BCC = "BCC";
	
	/** Parameter name constant for the From-mail-addresses string list of the message related to {@link MailEvent}. */
	public static final String PARAM_FROM = "From";
	
	/** Parameter name constant for the sent date string of the message related to {@link MailEvent}. */
	public static final String PARAM_SENT_DATE = "Sent Date";
	
	/** Parameter name constant for the subject string of the message related to {@link MailEvent}. */
	public static final String PARAM_SUBJECT = "Subject";
	
	/** Sub table name constant for a mail address sub table(s) related to a message contained in the {@link MailEvent}. */
	public static final String SUBTABLE_NAME_MAIL_ADDRESSES = "MailAddresses";

	/** Configuration key for critical setting of message notification process configurations (values: 'true' or 'false'). */
	public static final String CONF_IS_CRITICAL = "IsCritical";
	
	/** Configuration key for the path of the file system location where to place the mail files (optional). */
	public static final String CONF_FILE_STORE_PATH = "FileStorePath";

	/**
	 * Returns a string array containing the string representation of the given addresses. In case an
	 * {@link InternetAddress} an is involved, the resulting string value is not decoded.
	 * 
	 * @param addresses the {@link Address} objects to create a string representation of, possibly empty
	 *        or <code>null</code>.
	 * @return a non-<code>null</code> string array with the same number of entries as the given one or an
	 *         empty array if the incoming one was empty or <code>null</code>.
	 * 
	 * @deprecated Use {@link #toString(Address[], Logger)} instead for a more stable retrieval.
	 */
	@Deprecated
	public static String[] toString(Address[] addresses) {
		String[] ret;
		if(addresses != null) {
			ret = new String[addresses.length];
			for(int i = 0; i < addresses.length; i++) {
				// Unlike the logger variant, this one throws on a null entry and leaves encoded
				// words undecoded.
				ret[i] = addresses[i].toString();
			}
		} else {
			ret = new String[0];
		}
		return ret;
	}

	/**
	 * Returns a string array containing the string representation of the given addresses. In case an
	 * {@link InternetAddress} is involved, its unicode string is used; otherwise the resulting string value
	 * is decoded. If the decoding fails, the still encoded value is taken as a fall back.
	 * 
	 * @param addresses the {@link Address} objects to create a string representation of, possibly empty
	 *        or <code>null</code>.
	 * @param logger logger to provide details for logging on exceptional situations.
	 * @return a non-<code>null</code> string array with the same number of entries as the given one or an
	 *         empty array if the incoming one was empty or <code>null</code>.
	 */
	public static String[] toString(Address[] addresses, Logger logger) {
		String[] ret;
		if(null != addresses) {
			ret = new String[addresses.length];
			for(int i = 0; i < addresses.length; i++) {
				// Only non-InternetAddress entries go through MIME decoding; InternetAddress has
				// its own Unicode rendering.
				if(addresses[i] instanceof InternetAddress) {
					ret[i] = ((InternetAddress)addresses[i]).toUnicodeString();
				} else {
					try {
						ret[i] = MimeUtility.decodeText(addresses[i].toString());
					} catch(UnsupportedEncodingException uee) {
						ret[i] = addresses[i].toString();
						// The fallback path logs only at FINE, so a decoding failure is silent at
						// the default log levels.
						if(logger.isLoggable(Level.FINE)) {
							String msg = "Could not decode mail address '%s' using it encoded.";
							msg = String.format(msg, ret[i]);
							logger.log(Level.FINE, msg, uee);
						}
					}
				}
			}
		} else {
			ret = new String[0];
		}
		return ret;
	}
	
	/**
	 * Provides a string version of a {@link Message} for logging purposes containing the subject, the from and
	 * to address, and the sent date.
	 * 
	 * @param message the mail message object.
	 * @param logger for logging exceptional cases.
	 * @return the string version of the message.
	 */
	public static String toString(Message message, Logger logger) {
		StringBuilder ret = new StringBuilder("Message '");
		try {
			ret.append(message.getSubject());
			ret.append("' sent by '");
			ret.append(Arrays.toString(message.getFrom()));
			ret.append("' to '");
			ret.append(Arrays.toString(message.getAllRecipients()));
			ret.append("' at '");
			// A null sent date is formatted as "null" by the %t conversion and does not throw.
			ret.append(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", message.getSentDate()));
			ret.append("'.");
		} catch(MessagingException me) {
			String msg = "Could not provide a string for a message due a messaging exception when accessing the message.";
			logger.log(Level.FINE, msg, me);
			// The builder may already hold part of the details, such as the subject, before this
			// marker is appended.
			ret.append("<details not available>'.");
		}
		return ret.toString();
	}
	
	/**
	 * Returns the body content of the given message as a string.
	 * 
	 * @param message the message to get the content from.
	 * @return the string representation of the content of the message.
	 * @throws MessagingException in case an exception occurs.
	 * @throws IOException in case an exception occurs.
	 */
	public static String getStringContentOfMessage(Message message) throws MessagingException, IOException {
		return getStringContent(message); 
	}
	
	/* Recursively descends into parts and the first body part of multiparts until a string is found. */
	private static String getStringContent(Object content) throws MessagingException, IOException {
		// Only the first body part of a multipart is followed, so alternative or later text parts
		// are ignored.
		String ret = null;
		if(content instanceof String) {
			ret = (String)content;
		} else if(content instanceof Part) {
			ret = getStringContent(((Part)content).getContent());
		} else if(content instanceof Multipart) {
			Multipart p = ((Multipart)content);
			if (p.getCount() > 0) {
				ret = getStringContent(p.getBodyPart(0));
			}
		} 
		// Content that is neither a String, Part nor Multipart, or an empty multipart, yields an
		// error text instead of null. A null content would throw here.
		if(ret == null) { // this 'may' happen
			ret = String.format("ERROR: unknown type: %s\n%s", 
					content.getClass().getName(), content.toString());
		}
		return ret;
	}
	
	/**
	 * Converts an array of {@link Address} to a {@link ADEPT2UDTValue} of the allowed UDT name within the given
	 * {@link Parameter}. Currently, two cases are supported: (1) if a string list is expected, the string
	 * representation of each address is used; (2) if a subtable name is expected, the personal and address
	 * information of the {@link InternetAddress}es is provide in two designated columns.
	 * 
	 * @param parameter the parameter to convert addresses for (as binary data).
	 * @param addresses the addresses to convert.
	 * @param logger a logger to log additional information.
	 * @return the created value of the desired UDT.
	 * @throws IOException in case of an IO problem.
	 * @throws InvalidDataTypeException if the parameter has not an expected UDT type.
	 */
	protected static UDTValue addressListToUDT(Parameter parameter, Address[] addresses, Logger logger)
		throws IOException, InvalidDataTypeException {
		String udtName = parameter.getUDTName();
		byte[] ret;
		if(STRING_LIST_TYPE.equals(udtName)) {
			String[] addrs = toString(addresses, logger);
			ArrayList<String> list = new ArrayList<String>(addrs.length);
			list.addAll(Arrays.asList(addrs));
			ret = StreamTools.toByteArray(list);
		} else if("subtable".equals(udtName)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document document = db.newDocument();
				Element subtableElement = document.createElement("Subtable");
				subtableElement.setAttribute("name", SUBTABLE_NAME_MAIL_ADDRESSES);
				subtableElement.setAttribute("template", "false");
				document.appendChild(subtableElement);
				Element currentRowNode;
				// Header row in the sub table
				currentRowNode = document.createElement("Row");
				// Row 0 carries only the column names, with empty values, and serves as the
				// header.
				currentRowNode.setAttribute("id", Integer.toString(0));
				addSubtableElement(currentRowNode, "Name", null);
				addSubtableElement(currentRowNode, "Address", null);
				subtableElement.appendChild(currentRowNode);
				// Non-InternetAddress entries are skipped, but their index is still used, so row
				// ids can have gaps. A null address array throws here, unlike the string-list
				// branch, which yields an empty list.
				for(int i = 0; i < addresses.length; i++) {
					if(addresses[i] instanceof InternetAddress) {
						InternetAddress address = (InternetAddress)addresses[i];
						currentRowNode = document.createElement("Row");
						currentRowNode.setAttribute("id", Integer.toString(i + 1));
						addSubtableElement(currentRowNode, "Name", address.getPersonal());
						addSubtableElement(currentRowNode, "Address", address.getAddress());
						subtableElement.appendChild(currentRowNode);
					}
				}
				ret = XMLHelperTools.getByteArrayForDocument(document);
			} catch(ParserConfigurationException pce) {
				String msg = "XML parser exception while trying to create a subtable UDT for parameter '%s':\n%s";
				msg = String.format(msg, parameter.getName(), StackTraceTools.stackTraceToString(pce));
				throw new IOException(msg);
			}
		} else {
			String[] expct = new String[] { STRING_LIST_TYPE, "subtable" };
			throw new InvalidUDTException(parameter.getName(), expct, udtName);
		}
		String msg = "Converted address list '%s' to UDT type '%s'.";
		logger.finest(String.format(msg, Arrays.toString(addresses), udtName));
		return new ADEPT2UDTValue(udtName, ret);
	}
	
	private static void addSubtableElement(Node parent, String name, String value) {
		Element element = parent.getOwnerDocument().createElement("Element");
		element.setAttribute("name", name);
		element.setAttribute("value", value == null ? "" : value);
		// Rows store a null value as an empty string, so the header row and a missing personal
		// name both yield value="".
		parent.appendChild(element);
	}
	
	/**
	 * Provides the file UDT corresponding to the message of the given {@link MailEvent}.
	 * 
	 * @param event the {@link MailEvent} to get the message file UDT for.
	 * @param fileStore optional path to a file location for storing the mail files.
	 * @param logger helper object for logging information.
	 * @return the file UDT representing the mail message.
	 * @throws MessagingException on troubles during creating a file in the file system.
	 * @throws IOException on troubles during creating a file in the file system.
	 */
	protected static UDTValue getMessageAsFileUDT(MailEvent event, File fileStore, Logger logger)
		throws MessagingException, IOException {
		// The message is written as an intermediate file, which is deleted once the file UDT has
		// been built from it.
		File file = writeMessageToFile(event, true, fileStore, logger);
		UDTValue ret = new FileUDT(file).getAsXML();
		// If the file cannot be deleted now, for example while it is still open, it is removed
		// when the JVM exits instead.
		if(!file.delete()) {
			file.deleteOnExit();
		}
		String msg = "Converted mail/message of event '%s/%s/%s/%s' to file UDT.";
		logger.finest(String.format(msg, event.getEventType(), event.getSourceType(),
			event.getSourceID(), event.getID()));
		return ret;
	}
	
	/**
	 * Writes the {@link Message} of the given {@link MailEvent} to a file into the file system.
	 * 
	 * @param event the {@link MailEvent} to write as file.
	 * @param intermediate <code>true</code> if this should be handled like an intermediate persisted
	 *        file which might be deleted later again; <code>false</code> otherwise.
	 * @param fileStore optional path to a file location for storing the mail files.
	 * @param logger helper object for logging information.
	 * @return the file containing the written e-mail message.
	 * @throws MessagingException on troubles during creating a file in the file system.
	 * @throws IOException on troubles during creating a file in the file system.
	 */
	protected static File writeMessageToFile(MailEvent event, boolean intermediate,
		File fileStore, Logger logger) throws MessagingException, IOException {
		// An intermediate file gets the short, subject-based name, while a kept file is prefixed
		// with a UUID.
		String fileName = createFileNameForEvent(event, !intermediate);
		File file = null;
		boolean success = false;
		try {
			if(fileStore != null) {
				file = new File(fileStore, String.format("%s.eml", fileName));
				// createNewFile returns false when the name already exists in the store, which
				// triggers the UUID fallback below instead of overwriting an existing mail file.
				success = file.createNewFile();
			} else {
				// Temp files get a generated suffix from the platform, so creation is treated as a
				// success unless it throws.
				file = File.createTempFile(fileName, ".eml");
				success = true;
			}
		} catch(IOException | IllegalArgumentException ioe) {
			String msg = String.format(
				"Unable to create file '%s', falling back to a default file name.", fileName);
			logger.log(Level.INFO, msg, ioe);
		}
		// The second attempt uses a plain random UUID and is not guarded, so an IOException here
		// propagates to the caller.
		if(!success) {
			fileName = UUIDTools.createRandomUUID().toString();
			if(fileStore != null) {
				file = new File(fileStore, String.format("%s.eml", fileName));
				success = file.createNewFile();
			} else {
				file = File.createTempFile(fileName, ".eml");
				success = true;
			}
		}
		if(success && file != null) {
			OutputStream os = null;
			try {
				os = new FileOutputStream(file);
	            event.getMessage().writeTo(os);
				// Closing explicitly inside the try lets a close failure surface as an
				// IOException; the finally only cleans up when an earlier step has thrown.
				os = FileTools.close(os);
			} finally {
				FileTools.closeQuietly(os);
			}
			String msg = "Written mail/message of event '%s/%s/%s/%s' to %sfile '%s'.";
			msg = String.format(msg, event.getEventType(), event.getSourceType(),
				event.getSourceID(), event.getID(), (intermediate ? "intermediate" : ""),
				file.getAbsolutePath());
			logger.finest(msg);
		} else {
			// Reached only when the fallback name also exists in the file store.
			throw new IOException();
		}
		return file;
	}
	
	/**
	 * Computes a file name for storing a file related to the given event based on the message subject,
	 * prefixed by a random UUID if requested, or a random UUID if the subject is empty.
	 * <p>
	 * Attention: there is a limitation set for the length of the created file name. See
	 * {@link MailTools#MAX_FILE_NAME_LENGTH} for details.
	 * @param event the event to create the file name for.
	 * @param unique <code>true</code> if a long name with high uniqueness should be generated;
	 *        <code>false</code> if a short name should be generated with not such a 100% uniqueness.
	 * @return the file name for the given event.
	 */
	protected static String createFileNameForEvent(MailEvent event, boolean unique) {
		String ret = event.getSubject();
		if(unique) {
			// With unique set, the UUID prefix comes first so that truncation to
			// MAX_FILE_NAME_LENGTH cuts the subject and keeps the UUID; a 36-character UUID plus
			// '-' leaves 213 characters of subject.
			ret = String.format("%s-%s", UUIDTools.createRandomUUID(), ret);
		} else if(1 > ret.length()) {
			ret = UUIDTools.createRandomUUID().toString();
		}
		if(MAX_FILE_NAME_LENGTH < ret.length()) {
			// Truncation happens before sanitising, so the sanitised name may differ in length
			// from 250 if sanitising replaces or expands characters; the limit applies to the raw
			// subject, or to the UUID plus subject.
			ret = ret.substring(0, MAX_FILE_NAME_LENGTH);
		}
		return FileTools.sanitise(ret, "_", FileTools.Compatibility.WEB_PATH);
	}
	
	/**
	 * Converts the attachments of the message of the given {@link MailEvent} to a {@link ADEPT2UDTValue}
	 * of the allowed UDT name within the given {@link Parameter}.
	 * 
	 * @param parameter the parameter to convert attachments for (as binary data).
	 * @param event the event to create the attachments for.
	 * @param fileStore optional path to a file location for storing the mail files.
	 * @param logger helper object for logging information.
	 * @return the created value of the desired UDT.
	 * @throws MessagingException in case any messaging exception occurs.
	 * @throws IOException in case any IO exception occurs.
	 * @throws InvalidUDTException if the parameter has not an expected UDT type.
	 */
	protected static UDTValue attachmentsToUDT(Parameter parameter, MailEvent event,
		File fileStore, Logger logger) throws MessagingException, IOException, InvalidUDTException {
		String udtName = parameter.getUDTName();
		byte[] ret;
		// The directory name is made unique with a UUID so that attachments of different mails
		// never share a directory.
		String dirName = createFileNameForEvent(event, true);
		LinkedList<Part> parts = new LinkedList<Part>();
		flatAttachmentList(event.getMessage(), parts, logger);
		File dir = null;
		if(fileStore != null) {
			dir = new File(fileStore, dirName);
			// mkdirs returns false when the directory already exists too, so an existing directory
			// with the same name is an error rather than being reused.
			if(!dir.mkdirs()) {
				String msg = "Unable to create directory '%s' for storing the attachments "
					    + "as files for parameter '%s'.";
				msg = String.format(msg, dir, parameter.getName());
				throw new IOException(msg);
			}
		}
		// These four lists are filled in step and are read by index when the subtable rows are
		// built, so their entries must stay aligned.
		ArrayList<URI> uriList = new ArrayList<URI>(parts.size());
		List<String> fileNameList = new ArrayList<String>(parts.size());
		List<String> contentTypeList = new ArrayList<String>(parts.size());
		List<Integer> sizeList = new ArrayList<Integer>(parts.size());
		for(Part part : parts) {
			String fileName = part.getFileName();
			// Parts without a file name, such as inline text bodies, are given a random UUID as
			// their name.
			if(fileName == null || fileName.length() == 0) {
				fileName = UUIDTools.createRandomUUID().toString();
			}
			// strip any path components of the attachment name to stay within the target directory
			String storeName = new File(fileName).getName();
			File file;
			if(dir != null) {
				file = new File(dir, storeName);
			} else {
				// Without a file store, the stored name serves as the temp file prefix, so the
				// actual file name differs from the attachment name; the original name is still
				// recorded in fileNameList.
				file = File.createTempFile(storeName, null);
			}
			writeContentToFile(part.getContent(), file, logger);
			uriList.add(file.toURI());
			// The recorded name is the unstripped attachment name, while the file on disk uses the
			// stripped name.
			fileNameList.add(fileName);
			contentTypeList.add(part.getContentType());
			// getSize may return -1 when the size is unknown, and that value is stored as is.
			sizeList.add(Integer.valueOf(part.getSize()));
		}
		// All attachments are written to files before the UDT type is checked, so an unsupported
		// type throws only after the files exist.
		if(URI_LIST_TYPE.equals(udtName)) {
			ret = StreamTools.toByteArray(uriList);
		} else if("subtable".equals(udtName)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document document = db.newDocument();
				Element subtableElement = document.createElement("Subtable");
				// The attachment subtable uses the same table name as the address subtable.
				subtableElement.setAttribute("name", SUBTABLE_NAME_MAIL_ADDRESSES);
				subtableElement.setAttribute("template", "false");
				document.appendChild(subtableElement);
				Element currentRowNode;
				// Header row in the sub table
				currentRowNode = document.createElement("Row");
				currentRowNode.setAttribute("id", Integer.toString(0));
				addSubtableElement(currentRowNode, "FileName", null);
				addSubtableElement(currentRowNode, "File", null);
				addSubtableElement(currentRowNode, "FileType", null);
				addSubtableElement(currentRowNode, "FileSize", null);
				subtableElement.appendChild(currentRowNode);
				// Row ids start at 1, because id 0 is the header row.
				for(int i = 0; i < uriList.size(); i++) {
					currentRowNode = document.createElement("Row");
					currentRowNode.setAttribute("id", Integer.toString(i + 1));
					addSubtableElement(currentRowNode, "FileName", fileNameList.get(i));
					addSubtableElement(currentRowNode, "File", uriList.get(i).toASCIIString());
					addSubtableElement(currentRowNode, "FileType", contentTypeList.get(i));
					addSubtableElement(currentRowNode, "FileSize", Integer.toString(sizeList.get(i)));
					subtableElement.appendChild(currentRowNode);
				}
				ret = XMLHelperTools.getByteArrayForDocument(document);
			} catch(ParserConfigurationException pce) {
				String msg = "XML parser exception while trying to create a subtable UDT for parameter '%s':\n%s";
				msg = String.format(msg, parameter.getName(), StackTraceTools.stackTraceToString(pce));
				throw new IOException(msg);
			}
		} else {
			String[] expct = new String[] { URI_LIST_TYPE, "subtable" };
			throw new InvalidUDTException(parameter.getName(), expct, udtName);
		}
		String msg = "Converted attachments of event '%s/%s/%s/%s' to UDT type '%s'.";
		logger.finest(String.format(msg, event.getEventType(), event.getSourceType(),
			event.getSourceID(), event.getID(), udtName));
		return new ADEPT2UDTValue(udtName, ret);
	}
	
	private static void flatAttachmentList(Object content, List<Part> parts, Logger logger)
			throws MessagingException, IOException {
		if(content instanceof Part) {
			Part part = (Part)content;
			Object innerContent = part.getContent();
			// A part whose content is a String or a stream counts as a leaf and is collected,
			// including the text bodies; nested multiparts are descended into.
			if(innerContent instanceof String || innerContent instanceof InputStream) {
				parts.add(part);
			} else {
				flatAttachmentList(part.getContent(), parts, logger);
			}
		} else if(content instanceof Multipart) {
			Multipart mp = (Multipart)content;
			// Body parts are visited in order, so attachments keep their order within the message.
			for(int i = 0; i < mp.getCount(); i++) {
				flatAttachmentList(mp.getBodyPart(i), parts, logger);
			}
		} else {
			String msg = "Cannot handle content type '%s':\n%s";
			msg = String.format(msg, content.getClass().getName(), content.toString());
			logger.warning(msg);
		}
	}
	
	/* Writes string content (UTF-8) or stream content to the given file, other content as an error text. */
	private static void writeContentToFile(Object content, File file, Logger logger)
			throws FileNotFoundException, IOException {
		Closeable c = null;
		try {
			if(content instanceof String) {
				// String content is always written as UTF-8, whatever charset the part declared.
				c = new OutputStreamWriter(new FileOutputStream(file), GlobalProperties.getUtf8Charset());
				((Writer)c).write((String)content);
			} else if (content instanceof InputStream) {
				try {
					c = new FileOutputStream(file);
					StreamTools.copyStreamToStream((InputStream)content, (OutputStream)c);
					// The input stream is closed here and then set to null, so the finally closes
					// it only if copying failed.
					content = FileTools.close((InputStream)content);
				} finally {
					FileTools.closeQuietly(((Closeable)content));
				}
			} else {
				String error = String.format("ERROR: unknown type: %s\n%s", 
						content.getClass().getName(), content.toString());
				// The recursive call opens and closes its own writer, so c stays null in this
				// branch.
				writeContentToFile(error, file, logger);
			}
			// Closing inside the try flushes the writer and reports errors; the finally only
			// closes it quietly after a failure.
			c = FileTools.close(c);
		} finally {
			FileTools.closeQuietly(c);
		}
		String msg = "Written content of mail/message to file '%s'.";
		logger.finest(String.format(msg, file.getAbsolutePath()));
	}
}
