package de.bellero.filero.datasource;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * The base exception of the FILERO data source. It is unchecked, so it can be thrown from
 * constructors and from {@link FileroConnection#close()}.
 * <p>
 * Errors reported by the FILERO server carry the FILERO status code (see {@link FileroStatusCodes}), the FILERO message
 * ID (if the server message contains one) and the translations of that message.
 *
 * @see de.bellero.filero.datasource
 */
public class FileroException extends RuntimeException {

	/**
	 * This is part of the serialized form; changing it makes instances serialized by other builds
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 6114378295064623018L;

	/** The FILERO status code, or null if the error was not reported by the server. */
	private final Long statusCode;

	/** Whether the same request may succeed when it is repeated, e.g. with a new ticket. */
	private final boolean temporary;

	/**
	 * This is null until set, because no constructor takes it.
	 */
	private String messageId;

	/**
	 * It starts empty and is never null, since the setter maps null to the empty map.
	 */
	private Map<Locale, String> localizedMessages = Collections.emptyMap();

	/**
	 * Creates a new exception without a FILERO status code.
	 *
	 * @param message the error message in English language
	 */
	public FileroException(String message) {
		// With no status code, getStatusCode returns null, and the exception is never temporary.
		this(message, null, null, false);
	}

	/**
	 * Creates a new exception without a FILERO status code.
	 *
	 * @param message the error message in English language
	 * @param cause the cause of this exception
	 */
	public FileroException(String message, Throwable cause) {
		this(message, cause, null, false);
	}

	/**
	 * Creates a new exception for an error reported by the FILERO server.
	 *
	 * @param message the error message
	 * @param statusCode the FILERO status code
	 */
	public FileroException(String message, long statusCode) {
		// The long is boxed. Only the status code constructors can mark an exception temporary.
		this(message, null, statusCode, false);
	}

	/**
	 * Creates a new exception for an error reported by the FILERO server.
	 *
	 * @param message the error message
	 * @param statusCode the FILERO status code
	 * @param temporary whether the error is possibly temporary, i.e. a repeated request may succeed
	 */
	public FileroException(String message, long statusCode, boolean temporary) {
		this(message, null, statusCode, temporary);
	}

	/**
	 * All public constructors end here, and temporary is true only when a status code is given as
	 * well.
	 */
	private FileroException(String message, Throwable cause, Long statusCode, boolean temporary) {
		super(message, cause);
		this.statusCode = statusCode;
		this.temporary = temporary;
	}

	/**
	 * @return the FILERO status code, or null if the error was not reported by the FILERO server
	 */
	public Long getStatusCode() {
		return statusCode;
	}

	/**
	 * @return true if the error is possibly temporary, i.e. repeating the request (with a new connection) may succeed
	 */
	public boolean isTemporary() {
		return temporary;
	}

	/**
	 * @return the ID of the FILERO message, or null if the server message did not contain one
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * @param messageId the ID of the FILERO message
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * @return the translations of the FILERO message by locale, never null
	 */
	public Map<Locale, String> getLocalizedMessages() {
		return localizedMessages;
	}

	/**
	 * @param localizedMessages the translations of the FILERO message by locale; null means none
	 */
	public void setLocalizedMessages(Map<Locale, String> localizedMessages) {
		// The given map is stored without a copy, so later changes by the caller show through. The
		// empty default cannot be modified.
		this.localizedMessages = localizedMessages != null ? localizedMessages : Collections.emptyMap();
	}
}
