/*
 * Wraps one XStream instance with a custom converter, XStream's default security and an allow-list
 * of the caller's wildcard patterns plus fixed package patterns and SignedObject. serialise(URI,
 * I) and deserialise(byte[]) use Deflate-compressed UTF-8 XML. The OutputStream and InputStream
 * variants write and read plain, uncompressed UTF-8 XML, so bytes from one pair cannot be read by
 * the other. Runtime failures in XStream are wrapped in CommunicationStackException.
 */
package de.bellero.adept2.base.communication.serialisation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.FileTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.security.SignedObject;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Helper for serialising and deserialising java messages by making use 
 * of an instance of XStream.
 *
 */
public class XStreamTools<I, O> {
	
	/**
	 * A zero-length indent, so PrettyPrintWriter writes no indentation characters.
	 */
	protected final char[] EMPTY_INDENT = new char[0];
	protected final Logger logger;
	protected final XStream xStream;

	public XStreamTools(LogService logService, Collection<String> allowedWildcardTypes) {
		logger = logService.getClassSpecificJulLogger(getClass());
		xStream = new XStream();
		Logger convLogger = logService.getClassSpecificJulLogger(SerialisableConfigurationConverter.class);
		xStream.registerConverter(new SerialisableConfigurationConverter(xStream, convLogger));
		// Only this constructor tells XStream to skip XML elements that have no matching field;
		// the Logger-based constructor does not.
		xStream.ignoreUnknownElements();
		// Default security is set up first, and the allow-list below is then added on top of it.
		XStream.setupDefaultSecurity(xStream);
		int i = 0;
		String[] allowed;
		// The array holds the caller's patterns first, then four fixed ones. Example: two caller
		// patterns give length 6, with the fixed patterns at indexes 2 to 5. A null collection
		// leaves just the four fixed slots.
		if (null == allowedWildcardTypes) {
			allowed = new String[4];
		} else {
			allowed = new String[allowedWildcardTypes.size() + 4];
			for (String type : allowedWildcardTypes) {
				allowed[i++] = type;
			}
		}
		allowed[i++] = "de.bellero.adept2.**";
		allowed[i++] = "org.apache.commons.configuration2.**";
		allowed[i++] = "org.apache.commons.text.**";
		// This is the last slot, so i is not incremented again.
		allowed[i] = "javax.security.auth.callback.*";
		xStream.allowTypesByWildcard(allowed);
		xStream.allowTypes(new Class[] { SignedObject.class});
	}
	
	/**
	 * The given logger serves both this class and the converter. Unlike the other constructor,
	 * this one does not call ignoreUnknownElements.
	 */
	public XStreamTools(Logger logger, Collection<String> allowedWildcardTypes) {
		this.logger = logger;
		xStream = new XStream();
		xStream.registerConverter(new SerialisableConfigurationConverter(xStream, logger));
		XStream.setupDefaultSecurity(xStream);
		int i = 0;
		String[] allowed;
		if (null == allowedWildcardTypes) {
			allowed = new String[4];
		} else {
			allowed = new String[allowedWildcardTypes.size() + 4];
			for (String type : allowedWildcardTypes) {
				allowed[i++] = type;
			}
		}
		allowed[i++] = "de.bellero.adept2.**";
		allowed[i++] = "org.apache.commons.configuration2.**";
		allowed[i++] = "org.apache.commons.text.**";
		allowed[i] = "javax.security.auth.callback.*";
		xStream.allowTypesByWildcard(allowed);
		xStream.allowTypes(new Class[] { SignedObject.class});
	}

	public byte[] serialise(URI remoteIdentifier, I input) throws CommunicationStackException {
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Going to serialise Message '%s' that should be send to '%s'";
			logger.fine(String.format(msg, input, remoteIdentifier));
		}

		byte[] serialisedInput;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// BEST_SPEED trades compression ratio for speed. The deflater is created here so it
			// can be ended in the finally block, which frees its native memory.
			Deflater deflater = new Deflater(Deflater.BEST_SPEED);
			try {
				OutputStream deflaterStream = new DeflaterOutputStream(out, deflater);
				Writer osw = new OutputStreamWriter(deflaterStream, GlobalProperties.getUtf8Charset());
				PrettyPrintWriter writer = new PrettyPrintWriter(osw, PrettyPrintWriter.XML_QUIRKS, EMPTY_INDENT,
						new XmlFriendlyNameCoder());
				boolean writerOpen = true;
				try {
					xStream.marshal(input, writer);
					// Closing the writer closes the whole chain down to the DeflaterOutputStream,
					// which then writes its final compressed block. The bytes are copied only
					// afterwards, because reading out earlier would give an incomplete Deflate
					// stream.
					writer.flush();
					writer.close();
					writerOpen = false;
					serialisedInput = out.toByteArray();
				} finally {
					// Closes the writer only when marshalling failed before the normal close, so
					// the writer is never closed twice.
					if (writerOpen) {
						writer.close();
					}
				}
			} finally {
				deflater.end();
			}
		} catch (RuntimeException e) {
			String msg = "Cannot serialise Message '%s' that should be send to '%s', because an exception occurred during serialisation!";
			msg = String.format(msg, input, remoteIdentifier);
			logger.log(Level.SEVERE, msg, e);
			throw new CommunicationStackException(msg, e);
		}
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Message '%s' that should be sent to '%s' was successfully serialised!";
			logger.fine(String.format(msg, input, remoteIdentifier));
		}
		return serialisedInput;
	}
	
	/**
	 * Writes uncompressed XML to the caller's stream. Closing the writer also closes os, so the
	 * caller cannot write to it afterwards.
	 */
	public void serialise(I input, OutputStream os) throws CommunicationStackException {
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Going to serialise Message '%s'.";
			logger.fine(String.format(msg, input));
		}
		try {
			Writer osw = null;
			try {
				osw = new OutputStreamWriter(os, GlobalProperties.getUtf8Charset());
				PrettyPrintWriter writer = new PrettyPrintWriter(osw, PrettyPrintWriter.XML_QUIRKS, EMPTY_INDENT,
						new XmlFriendlyNameCoder());
				boolean writerOpen = true;
				try {
					xStream.marshal(input, writer);
					writer.flush();
					writer.close();
					writerOpen = false;
				} finally {
					if (writerOpen) {
						writer.close();
					}
				}
				try {
					// A failure at this second close is only logged, because the message has
					// already been fully written.
					osw = FileTools.close(osw);
				} catch (IOException ioe) {
					String msg = "Failed to close output stream that delivered the message to serialise due to an exception! Since the message has been written to the stream, I will continuing to process it.";
					logger.log(Level.WARNING, msg, ioe);
				}
			} finally {
				FileTools.closeQuietly(osw);
			}
		} catch (RuntimeException e) {
			String msg = "Cannot serialise message '%s', because an exception occurred during serialisation!";
			msg = String.format(msg, input);
			logger.log(Level.SEVERE, msg, e);
			throw new CommunicationStackException(msg, e);
		}
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Message '%s' was successfully serialised!";
			logger.fine(String.format(msg, input));
		}
	}
	
	/**
	 * Expects Deflate-compressed UTF-8 XML as produced by serialise(URI, I). The cast to O is
	 * unchecked, so a wrong type only fails where the caller uses the result.
	 */
	public O deserialise(byte[] input) throws CommunicationStackException {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Started to deserialise input.");
		}
		InputStream is = new InflaterInputStream(new ByteArrayInputStream(input));
		O result;
		try {
			InputStreamReader isr = new InputStreamReader(is, GlobalProperties.getUtf8Charset());
			result = (O) xStream.fromXML(isr);
		} catch (RuntimeException re) {
			String msg = "Failed to deserialise input, a runtime exception occurred!";
			throw new CommunicationStackException(msg, re);
		} finally {
			try {
				// The inflater stream is closed on success and on failure; a close error is only
				// logged.
				is.close();
			} catch (IOException ioe) {
				String msg = "Failed to close input stream that delivered the message to serialise due to an exception! Since the message has been read from the stream, I will continuing to process it.";
				logger.log(Level.WARNING, msg, ioe);
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Deserialised input successfully!");
		}
		return result;
	}

	/**
	 * Reads uncompressed UTF-8 XML from the caller's stream, as written by serialise(I,
	 * OutputStream).
	 */
	public O deserialise(InputStream is) throws CommunicationStackException {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Started to deserialise input.");
		}
		InputStreamReader isr = null;
		O result;
		try {
			isr = new InputStreamReader(is, GlobalProperties.getUtf8Charset());
			result = (O) xStream.fromXML(isr);
		} catch (RuntimeException re) {
			String msg = "Failed to deserialise input, a runtime exception occurred!";
			throw new CommunicationStackException(msg, re);
		}
		// Reached only after a successful read, and closing the reader also closes the caller's
		// stream. When fromXML throws, this method does not close the stream.
		try {
			isr = FileTools.close(isr);
		} catch (IOException ioe) {
			String msg = "Failed to close input stream that delivered the message to serialise due to an exception! Since the message has been read from the stream, I will continuing to process it.";
			logger.log(Level.WARNING, msg, ioe);
		} finally {
			FileTools.closeQuietly(isr);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Deserialised input successfully!");
		}
		return result;
	}

}
