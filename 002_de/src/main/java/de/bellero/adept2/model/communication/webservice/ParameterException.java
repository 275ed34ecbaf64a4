package de.bellero.adept2.model.communication.webservice;

/**
 * Exception regarding a parameter of a web service request, e.g. a header field.
 */
public class ParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	/** the name of the parameter */
	private final String name;

	/** where the parameter is located (e.g. "header", "cookie") */
	private final String location;

	/** the class that has been expected */
	private final Class<?> expectedClass;

	/**
	 * @param message the message
	 * @param name the name of the parameter
	 * @param location where the parameter is located (e.g. "header", "cookie")
	 * @param expectedClass the class that has been expected
	 * @param cause the cause, may be <code>null</code>
	 */
	protected ParameterException(String message, String name, String location, Class<?> expectedClass, Throwable cause) {
		// Subclasses pass their own message through this protected constructor; the name, location
		// and expected class are stored unchanged, even if null.
		super(message, cause);
		this.name = name;
		this.location = location;
		this.expectedClass = expectedClass;
	}

	/**
	 * @param name the name of the parameter
	 * @param location where the parameter is located (e.g. "header", "cookie")
	 * @param expectedClass the class that has been expected
	 * @param cause the cause, may be <code>null</code>
	 */
	public ParameterException(String name, String location, Class<?> expectedClass, Throwable cause) {
		// The message is built from name and location, e.g. name "X-Token" and location "header"
		// give "The parameter X-Token (header) is invalid."
		this("The parameter " + name + " (" + location + ") is invalid.", name, location, expectedClass, cause);
	}

	/**
	 * @return the name of the parameter
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return where the parameter is located (e.g. "header", "cookie")
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @return the class that has been expected
	 */
	public Class<?> getExpectedClass() {
		return expectedClass;
	}
}
