package de.bellero.adept2.core.client;

import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.implementation.ActiveAgentChangedListener;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The entry point of a client (an application or a server console) to the platform. It holds the
 * authenticated agents of the client, one of them being the active agent whose sessions are used
 * to access the services.
 */
public interface ClientService extends ADEPT2Service
{
	/**
	 * Is notified when a service becomes available or unavailable.
	 */
	public static interface ServiceStateListener
	{
		/**
		 * @param service
		 *            the interface of the service
		 * @param serviceURI
		 *            the URIs of the service
		 * @param serviceInstance
		 *            the service
		 * @param connectionTime
		 *            the time the service has been reached
		 */
		public void isAvailable(Class<? extends ADEPT2Service> service, URI[] serviceURI, ADEPT2Service serviceInstance, long connectionTime);

		/**
		 * @param service
		 *            the interface of the service
		 * @param serviceURI
		 *            the URIs of the service
		 * @param serviceInstance
		 *            the service
		 * @param lastSuccessfulConnectionTime
		 *            the time the service has been reached last
		 */
		public void isUnavailable(Class<? extends ADEPT2Service> service, URI[] serviceURI, ADEPT2Service serviceInstance,
				long lastSuccessfulConnectionTime);
	}

	/**
	 * @return the authentication of the registry of the client
	 */
	public Authentication getAuthentication();

	/**
	 * @return the licence manager
	 * @throws ServiceNotKnownException
	 *             if the licence manager is not available
	 */
	public LicenceManager getLicenceManager() throws ServiceNotKnownException;

	/**
	 * Sets the authenticated agents; the first one becomes the active agent.
	 * 
	 * @param clientSessionFactories
	 *            the session factories of the authenticated agents
	 */
	public void setAuthenticatedAgents(ClientSessionFactory... clientSessionFactories);

	/**
	 * @return the authenticated agents, empty if none is set
	 */
	public RichAgent[] getAuthenticatedAgents();

	/**
	 * @return the authenticated agents
	 */
	public RichAgent[] getLoggedOnAgents();

	/**
	 * @return the active agent or <code>null</code>
	 */
	public RichAgent getActiveAgent();

	/**
	 * @param activeAgent
	 *            one of the authenticated agents
	 */
	public void setActiveAgent(QualifiedAgent activeAgent);

	/**
	 * Renews the authentication of changed agents.
	 * 
	 * @param agents
	 *            the changed agents
	 * @return the renewed agents
	 */
	public RichAgent[] agentsChanged(QualifiedAgent... agents);

	/**
	 * Logs all authenticated agents off.
	 */
	public void logoff();

	/**
	 * @return a session of the active agent or <code>null</code> if no agent is active
	 */
	public SessionToken getSessionToken();

	/**
	 * @param additionalAttributes
	 *            attributes of the session
	 * @return a session of the active agent or <code>null</code> if no agent is active
	 */
	public SessionToken getSessionToken(Map<String, String> additionalAttributes);

	/**
	 * @param agent
	 *            one of the authenticated agents
	 * @return a session of the agent
	 */
	public SessionToken getSessionToken(QualifiedAgent agent);

	/**
	 * @param agent
	 *            one of the authenticated agents
	 * @param additionalAttributes
	 *            attributes of the session
	 * @return a session of the agent
	 */
	public SessionToken getSessionToken(QualifiedAgent agent, Map<String, String> additionalAttributes);

	/**
	 * @param listener
	 *            is notified when the active agent changes
	 */
	public void addActiveAgentListener(ActiveAgentChangedListener listener);

	/**
	 * @param listener
	 *            a registered listener
	 */
	public void removeActiveAgentListener(ActiveAgentChangedListener listener);

	/**
	 * @param service
	 *            a service
	 * @param listener
	 *            is notified when the service becomes available or unavailable
	 * @return <code>true</code> if the listener has been added
	 */
	public boolean addServiceStateListener(ADEPT2Service service, ServiceStateListener listener);

	/**
	 * @param service
	 *            a service
	 * @param listener
	 *            a registered listener
	 */
	public void removeServiceStateListener(ADEPT2Service service, ServiceStateListener listener);

	/**
	 * @return the executor service shared by the parts of the client
	 */
	public ExecutorService getExecutorService();

	/**
	 * @return the scheduled executor service shared by the parts of the client
	 */
	public LoggingScheduledThreadPoolExecutor getScheduledExecutorService();

	/**
	 * @param serverName
	 *            the name of a server
	 * @return whether the client is connected to the server
	 */
	public boolean isConnected(String serverName);

	/**
	 * Connects to all servers.
	 * 
	 * @return <code>true</code> if all connections are established
	 */
	public boolean connectAll();

	/**
	 * Disconnects from all servers.
	 */
	public void disconnectAll();

	/**
	 * Informs about a server that is going to shut down.
	 * 
	 * @param serverName
	 *            the name of the server
	 * @param serverURIs
	 *            the URIs of the server
	 * @param shutdownTime
	 *            the time of the shutdown
	 * @param estimatedDowntime
	 *            the estimated downtime in milliseconds
	 */
	public void serverShutdown(String serverName, URI[] serverURIs, long shutdownTime, long estimatedDowntime);

	/**
	 * Informs about a server that is available again.
	 * 
	 * @param serverName
	 *            the name of the server
	 * @param serverURIs
	 *            the URIs of the server
	 */
	public void serverReturned(String serverName, URI[] serverURIs);
}
