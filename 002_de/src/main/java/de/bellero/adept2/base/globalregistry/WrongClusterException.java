package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.service.ServiceNotKnownException;

import java.net.URI;
import java.util.Arrays;

/**
 * Signals that a global registry has been asked for a service of another cluster than its own.
 */
public class WrongClusterException extends ServiceNotKnownException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param requestedCluster
	 *            the cluster the service was requested for
	 * @param serviceType
	 *            the component type of the requested service
	 * @param serviceName
	 *            the simple instance name of the requested service
	 * @param actualCluster
	 *            the cluster of the global registry
	 */
	public WrongClusterException(String requestedCluster, String serviceType, String serviceName, String actualCluster)
	{
		// The two cluster names only go into the message; the superclass receives the service type
		// and name.
		super(requestedCluster, serviceType, serviceName, String.format("The service is requested for cluster '%s' but the global registry belongs to cluster '%s'.",
				requestedCluster, actualCluster));
	}

	/**
	 * @param requestedCluster
	 *            the cluster the service was requested for
	 * @param entityUri
	 *            the URI of the requested service
	 * @param actualCluster
	 *            the cluster of the global registry
	 * @param message
	 *            the detail message
	 */
	public WrongClusterException(String requestedCluster, URI entityUri, String actualCluster, String message)
	{
		super(new URI[] { entityUri }, message);
	}

	/**
	 * @param requestedCluster
	 *            the cluster the services were requested for
	 * @param globalServiceUris
	 *            the global URIs of the requested service
	 * @param actualCluster
	 *            the cluster of the global registry
	 */
	public WrongClusterException(String requestedCluster, URI[] globalServiceUris, String actualCluster)
	{
		// Arrays.toString lists the URIs in brackets and prints "null" for a null array, so
		// building the message does not fail.
		super(globalServiceUris, String.format("The URIs %s are requested for cluster '%s' but the global registry belongs to cluster '%s'.",
				Arrays.toString(globalServiceUris), requestedCluster, actualCluster));
	}
}
