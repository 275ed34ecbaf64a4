package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.DelegationManager;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The worklist manager as handed out by a client service: it passes all calls to the worklist
 * manager and additionally logs all authenticated agents of the client off at once.
 */
public class BulkLogoffWorklistManager implements WorklistManager
{
	private final WorklistManager	worklistManager;
	private final Logger			logger;

	/**
	 * @param worklistManager
	 *            the worklist manager
	 * @param clientService
	 *            the client service handing out this worklist manager
	 */
	public BulkLogoffWorklistManager(WorklistManager worklistManager, RuntimeLessClientService clientService)
	{
		this.worklistManager = worklistManager;
		this.logger = clientService.getClassSpecificJulLogger(BulkLogoffWorklistManager.class);
	}

	/**
	 * Logs the agents of the given session factories off. A failing logoff is logged and does not keep the other
	 * agents from being logged off.
	 * 
	 * @param clientSessionFactories
	 *            the session factories of the agents
	 */
	public void logoffAll(ClientSessionFactory[] clientSessionFactories)
	{
		for (ClientSessionFactory csf : clientSessionFactories)
		{
			try
			{
				worklistManager.logoff(csf.getSessionToken());
			}
			catch (RuntimeException re)
			{
				String msg = "Could not log agent '%s' off at the worklist manager.";
				logger.log(Level.WARNING, String.format(msg, csf.getAuthenticatedAgent()), re);
			}
		}
	}

	@Override
	public UUID logon(SessionToken session)
	{
		return worklistManager.logon(session);
	}

	@Override
	public void logoff(SessionToken session)
	{
		worklistManager.logoff(session);
	}

	@Override
	public Map<String, String> getWorklistConfiguration(SessionToken session, UUID worklistID)
	{
		return worklistManager.getWorklistConfiguration(session, worklistID);
	}

	@Override
	public void setWorklistConfiguration(SessionToken session, UUID worklistID, Map<String, String> worklistConfiguration)
	{
		worklistManager.setWorklistConfiguration(session, worklistID, worklistConfiguration);
	}

	@Override
	public WorklistAdministration getAdministration()
	{
		return worklistManager.getAdministration();
	}

	@Override
	public DelegationManager getDelegationManager()
	{
		return worklistManager.getDelegationManager();
	}

	@Override
	public URI[] getOrgModelManager(SessionToken session)
	{
		return worklistManager.getOrgModelManager(session);
	}

	@Override
	public WorklistUpdateManager getWorklistUpdateManager()
	{
		return worklistManager.getWorklistUpdateManager();
	}

	@Override
	public void init(URI[] localUris, URI[] globalUris) throws AbortServiceException
	{
		worklistManager.init(localUris, globalUris);
	}

	@Override
	public void start() throws AbortServiceException
	{
		worklistManager.start();
	}

	@Override
	public void preShutdown(boolean emergency)
	{
		worklistManager.preShutdown(emergency);
	}

	@Override
	public void shutdown(boolean emergency)
	{
		worklistManager.shutdown(emergency);
	}

	@Override
	public URI[] getURIs()
	{
		return worklistManager.getURIs();
	}

	@Override
	public URI[] getLocalUris()
	{
		return worklistManager.getLocalUris();
	}

	@Override
	public String[] getStartupRequiredServices()
	{
		return worklistManager.getStartupRequiredServices();
	}

	@Override
	public String[] getRuntimeRequiredServices()
	{
		return worklistManager.getRuntimeRequiredServices();
	}

	@Override
	public SerialisablePair<String, String> getRelease()
	{
		return worklistManager.getRelease();
	}

	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName()
	{
		return worklistManager.getServiceInstanceName();
	}

	@Override
	public long ping()
	{
		return worklistManager.ping();
	}
}
