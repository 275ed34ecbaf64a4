package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.util.types.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives a client service access to runtime managers of other processes (e.g. of a user's desktop)
 * declared as instances of the component type <code>RuntimeManager</code>. An agent is logged on
 * at such a runtime manager when it is first used for the agent and logged off by
 * {@link #disconnectAll()}.
 */
public class RemoteRuntimeManager
{
	private final RuntimeLessClientService							clientService;
	private final Registry											registry;
	private final Logger											logger;

	/** The runtime managers and the agents logged on at them by simple instance name; guarded by itself. */
	private final Map<String, Pair<RuntimeManager, Map<QualifiedAgent, ClientSessionFactory>>>	loggedOn;

	/**
	 * @param clientService
	 *            the client service
	 * @param registry
	 *            the registry of the client service
	 */
	public RemoteRuntimeManager(RuntimeLessClientService clientService, Registry registry)
	{
		this.clientService = clientService;
		this.registry = registry;
		this.logger = clientService.getClassSpecificJulLogger(RemoteRuntimeManager.class);
		this.loggedOn = new HashMap<String, Pair<RuntimeManager, Map<QualifiedAgent, ClientSessionFactory>>>();
	}

	/**
	 * Returns the runtime manager with the given instance name, with the agent of the session factory logged on.
	 * 
	 * @param simpleName
	 *            the simple instance name of the runtime manager
	 * @param csf
	 *            the session factory of the agent
	 * @return the runtime manager
	 * @throws ServiceNotKnownException
	 *             if the runtime manager is not available
	 */
	public RuntimeManager getLoggedOnRemoteRuntimeManager(String simpleName, ClientSessionFactory csf) throws ServiceNotKnownException
	{
		QualifiedAgent agent = csf.getAuthenticatedAgent().getQualifiedAgent();
		synchronized (loggedOn)
		{
			Pair<RuntimeManager, Map<QualifiedAgent, ClientSessionFactory>> entry = loggedOn.get(simpleName);
			if (null == entry)
			{
				String name = registry.getHierarchicalInstanceName("RuntimeManager", simpleName);
				RuntimeManager rtMgr = registry.getService(csf.getSessionToken(), name, RuntimeManager.class);
				entry = new Pair<RuntimeManager, Map<QualifiedAgent, ClientSessionFactory>>(rtMgr, new HashMap<QualifiedAgent, ClientSessionFactory>());
				loggedOn.put(simpleName, entry);
			}
			if (!entry.getSecond().containsKey(agent))
			{
				entry.getFirst().logon(csf.getSessionToken(), csf);
				entry.getSecond().put(agent, csf);
			}
			return entry.getFirst();
		}
	}

	/**
	 * Logs all agents off at the runtime managers they have been logged on at. Running activities are terminated.
	 */
	public void disconnectAll()
	{
		synchronized (loggedOn)
		{
			for (Map.Entry<String, Pair<RuntimeManager, Map<QualifiedAgent, ClientSessionFactory>>> entry : loggedOn.entrySet())
			{
				RuntimeManager rtMgr = entry.getValue().getFirst();
				for (Map.Entry<QualifiedAgent, ClientSessionFactory> agent : entry.getValue().getSecond().entrySet())
				{
					try
					{
						rtMgr.logoffAndTerminateActivities(agent.getValue().getSessionToken(), agent.getKey(), true);
					}
					catch (RuntimeException re)
					{
						String msg = "Could not log agent '%s' off at the runtime manager '%s'.";
						logger.log(Level.WARNING, String.format(msg, agent.getKey(), entry.getKey()), re);
					}
				}
			}
			loggedOn.clear();
		}
		if (logger.isLoggable(Level.FINE))
			logger.fine(String.format("All agents of '%s' logged off at the remote runtime managers.", clientService.getClass().getName()));
	}
}
