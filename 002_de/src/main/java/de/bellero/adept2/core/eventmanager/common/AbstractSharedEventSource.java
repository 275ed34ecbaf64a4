package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.sources.SharingSource;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;

/**
 * The base of the shared event sources: a shared source polls once for all of its sharing sources. Each sharing source
 * is registered by its key values ({@link #getSourceKeys(SharingSource)}); a poll ({@link #run()}, implemented by the
 * subclass) selects the events of all keys at once and passes each sharing source the events of its keys.
 *
 * @param <E>
 *            the type of the events
 * @param <S>
 *            the type of the sharing sources
 */
public abstract class AbstractSharedEventSource<E extends Event, S extends SharingSource<?>>
		extends AbstractEventSource<E>
{
	/** The event manager. */
	protected final DefaultEventManager eventManager;

	/** The configuration the source was created with. */
	protected final Configuration configuration;

	/** The class of the supported sharing sources. */
	protected final Class<S> sharingSourceClass;

	/** The sharing sources by their key values; guarded by {@link #sourceLock}. */
	protected final Map<List<Serializable>, List<S>> sources;

	/** The key values of the sharing sources by their IDs; guarded by {@link #sourceLock}. */
	protected final Map<String, List<Serializable>> sourceKeys;

	/** Guards the sharing sources. */
	protected final ReadWriteLock sourceLock;

	/**
	 * Creates the shared source.
	 *
	 * @param conf
	 *            the configuration of the source, parsed when the configuration is completed
	 * @param eventManager
	 *            the event manager
	 * @param registry
	 *            the registry
	 * @param sharingSourceClass
	 *            the class of the supported sharing sources
	 * @param eventType
	 *            the event type of the events
	 * @param sourceType
	 *            the source type
	 */
	protected AbstractSharedEventSource(Configuration conf, DefaultEventManager eventManager, Registry registry,
			Class<S> sharingSourceClass, String eventType, String sourceType)
	{
		super(registry, sourceType);
		this.eventManager = ArgChecks.notNull(eventManager, "eventManager");
		// Never null, so setConfiguration can always add it to the composite.
		this.configuration = null == conf ? new CompositeConfiguration() : conf;
		this.sharingSourceClass = ArgChecks.notNull(sharingSourceClass, "sharingSourceClass");
		// The event type is given here, not read from the configuration.
		this.eventType = eventType;
		// Keys are lists, compared by their elements, so sources with equal key values share one
		// entry; a key must not change once it is stored.
		this.sources = new HashMap<>();
		this.sourceKeys = new HashMap<>();
		this.sourceLock = new ReentrantReadWriteLock();
	}

	/**
	 * Sets the ID and parses the configuration of the source, completed by the given one.
	 */
	@Override
	public void setConfiguration(Configuration conf, String id) throws ConfigurationException
	{
		// The ID is set first, so errors in parseConfiguration can name this source.
		super.setConfiguration(conf, id);
		CompositeConfiguration completed = new CompositeConfiguration();
		if (null != conf)
			completed.addConfiguration(conf);
		// A composite answers from the first configuration holding a key, so the given
		// configuration overrides the one the source was created with.
		completed.addConfiguration(configuration);
		parseConfiguration(completed);
	}

	/**
	 * Reads the configuration.
	 *
	 * @param conf
	 *            the complete configuration
	 * @throws ConfigurationException
	 *             if it is invalid
	 */
	protected abstract void parseConfiguration(Configuration conf) throws ConfigurationException;

	/**
	 * @param source
	 *            a sharing source
	 * @return whether the source is of the supported class
	 */
	public boolean supportsSharingSource(SharingSource<?> source)
	{
		return sharingSourceClass.isInstance(source);
	}

	/**
	 * Adds a supported sharing source by its key values.
	 *
	 * @param source
	 *            the sharing source
	 * @return whether the source was added
	 */
	public boolean addSharingSource(SharingSource<?> source)
	{
		// Unsupported sources are rejected without touching any state.
		if (!supportsSharingSource(source))
			return false;
		S sharing = sharingSourceClass.cast(source);
		List<Serializable> keys;
		try
		{
			// Determined before locking; a source whose keys cannot be read is logged and not
			// added.
			keys = getSourceKeys(sharing);
		}
		catch (InvalidDataTypeException | NoSuchParameterException | IllegalArgumentException e)
		{
			String msg = "The key values of sharing source '%s' cannot be determined for shared source '%s'.";
			logger.log(Level.WARNING, String.format(msg, source.getHierarchicalSourceName(),
					getHierarchicalSourceName()), e);
			return false;
		}
		boolean ret;
		sourceLock.writeLock().lock();
		try
		{
			List<S> list = sources.get(keys);
			if (null == list)
			{
				list = new ArrayList<>();
				sources.put(keys, list);
			}
			// Added before the hook, so the hook sees the source among the others of its keys.
			list.add(sharing);
			ret = addedSharingSourceLocked(keys, sharing);
			if (ret)
				sourceKeys.put(sharing.getID(), keys);
			else
			{
				// Rolled back on rejection; an emptied list is dropped, so the map never keeps
				// empty lists.
				list.remove(sharing);
				if (list.isEmpty())
					sources.remove(keys);
			}
		}
		finally
		{
			sourceLock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Removes a sharing source.
	 *
	 * @param source
	 *            the sharing source
	 */
	public void removeSharingSource(SharingSource<?> source)
	{
		sourceLock.writeLock().lock();
		try
		{
			// A source that was never accepted has no entry, so removing it does nothing and the
			// hook is not called.
			List<Serializable> keys = sourceKeys.remove(source.getID());
			if (null != keys)
			{
				List<S> list = sources.get(keys);
				if (null != list)
				{
					list.remove(source);
					if (list.isEmpty())
						sources.remove(keys);
				}
				removingSharingSourceLocked(keys, source);
			}
		}
		finally
		{
			sourceLock.writeLock().unlock();
		}
	}

	/**
	 * Determines the key values of a sharing source.
	 *
	 * @param source
	 *            the sharing source
	 * @return the key values (unmodifiable)
	 */
	protected abstract List<Serializable> getSourceKeys(S source)
			throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * Called while the write lock is held after a sharing source was added.
	 *
	 * @return whether the source is accepted; if not it is removed again
	 */
	protected abstract boolean addedSharingSourceLocked(List<Serializable> sourceKeys, S source);

	/**
	 * Called while the write lock is held when a sharing source is removed.
	 */
	protected abstract void removingSharingSourceLocked(List<Serializable> sourceKeys, SharingSource<?> source);

	/**
	 * Polls once for all sharing sources and passes them their events.
	 */
	@Override
	public abstract void run();

	/** Polls once ({@link #run()}). */
	@Override
	public void checkForAndHandleEvent()
	{
		// run is abstract here, so a subclass's run must not call this method or it recurses
		// without end.
		run();
	}

	@Override
	public void init()
	{
		// Clears the flag, so a terminated shared source can poll again.
		terminated = false;
	}

	@Override
	public void terminate()
	{
		// Only sets the flag; unlike maskedInterrupt it interrupts no thread.
		terminated = true;
	}

	/**
	 * The events of a shared source are passed to the handlers of its sharing sources, so every handler gets them.
	 */
	@Override
	protected boolean nextHandler(E event, boolean consumed, boolean prevFailed)
	{
		// Neither consumption nor a failed handler stops the event from reaching the remaining
		// handlers.
		return true;
	}
}
