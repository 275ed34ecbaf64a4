package de.bellero.adept2.core.client;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.core.client.ClientService.ServiceStateListener;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The services a client service shares with the parts of the client: an executor, a scheduled
 * executor and the observation of the availability of services. A service with registered state
 * listeners is pinged periodically; when it stops or starts answering, its listeners are notified.
 */
public class ClientServiceSharedServices
{
	/** The observation of one service. */
	private final class ServiceObservation implements Runnable
	{
		private final ADEPT2Service					service;
		private final Class<? extends ADEPT2Service>	serviceInterface;
		private final List<ServiceStateListener>	listeners	= new ArrayList<ServiceStateListener>();
		private boolean								available	= true;
		private long								lastSuccess	= System.currentTimeMillis();
		private ScheduledFuture<?>					future;

		private ServiceObservation(ADEPT2Service service)
		{
			this.service = service;
			this.serviceInterface = getServiceInterface(service);
		}

		@Override
		public void run()
		{
			boolean reachable;
			try
			{
				service.ping();
				reachable = true;
			}
			catch (RuntimeException re)
			{
				reachable = false;
				if (logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, String.format("Service '%s' did not answer.", serviceInterface.getName()), re);
			}

			final ServiceStateListener[] toNotify;
			final boolean becameAvailable;
			final long time;
			synchronized (observations)
			{
				if (reachable == available)
				{
					if (reachable)
						lastSuccess = System.currentTimeMillis();
					return;
				}
				available = reachable;
				becameAvailable = reachable;
				if (reachable)
					lastSuccess = System.currentTimeMillis();
				time = lastSuccess;
				toNotify = listeners.toArray(new ServiceStateListener[listeners.size()]);
			}

			URI[] uris = getUris();
			for (final ServiceStateListener listener : toNotify)
			{
				availabilityExecutor.execute(() -> {
					try
					{
						if (becameAvailable)
							listener.isAvailable(serviceInterface, uris, service, time);
						else
							listener.isUnavailable(serviceInterface, uris, service, time);
					}
					catch (RuntimeException re)
					{
						logger.log(Level.WARNING, "A service state listener failed.", re);
					}
				});
			}
		}

		private URI[] getUris()
		{
			try
			{
				return service.getURIs();
			}
			catch (RuntimeException re)
			{
				return null;
			}
		}
	}

	private final Logger								logger;
	private final int									executorPoolSize;
	private final int									scheduledExecutorPoolSize;
	private final int									availabilityPoolSize;
	private final long									pollRate;

	/** The observed services; guarded by itself. */
	private final Map<ADEPT2Service, ServiceObservation>	observations;

	private ExecutorService								executor;
	private LoggingScheduledThreadPoolExecutor			scheduledExecutor;
	private LoggingScheduledThreadPoolExecutor			availabilityPoller;
	private ExecutorService								availabilityExecutor;

	/**
	 * @param clientService
	 *            the client service sharing the services
	 * @param configuration
	 *            the configuration of the client service
	 */
	public ClientServiceSharedServices(AbstractADEPT2Service clientService, Configuration configuration)
	{
		this.logger = clientService.getClassSpecificJulLogger(ClientServiceSharedServices.class);
		this.executorPoolSize = configuration.getInt("ExecutorPoolSize");
		this.scheduledExecutorPoolSize = configuration.getInt("ScheduledExecutorPoolSize");
		this.availabilityPoolSize = configuration.getInt("ServiceAvailabilityPoolSize");
		this.pollRate = configuration.getLong("ServiceAvailabilityPollRate");
		this.observations = new IdentityHashMap<ADEPT2Service, ServiceObservation>();
	}

	/**
	 * Creates the executors.
	 */
	public void init()
	{
		this.executor = ExecutorTools.createExecutor(Math.max(1, executorPoolSize), "ClientServiceExecutor", logger, true);
		this.scheduledExecutor = ExecutorTools.createScheduledExecutor(Math.max(1, scheduledExecutorPoolSize), "ClientServiceScheduledExecutor", logger, true);
		this.availabilityPoller = ExecutorTools.createScheduledExecutor(Math.max(1, availabilityPoolSize), "ServiceAvailabilityPoller", logger, true);
		this.availabilityExecutor = ExecutorTools.createExecutor(1, "ServiceAvailabilityNotifier", logger, true);
	}

	/**
	 * Starts polling the services with registered listeners.
	 */
	public void start()
	{
		synchronized (observations)
		{
			for (ServiceObservation observation : observations.values())
				schedule(observation);
		}
	}

	/**
	 * Stops the executors.
	 * 
	 * @param emergency
	 *            <code>true</code> to interrupt running tasks
	 */
	public void shutdown(boolean emergency)
	{
		for (ExecutorService es : new ExecutorService[] { availabilityPoller, availabilityExecutor, scheduledExecutor, executor })
		{
			if (null != es)
			{
				if (emergency)
					es.shutdownNow();
				else
					es.shutdown();
			}
		}
	}

	/**
	 * Waits for the executors to terminate.
	 */
	public void awaitTermination()
	{
		ExecutorTools.awaitTermination(availabilityPoller);
		ExecutorTools.awaitTermination(availabilityExecutor);
		ExecutorTools.awaitTermination(scheduledExecutor);
		ExecutorTools.awaitTermination(executor);
	}

	/**
	 * @return the shared executor
	 */
	public ExecutorService getExecutorService()
	{
		return executor;
	}

	/**
	 * @return the shared scheduled executor
	 */
	public LoggingScheduledThreadPoolExecutor getScheduledExecutorService()
	{
		return scheduledExecutor;
	}

	/**
	 * @param service
	 *            the service to observe
	 * @param listener
	 *            is notified when the service becomes available or unavailable
	 * @return <code>true</code> if the listener has been added, <code>false</code> if it was registered already
	 */
	public boolean addServiceStateListener(ADEPT2Service service, ServiceStateListener listener)
	{
		synchronized (observations)
		{
			ServiceObservation observation = observations.get(service);
			if (null == observation)
			{
				observation = new ServiceObservation(service);
				observations.put(service, observation);
				if (null != availabilityPoller)
					schedule(observation);
			}
			if (observation.listeners.contains(listener))
				return false;
			observation.listeners.add(listener);
			return true;
		}
	}

	/**
	 * @param service
	 *            an observed service
	 * @param listener
	 *            a registered listener
	 */
	public void removeServiceStateListener(ADEPT2Service service, ServiceStateListener listener)
	{
		synchronized (observations)
		{
			ServiceObservation observation = observations.get(service);
			if (null != observation)
			{
				observation.listeners.remove(listener);
				if (observation.listeners.isEmpty())
				{
					observations.remove(service);
					if (null != observation.future)
						observation.future.cancel(false);
				}
			}
		}
	}

	private void schedule(ServiceObservation observation)
	{
		if (null == observation.future && !availabilityPoller.isShutdown())
			observation.future = availabilityPoller.scheduleAtFixedRate(observation, pollRate, pollRate, TimeUnit.MILLISECONDS);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends ADEPT2Service> getServiceInterface(ADEPT2Service service)
	{
		for (Class<?> cls = service.getClass(); null != cls; cls = cls.getSuperclass())
		{
			for (Class<?> iface : cls.getInterfaces())
			{
				if (ADEPT2Service.class.isAssignableFrom(iface))
					return (Class<? extends ADEPT2Service>) iface;
			}
		}
		return ADEPT2Service.class;
	}
}
