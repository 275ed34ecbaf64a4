package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.events.sources.EventSource;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.configuration2.Configuration;

/**
 * The base of the event sources: keeps the identification and the handlers of a source, runs a poll in the polling
 * thread ({@link #run()} calls {@link #checkForAndHandleEvent()}, keeping the thread so {@link #maskedInterrupt()} can
 * interrupt it) and passes events to the handlers ({@link #forwardEvent(Event, boolean, boolean)}).
 *
 * @param <E>
 *            the type of the events of the source
 */
public abstract class AbstractEventSource<E extends Event> implements EventSource<E>
{
	/** The logger. */
	protected final Logger logger;

	/** The registry. */
	protected final Registry registry;

	/** The type of this source. */
	protected final String sourceType;

	/** The event type of the events of this source. */
	protected volatile String eventType;

	/** The ID of this source. */
	protected volatile String id;

	/** The handlers of the events. */
	protected final List<EventHandler> handlers;

	/** Guards {@link #thread}. */
	protected final ReadWriteLock threadLock;

	/** The thread currently polling, {@code null} if no poll runs. */
	protected Thread thread;

	/** Whether the source has been terminated. */
	protected volatile boolean terminated;

	/**
	 * Creates the source.
	 *
	 * @param registry
	 *            the registry
	 * @param sourceType
	 *            the type of the source
	 */
	protected AbstractEventSource(Registry registry, String sourceType)
	{
		// The logger is taken from the runtime class, so log lines name the concrete source, not
		// this base class.
		this.logger = LoggerTools.getLogger(getClass());
		this.registry = registry;
		this.sourceType = ArgChecks.notNull(sourceType, "sourceType");
		// Copy-on-write, so a running forwardEvent iterates over a snapshot and is not disturbed
		// by setEventHandler replacing the handlers.
		this.handlers = new CopyOnWriteArrayList<>();
		this.threadLock = new ReentrantReadWriteLock();
		this.thread = null;
		this.terminated = false;
	}

	@Override
	public String getID()
	{
		return id;
	}

	@Override
	public String getType()
	{
		return sourceType;
	}

	@Override
	public String getEventType()
	{
		return eventType;
	}

	@Override
	public void setEventType(String eventType)
	{
		this.eventType = eventType;
	}

	@Override
	public String getHierarchicalSourceName()
	{
		// Example: event type "mail", source type "imap", ID "inbox" gives "mail/imap/inbox";
		// before setConfiguration the ID part prints as "null".
		return String.format("%s/%s/%s", eventType, sourceType, id);
	}

	/**
	 * Sets the ID; subclasses read their part of the configuration after calling this method.
	 */
	@Override
	public void setConfiguration(Configuration conf, String id) throws ConfigurationException
	{
		this.id = ArgChecks.notNull(id, "id");
	}

	@Override
	public Collection<EventHandler> getEventHandler()
	{
		// A detached copy, so the caller's view does not change with later setEventHandler calls.
		return Collections.unmodifiableList(new ArrayList<>(handlers));
	}

	@Override
	public void setEventHandler(Collection<? extends EventHandler> handlers)
	{
		// Copy first: if the caller passes this source's own handler list, clearing first would
		// empty the argument too. A null collection leaves no handlers.
		List<EventHandler> copy = new ArrayList<>();
		if (null != handlers)
			copy.addAll(handlers);
		this.handlers.clear();
		this.handlers.addAll(copy);
	}

	/**
	 * Polls once in the calling thread by calling {@link #checkForAndHandleEvent()}. The thread is kept while polling,
	 * so {@link #terminate()} can interrupt it; a terminated source does not poll any more.
	 */
	@Override
	public void run()
	{
		// A terminated source does not even publish its thread, so terminate cannot interrupt it.
		if (terminated)
			return;
		threadLock.writeLock().lock();
		try
		{
			// Published under the write lock, so maskedInterrupt, reading under the read lock,
			// sees either this thread or null.
			thread = Thread.currentThread();
		}
		finally
		{
			threadLock.writeLock().unlock();
		}
		try
		{
			// Checked again after publishing the thread: a terminate between the first check and
			// publishing found no thread to interrupt, so this check stops the poll instead.
			if (!terminated)
				checkForAndHandleEvent();
		}
		catch (RuntimeException re)
		{
			// Runtime exceptions are logged, not passed on, so one failing poll does not end later
			// runs; Errors still propagate.
			String msg = "An unexpected exception occurred while polling event source '%s'. Polling will continue.";
			logger.log(Level.SEVERE, String.format(msg, getHierarchicalSourceName()), re);
		}
		finally
		{
			// Cleared before the flag check below, so a later terminate cannot interrupt the
			// thread once it has moved on to other work.
			threadLock.writeLock().lock();
			try
			{
				thread = null;
			}
			finally
			{
				threadLock.writeLock().unlock();
			}
			// a termination while polling must not leave the interrupt flag at the pool thread
			if (terminated)
				Thread.interrupted();
		}
	}

	/** Polls once and passes the events found to the handlers. */
	public abstract void checkForAndHandleEvent();

	/**
	 * Marks the source as terminated and interrupts the thread currently polling (if any). The caller may hold the
	 * read lock of {@link #threadLock}.
	 */
	protected void maskedInterrupt()
	{
		// Set before reading the thread: either run sees the flag in its second check or this
		// method sees the published thread.
		terminated = true;
		// A read lock is reentrant, so a caller already holding it does not block here; the thread
		// cannot change meanwhile, since run needs the write lock.
		threadLock.readLock().lock();
		try
		{
			if (null != thread)
				thread.interrupt();
		}
		finally
		{
			threadLock.readLock().unlock();
		}
	}

	/**
	 * Passes the event to the handlers in their order. Before each handler but the first
	 * {@link #nextHandler(Event, boolean, boolean)} decides whether the event is passed on. A handler that is not
	 * {@linkplain EventHandler#isConcurrent() concurrent} gets one event at a time. A failing critical handler aborts
	 * the handling if {@code abortOnCritical} is set, a failing uncritical handler is logged.
	 *
	 * @param event
	 *            the event
	 * @param consumed
	 *            whether the event counts as consumed already
	 * @param abortOnCritical
	 *            whether the failure of a critical handler aborts the handling (and is thrown)
	 * @return whether the event has been consumed
	 * @throws EventHandlingException
	 *             the failure of a critical handler if {@code abortOnCritical} is set
	 */
	protected boolean forwardEvent(E event, boolean consumed, boolean abortOnCritical) throws EventHandlingException
	{
		// Each handler's result replaces the previous one; with no handlers the given value is
		// returned unchanged.
		boolean ret = consumed;
		boolean failed = false;
		boolean first = true;
		for (EventHandler handler : handlers)
		{
			// The first handler always gets the event; nextHandler is asked only between handlers.
			if (!first && !nextHandler(event, ret, failed))
				break;
			first = false;
			try
			{
				boolean handled;
				if (handler.isConcurrent())
					handled = handler.handleEvent(event, ret);
				else
				{
					// Locking the handler object serializes calls from all sources sharing this
					// handler instance.
					synchronized (handler)
					{
						handled = handler.handleEvent(event, ret);
					}
				}
				ret = handled;
				// Reflects only the previous handler, as passed to nextHandler.
				failed = false;
			}
			catch (EventHandlingException ehe)
			{
				failed = true;
				// Throwing skips the remaining handlers; a critical failure without
				// abortOnCritical is only logged, like any other.
				if (ehe.isCritical() && abortOnCritical)
					throw ehe;
				String msg = "Handler '%s' failed to handle event '%s/%d'. Continuing with the next handler.";
				msg = String.format(msg, handler.getID(), getHierarchicalSourceName(), event.getID());
				logger.log(Level.INFO, msg, ehe);
			}
		}
		return ret;
	}

	/**
	 * Decides whether the event is passed to the next handler.
	 *
	 * @param event
	 *            the event
	 * @param consumed
	 *            whether the event has been consumed so far
	 * @param prevFailed
	 *            whether the previous handler failed (uncritically)
	 * @return whether the next handler gets the event
	 */
	protected abstract boolean nextHandler(E event, boolean consumed, boolean prevFailed);

	/**
	 * Compiles the regular expression.
	 *
	 * @param regex
	 *            the expression, may be {@code null}
	 * @return the pattern, {@code null} if no expression is given
	 * @throws ConfigurationException
	 *             if the expression is invalid
	 */
	protected Pattern createPattern(String regex) throws ConfigurationException
	{
		Pattern ret = null;
		if (null != regex)
		{
			try
			{
				ret = Pattern.compile(regex);
			}
			catch (PatternSyntaxException pse)
			{
				String msg = "The regular expression '%s' of event source '%s' is invalid.";
				throw new ConfigurationException(String.format(msg, regex, getHierarchicalSourceName()), pse);
			}
		}
		return ret;
	}

	/**
	 * Replaces the parameter references (e.g. <code>%s:folder%</code>) within a configuration value with the values of
	 * the data context; a {@code null} value becomes the empty string, a date is written as
	 * <code>yyyy-MM-dd'T'HH:mm:ss.SSS'Z'</code> (UTC).
	 *
	 * @param value
	 *            the configuration value, may be {@code null}
	 * @param dataContext
	 *            the data context of the activity
	 * @return the value with the references replaced, {@code null} for {@code null}
	 * @throws ConfigurationException
	 *             if a referenced parameter does not exist or has another type
	 */
	protected String replaceValueParams(String value, InputDataContext dataContext) throws ConfigurationException
	{
		// Without a data context the references are left in the value.
		if (null == value || null == dataContext)
			return value;
		ParameterRefReplacer replacer = ParameterRefTools.getReplacer(value, null);
		while (replacer.findNext())
		{
			ParameterRef ref = replacer.getParameterRef();
			String name = ref.getName();
			try
			{
				String replacement;
				// Null is checked before the type, so a null parameter of any type, even one
				// rejected below, becomes "".
				if (dataContext.isNull(name))
					replacement = "";
				else
				{
					switch (ref.getDataType())
					{
						case INTEGER:
							replacement = Long.toString(dataContext.retrieveIntegerParameterValue(name));
							break;
						case FLOAT:
							// Example: 0.5 gives "0.5", 10000000.0 gives "1.0E7".
							replacement = Double.toString(dataContext.retrieveFloatParameterValue(name));
							break;
						case STRING:
							replacement = dataContext.retrieveStringParameterValue(name);
							break;
						case BOOLEAN:
							replacement = Boolean.toString(dataContext.retrieveBooleanParameterValue(name));
							break;
						case DATE:
							// A new formatter each time, as SimpleDateFormat is not thread-safe.
							// The 'Z' is a literal, so the zone must be UTC; epoch 0 gives
							// "1970-01-01T00:00:00.000Z".
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
							format.setTimeZone(TimeZone.getTimeZone("UTC"));
							replacement = format.format(dataContext.retrieveDateParameterValue(name));
							break;
						case URI:
							replacement = dataContext.retrieveURIParameterValue(name).toString();
							break;
						default:
							String msg = "The parameter '%s' referenced in '%s' of event source '%s' has the data type %s, "
									+ "which cannot be used within a configuration value.";
							throw new ConfigurationException(String.format(msg, name, value, getHierarchicalSourceName(),
									ref.getDataType()));
					}
				}
				// A retrieved null string is written as "" as well.
				replacer.replaceWith(null == replacement ? "" : replacement);
			}
			catch (NoSuchParameterException | InvalidDataTypeException e)
			{
				String msg = "The parameter '%s' referenced in '%s' of event source '%s' cannot be read from the data "
						+ "context of the activity.";
				// Both lookup failures become configuration errors; the cause is kept.
				throw new ConfigurationException(String.format(msg, name, value, getHierarchicalSourceName()), e);
			}
		}
		return replacer.getProcessedString();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + getHierarchicalSourceName() + "]";
	}
}
