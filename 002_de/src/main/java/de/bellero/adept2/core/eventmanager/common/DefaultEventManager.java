/*
 * Adds worklist watching on top of the base event manager's start and shutdown. When enabled and a
 * runtime service exists, start reads the worklist settings, builds a push update configuration
 * with a filter, and launches a WorklistHandler as a daemon thread. The handler keeps references
 * to this manager and the registry. Shutdown stops and terminates that thread and, outside an
 * emergency, waits for it before the base shutdown runs, so the handler never outlives the base
 * manager's normal shutdown.
 */
package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The default event manager. Besides the sources configured for the service, it watches the worklist of its agent: for
 * each item of an activity whose executable component belongs to <code>de.bellero.events</code>, it starts the activity
 * and adds the event source the activity configures (<code>EventTypeID</code>, <code>SourceTypeID</code>,
 * <code>SourceID</code>, <code>RetryCount</code>, <code>RetryDelay</code>); the activity handlers of the event type
 * finish the activity when its event occurs, and the source is removed when the item leaves the worklist.
 */
@ConfigurationDescription(properties = {
		@Property(name = DefaultEventManager.CONF_USE_WORKLIST, type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether the worklist of the event manager's agent is watched for activities waiting for events."),
		@Property(name = "UpdateInterval", type = Property.Type.LONG, defaultValue = "1000", description = "The interval for pushed worklist updates in ms."),
		@Property(name = "PingWLM", type = Property.Type.LONG, defaultValue = "5000", description = "The time span in ms after which the worklist manager is pinged to check whether it is still available."),
		@Property(name = "ReconnectWLM", type = Property.Type.LONG, defaultValue = "300000", description = "The time span in ms after which reconnecting to the worklist manager is forced if no push update was received."),
		@Property(name = "ReconnectLogLevel", defaultValue = "INFO", description = "The log level to log that no push update was received yet."),
		@Property(name = "CreateWorklistSilentCount", type = Property.Type.INT, defaultValue = "10", description = "The number of retries for creating the client worklist before the failure is logged as critical."),
		@Property(name = "CreateWorklistRetryDelay", type = Property.Type.LONG, defaultValue = "20000", description = "The time in ms to wait before retrying to create the client worklist."),
		@Property(name = "ResumeOnly", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether only suspended activities are taken up again (draining the work)."),
		@Property(name = "AddSourceRetries", type = Property.Type.INT, defaultValue = "3", description = "The number of retries for adding the event source of an activity if the activity does not configure RetryCount."),
		@Property(name = "AddSourceRetryDelay", type = Property.Type.LONG, defaultValue = "10000", description = "The delay in ms between retries for adding the event source of an activity if the activity does not configure RetryDelay.") })
public class DefaultEventManager extends AbstractEventManager
{
	// The configuration key that switches worklist watching on or off; start reads it with a
	// default of true.
	protected static final String CONF_USE_WORKLIST = "UseWorklist";

	/** The worklist handler, {@code null} if the worklist is not watched. */
	protected WorklistHandler worklistHandler;

	/**
	 * Creates the event manager.
	 *
	 * @param configuration
	 *            the configuration
	 * @param registry
	 *            the registry
	 */
	public DefaultEventManager(Configuration configuration, Registry registry)
	{
		super(configuration, registry, new String[0], new String[] { "WorklistManager" }, EventManager.class);
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		// A missing key counts as true; when watching is off, worklistHandler stays null, so
		// shutdown skips the handler block.
		if (!configuration.getBoolean(CONF_USE_WORKLIST, true))
			return;
		// Without a runtime service the manager still starts, just without worklist watching, and
		// only logs a warning.
		if (null == runtimeService)
		{
			logger.warning("The worklist of the event manager is not watched since it has no runtime service.");
			return;
		}
		try
		{
			// The worklist manager is looked up in a new session; an unknown service ends up as an
			// AbortServiceException below.
			WorklistManager wlm = registry.getServiceOfType(createSession(), "WorklistManager", WorklistManager.class);
			WorklistModelFactory wmf = registry.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
			FilterFactory ff = registry.getModelFactory("FilterFactory", FilterFactory.class);
			// Only updates that pass this filter are pushed to the handler.
			Filter filter = WorklistFilters.noTopLevelInstances(ff);
			// UpdateInterval becomes the interval of the pushed worklist updates.
			WorklistUpdateConfiguration updateConf = wmf.createPushWorklistConfiguration(
					configuration.getLong("UpdateInterval"), filter);
			// Level.parse turns a name such as INFO into a log level; an unknown name such as LOUD
			// throws IllegalArgumentException, which the second catch reports as a
			// misconfiguration.
			worklistHandler = new WorklistHandler(wlm, updateConf, configuration.getLong("PingWLM"),
					configuration.getInt("CreateWorklistSilentCount"), configuration.getLong("CreateWorklistRetryDelay"),
					configuration.getBoolean("ResumeOnly"), configuration.getInt("AddSourceRetries"),
					configuration.getLong("AddSourceRetryDelay"), this, registry, configuration.getLong("ReconnectWLM"),
					Level.parse(configuration.getString("ReconnectLogLevel")));
			// As a daemon thread, the handler does not keep the JVM running by itself.
			worklistHandler.setDaemon(true);
			worklistHandler.start();
		}
		catch (ServiceNotKnownException snke)
		{
			throw new AbortServiceException("The event manager cannot access the worklist manager.", snke);
		}
		catch (IllegalArgumentException e)
		{
			// Catches IllegalArgumentException from any step in the try block, including
			// Level.parse.
			throw new AbortServiceException("The worklist handling of the event manager is misconfigured.", e);
		}
	}

	@Override
	public void shutdown(boolean emergency)
	{
		if (null != worklistHandler)
		{
			// Worklist handling is stopped first and the thread is terminated next, both before
			// the base shutdown runs.
			worklistHandler.stopWlHandling(false);
			worklistHandler.terminate();
			if (!emergency)
			{
				try
				{
					// Blocks until the handler thread has ended; an emergency shutdown skips this
					// wait and goes straight on to the base shutdown.
					worklistHandler.join();
				}
				catch (InterruptedException ie)
				{
					// Catching InterruptedException clears the thread's interrupt flag, so it is
					// set again for the caller; shutdown then carries on without waiting further.
					Thread.currentThread().interrupt();
					logger.log(Level.INFO, "Interrupted while waiting for the worklist handler to terminate.", ie);
				}
			}
		}
		// Runs last, so the base manager's shutdown happens only after the worklist handler has
		// been stopped.
		super.shutdown(emergency);
	}
}
