package de.bellero.adept2.model.communication.webservice;

import java.util.UUID;

/**
 * An exception whose stack trace can be suppressed when it is sent to a caller; it carries the ID
 * of the server log entry instead.
 */
public interface StackSuppressingException {

	/**
	 * @return the ID of the log entry on the server
	 */
	UUID getLogId();

	/**
	 * @param id the ID of the log entry on the server
	 */
	void setLogId(UUID id);

	/**
	 * @param suppressStack whether the stack trace is to be suppressed
	 */
	void setSuppressStack(boolean suppressStack);
}
