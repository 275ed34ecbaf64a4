package de.bellero.adept2.model.communication.webservice;

/**
 * An exception that is sent in place of another exception.
 */
public interface ReplacingException {

	/**
	 * @return the class name of the exception that this exception replaces
	 */
	String getReplacedExceptionClassName();
}
