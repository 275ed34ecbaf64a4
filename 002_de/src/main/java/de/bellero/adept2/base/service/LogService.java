package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.logging.Logger;

/**
 * Logging support a service offers to its parts.
 */
public interface LogService
{
	/**
	 * @param cls
	 *            the class to log for
	 * @return the logger for the class within the context of the service
	 */
	public Logger getClassSpecificJulLogger(Class<?> cls);

	/**
	 * Adds a context to the log output of the current thread until it is changed again or reverted.
	 * 
	 * @param context
	 *            the context, an empty string removes the context
	 */
	public void changeLogContext(String context);

	/**
	 * Reverts the changes of the log context of the current thread.
	 */
	public void revertLogContextChanges();

	/**
	 * Logs the entry of a method.
	 * 
	 * @param method
	 *            the name of the method
	 * @param session
	 *            the session of the caller, may be <code>null</code>
	 * @param message
	 *            the message
	 */
	public void logMethodEntry(String method, SessionToken session, String message);

	/**
	 * Logs the entry of a method together with up to five parameters.
	 * 
	 * @param method
	 *            the name of the method
	 * @param session
	 *            the session of the caller, may be <code>null</code>
	 * @param message
	 *            the message
	 * @param param1
	 *            parameter
	 * @param param2
	 *            parameter
	 * @param param3
	 *            parameter
	 * @param param4
	 *            parameter
	 * @param param5
	 *            parameter
	 */
	public void logMethodEntry(String method, SessionToken session, String message, Object param1, Object param2, Object param3, Object param4,
			Object param5);

	/**
	 * Logs the exit of the method entered last.
	 * 
	 * @param message
	 *            the message
	 */
	public void logMethodExit(String message);
}
