package de.bellero.adept2.model.jmx;

/**
 * A service that provides an MBean for its management; the registry registers it with the
 * platform MBean server.
 */
public interface MBeanProvider {

	/**
	 * @return the MBean of the service, <code>null</code> if there is none
	 */
	Object getMBean();
}
