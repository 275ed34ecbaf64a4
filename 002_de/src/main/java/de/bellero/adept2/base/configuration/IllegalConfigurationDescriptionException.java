package de.bellero.adept2.base.configuration;

/**
 * Signals that a {@link ConfigurationDescription} itself is invalid, e.g. a property is declared
 * twice, a restriction has an illegal syntax or a default value does not fit to its type. This is
 * a programming error of the described class and therefore unchecked.
 */
public class IllegalConfigurationDescriptionException extends RuntimeException
{
	/**
	 * Fixed serialization version of this exception.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public IllegalConfigurationDescriptionException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public IllegalConfigurationDescriptionException(String message, Throwable cause)
	{
		// Keeps the original exception, e.g. a failure to parse a default value, as the cause.
		super(message, cause);
	}
}
