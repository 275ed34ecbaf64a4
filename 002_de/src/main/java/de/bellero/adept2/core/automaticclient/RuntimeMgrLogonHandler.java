package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;

import java.net.URI;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the agent of the automatic client logged on at its runtime manager: the thread pings the
 * runtime manager periodically and logs the agent on again when the runtime manager is reachable
 * again after it was not (it may have been restarted) or when a task found the agent unknown there.
 * The availability of the runtime manager is kept in the shared data of the tasks, which wait while
 * it is not available.
 */
public class RuntimeMgrLogonHandler extends Thread
{
	/** The session factory of the automatic client. */
	protected final ClientSessionFactory clientSessionFactory;

	/** The runtime manager. */
	protected final RuntimeManager runtimeManager;

	/** The time in milliseconds between two pings. */
	protected final long pollRate;

	/** The URIs of the automatic client. */
	protected final URI[] clientURIs;

	/** The shared data of the tasks (those of the starters and resumers, or one for all). */
	protected final SharedItemRunnableData[] sharedData;

	/** The logger. */
	protected final Logger logger;

	/** Whether the handler is to end. */
	protected volatile boolean terminated;

	/**
	 * @param clientSessionFactory
	 *            the session factory of the automatic client
	 * @param runtimeManager
	 *            the runtime manager
	 * @param pollRate
	 *            the time in milliseconds between two pings
	 * @param clientURIs
	 *            the URIs of the automatic client
	 * @param sharedData
	 *            the shared data of the tasks
	 * @param logService
	 *            gives the logger
	 */
	public RuntimeMgrLogonHandler(ClientSessionFactory clientSessionFactory, RuntimeManager runtimeManager,
			long pollRate, URI[] clientURIs, SharedItemRunnableData sharedData, LogService logService)
	{
		// One shared data object serves both the requests and the availability of all tasks.
		this(clientSessionFactory, runtimeManager, pollRate, clientURIs, logService,
				new SharedItemRunnableData[] { sharedData });
	}

	/**
	 * @param clientSessionFactory
	 *            the session factory of the automatic client
	 * @param runtimeManager
	 *            the runtime manager
	 * @param pollRate
	 *            the time in milliseconds between two pings
	 * @param clientURIs
	 *            the URIs of the automatic client
	 * @param logService
	 *            gives the logger
	 * @param starterData
	 *            the shared data of the starters
	 * @param resumerData
	 *            the shared data of the resumers
	 */
	public RuntimeMgrLogonHandler(ClientSessionFactory clientSessionFactory, RuntimeManager runtimeManager,
			long pollRate, URI[] clientURIs, LogService logService, SharedItemExecutorData starterData,
			SharedItemExecutorData resumerData)
	{
		this(clientSessionFactory, runtimeManager, pollRate, clientURIs, logService,
				new SharedItemRunnableData[] { starterData, resumerData });
	}

	private RuntimeMgrLogonHandler(ClientSessionFactory clientSessionFactory, RuntimeManager runtimeManager,
			long pollRate, URI[] clientURIs, LogService logService, SharedItemRunnableData[] sharedData)
	{
		super("AutomaticClient-RuntimeManagerLogonHandler");
		this.clientSessionFactory = clientSessionFactory;
		this.runtimeManager = runtimeManager;
		// A poll rate of 0 or less becomes 1 ms. A zero timeout would not wait at all, and the
		// loop would ping without pause.
		this.pollRate = Math.max(1L, pollRate);
		this.clientURIs = (null == clientURIs) ? null : clientURIs.clone();
		this.sharedData = sharedData;
		this.logger = logService.getClassSpecificJulLogger(RuntimeMgrLogonHandler.class);
		// As a daemon, this thread does not keep the JVM running.
		setDaemon(true);
	}

	/**
	 * Ends the handler.
	 */
	public void terminate()
	{
		// The interrupt wakes the thread from awaitLogonRequest so it sees the flag at once.
		terminated = true;
		interrupt();
	}

	@Override
	public void run()
	{
		logger.fine("Runtime manager logon handling started.");
		// Starts as available, so the first ping logs on only if a task asked for it.
		boolean available = true;
		while (!terminated)
		{
			boolean logonRequested = false;
			try
			{
				// the first shared data gets the logon requests of all tasks
				logonRequested = sharedData[0].awaitLogonRequest(pollRate);
				for (int i = 1; i < sharedData.length; i++)
				{
					// Polled without waiting. The non-short-circuit |= calls every one, so each
					// pending request is reset even when an earlier one was found.
					logonRequested |= sharedData[i].awaitLogonRequest(0L);
				}
			}
			catch (InterruptedException ie)
			{
				// An interrupt without terminate still goes on to ping in this round.
				if (terminated)
				{
					break;
				}
			}

			try
			{
				// The ping comes before the logon, so an unreachable manager skips the logon and
				// goes to the unavailable branch.
				long state = runtimeManager.ping();
				// Log on after an outage, since the manager may have restarted and lost the agent,
				// or when a task found the agent unknown.
				if (!available || logonRequested)
				{
					runtimeManager.logon(clientSessionFactory.getSessionToken(clientURIs), clientSessionFactory);
					String msg = "Logged on at the runtime manager %s again.";
					logger.info(String.format(msg, Arrays.toString(runtimeManager.getLocalUris())));
				}
				// Availability is published only after a needed logon succeeded. Tasks then never
				// run against a manager that does not know the agent.
				for (SharedItemRunnableData data : sharedData)
				{
					data.runtimeManagerAvailable(state);
				}
				available = true;
			}
			catch (RuntimeException re)
			{
				// Only the change to unavailable is logged, not every failed ping.
				if (available)
				{
					String msg = "The runtime manager is not available. Items are not executed until it is again.";
					logger.log(Level.INFO, msg, re);
				}
				for (SharedItemRunnableData data : sharedData)
				{
					data.runtimeManagerUnavailable();
				}
				available = false;
			}
		}
		logger.fine("Runtime manager logon handling ended.");
	}
}
