package de.bellero.adept2.model.communication.webservice;

/**
 * Thrown when a parameter of a web service request cannot be converted to the expected type.
 */
public class ParameterTypeException extends ParameterException {

	private static final long serialVersionUID = 1L;

	/** the class of the provided value, may be <code>null</code> */
	private final Class<?> providedClass;

	/**
	 * @param name the name of the parameter
	 * @param location where the parameter is located (e.g. "header", "cookie")
	 * @param expectedClass the class that has been expected
	 * @param cause the cause, may be <code>null</code>
	 */
	public ParameterTypeException(String name, String location, Class<?> expectedClass, Throwable cause) {
		// No provided class is known here, so the message leaves out the "(provided: ...)" part.
		this(name, location, expectedClass, null, cause);
	}

	/**
	 * @param name the name of the parameter
	 * @param location where the parameter is located (e.g. "header", "cookie")
	 * @param expectedClass the class that has been expected
	 * @param providedClass the class of the provided value, may be <code>null</code>
	 * @param cause the cause, may be <code>null</code>
	 */
	public ParameterTypeException(String name, String location, Class<?> expectedClass, Class<?> providedClass, Throwable cause) {
		// For example, name "limit", location "query", expected Integer and provided String give
		// "The parameter limit (query) is not a valid Integer (provided: String)."; with a null
		// expected class the word "value" is used.
		super("The parameter " + name + " (" + location + ") is not a valid "
				+ (null == expectedClass ? "value" : expectedClass.getSimpleName())
				+ (null == providedClass ? "" : " (provided: " + providedClass.getSimpleName() + ")") + ".",
				name, location, expectedClass, cause);
		this.providedClass = providedClass;
	}

	/**
	 * @return the class of the provided value, may be <code>null</code>
	 */
	public Class<?> getProvidedClass() {
		return providedClass;
	}
}
