package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.ActivityEventManager;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.handler.ActivityEventHandler;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * The base of the handlers whose events finish activities waiting for them. Each event source of a waiting activity is
 * registered with the session context of the activity ({@link #init(String, SimpleSessionContext)}). The first event of
 * the source that the handler {@linkplain #canHandle(Event, boolean) can handle} is processed: the subclass writes the
 * output data of the activity ({@link #processEvent(Event, ActivityInstance, DataContext)}) and the activity is
 * finished through the event manager; an {@link ApplicationFailedException} of the subclass lets the activity fail.
 */
public abstract class AbstractActivityEventHandler extends AbstractEventHandler implements ActivityEventHandler
{
	/** The event manager terminating the activities. */
	protected final ActivityEventManager activityEventManager;

	/** The session contexts of the waiting activities by the IDs of their event sources. */
	protected final Map<String, SimpleSessionContext> contexts;

	/**
	 * Creates the handler.
	 *
	 * @param registry
	 *            the registry
	 * @param consuming
	 *            whether finishing an activity consumes the event
	 * @param concurrent
	 *            whether the handler may handle events concurrently
	 * @param critical
	 *            whether failures of the handler are critical
	 * @param eventManager
	 *            the event manager terminating the activities
	 */
	protected AbstractActivityEventHandler(Registry registry, boolean consuming, boolean concurrent, boolean critical,
			ActivityEventManager eventManager)
	{
		super(registry, consuming, concurrent, critical);
		// The event manager is checked here, so finishing or failing an activity later never meets
		// a null manager. The registry is not checked.
		this.activityEventManager = ArgChecks.notNull(eventManager, "eventManager");
		// Activities register through init while events are handled, possibly on several threads
		// at once, so the map must take concurrent puts and removals.
		this.contexts = new ConcurrentHashMap<>();
	}

	@Override
	public void init(String sourceID, SimpleSessionContext context)
	{
		ArgChecks.notNull(sourceID, "sourceID");
		ArgChecks.notNull(context, "context");
		// A second registration for the same source ID replaces the earlier context. Events of
		// that source then no longer reach the earlier activity.
		contexts.put(sourceID, context);
	}

	@Override
	public SimpleSessionContext remove(String sourceID)
	{
		// A null ID gives null instead of an exception, because ConcurrentHashMap rejects null
		// keys.
		return null == sourceID ? null : contexts.remove(sourceID);
	}

	/**
	 * Processes the event for the activity registered for the source of the event, if any, and terminates the
	 * activity.
	 */
	@Override
	public boolean handleEvent(Event event, boolean consumed) throws EventHandlingException
	{
		// An event this handler does not take leaves the flag as it came in, so later handlers see
		// the same consumed state.
		if (!canHandle(event, consumed))
			return consumed;

		// taking the context out makes sure only one event terminates the activity
		SimpleSessionContext context = contexts.remove(event.getSourceID());
		// No activity is waiting for this source, or another event already took its context. The
		// event then counts as not handled by this handler.
		if (null == context)
		{
			if (logger.isLoggable(Level.FINER))
			{
				String msg = "No activity is waiting for event '%s/%s/%s/%d' at handler '%s'. Ignoring event.";
				logger.finer(String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(),
						event.getID(), getID()));
			}
			return consumed;
		}

		boolean keepWaiting;
		try
		{
			// The subclass runs without any lock held. Only the removal above keeps a second event
			// of the same source from reaching this context meanwhile.
			keepWaiting = processEvent(event, context.getActivityInstance(), context.getDataContext());
		}
		catch (ApplicationFailedException afe)
		{
			String msg = "Handling event '%s/%s/%s/%d' for activity '%s' failed (service: %s). The activity fails.";
			msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID(),
					context.getEBPInstanceReference(), Arrays.toString(event.getEventManager()));
			logger.log(Level.INFO, msg, afe);
			// The context is not put back, so the failed activity waits no longer. The exception
			// is still thrown after the failure is reported.
			activityEventManager.failActivity(context, afe.getMessage(), afe.getState(), afe.getErrorCode());
			throw new EventHandlingException(msg, afe, isCritical());
		}
		catch (RuntimeException re)
		{
			// the activity may wait for the next event
			contexts.putIfAbsent(event.getSourceID(), context);
			String msg = "Handling event '%s/%s/%s/%d' for activity '%s' failed unexpectedly.";
			msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID(),
					context.getEBPInstanceReference());
			throw new EventHandlingException(msg, re, isCritical());
		}

		if (keepWaiting)
		{
			// putIfAbsent keeps a context that init registered for the same source meanwhile
			// instead of overwriting it.
			contexts.putIfAbsent(event.getSourceID(), context);
			// An event that keeps the activity waiting counts as handled, just as one that
			// finishes it.
			return consumed || isConsuming();
		}

		// If finishing throws, the context stays removed, so the activity no longer waits on this
		// source.
		activityEventManager.finishActivity(context);
		if (logger.isLoggable(Level.FINE))
		{
			String msg = "Finished activity '%s' due to event '%s/%s/%s/%d'.";
			logger.fine(String.format(msg, context.getEBPInstanceReference(), event.getEventType(),
					event.getSourceType(), event.getSourceID(), event.getID()));
		}
		return consumed || isConsuming();
	}

	/**
	 * @param event
	 *            the event
	 * @param consumed
	 *            whether a former handler consumed the event
	 * @return whether this handler processes the event
	 */
	protected abstract boolean canHandle(Event event, boolean consumed);

	/**
	 * Writes the output data of the activity from the event.
	 *
	 * @param event
	 *            the event
	 * @param activity
	 *            the activity instance
	 * @param dataContext
	 *            the data context of the activity
	 * @return whether the activity keeps waiting for further events instead of being finished
	 * @throws ApplicationFailedException
	 *             to let the activity fail
	 */
	protected abstract boolean processEvent(Event event, ActivityInstance activity, DataContext dataContext);
}
