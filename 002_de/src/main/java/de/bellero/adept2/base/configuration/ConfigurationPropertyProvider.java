package de.bellero.adept2.base.configuration;

/**
 * Provides the properties of the platform that are not part of a configuration file, e.g. the
 * location of the root configuration (<code>arflow.conf</code>) and the data, library and log
 * directories (<code>arflow.datadir</code>, <code>arflow.libdir</code>, <code>arflow.logdir</code>). They
 * are available in configurations as <code>${arflow:&lt;name&gt;}</code>.
 */
public interface ConfigurationPropertyProvider
{
	/**
	 * @param name
	 *            the name of the property, e.g. <code>arflow.datadir</code>
	 * @return the value or <code>null</code> if the property is not known to this provider
	 */
	public String getProperty(String name);
}
