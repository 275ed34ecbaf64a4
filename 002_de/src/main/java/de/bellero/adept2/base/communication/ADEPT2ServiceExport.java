package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;

/**
 * The export of services by a communication service. An export is first prepared (which reserves
 * the URI of the service) and then performed with the service object.
 */
public interface ADEPT2ServiceExport {

	/**
	 * Prepares the export of a service.
	 *
	 * @param serviceType
	 *            the type of the service
	 * @param simpleServiceName
	 *            the simple instance name of the service
	 * @param serviceInterface
	 *            the interface of the service
	 * @return the URI the service will be exported with
	 * @throws AbortServiceException
	 *             if the export cannot be prepared
	 */
	URI prepareServiceExport(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface)
		throws AbortServiceException;

	/**
	 * Exports a service whose export has been prepared.
	 *
	 * @param serviceURI
	 *            the URI returned by the preparation
	 * @param serviceInterface
	 *            the interface of the service
	 * @param service
	 *            the service
	 * @return whether the export is worth a message to the user
	 * @throws AbortServiceException
	 *             if the service cannot be exported
	 */
	boolean exportService(URI serviceURI, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service)
		throws AbortServiceException;

	/**
	 * Removes the export of the service with the given URI.
	 *
	 * @param serviceURI
	 *            the URI of the service
	 */
	void unregisterService(URI serviceURI);

	/**
	 * Removes the export of the service with the given (hierarchical) name.
	 *
	 * @param serviceName
	 *            the name of the service
	 */
	void unregisterService(String serviceName);

	/**
	 * Gets the exported service for a URI.
	 *
	 * @param serviceURI
	 *            the URI of the service
	 * @return the interface and the service, <code>null</code> if there is no such exported service
	 */
	Pair<Class<?>, ADEPT2Service> getService(URI serviceURI);

	/**
	 * @param serviceURI
	 *            the URI of the service
	 * @return whether the export of the service has been prepared but not yet performed
	 */
	boolean isExportPrepared(URI serviceURI);

	/**
	 * @param serviceURI
	 *            the URI of the service
	 * @return whether the service is exported
	 */
	boolean isRegisteredService(URI serviceURI);
}
