package de.bellero.adept2.base.configuration;

import org.apache.commons.configuration2.Configuration;

/**
 * Validates a configuration beyond the checks of the single properties of a
 * {@link ConfigurationDescription}, e.g. dependencies between properties. Subclasses override
 * {@link #validate(Configuration)} and report problems with the <code>rebuke</code> methods. This
 * class is also the default validator of a description; it accepts every configuration.
 */
public class ConfigurationValidator
{
	/** The name of the validated instance, <code>null</code> while validating a description itself. */
	protected String		instanceName;
	/** The class whose configuration is validated. */
	protected Class<?>	implementingClass;

	/**
	 * Initialises the validator before it is used.
	 * 
	 * @param instanceName
	 *            the name of the validated instance, may be <code>null</code>
	 * @param implementingClass
	 *            the class whose configuration is validated
	 */
	protected void init(String instanceName, Class<?> implementingClass)
	{
		// These values are only used in the rebuke messages; a null name or class shows up there
		// as "null".
		this.instanceName = instanceName;
		this.implementingClass = implementingClass;
	}

	/**
	 * Validates the configuration. The default implementation has no further rules.
	 * 
	 * @param configuration
	 *            the configuration to validate
	 * @throws ConfigurationException
	 *             if the configuration is invalid
	 */
	protected void validate(Configuration configuration) throws ConfigurationException
	{
		// no rules beyond those of the single properties
	}

	/**
	 * Rejects the configuration.
	 * 
	 * @param message
	 *            describes the problem
	 * @throws ConfigurationException
	 *             always
	 */
	protected void rebuke(String message) throws ConfigurationException
	{
		// String.format prints a null instanceName as "null", e.g. while a description itself is
		// validated.
		String msg = "The configuration of the component instance '%s' (with the implementing class '%s') is invalid: %s";
		throw new ConfigurationException(String.format(msg, instanceName, getClassName(), message));
	}

	/**
	 * Rejects the configuration since a required value is missing.
	 * 
	 * @param key
	 *            the key of the missing value
	 * @throws ConfigurationException
	 *             always
	 */
	protected void rebukeMissingValue(String key) throws ConfigurationException
	{
		// PropertyNotSetException extends ConfigurationException, so a caller catching
		// ConfigurationException also receives missing values.
		String msg = "The configuration of the component instance '%s' (with the implementing class '%s') is missing a value for its property '%s'!";
		throw new PropertyNotSetException(String.format(msg, instanceName, getClassName(), key));
	}

	/**
	 * Rejects the configuration since a value is not allowed.
	 * 
	 * @param configuration
	 *            the validated configuration, used to report the current value
	 * @param key
	 *            the key of the illegal value
	 * @param reason
	 *            why the value is not allowed
	 * @throws ConfigurationException
	 *             always
	 */
	protected void rebukeIllegalValue(Configuration configuration, String key, String reason) throws ConfigurationException
	{
		String msg = "The configuration of the component instance '%s' (with the implementing class '%s') has an illegal value for its property '%s': '%s' (%s)";
		// The value is read only for the message. A key missing from the configuration yields null
		// and is printed as "null".
		Object value = configuration.getProperty(key);
		throw new ConfigurationException(String.format(msg, instanceName, getClassName(), key, value, reason));
	}

	private String getClassName()
	{
		// Guards against a validator used before init, so the message still builds.
		return (null != implementingClass) ? implementingClass.getName() : null;
	}
}
