package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The global registry knows the services published in a cluster and resolves their global URIs
 * (scheme <code>global</code>) to the local URIs of the communication services exporting them. It
 * resembles a naming service for the services of a cluster.
 */
public interface GlobalRegistry extends ADEPT2Service
{
	/**
	 * @param reqClustName
	 *            the cluster of the requested service, <code>null</code> for the cluster of this registry
	 * @param serviceType
	 *            the component type of the service
	 * @param serviceName
	 *            the simple instance name of the service
	 * @return the global URIs of the published service
	 * @throws ServiceNotKnownException
	 *             if the service is not published or the cluster does not fit
	 */
	public List<URI> getGlobalServiceUris(String reqClustName, String serviceType, String serviceName) throws ServiceNotKnownException;

	/**
	 * @param reqClustName
	 *            the cluster of the requested service, <code>null</code> for the cluster of this registry
	 * @param entityUri
	 *            a global URI of an entity of a published service
	 * @return the global URIs of the entity
	 * @throws ServiceNotKnownException
	 *             if the service is not published or the cluster does not fit
	 */
	public List<URI> getGlobalServiceUris(String reqClustName, URI entityUri) throws ServiceNotKnownException;

	/**
	 * @param reqClustName
	 *            the cluster of the requested service, <code>null</code> for the cluster of this registry
	 * @param serviceType
	 *            the component type of the service
	 * @param serviceName
	 *            the simple instance name of the service
	 * @return the local URIs of the service
	 * @throws ServiceNotKnownException
	 *             if the service is not known or the cluster does not fit
	 */
	public List<URI> getLocalServiceUris(String reqClustName, String serviceType, String serviceName) throws ServiceNotKnownException;

	/**
	 * @param reqClustName
	 *            the cluster of the requested service, <code>null</code> for the cluster of this registry
	 * @param entityUri
	 *            a global URI of an entity of a published service
	 * @return the local URIs of the entity
	 * @throws ServiceNotKnownException
	 *             if the service is not known or the cluster does not fit
	 */
	public List<URI> getLocalServiceUris(String reqClustName, URI entityUri) throws ServiceNotKnownException;

	/**
	 * @param reqClustName
	 *            the cluster of the requested service, <code>null</code> for the cluster of this registry
	 * @param globalServiceUris
	 *            the global URIs of a published service
	 * @return the local URIs of the service
	 * @throws ServiceNotKnownException
	 *             if the service is not known or the cluster does not fit
	 */
	public List<URI> getLocalServiceUris(String reqClustName, URI[] globalServiceUris) throws ServiceNotKnownException;

	/**
	 * @return per component type and simple instance name the global and local URIs of all services
	 */
	public Map<String, Map<String, Pair<List<URI>, List<URI>>>> getAllServices();

	/**
	 * @param serviceType
	 *            a component type
	 * @return per simple instance name the global and local URIs of the services of the type
	 */
	public Map<String, Pair<List<URI>, List<URI>>> getAllServices(String serviceType);

	/**
	 * Reserves the global URIs of a service that is going to be published.
	 * 
	 * @param session
	 *            the session of the publishing service
	 * @param reqClustName
	 *            the cluster of the service
	 * @param serviceType
	 *            the component type of the service
	 * @param serviceName
	 *            the simple instance name of the service
	 * @param localServiceUris
	 *            the local URIs of the service
	 * @return the global URIs of the service
	 * @throws WrongClusterException
	 *             if the cluster does not fit
	 */
	public List<URI> prepareServicePublishing(SessionToken session, String reqClustName, String serviceType, String serviceName, List<URI> localServiceUris)
			throws WrongClusterException;

	/**
	 * Publishes a prepared service.
	 * 
	 * @param session
	 *            the session of the publishing service
	 * @param serviceType
	 *            the component type of the service
	 * @param serviceName
	 *            the simple instance name of the service
	 * @param globalServiceUris
	 *            the global URIs returned by the preparation
	 * @throws ServiceNotKnownException
	 *             if the service has not been prepared
	 */
	public void publishService(SessionToken session, String serviceType, String serviceName, List<URI> globalServiceUris) throws ServiceNotKnownException;

	/**
	 * Removes a published service.
	 * 
	 * @param session
	 *            the session of the publishing service
	 * @param reqClustName
	 *            the cluster of the service
	 * @param serviceType
	 *            the component type of the service
	 * @param serviceName
	 *            the simple instance name of the service
	 * @param globalServiceUris
	 *            the global URIs of the service
	 * @return <code>true</code> if the service has been removed
	 * @throws ServiceNotKnownException
	 *             if the service is not known or the cluster does not fit
	 */
	public boolean unpublishService(SessionToken session, String reqClustName, String serviceType, String serviceName, List<URI> globalServiceUris)
			throws ServiceNotKnownException;

	/**
	 * Marks a published service as possibly unavailable.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param reqClustName
	 *            the cluster of the service
	 * @param globalServiceUris
	 *            the global URIs of the service
	 * @throws WrongClusterException
	 *             if the cluster does not fit
	 */
	public void invalidate(SessionToken session, String reqClustName, URI[] globalServiceUris) throws WrongClusterException;

	/**
	 * Marks a published service as possibly unavailable.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param reqClustName
	 *            the cluster of the service
	 * @param serviceType
	 *            the component type of the service
	 * @param serviceName
	 *            the simple instance name of the service
	 * @throws WrongClusterException
	 *             if the cluster does not fit
	 */
	public void invalidate(SessionToken session, String reqClustName, String serviceType, String serviceName) throws WrongClusterException;

	/**
	 * @return the export used by communication services that register their exports at the global registry
	 */
	public GlobalServiceExport getGlobalServiceExport();
}
