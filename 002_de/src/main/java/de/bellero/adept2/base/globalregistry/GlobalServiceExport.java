package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;

/**
 * Exports services via communication services that need the global registry to register the
 * exported services, e.g. communication services with a single connection per peer.
 */
public interface GlobalServiceExport
{
	/**
	 * Prepares the export of a service and returns the URIs under which it will be available.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param reqClustName
	 *            the cluster the service belongs to
	 * @param serviceTypeName
	 *            the component type of the service
	 * @param simpleServiceName
	 *            the simple instance name of the service
	 * @param serviceInterface
	 *            the interface the service is exported with
	 * @param peerId
	 *            the identifier of the exporting peer
	 * @return the URIs of the service
	 * @throws WrongClusterException
	 *             if the cluster is not the one of the global registry
	 */
	public URI[] prepareServiceExport(SessionToken session, String reqClustName, String serviceTypeName, String simpleServiceName,
			Class<? extends ADEPT2Service> serviceInterface, String peerId) throws WrongClusterException;

	/**
	 * Exports the service under the prepared URIs.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param serviceURIs
	 *            the prepared URIs
	 * @param serviceInterface
	 *            the interface the service is exported with
	 * @param expService
	 *            the service to export
	 * @return per URI the problem that occurred while exporting it or <code>null</code>
	 * @throws AbortServiceException
	 *             if the service cannot be exported at all
	 */
	public Throwable[] exportService(SessionToken session, URI[] serviceURIs, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service expService)
			throws AbortServiceException;

	/**
	 * Removes the export of a service.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param expService
	 *            the exported service
	 */
	public void unregisterService(SessionToken session, ADEPT2Service expService);

	/**
	 * @param serviceUris
	 *            URIs of services
	 * @return per URI whether a service is registered under it
	 */
	public boolean[] isRegisteredService(URI[] serviceUris);
}
