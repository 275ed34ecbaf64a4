package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;

/**
 * Gives access to services and model factories.
 */
public interface ServiceAccess
{
	/**
	 * @param session
	 *            the session of the caller
	 * @param serviceName
	 *            the hierarchical instance name of the service
	 * @param serviceType
	 *            the expected interface of the service
	 * @return the service, started if it is a local one
	 * @throws ServiceNotKnownException
	 *             if the service is not known or cannot be provided
	 */
	public <T extends ADEPT2Service> T getService(SessionToken session, String serviceName, Class<T> serviceType) throws ServiceNotKnownException;

	/**
	 * @param session
	 *            the session of the caller
	 * @param serviceURIs
	 *            URIs of the service
	 * @param serviceType
	 *            the expected interface of the service
	 * @return the service
	 * @throws ServiceNotKnownException
	 *             if the service is not known or cannot be provided
	 */
	public <T extends ADEPT2Service> T getService(SessionToken session, URI[] serviceURIs, Class<T> serviceType) throws ServiceNotKnownException;

	/**
	 * Returns the instance of the given component type that is used by the caller, i.e. the instance configured for
	 * the caller or the default instance of the type.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param serviceTypeName
	 *            the component type
	 * @param serviceType
	 *            the expected interface of the service
	 * @return the service
	 * @throws ServiceNotKnownException
	 *             if the service is not known or cannot be provided
	 */
	public <T extends ADEPT2Service> T getServiceOfType(SessionToken session, String serviceTypeName, Class<T> serviceType) throws ServiceNotKnownException;

	/**
	 * @param modelFactoryName
	 *            the name of the model factory
	 * @param modelFactoryType
	 *            the expected type of the model factory
	 * @return the model factory
	 * @throws ServiceNotKnownException
	 *             if the model factory is not known
	 */
	public <T> T getModelFactory(String modelFactoryName, Class<T> modelFactoryType) throws ServiceNotKnownException;

	/**
	 * @param componentType
	 *            the component type name
	 * @param simpleName
	 *            the simple instance name
	 * @return the hierarchical instance name
	 */
	public String getHierarchicalInstanceName(String componentType, String simpleName);
}
