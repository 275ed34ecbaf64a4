package de.bellero.adept2.model.communication.webservice;

/**
 * Thrown when a required parameter of a web service request is missing.
 */
public class ParameterMissingException extends ParameterException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param name the name of the parameter
	 * @param location where the parameter was expected (e.g. "header", "cookie")
	 * @param expectedClass the class that has been expected
	 */
	public ParameterMissingException(String name, String location, Class<?> expectedClass) {
		// A missing parameter has no failure to wrap, so the cause is always null.
		super("The required parameter " + name + " (" + location + ") is missing.", name, location, expectedClass, null);
	}
}
