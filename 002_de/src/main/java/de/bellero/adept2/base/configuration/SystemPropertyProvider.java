package de.bellero.adept2.base.configuration;

import java.util.Locale;

/**
 * Provides the properties of the platform from the Java system properties (e.g.
 * <code>-Darflow.datadir=...</code>) and/or the environment of the process (e.g.
 * <code>ARFLOW_DATADIR</code>). System properties take precedence. The directories of the platform
 * fall back to the defaults of {@link GlobalProperties}.
 */
public class SystemPropertyProvider implements ConfigurationPropertyProvider
{
	private final boolean	useSystemProperties;
	private final boolean	useEnvironment;

	/**
	 * @param useSystemProperties
	 *            whether the Java system properties are read
	 * @param useEnvironment
	 *            whether the environment variables are read; the name of a property is upper cased and its dots
	 *            are replaced by underscores
	 */
	public SystemPropertyProvider(boolean useSystemProperties, boolean useEnvironment)
	{
		this.useSystemProperties = useSystemProperties;
		this.useEnvironment = useEnvironment;
	}

	@Override
	public String getProperty(String name)
	{
		// Lookup order: system property, then environment variable, then the directory default.
		// The first non-null value wins.
		String ret = null;
		if (useSystemProperties)
			ret = System.getProperty(name);
		if (null == ret && useEnvironment)
			ret = System.getenv(name.replace('.', '_').toUpperCase(Locale.ENGLISH));
		if (null == ret)
			ret = GlobalProperties.getDefaultDir(name);
		return ret;
	}
}
