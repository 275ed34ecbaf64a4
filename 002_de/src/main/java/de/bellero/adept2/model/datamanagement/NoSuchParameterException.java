package de.bellero.adept2.model.datamanagement;

/**
 * Thrown when a parameter is accessed that does not exist (in the accessed form).
 */
public class NoSuchParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 * @param parameterName the name of the parameter
	 */
	public NoSuchParameterException(String message, String parameterName) {
		// A non-null message is used unchanged, and the parameter name is then left out.
		super(null == message ? String.format("There is no parameter '%s'.", parameterName) : message);
	}
}
