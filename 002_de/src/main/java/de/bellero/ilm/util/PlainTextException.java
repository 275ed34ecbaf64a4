package de.bellero.ilm.util;

import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for an IlmException carrying an additional plain text exception message.
 */
@XmlType(name = "PlainTextException")
public class PlainTextException extends IlmException {

	/**
	 * Serialized form version.
	 */
	private static final long serialVersionUID = 1L;

	/** temporary exception-message-holder */
	public final String excpMessage;

	/**
	 * the client needs to differentiate whether this is a plain text exception, so it needs to be parsed differently than exception-like XML
	 * 
	 * @param message the original message (may be null) of the exception thrown on the server side
	 * @param excpMessage the message that the original exception has delivered
	 */
	public PlainTextException(String message, String excpMessage) {
		// excpMessage is kept separately from message so the client can tell a plain text
		// exception from exception-like XML.
		super(message);
		// Final and set only here, so this type has no no-argument constructor for unmarshalling.
		this.excpMessage = excpMessage;
	}

}
