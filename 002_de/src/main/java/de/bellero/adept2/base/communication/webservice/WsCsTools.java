package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.configuration.GlobalProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Tools of the web service communication.
 */
public class WsCsTools {

	/**
	 * Logs a SOAP message (level FINEST) and validates the elements of its body against the schema.
	 *
	 * @param message
	 *            the message
	 * @param schema
	 *            the schema, <code>null</code> for no validation
	 * @param logger
	 *            the logger
	 * @param response
	 *            whether the message is a response (otherwise a request), for the messages
	 * @throws WebServiceException
	 *             if the message is not valid or cannot be read
	 */
	public static void logAndValidate(SOAPMessage message, Schema schema, Logger logger, boolean response) {
		String kind = response ? "response" : "request";
		// The message is only written to a buffer when FINEST is on. A failure to log it is logged
		// itself and does not stop the validation.
		if (logger.isLoggable(Level.FINEST)) {
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
				message.writeTo(bos);
				logger.finest(String.format("SOAP %s:%n%s", kind, new String(bos.toByteArray(), GlobalProperties.getUtf8Charset())));
			} catch (SOAPException | IOException e) {
				logger.log(Level.FINEST, String.format("The SOAP %s cannot be logged.", kind), e);
			}
		}

		if (null == schema) {
			return;
		}
		try {
			Validator validator = schema.newValidator();
			// Each element child of the body is validated on its own with the same validator; text
			// and whitespace nodes between them are skipped, and an empty body passes.
			for (Node child = message.getSOAPBody().getFirstChild(); null != child; child = child.getNextSibling()) {
				if (Node.ELEMENT_NODE == child.getNodeType()) {
					validator.validate(new DOMSource(child));
				}
			}
		} catch (SOAPException | SAXException | IOException e) {
			// Any read or validation error is logged at INFO and rethrown as WebServiceException
			// naming the kind of message.
			String msg = "The SOAP %s is not valid: %s";
			msg = String.format(msg, kind, e.getMessage());
			logger.log(Level.INFO, msg, e);
			throw new WebServiceException(msg, e);
		}
	}

	/**
	 * Restores the original scheme of a URI encoded by {@link WSProviderInitData#encodedScheme(URI)}:
	 * the original scheme is the part of the fragment after its last dot, the original fragment the
	 * part before it.
	 *
	 * @param uri
	 *            the encoded URI
	 * @return the decoded URI
	 * @throws URISyntaxException
	 *             if the URI is not encoded or the decoded URI is invalid
	 */
	public static URI decodedScheme(URI uri) throws URISyntaxException {
		String fragment = uri.getFragment();
		int sep = null == fragment ? -1 : fragment.lastIndexOf('.');
		// sep is -1 for a null fragment, so this test short-circuits before fragment.length() is
		// reached. A fragment without a dot or ending in one is rejected. Example: "top.https"
		// gives scheme "https" and fragment "top"; ".https" gives "https" and no fragment.
		if (0 > sep || sep == fragment.length() - 1) {
			throw new URISyntaxException(uri.toString(), "The fragment does not contain the original scheme");
		}
		String scheme = fragment.substring(sep + 1);
		String oldFragment = 0 == sep ? null : fragment.substring(0, sep);
		return new URI(scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), oldFragment);
	}
}
