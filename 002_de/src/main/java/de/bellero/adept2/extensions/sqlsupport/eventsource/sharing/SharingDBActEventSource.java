package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.common.AbstractEventSource;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.MemoryResultSetEvent;
import de.bellero.adept2.model.events.sources.SharingSource;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.ArgChecks;

import java.util.logging.Level;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;

/**
 * The database event source of an activity: it shares the polling of a {@link SharedDBEventSource} with the same
 * statement and connection settings ({@link SourceConfiguration}). The key values selecting its rows are taken from the
 * data context of the activity, so the completed configuration has to provide the <code>SimpleSessionContext</code>
 * of the activity.
 */
public class SharingDBActEventSource extends AbstractEventSource<MemoryResultSetEvent>
		implements SharingSource<MemoryResultSetEvent>
{
	/** The configuration of the plugin instance. */
	protected final Configuration baseConfiguration;

	/** The complete configuration, set when the configuration is completed. */
	protected volatile Configuration configuration;

	/** The session context of the activity. */
	protected volatile SimpleSessionContext sessionContext;

	/**
	 * Creates the source.
	 *
	 * @param conf
	 *            the configuration of the plugin instance (statement and connection settings)
	 * @param eventManager
	 *            the event manager
	 * @param registry
	 *            the registry
	 */
	public SharingDBActEventSource(Configuration conf, DefaultEventManager eventManager, Registry registry)
	{
		super(registry, SharingDBActEventSource.class.getSimpleName());
		ArgChecks.notNull(eventManager, "eventManager");
		this.baseConfiguration = null == conf ? new CompositeConfiguration() : conf;
		this.configuration = this.baseConfiguration;
	}

	/**
	 * Completes the configuration with the activity's session context and checks the database settings.
	 */
	@Override
	public void setConfiguration(Configuration conf, String id) throws ConfigurationException
	{
		super.setConfiguration(conf, id);
		CompositeConfiguration completed = new CompositeConfiguration();
		if (null != conf)
			completed.addConfiguration(conf);
		completed.addConfiguration(baseConfiguration);
		Object context = completed.getProperty("SimpleSessionContext");
		if (!(context instanceof SimpleSessionContext))
		{
			String msg = "The configuration for activity event source '%s' does not provide the required simple "
					+ "session context.";
			throw new ConfigurationException(String.format(msg, getHierarchicalSourceName()));
		}
		// validates statement and connection settings
		new SourceConfiguration(completed);
		this.sessionContext = (SimpleSessionContext) context;
		this.configuration = completed;
	}

	/** @return the complete configuration */
	public Configuration getConfiguration()
	{
		return configuration;
	}

	@Override
	public DataContext getDataContext()
	{
		SimpleSessionContext context = sessionContext;
		return null == context ? null : context.getDataContext();
	}

	@Override
	public boolean handleSharedEvent(MemoryResultSetEvent event) throws EventHandlingException
	{
		if (terminated || Thread.currentThread().isInterrupted())
			return false;
		return forwardEvent(event, false, true);
	}

	/** A sharing source does not poll itself; its shared source polls for it. */
	@Override
	public void checkForAndHandleEvent()
	{
		if (logger.isLoggable(Level.FINEST))
			logger.finest(String.format("Sharing source '%s' is polled by its shared source.", getHierarchicalSourceName()));
	}

	/** @return 0, since the source is not polled itself */
	@Override
	public long getPollTime()
	{
		return 0;
	}

	/** @return -1, since the source is not polled itself */
	@Override
	public long getStartTime()
	{
		return -1;
	}

	@Override
	public void init()
	{
		terminated = false;
	}

	@Override
	public void terminate()
	{
		maskedInterrupt();
	}

	@Override
	protected boolean nextHandler(MemoryResultSetEvent event, boolean consumed, boolean prevFailed)
	{
		return true;
	}
}
