package de.bellero.adept2.core.common;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A local service that forwards notifications to listeners. Listeners register for a key (e.g. an
 * instance ID) or, with the key <code>null</code>, for all keys.
 * 
 * @param <K>
 *            the type of the keys
 * @param <L>
 *            the type of the listeners
 */
public abstract class LocalNotificationService<K, L> extends AbstractADEPT2Service
{
	/** The listeners by key; the key <code>null</code> holds the listeners for all keys. Guarded by itself. */
	private final Map<K, List<L>> listeners;

	/**
	 * @param configuration
	 *            the configuration of the service
	 * @param registry
	 *            the registry giving access to other services
	 * @param serviceInterface
	 *            the interface (component type) of the service
	 */
	protected LocalNotificationService(Configuration configuration, Registry registry, Class<?> serviceInterface)
	{
		super(configuration, registry, serviceInterface);
		this.listeners = new HashMap<K, List<L>>();
	}

	/**
	 * Registers a listener.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param key
	 *            the key to listen to, <code>null</code> for all keys
	 * @param listener
	 *            the listener
	 * @return the URIs of this service, which forwards the notifications
	 */
	protected URI[] registerListener(SessionToken session, K key, L listener)
	{
		sessionActive(session);
		try
		{
			synchronized (listeners)
			{
				List<L> list = listeners.get(key);
				if (null == list)
				{
					list = new ArrayList<L>();
					listeners.put(key, list);
				}
				if (!list.contains(listener))
					list.add(listener);
			}
			return getURIs();
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * Removes a listener.
	 * 
	 * @param session
	 *            the session of the caller
	 * @param key
	 *            the key the listener has been registered for
	 * @param listener
	 *            the listener
	 */
	protected void unregisterListener(SessionToken session, K key, L listener)
	{
		sessionActive(session);
		try
		{
			synchronized (listeners)
			{
				List<L> list = listeners.get(key);
				if (null != list)
				{
					list.remove(listener);
					if (list.isEmpty())
						listeners.remove(key);
				}
			}
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * Notifies the listeners of the key and the listeners of all keys. A failing listener is logged and does not
	 * keep the others from being notified.
	 * 
	 * @param key
	 *            the key of the notification
	 * @param notification
	 *            notifies one listener
	 * @param removeKeyListeners
	 *            whether the listeners of the key are removed afterwards, e.g. since the notified event is final
	 * @param description
	 *            describes the notification for log messages
	 */
	protected void notify(K key, Consumer<L> notification, boolean removeKeyListeners, Supplier<String> description)
	{
		List<L> toNotify = new ArrayList<L>();
		synchronized (listeners)
		{
			List<L> keyListeners = removeKeyListeners ? listeners.remove(key) : listeners.get(key);
			if (null != keyListeners)
				toNotify.addAll(keyListeners);
			if (null != key)
			{
				List<L> allListeners = listeners.get(null);
				if (null != allListeners)
					toNotify.addAll(allListeners);
			}
		}
		for (L listener : toNotify)
		{
			try
			{
				notification.accept(listener);
			}
			catch (RuntimeException re)
			{
				String msg = "The listener '%s' failed while being notified about %s.";
				logger.log(Level.WARNING, String.format(msg, listener, description.get()), re);
			}
		}
	}
}
