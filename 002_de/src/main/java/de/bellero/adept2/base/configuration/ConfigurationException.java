package de.bellero.adept2.base.configuration;

/**
 * Signals an invalid or incomplete configuration. As a service cannot work with such a
 * configuration, this is an {@link AbortServiceException}.
 */
public class ConfigurationException extends AbortServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public ConfigurationException(String message)
	{
		// As a subclass, it is caught by every handler of AbortServiceException and is treated the
		// same way.
		super(message);
	}

	/**
	 * @param cause
	 *            the reason of the configuration problem
	 */
	public ConfigurationException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the reason of the configuration problem
	 */
	public ConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
