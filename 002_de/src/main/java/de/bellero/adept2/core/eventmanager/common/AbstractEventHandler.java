package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * The base of the event handlers: keeps the ID and the properties of a handler.
 */
public abstract class AbstractEventHandler implements EventHandler
{
	/** The logger. */
	protected final Logger logger;

	/** The registry. */
	protected final Registry registry;

	/** Whether the handler consumes the events it handles. */
	protected final boolean consuming;

	/** Whether the handler may handle events concurrently. */
	protected final boolean concurrent;

	/** Whether failures of the handler are critical. */
	protected final boolean critical;

	/** The ID of the handler; the simple class name until the event manager sets the plugin instance name. */
	protected volatile String id;

	/**
	 * Creates the handler.
	 *
	 * @param registry
	 *            the registry
	 * @param consuming
	 *            whether the handler consumes the events it handles
	 * @param concurrent
	 *            whether the handler may handle events concurrently
	 * @param critical
	 *            whether failures of the handler are critical
	 */
	protected AbstractEventHandler(Registry registry, boolean consuming, boolean concurrent, boolean critical)
	{
		// getClass() gives the concrete subclass, so each handler type logs under its own logger.
		this.logger = LoggerTools.getLogger(getClass());
		this.registry = registry;
		this.consuming = consuming;
		this.concurrent = concurrent;
		this.critical = critical;
		// This is the default until the event manager calls setID. The field is volatile because
		// that call and the handling threads may differ.
		this.id = getClass().getSimpleName();
	}

	@Override
	public String getID()
	{
		return id;
	}

	/**
	 * Sets the ID (the name of the handler's plugin instance).
	 */
	public void setID(String id)
	{
		// Null keeps the current ID, so the ID is never null.
		if (null != id)
			this.id = id;
	}

	@Override
	public boolean isCritical()
	{
		return critical;
	}

	@Override
	public boolean isConsuming()
	{
		return consuming;
	}

	@Override
	public boolean isConcurrent()
	{
		return concurrent;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
