package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

import java.net.URI;
import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

/**
 * The data the starters (or resumers) of the work items share when the automatic client does not
 * use the one-work executor: besides the data of {@link SharedItemRunnableData}, the items pending
 * to be started (or resumed), from which a starter removes itself when it is done, and the scheduled
 * executor that hands in retries.
 */
public class SharedItemExecutorData extends SharedItemRunnableData
{
	/** The items pending to be executed. */
	protected final Collection<ItemExecutor> pendingItems;

	/** Hands in delayed items. */
	protected final ScheduledExecutorService scheduledExecutor;

	/**
	 * @param logger
	 *            the logger of the automatic client
	 * @param lastRuntimeManagerState
	 *            the state (time of the last ping) of the runtime manager
	 * @param runtimeManagerURIs
	 *            the URIs of the runtime manager the activities are executed at
	 * @param registry
	 *            the registry
	 * @param worklistHandler
	 *            the worklist handler of the automatic client
	 * @param pendingItems
	 *            the items pending to be executed
	 * @param runningActivities
	 *            the items being executed
	 * @param scheduledExecutor
	 *            hands in delayed items
	 * @param runtimeManagerPollRate
	 *            the time in milliseconds between two checks of the runtime manager
	 */
	public SharedItemExecutorData(Logger logger, long lastRuntimeManagerState, URI[] runtimeManagerURIs,
			Registry registry, WorklistHandler worklistHandler, Collection<ItemExecutor> pendingItems,
			LimitedCollection<ClientWorklistItem> runningActivities, ScheduledExecutorService scheduledExecutor,
			long runtimeManagerPollRate)
	{
		// No one-work executor: starters and resumers call executeItem directly. They retry
		// through the scheduled executor or the executor service, never through ItemRunnable.run.
		super(logger, lastRuntimeManagerState, runtimeManagerURIs, registry, worklistHandler, runningActivities, null,
				runtimeManagerPollRate);
		// Not copied: the caller's collection is shared, and every starter removes itself from it
		// when done.
		this.pendingItems = pendingItems;
		this.scheduledExecutor = scheduledExecutor;
	}

	/** @return the items pending to be executed */
	public Collection<ItemExecutor> getPendingItems()
	{
		return pendingItems;
	}

	/** @return the executor handing in delayed items */
	public ScheduledExecutorService getScheduledExecutor()
	{
		return scheduledExecutor;
	}
}
