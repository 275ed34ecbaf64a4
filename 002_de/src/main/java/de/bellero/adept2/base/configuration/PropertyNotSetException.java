package de.bellero.adept2.base.configuration;

/**
 * Signals that a property which is declared as required in a {@link ConfigurationDescription} has
 * no value in the configuration of a component instance.
 */
public class PropertyNotSetException extends ConfigurationException
{
	/**
	 * Fixed serialization version of this exception.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message naming the missing property
	 */
	public PropertyNotSetException(String message)
	{
		// As a ConfigurationException subclass, this is caught by handlers of that type too.
		super(message);
	}
}
