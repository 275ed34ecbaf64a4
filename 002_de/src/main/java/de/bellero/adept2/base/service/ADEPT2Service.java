package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;

/**
 * A service of the platform. Services are created by a registry with their configuration and a
 * registry giving access to other services, then initialised with the URIs under which they are
 * reachable ({@link #init(URI[], URI[])}), started ({@link #start()}) and finally shut down
 * ({@link #preShutdown(boolean)}, {@link #shutdown(boolean)}).
 */
public interface ADEPT2Service
{
	/**
	 * Initialises the service.
	 * 
	 * @param localUris
	 *            the URIs under which the service is exported
	 * @param globalUris
	 *            the URIs under which the service is published, may be <code>null</code>
	 * @throws AbortServiceException
	 *             if the service cannot be initialised
	 */
	public void init(URI[] localUris, URI[] globalUris) throws AbortServiceException;

	/**
	 * Starts the service. Afterwards it accepts requests.
	 * 
	 * @throws AbortServiceException
	 *             if the service cannot be started
	 */
	public void start() throws AbortServiceException;

	/**
	 * Prepares the shutdown while the other services are still available.
	 * 
	 * @param emergency
	 *            <code>true</code> for an emergency shutdown
	 */
	public void preShutdown(boolean emergency);

	/**
	 * Shuts the service down.
	 * 
	 * @param emergency
	 *            <code>true</code> for an emergency shutdown
	 */
	public void shutdown(boolean emergency);

	/**
	 * @return the URIs under which the service is reachable, i.e. the published URIs if the service is published,
	 *         otherwise the local ones
	 */
	public URI[] getURIs();

	/**
	 * @return the URIs under which the service is exported locally
	 */
	public URI[] getLocalUris();

	/**
	 * @return the component types of the services that have to be started before this service
	 */
	public String[] getStartupRequiredServices();

	/**
	 * @return the component types of the services used while the service runs
	 */
	public String[] getRuntimeRequiredServices();

	/**
	 * @return the name and version of the release the service belongs to
	 */
	public SerialisablePair<String, String> getRelease();

	/**
	 * @return the cluster name, the node name and the hierarchical instance name of the service
	 */
	public SerialisableTriple<String, String, String> getServiceInstanceName();

	/**
	 * Checks whether the service is reachable.
	 * 
	 * @return the current time of the service in milliseconds
	 */
	public long ping();
}
